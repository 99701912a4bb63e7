/*
 * Drives push handling end to end under Robolectric, against a local API server started once for
 * the class on port 8089. Each test signs in or seeds contact and group-mute rows, feeds push
 * payloads through Accounts.push, and then inspects the notification posted under id 119. One test
 * checks that a boot broadcast starts the token services, and that the token stored in preferences
 * is the only one the server holds for the user. Chat is taken offline after every test, so a
 * connection opened by a push does not carry over into the next test.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBGroupMuteNotifications;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.gcm.QuickstartPreferences;
import com.app.rcn.gcm.SAGcmRegistrationService;
import com.app.rcn.gcm.SAInstanceIDListenerService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;
import com.app.rcn.views.Starter;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import server.ApiServer;

/** Push messages and the push token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String PASSCODE = "123456";

    @BeforeClass
    public static void startServer() throws Exception {
        ApiServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    @After
    public void chatOffline() throws Exception {
        // Runs after each test, failed ones included, so the next test does not inherit a chat
        // connection started here.
        Accounts.chatOffline();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Notification notification(int id) {
        // Robolectric's shadow NotificationManager returns the notification posted under the id,
        // or null if none was. The mute test relies on that null.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Another app is in front: the user has left this one. */
    private static void inBackground() {
        // Makes the launcher the only running task, so a check of the top activity sees another
        // app in front.
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(other));
    }

    @Test
    public void pushesShowTheDisguisedNotificationAndBringTheChatBack() throws Exception {
        String user = Accounts.unique("push");
        Accounts.signIn(user, PASSCODE);
        new DBRavnUser("bob", "bob", 1, false).save();
        Accounts.home(PASSCODE);
        // Without this the app counts as in front, and a chat push posts nothing, as the third
        // test shows.
        inBackground();

        // The global-message push is expected to take its title from this preference; commit
        // writes it at once, before the push arrives.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("notifications_title", "Weather").commit();
        Accounts.push("{\"type\":\"global_message\",\"from\":\"admin\"}");
        assertEquals("Weather", notification(119).extras.getString(Notification.EXTRA_TITLE));

        // A chat push replaces the notification under the same id 119, this time with the app's
        // own title resource, and tapping it starts Starter.
        Accounts.push("{\"from\":\"bob\"}");
        Notification chat = notification(119);
        assertEquals(app().getString(R.string.notification_title), chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Starter.class.getName(), shadowOf(chat.contentIntent).getSavedIntent().getComponent().getClassName());
        // The sender becomes the active user, and the push also reconnects chat; the wait allows
        // up to 20 seconds for that.
        assertEquals("bob", AppController.getInstance().getActiveUser());
        Screens.waitFor(20000, Utils::isChatServerConnected);
        assertTrue(Utils.isChatServerConnected());
    }

    @Test
    public void startingTheDeviceRegistersThePushToken() throws Exception {
        String user = Accounts.unique("token");
        Accounts.signIn(user, PASSCODE);
        // The broadcast reaches its receivers only when the main looper is idled.
        // Screens.runService must then find and run each service it started.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNotNull(Screens.runService(SAInstanceIDListenerService.class));
        assertNotNull(Screens.runService(SAGcmRegistrationService.class));

        // The token is sent off the main thread, so the test polls until the server has a token
        // for the user and the sent flag is set.
        Screens.waitFor(() -> !ApiServer.deviceTokens(user).isEmpty() && PreferenceManager.getDefaultSharedPreferences(app())
                .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
        String token = PreferenceManager.getDefaultSharedPreferences(app()).getString("ravn_gcm_token", null);
        assertNotNull(token);
        // The server holds exactly one token for this user, and it equals the one kept in
        // preferences.
        assertEquals(List.of(token), List.copyOf(ApiServer.deviceTokens(user).values()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
    }

    @Test
    public void chatPushesNotifyOnlyForUnmutedChatsWhileTheAppIsAway() throws Exception {
        // The tests expect no notification from the contact saved with true, the group saved with
        // 1, or an unknown sender, and one from the group saved with 0.
        new DBRavnUser("bob", "bob", 1, false).save();
        new DBRavnUser("mia", "mia", 1, true).save();
        new DBGroupMuteNotifications("hikers", 1).save();
        new DBGroupMuteNotifications("climbers", 0).save();

        Accounts.push("{\"from\":\"bob\"}");
        // No inBackground call has run yet, so the app counts as in front.
        assertNull("shown while the app is in front", notification(119));
        inBackground();
        Accounts.push("{\"from\":\"mia\"}");
        Accounts.push("{\"from\":\"hikers\"}");
        Accounts.push("{\"from\":\"stranger\"}");
        assertNull(notification(119));
        Accounts.push("{\"from\":\"climbers\"}");
        assertNotNull(notification(119));
        // The reconnect it starts (with no account here) makes the chat singleton on its own thread:
        // let it, so that the test's end forgets it.
        Field instance = SmackConnection.class.getDeclaredField("instance");
        // Polling the private static field by reflection holds the test until the reconnect thread
        // has created the singleton, so the After method sees it.
        instance.setAccessible(true);
        Screens.waitFor(() -> {
            try {
                return instance.get(null) != null;
            } catch (IllegalAccessException e) {
                // Wraps the checked exception so the lambda fits waitFor's condition, and any
                // access failure fails the test.
                throw new AssertionError(e);
            }
        });
    }
}
