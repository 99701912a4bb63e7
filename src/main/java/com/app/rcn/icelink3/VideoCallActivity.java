package com.app.rcn.icelink3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Prefs;
import com.app.rcn.views.BaseActivity;

/**
 * Stand-in for the call screen: the call media engine is not part of this program, so no audio or
 * video flows. It shows who calls ("participantName", else "fromUserName") and the call type
 * ("callType"), keeps the call marked as initiated so that the passcode and contacts screens bring
 * it back, and ends when the call's disconnect (call_action_broadcast, callAction 8) comes for its
 * session.
 */
public class VideoCallActivity extends BaseActivity {
    private static final String TAG = VideoCallActivity.class.getSimpleName();
    private static final int CALL_ACTION_DISCONNECT = 8;

    private String sessionId;

    private final BroadcastReceiver callActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("callAction", 0) == CALL_ACTION_DISCONNECT
                    && TextUtils.equals(sessionId, intent.getStringExtra("sessionId"))) {
                Log.d(TAG, "call " + sessionId + " ended");
                Prefs.writePreferenceValue(VideoCallActivity.this, "call_initiated", false);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);
        Intent intent = getIntent();
        sessionId = intent.getStringExtra("sessionId");
        String caller = intent.getStringExtra("participantName");
        if (TextUtils.isEmpty(caller)) {
            caller = intent.getStringExtra("fromUserName");
        }
        ((TextView) findViewById(R.id.textView_caller)).setText(caller);
        ((TextView) findViewById(R.id.textView_call_type)).setText(getString(R.string.call_type, intent.getLongExtra("callType", 0)));

        isVideoCallRunning = true;
        AppController.getInstance().setCallRunning(true);
        Prefs.writePreferenceValue(this, "call_initiated", true);
        registerReceiver(callActionReceiver, new IntentFilter("call_action_broadcast"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(callActionReceiver);
        super.onDestroy();
    }
}
