package com.app.rcn.views;

import android.preference.PreferenceManager;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;
import com.app.rcn.xmpp.SmackService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RuntimeEnvironment;

/**
 * Test steps shared by the test classes: accounts on the API server, the keypad, the chat login and
 * session, Home, and the other devices of other users.
 */
final class Accounts {

    private static final int[] DIGITS = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour,
            R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine};

    private Accounts() {
    }

    /** Registers the user on the API server as another device of theirs did (POST form, as the app sends). */
    static void registerOnServer(String user, String passcode) throws Exception {
        post("/ciravn/v2/users/register", "language=en&userid=" + user + "&primary_passcode=" + passcode);
    }

    static void setQuestionOnServer(String user, String question, String answer) throws Exception {
        post("/ciravn/v2/users/update_question_answer", "language=en&userid=" + user
                + "&question=" + URLEncoder.encode(question, "UTF-8") + "&answer=" + URLEncoder.encode(answer, "UTF-8"));
    }

    /** What registration leaves on the device (APIHandler's register and validate answers). */
    static void signedIn(String user, String passcode, boolean tutorialShown) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ravn_jid", user)
                .putString("ravn_password", "secret")
                .putString("ravn_jid_alias", user)
                .putString("user_passcode", passcode)
                .putBoolean("pref_tutorial_shown", tutorialShown)
                .commit();
    }

    /** Taps the digits on the passcode screen's keypad. */
    static void type(PasscodeActivity screen, String digits) {
        for (char digit : digits.toCharArray()) {
            screen.findViewById(DIGITS[digit - '0']).performClick();
        }
    }

    /**
     * Runs SmackConnection's connect and login with the saved ravn_jid / ravn_password against the
     * chat server, and tells whether the session got authenticated. The connection is closed after.
     */
    static boolean chatLogin() throws Exception {
        // The singleton keeps the context it was made with; one left by an earlier test reads that test's settings.
        Field instance = SmackConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        try {
            SmackConnection.getInstance(RuntimeEnvironment.getApplication()).connect();
            return Utils.isChatServerConnected();
        } finally {
            if (SmackConnection.xmppTcpConnection != null) {
                SmackConnection.xmppTcpConnection.disconnect();
            }
            SmackConnection.xmppTcpConnection = null;
            SmackConnection.connecting = false;
            SmackConnection.connected = false;
            SmackService.sConnectionState = SmackConnection.ConnectionState.DISCONNECTED;
            instance.set(null, null);
        }
    }

    /**
     * A user registered on the API server, signed in on this device with the chat password the
     * server gave (its validate answer).
     */
    static void signIn(String user, String passcode) throws Exception {
        registerOnServer(user, passcode);
        signedIn(user, passcode, true);
        JsonObject answer = post("/ciravn/v2/users/validate", "language=en&userid=" + user + "&primary_passcode=" + passcode);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ravn_password", answer.get("password").getAsString()).commit();
    }

    /** Logs in to the chat server as SmackService does; the session stays up until chatOffline. */
    static void chatOnline() throws Exception {
        singleton().set(null, null);
        SmackConnection.getInstance(RuntimeEnvironment.getApplication()).connect();
        if (!Utils.isChatServerConnected()) {
            throw new AssertionError("chat session not up");
        }
    }

    /** Ends the chat session and forgets the SmackConnection singleton (after each test). */
    static void chatOffline() throws Exception {
        if (SmackConnection.xmppTcpConnection != null) {
            SmackConnection.xmppTcpConnection.disconnect();
        }
        SmackConnection.xmppTcpConnection = null;
        SmackConnection.connecting = false;
        SmackConnection.connected = false;
        SmackService.sConnectionState = SmackConnection.ConnectionState.DISCONNECTED;
        singleton().set(null, null);
    }

    /** Launches the app, unlocks it and returns Home. */
    static HomeActivity home(String passcode) throws Exception {
        PasscodeActivity lock = (PasscodeActivity) Screens.launch();
        type(lock, passcode);
        return (HomeActivity) Screens.follow(lock);
    }

    /**
     * Another user's phone: the user is registered on the API server and online on the chat server
     * with the password it gave, under its own resource.
     */
    static XMPPTCPConnection device(String user) throws Exception {
        JsonObject account = post("/ciravn/v2/users/register", "language=en&userid=" + user + "&primary_passcode=111111");
        XMPPTCPConnection phone = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(JidCreate.domainBareFrom("203.0.113.10"))
                .setHostAddress(InetAddress.getByName(RuntimeEnvironment.getApplication().getString(R.string.xmpp_url)))
                .setPort(80)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(user, account.get("password").getAsString())
                .setResource("phone")
                .build());
        phone.connect().login();
        phone.sendStanza(new Presence(Presence.Type.available));
        return phone;
    }

    private static Field singleton() throws NoSuchFieldException {
        Field instance = SmackConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance;
    }

    static JsonObject post(String path, String form) throws Exception {
        String api = RuntimeEnvironment.getApplication().getString(R.string.api_url);
        HttpURLConnection c = (HttpURLConnection) new URL(api + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!answer.contains("\"status\":1")) {
            throw new AssertionError(path + " answered " + answer);
        }
        return new JsonParser().parse(answer).getAsJsonObject();
    }
}
