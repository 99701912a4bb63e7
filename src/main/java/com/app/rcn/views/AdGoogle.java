/*
 * Holds only a logging tag taken from the class's simple name and declares no behaviour.
 */
package com.app.rcn.views;

public class AdGoogle {

    private static final String TAG = AdGoogle.class.getSimpleName();

}
