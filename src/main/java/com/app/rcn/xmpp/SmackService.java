/*
 * An Android service that keeps an XMPP session alive with a worker thread that tries every 2
 * seconds to connect or log in through the shared SmackConnection. start() launches or replaces
 * that worker, and stop() ends it by posting the disconnect to the worker's own Looper. The static
 * sConnectionState is read through getState() and set to DISCONNECTED by doDisConnect(). When the
 * app's task is removed, in-progress messages are given failure states, the session is closed, and
 * an alarm restarts the service 5 seconds later.
 */
package com.app.rcn.xmpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.app.rcn.database.DBMessage;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jxmpp.jid.parts.Resourcepart;

public class SmackService extends Service {
    /**
     * Public action and extra-key strings. Senders and receivers match on the exact text, so
     * changing a value breaks any component that still uses the old string.
     */
    public static final String KEY_OBSERVER_FRIEND_STATUS_CHANGE = "rcn.xmpp.rosterstatuschange";
    public static final String KEY_OBSERVER_CONNECTION_STATUS_CHANGE = "rcn.xmpp.statuschange";
    public static final String KEY_OBSERVER_FRIEND_REQUEST_CHANGE = "rcn.xmpp.rosterrequestchange";
    public static final String NEW_FRIEND_REQUEST = "rcn.xmpp.newfriendrequest";
    public static final String NEW_MESSAGE = "rcn.xmpp.newmessage";
    public static final String MESSAGE = "rcn.xmpp.message";
    public static final String MESSAGE_SENT_STATUS = "rcn.xmpp.messagesentstatus";
    public static final String GROUP_NEW_MESSAGE = "rcn.xmpp.newgroupmessage";
    public static final String COMPOSING_MESSAGE = "rcn.xmpp.composingmessage";
    public static final String CHAT_DELETED = "rcn.xmpp.messagedeleted";
    public static final String UPDATE_MESSAGE = "rcn.xmpp.updatemessage";
    public static final String UPDATE_GROUPMESSAGE = "rcn.xmpp.updategroupmessage";
    public static final String UPDATE_GROUP_NEW_MESSAGE = "rcn.xmpp.update.newgroupmessage";
    public static final String UPDATE_GROUP_TIME = "rcn.xmpp.update.grouptime";
    public static final String UPDATE_NEW_STORY = "rcn.xmpp.update.newstory";
    public static final String UPDATE_SEEN_MESSAGE = "rcn.xmpp.updateseenmessage";
    public static final String UPDATE_WALLET_MESSAGE = "rcn.xmpp.updatewalletmessage";
    public static final String UPDATE_NEW_MESSAGE = "rcn.xmpp.update.newmessage";
    public static final String MESSAGE_ACK_STATUS = "rcn.xmpp.message.ack.status";
    public static final String SEND_STATUS_ONLINE_OFFLINE = "rcn.xmpp.networkstatuschange";
    public static final String CALL_ENABLE = "broadcast.call";

    public static final String BLOCK_ROSTER = "rcn.xmpp.blockroster";
    public static final String UNBLOCK_ROSTER = "rcn.xmpp.unblockroster";

    public static final String SMS_VERIFY = "rcn.xmpp.smsVerify";
    public static final String CHAT_FRIEND_STATUS_CHANGE = "broadcast.chat.friend.status";
    public static final String FILE_UPLOADING = "s3.file.uploading";
    public static final String FILE_UPLOADED = "s3.file.uploaded";
    public static final String FILE_UPLOADED_AND_RETRY = "s3.file.uploaded.send.retry";
    public static final String BROADCAST_FILE_UPLOADED = "broadcast.file.uploaded";
    public static final String BUNDLE_FILE_ID = "b_file_id";
    public static final String BUNDLE_MESSAGE_ID = "b_message_id";
    public static final String BUNDLE_CODE = "b_code";
    public static final String BUNDLE_PHONE_NUMBER = "b_phoneNumber";
    public static final String BUNDLE_MESSAGE_BODY = "b_body";
    public static final String BUNDLE_JID = "b_jid";
    public static final String BUNDLE_GROUP_ID = "b_group_id";
    public static final String BUNDLE_TO = "b_to";
    public static final String BUNDLE_NAME = "b_name";
    public static final String BUNDLE_STANZA_ID = "b_stanza_id";

