/*
 * Drives the broadcast-list screens under Robolectric against a local API server that runs for the
 * whole class. Each test signs this device in with fresh friends, walks from Home to the lists
 * screen, and checks both the stored rows and what each peer receives. The helpers must run in
 * order: friends before lists, since lists goes online and unlocks Home with the same passcode.
 * open, create and edit then act on the lists screen that lists returns. After each test, the
 * peers gathered in the shared list are closed once chat has gone offline.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBBroadcast;
import com.app.rcn.database.DBBroadcastDesc;
import com.app.rcn.database.DBMessage;
import com.app.rcn.io.BroadcastFileUploadService;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.xmpp.xep22.BroadcastExention;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import server.ApiServer;

/** Broadcast lists, each from the app's start with the members on other devices. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

    /**
     * The same passcode signs the account in and later unlocks Home, so the two uses must match.
     */
    private static final String PASSCODE = "123456";

    /**
     * JUnit builds a new instance for each test method, so this list starts empty in every test
     * and one test's peers never reach the next.
     */
    private final List<Peer> peers = new ArrayList<>();

    /**
     * The server is started once for the class and shared by every test in it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ApiServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    /**
     * Runs after each test: this device goes offline first, and then every peer the test created
     * is closed.
     */
    @After
    public void offline() throws Exception {
        Accounts.chatOffline();
        for (Peer peer : peers) {
            peer.close();
        }
    }

    /** This device signed in, with a friend on another device for each name. */
    private void friends(String... names) throws Exception {
        // A base-36 nanosecond stamp is appended to every name, so accounts left on the server by
        // earlier tests never clash. This device and all its friends share the same suffix.
        String suffix = Long.toString(System.nanoTime(), 36);
        String me = "me" + suffix;
        Accounts.signIn(me, PASSCODE);
        for (String name : names) {
            // Peers are added in the order of the names, so peers.get(0) is the friend for the
            // first name.
            peers.add(Peer.friendOf(me, name + suffix));
        }
    }

    /** From the app's start to Home's broadcast lists. */
    private static BroadcastListActivity lists() throws Exception {
        // Goes online, unlocks Home with the passcode, finds the chat tab by its fragment tag and
        // clicks its broadcast-list link. The recorded intent is then started as the lists screen.
        Accounts.chatOnline();
        HomeActivity home = Accounts.home(PASSCODE);
        Fragment chatTab = home.getSupportFragmentManager().findFragmentByTag("home_menu_fragment");
        Screens.click(chatTab.getView().findViewById(R.id.txtBroadCastList));
        return (BroadcastListActivity) Screens.start(shadowOf(home).getNextStartedActivity());
    }

    /** The first list on the lists screen, opened. */
    private static BroadcastChatActivity open(BroadcastListActivity lists) throws Exception {
        ListView list = lists.findViewById(R.id.broadcastList);
        // Position 0 is clicked, so when several lists are stored, this opens whichever one the
        // adapter puts first.
        list.performItemClick(row(list, 0), 0, 0);
        return (BroadcastChatActivity) Screens.start(shadowOf(lists).getNextStartedActivity());
    }

    /**
     * Writes a list straight to the database, skipping the create screen. Members are stored as a
     * JSON array string of the peers' users, so two peers give a two-element array. The
     * description goes in a separate DBBroadcastDesc row under the same id.
     */
    private static DBBroadcast stored(String id, String name, String description, List<Peer> members) {
        JSONArray names = new JSONArray();
        for (Peer member : members) {
            names.put(member.user);
        }
        DBBroadcast broadcast = new DBBroadcast();
        broadcast.setBroadcastId(id);
        broadcast.setName(name);
        broadcast.setMembers(names.toString());
        broadcast.save();
        DBBroadcastDesc desc = new DBBroadcastDesc();
        desc.setBroadcastId(id);
        desc.setDescription(description);
        desc.save();
        return broadcast;
    }

    /** The new-list screen with the members ticked, name and description typed, and Next tapped. */
    private static Activity create(BroadcastListActivity lists, String name, List<Peer> members) throws Exception {
        Screens.click(lists.findViewById(R.id.txtNewList));
        Activity create = Screens.start(shadowOf(lists).getNextStartedActivity());
        ListView contacts = create.findViewById(R.id.contact_list);
        // Rows are built by the adapter rather than read off the screen. A row is ticked only when
        // its number text matches a member's user, so the order of members does not matter and
        // other friends stay unticked.
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            View row = contacts.getAdapter().getView(i, null, contacts);
            String user = ((TextView) row.findViewById(R.id.txtMyContactProfileNumber)).getText().toString();
            if (members.stream().anyMatch(peer -> peer.user.equals(user))) {
                contacts.performItemClick(row, i, i);
            }
        }
        ((EditText) create.findViewById(R.id.create_list_name)).setText(name);
        ((EditText) create.findViewById(R.id.listDesc)).setText("for " + name);
        // The create screen is returned without starting whatever Next launched, so the caller
        // decides whether to expect a chat or a dialog.
        Screens.click(create.findViewById(R.id.tvNext));
        return create;
    }

    /** The next screen started of the type, past the permission requests a screen starts with. */
    private static Intent next(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Skips intents with no component or of another class, such as permission requests. It
        // returns null if nothing of the type was started.
        while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()))) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return intent;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void createAListAndGetTheExistingOneOfferedForTheSameMembers() throws Exception {
        friends("ann", "ben", "cy");
        BroadcastListActivity lists = lists();
        // Only two of the three friends are ticked, so the stored members show that the list is
        // built from the ticked rows alone.
        Activity create = create(lists, "Family", peers.subList(0, 2));

        BroadcastChatActivity chat = (BroadcastChatActivity) Screens.start(shadowOf(create).getNextStartedActivity());
        // After Next, the create screen finishes and the chat opens carrying the new list's id.
        assertTrue(create.isFinishing());
        DBBroadcast family = DBBroadcast.getBroadcasts().get(0);
        assertEquals("Family", family.getName());
        // The stored members string must equal the JSON array of these two users exactly, in this
        // order.
        assertEquals(new JSONArray(List.of(peers.get(0).user, peers.get(1).user)).toString(), family.getMembers());
        assertEquals("for Family", DBBroadcastDesc.getBroadcastInfo(family.getBroadcastId()).get(0).getDescription());
        assertEquals(family.getBroadcastId(), chat.getIntent().getStringExtra("broadcastId"));
        assertEquals("Family", ((TextView) chat.findViewById(R.id.textView_name)).getText().toString());

        // The same two in the other order: the existing list is offered and opened instead.
        Activity again = create(lists, "Kin", List.of(peers.get(1), peers.get(0)));
        // The offer is a support-library dialog, so it is read through ShadowDialog rather than
        // ShadowAlertDialog.
        android.support.v7.app.AlertDialog offer = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        Screens.click(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        // next skips anything else that was started. The opened chat carries the first list's id,
        // and the count staying at one shows that Kin was not saved.
        Intent opened = next(again, BroadcastChatActivity.class);
        assertEquals(family.getBroadcastId(), opened.getStringExtra("broadcastId"));
        assertEquals(1, DBBroadcast.getBroadcasts().size());

        // A contact that is not on the phone yet: the system's new-contact screen.
        Screens.click(lists.findViewById(R.id.txtNewList));
        Activity third = Screens.start(shadowOf(lists).getNextStartedActivity());
        // The add-contact control fires an insert intent for a contact, checked here by its action
        // and MIME type.
        Screens.click(third.findViewById(R.id.addContact));
        Intent insert = shadowOf(third).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.getType());
    }

    @Test
    public void aTextToAListGoesToEachMemberAsTheirOwnMessage() throws Exception {
        friends("dee", "eli");
        // The list is stored directly, so the test starts from an existing list that has both
        // peers as members.
        stored("100", "Team", "the team", peers);
        BroadcastListActivity lists = lists();
        BroadcastChatActivity chat = open(lists);
        assertEquals("Team", ((TextView) chat.findViewById(R.id.textView_name)).getText().toString());

        chat.editTextMessage.setText("meeting at 5");
        Screens.click(chat.findViewById(R.id.textView_send));
        // The list chat holds one entry, while each member gets a separate stanza, checked below.
        assertEquals(1, chat.messages.size());
        for (Peer peer : peers) {
            // Each stanza carries the broadcast extension, and its stanza id finds a DBMessage row
            // numbered for that member alone.
            Message received = peer.nextText();
            assertEquals("meeting at 5", Peer.text(received));
            assertNotNull(received.getExtension(BroadcastExention.ELEMENT_NAME, BroadcastExention.NAMESPACE));
            // Stored in the member's own chat too, and sent.
            DBMessage mine = DBMessage.getMessageByMessageId(received.getStanzaId());
            assertEquals(peer.user, mine.getNumber());
            // The delivery status changes after the send, so it is polled until Sent before the
            // assertion.
            Screens.waitFor(() -> DBMessage.getMessageByMessageId(received.getStanzaId()).getSent() == Constants.MessageDeliveryStatus.Sent);
            assertEquals(Constants.MessageDeliveryStatus.Sent, DBMessage.getMessageByMessageId(received.getStanzaId()).getSent());
        }

        // Opened again, the list shows the message once.
        Screens.back(chat);
        assertEquals(1, open(lists).messages.size());
    }

    @Test
    public void aPhotoToAListGoesToEachMemberThroughS3() throws Exception {
        friends("gus", "hal");
        stored("300", "Crew", "the crew", peers);
        BroadcastChatActivity chat = open(lists());
        // Uses the camera flow from ChatMediaTest to add one photo message to the list chat.
        ChatMediaTest.photoFromTheCamera(chat);
        assertEquals(1, chat.messages.size());

        // The upload service is run by hand. The wait then polls for one Sent row per peer sharing
        // the photo's file id, with 20000 passed to waitFor as the limit.
        Screens.runService(BroadcastFileUploadService.class);
        long fileId = chat.messages.get(0).getFileId();
        Screens.waitFor(20000, () -> DBMessage.find(DBMessage.class, "FILE_ID = ? AND SENT = ?", String.valueOf(fileId),
                Constants.MessageDeliveryStatus.Sent.name()).size() == peers.size());
        for (Peer peer : peers) {
            // Takes the first message that carries the image extension. ChatMediaTest then
            // compares the file as a jpg on both sides.
            Message received = peer.next(m -> m.getExtension("image", "jabber:image") != null);
            assertNotNull(received.getExtension(BroadcastExention.ELEMENT_NAME, BroadcastExention.NAMESPACE));
            assertEquals(peer.user, DBMessage.getMessageByMessageId(received.getStanzaId()).getNumber());
            ChatMediaTest.sameOnBothSides(received, "jpg");
        }
    }

    @Test
    public void renameAListEditItsDescriptionAndViewItsInfo() throws Exception {
        friends("fay");
        stored("200", "Old", "old text", peers);
        BroadcastListActivity lists = lists();
        ListView list = lists.findViewById(R.id.broadcastList);

        // A rename updates both the stored broadcast row and the text of the list's row.
        edit(list, 0, "New");
        assertEquals("New", DBBroadcast.getBroadcastInfo("200").get(0).getName());
        assertEquals("New", ((TextView) row(list, 0).findViewById(R.id.broadcastName)).getText().toString());
        edit(list, 1, "new text");
        assertEquals("new text", DBBroadcastDesc.getBroadcastInfo("200").get(0).getDescription());
        // The list's row shows the description in its broadcastMembers field.
        assertEquals("new text", ((TextView) row(list, 0).findViewById(R.id.broadcastMembers)).getText().toString());

        // The info control puts a fragment in the container, whose view lists the name, the
        // description and each member's user.
        Screens.click(row(list, 0).findViewById(R.id.info));
        View info = lists.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("New", ((TextView) info.findViewById(R.id.broadcastName)).getText().toString());
        assertEquals("new text", ((TextView) info.findViewById(R.id.broadcastDesc)).getText().toString());
        ListView members = info.findViewById(R.id.broadcastList);
        assertEquals(peers.get(0).user, ((TextView) row(members, 0).findViewById(R.id.tvFriendName)).getText().toString());
    }

    /** A long press on the list's row, the edit picked (0 the name, 1 the description), the text typed and saved. */
    private static void edit(ListView list, int which, String text) throws Exception {
        // The listener is called directly with row 0 and position 0, so edit always acts on the
        // first list, whatever the list holds.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        // The choice is a framework AlertDialog read through ShadowAlertDialog, while the text
        // dialog that follows is a support one, read through ShadowDialog.
        android.app.AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(which);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        Screens.click(dialog.findViewById(R.id.tvOK));
    }
}
