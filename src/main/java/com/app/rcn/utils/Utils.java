package com.app.rcn.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.database.DBNews;
import com.app.rcn.events.SuperToastEvent;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.views.HomeActivity;
import com.app.rcn.views.Starter;
import com.app.rcn.views.adapter.RecentNewsAdapter;
import com.app.rcn.views.models.Article;
import com.app.rcn.xmpp.SmackConnection;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the whole app: logging, toasts and dialogs, connection state, app state and
 * language, notifications, JIDs, links, dates, bitmaps and file kinds, and the decoy news feeds.
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Request code of the start-up permission request.
     */
    public static final int PERMISSION_ALL = 1;

    private static final String DEFAULT_ALIAS = "com.app.rcn.alias.rcn";
    private static final String CHANNEL_ID = "Ravn_Channel";
    /**
     * Same id as BaseActivity's notification, so a new message replaces the shown one.
     */
    private static final int MESSAGE_NOTIFICATION_ID = 11111;
    private static final int FAKE_NOTIFICATION_ID = 119;
    private static final int CALL_NOTIFICATION_ID = 120;

    private static final int TEXT_COLOR = Color.parseColor("#6A23A8");
    private static final int THUMB_SIZE = 320;

    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png");
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("m4a", "mp3", "aac", "wav", "ogg", "amr");
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "3gp", "mkv", "mov", "webm");
    private static final List<String> DOCUMENT_EXTENSIONS = Arrays.asList("pdf", "doc", "docx", "xls", "xlsx",
            "ppt", "pptx", "txt", "rtf", "csv", "zip");

    /**
     * File kinds returned by getFileType.
     */
    private static final int FILE_TYPE_OTHER = 0;
    private static final int FILE_TYPE_IMAGE = 1;
    private static final int FILE_TYPE_GIF = 2;
    private static final int FILE_TYPE_AUDIO = 3;
    private static final int FILE_TYPE_VIDEO = 4;
    private static final int FILE_TYPE_DOCUMENT = 5;

    private static final Pattern YOUTUBE_ID = Pattern.compile(
            "(?:youtube(?:-nocookie)?\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/|shorts/)|youtu\\.be/)([A-Za-z0-9_-]{11})",
            Pattern.CASE_INSENSITIVE);

    // ---------------------------------------------------------------- logging

    public static void reportException(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void showDebugLog(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    // ---------------------------------------------------------------- toasts and dialogs

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void callToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the shared progress dialog; CommonProgressDialog.dismissDialog() closes it.
     */
    public static void showDialog(Activity activity) {
        CommonProgressDialog.showDialog(activity, activity.getString(R.string.please_wait));
    }

    /**
     * A message with an OK button that only closes the dialog.
     */
    public static void showDialogNoFinish(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static void showNoConnectionDialog(Activity activity) {
        showDialogNoFinish(activity, activity.getString(R.string.no_internet_connection));
    }

    // ---------------------------------------------------------------- network and chat server

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * True when a Wi-Fi or mobile connection is up.
     */
    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected()
                && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * True while the XMPP connection is up and logged in.
     */
    public static boolean isChatServerConnected() {
        return SmackConnection.xmppTcpConnection != null
                && SmackConnection.xmppTcpConnection.isConnected()
                && SmackConnection.xmppTcpConnection.isAuthenticated();
    }

    // ---------------------------------------------------------------- app state and navigation

    /**
     * True when the task on top belongs to another app, i.e. this app has gone to the background.
     */
    public static boolean isApplicationBroughtToBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            return topActivity != null && !topActivity.getPackageName().equals(context.getPackageName());
        }
        return false;
    }

    /**
     * True when no chat screen is showing (AppController tracks ChatActivity).
     */
    public static boolean isChatBroughtToBackground(Context context) {
        return !AppController.isChatVisible();
    }

    /**
     * True when the installed app came from an update rather than a fresh install.
     */
    public static boolean isInstallFromUpdate() {
        Context context = AppController.getInstance();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.firstInstallTime != packageInfo.lastUpdateTime;
        } catch (Exception e) {
            reportException(e);
            return false;
        }
    }

    /**
     * Closes every screen of the app. PasscodeActivity calls it again on each start while the
     * "lock" preference is set, so the app stays closed.
     */
    public static void lockApp(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finishAffinity();
        }
    }

    /**
     * Returns to the home screen, closing the screens above it.
     */
    public static void home(Activity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Starts activityClass as the only screen of a new task, dropping the back stack.
     */
    public static void upTo(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Applies the language saved under "ravn_language_key" ("en", "es", "de" or "zh") to the
     * context's resources. Without a saved one the device language is saved and used.
     */
    public static void loadPrefereedLanguage(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String language = preferences.getString("ravn_language_key", null);
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().getLanguage();
            preferences.edit().putString("ravn_language_key", language).apply();
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * The chat text size label from R.array.chat_size_options at the index saved under
     * "ravn_chat_size_index"; "Medium" (index 1) when none is saved.
     */
    public static String getCurrentChatSize(Context context) {
        String[] chatSizes = context.getResources().getStringArray(R.array.chat_size_options);
        int index = PreferenceManager.getDefaultSharedPreferences(context).getInt("ravn_chat_size_index", 1);
        if (index < 0 || index >= chatSizes.length) {
            index = 1;
        }
        return chatSizes[index];
    }

    public static boolean isInLandscapeMode(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    public static void hideKeyBord(EditText editText, Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * The icon of the launcher alias now in use (preference "fakescreen_value").
     */
    public static int getApplicationIcon(Context context) {
        return getMipmapFromAlias(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("fakescreen_value", DEFAULT_ALIAS));
    }

    /**
     * The launcher icon of a launcher alias, e.g. "com.app.rcn.alias.news"; the app's own icon for
     * any other alias.
     */
    public static int getMipmapFromAlias(String alias) {
        if (alias == null) {
            return R.mipmap.ic_launcher;
        }
        switch (alias) {
            case "com.app.rcn.alias.news":
                return R.mipmap.ic_launcher_news;
            case "com.app.rcn.alias.sports":
                return R.mipmap.ic_launcher_sports;
            case "com.app.rcn.alias.finance":
                return R.mipmap.ic_launcher_finance;
            case "com.app.rcn.alias.spanishone":
                return R.mipmap.ic_launcher_spanishone;
            case "com.app.rcn.alias.spanishtwo":
                return R.mipmap.ic_launcher_spanishtwo;
            case "com.app.rcn.alias.crypto":
                return R.mipmap.ic_launcher_crypto;
            case "com.app.rcn.alias.entertainment":
                return R.mipmap.ic_launcher_entertainment;
            case "com.app.rcn.alias.gamer":
                return R.mipmap.ic_launcher_gamer;
            case "com.app.rcn.alias.pictureoftheday":
                return R.mipmap.ic_launcher_pictureoftheday;
            default:
                return R.mipmap.ic_launcher;
        }
    }

    /**
     * Opens a mail app with the attachment, text and subject filled in.
     */
    public static void sendMail(Activity activity, String emailAddress, Uri attachment, String message, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    // ---------------------------------------------------------------- notifications

    /**
     * Tells about a new message from number (the active user when empty). While a screen of the
     * app is showing, BaseActivity shows the notification (SuperToastEvent); otherwise one is
     * posted here, and a tap goes through Starter and its passcode screen.
     */
    public static void showNotification(Context context, String messageId, boolean isGroup, String number) {
        String from = TextUtils.isEmpty(number) ? AppController.getInstance().getActiveUser() : number;
        Log.d(TAG, "notification for message " + messageId + " from " + from);
        if (BaseActivity.isAppActive()) {
            EventBus.getDefault().post(new SuperToastEvent(from, isGroup));
        } else {
            postNotification(context, MESSAGE_NOTIFICATION_ID);
        }
    }

    /**
     * The disguised notification (the title and text chosen in the settings), e.g. for a friend
     * request. A tap goes through Starter.
     */
    public static void showFakeNotification(Context context) {
        postNotification(context, FAKE_NOTIFICATION_ID);
    }

    public static void cancelCallNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(CALL_NOTIFICATION_ID);
        }
    }

    /**
     * Posts the notification with the user's title, text, sound, light and vibration settings and
     * the icon of the launcher alias in use. Nothing is posted when notifications are turned off.
     */
    private static void postNotification(Context context, int notificationId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!preferences.getBoolean("notifications_key", true)) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "RavN's Notification Channel", NotificationManager.IMPORTANCE_HIGH));
        }

        String title = preferences.getString("notifications_title", context.getString(R.string.notification_title));
        String text = preferences.getString("notifications_text", context.getString(R.string.new_update_available));
        int icon = getApplicationIcon(context);

        Intent intent = new Intent(context, Starter.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // After the passcode, a message's notification opens the chat of its sender.
        intent.putExtra("is_from_notification", notificationId == MESSAGE_NOTIFICATION_ID);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
        if (preferences.getBoolean("notifications_sound", false)) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (alarmSound != null) {
                builder.setSound(alarmSound, AudioManager.STREAM_NOTIFICATION);
            }
        }
        if (preferences.getBoolean("notifications_light", false)) {
            builder.setLights(Color.BLUE, 5000, 5000);
        }
        if (preferences.getBoolean("notifications_vibrate", false)) {
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);
    }

    // ---------------------------------------------------------------- JIDs and profiles

    /**
     * "alice" gives "alice@203.0.113.10".
     */
    public static String getBareJid(String userName) {
        return userName + "@" + ServiceConstants.CHAT_SERVICE;
    }

    /**
     * The user part of a JID: "alice@203.0.113.10/ravn" gives "alice". Null stays null.
     */
    public static String getPlainJid(String jid) {
        if (jid == null) {
            return null;
        }
        int end = jid.indexOf('@');
        if (end < 0) {
            end = jid.indexOf('/');
        }
        return end >= 0 ? jid.substring(0, end) : jid;
    }

    /**
     * The user name in a JID, e.g. "alice" for "alice@203.0.113.10/ravn".
     */
    public static String getUserName(String jid) {
        return getPlainJid(jid);
    }

    /**
     * The file name of a profile picture in the answer of ServiceConstants.PROFILE_URL, e.g.
     * "alice_1546300800.jpg" for "file_path": "/uploads/profile/alice_1546300800.jpg".
     */
    public static String getFriendProfileImageName(JSONObject profileResponse) {
        String path = profileResponse.optString("file_path");
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Where the profile picture of that answer is downloaded from: "file_path" below
     * ServiceConstants.PROFILE_BASE_URL.
     */
    public static String getFriendProfileUrl(JSONObject profileResponse) {
        String path = profileResponse.optString("file_path");
        return ServiceConstants.PROFILE_BASE_URL + (path.startsWith("/") ? "" : "/") + path;
    }

    public static String userProfileUrl(String userName) {
        return ServiceConstants.userProfileUrl(userName);
    }

    // ---------------------------------------------------------------- texts and links

    /**
     * True for null, empty or blank text.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * True when the whole text is one web address, with or without scheme.
     */
    public static boolean isValidUrl(String text) {
        return !isEmpty(text) && Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    /**
     * True for a document file name, e.g. "report.pdf".
     */
    public static boolean isFile(String fileName) {
        return getFileType(fileName) == FILE_TYPE_DOCUMENT;
    }

    /**
     * The web addresses in the text, in order.
     */
    public static ArrayList<String> pullLinks(String text) {
        ArrayList<String> links = new ArrayList<>();
        if (text == null) {
            return links;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links;
    }

    /**
     * The video id of a YouTube link ("youtu.be/ID", "youtube.com/watch?v=ID", "/embed/ID",
     * "/v/ID", "/shorts/ID"), or null.
     */
    public static String getYoutubeVideoIdFromUrl(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = YOUTUBE_ID.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    // ---------------------------------------------------------------- dates

    /**
     * How many calendar days ago the time was, as text: "0" for today, "1" for yesterday.
     */
    public static String getDateAgo(long timeInMillis) {
        long today = startOfDay(System.currentTimeMillis());
        long day = startOfDay(timeInMillis);
        return String.valueOf(Math.round((today - day) / (double) TimeUnit.DAYS.toMillis(1)));
    }

    private static long startOfDay(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static String getDate(long timeInMillis, String dateFormat) {
        return new SimpleDateFormat(dateFormat, Locale.getDefault()).format(new Date(timeInMillis));
    }

    /**
     * The day of a media header, e.g. "05 Mar 2019".
     */
    public static String getMediaDate(long timeInMillis) {
        return getDate(timeInMillis, "dd MMM yyyy");
    }

    /**
     * The date daysAgo days before today, e.g. "05 Mar 2019"; daysAgo comes from getDateAgo(time).
     */
    public static String decrementDate(long timeInMillis, int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return getMediaDate(calendar.getTimeInMillis());
    }

    /**
     * The full weekday name for a short one, e.g. "Monday" for "Mon". Other text is returned as
     * it is.
     */
    public static String getDayBasedonString(String shortDay) {
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        String[] shortWeekdays = symbols.getShortWeekdays();
        String[] weekdays = symbols.getWeekdays();
        for (int i = 0; i < shortWeekdays.length; i++) {
            if (!TextUtils.isEmpty(shortWeekdays[i]) && shortWeekdays[i].equalsIgnoreCase(shortDay)) {
                return weekdays[i];
            }
        }
        return shortDay;
    }

    /**
     * The short month name of a zero-based month, e.g. "Jan" for 0.
     */
    public static String getMonthFromInt(int month) {
        String[] months = new DateFormatSymbols(Locale.getDefault()).getShortMonths();
        return month >= 0 && month < 12 ? months[month] : "";
    }

    // ---------------------------------------------------------------- bitmaps and files

    /**
     * A filled circle of diameterDp (in dp) with the text, usually a name's first letter, in the
     * middle.
     */
    public static Bitmap generateCircleBitmap(int circleColor, float diameterDp, String text) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        int diameter = Math.max(1, Math.round(diameterDp * density));
        Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(circleColor);
        canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, circlePaint);

        if (!TextUtils.isEmpty(text)) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(TEXT_COLOR);
            textPaint.setTextSize(diameter / 2f);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
            float y = diameter / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, diameter / 2f, y, textPaint);
        }
        return bitmap;
    }

    /**
     * A copy of the round bitmap with a ring of borderWidth pixels around it.
     */
    public static Bitmap addBorderToCircularBitmap(Bitmap source, int borderWidth, int borderColor) {
        int width = source.getWidth() + borderWidth * 2;
        int height = source.getHeight() + borderWidth * 2;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(source, borderWidth, borderWidth, null);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f - borderWidth / 2f, paint);
        return bitmap;
    }

    /**
     * A small picture of an image or video file, at most THUMB_SIZE pixels on its longest side;
     * null when the file cannot be read.
     */
    public static Bitmap getThumb(String path) {
        if (getFileType(path) == FILE_TYPE_VIDEO) {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= THUMB_SIZE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= THUMB_SIZE) {
            return bitmap;
        }
        float scale = (float) THUMB_SIZE / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * The first frame of a video file, or null.
     */
    public static Bitmap getVideoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (Exception e) {
            reportException(e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                reportException(e);
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG named fileName into dirPath (created when missing) and returns
     * that file. When the bitmap is null or cannot be written the file may not exist.
     */
    public static File saveBitmap(String dirPath, String fileName, Bitmap bitmap) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        if (bitmap == null) {
            Log.d(TAG, "no bitmap to save as " + file.getPath());
            return file;
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            reportException(e);
        }
        return file;
    }

    /**
     * Writes the bytes to dirPath/fileName and returns the path, or null when it cannot be
     * written.
     */
    public static String saveImage(Context context, String dirPath, String fileName, byte[] data) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        try {
            org.apache.commons.io.FileUtils.writeByteArrayToFile(file, data);
            return file.getAbsolutePath();
        } catch (IOException e) {
            reportException(e);
            return null;
        }
    }

    /**
     * Creates the file (and its folder, with a ".nomedia" marker so the gallery skips it) when
     * missing, and returns it.
     */
    public static File createNoMediaFile(File file) {
        File dir = file.getParentFile();
        try {
            if (dir != null) {
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File noMedia = new File(dir, ".nomedia");
                if (!noMedia.exists()) {
                    noMedia.createNewFile();
                }
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            reportException(e);
        }
        return file;
    }

    /**
     * The drawable shown for a file of that name's kind.
     */
    public static int getFileIcon(String fileName) {
        switch (getFileType(fileName)) {
            case FILE_TYPE_IMAGE:
                return R.drawable.ic_pic;
            case FILE_TYPE_GIF:
                return R.drawable.gif;
            case FILE_TYPE_AUDIO:
                return R.drawable.play;
            case FILE_TYPE_VIDEO:
                return R.drawable.ic_action_video_play;
            default:
                return R.drawable.empty_folder;
        }
    }

    /**
     * The kind of file by its extension: 1 image, 2 gif, 3 audio, 4 video, 5 document, 0 other.
     */
    public static int getFileType(String fileName) {
        if (fileName == null) {
            return FILE_TYPE_OTHER;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return FILE_TYPE_OTHER;
        }
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (IMAGE_EXTENSIONS.contains(extension)) {
            return FILE_TYPE_IMAGE;
        } else if ("gif".equals(extension)) {
            return FILE_TYPE_GIF;
        } else if (AUDIO_EXTENSIONS.contains(extension)) {
            return FILE_TYPE_AUDIO;
        } else if (VIDEO_EXTENSIONS.contains(extension)) {
            return FILE_TYPE_VIDEO;
        } else if (DOCUMENT_EXTENSIONS.contains(extension)) {
            return FILE_TYPE_DOCUMENT;
        }
        return FILE_TYPE_OTHER;
    }

    // ---------------------------------------------------------------- decoy news feeds

    /**
     * The items of the finance feed: its "d" array. An answer without one gives an empty list.
     */
    public static List<DBNews> processFinanceData(JSONObject response) {
        return parseNews(response);
    }

    /**
     * The items of a news feed of the app's server (the Spanish decoys): its "d" array.
     */
    public static List<DBNews> processNewsData(JSONObject response) {
        return parseNews(response);
    }

    private static List<DBNews> parseNews(JSONObject response) {
        List<DBNews> news = new ArrayList<>();
        try {
            JSONArray array = response.getJSONArray("d");
            news = new Gson().fromJson(array.toString(), new TypeToken<List<DBNews>>() {
            }.getType());
        } catch (JSONException e) {
            reportException(e);
        }
        return news;
    }

    /**
     * The articles of the sports feed: its "articles" array.
     */
    public static ArrayList<Article> processSportsData(JSONObject response) {
        ArrayList<Article> articles = new ArrayList<>();
        try {
            JSONArray array = response.getJSONArray("articles");
            articles = new Gson().fromJson(array.toString(), new TypeToken<ArrayList<Article>>() {
            }.getType());
            for (Article article : articles) {
                article.setType(RecentNewsAdapter.ITEM_VIEW);
            }
        } catch (JSONException e) {
            reportException(e);
        }
        return articles;
    }

    // ---------------------------------------------------------------- wallet

    /**
     * The currency of an ISO 4217 code, e.g. "USD".
     */
    public static Currency getCurrency(String currencyCode) {
        return Currency.getInstance(currencyCode);
    }
}
