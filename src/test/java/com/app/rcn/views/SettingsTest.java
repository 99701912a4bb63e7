/*
 * Exercises the settings screens reached from Home's side menu under Robolectric, with a local API
 * server for the class and Peer chat clients playing friends on other phones. Helpers reach the
 * screens: settings() taps through the menu and starts the activity, accountTab and stealthTab
 * find a fragment's view, and started, opened and startedForResult drain Robolectric's records of
 * started activities while skipping permission prompts. Each test changes settings through a
 * dialog, switch or chooser, then checks preferences, the server, stanzas the peers received,
 * notifications or launcher component states. After every test, chat goes offline and each peer
 * made by friend() is closed.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import androidx.test.platform.app.InstrumentationRegistry;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.views.fragments.AccountSettingsFragment;
import com.app.rcn.views.fragments.StealthSettingFragment;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.MessageEvent;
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
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.fakescreen.News;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import com.app.rcn.handler.UploadProfilePicutreService;
import com.app.rcn.handler.UploadUserPictureService;
import com.soundcloud.android.crop.CropImageActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import server.ApiServer;
import server.AccountSettings;
import server.S3Server;

/** The settings screens that Home's side menu opens, and what each setting changes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Six digits, the length changeThePasscode shows the passcode dialog accepts.
     */
    private static final String PASSCODE = "123456";

    /**
     * Peers opened by friend() in the current test. JUnit makes a new instance for each test, so
     * the list starts empty, and offline() closes everything in it.
     */
    private final List<Peer> friends = new ArrayList<>();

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
        for (Peer friend : friends) {
            friend.close();
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Unlocks the app, opens Home's side menu and taps Settings. */
    private static AccountSettingsActivity settings() throws Exception {
        return settings(Accounts.home(PASSCODE));
    }

    private static AccountSettingsActivity settings(HomeActivity home) throws Exception {
        // Opens the side menu and runs frames before reading a row, since getChildAt only returns
        // rows the list has laid out. The tap only records the start intent, and Screens.start
        // turns it into a running activity.
        Screens.click(home.findViewById(R.id.imageView_menu));
        Screens.frames(home);
        ListView menu = home.findViewById(R.id.listView_slider_menu);
        Screens.click(menu.getChildAt(HomeActivity.MENU_SETTINGS).findViewById(R.id.rl_row));
        return (AccountSettingsActivity) Screens.start(started(home));
    }

    private static View accountTab(AccountSettingsActivity settings) {
        return page(settings, AccountSettingsFragment.class);
    }

    private static View stealthTab(AccountSettingsActivity settings) {
        return page(settings, StealthSettingFragment.class);
    }

    /**
     * Returns the view of the first fragment of the given type. Throwing an AssertionError instead
     * of returning null makes a missing tab fail at lookup.
     */
    private static View page(AccountSettingsActivity settings, Class<?> type) {
        for (android.support.v4.app.Fragment fragment : settings.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in the settings");
    }

    /**
     * The next screen the activity opened, leaving out the permission prompts; null if none. Like
     * Screens.follow, it takes the screen off both of Robolectric's lists.
     */
    private static Intent started(Activity activity) {
        Intent intent;
        // Pops one entry from each list: a start for a result is recorded in both, so this keeps
        // them in step. Permission requests are skipped by their action, so a prompt never counts
        // as the next screen.
        do {
            shadowOf(activity).getNextStartedActivityForResult();
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /** Waits for the activity to open its next screen (after its server call or background task) and returns it. */
    private static Intent next(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it found, since a lambda cannot
        // assign a local. started is polled until it is not null.
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> (next[0] = started(activity)) != null);
        return next[0];
    }

    /** The screens the activity has opened since last asked, leaving out the permission prompts. */
    private static List<String> opened(Activity activity) {
        List<String> names = new ArrayList<>();
        // Drains every pending start. An intent without a component, such as a system settings
        // request, is recorded by its action instead.
        for (Intent intent; (intent = started(activity)) != null; ) {
            names.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
        }
        return names;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Checks the choice at the position in the dialog's list. */
    private static void pick(Dialog dialog, int position) {
        // Only the button is checked: the assertion shows that the dialog's own listener stores
        // the choice and dismisses the dialog. The position is the child index in the RadioGroup.
        RadioGroup group = dialog.findViewById(R.id.radioGroup);
        ((RadioButton) group.getChildAt(position)).setChecked(true);
        assertFalse(dialog.isShowing());
    }

    private static int aliasState(String alias) {
        // Looks up the launcher alias component named by the suffix;
        // COMPONENT_ENABLED_STATE_DEFAULT means its state was never changed.
        return app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), "com.app.rcn.alias." + alias));
    }

    private static void type(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    /** A friend of the signed-in user on their own phone, known to the app as a contact and on the server. */
    private Peer friend(String name) throws Exception {
        // Brings the peer online under a unique name, befriends it on the server with the JID
        // stored in preferences, and saves it as a local contact so the app knows the sender.
        Peer friend = Peer.online(Accounts.unique(name));
        friends.add(friend);
        Accounts.befriend(prefs().getString("ravn_jid", null), friend.user);
        new DBRavnUser(friend.user, friend.user, 0, Constants.UserStatus.Available).save();
        return friend;
    }

    /** The friend sends a text, and the app, online, stores it. */
    private static void receive(Peer friend, String text) throws Exception {
        // Waits until the app has stored the message, then requires exactly one matching row, so a
        // duplicate store fails the test.
        friend.send(prefs().getString("ravn_jid", null), text, true);
        Screens.waitFor(() -> DBMessage.find(DBMessage.class, "NUMBER = ? AND MSG = ?", friend.user, text).size() > 0);
        assertEquals(1, DBMessage.find(DBMessage.class, "NUMBER = ? AND MSG = ?", friend.user, text).size());
    }

    private static boolean composing(Message message) {
        // Counts only a message with no body whose MessageEvent extension reports composing; a
        // text message carrying the extension does not count.
        MessageEvent event = message.getExtension(MessageEvent.ELEMENT, MessageEvent.NAMESPACE);
        return message.getBody() == null && event != null && event.isComposing();
    }

    /** A square JPEG picture of one colour, as the gallery holds. */
    private static File picture(int color) throws Exception {
        // Fills a 64x64 bitmap with the colour and writes it at JPEG quality 100. nanoTime in the
        // name keeps the red and blue pictures of one test in separate files.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app().getCacheDir(), "picked" + System.nanoTime() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /**
     * The user picks the picture in the gallery the screen opened, then the crop screen (a device
     * screen here) keeps it whole, as a square, in the file the app named.
     */
    private static void pickAndCrop(Activity screen, File picture) throws Exception {
        // The gallery request wraps the real intent in EXTRA_INTENT, so the GET_CONTENT action is
        // read from there.
        ShadowActivity.IntentForResult gallery = startedForResult(screen);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = startedForResult(screen);
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(picture), crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the crop screen's part: the picture is copied whole, already square, to the output
        // path the app chose, and that path is returned as the result.
        Files.copy(picture.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        // Idling lets the screen handle the crop result; in both picture tests it then starts an
        // upload service.
        ShadowLooper.idleMainLooper();
    }

    /** The latest start of the service since last asked (the system runs it here as the test says). */
    private static Intent startedService(Class<?> type) {
        // Drains every recorded service start and keeps the last one matching the class,
        // discarding earlier ones. It fails if none matches.
        Intent found = null;
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        assertNotNull(type.getSimpleName() + " was not started", found);
        return found;
    }

    /** The next screen the activity opened for a result, leaving out the permission prompts. */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity) {
        // Mirrors started(): the result comes from the for-result list, and the plain list is
        // popped in step. Permission prompts are skipped.
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction()));
        return next;
    }

    private static List<Notification> notifications() {
        // Every notification currently posted, whatever its id.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void changeTheUsername() throws Exception {
        String user = Accounts.unique("uma");
        String taken = Accounts.unique("tom");
        Accounts.signIn(user, PASSCODE);
        Accounts.registerOnServer(taken, "111111");
        Peer friend = friend("fay");
        Accounts.chatOnline();
        AccountSettingsActivity settings = settings();

        // The first OK reveals the name field, and the assertion checks it is shown before
        // anything is typed.
        Screens.click(accountTab(settings).findViewById(R.id.tvChangeUsername));
        Dialog dialog = dialog();
        Screens.click(dialog.findViewById(R.id.tvOK));
        assertTrue(dialog.findViewById(R.id.etChangeUsername).isShown());
        // An empty name is not sent: the dialog stays open.
        Screens.click(dialog.findViewById(R.id.tvOK));
        assertTrue(dialog.isShowing());

        // A name already registered on the server is refused with a toast, and the stored alias
        // keeps the user's own name.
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
        // The change goes through the server, so the test waits for the success toast before
        // reading preferences and server state.
        Screens.waitFor(() -> "Username changed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Uma Thurman", prefs().getString("ravn_jid_alias", null));
        assertEquals("Uma Thurman", AccountSettings.nameOf(user));
        // Friends are told by a chat message whose stanza id starts with NU and whose JSON body
        // holds the new name and the user's number.
        Message update = friend.next(m -> m.getStanzaId() != null && m.getStanzaId().startsWith("NU"));
        assertEquals("Uma Thurman", new JSONObject(update.getBody()).getString("name"));
        assertEquals(user, new JSONObject(update.getBody()).getString("phoneNumber"));
    }

    @Test
    public void notificationEncryptionAndTypingSwitches() throws Exception {
        Accounts.signIn(Accounts.unique("eve"), PASSCODE);
        Peer friend = friend("fin");
        Accounts.chatOnline();
        // An earlier conversation, so that Home lists the friend.
        DBMessage earlier = new DBMessage();
        earlier.setNumber(friend.user);
        earlier.setMessageId(friend.user + "_1");
        earlier.setMsg("hi");
        earlier.setMimeType("text");
        earlier.setSeen(true);
        earlier.setIsStory(false);
        earlier.setDate(new Date());
        earlier.save();
        HomeActivity home = Accounts.home(PASSCODE);
        // The stealth view stays in use after Home opens the chat, so the notification switch is
        // clicked on it again later.
        View stealth = stealthTab(settings(home));

        // Encryption off is stored in preferences, while typing off is read from AppController.
        Screens.click(stealth.findViewById(R.id.encryptionOnOff));
        assertFalse(prefs().getBoolean("encryption_enable", true));
        Screens.click(stealth.findViewById(R.id.typingOnOff));
        assertFalse(AppController.getInstance().isComposingEnabled());
        ChatActivity chat = Accounts.openChat(home, friend.user);
        chat.editTextMessage.setText("open");
        Screens.click(chat.findViewById(R.id.textView_send));
        Message sent = friend.nextText();
        // The sent body is the text followed by a run of tildes, and Peer.text recovers the plain
        // text from it.
        assertTrue(sent.getBody().startsWith("open~~~~~"));
        assertEquals("open", Peer.text(sent));
        // Typing sent no composing event (one would come before the message it was typed for).
        Screens.waitFor(() -> friend.received(SettingsTest::composing));
        // The wait gives any composing event time to arrive; the assertion then requires that none
        // did.
        assertFalse(friend.received(SettingsTest::composing));

        // With notifications off and the chat in the background, a stored message posts nothing.
        Screens.click(stealth.findViewById(R.id.notificationOnOff));
        assertFalse(prefs().getBoolean("notifications_key", true));
        Screens.background(chat);
        receive(friend, "quiet");
        assertEquals(0, notifications().size());
        // Switching notifications back on, the next stored message posts exactly one notification.
        Screens.click(stealth.findViewById(R.id.notificationOnOff));
        receive(friend, "loud");
        Screens.waitFor(() -> notifications().size() == 1);
        assertEquals(1, notifications().size());
    }

    @Test
    public void disguiseTheNotificationText() throws Exception {
        String user = Accounts.unique("dan");
        Accounts.signIn(user, PASSCODE);
        Peer friend = friend("fred");
        Accounts.chatOnline();
        AccountSettingsActivity settings = settings();

        Screens.click(stealthTab(settings).findViewById(R.id.tvNotificationTitle));
        Dialog dialog = dialog();
        // The title field opens filled with the app's default notification title.
        assertEquals(settings.getString(R.string.notification_title),
                ((EditText) dialog.findViewById(R.id.titleEditText)).getText().toString());
        type(dialog, R.id.titleEditText, "Weather");
        type(dialog, R.id.messageEditText, "Rain at noon");
        Screens.click(dialog.findViewById(R.id.tvOK));

        // Only in the background is a notification posted, and it shows the chosen title and text
        // in place of the message.
        Screens.background(settings);
        receive(friend, "meet at six");
        Screens.waitFor(() -> notifications().size() == 1);
        Notification shown = notifications().get(0);
        assertEquals("Weather", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rain at noon", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void changeThePasscode() throws Exception {
        String user = Accounts.unique("pia");
        Accounts.signIn(user, PASSCODE);
        AccountSettingsActivity settings = settings();

        Screens.click(stealthTab(settings).findViewById(R.id.tvChangePasscodeForApp));
        Dialog dialog = dialog();
        // Five digits get the six-digit error, and seven are refused as well. Neither changes the
        // stored passcode.
        type(dialog, R.id.tvPasscode, "24680");
        Screens.click(dialog.findViewById(R.id.tvOK));
        assertEquals(settings.getString(R.string.passcode_validation_6_digit),
                ((EditText) dialog.findViewById(R.id.tvPasscode)).getError().toString());
        assertTrue(dialog.isShowing());
        type(dialog, R.id.tvPasscode, "2468024");
        Screens.click(dialog.findViewById(R.id.tvOK));
        assertTrue(dialog.isShowing());
        assertEquals(PASSCODE, prefs().getString("user_passcode", null));

        // Six digits close the dialog and are saved locally at once. The server learns them later,
        // hence the wait.
        type(dialog, R.id.tvPasscode, "246802");
        Screens.click(dialog.findViewById(R.id.tvOK));
        assertFalse(dialog.isShowing());
        assertEquals("246802", prefs().getString("user_passcode", null));
        Screens.waitFor(() -> Accounts.validates(user, "246802"));
        assertTrue(Accounts.validates(user, "246802"));

        // The next unlock takes the new passcode only.
        PasscodeActivity lock = (PasscodeActivity) Screens.launch();
        // opened() drains the recorded starts, so each check sees only what the entry just before
        // it opened.
        Accounts.type(lock, PASSCODE);
        assertFalse(opened(lock).contains(HomeActivity.class.getName()));
        Accounts.type(lock, "246802");
        assertTrue(opened(lock).contains(HomeActivity.class.getName()));
    }

    @Test
    public void chooseTheDecoyApp() throws Exception {
        Accounts.signIn(Accounts.unique("dee"), PASSCODE);
        AccountSettingsActivity settings = settings();
        Screens.click(stealthTab(settings).findViewById(R.id.tvSelectDecoyAppToShow));
        // The start of the decoy chooser carries kill set to true.
        Intent choose = started(settings);
        assertTrue(choose.getBooleanExtra("kill", false));
        DecoyOptionActivity options = (DecoyOptionActivity) Screens.start(choose);
        GridView grid = options.findViewById(R.id.gridView);
        // The app's own icon is the one in use: it is refused.
        shadowOf(grid).performItemClick(0);
        assertEquals(List.of(), opened(options));
        // Another icon opens the confirmation screen.
        shadowOf(grid).performItemClick(1);
        DecoySelectedActivity selected = (DecoySelectedActivity) Screens.start(started(options));
        Screens.click(selected.findViewById(R.id.button_confirm_decoy));
        // Confirming restarts into Home with kill set, and that Home finishes at once. The news
        // alias is enabled, while the app's own alias is still in its default state.
        Intent restart = next(selected);
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("kill", false));
        assertTrue(Screens.start(restart).isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState("news"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, aliasState("rcn"));

        // The old icon goes when the app goes to the background; the launcher then opens the decoy.
        Screens.background(settings);
        // Once in the background, the own alias is disabled, and both a launcher start and Starter
        // lead to News.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState("rcn"));
        assertTrue(Screens.launch() instanceof News);
        assertTrue(Screens.follow(Screens.start(new Intent(app(), Starter.class))) instanceof News);
    }

    @Test
    public void setTheSecretDialerCode() throws Exception {
        Accounts.signIn(Accounts.unique("dil"), PASSCODE);
        AccountSettingsActivity settings = settings();
        Screens.click(stealthTab(settings).findViewById(R.id.tvAccessDialer));
        Dialog dialog = dialog();
        // The code is stored exactly as typed, symbols included.
        type(dialog, R.id.etDialerCode, "*#4321#");
        Screens.click(dialog.findViewById(R.id.tvOK));
        assertFalse(dialog.isShowing());
        assertEquals("*#4321#", prefs().getString("user_dialer_access_code", null));
    }

    @Test
    public void askToBeLeftOutOfBatteryOptimisation() throws Exception {
        Accounts.signIn(Accounts.unique("bat"), PASSCODE);
        AccountSettingsActivity settings = settings();
        Screens.click(stealthTab(settings).findViewById(R.id.tvBatteryOptimisationForApp));
        // The first tap asks the system to exempt this package, named by a package: URI.
        Intent request = started(settings);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.app.rcn", request.getDataString());

        PowerManager power = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        // Once the shadow reports the exemption, a second tap opens nothing and shows the
        // already-enabled toast instead.
        shadowOf(power).setIgnoringBatteryOptimizations("com.app.rcn", true);
        Screens.click(stealthTab(settings).findViewById(R.id.tvBatteryOptimisationForApp));
        assertEquals(List.of(), opened(settings));
        assertEquals(settings.getString(R.string.already_enabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void languageFontSizeAutoLockThemeFingerprintAndQuickExit() throws Exception {
        Accounts.signIn(Accounts.unique("lea"), PASSCODE);
        HomeActivity home = Accounts.home(PASSCODE);
        AccountSettingsActivity settings = settings(home);
        View account = accountTab(settings);

        Screens.click(account.findViewById(R.id.tvChatFontSize));
        // Position 2 of the font dialog becomes the third entry of chat_size_options.
        pick(dialog(), 2);
        assertEquals(settings.getResources().getStringArray(R.array.chat_size_options)[2], Utils.getCurrentChatSize(app()));
        Screens.click(account.findViewById(R.id.tvCloseAppTime));
        // Position 1 of auto-lock is stored as 30 seconds; autoLockTimesAreKeptInSeconds checks
        // every position.
        pick(dialog(), 1);
        assertEquals("30", prefs().getString("close_app_time", null));
        Screens.click(account.findViewById(R.id.tvChooseTheme));
        String[] themes = settings.getResources().getStringArray(R.array.theme_color_options);
        // The last theme is picked by index, so the test holds whatever the number of themes.
        pick(dialog(), themes.length - 1);
        assertEquals(themes[themes.length - 1], prefs().getString("app_theme", null));
        // Fingerprint entry is turned off by checking the dialog's off button directly.
        Screens.click(account.findViewById(R.id.tvSelectFingerPrintEntry));
        ((RadioButton) dialog().findViewById(R.id.radioOff)).setChecked(true);
        assertFalse(prefs().getBoolean("finger_entry_key", true));
        Screens.click(account.findViewById(R.id.tvQuickExit));
        // Quick exit off hides the exit button in settings. The pause and resume check that Home,
        // coming back, keeps it hidden too.
        Dialog quickExit = dialog();
        ((RadioButton) quickExit.findViewById(R.id.radioOff)).setChecked(true);
        assertFalse(quickExit.isShowing());
        assertFalse(prefs().getBoolean("ravn_exit", true));
        assertEquals(View.GONE, settings.findViewById(R.id.emergencyExit).getVisibility());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertEquals(View.GONE, home.findViewById(R.id.emergencyExit).getVisibility());

        // A new language restarts the app in it.
        Screens.click(account.findViewById(R.id.tvSelectLanguage));
        ((RadioButton) dialog().findViewById(R.id.radioSpanish)).setChecked(true);
        // The language is stored as its code.
        assertEquals("es", prefs().getString("ravn_language_key", null));
        // Settings finishes and restarts the app with both NEW_TASK and CLEAR_TASK, each checked
        // through the mask. The restart reaches the lock screen, now in Spanish.
        assertTrue(settings.isFinishing());
        Intent restart = started(settings);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        Activity lock = Screens.follow(Screens.start(restart));
        assertTrue(lock instanceof PasscodeActivity);
        assertEquals("es", lock.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void emergencyExitAndAutoHide() throws Exception {
        Accounts.signIn(Accounts.unique("xia"), PASSCODE);
        HomeActivity home = Accounts.home(PASSCODE);
        // Home's window is marked FLAG_SECURE.
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // The exit button starts Starter, which leads on to the lock screen.
        Screens.click(home.findViewById(R.id.emergencyExit));
        Intent exit = started(home);
        assertEquals(Starter.class.getName(), exit.getComponent().getClassName());
        assertTrue(Screens.follow(Screens.start(exit)) instanceof PasscodeActivity);

        // Unlocking the phone while the app is open sends it to the decoy.
        home.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off records a time in go_to_bg_app_time; the user-present broadcast afterwards
        // makes Home start Starter.
        ShadowLooper.idleMainLooper();
        assertTrue(prefs().getLong("go_to_bg_app_time", 0) > 0);
        home.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertTrue(opened(home).contains(Starter.class.getName()));

        // In the background the app closes itself.
        Screens.background(home);
        // Running the main looper one second ahead executes tasks due by then, after which Home is
        // finishing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(home.isFinishing());
    }

    @Test
    public void deleteTheAccount() throws Exception {
        String user = Accounts.unique("del");
        Accounts.signIn(user, PASSCODE);
        // A push token and a contact are seeded, so the test can check what deleting clears and
        // what it keeps.
        prefs().edit().putString("ravn_gcm_token", "push-token").commit();
        new DBRavnUser("bob", "Bob", 0, Constants.UserStatus.Available).save();
        Accounts.chatOnline();
        AccountSettingsActivity settings = settings();

        Screens.click(stealthTab(settings).findViewById(R.id.tvLeaveRavn));
        // Cancelling leaves the account valid on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Accounts.validates(user, PASSCODE));
        Screens.click(stealthTab(settings).findViewById(R.id.tvLeaveRavn));
        // Confirming deletes the account on the API server, clears the JID and every contact, but
        // keeps the push token. The app goes through Starter to registration, and the chat
        // server's check_account for the user is expected to answer 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = next(settings);
        assertEquals(Starter.class.getName(), next.getComponent().getClassName());
        assertFalse(Accounts.validates(user, PASSCODE));
        assertNull(prefs().getString("ravn_jid", null));
        assertEquals("push-token", prefs().getString("ravn_gcm_token", null));
        assertEquals(0, DBRavnUser.count(DBRavnUser.class));
        assertTrue(Screens.follow(Screens.start(next)) instanceof RegistrationActivityV2);
        assertEquals("1", Accounts.ejabberd("check_account", "{\"user\":\"" + user + "\",\"host\":\"203.0.113.10\"}"));
    }

    /** Auto-lock: each choice is kept as its number of seconds, beside the choice's position. */
    @Test
    public void autoLockTimesAreKeptInSeconds() throws Exception {
        Accounts.signIn(Accounts.unique("tim"), PASSCODE);
        AccountSettingsActivity settings = settings();
        // Stored seconds for each position, e.g. i=3 keeps 900 with position 3. Their count must
        // match the options array.
        String[] seconds = {"0", "30", "300", "900", "1800", "3600", "14400"};
        assertEquals(seconds.length, settings.getResources().getStringArray(R.array.terminate_time_options).length);
        // The loop runs from the last option down, so each dialog opens with the previous pick
        // checked. The first pass expects position 0, the default, and later passes expect i+1.
        for (int i = seconds.length - 1; i >= 0; i--) {
            Screens.click(accountTab(settings).findViewById(R.id.tvCloseAppTime));
            Dialog dialog = dialog();
            RadioGroup group = dialog.findViewById(R.id.radioGroup);
            assertTrue(((RadioButton) group.getChildAt(i == seconds.length - 1 ? 0 : i + 1)).isChecked());
            pick(dialog, i);
            assertEquals(seconds[i], prefs().getString("close_app_time", null));
            assertEquals(String.valueOf(i), prefs().getString("close_app_time_value", null));
        }
    }

    /**
     * Native graphics give real JPEG encoding and decoding, which the pixel checks below need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void changeTheProfilePicture() throws Exception {
        String user = Accounts.unique("pat");
        Accounts.signIn(user, PASSCODE);
        Peer friend = friend("fox");
        Accounts.chatOnline();
        HomeActivity home = Accounts.home(PASSCODE);
        AccountSettingsActivity settings = settings(home);

        // Choosing gallery in the picture dialog starts the pick and crop. Robolectric only
        // records started services, so the upload service is then built and run by hand.
        Screens.click(settings.findViewById(R.id.tvUserProfilePicture));
        Screens.click(ShadowDialog.getLatestDialog().findViewById(R.id.galleryImage));
        pickAndCrop(settings, picture(Color.RED));
        Robolectric.buildIntentService(UploadUserPictureService.class, startedService(UploadUserPictureService.class)).create().handleIntent();
        // The friends are told; the picture is on S3 under the user's name, where they fetch it.
        Screens.waitFor(20000, () -> friend.received(m -> m.getStanzaId() != null && m.getStanzaId().startsWith("IU")));
        // The friend gets a message whose stanza id starts with IU and whose JSON body carries the
        // user's number.
        Message update = friend.next(m -> m.getStanzaId() != null && m.getStanzaId().startsWith("IU"));
        assertEquals(user, new JSONObject(update.getBody()).getString("phoneNumber"));
        // Reads the object back from the local S3 endpoint with the test server's own keys. A
        // 64x64 image with a red centre pixel (red above 200, green below 50) shows the whole red
        // picture went up, allowing for JPEG loss.
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(S3Server.ACCESS_ID, S3Server.SECRET_KEY));
        s3.setEndpoint(app().getString(R.string.s3_endpoint));
        byte[] bytes;
        try (InputStream in = s3.getObject(app().getString(R.string.bucket), user + ".jpg").getObjectContent()) {
            bytes = in.readAllBytes();
        }
        Bitmap shown = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(64, shown.getWidth());
        assertEquals(64, shown.getHeight());
        assertTrue(Color.red(shown.getPixel(32, 32)) > 200 && Color.green(shown.getPixel(32, 32)) < 50);
        // It went up with the identity pool's credentials: no string resource holds the storage secret.
        for (Field name : R.string.class.getFields()) {
            // Resolves every string resource through the id read from its static field.
            assertNotEquals(S3Server.SECRET_KEY, app().getString(name.getInt(null)));
        }

        // My profile posts its picture to the API server.
        Screens.click(home.findViewById(R.id.imageView_menu));
        Screens.frames(home);
        ListView menu = home.findViewById(R.id.listView_slider_menu);
        Screens.click(menu.getChildAt(HomeActivity.MENU_PROFILE).findViewById(R.id.rl_row));
        MyProfileActivity profile = (MyProfileActivity) Screens.start(started(home));
        Screens.click(profile.findViewById(R.id.changeProfilePicture));
        File blue = picture(Color.BLUE);
        pickAndCrop(profile, blue);
        // The profile upload service is run by hand too. The server must end up with the blue JPEG
        // byte for byte, so the cropped file goes up unchanged.
        Robolectric.buildIntentService(UploadProfilePicutreService.class, startedService(UploadProfilePicutreService.class)).create().handleIntent();
        Screens.waitFor(20000, () -> AccountSettings.pictureOf(user) != null);
        assertArrayEquals(Files.readAllBytes(blue.toPath()), AccountSettings.pictureOf(user));
    }
}
