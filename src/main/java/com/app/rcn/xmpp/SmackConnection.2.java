package com.app.rcn.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBGroupStatus;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.encryption.AESEncrypt;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.RavnHandler;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.WorkQueue;
import com.app.rcn.xmpp.extensions.AESExtension;
import com.app.rcn.xmpp.extensions.QuoteExtension;
import com.app.rcn.xmpp.muc.SubscribeListener;
import com.app.rcn.xmpp.xep22.BroadcastExention;
import com.app.rcn.xmpp.xep22.RequestExention;

import java.io.File;
import java.util.List;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.sm.StreamManagementException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Bridges the Smack connection to the local database and to in-app broadcasts. Control messages
 * (group joined/left, name and image updates, group read receipts) are told apart from chat by
 * their stanza id prefix.
 */
public class SmackConnection implements ConnectionListener, RosterListener, MessageEventNotificationListener, SubscribeListener, org.jivesoftware.smack.roster.SubscribeListener {


    String TAG=getClass().getName();
    /**
     * This is shared by all instances. disconnect() sets it to null, and most send methods use it
     * without a null check.
     */
    public static XMPPTCPConnection xmppTcpConnection;
    private Context context;

    public static boolean connected = false;
    public static boolean connecting = false;



    private ReconnectionManager reconnectionManager;

    // Stanza id prefixes that mark control messages
    private String GROUP_CHAT_READ_PREFIX = "GR";
    /**
     * The prefix checks use startsWith, so no prefix may be the start of another one, or the
     * checks would overlap.
     */
    private String GROUP_JOINED_PREFIX = "GJ";
    private String GROUP_LEFT_PREFIX = "HJ";
    private String NAME_UPDATE_PREFIX = "NU";
    private String IMAGE_UPDATE_PREFIX = "IU";

    private StanzaListener ackStanzaListener;
    private BroadcastReceiver broadcastReceiver;

    public static enum ConnectionState {
        CONNECTED, CONNECTING, RECONNECTING, DISCONNECTED, AUTHENTICATED
    }



    void disconnect() {

        // In-process messages are marked not sent before the connection goes away, so none stay
        // stuck as sending.
        setAllInProcessMessagesToNotSent();

        if (xmppTcpConnection != null) {
            // goOffline runs while the connection is still open, before disconnect().
            RavnHandler.shared().goOffline(context);
            xmppTcpConnection.disconnect();
            SmackService.sConnectionState = ConnectionState.DISCONNECTED;
            connected = false;
            connecting = false;
        }
        saveLog("DISCONNECT");
        xmppTcpConnection = null;
        try {
            if (broadcastReceiver != null) {
                context.unregisterReceiver(broadcastReceiver);
            }

            if (reconnectionManager != null) {
                // Automatic reconnection is turned off so the manager does not reopen a connection
                // that was closed on purpose.
                reconnectionManager.disableAutomaticReconnection();
            }
        } catch (Exception ignore) {
        } finally {
            // The receiver is cleared even if unregistering threw, so a second disconnect does not
            // unregister it again.
            broadcastReceiver = null;
        }

    }

