/*
 * Declares a class with no members, so it holds no state or behaviour.
 */
package com.app.rcn.utils;

public class BlurTransformation
{
}
