/*
 * Handles incoming push messages by parsing the JSON held under the "message" key of each bundle.
 * A payload with "sessionId" is a call event: the raw payload and caller name are stored in
 * preferences, then "Create" opens the call screen unless a call is already running, and
 * "Disconnect" broadcasts a disconnect to any open call screen and clears the stored call state.
 * Any other payload is a chat message: its sender is recorded, mute settings for the contact or
 * group are checked, and a fixed notification is posted only while the chat server is disconnected
 * and the app is in the background. A background XMPP reconnect is started at the same time. On
 * Android O and later the notification channel is created before any payload is parsed.
 */
package com.app.rcn.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.app.rcn.R;
import com.app.rcn.database.DBGroupMuteNotifications;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.icelink3.VideoCallActivity;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.HomeActivity;
import com.app.rcn.views.Starter;
import com.app.rcn.xmpp.SmackConnection;
import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GCM service for receiving the messages from other clients. All the messages will pass through this service
 * and notifications will be created.
 */
public class SAGcmListenerService extends GcmListenerService {

    private static final String MESSAGE_KEY = "message";
    private String TAG = getClass().getName();
    private static Vibrator mVibrator;

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
    }

    /**
     * Called when message is received. Call messages start or end a call; any other message shows a
     * notification for its sender unless that user or group is muted.
     *
     * @param senderId the sender id.
     * @param bundle Bundle will of type {@link Bundle} and will contain all the data from the notification.
     */
    @Override
    public void onMessageReceived(String senderId, Bundle bundle) {
        if (bundle == null) return;
        // containsKey alone does not rule out a null value, so the null check below is still
        // needed.
        if (!bundle.containsKey(MESSAGE_KEY)) return;
        String msg = bundle.getString(MESSAGE_KEY);
        if (null == msg) {
            return;
        }
        try {
            // Runs before parsing, so the channel exists even when the payload turns out to be
            // invalid JSON. Invalid JSON throws JSONException, which is caught and reported at the
            // end of this method.
            createChannels();
            JSONObject data = new JSONObject(msg);
            // Occurs when call notification obtained.
            if (data.has("sessionId")) {
                // The raw payload is stored for both call statuses. "Disconnect" overwrites it
                // with an empty string below, while a status matching neither case leaves it in
                // place.
                Prefs.writePreferenceValue(AppController.getInstance().getApplicationContext(), "call_data", msg);
                // optString, optInt and optBoolean never throw on a missing key; they return "", 0
                // and false. For example, a payload without "callStatus" yields "", which matches
                // no case, so only the two preference writes happen.
                String fromUserName = data.optString("fromUserName");
                Prefs.writePreferenceValue(AppController.getInstance().getApplicationContext(), "calling_user", fromUserName);
                String userId = data.optString("userId");
                String sessionId = data.optString("sessionId");
                String name = data.optString("name");
                boolean isGroup = data.optBoolean("isGroup");
                String profilePic = data.optString("profilePicUrl");
                int callType = data.optInt("callType");
                int callAction = data.optInt("callAction");
                String callStatus = data.optString("callStatus");
                Bundle extras = new Bundle();

                switch (callStatus) {
                    // Call notification obtained.
                    case "Create":
                        extras.putLong("callType", callType);
                        extras.putInt("callAction", 20);
                        extras.putString("fromUserName", fromUserName);
                        extras.putString("userId", userId);
                        extras.putBoolean("isGroup", isGroup);
                        extras.putBoolean("is_from_push", true);
                        extras.putString("sessionId", sessionId);
                        extras.putString("participantName", name);
                        // An empty or missing "profilePicUrl" falls back to a fixed image URL, so
                        // the call screen always receives a non-empty picture address.
                        String getProfilePicIfAvailable = TextUtils.isEmpty(profilePic) ? "https://3c1703fe8d.site.internapcdn.net/newman/gfx/news/hires/2011/happiness.jpg" : profilePic;
                        extras.putString("profilePic", getProfilePicIfAvailable);
                        showCallNotification(extras, callType, callAction);
                        break;
                    // Disconnect call notification obtained
                    case "Disconnect":
                        // Sends callAction 8 to any open call screen listening for
                        // "call_action_broadcast". It then clears the running flag, the stored
                        // call data, the initiated flag (the screen may have been left) and the
                        // call notification.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("call_action_broadcast");
                        extras.putInt("callAction", 8);
                        extras.putString("sessionId", sessionId);
                        broadcastIntent.putExtras(extras);
                        sendBroadcast(broadcastIntent);
                        AppController.getInstance().setCallRunning(false);
                        Prefs.writePreferenceValue(AppController.getInstance().getApplicationContext(), "call_data", "");
                        Prefs.writePreferenceValue(AppController.getInstance().getApplicationContext(), "call_initiated", false);
                        Utils.cancelCallNotification(this);
                        break;
                }

            } else {
                // A "global_message" shows its own notification and then still goes through the
                // sender handling below. getString("from") throws if the key is absent, and that
                // exception is caught and reported.
                if (data.has("type") && data.getString("type").equals("global_message")) {
                    Utils.showFakeNotification(this);
                }
                String from = data.getString("from");
                if (TextUtils.isEmpty(from)) return;
                // A match by user name means a one-to-one contact; no match means the sender is
                // treated as a group.
                DBRavnUser ravnUser = DBRavnUser.ravnUserByUserName(from);
                if (ravnUser != null) {
                    // The last sender and the ad flag are written before the mute check, so they
                    // change even when no notification is shown.
                    Prefs.writePreferenceValue(getApplicationContext(), "pref_last_message_from", from);
                    Prefs.writePreferenceValue(getApplicationContext(), "show_ad_on_", true);
                    if (!ravnUser.isMuteNotifications()) {
                        showNotification(from);
                    }
                } else {
                    Prefs.writePreferenceValue(getApplicationContext(), "pref_last_message_from", from);
                    Prefs.writePreferenceValue(getApplicationContext(), "show_ad_on_", true);
                    DBGroupMuteNotifications groupInfo = DBGroupMuteNotifications.getGroupInfo(from);
                    // A notification is posted only when a group record exists and its mute value
                    // is 0. A group with no stored record stays silent.
                    if (groupInfo != null && groupInfo.isMuteNotification() == 0) {
                        showNotification(from);
                    }
                }
            }
        } catch (JSONException e) {
            Utils.reportException(e);
        }
    }

    private void showNotification(String from) {
        // Both conditions must hold. If the app is in the foreground, or the chat server is
        // connected, nothing is posted because the message can arrive over the live connection.
        if (!Utils.isChatServerConnected() && Utils.isApplicationBroughtToBackground(this)) {
            // The sender is stored as the active user before the notification is posted.
            AppController.getInstance().setActiveUser(from);

            showNotification();
            // connect() is a blocking network call, so it runs on its own thread rather than the
            // thread delivering the push. Failures are only reported.
            new Thread(() -> {
                try {
                    SmackConnection.getInstance(this).connect();
                } catch (IOException | XMPPException | SmackException | InterruptedException e) {
                    Utils.reportException(e);
                }
            }).start();
        }
    }

    private void showCallNotification(Bundle extras, int callType, int callAction) {
        // Prevents a second incoming call from opening another call screen while one is in
        // progress.
        if (AppController.getInstance().isCallRunning()) {
            return;
        }
        Intent callActivity = new Intent(this, VideoCallActivity.class);
        callActivity.putExtras(extras);
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
        callActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callActivity);
    }

    private void destroyMediaPlayer() {
        MediaPlayer mediaPlayer = AppController.getInstance().getmMediaPlayer();
        mediaPlayer.stop();
    }

    private void initializeMediaPlayer() {
        MediaPlayer player = AppController.getInstance().getmMediaPlayer();
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            AppController.getInstance().setmMediaPlayer(null);
        }
        try {
            player = new MediaPlayer();
            AppController.getInstance().setmMediaPlayer(player);
            AssetFileDescriptor descriptor = getResources().openRawResourceFd(R.raw.outgoing);
            player.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(),
                    descriptor.getDeclaredLength());

            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            player.setVolume(0.1f, 0.1f);
            player.setLooping(true);
        } catch (IOException e) {
            Utils.reportException(e);
        }
    }

    private void playTone(int callAction) {
        MediaPlayer player = AppController.getInstance().getmMediaPlayer();
        initializeCallVibrator();
        initializeMediaPlayer();
        if (callAction == 20) {
            vibratePhone();
        }
        try {
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (!mp.isPlaying()) {
                        mp.start();
                    }
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            Utils.reportException(e);
        }
        try {
            player.start();
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    private void initializeCallVibrator() {
        if (mVibrator == null) {
            mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    private void vibratePhone() {
        if (mVibrator != null) {
            long[] pattern = {0, 500, 1000, 500, 1000, 500, 1000, 500, 1000};
            mVibrator.vibrate(pattern, 0);
        }
    }

    private void stopVibration() {
        if (mVibrator != null) {
            mVibrator.cancel();
        }
    }

    /**
     * Creates "Ravn_Channel" with high importance, a red light, a badge, a one-element vibration
     * pattern, the default notification sound and public lock-screen visibility. This runs only on
     * Android O and later, where channels exist.
     */
    public void createChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // initializing Audio Attributes
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            // initializing channel
            NotificationChannel mChannel = new NotificationChannel("Ravn_Channel", "RavN's" + " Notification Channel", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setShowBadge(true);
            mChannel.setVibrationPattern(new long[]{1000});
            mChannel.setSound(alarmSound, audioAttributes);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    private void notificationChannel(Context context, String mNotificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This builds the same channel id with only a name and description. When
            // createChannels has already registered "Ravn_Channel", creating it again with that id
            // leaves its sound, light and vibration settings as they were, because Android updates
            // only the name and description of an existing channel.
            NotificationChannel channel = new NotificationChannel(mNotificationId, "RavN's" + " Notification Channel", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Application Channel");
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                if (!notificationManager.getNotificationChannels().contains(channel)) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }


    /**
     * Create and show a simple notification with a fixed title and text.
     */
    public void showNotification() {
        // The application instance supplies the context here, and it is also used below for the
        // background check and preference reads.
        Context context = AppController.getInstance();

        notificationChannel(context, "Ravn_Channel");

        String title = context.getResources().getString(R.string.notification_title);
        String message = context.getResources().getString(R.string.new_update_available);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Ravn_Channel");
        Intent intent;
        // A tap opens Starter when the app is in the background and HomeActivity otherwise. Either
        // way the flags below start a fresh task and clear any existing one.
        if (Utils.isApplicationBroughtToBackground(context)) {
            intent = new Intent(this, Starter.class);
        } else {
            intent = new Intent(this, HomeActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The fixed request code 4001 together with FLAG_UPDATE_CURRENT makes every post reuse one
        // PendingIntent, replacing its intent with the latest one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 4001 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // The notification id is fixed at 119, so each post updates the same notification. With
        // this flag, sound and vibration happen only the first time while it remains shown.
        notificationBuilder.setOnlyAlertOnce(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Context.getColor exists only from API 23 (M), hence the version check.
            notificationBuilder.setColor(getColor(R.color.colorPrimary));
        }
        // The small icon is resolved from the alias name stored under "fakescreen_value", with
        // "com.app.rcn.alias.rcn" used when none is stored.
        notificationBuilder.setSmallIcon(Utils.getMipmapFromAlias(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("fakescreen_value", "com.app.rcn.alias.rcn")));
        notificationBuilder.setContentTitle(title).setContentText(message);
        Notification notification = notificationBuilder.build();
         /* Expanded notification */
        Notification.InboxStyle style = new Notification.InboxStyle();
        style.setBigContentTitle(title);
        style.setSummaryText(message);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing id 119 replaces any earlier notification instead of stacking a new one per
        // message.
        notificationManager.notify(119, notification);

    }

}
