/*
 * Locks app entry behind a numeric passcode typed on an on-screen keypad, and also serves as the
 * set-and-confirm screen during registration. Keypad taps append digits to a buffer that is copied
 * into the password field. A TextWatcher on that field starts a check once the length equals the
 * saved passcode's length, or reaches six digits when no passcode is saved. checkPassCode checks
 * the entry against the primary and second passcodes in preferences, or relaunches this activity
 * so a new passcode is typed twice, then calls the server and routes on to the tutorial, home,
 * chat, call or share screen. onCreate also starts a service, schedules a repeating alarm, and
 * deletes queried old messages with their local files, encrypted-file rows and S3 objects.
 */
package com.app.rcn.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3Client;
import com.app.rcn.R;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.InAppPurchaseService;
import com.app.rcn.icelink3.VideoCallActivity;
import com.app.rcn.utils.AlarmReceiver;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.service.FakeService;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the keypad state (buffer, saved passcodes, in-progress flag, failure count) shared by the
 * click handler, the text watcher and the asynchronous server callbacks.
 */
public class PasscodeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Primary passcode from preferences, re-read after a recovery call. Its length decides when
     * the watcher starts a check. When empty, no local comparison is possible and six digits go to
     * the server instead.
     */
    String savedPassword;
    /**
     * Second passcode stored under "prefs_second_passcode". Typing it also unlocks, and
     * isLoginValid then records "prefs_user_secured_authenticated" as true.
     */
    String savedSecondPassword;
    /**
     * Snapshot of the field text taken by isLoginValid. checkPassCode and the validate-failure
     * callback read it after the field may already have been cleared.
     */
    String enteredPassword;
    /**
     * Re-entry guard, set before checkPassCode runs. It is reset by the mismatch dialog's OK
     * button, by both validateUserLogin callbacks, by a rejected second passcode, and before
     * relaunching for confirmation.
     */
    Boolean checkingPasscode = false;
    private Context mContext = this;
    /**
     * True whenever the launching intent carried a "phoneNumber" extra, which marks the
     * registration flow.
     */
    private boolean isRegistration = false;
    InputMethodManager imm;
    /**
     * Passcode typed on the previous instance during registration. When it is non-null, this
     * instance is the confirmation step and textView shows the verify prompt.
     */
    private String lastScreenPasscode = null;
    /**
     * Digits tapped so far. It is reset by assigning a new buffer, so the field keeps its text
     * until it is cleared separately.
     */
    private StringBuffer inputBuffer;
    /**
     * Counts rejected entries. On the eighth, the recovery screen opens. The watcher path sets it
     * back to zero at that point.
     */
    private int recoverPasscodeCount;
    /**
     * Used only by deleteFileFromS3Bucket. It is built in onCreate from the app-wide credentials
     * provider with an endpoint from resources.
     */
    AmazonS3Client s3Client;
    AWSCredentialsProvider awsCredentials;
    /**
     * From the "isNewUser" extra. It enables the confirmation relaunch and makes server checks
     * register rather than validate.
     */
    boolean isNewUser = false;
    boolean userRegistered;
    String phoneNumber;
    /**
     * When true and a last sender is remembered, unlocking opens that conversation directly
     * instead of the home screen.
     */
    boolean isFromNotification = false;
    /**
     * Share payload from intent extras. Non-empty data sends the user to SearchContentActivity
     * after unlocking.
     */
    String data, type;

    @BindView(R.id.btnZero)
    TextView btnZero;
    @BindView(R.id.btnOne)
    TextView btnOne;
    @BindView(R.id.btnTwo)
    TextView btnTwo;
    @BindView(R.id.btnThree)
    TextView btnThree;
    @BindView(R.id.btnFour)
    TextView btnFour;
    @BindView(R.id.btnFive)
    TextView btnFive;
    @BindView(R.id.btnSix)
    TextView btnSix;
    @BindView(R.id.btnSeven)
    TextView btnSeven;
    @BindView(R.id.btnEight)
    TextView btnEight;
    @BindView(R.id.btnNine)
    TextView btnNine;
    @BindView(R.id.btnBack)
    ImageView btnBack;
    @BindView(R.id.btnDone)
    Button btnDone;
    @BindView(R.id.btnExit)
    ImageView btnExit;
    @BindView(R.id.txtfieldpassword)
    EditText passwordField;
    @BindView(R.id.btnFingerPrint)
    ImageView btnFingerPrint;
    @BindView(R.id.textView)
    TextView textView;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    /**
     * From the "secured_request" extra. When true, any entry of the saved passcode's length passes
     * the watcher, and isLoginValid stores it as the second passcode unless it equals the primary
     * one.
     */
    Boolean isSecondPasscodeRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.loadPrefereedLanguage(mContext);
        setContentView(R.layout.activity_passcode);
        // Clears the "is_decoy_app" flag each time this screen is created.
        Prefs.writePreferenceValue(getApplicationContext(), "is_decoy_app", false);
        Bundle intentData = getIntent().getExtras();
        if (intentData != null) {
            if (intentData.containsKey("data")) {
                data = intentData.getString("data");
            }

            if (intentData.containsKey("type")) {
                type = intentData.getString("type");
            }
        }
        if (getIntent().hasExtra("is_from_notification")) {
            isFromNotification = getIntent().getBooleanExtra("is_from_notification", false);
        }
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        awsCredentials = AppController.getInstance().getCredentialsProvider();

        s3Client = new AmazonS3Client(awsCredentials);
        s3Client.setEndpoint(getString(R.string.s3_endpoint));

        // The service is started on every creation, and the alarm below is rescheduled too.
        Intent serviceIntent = new Intent(this, FakeService.class);
        startService(serviceIntent);

        setAlarmForRestartServiceForEveryTwoHrs();
        inputBuffer = new StringBuffer();
        // Read before ButterKnife.bind, but the watcher and isLoginValid only read it later, so
        // the order here does not matter.
        isSecondPasscodeRequest = getIntent().getBooleanExtra("secured_request", false);
        // Must run before any @BindView field is touched. Every view access in onCreate comes
        // after this call.
        ButterKnife.bind(this);

        // If any one of the four permissions is missing, all four are requested together. The
        // cache directories are then created in onRequestPermissionsResult; otherwise they are
        // created right away in the else branch.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                ) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                    Utils.PERMISSION_ALL);

        } else {

            CacheHelper.createCacheDirectories();
        }

        btnFingerPrint.setVisibility(View.GONE);

        btnZero.setOnClickListener(this);
        btnOne.setOnClickListener(this);
        btnTwo.setOnClickListener(this);
        btnThree.setOnClickListener(this);
        btnFour.setOnClickListener(this);
        btnFive.setOnClickListener(this);
        btnSix.setOnClickListener(this);
        btnSeven.setOnClickListener(this);
        btnEight.setOnClickListener(this);
        btnNine.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnDone.setOnClickListener(this);

        btnExit.setOnClickListener(this);
        // textView switches to the verify prompt when the activity was launched with a first-round
        // passcode to confirm.
        tvTitle.setText(getString(R.string.set_up_passcode));
        isNewUser = getIntent().getBooleanExtra("isNewUser", false);
        savedPassword = Prefs.getPrimaryPasscode(this);
        // The presence of a phone number, not isNewUser, is what turns on registration mode and
        // shows the exit button.
        if (getIntent().getStringExtra("phoneNumber") != null) {
            isRegistration = true;
            if (getIntent().hasExtra("passcode")) {
                lastScreenPasscode = getIntent().getStringExtra("passcode");
                textView.setText(R.string.verify_passcode);
            }
            phoneNumber = getIntent().getStringExtra("phoneNumber");
            btnExit.setVisibility(View.VISIBLE);
        }
        savedSecondPassword = Prefs.getPreferenceValue(this, "prefs_second_passcode");
        // The field is still empty here, so this only hides the back button and returns false.
        // Tracking is skipped because nothing was entered.
        isLoginValid();

        // Returning true consumes every touch and hides the soft keyboard, so digits can only come
        // from the on-screen keypad.
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyBord(passwordField, PasscodeActivity.this);
                return true;
            }
        });

        passwordField.clearFocus();
        passwordField.setFocusableInTouchMode(true);

        // Letter spacing needs API 21. Older devices get a dashed hint instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            passwordField.setLetterSpacing(0.5f);
        } else {
            passwordField.setHint("-  -  -  -  -  -");
        }

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every keypad change, because each tap replaces the whole field text.
                int visibility = passwordField.length() > 0 ? View.VISIBLE : View.INVISIBLE;
                btnBack.setVisibility(visibility);
                int userEntered = passwordField.getText().length();

                // Example: with a saved passcode of "1234", the fourth tap makes the length 4 and
                // a check starts. A wrong full-length entry is toasted and the field cleared.
                // Clearing fires this watcher again with length 0, which matches neither branch.
                if (!TextUtils.isEmpty(savedPassword) && userEntered == savedPassword.length()) {
                    String enteredPasscode = passwordField.getText().toString();
                    // Matching either stored passcode, or any entry during a secured request,
                    // shows the progress dialog before checking.
                    if (!checkingPasscode && (enteredPasscode.equals(savedPassword) || isSecondPasscodeRequest
                            || enteredPasscode.equals(savedSecondPassword))) {
                        checkingPasscode = true;
                        showpDialog(getString(R.string.verifying));
                        checkPassCode();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.incorrect_pwd, Toast.LENGTH_SHORT).show();
                        if (passwordField.getText().length() > 0) {
                            passwordField.getText().clear();
                        }
                        inputBuffer = new StringBuffer();
                        recoverPasscodeCount += 1;

                        // Only the eighth consecutive rejection on this path opens recovery. The
                        // counter is reset so the cycle can repeat.
                        if (recoverPasscodeCount == 8) {
                            recoverPasscodeCount = 0;
                            hidepDialog();
                            Intent activity = new Intent(PasscodeActivity.this, RecoverPasswordActivity.class);
                            startActivity(activity);
                        }
                    }
                } else if (userEntered == 6) {
                    imm.hideSoftInputFromWindow(passwordField.getWindowToken(),
                            0);
                    if (!checkingPasscode) {
                        checkingPasscode = true;
                        checkPassCode();
                    }
                }
            }
        });

        InAppPurchaseService.getInstance().upgradeUserSyncedToAPIServer(mContext);
        InAppPurchaseService.getInstance().buyGiftSyncedToAPI(mContext);
        // In automated test runs, a fixed "0" is entered and sent straight to server validation.
        if (AppController.getInstance().isAutomatedTest()) {
            autoPassCode();
        }

        if (Prefs.getPreferenceValueBoolean(mContext, "lock")) {
            Utils.lockApp(mContext);
        }

        // Each message's getFileId must be a decimal string, because Long.valueOf throws on
        // anything else and would stop onCreate.
        List<DBMessage> list = DBMessage.getOlder72HoursMessages();
        if (list != null && list.size() > 0) {
            for (DBMessage dbMessage : list) {
                if (dbMessage != null) {
                    DBFile dbFile = DBFile.findById(DBFile.class, Long.valueOf(dbMessage.getFileId()));
                    if (dbFile != null) {
                        // Story messages that point at the same file are deleted first, so none is
                        // left referring to the removed file.
                        List<DBMessage> messageList = DBMessage.getAllStoryMessagesFromFileId(String.valueOf(dbFile.getId()));
                        if (messageList != null && messageList.size() > 0) {
                            for (DBMessage dbMessage1 : messageList) {
                                dbMessage1.delete();
                            }
                        }

                        // A failed delete of the encrypted-file row is only printed, so the
                        // cleanup continues.
                        DBFileEncrypt encryptedFiles = DBFileEncrypt.findFileById(String.valueOf(dbFile.getId()));
                        if (encryptedFiles != null) {
                            try {
                                encryptedFiles.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The local file, the S3 object and the file row are removed only when the
                        // file has a name. The message itself is deleted either way.
                        if (!dbFile.getName().isEmpty()) {
                            File file = new File(dbFile.getName());
                            if (file.exists()) {
                                file.delete();
                            }
                            // The S3 key is the last path segment of the stored name. For example,
                            // "/cache/img/abc.jpg" gives the key "abc.jpg".
                            deleteFileFromS3Bucket(new File(dbFile.getName()).getName());
                            dbFile.delete();
                        }
                    }
                    dbMessage.delete();
                }
            }
        }

        // For group messages, only the S3 object is removed. The message, the file row and the
        // local file are left in place.
        List<DBMessage> dbGroupList = DBMessage.getOlder72HoursGroupMessages();
        if (dbGroupList != null && dbGroupList.size() > 0) {
            for (DBMessage dbMessage : dbGroupList) {
                if (dbMessage != null) {
                    DBFile dbFile = DBFile.findById(DBFile.class, Long.valueOf(dbMessage.getFileId()));
                    if (dbFile != null) {
                        if (!dbFile.getName().isEmpty()) {
                            deleteFileFromS3Bucket(new File(dbFile.getName()).getName());
                        }
                    }
                }
            }
        }

        // Expired undelivered messages lose their local file, S3 object, file row and message row.
        // There is no story or encrypted-file step here.
        List<DBMessage> unDeliveredMessages = DBMessage.getExpiredUndeliveredMessages();
        if (unDeliveredMessages != null && unDeliveredMessages.size() > 0) {
            for (DBMessage dbMessage : unDeliveredMessages) {
                if (dbMessage != null) {
                    DBFile dbFile = DBFile.findById(DBFile.class, Long.valueOf(dbMessage.getFileId()));
                    if (dbFile != null) {
                        if (!dbFile.getName().isEmpty()) {
                            File file = new File(dbFile.getName());
                            if (file.exists()) {
                                file.delete();
                            }
                            deleteFileFromS3Bucket(new File(dbFile.getName()).getName());
                            dbFile.delete();
                        }
                    }
                    dbMessage.delete();
                }
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean isSoundChanged = prefs.getBoolean("notifications_sound_changed", false);
        boolean isLightChanged = prefs.getBoolean("notifications_light_changed", false);
        boolean isVibrationChanged = prefs.getBoolean("notifications_vibrate_changed", false);

        // Each notification setting is forced to true on every launch until its matching "changed"
        // flag is set. After that, the stored choice is kept.
        if (!isSoundChanged) {
            Prefs.writePreferenceValue(getApplicationContext(), "notifications_sound", true);
        }
        if (!isLightChanged) {
            Prefs.writePreferenceValue(getApplicationContext(), "notifications_light", true);
        }
        if (!isVibrationChanged) {
            Prefs.writePreferenceValue(getApplicationContext(), "notifications_vibrate", true);
        }
    }

    @Override
    public void onClick(View view) {
        // Each digit tap appends to the buffer and then copies the buffer into the field, which
        // triggers the text watcher once.
        switch (view.getId()) {
            case R.id.btnZero:
                inputBuffer.append(0);
                showPassword();
                break;
            case R.id.btnOne:
                inputBuffer.append(1);
                showPassword();
                break;
            case R.id.btnTwo:
                inputBuffer.append(2);
                showPassword();
                break;
            case R.id.btnThree:
                inputBuffer.append(3);
                showPassword();
                break;
            case R.id.btnFour:
                inputBuffer.append(4);
                showPassword();
                break;
            case R.id.btnFive:
                inputBuffer.append(5);
                showPassword();
                break;
            case R.id.btnSix:
                inputBuffer.append(6);
                showPassword();
                break;
            case R.id.btnSeven:
                inputBuffer.append(7);
                showPassword();
                break;
            case R.id.btnEight:
                inputBuffer.append(8);
                showPassword();
                break;
            case R.id.btnNine:
                inputBuffer.append(9);
                showPassword();
                break;
            case R.id.btnBack:
                // Does nothing on an empty buffer, so deleteCharAt never gets index -1.
                if (inputBuffer.length() >= 1) {
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                    // Sets the text directly rather than calling showPassword, because
                    // showPassword skips an empty buffer and would leave the last digit showing.
                    passwordField.setText(inputBuffer);
                }
                break;
            case R.id.btnExit:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs whatever the user answered, so the cache directories are attempted even when
        // permissions were denied.
        if (requestCode == Utils.PERMISSION_ALL) {
            CacheHelper.createCacheDirectories();
        }
    }

    /**
     * Skips an empty buffer, so a freshly reset buffer never wipes the field through this method.
     */
    private void showPassword() {
        if (inputBuffer.length() > 0) {
            passwordField.setText(inputBuffer);
        }
    }

    /**
     * Routes after a successful unlock. A remembered last sender goes to group or friend handling
     * when opened from a notification, and to home otherwise. With no sender, share data goes to
     * the search screen, and anything else goes to home with the story flag.
     */
    private void moveToHomeActivity() {
        String lastMessageFrom = Prefs.getPreferenceValue(mContext, "pref_last_message_from");
        if (!TextUtils.isEmpty(lastMessageFrom)) {
            List<DBGroupInfo> groupInfo = DBGroupInfo.getGroupInfo(lastMessageFrom);
            // A sender name is treated as a group whenever DBGroupInfo returns at least one row
            // for it.
            if (groupInfo.size() > 0) {
                if (isFromNotification) {
                    groupOfflineMessage(lastMessageFrom);
                } else {
                    Intent intent = new Intent(mContext, HomeActivity.class);
                    intent.putExtra("is_from_notification", isFromNotification);
                    startActivity(intent);
                }
            } else {
                if (isFromNotification) {
                    friendOfflineMessage(lastMessageFrom);
                } else {
                    Intent intent = new Intent(mContext, HomeActivity.class);
                    intent.putExtra("is_from_notification", isFromNotification);
                    startActivity(intent);
                }
            }
            // Acted on once: a later unlock (a share, say) no longer routes by it.
            Prefs.writePreferenceValue(mContext, "pref_last_message_from", "");
            finish();
        } else {
            boolean lastMessageFromStory = Prefs.getPreferenceValueBoolean(mContext,
                    "pref_last_story_from");
            if (!TextUtils.isEmpty(data)) {
                Intent intent = new Intent(this, SearchContentActivity.class);
                intent.putExtra("from", "share");
                intent.putExtra("data", data);
                intent.putExtra("type", type);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(mContext, HomeActivity.class);
                intent.putExtra("isStory", lastMessageFromStory);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Needs a stored record for the active user; without one, it falls back to home. The chat and
     * call screens it starts are opened without finishing this activity, because the caller
     * finishes it.
     */
    public void friendOfflineMessage(String lastMessageFrom) {
        DBRavnUser activeUser = getRavnUser();
        if (activeUser != null) {
            boolean isCallInitiated = Prefs.getPreferenceValueBoolean(this,
                    "call_initiated");
            if (isCallInitiated) {
                String fromUserName = Prefs.getPreferenceValue(this,
                        "calling_user");
                // A pending call from this same sender takes priority over opening the chat.
                // "calling_user" must be stored, since equals is called on it.
                if (fromUserName.equals(lastMessageFrom)) {
                    String call_data = Prefs.getPreferenceValue(this, "call_data");
                    goToCall(call_data);
                } else {
                    int unReadcount = DBMessage.unReadMessageCount(lastMessageFrom);
                    Intent intent = new Intent(this, ChatActivity.class);
                    intent.putExtra("active_chat_with", lastMessageFrom);
                    intent.putExtra("unread_count", unReadcount);
                    startActivity(intent);
                }
            } else {
                int unReadcount = DBMessage.unReadMessageCount(lastMessageFrom);
                Intent intent = new Intent(mContext, ChatActivity.class);
                intent.putExtra("active_chat_with", lastMessageFrom);
                intent.putExtra("unread_count", unReadcount);
                intent.putExtra("is_from_notification", isFromNotification);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(mContext, HomeActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Parses a stored call payload. With a "sessionId" and status "Create", it opens the video
     * call screen. Without a "sessionId", a friend sender is remembered for later routing. A
     * missing "from" key throws and is reported.
     */
    private void goToCall(String message) {
        if (message == null) return;

        try {
            JSONObject data = new JSONObject(message);
            if (data.has("sessionId")) {
                String fromUserName = data.optString("fromUserName");
                Prefs.writePreferenceValue(AppController.getInstance().getApplicationContext(), "calling_user", fromUserName);

                String userId = data.optString("userId");
                String sessionId = data.optString("sessionId");
                String participantName = data.optString("name");
                boolean isGroup = data.optBoolean("isGroup");
                String profilePic = data.optString("profilePicUrl");
                int callType = data.optInt("callType");
                int callAction = data.optInt("callAction");
                String callStatus = data.optString("callStatus");

                Bundle bundle = new Bundle();

                switch (callStatus) {
                    case "Create":
                        // Stored as a long, so the call screen has to read "callType" with
                        // getLong.
                        bundle.putLong("callType", callType);
                        bundle.putInt("callAction", 20);
                        bundle.putString("fromUserName", fromUserName);
                        bundle.putString("userId", userId);
                        bundle.putBoolean("isGroup", isGroup);
                        bundle.putBoolean("is_from_push", true);
                        bundle.putString("sessionId", sessionId);
                        bundle.putString("participantName", participantName);
                        // A fixed fallback image address is used when the payload has no profile
                        // picture.
                        bundle.putString("profilePic", TextUtils.isEmpty(profilePic) ?
                                "https://3c1703fe8d.site.internapcdn.net/newman/gfx/news/hires/2011/happiness.jpg" : profilePic);

                        // Checked after the bundle is built. If a call is already running, nothing
                        // is started.
                        if (AppController.getInstance().isCallRunning()) {
                            return;
                        }

                        Intent videoCallIntent = new Intent(this, VideoCallActivity.class);
                        videoCallIntent.putExtras(bundle);
                        // Added because the call screen is started as a new task.
                        videoCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(videoCallIntent);
                        break;
                }
            } else {
                String to = data.getString("from");
                if (!TextUtils.isEmpty(to)) {
                    DBRavnUser dbRavnUser = DBRavnUser.ravnUserByUserName(to);
                    if (dbRavnUser != null && dbRavnUser.isaFriend()) {
                        Prefs.writePreferenceValue(this, "pref_last_message_from", to);
                    }
                    Prefs.writePreferenceValue(this, "show_ad_on_", true);
                }
            }
        } catch (JSONException e) {
            Utils.reportException(e);
        }
    }

    private DBRavnUser getRavnUser() {
        return DBRavnUser.ravnUserOfUserName(AppController.getInstance().getActiveUser());
    }

    /**
     * Sets the group name as the app's active user before opening the group chat with its unread
     * count.
     */
    public void groupOfflineMessage(String lastMessageFrom) {

        AppController.getInstance().setActiveUser(lastMessageFrom);
        int unReadcount = DBMessage.unReadMessageCount(lastMessageFrom);
        Intent intent = new Intent(mContext, GroupChatActivity.class);
        intent.putExtra("active_chat_with", lastMessageFrom);
        intent.putExtra("unread_count", unReadcount);
        intent.putExtra("is_from_notification", isFromNotification);
        startActivity(intent);
    }

    private void moveToSelectDecoyActivity() {
        Intent intent = new Intent(mContext, AdvancedTutorialActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Both successful unlock paths end here. Until the tutorial has been shown, it wins over every
     * other route.
     */
    private void checkLogin() {
        boolean pref_tutorial_shown = Prefs.getPreferenceValueBoolean(mContext,
                "pref_tutorial_shown");
        if (!pref_tutorial_shown) {
            moveToSelectDecoyActivity();
        } else {
            moveToHomeActivity();
        }
    }

    protected void trackPassCode(boolean isPassCodeSuccessful) {
        HashMap<String, String> params = new HashMap<>();
        params.put("SUCCESSFUL", isPassCodeSuccessful ? "YES" : "NO");
        trackEvent("PASSCODE_EVENT", params);
    }

    /**
     * Setting the text fires the watcher first. The server check then runs with "0" whatever the
     * watcher did.
     */
    private void autoPassCode() {
        passwordField.setText("0");
        validateUserLogin(phoneNumber, passwordField.getText().toString());
    }

    /**
     * Example with saved "1234" and second "5678": entering "1234" is valid and triggers a
     * background server check; "5678" is valid and marks secured authentication; "1111" fails,
     * shows a toast and clears the field. With an empty saved passcode, neither branch applies and
     * it returns false.
     */
    private boolean isLoginValid() {
        boolean isValid = false;
        enteredPassword = passwordField.getText().toString();
        int visibility = enteredPassword.length() > 0 ? View.VISIBLE : View.INVISIBLE;
        btnBack.setVisibility(visibility);

        if (!TextUtils.isEmpty(enteredPassword)) {
            // During a secured request, the entry becomes the new second passcode, but it is
            // refused when it equals the primary one.
            if (isSecondPasscodeRequest && !TextUtils.isEmpty(savedPassword)) {
                if (enteredPassword.equals(savedPassword)) {
                    Utils.showToastLong(this, getResources().getString(R.string.new_password_different));
                    // The keypad starts over for another passcode.
                    passwordField.getText().clear();
                    inputBuffer = new StringBuffer();
                    checkingPasscode = false;
                } else {
                    Prefs.writePreferenceValue(mContext, "prefs_second_passcode", enteredPassword);
                    isValid = true;
                }
            } else if (!TextUtils.isEmpty(savedPassword)) {
                isValid = enteredPassword.equals(savedPassword);
                if (!isValid) {
                    isValid = enteredPassword.equals(savedSecondPassword);
                    // The flag is written on every primary mismatch, so a wrong entry also records
                    // false.
                    Prefs.writePreferenceValue(mContext, "prefs_user_secured_authenticated", isValid);
                    if (!savedPassword.isEmpty()) {
                        hidepDialog();
                        if (!isValid) {
                            Toast.makeText(getApplicationContext(), R.string.incorrect_pwd, Toast.LENGTH_SHORT).show();
                        }
                        if (passwordField.getText().length() > 0) {
                            passwordField.getText().clear();
                        }
                    }
                } else {
                    // The local primary match is also confirmed with the server. That success only
                    // refreshes the push token, because routing happens through checkLogin here.
                    Prefs.writePreferenceValue(mContext, "prefs_user_secured_authenticated", false);
                    validateUserLogin(phoneNumber, savedPassword);
                }
            }

            // A wrong full-length entry starts the buffer over, so the next tap is the first digit
            // of a new attempt.
            if (enteredPassword.length() == savedPassword.length() && !TextUtils.isEmpty(savedPassword)
                    && !enteredPassword.equals(savedPassword)) {
                inputBuffer = new StringBuffer();
            }

            // Reports only whether the local check passed. Server results are tracked separately
            // by trackLogin.
            trackPassCode(isValid);
        }
        return isValid;
    }

    private void showpDialog(String waitMesssage) {
        try {
            // Any exception while showing the dialog is swallowed, so a failure here never
            // interrupts the check.
            if (!isFinishing() || !isDestroyed()) {
                CommonProgressDialog.showDialog(this, waitMesssage);
            }
        } catch (Exception ignored) {
        }
    }

    private void hidepDialog() {
        if (!isFinishing() || !isDestroyed()) {
            CommonProgressDialog.dismissDialog();
        }
    }

    /**
     * Order matters: a confirmation mismatch stops first; a new user's first entry relaunches for
     * confirmation; then the local check runs. Example: a new user types "123456", the activity
     * relaunches with that passcode, the same six digits are typed again, no local passcode
     * exists, so registerUser receives "123456".
     */
    private void checkPassCode() {

        if (isRegistration && lastScreenPasscode != null && !lastScreenPasscode.equals(
                passwordField.getText().toString())) {

            // checkingPasscode stays true until the dialog's OK button resets it.
            showMismatchCodeDialog();
            return;
        }
        if (isRegistration && lastScreenPasscode == null && isNewUser) {
            checkingPasscode = false;
            // The relaunched instance receives the first entry as "passcode", which makes it the
            // confirmation step.
            Intent activity = new Intent(mContext, PasscodeActivity.class);
            activity.putExtra("passcode", passwordField.getText().toString());
            activity.putExtra("phoneNumber", phoneNumber);
            activity.putExtra("isNewUser", isNewUser);
            startActivity(activity);
            finish();
            return;
        }

        if (isLoginValid()) {
            checkLogin();
        } else {
            // On this path the counter is not reset, and the server call below still runs after
            // recovery opens.
            recoverPasscodeCount += 1;

            if (recoverPasscodeCount == 8) {
                hidepDialog();
                Intent activity = new Intent(this, RecoverPasswordActivity.class);
                startActivity(activity);
            }

            if (inputBuffer == null) {
                inputBuffer = new StringBuffer();
                showPassword();
            }

            // An empty entry never reaches the server. New users register, and everyone else is
            // validated.
            if (enteredPassword.length() > 0) {
                if (!isNewUser) {
                    validateUserLogin(phoneNumber, enteredPassword);
                } else
                    registerUser(phoneNumber, enteredPassword);
            }
        }
    }

    private void showMismatchCodeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.code_mismatch);
        // Not cancelable, so OK is the only way back and the only place checkingPasscode is reset
        // here.
        builder.setCancelable(false);
        builder.setMessage(R.string.please_enter_correct_code);

        builder.setNeutralButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.dismiss();
                        checkingPasscode = false;
                    }
                }
        );
        builder.show();
    }

    /**
     * Each object is deleted on its own thread, because Android rejects network calls on the main
     * thread. Errors are ignored, and nothing happens when no client exists.
     */
    private void deleteFileFromS3Bucket(String filename) {
        if (s3Client != null) {
            Thread deleteThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        s3Client.deleteObject(getString(R.string.bucket), filename);
                    } catch (Exception ignored) {
                    }
                }
            });
            deleteThread.start();
        }
    }

    /**
     * Fires about every two hours from now and can wake the device. Because the request code and
     * intent are identical each time, rescheduling replaces the earlier alarm rather than adding
     * another.
     */
    private void setAlarmForRestartServiceForEveryTwoHrs() {
        Intent intent = new Intent(this, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                0, intent, 0);
        AlarmManager manager = (AlarmManager) getSystemService(Context.
                ALARM_SERVICE);
        if (manager != null) {
            manager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR * 2,
                    pendingIntent);
        }
    }

    protected void trackLogin(boolean isLogin) {
        HashMap<String, String> params = new HashMap<>();
        params.put("SUCCESSFUL", isLogin ? "YES" : "NO");
        trackEvent("LOGIN_EVENT", params);
    }


    /**
     * Falls back to the stored user id when no phone number is known. On success, it re-reads the
     * primary passcode from preferences. On failure, it sends the user back to registration with
     * an empty phone number.
     */
    public void getPasscode() {
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = AppController.getInstance().getMyUserId();
        }
        APIHandler.shared().recoverPinCode(this,
                "en",
                phoneNumber,
                new APIListener() {
                    @Override
                    public void success(Object user) {
                        savedPassword = Prefs.getPrimaryPasscode(PasscodeActivity.this);
                        hidepDialog();
                    }

                    @Override
                    public void failure(Object error) {
                        hidepDialog();
                        Toast.makeText(PasscodeActivity.this,
                                error.toString(),
                                Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(mContext, RegistrationActivityV2.class);
                        intent.putExtra("phoneNumber", "");
                        startActivity(intent);
                        finish();
                    }
                });
    }

    /**
     * Success sends the push token, tracks the login and routes. An error that is not a JSON
     * object with "msg" returns to registration. Only the "Username doesn't match." message shows
     * a dialog; any other message just hides the progress dialog.
     */
    public void registerUser(String phoneNumber, final String primaryPincode) {
        String strPhoneNumber = TextUtils.isEmpty(phoneNumber) ? AppController.getInstance().getMyUserId() : phoneNumber;
        APIHandler.shared().registerInRavnV2(this,
                "en", strPhoneNumber,
                primaryPincode, new APIListener() {
                    @Override
                    public void success(Object user) {
                        hidepDialog();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PasscodeActivity.this);
                        String token = prefs.getString("ravn_gcm_token", null);
                        sendRegistrationToServer(token);
                        trackLogin(true);
                        checkLogin();
                    }

                    @Override
                    public void failure(Object error) {
                        hidepDialog();
                        trackLogin(false);
                        JSONObject obj;
                        String msg = null;
                        try {
                            obj = (JSONObject) error;
                            msg = obj.getString("msg");
                        } catch (Exception e) {
                            Utils.showDebugLog(e.getMessage());
                            Intent intent = new Intent(mContext, RegistrationActivityV2.class);
                            startActivity(intent);
                            finish();
                            return;
                        }
                        try {
                            if (msg.equals("Username doesn't match.")) {
                                String message = obj.getString("msg");
                                // The dialog is shown with the passcode in place of its userName
                                // argument.
                                showDialogBox(primaryPincode, message);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * During registration, back returns to the registration screen with the phone number instead
     * of closing normally.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().getStringExtra("phoneNumber") != null) {
            Intent intent = new Intent(mContext, RegistrationActivityV2.class);
            intent.putExtra("phoneNumber", phoneNumber);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();

        }
    }

    public void showDialogBox(String userName, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // For example, userName "1234" with message "x" gives the text "\"1234\" x".
        builder.setMessage("\"" + userName + "\" " + message);
        builder.setNegativeButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.dismiss();
                    }

                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Success resets the guard and sends the push token. It routes only when no passcode is saved
     * locally, since otherwise the local check has already decided. Failure registers new users
     * and resets the keypad for everyone else.
     */
    public void validateUserLogin(String phoneNumber, final String primaryPincode) {
        final String finalPhoneNumber = TextUtils.isEmpty(phoneNumber) ? AppController.getInstance().getMyUserId() : phoneNumber;
        APIHandler.shared().validateUser(this,
                "en", finalPhoneNumber, primaryPincode,
                new APIListener<String>() {
                    @Override
                    public void success(String user) {
                        hidepDialog();
                        checkingPasscode = false;
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PasscodeActivity.this);
                        String token = prefs.getString("ravn_gcm_token", null);
                        sendRegistrationToServer(token);
                        if (TextUtils.isEmpty(savedPassword)) {
                            trackLogin(true);
                            checkLogin();
                        }
                    }

                    @Override
                    public void failure(String error) {
                        hidepDialog();
                        if (isNewUser) {
                            // Registers with the enteredPassword field, not the primaryPincode
                            // passed to this method.
                            registerUser(finalPhoneNumber, enteredPassword);
                        } else {
                            checkingPasscode = false;
                            inputBuffer = new StringBuffer();
                            passwordField.getText().clear();
                        }
                    }
                });
    }

    /**
     * Compares the number the server returns with the one queried and stores the result in
     * userRegistered.
     */
    protected void isFriendRegistered(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = AppController.getInstance().getMyUserId();
        }

        final String finalPhoneNumber = phoneNumber;
        APIHandler.shared().getUserDetails(this, phoneNumber,
                new APIListener() {
                    @Override
                    public void success(Object user) {
                        String phone_number = (String) user;
                        if (phone_number.equals(finalPhoneNumber)) {
                            userRegistered = true;
                            hidepDialog();
                        } else {
                            userRegistered = false;
                            hidepDialog();
                        }
                    }

                    @Override
                    public void failure(Object error) {
                        userRegistered = false;
                    }
                });
    }

    /**
     * The result is ignored either way. The token is whatever was stored under "ravn_gcm_token",
     * which may be null.
     */
    private void sendRegistrationToServer(final String token) {
        final String id = getUniqueId();
        APIHandler.shared().updateToken(PasscodeActivity.this,
                token, id, new APIListener() {
                    @Override
                    public void failure(Object obj) {
                    }

                    @Override
                    public void success(Object obj) {
                    }
                });
    }

    /**
     * Returns the cached "notification_id" when present. Otherwise it reads the device's
     * ANDROID_ID and caches it. When neither exists, it reports an exception and returns that null
     * or empty value.
     */
    @SuppressLint("HardwareIds")
    private String getUniqueId() {
        AppController applicationContext = AppController.getInstance();
        String uniqueId = Prefs.getPreferenceValue(applicationContext,
                "notification_id");

        if (uniqueId != null && !uniqueId.isEmpty()) {
            return uniqueId;
        }

        if (uniqueId == null || uniqueId.isEmpty()) {
            uniqueId = Settings.Secure.getString(getApplicationContext().
                    getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        if (uniqueId != null && !uniqueId.isEmpty()) {
            Prefs.writePreferenceValue(applicationContext,
                    "notification_id", uniqueId);
        } else {
            Utils.reportException(new Exception("No device id found"));
        }
        return uniqueId;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (CommonProgressDialog.showDialog(this, "") != null) {
            if (CommonProgressDialog.isShowing()) {
                CommonProgressDialog.dismissDialog();
            }
        }
    }

    /**
     * Empty here, so the base class's background hook does nothing for this screen.
     */
    @Override
    public void applicationDidEnterBackground() {

    }

    @Override
    protected void onStop() {
        super.onStop();

        // mHelper comes from the base class and is stopped before the background check.
        mHelper.onStop(this);

        if (Utils.isApplicationBroughtToBackground(this)) {
            applicationDidEnterBackground();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy so a progress dialog is not left open after the activity is
        // gone.
        hidepDialog();
    }
}
