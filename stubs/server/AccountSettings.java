/*
 * The stand-in API server's account settings endpoints (part of ApiServer, hooked into its route):
 * changing the display name (ConfirmationDialog.changeUsernameApi), the profile picture that
 * UploadProfilePicutreService posts as a multipart form, and deleting the account
 * (APIHandler.unregisterFromRavnV2), which also removes the chat account from ejabberd.
 */
package server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountSettings {

    /** The display name each user chose, by user id; a user without one is shown by the id. */
    private static final Map<String, String> names = new ConcurrentHashMap<>();

    /** The profile pictures posted, by the "username" sent with them ("" when none was). */
    private static final Map<String, byte[]> pictures = new ConcurrentHashMap<>();

    private AccountSettings() {
    }

    static boolean handles(String path) {
        return path.equals("/ciravn/users/change_username") || path.equals("/ciravn/v2/users/unregister")
                || path.equals("/ciravn/profile");
    }

    static Object route(String path, Map<String, String> p) {
        switch (path) {
            case "/ciravn/users/change_username":
                return changeUsername(p.get("phonenumber"), p.get("password"), p.get("new_name"));
            case "/ciravn/profile":
                return profile(p.getOrDefault("username", ""), p.get("image"));
            default:
                return unregister(p.get("userid"));
        }
    }

    /** The profile picture last posted with the username ("" for one posted without), or null. */
    public static byte[] pictureOf(String username) {
        return pictures.get(username);
    }

    /**
     * The fields of a multipart/form-data body; each value, a file's too, as ISO-8859-1 text, so
     * that it keeps its bytes.
     */
    static Map<String, String> parseMultipart(byte[] data, String type) {
        Map<String, String> fields = new HashMap<>();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        String body = new String(data, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headerEnd < 0 || name < 0 || name > headerEnd) continue;
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            fields.put(part.substring(name + 6, part.indexOf('"', name + 6)), value);
        }
        return fields;
    }

    private static JsonObject profile(String username, String image) {
        if (image == null || image.isEmpty()) return ApiServer.status(0, "image is required.");
        pictures.put(username, image.getBytes(StandardCharsets.ISO_8859_1));
        return ApiServer.status(1, "Profile picture saved.");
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
