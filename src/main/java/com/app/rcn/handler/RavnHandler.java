/*
 * Gathers the app's chat actions in one shared object: starting and stopping SmackService, sending
 * presence and messages over SmackConnection's static xmppTcpConnection, changing the roster, and
 * approving or removing friends through APIHandler. The handle* methods react to presence events:
 * they update or delete DBRavnUser rows, or rebuild the roster, and the status and unsubscribe
 * handlers then announce the change with broadcasts limited to this app's package. Sending methods
 * call SmackConnection.getInstance(context) before reading the static connection, and send only
 * when it is non-null and authenticated. Friend approval chains two API calls, sending
 * "subscribed" only after "subscribe" succeeds.
 */
package com.app.rcn.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;
import com.app.rcn.xmpp.SmackService;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class RavnHandler {
    private static RavnHandler singleton = null;

    private RavnHandler() {

    }

    /**
     * Lazily created on the first call; the constructor is private so this is the only way to get
     * an instance.
     */
    public static RavnHandler shared() {
        if (singleton == null) singleton = new RavnHandler();
        return singleton;
    }

    public void connectChatServer(Context context) {
        // The service is started only when Utils reports no chat connection, so repeated calls do
        // not restart it.
        if (!Utils.isChatServerConnected()) context.startService(new Intent(context, SmackService.class));
    }

    public void stopChatServer(Context context) {
        context.stopService(new Intent(context, SmackService.class));
    }

    public void goOffline(Context context) {
        try {
            SmackConnection.getInstance(context);
            // getInstance(context) is called before each read of the static xmppTcpConnection
            // field; a null field ends the method with nothing sent.
            if (SmackConnection.xmppTcpConnection == null) return;

            // An unavailable presence with status text "unavailable", priority 1 and mode away.
            Presence presence = new Presence(Presence.Type.unavailable, "unavailable", 1, Presence.Mode.away);
            SmackConnection.getInstance(context);
            // Sending happens only on an authenticated connection; a send that fails because the
            // connection dropped is caught and reported.
            if (SmackConnection.xmppTcpConnection.isAuthenticated()) {
                SmackConnection.getInstance(context);
                SmackConnection.xmppTcpConnection.sendStanza(presence);
            }
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    public void requestSubstription(DBRavnUser ravnUser, Context context) {
        try {
            SmackConnection s = SmackConnection.getInstance(context);
            // The roster entry is keyed by the user's phone number and carries the display name.
            s.addRoster(ravnUser.getPhoneNumber(), ravnUser.getName());
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    public void requestSubscriptionViaLink(final DBRavnUser friend, final Context context) {
        try {
            // The roster entry is added first; the notice message below follows one second later.
            SmackConnection.getInstance(context).addRoster(friend.getPhoneNumber(), friend.getName());

            // new Handler() binds to the calling thread's Looper, so this method needs a Looper
            // thread; without one the constructor throws and the outer catch reports it.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Message msg = new Message();
                    // The recipient receives this fixed body as a plain chat message addressed to
                    // the bare JID derived from the friend's phone number.
                    msg.setBody("accepted_request_via_link");
                    msg.setType(Message.Type.chat);
                    try {
                        msg.setTo(JidCreate.bareFrom(Utils.getBareJid(friend.getPhoneNumber())));
                        SmackConnection.getInstance(context);
                        // Checked again inside the delayed task because the connection may have
                        // changed during the one-second wait.
                        if (SmackConnection.xmppTcpConnection == null) return;

                        SmackConnection.getInstance(context);
                        if (SmackConnection.xmppTcpConnection.isAuthenticated()) {
                            SmackConnection.getInstance(context);
                            SmackConnection.xmppTcpConnection.sendStanza(msg);
                        }
                    } catch (XmppStringprepException | SmackException.NotConnectedException | InterruptedException e) {
                        Utils.reportException(e);
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    public void approveFriendRequest(final DBRavnUser friend, final Context context) {
        // "subscribe" is sent first and "subscribed" only after it succeeds; a failure at either
        // step shows the failure object as a toast, so it must be a String or the cast throws.
        APIHandler.shared().addFriendViaApi(context, friend.getPhoneNumber(), "subscribe", new APIListener() {
            @Override
            public void success(Object object) {
                APIHandler.shared().addFriendViaApi(context, friend.getPhoneNumber(), "subscribed", new APIListener() {
                    @Override
                    public void success(Object object) {
                        Utils.showDebugLog("addFriend Response: " + object);
                    }

                    @Override
                    public void failure(Object object) {
                        String addFriendError = (String) object;
                        Toast.makeText(context, addFriendError, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void failure(Object object) {
                String addFriendError = (String) object;
                Toast.makeText(context, addFriendError, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same two-step approval as above, keyed directly by the user name instead of a DBRavnUser's
     * phone number.
     */
    public void approveFriendRequest(final String userName, final Context context) {
        APIHandler.shared().addFriendViaApi(context, userName, "subscribe", new APIListener() {
            @Override
            public void success(Object object) {
                APIHandler.shared().addFriendViaApi(context, userName, "subscribed", new APIListener() {
                    @Override
                    public void success(Object object) {
                        Utils.showDebugLog("addFriend Response: " + object);
                    }

                    @Override
                    public void failure(Object object) {
                        String addFriendError = (String) object;
                        Toast.makeText(context, addFriendError, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void failure(Object object) {
                String addFriendError = (String) object;
                Toast.makeText(context, addFriendError, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void unapproveFriendRequest(final DBRavnUser ravnUser, final Context context) {
        try {
            // If building the JID throws, neither the local roster removal nor the server call
            // below is made.
            Jid jid = JidCreate.bareFrom(Utils.getBareJid(ravnUser.getPhoneNumber()));
            SmackConnection s = SmackConnection.getInstance(context);
            s.removeRoster(jid.asBareJid(), ravnUser.getName());
            // The server-side removal runs after the local roster change, and its result is
            // ignored either way.
            APIHandler.shared().removeRosterApi(context, ravnUser.getPhoneNumber(), new APIListener() {
                @Override
                public void success(Object object) {
                }

                @Override
                public void failure(Object object) {
                }
            });
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    public void handleAvailableUser(String jid, Context context) {
        // The status is stored as the string form of the enum value, and the broadcast lets
        // screens reload that user.
        DBRavnUser.updateUserStatus(jid, "" + Constants.UserStatus.Available);
        sendFriendBroadcast(context, jid);
    }

    public void handleAwayUser(String jid, Context context) {
        DBRavnUser.updateUserStatus(jid, "" + Constants.UserStatus.Away);
        sendFriendBroadcast(context, jid);
    }

    public void handleUnavailableUser(String jid, Context context) {
        DBRavnUser.updateUserStatus(jid, "" + Constants.UserStatus.Offline);
        sendFriendBroadcast(context, jid);
        // When no DBRavnUser row matches the jid, a separate chat-screen broadcast is sent as
        // well.
        DBRavnUser user = DBRavnUser.ravnUserOfUserName(jid);
        if (user == null) sendChatFriendBroadcast(context);
    }

    public void handleSubscribeUser(String jid, Context context) {
        // A subscribe event only rebuilds the roster from the server; no database row is touched
        // here.
        SmackConnection.getInstance(context).rebuildRoster();
    }

    private void sendFriendBroadcast(Context context, String number) {
        Intent intent = new Intent("rcn.xmpp.rosterstatuschange");
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("phoneNumber", number);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    private void sendFriendRequestBroadcast(Context context, String number) {
        // Uses a different action from status changes so receivers can tell roster requests apart
        // from presence updates.
        Intent intent = new Intent("rcn.xmpp.rosterrequestchange");
        intent.setPackage(context.getPackageName());
        intent.putExtra("phoneNumber", number);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    private void sendChatFriendBroadcast(Context context) {
        Intent intent = new Intent("broadcast.chat.friend.status");
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    public void handleSubscribedUser(String jid, Context context) {
        SmackConnection.getInstance(context).rebuildRoster();
    }

    public void handleUnsubscribeUser(String jid, Context context) {
        // Unsubscribe marks the user offline, removes them from the roster and deletes the row;
        // the broadcast is sent even when no row exists.
        DBRavnUser user = DBRavnUser.ravnUserOfUserName(jid);
        if (user != null) {
            user.setUserStatus(Constants.UserStatus.Offline);
            user.setStatus(0);
            try {
                Jid userJid = JidCreate.bareFrom(Utils.getBareJid(user.getPhoneNumber()));
                SmackConnection.getInstance(context).removeRoster(userJid.asBareJid(), user.getName());
            } catch (XmppStringprepException e) {
                // A JID failure only skips the roster removal; the row is still deleted below.
                Utils.reportException(e);
            }
            user.delete();
        }
        sendFriendRequestBroadcast(context, jid);
    }

    public void handleUnsubscribedUser(String jid, Context context) {
        // Unlike handleUnsubscribeUser, this leaves the roster alone and only deletes the local
        // row before broadcasting.
        DBRavnUser user = DBRavnUser.ravnUserOfUserName(jid);
        if (user != null) {
            user.setUserStatus(Constants.UserStatus.Offline);
            user.setStatus(0);
            user.delete();
        }
        sendFriendRequestBroadcast(context, jid);
    }

    public void errorHandler(String jid, Context context) {

    }

    public void probeHandler(String jid, Context context) {

    }

    public void updatePasscode(Context context) {
        // The JID and password come from default shared preferences and the PIN from Prefs.
        String jid = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);
        String password = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_password", null);
        String pinCode = Prefs.getPrimaryPasscode(context);

        // The API call is made only when all three values are present and non-empty; its result is
        // ignored.
        if (pinCode != null && password != null && jid != null && !pinCode.isEmpty() && !jid.isEmpty() && !password.isEmpty()) {
            APIHandler.shared().updatePinCode(context, "en", jid, password, pinCode, new APIListener() {
                @Override
                public void success(Object object) {

                }

                @Override
                public void failure(Object object) {

                }
            });
        }
    }
}
