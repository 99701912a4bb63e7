/*
 * Acts as the shared parent for the app's screens, tying lifecycle callbacks to chat presence, an
 * auto-close and fake-screen policy, analytics, notifications, dialogs and image loading. onStart
 * reconnects the XMPP session and restores available presence. onStop, once the whole app has left
 * the foreground, marks presence away and may finish every activity in the task after a one-second
 * delay. A screen-unlock receiver registered in onCreate reads timestamps that closeApp and
 * screen-off store in default SharedPreferences, and may send the user to Starter. Static flags
 * isAppActive and isKeepAliveInBackground are shared by all instances, and mHelper and the
 * trackers are created in onCreate, which later lifecycle and tracking calls rely on.
 */
package com.app.rcn.views;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.app.rcn.R;
import com.app.rcn.events.SuperToastEvent;
import com.app.rcn.network.DeviceInfoModel;
import com.app.rcn.network.NetworkInfoModel;
import com.app.rcn.network.NetworkUtils;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;
import com.app.rcn.xmpp.SmackService;
import com.synebex.stellarwallet.interfaces.SuccessErrorCallback;
import com.synebex.stellarwallet.remote.Horizon;
import com.synebex.stellarwallet.utils.AccountUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.moe.pushlibrary.MoEHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.packet.Presence;
import org.stellar.sdk.KeyPair;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * Also receives in-app billing callbacks through BillingProcessor.IBillingHandler; the
 * implementations here do nothing, so a subclass that starts billing overrides the ones it needs.
 */
