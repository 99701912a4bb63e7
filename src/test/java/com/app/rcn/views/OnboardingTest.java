/*
 * Covers first use of the app through its real screens against the API server: live checks of a
 * chosen username, registration with a new passcode, sign-in of an existing account, the first-run
 * tutorial and its decoy choice, and a mismatched passcode when registering. Each test starts a
 * screen, fills and taps views, and follows the activities it starts through the Robolectric
 * shadow. Results are read from the default shared preferences and from whether a chat login
 * succeeds. The server is started once for the class and stopped after it.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import com.app.rcn.R;
import com.app.rcn.Screens;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import server.ApiServer;

/** Choosing a username, registering, signing in, the first-run tutorial. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ApiServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    /**
     * The default preferences are where the screens store the user name, passcode, chat password
     * and tutorial flags that the tests read back.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String next(Activity activity) {
        // Peeks without removing, so getNextStartedActivity can still return the same intent
        // afterwards. It returns null when nothing was started or the intent names no component.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void pickAUsernameAndSeeThatItIsFree() throws Exception {
        RegistrationActivityV2 screen = (RegistrationActivityV2) Screens.launch();
        EditText name = screen.findViewById(R.id.PhoneNumber);
        name.setText("freename");
        // The availability icon appears only after the name has been checked, so the test waits
        // for the end drawable before reading it.
        Screens.waitFor(() -> name.getCompoundDrawables()[2] != null);
        // A green check, as opposed to the red cancel shown for a taken name in usernameRules.
        assertEquals(R.drawable.ic_action_check_green, shadowOf(name.getCompoundDrawables()[2]).getCreatedFromResId());
        PopupWindow tooltip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        assertEquals(Arrays.asList(screen.getString(R.string.registration_tooltip)), Screens.texts(tooltip.getContentView()));

        Screens.click(screen.findViewById(R.id.btnTermsAndPolicies));
        // The terms screen shows one WebView as the first child of its content view, and it must
        // load the URL from the tnpurl resource.
        Activity terms = Screens.start(shadowOf(screen).getNextStartedActivity());
        WebView page = (WebView) ((ViewGroup) terms.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(R.string.tnpurl), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void registerANewAccountAndSetThePasscode() throws Exception {
        RegistrationActivityV2 screen = (RegistrationActivityV2) Screens.launch();
        ((EditText) screen.findViewById(R.id.PhoneNumber)).setText("carol");
        Screens.click(screen.findViewById(R.id.nextButton));
        // Registering finishes this screen and starts the new passcode screen, which is then
        // started by hand from the recorded intent.
        Screens.waitFor(screen::isFinishing);
        NewPasscodeActivity passcode = (NewPasscodeActivity) Screens.start(shadowOf(screen).getNextStartedActivity());
        ((EditText) passcode.findViewById(R.id.etPassword)).setText("246810");
        ((EditText) passcode.findViewById(R.id.etConfirmPassword)).setText("246810");
        Screens.click(passcode.findViewById(R.id.nextButton));
        Screens.waitFor(passcode::isFinishing);

        // After a new passcode the tutorial comes next, and both the user name and the passcode
        // are stored.
        assertEquals(AdvancedTutorialActivity.class.getName(), next(passcode));
        assertEquals("carol", prefs().getString("ravn_jid", null));
        assertEquals("246810", prefs().getString("user_passcode", null));
        // The stored user can also log in to the chat server.
        assertTrue(Accounts.chatLogin());
    }

    @Test
    public void signInAsAnExistingUser() throws Exception {
        // The account exists on the server before the app sees it, so next leads to sign-in rather
        // than registration.
        Accounts.registerOnServer("dave", "135790");
        RegistrationActivityV2 screen = (RegistrationActivityV2) Screens.launch();
        ((EditText) screen.findViewById(R.id.PhoneNumber)).setText("dave");
        // Offline, next keeps this screen and the passcode that the phone holds.
        prefs().edit().putString("user_passcode", "135790").commit();
        // The current network info is kept so it can be restored after the offline attempt.
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, next must neither leave the screen nor touch the stored
        // passcode.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Screens.click(screen.findViewById(R.id.nextButton));
        assertFalse(screen.isFinishing());
        assertEquals("135790", prefs().getString("user_passcode", null));
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // Back online, next finishes the screen and starts the passcode check for the existing
        // account.
        Screens.click(screen.findViewById(R.id.nextButton));
        Screens.waitFor(screen::isFinishing);
        PasscodeActivity passcode = (PasscodeActivity) Screens.start(shadowOf(screen).getNextStartedActivity());
        Accounts.type(passcode, "135790");

        assertEquals(AdvancedTutorialActivity.class.getName(), next(passcode));
        // The chat password is stored after the passcode is accepted, so the test waits for it
        // before checking the login.
        Screens.waitFor(() -> prefs().getString("ravn_password", null) != null);
        assertEquals("dave", prefs().getString("ravn_jid", null));
        assertTrue(Accounts.chatLogin());
    }

    @Test
    public void firstRunTutorialAndDecoyChoice() throws Exception {
        // The account is set up as signed in with the tutorial not yet shown, so unlocking leads
        // to the tutorial.
        Accounts.signedIn("erin", "112233", false);
        PasscodeActivity lock = (PasscodeActivity) Screens.launch();
        Accounts.type(lock, "112233");
        AdvancedTutorialActivity tutorial = (AdvancedTutorialActivity) Screens.start(shadowOf(lock).getNextStartedActivity());
        List<Fragment> pages = tutorial.getSlides();
        // Two slides: the first offers the decoy choice and the second has the done button.
        assertEquals(2, pages.size());
        assertEquals(Arrays.asList(tutorial.getString(R.string.intro_4_header), tutorial.getString(R.string.intro_4_front),
                tutorial.getString(R.string.chooseFakeScreen)), Screens.texts(pages.get(0).getView()));

        Screens.click(pages.get(0).getView().findViewById(R.id.actionButton));
        DecoyOptionActivity options = (DecoyOptionActivity) Screens.start(shadowOf(tutorial).getNextStartedActivity());
        GridView grid = options.findViewById(R.id.gridView);
        // Tapping grid item 1 chooses the decoy stored below as the alias ending in news.
        shadowOf(grid).performItemClick(1);
        DecoySelectedActivity selected = (DecoySelectedActivity) Screens.start(shadowOf(options).getNextStartedActivity());
        Screens.click(selected.findViewById(R.id.button_confirm_decoy));
        // next peeks until Home has been started; getNextStartedActivity then consumes the same
        // intent.
        Screens.waitFor(() -> next(selected) != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(selected).getNextStartedActivity().getComponent().getClassName());
        assertEquals("com.app.rcn.alias.news", prefs().getString("fakescreen_value", null));

        // Moving to the last page and idling the looper lets the pager settle, so the done button
        // tapped next belongs to that page.
        tutorial.getPager().setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        Screens.click(tutorial.findViewById(com.github.paolorotolo.appintro.R.id.done));
        assertTrue(prefs().getBoolean("pref_tutorial_shown", false));
        // The decoy screen was consumed earlier from the tutorial's started activities, so Home is
        // the next one left.
        assertEquals(HomeActivity.class.getName(), next(tutorial));
    }

    @Test
    public void usernameRules() throws Exception {
        Accounts.registerOnServer("zoe", "123456");
        RegistrationActivityV2 screen = (RegistrationActivityV2) Screens.launch();
        EditText name = screen.findViewById(R.id.PhoneNumber);

        // Upper-case input is lowered as it is typed, so "ZoE" becomes "zoe". That name is taken
        // on the server, and the red cancel icon shows it.
        name.setText("ZoE");
        assertEquals("zoe", name.getText().toString());
        Screens.waitFor(() -> name.getCompoundDrawables()[2] != null);
        assertEquals(R.drawable.ic_action_cancel_red, shadowOf(name.getCompoundDrawables()[2]).getCreatedFromResId());

        // A two-letter name is too short to be checked, so there is no icon. Next then shows the
        // length error and the screen stays open.
        name.setText("ab");
        assertNull(name.getCompoundDrawables()[2]);
        Screens.click(screen.findViewById(R.id.nextButton));
        assertEquals(screen.getString(R.string.username_length_required), name.getError().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aWrongPasscodeAtRegistrationsSecondEntryRegistersNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The passcode screen's own registration: the code is entered, then entered again on a second screen.
        Intent first = new Intent(app, PasscodeActivity.class).putExtra("phoneNumber", "ivy").putExtra("isNewUser", true);
        PasscodeActivity entry = (PasscodeActivity) Screens.start(first);
        Accounts.type(entry, "123456");
        PasscodeActivity again = (PasscodeActivity) Screens.start(shadowOf(entry).getNextStartedActivity());
        // A second code that differs from the first brings up the mismatch dialog.
        Accounts.type(again, "654321");

        ShadowAlertDialog mismatch = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.code_mismatch), mismatch.getTitle().toString());
        // After the mismatch, no screen is started and no user name is stored.
        assertNull(next(again));
        assertNull(prefs().getString("ravn_jid", null));
    }
}
