// Stand-in for MoEngage's PushManager: keeps the push token handed to it and passes each new one to the token observer.
package com.moengage.push;

import android.content.Context;
import android.util.Log;

public class PushManager {

    private static final String TAG = "PushManager";
    private static PushManager instance;

    private OnTokenReceivedListener tokenObserver;
    private String token;

    public interface OnTokenReceivedListener {
        void onTokenReceived(String token);
    }

    private PushManager() {
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public synchronized void setTokenObserver(OnTokenReceivedListener observer) {
        tokenObserver = observer;
    }

    /**
     * This stub ignores the context and keeps the token only in memory, while MoEngage's own class
     * also registers it with MoEngage.
     */
    public void refreshToken(Context context, String newToken) {
        OnTokenReceivedListener observer;
        synchronized (this) {
            if (newToken == null || newToken.equals(token)) {
                Log.d(TAG, "Token unchanged");
                return;
            }
            token = newToken;
            observer = tokenObserver;
        }
        if (observer != null) {
            observer.onTokenReceived(newToken);
        }
    }
}