    public static final String MESSAGE_DELIVERED_STATUS = "m_deliver_status";
    public static final String MESSAGE_DISPLAYED_STATUS = "m_display_status";
    public static final String USER_IMAGE_UPLOADED = "s3_user_image_uploaded";
    public static final String GROUP_IMAGE_UPLOADED = "s3_group_image_uploaded";
    public static final String USER_IMAGE_CHANGED = "s3_user_image_changed";
    public static final String GROUP_IMAGE_CHANGED = "s3_group_image_changed";
    public static final String IMAGE_DOWNLOAD_FAILED = "image_download_failed";
    public static final String IMAGE_DOWNLOADED = "image_downloaded";
    public static final String USER_IMAGE_DOWNLOADED = "s3_user_image_downloaded";
    public static final String GROUP_IMAGE_DOWNLOADED = "s3_group_image_downloaded";
    public static final String USER_IMAGE_DOWNLOAD_FAILED = "s3_user_image_download_failed";
    public static final String GROUP_IMAGE_DOWNLOAD_FAILED = "s3_group_image_download_failed";
    public static final String USER_IMAGE_DOWNLOADED_SHOW = "user_image_show";
    public static final String WALLET_BROADCAST = "broadcast.wallet";
    public static final String USER_IMAGE_UPLOAD_FAILED = "s3_user_image_upload_failed";
    public static final String GROUP_IMAGE_UPLOAD_FAILED = "s3_group_image_upload_failed";
    public static final String DOWNLOADING_FAILED = "downloading_failed";
    public static final String MESSAGE_ID = "message_id";
    public static final String NEW_STORY = "rcn.xmpp.newstory";
    public static final String NEW_MY_STORY = "rcn.xmpp.newmystory";
    public static final String VIEWED_NEW_STORY = "rcn.xmpp.viewednewstory";
    public static final String DELETED_MEDIA = "media_deleted";
    public static final String UPDATE_GROUP = "update_group";
    public static final String STATUS_CHANGED = "status_changed";
    public static final String GROUP_ID = "group_id";
    public static final String GROUP_NICKNAME = "group_nickname";
    public static final String USER_NICKNAME = "user_nickname";
    public static final String ROSTER_ADDED = "roster_added";
    public static final String ROSTER_REMOVED = "roster_removed";
    public static final String CURRENCY_UPDATE = "currency_update";
    public static final String LOADING_ROOMS = "loading";
    public static final String LOAD_ROOMS = "loading_rooms";
    public static final String LOAD_CONTACT = "loading_contact";
    public static final String ADMIN = "admin";
    /**
     * This handler is created on the worker thread, so anything posted to it runs there, but only
     * once that thread's Looper is looping.
     */
    private Handler mTHandler; // Used to schedule task to our worker thread
    private Thread mThread;// worker thread that periodically (re)connects and logs in
    /**
     * This flag is volatile because start() and stop() write it on the caller's thread while the
     * worker loop reads it.
     */
    private volatile boolean mActive; // Stores whether or not the thread is active
    private SmackConnection smackConnection;
    /**
     * This static state is shared by all instances and is null until assigned; getState() reports
     * null as DISCONNECTED.
     */
    public static SmackConnection.ConnectionState sConnectionState;
    SimpleDateFormat ft = new SimpleDateFormat ("E yyyy.MM.dd 'at' hh:mm:ss a zzz");

