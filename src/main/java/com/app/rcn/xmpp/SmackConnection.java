/*
 * Keeps one process-wide Smack XMPP connection and ties it to the local database and in-app
 * broadcasts. connect() configures the shared static connection and logs it in. The listener
 * callbacks then turn on carbons, pings, presence, static group sync and an archive catch-up, and
 * publish state changes. Incoming stanzas reach processMessage, which runs ProcessMessage on
 * WorkQueue to turn control messages, group chat and direct chat into DBMessage rows, downloads
 * and notifications. Outgoing messages are built by nested Thread classes that register an ack
 * listener before sending, so the server ack marks the stored row Sent.
 */
package com.app.rcn.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.app.rcn.R;
import com.app.rcn.dataModel.FriendModel;
import com.app.rcn.dataModel.RosterStatus;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBFileThumb;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBGroupInfoAdmins;
import com.app.rcn.database.DBGroupInfoNickName;
import com.app.rcn.database.DBGroupMuteNotifications;
import com.app.rcn.database.DBGroupStatus;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBMessageAck;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.encryption.AESEncrypt;
import com.app.rcn.events.ConnectionEvent;
import com.app.rcn.events.FileUploadEvent;
import com.app.rcn.events.GroupAddRemoveEvent;
import com.app.rcn.events.GroupCreatedEvent;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.DownloadS3GroupProfileImageService;
import com.app.rcn.handler.DownloadService;
import com.app.rcn.handler.RavnHandler;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.Constants.TransactionModes;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.SoundPoolPlayer;
import com.app.rcn.utils.StringUtils;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.WorkQueue;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.views.models.WalletData;
import com.app.rcn.xmpp.extensions.AESExtension;
import com.app.rcn.xmpp.extensions.AudioExtension;
import com.app.rcn.xmpp.extensions.DocumentExtension;
import com.app.rcn.xmpp.extensions.GifExtension;
import com.app.rcn.xmpp.extensions.ImageExtension;
import com.app.rcn.xmpp.extensions.LocationExtension;
import com.app.rcn.xmpp.extensions.QuoteExtension;
import com.app.rcn.xmpp.extensions.SendRequestMoneyExtension;
import com.app.rcn.xmpp.extensions.StoryExtension;
import com.app.rcn.xmpp.extensions.VideoExtension;
import com.app.rcn.xmpp.extensions.WelcomeExtension;
import com.app.rcn.xmpp.muc.MucGroup;
import com.app.rcn.xmpp.muc.SubscribeListener;
import com.app.rcn.xmpp.muc.SubscribeUserThread;
import com.app.rcn.xmpp.xep22.BroadcastExention;
import com.app.rcn.xmpp.xep22.RequestExention;
import com.app.rcn.xmpp.xep22.SendDeliverdMessage;
import com.google.gson.Gson;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderFileLoader;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.sm.StreamManagementException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.jivesoftware.smackx.carbons.CarbonCopyReceivedListener;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.delay.provider.DelayInformationProvider;
import org.jivesoftware.smackx.disco.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.hints.element.NoStoreHint;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.muclight.MUCLightAffiliation;
import org.jivesoftware.smackx.muclight.MUCLightRoomConfiguration;
import org.jivesoftware.smackx.muclight.MUCLightRoomInfo;
import org.jivesoftware.smackx.muclight.MultiUserChatLight;
import org.jivesoftware.smackx.muclight.MultiUserChatLightManager;
import org.jivesoftware.smackx.muclight.element.MUCLightElements;
import org.jivesoftware.smackx.muclight.provider.MUCLightAffiliationsChangeProvider;
import org.jivesoftware.smackx.muclight.provider.MUCLightConfigurationsChangeProvider;
import org.jivesoftware.smackx.muclight.provider.MUCLightInfoIQProvider;
import org.jivesoftware.smackx.offline.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.offline.packet.OfflineMessageRequest;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppDateTime;

/**
 * <h1>SmackConnection class</h1>
 * <p>
 * This class handles the XMPP connection and communication with service through Smack
 * <p>
 * Connection to XMPP server. Callbacks for events are supported
 *
 * Bridges the Smack connection to the local database and to in-app broadcasts. Control messages
 * (group joined/left, name and image updates, group read receipts) are told apart from chat by
 * their stanza id prefix.
 *
 * Holds the nested message sender threads, which build XMPP messages, encrypt their bodies when enabled,
 * attach the matching extensions, send them over the shared connection and record the delivery status.
 */
