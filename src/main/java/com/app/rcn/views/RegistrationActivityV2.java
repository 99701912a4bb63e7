/*
 * Shows a sign-up screen where the user types a username into etPhoneNumber. Each change forces
 * the text to lower case. From three characters on, a tooltip appears and a server call marks the
 * name as available or taken. The Next button validates the name, shows a progress dialog and asks
 * the server to recover a PIN for it. Success opens PasscodeActivity. A server refusal clears the
 * stored primary passcode and opens NewPasscodeActivity. If the screen is launched without a
 * phoneNumber extra, it first starts StartActivity for request code 1000 and finishes itself when
 * that activity returns RESULT_OK.
 */
package com.app.rcn.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.InAppPurchaseService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.RegisterTooltipWindow;
import com.app.rcn.views.customview.CustomTextViewAvenir;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class RegistrationActivityV2 extends AppCompatActivity implements View.OnClickListener {

    /**
     * Despite its name, this field holds the username that the watcher lowercases and checks for
     * availability.
     */
    private EditText etPhoneNumber;
    CustomTextViewAvenir nextButton;
    RegisterTooltipWindow tooltipWindow;
    /**
     * Set by the getPasscode callbacks. It is set to false just before moveToPasscodeActivity, so
     * the extra that method sends is false.
     */
    boolean isNewUser = false;
    InputMethodManager imm;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        etPhoneNumber = (EditText) findViewById(R.id.PhoneNumber);
        tooltipWindow = new RegisterTooltipWindow(this);
        // The tooltip may have no view, so the dismiss-on-tap listener is attached only when one
        // exists.
        if(tooltipWindow.getView() != null) {
            tooltipWindow.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tooltipWindow.dismissTooltip();
                }
            });
        }

        nextButton = (CustomTextViewAvenir) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);

        etPhoneNumber.addTextChangedListener(addTextWatcher);

        InAppPurchaseService.getInstance().upgradeUserSyncedToAPIServer(this);
        termsAndPolicies();

        // Setting the prefilled text fires the text watcher, so a name of three or more characters
        // immediately shows the tooltip and starts an availability check.
        if(getIntent().getStringExtra("phoneNumber") != null) {
            etPhoneNumber.setText(getIntent().getStringExtra("phoneNumber"));
        } else {
            Intent intent = new Intent(RegistrationActivityV2.this, StartActivity.class);
            startActivityForResult(intent, 1000);
        }
    }

    TextWatcher addTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            CharSequence text = s;

        // Force the entered username to lower case, keeping the cursor position
        for(int i=0;i< text.length();i++)
        {
            // Only ASCII capitals are changed. Adding 32 maps 'A' (65) to 'a' (97). replace lowers
            // every occurrence of that letter, so "AbA" becomes "aba" in one pass. setText
            // re-enters this watcher with the lowered text, and the saved cursor position is
            // restored because setText would otherwise move the cursor.
            if( text.charAt(i) >= 'A' && text.charAt(i) <= 'Z')
            {
               char oldChar = text.charAt(i);
               int c =text.charAt(i);
                c= c+32;
                text = text.toString().replace(oldChar,  (char)c);
                int credentialSelectionStart = etPhoneNumber.getSelectionStart();
                etPhoneNumber.setText(text);
                etPhoneNumber.setSelection(credentialSelectionStart);
            }
        }

            // More than 2 characters matches validate's minimum of 3. The tooltip is shown once
            // until it is dismissed, but the availability check runs on every change.
            if (etPhoneNumber.getText().length() > 2) {

                if(!tooltipWindow.isTooltipShown())
                tooltipWindow.showToolTip(etPhoneNumber, RegistrationActivityV2.this, getString(R.string.registration_tooltip), false);
                checkforAvailUsername(etPhoneNumber,etPhoneNumber.getText().toString());

            } else {
                // Below three characters there is nothing to check, so both the tooltip and any
                // check or cross icon are removed.
                tooltipWindow.dismissTooltip();
                etPhoneNumber.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Covers deletion down to an empty field, so no stale availability icon stays visible.
            if (etPhoneNumber.getText().length() == 0 ) {
                etPhoneNumber.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }

        }
    };

    /**
     * Returns false and focuses the field with an error when the field is empty or has 1 to 2
     * characters. The length counts untrimmed text, so "ab " passes with 3 characters although
     * getPasscode later receives "ab".
     */
    private boolean validate() {
        if (TextUtils.isEmpty(etPhoneNumber.getText())) {
            etPhoneNumber.setError(getString(R.string.message_required));
            etPhoneNumber.requestFocus();
            return false;
        } else if (etPhoneNumber.getText().length() < 3) {
            etPhoneNumber.setError(getString(R.string.username_length_required));
            etPhoneNumber.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Appends the name directly to the CHECK_AVAIL_USERNAME path. Each callback rechecks the
     * field's length because the user may have cleared it before the response arrived, and in that
     * case no icon is shown.
     */
    public void checkforAvailUsername(final EditText etPhoneNumber,String aRedditUsername){


        APIHandler.shared().getAvailUserName(this, ServiceConstants.CHECK_AVAIL_USERNAME+aRedditUsername, new APIListener() {
            @Override
            public void success(Object data) {

                if(etPhoneNumber.getText().length() != 0) {
                    etPhoneNumber.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_check_green,0);
                } else {
                    etPhoneNumber.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);}

            }

            @Override
            public void failure(Object message) {

                if(etPhoneNumber.getText().length() != 0) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_action_cancel_red);
                    drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
                    etPhoneNumber.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_cancel_red,0);
                } else {
                    etPhoneNumber.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);}
            }
        });

    }
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.nextButton:
                // The tooltip and soft keyboard are hidden before validation so the error and
                // progress dialog are not covered.
                tooltipWindow.dismissTooltip();
                if(imm!= null && getCurrentFocus()!=null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                if (validate()) {
                    showpDialog(getString(R.string.please_wait));
                    getPasscode(etPhoneNumber.getText().toString().trim());
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1000 is the StartActivity flow, and a RESULT_OK there ends this screen. Request
        // 2000 is a passcode screen, and a cancel there empties the name field.
        if(resultCode == RESULT_OK && requestCode == 1000) {
            finish();
        } else if(resultCode == RESULT_CANCELED && requestCode == 2000) {
            if(etPhoneNumber.getText().length() > 0) {
                    etPhoneNumber.getText().clear();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so Play Services availability is checked again each time the user
        // returns to this screen.
        checkGooglePlayService();
    }


    /**
     * An empty argument falls back to the user id held by AppController. The request is always
     * sent with the language code "en".
     */
    public void getPasscode(final String phoneNumber) {
        String finalPhoneNumber;
        if (TextUtils.isEmpty(phoneNumber)) {
            finalPhoneNumber = AppController.getInstance().getMyUserId();
        } else {
            finalPhoneNumber = phoneNumber;
        }

        APIHandler.shared().recoverPinCode(this, "en", finalPhoneNumber, new APIListener() {
            @Override
            public void success(Object data) {
                // A successful recovery means the server knows this user, so the user is treated
                // as existing.
                isNewUser = false;
                hidepDialog();
                moveToPasscodeActivity();
            }

            @Override
            public void failure(Object message) {
                // Without the server's answer nothing is known of the user, so the screen stays
                // and the stored passcode is kept.
                if (!(message instanceof String) || message.equals(getString(R.string.ERROR_MSG_NETWORK_UNAVAILABLE))) {
                    // A network-unavailable string ends the attempt without a toast from this
                    // method. Only a non-string failure shows the generic problem message.
                    if (!(message instanceof String)) {
                        Toast.makeText(RegistrationActivityV2.this, R.string.some_problem_occured, Toast.LENGTH_LONG).show();
                    }
                    hidepDialog();
                    return;
                }
                // The server's refusal means a new user. The stored primary passcode is cleared
                // before the flow moves to passcode creation.
                isNewUser = true;
                Prefs.clearPrimaryPasscode(RegistrationActivityV2.this);
                hidepDialog();
                moveToNewPasscodeActivity();
            }
        });
    }

    /**
     * Passes the trimmed name under request code 2000, then finishes this screen right away.
     */
    private void moveToNewPasscodeActivity() {
        Intent intent = new Intent(RegistrationActivityV2.this, NewPasscodeActivity.class);
        intent.putExtra("phoneNumber", etPhoneNumber.getText().toString().trim());
        startActivityForResult(intent, 2000);
        finish();
    }

    public void checkGooglePlayService(){
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

        if(status != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(status, this, 1);
        }
    }

    /**
     * The same trimmed name is sent both as to_pin and as phoneNumber.
     */
    private void moveToPasscodeActivity() {
        Intent intent = new Intent(RegistrationActivityV2.this, PasscodeActivity.class);
        String fromPassCode = etPhoneNumber.getText().toString().trim();
        intent.putExtra("to_pin", fromPassCode);
        intent.putExtra("phoneNumber", fromPassCode);
        intent.putExtra("isNewUser", isNewUser);
        startActivityForResult(intent, 2000);
        finish();
    }

    private void showpDialog() {
        CommonProgressDialog.showDialog(this, "");
    }

    private void showpDialog(String message) {
        CommonProgressDialog.showDialog(this, message);
    }

    /**
     * Called on every callback path of getPasscode, so the progress dialog closes whatever the
     * outcome.
     */
    private void hidepDialog() {
        CommonProgressDialog.dismissDialog();
    }

    /**
     * Any touch that reaches the activity hides the keyboard. It uses the focused view's token
     * when there is one, otherwise the name field's. Returning true marks the event as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            if (getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            } else if (etPhoneNumber != null) {
                inputMethodManager.hideSoftInputFromWindow(etPhoneNumber.getWindowToken(), 0);
            }
        }
        return true;
    }

    /**
     * Renders the terms text from an HTML string resource and opens TermsAndPoliciesActivity with
     * the URL from the tnpurl resource.
     */
    public void termsAndPolicies(){
        CustomTextViewAvenir termsAndPolicies = (CustomTextViewAvenir)findViewById(R.id.btnTermsAndPolicies);
         termsAndPolicies.setText(getSpannedText(getString(R.string.terms_and_privacy)));

        termsAndPolicies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegistrationActivityV2.this, TermsAndPoliciesActivity.class);
                intent.putExtra("url",""+ getString(R.string.tnpurl));
                startActivity(intent);

            }
        });

    }

    /**
     * API 24 and later need the flag-taking fromHtml. Older versions only have the one-argument
     * form.
     */
    private Spanned getSpannedText(String value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(value, Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(value);
        }
    }

    /**
     * Dismissing here keeps the tooltip from outliving the visible screen. The null check covers a
     * stop before onCreate assigned it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(tooltipWindow!=null)
        tooltipWindow.dismissTooltip();
    }
}
