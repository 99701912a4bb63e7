/*
 * Checks the start-up sync against a local ApiServer whose clock runs AHEAD of the device's. After
 * sign-in, the purchase records left in two preference files are sent to the server, and the
 * server-minus-device time delta is stored. The later chat connection stores a reload time derived
 * from the offline time. The server lives for the whole class, and after each test the chat goes
 * offline so the next one starts without a live session.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import server.ApiServer;

/** At start-up the app learns the server's clock and hands the server the purchases made. */
@RunWith(RobolectricTestRunner.class)
public class StartUpSyncTest {

    private static final String PASSCODE = "123456";
    /** The server's clock runs an hour ahead of the device's. */
    private static final long AHEAD = 3600000L;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 8089 is the same one the other test classes here use, each starting and stopping
        // its own server.
        ApiServer.start(8089);
        // Shifting the server clock by a known non-zero amount lets the test tell a stored delta
        // from the default 0 read below.
        ApiServer.setClockOffset(AHEAD);
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    @After
    public void chatOffline() throws Exception {
        Accounts.chatOffline();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    @Test
    public void startUpTakesTheServerClockAndSyncsThePurchases() throws Exception {
        // A fresh name keeps this test's server records for gifts and user type apart from other
        // runs.
        String user = Accounts.unique("buyer");
        Accounts.signIn(user, PASSCODE);
        // What the purchase side leaves for the sync: an upgrade to type 2 and three gifts.
        app().getSharedPreferences("upgrade_user", Context.MODE_PRIVATE).edit()
                .putInt("upgrade_user_type", 2).putString("user_name", user).commit();
        // The gift count 3 and upgrade type 2 written here are exactly the values asserted on the
        // server afterwards.
        app().getSharedPreferences("buy_gift", Context.MODE_PRIVATE).edit()
                .putInt("pref_buy_gift_new_value", 3).putString("pref_buy_gift_user", user).commit();

        // Reaching Home through the passcode runs the start-up work that the wait below watches
        // for.
        Accounts.home(PASSCODE);
        // The three effects arrive asynchronously, so the wait covers all of them at once; the
        // asserts after it check each one on its own.
        Screens.waitFor(() -> ApiServer.giftCount(user) == 3 && ApiServer.userType(user) == 2
                && prefs().getLong(SmackConnection.OFFLINE_TIME_DELTA, 0) != 0);
        assertEquals(2, ApiServer.userType(user));
        assertEquals(3, ApiServer.giftCount(user));
        assertEquals(app().getString(R.string.gift_value_updated), ShadowToast.getTextOfLatestToast());
        // The sync removes the gift owner key once the server has the gifts.
        assertFalse(app().getSharedPreferences("buy_gift", Context.MODE_PRIVATE).contains("pref_buy_gift_user"));
        long delta = prefs().getLong(SmackConnection.OFFLINE_TIME_DELTA, 0);
        // Request time can make the delta fall a little short of AHEAD: with AHEAD at 3600000 ms,
        // any value above 3595000 and up to 3600000 passes.
        assertTrue("delta " + delta, delta > AHEAD - 5000 && delta <= AHEAD);

        // The chat asks the server's archive for what came since that time, by the server's clock.
        long offline = prefs().getLong(SmackConnection.OFFLINE_TIME, 0);
        // OFFLINE_TIME is in server time, device now plus delta, so here it is about an hour
        // ahead, allowing ten seconds of slack.
        assertTrue(Math.abs(offline - (System.currentTimeMillis() + delta)) < 10000);
        SmackConnection.getInstance(app()).connect();
        assertTrue(Utils.isChatServerConnected());
        Screens.waitFor(() -> prefs().contains("com.app.rcn.reloadtime"));
        // The reload time is the offline time moved back 30000 ms, so the archive is asked for
        // messages from 30 s before it.
        assertEquals(offline - 30000, prefs().getLong("com.app.rcn.reloadtime", 0));
    }
}
