/*
 * Shared key strings: a local broadcast action and a preference flag name.
 */
package com.app.rcn.gcm;

public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}