    /**
     * Sends a groupchat message with id "GJ"+joinId and body {"groupId": ...}. Nothing is sent for
     * an empty group id. A bare id gets the MUC light domain appended. If JID creation fails, the
     * recipient stays null.
     */
    private void sendGroupJoinedMessage(String groupId, String joinId) {
        Message message = new Message();
        Jid to = null;
        if (!TextUtils.isEmpty(groupId)) {

            try {
                to = JidCreate.from(groupId.contains("@") ? groupId : groupId + "@muclight.203.0.113.10");
            } catch (XmppStringprepException e) {
                Utils.reportException(e);
            }
            message.setTo(to);
            message.setType(Message.Type.groupchat);
            message.setStanzaId(GROUP_JOINED_PREFIX + joinId);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.accumulate("groupId", groupId);
                message.setBody(jsonObject.toString());
            } catch (JSONException e) {
                Utils.reportException(e);
            }
            try {
                xmppTcpConnection.sendStanza(message);
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                Utils.reportException(e);
            }
        }
    }

    /**
     * Sends one chat message with {"name","phoneNumber"} to every friend returned by
     * getAllFriends(false). Nothing is sent when ravn_jid is empty or there are no friends.
     */
    public void sendNameUpdateMessage(String name, String id) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Jid from = null;
        String mJid = sharedPreferences.getString("ravn_jid", null);
        StringBuilder sb = new StringBuilder();
        try {
            from = JidCreate.from(!mJid.contains("@") ? sb.append(mJid).append("@203.0.113.10").toString() : mJid);
        } catch (XmppStringprepException e) {
            Utils.reportException(e);
        }

        if (!TextUtils.isEmpty(mJid)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.accumulate("name", name);
                jsonObject.accumulate("phoneNumber", mJid);
            } catch (JSONException e) {
                Utils.reportException(e);
            }
            List<DBRavnUser> dbRavnUsers = DBRavnUser.getAllFriends(false);
            if (dbRavnUsers != null && dbRavnUsers.size() > 0) {
                for (DBRavnUser dbRavnUser : dbRavnUsers) {
                    Message message = new Message();
                    message.setFrom(from);
                    String phoneNumber = dbRavnUser.getPhoneNumber();
                    message.setType(Message.Type.chat);
                    id = NAME_UPDATE_PREFIX + id;
                    message.setStanzaId(id);
                    message.setBody(jsonObject.toString());
                    Jid to = null;
                    try {
                        if (!phoneNumber.contains("@")) {
                            sb = new StringBuilder();
                            phoneNumber = sb.append(phoneNumber).append("@203.0.113.10").toString();
                        }
                        to = JidCreate.from(phoneNumber);
                        message.setTo(to);
                    } catch (XmppStringprepException e) {
                        Utils.reportException(e);
                    }

                    try {
                        xmppTcpConnection.sendStanza(message);
                    } catch (SmackException.NotConnectedException | InterruptedException e) {
                        Utils.reportException(e);
                    }
                }
            }
        }

    }

    /**
     * For a group, one groupchat message goes to the group JID. Otherwise one chat message goes to
     * each friend. Both use the id "IU"+id.
     */
    public void sendImageUpdateMessage(String thumbPath, String encImagePath, String id, boolean isGroup, String groupId) {
        Message message = new Message();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Jid from = null;
        StringBuilder sb = new StringBuilder();
        String mJid = sharedPreferences.getString("ravn_jid", null);
        try {
            from = JidCreate.from(!mJid.contains("@") ? sb.append(mJid).append("@203.0.113.10").toString() : mJid);
        } catch (XmppStringprepException e) {
            Utils.reportException(e);
        }
        message.setFrom(from);
        if (!TextUtils.isEmpty(mJid)) {
            message.setType(isGroup ? Message.Type.groupchat : Message.Type.chat);
            id = IMAGE_UPDATE_PREFIX + id;
            message.setStanzaId(id);

            String phoneNumber;
            if (isGroup) {
                if (!groupId.contains("@")) {
                    sb = new StringBuilder();
                    groupId = sb.append(groupId).append("@muclight.203.0.113.10").toString();
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.accumulate("thumbPath", thumbPath);
                    jsonObject.accumulate("encPath", encImagePath);
                    // The sender field holds the file name of thumbPath with everything from
                    // ".enc" cut off, e.g. "/files/555.enc" gives "555". split takes a regex, so
                    // the dot matches any character.
                    jsonObject.accumulate("phoneNumber", new File(thumbPath.split(".enc")[0]).getName());
                    jsonObject.accumulate("isGroup", true);
                    message.setBody(jsonObject.toString());
                } catch (JSONException e) {
                    Utils.reportException(e);
                }

                Jid to = null;
                try {
                    to = JidCreate.from(groupId);
                    message.setTo(to);
                } catch (XmppStringprepException e) {
                    Utils.reportException(e);
                }

                try {
                    xmppTcpConnection.sendStanza(message);
                } catch (SmackException.NotConnectedException | InterruptedException e) {
                    Utils.reportException(e);
                }

            } else {

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.accumulate("thumbPath", thumbPath);
                    jsonObject.accumulate("encPath", encImagePath);
                    jsonObject.accumulate("phoneNumber", mJid);
                    jsonObject.accumulate("isGroup", false);
                } catch (JSONException e) {
                    Utils.reportException(e);
                }

                List<DBRavnUser> dbRavnUsers = DBRavnUser.getAllFriends(false);
                if (dbRavnUsers != null && dbRavnUsers.size() > 0) {
                    for (DBRavnUser dbRavnUser : dbRavnUsers) {
                        message = new Message();
                        message.setType(Message.Type.chat);
                        // Every friend gets a separate message, but all of them share the same
                        // "IU"-prefixed stanza id.
                        message.setStanzaId(id);
                        phoneNumber = dbRavnUser.getPhoneNumber();

                        try {
                            message.setFrom(from);
                            message.setBody(jsonObject.toString());
                            if (!phoneNumber.contains("@")) {
                                sb = new StringBuilder();
                                phoneNumber = sb.append(phoneNumber).append("@203.0.113.10").toString();
                            }
                            Jid to = JidCreate.from(phoneNumber);
                            message.setTo(to);
                            xmppTcpConnection.sendStanza(message);
                        } catch (XmppStringprepException | InterruptedException | SmackException.NotConnectedException e) {
                            Utils.reportException(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a quoted reply. One-to-one messages carry a RequestExention, and broadcasts also carry
     * a BroadcastExention, both keyed by stanzaId.
     */
    public void sendQuoteMessage(long messageId, String quoteMsg, String originalMsg, String to, String stanzaId, final boolean isGroup, final boolean isBroadCast, String quoteSenderId, String quoteSenderName, String replyToMsgId, String videoThumbPath) {
        Message message = new Message();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String mJid = sharedPreferences.getString("ravn_jid", null);
        Jid from = null;
        final Constants.MessageDeliveryStatus sending = Constants.MessageDeliveryStatus.Sending;

        StringBuilder sb = new StringBuilder();
        try {
            from = JidCreate.from(!mJid.contains("@") ? sb.append(mJid).append("@203.0.113.10").toString() : mJid);
        } catch (XmppStringprepException e) {
            Utils.reportException(e);
        }
        message.setFrom(from);
        if (!TextUtils.isEmpty(mJid)) {
            message.setType(Message.Type.chat);

            message.setStanzaId(stanzaId);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.accumulate("quoteMsg", quoteMsg);
                jsonObject.accumulate("originalMsg", originalMsg);
                jsonObject.accumulate("sep", "@@@@@");
                jsonObject.accumulate("id", stanzaId);
                if (!TextUtils.isEmpty(replyToMsgId)) {

                    jsonObject.accumulate("replyOn", replyToMsgId);
                }

                jsonObject.accumulate("videoThumb", videoThumbPath);

                // The body is the marker "!!!QUOTE!!!~~~~~" followed by the JSON, and the whole
                // string is encrypted as one piece, so the marker is only readable after
                // decryption.
                String bodyMsg = "!!!QUOTE!!!~~~~~" + jsonObject.toString();

                SharedPreferences sharedPreferences1 = PreferenceManager.getDefaultSharedPreferences(context);
                boolean aBoolean = sharedPreferences1.getBoolean("encryption_enable", true);
                AESEncrypt aesEncrypt = AppController.getInstance().getAesEncrypt();
                // encryption_enable defaults to true when unset. The "1"/"0" flag in both
                // extensions below tells the receiver whether the body is encrypted.
                if (aBoolean) {
                    bodyMsg = aesEncrypt.encrypt(bodyMsg);
                }

                // The quote JSON is always encrypted for the extension, even when encryption is
                // off; only the message body follows the encryption_enable setting.
                String quoteBody = aesEncrypt.encrypt(jsonObject.toString());
                message.setBody(bodyMsg);

                AESExtension aesExtension = new AESExtension(stanzaId, bodyMsg, aBoolean ? String.valueOf(1) : String.valueOf(0));
                message.addExtension(aesExtension);


                QuoteExtension quoteBodyExtension = new QuoteExtension(quoteSenderName, quoteBody, stanzaId, quoteSenderId, aBoolean ? String.valueOf(1) : String.valueOf(0));
                message.addExtension(quoteBodyExtension);
            } catch (JSONException e) {
                Utils.reportException(e);
            }

            try {
                if (!to.contains("@")) {
                    sb = new StringBuilder();
                    to = sb.append(to).append("@203.0.113.10").toString();
                }
                message.setTo(JidCreate.from(to));
            } catch (XmppStringprepException e) {
                Utils.reportException(e);
            }


            try {
                if (!isGroup) {
                    message.addExtension(new RequestExention(stanzaId));
                }
                if (isBroadCast) {
                    message.addExtension(new BroadcastExention(stanzaId));
                }
                // This overrides the chat type set earlier; group quotes go out as groupchat.
                message.setType(isGroup ? Message.Type.groupchat : Message.Type.chat);
                if (xmppTcpConnection != null) {

                    setupStreamManagementServerAcks();
                    try {
                        // The ack listener is registered before sending so that an early server
                        // ack is not missed. Without stream management the method returns here:
                        // nothing is sent and the status below is not set.
                        xmppTcpConnection.addStanzaIdAcknowledgedListener(stanzaId, ackStanzaListener);
                    } catch (StreamManagementException.StreamManagementNotEnabledException e) {
                        Log.w(TAG, e);
                        return;
                    }
                    xmppTcpConnection.sendStanza(message);
                }
            } catch (Exception e) {
                Utils.reportException(e);
            }
            // This runs even when the connection is null or sending threw, so the stored status is
            // Sending whether or not the stanza left.
            DBMessage.updateChatFileStatus(stanzaId, sending);
            sendSentStatusBroadCast(messageId, stanzaId, sending);
        }
    }

    /**
     * Synchronized with onGroupChatReadSent so that sending a receipt and storing an acked receipt
     * do not interleave. Nothing is sent when groupId or ravn_jid is empty.
     */
    public synchronized void sendGroupChatDeliveryStatus(String groupName, String groupId, int type, String messageId, String stanzaId) {
        Message message = new Message();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String mJid = sharedPreferences.getString("ravn_jid", null);
        Jid from = null;
        StringBuilder sb = new StringBuilder();
        try {
            from = JidCreate.from(!mJid.contains("@") ? sb.append(mJid).append("@203.0.113.10").toString() : mJid);
        } catch (XmppStringprepException e) {
            Utils.reportException(e);
        }
        message.setFrom(from);
        if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(mJid)) {

            message.setType(Message.Type.groupchat);
            String readStanzaId = GROUP_CHAT_READ_PREFIX + stanzaId;
            Jid to = null;
            try {
                String groupJid = groupId;
                if (!groupJid.contains("@")) {
                    sb = new StringBuilder();
                    groupJid = sb.append(groupId).append("@muclight.203.0.113.10").toString();
                }
                to = JidCreate.from(groupJid);
                message.setTo(to);
            } catch (XmppStringprepException e) {
                Utils.reportException(e);
            }

            message.setStanzaId(readStanzaId);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.accumulate("name", groupName);
                jsonObject.accumulate("groupId", groupId);
                jsonObject.accumulate("userId", mJid);
                jsonObject.accumulate("type", type);
                jsonObject.accumulate("messageId", messageId);
                message.setBody(jsonObject.toString());
            } catch (JSONException e) {
                Utils.reportException(e);
            }

            try {
                xmppTcpConnection.sendStanza(message);
                // When the server acks "GR"+stanzaId, ReadReceiptStanzaListener stores the receipt
                // locally from the stanza's own body.
                xmppTcpConnection.addStanzaIdAcknowledgedListener(readStanzaId, new ReadReceiptStanzaListener());
            } catch (SmackException.NotConnectedException | InterruptedException | StreamManagementException.StreamManagementNotEnabledException e) {
                Utils.reportException(e);
            }
        }
    }

    /**
     * Inserts or updates the DBGroupStatus row for this group, message and user, then tells the
     * UI. A body that is empty or not JSON is ignored.
     */
    private synchronized void onGroupChatReadSent(Message message) {
        String body = message.getBody();
        if (TextUtils.isEmpty(body)) {

            return;
        }
        try {
            // The body parsed here is the JSON built in sendGroupChatDeliveryStatus, read back
            // from the stanza the server acknowledged.
            JSONObject jsonObject = new JSONObject(body);
            String groupName = jsonObject.optString("name");
            String groupId = jsonObject.optString("groupId");
            String userId = jsonObject.optString("userId");
            String msgId = jsonObject.optString("messageId");
            int status = jsonObject.optInt("type");

            List<DBGroupStatus> dbGroupStatuses = DBGroupStatus.getGroupInfo(groupId, msgId, userId);

            if (dbGroupStatuses.size() > 0) {
                DBGroupStatus.updateStatus(groupId, userId, status);
            } else {
                DBGroupStatus groupStatus = new DBGroupStatus(groupName, groupId, userId, msgId, status);
                groupStatus.save();
            }

            // Only status 5 also updates the delivered state of the message itself.
            if (status == 5) {
                DBMessage.updateDeliveredStatus(msgId);
            }

            if (dbGroupStatuses.size() > 0) {
                broadcastUpdateGroupMessage(msgId, dbGroupStatuses.get(0).getId(), status, groupId);
            } else {
                // When no status row existed, the row saved above is looked up again to get its
                // id. This relies on save() being visible to getInfo straight away.
                broadcastUpdateGroupMessage(msgId, DBGroupStatus.getGroupInfo(groupId, msgId, userId).get(0).getId(), status, groupId);
            }


        } catch (JSONException e) {
            Utils.reportException(e);
        }
    }


    /**
     * The message must have a stanza id; a null id is not checked here and throws.
     */
    private boolean checkIfGroupJoinedMessage(Message message) {
        return message != null && message.getBody() != null && message.getStanzaId().startsWith(GROUP_JOINED_PREFIX);
    }

    private boolean checkIfGroupLeftMessage(Message message) {
        return message != null && message.getBody() != null && message.getStanzaId().startsWith(GROUP_LEFT_PREFIX);
    }

    private boolean checkIfNameUpdateMessage(Message message) {
        return message != null && message.getBody() != null && message.getStanzaId().startsWith(NAME_UPDATE_PREFIX);
    }

    private boolean checkIfImageUpdateMessage(Message message) {
        return message != null && message.getBody() != null && message.getStanzaId().startsWith(IMAGE_UPDATE_PREFIX);
    }

    private boolean checkIfGroupReadReceipt(Message message) {
        return message != null && message.getBody() != null && message.getStanzaId().startsWith(GROUP_CHAT_READ_PREFIX);
    }


    /**
     * Any failure, including a null connection or a JID that will not parse, reports Offline.
     * Listeners are added on every call.
     */
    public Constants.UserStatus getUserPresence(String phoneNumber) {
        Constants.UserStatus status = Constants.UserStatus.Offline;
        try {
            BareJid user = JidCreate.bareFrom(phoneNumber);
            Roster roster = Roster.getInstanceFor(xmppTcpConnection);
            roster.addSubscribeListener(this);
            Presence presence = roster.getPresence(user);
            roster.addRosterListener(this);
            if (presence.isAvailable()) {
                status = Constants.UserStatus.Available;
            }
        } catch (Exception ignore) {
            status = Constants.UserStatus.Offline;
        }
        return status;
    }


    public void rebuildRoster() {
        WorkQueue.getInstance().execute(new RebuildRoster());
    }

    private void approveRoster(final String roster, String name, final boolean newRoster) {
        RavnHandler.shared().approveFriendRequest(roster, context);

        // new Handler() binds to the calling thread's looper, so this must be called on a thread
        // that has one. The local update waits 1000 ms after the approval call.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (newRoster) {
                    List<DBRavnUser> all = DBRavnUser.getAllFriends(Prefs.getPreferenceValueBoolean(context, "prefs_user_secured_authenticated"));
                    for (DBRavnUser user : all) {
                        // Only the first friend whose bare JID matches the approved roster entry
                        // is updated.
                        if (Utils.getBareJid(user.getPhoneNumber()).equals(roster)) {
                            user.setUserStatus(Constants.UserStatus.Offline);
                            user.setStatus(1);
                            user.save();
                            break;
                        }
                    }
                }
            }
        }, 1000);
    }

    /**
     * The request goes through the HTTP API with action "subscribe", not through an XMPP stanza.
     */
    public void addRoster(final String contact, String name) {
        APIHandler.shared().addFriendViaApi(context, contact, "subscribe", new APIListener() {
            @Override
            public void success(Object result) {
                Utils.showDebugLog("add roster response: " + result);
            }

            @Override
            public void failure(Object error) {

            }
        });
    }

    /**
     * Sends a roster IQ of type set whose single item has type remove. Does nothing while there is
     * no connection.
     */
    public void removeRoster(final BareJid to, final String from) {

        if (xmppTcpConnection == null) return;

        RosterPacket packet = new RosterPacket();
        packet.setType(IQ.Type.set);
        RosterPacket.Item item = new RosterPacket.Item(to, from);
        item.setItemType(RosterPacket.ItemType.remove);
        packet.addRosterItem(item);
        try {
            xmppTcpConnection.sendStanza(packet);
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            Utils.reportException(e);
            removeRoster(to, from);
        }
    }


    //Receivers
    private void setupBlockUnblockReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Block and unblock actions are received but not acted upon
                String eventName = intent.getAction();
                if (!eventName.equals("rcn.xmpp.blockroster")) {
                    eventName.equals("rcn.xmpp.unblockroster");
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("rcn.xmpp.blockroster");
        intentFilter.addAction("rcn.xmpp.unblockroster");


        context.registerReceiver(broadcastReceiver, intentFilter);
    }


    //Communicates with UI via Broadcast receiver
    private void sendFriendRequestBroadcast() {

        Intent intent = new Intent("rcn.xmpp.newfriendrequest");
        // setPackage keeps each of these broadcasts inside this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    private void broadcastReceivedMessage(long messageId, String from) {
        Intent intent = new Intent("rcn.xmpp.newmessage");
        intent.setPackage(context.getPackageName());
        intent.putExtra("b_message_id", messageId);
        intent.putExtra("b_phoneNumber", from);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.sendBroadcast(intent);
    }

    private void broadcastReceivedStory(long messageId) {
        Intent intent = new Intent("rcn.xmpp.newstory");
        intent.setPackage(context.getPackageName());
        intent.putExtra("b_message_id", messageId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.sendBroadcast(intent);
    }

    private void broadcastReceivedGroupMessage(long messageId, String groupId) {
        // The group's last message id is stored as the current time in milliseconds, as a string.
        DBGroupInfo.updateGroupLastMessageId(groupId, String.valueOf(System.currentTimeMillis()));
        Intent intent = new Intent("rcn.xmpp.newgroupmessage");
        intent.setPackage(context.getPackageName());
        intent.putExtra("b_message_id", messageId);
        intent.putExtra("b_phoneNumber", groupId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.sendBroadcast(intent);
    }


    private void broadcastUpdateGroupImage() {
        Intent intent = new Intent("s3_group_image_changed");
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.sendBroadcast(intent);
    }

    // Stores a group read receipt once the server acknowledges it
    private class ReadReceiptStanzaListener implements StanzaListener {
        @Override
        public void processStanza(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException {
            // Acks without a stanza id are ignored, because the prefix check needs one.
            if (stanza == null || stanza.getStanzaId() == null) {
                return;
            }
            // The cast assumes the acked stanza is a Message; listeners of this type are only
            // registered for message stanza ids.
            Message message = (Message) stanza;
            if(checkIfGroupReadReceipt(message)){
                onGroupChatReadSent(message);
            }
        }
    }

}
