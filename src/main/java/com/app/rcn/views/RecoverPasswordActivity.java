/*
 * Recovers the primary passcode through the security question. On creation the submit button is
 * hidden while the API is asked, with the stored ravn_jid, for the question, the Base64 answer and
 * the passcode. A non-empty decoded answer reveals the button. Submitting compares the trimmed
 * typed answer with the decoded one: a match shows the passcode in a dialog whose OK hides the
 * keyboard and finishes, and a mismatch counts toward locking the app. A failed request closes the
 * screen.
 */
package com.app.rcn.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.database.DBMessage;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;

import java.util.Date;

import org.json.JSONObject;

public class RecoverPasswordActivity extends AppCompatActivity {

    @BindView(R.id.tv_question)
    TextView questions;
    @BindView(R.id.ed_answer)
    EditText answerGiven;
    @BindView(R.id.btn_submit)
    Button btn_submitl;
    private String answer;
    private String question;
    private String pinCode;
    private int wrongAnswerCount;

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public String getQuestion() {
        return question;
    }

    /**
     * Setting the question also writes it to the text view, so the ButterKnife binding must
     * already be done, as it is in onCreate.
     */
    public void setQuestion(String question) {
        this.question = question;
        questions.setText(getQuestion());
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_passcode);
        ButterKnife.bind(this);
        // The button stays hidden until an answer arrives, so nothing can be submitted before
        // getAnswer is set.
        btn_submitl.setVisibility(View.GONE);
        getPasscode();
    }

    public void getPasscode(){
        showPd();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String jid=sharedPreferences.getString("ravn_jid", null);
        APIHandler.shared().recoverQuestion(this, "en", jid, new APIListener() {
            @Override
            public void success(Object response) {
                hidePd();
                // The success response is cast to JSONObject. optString returns an empty string
                // for a missing key, so the question and passcode can be empty but never null.
                JSONObject jsonObject= (JSONObject) response;
                setQuestion(jsonObject.optString("question"));
                try {
                    // The decoded bytes become a String in the platform charset. An exception here
                    // is reported and skips the button logic, which leaves the button hidden.
                    setAnswer(new String(Base64Utils.decodeString(jsonObject.optString("answer"))));

                    if (getAnswer()==null) finish();
                    // An empty decoded answer closes the screen. finish does not return from this
                    // method, so the lines below still run.
                    if(getAnswer().equals("")) finish();
                    else btn_submitl.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Utils.reportException(e);
                }

                // The passcode is stored even when the answer was empty. An empty question shows
                // the server's msg text as a toast.
                setPinCode(jsonObject.optString("primary_passcode"));
                if(getQuestion().equals(""))
                    Utils.callToast(RecoverPasswordActivity.this,jsonObject.optString("msg"));

            }

            @Override
            public void failure(Object response) {
                hidePd();
                finish();
            }
        });
    }

    @OnClick(R.id.btn_submit)
    public void onSubmitClick() {

        if (validateAnswer()) {
            // The typed text is trimmed but the stored answer is not, and the comparison is
            // case-sensitive: for example, 'Rex ' matches 'Rex', but 'rex' does not.
            if (getAnswer().equals(answerGiven.getText().toString().trim())) {

                AlertDialog builder = new AlertDialog.Builder(RecoverPasswordActivity.this).create();
                builder.setTitle(AppController.getInstance().getAppName());
                // The message is the localized prefix followed directly by the passcode.
                builder.setMessage(getString(R.string.your_passcode_is)+getPinCode());
                builder.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.ok),new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(answerGiven.getWindowToken(), 0);
                        finish();
                    }
                });

                builder.show();



            } else {
                // The count is a plain instance field, so it starts again at zero when the
                // activity is recreated.
                wrongAnswerCount++;
                // the app is locked after the third wrong answer
                if (wrongAnswerCount==3) {
                    // Only the third miss writes the lock preference and calls lockApp; a fourth
                    // or later miss just shows the toast.
                    Prefs.writePreferenceValue(this, "lock", true);
                    Utils.lockApp(this);
                }
                Utils.callToast(this,getString(R.string.wrong_answer));
            }
        }
    }

    public void showPd() {
        CommonProgressDialog.showDialog(this, "");
    }

    public void hidePd() {
        CommonProgressDialog.dismissDialog();
    }



    /**
     * Stores the text as given, without Base64 encoding. It is sent to admin only when both the
     * chat server and the network are up; otherwise it is saved as NotSent.
     */
    public void sendMessage(String msg) {

        String p2pJid = "admin@203.0.113.10";
        String grpDay = "admin";
        String messageId = grpDay + "_" + System.currentTimeMillis();
        DBMessage chatDetails = new DBMessage();
        chatDetails.setMsg(msg);
        chatDetails.setDate(new Date());
        chatDetails.setSeen(false);
        chatDetails.setDelivered(false);
        chatDetails.setMyMsg(true);
        chatDetails.setMessageId(messageId);
        chatDetails.setNumber("admin");
        if (Utils.isChatServerConnected() && Utils.isNetworkAvailable(this)) {
            chatDetails.setSent(Constants.MessageDeliveryStatus.Sending);
            chatDetails.save();
            SmackConnection.getInstance(this).sendMessage(chatDetails.getId(),msg, p2pJid, messageId,false);
        } else {
            chatDetails.setSent(Constants.MessageDeliveryStatus.NotSent);
            chatDetails.save();
        }
    }


    /**
     * Blank or whitespace-only input sets an error on the field and stops the answer comparison.
     */
    private boolean validateAnswer() {
        if (answerGiven.getText().toString().trim().isEmpty()) {
            answerGiven.setError(getString(R.string.empty_answer));
            return false;
        }
        return true;
    }
}
