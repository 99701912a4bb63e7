package com.app.rcn.views;

import android.preference.PreferenceManager;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;
import com.app.rcn.xmpp.SmackService;
import com.google.gson.JsonParser;
import com.synebex.stellarwallet.utils.AccountUtils;
import java.io.OutputStream;
import java.net.InetAddress;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RuntimeEnvironment;
import org.stellar.sdk.KeyPair;

/** Test steps shared by the screen tests: accounts on the API server, the keypad, unlocking to Home, the chat session, a wallet. */
final class Accounts {

    private static final int[] DIGITS = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour,
            R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine};

    private Accounts() {
    }

    /**
     * Registers the user on the API server as another device of theirs did (POST form, as the app
     * sends); returns the chat password the server gave.
     */
    static String registerOnServer(String user, String passcode) throws Exception {
        String answer = post("/ciravn/v2/users/register", "language=en&userid=" + user + "&primary_passcode=" + passcode);
        return new JsonParser().parse(answer).getAsJsonObject().get("password").getAsString();
    }

    /**
     * Another user's phone on the chat server: a plain XMPP session logged in as the user, which
     * keeps the chat messages it gets in the returned list.
     */
    static XMPPTCPConnection friendOnline(String user, String password, List<Message> received) throws Exception {
        XMPPTCPConnection friend = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(JidCreate.domainBareFrom("203.0.113.10"))
                .setHostAddress(InetAddress.getByName(RuntimeEnvironment.getApplication().getString(R.string.xmpp_url)))
                .setPort(80)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(user, password)
                .build());
        friend.addAsyncStanzaListener(stanza -> received.add((Message) stanza), MessageTypeFilter.CHAT);
        friend.connect().login();
        return friend;
    }

    static void setQuestionOnServer(String user, String question, String answer) throws Exception {
        post("/ciravn/v2/users/update_question_answer", "language=en&userid=" + user
                + "&question=" + URLEncoder.encode(question, "UTF-8") + "&answer=" + URLEncoder.encode(answer, "UTF-8"));
    }

    /** Whether the API server takes the passcode for the user (its validate answer). */
    static boolean validates(String user, String passcode) {
        try {
            post("/ciravn/v2/users/validate", "language=en&userid=" + user + "&primary_passcode=" + passcode);
            return true;
        } catch (AssertionError e) {
            return false;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user name no earlier run has used, for the chat server that outlives the runs. */
    static String unique(String prefix) {
        return prefix + Long.toString(System.currentTimeMillis(), 36);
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

    /**
     * A user registered on the API server, signed in on this device with the chat password the
     * server gave (its validate answer).
     */
    static void signIn(String user, String passcode) throws Exception {
        String password = registerOnServer(user, passcode);
        signedIn(user, passcode, true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ravn_password", password).commit();
    }

    /** Launches the app, unlocks it and returns Home. */
    static HomeActivity home(String passcode) throws Exception {
        PasscodeActivity lock = (PasscodeActivity) Screens.launch();
        type(lock, passcode);
        return (HomeActivity) Screens.follow(lock);
    }

    /** A new wallet on this device, made as creating or recovering one makes it; returns its keys. */
    static KeyPair walletCreated() {
        KeyPair keyPair = KeyPair.random();
        AccountUtils.Companion.saveWallet(RuntimeEnvironment.getApplication(), keyPair);
        return keyPair;
    }

    /** Logs in to the chat server as SmackService does; the session stays up until chatOffline. */
    static void chatOnline() throws Exception {
        chatOffline();
        SmackConnection.getInstance(RuntimeEnvironment.getApplication()).connect();
        if (!Utils.isChatServerConnected()) {
            throw new AssertionError("not logged in to the chat server");
        }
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
        try {
            chatOnline();
            return true;
        } catch (AssertionError e) {
            return false;
        } finally {
            chatOffline();
        }
    }

    /** Closes the chat session and forgets the connection, so the next test starts offline. */
    static void chatOffline() throws ReflectiveOperationException {
        if (SmackConnection.xmppTcpConnection != null) {
            SmackConnection.xmppTcpConnection.disconnect();
        }
        SmackConnection.xmppTcpConnection = null;
        SmackConnection.connecting = false;
        SmackConnection.connected = false;
        SmackService.sConnectionState = SmackConnection.ConnectionState.DISCONNECTED;
        Field instance = SmackConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs an ejabberd command (as "ejabberd/run.sh ctl" does) through its HTTP API on this machine. */
    static String ejabberd(String command, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:5280/api/" + command).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) {
            throw new AssertionError(command + " answered " + c.getResponseCode());
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String post(String path, String form) throws Exception {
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
        return answer;
    }
}
