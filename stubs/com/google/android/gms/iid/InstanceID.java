// Stand-in for Google Play services' InstanceID: no push service is reachable, so the token is made on this install (a random id kept in the app's private storage) and stays the same until the app's data is cleared.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

    private static final String TAG = "InstanceID";
    private static final String STORE = "com.google.android.gms.iid.InstanceID";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * The token for the sender and scope: the install's id and a random part, both made on the
     * first call and kept for the later ones.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        SharedPreferences store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = store.getString(key, null);
        if (token == null) {
            token = id(store) + ":" + random(105);
            store.edit().putString(key, token).apply();
            Log.d(TAG, "New " + scope + " token for " + authorizedEntity);
        }
        return token;
    }

    private static String id(SharedPreferences store) {
        String id = store.getString("id", null);
        if (id == null) {
            id = random(8);
            store.edit().putString("id", id).apply();
        }
        return id;
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
