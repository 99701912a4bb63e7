package com.app.rcn.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the instance ID listener service when a broadcast is received.
 */
public class OnBootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // setClass makes this intent explicit, so the listener service is started whatever the
        // action string says.
        Intent registration = new Intent("com.example.app.gcm.RegistrationService");
        registration.setClass(context, SAInstanceIDListenerService.class);
        context.startService(registration);
    }
}
