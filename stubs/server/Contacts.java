/*
 * Working stand-in for the contacts part of the app's own HTTP API (hooked into ApiServer.route):
 * user details, the registration check, friend requests (ManageSubscription), the friends list,
 * removing a contact, and invite links. Each user's view of each contact is kept as an RFC 6121
 * subscription state (to / from and the pending requests either way) and answered to getFriendsList
 * as the app's FriendModel reads it (jid, subscription, ask). Every change is written to both users'
 * rosters on ejabberd through its HTTP admin API (add_rosteritem / delete_rosteritem), which pushes it
 * to their online sessions and lets presence flow between friends.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Contacts {

    /** One user's view of one contact. */
    static final class Item {
        boolean to;
        boolean from;
        boolean pendingOut;
        boolean pendingIn;

        String subscription() {
            return to && from ? "both" : to ? "to" : from ? "from" : "none";
        }

        String ask() {
            return pendingOut && pendingIn ? "both" : pendingOut ? "out" : pendingIn ? "in" : "none";
        }
    }

    /** Per user, the contacts by user id. */
    private static final Map<String, Map<String, Item>> rosters = new ConcurrentHashMap<>();

    private Contacts() {
    }

    static void clear() {
        rosters.clear();
    }

    /** Whether the server holds the contact in the user's roster (tests read it). */
    public static boolean inRoster(String user, String contact) {
        return rosters.getOrDefault(user, Map.of()).containsKey(contact);
    }

    static Object route(String path, Map<String, String> p) {
        if (path.startsWith("/ciravn/users/details/")) {
            return details(path.substring("/ciravn/users/details/".length()));
        }
        switch (path) {
            case "/ciravn/v2/users/is_ravn_user":
                return ApiServer.users.containsKey(String.valueOf(p.get("userid")))
                        ? ApiServer.status(1, "User is registered.") : ApiServer.status(0, "User is not registered.");
            case "/ciravn/v2/users/ManageSubscription":
                return manageSubscription(p.get("user_name"), p.get("contact_name"), p.get("action"));
            case "/ciravn/v2/users/getFriendsList":
                return friendsList(p.get("username"));
            case "/ciravn/v2/users/removeRoaster":
                return remove(p.get("user_name"), p.get("contact_name"));
            case "/ciravn/v2/users/generateString":
                return generateString(p.get("phonenumber"));
            case "/ciravn/v2/users/verifyString":
                return verifyString(p.get("code"));
            case "/ciravn/v2/users/addRoster":
                return addRoster(p.get("code"), p.get("contact_name"));
            default:
                return null;
        }
    }

    private static ApiServer.User invitedBy(String code) {
        return ApiServer.users.get(String.valueOf(code));
    }

    private static JsonObject details(String userid) {
        ApiServer.User u = ApiServer.users.get(userid);
        if (u == null) return ApiServer.status(0, "User does not exist.");
        JsonObject o = ApiServer.status(1, u.userid);
        o.addProperty("name", u.userid);
        o.addProperty("phonenumber", u.userid);
        return o;
    }

    /**
     * The user's presence subscription request to the contact ("subscribe") or approval of the
     * contact's request ("subscribed"), with the effect on both rosters that RFC 6121 gives them.
     */
    private static JsonObject manageSubscription(String user, String contact, String action) {
        if (!ApiServer.users.containsKey(String.valueOf(user)) || !ApiServer.users.containsKey(String.valueOf(contact))) {
            return ApiServer.status(0, "User does not exist.");
        }
        if (user.equals(contact)) return ApiServer.status(0, "Cannot subscribe to yourself.");
        synchronized (rosters) {
            Item mine = item(user, contact);
            Item theirs = item(contact, user);
            if ("subscribe".equals(action)) {
                if (!mine.to) {
                    if (theirs.from) {
                        // Approved before: the contact's server answers at once.
                        mine.to = true;
                    } else {
                        mine.pendingOut = true;
                        theirs.pendingIn = true;
                    }
                }
            } else if ("subscribed".equals(action)) {
                if (mine.pendingIn) {
                    mine.pendingIn = false;
                    mine.from = true;
                    theirs.pendingOut = false;
                    theirs.to = true;
                }
            } else {
                return ApiServer.status(0, "Unknown action: " + action);
            }
            writeRoster(user, contact, mine);
            writeRoster(contact, user, theirs);
        }
        return ApiServer.status(1, "Subscription " + action + " sent.");
    }

    /** The user's contacts, each as {jid, subscription, ask}. */
    private static Object friendsList(String user) {
        if (!ApiServer.users.containsKey(String.valueOf(user))) return ApiServer.status(0, "User does not exist.");
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Item> entry : rosters.getOrDefault(user, Map.of()).entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("jid", entry.getKey() + "@" + ApiServer.XMPP_HOST);
            o.addProperty("subscription", entry.getValue().subscription());
            o.addProperty("ask", entry.getValue().ask());
            list.add(o);
        }
        return list;
    }

    /** Ends the friendship or request between the two, on both sides. */
    private static JsonObject remove(String user, String contact) {
        if (!ApiServer.users.containsKey(String.valueOf(user))) return ApiServer.status(0, "User does not exist.");
        synchronized (rosters) {
            Map<String, Item> mine = rosters.get(user);
            Map<String, Item> theirs = rosters.get(String.valueOf(contact));
            boolean known = mine != null && mine.remove(String.valueOf(contact)) != null;
            known |= theirs != null && theirs.remove(user) != null;
            if (!known) return ApiServer.status(0, "Not in the roster.");
            writeRoster(user, contact, null);
            writeRoster(contact, user, null);
        }
        return ApiServer.status(1, "Roster removed.");
    }

    /**
     * The string that the user's invite link ends in (after R.string.link): the user's name, which
     * the invited app looks up (myinfo) and asks for a friendship with (SmackConnection.acceptPendingInvite).
     */
    private static JsonObject generateString(String user) {
        if (!ApiServer.users.containsKey(String.valueOf(user))) return ApiServer.status(0, "User does not exist.");
        JsonObject o = ApiServer.status(1, "Invite string generated.");
        o.addProperty("code", user);
        return o;
    }

    private static JsonObject verifyString(String code) {
        ApiServer.User inviter = invitedBy(code);
        if (inviter == null) return ApiServer.status(0, "Invalid invite string.");
        JsonObject o = ApiServer.status(1, "Invite string verified.");
        o.addProperty("phonenumber", inviter.userid);
        return o;
    }

    /** The invited user and the inviter become friends both ways. */
    private static JsonObject addRoster(String code, String contact) {
        ApiServer.User inviter = invitedBy(code);
        if (inviter == null) return ApiServer.status(0, "Invalid invite string.");
        if (!ApiServer.users.containsKey(String.valueOf(contact)) || contact.equals(inviter.userid)) {
            return ApiServer.status(0, "User does not exist.");
        }
        synchronized (rosters) {
            Item mine = item(inviter.userid, contact);
            Item theirs = item(contact, inviter.userid);
            mine.to = mine.from = theirs.to = theirs.from = true;
            mine.pendingOut = mine.pendingIn = theirs.pendingOut = theirs.pendingIn = false;
            writeRoster(inviter.userid, contact, mine);
            writeRoster(contact, inviter.userid, theirs);
        }
        return ApiServer.status(1, "Roster added.");
    }

    private static Item item(String user, String contact) {
        return rosters.computeIfAbsent(user, k -> new ConcurrentHashMap<>()).computeIfAbsent(contact, k -> new Item());
    }

    /** Puts the contact in the user's roster on ejabberd with its subscription, or takes it out (null). */
    private static void writeRoster(String user, String contact, Item item) {
        JsonObject body = new JsonObject();
        if (item == null) {
            body.addProperty("localuser", user);
            body.addProperty("localserver", ApiServer.XMPP_HOST);
            body.addProperty("user", contact);
            body.addProperty("server", ApiServer.XMPP_HOST);
            ApiServer.postToEjabberd("delete_rosteritem", body);
            return;
        }
        body.addProperty("localuser", user);
        body.addProperty("localhost", ApiServer.XMPP_HOST);
        body.addProperty("user", contact);
        body.addProperty("host", ApiServer.XMPP_HOST);
        body.addProperty("nick", contact);
        body.addProperty("group", "");
        body.addProperty("subs", item.subscription());
        ApiServer.postToEjabberd("add_rosteritem", body);
    }
}
