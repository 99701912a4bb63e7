/*
 * Manages MUC Light group rooms on the XMPP server and mirrors them into local database tables.
 * Most methods build a room address from a bare group id, the muclight service prefix and the
 * fixed host. loadRooms and loadRoomsWhenAffiliationChanged read the rooms this account occupies
 * through the shared SmackConnection.xmppTcpConnection, then insert or update DBGroupInfo rows.
 * The member methods forward affiliation, name and leave changes to the server. As a
 * SubscribeListener, a successful subscription for a group id syncs that room on a background
 * thread, announces the join to the room, stores a local welcome info message and broadcasts
 * loading_rooms so receivers refresh.
 */
package com.app.rcn.xmpp.muc;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.app.rcn.R;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBGroupInfoNickName;
import com.app.rcn.database.DBGroupMuteNotifications;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muclight.MUCLightAffiliation;
import org.jivesoftware.smackx.muclight.MUCLightRoomInfo;
import org.jivesoftware.smackx.muclight.MultiUserChatLight;
import org.jivesoftware.smackx.muclight.MultiUserChatLightManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Domainpart;
import org.jxmpp.stringprep.XmppStringprepException;

public class MucGroup implements SubscribeListener {
    /**
     * Host used both as the MUC Light service suffix and as the domain of user JIDs such as
     * admin@host.
     */
    private static final String XMPP_HOST = "203.0.113.10";

    /**
     * Prefix of the group-joined stanza id, followed by a millisecond timestamp, e.g. GJ12345.
     */
    private String GROUP_JOINED_PREFIX = "GJ";

    /**
     * Placed between group id and host to form a room address; substring(1) drops the '@' to give
     * the service domain muclight.<host>.
     */
    private String roomService = "@muclight.";
    /**
     * Taken from the application singleton when the instance is created, not from any activity.
     */
    private Context context = AppController.getInstance().getApplicationContext();


