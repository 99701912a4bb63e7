package com.app.rcn.views;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.gcm.SAGcmListenerService;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.fragments.ChatFragment;
import com.app.rcn.views.fragments.ContactFragment;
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
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.stellar.sdk.KeyPair;

/**
 * Test steps shared by the tests from the app's start: accounts on the API server, the keypad, the
 * chat session, Home and its recent conversations, a wallet, friends.
 */
public final class Accounts {

    private static final int[] DIGITS = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour,
            R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine};

    private Accounts() {
    }

    /** Registers the user on the API server as another device of theirs did (POST form, as the app sends). */
    public static void registerOnServer(String user, String passcode) throws Exception {
        post("/ciravn/v2/users/register", "language=en&userid=" + user + "&primary_passcode=" + passcode);
    }

    /** The chat server password of a registered user, as the validate answer gives it. */
    public static String chatPassword(String user, String passcode) throws Exception {
        String answer = post("/ciravn/v2/users/validate", "language=en&userid=" + user + "&primary_passcode=" + passcode);
        return new JsonParser().parse(answer).getAsJsonObject().get("password").getAsString();
    }

    /**
     * A user registered on the API server, signed in on this device with the chat password the
     * server gave (its validate answer).
     */
    public static void signIn(String user, String passcode) throws Exception {
        registerOnServer(user, passcode);
        signedIn(user, passcode, true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ravn_password", chatPassword(user, passcode)).commit();
    }

    static void setQuestionOnServer(String user, String question, String answer) throws Exception {
        post("/ciravn/v2/users/update_question_answer", "language=en&userid=" + user
                + "&question=" + URLEncoder.encode(question, "UTF-8") + "&answer=" + URLEncoder.encode(answer, "UTF-8"));
    }

    /** A user name no earlier run has used, for the chat server that outlives the runs. */
    static String unique(String prefix) {
        return prefix + Long.toString(System.currentTimeMillis(), 36);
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

    /** What registration leaves on the device (APIHandler's register and validate answers). */
    public static void signedIn(String user, String passcode, boolean tutorialShown) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ravn_jid", user)
                .putString("ravn_password", "secret")
                .putString("ravn_jid_alias", user)
                .putString("user_passcode", passcode)
                .putBoolean("pref_tutorial_shown", tutorialShown)
                .commit();
    }

    /** Launches the app, unlocks it and returns Home. */
    public static HomeActivity home(String passcode) throws Exception {
        PasscodeActivity lock = (PasscodeActivity) Screens.launch();
        type(lock, passcode);
        return (HomeActivity) Screens.follow(lock);
    }

    /** Logs in to the chat server as SmackService does; the session stays up until chatOffline. */
    public static void chatOnline() throws Exception {
        singleton().set(null, null);
        SmackConnection.getInstance(RuntimeEnvironment.getApplication()).connect();
        if (!Utils.isChatServerConnected()) {
            throw new AssertionError("not logged in to the chat server");
        }
    }

    /** Closes the chat session and forgets the SmackConnection singleton, which keeps a test's context. */
    public static void chatOffline() throws Exception {
        if (SmackConnection.xmppTcpConnection != null) {
            SmackConnection.xmppTcpConnection.disconnect();
        }
        SmackConnection.xmppTcpConnection = null;
        SmackConnection.connecting = false;
        SmackConnection.connected = false;
        SmackService.sConnectionState = SmackConnection.ConnectionState.DISCONNECTED;
        singleton().set(null, null);
    }

    private static Field singleton() throws NoSuchFieldException {
        Field instance = SmackConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance;
    }

    /** A new wallet on this device, made as creating or recovering one makes it; returns its keys. */
    public static KeyPair walletCreated() {
        KeyPair keyPair = KeyPair.random();
        AccountUtils.Companion.saveWallet(RuntimeEnvironment.getApplication(), keyPair);
        return keyPair;
    }

    /** Taps the digits on the passcode screen's keypad. */
    public static void type(PasscodeActivity screen, String digits) {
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

    public static ChatFragment recents(HomeActivity home) {
        Fragment screen = home.getSupportFragmentManager().findFragmentByTag("home_menu_fragment");
        for (Fragment fragment : screen.getChildFragmentManager().getFragments()) {
            if (fragment instanceof ChatFragment) {
                return (ChatFragment) fragment;
            }
        }
        throw new AssertionError("no recents on Home");
    }

    /** The recents list, laid out at a phone's size: in the window it gets little height under the wallet. */
    public static RecyclerView list(HomeActivity home) {
        return laidOut(recents(home).getView().findViewById(R.id.recyclerViewChatList));
    }

    /** The list, measured and laid out at a phone's size, so that its rows are bound. */
    public static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The names on the recents rows, top first. */
    public static List<String> names(HomeActivity home) {
        RecyclerView list = list(home);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getItemCount(); i++) {
            TextView name = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvFriendName);
            names.add(name.getText().toString());
        }
        return names;
    }

    /** The recents row showing the name. */
    public static View row(HomeActivity home, String name) {
        int position = names(home).indexOf(name);
        assertTrue(name + " is not on Home", position >= 0);
        return list(home).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the conversation on Home and returns the chat screen it opens. */
    public static ChatActivity openChat(HomeActivity home, String name) throws Exception {
        Screens.click(row(home, name).findViewById(R.id.rootView));
        return (ChatActivity) Screens.start(org.robolectric.Shadows.shadowOf(home).getNextStartedActivity());
    }

    /** Opens Home's contacts tab from the side menu. */
    static ContactFragment contactsTab(HomeActivity home) throws Exception {
        Screens.click(home.findViewById(R.id.imageView_menu));
        Screens.frames(home);
        ListView menu = home.findViewById(R.id.listView_slider_menu);
        Screens.click(menu.getChildAt(HomeActivity.MENU_CONTACTS).findViewById(R.id.rl_row));
        return (ContactFragment) home.getSupportFragmentManager().findFragmentByTag("home_menu_fragment");
    }

    /** The contact list, laid out at a phone's size. */
    static RecyclerView list(ContactFragment contacts) {
        return laidOut(contacts.getView().findViewById(R.id.recyclerView_contactList));
    }

    /** The names on the contact rows, top first. */
    static List<String> names(ContactFragment contacts) {
        RecyclerView list = list(contacts);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.isShown() && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvFriendName)).getText().toString());
        }
        return names;
    }

    static View row(ContactFragment contacts, String name) {
        int position = names(contacts).indexOf(name);
        assertTrue(name + " is not listed", position >= 0);
        return list(contacts).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Posts the form to the API server as the app does and returns its answer, which must report success. */
    static String onServer(String path, String form) throws Exception {
        return post(path, form);
    }

    /** A friend request or approval that the user's app sends through the API server (ManageSubscription). */
    static void subscription(String user, String contact, String action) throws Exception {
        post("/ciravn/v2/users/ManageSubscription", "user_name=" + user + "&contact_name=" + contact + "&action=" + action);
    }

    /** Makes the two friends on the server, as their apps do when one adds the other and that one approves. */
    static void befriend(String user, String contact) throws Exception {
        subscription(user, contact, "subscribe");
        subscription(contact, user, "subscribe");
        subscription(contact, user, "subscribed");
        subscription(user, contact, "subscribed");
    }

    /** Registers the user on the API server and logs them in to the chat server from another device. */
    static XMPPTCPConnection otherDevice(String user, String passcode) throws Exception {
        registerOnServer(user, passcode);
        String answer = post("/ciravn/v2/users/validate", "language=en&userid=" + user + "&primary_passcode=" + passcode);
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("203.0.113.10")
                .setHostAddress(InetAddress.getByName(RuntimeEnvironment.getApplication().getString(R.string.xmpp_url)))
                .setPort(80)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(user, new JsonParser().parse(answer).getAsJsonObject().get("password").getAsString())
                .build());
        Roster.getInstanceFor(connection);
        connection.connect().login();
        return connection;
    }

    /** A push as Play services hands it to the app's listener service: the sender id and the payload. */
    static void push(String message) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClass(RuntimeEnvironment.getApplication(), SAGcmListenerService.class)
                .putExtra("from", RuntimeEnvironment.getApplication().getString(R.string.gcm_app_id))
                .putExtra("message", message);
        Robolectric.buildService(SAGcmListenerService.class, intent).create().startCommand(0, 1);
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
