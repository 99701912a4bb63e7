// Stand-in for Google Play services GCM's GcmPubSub: keeps the topics subscribed to on this device; no push service is asked.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

    private static final String TAG = "GcmPubSub";
    private static GcmPubSub instance;

    private final Set<String> topics = new HashSet<>();

    private GcmPubSub() {
    }

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) {
            instance = new GcmPubSub();
        }
        return instance;
    }

    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        topics.add(topic);
        Log.d(TAG, "Subscribed to " + topic);
    }
}
