/*
 * Screen where the user types a phone number to add as a contact. onCreate applies the preferred
 * language before inflating the layout and binding views, so the bound strings follow that
 * language. The add button normalises and validates the number and refuses the user's own id.
 * Otherwise it starts a background task that records a manual-add tracking event, calls
 * isFriendRegistered, closes the screen and shows a confirmation toast. Touches that reach the
 * activity hide the soft keyboard.
 */
package com.app.rcn.views;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Utils;

import java.util.HashMap;

public class AddNewRavnContactActivity extends ContactActivity {

    @BindView(R.id.PhoneNumber)
    EditText etPhoneNumber;

    String name, phoneNumber;

    /**
     * The first check uses the normalised phoneNumber, not the raw field text. With name empty, an
     * input of "+" becomes "" and is rejected here even though the field is not empty.
     */
    private boolean validate() {
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(phoneNumber)) {
            etPhoneNumber.setError(getString(R.string.message_required));
            return false;
        } else if (TextUtils.isEmpty(etPhoneNumber.getText())) {
            etPhoneNumber.setError(getString(R.string.message_required));
            etPhoneNumber.requestFocus();
            return false;
        }
        return true;
    }

    protected void trackAddContact(){
        HashMap<String,String> map = new HashMap<String, String>();
        map.put("MANUAL","YES");
        trackEvent("ADD_CONTACT_EVENT",map);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.loadPrefereedLanguage(this);
        setContentView(R.layout.activity_add_new_ravn_contact);
        ButterKnife.bind(this);

    }

    /**
     * Always returns true, so every touch the activity receives is treated as consumed whether or
     * not a keyboard was shown.
     */
    public boolean onTouchEvent(MotionEvent event){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(),0);
        }
        return true;
    }


    @OnClick(R.id.txtChatsTab)
    void onChatsTabClicked() {
        this.finish();
    }

    /**
     * Sends a contact request for the entered phone number, unless it is the user's own number.
     */
    @OnClick(R.id.btnAdd)
    void onAddBtnClicked() {

        // The '+' is swapped for a space and then trimmed. "+15551234" becomes "15551234", but a
        // '+' inside the text leaves a space that trim() does not remove.
        this.phoneNumber = etPhoneNumber.getText().toString().replace('+',' ').trim();
        if (validate()) {
            DBRavnUser dbRavnUser = new DBRavnUser(this.phoneNumber, 0, Constants.UserStatus.Offline);
            // The comparison is exact, so the user's own number written with different spacing or
            // a leading zero passes this check.
            if(!dbRavnUser.getPhoneNumber().equals(AppController.getInstance().getMyUserId())) {
                AddContactTask addContactAction = new AddContactTask();
                addContactAction.execute();


                isFriendRegistered(dbRavnUser);
                this.finish();

                Toast.makeText(this, R.string.sent_request_status, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.cannot_add_own_number), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs trackAddContact() off the UI thread and always returns 0, which onPostExecute ignores.
     */
    class AddContactTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... args) {
            trackAddContact();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer userAdded) {

        }

    }
}
