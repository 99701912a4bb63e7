/*
 * Fixed sample values for automated runs: a phone number and its country code, user and friend
 * names, messages, and codes.
 */
package com.app.rcn.utils.Constants;

public class TestConstants {

    /**
     * Equals COUNTRY_CODE followed by PHONE_NUMBER ("1" + "5555550100"), so the three values must
     * be kept consistent.
     */
    public static final String COMPLETE_PHONE_NUMBER = "15555550100";
    public static final String PHONE_NUMBER = "5555550100";

    public static final String COUNTRY_CODE = "1";

    public static final String PASSWORD = "1234";

    public static final String USER_NAME = "AUTOMATED TEST";

    public static final String FRIEND_PHONE_NUMBER = "15555550101";

    public static final String FRIEND_NAME = "AUTOMATED FRIEND";

    public static final String MESSAGE = "Automated test message";
    public static final String OTHER_MESSAGE = "Another message";

    public static final String CONFIRMATION_CODE = "0000";

    public static final String PASSCODE = "0";
}
