/*
 * Robolectric tests for the lock screen: unlocking, the second passcode that shows secured
 * contacts, passcode recovery through a security question, setting that question, fingerprint
 * unlock, and the limits on wrong passcodes and wrong answers. A local ApiServer on port 8089
 * answers the account and question calls, and requests still pending after each test are
 * cancelled. The helpers read the preferences, the last started screen, and the queue of started
 * services, and enter wrong passcodes.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.AlarmReceiver;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.FingerPrintAuthListener;
import com.app.rcn.views.service.FakeService;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import server.ApiServer;

/** Unlocking, the second passcode, recovery, the security question, fingerprint. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ApiServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    /** The screens' calls still unanswered are dropped, so that no answer reaches a later test's screens. */
    @After
    public void dropUnansweredCalls() {
        // A filter that returns true for every request cancels every request still in the queue.
        AppController.getInstance().getRequestQueue().cancelAll(request -> true);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The screen the activity opened last, or null. */
    private static String next(Activity activity) {
        // peekNextStartedActivity leaves the intent queued, so a second call sees the same screen;
        // an intent without a component gives null.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    private static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so the loop drains the queue until
        // it returns null.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    /** Enters a wrong six-digit passcode the given number of times. */
    private static void wrongTries(PasscodeActivity lock, int times) {
        for (int i = 0; i < times; i++) {
            // "999999" differs from every passcode these tests set, so each try counts as wrong.
            Accounts.type(lock, "999999");
        }
    }

    @Test
    public void unlockWithThePasscodeReachesHome() throws Exception {
        Accounts.registerOnServer("frank", "123456");
        Accounts.signedIn("frank", "123456", true);
        // An upgrade record, which opening the lock screen is expected to clear.
        app().getSharedPreferences("upgrade_user", Context.MODE_PRIVATE).edit()
                .putInt("upgrade_user_type", 2).putString("user_name", "frank").commit();
        DBMessage oldStory = new DBMessage();
        oldStory.setIsStory(true);
        // A story dated four days back, which opening the lock screen is expected to delete.
        oldStory.setDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)));
        oldStory.save();

        PasscodeActivity lock = (PasscodeActivity) Screens.launch();
        assertTrue(startedServices().contains(FakeService.class.getName()));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // The repeating alarm fires every two hours, 7,200,000 ms.
        assertEquals(AlarmManager.INTERVAL_HOUR * 2, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertNull(DBMessage.findById(DBMessage.class, oldStory.getId()));
        // The record is cleared asynchronously, so the test waits for it.
        Screens.waitFor(() -> !app().getSharedPreferences("upgrade_user", Context.MODE_PRIVATE).contains("user_name"));
        assertFalse(app().getSharedPreferences("upgrade_user", Context.MODE_PRIVATE).contains("user_name"));

        Accounts.type(lock, "123456");
        assertEquals(HomeActivity.class.getName(), next(lock));
    }

    @Test
    public void secondPasscodeShowsTheSecuredContacts() throws Exception {
        Accounts.signedIn("gina", "123456", true);
        DBRavnUser hidden = new DBRavnUser("hidden", "Hidden");
        hidden.setContactSecured(true);
        hidden.save();
        new DBRavnUser("open", "Open").save();

        // The settings open the passcode screen to set the second passcode.
        PasscodeActivity set = (PasscodeActivity) Screens.start(
                new Intent(app(), PasscodeActivity.class).putExtra("secured_request", true));
        Accounts.type(set, "654321");
        assertEquals("654321", prefs().getString("prefs_second_passcode", null));

        PasscodeActivity lock = (PasscodeActivity) Screens.launch();
        // Clears earlier toasts, so the assertNull below checks only this unlock.
        ShadowToast.reset();
        Accounts.type(lock, "654321");
        assertEquals(HomeActivity.class.getName(), next(lock));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("prefs_user_secured_authenticated", false));
        // Called with the flag that the unlock just set, getAllFriends returns only the one
        // secured contact.
        List<DBRavnUser> shown = DBRavnUser.getAllFriends(prefs().getBoolean("prefs_user_secured_authenticated", false));
        assertEquals(1, shown.size());
        assertEquals("hidden", shown.get(0).getPhoneNumber());
    }

    @Test
    public void recoverAForgottenPasscodeWithTheSecurityQuestion() throws Exception {
        Accounts.registerOnServer("hank", "123456");
        Accounts.setQuestionOnServer("hank", "In which city were you born?", "Lyon");
        Accounts.signedIn("hank", "123456", true);
        PasscodeActivity lock = (PasscodeActivity) Screens.launch();
        // Eight wrong tries open recovery; getNextStartedActivity takes that intent off the queue.
        wrongTries(lock, 8);
        RecoverPasswordActivity recover = (RecoverPasswordActivity) Screens.start(shadowOf(lock).getNextStartedActivity());
        // The button shows once the question has come back from the server.
        Screens.waitFor(() -> recover.findViewById(R.id.btn_submit).isShown());
        assertEquals("In which city were you born?", ((TextView) recover.findViewById(R.id.tv_question)).getText().toString());

        ((EditText) recover.findViewById(R.id.ed_answer)).setText("Lyon");
        Screens.click(recover.findViewById(R.id.btn_submit));
        // A right answer shows the passcode in a dialog.
        assertEquals(recover.getString(R.string.your_passcode_is) + "123456",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void setTheSecurityQuestionAndAnswer() throws Exception {
        Accounts.registerOnServer("iris", "123456");
        Accounts.signedIn("iris", "123456", true);
        // The settings' "recover passcode" entry opens this screen; the questions come from the server.
        QuestionActivity shown = (QuestionActivity) Screens.start(new Intent(app(), QuestionActivity.class));
        Spinner choices = shown.findViewById(R.id.sp_questions);
        Screens.waitFor(() -> choices.getCount() > 0);
        // Picks the second question from the list the server sent.
        choices.setSelection(1);
        ((EditText) shown.findViewById(R.id.ed_answer)).setText("Lyon");
        Screens.click(shown.findViewById(R.id.btn_submit));
        // The screen closes once the server has stored the answer.
        Screens.waitFor(shown::isFinishing);

        RecoverPasswordActivity recover = (RecoverPasswordActivity) Screens.start(new Intent(app(), RecoverPasswordActivity.class));
        Screens.waitFor(() -> recover.findViewById(R.id.btn_submit).isShown());
        // Recovery then shows the question that was chosen.
        assertEquals(choices.getItemAtPosition(1), ((TextView) recover.findViewById(R.id.tv_question)).getText().toString());
    }

    @Test
    public void fingerprintUnlock() throws Exception {
        Accounts.signedIn("jill", "123456", true);
        // A granted permission, a secure keyguard and hardware with one enrolled fingerprint are
        // all set up before the check.
        shadowOf(app()).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        shadowOf(app().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        // An array, so the anonymous listener can set the flag.
        boolean[] unlocked = {false};
        // The provider is removed in finally by the name "AndroidKeyStore", so later tests do not
        // see it even if the check throws.
        Security.addProvider(new DeviceKeyStore());
        try {
            FingerPrintCheck check = Robolectric.buildActivity(FingerPrintCheck.class).setup().get();
            // checkFingerPrint returns true when it has started listening.
            assertTrue(check.checkFingerPrint(check, new FingerPrintAuthListener() {
                @Override
                public void authenticated() {
                    unlocked[0] = true;
                }

                @Override
                public void failed() {
                }
            }));
            // A successful scan must reach the listener's authenticated method.
            fingerprints.authenticationSucceeds();
        } finally {
            Security.removeProvider("AndroidKeyStore");
        }
        assertTrue(unlocked[0]);
    }

    @Test
    public void eightWrongPasscodesOpenRecovery() throws Exception {
        Accounts.signedIn("kate", "123456", true);
        PasscodeActivity lock = (PasscodeActivity) Screens.launch();
        // Seven wrong tries leave the lock screen in place.
        wrongTries(lock, 7);
        assertNull(next(lock));
        // The eighth opens recovery.
        wrongTries(lock, 1);
        assertEquals(RecoverPasswordActivity.class.getName(), next(lock));
    }

    @Test
    public void threeWrongAnswersLockTheApp() throws Exception {
        Accounts.registerOnServer("leo", "123456");
        Accounts.setQuestionOnServer("leo", "What is your favourite book?", "Dune");
        Accounts.signedIn("leo", "123456", true);
        RecoverPasswordActivity recover = (RecoverPasswordActivity) Screens.start(new Intent(app(), RecoverPasswordActivity.class));
        Screens.waitFor(() -> recover.findViewById(R.id.btn_submit).isShown());
        ((EditText) recover.findViewById(R.id.ed_answer)).setText("Emma");
        // Each click sends the same wrong answer; after two the screen is still open.
        Screens.click(recover.findViewById(R.id.btn_submit));
        Screens.click(recover.findViewById(R.id.btn_submit));
        assertFalse(recover.isFinishing());
        Screens.click(recover.findViewById(R.id.btn_submit));
        // The third wrong answer closes the screen and sets "lock".
        assertTrue(recover.isFinishing());
        assertTrue(prefs().getBoolean("lock", false));

        // Locked: the passcode screen closes the app as it opens.
        assertTrue(Screens.launch().isFinishing());
    }
}
