package com.app.rcn.views.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.app.rcn.utils.AppController;

/**
 * Started with the passcode screen: finishes a decoy (fake screen) switch that is still pending by
 * turning off the previous launcher alias, then stops.
 */
public class FakeService extends Service {
    private static final String TAG = FakeService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppController controller = AppController.getInstance();
        if (controller.isChangeFakeScreenPending(this)) {
            Log.d(TAG, "removing the previous fake screen");
            controller.removePreviousFakeScreen(this);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
