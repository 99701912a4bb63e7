/*
 * Serves as the process-wide Application object. onCreate stores the instance in a static field
 * that getInstance hands to the rest of the app. It then fetches the server clock offset once,
 * registers lifecycle and push-token callbacks and builds the bitmap cache. Other services (the
 * Volley queue and image loader, the AES helper, Cognito credentials and the analytics trackers)
 * are created on the first getter call and reused after that. Feature flags live in default shared
 * preferences, and each is-getter reports the preference value rather than the field its setter
 * also writes. The component-swap methods work in two steps, and clearAllAppData wipes cache
 * files, Sugar tables and preferences except the push token.
 */
package com.app.rcn.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.LruCache;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.app.rcn.R;
import com.app.rcn.dataModel.RosterStatus;
import com.app.rcn.database.DBBroadcast;
import com.app.rcn.database.DBContact;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBQuestions;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.encryption.AESEncrypt;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.views.ChatActivity;
import com.app.rcn.views.Starter;
import com.app.rcn.xmpp.ImageLoaderService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.moengage.push.PushManager;
import com.orm.SugarApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.roster.Roster;

/**
 * This class is android application controller that extends android Application and
 * used to maintain global static access to some of the values required within [Activities OR Fragments]
 * A references is maintained as a singleton instance so that others can access [methods public accessors]
 */