public class BaseActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /***
     * Class Variables
     */
    private static final int MSG_DISMISS_SUPERTOAST = 100;

    /**
     * Request codes for startActivityForResult; the image pick and capture codes are the two that
     * startActivityForResult does not copy into a requestCode extra.
     */
    protected final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 11122;

    protected final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 11113;

    protected final int PICK_VIDEO_ACTIVITY_REQUEST_CODE = 11114;

    protected final int PICK_GIF_ACTIVITY_REQUEST_CODE = 11115;

    protected final int PICK_MEME_ACTIVITY_REQUEST_CODE = 11116;

    protected final int PICK_DOC_ACTIVITY_REQUEST_CODE = 11104;

    protected final int GALLERY_IMAGE_ACTIVITY_REQUEST_CODE = 11133;

    private static String TAG = "Base Activity";

    /**
     * While true, onStop skips the background handling entirely. onResume clears it again, so
     * setting it covers only one trip out of the app.
     */
    public static boolean isKeepAliveInBackground;

    /**
     * True between onResume and onPause of whichever screen is showing and shared by every
     * instance, so moving from one screen to the next passes briefly through false because the old
     * one pauses before the new one resumes.
     */
    private static boolean isAppActive;

    /**
     * Plain progress dialog built in onCreate; shown by showProgressDialog(Context) and dismissed
     * only by hideProgressmDialog.
     */
    private ProgressDialog mDialog;

    /**
     * Created lazily by showProgressDialogWithMessage and set back to null by
     * hideProgressWithMessage, so the next show builds a new dialog.
     */
    private ProgressDialog mDialogWithMessage;

    /**
     * While true, applicationDidEnterBackground still marks presence away but does not close the
     * app.
     */
    public boolean isVideoCallRunning = false;

    protected Tracker mTracker;
    protected MoEHelper mHelper;
    protected MixpanelAPI mMixTracker;

    /**
     * Set when this activity handled going to background; applicationWillEnterForeground clears it
     * and re-sends available presence.
     */
    private boolean isAppWentToBg = false;
    /**
     * Mirrors window focus, except that onWindowFocusChanged forces it true after a back press, so
     * leaving a screen with back is not treated as leaving the app.
     */
    private boolean isWindowFocused = false;
    private boolean isBackPressed = false;
    /**
     * Set by onUserLeaveHint and, being private and only ever assigned true, stays true for this
     * instance; the unlock receiver reads it when no background time is stored.
     */
    private boolean isHomePressed = false;

    private PhoneUnlockedReceiver receiver;

    /**
     * Built in onCreate: grey placeholders for empty, failed and loading images, memory and disk
     * caching, power-of-two subsampling and RGB_565 bitmaps, which use 2 bytes per pixel instead
     * of 4.
     */
    DisplayImageOptions profileOptions, roundedImageOptions;

    /**
     * When true, applicationDidEnterBackground returns at once, so a subclass can keep the app
     * open and presence unchanged while another app is in front.
     */
    public boolean blockBackForMedia;

    /**
     * Current guide, kept so closeTooltip can clean it up.
     */
    private TourGuide tourGuide;

    boolean isPhoneUnlock;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS_SUPERTOAST:
                default:
                    break;
            }
        };
    };

    ///////////////////////////////////////////
    ////////////////////METHODS////////////////////////
    ////////////////////////////////////////////

    @Override
    protected void onStart() {
        applicationWillEnterForeground();
        super.onStart();

        // mHelper is created in onCreate, which always runs before onStart, so it is non-null
        // here.
        mHelper.onStart(this);
    }

    private void applicationWillEnterForeground() {
        // Both branches call doConnect; coming back after applicationDidEnterBackground
        // additionally clears the flag and turns the away presence back to available, but only if
        // the chat server is connected.
        if (isAppWentToBg) {
            isAppWentToBg = false;
            if(Utils.isChatServerConnected())
                SmackConnection.getInstance(this).sendUserPresence(Presence.Type.available, Presence.Mode.available);
            doConnect();
        } else {
            doConnect();
        }

        // doConnect does nothing when no connection object exists, so the service is started
        // whenever Utils reports the chat server as disconnected.
        if (!Utils.isChatServerConnected()) {
            Intent intent = new Intent(this, SmackService.class);
            startService(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        mHelper.onStop(this);

        // Background handling runs only when Utils reports the application as brought to
        // background and no caller asked to keep the app alive.
        if (!isKeepAliveInBackground && Utils.isApplicationBroughtToBackground(this)) {
            applicationDidEnterBackground();
        }
    }

    public void applicationDidEnterBackground() {
        // Focus still held, or a media block, means the stop is not a real exit. Example: after a
        // back press onWindowFocusChanged left isWindowFocused true, so the finishing activity
        // returns here.
        if (isWindowFocused || blockBackForMedia) {
            return;
        }
        isAppWentToBg = true;
        if(Utils.isChatServerConnected())
            SmackConnection.getInstance(this).sendUserPresence(Presence.Type.available, Presence.Mode.away);
        // changeFakeScreen has a side effect: when AppController reports a pending fake-screen
        // change it removes the previous one and returns true, and the app is left open; a running
        // video call also keeps it open.
        if (!changeFakeScreen() && !isVideoCallRunning)
            closeApp();
    }

    private void closeApp() {
        // The finish waits 1000 ms on the main thread and is skipped if the activity is finishing
        // or destroyed by then; otherwise this activity and those below it in the task with the
        // same affinity are finished with RESULT_CANCELED.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isDestroy = isDestroyed();

                if(isFinishing()||isDestroy){
                    return;
                }
                setResult(RESULT_CANCELED);
                ActivityCompat.finishAffinity(BaseActivity.this);
            }
        }, 1000);

        // The leaving time is stored as go_to_bg_app_time only when at_home_app_time is set, and
        // that flag is then cleared so a later background event does not overwrite the timestamp
        // the unlock receiver compares against.
        boolean isHome = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).getBoolean("at_home_app_time", false);
        if(isHome) {
            PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit().putLong("go_to_bg_app_time", System.currentTimeMillis()).apply();
            PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit().putBoolean("at_home_app_time", false).apply();
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed so the focus loss that follows is recognised as back
        // navigation.
        isBackPressed = true;
        super.onBackPressed();
        // Requests, but does not force, a garbage collection after the screen closes.
        Runtime.getRuntime().gc();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        isWindowFocused = hasFocus;

        // Only the first focus loss after a back press is masked; the flag is consumed here.
        if (isBackPressed && !hasFocus) {
            isBackPressed = false;
            isWindowFocused = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Registered per activity instance in onCreate for screen-unlock and screen-off broadcasts, so
     * each live BaseActivity runs this logic on its own.
     */
    public class PhoneUnlockedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // go_to_bg_app_time is 0 when no background time was recorded; close_app_time is
            // stored as a string of seconds and must parse as a long, or parseLong throws
            // NumberFormatException.
            long background_time = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).getLong("go_to_bg_app_time", 0);

            String close_app_time = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).getString("close_app_time", "0");
            long difference = System.currentTimeMillis() - background_time;
            String[] fakeScreens=getResources().getStringArray(R.array.fake_screen_values);
            // On unlock the user goes to Starter unless is_decoy_app is set: whenever a background
            // time is stored, whichever way the elapsed-time comparison goes, and without one only
            // if home was not pressed. Example: close_app_time "30" gives a 30000 ms limit; 45000
            // ms since going to background exceeds it, and the call happens either way.
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                if (background_time > 0) {
                    Long long_close_app_time = Long.parseLong(close_app_time);
                    if (difference > (long_close_app_time * 1000)) {
                        if (isHomePressed) {
                            boolean isDecoyIcon = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("is_decoy_app", false);
                            if(!isDecoyIcon) {
                                goToFakeScreen();
                            }
                        } else {
                            boolean isDecoyIcon = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("is_decoy_app", false);
                            if(!isDecoyIcon) {

                                goToFakeScreen();
                            }
                        }
                    } else {
                        boolean isDecoyIcon = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("is_decoy_app", false);
                        if(!isDecoyIcon) {

                            goToFakeScreen();
                        }

                    }
                } else {
                    if (!isHomePressed) {
                        boolean isDecoyIcon = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("is_decoy_app", false);
                        if(!isDecoyIcon) {

                            goToFakeScreen();
                        }
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen-off stores the time just as closeApp does, so the next unlock sees a
                // non-zero background time.
                boolean isHome = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).getBoolean("at_home_app_time", false);
                if(isHome) {
                    PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit().putLong("go_to_bg_app_time", System.currentTimeMillis()).apply();
                    PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit().putBoolean("at_home_app_time", false).apply();
                }
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Every activity started from a subclass gets the same slide-in-from-right transition.
        super.startActivity(intent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Other request codes are copied into a requestCode extra so the started activity can read
        // which code opened it; the two image codes are left out.
        if (requestCode != PICK_IMAGE_ACTIVITY_REQUEST_CODE && requestCode != CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            intent.putExtra("requestCode",requestCode);
        }
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    /**
     * Reads the user's stored secret seed through AccountUtils and runs Horizon's send task; the
     * outcome arrives through successErrorCallback, not as a return value.
     */
    protected void sendMoneyWithPublicKey(String toAccountId, String amount, String memo, SuccessErrorCallback successErrorCallback) {
        char[] stellarWalletPassword = AccountUtils.Companion.getSecretSeed(BaseActivity.this);
        Horizon.INSTANCE.getSendTask(successErrorCallback, toAccountId, stellarWalletPassword, memo, amount).execute();
    }

    protected void sendMoneyKorrex(String toAccountId, String amount, String memo, SuccessErrorCallback successErrorCallback) {
        // Here the source key pair is built from the seed string literal in this method rather
        // than from the user's stored wallet seed.
        KeyPair korrexSourceKeyPair = KeyPair.fromSecretSeed("YOUR_STELLAR_SECRET_SEED");
        Horizon.INSTANCE.getSendTask(successErrorCallback, toAccountId, korrexSourceKeyPair.getSecretSeed(), memo, amount).execute();
    }

    /**
     * Same steps as sendMoneyWithPublicKey.
     */
    protected void sendMoneyPublicKorrex(String toAccountId, String amount, String memo, SuccessErrorCallback successErrorCallback) {
        char[] stellarWalletPassword = AccountUtils.Companion.getSecretSeed(BaseActivity.this);
        Horizon.INSTANCE.getSendTask(successErrorCallback, toAccountId, stellarWalletPassword, memo, amount).execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog and image options are prepared first because the show and load methods use them.
        setUpProgressDialog();
        setUpImageLoadingOptions();
        // mHelper must exist before onStart, onResume and trackEvent use it; trackEvent returns
        // early while it is null.
        mHelper = new MoEHelper(this);
        AppController application = (AppController) getApplication();

        mTracker = application.getDefaultTracker();
        mMixTracker = application.getMixPanelTracker();

        Intent intent = getIntent();
        // A missing extra counts as first time. Writing false back into this Intent means later
        // reads of the same Intent object do not log the view again.
        boolean isFirstTime = intent.getBooleanExtra("IS_FIRST_TIME", true);
        if (isFirstTime) {
            saveActivityView();
            intent.putExtra("IS_FIRST_TIME", false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraManager camManager;
            camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            String cameraId;
            try {
                String[] camList;
                camList = camManager.getCameraIdList();
                for (String s : camList) {
                    cameraId = s;
                }
            } catch (CameraAccessException e) {
                Utils.reportException(e);
            }
        }
        // Registered once per instance and removed in onDestroy.
        if(receiver == null){
            receiver = new PhoneUnlockedReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        setIsAppActive(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays; it is
        // applied on every resume.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setIsAppActive(true);

        // Clears any keep-alive request now that the app is in front again.
        setIsKeepAliveInBackground(false);
        mHelper.onResume(this);

        // The exit button of goToFakeScreen(View) shows while quick exit is on (the default).
        View exit = findViewById(R.id.emergencyExit);
        if (exit != null) {
            exit.setVisibility(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ravn_exit", true) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mHelper.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mHelper.onNewIntent(this, intent);
    }

    @Override
    protected void onUserLeaveHint() {

        isHomePressed = true;
        super.onUserLeaveHint();

    }

    /**
     * Disconnecting the xmpp service.
     */
    public void doDisConnect() {

        // Runs on a new thread because sending a stanza is network I/O, which Android does not
        // allow on the main thread.
        Thread disConnect = new Thread() {

            @Override
            public void run() {
                super.run();
                Presence presence = new Presence(Presence.Type.unavailable);

                /** check the connection object is null or not **/
                SmackConnection.getInstance(AppController.getInstance());
                // Unavailable presence is sent only on an existing, authenticated connection;
                // failures are reported, not thrown.
                if(SmackConnection.xmppTcpConnection != null) {
                    try {
                        /** check authentication is there or not **/
                        SmackConnection.getInstance(AppController.getInstance());
                        if (SmackConnection.xmppTcpConnection.isAuthenticated()) {
                            /** send user as unavailable ***/
                            SmackConnection.getInstance(AppController.getInstance());
                            SmackConnection.xmppTcpConnection.sendStanza(presence);
                        }
                    } catch (Exception e) {
                        Utils.reportException(e);
                    }
                }
                // The shared state becomes DISCONNECTED in every case, even when nothing was sent.
                SmackService.sConnectionState = SmackConnection.ConnectionState.DISCONNECTED;
            }
        };
        disConnect.start();
    }

    /**
     * Connecting to the xmpp service.
     */

    public void doConnect() {
        Thread connect = new Thread() {
            @Override
            public void run() {
                super.run();
                Presence presence = new Presence(Presence.Type.available);

                if(SmackConnection.xmppTcpConnection != null) {
                    try {
                        // An authenticated session only announces itself available, and an
                        // unauthenticated one is reconnected through SmackConnection; nothing
                        // happens while the connection object is null.
                        if (SmackConnection.xmppTcpConnection.isAuthenticated()) {
                            SmackConnection.xmppTcpConnection.sendStanza(presence);
                        } else {
                            SmackConnection.getInstance(BaseActivity.this).connect();
                        }
                    } catch (Exception e) {
                        Utils.reportException(e);
                    }
                }
            }
        };
        connect.start();
    }

    public void trackEvent(String eventName) {
        // Delegates with an empty map, so no parameters are sent.
        trackEvent(eventName, new HashMap<String, String>());
    }

    public void trackEvent(String eventName, HashMap<String, String> paramsMap) {
        // Before onCreate has created mHelper nothing is tracked, not even by Mixpanel or Google
        // Analytics.
        if (mHelper == null) {
            return;
        }
        mHelper.trackEvent(eventName, paramsMap);

        Bundle bundle = new Bundle();
        Map<String, Object> mixPanelParams = new HashMap<>();
        // Each parameter goes to MoEHelper inside the original map, to Mixpanel through a copied
        // Object map, and to Google Analytics as part of the map's toString.
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
            mixPanelParams.put(entry.getKey(), entry.getValue());
        }
        mMixTracker.trackMap(eventName, mixPanelParams);

        //Google Analytics Code :
        if (eventName != "ACTIVITY_VIEW") {
            // Example: a map with ACTIVITY_NAME=ChatActivity becomes the action string
            // {ACTIVITY_NAME=ChatActivity}, with the event name as category; ACTIVITY_VIEW is
            // excluded because saveActivityView sends a screen view for it.
            String paramString = paramsMap == null ? "" : paramsMap.toString();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(eventName)
                    .setAction(paramString)
                    .build());
        }
    }

    protected void setMoEngageAttributes() {
        if (mHelper == null) {
            return;
        }

        HashMap<String, Object> attrHashMap = new HashMap<String, Object>();

        // Country comes from the current locale, the device id from Settings.Secure.ANDROID_ID,
        // and the value stored under PHONE_NUMBER from AppController.getMyUserId.
        String countryCode = getResources().getConfiguration().locale.getCountry();
        String androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String phoneNumber = AppController.getInstance().getMyUserId();

        attrHashMap.put("SYSTEM_COUNTRY", countryCode);
        attrHashMap.put("DEVICE_ID", androidId);
        attrHashMap.put("PHONE_NUMBER", phoneNumber);
        mHelper.setUserAttribute(attrHashMap);
    }

    /**
     * EventBus delivers SuperToastEvent on the main thread; only the event's user and group flag
     * reach the notification.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void callNotificationAtFront(SuperToastEvent superToastEvent) {
        String notification_title = getResources().getString(R.string.notification_title);
        String notification_text = getResources().getString(R.string.new_message);
        showNotification(AppController.getInstance(), superToastEvent.getUser(), superToastEvent.isGroup());
    }

    public void showNotification(Context context, String userId, boolean isGroup) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The master switch defaults to on; sound, light and vibration each default to off.
        boolean notificationsOn = preferences.getBoolean("notifications_key", true);

        if (!notificationsOn) return;

        boolean isPlaySound = preferences.getBoolean("notifications_sound", false);
        boolean isShowFlash = preferences.getBoolean("notifications_light", false);
        boolean isVibrate = preferences.getBoolean("notifications_vibrate", false);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "Ravn_Channel";
            // Android 8.0 and later need a channel before a notification can be posted to it.
            notificationChannel(context, CHANNEL_ID);
            Intent intent = new Intent(context, isGroup ? GroupChatActivity.class : ChatActivity.class);
            intent.putExtra("active_chat_with", userId);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras, so a tap opens the chat of the latest sender.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);

            String notification_title = context.getResources().getString(R.string.notification_title);
            String notification_text = context.getResources().getString(R.string.new_update_available);
            // Title and text come from user settings, falling back to string resources; the sender
            // appears in neither.
            String alertTitle = preferences.getString("notifications_title", notification_title);
            String alertText = preferences.getString("notifications_text", notification_text);

            // Both icons follow the stored fakescreen_value alias, resolved to a mipmap by
            // Utils.getMipmapFromAlias.
            String selectedFakeScreen = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance().getApplicationContext())
                    .getString("fakescreen_value","com.app.rcn.alias.rcn");
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), Utils.getMipmapFromAlias(selectedFakeScreen));
            NotificationCompat.Builder mBuilder =               new NotificationCompat.Builder(context,CHANNEL_ID)
                        .setContentTitle(alertTitle)
                        .setContentText(alertText)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(Utils.getMipmapFromAlias(selectedFakeScreen))
                        .setPriority(Notification.PRIORITY_MAX)
                        .setLargeIcon(largeIcon)
                        .setAutoCancel(true);
            mBuilder.setStyle(new NotificationCompat.InboxStyle());
            if (isPlaySound) {
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (alarmSound != null) {
                    mBuilder.setSound(alarmSound, AudioManager.STREAM_NOTIFICATION);
                }
                mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            }

            if (isShowFlash) {
                // Blue light, 5000 ms on and 5000 ms off.
                mBuilder.setLights(Color.BLUE, 5000, 5000);
            }

            if (isVibrate) {
                // The pattern starts with a delay and then alternates: wait 1 s, vibrate 1 s,
                // pause 1 s, vibrate 1 s, pause 1 s.
                mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000 , 1000});
            }

            Notification notification = mBuilder.build();
            // FLAG_ONLY_ALERT_ONCE stops sound and vibration when an already visible notification
            // is updated.
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            // The fixed id 11111 makes every new message replace the previous notification instead
            // of adding another.
            notificationManager.notify(11111, notification);
        } else {
            // Older versions build the same notification without a channel and also set ticker
            // text.
            Intent intent = new Intent(context, isGroup ? GroupChatActivity.class : ChatActivity.class);
            intent.putExtra("active_chat_with", userId);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            String notification_title = context.getResources().getString(R.string.notification_title);
            String notification_text = context.getResources().getString(R.string.new_update_available);
            String alertTitle = preferences.getString("notifications_title", notification_title);
            String alertText = preferences.getString("notifications_text", notification_text);

            String selectedFakeScreen = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance().getApplicationContext())
                    .getString("fakescreen_value","com.app.rcn.alias.rcn");
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), Utils.getMipmapFromAlias(selectedFakeScreen));
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setTicker(alertTitle)
                        .setContentIntent(pIntent)
                        .setSmallIcon(Utils.getMipmapFromAlias(selectedFakeScreen))
                        .setContentTitle(alertTitle)
                        .setContentText(alertText)
                        .setLargeIcon(largeIcon)
                        .setAutoCancel(true);


            if (isPlaySound) {
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (alarmSound != null) {
                    mBuilder.setSound(alarmSound, AudioManager.STREAM_NOTIFICATION);
                }
                mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            }

            if (isShowFlash) {
                mBuilder.setLights(Color.BLUE, 5000, 5000);
            }

            if (isVibrate) {
                mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000 , 1000});
            }

            mBuilder.setStyle(new NotificationCompat.InboxStyle());

            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

            notificationManager.notify(11111, notification);
        }

    }

    @SuppressLint("NewApi")
    private void notificationChannel(Context context, String CHANNEL_ID) {

        CharSequence adminChannelName = "RavN's Notification Channel";
        String adminChannelDescription = "Application Channel";

        NotificationChannel adminChannel;
        // IMPORTANCE_HIGH lets notifications on this channel make sound and appear as heads-up;
        // creating a channel whose id already exists does not add a second one.
        adminChannel = new NotificationChannel(CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_HIGH);
        adminChannel.setDescription(adminChannelDescription);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if(notificationManager != null && !notificationManager.getNotificationChannels().contains(adminChannel)){
            notificationManager.createNotificationChannel(adminChannel);

        }
    }

    protected void saveActivityView() {
        // Starter is never tracked as a screen view.
        if (this instanceof Starter) {
            return;
        }
        String name = this.getClass().getSimpleName();
        HashMap<String, String> dist = new HashMap<String, String>();
        dist.put("ACTIVITY_NAME", name);
        trackEvent("ACTIVITY_VIEW", dist);
        // Besides the ACTIVITY_VIEW event, a Google Analytics screen view is sent under the
        // class's simple name.
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }



    /**
     * View overload for layout onClick wiring, such as the exit button toggled in onResume; both
     * overloads log EMERGENCY_EXIT_EVENT and go up to Starter through Utils.upTo.
     */
    public void goToFakeScreen(View v) {
        trackEvent("EMERGENCY_EXIT_EVENT");
        Utils.upTo(this, Starter.class);
    }

    public void goToFakeScreen() {
        trackEvent("EMERGENCY_EXIT_EVENT");
        Utils.upTo(this, Starter.class);
    }

    public static void setIsKeepAliveInBackground(boolean keepAliveInBackground) {
        isKeepAliveInBackground = keepAliveInBackground;
    }

    public static boolean isAppActive() {
        return isAppActive;
    }

    /**
     * Only the setter is synchronized; isAppActive reads the field without a lock.
     */
    public static synchronized void setIsAppActive(boolean appIsActive) {
        isAppActive = appIsActive;
    }

    private boolean changeFakeScreen() {
        AppController application = AppController.getInstance();
        // Returns true only after removing the previous fake screen, which in turn keeps
        // applicationDidEnterBackground from closing the app.
        if (application.isChangeFakeScreenPending(this)) {
            application.removePreviousFakeScreen(this);
            return true;
        } else {
            return false;
        }
    }

    protected void showTooltip(String title, String description, View view){
        showTooltip(title, description, view, 0);
    }

    /**
     * Gravity 0 keeps ToolTip's default placement. Tapping the overlay closes the guide; tapping
     * the tooltip closes it and also hides the tapped view.
     */
    protected void showTooltip(String title,String description, View view, int gravity){
        Overlay overlay = new Overlay();

        ToolTip toolTip = new ToolTip();
        toolTip.setTitle(title);
        toolTip.setDescription(description);
        toolTip.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTooltip();
            }
        });
        if(gravity!=0){
            toolTip.setGravity(gravity);
        }
        // The guide is kept in tourGuide so closeTooltip can remove it later.
        tourGuide = TourGuide.init(this).with(TourGuide.Technique.Click)
                .setPointer(new Pointer())
                .setToolTip(toolTip)
                .setOverlay(overlay)
                .playOn(view);

        toolTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTooltip();
                v.setVisibility(View.GONE);
            }
        });
    }

    protected void closeTooltip(){
        if(tourGuide!=null){
            // cleanUp takes the guide off the screen; setting null makes a second call do nothing.
            tourGuide.cleanUp();
            tourGuide = null;
        }
    }

    /**
     * context must be a BaseActivity or the cast throws ClassCastException. Nothing is shown for a
     * finishing activity or, on KitKat and later, a destroyed one. Pair this with
     * hideProgressmDialog, not hideProgressDialog.
     */
    public void showProgressDialog(Context context) {
        boolean isDestroy = false;
        if (checkIfKitkatOrGreater()) {
            isDestroy = isDestroyed();
        }

        if (((BaseActivity) context).isFinishing() || isDestroy) {
            return;
        }

        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    /**
     * These two overloads use CommonProgressDialog and are closed by hideProgressDialog, which
     * onDestroy also calls.
     */
    protected void showProgressDialog(String message) {
        CommonProgressDialog.showDialog(this, message);
    }

    public void showProgressDialog() {
        showProgressDialog(getString(R.string.please_wait));
    }

    public void hideProgressDialog() {
        CommonProgressDialog.dismissDialog();
    }

    public void hiddenKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
                InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which this catch absorbs.
            if(receiver != null)
                unregisterReceiver(receiver);
        }catch (Exception e){

        }
        hideProgressDialog();
        // Clears the app-wide call flag whenever any BaseActivity is destroyed.
        AppController.getInstance().setCallRunning(false);
    }

    /**
     * Checks off the main thread whether the app's process is in the foreground: true only when a
     * running process named after the package has IMPORTANCE_FOREGROUND, false if the list is null
     * or no process matches.
     */
    class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params) {
            // Uses the first parameter's application context; calling execute with no arguments
            // would throw here.
            final Context context = params[0].getApplicationContext();
            return isAppOnForeground(context);
        }

        private boolean isAppOnForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    public void openGallery(View view) {

    }

    public boolean checkIfKitkatOrGreater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public boolean checkIfLollipopOrGreater(){
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns silently for a null context. A button is added only when both its text and listener
     * are non-null, so the dialog has zero to three buttons; a failure in show is logged, not
     * thrown.
     */
    public void showAlertMessage(final Context context, String title, final String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negetiveListener, DialogInterface.OnClickListener naturalListener, String positiveText, String negetiveText, String naturalText) {

        if(context == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        if (positiveText != null && positiveListener != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }

        if (negetiveText != null && negetiveListener != null) {
            builder.setNegativeButton(negetiveText, negetiveListener);
        }


        if (naturalText != null && naturalListener != null) {
            builder.setNeutralButton(naturalText, naturalListener);
        }
        try {
            builder.show();
        }catch (Exception e){
            Log.d("RAVN", e.getMessage());
        }
    }

    /**
     * True as soon as any network reports CONNECTED; false when the service or the list is
     * unavailable.
     */
    public boolean isNetworkAvailable() {
        Context context = getApplicationContext();
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void setUpProgressDialog(){
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.please_wait));
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
    }

    public void hideProgressmDialog(){
        if(mDialog!=null && mDialog.isShowing()){
            try {
                mDialog.dismiss();
            }catch (Exception e){
                Log.d("RAVN", e.getMessage());
            }
        }
    }

    public void showProgressDialogWithMessage(String message){
        showProgressDialogWithMessage(message, this);
    }

    /**
     * The first call creates the dialog with this context and WhiteThemeProgressDialog; later
     * calls reuse it, update the message and reshow it if hidden. Exceptions while showing are
     * ignored.
     */
    private void showProgressDialogWithMessage(String message, Context context) {
        if(context == null){
            return;
        }
        try {
            if (mDialogWithMessage == null) {
                mDialogWithMessage = new ProgressDialog(context, R.style.WhiteThemeProgressDialog);
                mDialogWithMessage.setMessage(message);
                mDialogWithMessage.setCanceledOnTouchOutside(false);
                mDialogWithMessage.setCancelable(false);
                mDialogWithMessage.show();
            } else {
                mDialogWithMessage.setMessage(message);
                if(!mDialogWithMessage.isShowing()){
                    mDialogWithMessage.show();
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Updates text only while the dialog is visible; a hidden dialog keeps its old message until
     * the next show sets one.
     */
    public void setProgessDialogMessage(String message){
        if(mDialogWithMessage!=null && mDialogWithMessage.isShowing()){
            mDialogWithMessage.setMessage(message);
        }
    }

    /**
     * Gson turns the model into a JsonElement with the device fixed to Android plus OS release,
     * manufacturer and model from Build.
     */
    public JsonElement getDeviceInfo() {
        DeviceInfoModel deviceInfoModel = new DeviceInfoModel();
        deviceInfoModel.setDevice("Android");
        deviceInfoModel.setOsversion(Build.VERSION.RELEASE);
        deviceInfoModel.setManufacture(Build.MANUFACTURER);
        deviceInfoModel.setModel(Build.MODEL);

        return new Gson().toJsonTree(deviceInfoModel);
    }

    public JsonElement getNetworkInfo() {

        NetworkInfoModel networkInfoModel = new NetworkInfoModel();
        networkInfoModel.setNetworkProvider(getNetworkOperatorName());
        // Network type comes from NetworkUtils.getConnectionModemType and the provider from
        // getNetworkOperatorName.
        networkInfoModel.setNetworkType(NetworkUtils.getConnectionModemType(this));

        return new Gson().toJsonTree(networkInfoModel);
    }

    public String getNetworkOperatorName() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    public void hideProgressWithMessage(){
        if(mDialogWithMessage!=null && mDialogWithMessage.isShowing()){
            try {
                mDialogWithMessage.dismiss();
                // Nulling after dismiss makes the next show build a fresh dialog.
                mDialogWithMessage = null;
            }catch (Exception e){
                Log.d("RAVN", e.getMessage());
            }
        }
    }

    public void showToastShort(Context context, int resourceId){
        Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
    }

    public void showToastShort(Context context, String text){
        Toast.makeText(context, text ,Toast.LENGTH_SHORT).show();
    }

    public void showToastLong(Context context, int resourceId){
        Toast.makeText(context, resourceId, Toast.LENGTH_LONG).show();
    }

    /**
     * With isThumnail the thumbnail name is derived first, and a URL without a dot becomes null,
     * which ends the call. The path is prefixed with ServiceConstants.HTTP_SERVER, and the bar
     * shows while loading and hides on success, failure or cancel. Example: users/a.png loads
     * HTTP_SERVER followed by users/a_thumb.png.
     */
    public void loadProfilePicture(final ImageView imageView, String imageUrl, final ProgressBar progressBar, boolean isThumnail) {
        if(isThumnail) {
            imageUrl = getThumbUrl(imageUrl, false);
        }
        if (imageView == null
                || imageUrl == null || progressBar == null) {
            return;
        }

        imageUrl = ServiceConstants.HTTP_SERVER + imageUrl;
        ImageLoader.getInstance().displayImage(imageUrl, imageView,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    private void setUpImageLoadingOptions() {
        profileOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(getResources().getDrawable(R.drawable.grey_circle)).showImageOnFail(getResources().getDrawable(R.drawable.grey_circle)).showImageOnLoading(getResources().getDrawable(R.drawable.grey_circle)).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();
        roundedImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(getResources().getDrawable(R.drawable.grey_chat_left_drawable)).showImageOnFail(getResources().getDrawable(R.drawable.grey_chat_left_drawable)).showImageOnLoading(getResources().getDrawable(R.drawable.grey_chat_left_drawable)).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Initialises ImageLoader with the default configuration on every call. Unlike the other
     * overload, the URL is used as given, without the server prefix; a null view or empty URL sets
     * the grey circle when a view exists and returns false.
     */
    public boolean loadProfilePicture(ImageView imageView, String imageUrl, boolean isThumnail) {
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(configuration);
        if(isThumnail) {
            imageUrl = getThumbUrl(imageUrl, false);
        }

        if (!checkImageArgs(imageView, imageUrl)) {
            if (imageView != null) {
                imageView.setImageResource(R.drawable.grey_circle);
            }
            return false;
        }
        ImageLoader.getInstance().displayImage(imageUrl, imageView, profileOptions);
        return true;
    }

    /**
     * Inserts a suffix before the last dot: photos/me.jpg gives photos/me_thumb.jpg with
     * withFileURL false and photos/me_50.jpg with true. Null input or a URL with no dot gives
     * null; a dot that appears only in a directory name gets the suffix placed there.
     */
    public String getThumbUrl(String url, boolean withFileURL) {
        if(url == null)
            return  null;
        int extensionIndex = url.lastIndexOf(".");
        if(extensionIndex == -1)
            return null;//no extension
        String prefix = url.substring(0, extensionIndex);
        String ext = url.substring(extensionIndex);
        String thumbName = withFileURL ? "_50" : "_thumb";
        return prefix + thumbName + ext;
    }

    public void loadRoundedImageFromFile(ImageView imageView, String file) {
        if (!checkImageArgs(imageView, file)) {
            if (imageView != null) {
                imageView.setImageResource(R.drawable.grey_chat_left_drawable);
            }
            return;
        }
        if (!file.startsWith("file:///")) {
            file = "file:///" + file;
        }
        ImageLoader.getInstance().displayImage(file, imageView, roundedImageOptions);
    }

    /**
     * False for a null view or a null or empty string; callers then show a placeholder.
     */
    private boolean checkImageArgs(ImageView imageView, String imageUrl) {
        if (imageView == null) {
            return false;
        }
        if (TextUtils.isEmpty(imageUrl)) {
            return false;
        }
        return true;
    }

    public void sendInstantCallLogs() {

    }

    /**
     * Returns end minus start when both are positive, else 0. Example: start 1000 and end 4500
     * give 3500; start 0 gives 0; an end earlier than start gives a negative value.
     */
    public long getCallDuration(long start, long end) {
        if (start > 0 && end > 0) {
            return end - start;
        } else {
            return 0;
        }
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {

    }

    @Override
    public void onBillingInitialized() {

    }
}
