package com.app.rcn.xmpp;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.app.rcn.R;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBGroupMuteNotifications;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Constants.TransactionModes;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.WorkQueue;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.xmpp.muc.MucGroup;
import com.app.rcn.xmpp.muc.SubscribeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.jivesoftware.smackx.muclight.MUCLightAffiliation;
import org.jivesoftware.smackx.muclight.MUCLightRoomConfiguration;
import org.jivesoftware.smackx.muclight.MultiUserChatLight;
import org.jivesoftware.smackx.muclight.MultiUserChatLightManager;
import org.json.JSONArray;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

public class SmackConnection implements ConnectionListener, RosterListener, MessageEventNotificationListener, org.jivesoftware.smack.roster.SubscribeListener, SubscribeListener {
    /**
     * Shared by every instance, so all instances see and replace the same connection.
     */
    public static XMPPTCPConnection xmppTcpConnection;
    public static boolean connected;
    private Context context;
    /**
     * Ids recorded by key(), each at most once.
     */
    private final ArrayList<Integer> sizes = new ArrayList<>();
    private void broadcastUpdatedUserImage() {
        Intent intent = new Intent("s3_user_image_changed");
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }
    private void broadcastUpdateMessage(String msgId, long build) {
        Intent intent = new Intent("rcn.xmpp.updatemessage");
        intent.setPackage(context.getPackageName());
        // "b_message_id" carries the numeric id and "message_id" the string id.
        intent.putExtra("b_message_id", build);
        intent.putExtra("message_id", msgId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }
    private void broadcastUpdateGroupMessage(String msgId, long build, int sent, String name) {
        Intent intent = new Intent("rcn.xmpp.updategroupmessage");
        intent.setPackage(context.getPackageName());
        intent.putExtra("b_message_id", build);
        intent.putExtra("message_id", msgId);
        intent.putExtra("group_id", name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }
    private void broadcastComposingMessage() {
        Intent intent = new Intent("rcn.xmpp.composingmessage");
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }
    /**
     * ravnUser must not be null because its mute flag is read. No notification is shown while the
     * chat with the sender is visible, when the "notifications_key" setting is off (it defaults to
     * on), or when the user is muted.
     */
    private void showNotificationForMessage(DBMessage dbMessage, DBRavnUser ravnUser) {
        String number = dbMessage.getNumber();
        if(dbMessage.isGroup()){
            if (DBGroupInfo.getGroupInfo(number) != null && Utils.isApplicationBroughtToBackground(context)) {
                Prefs.writePreferenceValue(AppController.getInstance(), "pref_last_message_from", number);
            }
        }else{
            // Only accepted contacts are remembered; pending and sent requests are skipped, and so
            // are unknown numbers.
            if(DBRavnUser.ravnUserByUserName(number) != null && DBRavnUser.ravnUserByUserName(number).getUserStatus() != Constants.UserStatus.PendingRequest && DBRavnUser.ravnUserByUserName(number).getUserStatus() != Constants.UserStatus.SentRequest){
                if (Utils.isApplicationBroughtToBackground(context)) {
                    Prefs.writePreferenceValue(AppController.getInstance(), "pref_last_message_from", number);
                }
            }
        }

        if(!(AppController.isChatVisible() && dbMessage.getNumber().equals(AppController.getInstance().getActiveUser()))){
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            if(!settings.getBoolean("notifications_key",true)){
                return;
            }

            if(ravnUser.isMuteNotifications()){
                return;
            }
            // Both branches store the story flag and notify; only this one also makes the sender
            // the active user, and only while the app is in the foreground.
            if(Utils.isChatBroughtToBackground(context) && !BaseActivity.isAppActive()){
                Prefs.writePreferenceValue(context, "pref_last_story_from", dbMessage.isStory());
                if(!Utils.isApplicationBroughtToBackground(context)){
                    AppController.getInstance().setActiveUser(dbMessage.getNumber());
                }
                Utils.showNotification(context, dbMessage.getMessageId(), false,  dbMessage.getNumber());
            }else{
                Prefs.writePreferenceValue(context, "pref_last_story_from", dbMessage.isStory());
                Utils.showNotification(context, dbMessage.getMessageId(), false,  dbMessage.getNumber());
            }
        }
    }

    /**
     * Unlike the overload above, a direct message records its sender whether or not the app is in
     * the background, and group mute comes from DBGroupMuteNotifications.
     */
    private void showNotificationForMessage(DBMessage dbMessage) {
        String number = dbMessage.getNumber();
        if(dbMessage.isGroup()){
            if (DBGroupInfo.getGroupInfo(number) != null && Utils.isApplicationBroughtToBackground(context)) {
                Prefs.writePreferenceValue(AppController.getInstance(), "pref_last_message_from", number);
            }
        }else{
            if(DBRavnUser.ravnUserByUserName(number) != null && DBRavnUser.ravnUserByUserName(number).getUserStatus() != Constants.UserStatus.PendingRequest && DBRavnUser.ravnUserByUserName(number).getUserStatus() != Constants.UserStatus.SentRequest){
                Prefs.writePreferenceValue(AppController.getInstance(), "pref_last_message_from", number);
            }
        }

        if(!(AppController.isChatVisible() && dbMessage.getNumber().equals(AppController.getInstance().getActiveUser()))){
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            if(!settings.getBoolean("notifications_key",true)){
                return;
            }

            if(dbMessage.isGroup()){
                DBGroupMuteNotifications groupMute = DBGroupMuteNotifications.getGroupInfo(number);

                if(groupMute != null){
                    // A value of 1 means muted; any other value notifies.
                    if(groupMute.isMuteNotification() == 1){
                        return;
                    }else{
                        handleMuteNotification(dbMessage);
                    }
                }else{
                    // A group without a row gets one saved as not muted, so later lookups find it.
                    DBGroupMuteNotifications dbGroup = new DBGroupMuteNotifications(number, 0);
                    dbGroup.save();

                    handleMuteNotification(dbMessage);
                }
            }else{
                handleMuteNotification(dbMessage);
            }
        }
    }

    /**
     * The sender becomes the active user except when the chat is in the background while the app
     * is active.
     */
    private void handleMuteNotification(DBMessage dbMessage){
        if(Utils.isChatBroughtToBackground(context) && BaseActivity.isAppActive()){
            Utils.showNotification(context, dbMessage.getMessageId(), dbMessage.isGroup(),  dbMessage.getNumber());
        }else{
            AppController.getInstance().setActiveUser(dbMessage.getNumber());
            Utils.showNotification(context, dbMessage.getMessageId(), dbMessage.isGroup(),  dbMessage.getNumber());
        }
    }

    /**
     * Every send overload only queues its task on WorkQueue; delivery results arrive later through
     * the status broadcasts.
     */
    public void sendMessage(long groupid, String ravnuser, String title, String stanzaId, boolean isChallenge) {
        WorkQueue.getInstance().execute(new SendMessage(groupid, ravnuser, title, stanzaId, isChallenge,false));
    }

    public void sendMessage(Long dbMessage, String ravnuser, String msgId, String title, String fromId, boolean isEncrypted, boolean isStory, String imageUrl, String imageName, String thumb, String mime, boolean isChallenge, String challenge) {
        WorkQueue.getInstance().execute(new SendMessage(dbMessage, ravnuser, msgId, title, fromId, isEncrypted, isStory, imageUrl, imageName, thumb, mime, isChallenge, challenge));
    }

    public void sendMessage(Long dbMessage, String ravnuser, String title, String stanzaId, boolean isEncrypted, boolean isStory, String imageUrl, String imageName, String thumb, String mime, String challenge) {
        WorkQueue.getInstance().execute(new SendMessage(dbMessage, ravnuser, title, stanzaId, isEncrypted, isStory, imageUrl, imageName, thumb, mime, challenge));
    }

    public void sendMessage(long dbMessage, String ravnuser, String msgId, String title, boolean isEncrypted, boolean isStory, String imageUrl, String imageName, String thumb, String mime, boolean isChallenge, String challenge) {
        WorkQueue.getInstance().execute(new SendMessage(dbMessage, ravnuser, msgId, title, isEncrypted, isStory, imageUrl, imageName, thumb, mime, isChallenge, challenge));
    }

    private void sendSentStatusBroadCast(long groupid, String ravnuser, Constants.MessageDeliveryStatus delivered) {
        Intent intent = new Intent("rcn.xmpp.messagesentstatus");
        intent.setPackage(context.getPackageName());
        intent.putExtra("b_message_id", groupid);
        intent.putExtra("b_stanza_id", ravnuser);
        // Receivers get the enum ordinal, so reordering MessageDeliveryStatus changes what they
        // read.
        intent.putExtra("rcn.xmpp.messagesentstatus", delivered.ordinal());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    private void sendAckStatusBroadCast(String msgId, boolean m_deliver_status, boolean m_display_status) {
        Intent intent = new Intent("rcn.xmpp.message.ack.status");
        intent.setPackage(context.getPackageName());
        intent.putExtra("message_id", msgId);
        // A false flag is left out of the intent rather than sent as false.
        if(m_deliver_status){
            intent.putExtra("m_deliver_status", m_deliver_status);
        }
        if(m_display_status){
            intent.putExtra("m_display_status", m_display_status);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    public void sendStoryMessage(long dbMessage, String ravnuser, String msgId, String title, String fromId, String imageUrl, String imageName, String thumb) {
        WorkQueue.getInstance().execute(new SendStoryMessage(dbMessage, ravnuser, msgId, title, false, fromId, imageUrl, imageName, thumb));
    }

    public void sendMoney(long dbMessage, String ravnuser, String msgId, String title, String fromId, String amount, String token, TransactionModes mode, String hash, String senderWalletId) {
        WorkQueue.getInstance().execute(new SendMoneyMessage(dbMessage, ravnuser, msgId, title, fromId, amount, token, mode, hash, senderWalletId));
    }

    public void sendGBoardMessage(long dbMessage, String ravnuser, String msgId, String title, boolean isGroup) {
        WorkQueue.getInstance().execute(new SendGBoardMessage(dbMessage, ravnuser, msgId, title, isGroup));
    }

    public void sendStoryReply(long dbMessage, String ravnuser, String msgId, String title, boolean isChallenge, String challenge) {
        WorkQueue.getInstance().execute(new SendStoryReply(dbMessage, ravnuser, msgId, title, isChallenge, challenge));
    }

    /**
     * Parsing is queued on WorkQueue instead of being done inline.
     */
    private void processMessage(Message message, boolean delayed) {
        WorkQueue.getInstance().execute(new ProcessMessage(message, delayed));
    }


    /**
     * The XEP-0203 delay element marks a message as delivered late rather than live.
     */
    private boolean hasDelayInformation(Message packet) {
        return (packet.hasExtension("delay", "urn:xmpp:delay"));
    }


    /**
     * Sent through the application context rather than the context field.
     */
    private void sendBroadcastGroupAdmin(String admingroup) {
        Intent intent = new Intent("admin");
        intent.setPackage(AppController.getInstance().getPackageName());
        intent.putExtra("userName", admingroup);
        AppController.getInstance().sendBroadcast(intent);
    }

    // Reloads the room and, for ordinary groups, stores its member list and owner.
    private void getAffiliation(String groupId) {
        try {
            if (xmppTcpConnection == null) {
                return;
            }
            if (!xmppTcpConnection.isConnected()) {
                return;
            }
            // The room reload runs on its own thread, concurrently with the affiliation fetch
            // below, so the two finish in no fixed order.
            new Thread(() -> new MucGroup().loadRoomsWhenAffiliationChanged(SmackConnection.this, groupId)).start();
            MultiUserChatLight multiUserChatLight = MultiUserChatLightManager.getInstanceFor(xmppTcpConnection)
                    .getMultiUserChatLight(JidCreate.entityBareFrom(JidCreate.entityBareFrom(groupId + "@muclight.203.0.113.10")));
            MUCLightRoomConfiguration configuration = multiUserChatLight.getConfiguration();
            configuration.getSubject();
            configuration.getRoomName();
            // The three groups named by these resource strings never get their members or admin
            // rewritten here.
            if (!groupId.equals(context.getResources().getString(R.string.ravn_community))
                    && !groupId.equals(context.getResources().getString(R.string.crypto_talk))
                    && !groupId.equals(context.getResources().getString(R.string.ensegundos))) {
                HashMap<Jid, MUCLightAffiliation> affiliations = multiUserChatLight.getAffiliations();
                Iterator<Jid> iterator = affiliations.keySet().iterator();
                JSONArray members = new JSONArray();
                // Stays empty when no member has the owner affiliation, and that empty string is
                // then written as the group admin.
                String owner = "";
                while (iterator.hasNext()) {
                    Jid jid = iterator.next();
                    // A Jid without a localpart throws here, and the catch below ends the pass
                    // before the database is updated, so the stored members and admin stay as they
                    // were.
                    String localpart = jid.getLocalpartOrNull().toString();
                    // If several members are owners, the last one the iteration reaches is stored
                    // as admin.
                    if (affiliations.get(jid).equals(MUCLightAffiliation.owner)) {
                        owner = localpart;
                    }
                    // Local parts containing "admin" are left out of the member list but can still
                    // be recorded as owner.
                    if (!localpart.contains("admin")) {
                        members.put(localpart);
                    }
                }
                DBGroupInfo.updateGroupMembers(groupId, members.toString());
                DBGroupInfo.updateGroupAdmin(groupId, owner);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBanMessage(String groupId, String msg) {
        String groupNumber = groupId + "@muclight.203.0.113.10";
        // The id is the room address, an underscore and the current milliseconds, e.g.
        // "<group>@<room domain>_1700000000000"; two notices for one group in the same millisecond
        // get the same id.
        String msgId = groupNumber+"_"+System.currentTimeMillis();
          DBMessage  dbMessage = new DBMessage();
            dbMessage.setMsg(msg);
            dbMessage.setDate(new Date());
            dbMessage.setSeen(true);
            dbMessage.setDelivered(false);
            // Ban notices are stored as the user's own message from "ravnadmin", unlike the admin
            // and removal notices below.
            dbMessage.setMyMsg(true);
            dbMessage.setGroup(true);
            dbMessage.setFromId("ravnadmin");
            dbMessage.setMessageId(msgId);
            dbMessage.setMimeType("ban_info");
            dbMessage.setNumber(groupId);
            dbMessage.setSent(Constants.MessageDeliveryStatus.Sent);
            dbMessage.save();

        // The clock is read again here, so this timestamp can be a few milliseconds later than the
        // one in the id.
        DBGroupInfo.updateGroupLastMessageId(msgId,String.valueOf(System.currentTimeMillis()));

            // The broadcast carries the row id that save() assigns, so it has to come after
            // save().
            broadcastReceivedGroupMessage(dbMessage.getId(), groupId);
    }

    private void setAdminMessage(String groupId, String msg, String fromId) {
        String groupNumber = groupId + "@muclight.203.0.113.10";
        String msgId = groupNumber+"_"+System.currentTimeMillis();
            DBMessage  dbMessage = new DBMessage();
            dbMessage.setMsg(msg);
            dbMessage.setDate(new Date());
            dbMessage.setSeen(true);
            dbMessage.setDelivered(false);
            dbMessage.setMyMsg(false);
            dbMessage.setGroup(true);
            dbMessage.setFromId(fromId);
            dbMessage.setMessageId(msgId);
            dbMessage.setNumber(groupId);
            dbMessage.setSent(Constants.MessageDeliveryStatus.Sent);
            dbMessage.save();

        DBGroupInfo.updateGroupLastMessageId(msgId,String.valueOf(System.currentTimeMillis()));
            broadcastReceivedGroupMessage(dbMessage.getId(), groupId);
    }

    private void setRemoveMessage(String groupId, String msg, String fromId) {
        String groupNumber = groupId + "@muclight.203.0.113.10";
        String msgId = groupNumber+"_"+System.currentTimeMillis();
         DBMessage dbMessage = new DBMessage();
            dbMessage.setMsg(msg);
             dbMessage.setDate(new Date());
             dbMessage.setSeen(true);
             dbMessage.setDelivered(false);
             dbMessage.setMyMsg(false);
             dbMessage.setGroup(true);
             dbMessage.setFromId(fromId);
             dbMessage.setMessageId(msgId);
             dbMessage.setNumber(groupId);
             dbMessage.setSent(Constants.MessageDeliveryStatus.Sent);
             dbMessage.save();

        DBGroupInfo.updateGroupLastMessageId(msgId,String.valueOf(System.currentTimeMillis()));
            broadcastReceivedGroupMessage(dbMessage.getId(), groupId);
    }

    private void sendLoadRoomBroadcast(String groupId, String s) {
        // The group's last-message time is refreshed before the room reload is announced.
        DBGroupInfo.updateGroupLastMessageId(groupId, String.valueOf(System.currentTimeMillis()));
        Intent intent = new Intent("loading_rooms");
        intent.setPackage(AppController.getInstance().getPackageName());
        intent.putExtra("groupId", groupId);
        AppController.getInstance().sendBroadcast(intent);
    }


    /**
     * Builds "generic_<namespace>_<id>", e.g. key("chat", 7) gives "generic_chat_7", and records
     * each id in sizes once; repeated ids are not added again.
     */
    public String key(String namespace, int id) {
        // sizes is shared, so every add is made under its own lock.
        synchronized (sizes) {
            if (!sizes.contains(id)) {
                sizes.add(id);
            }
        }
        return "generic_" + namespace + "_" + String.valueOf(id);
    }

    @Override
    public void connected(XMPPConnection connection) {
        // The state is set to CONNECTED before the connection is checked, and stays so even when
        // the reconnect below fails.
        SmackService.sConnectionState = ConnectionState.CONNECTED;
        if (xmppTcpConnection != null && xmppTcpConnection.isConnected()) {
            // The incoming listener is registered only when the shared connection exists and is
            // connected; otherwise connect() is tried again.
            xmppTcpConnection.addSyncStanzaListener(this.inListener, null);
            sendStatusChangeBroadCast(1);
            sendConnectionEvent(1);
            saveLog("CONNECTED");


        }else{

            try {
                this.connect();

            } catch (IOException | XMPPException | InterruptedException | SmackException e) {
                // Connection errors are reported and not rethrown.
                Utils.reportException(e);
            }
        }
    }

    /**
     * Connection states published through SmackService.sConnectionState.
     */
    public enum ConnectionState {
        CONNECTED, CONNECTING, RECONNECTING, DISCONNECTED,
        AUTHENTICATED
    }
    }
