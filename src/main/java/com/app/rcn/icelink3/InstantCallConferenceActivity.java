/*
 * Empty activity class with no fields, methods or lifecycle overrides.
 */
package com.app.rcn.icelink3;

public class InstantCallConferenceActivity {
}