public class SmackConnection implements ConnectionListener,
        RosterListener,
        MessageEventNotificationListener, SubscribeListener, org.jivesoftware.smack.roster.SubscribeListener {

    private static final String PREFIX_GENERIC = "generic";

    /**
     * Preference keys for the update, install, offline and reload times that drive the archive
     * catch-up in authenticated(). The methods below read and write the same strings as literals
     * rather than through these constants, so the key texts here and at those uses have to stay
     * identical for the values to be found.
     */
    public static final String UPDATE_TIME = "com.app.rcn.updatetime";
    public static final String INSTALL_TIME = "com.app.rcn.installtime";
    public static final String OFFLINE_TIME = "com.app.rcn.offlinetime";
    public static final String RELOAD_TIME = "com.app.rcn.reloadtime";
    public static final String OFFLINE_TIME_DELTA = "com.app.rcn.offlinetimedelta";
    /**
     * Seconds between XMPP pings. authenticated() hands this value to PingManager after each
     * login, and disconnectInternal() sets the interval to 0 to stop the periodic pings again.
     */
    private static final int PING_INTERVAL = 60;
    private static final long MAM_LAST_MESSAGE_OVERLAP_INTERVAL = 30000L;
    private static final int DOWNLOAD_SELECTION_REQUEST_CODE = 1;
    private static final int REQUEST_WRITE_STORAGE = 112;
    private static final int DOWNLOAD_IN_BACKGROUND_SELECTION_REQUEST_CODE = 2;
    /**
     * Singleton created on the first getInstance call and kept for the life of the process. Later
     * calls return it unchanged, so the context they pass is not stored unless switchContext
     * replaces the one held.
     */
    private static SmackConnection instance;
    // XMPP Connection
    /**
     * This is shared by all instances. disconnect() sets it to null, and most send methods use it
     * without a null check.
     * Shared by every instance, so all instances see and replace the same connection.
     * One static connection is shared by every instance and read by callbacks on other threads.
     * One connection for the whole process; every sender thread reads this static field, so it may
     * be null or replaced while a thread runs.
     */
    public static XMPPTCPConnection xmppTcpConnection;
    /**
     * Shared across all instances; the sender threads set it to true just before a login attempt.
     */
    public static boolean connecting;
    /**
     * Set true at the end of connect() once login has returned, and set false in disconnect() when
     * a connection existed to close.
     */
    public static boolean connected;
    /**
     * Built by the constructor through registerSounds. The stream-management ack listener plays
     * the send sound from it for each error-free acknowledgement, and skips the sound while this
     * is null.
     */
    public SoundPoolPlayer sound;
    /**
     * Used for preferences, resources, receivers, services and broadcasts throughout the class. It
     * is the context given to the first getInstance call until switchContext replaces it.
     */
    private Context context;
    private static final int MAX_GROUP_OFFLINE_MESSAGE = 100;
    /**
     * Group id last passed to subscribeUser. subscribed() reads it when it builds the stored group
     * image address for a newly joined group.
     */
    private String groupId;
    static List<TransferObserver> observers;
    static ArrayList<HashMap<String, Object>> transferRecordMaps;
    static TransferUtility transferUtility;
    private static final int INDEX_NOT_CHECKED = -1;
    static int checkedIndex;
    /**
     * Built once by setupDeliveredServerAcks. It turns an acknowledged ack id into the original
     * message id through DBMessageAck, marks that message delivered, broadcasts the change and
     * deletes the mapping row.
     */
    public StanzaListener ackDeliveredStanzaListener;
    /**
     * Built once by setupDisplayedServerAcks. It follows the same DBMessageAck lookup as the
     * delivered listener but marks the mapped message seen instead of delivered.
     */
    public StanzaListener ackDisplayedStanzaListener;
    /**
     * Built once by setupStreamManagementServerAcks and registered per stanza id by each sender
     * just before sendStanza, so one listener object serves every outgoing message.
     */
    private StanzaListener ackStanzaListener;
    /**
     * Replaced with the provider from AppController at the start of each upload, so a refreshed
     * provider is picked up by the next file sent.
     */
    private AWSCredentialsProvider awsCredentials;
    /**
     * Set by setupBlockUnblockReceiver and registered on the context; disconnect() unregisters it
     * and clears the field in its finally block.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Set on each authentication from the connection passed to authenticated(); it enables carbon
     * copies and routes each copy into processMessage with the carbon flag set.
     */
    private CarbonManager carbonManager;
    /**
     * Replaced on each authentication after the previous one is unregistered, so the ping manager
     * holds one failure handler from this class at a time.
     */
    private PingFailedListener pingFailedListener;
    private PingManager pingManager;
    /**
     * Reconnection manager of the current connection, set in connect(). disconnect() and
     * disconnectInternal() turn its automatic reconnection off so a connection closed on purpose
     * is not reopened.
     */
    private ReconnectionManager reconnectionManager;
    String TAG = getClass().getName();
    // Stanza id prefixes that mark control messages
    private String GROUP_CHAT_READ_PREFIX = "GR";
    /**
     * The prefix checks use startsWith, so no prefix may be the start of another one, or the
     * checks would overlap.
     */
    private String GROUP_JOINED_PREFIX = "GJ";
    private String GROUP_LEFT_PREFIX = "HJ";
    /**
     * Prefix of name-update stanza ids. sendNameUpdateMessage prepends it and ProcessMessage
     * routes matching ids to the branch that renames the stored friend.
     */
    private String NAME_UPDATE_PREFIX = "NU";
    /**
     * Prefix of image-update stanza ids. sendImageUpdateMessage prepends it and ProcessMessage
     * routes matching ids to the branch that deletes local image files and evicts cached profile
     * or group images.
     */
    private String IMAGE_UPDATE_PREFIX = "IU";
    /**
     * Ids recorded by key(), each at most once.
     */
    private final ArrayList<Integer> sizes = new ArrayList<>();

    /** Ids of the incoming messages being processed. */
    private final Set<String> inProcess = java.util.concurrent.ConcurrentHashMap.newKeySet();

    // Incoming stanzas: messages already stored under the same id are skipped, presences are handled off-thread.
    private final StanzaListener inListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanza) {
            if (stanza instanceof Message) {
                // A message without a stanza id skips this database lookup and goes straight to
                // processMessage, which then has no id to deduplicate on either.
                if (!TextUtils.isEmpty(stanza.getStanzaId())) {
                    List<DBMessage> existingMessages = DBMessage.getMessageFromMessageId(stanza.getStanzaId());
                    if (existingMessages != null && existingMessages.size() > 0) {
                        return;
                    }
                }
                // The false argument reaches ProcessMessage as its carbon flag, so a live message
                // is stored as received from the partner rather than as the user's own message.
                processMessage((Message) stanza, false);
            } else if (stanza instanceof Presence) {
                Presence presence = (Presence) stanza;
                // Presence handling reads the database and calls RavnHandler, so it is queued on
                // WorkQueue and this synchronous listener returns at once to the connection.
                WorkQueue.getInstance().execute(new ProcessPresence(presence));
            }
        }
    };

    /**
     * Connection State
     * Connection states published through SmackService.sConnectionState.
     */
    public enum ConnectionState {
        CONNECTED,
        CONNECTING,
        RECONNECTING,
        DISCONNECTED,
        /**
         * Set by authenticated() once login, carbons and pings are in place;
         * reconnectionSuccessful() sets CONNECTED rather than this value.
         */
        AUTHENTICATED,
    }

    /**
     * Loads the incoming and send sounds into one SoundPoolPlayer. The constructor calls it once
     * with the context of the first getInstance call, and the result is kept in the sound field.
     */
    public void registerSounds(Context context) {
        sound = new SoundPoolPlayer(context,
                new int[]{R.raw.incoming, R.raw.send_message});
    }




    @Override
    public void subscribeFailed(String jid) {
        // A failed group subscription is only logged; the pending group invite in AppController is
        // left as it was.
        Log.d("MucGroup", "subscribed>>>" + jid);
    }

    /**
     * Runs after a group subscription succeeds. It reads the pending group invite, fetches the
     * room's full information from the server, stores or refreshes the group locally and then
     * announces the join to the room with a GJ control message.
     */
    @Override
    public void subscribed() {
        Log.d("MucGroup", "subscribed");
        // The room queries below are blocking IQ round trips, so the work runs on a new thread and
        // the calling listener returns straight away.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The group comes from AppController's pending invite, not from an argument; with
                // no invite stored the thread ends without any query.
                String JID = AppController.getInstance().getPendingGroupInvite();
                if (TextUtils.isEmpty(JID)) {
                    return;
                }

                // The stored rows for this group, looked up before the room query so the code
                // below can tell a known group from a new one.
                List<DBGroupInfo> groupInfoList = DBGroupInfo.getGroupInfo(JID);
                try {
                    // The bare group id gets the MUC Light room domain appended to form the room
                    // address that MultiUserChatLightManager looks up.
                    MultiUserChatLight multiUserChatLight = MultiUserChatLightManager.getInstanceFor(xmppTcpConnection).getMultiUserChatLight(JidCreate.entityBareFrom(JidCreate.entityBareFrom(JID+"@muclight.203.0.113.10")));
                    MUCLightRoomInfo muclightRoomInfo = multiUserChatLight.getFullInfo();
                    // The room subject is later stored as the group's last message time and passed
                    // to the new row as its subject.
                    String subjectTime = multiUserChatLight.getConfiguration().getSubject();
                    String roomName = muclightRoomInfo.getConfiguration().getRoomName();
                    // Stays empty when no occupant has the owner affiliation; when several do, the
                    // last owner the iteration reaches is stored.
                    String owner="";
                    JSONArray userMembers = new JSONArray();
                    HashMap<Jid, MUCLightAffiliation> occupants = muclightRoomInfo.getOccupants();
                    Iterator<Jid> it = occupants.keySet().iterator();
                    while (it.hasNext()) {
                        Jid userJid = it.next();
                        MUCLightAffiliation occupantsItem = occupants.get(userJid);
                        // Owners are recorded as owner and, like every other occupant, added to
                        // the member list unless their local part contains "admin".
                        if (occupantsItem.equals(MUCLightAffiliation.owner)) {
                            owner = userJid.getLocalpartOrNull().toString();
                            if(!userJid.getLocalpartOrNull().toString().contains("admin")){
                                userMembers.put(userJid.getLocalpartOrNull().toString());
                            }
                        }else if(!userJid.getLocalpartOrNull().toString().contains("admin") ){
                            userMembers.put(userJid.getLocalpartOrNull().toString());
                        }
                    }

                    // A group already stored only gets its member list replaced; its name, owner,
                    // mute setting and nickname stay as they were.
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
                        // The image address uses the groupId field that subscribeUser set, with a
                        // GP_ prefix and a .jpg suffix under the configured storage endpoint.
                        DBGroupInfo.updateGroupImageUpdateTime(JID,context.getString(R.string.s3_endpoint) + "/example-bucket/GP_" + groupId + ".jpg");
                    }

                    // The current time in milliseconds becomes the id suffix, so the stanza id
                    // reads GJ followed by that number and receivers route it to their
                    // group-joined branch.
                    sendGroupJoinedMessage(JID, String.valueOf(System.currentTimeMillis()));
                } catch (Exception e) {
                    // Any failure, including a room query that times out, is reported, and the
                    // join message is not sent because the send comes last in the try block.
                    Utils.reportException(e);
                }
            }
        });
        thread.start();
    }

    /**
     * Returns the one shared instance, creating it with the given context on the first call.
     */
    public static SmackConnection getInstance(Context context){
        if(instance == null)
        {
            instance = new SmackConnection(context);
        }
        return instance;
    }
    /**
     * Lets a caller swap the context used for preferences, resources and broadcasts without
     * rebuilding the instance or the connection.
     */
    void switchContext(Context context) {
        this.context = context;
    }

    private SmackConnection(Context context) {
        this.context = context;
        registerSounds(this.context);
    }


    /**
     * Builds a new connection and logs in with the stored jid and password. It returns without
     * doing anything while a connection exists in the CONNECTED or CONNECTING state, or when
     * either credential is missing. Connect and login failures reset the connecting flag and the
     * state before the exception is rethrown to the caller.
     */
    public void connect() throws IOException, XMPPException, SmackException, InterruptedException {
        // The stored password serves as the login token for the XMPP account named by the stored
        // jid.
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_password", null);
        String jid = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);
        PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_gcm_token", null);
        // These two early returns keep repeated calls from senders, ping handlers or the connected
        // callback from building a second connection while one is up or still being set up.
        if (xmppTcpConnection != null && SmackService.sConnectionState == ConnectionState.CONNECTED)
            return;
        if (xmppTcpConnection != null && SmackService.sConnectionState == ConnectionState.CONNECTING)
            return;
        // Without both credentials nothing changes: the connecting flag and the published state
        // keep their previous values.
        if (token == null || jid == null)
            return;

        // Raised before any network work so other code can see that an attempt is running;
        // authenticated() and the failure path in the login block clear it.
        connecting=true;

        SmackService.sConnectionState = ConnectionState.CONNECTING;

        // The stored jid becomes the app's user id before any network work, so it is set even when
        // the connection attempt later fails.
        AppController.getInstance().setMyUserId(jid);

        // The chat server host is resolved here and handed over as the host address, so Smack
        // connects to that address while the XMPP domain in the configuration names the service.
        InetAddress address = InetAddress.getByName(ServiceConstants.CHAT_SERVER);
        // Port 80, a 45 second connect timeout and required TLS. No presence is sent at login;
        // authenticated() sends an available presence once carbons and pings are set up.
        XMPPTCPConnectionConfiguration connectionConfiguration = XMPPTCPConnectionConfiguration.builder().setXmppDomain(JidCreate.from("203.0.113.10").asDomainBareJid()).
                setPort(80).
                setSendPresence(false).
                setHostAddress(address).setDebuggerEnabled(false).
                setConnectTimeout(45000).setUsernameAndPassword(jid, token).
                setSecurityMode(ConnectionConfiguration.SecurityMode.required).
                build();

        // The three ack listeners are built before the connection exists, so a sender thread that
        // runs right after login finds them ready to register.
        setupStreamManagementServerAcks();
        setupDeliveredServerAcks();
        setupDisplayedServerAcks();
        // These defaults apply to connections created after this point, including the one built a
        // few lines below.
        XMPPTCPConnection.setUseStreamManagementResumptionDefault(true);
        XMPPTCPConnection.setUseStreamManagementDefault(true);
        // The previous connection loses this instance as its listener and the incoming stanza
        // listener before it is closed, and its reconnection is disabled, so closing it raises no
        // callbacks here and its manager does not reopen it.
        if (xmppTcpConnection != null) {
            XMPPTCPConnection oldConnection = xmppTcpConnection;
            oldConnection.removeConnectionListener(this);
            oldConnection.removeSyncStanzaListener(inListener);
            ReconnectionManager.getInstanceFor(oldConnection).disableAutomaticReconnection();
            oldConnection.disconnect();
        }
        xmppTcpConnection = new XMPPTCPConnection(connectionConfiguration);
        // Eight seconds for IQ replies such as room information and archive queries; a slower
        // reply throws a timeout in the caller.
        xmppTcpConnection.setReplyTimeout(8000);
        if (xmppTcpConnection != null) {
            // Providers live in the static ProviderManager, so each connect call registers the
            // same element and namespace pairs again and replaces the earlier entries.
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
            // Further providers are loaded from the raw resource named smack, after the custom
            // extension providers above.
            ProviderManager.addLoader(new ProviderFileLoader(context.getResources().openRawResource(R.raw.smack)));
            // Delay elements in both namespaces are parsed; ProcessMessage reads the
            // urn:xmpp:delay element as the message time.
            ProviderManager.addExtensionProvider("delay", "urn:xmpp:delay",
                    new DelayInformationProvider());
            ProviderManager.addExtensionProvider("x", "jabber:x:delay",
                    new DelayInformationProvider());
            ProviderManager.addIQProvider("query",
                    "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());
            // The MUC Light providers let room information queries parse and let ProcessMessage
            // read configuration and affiliation changes through MUCLightElements.
            ProviderManager.addIQProvider("query", "urn:xmpp:muclight:0#info", new MUCLightInfoIQProvider());
            ProviderManager.addExtensionProvider("x", "urn:xmpp:muclight:0#affiliations",
                    new MUCLightAffiliationsChangeProvider());
            ProviderManager.addExtensionProvider("x", "urn:xmpp:muclight:0#configuration",
                    new MUCLightConfigurationsChangeProvider());
            // Offline message requests and offline info elements get their providers here.
            ProviderManager.addIQProvider("offline",
                    "http://jabber.org/protocol/offline",
                    new OfflineMessageRequest.Provider());
            ProviderManager.addExtensionProvider("offline",
                    "http://jabber.org/protocol/offline",
                    new OfflineMessageInfo.Provider());

            // Stream management is turned on for this connection; without it
            // addStanzaIdAcknowledgedListener throws and each sender ends before calling
            // sendStanza.
            xmppTcpConnection.setUseStreamManagementResumption(true);
            xmppTcpConnection.setUseStreamManagement(true);
            // This instance receives the connected, authenticated, closed and reconnection
            // callbacks of the new connection.
            xmppTcpConnection.addConnectionListener(this);
            this.reconnectionManager = ReconnectionManager.getInstanceFor(xmppTcpConnection);
            // The defaults here affect managers created later. The manager of this connection gets
            // automatic reconnection turned on, and authenticated() sets its fixed delay to 3
            // seconds.
            ReconnectionManager.setEnabledPerDefault(true);
            ReconnectionManager.setDefaultFixedDelay(3);
            ReconnectionManager.setDefaultReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
            reconnectionManager.enableAutomaticReconnection();
            // Subscription requests are not answered automatically and the roster is not fetched
            // at login; RebuildRoster loads friends through the HTTP API instead.
            Roster roster = Roster.getInstanceFor(xmppTcpConnection);
            roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
            roster.addSubscribeListener(this);
            roster.setRosterLoadedAtLogin(false);
            roster.addRosterListener(this);
            try {
                // The stream is opened first and then authenticated under the fixed resource
                // "ravn", the same resource the ping handlers and senders use when they log in
                // again.
                xmppTcpConnection.connect();
                xmppTcpConnection.login(jid, token, Resourcepart.from("ravn"));
            } catch (IOException | XMPPException | SmackException | InterruptedException e) {
                connecting = false;
                SmackService.sConnectionState = ConnectionState.DISCONNECTED;
                throw e;
            }
            // The incoming listener is added only after login has returned, so a connection whose
            // login failed never hands stanzas to processMessage.
            xmppTcpConnection.addSyncStanzaListener(inListener, null);
            // Composing, delivered and displayed events from MessageEventManager are delivered
            // back to this instance.
            MessageEventManager.getInstance().setMessageEventNotificationListener(this);
            connected = true;
        }
    }


    /**
     * Creates the stream-management ack handler once and reuses it for every outgoing message. An
     * error-free ack marks the row with that stanza id Sent, broadcasts the status and plays the
     * send sound; an ack with an error is only logged.
     */
    private void setupStreamManagementServerAcks() {
        if (ackStanzaListener == null) {
            ackStanzaListener = new StanzaListener() {
                @Override
                public void processStanza(Stanza p) {
                    String messageId = p.getStanzaId();
                    if (p.getError() == null) {
                        DBMessage.updateSentStatus(messageId);
                        Log.d(TAG, "Process SENT ack " + messageId);
                        // The row id is not known at this point, so -1 is broadcast and receivers
                        // have to match the update on the stanza id extra.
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


    /**
     * Builds the delivered-ack handler once; repeated calls keep the first listener object.
     */
    public void setupDeliveredServerAcks() {
        if (ackDeliveredStanzaListener == null) {
            ackDeliveredStanzaListener = new StanzaListener() {
                @Override
                public void processStanza(Stanza p) {
                    String messageId = p.getStanzaId();
                    if (p.getError() == null) {
                        Log.d(TAG, "Process DELIVERED ack " + messageId);
                        // Ack ids map to message ids through DBMessageAck; an ack id with no
                        // mapping row is ignored.
                        DBMessageAck ack = DBMessageAck.getMessageIdFromAckId(messageId);
                        if(ack != null){
                            DBMessage.updateDeliveredStatus(ack.getMessageId());
                            sendAckStatusBroadCast(ack.getMessageId(), true, false);
                            // The mapping row is deleted after use, so a repeated ack for the same
                            // id finds nothing and changes nothing.
                            DBMessageAck.deleteOneRecords(messageId);
                        }
                    } else {
                        Log.d(TAG, "Process DELIVERED ack " + messageId + " error: " + p.getError());
                    }
                }
            };
        }
    }

    /**
     * Same flow as setupDeliveredServerAcks, but the mapped message is marked seen and the
     * broadcast carries the display flag rather than the delivery flag.
     */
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

    /**
     * Stops the periodic pings and automatic reconnection and detaches the incoming stanza
     * listener, but leaves the connection open and the shared field set.
     */
    void disconnectInternal() {
        if (pingManager != null && pingFailedListener != null) {
            pingManager.unregisterPingFailedListener(pingFailedListener);
            // A ping interval of 0 stops PingManager's periodic pings for this connection.
            pingManager.setPingInterval(0);
        }
        if (xmppTcpConnection != null) {
            xmppTcpConnection.removeSyncStanzaListener(inListener);
        }

        if (reconnectionManager != null)
            reconnectionManager.disableAutomaticReconnection();
    }
    /**
     * Sends a presence with priority 5 and the given type and mode. Nothing is sent while there is
     * no connection, and a connection that has dropped is only logged.
     */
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

    /**
     * Marks the user offline, closes the shared connection, resets the state flags and clears the
     * field, then removes the block receiver and automatic reconnection.
     */
    void disconnect() {

        // In-process messages are marked not sent before the connection goes away, so none stay
        // stuck as sending.
        setAllInProcessMessagesToNotSent();

        if (xmppTcpConnection != null) {
            // goOffline runs while the connection is still open, before disconnect().
            RavnHandler.shared().goOffline(context);
            xmppTcpConnection.disconnect();
            // The state and both flags change only when a connection existed; with none they keep
            // whatever values they held.
            SmackService.sConnectionState = ConnectionState.DISCONNECTED;
            connected = false;
            connecting = false;
        }
        saveLog("DISCONNECT");
        // Cleared even when it was already null, so later senders and handlers take their
        // null-connection paths.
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
                // An id that already contains a domain is used as given; a bare id gets the MUC
                // Light domain.
                to = JidCreate.from(groupId.contains("@") ? groupId : groupId + "@muclight.203.0.113.10");
            } catch (XmppStringprepException e) {
                Utils.reportException(e);
            }
            message.setTo(to);
            message.setType(Message.Type.groupchat);
            // The GJ prefix routes the stanza on receiving clients to the group-joined branch of
            // ProcessMessage, which refreshes the stored member list.
            message.setStanzaId(GROUP_JOINED_PREFIX + joinId);
            JSONObject jsonObject = new JSONObject();
            try {
                // The body is a JSON object with the single key groupId; the group-joined branch
                // of ProcessMessage reads the same key.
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
            // A bare number gets the chat server host appended to form the sender JID; a value
            // that already has a domain is used as is.
            from = JidCreate.from(!mJid.contains("@") ? sb.append(mJid).append("@203.0.113.10").toString() : mJid);
        } catch (XmppStringprepException e) {
            Utils.reportException(e);
        }

        if (!TextUtils.isEmpty(mJid)) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Receivers accept the rename only when the part of phoneNumber before '@' equals
                // the sender's local part, so the field has to carry the sender's own jid.
                jsonObject.accumulate("name", name);
                jsonObject.accumulate("phoneNumber", mJid);
            } catch (JSONException e) {
                Utils.reportException(e);
            }
            // The friend list is read once; each entry gets its own stanza in the loop below.
            List<DBRavnUser> dbRavnUsers = DBRavnUser.getAllFriends(false);
            if (dbRavnUsers != null && dbRavnUsers.size() > 0) {
                for (DBRavnUser dbRavnUser : dbRavnUsers) {
                    // A new Message per friend, each with the same JSON body and the own sender
                    // address.
                    Message message = new Message();
                    message.setFrom(from);
                    String phoneNumber = dbRavnUser.getPhoneNumber();
                    message.setType(Message.Type.chat);
                    id = NAME_UPDATE_PREFIX + id;
                    message.setStanzaId(id);
                    message.setBody(jsonObject.toString());
                    Jid to = null;
                    try {
                        // A friend number without '@' gets the chat server host appended before it
                        // is parsed into a JID.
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
        // One Message is built here for the group case; the friend loop below replaces it with a
        // new Message for each friend.
        Message message = new Message();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Jid from = null;
        StringBuilder sb = new StringBuilder();
        String mJid = sharedPreferences.getString("ravn_jid", null);
        try {
            // The sender JID is the own jid, with the chat server host added when it has no '@'.
            from = JidCreate.from(!mJid.contains("@") ? sb.append(mJid).append("@203.0.113.10").toString() : mJid);
        } catch (XmppStringprepException e) {
            Utils.reportException(e);
        }
        message.setFrom(from);
        if (!TextUtils.isEmpty(mJid)) {
            message.setType(isGroup ? Message.Type.groupchat : Message.Type.chat);
            id = IMAGE_UPDATE_PREFIX + id;
            // The same IU-prefixed id is used for the group stanza and for every friend stanza.
            message.setStanzaId(id);

            String phoneNumber;
            if (isGroup) {
                // A bare group id gets the MUC Light domain appended; a full room address is used
                // as given.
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
                    // Receivers decide between the group path and the user path from the stanza
                    // type, not from this flag.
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
                    // For a user update the phoneNumber field carries the own jid. Receivers use
                    // it to evict the cached image and to clear the stored image paths for that
                    // user.
                    jsonObject.accumulate("phoneNumber", mJid);
                    jsonObject.accumulate("isGroup", false);
                } catch (JSONException e) {
                    Utils.reportException(e);
                }

                List<DBRavnUser> dbRavnUsers = DBRavnUser.getAllFriends(false);
                if (dbRavnUsers != null && dbRavnUsers.size() > 0) {
                    for (DBRavnUser dbRavnUser : dbRavnUsers) {
                        // A fresh Message per friend; the one built before the loop is replaced
                        // and not sent on this path.
                        message = new Message();
                        message.setType(Message.Type.chat);
                        // Every friend gets a separate message, but all of them share the same
                        // "IU"-prefixed stanza id.
                        message.setStanzaId(id);
                        phoneNumber = dbRavnUser.getPhoneNumber();

                        try {
                            message.setFrom(from);
                            message.setBody(jsonObject.toString());
                            // Friend numbers without '@' get the chat server host before being
                            // parsed.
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
        // A new outgoing message. Its type is set to chat first and replaced by groupchat for
        // groups just before sending.
        Message message = new Message();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The own jid from preferences becomes the sender JID, with the chat server host added
        // when needed.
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

            // The caller's stanza id is also the message id of the stored row, so the ack listener
            // and the status updates below find that row.
            message.setStanzaId(stanzaId);

            JSONObject jsonObject = new JSONObject();
            try {
                // quoteMsg and originalMsg are the two fields resendMessage and resendRetryMessage
                // read back from a stored quote row.
                jsonObject.accumulate("quoteMsg", quoteMsg);
                jsonObject.accumulate("originalMsg", originalMsg);
                // The sep field holds a literal separator text and is sent with every quote.
                jsonObject.accumulate("sep", "@@@@@");
                // The stanza id is repeated inside the quote JSON under the key id.
                jsonObject.accumulate("id", stanzaId);
                if (!TextUtils.isEmpty(replyToMsgId)) {

                    jsonObject.accumulate("replyOn", replyToMsgId);
                }

                // Android's JSONObject drops a key whose value is null, so a missing thumbnail
                // leaves videoThumb out of the JSON.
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

                // The AES extension repeats the body as sent together with the "1" or "0" flag,
                // which receivers check before they decrypt.
                AESExtension aesExtension = new AESExtension(stanzaId, bodyMsg, aBoolean ? String.valueOf(1) : String.valueOf(0));
                message.addExtension(aesExtension);


                QuoteExtension quoteBodyExtension = new QuoteExtension(quoteSenderName, quoteBody, stanzaId, quoteSenderId, aBoolean ? String.valueOf(1) : String.valueOf(0));
                message.addExtension(quoteBodyExtension);
            } catch (JSONException e) {
                Utils.reportException(e);
            }

            try {
                // A recipient without '@' gets the chat server host appended before it is parsed.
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
                    // One-to-one quotes carry a request extension keyed by the stanza id; group
                    // quotes are sent without it.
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
            // Receivers get the row id passed in, the stanza id and the ordinal of Sending.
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
            // The GR prefix lets ReadReceiptStanzaListener on this side and ProcessMessage on
            // receiving clients recognise the stanza as a group read receipt.
            String readStanzaId = GROUP_CHAT_READ_PREFIX + stanzaId;
            Jid to = null;
            try {
                // Callers may pass a full room address, as ProcessMessage does when it appends the
                // MUC Light domain to the group id; only a bare id gets the domain added here.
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
                // type is the receipt status. ProcessMessage sends 5 when it stores a received
                // group message, and 5 also marks the message delivered in onGroupChatReadSent.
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
        // The body is the JSON that sendGroupChatDeliveryStatus built, read back from the stanza
        // the server acknowledged.
        String body = message.getBody();
        if (TextUtils.isEmpty(body)) {

            return;
        }
        try {
            // The body parsed here is the JSON built in sendGroupChatDeliveryStatus, read back
            // from the stanza the server acknowledged.
            JSONObject jsonObject = new JSONObject(body);
            // optString and optInt return empty text or 0 for missing keys instead of throwing, so
            // a partial body still reaches the lookup below.
            String groupName = jsonObject.optString("name");
            String groupId = jsonObject.optString("groupId");
            String userId = jsonObject.optString("userId");
            String msgId = jsonObject.optString("messageId");
            int status = jsonObject.optInt("type");

            // Rows are looked up by group, message and user, so each user's receipt for each
            // message has its own row.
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
                // The broadcast carries the id of the row that existed before the update.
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

    /**
     * Name-update ids start with NU; ProcessMessage tests this after the read-receipt and
     * image-update prefixes.
     */
    private boolean checkIfNameUpdateMessage(Message message) {
        return message != null && message.getBody() != null && message.getStanzaId().startsWith(NAME_UPDATE_PREFIX);
    }

    /**
     * Image-update ids start with IU; ProcessMessage tests this right after the read-receipt
     * prefix.
     */
    private boolean checkIfImageUpdateMessage(Message message) {
        return message != null && message.getBody() != null && message.getStanzaId().startsWith(IMAGE_UPDATE_PREFIX);
    }

    /**
     * Used by ProcessMessage for incoming stanzas and by ReadReceiptStanzaListener for
     * acknowledged outgoing ones, so both paths hand a GR-prefixed stanza to onGroupChatReadSent.
     */
    private boolean checkIfGroupReadReceipt(Message message) {
        return message != null && message.getBody() != null && message.getStanzaId().startsWith(GROUP_CHAT_READ_PREFIX);
    }


    /**
     * Any failure, including a null connection or a JID that will not parse, reports Offline.
     * Listeners are added on every call.
     */
    public Constants.UserStatus getUserPresence(String phoneNumber) {
        // Starts as Offline and changes only when the roster reports an available presence for the
        // parsed JID.
        Constants.UserStatus status = Constants.UserStatus.Offline;
        try {
            BareJid user = JidCreate.bareFrom(phoneNumber);
            Roster roster = Roster.getInstanceFor(xmppTcpConnection);
            roster.addSubscribeListener(this);
            Presence presence = roster.getPresence(user);
            roster.addRosterListener(this);
            // Any available presence counts, whatever its mode, so an away user is reported as
            // Available here.
            if (presence.isAvailable()) {
                status = Constants.UserStatus.Available;
            }
        } catch (Exception ignore) {
            status = Constants.UserStatus.Offline;
        }
        return status;
    }


    public void rebuildRoster() {
        // The rebuild runs on WorkQueue; the friend list API call inside it answers later through
        // its callback.
        WorkQueue.getInstance().execute(new RebuildRoster());
    }

    /**
     * Approves the contact through RavnHandler and, one second later on the main thread, marks the
     * stored friend accepted when newRoster is set.
     */
    private void approveRoster(final String roster, String name, final boolean newRoster) {
        RavnHandler.shared().approveFriendRequest(roster, context);

        // Called from the message worker threads, which have no looper. The local update waits
        // 1000 ms after the approval call.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (newRoster) {
                    // getAllFriends receives the prefs_user_secured_authenticated flag here,
                    // unlike the false passed in the other callers.
                    List<DBRavnUser> all = DBRavnUser.getAllFriends(Prefs.getPreferenceValueBoolean(context, "prefs_user_secured_authenticated"));
                    for (DBRavnUser user : all) {
                        // Only the first friend whose user id is the approved roster entry
                        // is updated.
                        if (user.getPhoneNumber().equals(roster)) {
                            // The friend becomes status 1 and Offline until a later presence
                            // update changes the user status.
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
        // The request is sent with the action "subscribe"; the reply is only logged and a failure
        // is ignored, so no local row changes here.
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
        // A roster set whose item has type remove asks the server to delete that entry from the
        // account's roster.
        packet.setType(IQ.Type.set);
        RosterPacket.Item item = new RosterPacket.Item(to, from);
        item.setItemType(RosterPacket.ItemType.remove);
        packet.addRosterItem(item);
        try {
            xmppTcpConnection.sendStanza(packet);
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            Utils.reportException(e);
            // A failed send is tried again for as long as the connection still reports that it is
            // connected.
            if (xmppTcpConnection != null && xmppTcpConnection.isConnected()) {
                removeRoster(to, from);
            }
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


        // Registered on the current context; disconnect() unregisters it through the same context
        // field.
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
        // Extras carry the row id and the chat partner's number for receivers of
        // rcn.xmpp.newmessage.
        Intent intent = new Intent("rcn.xmpp.newmessage");
        intent.setPackage(context.getPackageName());
        intent.putExtra("b_message_id", messageId);
        intent.putExtra("b_phoneNumber", from);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.sendBroadcast(intent);
    }

    private void broadcastReceivedStory(long messageId) {
        // Extras carry only the row id of the stored story.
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


    /**
     * Announces that a group image changed, sent to receivers of s3_group_image_changed inside
     * this package.
     */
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
    /**
     * Sent by composingNotification only when the composing sender is the active chat partner.
     */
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
        // The number is the chat partner for a direct message and the group id for a group
        // message.
        String number = dbMessage.getNumber();
        if(dbMessage.isGroup()){
            // A group is remembered as the last sender only while the app is in the background and
            // the group lookup returns a list.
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

        // Nothing below runs while the chat with this number is the visible one, so the open
        // conversation gets no notification.
        if(!(AppController.isChatVisible() && dbMessage.getNumber().equals(AppController.getInstance().getActiveUser()))){
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            if(!settings.getBoolean("notifications_key",true)){
                return;
            }

            // The mute flag comes from the sender's user row; ProcessMessage creates a minimal row
            // for unknown senders before calling here.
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
        // The number is the chat partner or the group id; the group flag of the row selects the
        // mute source below.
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
                // Group mute settings are kept in their own table keyed by group id, separate from
                // the user rows.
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
        // Arguments pass straight to the text constructor in order: ravnuser becomes the message
        // text, title the recipient JID, stanzaId the stanza id and isChallenge the group flag,
        // with broadcast false. resendMessage relies on this order.
        WorkQueue.getInstance().execute(new SendMessage(groupid, ravnuser, title, stanzaId, isChallenge,false));
    }

    /**
     * Reaches the thumbnail constructor: ravnuser becomes the thumb, msgId the text, title the
     * recipient, fromId the stanza id, isEncrypted the group flag, isStory the broadcast flag,
     * imageUrl the mime type, imageName the token, thumb the url, mime the file size, isChallenge
     * the story flag and challenge the duration.
     */
    public void sendMessage(Long dbMessage, String ravnuser, String msgId, String title, String fromId, boolean isEncrypted, boolean isStory, String imageUrl, String imageName, String thumb, String mime, boolean isChallenge, String challenge) {
        WorkQueue.getInstance().execute(new SendMessage(dbMessage, ravnuser, msgId, title, fromId, isEncrypted, isStory, imageUrl, imageName, thumb, mime, isChallenge, challenge));
    }

    /**
     * Reaches the location constructor: ravnuser becomes the text, title the recipient, stanzaId
     * the stanza id, isEncrypted the group flag, isStory the broadcast flag, imageUrl the mime
     * type, imageName the latitude, thumb the longitude, mime the address and challenge the
     * duration.
     */
    public void sendMessage(Long dbMessage, String ravnuser, String title, String stanzaId, boolean isEncrypted, boolean isStory, String imageUrl, String imageName, String thumb, String mime, String challenge) {
        WorkQueue.getInstance().execute(new SendMessage(dbMessage, ravnuser, title, stanzaId, isEncrypted, isStory, imageUrl, imageName, thumb, mime, challenge));
    }

    /**
     * Reaches the media constructor: ravnuser becomes the text, msgId the recipient, title the
     * stanza id, isEncrypted the group flag, isStory the broadcast flag, imageUrl the mime type,
     * imageName the token, thumb the url, mime the file size, isChallenge the story flag and
     * challenge the duration. fileUploaded uses this overload.
     */
    public void sendMessage(long dbMessage, String ravnuser, String msgId, String title, boolean isEncrypted, boolean isStory, String imageUrl, String imageName, String thumb, String mime, boolean isChallenge, String challenge) {
        WorkQueue.getInstance().execute(new SendMessage(dbMessage, ravnuser, msgId, title, isEncrypted, isStory, imageUrl, imageName, thumb, mime, isChallenge, challenge));
    }

    /**
     * groupid is the row id and ravnuser the stanza id; receivers read both extras along with the
     * status ordinal.
     */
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

    /**
     * Reaches the story sender: ravnuser becomes the text, msgId the recipient, title the stanza
     * id, fromId the caption, imageUrl the mime type, imageName the token and thumb the url,
     * always as a one-to-one message.
     */
    public void sendStoryMessage(long dbMessage, String ravnuser, String msgId, String title, String fromId, String imageUrl, String imageName, String thumb) {
        WorkQueue.getInstance().execute(new SendStoryMessage(dbMessage, ravnuser, msgId, title, false, fromId, imageUrl, imageName, thumb));
    }

    /**
     * Reaches the money sender: ravnuser becomes the stanza id, msgId the currency, title the
     * amount, fromId the receiver, amount the sender jid, token the transaction id, mode the type,
     * hash the invoice link and senderWalletId the remarks.
     */
    public void sendMoney(long dbMessage, String ravnuser, String msgId, String title, String fromId, String amount, String token, TransactionModes mode, String hash, String senderWalletId) {
        WorkQueue.getInstance().execute(new SendMoneyMessage(dbMessage, ravnuser, msgId, title, fromId, amount, token, mode, hash, senderWalletId));
    }

    /**
     * Reaches the gboard sender: ravnuser becomes the text, msgId the recipient and title the
     * stanza id.
     */
    public void sendGBoardMessage(long dbMessage, String ravnuser, String msgId, String title, boolean isGroup) {
        WorkQueue.getInstance().execute(new SendGBoardMessage(dbMessage, ravnuser, msgId, title, isGroup));
    }

    /**
     * Reaches the story-reply sender: ravnuser becomes the text, msgId the recipient, title the
     * stanza id, isChallenge the group flag and challenge the story file id.
     */
    public void sendStoryReply(long dbMessage, String ravnuser, String msgId, String title, boolean isChallenge, String challenge) {
        WorkQueue.getInstance().execute(new SendStoryReply(dbMessage, ravnuser, msgId, title, isChallenge, challenge));
    }

    /**
     * Parsing is queued on WorkQueue instead of being done inline.
     */
    private void processMessage(Message message, boolean delayed) {
        // The archive catch-up at login can hand over a message that is also arriving live; the
        // stored-id check in ProcessMessage only holds once one copy is through.
        final String id = message.getStanzaId();
        // Messages without a stanza id are not deduplicated here and each copy is processed.
        if (id != null && !inProcess.add(id)) {
            return;
        }
        // The second argument reaches ProcessMessage as its carbon flag: the carbon listener
        // passes true, while the live listener and the archive path pass false.
        final ProcessMessage process = new ProcessMessage(message, delayed);
        WorkQueue.getInstance().execute(() -> {
            try {
                process.run();
            } finally {
                // The id is released even when processing throws, so a later copy of the same
                // stanza is still handled if the first one stored nothing.
                if (id != null) {
                    inProcess.remove(id);
                }
            }
        });
    }


    /**
     * The XEP-0203 delay element marks a message as delivered late rather than live.
     */
    private boolean hasDelayInformation(Message packet) {
        // Only the urn:xmpp:delay element is checked; a jabber:x:delay element, though its
        // provider is registered, does not count.
        return (packet.hasExtension("delay", "urn:xmpp:delay"));
    }


    /**
     * Sent through the application context rather than the context field.
     */
    private void sendBroadcastGroupAdmin(String admingroup) {
        // Announces a new sub-admin to receivers of the "admin" action, with the user in the
        // userName extra.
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
            // getConfiguration and getAffiliations are blocking room queries on the calling
            // thread.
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

    /** Whether user is the group's owner or one of its sub-admins, who alone may ban, remove or promote. */
    private boolean isGroupAdmin(String groupId, String user) {
        // The owner comes from the group row and the sub-admins from the admins row; either one is
        // enough.
        DBGroupInfo group = DBGroupInfo.getGroup(groupId);
        DBGroupInfoAdmins admins = DBGroupInfoAdmins.getGroupInfo(groupId);
        // Admins are stored as text. Brackets and quotes are stripped and the rest split on commas
        // with optional spaces, so both "[111, 222]" and "111," give a list that contains "111".
        return !TextUtils.isEmpty(user) && ((group != null && user.equals(group.getGroupAdmin()))
                || (admins != null && admins.getAdmins() != null && Arrays.asList(admins.getAdmins()
                .replace("[", "").replace("]", "").replace("\"", "").split("\\s*,\\s*")).contains(user)));
    }

    private void setBanMessage(String groupId, String msg) {
        // The room address forms the first part of the notice's message id.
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

    /**
     * Stores a sub-admin notice as a received group message from fromId and tells the group screen
     * through the new-group-message broadcast.
     */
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

    /**
     * Stamps the group's last message id with the current time and asks receivers of loading_rooms
     * to reload that group.
     */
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
            // Status 1 and event 1 mark a connected stream; authenticated() follows with status 2
            // and event 3.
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

        // PingManager is taken for the shared connection rather than the conn argument of the
        // callback.
        pingManager = PingManager.getInstanceFor(xmppTcpConnection);
        // Ping interval in seconds.
        pingManager.setPingInterval(PING_INTERVAL);
        // When connected but not authenticated, it logs in again with the stored jid and password
        // under resource "ravn". When connected and authenticated, it disconnects and connects
        // again.
        if (pingFailedListener != null) {
            pingManager.unregisterPingFailedListener(pingFailedListener);
        }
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
        pingManager.registerPingFailedListener(pingFailedListener);
        // An immediate ping checks the fresh connection instead of waiting a full interval for the
        // first one.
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
        // The available presence goes out here because connect() turned off the presence sent at
        // login.
        sendUserPresence(Presence.Type.available, Presence.Mode.available);
        conn.addPacketInterceptor(new StanzaListener() {
            @Override
            public void processStanza(Stanza stanza) {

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
        // Static groups are fetched over HTTP on a separate thread so this callback is not held up
        // by the request.
        new Thread(this::getStaticGroups).start();
        // A pending contact invite is handled once. acceptPendingInvite marks it accepted on any
        // successful reply, even an empty one.
        if (AppController.getInstance().getPendingInvite() != null && !AppController.getInstance().isInviteAccepted()) {
            acceptPendingInvite(AppController.getInstance().getPendingInvite());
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
        // A pending group invite is joined now that the account is logged in.
        openGroupChat();
        new Handler(Looper.getMainLooper()).postDelayed(() -> new Thread(() -> {
            // This runs 10 s after authentication. If the key has not been written by then, 0 asks
            // for messages from the epoch.
            long last = PreferenceManager.getDefaultSharedPreferences(SmackConnection.this.context).getLong("com.app.rcn.reloadtime", 0);
            getPlainMamMessages(new Date(last));
        }).start(),10000);

    }

    private void getStaticGroups() {
        // The user id is the jid that connect() stored in AppController before logging in.
        APIHandler.shared().getStaticGroups(AppController.getInstance(), AppController.getInstance().getMyUserId(), new APIListener() {

            @Override
            public void success(Object data) {

                // A null reply leaves the stored groups and the baseline list untouched.
                if (data == null)
                    return;

                Utils.showDebugLog(getClass() + ": " + "response: " + data);

                try {
                    JSONObject jsonObj = new JSONObject(data.toString());
                    // The list stored by the previous sync, or "[]" when no sync has stored one.
                    String groups = Prefs.getPreferenceValue(AppController.getInstance(), "static_group", "[]");
                    JSONArray arrayList = new JSONArray(groups);
                    // A reply without room_data throws here, and the empty catch ends the sync
                    // with nothing changed.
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
                        // Friends are rebuilt and rooms loaded on a new thread once the group rows
                        // are in place.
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
        // The member list starts as just the owner, and the subject is empty.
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
        DBGroupInfo.updateGroupImageUpdateTime(gid, context.getString(R.string.s3_endpoint) + "/example-files/GP_" + gid + ".jpg");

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
                                // Each not-sent message goes back through resendMessage, which
                                // picks the file upload path or the text path.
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
        // Nothing happens when no group invite is pending.
        if (!TextUtils.isEmpty(openGroupChatId)) {
            joinGroup(openGroupChatId);
        }
    }

    /**
     * Looks up a user over HTTP and, when the reply is not empty, stores them as a sent request,
     * sends the subscription and stores the reply as the pending invite.
     */
    protected void getPhoneNumber(final String username) {
        APIHandler.shared().getUserDetails(context, username, new APIListener() {

            @Override
            public void success(Object data) {
                String responseMsg = (String) data;
                if (!responseMsg.equals("")) {
                    DBRavnUser dbRavnUser = new DBRavnUser(responseMsg, username, 0, Constants.UserStatus.PendingRequest);
                    invite(dbRavnUser);
                    // Unlike acceptPendingInvite, this stores the reply as the pending invite.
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

    /**
     * Same lookup as getPhoneNumber, but the contact is added through the link flow and the invite
     * is marked accepted on any success.
     */
    public void acceptPendingInvite(final String username) {
        APIHandler.shared().getUserDetails(context, username, new APIListener() {

            @Override
            public void success(Object data) {
                String responseMsg = (String) data;
                // Accepted is set before the reply is checked, so an empty reply still ends the
                // pending invite.
                AppController.getInstance().setInviteAccepted(true);
                if (!TextUtils.isEmpty(responseMsg)) {
                    DBRavnUser dbRavnUser = new DBRavnUser(responseMsg, username, 0, Constants.UserStatus.PendingRequest);
                    inviteViaLink(dbRavnUser);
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
        // An unknown number gets a new row; a known one keeps its row, with the name refreshed,
        // status 1 and the SentRequest state.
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

    /**
     * Same storage as invite(); only the subscription call differs.
     */
    private void inviteViaLink(DBRavnUser user) {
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
        RavnHandler.shared().requestSubscriptionViaLink(user, context);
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
                // The file row, the stored text and the message itself are handed on; a missing
                // file row reaches sendFile as null.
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
                    // Quote resends pass no broadcast flag, "text" as quote sender id, and empty
                    // name, reply id and thumbnail.
                    sendQuoteMessage(message.getId(), quoteMsg, originalMsg, receiver, message.getMessageId(), message.isGroup(), false, "text", "", "", "");
                } else {
                    // Routed to the text overload, whose arguments become text, recipient, stanza
                    // id and group flag in that order.
                    sendMessage(message.getId().longValue(), message.getMsg(), receiver, message.getMessageId(), message.isGroup());
                }
            }
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    public void resendRetryMessage(DBMessage message) {
        try {
            // The row is set to Sending and an update broadcast goes out before the message is
            // queued again.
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
                // A message with no file row is resent as text; one with a file goes through the
                // thumbnail constructor.
                DBFile dbFile = DBFile.findById(DBFile.class, message.getFileId());
                if (dbFile == null) {
                    sendMessage(message.getId().longValue(), message.getMsg(), receiver, message.getMessageId(), message.isGroup());
                } else {
                    // The stored text fills the thumb, text and url positions, the token is
                    // "12345" and the duration "0"; broadcast and story are false.
                    sendMessage(message.getId(), message.getMsg(), message.getMsg(), receiver, message.getMessageId(), message.isGroup(), false, dbFile.getMimeType(), "12345",
                            message.getMsg(), dbFile.getFileSize(), false, "0");
                }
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

    /**
     * EventBus codes used in this class: 1 connected, 3 authenticated, 4 closed, 5 reconnecting, 6
     * reconnected, 7 reconnection failed and 8 closed on error.
     */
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
            // The upload continues in the background; its transfer listener calls fileUploaded or
            // fileSentFailed.
            uploadFileToServer(dbFile, msg);
        } else {
            msg.setSent(Constants.MessageDeliveryStatus.NotSent);
            msg.save();
        }
    }

    /**
     * Runs after an upload finishes. It stores the URL as the message text with status Uploaded
     * and tells listeners, then sends the chat message that carries the file token.
     */
    private void fileUploaded(DBMessage message, String token, DBFile fileId, String type, String URL, String duration) {
        String messageId = message.getMessageId();
        message.setSent(Constants.MessageDeliveryStatus.Uploaded);
        message.setMsg(URL);
        message.save();
        // Listeners on EventBus get the URL, mime type, token and file row of the finished upload.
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
                // The file row keeps the token and status 1 for the uploaded file.
                fileDTO.setStatus(1);
                fileDTO.save();
                String msg = null;
                // Receivers strip each marker with a fixed-length substring: 40 characters for the
                // video marker, 39 for the file marker, 9 for PDF and 11 for audio. A marker must
                // keep its length.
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
                // The JSON after the marker holds the token and the URL; receivers read them as
                // token and message.
                obj.put("token", token);
                obj.put("message", message.getMsg());

                msg = msg + obj.toString();
                // Reaches the media overload: text, recipient, stanza id, group flag, broadcast
                // false, mime type, token, URL as url, size, story false and the duration.
                getInstance(context).sendMessage(message.getId(), msg, message.getNumber() + "@203.0.113.10",
                        messageId, message.isGroup(), false, fileDTO.getMimeType(), token, URL, fileDTO.getFileSize(), false, duration);
            } catch (JSONException e) {
                Utils.reportException(e);
            }

        }
    }

    public void fileSentFailed(DBMessage message) {
        // No broadcast is sent here; the row is left for resendNotSentMessages to pick up later.
        message.setSent(Constants.MessageDeliveryStatus.NotSent);
        message.save();


    }


    private void uploadFileToServer(final DBFile fileDTO, final DBMessage message) {
        try {
            // Without a network connection nothing happens, and the row keeps the status sendFile
            // gave it.
            if (Utils.haveNetworkConnection(context)) {
                uploadFile(fileDTO, message);
            }
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    private void uploadFile(final DBFile fileDTO, final DBMessage message) {

        // The file row's name holds the local path of the file to upload.
        final File file = new File(fileDTO.getName());
        try {
            awsCredentials = AppController.getInstance().getCredentialsProvider();

            AmazonS3Client amazonS3Client = new AmazonS3Client(awsCredentials);
            amazonS3Client.setEndpoint(AppController.getInstance().getApplicationContext().getString(R.string.s3_endpoint));
            amazonS3Client.setBucketAcl(AppController.getInstance().getApplicationContext().getString(R.string.bucket), CannedAccessControlList.PublicRead);
            TransferUtility transferUtility = new TransferUtility(amazonS3Client, AppController.getInstance());
            // The object key is the file's own name, and the same name forms the URL below.
            TransferObserver observer = transferUtility.upload(AppController.getInstance().getApplicationContext().getString(R.string.bucket),
            /* The key for the uploaded object */ file.getName(),
            /* The file where the data to upload exists */ file);

            // The URL is computed before the upload finishes and used once it completes.
            final URL url = amazonS3Client.getUrl(AppController.getInstance().getApplicationContext().getString(R.string.bucket),
                                    /* The key for the uploaded object */                            file.getName());


            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    if (state.equals(TransferState.COMPLETED)) {
                        // nextInt(20000) gives 0 to 19999, so the token lies between 10000 and
                        // 29999.
                        int token = new SecureRandom().nextInt(20000) + 10000;
                        message.setMsg(String.valueOf(url));
                        // Only 3gp audio gets a duration, read from the local file; other types
                        // pass an empty string.
                        fileUploaded(message, String.valueOf(token), fileDTO, fileDTO.getMimeType(), String.valueOf(url), (fileDTO.getMimeType() != null && fileDTO.getMimeType().equals("3gp")) ? getDuration(file.getAbsolutePath()) : "");
                        if (file.getName().contains(".pdf")) {
                            // For PDFs the file row's name becomes the URL once fileUploaded has
                            // used the row.
                            fileDTO.setName(url.toString());
                        }

                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                }

                @Override
                public void onError(int id, Exception ex) {
                    // A failed transfer marks the message NotSent through fileSentFailed.
                    fileSentFailed(message);
                }
            });
        } catch (Exception ex) {
            fileSentFailed(message);
        }
    }

    /**
     * Reads the media duration in milliseconds from the file and formats it as mm:ss; an
     * unreadable file gives "0", which formats as 00:00.
     */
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

    /**
     * Example: "75000" is 1 minute and 75 - 60 = 15 seconds, giving "01:15". Text that is not a
     * number gives "00:00".
     */
    public static String duration(String time) throws ParseException {
        String formatedTime = "00:00";
        try {


            long min = TimeUnit.MILLISECONDS.toMinutes(Long.parseLong(time));
            long sec = java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(time)) -
                    java.util.concurrent.TimeUnit.MINUTES.toSeconds(
                            java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(Long.parseLong(time))
                    );
            // Minutes are not capped at 59, so 3,600,000 ms gives "60:00".
            return String.format(Locale.getDefault(), "%02d" + ":" + "%02d", min, sec);

        } catch (Exception ex) {
            return formatedTime;
        }

    }

    @Override
    public void connectionClosedOnError(Exception e) {
        // The state field is not changed here; status 3 and event 8 tell listeners that the
        // connection dropped.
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
        // Status 1 is the same code connected() sends; event 5 marks the wait before a retry.
        connecting = true;
        SmackService.sConnectionState = ConnectionState.RECONNECTING;
        sendStatusChangeBroadCast(1);
        saveLog("RECONNECTING IN " + seconds);
        sendConnectionEvent(5);
    }

    @Override
    public void reconnectionSuccessful() {
        // Status 2 is the code authenticated() also sends; the state becomes CONNECTED, not
        // AUTHENTICATED.
        SmackService.sConnectionState = ConnectionState.CONNECTED;
        saveLog("RECONNECTION SUCCESSFUL");
        sendStatusChangeBroadCast(2);
        sendConnectionEvent(6);
        connecting = false;
    }

    @Override
    public void reconnectionFailed(Exception e) {
        // No status broadcast is sent; listeners learn of the failure through event 7.
        connecting = false;
        SmackService.sConnectionState = ConnectionState.DISCONNECTED;
        saveLog("RECONNECTION FAILED");
        sendConnectionEvent(7);
    }

    /**
     * Status codes used in this class: 1 connecting or connected, 2 authenticated or reconnected,
     * 3 closed.
     */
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
        // Any added roster entry triggers a full rebuild from the HTTP friend list.
        rebuildRoster();
    }

    @Override
    public void entriesUpdated(Collection<Jid> addresses) {
        Utils.showDebugLog(getClass() + ":entriesUpdated()");
    }

    @Override
    public void entriesDeleted(Collection<Jid> addresses) {
        // For each removed JID with a stored user, that user's messages and row are deleted, and
        // the chat and contact screens are told.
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
        // The composing id is the sender's full JID; Utils.getUserName turns it into the name
        // compared with the active user.
        String name = Utils.getUserName(id);
        if (name.equals(AppController.getInstance().getActiveUser())) {
            broadcastComposingMessage();
        }

    }

    @Override
    public void deliveredNotification(String id, String packetId) {
        // Delivered and displayed events are applied on WorkQueue, away from the Smack callback
        // thread.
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

    /**
     * Marks a message seen after a displayed event. It is queued on WorkQueue rather than started
     * as its own thread.
     */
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
            // packetID is the id of the original message named in the event; an unknown id changes
            // nothing.
            List<DBMessage> dbMessages = DBMessage.getMessageFromMessageId(packetID);
            if (!dbMessages.isEmpty()) {
                DBMessage dbMessage = dbMessages.get(0);
                DBMessage.updateSeenStatus(dbMessage.getMessageId());
                broadcastUpdateMessage(packetID, dbMessage.getId());
            }
        }
    }

    /**
     * Same as DisplayedNotification, but it marks the message delivered.
     */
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
        // Group management calls hand MucGroup the MUC Light manager of the shared connection.
        new MucGroup().createGroup(groupId, type, groupSubject, MultiUserChatLightManager.getInstanceFor(xmppTcpConnection), userAddresses);
    }

    public void changeGroupName(final String groupID, String Subject) {
        new MucGroup().changeGroupName(groupID, Subject, MultiUserChatLightManager.getInstanceFor(xmppTcpConnection));
    }

    public void joinGroup(final String groupID) {
        // Joining is a subscription run by SubscribeUserThread on WorkQueue, with this instance as
        // its listener.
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
        // A bare user number gets the chat server host before it becomes a JID.
        new MucGroup().removeMember(groupId, JidCreate.bareFrom(user + "@203.0.113.10"), mucLightManager);
    }

    public void leftGroup(final String groupId) {

        new MucGroup().leftGroup(groupId, MultiUserChatLightManager.getInstanceFor(xmppTcpConnection));
    }

    public void changeAffiliation(final String groupId, HashMap<Jid, MUCLightAffiliation> members) {
        new MucGroup().changeAffiliation(groupId, members, MultiUserChatLightManager.getInstanceFor(xmppTcpConnection));

    }

    public void loadGroupOfflineMessages(Jid participantJID, String jid) {
        loadGroupOfflineMessages(participantJID, jid, MAX_GROUP_OFFLINE_MESSAGE);
    }

    private void getPlainMamMessages(Date startTime) {
        try {
            // The archive is queried from startTime to 30 s past now; any failure is reported and
            // the catch-up ends.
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
        // Only forwarded messages with both a stanza id and a body are kept; their forwarded delay
        // is attached so ProcessMessage uses the archive time.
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
            // Archive messages go through the same dedup and processing as live ones, with the
            // carbon flag false.
            processMessage(message, false);
        }

        // The result set's last id shows whether more pages exist. Each further page of up to 50
        // is fetched with pageNext and handled by a recursive call, and a failing page ends the
        // loop.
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

    /**
     * Canonical paths resolve ".." and links, and the trailing separator keeps a sibling such as
     * .thumbsX from matching .thumbs. For example, .thumbs/../x resolves outside the folder and
     * gives false.
     */
    private static boolean isInsideFolder(File file, String folder) {
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Handles one incoming message on a WorkQueue thread. Control messages are recognised first by
     * id prefix and return early. Group chat and direct chat are then decoded into DBMessage rows
     * with files, receipts and notifications.
     */
    class ProcessMessage extends Thread {
        boolean isCarbonMessage;
        Message message;

        ProcessMessage(Message messageBeingProcessed, boolean isCarbonMessage) {
            this.message = messageBeingProcessed;
            this.isCarbonMessage = isCarbonMessage;
        }

        @Override
        public void run() {
            super.run();
            try {
                // An error stanza carries the id of a message this client sent, so that row is
                // marked NotSent.
                if (message.getType() == Message.Type.error) {
                    DBMessage.updateChatFileStatus(message.getStanzaId(), Constants.MessageDeliveryStatus.NotSent);
                    return;
                }

                // Checked again here because carbon and archive messages reach processMessage
                // without inListener's lookup.
                if (message.getStanzaId() != null) {

                    List<DBMessage> messageList = DBMessage.getMessageFromMessageId(message.getStanzaId());
                    if (messageList != null && messageList.size() > 0) {
                        return;
                    }
                }

                Date stamp;
                // Control prefixes are tested in the order GR, IU, NU, GJ; each branch returns, so
                // a control message is never stored as chat.
                if (message.getStanzaId() != null && checkIfGroupReadReceipt(message)) {
                    onGroupChatReadSent(message);
                    return;
                } else if (message.getStanzaId() != null && checkIfImageUpdateMessage(message)) {
                    String ravnJid = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);
                    // The resource of the from address is compared with the own jid plus server
                    // host; a match means this account sent the update, and it is skipped.
                    Resourcepart resourcepart = message.getFrom().getResourceOrEmpty();
                    if (resourcepart != null && resourcepart.toString().equalsIgnoreCase(ravnJid + "@203.0.113.10")) {
                        return;
                    }
                    String body = message.getBody();
                    if (TextUtils.isEmpty(body)) {
                        return;
                    }
                    try {
                        JSONObject object = new JSONObject(body);
                        String thumPath = object.optString("thumbPath");
                        String encPath = object.optString("encPath");
                        String phoneNumber = object.optString("phoneNumber");
                        boolean isGroup = message.getType() == Message.Type.groupchat;
                        // Bare file names get the app's fixed thumbnail or image folder in front.
                        if (!thumPath.contains(".thumbs")) {
                            thumPath = "/storage/emulated/0/ravn/.thumbs/" + thumPath;
                        }
                        if (!encPath.contains("folder/images")) {
                            encPath = "/storage/emulated/0/ravn/folder/images/" + encPath;
                        }

                        File thumbFile = new File(thumPath);
                        File encFile = new File(encPath);
                        Utils.showDebugLog((isGroup ? "Group" : "User") + ", thumb=" + thumbFile.getPath() + ", enc=" + encFile.getPath());
                        // Files are deleted only when they exist and resolve inside the expected
                        // folder.
                        if (thumbFile.exists() && isInsideFolder(thumbFile, "/storage/emulated/0/ravn/.thumbs")) {
                            thumbFile.delete();
                        }
                        if (encFile.exists() && isInsideFolder(encFile, "/storage/emulated/0/ravn/folder/images")) {
                            encFile.delete();
                        }

                        if (isGroup) {
                            // The group id comes from the phoneNumber field: "GP_123.jpg" splits
                            // to "GP_123" and loses the prefix, giving "123".
                            String filename = DBFileEncrypt.findFileId(phoneNumber.split(".jpg")[0].replace("GP_", ""));
                            // The key is built by key() from the file id and a size taken from the
                            // _200jdp dimension.
                            int size = (int) context.getResources().getDimension(R.dimen._200jdp);
                            AppController.getInstance().getBitmapCache().remove(key(filename, size));
                            DBFileEncrypt.updateImagePaths(phoneNumber.split(".jpg")[0].replace("GP_", ""), "", "");
                            broadcastUpdateGroupImage();
                        } else {
                            int size = (int) context.getResources().getDimension(R.dimen._200jdp);
                            AppController.getInstance().getBitmapCache().remove(key(phoneNumber, size));

                            // The stored image paths for that user are cleared.
                            DBEncryptedProfileImage.updateImagePaths(phoneNumber + "@" + "203.0.113.10", "", "");
                            broadcastUpdatedUserImage();
                        }
                    } catch (Exception e) {

                    }
                    // Any parse or file error ends the branch silently.
                    return;
                } else if (message.getStanzaId() != null && checkIfNameUpdateMessage(message)) {
                    String body = message.getBody();
                    if (TextUtils.isEmpty(body)) {
                        return;
                    }
                    try {
                        JSONObject object = new JSONObject(body);
                        String name = object.optString("name");
                        String phoneNumber = object.optString("phoneNumber");
                        // The sender's local part, or null when there is no sender address.
                        Localpart senderPart = message.getFrom() != null ? message.getFrom().getLocalpartOrNull() : null;
                        // Example: from 555@host/ravn with phoneNumber "555" passes; any other
                        // number is ignored.
                        if (!TextUtils.isEmpty(phoneNumber) && senderPart != null && senderPart.toString().equals(phoneNumber.split("@")[0])) {
                            DBRavnUser dbRavnUser = DBRavnUser.ravnUserOfUserName(phoneNumber);
                            if (dbRavnUser != null) {
                                DBRavnUser.updateUserName(dbRavnUser.getPhoneNumber(), name);
                            }
                        }
                    } catch (Exception e) {

                    }
                    return;
                } else if (message.getStanzaId() != null && checkIfGroupJoinedMessage(message)) {
                    String body = message.getBody();
                    if (TextUtils.isEmpty(body)) {
                        return;
                    }
                    try {
                        JSONObject object = new JSONObject(body);
                        // An empty or missing groupId gives an empty lookup key.
                        String groupId = object.optString("groupId");

                        List<DBGroupInfo> groupInfoList = DBGroupInfo.getGroupInfo(groupId);

                        // Without a live connection the join is ignored, because the members come
                        // from a room query.
                        if (xmppTcpConnection == null) {
                            return;
                        }
                        if (!xmppTcpConnection.isConnected()) {
                            return;
                        }

                        MultiUserChatLightManager multiUserChatLightManager = MultiUserChatLightManager.getInstanceFor(xmppTcpConnection);
                        MultiUserChatLight multiUserChatLight = multiUserChatLightManager
                                .getMultiUserChatLight(JidCreate.entityBareFrom(JidCreate.entityBareFrom(groupId + "@muclight.203.0.113.10")));
                        MUCLightRoomConfiguration configuration = multiUserChatLight.getConfiguration();
                        String description = configuration.getSubject();
                        String roomName = configuration.getRoomName();
                        // The three static groups named by resources keep their stored members.
                        if (!groupId.equals(context.getResources().getString(R.string.ravn_community))
                                && !groupId.equals(context.getResources().getString(R.string.crypto_talk))
                                && !groupId.equals(context.getResources().getString(R.string.ensegundos))) {
                            HashMap<Jid, MUCLightAffiliation> members = multiUserChatLight.getAffiliations();
                            Set<Jid> jids = members.keySet();
                            Iterator<Jid> mucOccupants = jids.iterator();
                            // Members exclude local parts that contain "admin".
                            JSONArray resultArray = new JSONArray();

                            while (mucOccupants.hasNext()) {
                                Jid occupant = mucOccupants.next();
                                MUCLightAffiliation affiliation = members.get(occupant);
                                if (affiliation.equals(MUCLightAffiliation.owner)) {
                                    String admin = occupant.getLocalpartOrNull().toString();
                                    if (!occupant.getLocalpartOrNull().toString().contains("admin"))
                                        resultArray.put(occupant.getLocalpartOrNull().toString());
                                } else {
                                    if (!occupant.getLocalpartOrNull().toString().contains("admin"))
                                        resultArray.put(occupant.getLocalpartOrNull().toString());
                                }
                            }

                            // A known group gets the fresh member list; otherwise only the image
                            // address and subject are stored.
                            if (groupInfoList.size() > 0) {
                                DBGroupInfo groupInfo = groupInfoList.get(0);
                                DBGroupInfo.updateGroupMembers(groupInfo.getGroupId(), resultArray.toString());
                            } else {
                                if (DBGroupInfo.getGroupInfo(groupId) != null) {
                                    DBGroupInfo.updateGroupImageUpdateTime(groupId,
                                            "https://storage.example/files/GP_" + groupId + ".jpg");
                                    DBGroupInfo.updateGroupLastMessageTime(groupId, description);
                                }
                            }
                        }

                    } catch (Exception e) {

                    }
                    return;
                } else if (hasDelayInformation(message)) {
                    DelayInformation delayInformation = (DelayInformation) message.getExtension(DelayInformation.ELEMENT, DelayInformation.NAMESPACE);
                    // The delay stamp keeps archived messages at their original time.
                    stamp = delayInformation.getStamp();
                } else {
                    stamp = new Date();
                }

                // The stored offline time becomes now plus the size of the delta: a delta of -5000
                // and one of 5000 both give now + 5000 ms. authenticated() reads this value as the
                // start of the next archive fetch, less 30 s.
                long timedif = PreferenceManager.getDefaultSharedPreferences(context).getLong("com.app.rcn.offlinetimedelta", 0);
                if (timedif < 0)
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("com.app.rcn.offlinetime", System.currentTimeMillis() - timedif)
                            .apply();
                else
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("com.app.rcn.offlinetime", System.currentTimeMillis() + timedif)
                            .apply();

                // Group chat is handled inside this block; other non-chat types, such as headline,
                // reach the return at its end without being stored.
                if (message.getType() != Message.Type.chat && !message.getType().equals(Message.Type.normal)) {

                    if (message.getType() == Message.Type.groupchat) {

                        // The own jid, used below to skip the account's own group messages.
                        String email = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);

                        if (message.getBody() != null) {

                            String fileName = null;
                            String fileId = null;
                            String fileSize = null;
                            String mimeType = "";
                            DBFileThumb fileThumb = new DBFileThumb();
                            DBMessage dbmsg = new DBMessage();
                            dbmsg.setSent(Constants.MessageDeliveryStatus.Sent);
                            dbmsg.setSeen(false);
                            dbmsg.setMyMsg(false);
                            // The row takes the delay stamp or the receive time.
                            dbmsg.setDate(stamp);
                            dbmsg.setGroup(true);
                            dbmsg.setFromId("");
                            dbmsg.setMessageId(message.getStanzaId());
                            // A message without a sender is dropped.
                            if (message.getFrom() == null)
                                return;
                            Jid from = message.getFrom();
                            try {
                                // The sender is the local part of the JID in the resource: a
                                // resource of 555@host gives fromId 555.
                                if (from.getResourceOrNull() != null)
                                    dbmsg.setFromId(JidCreate.bareFrom(from.getResourceOrNull() + "").getLocalpartOrNull().toString());
                            } catch (XmppStringprepException e) {
                                Utils.reportException(e);
                            }
                            // The row's number is the room's local part, which is the group id.
                            if (from.getLocalpartOrNull() != null)
                                dbmsg.setNumber(from.getLocalpartOrNull().toString());

                            // Handle changed group settings
                            if (message.hasExtension("x", "urn:xmpp:muclight:0#configuration")) {
                                MUCLightElements.ConfigurationsChangeExtension extension = MUCLightElements.ConfigurationsChangeExtension
                                        .from(message);
                                String roomName = extension.getRoomName();

                                String description = extension.getSubject();
                                if (!TextUtils.isEmpty(roomName) && !TextUtils.isEmpty(dbmsg.getNumber())) {
                                    DBGroupInfo.updateGroupName(dbmsg.getNumber(), roomName);
                                }

                                if (!TextUtils.isEmpty(description) && !TextUtils.isEmpty(dbmsg.getNumber())) {
                                    DBGroupInfo.updateGroupLastMessageTime(dbmsg.getNumber(), description);
                                }
                                String packetId = message.getFrom() + "_" + System.currentTimeMillis();

                                // The load broadcast also stamps the group's last message id with
                                // the current time.
                                sendLoadRoomBroadcast(dbmsg.getNumber(), packetId);
                            } else if (message.hasExtension("x", "urn:xmpp:muclight:0#affiliations")) {
                                // The extension holds only the affiliations that changed.
                                MUCLightElements.AffiliationsChangeExtension extension = MUCLightElements.AffiliationsChangeExtension.from(message);

                                String groupId = dbmsg.getNumber();

                                List<DBGroupInfo> groupInfoList = DBGroupInfo.getGroupInfo(groupId);
                                // A group with no stored row is built from a full room query, and
                                // its image download is started.
                                if (groupInfoList.size() == 0) {
                                    // Group not known yet: load its configuration and members and fetch its image
                                    try {
                                        if (xmppTcpConnection == null) {
                                            return;
                                        }
                                        if (!xmppTcpConnection.isConnected()) {
                                            return;
                                        }
                                        MultiUserChatLightManager multiUserChatLightManager = MultiUserChatLightManager.getInstanceFor(xmppTcpConnection);
                                        MultiUserChatLight multiUserChatLight = multiUserChatLightManager
                                                .getMultiUserChatLight(JidCreate.entityBareFrom(JidCreate.entityBareFrom(groupId + "@muclight.203.0.113.10")));
                                        MUCLightRoomConfiguration configuration = multiUserChatLight.getConfiguration();
                                        String description = configuration.getSubject();
                                        String roomName = configuration.getRoomName();
                                        JSONArray resultArray = new JSONArray();
                                        String groupAdmin = "";
                                        // Ordinary groups take their members from the server; the
                                        // static groups get the single member and admin ravnadmin.
                                        if (!groupId.equals(context.getResources().getString(R.string.ravn_community))
                                                && !groupId.equals(context.getResources().getString(R.string.crypto_talk))
                                                && !groupId.equals(context.getResources().getString(R.string.ensegundos))) {
                                            HashMap<Jid, MUCLightAffiliation> members = multiUserChatLight.getAffiliations();
                                            for (Jid occupant : members.keySet()) {
                                                if (members.get(occupant).equals(MUCLightAffiliation.owner)) {
                                                    groupAdmin = occupant.getLocalpartOrNull().toString();
                                                    if (!occupant.getLocalpartOrNull().toString().contains("admin"))
                                                        resultArray.put(occupant.getLocalpartOrNull().toString());
                                                } else {
                                                    if (!occupant.getLocalpartOrNull().toString().contains("admin"))
                                                        resultArray.put(occupant.getLocalpartOrNull().toString());
                                                }
                                            }
                                        } else {
                                            resultArray.put("ravnadmin");
                                            groupAdmin = "ravnadmin";
                                        }
                                        if (groupInfoList.size() > 0) {
                                            DBGroupInfo.updateGroupMembers(groupId, resultArray.toString());
                                            EventBus.getDefault().post(new GroupAddRemoveEvent(true, groupId));
                                        } else {
                                            if (DBGroupInfo.getGroupInfo(groupId) != null && DBGroupInfo.getGroupInfo(groupId).size() != 0) {
                                                DBGroupInfo.updateGroupImageUpdateTime(groupId,
                                                        "https://storage.example/files/GP_" + groupId + ".jpg");
                                                DBGroupInfo.updateGroupLastMessageTime(groupId, description);
                                            } else if (DBGroupInfo.getGroupInfo(groupId) != null && DBGroupInfo.getGroupInfo(groupId).size() == 0) {
                                                // A new row with the room name, members, admin and
                                                // subject, plus a not-muted setting and a nickname.
                                                DBGroupInfo group_info = new DBGroupInfo(roomName, resultArray.toString(), groupAdmin, groupId, description);
                                                group_info.setLastMessageTime(TextUtils.isEmpty(description) ? "" : description);
                                                group_info.save();
                                                new DBGroupMuteNotifications(groupId, 0).save();
                                                new DBGroupInfoNickName(groupId, roomName).save();
                                            }
                                            // A placeholder row with Downloading paths stands in
                                            // until the image download fills them.
                                            DBFileEncrypt encrypt = new DBFileEncrypt();
                                            encrypt.setMessageID(groupId);
                                            encrypt.setStory(false);
                                            encrypt.setCreatedDate(String.valueOf(stamp.getTime()));
                                            encrypt.setFileType("jpg");
                                            encrypt.setThumbPath("Downloading");
                                            encrypt.setEncryptedFilePath("Downloading");
                                            encrypt.save();
                                            Intent intent = new Intent(context, DownloadS3GroupProfileImageService.class);
                                            intent.putExtra("filename", "GP_" + groupId + ".jpg");
                                            // The group id is sent as a long, so a non-numeric id
                                            // throws here and the empty catch skips the load
                                            // broadcast and the created event.
                                            intent.putExtra("message_id", Long.parseLong(groupId));
                                            intent.putExtra("isGroup", true);
                                            intent.putExtra("isStory", false);
                                            intent.putExtra("encryptFileExists", false);
                                            context.startService(intent);
                                        }
                                        String packetId = message.getFrom() + "_" + System.currentTimeMillis();
                                        sendLoadRoomBroadcast(groupId, packetId);
                                        // Subscribers of GroupCreatedEvent learn about the newly
                                        // stored group.
                                        EventBus.getDefault().post(new GroupCreatedEvent(groupId));
                                    } catch (Exception e) {
                                    }
                                    return;
                                } else {
                                    HashMap<Jid, MUCLightAffiliation> map = extension.getAffiliations();
                                    Set<Jid> set = map.keySet();
                                    Iterator<Jid> mucmembers = set.iterator();
                                    // A non-empty change set is applied entry by entry; an empty
                                    // one falls to the full refresh below.
                                    if (set.size() >= 1) {
                                        while (mucmembers.hasNext()) {
                                            // The row is read again for each entry, so a removal
                                            // followed by an addition works on the updated member
                                            // list.
                                            DBGroupInfo dbGroupInfo = DBGroupInfo.getGroupInfo(groupId).get(0);
                                            Jid occupants = mucmembers.next();
                                            MUCLightAffiliation affiliation = map.get(occupants);
                                            String mucMember = occupants.getLocalpartOrNull().toString();
                                            // Affiliation none means the member left or was
                                            // removed: the first matching member, compared without
                                            // case, is dropped and the group is refreshed in the
                                            // background.
                                            if (affiliation.equals(MUCLightAffiliation.none)) {
                                                String memberGroupId = dbGroupInfo.getGroupMembers();
                                                try {
                                                    JSONArray jsonArray = new JSONArray(memberGroupId);
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        if (jsonArray.get(i).toString().equalsIgnoreCase(mucMember)) {
                                                            jsonArray.remove(i);
                                                            DBGroupInfo.updateGroupMembers(groupId, jsonArray.toString());
                                                            break;
                                                        }
                                                    }
                                                    EventBus.getDefault().post(new GroupAddRemoveEvent(false, groupId));

                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // getAffiliation reloads the room and rewrites
                                                            // members and admin from the server.
                                                            getAffiliation(groupId);
                                                        }
                                                    }).start();

                                                } catch (JSONException e) {
                                                }

                                            } else if (affiliation.equals(MUCLightAffiliation.member)) {
                                                // member added to the group
                                                String memberGroupId = dbGroupInfo.getGroupMembers();
                                                try {
                                                    JSONArray jsonArray = new JSONArray(memberGroupId);
                                                    // The member is appended unless the stored JSON text
                                                    // already contains it.
                                                    if (!jsonArray.toString().contains(mucMember))
                                                        jsonArray.put(mucMember);
                                                    DBGroupInfo.updateGroupMembers(groupId, jsonArray.toString());
                                                    EventBus.getDefault().post(new GroupAddRemoveEvent(true, groupId));
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            MucGroup group = new MucGroup();
                                                            group.loadRoomsWhenAffiliationChanged(SmackConnection.this, groupId);
                                                        }
                                                    }).start();
                                                } catch (JSONException e) {
                                                    Utils.reportException(e);
                                                }
                                            }
                                        }
                                    } else {
                                        try {
                                            String sGroupId = dbmsg.getNumber();
                                            // The room address built from the group id.
                                            String bareGroupJid = sGroupId + "@muclight.203.0.113.10";
                                            if (xmppTcpConnection == null) {
                                                return;
                                            }

                                            if (!xmppTcpConnection.isConnected()) {
                                                return;
                                            }
                                            MultiUserChatLightManager multiUserChatLightManager = MultiUserChatLightManager.getInstanceFor(xmppTcpConnection);
                                            MultiUserChatLight multiUserChatLight = multiUserChatLightManager
                                                    .getMultiUserChatLight(JidCreate.entityBareFrom(bareGroupJid));
                                            // getFullInfo returns the configuration and the
                                            // occupants in one query.
                                            MUCLightRoomInfo info = multiUserChatLight.getFullInfo();
                                            String roomName = info.getConfiguration().getRoomName();
                                            String description = info.getConfiguration().getSubject();

                                            HashMap<Jid, MUCLightAffiliation> members = info.getOccupants();
                                            Set<Jid> jids = members.keySet();
                                            Iterator<Jid> mucOccupants = jids.iterator();
                                            JSONArray resultArray = new JSONArray();
                                            String groupAdmin = "";

                                            while (mucOccupants.hasNext()) {
                                                Jid occupant = mucOccupants.next();
                                                MUCLightAffiliation affiliation = members.get(occupant);
                                                if (affiliation.equals(MUCLightAffiliation.owner)) {
                                                    groupAdmin = occupant.getLocalpartOrNull().toString();
                                                    if (!occupant.getLocalpartOrNull().toString().contains("admin"))
                                                        resultArray.put(occupant.getLocalpartOrNull().toString());
                                                } else {
                                                    if (!occupant.getLocalpartOrNull().toString().contains("admin"))
                                                        resultArray.put(occupant.getLocalpartOrNull().toString());
                                                }
                                            }

                                            // Every stored group field is replaced from the server
                                            // answer.
                                            DBGroupInfo.updateGroupAdmin(groupId, groupAdmin);
                                            DBGroupInfo.updateGroupName(groupId, roomName);
                                            DBGroupInfo.updateGroupLastMessageTime(groupId, description);
                                            DBGroupInfo.updateGroupMembers(groupId, resultArray.toString());
                                            DBGroupInfo.updateGroupDesc(groupId, description);

                                            EventBus.getDefault().post(new GroupAddRemoveEvent(true, groupId));
                                        } catch (Exception e) {
                                            Utils.reportException(e);
                                        }
                                    }
                                }
                                // Configuration and affiliation messages end here without being
                                // stored as chat.
                                return;
                            }

                            // Without a stored own jid, no group message is stored.
                            if (email == null)
                                return;

                            // Group messages sent by this account come back from the room and are
                            // skipped.
                            if (dbmsg.getFromId().equals(email))
                                return;

                            // Empty bodies are not stored.
                            if (message.getBody() != null && !message.getBody().equals("")) {
                                String msgBody = message.getBody();
                                // The AES extension normally parses as AESExtension. If it arrives
                                // as a generic element, the flag is read from its isEncryptionOn
                                // child; any other failure decrypts the raw body.
                                if (message.hasExtension("aesencryption", "jabber:AES")) {
                                    AESEncrypt aes = AppController.getInstance().getAesEncrypt();
                                    try {
                                        AESExtension el = (AESExtension) message.getExtension("aesencryption", "jabber:AES");
                                        String isEncyption = el.isEncryptionOn();
                                        if (isEncyption.equals("1")) {
                                            String text = el.getText();
                                            msgBody = aes.decrypt(text);
                                        }
                                    } catch (ClassCastException e) {
                                        StandardExtensionElement el = (StandardExtensionElement) message.getExtension("aesencryption", "jabber:AES");
                                        String isEncyption = el.getFirstElement("isEncryptionOn").getText();
                                        if (isEncyption.equals("1")) {
                                            String text = el.getText();
                                            msgBody = aes.decrypt(text);
                                        }
                                    } catch (Exception e) {
                                        msgBody = aes.decrypt(message.getBody());
                                    }
                                }

                                // Ban, sub-admin and removal notices are acted on only when the
                                // sender is the group's owner or a sub-admin. The first word of
                                // the text names the affected user, so "555 has banned from this
                                // group" gives 555.
                                if (msgBody.contains("has banned from this group") && isGroupAdmin(dbmsg.getNumber(), dbmsg.getFromId())) {
                                    String[] split = msgBody.split(" ");
                                    String user = split[0];
                                    if (!TextUtils.isEmpty(user)) {
                                        DBRavnUser ravnUser = DBRavnUser.ravnUserByUserName(user);
                                        if (ravnUser != null) {
                                            // The banned user's messages in this group are deleted
                                            // before the notice is stored.
                                            DBMessage.deleteAllStaticGroupMessageofNumber(AppController.getInstance(), ravnUser.getPhoneNumber(), dbmsg.getNumber());
                                            setBanMessage(dbmsg.getNumber(), msgBody);
                                            return;
                                        } else {
                                            setBanMessage(dbmsg.getNumber(), msgBody);
                                            return;
                                        }
                                    }
                                }
                                if (msgBody.contains("added as sub admin by") && isGroupAdmin(dbmsg.getNumber(), dbmsg.getFromId())) {
                                    String[] split = msgBody.split(" ");
                                    String user = split[0];
                                    if (!TextUtils.isEmpty(user)) {
                                        StringBuilder stringBuilder = new StringBuilder();
                                        stringBuilder.append(user);
                                        // The new sub-admin is stored as "555,", which
                                        // isGroupAdmin's parsing reads as a one-entry list.
                                        stringBuilder.append(",");
                                        String group_id = message.getFrom().getLocalpartOrNull().toString();
                                        if (DBGroupInfoAdmins.getGroupInfo(group_id) != null) {
                                            DBGroupInfoAdmins.updateGroupAdmins(group_id, stringBuilder.toString());
                                        } else {
                                            DBGroupInfoAdmins dbGroupInfoAdmins = new DBGroupInfoAdmins(group_id, stringBuilder.toString());
                                            dbGroupInfoAdmins.save();
                                        }
                                        // The notice's sender is the plain JID taken from the from
                                        // resource.
                                        String fromResource = message.getFrom().getResourceOrEmpty().toString();
                                        String admin = Utils.getPlainJid(fromResource);
                                        setAdminMessage(group_id, msgBody, admin);
                                        sendBroadcastGroupAdmin(user);
                                        return;
                                    }
                                }
                                // Removal notices drop the user from the sub-admin and member
                                // lists but do not return, so the notice itself is stored below as
                                // a normal message.
                                if (msgBody.contains("has removed from this group") && isGroupAdmin(dbmsg.getNumber(), dbmsg.getFromId())) {
                                    String[] split = msgBody.split(" ");
                                    String user = split[0];
                                    if (!TextUtils.isEmpty(user)) {
                                        String groupId = message.getFrom().getLocalpartOrNull().toString();
                                        List<DBGroupInfo> groupInfoList = DBGroupInfo.getGroupInfo(groupId);
                                        DBGroupInfoAdmins dbGroupInfoAdmins = DBGroupInfoAdmins.getGroupInfo(groupId);
                                        List<String> adminList = null;

                                        if (dbGroupInfoAdmins != null) {
                                            String[] admins = dbGroupInfoAdmins.getAdmins().replace("\"", "").replace(",", ", ").split("\\s*,\\s*");
                                            adminList = new LinkedList<>(Arrays.asList(admins));

                                            for (int i = 0; i < adminList.size(); i++) {
                                                if (user.equalsIgnoreCase(adminList.get(i))) {
                                                    adminList.remove(i);
                                                    break;
                                                }
                                            }
                                            // The admin list is written back in List.toString
                                            // form, for example "[111, 222]", which isGroupAdmin
                                            // strips and splits.
                                            DBGroupInfoAdmins.updateGroupAdmins(groupId, adminList.toString());
                                        }

                                        if (groupInfoList != null) {
                                            DBGroupInfo dbGroupInfo = groupInfoList.get(0);
                                            String groupMembers = dbGroupInfo.getGroupMembers();
                                            String[] members = groupMembers.replace("[", "").replace("]", "").replace("\"", "").replace(",", ", ").split("\\s*,\\s*");
                                            List<String> memberList = new LinkedList<>(Arrays.asList(members));
                                            for (int i = 0; i < memberList.size(); i++) {
                                                if (user.equalsIgnoreCase(memberList.get(i))) {
                                                    memberList.remove(i);
                                                    break;
                                                }
                                            }
                                            Log.e("size", memberList.toString());
                                            // Members are stored back in List.toString form.
                                            DBGroupInfo.updateGroupMembers(groupId, memberList.toString());
                                        }
                                    }
                                }

                                // Location fields are decrypted without checking a flag, matching
                                // the sender side, which encrypts them whatever the preference
                                // says.
                                if (message.hasExtension("location", "jabber:location")) {
                                    AESEncrypt aes = AppController.getInstance().getAesEncrypt();
                                    LocationExtension el = (LocationExtension) message.getExtension("location", "jabber:location");

                                    String latitude = el.getLat();
                                    String longitude = el.getLng();
                                    String address = el.getAddress();

                                    latitude = aes.decrypt(latitude);

                                    longitude = aes.decrypt(longitude);

                                    address = aes.decrypt(address);

                                    JSONObject locationObject = new JSONObject();
                                    locationObject.accumulate("lat", latitude);
                                    locationObject.accumulate("lng", longitude);
                                    locationObject.accumulate("locAddress", address);
                                    dbmsg.setMsg(locationObject.toString());
                                    mimeType = "location";
                                    dbmsg.setMimeType("location");
                                } else if (message.hasExtension("image", "jabber:image")) {
                                    // Media extensions give the download token, the file URL and,
                                    // for images, the thumbnail data; the file name is the last
                                    // part of the URL.
                                    mimeType = "jpg";
                                    ImageExtension el = (ImageExtension) message.getExtension("image", "jabber:image");
                                    fileId = el.getToken();

                                    String localUri = el.getUrl();
                                    String thumbData = el.getThumb();
                                    String msg = el.getMessage();

                                    dbmsg.setMsg(localUri);

                                    fileThumb.setThumbData(thumbData);
                                    fileName = new File(localUri).getName();
                                } else if (message.hasExtension("gif", "jabber:gif")) {
                                    // GIFs also set the row's mime type.
                                    mimeType = "gif";
                                    GifExtension el = (GifExtension) message.getExtension("gif", "jabber:gif");
                                    fileId = el.getToken();

                                    String localUri = el.getUrl();
                                    String thumbData = el.getThumb();
                                    String msg = el.getMessage();

                                    dbmsg.setMsg(localUri);
                                    dbmsg.setMimeType("gif");

                                    fileThumb.setThumbData(thumbData);
                                    fileName = new File(localUri).getName();
                                } else if (message.hasExtension("video", "jabber:video")) {
                                    mimeType = "mp4";
                                    VideoExtension el = (VideoExtension) message.getExtension("video", "jabber:video");
                                    fileId = el.getToken();

                                    String localUri = el.getUrl();
                                    String msg = el.getMessage();

                                    dbmsg.setMsg(localUri);

                                    fileName = new File(localUri).getName();

                                    fileThumb.setThumbData(el.getThumbnail());
                                } else if (message.hasExtension("audio", "jabber:audio")) {
                                    // Audio names come from FileUtils rather than the URL, and the
                                    // size travels in the extension.
                                    mimeType = "3gp";
                                    AudioExtension el = (AudioExtension) message.getExtension("audio", "jabber:audio");
                                    fileId = el.getToken();

                                    String localUri = el.getUrl();
                                    fileSize = el.getSize();
                                    dbmsg.setMsg(localUri);

                                    fileName = FileUtils.getAudioFileName();

                                } else if (message.hasExtension("document", "jabber:document")) {
                                    // Documents get a generated file name and their size.
                                    mimeType = "pdf";
                                    DocumentExtension el = (DocumentExtension) message.getExtension("document", "jabber:document");
                                    fileId = el.getToken();

                                    String localUri = el.getUrl();
                                    String msg = el.getMessage();
                                    fileSize = el.getSize();
                                    dbmsg.setMsg(localUri);

                                    fileName = FileUtils.getImageFileName(mimeType);
                                } else if (message.hasExtension("welcomeencryption", "jabber:welcome")) {
                                    WelcomeExtension el = (WelcomeExtension) message.getExtension("welcomeencryption", "jabber:welcome");
                                    String text = el.getText();

                                    AESEncrypt aes = AppController.getInstance().getAesEncrypt();
                                    try {
                                        if (el.isEncryptionOn().equals("1")) {
                                            String decryptv = aes.decrypt(text);
                                            String[] splitv = decryptv.split("~~~~~");
                                            String lastString = splitv[splitv.length - 1];
                                            dbmsg.setMsg(splitv.length >= 2 ? splitv[splitv.length - 2] : null);
                                        } else {
                                            String[] splitv = text.split("~~~~~");
                                            String lastString = splitv[splitv.length - 1];
                                            dbmsg.setMsg(splitv.length >= 2 ? splitv[splitv.length - 2] : null);
                                        }
                                    } catch (Exception e) {
                                        String decryptv = aes.decrypt(text);
                                        String[] splitv = decryptv.split("~~~~~");
                                        String lastString = splitv[splitv.length - 1];
                                        dbmsg.setMsg(splitv.length >= 2 ? splitv[splitv.length - 2] : null);
                                    }
                                    // Info messages are stored as already seen and sent.
                                    mimeType = "info";
                                    dbmsg.setMimeType("info");
                                    dbmsg.setSeen(true);
                                    dbmsg.setSent(Constants.MessageDeliveryStatus.Sent);
                                } else if (message.hasExtension("quote", "jabber:quote")) {
                                    QuoteExtension el = (QuoteExtension) message.getExtension("quote", "jabber:quote");
                                    el.getUrl();
                                    String quotedMessage = el.getMessage();
                                    String quotedMessageId = el.getMessageId();
                                    String quotedMessageType = el.getMimeType();
                                    AESEncrypt aes = AppController.getInstance().getAesEncrypt();

                                    try {
                                        if (el.getIsEncryptionOn().equals("1")) {
                                            quotedMessage = aes.decrypt(quotedMessage);
                                            dbmsg.setMsg(quotedMessage);
                                        } else {
                                            dbmsg.setMsg(quotedMessage);
                                        }
                                    } catch (Exception e) {
                                        quotedMessage = aes.decrypt(quotedMessage);
                                        dbmsg.setMsg(quotedMessage);
                                    }
                                    dbmsg.setMimeType("quote");
                                } else if (msgBody.startsWith("!!!IMAGE!!!")) {
                                    mimeType = "jpg";
                                    String json = msgBody.substring(11);

                                    try {
                                        JSONObject jsonObject = new JSONObject(json);
                                        fileId = jsonObject.getString("token");
                                        dbmsg.setMsg(jsonObject.getString("message"));

                                        fileName = FileUtils.getImageFileName(mimeType);

                                    } catch (JSONException e) {
                                        Utils.reportException(e);
                                    }
                                } else if (msgBody.startsWith("!!!ENCRYPTED FILE, UPDATE APP TO SEE!!!")) {
                                    mimeType = "jpg";
                                    String json = msgBody.substring(39);

                                    try {
                                        JSONObject jsonObject = new JSONObject(json);
                                        fileId = jsonObject.getString("token");
                                        String message = jsonObject.getString("message");
                                        String decryptv = message;
                                        String[] splitv = decryptv.split("~~~~~");
                                        String lastString = splitv[splitv.length - 1];
                                        dbmsg.setMsg(splitv.length >= 2 ? splitv[splitv.length - 2] : message);

                                        fileName = FileUtils.getImageFileName(mimeType);

                                    } catch (JSONException e) {
                                        Utils.reportException(e);
                                    }
                                } else if (msgBody.startsWith("!!!ENCRYPTED VIDEO, UPDATE APP TO SEE!!!")) {
                                    mimeType = "mp4";
                                    String json = msgBody.substring(40);

                                    try {
                                        JSONObject jsonObject = new JSONObject(json);
                                        fileId = jsonObject.getString("token");
                                        String message = jsonObject.getString("message");
                                        String[] splitv = message.split("~~~~~");
                                        String lastString = splitv[splitv.length - 1];
                                        if (splitv.length >= 2) {
                                            message = splitv[splitv.length - 2];
                                        }
                                        dbmsg.setMsg(message);

                                        fileName = new File(message).getName();
                                    } catch (JSONException e) {
                                        Utils.reportException(e);
                                    }
                                } else if (msgBody.startsWith("!!!PDF!!!")) {
                                    mimeType = "pdf";
                                    String json = msgBody.substring(9);
                                    try {
                                        JSONObject jsonObject = new JSONObject(json);
                                        fileId = jsonObject.getString("token");
                                        dbmsg.setMsg(jsonObject.getString("message"));

                                        fileName = FileUtils.getImageFileName(mimeType);

                                    } catch (JSONException e) {
                                        Utils.reportException(e);
                                    }
                                } else if (msgBody.startsWith("!!!AUDIO!!!")) {
                                    mimeType = "3gp";
                                    String json = msgBody.substring(11);
                                    try {
                                        JSONObject jsonObject = new JSONObject(json);
                                        fileId = jsonObject.getString("token");
                                        dbmsg.setMsg(jsonObject.getString("message"));

                                        fileName = FileUtils.getAudioFileName();

                                    } catch (JSONException e) {
                                        Utils.reportException(e);
                                    }
                                } else if (msgBody.startsWith("!!!QUOTE!!!")) {
                                    String convertRoomMessage = "";
                                    mimeType = "quote";
                                    String[] split = msgBody.split("~~~~~");

                                    convertRoomMessage = split[split.length - 1];
                                    String finalBody = split.length >= 2 ? split[split.length - 1] : msgBody;
                                    dbmsg.setMsg(finalBody);
                                    dbmsg.setMimeType("quote");
                                } else {
                                    String convertRoomMessage = "";
                                    // Plain text drops the appended send time:
                                    // "hello~~~~~1700000000000" stores "hello", and text without
                                    // the separator is stored as is.
                                    String[] split = msgBody.split("~~~~~");

                                    convertRoomMessage = split[split.length - 1];

                                    String finalBody = split.length >= 2 ? split[split.length - 2] : msgBody;
                                    dbmsg.setMsg(finalBody);
                                    // The en subject marks gboard and story-reply messages, as set
                                    // by SendGBoardMessage and SendStoryReply; the msgId subject
                                    // is stored as the broadcast message id.
                                    if (message.getSubject("en") != null && message.getSubject("en").equals("!!!GBOARD!!!")) {
                                        dbmsg.setMimeType("gboard");
                                    }
                                    if (message.getSubject("en") != null && message.getSubject("en").equals("!!!STORY_REPLY!!!")) {
                                        dbmsg.setMimeType("story_mime");
                                    }

                                    if (!TextUtils.isEmpty(message.getSubject("msgId"))) {
                                        dbmsg.setBroadcastMessageId(message.getSubject("msgId"));
                                    }
                                }

                                // A file row is created only when both a name and a token were
                                // found; its folder is the group and its name is the URL.
                                if (fileName != null && fileId != null) {
                                    DBFile file = new DBFile();
                                    file.setFolder(dbmsg.getNumber());
                                    file.setToken(fileId);
                                    file.setMimeType(mimeType);
                                    file.setName(dbmsg.getMsg());
                                    if (!TextUtils.isEmpty(fileSize))
                                        file.setFileSize(fileSize);

                                    if (stamp != null)
                                        file.setDateInMillis(String.valueOf(stamp.getTime()));
                                    else
                                        file.setDateInMillis(String.valueOf(System.currentTimeMillis()));
                                    file.save();
                                    dbmsg.setFileId(file.getId());
                                }

                                // Audio has no thumbnail, so no thumb row is saved for it.
                                if (!msgBody.startsWith("!!!AUDIO!!!")) {
                                    fileThumb.setFileId(String.valueOf(dbmsg.getFileId()));
                                    fileThumb.setMessageID(String.valueOf(dbmsg.getMessageId()));
                                    fileThumb.save();
                                }

                                try {

                                    String bareGroupJid = dbmsg.getNumber() + "@muclight.203.0.113.10";
                                    // With no live connection the branch returns here, before the
                                    // message row is saved.
                                    if (xmppTcpConnection == null) {
                                        return;
                                    }

                                    if (!xmppTcpConnection.isConnected()) {
                                        return;
                                    }
                                    MultiUserChatLightManager multiUserChatLightManager = MultiUserChatLightManager.getInstanceFor(xmppTcpConnection);
                                    MultiUserChatLight multiUserChatLight = multiUserChatLightManager
                                            .getMultiUserChatLight(JidCreate.entityBareFrom(bareGroupJid));
                                    // A full room query runs for every group message received.
                                    MUCLightRoomInfo info = multiUserChatLight.getFullInfo();
                                    String eventBody = multiUserChatLight.getConfiguration().getSubject();

                                    String dbName = info.getConfiguration().getRoomName();

                                    HashMap<Jid, MUCLightAffiliation> members = info.getOccupants();
                                    Set<Jid> jids = members.keySet();
                                    Iterator<Jid> mucOccupants = jids.iterator();
                                    JSONArray resultArray = new JSONArray();
                                    String groupAdmin = "";

                                    while (mucOccupants.hasNext()) {
                                        Jid occupant = mucOccupants.next();
                                        MUCLightAffiliation affiliation = members.get(occupant);
                                        if (affiliation.equals(MUCLightAffiliation.owner)) {
                                            groupAdmin = occupant.getLocalpartOrNull().toString();
                                            if (!occupant.getLocalpartOrNull().toString().contains("admin"))
                                                resultArray.put(occupant.getLocalpartOrNull().toString());
                                        } else {
                                            if (!occupant.getLocalpartOrNull().toString().contains("admin"))
                                                resultArray.put(occupant.getLocalpartOrNull().toString());
                                        }
                                    }

                                    // A group seen for the first time is stored from the room
                                    // information before the message.
                                    if (com.app.rcn.database.DBGroupInfo.getGroupInfo(dbmsg.getNumber()) != null
                                            && com.app.rcn.database.DBGroupInfo.getGroupInfo(dbmsg.getNumber()).size() == 0) {
                                        DBGroupInfo group_info = new DBGroupInfo(dbName, resultArray.toString(), groupAdmin, dbmsg.getNumber(), eventBody);

                                        group_info.setLastMessageTime(TextUtils.isEmpty(eventBody) ? "" : eventBody);
                                        group_info.save();

                                        DBGroupMuteNotifications dbGroupMuteNotifications = new DBGroupMuteNotifications(dbmsg.getNumber(), 0);
                                        dbGroupMuteNotifications.save();

                                        DBGroupInfoNickName dbGroupInfoNickName = new DBGroupInfoNickName(dbmsg.getNumber(), dbName);
                                        dbGroupInfoNickName.save();
                                    }
                                    dbmsg.save();

                                    if (com.app.rcn.database.DBGroupInfo.getGroupInfo(dbmsg.getNumber()).size() > 0) {
                                        // A received message not yet delivered sends a type-5
                                        // receipt to the room; its server ack later stores the
                                        // DBGroupStatus row through ReadReceiptStanzaListener.
                                        if (!dbmsg.isMyMsg() && !dbmsg.isDelivered()) {
                                            com.app.rcn.database.DBGroupInfo groupInfo = com.app.rcn.database.DBGroupInfo.getGroupInfo(dbmsg.getNumber()).get(0);
                                            sendGroupChatDeliveryStatus(groupInfo.getName(), groupInfo.getGroupId() + "@muclight.203.0.113.10", 5,
                                                    String.valueOf(dbmsg.getMessageId()), message.getStanzaId());
                                        }
                                    }

                                    // The stored message is marked delivered right after the
                                    // receipt is sent.
                                    DBMessage.updateDeliveredStatus(dbmsg.getMessageId());
                                    if (fileName != null && fileId != null) {
                                        // Story images skip the placeholder row and the broadcast.
                                        if (!msgBody.startsWith("!!!STORY_IMAGE!!!")) {
                                            DBFileEncrypt encrypt = new DBFileEncrypt();
                                            encrypt.setFileId(String.valueOf(dbmsg.getFileId()));
                                            encrypt.setMessageID(String.valueOf(dbmsg.getMessageId()));
                                            encrypt.setEncryptedFilePath("Downloading");
                                            encrypt.setThumbPath("Downloading");
                                            encrypt.setCreatedDate(String.valueOf(dbmsg.getDate().getTime()));
                                            encrypt.setFileType(mimeType);
                                            encrypt.setStory(false);
                                            encrypt.save();
                                            broadcastReceivedGroupMessage(dbmsg.getId(), dbmsg.getNumber());
                                        }

                                        Intent intent = new Intent(AppController.getInstance(), DownloadService.class);
                                        if (!msgBody.startsWith("!!!AUDIO!!!")) {
                                            final String thumbStrig = DBFileThumb.getThumbFromFileId(String.valueOf(dbmsg.getFileId()));
                                            if (!TextUtils.isEmpty(thumbStrig) && !thumbStrig.toLowerCase().contains("null"))
                                                intent.putExtra("thumb", thumbStrig.substring(thumbStrig.lastIndexOf("/") + 1));
                                        }

                                        // The download file name is the last path segment of the
                                        // URL.
                                        intent.putExtra("filename", dbmsg.getMsg().substring(dbmsg.getMsg().lastIndexOf("/") + 1));
                                        intent.putExtra("message_id", dbmsg.getId());
                                        intent.putExtra("isGroup", true);
                                        intent.putExtra("isStory", false);

                                        // Android 8 and later limit starting services from the
                                        // background, so there the blank image paths are marked
                                        // Paused instead of starting the download.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            if (Utils.isApplicationBroughtToBackground(AppController.getInstance())) {
                                                DBFileEncrypt.updateBlankImagePaths("Paused", "Paused");
                                            } else
                                                AppController.getInstance().startService(intent);
                                        } else {
                                            AppController.getInstance().startService(intent);
                                        }
                                        // File messages notify here and return.
                                        showNotificationForMessage(dbmsg);
                                        return;
                                    }
                                    broadcastReceivedGroupMessage(dbmsg.getId(), dbmsg.getNumber());
                                    showNotificationForMessage(dbmsg);
                                } catch (Exception e) {
                                    Utils.reportException(e);
                                }
                            }
                        }
                    }
                    return;
                }

                MessageEvent event = null;

                if (message.getBody() != null) {

                    // This body is a control text from a contact who accepted an invite link; the
                    // sender is approved as a friend.
                    if (message.getBody().equals("accepted_request_via_link")) {

                        approveRoster(message.getFrom().getLocalpartOrNull().toString(), "", true);
                        return;
                    } else {
                        String num = "";
                        String fileName = null;
                        String fileId = null;
                        String fileSize = null;
                        String mimeType = "";
                        DBFileThumb fileThumb = new DBFileThumb();

                        DBMessage dbmsh = new DBMessage();
                        dbmsh.setSent(Constants.MessageDeliveryStatus.Sent);
                        dbmsh.setSeen(false);
                        // Carbon copies of messages sent from another client are the user's own.
                        dbmsh.setMyMsg(isCarbonMessage);
                        dbmsh.setDate(stamp);
                        dbmsh.setDelivered(false);
                        dbmsh.setMessageId(message.getStanzaId());

                        String sTo = "";
                        // The chat partner is the recipient for a carbon and the sender otherwise;
                        // for example, 555@host/ravn gives 555.
                        if (isCarbonMessage) {
                            sTo = message.getTo().toString();
                        } else {
                            sTo = message.getFrom().toString();
                        }
                        if (sTo.contains("@")) {
                            String[] splitId = sTo.split("@");
                            num = splitId[0];
                        }
                        String sFrom = message.getFrom().toString();
                        String sKeyTo = message.getTo().toString();

                        Log.e("ProcessMessage", sFrom + " -> " + sKeyTo);


                        DBRavnUser ravnUser = null;
                        // A message whose sender and recipient addresses are equal is dropped.
                        if (sFrom.equals(sKeyTo)) {

                            return;
                        }

                        String stanzaid = message.getStanzaId();

                        dbmsh.setNumber(num);
                        dbmsh.setFromId(num);
                        dbmsh.setIsStory(false);

                        // A delivered receipt goes to sTo: the sender, or the recipient for a
                        // carbon.
                        new SendDeliverdMessage(stanzaid, sTo).sendMessage();
                        String messageFromXMPPMessage = message.getBody();

                        // Messages from the wallet service carry a wallet JSON object, which is
                        // parsed with Gson.
                        if ("wallet@203.0.113.10".equals(sFrom)) {
                            if (TextUtils.isEmpty(messageFromXMPPMessage)) {
                                return;
                            }
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(messageFromXMPPMessage);
                                JSONObject walletObject = jsonObject.getJSONObject("wallet");
                                WalletData walletData = new Gson().fromJson(walletObject.toString(), WalletData.class);
                                if (walletData != null) {
                                    String message_id = walletData.getMessage_id();
                                    String currency = walletData.getCurrency();
                                    String amount = walletData.getAmount();
                                    String invoice_link = walletData.getInvoice_link();
                                    String sender_jid = walletData.getSender_jid();
                                    String transaction_id = walletData.getTransaction_id();
                                    String transaction_type = walletData.getTransaction_type();
                                    String remarks = walletData.getRemarks();
                                    String receiver_jid = walletData.getReceiver_jid();
                                    String receiver_mobile_number = walletData.getReceiver_mobile_number();
                                    String transcation_time = walletData.getTranscation_time();
                                    dbmsh.setMessageId(message_id);
                                    // Transaction types are compared with TransactionModes
                                    // ordinals written as decimal text, so reordering the enum
                                    // changes which branch runs.
                                    if (transaction_type.equals(String.valueOf(TransactionModes.SEND_MONEY.ordinal()))) {
                                        // A payment that answers a request already stored replaces
                                        // that request's content.
                                        DBMessage request = DBMessage.getMessageByMessageId(message_id);
                                        if (request != null) {
                                            // The payment of a request asked of me: its row becomes the payment.
                                            DBMessage.updateWalletMessage(message_id, messageFromXMPPMessage);
                                            Intent intent = new Intent("rcn.xmpp.updatewalletmessage");
                                            intent.putExtra("b_message_id", request.getId());
                                            context.sendBroadcast(intent);
                                            return;
                                        }
                                        mimeType = "money";
                                        // Domains are stripped from both parties.
                                        sender_jid = StringUtils.removeDomain(sender_jid);
                                        receiver_jid = StringUtils.removeDomain(receiver_jid);
                                        if (sender_jid.equals(AppController.getInstance().getMyUserId())) {
                                            dbmsh.setMyMsg(true);
                                        }
                                        dbmsh.setFromId(sender_jid);
                                        dbmsh.setNumber(receiver_jid);
                                        dbmsh.setMimeType("money");
                                    } else if (transaction_type.equals(String.valueOf(TransactionModes.REQUEST_MONEY.ordinal()))) {
                                        mimeType = "money";
                                        sender_jid = StringUtils.removeDomain(sender_jid);
                                        receiver_jid = StringUtils.removeDomain(receiver_jid);
                                        if (sender_jid.equals(AppController.getInstance().getMyUserId())) {
                                            dbmsh.setMyMsg(true);
                                        }
                                        dbmsh.setFromId(sender_jid);
                                        dbmsh.setNumber(receiver_jid);
                                        dbmsh.setMimeType("money");
                                    } else if (transaction_type.equals(String.valueOf(TransactionModes.REQUESTED.ordinal()))) {
                                        mimeType = "money";
                                        sender_jid = StringUtils.removeDomain(sender_jid);
                                        receiver_jid = StringUtils.removeDomain(receiver_jid);
                                        if (sender_jid.equals(AppController.getInstance().getMyUserId())) {
                                            dbmsh.setMyMsg(true);
                                        }
                                        dbmsh.setFromId(sender_jid);
                                        receiver_jid = "wallet@203.0.113.10".equals(sender_jid) ? receiver_jid : sender_jid;
                                        dbmsh.setNumber(receiver_jid);
                                        dbmsh.setMimeType("money");

                                    } else if (transaction_type.equals(String.valueOf(TransactionModes.RECEIVED_MONEY.ordinal()))) {

                                        // A received payment deletes the stored row with the same
                                        // id and stores a new row under peer_millis.
                                        if (!TextUtils.isEmpty(message_id)) {
                                            sender_jid = StringUtils.removeDomain(sender_jid);
                                            receiver_jid = StringUtils.removeDomain(receiver_jid);
                                            DBMessage dbMessage = DBMessage.getMessageByMessageId(message_id);
                                            if (dbMessage != null) {
                                                DBMessage.deleteMessage(String.valueOf(dbMessage.getId()));
                                                // Example: peer 555 at 1700000000000 ms gives
                                                // 555_1700000000000.
                                                String uniqueId = StringUtils.removeDomain(receiver_jid) + "_" + System.currentTimeMillis();
                                                dbmsh.setMessageId(uniqueId);
                                            }
                                            if (sender_jid.equals(AppController.getInstance().getMyUserId())) {
                                                dbmsh.setMyMsg(true);
                                            }
                                            dbmsh.setFromId(receiver_jid);
                                            dbmsh.setNumber(sender_jid);
                                            dbmsh.setMimeType("money");
                                            mimeType = "money";
                                        }
                                    } else if (transaction_type.equals(String.valueOf(TransactionModes.CANCELLED.ordinal()))) {
                                        // A cancellation rewrites the stored transaction_type to
                                        // "4", and a decline to "5", then tells the wallet screen;
                                        // neither stores a new row.
                                        DBMessage dbMessage = DBMessage.getMessageByMessageId(dbmsh.getMessageId());
                                        try {
                                            JSONObject object = new JSONObject(dbMessage.getMsg());
                                            JSONObject walletObj = object.getJSONObject("wallet");
                                            walletObj.put("transaction_type", "4");
                                            String walletJsonString = object.toString();
                                            DBMessage.updateWalletMessage(dbMessage.getMessageId(), walletJsonString);
                                        } catch (JSONException e) {
                                        }
                                        Intent intent = new Intent();
                                        intent.setAction("rcn.xmpp.updatewalletmessage");
                                        intent.putExtra("b_message_id", dbMessage.getId());
                                        context.sendBroadcast(intent);
                                        return;
                                    } else if (transaction_type.equals(String.valueOf(TransactionModes.DECLINED.ordinal()))) {
                                        DBMessage dbMessage = DBMessage.getMessageByMessageId(dbmsh.getMessageId());
                                        try {
                                            JSONObject object = new JSONObject(dbMessage.getMsg());
                                            JSONObject walletObj = object.getJSONObject("wallet");
                                            walletObj.put("transaction_type", "5");
                                            String walletJsonString = object.toString();
                                            DBMessage.updateWalletMessage(dbMessage.getMessageId(), walletJsonString);
                                        } catch (JSONException e) {
                                        }
                                        Intent intent = new Intent();
                                        intent.setAction("rcn.xmpp.updatewalletmessage");
                                        intent.putExtra("b_message_id", dbMessage.getId());
                                        context.sendBroadcast(intent);
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                // Wallet text that is not JSON is dropped.
                                return;
                            }
                        }

                        // Decryption follows the same three paths as for group messages.
                        if (message.hasExtension("aesencryption", "jabber:AES")) {
                            AESEncrypt aes = AppController.getInstance().getAesEncrypt();

                            try {
                                AESExtension el = (AESExtension) message.getExtension("aesencryption", "jabber:AES");
                                String isEncyption = el.isEncryptionOn();
                                if (isEncyption.equals("1")) {
                                    String text = el.getText();
                                    messageFromXMPPMessage = aes.decrypt(text);
                                }
                            } catch (ClassCastException e) {
                                StandardExtensionElement el = (StandardExtensionElement) message.getExtension("aesencryption", "jabber:AES");
                                String isEncyption = el.getFirstElement("isEncryptionOn").getText();
                                if (isEncyption.equals("1")) {
                                    String text = el.getText();
                                    // Empty ciphertext is left undecrypted.
                                    if (!TextUtils.isEmpty(text))
                                        messageFromXMPPMessage = aes.decrypt(text);
                                }

                            } catch (Exception e) {
                                messageFromXMPPMessage = aes.decrypt(message.getBody());
                            }
                        }

                        if (message.hasExtension("location", "jabber:location")) {

                            LocationExtension el = (LocationExtension) message.getExtension("location", "jabber:location");
                            String latitude = el.getLat();
                            String longitude = el.getLng();
                            String address = el.getAddress();
                            AESEncrypt aes = AppController.getInstance().getAesEncrypt();
                            latitude = aes.decrypt(latitude);
                            longitude = aes.decrypt(longitude);
                            address = aes.decrypt(address);

                            JSONObject locationObject = new JSONObject();
                            locationObject.accumulate("lat", latitude);
                            locationObject.accumulate("lng", longitude);
                            locationObject.accumulate("locAddress", address);
                            dbmsh.setMsg(locationObject.toString());
                            mimeType = "location";
                            dbmsh.setMimeType("location");

                        } else if (message.hasExtension("image", "jabber:image")) {
                            mimeType = "jpg";
                            ImageExtension el = (ImageExtension) message.getExtension("image", "jabber:image");
                            fileId = el.getToken();

                            String localUri = el.getUrl();
                            String thumbData = el.getThumb();
                            dbmsh.setMsg(localUri);
                            fileThumb.setThumbData(thumbData);
                            fileName = new File(localUri).getName();
                        } else if (message.hasExtension("gif", "jabber:gif")) {
                            mimeType = "gif";
                            GifExtension el = (GifExtension) message.getExtension("gif", "jabber:gif");
                            fileId = el.getToken();

                            String localUri = el.getUrl();
                            String thumbData = el.getThumb();
                            dbmsh.setMsg(localUri);
                            dbmsh.setMimeType("gif");
                            fileThumb.setThumbData(thumbData);
                            fileName = new File(localUri).getName();
                        } else if (message.hasExtension("video", "jabber:video")) {
                            mimeType = "mp4";
                            VideoExtension el = (VideoExtension) message.getExtension("video", "jabber:video");
                            fileId = el.getToken();
                            String localUri = el.getUrl();
                            dbmsh.setMsg(localUri);
                            fileName = new File(localUri).getName();
                            fileThumb.setThumbData(el.getThumbnail());
                        } else if (message.hasExtension("audio", "jabber:audio")) {
                            mimeType = "3gp";
                            AudioExtension el = (AudioExtension) message.getExtension("audio", "jabber:audio");
                            fileId = el.getToken();

                            String localUri = el.getUrl();
                            fileSize = el.getSize();
                            dbmsh.setMsg(localUri);

                            // Audio file names come from the URL here, unlike the group path.
                            fileName = new File(localUri).getName();
                        } else if (message.hasExtension("document", "jabber:document")) {
                            mimeType = "pdf";
                            DocumentExtension el = (DocumentExtension) message.getExtension("document", "jabber:document");
                            fileId = el.getToken();

                            String localUri = el.getUrl();
                            fileSize = el.getSize();
                            dbmsh.setMsg(localUri);

                            fileName = FileUtils.getImageFileName(mimeType);
                        } else if (message.hasExtension("story", "jabber:story")) {
                            mimeType = "jpg";
                            StoryExtension el = (StoryExtension) message.getExtension("story", "jabber:story");
                            fileId = el.getToken();

                            String localUri = el.getUrl();
                            dbmsh.setMsg(localUri);
                            dbmsh.setIsStory(true);

                            fileName = FileUtils.getImageFileName(mimeType);
                        } else if (message.hasExtension("wallet", "jabber:wallet:money")) {

                            String textMessage = messageFromXMPPMessage;
                            String[] split = textMessage.split("~~~~~");

                            String finalBodys = split.length >= 2 ? split[0] : textMessage;
                            dbmsh.setMsg(finalBodys);
                            dbmsh.setMimeType("money");

                        } else if (message.hasExtension("quote", "jabber:quote")) {
                            QuoteExtension el = (QuoteExtension) message.getExtension("quote", "jabber:quote");
                            // A quote row needs the decrypted body to start with the quote marker;
                            // otherwise no text is set.
                            if (messageFromXMPPMessage.startsWith("!!!QUOTE!!!")) {
                                String[] split = messageFromXMPPMessage.split("~~~~~");

                                String finalBodys = split.length >= 2 ? split[split.length - 1] : messageFromXMPPMessage;
                                dbmsh.setMsg(finalBodys);
                                dbmsh.setMimeType("quote");
                            }
                        }

                        else if (messageFromXMPPMessage.startsWith("!!!IMAGE!!!")) {

                            // The JSON after the 11-character marker; the second-to-last separator
                            // part of the message is kept.
                            String json = messageFromXMPPMessage.substring(11);
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                fileId = jsonObject.getString("token");

                                String textMessage = jsonObject.getString("message");
                                String[] split = textMessage.split("~~~~~");
                                String lastString = split[split.length - 1];

                                String finalBodys = split.length >= 2 ? split[split.length - 2] : textMessage;
                                dbmsh.setMsg(finalBodys);
                                fileName = FileUtils.getImageFileName("jpg");
                                mimeType = "jpg";
                            } catch (JSONException e) {
                                Utils.reportException(e);
                            }
                        }

                        else if (messageFromXMPPMessage.startsWith("!!!ENCRYPTED FILE, UPDATE APP TO SEE!!!")) {

                            String json = messageFromXMPPMessage.substring(39);
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                fileId = jsonObject.getString("token");

                                String textMessage = jsonObject.getString("message");
                                String[] split = textMessage.split("~~~~~");

                                String finalBodys = split.length >= 2 ? split[split.length - 2] : textMessage;
                                dbmsh.setMsg(finalBodys);
                                fileName = new File(finalBodys).getName();
                                mimeType = "jpg";
                            } catch (JSONException e) {
                                Utils.reportException(e);
                            }
                        } else if (messageFromXMPPMessage.startsWith("!!!ENCRYPTED VIDEO, UPDATE APP TO SEE!!!")) {

                            String json = messageFromXMPPMessage.substring(40);
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                fileId = jsonObject.getString("token");
                                String textMessage = jsonObject.getString("message");
                                String[] split = textMessage.split("~~~~~");

                                String finalBodys = split.length >= 2 ? split[split.length - 2] : textMessage;
                                dbmsh.setMsg(finalBodys);
                                fileName = new File(finalBodys).getName();
                                mimeType = "mp4";
                            } catch (JSONException e) {
                                Utils.reportException(e);
                            }
                        } else if (messageFromXMPPMessage.startsWith("!!!STORY_IMAGE!!!")) {

                            // The story image marker is 17 characters, and the row becomes a
                            // story.
                            String json = messageFromXMPPMessage.substring(17);
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                fileId = jsonObject.getString("token");

                                String textMessage = jsonObject.getString("message");
                                String[] split = textMessage.split("~~~~~");

                                String finalBodys = split.length >= 2 ? split[split.length - 2] : textMessage;
                                dbmsh.setMsg(finalBodys);
                                dbmsh.setIsStory(true);
                                fileName = FileUtils.getImageFileName("jpg");
                                mimeType = "jpg";
                            } catch (JSONException e) {
                                Utils.reportException(e);
                            }
                        } else if (messageFromXMPPMessage.startsWith("!!!AUDIO!!!")) {

                            String json = messageFromXMPPMessage.substring(11);
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                fileId = jsonObject.getString("token");
                                String textMessage = jsonObject.getString("message");
                                String[] split = textMessage.split("~~~~~");

                                String finalBodys = split.length >= 2 ? split[split.length - 2] : textMessage;
                                dbmsh.setMsg(finalBodys);
                                fileName = new File(finalBodys).getName();
                                mimeType = "3gp";
                            } catch (JSONException e) {
                                Utils.reportException(e);
                            }
                        } else if (messageFromXMPPMessage.startsWith("!!!PDF!!!")) {

                            String json = messageFromXMPPMessage.substring(9);
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                fileId = jsonObject.getString("token");
                                String textMessage = jsonObject.getString("message");
                                String[] split = textMessage.split("~~~~~");

                                String finalBodys = split.length >= 2 ? split[split.length - 2] : textMessage;
                                dbmsh.setMsg(finalBodys);
                                fileName = FileUtils.getImageFileName("pdf");
                                mimeType = "pdf";
                            } catch (JSONException e) {
                                Utils.reportException(e);
                            }
                        } else if (messageFromXMPPMessage.startsWith("!!!QUOTE!!!")) {

                            String[] split = messageFromXMPPMessage.split("~~~~~");

                            String finalBody = split.length >= 2 ? split[split.length - 1] : messageFromXMPPMessage;
                            dbmsh.setMsg(finalBody);
                            dbmsh.setMimeType("quote");
                        } else {

                            String[] split = messageFromXMPPMessage.split("~~~~~");

                            String finalBody = split.length >= 2 ? split[split.length - 2] : messageFromXMPPMessage;
                            dbmsh.setMsg(finalBody);
                            if (message.getSubject("en") != null && message.getSubject("en").equals("!!!GBOARD!!!")) {
                                dbmsh.setMimeType("gboard");
                            }
                            if (message.getSubject("en") != null && message.getSubject("en").equals("!!!STORY_REPLY!!!")) {
                                dbmsh.setMimeType("story_mime");
                            }

                            if (!TextUtils.isEmpty(message.getSubject("msgId"))) {
                                dbmsh.setBroadcastMessageId(message.getSubject("msgId"));
                            }
                        }

                        // File rows also carry the story flag.
                        if (fileName != null && fileId != null) {
                            DBFile file = new DBFile();
                            file.setFolder(dbmsh.getNumber());
                            file.setIsStory(dbmsh.isStory());
                            file.setToken(fileId);
                            file.setMimeType(mimeType);
                            file.setName(dbmsh.getMsg());
                            if (!TextUtils.isEmpty(fileSize))
                                file.setFileSize(fileSize);

                            if (stamp != null)
                                file.setDateInMillis(String.valueOf(stamp.getTime()));
                            else
                                file.setDateInMillis(String.valueOf(System.currentTimeMillis()));
                            file.save();
                            dbmsh.setFileId(file.getId());
                        }

                        // The row is saved before thumbnails and broadcasts so that its id exists.
                        dbmsh.save();

                        if (!messageFromXMPPMessage.startsWith("!!!AUDIO!!!")) {
                            fileThumb.setFileId(String.valueOf(dbmsh.getFileId()));
                            fileThumb.setMessageID(String.valueOf(dbmsh.getMessageId()));
                            fileThumb.save();
                        }

                        // A sender with no user row gets a minimal one, which the notification
                        // code then reads.
                        ravnUser = DBRavnUser.ravnUserOfUserName(dbmsh.getNumber());
                        if (ravnUser == null) {
                            ravnUser = new DBRavnUser(dbmsh.getNumber(), dbmsh.getNumber());
                            ravnUser.save();
                        }

                        if (fileName != null && fileId != null) {
                            // Story images skip the placeholder row and the broadcast, as for
                            // group messages.
                            if (!messageFromXMPPMessage.startsWith("!!!STORY_IMAGE!!!")) {

                                DBFileEncrypt encrypt = new DBFileEncrypt();
                                encrypt.setFileId(String.valueOf(dbmsh.getFileId()));
                                encrypt.setMessageID(String.valueOf(dbmsh.getMessageId()));
                                encrypt.setEncryptedFilePath("Downloading");
                                if (!messageFromXMPPMessage.startsWith("!!!AUDIO!!!")) {
                                    encrypt.setThumbPath("Downloading");
                                }
                                encrypt.setCreatedDate(String.valueOf(dbmsh.getDate().getTime()));
                                encrypt.setFileType(mimeType);
                                encrypt.setStory(dbmsh.isStory());
                                encrypt.save();

                                broadcastReceivedMessage(dbmsh.getId(), num);
                            }

                            Intent intent = new Intent(AppController.getInstance(), DownloadService.class);
                            if (!messageFromXMPPMessage.startsWith("!!!AUDIO!!!")) {
                                final String thumbStrig = DBFileThumb.getThumbFromFileId(String.valueOf(dbmsh.getFileId()));
                                if (!TextUtils.isEmpty(thumbStrig) && !thumbStrig.toLowerCase().contains("null"))
                                    intent.putExtra("thumb", thumbStrig.substring(thumbStrig.lastIndexOf("/") + 1));
                            }

                            intent.putExtra("filename", dbmsh.getMsg().substring(dbmsh.getMsg().lastIndexOf("/") + 1));
                            intent.putExtra("message_id", dbmsh.getId());
                            // Whether the jabber:x:broadcast element is present travels as
                            // should_not_delete.
                            intent.putExtra("should_not_delete", message.hasExtension("x", "jabber:x:broadcast"));

                            if (messageFromXMPPMessage.startsWith("!!!STORY_IMAGE!!!")) {
                                intent.putExtra("isStory", true);
                                intent.putExtra("isGroup", false);
                            }

                            // The same background rule applies as for group files.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (Utils.isApplicationBroughtToBackground(context)) {
                                    DBFileEncrypt.updateBlankImagePaths("Paused", "Paused");
                                } else
                                    AppController.getInstance().startService(intent);
                            } else {
                                AppController.getInstance().startService(intent);
                            }
                        } else {
                            broadcastReceivedMessage(dbmsh.getId(), num);
                        }

                        // The user's own carbon copies are stored but raise no notification.
                        if (dbmsh.isMyMsg()) {
                            return;
                        }
                        if (!dbmsh.isStory()) {
                            showNotificationForMessage(dbmsh, ravnUser);
                        }
                    }
                } else if ((event = (MessageEvent) message.getExtension("jabber:x:event")) != null) {
                    if (event.isComposing()) {
                        composingNotification(message.getFrom().toString(), event.getPacketID());
                    } else if (event.isDelivered()) {

                        deliveredNotification(message.getFrom().toString(), event.getPacketID());
                    } else if (event.isDisplayed()) {

                        displayedNotification(message.getFrom().toString(), event.getPacketID());
                    }
                }
            } catch (Exception e) {
                Utils.reportException(e);
            }

        }
    }

    /**
     * Sends a reply to a story as a text message marked by the "en" subject; the story's file id
     * travels in the "msgId" subject.
     */
    class SendStoryReply extends Thread {
        long id;
        /**
         * The text as given by the caller; run() adds the send time.
         */
        String messageString;
        String jid;
        /**
         * The story file id, sent in the msgId subject.
         */
        String fileId;
        String messageId;
        boolean groupChat;

        SendStoryReply(long id, String messageString, String jid, String messageId, boolean groupChat, String fileId) {
            this.id = id;
            this.messageString = messageString;
            this.jid = jid;
            this.messageId = messageId;
            this.groupChat = groupChat;
            this.fileId = fileId;
        }

        @Override
        public void run() {
            // Thread.run() with no Runnable does nothing; the work follows.
            super.run();
            // Read once per send and stored as the sender on the saved row; null when the
            // preference is unset.
            String myJid = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);
            // Stays Sending on success; the ack listener marks the row Sent later.
            Constants.MessageDeliveryStatus msgstatus = Constants.MessageDeliveryStatus.Sending;

            try {


                Message message = new Message();
                // The send time in milliseconds is appended after a five-tilde separator before
                // any encryption, so "hi" becomes "hi~~~~~" plus the current millis and the time
                // ends up inside the ciphertext.
                String messageString = this.messageString + "~~~~~" + (new Date()).getTime();
                // A malformed recipient throws here and ends in the NotSent branch.
                Jid jid = JidCreate.from(this.jid);
                // Encryption is on unless the preference was explicitly set to false.
                boolean encryption = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("encryption_enable", true);

                AESEncrypt aesEncrypt = AppController.getInstance().getAesEncrypt();


                if (encryption) {
                    messageString = aesEncrypt.encrypt(messageString);
                }
                message.setBody(messageString);
                // String.valueOf turns a null fileId into the text "null" rather than failing.
                message.addSubject("msgId", String.valueOf(fileId));
                message.addSubject("en", "!!!STORY_REPLY!!!");
                // The caller's message id is also the stanza id, the ack key and the row lookup
                // for the status.
                message.setStanzaId(messageId);
                message.setTo(jid);
                // Only one-to-one messages carry the request extension; group messages go without
                // it.
                if (!groupChat) {
                    message.addExtension(new RequestExention(messageId));

                }
                // The extension repeats the body as sent, ciphertext when encrypted, with "1" or
                // "0" telling the receiver whether to decrypt.
                message.addExtension(new AESExtension(messageId, messageString, encryption ? String.valueOf(1) : String.valueOf(0)));
                // Group replies go out as groupchat, all others as chat.
                message.setType(groupChat ? Message.Type.groupchat : Message.Type.chat);


                // With no connection nothing is sent and no exception is raised, so the row is
                // still saved with the Sending status.
                if (xmppTcpConnection != null) {
                    // Runs before the listener is added, and the listener is added before
                    // sendStanza, so an ack cannot arrive before it is registered.
                    setupStreamManagementServerAcks();
                    try {
                        // Throws when stream management is not enabled; the thread then ends
                        // without touching the stored row or sending the status broadcast.
                        xmppTcpConnection.addStanzaIdAcknowledgedListener(messageId, ackStanzaListener);
                    } catch (StreamManagementException.StreamManagementNotEnabledException e) {
                        Log.w(TAG, e);
                        return;
                    }
                    xmppTcpConnection.sendStanza(message); // Send the message over the Smack connection
                }


            } catch (Exception e) {
                // Any failure while building or sending, including a malformed jid, marks the row
                // NotSent.
                msgstatus = Constants.MessageDeliveryStatus.NotSent;
            }
            // Runs after both success and failure; a return inside the try skips it.
            DBMessage dbMessage = DBMessage.getMessageFromId(id);
            dbMessage.setSent(msgstatus);
            dbMessage.setFromId(myJid);
            dbMessage.save();
            // Receivers get the row id, the stanza id and the final status.
            sendSentStatusBroadCast(id, messageId, msgstatus);

        }


    }

    /**
     * Same as SendStoryReply but marked with the "!!!GBOARD!!!" subject, with no file id and no
     * status broadcast.
     */
    class SendGBoardMessage extends Thread {
        long id;
        String messageString;
        String jid;
        String messageId;
        boolean groupChat;

        SendGBoardMessage(long id, String messageString, String jid, String messageId, boolean groupChat) {
            this.id = id;
            this.messageString = messageString;
            this.jid = jid;
            this.messageId = messageId;
            this.groupChat = groupChat;
        }

        @Override
        public void run() {
            super.run();
            // The own jid, stored on the row as the sender.
            String myJid = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);
            Constants.MessageDeliveryStatus msgstatus = Constants.MessageDeliveryStatus.Sending;
            try {


                Message message = new Message();
                // The send time is appended before encryption, as in the other senders; receivers
                // strip it.
                String messageString = this.messageString + "~~~~~" + (new Date()).getTime();
                Jid jid = JidCreate.from(this.jid);
                boolean encryption = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("encryption_enable", true);

                AESEncrypt aesEncrypt = AppController.getInstance().getAesEncrypt();


                if (encryption) {
                    messageString = aesEncrypt.encrypt(messageString);
                }
                message.setBody(messageString);
                // The en subject makes receivers store the row with the gboard mime type.
                message.addSubject("en", "!!!GBOARD!!!");
                message.setStanzaId(messageId);
                message.setTo(jid);
                if (!groupChat) {
                    message.addExtension(new RequestExention(messageId));

                }
                message.addExtension(new AESExtension(messageId, messageString, encryption ? String.valueOf(1) : String.valueOf(0)));
                message.setType(groupChat ? Message.Type.groupchat : Message.Type.chat);


                if (xmppTcpConnection != null) {
                    setupStreamManagementServerAcks();
                    try {
                        xmppTcpConnection.addStanzaIdAcknowledgedListener(messageId, ackStanzaListener);
                    } catch (StreamManagementException.StreamManagementNotEnabledException e) {
                        Log.w(TAG, e);
                        return;
                    }
                    xmppTcpConnection.sendStanza(message); // Send the message over the Smack connection
                }


            } catch (Exception e) {
                // Unlike the story senders, a failure is only reported; the status written below
                // stays Sending.
                Utils.reportException(e);
            }
            // The row is saved as Sending after both success and failure, without a status
            // broadcast.
            DBMessage dbMessage = DBMessage.getMessageFromId(id);
            dbMessage.setSent(msgstatus);
            dbMessage.setFromId(myJid);
            dbMessage.save();


        }


    }

    /**
     * Sends a story item: the caption goes out as the message subject and inside StoryExtension,
     * together with the file url, token and mime type.
     */
    class SendStoryMessage extends Thread {
        long id;
        String messageString;
        String jid;
        String messageId;
        boolean groupChat;
        /**
         * Caption, mime type, token and url of the story file.
         */
        String caption, mimeType, token, url;


        SendStoryMessage(long id, String messageString, String jid, String messageId, boolean groupChat, String caption, String mimeType, String token, String url) {
            this.id = id;
            this.messageString = messageString;
            this.jid = jid;
            this.messageId = messageId;
            this.groupChat = groupChat;
            this.caption = caption;
            this.mimeType = mimeType;
            this.token = token;
            this.url = url;
        }

        @Override
        public void run() {
            super.run();
            Constants.MessageDeliveryStatus msgstatus = Constants.MessageDeliveryStatus.Sending;
            try {


                Message message = new Message();
                // The text plus the separator and send time, encrypted when encryption is enabled.
                String messageString = this.messageString + "~~~~~" + (new Date()).getTime();
                Jid jid = JidCreate.from(this.jid);
                boolean encryption = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("encryption_enable", true);

                AESEncrypt aesEncrypt = AppController.getInstance().getAesEncrypt();


                if (encryption) {
                    messageString = aesEncrypt.encrypt(messageString);
                }
                message.setBody(messageString);
                message.setTo(jid);
                message.setStanzaId(messageId);
                // The caption becomes the message subject.
                message.setSubject(caption);
                if (!groupChat) {
                    message.addExtension(new RequestExention(messageId));

                }

                message.addExtension(new AESExtension(messageId, messageString, encryption ? String.valueOf(1) : String.valueOf(0)));
                // StoryExtension gets the body after encryption, the same text as the message
                // body.
                message.addExtension(new StoryExtension(url, token, messageString, caption, messageId, mimeType));
                message.setType(groupChat ? Message.Type.groupchat : Message.Type.chat);

                if (xmppTcpConnection != null) {
                    setupStreamManagementServerAcks();
                    try {
                        xmppTcpConnection.addStanzaIdAcknowledgedListener(messageId, ackStanzaListener);
                    } catch (StreamManagementException.StreamManagementNotEnabledException e) {
                        Log.w(TAG, e);
                        return;
                    }
                    xmppTcpConnection.sendStanza(message); // Send the message over the Smack connection


                }

            } catch (Exception e) {
                msgstatus = Constants.MessageDeliveryStatus.NotSent;
            }
            // The status is updated by message id rather than by the row id.
            DBMessage.updateChatFileStatus(messageId, msgstatus);
            sendSentStatusBroadCast(id, messageId, msgstatus);

        }

    }

    /**
     * Sends a money transaction message. It only sends when the connection is already up and
     * logged in; otherwise it starts connecting or logging in and ends.
     */
    class SendMoneyMessage extends Thread {
        long id;
        /**
         * The recipient JID as text; it is parsed with JidCreate when the message is built.
         */
        String recieverId;
        String senderJid;
        String transactionId;
        String currency;
        String messageId;
        String amount;
        /**
         * The sender-side mode. The body carries the receiver-side mode, and the extension carries
         * this one.
         */
        TransactionModes transactionType;
        String invoiceLink;
        String remarks;

        private SendMoneyMessage(long id, String messageId, String currency, String amount, String receiverId,
                                 String senderJid, String transactionId, TransactionModes transactionType, String invoiceLink, String remarks) {
            this.id = id;
            this.messageId = messageId;
            this.currency = currency;
            this.amount = amount;
            this.recieverId = receiverId;
            this.senderJid = senderJid;
            this.transactionId = transactionId;
            this.transactionType = transactionType;
            this.invoiceLink = invoiceLink;
            this.remarks = remarks;
        }

        @Override
        public void run() {
            super.run();

            // With no network the thread ends and the row is not updated.
            if (!Utils.isNetworkAvailable(AppController.getInstance().getApplicationContext())) {
                return;
            }
            // After a fresh connect the thread returns without sending. If connect() throws, the
            // exception is reported and execution falls through to build and send below.
            if (xmppTcpConnection == null || !xmppTcpConnection.isConnected()) {
                try {
                    connect();
                    return;
                } catch (Exception e) {
                    Utils.reportException(e);
                }
            } else if (!xmppTcpConnection.isAuthenticated()) {
                // Set before login so other code can see a login is under way; this thread never
                // resets it.
                connecting = true;
                try {
                    String pass = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance().getApplicationContext()).getString("ravn_password", null);
                    String jid = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance().getApplicationContext()).getString("ravn_jid", null);
                    // Logs in with the stored credentials under the fixed resource "ravn", then
                    // returns without sending.
                    xmppTcpConnection.login(jid, pass, Resourcepart.from("ravn"));
                } catch (XMPPException | SmackException | IOException | InterruptedException e) {
                    Utils.reportException(e);
                }
                return;
            }
            String myJid = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);
            Constants.MessageDeliveryStatus msgstatus = Constants.MessageDeliveryStatus.Sending;
            try {
                Message message = new Message();

                // The body is a JSON object with txn_id, txn_amt, txn_mode and txn_remark.
                JSONObject object = new JSONObject();
                try {
                    object.accumulate("txn_id", transactionId);
                    object.accumulate("txn_amt", amount);
                    // The mode is written from the receiver's side: SEND_MONEY becomes
                    // RECEIVED_MONEY, REQUEST_MONEY becomes REQUESTED, and any other mode is
                    // passed as is.
                    if (transactionType == TransactionModes.SEND_MONEY) {
                        object.accumulate("txn_mode", TransactionModes.RECEIVED_MONEY.toString());
                    }  else if (transactionType == TransactionModes.REQUEST_MONEY){
                        object.accumulate("txn_mode", TransactionModes.REQUESTED.toString());
                    } else {
                        // A null transactionType throws a NullPointerException here, which the
                        // outer catch reports, so nothing is sent.
                        object.accumulate("txn_mode", transactionType.toString());
                    }
                    object.accumulate("txn_remark", remarks);
                } catch (JSONException ignore) {
                }
                // If a JSONException was thrown, the fields added before it are still sent.
                String messageString = object.toString();
                // The send time follows the JSON after the separator, as in text messages.
                messageString = messageString + "~~~~~" + (new Date()).getTime();
                Jid jid = JidCreate.from(recieverId);

                boolean encryption = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("encryption_enable", true);
                AESEncrypt aesEncrypt = AppController.getInstance().getAesEncrypt();
                if (encryption) {
                    messageString = aesEncrypt.encrypt(messageString);
                }
                message.setBody(messageString);
                message.setTo(jid);
                message.setStanzaId(messageId);
                // Always a one-to-one chat, so the request extension is always added.
                message.addExtension(new RequestExention(messageId));
                message.addExtension(new AESExtension(messageId, messageString, encryption ? String.valueOf(1) : String.valueOf(0)));
                // This extension carries the sender-side transaction type and the plain values,
                // not the encrypted body.
                message.addExtension(new SendRequestMoneyExtension(currency, amount, recieverId, senderJid, transactionId, transactionType.toString(), invoiceLink, remarks));
                message.setType(Message.Type.chat);
                if (xmppTcpConnection != null) {
                    setupStreamManagementServerAcks();
                    try {
                        xmppTcpConnection.addStanzaIdAcknowledgedListener(messageId, ackStanzaListener);
                    } catch (StreamManagementException.StreamManagementNotEnabledException e) {
                        Log.w(TAG, e);
                        return;
                    }
                    xmppTcpConnection.sendStanza(message); // Send the message over the Smack connection
                }

            } catch (Exception e) {
                Utils.reportException(e);
            }
            // The row keeps Sending; a failure is only reported.
            DBMessage dbMessage = DBMessage.getMessageFromId(id);
            dbMessage.setSent(msgstatus);
            dbMessage.setFromId(myJid);
            dbMessage.save();

        }
    }

    /**
     * General sender for text, media, location, info and story messages; the constructor used
     * decides which optional fields are set.
     */
    class SendMessage extends Thread {
        /**
         * Row id of the stored message whose status is written after sending.
         */
        long id;
        String messageString;
        String jid;
        String messageId;
        boolean groupChat;
        String mimeType, token, url;
        String thumb;
        String fileSize;
        String duration;
        boolean isStory;
        /**
         * When true, a broadcast extension keyed by the message id is added.
         */
        boolean broadcast;
        /**
         * Plain location values, encrypted when the message is built.
         */
        String lat, lng, locAddress;


        /**
         * Text only: the media, location and story fields stay null or false.
         */
        SendMessage(long id, String messageString, String jid, String messageId, boolean isGroup, boolean broadcast) {
            this.id = id;
            this.messageString = messageString;
            this.jid = jid;
            this.messageId = messageId;
            this.groupChat = isGroup;
            this.broadcast = broadcast;

        }

        /**
         * Media constructor without a thumbnail, used by the sendMessage overload that takes a
         * primitive long id.
         */
        SendMessage(long id, String messageString, String jid, String messageId, boolean isGroup, boolean broadcast, String mimeType, String token, String url, String fileSize, boolean isStory, String duration) {
            this.id = id;
            this.messageString = messageString;
            this.jid = jid;
            this.messageId = messageId;
            this.groupChat = isGroup;
            this.broadcast = broadcast;
            this.mimeType = mimeType;
            this.token = token;
            this.url = url;
            this.fileSize = fileSize;
            this.duration = duration;
            this.isStory = isStory;
        }

        /**
         * Constructor for sending image, video, audio and document files.
         *
         * @param id            DBMessage id
         * @param thumb         thumbnail of the file
         * @param messageString message text
         * @param jid           jid of the recipient
         * @param messageId     message id
         * @param isGroup       whether the recipient is a group
         * @param broadcast     whether the message is a broadcast
         * @param mimeType      type of the file
         * @param token         file token
         * @param url           file URL
         */
        public SendMessage(Long id, String thumb, String messageString, String jid, String messageId, boolean isGroup, boolean broadcast, String mimeType, String token, String url, String fileSize, boolean isStory, String duration) {
            // The id field is a primitive long, so a null Long throws here when unboxed.
            this.id = id;
            this.messageString = messageString;
            this.thumb = thumb;
            this.jid = jid;
            this.messageId = messageId;
            this.groupChat = isGroup;
            this.broadcast = broadcast;
            this.mimeType = mimeType;
            this.token = token;
            this.url = url;

            this.fileSize = fileSize;
            this.duration = duration;
            this.isStory = isStory;
        }

        /**
         * Location constructor: lat, lng and address are encrypted when the message is built.
         */
        public SendMessage(Long id, String messageString, String jid, String messageId, boolean isGroup, boolean broadcast, String mimeType, String lat, String lng, String address, String duration) {
            this.id = id;
            this.messageString = messageString;
            this.jid = jid;
            this.messageId = messageId;
            this.groupChat = isGroup;
            this.broadcast = broadcast;
            this.mimeType = mimeType;
            this.lng = lng;
            this.lat = lat;
            this.locAddress = address;
            this.duration = duration;
            this.isStory = false;

        }

        @Override
        public void run() {
            super.run();

            // With no network the thread ends and the row keeps its previous status.
            if (!Utils.isNetworkAvailable(AppController.getInstance().getApplicationContext())) {
                return;
            }
            // A missing or closed connection starts connect(), and the message is not sent this
            // time. If connect() throws, the error is reported and the message is built and sent
            // below.
            if (xmppTcpConnection == null || !xmppTcpConnection.isConnected()) {
                try {
                    connect();
                    return;
                } catch (Exception e) {
                    Utils.reportException(e);
                }
            } else if (!xmppTcpConnection.isAuthenticated()) {
                // A connected but unauthenticated connection logs in again with the stored
                // credentials and returns without sending.
                connecting = true;
                try {
                    String pass = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance().getApplicationContext()).getString("ravn_password", null);
                    String jid = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance().getApplicationContext()).getString("ravn_jid", null);
                    xmppTcpConnection.login(jid, pass, Resourcepart.from("ravn"));
                } catch (XMPPException | SmackException | IOException | InterruptedException e) {
                    Utils.reportException(e);
                }
                return;
            }
            String myJid = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);
            Constants.MessageDeliveryStatus msgstatus = Constants.MessageDeliveryStatus.Sending;
            try {


                Message message = new Message();
                // The send time is appended after a five-tilde separator and ends up inside the
                // ciphertext when encryption is on.
                String messageString = this.messageString + "~~~~~" + (new Date()).getTime();
                Jid jid = JidCreate.from(this.jid);
                boolean encryption = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("encryption_enable", true);

                AESEncrypt aesEncrypt = AppController.getInstance().getAesEncrypt();


                if (encryption) {
                    messageString = aesEncrypt.encrypt(messageString);
                }
                message.setBody(messageString);
                message.setTo(jid);
                message.setStanzaId(messageId);
                if (groupChat) {

                    // Messages to static groups are not stored by the server
                    if (Prefs.getPreferenceValue(AppController.getInstance(), "static_group", "[]").contains(StringUtils.removeDomain(this.jid))) {
                        // The test above is a plain substring match against the stored preference
                        // text, which defaults to "[]", so no group matches when it is unset.
                        NoStoreHint.set(message);
                    }
                }
                if (!groupChat) {
                    message.addExtension(new RequestExention(messageId));

                }
                // The broadcast extension is added independently of the group flag.
                if (broadcast) {
                    message.addExtension(new BroadcastExention(messageId));

                }

                message.addExtension(new AESExtension(messageId, messageString, encryption ? String.valueOf(1) : String.valueOf(0)));

                // A story takes precedence over mimeType. The isEmpty check keeps the switch from
                // throwing on a null mimeType; with none set, no media extension is added.
                if (isStory) {
                    // Story messages carry the story extension with an empty caption, whatever
                    // mimeType holds.
                    message.addExtension(new StoryExtension(url, token, messageString, "", messageId, mimeType));
                } else if (!TextUtils.isEmpty(mimeType)) {
                    // Matching is on exact lower-case keys; any other value adds no media
                    // extension, but the message is still sent.
                    switch (mimeType) {
                        case "mp4":
                            // Media extensions receive the body after encryption.
                            VideoExtension videoExtension = new VideoExtension(url, thumb, token, messageString);

                            message.addExtension(videoExtension);
                            break;
                        case "3gp":
                            AudioExtension audio = new AudioExtension(url, token, messageString, fileSize, duration);

                            message.addExtension(audio);
                            break;
                        case "pdf":
                            DocumentExtension document = new DocumentExtension(url, token, messageString, fileSize, mimeType);
                            message.addExtension(document);
                            break;
                        case "jpg":
                            ImageExtension image = new ImageExtension(url, token, thumb, messageString);

                            message.addExtension(image);
                            break;
                        case "gif":
                            GifExtension gif = new GifExtension(url, token, thumb, messageString);

                            message.addExtension(gif);
                            break;
                        case "location":
                            // Location fields are encrypted even when the encryption preference is
                            // off.
                            LocationExtension location = new LocationExtension(aesEncrypt.encrypt(lat), aesEncrypt.encrypt(lng), aesEncrypt.encrypt(locAddress));
                            message.addExtension(location);
                            break;
                        case "info":
                            // Info messages repeat the body and the encryption flag in the welcome
                            // extension.
                            message.addExtension(new WelcomeExtension(messageId, messageString, encryption ? String.valueOf(1) : String.valueOf(0)));
                            break;
                    }
                }
                // Group messages go out as groupchat, the rest as chat.
                message.setType(groupChat ? Message.Type.groupchat : Message.Type.chat);


                // With no connection nothing is sent, and the row is still saved below.
                if (xmppTcpConnection != null) {
                    setupStreamManagementServerAcks();
                    try {
                        xmppTcpConnection.addStanzaIdAcknowledgedListener(messageId, ackStanzaListener);
                    } catch (StreamManagementException.StreamManagementNotEnabledException e) {
                        Log.w(TAG, e);
                        return;
                    }
                    xmppTcpConnection.sendStanza(message); // Send the message over the Smack connection


                }

            } catch (Exception e) {
                Utils.reportException(e);
            }
            // The status here stays Sending even when building or sending failed, since failures
            // are only reported.
            DBMessage dbMessage = DBMessage.getMessageFromId(id);
            dbMessage.setSent(msgstatus);
            dbMessage.setFromId(myJid);
            dbMessage.save();
            // Also updates the status by message id, after the row has been saved.
            DBMessage.updateSentStatus(dbMessage.getMessageId());
            // Receivers get the row id, the stanza id and the status ordinal.
            sendSentStatusBroadCast(id, messageId, msgstatus);

        }

    }

    /**
     * Handles one incoming presence on its own thread. It relies on the outer context being set
     * before start.
     */
    class ProcessPresence extends Thread {

        private Presence presence;

        ProcessPresence(Presence presence) {
            this.presence = presence;
        }

        @Override
        public void run() {
            super.run();

            // Read the presence details for handling.
            Presence.Type type = presence.getType();
            Presence.Mode mode = presence.getMode();
            Jid from = presence.getFrom();
            // The recipient address, compared with the sender below.
            Jid to = presence.getTo();
            Localpart fromLocalpart = from.getLocalpartOrNull();
            // Presences from a bare domain carry no user part
            if (fromLocalpart == null) {
                return;
            }
            String phoneNumber = fromLocalpart.toString();

            // A presence whose sender and recipient are the identical JID is ignored.
            if (!from.equals(to)) {
                if (type == Presence.Type.available) {
                    DBRavnUser ravnUser = DBRavnUser.ravnUserOfUserName(phoneNumber);
                    if (ravnUser != null && ravnUser.getUserStatus() != null) {
                        // Online and offline changes are ignored for unknown users, users with no
                        // status, and users with an open request. This keeps the request state
                        // from being overwritten by a presence update.
                        if (ravnUser.getUserStatus() != Constants.UserStatus.PendingRequest &&
                                ravnUser.getUserStatus() != Constants.UserStatus.SentRequest) {
                            // Only the away mode counts as away. Any other mode, including none,
                            // is handled as available.
                            if (mode == Presence.Mode.away) {
                                RavnHandler.shared().handleAwayUser(phoneNumber, context);
                            } else {
                                RavnHandler.shared().handleAvailableUser(phoneNumber, context);
                            }
                        }
                    }
                } else if (type == Presence.Type.unavailable) {
                    DBRavnUser ravnUser = DBRavnUser.ravnUserOfUserName(phoneNumber);
                    if (ravnUser != null && ravnUser.getUserStatus() != null) {
                        if (ravnUser.getUserStatus() != Constants.UserStatus.PendingRequest &&
                                ravnUser.getUserStatus() != Constants.UserStatus.SentRequest) {
                            RavnHandler.shared().handleUnavailableUser(phoneNumber, context);
                        }
                    }
                } else if (type == Presence.Type.subscribe) {
                    // Subscription presences are dispatched even when no local user row exists.
                    RavnHandler.shared().handleSubscribeUser(phoneNumber, context);
                } else if (type == Presence.Type.subscribed) {
                    RavnHandler.shared().handleSubscribedUser(phoneNumber, context);
                } else if (type == Presence.Type.unsubscribe) {
                    RavnHandler.shared().handleUnsubscribeUser(phoneNumber, context);
                } else if (type == Presence.Type.unsubscribed) {
                    RavnHandler.shared().handleUnsubscribedUser(phoneNumber, context);
                } else if (type == Presence.Type.error) {
                    RavnHandler.shared().errorHandler(phoneNumber, context);
                } else if (type == Presence.Type.probe) {
                    RavnHandler.shared().probeHandler(phoneNumber, context);
                }
            }
        }
    }

    /**
     * Rebuilds the local friend table and roster status list from the server friend list of the
     * number stored under "ravn_jid".
     */
    class RebuildRoster extends Thread {

        @Override
        public void run() {
            super.run();
            SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
            // This is null if the preference was never written, and it is passed on to the API
            // unchanged.
            final String phoneNumber = sharedPreference.getString("ravn_jid", null);
            // The friend list arrives asynchronously; success and failure run in the callbacks
            // below.
            APIHandler.shared().getFriendsList(context, phoneNumber, new APIListener() {
                @Override
                public void success(Object object) {
                    // A null reply ends the rebuild with nothing changed.
                    if (object == null) {
                        // Fail
                        return;
                    }
                    // All RosterStatuses for Management of user statuses
                    ArrayList<RosterStatus> rosterStatusList = new ArrayList<>();
                    try {
                        // A body that is not a JSON array is reported, and nothing is rebuilt.
                        JSONArray jsonArray = new JSONArray(object.toString());
                        List<DBRavnUser> ravnUsers = DBRavnUser.getAllFriends(false);
                        // If more friends are stored locally than the server returned, every
                        // stored friend except the user's own number is deleted before the
                        // rebuild. For example, 5 stored against 3 returned leaves only the own
                        // row, and the loop recreates the other 3. With 3 against 3, nothing is
                        // deleted.
                        if (ravnUsers.size() > jsonArray.length()) {
                            for (DBRavnUser user : ravnUsers) {
                                // The own number comes from the "ravn_jid" preference. If that is
                                // null, no row matches it and all listed friends are deleted.
                                if (!user.getPhoneNumber().equals(phoneNumber)) {
                                    user.delete();
                                }
                            }
                        }
                        if (jsonArray.length() > 0) {
                            for (int ind = 0; ind < jsonArray.length(); ind++) {
                                // One roster status per friend entry, filled in by the branch that
                                // matches.
                                RosterStatus rosterStatus = new RosterStatus();
                                Gson gson = new Gson();
                                // Each element is parsed on its own, and elements that parse to
                                // null are skipped.
                                FriendModel friendModel = gson.fromJson(jsonArray.get(ind).toString(), FriendModel.class);

                                if (friendModel != null) {
                                    // Get RavnUser from Database
                                    DBRavnUser ravnUser = null;
                                    // User name relating the jid
                                    String username= null;
                                    BareJid jid = null;
                                    try {
                                        // Get the relevant user from the server roster for the received friend.
                                        String alias = null;
                                        // The friend's JID as sent by the server.
                                        jid = JidCreate.bareFrom(friendModel.getJid());
                                        Localpart localpart = jid.getLocalpartOrNull();
                                        // Entries whose JID has no user part are skipped entirely.
                                        // They are not listed, saved or broadcast.
                                        if (localpart == null) continue;
                                        username = localpart.toString();
                                        // Get Status of user
                                        Constants.UserStatus status = Constants.UserStatus.Offline;
                                        try {

                                            // Get person roster
                                            Roster roster = Roster.getInstanceFor(xmppTcpConnection);

                                            // This runs once for every friend entry in the
                                            // response, not once per rebuild.
                                            roster.addSubscribeListener(SmackConnection.this);

                                            RosterEntry rosterEntry = roster.getEntry(jid);
                                            if (rosterEntry != null) {
                                                alias = rosterEntry.getName();
                                            }
                                            Presence presence = roster.getPresence(jid);
                                            if (presence.isAvailable()) {
                                                status = Constants.UserStatus.Available;
                                            }
                                        }catch (Exception error){
                                        }

                                        // Null for a friend not stored yet; the branches below
                                        // then create the row.
                                        ravnUser = DBRavnUser.ravnUserOfUserName(username);
                                        // The display name falls back to the JID's user part, so
                                        // newly created rows never get an empty alias.
                                        if (TextUtils.isEmpty(alias)) {
                                            alias = username;
                                        }
                                        rosterStatus.setJid(friendModel.getJid());

                                        // The subscription and ask pairs are checked in this
                                        // order, and the first match wins. "both" and from/out
                                        // keep the live status, and so does to/in after accepting.
                                        // none/out and from/none become SentRequest. to/none and
                                        // none/in become PendingRequest. Any other pair leaves the
                                        // row untouched and the roster status without a type, but
                                        // it is still listed and broadcast.
                                        if (friendModel.getSubscription().equals("both")) {
                                            // A mutual subscription keeps the live presence
                                            // status.
                                            rosterStatus.setStatus(Presence.Type.subscribed);

                                            if (ravnUser != null) {
                                                ravnUser.setUserStatus(status);
                                                ravnUser.save();
                                                updateProfileImage(username, ravnUser);
                                            } else {
                                                ravnUser = new DBRavnUser(username, alias, 1, status);
                                                ravnUser.save();
                                                updateProfileImage(username, ravnUser);
                                            }
                                        } else if (friendModel.getSubscription().equals("none") && friendModel.getAsk().equals("out")) {
                                            // An outgoing request that has not been answered yet.
                                            rosterStatus.setStatus(Presence.Type.subscribe);
                                            if (ravnUser != null) {
                                                ravnUser.setUserStatus(Constants.UserStatus.SentRequest);
                                                ravnUser.save();
                                                updateProfileImage(username, ravnUser);
                                            } else {
                                                ravnUser = new DBRavnUser(username, alias, 1, Constants.UserStatus.SentRequest);
                                                ravnUser.save();
                                                updateProfileImage(username, ravnUser);

                                            }
                                        } else if (friendModel.getAsk().equals("none") && friendModel.getSubscription().equals("to")) {
                                            // Pending approval
                                            rosterStatus.setStatus(Presence.Type.subscribed);
                                            if (ravnUser != null) {
                                                ravnUser.setUserStatus(Constants.UserStatus.PendingRequest);
                                                ravnUser.save();
                                                updateProfileImage(username, ravnUser);
                                            } else {
                                                ravnUser = new DBRavnUser(username, alias, 1, Constants.UserStatus.PendingRequest);
                                                ravnUser.save();
                                                // This notification fires only when a pending
                                                // request creates a new row. Updating an existing
                                                // row does not show it.
                                                Utils.showFakeNotification(AppController.getInstance().getApplicationContext());
                                                updateProfileImage(username, ravnUser);
                                            }
                                            // Listeners are told about pending requests every
                                            // time, whether the row was new or already stored.
                                            sendFriendRequestBroadcast();
                                        } else if (friendModel.getSubscription().equals("none") && friendModel.getAsk().equals("in")) {
                                            // Pending approval
                                            rosterStatus.setStatus(Presence.Type.subscribed);
                                            if (ravnUser != null) {
                                                ravnUser.setUserStatus(Constants.UserStatus.PendingRequest);
                                                ravnUser.save();
                                                updateProfileImage(username, ravnUser);
                                            } else {
                                                ravnUser = new DBRavnUser(username, alias, 1, Constants.UserStatus.PendingRequest);
                                                ravnUser.save();
                                                Utils.showFakeNotification(AppController.getInstance().getApplicationContext());
                                                updateProfileImage(username, ravnUser);
                                            }
                                            sendFriendRequestBroadcast();
                                        } else if (friendModel.getAsk().equals("none") && friendModel.getSubscription().equals("from")) {
                                            rosterStatus.setStatus(Presence.Type.subscribe);
                                            if (ravnUser != null) {
                                                ravnUser.setUserStatus(Constants.UserStatus.SentRequest);
                                                ravnUser.save();
                                                updateProfileImage(username, ravnUser);
                                            } else {
                                                ravnUser = new DBRavnUser(username, alias, 1, Constants.UserStatus.SentRequest);
                                                ravnUser.save();
                                                updateProfileImage(username, ravnUser);
                                            }
                                        } else if (friendModel.getAsk().equals("out") && friendModel.getSubscription().equals("from")) {
                                            rosterStatus.setStatus(Presence.Type.subscribed);
                                            if (ravnUser != null) {
                                                ravnUser.setUserStatus(status);
                                                ravnUser.save();
                                                updateProfileImage(username, ravnUser);
                                            } else {
                                                ravnUser = new DBRavnUser(username, alias, 1, status);
                                                ravnUser.save();
                                                updateProfileImage(username, ravnUser);
                                            }
                                        } else if (friendModel.getAsk().equals("in") && friendModel.getSubscription().equals("to")) {
                                            // The incoming request is accepted through the API.
                                            // The reply is only logged and a failure is ignored.
                                            // The local row is updated right away without waiting
                                            // for the result.
                                            APIHandler.shared().addFriendViaApi(context, username, "subscribed", new APIListener() {
                                                @Override
                                                public void success(Object object) {
                                                    Utils.showDebugLog("addFriend Response: " + object);
                                                }

                                                @Override
                                                public void failure(Object object) {

                                                }
                                            });
                                            rosterStatus.setStatus(Presence.Type.subscribed);
                                            if (ravnUser != null) {
                                                ravnUser.setUserStatus(status);
                                                ravnUser.save();
                                                updateProfileImage(username, ravnUser);
                                            } else {
                                                ravnUser = new DBRavnUser(username, alias, 1, status);
                                                ravnUser.save();
                                                updateProfileImage(username, ravnUser);
                                            }
                                        }
                                    } catch (XmppStringprepException e) {
                                        Utils.reportException(e);
                                    }

                                    // Save and add roster user
                                    rosterStatusList.add(rosterStatus);
                                    // The shared list is republished after every entry, so readers
                                    // see it grow one friend at a time.
                                    AppController.getInstance().setUserRosterStatusList(rosterStatusList);
                                    // Notify listeners about the roster change
                                    Intent resultIntent = new Intent("rcn.xmpp.rosterrequestchange");
                                    String packageName = context.getPackageName();
                                    // Restricting the broadcast to this package keeps roster
                                    // updates within the app's own receivers.
                                    resultIntent.setPackage(packageName);
                                    resultIntent.putExtra("roster_added", true);
                                    resultIntent.putExtra("b_phoneNumber", username);
                                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.sendBroadcast(resultIntent);

                                }
                            }
                        }
                    } catch (JSONException exception) {
                        Utils.reportException(exception);
                    }
                }

                @Override
                public void failure(Object object) {
                    // The failure payload must be a String, because it is cast without a check.
                    String error = (String) object;
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Creates a profile image record for the user only when none exists for the user's JID.
         * Existing records are never changed, and any error is swallowed.
         */
        private void updateProfileImage(String userName, DBRavnUser rUser) {
            try {
                // The lookup key is built from the given user name, while a new record takes its
                // fields from the stored phone number. A record is found again later only when the
                // two are the same.
                String id = userName + "@203.0.113.10";
                DBEncryptedProfileImage ravnProfileImage = DBEncryptedProfileImage.findFileByJID(id);
                if (ravnProfileImage == null) {
                    ravnProfileImage = new DBEncryptedProfileImage();
                    ravnProfileImage.setUserID(rUser.getPhoneNumber());
                    ravnProfileImage.setjID(rUser.getPhoneNumber() + "@203.0.113.10");
                    ravnProfileImage.setNumber(rUser.getPhoneNumber());
                    // The creation time is stored as epoch milliseconds in text form.
                    ravnProfileImage.setCreatedDate(String.valueOf(System.currentTimeMillis()));
                    ravnProfileImage.setGroup(false);
                    ravnProfileImage.save();
                }
            } catch (Exception error) {
            }
        }
    }
}
