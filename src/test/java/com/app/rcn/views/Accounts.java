package com.app.rcn.views;

import android.preference.PreferenceManager;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;
import com.app.rcn.xmpp.SmackService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synebex.stellarwallet.utils.AccountUtils;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.robolectric.RuntimeEnvironment;
import org.stellar.sdk.KeyPair;

/** Test steps shared by the tests: accounts on the API server, the keypad, the chat login, Home, a wallet. */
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
        registerOnServer(user, passcode);
        signedIn(user, passcode, true);
        JsonObject answer = new JsonParser().parse(post("/ciravn/v2/users/validate",
                "language=en&userid=" + user + "&primary_passcode=" + passcode)).getAsJsonObject();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ravn_password", answer.get("password").getAsString()).commit();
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
