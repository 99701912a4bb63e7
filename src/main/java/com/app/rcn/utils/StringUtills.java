package com.app.rcn.utils;

/**
 * Second name of StringUtils.hasString, used by the chat adapter.
 */
public class StringUtills {

    public static boolean hasString(String text) {
        return StringUtils.hasString(text);
    }
}
