/*
 * Tests how SmackService keeps the chat session alive and brings it back. After the server kicks
 * the session, the service logs in again and receives a message sent meanwhile. A network change
 * brings it online, the network receiver waits before starting it and skips the start when another
 * app is on top, and removing the task or a timed alarm starts it again. Each controller the test
 * runs is kept in services, so stopServices can destroy it and wait for its worker.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import com.app.rcn.Screens;
import com.app.rcn.database.DBMessage;
import com.app.rcn.receiver.NetworkChangeReceiver;
import com.app.rcn.utils.AlarmReceiver;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;
import com.app.rcn.xmpp.SmackService;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import server.ApiServer;

/** The chat session kept alive by SmackService and brought back on a network change. */
@RunWith(RobolectricTestRunner.class)
public class ChatSessionTest {

    private static final String PASSCODE = "123456";
    /**
     * The chat domain used in the addresses given to the admin commands.
     */
    private static final String HOST = "203.0.113.10";

    /**
     * Filled by runSmackService and emptied by nothing: it lives only as long as the test's
     * instance.
     */
    private final List<ServiceController<SmackService>> services = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        ApiServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    /** Stops each service the test ran and waits for its worker, which would otherwise log in again later. */
    @After
    public void stopServices() throws Exception {
        // mThread is read before destroy, while the service still holds it. The join waits up to
        // 10 s for each worker.
        Field worker = SmackService.class.getDeclaredField("mThread");
        worker.setAccessible(true);
        for (ServiceController<SmackService> service : services) {
            Thread thread = (Thread) worker.get(service.get());
            service.destroy();
            if (thread != null) {
                thread.join(10000);
            }
        }
        Accounts.chatOffline();
    }

    /** Runs the SmackService start that the app asked for. */
    private SmackService runSmackService() {
        // runService returns null when the app did not ask for SmackService, which turns into a
        // failed assertion.
        ServiceController<SmackService> service = Screens.runService(SmackService.class);
        assertNotNull("the app did not start SmackService", service);
        services.add(service);
        return service.get();
    }

    private static List<DBMessage> messagesFrom(String user) {
        // Messages whose NUMBER column is the user, which is the chat with that user.
        return DBMessage.find(DBMessage.class, "NUMBER = ?", user);
    }

    @Test
    public void sessionDroppedByTheServerComesBackWithTheMessageSentMeanwhile() throws Exception {
        String user = Accounts.unique("keep");
        String friend = Accounts.unique("pal");
        Accounts.signIn(user, PASSCODE);
        Accounts.home(PASSCODE);
        runSmackService();
        Screens.waitFor(20000, Utils::isChatServerConnected);
        assertTrue(Utils.isChatServerConnected());
        // The login is over (its listeners' queries, on the connection's lock, each wait out their
        // timeout once the stream is gone) before the server drops the session.
        synchronized (SmackConnection.xmppTcpConnection) {
        }
        // The stream id before the kick, compared with the one after it to prove a new session.
        String session = SmackConnection.xmppTcpConnection.getStreamId();

        // The admin command drops the session with resource "ravn". The next command then sends a
        // chat message from friend while the user is disconnected.
        Accounts.ejabberd("kick_session", "{\"user\":\"" + user + "\",\"host\":\"" + HOST
                + "\",\"resource\":\"ravn\",\"reason\":\"test\"}");
        Accounts.ejabberd("send_message", "{\"type\":\"chat\",\"from\":\"" + friend + "@" + HOST + "\",\"to\":\""
                + user + "@" + HOST + "\",\"subject\":\"\",\"body\":\"are you back?\"}");

        // The message shows up locally only after the service has logged in again, within up to 30
        // s.
        Screens.waitFor(30000, () -> !messagesFrom(friend).isEmpty());
        assertEquals("are you back?", messagesFrom(friend).get(0).getMsg());
        assertTrue(Utils.isChatServerConnected());
        assertNotEquals(session, SmackConnection.xmppTcpConnection.getStreamId());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowConnectivityManager network() {
        return shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void networkComingBackBringsTheChatBackOnline() throws Exception {
        String user = Accounts.unique("net");
        Accounts.signIn(user, PASSCODE);
        HomeActivity home = Accounts.home(PASSCODE);
        // Clears the services started during sign-in, so runSmackService later finds only the one
        // the network change asked for.
        shadowOf(app()).clearStartedServices();

        // A null active network means offline. The connectivity broadcast then makes the app
        // broadcast its online/offline status.
        network().setActiveNetworkInfo(null);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(broadcasts().contains(SmackService.SEND_STATUS_ONLINE_OFFLINE));

        // A connected Wi-Fi network. Idling 6 s passes the receiver's delay before the service
        // start.
        network().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        runSmackService();
        Screens.waitFor(20000, Utils::isChatServerConnected);
        assertTrue(Utils.isChatServerConnected());
    }

    @Test
    public void restartsWaitTheirDelayAndOnlyForAShownApp() throws Exception {
        Accounts.signedIn("nobody", PASSCODE, true);
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        new NetworkChangeReceiver().onReceive(app(), connected);
        // At 5900 ms nothing has started yet. 100 ms later, at 6000 ms, SmackService has started.
        ShadowLooper.idleMainLooper(5900, TimeUnit.MILLISECONDS);
        assertNull("started before the delay", shadowOf(app()).peekNextStartedService());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(SmackService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        // With a launcher as the top task the app counts as in the background, so the same
        // broadcast starts nothing.
        other.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(other));
        new NetworkChangeReceiver().onReceive(app(), connected);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull("started while in the background", shadowOf(app()).peekNextStartedService());

        // Swiping the app away schedules the service to come back 5 s later.
        ServiceController<SmackService> service = Robolectric.buildService(SmackService.class).create();
        // The time is taken before onTaskRemoved, because the alarm must trigger exactly 5000 ms
        // after it.
        long now = SystemClock.elapsedRealtime();
        service.get().onTaskRemoved(new Intent());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        assertEquals(now + 5000, alarm.getTriggerAtMs());
        assertEquals(SmackService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        service.destroy();

        // The alarm that the lock screen sets for every two hours starts it as well.
        new AlarmReceiver().onReceive(app(), new Intent());
        assertEquals(SmackService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
