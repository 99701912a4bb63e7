/*
 * Checks incoming calls driven by pushes. A JSON payload built by call is pushed, the app starts
 * VideoCallActivity from the application, and a Disconnect push either finishes that screen or
 * clears the stored call state. The second test leaves the ringing screen and checks that two
 * paths start the call screen again for the same caller: tapping the caller's contact, and
 * following a message notification through the passcode. A local API server is shared by the
 * class, and the caller peer, when set, is closed after each test.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.icelink3.VideoCallActivity;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Prefs;
import com.app.rcn.views.fragments.ContactFragment;
import java.util.List;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.ApiServer;

/** An incoming call, from its push to the stand-in call screen and back to it after the passcode. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * Used for sign-in and for every unlock, including the passcode typed on the lock screen.
     */
    private static final String PASSCODE = "123456";

    /**
     * Only the second test sets this, so it stays null in the first one.
     */
    private Peer caller;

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
        if (caller != null) {
            caller.close();
        }
    }

    /**
     * Puts the status and the caller into the push body, with the caller in both fromUserName and
     * userId. For example, call("Create", "bob") gives callStatus Create, both ids bob, the name
     * Bob and callType 2.
     */
    private static String call(String status, String from) {
        return "{\"sessionId\":\"s1\",\"callStatus\":\"" + status + "\",\"fromUserName\":\"" + from
                + "\",\"userId\":\"" + from + "\",\"name\":\"Bob\",\"callType\":2,\"isGroup\":false}";
    }

    /** The call screen the push opened. */
    private static VideoCallActivity ringing(String from) throws Exception {
        Accounts.push(call("Create", from));
        // The call screen is started from the application context, so its intent is read from the
        // application's shadow.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoCallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(20, intent.getIntExtra("callAction", 0));
        assertTrue(intent.getBooleanExtra("is_from_push", false));
        return (VideoCallActivity) Screens.start(intent);
    }

    @Test
    public void anIncomingCallShowsWhoCallsAndEndsWhenTheCallerHangsUp() throws Exception {
        Accounts.signIn(Accounts.unique("callee"), PASSCODE);
        Accounts.home(PASSCODE);

        VideoCallActivity call = ringing("bob");
        // The screen shows only the name from the push and a line built from its callType.
        assertEquals(List.of("Bob", "Incoming call, type 2"), Screens.texts(call.getWindow().getDecorView()));
        // While ringing, the caller's id is kept in preferences under calling_user.
        assertEquals("bob", Prefs.getPreferenceValue(call, "calling_user"));

        Accounts.push(call("Disconnect", "bob"));
        // The Disconnect push finishes the screen after a delay, so the test waits for it.
        // Afterwards, the stored call data is empty and call_initiated is false.
        Screens.waitFor(call::isFinishing);
        assertTrue(call.isFinishing());
        assertEquals("", Prefs.getPreferenceValue(call, "call_data"));
        assertFalse(Prefs.getPreferenceValueBoolean(call, "call_initiated"));
    }

    @Test
    public void theCallComesBackFromTheCallersContactAndAfterThePasscode() throws Exception {
        String me = Accounts.unique("callee");
        Accounts.signIn(me, PASSCODE);
        caller = Peer.friendOf(me, Accounts.unique("caller"));
        Accounts.chatOnline();
        HomeActivity home = Accounts.home(PASSCODE);

        // The screen is left while the call goes on; tapping the caller among the contacts brings it back.
        Screens.back(ringing(caller.user));
        ContactFragment contacts = Accounts.contactsTab(home);
        // The contact list fills after going online, so the test waits for the caller's user to
        // appear before clicking its row.
        Screens.waitFor(() -> Accounts.names(contacts).contains(caller.user));
        Screens.click(Accounts.row(contacts, caller.user).findViewById(R.id.rootView));
        assertResumed(shadowOf(home).getNextStartedActivity());

        // Away from the app, with no chat screen left showing by an earlier test, a message from the caller: its notification leads through the passcode to the call.
        Screens.background(home);
        AppController.setIsChatVisible(false);
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        caller.send(me, "pick up", true);
        // Waits for the notification posted under id 11111. Its saved content intent is then
        // started and followed to the passcode screen, where the passcode is typed.
        Screens.waitFor(10000, () -> shadowOf(notifications).getNotification(11111) != null);
        Notification notification = shadowOf(notifications).getNotification(11111);
        PasscodeActivity lock = (PasscodeActivity) Screens.follow(Screens.start(shadowOf(notification.contentIntent).getSavedIntent()));
        Accounts.type(lock, PASSCODE);
        assertResumed(shadowOf(lock).getNextStartedActivity());

        // The caller hangs up while no call screen is open: the ended call is not brought back.
        Accounts.push(call("Disconnect", caller.user));
        // With no call screen open, the push leaves call_initiated false, so nothing brings the
        // ended call back.
        assertFalse(Prefs.getPreferenceValueBoolean(lock, "call_initiated"));
    }

    /**
     * The intent must target the call screen for this caller, and callType is read as a long extra
     * that must match the 2 in the push.
     */
    private void assertResumed(Intent call) {
        assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(caller.user, call.getStringExtra("fromUserName"));
        assertEquals(2, call.getLongExtra("callType", 0));
    }
}
