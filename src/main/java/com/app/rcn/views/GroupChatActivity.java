/*
 * Adds group behaviour to the inherited chat screen. onCreate sets up the inherited adapter and
 * title for a group, makes the title open the group's info screen, watches the message box for an
 * "@" mention, and registers a receiver that onDestroy must unregister. Incoming group messages,
 * and unread ones found at load, are reported read to the room on the WorkQueue. The member list
 * is parsed from the group record's JSON, and is used for mention suggestions and for the
 * membership flag given to the info screen.
 */
package com.app.rcn.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBGroupInfoNickName;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.WorkQueue;
import com.app.rcn.views.adapter.SuggestMemberAdapter;
import com.app.rcn.xmpp.SmackService;
import com.app.rcn.xmpp.xep22.SendGroupReadStatus;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The group chat screen: the chat screen for a MUC Light group ("active_chat_with" is the group
 * id). Messages go to the group's room; the messages read here are reported to the group, the
 * members' names can be mentioned with "@", and the title opens the group's info.
 */
public class GroupChatActivity extends ChatActivity implements SuggestMemberAdapter.OnItemClickListner {
    private static final String TAG = GroupChatActivity.class.getSimpleName();
    private static final int REQUEST_GROUP_INFO = 21;

    private RecyclerView mentions;

