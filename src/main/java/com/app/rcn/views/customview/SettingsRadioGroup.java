/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.app.rcn.views.customview;

public class SettingsRadioGroup {
}
