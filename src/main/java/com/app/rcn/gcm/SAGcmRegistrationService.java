/*
 * Obtains a GCM token on the IntentService worker thread and distributes it. The token is posted
 * to the app server (only when a JID is stored and the network is up), passed to the push library
 * and used to subscribe to each topic in TOPICS. It is then saved together with a sent flag. An
 * IOException at any of these steps skips the remaining ones and stores the flag as false. A local
 * REGISTRATION_COMPLETE broadcast follows in every case so listeners can read the flag.
 */
package com.app.rcn.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.app.rcn.R;
import com.app.rcn.handler.AsyncTaskListener;
import com.app.rcn.handler.RestCall;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.moengage.push.PushManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SAGcmRegistrationService extends IntentService implements AsyncTaskListener {

    private final String TAG = getClass().getName();
    /**
     * Resolved once when the class loads, which requires the AppController instance to exist by
     * then.
     */
    private static final String GCM_SENDER_ID = AppController.getInstance().getString(R.string.gcm_app_id);
    private static final int REGISTER_GCM_TOKEN = 1;
    private static final String[] TOPICS = {"global"};

    public SAGcmRegistrationService() {
        super("SAGcmRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                // getToken is a blocking network call, which is acceptable here because
                // onHandleIntent runs off the main thread.
                String token = instanceID.getToken(GCM_SENDER_ID, "GCM", null);
                sendRegistrationToServer(token);
                PushManager.getInstance().refreshToken(getApplicationContext(), token);
                subscribeTopics(token);
                sharedPreferences.edit().putString("ravn_gcm_token", token).apply();
                // A true value records that the token was obtained and the topics subscribed.
                // sendRegistrationToServer may still have skipped its request when no JID was
                // stored or no network was available.
                sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
            }
        } catch (IOException e) {
            Utils.reportException(e);
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Sent after both success and failure.
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            // Each topic name is prefixed with "/topics/", so "global" becomes "/topics/global". A
            // failed subscribe throws IOException, which aborts onHandleIntent's remaining steps.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    /**
     * Posts the JID, device id, device type "1" and token to the REGISTER_XMPP endpoint, tagged
     * with task id REGISTER_GCM_TOKEN. The response or error arrives at onHttpResponse or onError
     * below, which take no action.
     */
    private void sendRegistrationToServer(String token) {
        String uniqueId = getUniqueId();
        try {
            JSONObject jsonObject = new JSONObject();
            String jid = PreferenceManager.getDefaultSharedPreferences(this).getString("ravn_jid", null);

            if (jid != null && Utils.haveNetworkConnection(this)) {
                jsonObject.put("userid", jid);
                jsonObject.put("device_udid", uniqueId);
                jsonObject.put("device_type", "1");
                jsonObject.put("device_token", token);
                new RestCall(ServiceConstants.REGISTER_XMPP, jsonObject, null, this, REGISTER_GCM_TOKEN, "POST").execute();
            }
        } catch (JSONException e) {
            Utils.reportException(e);
        }
    }

    /**
     * Returns the cached "notification_id" if non-empty, otherwise ANDROID_ID. The value is cached
     * only when non-empty, so a missing id is reported and looked up again on the next call, and
     * null or empty may be returned.
     */
    private String getUniqueId() {
        AppController applicationContext = AppController.getInstance();
        String id = Prefs.getPreferenceValue(applicationContext, "notification_id");
        if (id != null && !id.isEmpty()) {
            return id;
        }
        id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        if (id == null || id.isEmpty()) {
            Utils.reportException(new Exception("No device id found"));
        } else {
            Prefs.writePreferenceValue(applicationContext, "notification_id", id);
        }
        return id;
    }

    @Override
    public void onHttpResponse(String result, int taskId) {
    }

    @Override
    public void onError(String errorMessage, int taskId) {
    }

}
