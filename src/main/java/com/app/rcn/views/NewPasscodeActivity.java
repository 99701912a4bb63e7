/*
 * Handles the passcode step of sign-up. The phone number arrives in the "phoneNumber" extra, and
 * the screen asks for storage, audio and camera permissions. When Next is tapped with a network
 * available, the two fields are validated and registerInRavnV2 is called. On success, the stored
 * push token is sent together with a device id kept in prefs, the login is tracked, and the
 * tutorial opens if it has not been shown yet. A failure is tracked, may show a message dialog,
 * and goes back to registration if the response cannot be read.
 */
package com.app.rcn.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.app.rcn.R;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.customview.CustomTextViewAvenir;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks for a new passcode and its confirmation, registers the user, sends the push token with a
 * device id, then opens the first-run tutorial (AdvancedTutorialActivity) with its decoy choice.
 */
public class NewPasscodeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Stays null when the starting intent has no "phoneNumber" extra; registerUser then falls back
     * to the current user id.
     */
    String phoneNumber;
    private CustomTextViewAvenir txtUserName, txtBack;
    private CustomTextViewAvenir nextButton;
    TextInputEditText etPassword;
    TextInputEditText etConfirmPassword;
    CoordinatorLayout coordinatorLayout;
    InputMethodManager imm;
    TextInputLayout etPasswordLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_passcode);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        txtUserName = (CustomTextViewAvenir) this.findViewById(R.id.txtUserName);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        //Get Intent Value
        if (getIntent() != null) {
            if (getIntent().getStringExtra("phoneNumber") != null) {
                phoneNumber = getIntent().getStringExtra("phoneNumber");
            }
        }

        //Set TextView Value
        txtUserName.setText("Hi " + phoneNumber + " !");

        //Click Event
        nextButton = (CustomTextViewAvenir) this.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);
        txtBack = (CustomTextViewAvenir) this.findViewById(R.id.txtBack);
        txtBack.setOnClickListener(this);
        //EditText Related Things
        etPassword = (TextInputEditText) this.findViewById(R.id.etPassword);
        etConfirmPassword = (TextInputEditText) findViewById(R.id.etConfirmPassword);
        etPasswordLayout = (TextInputLayout) findViewById(R.id.etPasswordLayout);

        //Cache Directory
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA }, Utils.PERMISSION_ALL);
        } else {
            CacheHelper.createCacheDirectories();
        }


        termsAndPolicies();
    }

    public void termsAndPolicies() {
        final CustomTextViewAvenir btnTermsAndPolicies = (CustomTextViewAvenir) findViewById(R.id.btnTermsAndPolicies);
        btnTermsAndPolicies.setText(getSpannedText(getString(R.string.terms_and_privacy)));
        btnTermsAndPolicies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewPasscodeActivity.this, TermsAndPoliciesActivity.class);
                // The terms screen receives its address under the "url" extra.
                intent.putExtra("url", NewPasscodeActivity.this.getString(R.string.tnpurl) + "");
                startActivity(intent);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private Spanned getSpannedText(String value) {
        // From API 24 the compact HTML mode is used; older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(value, Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(value);
        }
    }

    @Override
    public void onBackPressed() {
        // When the screen was opened with a phone number, Back returns to RegistrationActivityV2
        // with that number and finishes; otherwise it behaves normally.
        if (getIntent() != null) {
            if (getIntent().getStringExtra("phoneNumber") != null) {
                Intent intent = new Intent(NewPasscodeActivity.this, RegistrationActivityV2.class);
                intent.putExtra("phoneNumber", phoneNumber);
                startActivity(intent);
                finish();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nextButton:
                // Without a network only a Snackbar appears and nothing is validated.
                if (Utils.isNetworkAvailable(this)) {
                    View focusView = new View(this);
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                    if (validate()) {
                        showpDialog(getString(R.string.please_wait));
                        // The password is trimmed before being sent. The progress dialog shown
                        // here is dismissed first in both API callbacks.
                        registerUser(phoneNumber, etPassword.getText().toString().trim());
                    }
                } else {
                    Snackbar.make(coordinatorLayout, getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.txtBack:
                onBackPressed();
                break;
        }
    }

    @SuppressLint("HardwareIds")
    private String getUniqueId() {
        String randomID = "";
        AppController context = AppController.getInstance();
        // A non-empty id stored under "notification_id" is returned directly, so the same id is
        // reused on later calls.
        String storedID = Prefs.getPreferenceValue(context, "notification_id");
        if (storedID != null && !storedID.isEmpty()) {
            return storedID;
        }
        if (randomID == null || randomID.isEmpty()) {
            // Falls back to the system ANDROID_ID.
            randomID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // Write key first unless it already exists.
        if (randomID != null && !randomID.isEmpty()) {
            // An empty id is not stored; it is reported and returned as it is.
            Prefs.writePreferenceValue(context, "notification_id", randomID);
        } else {
            Utils.reportException(new Exception("No device id found"));
        }
        return randomID;
    }

    private boolean validate() {
        // The checks run in order and show only the first failing message. The password must have
        // at least 6 characters, and the two fields must match after trimming, ignoring letter
        // case.
        if (TextUtils.isEmpty(etPassword.getText())) {
            Snackbar.make(coordinatorLayout, getString(R.string.password_required), Snackbar.LENGTH_LONG).show();
            return false;
        } else if (etPassword.getText().length() < 6) {
            Snackbar.make(coordinatorLayout, getString(R.string.password_six_character), Snackbar.LENGTH_LONG).show();
            return false;
        } else if (TextUtils.isEmpty(etConfirmPassword.getText())) {
            Snackbar.make(coordinatorLayout, getString(R.string.confirmpassword_required), Snackbar.LENGTH_LONG).show();
            return false;
        } else if (!etPassword.getText().toString().trim().equalsIgnoreCase(etConfirmPassword.getText().toString().trim())) {
            Snackbar.make(coordinatorLayout, getString(R.string.password_match), Snackbar.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public void registerUser(String phoneNumber, final String passCode) {
        String profileName;
        // TextUtils.isEmpty also covers null.
        if (TextUtils.isEmpty(phoneNumber)) {
            profileName = AppController.getInstance().getMyUserId();
        } else {
            profileName = phoneNumber;
        }
        APIHandler.shared().registerInRavnV2(this, "en", profileName, passCode, new APIListener() {
            @Override
            public void success(Object response) {
                hidepDialog();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(NewPasscodeActivity.this);
                // The token is read from default shared preferences under "ravn_gcm_token" and may
                // be null if it was never saved.
                String regId = sharedPreferences.getString("ravn_gcm_token", null);
                sendRegistrationToServer(regId);
                trackLogin(true);
                // Runs last because it may finish this activity.
                checkLogin();
            }

            @Override
            public void failure(Object response) {
                hidepDialog();
                trackLogin(false);
                try {
                    // If the response is not a JSONObject or has no "msg", the outer catch logs it
                    // and returns to RegistrationActivityV2.
                    JSONObject billObj = (JSONObject) response;

                    String message = "", statusMsg = billObj.getString("msg");
                    try {
                        // Only this exact server message opens a dialog; any other message leaves
                        // the user on this screen.
                        if (statusMsg.equals("Username doesn't match.")) {
                            message = billObj.getString("msg");
                            showDialogBox(passCode, message);
                        }
                    } catch (Exception e) {

                    }

                } catch (Exception e) {
                    Utils.showDebugLog(e.getMessage());
                    Intent intentRegister = new Intent(NewPasscodeActivity.this, RegistrationActivityV2.class);
                    startActivity(intentRegister);
                    finish();
                }
            }
        });
    }

    public void showDialogBox(String passCode, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The text passed in is wrapped in double quotes and followed by a space. For example,
        // 123456 with the message gives "123456" Username doesn't match.
        String userName = '"' + passCode + '"' + ' ';
        builder.setMessage(userName + message);
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void trackLogin(boolean isSuccess) {
        HashMap<String, String> values = new HashMap<>();
        // Logged as LOGIN_EVENT with SUCCESSFUL set to YES or NO.
        values.put("SUCCESSFUL", isSuccess ? "YES" : "NO");
        trackEvent("LOGIN_EVENT", values);
    }

    private void checkLogin() {
        boolean isTutorialSet = Prefs.getPreferenceValueBoolean(this, "pref_tutorial_shown");
        // If the tutorial was already shown, this screen stays open after a successful
        // registration.
        if (!isTutorialSet) {
            moveToSelectDecoyActivity();
        }

    }

    private void moveToSelectDecoyActivity() {
        Intent intent = new Intent(NewPasscodeActivity.this, AdvancedTutorialActivity.class);
        startActivity(intent);
        // Finishes so that Back from the tutorial does not return to the passcode form.
        finish();
    }

    /**
     * Sends the push token together with the device id to the server.
     */
    private void sendRegistrationToServer(final String regId) {
        // The first call reads and stores the device id as a side effect.
        String uniqueId = getUniqueId();
        // Both callbacks are empty, so the outcome of the token update is ignored.
        APIHandler.shared().updateToken(this, regId, uniqueId, new APIListener() {
            @Override
            public void success(Object response) {
            }

            @Override
            public void failure(Object response) {
            }
        });
    }

    private void showpDialog(String message) {
        CommonProgressDialog.showDialog(NewPasscodeActivity.this, message);
    }

    private void hidepDialog() {
        CommonProgressDialog.dismissDialog();
    }
}
