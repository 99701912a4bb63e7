/*
 * The stand-in API server's account settings endpoints (part of ApiServer, hooked into its route):
 * changing the display name (ConfirmationDialog.changeUsernameApi) and deleting the account
 * (APIHandler.unregisterFromRavnV2), which also removes the chat account from ejabberd.
 */
package server;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountSettings {

    /** The display name each user chose, by user id; a user without one is shown by the id. */
    private static final Map<String, String> names = new ConcurrentHashMap<>();

    private AccountSettings() {
    }

    static boolean handles(String path) {
        return path.equals("/ciravn/users/change_username") || path.equals("/ciravn/v2/users/unregister");
    }

    static Object route(String path, Map<String, String> p) {
        if (path.equals("/ciravn/users/change_username")) {
            return changeUsername(p.get("phonenumber"), p.get("password"), p.get("new_name"));
        }
        return unregister(p.get("userid"));
    }

    /** The display name of the user: the one chosen, or else the user id. */
    public static String nameOf(String userid) {
        return names.getOrDefault(userid, userid);
    }

    private static JsonObject changeUsername(String userid, String password, String newName) {
        ApiServer.User u = ApiServer.users.get(String.valueOf(userid));
        if (u == null) return ApiServer.status(0, "User does not exist.");
        if (!u.password.equals(password)) return ApiServer.status(0, "Invalid password.");
        String name = newName == null ? "" : newName.trim();
        if (name.isEmpty()) return ApiServer.status(0, "Username can't be empty.");
        synchronized (names) {
            for (ApiServer.User other : ApiServer.users.values()) {
                if (other != u && (nameOf(other.userid).equalsIgnoreCase(name) || other.userid.equalsIgnoreCase(name))) {
                    return ApiServer.status(0, "Username is already taken.");
                }
            }
            names.put(u.userid, name);
        }
        return ApiServer.status(1, "Username changed.");
    }

    /** Forgets the user here and on the chat server. */
    private static JsonObject unregister(String userid) {
        ApiServer.User u = ApiServer.users.remove(String.valueOf(userid));
        if (u == null) return ApiServer.status(0, "User does not exist.");
        names.remove(u.userid);
        JsonObject body = new JsonObject();
        body.addProperty("user", u.userid);
        body.addProperty("host", ApiServer.XMPP_HOST);
        ApiServer.postToEjabberd("unregister", body);
        return ApiServer.status(1, "Account deleted.");
    }
}