    /**
     * Only two actions are registered. A new message counts only when its BUNDLE_PHONE_NUMBER
     * extra equals this screen's group id. UPDATE_GROUPMESSAGE, the other action, refreshes the
     * message named by "message_id".
     */
    private final BroadcastReceiver groupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SmackService.GROUP_NEW_MESSAGE.equals(intent.getAction())) {
                if (!activeChatWith.equals(intent.getStringExtra(SmackService.BUNDLE_PHONE_NUMBER))) {
                    return;
                }
                // A missing id extra becomes -1; the null check skips ids that match no stored
                // message.
                DBMessage message = DBMessage.getMessageFromId(intent.getLongExtra(SmackService.BUNDLE_MESSAGE_ID, -1));
                if (message != null) {
                    adapter.add(message);
                    scrollToEnd();
                    sendReadStatus(message);
                }
            } else {
                refreshMessage(intent.getStringExtra("message_id"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited adapter is used here, so these calls must come after super.onCreate. The
        // member list is read once, at creation.
        adapter.setGroup(true);
        adapter.setGroupName(groupName());
        adapter.setGroupMembers(getGroupMemberNames());
        TextView title = findViewById(R.id.textView_name);
        title.setText(groupName());
        title.setOnClickListener(v -> openGroupInfo());

        mentions = findViewById(R.id.recyclerView_mentions);
        mentions.setLayoutManager(new LinearLayoutManager(this));
        editTextMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit; a null from mentionTyped hides the suggestion list.
                suggestMembers(mentionTyped(s.toString()));
            }
        });

        IntentFilter filter = new IntentFilter(SmackService.GROUP_NEW_MESSAGE);
        filter.addAction(SmackService.UPDATE_GROUPMESSAGE);
        // Paired with the unregisterReceiver in onDestroy, so the receiver lives exactly as long
        // as the screen.
        registerReceiver(groupReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(groupReceiver);
        super.onDestroy();
    }

    /** Shows the group's messages and tells the group which of the others' it has now read. */
    @Override
    protected void loadMessages() {
        // The unread list is read before super.loadMessages runs, so the reports cover what was
        // unread when loading began; a null result sends nothing.
        List<DBMessage> unread = DBMessage.findAllUnreadMessages(0, activeChatWith, true);
        super.loadMessages();
        if (unread != null) {
            for (DBMessage message : unread) {
                sendReadStatus(message);
            }
        }
    }

    @Override
    protected String chatJid() {
        // For example, group id "g1" gives "g1@" followed by MUC_CHAT_SERVER.
        return activeChatWith + "@" + ServiceConstants.MUC_CHAT_SERVER;
    }

    @Override
    protected boolean isGroupChat() {
        return true;
    }

    /** A group read receipt (type 6, SmackConnection.sendGroupChatDeliveryStatus) for another member's message. */
    private void sendReadStatus(final DBMessage message) {
        // Only other members' messages that carry an id are reported.
        if (message.isMyMsg() || TextUtils.isEmpty(message.getMessageId())) {
            return;
        }
        // The name is read on the calling thread; the send itself runs on the WorkQueue.
        final String name = groupName();
        WorkQueue.getInstance().execute(() -> new SendGroupReadStatus(message.getMessageId(), name, chatJid()).sendMessage());
    }

    private String groupName() {
        // Fallback order: a non-empty local nickname, then the group record's name, then the
        // "groupName" intent extra.
        DBGroupInfoNickName nickName = DBGroupInfoNickName.getGroupInfo(activeChatWith);
        if (nickName != null && !TextUtils.isEmpty(nickName.getGroupInfoNickName())) {
            return nickName.getGroupInfoNickName();
        }
        DBGroupInfo group = DBGroupInfo.getGroup(activeChatWith);
        return group != null ? group.getName() : getIntent().getStringExtra("groupName");
    }

    private void openGroupInfo() {
        DBGroupInfo group = DBGroupInfo.getGroup(activeChatWith);
        String me = PreferenceManager.getDefaultSharedPreferences(this).getString("ravn_jid", "");
        Intent info = new Intent(this, GroupInfoActivity.class);
        info.putExtra("active_chat_with", activeChatWith);
        info.putExtra("is_static_group", getIntent().getBooleanExtra("is_static_group", false));
        // True only when a group record exists and its parsed members contain the saved
        // "ravn_jid".
        info.putExtra("isMember", group != null && getGroupMemberNames().contains(me));
        startActivityForResult(info, REQUEST_GROUP_INFO);
    }

    /**
     * The info screen ends with RESULT_OK when this user left, deleted or removed from the group:
     * the chat closes too, and tells its caller. A new nickname comes back under "name".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_GROUP_INFO) {
            return;
        }
        // Any result other than RESULT_OK keeps the chat open, and only a non-null "name" extra
        // renames the title.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (data != null && data.getStringExtra("name") != null) {
            ((TextView) findViewById(R.id.textView_name)).setText(data.getStringExtra("name"));
        }
    }

    /** A mention opens the member's profile. */
    @Override
    public void showUserInfo(String userId) {
        startActivity(new Intent(this, ContactProfileActivity.class).putExtra("number", userId));
    }

    /** The user names of the members of this screen's group, for mentions. */
    public List<String> getGroupMemberNames() {
        // Never returns null: a missing group or member field gives an empty list, and malformed
        // JSON keeps the names parsed before the error.
        List<String> names = new ArrayList<>();
        DBGroupInfo group = DBGroupInfo.getGroup(activeChatWith);
        if (group == null || group.getGroupMembers() == null) {
            return names;
        }
        try {
            JSONArray members = new JSONArray(group.getGroupMembers());
            for (int i = 0; i < members.length(); i++) {
                // Each entry is passed through Utils.getPlainJid before it is added.
                names.add(Utils.getPlainJid(members.getString(i)));
            }
        } catch (JSONException e) {
            Log.e(TAG, "group members of " + group.getGroupId(), e);
        }
        return names;
    }

    /** What follows the "@" being typed at the end of the text, or null when no mention is being typed. */
    private static String mentionTyped(String text) {
        // With "hi @jo", at is 3 and text[2] is a space, so the result is "jo". With "mail@x", the
        // '@' follows 'l', so the result is null. An '@' at the very start also counts.
        int at = text.lastIndexOf('@');
        if (at < 0 || (at > 0 && !Character.isWhitespace(text.charAt(at - 1)))) {
            return null;
        }
        String typed = text.substring(at + 1);
        // Once a space follows the '@', the mention is finished, so the result is null. A bare "@"
        // gives "", and every name starts with "".
        return typed.contains(" ") ? null : typed.toLowerCase();
    }

    /** Lists the other members known here whose name starts with what was typed; none hides the list. */
    private void suggestMembers(String typed) {
        List<DBRavnUser> matching = new ArrayList<>();
        if (typed != null) {
            String me = PreferenceManager.getDefaultSharedPreferences(this).getString("ravn_jid", "");
            // Each call reads the group and every member's user record again.
            for (String member : getGroupMemberNames()) {
                DBRavnUser user = DBRavnUser.ravnUserOfUserName(member);
                // Members without a local user record, and this user, are skipped. The match is a
                // case-insensitive prefix, since typed is already lowercase.
                if (user != null && !member.equals(me) && user.getName().toLowerCase().startsWith(typed)) {
                    matching.add(user);
                }
            }
        }
        DBGroupInfo group = DBGroupInfo.getGroup(activeChatWith);
        // A new adapter is built on each keystroke, and it gets the group admin, which is null
        // when there is no group record.
        mentions.setAdapter(new SuggestMemberAdapter(this, matching, group == null ? null : group.getGroupAdmin(), this));
        mentions.setVisibility(matching.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The picked member's name takes the place of the "@" being typed. */
    @Override
    public void onItemClicked(DBRavnUser user) {
        String text = editTextMessage.getText().toString();
        // Everything from the last '@' on is replaced. For example, "hi @jo" with John picked
        // gives "hi @john ". The trailing space makes the next afterTextChanged find no mention,
        // so the list stays hidden.
        editTextMessage.setText(text.substring(0, text.lastIndexOf('@')) + "@" + user.getName().toLowerCase() + " ");
        // Puts the cursor after the inserted name.
        editTextMessage.setSelection(editTextMessage.getText().length());
        mentions.setVisibility(View.GONE);
    }
}
