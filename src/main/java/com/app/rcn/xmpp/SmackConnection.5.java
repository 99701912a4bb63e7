package com.app.rcn.xmpp;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.app.rcn.R;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.events.FileUploadEvent;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.WorkQueue;
import com.app.rcn.xmpp.muc.MucGroup;
import com.app.rcn.xmpp.muc.SubscribeListener;
import com.app.rcn.xmpp.muc.SubscribeUserThread;

import java.io.File;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.muclight.MUCLightAffiliation;
import org.jivesoftware.smackx.muclight.MultiUserChatLightManager;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppDateTime;

public class SmackConnection implements ConnectionListener, RosterListener, MessageEventNotificationListener, SubscribeListener, org.jivesoftware.smack.roster.SubscribeListener {

    public static boolean connecting;
    public static XMPPTCPConnection xmppTcpConnection;
    String TAG = getClass().getName();
    private Context context;
    private AWSCredentials awsCredentials;
    private String groupId;

    public enum ConnectionState {
        CONNECTED,
        CONNECTING,
        RECONNECTING,
        DISCONNECTED,
        AUTHENTICATED
    }

    private void fileUploaded(DBMessage message, String token, DBFile fileId, String type, String URL, String duration) {
        String messageId = message.getMessageId();
        message.setSent(Constants.MessageDeliveryStatus.Uploaded);
        message.setMsg(URL);
        message.save();
        EventBus.getDefault().post(new FileUploadEvent(URL, fileId.getMimeType(), token, fileId, "success", false));

        Intent statusChangeIntent = new Intent();
        statusChangeIntent.setAction("s3.file.uploaded");
        statusChangeIntent.putExtra("status", "success");
        context.sendBroadcast(statusChangeIntent);
        DBFile fileDTO;
        // Only PDFs use the passed file; other types are reloaded from the database
        switch (type) {
            case "pdf":
                fileDTO = fileId;
                break;
            default:
                fileDTO = DBFile.findById(DBFile.class, message.getFileId());
                break;
        }

        if (fileDTO != null) {
            try {
                fileDTO.setToken(token);
                fileDTO.setStatus(1);
                fileDTO.save();
                String msg = null;
                switch (fileDTO.getMimeType()) {
                    case "mp4":
                        msg = "!!!ENCRYPTED VIDEO, UPDATE APP TO SEE!!!";
                        break;
                    case "jpg":
                        msg = "!!!ENCRYPTED FILE, UPDATE APP TO SEE!!!";
                        break;
                    case "pdf":
                        msg = "!!!PDF!!!";
                        break;

                    case "3gp":
                        msg = "!!!AUDIO!!!";
                        break;

                }

                JSONObject obj = new JSONObject();
                obj.put("token", token);
                obj.put("message", message.getMsg());

                msg = msg + obj.toString();
                getInstance(context).sendMessage(message.getId(), msg, message.getNumber() + "@203.0.113.10",
                        messageId, message.isGroup(), false, fileDTO.getMimeType(), token, URL, fileDTO.getFileSize(), false, duration);
            } catch (JSONException e) {
                Utils.reportException(e);
            }

        }
    }

    public void fileSentFailed(DBMessage message) {
        message.setSent(Constants.MessageDeliveryStatus.NotSent);
        message.save();


    }


    private void uploadFileToServer(final DBFile fileDTO, final DBMessage message) {
        try {
            if (Utils.haveNetworkConnection(context)) {
                uploadFile(fileDTO, message);
            }
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    private void uploadFile(final DBFile fileDTO, final DBMessage message) {

        final File file = new File(fileDTO.getName());
        try {
            awsCredentials = new AWSCredentials() {
                @Override
                public String getAWSAccessKeyId() {
                    return AppController.getInstance().getApplicationContext().getString(R.string.access_id);
                }

                @Override
                public String getAWSSecretKey() {
                    return AppController.getInstance().getApplicationContext().getString(R.string.secret_key);

                }
            };

            AmazonS3Client amazonS3Client = new AmazonS3Client(awsCredentials);
            amazonS3Client.setBucketAcl(AppController.getInstance().getApplicationContext().getString(R.string.bucket), CannedAccessControlList.PublicRead);
            TransferUtility transferUtility = new TransferUtility(amazonS3Client, AppController.getInstance());
            TransferObserver observer = transferUtility.upload(AppController.getInstance().getApplicationContext().getString(R.string.bucket),
            /* The key for the uploaded object */ file.getName(),
            /* The file where the data to upload exists */ file);

            final URL url = amazonS3Client.getUrl(AppController.getInstance().getApplicationContext().getString(R.string.bucket),
                                    /* The key for the uploaded object */                            file.getName());


            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    if (state.equals(TransferState.COMPLETED)) {
                        int token = new SecureRandom().nextInt(20000) + 10000;
                        message.setMsg(String.valueOf(url));
                        fileUploaded(message, String.valueOf(token), fileDTO, fileDTO.getMimeType(), String.valueOf(url), (fileDTO.getMimeType() != null && fileDTO.getMimeType().equals("3gp")) ? getDuration(file.getAbsolutePath()) : "");
                        if (file.getName().contains(".pdf")) {
                            fileDTO.setName(url.toString());
                        }

                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                }

                @Override
                public void onError(int id, Exception ex) {
                    fileSentFailed(message);
                }
            });
        } catch (Exception ex) {
            fileSentFailed(message);
        }
    }

