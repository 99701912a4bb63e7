package com.app.rcn.xmpp;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;
import com.app.rcn.dataModel.FriendModel;
import com.app.rcn.dataModel.RosterStatus;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.RavnHandler;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.muc.SubscribeListener;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * <h1>SmackConnection class</h1>
 * <p>
 * This class handles the XMPP connection and communication with service through Smack
 */
public class SmackConnection implements ConnectionListener, RosterListener, MessageEventNotificationListener
   , SubscribeListener, org.jivesoftware.smack.roster.SubscribeListener {
    // XMPP Connection
    public static XMPPTCPConnection xmppTcpConnection;

    private Context context;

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

    public enum ConnectionState {
        CONNECTED, CONNECTING, RECONNECTING, DISCONNECTED, AUTHENTICATED
    }

    private class ReadReceiptStanzaListener implements StanzaListener {

        @Override
        public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {

            // Stanzas without an ID are dropped before the cast.
            if (packet == null || packet.getStanzaId() == null) return;
            // Only Message stanzas may reach this listener, because the cast has no type check.
            Message message = (Message) packet;
            if (checkIfGroupReadReceipt(message)) {
                onGroupChatReadSent(message);
            }
        }
    }
}
