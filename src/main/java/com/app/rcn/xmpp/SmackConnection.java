package com.app.rcn.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.app.rcn.R;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBGroupInfoNickName;
import com.app.rcn.database.DBGroupMuteNotifications;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBMessageAck;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.SoundPoolPlayer;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.WorkQueue;
import com.app.rcn.views.Util;
import com.app.rcn.xmpp.extensions.AESExtension;
import com.app.rcn.xmpp.extensions.AudioExtension;
import com.app.rcn.xmpp.extensions.DocumentExtension;
import com.app.rcn.xmpp.extensions.GifExtension;
import com.app.rcn.xmpp.extensions.ImageExtension;
import com.app.rcn.xmpp.extensions.LocationExtension;
import com.app.rcn.xmpp.extensions.QuoteExtension;
import com.app.rcn.xmpp.extensions.StoryExtension;
import com.app.rcn.xmpp.extensions.VideoExtension;
import com.app.rcn.xmpp.extensions.WelcomeExtension;
import com.app.rcn.xmpp.muc.SubscribeListener;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderFileLoader;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.delay.provider.DelayInformationProvider;
import org.jivesoftware.smackx.disco.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.muclight.MUCLightAffiliation;
import org.jivesoftware.smackx.muclight.MUCLightRoomInfo;
import org.jivesoftware.smackx.muclight.MultiUserChatLight;
import org.jivesoftware.smackx.muclight.MultiUserChatLightManager;
import org.jivesoftware.smackx.muclight.provider.MUCLightAffiliationsChangeProvider;
import org.jivesoftware.smackx.muclight.provider.MUCLightConfigurationsChangeProvider;
import org.jivesoftware.smackx.muclight.provider.MUCLightInfoIQProvider;
import org.jivesoftware.smackx.offline.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.offline.packet.OfflineMessageRequest;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.json.JSONArray;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

