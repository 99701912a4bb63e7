/*
 * Lets the user pick a security question from a spinner and submit an answer. Questions come from
 * the local DBQuestions table; when it is empty on creation, they are fetched from the API, saved
 * one row per string, and the spinner is refilled. Submitting sends the chosen question and answer
 * to the API with the stored ravn_jid. On success it records the question as an admin message,
 * stores the answer on the question row, sends the answer as a chat message and finishes.
 */
package com.app.rcn.views;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBQuestions;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;

import java.util.Date;
import java.util.List;

public class QuestionActivity extends AppCompatActivity {

    @BindView(R.id.sp_questions)
    Spinner questions;
    @BindView(R.id.ed_answer)
    EditText answer;
    @BindView(R.id.btn_submit)
    Button submit;
    private List<DBQuestions> dbQuestionses;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        ButterKnife.bind(this);
        showQuestions();
        // showQuestions must run first because it assigns dbQuestionses; calling isEmpty before it
        // would hit a null list.
        if (dbQuestionses.isEmpty()) {
            // Nothing else fills DB_QUESTIONS, so the questions are fetched here on first use.
            APIHandler.shared().getSecurityQuestions(this, new APIListener() {
                @Override
                public void success(Object response) {
                    // The response is treated as a list of strings, and each element becomes one
                    // saved DBQuestions row, so a list of 5 strings adds 5 rows before
                    // showQuestions reloads them all.
                    for (Object text : (List<?>) response) {
                        DBQuestions dbQuestion = new DBQuestions();
                        dbQuestion.setQuestion((String) text);
                        dbQuestion.save();
                    }
                    showQuestions();
                }

                // A failed fetch leaves the spinner empty, and nothing here retries it.
                @Override
                public void failure(Object response) {
                }
            });
        }
    }

    /**
     * Reloads every stored question, marks each one asked and saves it, then fills the spinner
     * with the texts in list order, so spinner position i maps to dbQuestionses index i.
     */
    private void showQuestions() {
        dbQuestionses=DBQuestions.listAll();
        String[] list = new String[dbQuestionses.size()];
        for (int i=0;i<dbQuestionses.size();i++){
            dbQuestionses.get(i).setAsked(true);
            list[i]=dbQuestionses.get(i).getQuestion();
            dbQuestionses.get(i).save();
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        questions.setAdapter(arrayAdapter);
    }


    @OnClick(R.id.btn_submit)
    public void onSubmitClick() {
        // With an empty spinner getSelectedItemPosition returns -1, so the position check blocks
        // submission when no question is loaded.
        if (validateAnswer() && questions.getSelectedItemPosition() >= 0) {

            showPd();
            // The row is looked up again by its question text and the first match is taken, so
            // with duplicate texts that first row receives the answer.
            final DBQuestions dbQuestion= DBQuestions.findQuestions(dbQuestionses.get(questions.getSelectedItemPosition()).getQuestion()).get(0);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // jid is null when no ravn_jid has been stored, and it is passed to the API as is.
            String jid = sharedPreferences.getString("ravn_jid", null);
            APIHandler.shared().updateSecurityQuestion(this, "en", jid, dbQuestion.getQuestion(), answer.getText().toString(), new APIListener() {
                @Override
                public void success(Object response) {
                    // The question text is saved Base64-encoded as an already sent message under
                    // number admin, before the answer goes out through sendMessage.
                    DBMessage dbMessage=new DBMessage();
                    dbMessage.setNumber("admin");
                    dbMessage.setDate(new Date());
                    dbMessage.setMsg(Base64Utils.encodeMessage(dbQuestion.getQuestion()));
                    dbMessage.setSent(Constants.MessageDeliveryStatus.Sent);
                    dbMessage.setNumber("admin");
                    dbMessage.save();

                    dbQuestion.setAnswer(answer.getText().toString());
                    dbQuestion.setAsked(true);
                    dbQuestion.save();
                    sendMessage(answer.getText().toString());
                    hidePd();
                    // Every loaded question is marked asked and saved again after success, the
                    // same marking that showQuestions already applied.
                    for (int i=0;i<dbQuestionses.size();i++){
                        dbQuestionses.get(i).setAsked(true);
                        dbQuestionses.get(i).save();
                    }
                    finish();
                }

                @Override
                public void failure(Object response) {
                    // On failure only the progress dialog closes; the activity stays open so the
                    // user can submit again.
                    hidePd();

                }
            });

        }
    }

    public void showPd() {
        CommonProgressDialog.showDialog(this, "");
    }

    public void hidePd() {
        CommonProgressDialog.dismissDialog();
    }


    /**
     * Builds an outgoing admin message whose id is admin_ followed by the current time in
     * milliseconds. Only when both the chat server and the network are up is it saved as Sending
     * and handed to the XMPP connection with its database id. Otherwise it is saved as NotSent and
     * not sent here.
     */
    public void sendMessage(String msg) {
        String encoded = Base64Utils.encodeMessage(msg);
        String p2pJid = "admin@203.0.113.10";
        String grpDay = "admin";
        String messageId = grpDay + "_" + System.currentTimeMillis();
        DBMessage chatDetails = new DBMessage();
        chatDetails.setMsg(encoded);
        chatDetails.setDate(new Date());
        chatDetails.setSeen(false);
        chatDetails.setDelivered(false);
        chatDetails.setMyMsg(true);
        chatDetails.setMessageId(messageId);
        chatDetails.setNumber("admin");
        if (Utils.isChatServerConnected() && Utils.isNetworkAvailable(this)) {
            chatDetails.setSent(Constants.MessageDeliveryStatus.Sending);
            chatDetails.save();
            SmackConnection.getInstance(this).sendMessage(chatDetails.getId(), encoded, p2pJid, messageId, false);
        } else {
            chatDetails.setSent(Constants.MessageDeliveryStatus.NotSent);
            chatDetails.save();
        }
    }


    /**
     * Rejects a blank or whitespace-only answer by setting an error on the field; the text that is
     * submitted is not trimmed.
     */
    private boolean validateAnswer() {
        if (answer.getText().toString().trim().isEmpty()) {
            answer.setError(getString(R.string.empty_answer));
            return false;
        }
        return true;
    }
}
