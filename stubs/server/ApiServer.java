/*
 * Working stand-in for the app's own HTTP API (ServiceConstants.HTTP_SERVER, paths /ciravn/...), on the
 * JDK's HTTP server, bound to 127.0.0.1, state in memory. Requests are read the way the app sends them
 * (Volley form posts, GETs with the value in the path) and answered in the shape its parsers read
 * (handler/APIHandler, handler/InAppPurchaseService). HTTP_SERVER ends in "/" and the paths start with
 * "/", so repeated slashes are folded. Registering a user also creates its chat account on ejabberd
 * (ejabberd/run.sh) through ejabberd's HTTP API (system property rcn.ejabberd.api). It starts the
 * groups' MUC Light service (MucLight) with it; Groups holds the group endpoints.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public final class ApiServer {

    /** The XMPP domain the app logs in to (SmackConnection.connect). */
    static final String XMPP_HOST = "203.0.113.10";
    static final String EJABBERD_API = System.getProperty("rcn.ejabberd.api", "http://127.0.0.1:5280/api/");

    static final String[] QUESTIONS = {
            "What was the name of your first pet?",
            "In which city were you born?",
            "What was the name of your first school?",
            "What is your favourite book?",
            "What was the make of your first car?",
            "What is your mother's maiden name?"
    };

    static final class User {
        final String userid;
        final String password;
        final String createdTime;
        String passcode;
        String question = "";
        String answer = "";
        int userType;
        int giftCount;
        final Map<String, String> deviceTokens = new HashMap<>();

        User(String userid, String passcode, String password, String createdTime) {
            this.userid = userid;
            this.passcode = passcode;
            this.password = password;
            this.createdTime = createdTime;
        }
    }

    /** One app update, sent to every user (get_user_global_push_data). */
    static final class Update {
        final String username;
        final String message;
        final String sentAt;

        Update(String username, String message, String sentAt) {
            this.username = username;
            this.message = message;
            this.sentAt = sentAt;
        }
    }

    /** An answer that is not JSON: its content type and bytes. */
    static final class Raw {
        final String type;
        final byte[] bytes;

        Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    static final Map<String, User> users = new ConcurrentHashMap<>();
    /** Per user, the on_off of each member's notifications ("1" muted, "0" not). */
    private static final Map<String, Map<String, String>> notificationSettings = new ConcurrentHashMap<>();
    /** The app updates sent so far, oldest first. */
    private static final List<Update> updates = new ArrayList<>();
    private static final SecureRandom random = new SecureRandom();
    private static HttpServer server;
    /** How far the server's clock is ahead of this machine's (getXmppDbTime); negative when behind. */
    private static volatile long clockOffset;

    private ApiServer() {
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        users.clear();
        Contacts.clear();
        notificationSettings.clear();
        clockOffset = 0;
        Feeds.clear();
        Files.clear();
        synchronized (updates) {
            updates.clear();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ApiServer::handle);
        Wallet.createContexts(server);
        server.start();
        try {
            MucLight.start();
        } catch (IOException e) {
            System.err.println("ApiServer: no MUC Light service: " + e.getMessage());
        }
        S3Server.start(8090);
        CognitoServer.start(8091);
    }

    /** The address the server answers on, for the links in its answers. */
    static String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server == null) return;
        MucLight.stop();
        server.stop(0);
        server = null;
        S3Server.stop();
        CognitoServer.stop();
    }

    /**
     * Sends an app update to every user, as the operators' console does; the app fetches it from
     * get_user_global_push_data.
     */
    public static void addUpdate(String from, String message) {
        synchronized (updates) {
            updates.add(new Update(from, message, now()));
        }
    }

    /** Sets the server's clock this many milliseconds ahead of this machine's (negative: behind). */
    public static void setClockOffset(long millis) {
        clockOffset = millis;
    }

    /** The user's account type as the upgrade call last set it (0: not upgraded), or -1 if no such user. */
    public static int userType(String userid) {
        User u = users.get(userid);
        return u == null ? -1 : u.userType;
    }

    /** The gifts the user has bought, or -1 if no such user. */
    public static int giftCount(String userid) {
        User u = users.get(userid);
        return u == null ? -1 : u.giftCount;
    }

    /** The push token of each of the user's devices (xmppregister), by device id. */
    public static Map<String, String> deviceTokens(String userid) {
        User u = users.get(userid);
        return u == null ? Map.of() : new HashMap<>(u.deviceTokens);
    }

    /** The on_off the user last set for the member's notifications, or null if never set. */
    public static String notificationSetting(String userid, String member) {
        Map<String, String> settings = notificationSettings.get(userid);
        return settings == null ? null : settings.get(member);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(ApiServer::stop));
        System.out.println("ApiServer listening on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange ex) throws IOException {
        // getRequestURI() reads "//ciravn/..." as an authority, so the raw text is used.
        String raw = ex.getRequestURI().toString();
        int q = raw.indexOf('?');
        Map<String, String> params = parseForm(q < 0 ? "" : raw.substring(q + 1));
        String path = (q < 0 ? raw : raw.substring(0, q)).replaceAll("/{2,}", "/");
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        byte[] data = readAll(ex.getRequestBody());
        String text = new String(data, StandardCharsets.UTF_8);
        // handler/RestCall posts a JSON object, Volley a form, Ion a multipart form.
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        params.putAll(type != null && type.startsWith("application/json") ? parseJson(text)
                : type != null && type.startsWith("multipart/form-data") ? AccountSettings.parseMultipart(data, type) : parseForm(text));

        int code = 200;
        String body;
        Object answer = null;
        try {
            answer = route(path, params);
            if (answer == null) {
                code = 404;
                answer = status(0, "Not found: " + path);
            }
            body = answer.toString();
        } catch (RuntimeException e) {
            code = 500;
            body = status(0, String.valueOf(e.getMessage())).toString();
        }
        byte[] bytes = answer instanceof Raw ? ((Raw) answer).bytes : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer instanceof Raw ? ((Raw) answer).type : "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Object route(String path, Map<String, String> p) {
        Object media = Media.route(path, p); if (media != null) return media;
        Object contacts = Contacts.route(path, p); if (contacts != null) return contacts;
        if (Feeds.handles(path)) return Feeds.route(path, p);
        if (AccountSettings.handles(path)) return AccountSettings.route(path, p);
        if (Files.handles(path)) return Files.route(path, p);
        if (path.startsWith("/ciravn/users/myinfo/")) {
            return myInfo(decode(path.substring("/ciravn/users/myinfo/".length())));
        }
        switch (path) {
            case "/ciravn/users/getXmppDbTime": {
                JsonObject o = new JsonObject();
                o.addProperty("timeInMili", String.valueOf(System.currentTimeMillis() + clockOffset));
                return o;
            }
            case "/ciravn/v2/users/register":
                return register(p.get("userid"), p.get("primary_passcode"));
            case "/ciravn/v2/users/validate":
                return validate(p.get("userid"), p.get("primary_passcode"));
            case "/ciravn/v2/users/recover_pincode":
                return recoverPincode(p.get("userid"));
            case "/ciravn/v2/users/update_pincode":
                return updatePincode(p.get("userid"), p.get("password"), p.get("primary_passcode"));
            case "/ciravn/users/xmppregister":
                return xmppRegister(p.get("userid"), p.get("device_udid"), p.get("device_token"));
            case "/ciravn/v2/users/questions": {
                JsonArray a = new JsonArray();
                for (String question : QUESTIONS) a.add(question);
                return a;
            }
            case "/ciravn/v2/users/update_question_answer":
                return updateQuestionAnswer(p.get("userid"), p.get("question"), p.get("answer"));
            case "/ciravn/users/upgrade":
                return upgrade(p.get("phonenumber"), p.get("user_type"));
            case "/ciravn/gifts/add_gift":
                return addGift(p.get("phonenumber"), p.get("gift_count"));
            case "/ciravn/gifts/update_notification_setting":
                return updateNotificationSetting(p.get("phonenumber"), p.get("notfn_phonenumber"), p.get("on_off"));
            case "/ciravn/users/get_user_global_push_data":
                return globalPushData(p.get("username"));
            default:
                return Groups.route(path, p);
        }
    }

    private static JsonObject myInfo(String userid) {
        User u = users.get(userid);
        // status "0" means the name is free (RegistrationActivityV2); an empty phonenumber means no
        // such user (getUserDetails callers).
        JsonObject o = status(u == null ? 0 : 1, u == null ? "User does not exist." : "User exists.");
        o.addProperty("phonenumber", u == null ? "" : u.userid);
        if (u != null) {
            o.addProperty("name", AccountSettings.nameOf(u.userid));
            o.addProperty("xmpp_username", u.userid);
        }
        return o;
    }

    private static JsonObject register(String userid, String passcode) {
        if (userid == null || passcode == null) return status(0, "userid and primary_passcode are required.");
        synchronized (users) {
            User u = users.get(userid);
            if (u != null) {
                // The app shows this text after the passcode (NewPasscodeActivity/PasscodeActivity).
                return u.passcode.equals(passcode) ? account(u, "User already registered.") : status(0, "Username doesn't match.");
            }
            String password = newPassword();
            if (!createChatAccount(userid, password)) return status(0, "Chat account could not be created.");
            u = new User(userid, passcode, password, now());
            users.put(userid, u);
            return account(u, "User registered.");
        }
    }

    private static JsonObject validate(String userid, String passcode) {
        User u = users.get(String.valueOf(userid));
        if (u == null) return status(0, "User does not exist.");
        if (!u.passcode.equals(passcode)) return status(0, "Invalid passcode.");
        return account(u, "User validated.");
    }

    private static JsonObject recoverPincode(String userid) {
        User u = users.get(String.valueOf(userid));
        if (u == null) return status(0, "User does not exist.");
        JsonObject o = status(1, u.question.isEmpty() ? "Security question is not set." : "Passcode recovered.");
        o.addProperty("primary_passcode", u.passcode);
        o.addProperty("question", u.question);
        o.addProperty("answer", Base64.getEncoder().encodeToString(u.answer.getBytes(StandardCharsets.UTF_8)));
        return o;
    }

    private static JsonObject updatePincode(String userid, String password, String passcode) {
        User u = users.get(String.valueOf(userid));
        if (u == null) return status(0, "User does not exist.");
        if (!u.password.equals(password) || passcode == null) return status(0, "Invalid password.");
        u.passcode = passcode;
        return status(1, "Passcode updated.");
    }

    private static JsonObject xmppRegister(String userid, String udid, String token) {
        User u = users.get(String.valueOf(userid));
        if (u == null) return status(0, "User does not exist.");
        u.deviceTokens.put(String.valueOf(udid), String.valueOf(token));
        return status(1, "Device registered.");
    }

    private static JsonObject updateQuestionAnswer(String userid, String question, String answer) {
        User u = users.get(String.valueOf(userid));
        if (u == null) return status(0, "User does not exist.");
        if (question == null || answer == null) return status(0, "question and answer are required.");
        u.question = question;
        u.answer = answer;
        return status(1, "Security question updated.");
    }

    private static JsonObject upgrade(String userid, String userType) {
        User u = users.get(String.valueOf(userid));
        if (u != null) u.userType = Integer.parseInt(userType);
        // InAppPurchaseService reads "message" here, not "msg".
        JsonObject o = new JsonObject();
        o.addProperty("status", u == null ? 0 : 1);
        o.addProperty("message", u == null ? "User does not exist." : "User upgraded.");
        return o;
    }

    private static JsonObject addGift(String userid, String count) {
        User u = users.get(String.valueOf(userid));
        if (u == null) return status(0, "User does not exist.");
        u.giftCount += Integer.parseInt(count);
        JsonObject o = status(1, "Gifts added.");
        o.addProperty("gift_count", u.giftCount);
        return o;
    }

    private static JsonObject updateNotificationSetting(String userid, String member, String onOff) {
        if (!users.containsKey(String.valueOf(userid))) return status(0, "User does not exist.");
        if (member == null || !("1".equals(onOff) || "0".equals(onOff))) return status(0, "notfn_phonenumber and on_off are required.");
        notificationSettings.computeIfAbsent(userid, k -> new ConcurrentHashMap<>()).put(member, onOff);
        return status(1, "1".equals(onOff) ? "Notifications muted." : "Notifications unmuted.");
    }

    /** The updates newest first, each as RavnUpdatesModel reads it (username, message, sent_at). */
    private static JsonObject globalPushData(String userid) {
        if (!users.containsKey(String.valueOf(userid))) return status(0, "User does not exist.");
        JsonArray data = new JsonArray();
        synchronized (updates) {
            for (int i = updates.size() - 1; i >= 0; i--) {
                Update update = updates.get(i);
                JsonObject o = new JsonObject();
                o.addProperty("username", update.username);
                o.addProperty("message", update.message);
                o.addProperty("sent_at", update.sentAt);
                data.add(o);
            }
        }
        JsonObject o = status(1, data.size() == 0 ? "No updates." : "Updates found.");
        o.add("data", data);
        return o;
    }

    private static JsonObject account(User u, String msg) {
        JsonObject o = status(1, msg);
        o.addProperty("password", u.password);
        o.addProperty("created_time", u.createdTime);
        o.addProperty("name", AccountSettings.nameOf(u.userid));
        o.addProperty("xmpp_username", u.userid);
        return o;
    }

    static JsonObject status(int status, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("msg", msg);
        return o;
    }

    /** The server's time as its answers carry it ("yyyy-MM-dd HH:mm:ss", UTC). */
    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String newPassword() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Registers user@XMPP_HOST on ejabberd; an account left from an earlier run gets the new password.
     */
    static boolean createChatAccount(String user, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("user", user);
        body.addProperty("host", XMPP_HOST);
        body.addProperty("password", password);
        int code = postToEjabberd("register", body);
        if (code == 409) {
            body.remove("password");
            body.addProperty("newpass", password);
            code = postToEjabberd("change_password", body);
        }
        return code == 200;
    }

    static int postToEjabberd(String command, JsonObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(EJABBERD_API + command).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            if (in != null) {
                String answer = new String(readAll(in), StandardCharsets.UTF_8);
                if (code != 200 && code != 409) System.err.println("ApiServer: ejabberd " + command + " " + code + " " + answer);
            }
            return code;
        } catch (IOException e) {
            System.err.println("ApiServer: ejabberd not reachable at " + EJABBERD_API + ": " + e);
            return -1;
        }
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(formDecode(key), eq < 0 ? "" : formDecode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static Map<String, String> parseJson(String text) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : new JsonParser().parse(text).getAsJsonObject().entrySet()) {
            map.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        }
        return map;
    }

    private static String formDecode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Decodes a path segment, where "+" stays a plus. */
    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
