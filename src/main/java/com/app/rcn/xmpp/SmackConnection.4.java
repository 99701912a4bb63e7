package com.app.rcn.xmpp;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;
import com.app.rcn.R;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBGroupInfoAdmins;
import com.app.rcn.database.DBGroupInfoNickName;
import com.app.rcn.database.DBGroupMuteNotifications;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.events.ConnectionEvent;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.RavnHandler;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.muc.MucGroup;
import com.app.rcn.xmpp.muc.SubscribeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.jivesoftware.smackx.carbons.CarbonCopyReceivedListener;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * Connection to XMPP server. Callbacks for events are supported
 *
 */
public class SmackConnection implements ConnectionListener, RosterListener,
        MessageEventNotificationListener, SubscribeListener,
        org.jivesoftware.smack.roster.SubscribeListener {

    /**
     * One static connection is shared by every instance and read by callbacks on other threads.
     */
    public static XMPPTCPConnection xmppTcpConnection;
    public static boolean connecting;
    private Context context;
    private CarbonManager carbonManager;
    private PingFailedListener pingFailedListener;
    private PingManager pingManager;

    /**
     * Connection State
     */
    public enum ConnectionState {
        CONNECTED, CONNECTING, RECONNECTING, DISCONNECTED, AUTHENTICATED
    }

    @Override
    public void authenticated(XMPPConnection conn, boolean resumed) {
        // Carbon copies of this account's messages from other clients go through processMessage
        // with the carbon flag set. A failure to enable carbons is only reported; the listener is
        // added anyway.
        carbonManager = CarbonManager.getInstanceFor(conn);
        try {
            carbonManager.enableCarbons();
        } catch (XMPPException | SmackException | InterruptedException e) {
            Utils.reportException(e);
        }
        carbonManager.addCarbonCopyReceivedListener(new CarbonCopyReceivedListener() {
            @Override
            public void onCarbonCopyReceived(CarbonExtension.Direction direction, Message carbonCopy, Message wrappingMessage) {
                processMessage(carbonCopy, true);
            }
        });
        // The connecting flag is cleared only once login has finished.
        connecting = false;

        pingManager = PingManager.getInstanceFor(xmppTcpConnection);
        // Ping interval in seconds.
        pingManager.setPingInterval(60);
        // When connected but not authenticated, it logs in again with the stored jid and password
        // under resource "ravn". When connected and authenticated, it disconnects and connects
        // again.
        pingFailedListener= new PingFailedListener() {
            @Override
            public void pingFailed() {
                if(xmppTcpConnection!=null && xmppTcpConnection.isConnected() && !xmppTcpConnection.isAuthenticated()){
                    try {
                        // Both credentials are null when they were never stored.
                        String password = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_password", null);
                        String jid = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);
                        xmppTcpConnection.login(jid, password, Resourcepart.from("ravn"));
                    } catch (IOException|XMPPException|InterruptedException|SmackException e) {
                        Utils.reportException(e);
                    }
                }else if(xmppTcpConnection!=null && xmppTcpConnection.isConnected()) {
                    xmppTcpConnection.disconnect();
                    try {
                        connect();
                    } catch (IOException|XMPPException|InterruptedException|SmackException e) {
                        Utils.reportException(e);
                    }
                }
            }
        };
        pingManager.pingServerIfNecessary();

        // This connection reconnects after a fixed 3 s. The defaults set below (enabled, 5 s)
        // apply to connections created later.
        ReconnectionManager.getInstanceFor(xmppTcpConnection).setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
        ReconnectionManager.getInstanceFor(xmppTcpConnection).setFixedDelay(3);
        // The state is set before the broadcast and event so that receivers reading
        // sConnectionState already see AUTHENTICATED.
        SmackService.sConnectionState = ConnectionState.AUTHENTICATED;
        sendStatusChangeBroadCast(2);
        saveLog("AUTHENTICATED");
        ReconnectionManager.setEnabledPerDefault(true);
        ReconnectionManager.setDefaultFixedDelay(5);
        sendConnectionEvent(3);
        sendUserPresence(Presence.Type.available, Presence.Mode.available);
        conn.addPacketInterceptor(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {

            }
        }, new StanzaFilter() {
            @Override
            public boolean accept(Stanza stanza) {


                // The filter does the work itself and returns true only for Ping stanzas, so the
                // empty interceptor is reached only for pings. Connected but not authenticated
                // leads to a login, not connected leads to a connect, and otherwise each outgoing
                // ping starts a resend of unsent messages.
                boolean ping = stanza instanceof Ping;
                if(ping){
                    if(xmppTcpConnection!=null && xmppTcpConnection.isConnected() && !xmppTcpConnection.isAuthenticated()){
                        try {
                            String password = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_password", null);
                            String jid = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);
                            xmppTcpConnection.login(jid, password, Resourcepart.from("ravn"));
                        } catch (IOException|XMPPException|InterruptedException|SmackException e) {
                            Utils.reportException(e);
                        }
                    }else if(xmppTcpConnection!=null && !xmppTcpConnection.isConnected()) {
                        try {
                            connect();
                        } catch (IOException|XMPPException|InterruptedException|SmackException e) {
                            Utils.reportException(e);
                        }
                    }
                    else {
                        resendNotSentMessages();
                    }

                }
                return ping;
            }
        });
        new Thread(this::getStaticGroups).start();
        // A pending contact invite is handled once. getPhoneNumber2 marks it accepted on any
        // successful reply, even an empty one.
        if (AppController.getInstance().getPendingInvite() != null && !AppController.getInstance().isInviteAccepted()) {
            getPhoneNumber2(AppController.getInstance().getPendingInvite());
        }

        new Thread(() -> {
            boolean isFreshInstallation = Utils.isInstallFromUpdate();
            // Both times fall back to the current time when never stored. They are used only when
            // no offline time exists: the update time when Utils.isInstallFromUpdate() is true,
            // the install time otherwise.
            final long lastAppInstalledTime = PreferenceManager.getDefaultSharedPreferences(SmackConnection.this.context).getLong("com.app.rcn.installtime", System.currentTimeMillis());
            final long lastAppUpdateTime = PreferenceManager.getDefaultSharedPreferences(SmackConnection.this.context).getLong("com.app.rcn.updatetime", System.currentTimeMillis());
            // offline message time
            long offlineMessageTime = PreferenceManager.getDefaultSharedPreferences(SmackConnection.this.context).getLong("com.app.rcn.offlinetime", isFreshInstallation ? lastAppUpdateTime : lastAppInstalledTime);
            // The fetch starts 30 s before the last offline time so messages near the boundary are
            // not skipped. For example, 1,000,000 ms gives a start of 970,000 ms.
            Date date = new Date(offlineMessageTime - 30000L);
            // The start time is saved so that the delayed task below can repeat the fetch from the
            // same point.
            PreferenceManager.getDefaultSharedPreferences(SmackConnection.this.context).edit().putLong("com.app.rcn.reloadtime", date.getTime()).apply();
            getPlainMamMessages(date);
        }).start();
        openGroupChat();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // This runs 10 s after authentication. If the key has not been written by then, 0 asks
            // for messages from the epoch.
            long last = PreferenceManager.getDefaultSharedPreferences(SmackConnection.this.context).getLong("com.app.rcn.reloadtime", 0);
            getPlainMamMessages(new Date(last));
        },10000);

    }

    private void getStaticGroups() {
        APIHandler.shared().getStaticGroups(AppController.getInstance(), AppController.getInstance().getMyUserId(), new APIListener() {

            @Override
            public void success(Object data) {

                if (data == null)
                    return;

                Utils.showDebugLog(getClass() + ": " + "response: " + data);

                try {
                    JSONObject jsonObj = new JSONObject(data.toString());
                    String groups = Prefs.getPreferenceValue(AppController.getInstance(), "static_group", "[]");
                    JSONArray arrayList = new JSONArray(groups);
                    JSONArray jsonArray = jsonObj.getJSONArray("room_data");
                    List<String> localGroups = new ArrayList<>();
                    int size = arrayList.length();
                    // An empty stored list still needs one pass so that server groups get added,
                    // hence "|| size == 0"; the break at the end of the body stops that single
                    // pass from looping forever.
                    for (int i = 0; i < size || size == 0; i++) {
                        if (size > 0)
                            localGroups.add(arrayList.getJSONObject(i).getString("group_id"));
                        for (int j = 0; j < jsonArray.length(); j++) {

                            // Each server group id is removed from localGroups, so once the loop
                            // ends localGroups holds only ids stored earlier that the server no
                            // longer returns.
                            String groupId = jsonArray.getJSONObject(j).getString("group_id");
                            localGroups.remove(groupId);
                            // A server group is saved locally only when no row exists for it, so
                            // repeating the inner loop for every stored entry adds each group at
                            // most once.
                            if (DBGroupInfo.getGroupInfo(groupId) == null
                                    || DBGroupInfo.getGroupInfo(groupId).size() == 0) {
                                JSONObject jsonObject = jsonArray.getJSONObject(j);
                                addGroupOnLocal(jsonObject.getString("group_id"), jsonObject.getString("group_name"), jsonObject.getString("group_admin"));
                            }
                        }
                        if (size == 0)
                            break;
                    }

                    // Groups dropped by the server are removed locally: the first info row and the
                    // messages for that id are deleted, and the screen is told through
                    // "loading_rooms".
                    for (int i = 0; i < localGroups.size(); i++) {
                        String groupId = localGroups.get(i);
                        List<DBGroupInfo> groups1 = DBGroupInfo.getGroupInfo(groupId);
                        if (groups1 != null && groups1.size() > 0) {
                            groups1.get(0).delete();
                            DBMessage.deleteUserMessage(groupId);
                            Intent intent = new Intent("loading_rooms");
                            intent.setPackage(AppController.getInstance().getPackageName());
                            intent.putExtra("groupId", groupId);
                            AppController.getInstance().sendBroadcast(intent);
                        }
                    }
                    // The server list becomes the baseline that the next call compares against.
                    Prefs.writePreferenceValue(AppController.getInstance(), "static_group", jsonArray.toString());
                    // The roster rebuild and room loading happen only while connected; the group
                    // rows above are written either way.
                    if (xmppTcpConnection != null && xmppTcpConnection.isConnected()) {
                        rebuildRoster();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MucGroup mucGroup = new MucGroup();
                                mucGroup.loadRooms(SmackConnection.this);
                            }
                        }).start();
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void failure(Object error) {
                String msg = (String) error;
            }
        });
    }

    private void addGroupOnLocal(String gid, String name, String owner) {
        // The owner JID loses its server host suffix so that only the number is stored.
        String ownerNumber = owner.replace("@203.0.113.10", "");

        JSONArray admins = new JSONArray();
        admins.put(ownerNumber);
        DBGroupInfo dbGroupInfo = new DBGroupInfo(name, admins.toString(), ownerNumber, gid, "");
        dbGroupInfo.setLastMessageTime("");
        dbGroupInfo.save();

        // store who is admin
        new DBGroupInfoAdmins(gid, ownerNumber + "@@PUBLICADMIN").save();

        // New static groups start with mute value 1.
        new DBGroupMuteNotifications(gid, 1).save();

        // set group nick name
        new DBGroupInfoNickName(gid, name).save();

        DBGroupInfo.updateGroupLastMessageTime(gid, "");
        // The group image URL is built from the group id with a "GP_" prefix.
        DBGroupInfo.updateGroupImageUpdateTime(gid, "https://s3.amazonaws.com/example-files/GP_" + gid + ".jpg");

        Intent broadcastIntent = new Intent("loading_rooms");
        broadcastIntent.setPackage(AppController.getInstance().getPackageName());
        broadcastIntent.putExtra("groupId", gid);
        AppController.getInstance().sendBroadcast(broadcastIntent);
    }

    private void resendNotSentMessages() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Nothing is resent unless a jid has been stored.
                if (PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", "").length() > 0) {
                    List<DBMessage> dbMessages = DBMessage.findNotSentMessages();
                    if (dbMessages != null && dbMessages.size() > 0) {
                        Iterator<DBMessage> iterator = dbMessages.iterator();
                        // The connection is checked once, before the loop, and not rechecked
                        // between messages.
                        if (xmppTcpConnection != null && xmppTcpConnection.isConnected()) {
                            while (iterator.hasNext()) {
                                DBMessage message = iterator.next();
                                resendMessage(message);
                            }
                        }
                    }
                }
            }
        }).start();
    }

    private void openGroupChat() {
        String openGroupChatId = AppController.getInstance().getPendingGroupInvite();
        if (!TextUtils.isEmpty(openGroupChatId)) {
            joinGroup(openGroupChatId);
        }
    }

    protected void getPhoneNumber(final String username) {
        APIHandler.shared().getUserDetails(context, username, new APIListener() {

            @Override
            public void success(Object data) {
                String responseMsg = (String) data;
                if (!responseMsg.equals("")) {
                    DBRavnUser dbRavnUser = new DBRavnUser(responseMsg, username, 0, Constants.UserStatus.PendingRequest);
                    invite(dbRavnUser);
                    // Unlike getPhoneNumber2, this stores the reply as the pending invite.
                    AppController.getInstance().setPendingInvite(responseMsg);
                    Toast.makeText(context, R.string.sent_request_status, Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void failure(Object error) {
                String msg = (String) error;
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void getPhoneNumber2(final String username) {
        APIHandler.shared().getUserDetails(context, username, new APIListener() {

            @Override
            public void success(Object data) {
                String responseMsg = (String) data;
                // Accepted is set before the reply is checked, so an empty reply still ends the
                // pending invite.
                AppController.getInstance().setInviteAccepted(true);
                if (!TextUtils.isEmpty(responseMsg)) {
                    DBRavnUser dbRavnUser = new DBRavnUser(responseMsg, username, 0, Constants.UserStatus.PendingRequest);
                    invite2(dbRavnUser);
                    Toast.makeText(context, "\"" + dbRavnUser.getName() + "\" " + context.getString(R.string.added), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void failure(Object error) {
                String msg = (String) error;
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Send invite to user
     */
    protected void invite(DBRavnUser user) {
        if (DBRavnUser.ravnUserOfUserName(user.getPhoneNumber()) == null) {
            user.setStatus(1);
            user.setUserStatus(Constants.UserStatus.SentRequest);
            user.save();
        } else {
            DBRavnUser ravnUser = DBRavnUser.ravnUserOfUserName(user.getPhoneNumber());
            ravnUser.setName(user.getName());
            ravnUser.setStatus(1);
            ravnUser.setUserStatus(Constants.UserStatus.SentRequest);
            ravnUser.save();
        }
        // The subscription request goes out with the passed user object even when an existing row
        // was the one updated.
        RavnHandler.shared().requestSubstription(user, context);
    }

    private void invite2(DBRavnUser user) {
        if (DBRavnUser.ravnUserOfUserName(user.getPhoneNumber()) == null) {
            user.setStatus(1);
            user.setUserStatus(Constants.UserStatus.SentRequest);
            user.save();
        } else {
            DBRavnUser dbRavnUser = DBRavnUser.ravnUserOfUserName(user.getPhoneNumber());
            dbRavnUser.setName(user.getName());
            dbRavnUser.setStatus(1);
            dbRavnUser.setUserStatus(Constants.UserStatus.SentRequest);
            dbRavnUser.save();
        }
        RavnHandler.shared().requestSubscription2(user, context);
    }

    /**
     * Resends given message
     */
    public void resendMessage(DBMessage message) {
        try {
            // Messages with a file go through the upload path. They show Uploading first, then
            // Sending or NotSent depending on sendFile.
            if (message.getFileId() > 0) {
                message.setSent(Constants.MessageDeliveryStatus.Uploading);
                message.save();
                Intent intent = new Intent();
                intent.setAction("s3.file.uploading");
                intent.putExtra("status", "success");
                context.sendBroadcast(intent);
                sendFile(DBFile.findById(DBFile.class, message.getFileId()), message.getMsg(), message);
            } else {
                message.setSent(Constants.MessageDeliveryStatus.Sending);
                message.save();
                Intent intent = new Intent();
                intent.setAction("s3.file.uploading");
                intent.putExtra("status", "success");
                context.sendBroadcast(intent);

                // The receiver JID is the stored number plus the server host.
                String receiver = message.getNumber() + "@203.0.113.10";
                // Quote messages keep their text as JSON with "quoteMsg" and "originalMsg". A
                // parse error is caught below and leaves the status at Sending.
                if (!TextUtils.isEmpty(message.getMimeType()) && message.getMimeType().equals("quote")) {
                    JSONObject jsonObect = new JSONObject(message.getMsg());
                    String quoteMsg = jsonObect.getString("quoteMsg");
                    String originalMsg = jsonObect.getString("originalMsg");
                    sendQuoteMessage(message.getId(), quoteMsg, originalMsg, receiver, message.getMessageId(), message.isGroup(), false, "text", "", "", "");
                } else {
                    sendMessage(message.getId().longValue(), message.getMsg(), receiver, message.getMessageId(), message.isGroup());
                }
            }
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    public void resendRetryMessage(DBMessage message) {
        try {
            message.setSent(Constants.MessageDeliveryStatus.Sending);
            message.save();
            Intent intent = new Intent();
            intent.setAction("rcn.xmpp.updatemessage");
            intent.putExtra("b_message_id", message.getId());
            context.sendBroadcast(intent);

            String receiver = message.getNumber() + "@203.0.113.10";

            if (!TextUtils.isEmpty(message.getMimeType()) && message.getMimeType().equals("quote")) {
                JSONObject jsonObect = new JSONObject(message.getMsg());
                String quoteMsg = jsonObect.getString("quoteMsg");
                String originalMsg = jsonObect.getString("originalMsg");
                sendQuoteMessage(message.getId(), quoteMsg, originalMsg, receiver, message.getMessageId(), message.isGroup(), false, "text", "", "", "");
            } else {
                DBFile dbFile = DBFile.findById(DBFile.class, message.getFileId());
                sendMessage(message.getId(), message.getMsg(), message.getMsg(), receiver, message.getId() + "", message.isGroup(), false, dbFile.getMimeType(), "12345",
                        message.getMsg(), dbFile.getFileSize(), false, "0");
            }
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    @Override
    public void connectionClosed() {
        setAllInProcessMessagesToNotSent();
        setAllInProcessMessagesToNotSent();

        // The closed state sends status 3 and event 4, while authenticated sends status 2 and
        // event 3.
        sendStatusChangeBroadCast(3);
        sendConnectionEvent(4);
        saveLog("CONNECTION CLOSED");
    }

    private void sendConnectionEvent(int event) {
        ConnectionEvent connectionEvent = new ConnectionEvent(event);
        EventBus.getDefault().post(connectionEvent);
    }

    private void sendFile(DBFile dbFile, String message, DBMessage msg) {
        // The upload starts only when both the chat server and the network are available.
        // Otherwise the message is marked NotSent, which is what findNotSentMessages picks up on a
        // later resend.
        if (Utils.isChatServerConnected() && Utils.isNetworkAvailable(context)) {
            msg.setSent(Constants.MessageDeliveryStatus.Sending);
            msg.save();
            uploadFileToServer(dbFile, msg);
        } else {
            msg.setSent(Constants.MessageDeliveryStatus.NotSent);
            msg.save();
        }
    }
}