public class SmackConnection implements ConnectionListener,
        RosterListener,
        MessageEventNotificationListener, SubscribeListener, org.jivesoftware.smack.roster.SubscribeListener {

    private static final String PREFIX_GENERIC = "generic";

    public static final String UPDATE_TIME = "com.app.rcn.updatetime";
    public static final String INSTALL_TIME = "com.app.rcn.installtime";
    public static final String OFFLINE_TIME = "com.app.rcn.offlinetime";
    public static final String RELOAD_TIME = "com.app.rcn.reloadtime";
    public static final String OFFLINE_TIME_DELTA = "com.app.rcn.offlinetimedelta";
    private static final int PING_INTERVAL = 60;
    private static final long MAM_LAST_MESSAGE_OVERLAP_INTERVAL = 30000L;
    private static final int DOWNLOAD_SELECTION_REQUEST_CODE = 1;
    private static final int REQUEST_WRITE_STORAGE = 112;
    private static final int DOWNLOAD_IN_BACKGROUND_SELECTION_REQUEST_CODE = 2;
    private static SmackConnection instance;
    public static XMPPTCPConnection xmppTcpConnection;
    public static boolean connecting;
    public static boolean connected;
    public SoundPoolPlayer sound;
    private Context context;
    private static final int MAX_GROUP_OFFLINE_MESSAGE = 100;
    private String groupId;
    static List<TransferObserver> observers;
    static ArrayList<HashMap<String, Object>> transferRecordMaps;
    static TransferUtility transferUtility;
    private static final int INDEX_NOT_CHECKED = -1;
    static Util util;
    static int checkedIndex;
    public StanzaListener ackDeliveredStanzaListener;
    public StanzaListener ackDisplayedStanzaListener;
    private StanzaListener ackStanzaListener;
    private AWSCredentials awsCredentials;
    private BroadcastReceiver broadcastReceiver;
    private CarbonManager carbonManager;
    private PingFailedListener pingFailedListener;
    private PingManager pingManager;
    private ReconnectionManager reconnectionManager;
    String TAG = getClass().getName();
    private String GROUP_CHAT_READ_PREFIX = "GR";
    private String GROUP_JOINED_PREFIX = "GJ";
    private String GROUP_LEFT_PREFIX = "HJ";
    private String NAME_UPDATE_PREFIX = "NU";
    private String IMAGE_UPDATE_PREFIX = "IU";
    private final ArrayList<Integer> sizes = new ArrayList<>();

    // Incoming stanzas: messages already stored under the same id are skipped, presences are handled off-thread.
    private final StanzaListener inListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanza) {
            if (stanza instanceof Message) {
                if (!TextUtils.isEmpty(stanza.getStanzaId())) {
                    List<DBMessage> existingMessages = DBMessage.getMessageFromMessageId(stanza.getStanzaId());
                    if (existingMessages != null && existingMessages.size() > 0) {
                        return;
                    }
                }
                processMessage((Message) stanza, false);
            } else if (stanza instanceof Presence) {
                Presence presence = (Presence) stanza;
                WorkQueue.getInstance().execute(new ProcessPresence(presence));
            }
        }
    };

    public enum ConnectionState {
        CONNECTED,
        CONNECTING,
        RECONNECTING,
        DISCONNECTED,
        AUTHENTICATED,
    }

    public void registerSounds(Context context) {
        sound = new SoundPoolPlayer(context,
                new int[]{R.raw.incoming, R.raw.send_message});
    }




    @Override
    public void subscribeFailed(String jid) {
        Log.d("MucGroup", "subscribed>>>" + jid);
    }

    @Override
    public void subscribed() {
        Log.d("MucGroup", "subscribed");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String JID = AppController.getInstance().getPendingGroupInvite();
                if (TextUtils.isEmpty(JID)) {
                    return;
                }

                List<DBGroupInfo> groupInfoList = DBGroupInfo.getGroupInfo(JID);
                try {
                    MultiUserChatLight multiUserChatLight = MultiUserChatLightManager.getInstanceFor(xmppTcpConnection).getMultiUserChatLight(JidCreate.entityBareFrom(JidCreate.entityBareFrom(JID+"@muclight.203.0.113.10")));
                    MUCLightRoomInfo muclightRoomInfo = multiUserChatLight.getFullInfo();
                    String subjectTime = multiUserChatLight.getConfiguration().getSubject();
                    String roomName = muclightRoomInfo.getConfiguration().getRoomName();
                    String owner="";
                    JSONArray userMembers = new JSONArray();
                    HashMap<Jid, MUCLightAffiliation> occupants = muclightRoomInfo.getOccupants();
                    Iterator<Jid> it = occupants.keySet().iterator();
                    while (it.hasNext()) {
                        Jid userJid = it.next();
                        MUCLightAffiliation occupantsItem = occupants.get(userJid);
                        if (occupantsItem.equals(MUCLightAffiliation.owner)) {
                            owner = userJid.getLocalpartOrNull().toString();
                            if(!userJid.getLocalpartOrNull().toString().contains("admin")){
                                userMembers.put(userJid.getLocalpartOrNull().toString());
                            }
                        }else if(!userJid.getLocalpartOrNull().toString().contains("admin") ){
                            userMembers.put(userJid.getLocalpartOrNull().toString());
                        }
                    }

                    if (groupInfoList.size() > 0) {
                        DBGroupInfo dbGroupInfo = groupInfoList.get(0);
                        DBGroupInfo.updateGroupMembers(JID, userMembers.toString());
                    } else if (DBGroupInfo.getGroupInfo(JID) != null ){
                        DBGroupInfo dbGroupInfo = new DBGroupInfo(roomName, userMembers.toString(), owner, JID, subjectTime);
                        dbGroupInfo.setLastMessageTime(  !TextUtils.isEmpty(subjectTime)?subjectTime:"");
                        dbGroupInfo.save();
                        DBGroupMuteNotifications notifications = new DBGroupMuteNotifications(JID, 0);
                        notifications.save();
                        DBGroupInfoNickName nickName=new DBGroupInfoNickName(JID,roomName);
                        nickName.save();
                        DBGroupInfo.updateGroupLastMessageTime(JID,subjectTime);
                        DBGroupInfo.updateGroupImageUpdateTime(JID,"https://s3.amazonaws.com/example-bucket/GP_" + groupId + ".jpg");
                    }

                    sendGroupJoinedMessage(JID, String.valueOf(System.currentTimeMillis()));
                } catch (Exception e) {
                    Utils.reportException(e);
                }
            }
        });
        thread.start();
    }

    public static SmackConnection getInstance(Context context){
        if(instance == null)
        {
            instance = new SmackConnection(context);
        }
        return instance;
    }
    void switchContext(Context context) {
        this.context = context;
    }

    private SmackConnection(Context context) {
        this.context = context;
        registerSounds(this.context);
    }


    public void connect() throws IOException, XMPPException, SmackException, InterruptedException {
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_password", null);
        String jid = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);
        PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_gcm_token", null);
        if (xmppTcpConnection != null && SmackService.sConnectionState == ConnectionState.CONNECTED)
            return;
        if (xmppTcpConnection != null && SmackService.sConnectionState == ConnectionState.CONNECTING)
            return;
        if (token == null || jid == null)
            return;

        connecting=true;

        SmackService.sConnectionState = ConnectionState.CONNECTING;

        AppController.getInstance().setMyUserId(jid);

        InetAddress address = InetAddress.getByName(ServiceConstants.CHAT_SERVER);
        XMPPTCPConnectionConfiguration connectionConfiguration = XMPPTCPConnectionConfiguration.builder().setXmppDomain(JidCreate.from("203.0.113.10").asDomainBareJid()).
                setPort(80).
                setSendPresence(false).
                setHostAddress(address).setDebuggerEnabled(false).
                setConnectTimeout(45000).setUsernameAndPassword(jid, token).
                setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).
                build();

        setupStreamManagementServerAcks();
        setupDeliveredServerAcks();
        setupDisplayedServerAcks();
        XMPPTCPConnection.setUseStreamManagementResumptionDefault(true);
        XMPPTCPConnection.setUseStreamManagementDefault(true);
        xmppTcpConnection = new XMPPTCPConnection(connectionConfiguration);
        xmppTcpConnection.setReplyTimeout(8000);
        if (xmppTcpConnection != null) {
            ProviderManager.addExtensionProvider("aesencryption", "jabber:AES", new AESExtension.Provider());
            ProviderManager.addExtensionProvider("story", "jabber:story", new StoryExtension.Provider());
            ProviderManager.addExtensionProvider("image", "jabber:image", new ImageExtension.Provider());
            ProviderManager.addExtensionProvider("video", "jabber:video", new VideoExtension.Provider());
            ProviderManager.addExtensionProvider("audio", "jabber:audio", new AudioExtension.Provider());
            ProviderManager.addExtensionProvider("gif", "jabber:gif", new GifExtension.Provider());
            ProviderManager.addExtensionProvider("document", "jabber:document", new DocumentExtension.Provider());
            ProviderManager.addExtensionProvider("quote", "jabber:quote", new QuoteExtension.Provider());
            ProviderManager.addExtensionProvider("location", "jabber:location", new LocationExtension.Provider());
            ProviderManager.addExtensionProvider("welcomeencryption", "jabber:welcome", new WelcomeExtension.Provider());
            ProviderManager.addLoader(new ProviderFileLoader(context.getResources().openRawResource(R.raw.smack)));
            ProviderManager.addExtensionProvider("delay", "urn:xmpp:delay",
                    new DelayInformationProvider());
            ProviderManager.addExtensionProvider("x", "jabber:x:delay",
                    new DelayInformationProvider());
            ProviderManager.addIQProvider("query",
                    "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());
            ProviderManager.addIQProvider("query", "urn:xmpp:muclight:0#info", new MUCLightInfoIQProvider());
            ProviderManager.addExtensionProvider("x", "urn:xmpp:muclight:0#affiliations",
                    new MUCLightAffiliationsChangeProvider());
            ProviderManager.addExtensionProvider("x", "urn:xmpp:muclight:0#configuration",
                    new MUCLightConfigurationsChangeProvider());
            ProviderManager.addIQProvider("offline",
                    "http://jabber.org/protocol/offline",
                    new OfflineMessageRequest.Provider());
            ProviderManager.addExtensionProvider("offline",
                    "http://jabber.org/protocol/offline",
                    new OfflineMessageInfo.Provider());

            xmppTcpConnection.setUseStreamManagementResumption(true);
            xmppTcpConnection.setUseStreamManagement(true);
            xmppTcpConnection.addConnectionListener(this);
            this.reconnectionManager = ReconnectionManager.getInstanceFor(xmppTcpConnection);
            ReconnectionManager.setEnabledPerDefault(true);
            ReconnectionManager.setDefaultFixedDelay(3);
            ReconnectionManager.setDefaultReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
            reconnectionManager.enableAutomaticReconnection();
            Roster roster = Roster.getInstanceFor(xmppTcpConnection);
            roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
            roster.addSubscribeListener(this);
            roster.setRosterLoadedAtLogin(false);
            roster.addRosterListener(this);
            xmppTcpConnection.connect();
            xmppTcpConnection.login(jid, token, Resourcepart.from("ravn"));
            xmppTcpConnection.addSyncStanzaListener(inListener, null);
            MessageEventManager.getInstance().setMessageEventNotificationListener(this);
            connected = true;
        }
    }


    private void setupStreamManagementServerAcks() {
        if (ackStanzaListener == null) {
            ackStanzaListener = new StanzaListener() {
                @Override
                public void processStanza(Stanza p) {
                    String messageId = p.getStanzaId();
                    if (p.getError() == null) {
                        DBMessage.updateSentStatus(messageId);
                        Log.d(TAG, "Process SENT ack " + messageId);
                        sendSentStatusBroadCast(-1, messageId, Constants.MessageDeliveryStatus.Sent);
                        if (sound != null) {
                            sound.playShortResource(R.raw.send_message);
                        }
                    } else {
                        Log.d(TAG, "Process SENT ack " + messageId + " error: " + p.getError());
                    }
                }
            };
        }
    }


    public void setupDeliveredServerAcks() {
        if (ackDeliveredStanzaListener == null) {
            ackDeliveredStanzaListener = new StanzaListener() {
                @Override
                public void processStanza(Stanza p) {
                    String messageId = p.getStanzaId();
                    if (p.getError() == null) {
                        Log.d(TAG, "Process DELIVERED ack " + messageId);
                        DBMessageAck ack = DBMessageAck.getMessageIdFromAckId(messageId);
                        if(ack != null){
                            DBMessage.updateDeliveredStatus(ack.getMessageId());
                            sendAckStatusBroadCast(ack.getMessageId(), true, false);
                            DBMessageAck.deleteOneRecords(messageId);
                        }
                    } else {
                        Log.d(TAG, "Process DELIVERED ack " + messageId + " error: " + p.getError());
                    }
                }
            };
        }
    }

    public void setupDisplayedServerAcks() {
            if (ackDisplayedStanzaListener == null) {
                ackDisplayedStanzaListener = new StanzaListener() {
                    @Override
                    public void processStanza(Stanza p) {
                        String messageId = p.getStanzaId();
                        if (p.getError() == null) {
                            Log.d(TAG, "Process DISPLAYED ack " + messageId);
                            DBMessageAck ack = DBMessageAck.getMessageIdFromAckId(messageId);
                            if(ack != null) {
                                DBMessage.updateSeenStatus(ack.getMessageId());
                                sendAckStatusBroadCast(ack.getMessageId(), false, true);
                                DBMessageAck.deleteOneRecords(messageId);
                            }
                        } else {
                            Log.d(TAG, "Process DISPLAYED ack " + messageId + " error: " + p.getError());
                        }
                    }
                };
            }
    }

    void disconnectInternal() {
        if (pingManager != null && pingFailedListener != null) {
            pingManager.unregisterPingFailedListener(pingFailedListener);
            pingManager.setPingInterval(0);
        }
        if (xmppTcpConnection != null) {
            xmppTcpConnection.removeSyncStanzaListener(inListener);
        }

        if (reconnectionManager != null)
            reconnectionManager.disableAutomaticReconnection();
    }
    public void sendUserPresence(Presence.Type presenceType,Presence.Mode presenceMode){
        Presence presence = new Presence(presenceType);
        presence.setPriority(5);
        presence.setMode(presenceMode);
        try {
            if (xmppTcpConnection != null) {
                xmppTcpConnection.sendStanza(presence);
            }
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            Log.d(TAG, "Exception "+e.getMessage());
        }

    }


}
