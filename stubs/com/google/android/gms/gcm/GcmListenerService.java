// Stand-in for Google Play services GCM's GcmListenerService: a Service that hands each message intent it is started with to onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * No push service reaches this machine, so messages arrive only as intents that start the service
 * directly: the sender id in the extra "from", the payload in the other extras.
 */
public abstract class GcmListenerService extends Service {

    private static final String TAG = "GcmListenerService";
    private static final String EXTRA_FROM = "from";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        Bundle data = intent.getExtras();
        String from = null;
        if (data != null) {
            from = data.getString(EXTRA_FROM);
            data.remove(EXTRA_FROM);
        }
        Log.d(TAG, "Message from " + from);
        onMessageReceived(from, data);
    }

    public abstract void onMessageReceived(String from, Bundle data);
}