    public String getDuration(String file) {
        String uriOfFile = file;
        String duration = null;
        Uri uri = Uri.parse(uriOfFile);
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            uri = Uri.parse(uriOfFile);
            mmr.setDataSource(uri.getPath());
            duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mmr.release();
        } catch (Exception e) {
            duration = "0";
        }

        return SmackConnection.duration(duration);
    }

    public static String duration(String time) throws ParseException {
        String formatedTime = "00:00";
        try {


            long min = TimeUnit.MILLISECONDS.toMinutes(Long.parseLong(time));
            long sec = java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(time)) -
                    java.util.concurrent.TimeUnit.MINUTES.toSeconds(
                            java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(Long.parseLong(time))
                    );
            return String.format(Locale.getDefault(), "%02d" + ":" + "%02d", min, sec);

        } catch (Exception ex) {
            return formatedTime;
        }

    }

    @Override
    public void connectionClosedOnError(Exception e) {
        connecting = false;
        setAllInProcessMessagesToNotSent();
        sendStatusChangeBroadCast(3);
        saveLog("CONNECTION CLOSED ON ERROR");
        sendConnectionEvent(8);
    }

    private void reconnect() {
        try {
            if (!SmackConnection.xmppTcpConnection.isConnected()) {
                SmackConnection.xmppTcpConnection.connect();
                SmackConnection.xmppTcpConnection.login();
            } else {
                SmackConnection.xmppTcpConnection.login();
            }
            saveLog("RECONNECT CALLED");
        } catch (Exception ex) {
        }
    }

    @Override
    public void reconnectingIn(int seconds) {
        connecting = true;
        SmackService.sConnectionState = ConnectionState.RECONNECTING;
        sendStatusChangeBroadCast(1);
        saveLog("RECONNECTING IN " + seconds);
        sendConnectionEvent(5);
    }

    @Override
    public void reconnectionSuccessful() {
        SmackService.sConnectionState = ConnectionState.CONNECTED;
        saveLog("RECONNECTION SUCCESSFUL");
        sendStatusChangeBroadCast(2);
        sendConnectionEvent(6);
        connecting = false;
    }

    @Override
    public void reconnectionFailed(Exception e) {
        connecting = false;
        SmackService.sConnectionState = ConnectionState.DISCONNECTED;
        saveLog("RECONNECTION FAILED");
        sendConnectionEvent(7);
    }

    public void sendStatusChangeBroadCast(int statusCode) {
        Intent intent = new Intent("rcn.xmpp.statuschange");
        intent.setPackage(context.getPackageName());
        intent.putExtra("status_changed", statusCode);
        if (Build.VERSION.SDK_INT >= 16)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    @Override
    public void entriesAdded(Collection<Jid> addresses) {
        rebuildRoster();
    }

    @Override
    public void entriesUpdated(Collection<Jid> addresses) {
        Utils.showDebugLog(getClass() + ":entriesUpdated()");
    }

    @Override
    public void entriesDeleted(Collection<Jid> addresses) {
        if (addresses != null && addresses.size() > 0) {
            for (Jid jid : addresses) {
                Localpart userPart = jid.getLocalpartOrNull();
                if (userPart != null) {
                    DBRavnUser ravnUser = DBRavnUser.ravnUserOfUserName(userPart.toString());
                    if (ravnUser != null) {
                        DBMessage.deleteAllMessageofNumber(AppController.getInstance(), ravnUser.getPhoneNumber());
                        ravnUser.setUserStatus(Constants.UserStatus.Offline);
                        ravnUser.setStatus(0);
                        ravnUser.delete();
                    }
                }
                Intent intent = new Intent("rcn.xmpp.messagedeleted");
                intent.setPackage(context.getPackageName());
                intent.putExtra("b_phoneNumber", userPart.toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.sendBroadcast(intent);
                Intent roosterLoad = new Intent("loading_contact");
                roosterLoad.setPackage(context.getPackageName());
                roosterLoad.putExtra("roster_removed", true);
                roosterLoad.putExtra("b_phoneNumber", userPart.toString());
                context.sendBroadcast(roosterLoad);
            }
        }
    }

    @Override
    public void presenceChanged(Presence presence) {
        Utils.showDebugLog(getClass() + ": PRESENCE CHANGED");
    }

    @Override
    public void composingNotification(String id, String packerId) {
        String name = Utils.getUserName(id);
        if (name.equals(AppController.getInstance().getActiveUser())) {
            broadcastComposingMessage();
        }

    }

    @Override
    public void deliveredNotification(String id, String packetId) {
        DeliveredNotification notif = new DeliveredNotification(id, packetId);
        WorkQueue.getInstance().execute(notif);
    }

    @Override
    public void displayedNotification(String id, String packetId) {
        DisplayedNotification notif = new DisplayedNotification(id, packetId);
        WorkQueue.getInstance().execute(notif);
    }

    @Override
    public void cancelledNotification(String arg0, String arg1) {

    }

    @Override
    public void offlineNotification(String arg0, String arg1) {

    }

    private int getNotifIdFromId(String id) {

        return 11111;
    }

    private void setAllInProcessMessagesToNotSent() {
    }

    @Override
    public void subscribed(String mucGroup_) {
    }

    @Override
    public org.jivesoftware.smack.roster.SubscribeListener.SubscribeAnswer processSubscribe(Jid from, Presence presence) {
        return null;
    }


    class ProcessMessage extends Thread {
        Message message;
        boolean isCarbonMessage;

        ProcessMessage(Message messageBeingProcessed, boolean isCarbonMessage) {
            this.message = messageBeingProcessed;
            this.isCarbonMessage = isCarbonMessage;
        }
    }

    class DisplayedNotification extends Thread {
        String from;
        String packetID;

        public DisplayedNotification(String from, String packerId) {
            this.from = from;
            this.packetID = packerId;
        }

        @Override
        public void run() {
            super.run();
            List<DBMessage> dbMessages = DBMessage.getMessageFromMessageId(packetID);
            if (!dbMessages.isEmpty()) {
                DBMessage dbMessage = dbMessages.get(0);
                DBMessage.updateSeenStatus(dbMessage.getMessageId());
                broadcastUpdateMessage(packetID, dbMessage.getId());
            }
        }
    }

    class DeliveredNotification extends Thread {

        String from;
        String packetID;

        DeliveredNotification(String from, String packerId) {
            this.from = from;
            this.packetID = packerId;
        }

        @Override
        public void run() {
            super.run();
            List<DBMessage> dbMessages = DBMessage.getMessageFromMessageId(packetID);
            if (dbMessages.isEmpty()) {
                return;
            }
            DBMessage dbMessage = dbMessages.get(0);
            DBMessage.updateDeliveredStatus(dbMessage.getMessageId());
            broadcastUpdateMessage(packetID, dbMessage.getId());
        }
    }

    public void createGroup(final String groupId, final String type, String groupSubject, List<Jid> userAddresses) throws SmackException {
        new MucGroup().createGroup(groupId, type, groupSubject, MultiUserChatLightManager.getInstanceFor(xmppTcpConnection), userAddresses);
    }

    public void changeGroupName(final String groupID, String Subject) {
        new MucGroup().changeGroupName(groupID, Subject, MultiUserChatLightManager.getInstanceFor(xmppTcpConnection));
    }

    public void joinGroup(final String groupID) {
        subscribeUser(this, groupID);
    }

    private void subscribeUser(SubscribeListener subscribeListener, String groupID) {
        this.groupId = groupID;
        SubscribeUserThread subscribeUserThread = new SubscribeUserThread(subscribeListener, SmackConnection.xmppTcpConnection, groupID, false);
        WorkQueue.getInstance().execute(subscribeUserThread);
    }

    public void addMember(final String groupId, final List<DBRavnUser> users) {
        new MucGroup().addMember(groupId, users, MultiUserChatLightManager.getInstanceFor(xmppTcpConnection));
    }

    public void removeMember(final String groupId, final String user) throws XmppStringprepException {
        MultiUserChatLightManager mucLightManager = MultiUserChatLightManager.getInstanceFor(xmppTcpConnection);
        new MucGroup().removeMember(groupId, JidCreate.bareFrom(user + "@203.0.113.10"), mucLightManager);
    }

    public void leftGroup(final String groupId) {

        new MucGroup().leftGroup(groupId, MultiUserChatLightManager.getInstanceFor(xmppTcpConnection));
    }

    public void changeAffiliation(final String groupId, HashMap<Jid, MUCLightAffiliation> members) {
        new MucGroup().changeAffiliation(groupId, members, MultiUserChatLightManager.getInstanceFor(xmppTcpConnection));

    }

    public void loadGroupOfflineMessages(Jid participantJID, String jid) {
        int pageSize = 100;
        loadGroupOfflineMessages(participantJID, jid, pageSize);
    }

    private void getPlainMamMessages(Date startTime) {
        try {
            MamManager mamManager = MamManager.getInstanceFor(xmppTcpConnection);
            Log.d("MAM", String.valueOf(startTime));
            long now = Calendar.getInstance().getTimeInMillis();
            // Query up to 30 seconds past the current time
            MamManager.MamQueryResult mamQueryResult = mamManager.queryArchive(startTime, new Date(now + 30000L));
            extractMamData(mamManager, mamQueryResult);
        } catch (Exception ex) {
            Utils.reportException(ex);
        }
    }

    private void extractMamData(MamManager mamManager, MamManager.MamQueryResult mamQueryResult) {
        List<Message> messages = new ArrayList<>();
        if (mamQueryResult.forwardedMessages.size() > 0) {
            for (Forwarded forwarded : mamQueryResult.forwardedMessages) {
                Stanza forwardedStanza = forwarded.getForwardedStanza();
                if (forwardedStanza instanceof Message) {
                    Message message = (Message) forwardedStanza;
                    if (message.getStanzaId() != null && message.getBody() != null) {
                        message.addExtension(forwarded.getDelayInformation());
                        messages.add(message);
                    }
                }
            }
        }
        for (Message message : messages) {
            processMessage(message, false);
        }

        String last = mamQueryResult.mamFin.getRSMSet().getLast();
        while (!TextUtils.isEmpty(last)) {
            try {
                mamQueryResult = mamManager.pageNext(mamQueryResult, 50);
                if (mamQueryResult.forwardedMessages.size() > 0) {
                    extractMamData(mamManager, mamQueryResult);
                }
                last = mamQueryResult.mamFin.getRSMSet().getLast();
            } catch (Exception e) {
                Log.d(TAG, "MamMessagesException" + e.getMessage());
                break;
            }
        }
    }

    private void loadGroupOfflineMessages(Jid participantJID, String groupId, int pageSize) {
        if (groupId == null) {
            return;
        }
    }

    private void purgeMam(final Date startDate, final Date endDate) {

        try {
            final Iterator<DBRavnUser> userIterator = DBRavnUser.getAllFriends(false).iterator();
            Iterator<DBGroupInfo> dbGroupInfoIterator = DBGroupInfo.getGroupInfos();
            purgeMamMemberInternal(userIterator, startDate, endDate);
            purgeMamGroupInternal(dbGroupInfoIterator, startDate, endDate);

        } catch (SmackException.NotConnectedException e) {
            Utils.reportException(e);
        } catch (InterruptedException e) {
            Utils.reportException(e);
        } catch (XmppStringprepException e) {
            Utils.reportException(e);
        }
    }

    private void purgeMamGroupInternal(final Iterator<DBGroupInfo> dbGroupInfoIterator, final Date start, final Date end) throws SmackException.NotConnectedException, InterruptedException, XmppStringprepException {
        if (dbGroupInfoIterator.hasNext()) {
            DBGroupInfo groupInfo = dbGroupInfoIterator.next();
            PurgeMam purgeMam = new PurgeMam(XmppDateTime.formatXEP0082Date(start), XmppDateTime.formatXEP0082Date(end), JidCreate.from(groupInfo.getGroupId() + "@muclight.203.0.113.10"));
            purgeMam.setType(IQ.Type.set);
            xmppTcpConnection.sendIqWithResponseCallback(purgeMam, new StanzaListener() {
                @Override
                public void processStanza(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
                    try {
                        purgeMamGroupInternal(dbGroupInfoIterator, start, end);
                    } catch (XmppStringprepException e) {
                        Utils.reportException(e);
                    }
                }
            });

        }
    }

    private void purgeMamMemberInternal(final Iterator<DBRavnUser> userIterator, final Date start, final Date end) throws SmackException.NotConnectedException, InterruptedException, XmppStringprepException {
        if (userIterator.hasNext()) {
            DBRavnUser ravnUser = userIterator.next();
            PurgeMam purgeMam = new PurgeMam(XmppDateTime.formatXEP0082Date(start), XmppDateTime.formatXEP0082Date(end), JidCreate.from(ravnUser.getPhoneNumber() + "@203.0.113.10"));
            purgeMam.setType(IQ.Type.set);
            xmppTcpConnection.sendIqWithResponseCallback(purgeMam, new StanzaListener() {
                @Override
                public void processStanza(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
                    try {
                        purgeMamMemberInternal(userIterator, start, end);
                    } catch (XmppStringprepException e) {
                        Utils.reportException(e);
                    }
                }
            });
        }
    }

    private void saveLog(String message) {
        Log.e("Smack", message);
    }
}
