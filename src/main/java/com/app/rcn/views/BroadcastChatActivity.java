package com.app.rcn.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.database.DBBroadcast;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBMessage;
import com.app.rcn.io.BroadcastFileUploadService;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.Constants.Constants.MessageDeliveryStatus;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;
import com.app.rcn.xmpp.SmackService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen of a broadcast list ("broadcastId", "members", "broadcastName"). What is sent
 * goes to each member as a message of its own, stored in that member's chat and tied to the list
 * by BROADCAST_ID; the list's screen shows each broadcast message once.
 */
public class BroadcastChatActivity extends ChatActivity {
    private static final String TAG = BroadcastChatActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list's id stands where a chat has its other side.
        getIntent().putExtra("active_chat_with", getIntent().getStringExtra("broadcastId"));
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.textView_name)).setText(title());
        registerReceiver(uploaded, new IntentFilter(SmackService.FILE_UPLOADED));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(uploaded);
        super.onDestroy();
    }

    /** The list's name, else its members. */
    private String title() {
        String name = getIntent().getStringExtra("broadcastName");
        DBBroadcast broadcast = broadcast();
        if (TextUtils.isEmpty(name) && broadcast != null) {
            name = broadcast.getName();
        }
        return TextUtils.isEmpty(name) ? getIntent().getStringExtra("members") : name;
    }

    private DBBroadcast broadcast() {
        List<DBBroadcast> broadcasts = DBBroadcast.getBroadcastInfo(activeChatWith);
        return broadcasts == null || broadcasts.isEmpty() ? null : broadcasts.get(0);
    }

    /** The user names of the list's members. */
    protected List<String> members() {
        List<String> members = new ArrayList<>();
        DBBroadcast broadcast = broadcast();
        if (broadcast == null) {
            return members;
        }
        try {
            JSONArray stored = new JSONArray(broadcast.getMembers());
            for (int i = 0; i < stored.length(); i++) {
                members.add(stored.getString(i));
            }
        } catch (JSONException e) {
            Log.e(TAG, "members of " + activeChatWith, e);
        }
        return members;
    }

    @Override
    protected void loadMessages() {
        adapter.moreData(DBMessage.findBroadcastMessages(0, activeChatWith, true), false, 0);
        scrollToEnd();
    }

    /** One message a member, each with the broadcast extension, all under one broadcast message id. */
    @Override
    protected void sendTextMessage(String text) {
        String body = Base64Utils.encodeMessage(text);
        long time = System.currentTimeMillis();
        boolean online = Utils.isChatServerConnected() && Utils.isNetworkAvailable(this);
        SmackConnection connection = SmackConnection.getInstance(this);
        DBMessage shown = null;
        for (String member : members()) {
            DBMessage message = forMember(ownMessage(body, null), member, time);
            message.setSent(online ? MessageDeliveryStatus.Sending : MessageDeliveryStatus.NotSent);
            message.save();
            if (online) {
                connection.sendMessage(message.getId(), body, Utils.getBareJid(member), message.getMessageId(),
                        false, true, null, null, null, null, false, null);
            }
            if (shown == null) {
                shown = message;
            }
        }
        if (shown != null) {
            adapter.add(shown);
            scrollToEnd();
        }
    }

    /** The message as the member's own, tied to the list's message of that time. */
    private DBMessage forMember(DBMessage message, String member, long time) {
        message.setNumber(member);
        message.setMessageId(Utils.getBareJid(member) + "_" + time);
        message.setBroadcastId(activeChatWith);
        message.setBroadcastMessageId(activeChatWith + "_" + time);
        return message;
    }

    /**
     * The file goes to S3 once, through BroadcastFileUploadService; the shown message becomes the
     * first member's and each other member gets a copy, all sent once the file is up.
     */
    @Override
    protected void upload(DBMessage message, DBFile dbFile, File file) {
        long time = message.getDate().getTime();
        List<String> members = members();
        for (int i = 0; i < members.size(); i++) {
            DBMessage own = i == 0 ? message : ownMessage(message.getMsg(), message.getMimeType());
            own.setFileId(dbFile.getId());
            own.setSent(MessageDeliveryStatus.Uploading);
            forMember(own, members.get(i), time).save();
        }
        startService(new Intent(this, BroadcastFileUploadService.class)
                .putExtra("fildto", (Serializable) dbFile)
                .putExtra("fildtoId", dbFile.getId())
                .putExtra("dfile", file));
    }

    /** BroadcastFileUploadService's answer: the file is on S3, and each member's message of it goes out. */
    private final BroadcastReceiver uploaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getBooleanExtra("isBroadcast", false) || !"success".equals(intent.getStringExtra("status"))) {
                return;
            }
            String url = intent.getStringExtra("url");
            String token = intent.getStringExtra("token");
            DBFile file = DBFile.findById(DBFile.class, intent.getLongExtra("fildtoId", -1));
            file.setToken(token);
            file.setStatus(1);
            file.save();
            JSONObject body = new JSONObject();
            try {
                body.put("token", token);
                body.put("message", url);
            } catch (JSONException e) {
                Log.e(TAG, "body of " + url, e);
            }
            SmackConnection connection = SmackConnection.getInstance(context);
            for (DBMessage message : DBMessage.find(DBMessage.class, "FILE_ID = ?", String.valueOf(file.getId()))) {
                message.setMsg(url);
                message.setSent(MessageDeliveryStatus.Uploaded);
                message.save();
                connection.sendMessage(message.getId(), "", "!!!ENCRYPTED FILE, UPDATE APP TO SEE!!!" + body,
                        Utils.getBareJid(message.getNumber()), message.getMessageId(), false, true,
                        file.getMimeType(), token, url, file.getFileSize(), false, "");
            }
        }
    };

    /** Nobody reads along in a list: no typing is sent. */
    @Override
    public void onIsTypingModified(EditText et, boolean isTyping) {
    }
}
