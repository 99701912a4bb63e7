/*
 * Robolectric tests drive the app's contacts screens (the Home contacts tab, the add-contact
 * screens, the contact profile and the create-group screen) while each friend runs as a separate
 * Smack XMPP connection whose roster and incoming messages the tests can inspect. Each test signs
 * in a freshly named user and sets up friendships or subscription requests through the Accounts
 * helpers. It then unlocks Home, taps views and answers dialogs, and polls with Screens.waitFor
 * until the local DBRavnUser and DBMessage rows, the names in the list and the remote roster show
 * the expected outcome. An API server on port 8089 is started once for the class and stopped after
 * it. After each test the app's chat session is taken offline and every connection gathered in
 * others is disconnected.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.app.rcn.views.Accounts.contactsTab;
import static com.app.rcn.views.Accounts.list;
import static com.app.rcn.views.Accounts.names;
import static com.app.rcn.views.Accounts.row;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.IBinder;
import com.app.rcn.views.fragments.ContactFragment;
import com.app.rcn.views.fragments.FolderViewFragment;
import com.app.rcn.xmpp.SmackConnection;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import server.ApiServer;
import server.Contacts;

/**
 * From Home's contacts tab, and secured contacts, against ejabberd and the
 * stand-in API server; the other side of each friendship is a chat session of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Used both to register every account and to unlock the app; the second-passcode test relies
     * on it differing from "654321".
     */
    private static final String PASSCODE = "123456";
    /**
     * Appended to bare user names to form jids; the denied-list assertions compare against name +
     * HOST, so the privacy items must carry the same suffix.
     */
    private static final String HOST = "@203.0.113.10";

    /**
     * JUnit creates a new instance for each test method, so this holds only the current test's
     * connections.
     */
    private final List<XMPPTCPConnection> others = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test in the class, so each test's user names must not collide
        // with another test's.
        ApiServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    @After
    public void offline() throws Exception {
        // The app's session is taken offline before the other sides disconnect, and this runs
        // whether the test passed or failed.
        Accounts.chatOffline();
        for (XMPPTCPConnection other : others) {
            other.disconnect();
        }
    }

    /** A user name no other run or test has taken. */
    private static String unique(String name) {
        // The nanosecond clock in base 36 makes the suffix; for example, a reading of 46656 (36
        // cubed) gives "1000", so unique("cm") would be "cm1000". The short prefixes only make the
        // roles easy to tell apart in logs.
        return name + Long.toString(System.nanoTime(), 36);
    }

    /** The user, registered, logged in to the chat server from their own device. */
    private XMPPTCPConnection otherSide(String user) throws Exception {
        XMPPTCPConnection connection = Accounts.otherDevice(user, PASSCODE);
        // Recorded before returning, so offline() disconnects it even if the test fails right
        // after.
        others.add(connection);
        return connection;
    }

    /** The subscription that the user's own roster on the chat server holds for the contact, or null. */
    private static RosterPacket.ItemType rosterOf(XMPPTCPConnection side, String contact) throws Exception {
        // Roster.getInstanceFor is keyed by the connection, so this reads the other user's view of
        // the contact. A missing entry yields null, which the delete and ignore tests wait for.
        RosterEntry entry = Roster.getInstanceFor(side).getEntry(JidCreate.bareFrom(contact + HOST));
        return entry == null ? null : entry.getType();
    }

    private static void send(XMPPTCPConnection from, String to, String body) throws Exception {
        // A chat-type stanza addressed to the bare jid; the app's resource is not named.
        Message message = new Message(JidCreate.entityBareFrom(to + HOST), Message.Type.chat);
        message.setBody(body);
        from.sendStanza(message);
    }

    /** Unlocks the app to Home, with the chat session online, and opens the contacts tab. */
    private static ContactFragment contacts() throws Exception {
        // The chat session is brought online before Home is built and the contacts tab is opened.
        Accounts.chatOnline();
        return contactsTab(Accounts.home(PASSCODE));
    }

    private static String text(View view, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the view, which the user must be able to see. */
    private static void tap(View view) throws Exception {
        // The visibility check fails the test before the click can fire a listener on a view the
        // user could not reach.
        assertTrue(view.isShown());
        Screens.click(view);
    }

    /** A finger's tap on a switch: its handlers act only while it is pressed. */
    private static void press(View view) {
        assertTrue(view.isShown());
        // Unlike tap, this sends real DOWN and UP events at (1,1), 50 ms apart, so the view is
        // pressed while its handlers run; idling the main looper then runs any work they posted.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void answer(int button) throws Exception {
        // Acts on the most recently shown dialog, so it must be called right after the step that
        // opens it.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
    }

    /** Swipes the row open from the edge and taps the action it shows there. */
    private static void swipeAndTap(View row, SwipeLayout.DragEdge edge, int action) throws Exception {
        SwipeLayout swipe = row.findViewById(R.id.swipe_item);
        // false opens the row without animation, so the revealed view is in place at once.
        swipe.open(false, edge);
        View shown = swipe.getDragEdgeMap().get(edge);
        // Checks that the edge reveals the expected action (rlDelete on the right, rlBlock on the
        // left) before tapping it.
        assertEquals(action, shown.getId());
        tap(shown);
    }

    /** The screen that the app started last, shown. */
    private static Activity next(Activity from) throws Exception {
        // The started intent is looked for first on the activity and then on the application, so
        // starts made from either context are found.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return Screens.start(intent);
    }

    private static ContactProfileActivity profile(ContactFragment contacts, String name) throws Exception {
        // Tapping the row's picture, not the row itself, is what opens the profile.
        tap(row(contacts, name).findViewById(R.id.profile_pic));
        return (ContactProfileActivity) next(contacts.getActivity());
    }

    private static Constants.UserStatus status(String user) {
        // Null when the app holds no local row for the user, as after ignoring or deleting a
        // contact.
        DBRavnUser row = DBRavnUser.getUserInfo(user);
        return row == null ? null : row.getUserStatus();
    }

    private static DBMessage message(String number, String text) {
        // Saved straight to the local store with the contact's user name as number, so the delete
        // tests can check that the contact's history is removed.
        DBMessage message = new DBMessage();
        message.setNumber(number);
        message.setMsg(text);
        message.setMimeType("text");
        message.setIsStory(false);
        message.setDate(new Date());
        message.save();
        return message;
    }

    private static List<String> messagesOf(String number) {
        List<String> texts = new ArrayList<>();
        // Matches on the NUMBER column, in the order that find returns the rows.
        for (DBMessage message : DBMessage.find(DBMessage.class, "NUMBER = ?", number)) {
            texts.add(message.getMsg());
        }
        return texts;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void contactsShowFriendsPresenceAndRequests() throws Exception {
        String me = unique("cm");
        String alice = unique("ca");
        String bob = unique("cb");
        String carol = unique("cc");
        Accounts.signIn(me, PASSCODE);
        Accounts.registerOnServer(bob, PASSCODE);
        Accounts.registerOnServer(carol, PASSCODE);
        otherSide(alice);
        Accounts.befriend(alice, me);
        Accounts.subscription(bob, me, "subscribe");
        Accounts.subscription(me, carol, "subscribe");

        ContactFragment contacts = contacts();
        // The wait covers alice's presence as well as the row count, since the rows can fill
        // before her Available status arrives.
        Screens.waitFor(() -> names(contacts).size() == 3 && status(alice) == Constants.UserStatus.Available);
        // The expected order puts bob's incoming request first, carol's outgoing request next and
        // the friend alice last.
        assertEquals(List.of(bob, carol, alice), names(contacts));
        assertEquals(Constants.UserStatus.PendingRequest, status(bob));
        assertEquals(Constants.UserStatus.SentRequest, status(carol));
        assertEquals(Constants.UserStatus.Available, status(alice));
        // Only an incoming request (bob) shows approve and ignore buttons; carol's outgoing
        // request does not.
        assertTrue(row(contacts, bob).findViewById(R.id.imgApproveBtn).isShown());
        assertTrue(row(contacts, bob).findViewById(R.id.imgIngoreBtn).isShown());
        assertFalse(row(contacts, carol).findViewById(R.id.imgApproveBtn).isShown());
        // An online friend's picture has the online drawable as its background.
        assertEquals(R.drawable.online_drawable, shadowOf(row(contacts, alice).findViewById(R.id.profile_pic).getBackground()).getCreatedFromResId());
        // The header row shows the signed-in user's own name.
        assertEquals(me, text(contacts.getView(), R.id.textView_username_myself));
    }

    @Test
    public void addAContactByUsernameOnceAWalletExists() throws Exception {
        String me = unique("cm");
        String alice = unique("ca");
        Accounts.signIn(me, PASSCODE);
        XMPPTCPConnection aliceSide = otherSide(alice);
        ContactFragment contacts = contacts();

        tap(contacts.getView().findViewById(R.id.addContact));
        NewContactActivity add = (NewContactActivity) next(contacts.getActivity());
        ((EditText) add.findViewById(R.id.ed_username)).setText(alice);
        // Before a wallet exists, adding is refused with the contactWallet dialog, and declining
        // it leaves no local row for alice.
        tap(add.findViewById(R.id.btn_add));
        AlertDialog walletDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.contactWallet), shadowOf(walletDialog).getMessage().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(status(alice));

        Accounts.walletCreated();
        // The same add is tapped again once the wallet exists, and it now records an outgoing
        // request.
        tap(add.findViewById(R.id.btn_add));
        Screens.waitFor(() -> status(alice) != null);
        assertEquals(Constants.UserStatus.SentRequest, status(alice));
        // The add screen is only checked as finishing after 500 ms of main-looper time has been
        // run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(add.isFinishing());
        Screens.waitFor(() -> names(contacts).contains(alice));
        assertEquals(List.of(alice), names(contacts));
        // The request reached alice's roster: no subscription yet either way.
        Screens.waitFor(() -> {
            try {
                return rosterOf(aliceSide, me) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // On alice's side the entry exists with type none: neither user is subscribed to the other
        // yet.
        assertEquals(RosterPacket.ItemType.none, rosterOf(aliceSide, me));
    }

    @Test
    public void inviteWithALink() throws Exception {
        String me = unique("cm");
        Accounts.signIn(me, PASSCODE);
        ContactFragment contacts = contacts();
        tap(contacts.getView().findViewById(R.id.addContact));
        NewContactActivity add = (NewContactActivity) next(contacts.getActivity());
        // The invite link is filled in later, so the test waits for non-empty text before reading
        // it.
        Screens.waitFor(() -> text(add.getWindow().getDecorView(), R.id.txt_link_join).length() > 0);
        String link = text(add.getWindow().getDecorView(), R.id.txt_link_join);
        assertTrue(link, link.startsWith(string(R.string.link)));

        // Sharing goes through a chooser whose wrapped ACTION_SEND intent carries text that ends
        // with the link.
        tap(add.findViewById(R.id.linkAddress));
        Intent chooser = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        // The link names its inviter.
        String code = Uri.parse(link).getLastPathSegment();
        String answer = Accounts.onServer("/ciravn/v2/users/verifyString", "code=" + code + "&contact_name=someone");
        assertEquals(me, new JsonParser().parse(answer).getAsJsonObject().get("phonenumber").getAsString());
    }

    @Test
    public void acceptAnInviteLinkAndSeeYoursAccepted() throws Exception {
        String me = unique("cm");
        String alice = unique("ca");
        String bob = unique("cb");
        Accounts.signIn(me, PASSCODE);
        XMPPTCPConnection aliceSide = otherSide(alice);
        List<String> toAlice = new CopyOnWriteArrayList<>();
        // The listener runs on a Smack thread while the test reads the list, which is why a
        // CopyOnWriteArrayList holds the bodies.
        aliceSide.addSyncStanzaListener(stanza -> toAlice.add(((Message) stanza).getBody()), MessageWithBodiesFilter.INSTANCE);
        // Asks the server for alice's invite code, as if alice had shared her own link.
        String code = new JsonParser().parse(Accounts.onServer("/ciravn/v2/users/generateString", "phonenumber=" + alice))
                .getAsJsonObject().get("code").getAsString();

        // Alice's link opens the app; once signed in it asks alice for her friendship.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(string(R.string.link) + code));
        // The link must resolve to Starter; the explicit component is set so that Screens.start
        // can launch it.
        ResolveInfo opener = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        view.setComponent(new ComponentName(opener.activityInfo.packageName, opener.activityInfo.name));
        assertEquals(Starter.class.getName(), opener.activityInfo.name);
        // The link opens the passcode lock first; only after unlocking does Home appear and the
        // chat session go online.
        PasscodeActivity lock = (PasscodeActivity) Screens.follow(Screens.start(view));
        Accounts.type(lock, PASSCODE);
        assertTrue(Screens.follow(lock) instanceof HomeActivity);
        Accounts.chatOnline();
        Screens.waitFor(() -> status(alice) != null);
        assertEquals(Constants.UserStatus.SentRequest, status(alice));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Accepting the link sends alice exactly one message with this body, and her roster still
        // shows none toward me.
        Screens.waitFor(() -> toAlice.contains("accepted_request_via_link"));
        assertEquals(List.of("accepted_request_via_link"), toAlice);
        assertEquals(RosterPacket.ItemType.none, rosterOf(aliceSide, me));

        // Bob took my link: his app asked for my friendship and told me; mine approves it.
        XMPPTCPConnection bobSide = otherSide(bob);
        // Bob's side acts out having taken my link: he asks for my friendship and sends the same
        // body.
        Accounts.subscription(bob, me, "subscribe");
        send(bobSide, me, "accepted_request_via_link");
        Screens.waitFor(() -> {
            try {
                // My app approves on its own, without any tap, so bob's roster comes to show to
                // toward me.
                return rosterOf(bobSide, me) == RosterPacket.ItemType.to;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(RosterPacket.ItemType.to, rosterOf(bobSide, me));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After approval bob's local status becomes Offline, since his presence is not shown as
        // available, and his stored numeric status is 1.
        Screens.waitFor(() -> status(bob) == Constants.UserStatus.Offline);
        assertEquals(Constants.UserStatus.Offline, status(bob));
        assertEquals(1, DBRavnUser.getUserInfo(bob).getStatus());
    }

    @Test
    public void approveOrIgnoreFriendRequests() throws Exception {
        String me = unique("cm");
        String bob = unique("cb");
        String carol = unique("cc");
        Accounts.signIn(me, PASSCODE);
        XMPPTCPConnection bobSide = otherSide(bob);
        XMPPTCPConnection carolSide = otherSide(carol);
        ContactFragment contacts = contacts();
        Accounts.subscription(bob, me, "subscribe");
        Accounts.subscription(carol, me, "subscribe");
        // Both incoming requests must appear before either button is tapped.
        Screens.waitFor(() -> names(contacts).size() == 2);
        assertEquals(List.of(bob, carol), names(contacts));

        // Approving subscribes bob to me on his side, turns his local status to Offline and hides
        // the approve button.
        tap(row(contacts, bob).findViewById(R.id.imgApproveBtn));
        Screens.waitFor(() -> {
            try {
                return rosterOf(bobSide, me) == RosterPacket.ItemType.to;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(RosterPacket.ItemType.to, rosterOf(bobSide, me));
        assertEquals(Constants.UserStatus.Offline, status(bob));
        assertFalse(row(contacts, bob).findViewById(R.id.imgApproveBtn).isShown());

        // Ignoring removes carol's row and local record at once, with no wait, while her roster
        // entry for me disappears later.
        tap(row(contacts, carol).findViewById(R.id.imgIngoreBtn));
        assertEquals(List.of(bob), names(contacts));
        assertNull(status(carol));
        Screens.waitFor(() -> {
            try {
                return rosterOf(carolSide, me) == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertNull(rosterOf(carolSide, me));
    }

    @Test
    public void contactProfileNicknameReportAndMedia() throws Exception {
        String me = unique("cm");
        String alice = unique("ca");
        String bob = unique("cb");
        Accounts.signIn(me, PASSCODE);
        Accounts.registerOnServer(alice, PASSCODE);
        Accounts.registerOnServer(bob, PASSCODE);
        Accounts.befriend(alice, me);
        Accounts.befriend(bob, me);
        ContactFragment contacts = contacts();
        Screens.waitFor(() -> names(contacts).size() == 2);
        ContactProfileActivity profile = profile(contacts, alice);
        // The profile shows the contact's name plain in one field and in parentheses in another.
        assertEquals(alice, text(profile.getWindow().getDecorView(), R.id.tvProfession));
        assertEquals("(" + alice + ")", text(profile.getWindow().getDecorView(), R.id.txtMyContactProfileName));

        // A local nickname: blank and taken names are refused.
        tap(profile.findViewById(R.id.relativeLayout_change_nickname));
        // The nickname dialog's own view is the EditText, and it is fetched again each time the
        // dialog is reopened.
        EditText nickname = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        nickname.setText(bob);
        // Another contact's name is refused with the already_assigned toast.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.already_assigned), ShadowToast.getTextOfLatestToast());
        tap(profile.findViewById(R.id.relativeLayout_change_nickname));
        nickname = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Whitespace alone counts as blank, and after both refusals the stored name is still
        // alice.
        nickname.setText("  ");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.name_not_blank_or_null), ShadowToast.getTextOfLatestToast());
        assertEquals(alice, DBRavnUser.getUserInfo(alice).getName());
        tap(profile.findViewById(R.id.relativeLayout_change_nickname));
        nickname = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // An accepted nickname changes the profile, the local row and the name shown in the
        // contacts list.
        nickname.setText("Ally");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ally", text(profile.getWindow().getDecorView(), R.id.tvProfession));
        assertEquals("Ally", DBRavnUser.getUserInfo(alice).getName());
        assertTrue(names(contacts).contains("Ally"));

        tap(profile.findViewById(R.id.relativeLayout_report));
        // The report is an ACTION_SEND to the single address from resources, and its subject ends
        // with the username rather than the nickname.
        Intent report = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, report.getAction());
        assertEquals(List.of(string(R.string.gallery_sender_email_address)), List.of(report.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertTrue(report.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(alice));

        tap(profile.findViewById(R.id.textView_media_docs));
        // Media opens a FolderViewFragment tagged mediaFragment inside the profile and renames the
        // header.
        Fragment media = profile.getSupportFragmentManager().findFragmentByTag("mediaFragment");
        assertTrue(media instanceof FolderViewFragment);
        assertTrue(media.getView().isShown());
        assertEquals(string(R.string.media_and_docs), text(profile.getWindow().getDecorView(), R.id.tvTitleHeader));
        // Back first closes the media fragment, hiding its container, and leaves the profile open.
        profile.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(profile.findViewById(R.id.container).isShown());
        assertFalse(profile.isFinishing());
    }

    @Test
    public void deleteAContactFromTheProfileAndBySwipe() throws Exception {
        String me = unique("cm");
        String alice = unique("ca");
        String dave = unique("cd");
        Accounts.signIn(me, PASSCODE);
        XMPPTCPConnection aliceSide = otherSide(alice);
        XMPPTCPConnection daveSide = otherSide(dave);
        Accounts.befriend(alice, me);
        Accounts.befriend(dave, me);
        // Local history for both contacts, so the test can check that deleting a contact also
        // removes its messages.
        message(alice, "hello");
        message(dave, "hi");
        ContactFragment contacts = contacts();
        Screens.waitFor(() -> names(contacts).size() == 2);

        // A contact given a nickname is removed under its username.
        ContactProfileActivity profile = profile(contacts, alice);
        tap(profile.findViewById(R.id.relativeLayout_change_nickname));
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Ally");
        answer(AlertDialog.BUTTON_POSITIVE);
        profile.finish();
        // The renamed row is found by the nickname "Ally", yet the checks below use the username
        // alice.
        profile = profile(contacts, "Ally");
        tap(profile.findViewById(R.id.relativeLayout_delete_contact));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(profile.isFinishing());
        // Messages are removed as soon as the confirmation is answered, while the roster and
        // server state are checked only after waiting.
        assertEquals(List.of(), messagesOf(alice));
        Screens.waitFor(() -> {
            try {
                // All three must hold together: alice's roster entry is gone, the server's
                // Contacts record no longer links us, and only dave remains in the list.
                return rosterOf(aliceSide, me) == null && !Contacts.inRoster(me, alice) && names(contacts).equals(List.of(dave));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertNull(rosterOf(aliceSide, me));
        assertFalse(Contacts.inRoster(me, alice));
        assertEquals(List.of(dave), names(contacts));

        // Swiping right reveals delete; the row, messages and local record go at once, and dave's
        // roster entry goes later.
        swipeAndTap(row(contacts, dave), SwipeLayout.DragEdge.Right, R.id.rlDelete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(), names(contacts));
        assertEquals(List.of(), messagesOf(dave));
        assertNull(status(dave));
        Screens.waitFor(() -> {
            try {
                return rosterOf(daveSide, me) == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertNull(rosterOf(daveSide, me));
    }

    @Test
    public void blockedContactsMessagesNoLongerArrive() throws Exception {
        String me = unique("cm");
        String alice = unique("ca");
        String bob = unique("cb");
        Accounts.signIn(me, PASSCODE);
        XMPPTCPConnection aliceSide = otherSide(alice);
        XMPPTCPConnection bobSide = otherSide(bob);
        Accounts.befriend(alice, me);
        Accounts.befriend(bob, me);
        ContactFragment contacts = contacts();
        Screens.waitFor(() -> names(contacts).size() == 2);

        ContactProfileActivity profile = profile(contacts, alice);
        // The block switch starts unchecked and is pressed rather than tapped, as its handlers
        // need a real press.
        assertFalse(((android.widget.Checkable) profile.findViewById(R.id.blockUserOnOff)).isChecked());
        press(profile.findViewById(R.id.blockUserOnOff));
        // Blocking from the profile closes it and marks alice Blocked locally.
        assertTrue(profile.isFinishing());
        assertEquals(Constants.UserStatus.Blocked, status(alice));
        // The app's own connection is read so the test sees the privacy lists that the app set up.
        PrivacyListManager privacy = PrivacyListManager.getInstanceFor(SmackConnection.xmppTcpConnection);
        Screens.waitFor(() -> denied(privacy).size() == 1);
        // Swiping left reveals the block action; confirming it blocks bob.
        swipeAndTap(row(contacts, bob), SwipeLayout.DragEdge.Left, R.id.rlBlock);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Constants.UserStatus.Blocked, status(bob));
        // One list on the server holds both blocks, merged, active and default.
        Screens.waitFor(() -> denied(privacy).size() == 2);
        // Both denials sit in one default list, in the order they were made.
        assertEquals(List.of(alice + HOST, bob + HOST), denied(privacy));
        // Sent while both are blocked; neither message should ever be stored.
        send(aliceSide, me, "while blocked~~~~~1");
        send(bobSide, me, "while blocked~~~~~1");

        // The list shown afresh tells blocked rows apart; unblocking alice lets her messages in again.
        ContactFragment shown = contactsTab((HomeActivity) contacts.getActivity());
        View aliceRow = row(shown, alice);
        assertEquals(string(R.string.unblock), text(aliceRow, R.id.tvBlock));
        swipeAndTap(aliceRow, SwipeLayout.DragEdge.Left, R.id.rlBlock);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Unblocking alice leaves only bob denied.
        Screens.waitFor(() -> denied(privacy).size() == 1);
        assertEquals(List.of(bob + HOST), denied(privacy));
        send(bobSide, me, "still blocked~~~~~2");
        send(aliceSide, me, "after unblock~~~~~2");
        Screens.waitFor(() -> !messagesOf(alice).isEmpty());
        // Only the message sent after unblocking arrives, stored as the body before the ~~~~~
        // marker; bob's messages never arrive.
        assertEquals(List.of("after unblock"), messagesOf(alice));
        assertEquals(List.of(), messagesOf(bob));
    }

    /** The jids that the default privacy list denies, in its order. */
    private static List<String> denied(PrivacyListManager privacy) {
        // Collects the value of each deny item in list order and skips allow items.
        List<String> jids = new ArrayList<>();
        try {
            for (PrivacyItem item : privacy.getDefaultList().getItems()) {
                if (!item.isAllow()) {
                    jids.add(item.getValue());
                }
            }
        } catch (Exception e) {
            // No default list yet.
        }
        return jids;
    }

    @Test
    public void chatWithYourself() throws Exception {
        String me = unique("cm");
        Accounts.signIn(me, PASSCODE);
        ContactFragment contacts = contacts();
        // Tapping my own row starts a chat with myself and no unread messages.
        tap(contacts.getView().findViewById(R.id.relativeLayout_myself));
        Intent chat = shadowOf(contacts.getActivity()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(me, chat.getStringExtra("active_chat_with"));
        // The default of -1 makes a missing extra fail the check instead of passing as 0.
        assertEquals(0, chat.getIntExtra("unread_count", -1));
    }

    @Test
    public void addAContactByPhoneNumber() throws Exception {
        String me = unique("cm");
        String alice = unique("ca");
        Accounts.signIn(me, PASSCODE);
        XMPPTCPConnection aliceSide = otherSide(alice);
        ContactFragment contacts = contacts();
        tap(contacts.getView().findViewById(R.id.addContact));
        NewContactActivity add = (NewContactActivity) next(contacts.getActivity());
        // Adding by phone uses a separate screen, where user names stand in the phone number
        // field.
        tap(add.findViewById(R.id.textView_add_by_phone));
        AddNewRavnContactActivity byPhone = (AddNewRavnContactActivity) next(add);
        ((EditText) byPhone.findViewById(R.id.PhoneNumber)).setText(me);
        tap(byPhone.findViewById(R.id.btnAdd));
        // My own name is refused with a toast and the screen stays open.
        assertEquals(string(R.string.cannot_add_own_number), ShadowToast.getTextOfLatestToast());
        ((EditText) byPhone.findViewById(R.id.PhoneNumber)).setText("+" + alice);
        // A leading + is accepted, and the request is then recorded under alice without it.
        tap(byPhone.findViewById(R.id.btnAdd));
        assertTrue(byPhone.isFinishing());
        Screens.waitFor(() -> status(alice) != null);
        assertEquals(Constants.UserStatus.SentRequest, status(alice));
        Screens.waitFor(() -> {
            try {
                return rosterOf(aliceSide, me) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // As with adding by username, alice's roster gets an entry with type none.
        assertEquals(RosterPacket.ItemType.none, rosterOf(aliceSide, me));
    }

    @Test
    public void secondPasscodeShowsOnlySecuredContacts() throws Exception {
        String me = unique("cm");
        String alice = unique("ca");
        String bob = unique("cb");
        Accounts.signIn(me, PASSCODE);
        Accounts.registerOnServer(alice, PASSCODE);
        Accounts.registerOnServer(bob, PASSCODE);
        Accounts.befriend(alice, me);
        Accounts.befriend(bob, me);
        ContactFragment contacts = contacts();
        Screens.waitFor(() -> names(contacts).size() == 2);

        ContactProfileActivity profile = profile(contacts, alice);
        // The press marks alice secured at once and then asks for a second passcode.
        press(profile.findViewById(R.id.safeContactOnOff));
        assertTrue(DBRavnUser.getUserInfo(alice).isContactSecured());
        PasscodeActivity second = (PasscodeActivity) next(profile);
        // The primary passcode is refused, and the keypad takes another one.
        Accounts.type(second, PASSCODE);
        // The primary passcode is refused with a toast and the field is cleared, so another code
        // can be typed.
        assertEquals(string(R.string.new_password_different), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(second.getWindow().getDecorView(), R.id.txtfieldpassword));
        Accounts.type(second, "654321");
        // The new code is stored in the default shared preferences under prefs_second_passcode.
        assertEquals("654321", PreferenceManager.getDefaultSharedPreferences(second).getString("prefs_second_passcode", null));
        assertTrue(Screens.follow(second) instanceof HomeActivity);
        // The switch shows the contact's state.
        profile = profile(contacts, alice);
        // Reopening the profile shows the switch checked, matching the stored secured flag.
        assertTrue(((android.widget.Checkable) profile.findViewById(R.id.safeContactOnOff)).isChecked());

        // Unlocking with the second passcode offers only secured contacts, while the primary
        // passcode offers every friend.
        assertEquals(List.of(alice), newGroupMembers("654321"));
        assertEquals(List.of(alice, bob), newGroupMembers(PASSCODE));
    }

    /** Starts the app afresh, unlocks it with the passcode and lists the friends a new group is offered. */
    private static List<String> newGroupMembers(String passcode) throws Exception {
        HomeActivity home = Accounts.home(passcode);
        tap(home.findViewById(R.id.txtCreateGroup));
        CreateGroupActivity group = (CreateGroupActivity) next(home);
        List<String> names = new ArrayList<>();
        // chattedUsers is read straight from the create-group screen.
        for (IBinder user : group.chattedUsers) {
            names.add(user.getName());
        }
        // The names are sorted in natural order, so comparisons do not depend on the screen's
        // order.
        names.sort(null);
        return names;
    }
}
