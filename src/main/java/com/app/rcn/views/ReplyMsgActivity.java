/*
 * Shows a full-screen form for replying to a story message. It reads the active user, file id,
 * message id and URL from the launch extras. On send, the typed text is joined to the URL,
 * Base64-encoded and stored as an outgoing DBMessage. When the chat server and network are both
 * up, the message is sent through SmackConnection and the screen finishes with RESULT_OK.
 * Otherwise it is saved as not sent and the screen stays open.
 */
package com.app.rcn.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;

import java.util.Date;

public class ReplyMsgActivity extends Activity {
    EditText editTextMessageReply ;
    /**
     * All three stay null or 0 when the matching extra is absent.
     */
    private String msgId, url;
    private long fileId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_msg);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(getIntent().getExtras() != null ) {
            if(getIntent().getExtras().containsKey("user")) {
                // Sets the app-wide active user, which sendMessage later reads to build the
                // recipient address.
                AppController.getInstance().setActiveUser(getIntent().getExtras().getString("user"));
            }
            if(getIntent().getExtras().containsKey("fileId")) {
                fileId = getIntent().getExtras().getLong("fileId");
            }
            if(getIntent().getExtras().containsKey("msgId")) {
                msgId = getIntent().getExtras().getString("msgId");
            }
            if(getIntent().getExtras().containsKey("url")) {
                url = getIntent().getExtras().getString("url");
            }
        }
         editTextMessageReply = (EditText)findViewById(R.id.edittext_message_reply);
        editTextMessageReply.setFocusable(true);
        ImageButton sendMsgButton = (ImageButton)findViewById(R.id.sendMessageButtonStory);
        sendMsgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input does nothing, so no blank reply is stored or sent.
                if(editTextMessageReply.getText().toString().length()>0) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editTextMessageReply.getWindowToken(), 0);
                    // The reply and URL are joined with "@@@@@", so "hi" with URL "u" becomes
                    // "hi@@@@@u" before encoding.
                    sendMessage(editTextMessageReply.getText().toString()+"@@@@@"+url);
                }
            }
        });



    }

    @Override
    public void onBackPressed() {
        // Back returns RESULT_OK with an empty intent, the same result a sent reply gives.
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
        overridePendingTransition(R.anim.slide_out_up, R.anim.slide_in_up);
    }

    public void sendMessage(String msgBody) {

        String server = "203.0.113.10";
        String counterName = AppController.getInstance().getActiveUser();
        // The recipient address is the active user name, then "@", then the fixed server host.
        String number = counterName+"@"+server;


        DBRavnUser userByMessage = DBRavnUser.ravnUserOfUserName(AppController.getInstance().getActiveUser());

        if(userByMessage==null){
            userByMessage = null;
        }
        msgBody = Base64Utils.encodeMessage(msgBody);
        // The id combines the recipient address and the current time in milliseconds, e.g.
        // "user@host_12345".
        String messageID = number+"_"+  System.currentTimeMillis();

        DBMessage dbmessage = new DBMessage();
        dbmessage.setMsg(msgBody);

        dbmessage.setDate(new Date());
        dbmessage.setSeen(true);
        dbmessage.setDelivered(false);
        dbmessage.setMyMsg(true);
        dbmessage.setMessageId(messageID);
        dbmessage.setMimeType("story_mime");
        // The phone number is stored only when a local user record exists for the active user.
        if(userByMessage!=null) {
            dbmessage.setNumber(userByMessage.getPhoneNumber());
        }
        dbmessage.setFileId(fileId);
        // The message is saved before sending because sendStoryReply takes its database id. msgId
        // links the reply to the original story message.
        if ((Utils.isChatServerConnected()) && (Utils.isNetworkAvailable(this))) {
            dbmessage.setSent(Constants.MessageDeliveryStatus.Sending);
            dbmessage.save();
            new BaseActivity().trackEvent("MESSAGE_SENT_EVENT");
            SmackConnection.getInstance(this).sendStoryReply(dbmessage.getId(),msgBody,
                    number,messageID,false, msgId);
            Toast.makeText(getApplicationContext(), R.string.reply_sent, Toast.LENGTH_SHORT).show();
            editTextMessageReply.setText("");
            Intent resultIntent = new Intent();
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
            overridePendingTransition(R.anim.slide_out_up, R.anim.slide_in_up);
        }
        else
        {
            // With no connection, the reply is kept locally as NotSent, the text field is cleared,
            // and the screen stays open without a toast.
            editTextMessageReply.setText("");
            dbmessage.setSent(Constants.MessageDeliveryStatus.NotSent);
            dbmessage.save();
        }
    }
}