    /**
     * Adds admin@host to the caller's list before creating, so the passed list is modified.
     * Subject and room name are set again after create. Every exception is caught and reported, so
     * callers get no signal of failure despite the throws clause.
     */
    public void createGroup(String groupName, String roomName, String description, MultiUserChatLightManager mucLightManager, List<Jid> listJid) throws SmackException {
        try {
            listJid.add(JidCreate.bareFrom("admin@" + XMPP_HOST));
            MultiUserChatLight muc = mucLightManager.getMultiUserChatLight(JidCreate.entityBareFrom(groupName + roomService + XMPP_HOST));
            HashMap<String, String> mapss = new HashMap<>();
            mapss.put("subject", description);
            mapss.put("roomname", roomName);
            muc.create(roomName, description, mapss, listJid);
            muc.changeSubject(description);
            muc.changeRoomName(roomName);

        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    public void loadRooms(SmackConnection smackConnection) {
        try {

            if ((SmackConnection.xmppTcpConnection == null) || !SmackConnection.xmppTcpConnection.isConnected()) {
                return;
            }
            MultiUserChatLightManager mucLightManager = MultiUserChatLightManager.getInstanceFor(SmackConnection.xmppTcpConnection);
            // Asks the server which rooms on muclight.<host> this account occupies; each local
            // part of a returned JID is a group id.
            List<Jid> myGroupList = mucLightManager.getOccupiedRooms(JidCreate.domainBareFrom(Domainpart.from(roomService.substring(1) + XMPP_HOST)));
            for (Jid jid : myGroupList) {
                // A room JID without a local part cannot map to a group id and is skipped.
                if (jid.getLocalpartOrNull() == null) {
                    continue;
                }
                String groupJid = jid.getLocalpartOrNull().toString();
                //check for groupInfo conflicts
                List<DBGroupInfo> groupInfoList = DBGroupInfo.getGroupInfo(groupJid);
                // Only rooms with an empty DBGroupInfo result are fetched from the server. A null
                // result also skips the room, and rooms already stored are left untouched here.
                if ((groupInfoList != null) && (groupInfoList.size() == 0)) {
                    MultiUserChatLight muc = mucLightManager.getMultiUserChatLight(JidCreate.entityBareFrom(jid));
                    MUCLightRoomInfo businessInfo = muc.getFullInfo();
                    String roomSubject = muc.getConfiguration().getSubject();
                    String groupName = businessInfo.getConfiguration().getRoomName();
                    HashMap<Jid, MUCLightAffiliation> jidMUCAffiliationHashMap = businessInfo.getOccupants();
                    // Collects every occupant local part except "admin" into a JSON array, and
                    // takes an owner as creator. With several owners, the last one met in HashMap
                    // order wins, and that may be admin.
                    Iterator it = jidMUCAffiliationHashMap.keySet().iterator();
                    String groupCreator = "";
                    JSONArray memberArray = new JSONArray();
                    while (it.hasNext()) {
                        Jid btjid = (Jid) it.next();
                        if (btjid.getLocalpartOrNull() != null) {
                            if (jidMUCAffiliationHashMap.get(btjid).equals(MUCLightAffiliation.owner)) {
                                groupCreator = btjid.getLocalpartOrNull().toString();
                                if (!btjid.getLocalpartOrNull().toString().equals("admin")) {
                                    memberArray.put(btjid.getLocalpartOrNull().toString());
                                }
                            } else {
                                if (!btjid.getLocalpartOrNull().toString().equals("admin")) {
                                    memberArray.put(btjid.getLocalpartOrNull().toString());
                                }
                            }
                        }
                    }
                    // The table is read again just before writing, and loadNewGroup checks once
                    // more. A row that appeared meanwhile instead gets its image URL and
                    // last-message time updated and a jpg DBFileEncrypt record keyed by the group
                    // id.
                    if ((DBGroupInfo.getGroupInfo(groupJid) == null) || (DBGroupInfo.getGroupInfo(groupJid).size() == 0)) {
                        // Every group loaded here starts with mute value 0.
                        loadNewGroup(groupName, memberArray.toString(), groupCreator, groupJid, roomSubject, 0);
                    } else {
                        DBGroupInfo.updateGroupImageUpdateTime(groupJid, "https://storage.example/files/GP_" + groupJid + ".jpg");
                        DBGroupInfo.updateGroupLastMessageTime(groupJid, roomSubject);
                        DBFileEncrypt dbFileEncrypt = new DBFileEncrypt();
                        dbFileEncrypt.setCreatedDate(String.valueOf(System.currentTimeMillis()));
                        dbFileEncrypt.setMessageID(groupJid);
                        dbFileEncrypt.setStory(false);
                        dbFileEncrypt.setFileType("jpg");
                        dbFileEncrypt.save();
                    }
                }
            }
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    /**
     * Inserts the group row, a mute setting, a nickname equal to the room name and a jpg
     * DBFileEncrypt record keyed by the group id. It then sets the last message id and broadcasts
     * loading_rooms with a groupId extra. When a row already exists it does nothing, so repeat
     * calls insert no duplicates.
     */
    private void loadNewGroup(String roomName, String membersString, String groupCreator, String groupJid, String roomSubject, int muteValue) {
        List<DBGroupInfo> groupInfo = DBGroupInfo.getGroupInfo(groupJid);
        if (groupInfo == null || groupInfo.size() == 0) {
            DBGroupInfo dbGroupInfo = new DBGroupInfo(roomName, membersString, groupCreator, groupJid, roomSubject);
            // The room subject is stored as the last message time, and a null or empty subject
            // becomes "".
            dbGroupInfo.setLastMessageTime(TextUtils.isEmpty(roomSubject) ? "" : roomSubject);
            dbGroupInfo.save();
            new DBGroupMuteNotifications(groupJid, muteValue).save();
            new DBGroupInfoNickName(groupJid, roomName).save();
            DBFileEncrypt dbFileEncrypt = new DBFileEncrypt();
            dbFileEncrypt.setCreatedDate(String.valueOf(System.currentTimeMillis()));
            dbFileEncrypt.setMessageID(groupJid);
            dbFileEncrypt.setStory(false);
            dbFileEncrypt.setFileType("jpg");
            dbFileEncrypt.save();
            // The last message id becomes the current time in milliseconds, as a string.
            DBGroupInfo.updateGroupLastMessageId(groupJid, String.valueOf(System.currentTimeMillis()));
            Intent intent = new Intent("loading_rooms");
            intent.setPackage(AppController.getInstance().getPackageName());
            intent.putExtra("groupId", groupJid);
            AppController.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Sends rcn.xmpp.newmessage carrying the message id; setPackage limits delivery to this app.
     */
    private void broadcastReceivedMessage(long id) {
        Intent pushNotification = new Intent("rcn.xmpp.newmessage");
        pushNotification.setPackage(context.getPackageName());
        pushNotification.putExtra("b_message_id", id);
        pushNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(pushNotification);
    }

    /**
     * Refreshes the member list and owner of one locally known group from the server, then
     * broadcasts loading_rooms. Groups without a local row are not created here.
     */
    public void loadRoomsWhenAffiliationChanged(SmackConnection smackConnection, String groupJid) {
        try {

            if (SmackConnection.xmppTcpConnection == null)
                return;

            if (!SmackConnection.xmppTcpConnection.isConnected())
                return;

            // The three static groups named in string resources are never refreshed by this
            // method.
            if (groupJid.equals(context.getResources().getString(R.string.ravn_community)) || groupJid.equals(context.getResources().getString(R.string.crypto_talk)) || groupJid.equals(context.getResources().getString(R.string.ensegundos)))
                return;

            MultiUserChatLightManager mucLightManager = MultiUserChatLightManager.getInstanceFor(SmackConnection.xmppTcpConnection);

            // Lists all occupied rooms and scans for the one whose local part equals groupJid. A
            // group the account no longer occupies is therefore skipped with no update.
            List<Jid> myGroupList = mucLightManager.getOccupiedRooms(JidCreate.domainBareFrom(Domainpart.from(roomService.substring(1) + XMPP_HOST)));
            try {

                //update existing room

                for (Jid jid : myGroupList) {
                    String nujidString = jid.getLocalpartOrNull().toString();
                    if (!(nujidString.equals(groupJid))) {
                        continue;
                    }

                    MultiUserChatLight muc = mucLightManager.getMultiUserChatLight(JidCreate.entityBareFrom(jid));
                    MUCLightRoomInfo roomInfo = muc.getFullInfo();
                    String roomSubject = muc.getConfiguration().getSubject();
                    String groupName = roomInfo.getConfiguration().getRoomName();
                    HashMap<Jid, MUCLightAffiliation> map = roomInfo.getOccupants();
                    Iterator it = map.keySet().iterator();
                    // Same member rule as loadRooms: all occupant local parts except "admin", with
                    // an owner as the stored admin.
                    JSONArray jsonArray = new JSONArray();
                    String owner = "";
                    while (it.hasNext()) {
                        Jid btjid = (Jid) it.next();
                        if (btjid.getLocalpartOrNull() != null) {
                            if (map.get(btjid).equals(MUCLightAffiliation.owner)) {
                                owner = btjid.getLocalpartOrNull().toString();
                                if (!btjid.getLocalpartOrNull().toString().equals("admin")) {
                                    jsonArray.put(btjid.getLocalpartOrNull().toString());
                                }
                            } else {
                                if (!btjid.getLocalpartOrNull().toString().equals("admin")) {
                                    jsonArray.put(btjid.getLocalpartOrNull().toString());
                                }
                            }
                        }
                    }

                    // Only an existing row is updated; members are stored as the JSON array
                    // string, e.g. ["111","222"].
                    if ((DBGroupInfo.getGroupInfo(groupJid) != null)
                            && (DBGroupInfo.getGroupInfo(groupJid).size() != 0)) {
                        DBGroupInfo.updateGroupMembers(groupJid, jsonArray.toString());
                        DBGroupInfo.updateGroupAdmin(groupJid, owner);

                        Intent intent = new Intent("loading_rooms");
                        intent.setPackage(AppController.getInstance().getPackageName());
                        intent.putExtra("groupId", groupJid);
                        AppController.getInstance().sendBroadcast(intent);
                    }

                    // Only one room on the service can carry this local part, so the scan stops at
                    // the match.
                    break;

                }

            } catch (Exception e) {
                Utils.reportException(e);
            }
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }


    /**
     * Leaves the room on the server only; local rows for the group are not touched here.
     */
    public void leftGroup(String groupJid, MultiUserChatLightManager mucLightmanager) {
        String jid = groupJid + roomService + XMPP_HOST;
        try {
            MultiUserChatLight muc = mucLightmanager.getMultiUserChatLight(JidCreate.entityBareFrom(jid));
            muc.leave();
        } catch (Exception e) {
            Utils.reportException(e);
        }

    }

    /**
     * Sends the whole JID-to-affiliation map as one change. addMember and removeMember use the
     * same call with member and none.
     */
    public void changeAffiliation(String groupJid, HashMap<Jid, MUCLightAffiliation> jidMUCAffiliationHashMap, MultiUserChatLightManager mucLightmanager) {
        String jid = groupJid + roomService + XMPP_HOST;
        try {
            MultiUserChatLight muc = mucLightmanager.getMultiUserChatLight(JidCreate.entityBareFrom(jid));

            muc.changeAffiliations(jidMUCAffiliationHashMap);
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    /**
     * Only the listed JID and network exceptions are caught; any other exception reaches the
     * caller.
     */
    public void changeGroupName(String groupJid, String roomName, MultiUserChatLightManager mucLightmanager) {
        String jid = groupJid + roomService + XMPP_HOST;
        MultiUserChatLight muc;
        try {
            muc = mucLightmanager.getMultiUserChatLight(JidCreate.entityBareFrom(jid));
            muc.changeRoomName(roomName);
        } catch (XmppStringprepException | InterruptedException | SmackException.NotConnectedException | SmackException.NoResponseException | XMPPException.XMPPErrorException e) {
            Utils.reportException(e);
        }

    }

    /**
     * userJid is a local part only, and "@" plus the host is appended, e.g. 111 becomes
     * 111@<host>.
     */
    public void joinGroup(String groupJid, String userJid, MultiUserChatLightManager mucLightmanager) {
        String jid = groupJid + roomService + XMPP_HOST;
        try {
            MultiUserChatLight muc = mucLightmanager.getMultiUserChatLight(JidCreate.entityBareFrom(jid));

            HashMap<Jid, MUCLightAffiliation> jidMUCLightAffiliation = new HashMap<>();
            jidMUCLightAffiliation.put(JidCreate.from(userJid + "@" + XMPP_HOST), MUCLightAffiliation.member);
            muc.changeAffiliations(jidMUCLightAffiliation);
        } catch (XmppStringprepException | InterruptedException | SmackException.NotConnectedException | SmackException.NoResponseException | XMPPException.XMPPErrorException e) {
            Utils.reportException(e);
        }
    }

    /**
     * Each user's phone number serves as their JID local part. All users are added as members in
     * one change; an empty list still makes the call with an empty map.
     */
    public void addMember(String groupJid, List<DBRavnUser> membersList, MultiUserChatLightManager mucLightManager) {
        String jid = groupJid + roomService + XMPP_HOST;
        try {
            MultiUserChatLight muc = mucLightManager.getMultiUserChatLight(JidCreate.entityBareFrom(jid));
            HashMap<Jid, MUCLightAffiliation> jidMUCLightAffiliations = new HashMap<>();
            for (int iterator = 0; iterator < membersList.size(); iterator++) {
                jidMUCLightAffiliations.put(JidCreate.from(membersList.get(iterator).getPhoneNumber() + "@" + XMPP_HOST), MUCLightAffiliation.member);
            }
            muc.changeAffiliations(jidMUCLightAffiliations);
        } catch (XmppStringprepException | InterruptedException | SmackException.NotConnectedException | SmackException.NoResponseException | XMPPException.XMPPErrorException e) {
            Utils.reportException(e);
        }
    }

    /**
     * Unlike joinGroup, user is a full Jid. Affiliation none takes that user out of the room.
     */
    public void removeMember(String groupJid, Jid user, MultiUserChatLightManager mucLightManager) {
        String jid = groupJid + roomService + XMPP_HOST;
        try {
            MultiUserChatLight muc = mucLightManager.getMultiUserChatLight(JidCreate.entityBareFrom(jid));
            HashMap<Jid, MUCLightAffiliation> jidMUCLightAffiliations = new HashMap<>();
            jidMUCLightAffiliations.put(user, MUCLightAffiliation.none);
            muc.changeAffiliations(jidMUCLightAffiliations);
        } catch (XmppStringprepException | InterruptedException | SmackException.NotConnectedException | SmackException.NoResponseException | XMPPException.XMPPErrorException e) {
            Utils.reportException(e);
        }
    }

    @Override
    public void subscribeFailed(String error) {
          Log.d("MucGroup", "subscribed>>>"+error);
    }

    @Override
    public void subscribed() {

    }

    @Override
    public void subscribed(final String groupJid) {
          Log.d("MucGroup", "subscribed");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(groupJid)) {
                    return;
                }

                // Read before contacting the server to choose between refreshing members and
                // inserting a new row.
                List<DBGroupInfo> dbGroupList = DBGroupInfo.getGroupInfo(groupJid);

                try {
                    MultiUserChatLightManager mucLightManager = MultiUserChatLightManager.getInstanceFor(SmackConnection.xmppTcpConnection);
                    MultiUserChatLight muc = mucLightManager.getMultiUserChatLight(JidCreate.entityBareFrom(JidCreate.entityBareFrom(groupJid + roomService + XMPP_HOST)));
                    MUCLightRoomInfo roomInfo = muc.getFullInfo();
                    String roomSubject = muc.getConfiguration().getSubject();
                    String groupName = roomInfo.getConfiguration().getRoomName();
                    HashMap<Jid, MUCLightAffiliation> map = roomInfo.getOccupants();
                    Iterator it = map.keySet().iterator();
                    JSONArray jsonArray = new JSONArray();
                    String owner = "";
                    while (it.hasNext()) {
                        Jid btjid = (Jid) it.next();
                        if (map.get(btjid).equals(MUCLightAffiliation.owner)) {
                            owner = btjid.getLocalpartOrNull().toString();
                            if (!btjid.getLocalpartOrNull().toString().equals("admin")) {
                                jsonArray.put(btjid.getLocalpartOrNull().toString());
                            }
                        } else {
                            if (!btjid.getLocalpartOrNull().toString().equals("admin")) {
                                jsonArray.put(btjid.getLocalpartOrNull().toString());
                            }
                        }
                    }
                    // An existing group only gets its member list refreshed; owner, name and
                    // subject stay as stored.
                    if (dbGroupList.size() > 0) {
                        DBGroupInfo groupInfo = dbGroupList.get(0);
                        DBGroupInfo.updateGroupMembers(groupJid, jsonArray.toString());
                    } else {
                        // Inserts a new row with mute 0 and a nickname equal to the room name,
                        // then sets last-message time and image URL. Unlike loadNewGroup, no
                        // groupId broadcast is sent; only the general one below.
                        List<DBGroupInfo> groupInfo = DBGroupInfo.getGroupInfo(groupJid);
                        if (groupInfo != null) {
                            DBGroupInfo dbGroupInfo = new DBGroupInfo(groupName, jsonArray.toString(), owner, groupJid, roomSubject);
                            dbGroupInfo.setLastMessageTime(!TextUtils.isEmpty(roomSubject) ? roomSubject : "");
                            dbGroupInfo.save();
                            new DBGroupMuteNotifications(groupJid, 0).save();
                            new DBGroupInfoNickName(groupJid, groupName).save();
                            DBGroupInfo.updateGroupLastMessageTime(groupJid, roomSubject);
                            DBGroupInfo.updateGroupImageUpdateTime(groupJid, "https://storage.example/files/GP_" + groupJid + ".jpg");
                        }
                    }

                    // Announces the join to the room, using the current time in the GJ-prefixed
                    // stanza id.
                    sendGroupJoinedMessage(groupJid, String.valueOf(System.currentTimeMillis()));
                    String number = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);
                    // The welcome message uses the group id as its message id, so it is written
                    // only once per group. A later subscription finds it and skips.
                    DBMessage dbMessage = DBMessage.getMessageByMessageId(groupJid);
                    if (dbMessage == null) {
                        sendWelcomeMessage(groupJid, number, groupName);
                    }
                    broadcastGroupAdded();
                } catch (Exception e) {
                    Utils.reportException(e);
                }

            }
        }).start();
    }

    /**
     * Stores a local info message, marked seen and sent by this user, with text chosen by which
     * static group the id matches. The group id doubles as message id and number. groupId must be
     * numeric, e.g. 12345, or parseLong throws and the caller's catch reports it.
     */
    private void sendWelcomeMessage(String groupId, String nunber, String roomName) {
        String message = null;
        if (groupId.equals(context.getResources().getString(R.string.ravn_community))) {
            message = context.getResources().getString(R.string.welcome_in_ravn_community);
        } else if (groupId.equals(context.getResources().getString(R.string.crypto_talk))) {
            message = context.getResources().getString(R.string.welcome_in_cryptotalk);
        } else if (groupId.equals(context.getResources().getString(R.string.ensegundos))) {
            message = context.getResources().getString(R.string.welcome_in_ensegundos);
        }
        DBMessage dbMessage = new DBMessage();
        dbMessage.setMsg(message);
        dbMessage.setDate(new Date());
        dbMessage.setSeen(true);
        dbMessage.setDelivered(false);
        dbMessage.setMyMsg(true);
        dbMessage.setGroup(true);
        dbMessage.setMessageId(groupId);
        dbMessage.setMimeType("info");
        dbMessage.setNumber(groupId);
        dbMessage.setSent(Constants.MessageDeliveryStatus.Sent);
        dbMessage.save();
        DBGroupInfo.updateGroupLastMessageId(groupId, String.valueOf(System.currentTimeMillis()));
        broadcastReceivedMessage(Long.parseLong(groupId));
    }

    /**
     * Sends a groupchat stanza with JSON body {"groupId":...}. A value already containing '@' is
     * used as the full address; otherwise the room address is built. An empty group id sends
     * nothing.
     */
    private void sendGroupJoinedMessage(String groupJid, String Id) {
        Message message = new Message();
        if (!TextUtils.isEmpty(groupJid)) {
            Jid jid = null;
            try {
                jid = JidCreate.from(groupJid.contains("@") ? groupJid : groupJid + roomService + XMPP_HOST);
            } catch (XmppStringprepException e) {
                Utils.reportException(e);
            }
            message.setTo(jid);
            message.setType(Message.Type.groupchat);
            message.setStanzaId(GROUP_JOINED_PREFIX + Id);
            JSONObject jsonObject = new JSONObject();
            try {
                // On a fresh object, accumulate simply stores the single value.
                jsonObject.accumulate("groupId", groupJid);
                message.setBody(jsonObject.toString());
            } catch (JSONException e) {
                Utils.reportException(e);
            }
            try {
                // Uses the shared connection directly; a dropped connection is reported, not
                // thrown.
                SmackConnection.xmppTcpConnection.sendStanza(message);
            } catch (SmackException.NotConnectedException |
                    InterruptedException e) {
                Utils.reportException(e);
            }
        }
    }

    /**
     * Same loading_rooms action as the per-group broadcasts but with no groupId extra, so
     * receivers get no group id.
     */
    private void broadcastGroupAdded() {
        Intent addGroupBroadCast = new Intent("loading_rooms");
        addGroupBroadCast.setPackage(AppController.getInstance().getPackageName());
        addGroupBroadCast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppController.getInstance().sendBroadcast(addGroupBroadCast);
    }
}