    /**
     * Callers never get null here; an unset state reads as DISCONNECTED.
     */
    public static SmackConnection.ConnectionState getState() {
        if (sConnectionState == null)
            return SmackConnection.ConnectionState.DISCONNECTED;
        return sConnectionState;
    }

    public SmackService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("oncreatecreate","oncreatecreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        saveLog("SERVICE ON DESTROY");
        Log.v("oncreatedestroy", "oncreatedestroy");
        stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        saveLog("SERVICE ON BIND");
        return null;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The intent may then
     * be null, which is harmless here because start() ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        saveLog("SERVICE START COMMAND");
        start();
        return Service.START_STICKY;
    }

    /**
     * Starts a new worker unless the session is already authenticated and a live worker exists.
     * When the session is already authenticated, it also hands this service to the existing
     * connection.
     */
    public void start() {
        // If the session is not authenticated, clearing the flag and thread reference forces a
        // fresh worker. The old thread then leaves its loop because mThread no longer equals it.
        if (getState() != SmackConnection.ConnectionState.AUTHENTICATED) {
            mActive = false;
            mThread = null;
        }
        if (!mActive) {
            mActive = true;
            if (mThread == null || !mThread.isAlive()) {
                mThread = new Thread(() -> {
                    // Looper.prepare() must run before new Handler() on this thread; without it
                    // the Handler constructor throws.
                    Looper.prepare();
                    mTHandler = new Handler();
                    // Every 2000 ms the worker tries to connect or log in. It skips a round while
                    // SmackConnection.connecting is set, so two connect attempts are not started
                    // at once. stop() ends it.
                    while (mActive && mThread == Thread.currentThread()) {
                        try {
                            Thread.sleep(2000);
                            if (!SmackConnection.connecting) {
                                initConnection();
                            }
                        } catch (InterruptedException e) {
                            Utils.reportException(e);
                        }
                    }
                    // The worker only loops its Looper when it stopped because of stop(), so
                    // stop()'s posted disconnect can run. A worker that was replaced by a new one
                    // simply ends.
                    if (!mActive) {
                        Looper.loop();
                    }
                });
                mThread.start();
            }
        }
        // Once authenticated, the existing connection is pointed at this service instance through
        // switchContext().
        if (getState() == SmackConnection.ConnectionState.AUTHENTICATED) {
            if (smackConnection != null)
                smackConnection.switchContext(this);
        }
    }

