/*
 * Starts SmackService from the application context on any broadcast, ignoring the Intent. Any
 * exception thrown while starting the service is caught and dropped.
 */
package com.app.rcn.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.app.rcn.xmpp.SmackService;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Context c = AppController.getInstance();
            Intent i = new Intent(c, SmackService.class);
            c.startService(i);
        } catch (Exception e) {

        }
    }

}
