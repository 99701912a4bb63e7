// Stand-in for Google Analytics' Tracker: merges its own fields (the screen name) into each hit and logs the hit; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";
    private static final String SCREEN_NAME = "&cd";

    private final String name;
    private final Map<String, String> fields = new HashMap<>();

    Tracker(String name) {
        this.name = name;
    }

    public synchronized void setScreenName(String screenName) {
        fields.put(SCREEN_NAME, screenName);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        Log.d(TAG, name + ": " + hit);
    }
}
