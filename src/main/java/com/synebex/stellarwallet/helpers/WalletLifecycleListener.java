/*
 * Only logs process transitions: ON_START and ON_STOP call the two methods, which write a debug
 * line each and change no state.
 */
package com.synebex.stellarwallet.helpers;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.util.Log;

/**
 * Observer of the process lifecycle; its calls are dispatched by the generated
 * WalletLifecycleListener_LifecycleAdapter.
 */
public class WalletLifecycleListener implements LifecycleObserver {

    private static final String TAG = WalletLifecycleListener.class.getSimpleName();

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        // With the process lifecycle, this follows the first activity starting after the app was
        // in the background.
        Log.d(TAG, "wallet moved to foreground");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        Log.d(TAG, "wallet moved to background");
    }
}
