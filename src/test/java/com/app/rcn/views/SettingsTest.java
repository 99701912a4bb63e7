package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.views.fragments.AccountSettingsFragment;
import com.app.rcn.views.fragments.StealthSettingFragment;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.ApiServer;
import server.Settings;

/** Jobs 74 to 84: the settings screens that Home's side menu opens, and what each setting changes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String PASSCODE = "123456";

    private final List<XMPPTCPConnection> friends = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        ApiServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    @After
    public void offline() throws Exception {
        Accounts.chatOffline();
        for (XMPPTCPConnection friend : friends) {
            friend.disconnect();
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** A user name no other run or test has used. */
    private static String unique(String name) {
        return name + Long.toString(System.nanoTime(), 36);
    }

    /** Unlocks the app, opens Home's side menu and taps Settings. */
    private static AccountSettingsActivity settings() throws Exception {
        HomeActivity home = Accounts.home(PASSCODE);
        Screens.click(home.findViewById(R.id.imageView_menu));
        Screens.frames(home);
        ListView menu = home.findViewById(R.id.listView_slider_menu);
        Screens.click(menu.getChildAt(HomeActivity.MENU_SETTINGS).findViewById(R.id.rl_row));
        return (AccountSettingsActivity) Screens.start(shadowOf(home).getNextStartedActivity());
    }

    private static View accountTab(AccountSettingsActivity settings) {
        return page(settings, AccountSettingsFragment.class);
    }

    private static View stealthTab(AccountSettingsActivity settings) {
        return page(settings, StealthSettingFragment.class);
    }

    private static View page(AccountSettingsActivity settings, Class<?> type) {
        for (android.support.v4.app.Fragment fragment : settings.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in the settings");
    }

    /** The screens the activity has opened since last asked. */
    private static List<String> opened(Activity activity) {
        List<String> names = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            names.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
        }
        return names;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    /** A friend of the signed-in user, online on the chat server, known to the app as a contact. */
    private XMPPTCPConnection friend(String name, List<Message> received) throws Exception {
        String password = Accounts.registerOnServer(name, "654321");
        new DBRavnUser(name, name, 0, Constants.UserStatus.Available).save();
        XMPPTCPConnection friend = Accounts.friendOnline(name, password, received);
        friends.add(friend);
        return friend;
    }

    private static Message waitForMessage(List<Message> received, String idPrefix) throws InterruptedException {
        Screens.waitFor(() -> received.stream().anyMatch(m -> m.getStanzaId().startsWith(idPrefix)));
        return received.stream().filter(m -> m.getStanzaId().startsWith(idPrefix)).findFirst().orElse(null);
    }

    @Test
    public void changeTheUsername() throws Exception {
        String user = unique("uma");
        String taken = unique("tom");
        Accounts.signIn(user, PASSCODE);
        Accounts.registerOnServer(taken, "111111");
        List<Message> received = new CopyOnWriteArrayList<>();
        friend(unique("fay"), received);
        Accounts.chatOnline();
        AccountSettingsActivity settings = settings();

        Screens.click(accountTab(settings).findViewById(R.id.tvChangeUsername));
        Dialog dialog = dialog();
        Screens.click(dialog.findViewById(R.id.tvOK));
        assertTrue(dialog.findViewById(R.id.etChangeUsername).isShown());
        // An empty name is not sent: the dialog stays open.
        Screens.click(dialog.findViewById(R.id.tvOK));
        assertTrue(dialog.isShowing());

        type(dialog, R.id.etChangeUsername, taken);
        Screens.click(dialog.findViewById(R.id.tvOK));
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Username is already taken.", ShadowToast.getTextOfLatestToast());
        assertEquals(user, prefs().getString("ravn_jid_alias", null));

        Screens.click(accountTab(settings).findViewById(R.id.tvChangeUsername));
        dialog = dialog();
        Screens.click(dialog.findViewById(R.id.tvOK));
        type(dialog, R.id.etChangeUsername, "Uma Thurman");
        Screens.click(dialog.findViewById(R.id.tvOK));
        Screens.waitFor(() -> "Username changed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Uma Thurman", prefs().getString("ravn_jid_alias", null));
        assertEquals("Uma Thurman", Settings.nameOf(user));
        Message update = waitForMessage(received, "NU");
        assertEquals("Uma Thurman", new JSONObject(update.getBody()).getString("name"));
        assertEquals(user, new JSONObject(update.getBody()).getString("phoneNumber"));
    }

    @Test
    public void changeThePasscode() throws Exception {
        String user = unique("pia");
        Accounts.signIn(user, PASSCODE);
        AccountSettingsActivity settings = settings();

        Screens.click(stealthTab(settings).findViewById(R.id.tvChangePasscodeForApp));
        Dialog dialog = dialog();
        type(dialog, R.id.tvPasscode, "24680");
        Screens.click(dialog.findViewById(R.id.tvOK));
        assertEquals(settings.getString(R.string.passcode_validation_6_digit),
                ((EditText) dialog.findViewById(R.id.tvPasscode)).getError().toString());
        assertTrue(dialog.isShowing());
        type(dialog, R.id.tvPasscode, "2468024");
        Screens.click(dialog.findViewById(R.id.tvOK));
        assertTrue(dialog.isShowing());
        assertEquals(PASSCODE, prefs().getString("user_passcode", null));

        type(dialog, R.id.tvPasscode, "246802");
        Screens.click(dialog.findViewById(R.id.tvOK));
        assertFalse(dialog.isShowing());
        assertEquals("246802", prefs().getString("user_passcode", null));
        Screens.waitFor(() -> Accounts.validates(user, "246802"));
        assertTrue(Accounts.validates(user, "246802"));

        // The next unlock takes the new passcode only.
        PasscodeActivity lock = (PasscodeActivity) Screens.launch();
        Accounts.type(lock, PASSCODE);
        assertFalse(opened(lock).contains(HomeActivity.class.getName()));
        Accounts.type(lock, "246802");
        assertTrue(opened(lock).contains(HomeActivity.class.getName()));
    }
}