public class AppController extends SugarApp implements Application.ActivityLifecycleCallbacks,
        PushManager.OnTokenReceivedListener {
    /**
     * Default Volley request tag: addToRequestQueue applies it when the tag is missing or empty,
     * so cancelPendingRequests(TAG) cancels every such request.
     */
    public static final String TAG = AppController.class.getSimpleName();

    /**
     * Set in onCreate, so getInstance returns null for any call made before the application's
     * onCreate has run.
     */
    private static AppController mInstance;
    private RequestQueue mRequestQueue;
    private String activeUser;
    private AESEncrypt aesEncrypt;
    private AWSCredentialsProvider credentialsProvider;
    private Tracker mTracker;
    private MediaPlayer mMediaPlayer;
    public static List<DBMessage> broadcastMessages = new ArrayList<DBMessage>();

    public MediaPlayer getmMediaPlayer() {
        return mMediaPlayer;
    }

    public void setmMediaPlayer(MediaPlayer mediaPlayer) {
        this.mMediaPlayer = mediaPlayer;
    }

    /**
     * Read straight from default preferences with a default of true, so a fresh install reports
     * composing as enabled until setComposingEnabled(false) is called.
     */
    public boolean isComposingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("composing_enabled", true);
    }

    public void setComposingEnabled(boolean isComposingEnabled) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("composing_enabled", isComposingEnabled).apply();
    }

    /**
     * The is-getters below read their preference keys, not these fields, so values survive
     * restarts. The defaults passed to getBoolean there (false for web app, logs, calling and call
     * running) decide what a fresh install reports.
     */
    private boolean isWebAppEnabled = false;
    private boolean isLogsEnabled = false;
    private boolean isCallingEnabled = true;
    private boolean isCallingRunning = false;

    public boolean isWebAppEnabled() {

        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_web_app", false);
    }

    public void setWebAppEnabled(boolean isWebAppEnabled) {
        this.isWebAppEnabled = isWebAppEnabled;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("enable_web_app", isWebAppEnabled).apply();
    }

    public boolean isLogsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_logs", false);
    }

    public void setLogsEnabled(boolean isLogsEnabled) {
        this.isLogsEnabled = isLogsEnabled;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("enable_logs", this.isLogsEnabled).apply();
    }

    public boolean isCallingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_calling", false);
    }

    public void setCallingEnabled(boolean isCallingEnabled) {
        this.isCallingEnabled = isCallingEnabled;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("enable_calling", this.isCallingEnabled).apply();
    }

    public boolean isCallRunning() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("call_running", false);
    }

    public void setCallRunning(boolean isCallingRunning) {
        this.isCallingRunning = isCallingRunning;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("call_running", this.isCallingRunning).apply();
    }


    private MixpanelAPI mMixPanelTracker;
    private ImageLoader mImageLoader;

    private int icLauncher;

    private String appName;
    private String myUserId;

    private ArrayList<RosterStatus> userRosterStatusList;
    private String pendingInvite;
    private String pendingGroupInvite;

    private boolean isInVideoCalling;

    public boolean isInVideoCalling() {
        return isInVideoCalling;
    }

    public void setInVideoCalling(boolean inVideoCalling) {
        isInVideoCalling = inVideoCalling;
    }

    public ImageLoaderService getImageLoaderService() {
        return imageLoaderService;
    }

    private ImageLoaderService imageLoaderService;

    /**
     * Builds the shared bitmap LruCache and the ImageLoaderService together, guarded by
     * imageLoaderService being null, so repeated calls keep the first cache. With a 256 MB heap
     * limit, maxMemory is 262144 KB and the cache holds up to 32768 KB of bitmaps.
     */
    private void setImageLoaderService() {
        if (imageLoaderService == null) {

            // Get max available VM memory, exceeding this amount will throw an
            // OutOfMemory exception. Stored in kilobytes as LruCache takes an
            // int in its constructor.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 8;

            // A 1080x1920 ARGB_8888 bitmap has 8294400 bytes and counts as 8100 against that
            // limit. When the limit is passed, the least recently used entries are evicted first.
            mBitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
            imageLoaderService = new ImageLoaderService(this);
        }
    }

    /**
     * Null until onCreate has called setImageLoaderService.
     */
    public LruCache<String, Bitmap> getBitmapCache() {
        return mBitmapCache;
    }

    private LruCache<String, Bitmap> mBitmapCache;


    public AESEncrypt getAesEncrypt() {
        // Built once on first call from the key and IV string resources, then reused;
        // setAesEncrypt can replace it at any time.
        if (aesEncrypt == null) {
            setAesEncrypt(new AESEncrypt(getApplicationContext().getString(R.string.key), 128, getApplicationContext().getString(R.string.iv)));
        }
        return aesEncrypt;
    }

    /**
     * The storage credentials, handed out for the identity pool in res/raw/awsconfiguration.json.
     * They are fetched and cached on the first request that signs with them.
     */
    public AWSCredentialsProvider getCredentialsProvider() {
        // The provider object is created on the first call and held for the life of the process;
        // it reads its pool settings through AWSConfiguration using the application context.
        if (credentialsProvider == null) {
            credentialsProvider = new CognitoCachingCredentialsProvider(getApplicationContext(), new AWSConfiguration(getApplicationContext()));
        }
        return credentialsProvider;
    }

    public void setAesEncrypt(AESEncrypt aesEncrypt) {
        this.aesEncrypt = aesEncrypt;
    }

    private Roster mRoster;

    public Roster getmRoster() {
        return mRoster;
    }

    public void setmRoster(Roster mRoster) {
        this.mRoster = mRoster;
    }

    private boolean isInviteAccepted = false;

    public String getPendingInvite() {
        return pendingInvite;
    }

    public void setPendingInvite(String pendingInvite) {
        this.pendingInvite = pendingInvite;
    }

    public String getPendingGroupInvite() {
        return pendingGroupInvite;
    }

    public void setPendingGroupInvite(String pendingGroupInvite) {
        this.pendingGroupInvite = pendingGroupInvite;
    }

    public boolean isInviteAccepted() {
        return isInviteAccepted;
    }

    public void setInviteAccepted(boolean inviteAccepted) {
        isInviteAccepted = inviteAccepted;
    }

    @Override
    public void onCreate() {
        // Installed again here ahead of super.onCreate(), after the same call in
        // attachBaseContext, which the framework runs before onCreate.
        MultiDex.install(this);
        super.onCreate();

        // A VmPolicy built with no detect options replaces the current VM policy with one that
        // flags nothing.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // Must be set before the server-time request below, because its callback writes
        // preferences through mInstance.
        mInstance = this;
        // TransferUtility's uploads and downloads look for it; nothing else makes it.
        TransferNetworkLossHandler.getInstance(this);


        // The offset is fetched only while the stored delta equals its default of 0. A launch with
        // no saved offset retries, and an offset of exactly 0 ms would also be refetched on each
        // launch.
        if (PreferenceManager.getDefaultSharedPreferences(mInstance).getLong("com.app.rcn.offlinetimedelta", 0) == 0) {
            APIHandler.shared().getXMPPTime(this, new APIListener() {
                @Override
                public void success(Object object) {
                    // Offset is server time minus device time in ms; for example, a server value
                    // of 1000500 with the device at 1000000 gives 500.
                    long time = Long.parseLong((String) object) - System.currentTimeMillis();
                    PreferenceManager.getDefaultSharedPreferences(mInstance).edit().putLong("com.app.rcn.offlinetimedelta", time).apply();
                    // For an offset of -300 at device time 1000000 this stores 1000300, and for
                    // +500 it stores 1000500. Either sign adds the offset's magnitude to the
                    // current device time.
                    PreferenceManager.getDefaultSharedPreferences(mInstance).edit().putLong("com.app.rcn.offlinetime", time < 0 ? System.currentTimeMillis() - time : System.currentTimeMillis() + time).apply();
                }

                @Override
                public void failure(Object error) {
                    String str = (String) error;
                }
            });
        }

        // Calling is switched off in preferences on every launch, so isCallingEnabled reports
        // false until something enables it after startup.
        setCallingEnabled(false);

        // Drives isChatVisible through the ChatActivity resume and stop callbacks below.
        registerActivityLifecycleCallbacks(this);

        // Registers this object to receive push tokens through onTokenReceived.
        PushManager.getInstance().setTokenObserver(this);

        // Runs during application startup, ahead of any activity, so getBitmapCache and
        // getImageLoaderService return non-null values to activities.
        setImageLoaderService();

        Map<String, Object> force_update = new HashMap<>();
        force_update.put("force_update_required", true);
        force_update.put("force_update_current_version", "3.5.1.1");
        force_update.put("force_update_store_url", "https://play.google.com/store/apps/details?id=com.app.rcn");

    }

    /**
     * Uses the deprecated Date.toGMTString, which formats as d MMM yyyy HH:mm:ss GMT; for example,
     * 0 gives 1 Jan 1970 00:00:00 GMT.
     */
    public static String toDateStr(long milis) {
        return new Date(milis).toGMTString();
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        // Created lazily from the application context, so the queue is tied to the process rather
        // than to any single activity.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        // Called for its side effect of creating mRequestQueue, which the next lines read
        // directly.
        getRequestQueue();
        if (mImageLoader == null) {
            // Uses its own LruBitmapCache rather than mBitmapCache, so images loaded through
            // Volley and through ImageLoaderService are cached separately.
            mImageLoader = new ImageLoader(this.mRequestQueue, new LruBitmapCache());
        }
        return this.mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        // Response caching is turned off for every request added through either overload.
        req.setShouldCache(false);
        getRequestQueue().add(req);
    }

    /**
     * Always tags with TAG, overwriting any tag the caller set on the request beforehand.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        req.setShouldCache(false);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Does nothing when no request has been queued yet, since the queue is only created on
        // first use.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public MixpanelAPI provideMixpanel(Application context) {

        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.mix_panel_token));
        try {
            // Sets the private Mixpanel field mTrackingDebug to null through reflection. If the
            // field is missing or inaccessible, the exception is reported and the instance is
            // still returned.
            Field field = MixpanelAPI.class.getDeclaredField("mTrackingDebug");
            field.setAccessible(true);
            field.set(mixpanel, null);
        } catch (Exception e) {
            Utils.reportException(e);
        }

        return mixpanel;
    }

    public String getActiveUser() {
        return activeUser;
    }

    public void setActiveUser(String activeUser) {
        this.activeUser = activeUser;
    }

    public int getIcLauncher() {
        return icLauncher;
    }

    public void setIcLauncher(int icLauncher) {
        this.icLauncher = icLauncher;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getMyUserId() {
        return myUserId;
    }

    public void setMyUserId(String myUserId) {
        this.myUserId = myUserId;
    }

    public void setUserRosterStatusList(ArrayList<RosterStatus> userRosterStatusList) {
        this.userRosterStatusList = userRosterStatusList;
    }

    public ArrayList<RosterStatus> getUserRosterStatusList() {
        // A null or empty list is replaced with a new empty list, so the result is never null. A
        // caller still holding a previously set empty list will not see items added to the
        // returned one.
        if (userRosterStatusList == null || (userRosterStatusList.size() <= 0)) {
            userRosterStatusList = new ArrayList<RosterStatus>();
        }
        return userRosterStatusList;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The chat counts as visible from resume until stop, so a paused but still started
        // ChatActivity keeps the flag true.
        if (activity instanceof ChatActivity)
            isChatVisible = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof ChatActivity)
            isChatVisible = false;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Static, so code without the instance can read it; setIsChatVisible can also override what
     * the lifecycle callbacks set.
     */
    private static boolean isChatVisible;

    public static boolean isChatVisible() {
        return isChatVisible;
    }

    public static void setIsChatVisible(boolean isChatVisible) {
        AppController.isChatVisible = isChatVisible;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }


    /**
     * Created once from the global_tracker XML configuration; synchronized so two threads cannot
     * each create a tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    synchronized public MixpanelAPI getMixPanelTracker() {
        if (mMixPanelTracker == null) {
            String projectToken = getString(R.string.mix_panel_token);
            // provideMixpanel and its reflective change run only here, on first creation. identify
            // is called only when a non-empty ravn_jid is stored; otherwise the tracker is
            // returned without it.
            mMixPanelTracker = provideMixpanel(this);
            String jid = Prefs.getPreferenceValue(this, "ravn_jid");
            if (jid != null && !jid.isEmpty())
                mMixPanelTracker.identify(jid);
        }
        return mMixPanelTracker;
    }

    /**
     * Enables the named component in this package and records it, the component it replaces and a
     * pending flag. The old component stays enabled until removePreviousFakeScreen or
     * removePreviousFakeScreenRavn disables it, and DONT_KILL_APP keeps the process running
     * through this change.
     */
    public void createFakeScreen(Context context, String fakeScreenName) {
        ComponentName componentName = new ComponentName("com.app.rcn", fakeScreenName);

        String fakeScreenValue = PreferenceManager.getDefaultSharedPreferences(this).getString("fakescreen_value", "com.app.rcn.alias.rcn");
        // Asking for the component already recorded (initially com.app.rcn.alias.rcn) changes
        // nothing and leaves the pending flag as it was.
        if (fakeScreenValue.equals(fakeScreenName))
            return;

        Prefs.writePreferenceValue(context, "fakescreen_value", fakeScreenName);
        Prefs.writePreferenceValue(context, "previous_fakescreen_value", fakeScreenValue);
        Prefs.writePreferenceValue(context, "is_fakescreen_change_pending", true);
        context.getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public boolean isChangeFakeScreenPending(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_fakescreen_change_pending", false);
    }

    public void removePreviousFakeScreen(Context context) {


        // Disables the component createFakeScreen recorded as previous. Flags of 0 omit
        // DONT_KILL_APP, so the system may stop the app to apply the change, and the pending flag
        // is written before that call.
        String fakeScreenValue = PreferenceManager.getDefaultSharedPreferences(this).getString("previous_fakescreen_value", "com.app.rcn.alias.rcn");
        Prefs.writePreferenceValue(context, "is_fakescreen_change_pending", false);
        ComponentName componentName = new ComponentName("com.app.rcn", fakeScreenValue);
        context.getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    public void removePreviousFakeScreenRavn(Context context) {


        // Same steps as removePreviousFakeScreen, but the process is kept alive so it can go on to
        // wipe all app data and return to Starter through Utils.upTo.
        String fakeScreenValue = PreferenceManager.getDefaultSharedPreferences(this).getString("previous_fakescreen_value", "com.app.rcn.alias.rcn");
        Prefs.writePreferenceValue(context, "is_fakescreen_change_pending", false);
        ComponentName componentName = new ComponentName("com.app.rcn", fakeScreenValue);
        context.getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        AppController.getInstance().clearAllAppData();

        Utils.upTo(context, Starter.class);
    }

    public boolean isAutomatedTest() {
        // The setting is read once, then answered from the two cached fields.
        if (isRunningTestLabSet) {
            return isRunningTestLab;
        }
        // Only the exact string true counts; a missing setting yields null, which gives false.
        isRunningTestLab = "true".equals(Settings.System.getString(getContentResolver(), TEST_LAB_KEY));
        isRunningTestLabSet = true;
        return isRunningTestLab;
    }

    /**
     * Firebase test lab key for automation,
     */
    private static final String TEST_LAB_KEY = "firebase.test.lab";
    private boolean isRunningTestLab = false;
    private boolean isRunningTestLabSet = false;

    public void clearAllAppData() {
        // Cache-directory files go first. Database deletion may throw, and in every path
        // preferences are cleared with the stored push token written back, so ravn_gcm_token is
        // the only preference key that survives.
        CacheManager.removeFilesFromDirectory(getCacheDir());
        try {
            deleteAllDBRecords();
        } catch (Exception e) {
            String preferenceGcm = PreferenceManager.getDefaultSharedPreferences(this).getString("ravn_gcm_token", "");
            PreferenceManager.getDefaultSharedPreferences(this).edit().clear().apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("ravn_gcm_token", preferenceGcm).apply();
        } catch (NoClassDefFoundError e) {
            String preferenceGcm = PreferenceManager.getDefaultSharedPreferences(this).getString("ravn_gcm_token", "");
            PreferenceManager.getDefaultSharedPreferences(this).edit().clear().apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("ravn_gcm_token", preferenceGcm).apply();
        }
        String preferenceGcm = PreferenceManager.getDefaultSharedPreferences(this).getString("ravn_gcm_token", "");
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("ravn_gcm_token", preferenceGcm).apply();
    }

    private void deleteAllDBRecords(){
        // Empties each table in this order; an exception partway leaves the later tables untouched
        // and is caught in clearAllAppData.
        DBRavnUser.deleteRecords();
        DBBroadcast.deleteRecords();
        DBContact.deleteRecords();
        DBFile.deleteRecords();
        DBGroupInfo.deleteRecords();
        DBMessage.deleteRecords();
        DBQuestions.deleteRecords();
    }

    @Override
    public void onTokenReceived(String s) {

    }


}
