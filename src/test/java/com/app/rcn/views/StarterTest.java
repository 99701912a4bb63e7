/*
 * Launch tests against a local ApiServer. With no saved account the app ends on
 * RegistrationActivityV2, which has started StartActivity for a result on top of it. With the
 * credentials and passcode that registration writes to the default preferences, the app goes to
 * PasscodeActivity. The server is started once before the class and stopped after it.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import com.app.rcn.Screens;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class StarterTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ApiServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    @Test
    public void freshInstallReachesRegistrationWithTheIntroOnTop() throws Exception {
        Activity shown = Screens.launch();
        assertTrue(shown instanceof RegistrationActivityV2);
        // getNextStartedActivityForResult shows the intro was started for a result from the
        // registration screen, not as a plain activity.
        assertEquals(StartActivity.class.getName(),
                shadowOf(shown).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void registeredUserReachesThePasscodeScreen() throws Exception {
        // What registration writes (APIHandler's register and validate answers).
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ravn_jid", "alice")
                .putString("ravn_password", "secret")
                .putString("ravn_jid_alias", "alice")
                .putString("user_passcode", "1234")
                .apply();
        // With these four keys present the launch goes past registration straight to the passcode
        // check.
        assertTrue(Screens.launch() instanceof PasscodeActivity);
    }
}