    /**
     * Clearing mActive ends the worker's retry loop. The disconnect is posted rather than called
     * directly so that it runs on the worker thread, after the loop exits and Looper.loop()
     * starts.
     */
    public void stop() {
        mActive = false;
        if (mTHandler != null) {
            mTHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (smackConnection != null)
                        smackConnection.disconnect();
                    // Quitting the worker's Looper lets Looper.loop() return, so the worker thread
                    // can finish.
                    Looper.myLooper().quit();
                }
            });
        }
    }

    /**
     * Message states are updated first and the call flag cleared before the session is closed. The
     * restart alarm is set last, after super.onTaskRemoved().
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        setAllInProcessMessagesToUploadingFailed();
        setAllInProcessMessagesToNotSent();
        AppController.getInstance().setCallRunning(false);
        doDisConnect();
        super.onTaskRemoved(rootIntent);
        tryToStartXmppService(getApplicationContext());
    }

    /**
     * Sends an unavailable presence only if the session is authenticated. It then sends an
     * EndStream nonza whenever a connection object exists and marks the state DISCONNECTED. Any
     * exception is reported and swallowed, so callers go on regardless.
     */
    public void doDisConnect() {
        try {
            Presence presence = new Presence(Presence.Type.unavailable);
            if (SmackConnection.xmppTcpConnection != null) {
                if (SmackConnection.xmppTcpConnection.isAuthenticated()) {
                    SmackConnection.xmppTcpConnection.sendStanza(presence);
                }

                if (SmackConnection.xmppTcpConnection != null) {
                    SmackConnection.xmppTcpConnection.sendNonza(new EndStream());
                    sConnectionState = SmackConnection.ConnectionState.DISCONNECTED;
                    saveLog("DISCONNECTED");
                }
            }
            // The SmackConnection wrapper is also asked to tear down its internal state, even when
            // no TCP connection object exists.
            if (smackConnection != null)
                smackConnection.disconnectInternal();
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    /**
     * Passes the NotSent and Sent status constants to DBMessage; which rows change is decided
     * there.
     */
    public void setAllInProcessMessagesToNotSent() {
        DBMessage.setAllInProcessMessagesToNotSent(Constants.MessageDeliveryStatus.NotSent, Constants.MessageDeliveryStatus.Sent);
    }

    /**
     * Passes the UploadingFailed and Uploading status constants to DBMessage, which applies the
     * update.
     */
    public void setAllInProcessMessagesToUploadingFailed() {
        DBMessage.setAllInProcessMessagesToUploadingFailed(Constants.MessageDeliveryStatus.UploadingFailed, Constants.MessageDeliveryStatus.Uploading);
    }

    /**
     * Called by the worker every round unless SmackConnection.connecting is set. With no
     * connection object or an unconnected one it calls connect(); with a connected but
     * unauthenticated one it logs in. An authenticated session is left alone, and every failure is
     * only reported, so the next round retries.
     */
    private void initConnection() {

        if (smackConnection == null) {
            // The SmackConnection instance is fetched once and reused on later rounds.
            smackConnection = SmackConnection.getInstance(this);
        }
        if (SmackConnection.xmppTcpConnection != null) {
            if (!SmackConnection.xmppTcpConnection.isConnected()) {
                try {
                    smackConnection.connect();
                } catch (IOException | XMPPException | SmackException | InterruptedException e) {
                    Utils.reportException(e);
                }
            } else {
                if (!SmackConnection.xmppTcpConnection.isAuthenticated()) {
                    try {
                        String password = PreferenceManager.getDefaultSharedPreferences(this).getString("ravn_password", null);
                        String jid = PreferenceManager.getDefaultSharedPreferences(this).getString("ravn_jid", null);
                        // Logs in with the JID and password stored in default shared preferences,
                        // under the fixed resource "ravn".
                        SmackConnection.xmppTcpConnection.login(jid, password, Resourcepart.from("ravn"));
                    } catch (XMPPException | SmackException | IOException | InterruptedException e) {
                        Utils.reportException(e);
                    }
                }
            }
        } else {
            try {
                smackConnection.connect();
            } catch (Exception e) {
                Utils.reportException(e);
            }
        }
    }

    /**
     * Schedules this service to be started again by a wakeup alarm on the elapsed-realtime clock.
     * If no AlarmManager is available, it returns without scheduling.
     */
    public void tryToStartXmppService(Context context) {
        Intent intent = new Intent(context, SmackService.class);
        // Request code 0 and flags 0 give the same PendingIntent on each call, so a new alarm
        // replaces an earlier one for this service instead of adding another.
        PendingIntent pintent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Log.e("TEST", "Attempting to start service again from " + context.getClass().getName() + " manager =" + alarm);
        // The elapsed-realtime clock keeps counting through device sleep. For example, a current
        // value of 100000 ms gives a trigger at 105000 ms.
        long when = SystemClock.elapsedRealtime();
        when += 5000;
        if (alarm == null) {
            return;
        }
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pintent);
        // API 23 and up uses setExactAndAllowWhileIdle so the alarm can fire in Doze, API 19 to 22
        // uses setExact, and older versions use set. Each call replaces the alarm set just above
        // for the same PendingIntent.
        if (Build.VERSION.SDK_INT >= 23) {
            alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pintent);
        } else if (Build.VERSION.SDK_INT >= 19) {
            alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pintent);
        } else {
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pintent);
        }
    }

    private void saveLog(String log) {
    }
}
