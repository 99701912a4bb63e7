package com.app.rcn.views;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.database.DBBroadcast;
import com.app.rcn.database.DBMessage;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.Constants.Constants.MessageDeliveryStatus;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;

import org.json.JSONArray;
import org.json.JSONException;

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
            DBMessage message = ownMessage(body, null);
            message.setNumber(member);
            message.setMessageId(Utils.getBareJid(member) + "_" + time);
            message.setBroadcastId(activeChatWith);
            message.setBroadcastMessageId(activeChatWith + "_" + time);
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

    /** Nobody reads along in a list: no typing is sent. */
    @Override
    public void onIsTypingModified(EditText et, boolean isTyping) {
    }
}
