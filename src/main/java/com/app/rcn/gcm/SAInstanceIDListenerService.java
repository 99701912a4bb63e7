package com.app.rcn.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class SAInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called when the InstanceID token is updated; starts the registration service again.
     */
    @Override
    public void onTokenRefresh() {
        // The registration service fetches the new token and registers it again.
        Intent intent = new Intent(this, SAGcmRegistrationService.class);
        startService(intent);
    }
}
