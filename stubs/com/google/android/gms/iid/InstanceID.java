// Stand-in for Google Play services' InstanceID: no push service is reachable, so no token is ever issued (getToken gives null).
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class InstanceID {

    private static final String TAG = "InstanceID";
    private static InstanceID instance;

    private InstanceID() {
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    /**
     * Tokens come only from the push service, which does not exist here; the callers store and
     * send on a missing token (null) as they do when none was ever received.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        Log.d(TAG, "No push service: no " + scope + " token for " + authorizedEntity);
        return null;
    }
}
