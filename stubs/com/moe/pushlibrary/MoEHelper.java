// Stand-in for MoEngage's MoEHelper: keeps the user's attributes and the count of started screens on this device and logs events; nothing is sent anywhere.
package com.moe.pushlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MoEHelper {

    private static final String TAG = "MoEHelper";
    private static MoEHelper instance;

    // Shared by every helper, like the one user they describe.
    private static final Map<String, Object> userAttributes = new HashMap<>();
    private static int startedActivities;

    public MoEHelper(Activity activity) {
    }

    public static synchronized MoEHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MoEHelper(null);
        }
        return instance;
    }

    public void onStart(Activity activity) {
        synchronized (MoEHelper.class) {
            startedActivities++;
        }
        Log.d(TAG, "onStart " + activity.getClass().getSimpleName());
    }

    public void onStop(Activity activity) {
        synchronized (MoEHelper.class) {
            if (startedActivities > 0) {
                startedActivities--;
            }
            if (startedActivities == 0) {
                Log.d(TAG, "App in background after " + activity.getClass().getSimpleName());
            }
        }
    }

    public void onResume(Activity activity) {
        Log.d(TAG, "onResume " + activity.getClass().getSimpleName());
    }

    public void onNewIntent(Activity activity, Intent intent) {
        Log.d(TAG, "onNewIntent " + activity.getClass().getSimpleName() + " " + intent);
    }

    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "onRestoreInstanceState");
    }

    public void trackEvent(String eventName, HashMap<String, String> attributes) {
        Log.d(TAG, "Event " + eventName + " " + attributes);
    }

    public void setUserAttribute(HashMap<String, Object> attributes) {
        synchronized (MoEHelper.class) {
            userAttributes.putAll(attributes);
        }
    }

    public void logoutUser() {
        synchronized (MoEHelper.class) {
            userAttributes.clear();
        }
        Log.d(TAG, "User logged out");
    }
}
