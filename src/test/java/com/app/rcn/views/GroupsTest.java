/*
 * Drives the app's group features under Robolectric, with this device's user working the real
 * screens (Home, Groups, create, chat, info) while every other user is a Smack XMPP connection, a
 * "phone", that records each message stanza it is sent. Helpers set up users, friendships and
 * groups through Accounts, the API server and this device's SmackConnection. Assertions then check
 * the device's database tables, the room's affiliations and configuration as a phone reads them
 * from the MUC Light service, the API server's listings and the picture object on the S3 server.
 * The phones list and the received map are per-test state: phone() fills them and offline()
 * disconnects them after each test. Chat delivery is asynchronous, so most checks wait with
 * Screens.waitFor and then assert the same condition. Each test creates the other users' phones
 * before signing in this device's user with me().
 */
package com.app.rcn.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBGroupInfoAdmins;
import com.app.rcn.database.DBGroupInfoNickName;
import com.app.rcn.database.DBGroupMuteNotifications;
import com.app.rcn.database.DBGroupStatus;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.UploadGroupPicutreService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.views.fragments.GroupFragment;
import com.app.rcn.xmpp.SmackConnection;
import com.app.rcn.xmpp.extensions.AESExtension;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.PicassoProvider;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muclight.MUCLightAffiliation;
import org.jivesoftware.smackx.muclight.MUCLightRoomInfo;
import org.jivesoftware.smackx.muclight.MultiUserChatLight;
import org.jivesoftware.smackx.muclight.MultiUserChatLightManager;
import org.jivesoftware.smackx.muclight.element.MUCLightElements;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.ApiServer;
import server.S3Server;

/**
 * The groups, from the app's start through Home, against ejabberd with the MUC Light
 * service: the other members are other users' phones on the chat server.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Passcode of this device's user, used both to sign in through Accounts.signIn and to unlock
     * the app when Home is opened.
     */
    private static final String PASSCODE = "123456";
    /**
     * Passcode shared by every other user, used when me() registers friends on the server and when
     * phone() connects their devices.
     */
    private static final String FRIENDS_PASSCODE = "111111";
    /**
     * Appended to a user name to make that user's bare JID on the chat domain, and stripped from a
     * room occupant's resource in texts() to get the plain name back.
     */
    private static final String HOST = "@203.0.113.10";
    /**
     * Appended to a group id to make the room's bare JID on the MUC Light component; messages from
     * the room are recognised by comparing their sender with groupId + SERVICE.
     */
    private static final String SERVICE = "@muclight.203.0.113.10";

    /**
     * Phones in the order phone() made them, so phones.get(0) is the first other user created in a
     * test; tests use it to read rooms, and phoneIndex() finds one by local part. JUnit 4 makes a
     * new test instance per method, so the list starts empty in each test.
     */
    private final List<XMPPTCPConnection> phones = new ArrayList<>();
    /** What each phone has been sent, by user. */
    private final Map<String, List<Message>> received = new ConcurrentHashMap<>();

    /**
     * One API server serves the whole class, so accounts outlive a test; user() gives each test
     * fresh names so earlier accounts and friendships do not interfere.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // Started on port 8089 before any test and stopped once after the last.
        ApiServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void offline() throws Exception {
        // uploadPicture() inserts BouncyCastle at the front of the provider list; removing it here
        // keeps later tests on the default providers, and removing a provider that is not
        // installed does nothing.
        Security.removeProvider("BC");
        // Takes this device's chat session down before the phones go, so the device is offline
        // when the next test signs in.
        Accounts.chatOffline();
        // Each phone made during the test is disconnected; its stanza listener stops receiving
        // with it.
        for (XMPPTCPConnection phone : phones) {
            phone.disconnect();
        }
    }

    /** A user name no earlier run has taken. */
    private static String user(String name) {
        // Adds the nanosecond clock modulo 100000000 in base 36, at most six characters, to the
        // name; for example a remainder of 12345 gives "9ix", so user("bob") is "bob9ix".
        return name + Long.toString(System.nanoTime() % 100000000L, 36);
    }

    /** The user's phone, online, keeping what it is sent. */
    private XMPPTCPConnection phone(String user) throws Exception {
        // Connects the user's own device to the chat server with the friends' passcode.
        XMPPTCPConnection phone = Accounts.otherDevice(user, FRIENDS_PASSCODE);
        // A copy-on-write list because Smack's listener thread appends while the test thread
        // iterates it in toldOf(), texts() and receipt() without locking.
        List<Message> messages = new CopyOnWriteArrayList<>();
        // Keyed by user name; the reading helpers call received.get(user), so they need phone() to
        // have been called for that user.
        received.put(user, messages);
        // The filter admits only Message stanzas, so the cast in the listener cannot fail; the
        // listener is in place before the phone is returned, so nothing sent afterwards is missed.
        phone.addAsyncStanzaListener(stanza -> messages.add((Message) stanza), stanza -> stanza instanceof Message);
        // Order matters: phones.get(0) and phoneIndex() rely on the position each phone was added
        // at.
        phones.add(phone);
        return phone;
    }

    /** This device's user, signed in with the chat session up, and a friend of each of the others. */
    private static void me(String user, String... friends) throws Exception {
        // Signs this device's user in first so the friends below are attached to a known account.
        Accounts.signIn(user, PASSCODE);
        for (String friend : friends) {
            // Each friend gets a server account, a friendship with this user and a local contact
            // row marked Available, which is what the create-group and add-member screens list.
            Accounts.registerOnServer(friend, FRIENDS_PASSCODE);
            Accounts.befriend(user, friend);
            new DBRavnUser(friend, friend, 0, Constants.UserStatus.Available).save();
        }
        // The chat session comes up only after the friends are stored, so the app starts it with
        // its contacts in place.
        Accounts.chatOnline();
    }

    /** The API server's answer, as JSON. */
    private static JsonObject onServer(String path, String form) throws Exception {
        // Parses with Gson; an answer that is not a JSON object makes getAsJsonObject throw,
        // failing the test.
        return new JsonParser().parse(Accounts.onServer(path, form)).getAsJsonObject();
    }

    /**
     * Looks the room up on the given connection, so what it reads is that user's view of the
     * group.
     */
    private static MultiUserChatLight room(XMPPTCPConnection phone, String groupId) throws Exception {
        // The room's JID is groupId + SERVICE, e.g. "1234" becomes "1234" followed by SERVICE.
        return MultiUserChatLightManager.getInstanceFor(phone).getMultiUserChatLight(JidCreate.entityBareFrom(groupId + SERVICE));
    }

    /** The group's members as a phone reads them from the room, by user name. */
    private static Map<String, MUCLightAffiliation> members(XMPPTCPConnection phone, String groupId) throws Exception {
        // Keyed by local part, so a user who is not a member, or has been removed, maps to null;
        // tests use that null to prove a removal reached the server.
        Map<String, MUCLightAffiliation> members = new ConcurrentHashMap<>();
        // getAffiliations asks the chat server, so the map reflects the room as the server keeps
        // it, not the device's table.
        for (Map.Entry<Jid, MUCLightAffiliation> e : room(phone, groupId).getAffiliations().entrySet()) {
            members.put(e.getKey().getLocalpartOrNull().toString(), e.getValue());
        }
        return members;
    }

    /** Whether the user's phone was told of the affiliation change in the group. */
    private boolean toldOf(String user, String groupId, String member, MUCLightAffiliation affiliation) {
        // Scans everything the phone has been sent since phone() connected it, in arrival order.
        for (Message message : received.get(user)) {
            // from() gives null for a message that carries no affiliation change, which the null
            // check below skips.
            MUCLightElements.AffiliationsChangeExtension change = MUCLightElements.AffiliationsChangeExtension.from(message);
            // Only changes sent from this group's room count, so a notice about another group with
            // the same member is ignored.
            if (change != null && message.getFrom().toString().equals(groupId + SERVICE)) {
                for (Map.Entry<Jid, MUCLightAffiliation> e : change.getAffiliations().entrySet()) {
                    // Both the member's bare JID and the exact affiliation must match: a removal
                    // is a change to none, so toldOf(..., none) detects a leave or removal.
                    if (e.getKey().toString().equals(member + HOST) && e.getValue() == affiliation) return true;
                }
            }
        }
        return false;
    }

    /** Whether the user's phone was told of the group's name being set to the name. */
    private boolean toldOfConfiguration(String user, String groupId, String name) {
        for (Message message : received.get(user)) {
            // As in toldOf(), only configuration changes from this room count.
            MUCLightElements.ConfigurationsChangeExtension change = MUCLightElements.ConfigurationsChangeExtension.from(message);
            // getRoomName() is null on a change that does not set the name, and name.equals(null)
            // is false, so such changes are skipped.
            if (change != null && message.getFrom().toString().equals(groupId + SERVICE) && name.equals(change.getRoomName())) return true;
        }
        return false;
    }

    /** The texts the user's phone got in the group, as "sender: text". */
    private List<String> texts(String user, String groupId) {
        List<String> texts = new ArrayList<>();
        for (Message message : received.get(user)) {
            // Stanza ids beginning "GR" (group receipts, as read by receipt()) or "GJ" mark
            // control messages whose bodies are not chat texts; they are left out.
            boolean control = message.getStanzaId() != null && message.getStanzaId().matches("(GR|GJ).*");
            // The sender's bare JID is the room, so only this group's messages with a non-empty
            // body are kept.
            if (message.getFrom().asBareJid().toString().equals(groupId + SERVICE) && message.getBody() != null
                    && !message.getBody().isEmpty() && !control) {
                // The resource is the sender's bare JID, so removing HOST leaves the user name: a
                // message from "uma9ix" reading "hello" becomes "uma9ix: hello".
                texts.add(message.getFrom().getResourceOrEmpty().toString().replace(HOST, "") + ": " + message.getBody());
            }
        }
        return texts;
    }

    /**
     * A group this device's user made (as the group screens do: the room on the chat server, the
     * group on the device), with the members.
     */
    private static String myGroup(String me, String name, String... members) throws Exception {
        // The group id is the current time in milliseconds as decimal text, so two groups made in
        // one test get different ids only if created at different milliseconds.
        String groupId = String.valueOf(System.currentTimeMillis());
        // The room needs bare JIDs; the device's record keeps plain user names in a JSON array.
        List<Jid> occupants = new ArrayList<>();
        JSONArray stored = new JSONArray();
        for (String member : members) {
            occupants.add(JidCreate.bareFrom(member + HOST));
            stored.put(member);
        }
        // This device's user joins the stored member list but not the occupants, because the room
        // is created through this device's own connection, which makes it the owner.
        stored.put(me);
        // Creates the room on the chat server with the name and "Weekend walks" as its
        // description, through the app's shared connection.
        SmackConnection.getInstance(AppController.getInstance()).createGroup(groupId, name, "Weekend walks", occupants);
        // Stores the group on the device with this user as admin, which the info screen reads when
        // it opens.
        DBGroupInfo group = new DBGroupInfo(name, stored.toString(), me, groupId);
        group.setLastMessageTime("Weekend walks");
        group.save();
        // The nickname starts equal to the name, which is why the info screen shows
        // "Climbers\n(Climbers)" for a new group.
        new DBGroupInfoNickName(groupId, name).save();
        return groupId;
    }

    /**
     * Checks visibility before clicking so a hidden control fails the test instead of being
     * clicked unseen.
     */
    private static void tap(View view) throws Exception {
        // isShown() requires the view and every ancestor to be visible and attached.
        assertTrue(view.isShown());
        Screens.click(view);
    }

    /**
     * Sets the field's text directly, as typing would leave it.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** Taps the row of the list that shows the text. */
    private static void tapRow(ListView list, String text) throws Exception {
        // A ListView has no child rows until it is measured and laid out; the 4000-pixel height
        // lets every row of these short lists exist as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Only rows that exist as children can match, so the text must be in a row inside the
        // laid-out height.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains(text)) {
                // The child index is turned into an adapter position by adding the first visible
                // position.
                int position = list.getFirstVisiblePosition() + i;
                // performItemClick invokes the list's item click listener with the row, position
                // and id a real tap would pass.
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // The error lists every text shown, to show what the list held instead.
        throw new AssertionError(text + " is not listed: " + Screens.texts(list));
    }

    /**
     * Waits for a started activity and consumes it, so a later call sees the next one.
     */
    private static Intent nextStarted(Activity screen) throws Exception {
        // peekNextStartedActivity does not consume the intent, so the wait can poll it repeatedly
        // before getNextStartedActivity takes it.
        Screens.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull("nothing was opened", next);
        return next;
    }

    /** The Groups screen of Home's side menu. */
    private static GroupFragment groups(HomeActivity home) throws Exception {
        // The side menu swaps in its fragment asynchronously, so the fragment is looked up by its
        // tag only after the wait.
        home.clickedIndex(HomeActivity.MENU_GROUPS);
        Screens.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("home_menu_fragment") instanceof GroupFragment);
        return (GroupFragment) home.getSupportFragmentManager().findFragmentByTag("home_menu_fragment");
    }

    /** The names on the Groups screen's rows, top first. */
    private static List<String> groupNames(GroupFragment groups) {
        // A RecyclerView binds view holders only on layout, so it is measured and laid out at 1080
        // by 1920 first.
        RecyclerView list = groups.getView().findViewById(R.id.recyclerViewGroupList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        // When the list is not visible the loop runs no times and returns an empty list; every
        // group must fit in the 1920-pixel height for its view holder to exist.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getItemCount(); i++) {
            // Reads each row's name view in adapter order, so the result is the order the user
            // sees.
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvFriendName)).getText().toString());
        }
        return names;
    }


    /** Opens the group from the Groups screen. */
    private static GroupChatActivity chat(HomeActivity home, String name) throws Exception {
        // Opening the Groups screen each time also refreshes the list from the device's table.
        GroupFragment groups = groups(home);
        RecyclerView list = groups.getView().findViewById(R.id.recyclerViewGroupList);
        int position = groupNames(groups).indexOf(name);
        assertTrue(name + " is not on the Groups screen", position >= 0);
        // The tap goes to the row's rootView, the view that takes the row's tap.
        tap(list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rootView));
        // Screens.start builds and starts the activity the tap recorded on Home.
        return (GroupChatActivity) Screens.start(shadowOf(home).getNextStartedActivity());
    }

    /** Opens the group from the Groups screen, and its info from the chat's title. */
    private static GroupInfoActivity info(HomeActivity home, String name) throws Exception {
        GroupChatActivity chat = chat(home, name);
        // Tapping the chat's title opens the info screen for a result, so it is taken from the
        // for-result queue rather than the plain one.
        tap(chat.findViewById(R.id.textView_name));
        return (GroupInfoActivity) Screens.start(shadowOf(chat).getNextStartedActivityForResult().intent);
    }

    /** A text to the group from the user's phone, as the app sends it ("text~~~~~time", not encrypted). */
    private static String say(XMPPTCPConnection phone, String groupId, String text) throws Exception {
        // The id combines the group id and the nanosecond clock, so each message sent in a test
        // has its own id, later matched by receipt().
        String id = groupId + "_" + System.nanoTime();
        // The body is the text, five tildes, then the send time in milliseconds.
        String body = text + "~~~~~" + System.currentTimeMillis();
        // A groupchat message to the room's bare JID; the server relays it to every member with
        // the room as sender and the author's JID as resource.
        Message message = new Message(JidCreate.from(groupId + SERVICE), Message.Type.groupchat);
        // The same id is set on the stanza and in the extension below.
        message.setStanzaId(id);
        message.setBody(body);
        // The AESExtension carries the id and the body; "0" is passed as its third argument.
        message.addExtension(new AESExtension(id, body, "0"));
        phone.sendStanza(message);
        // The returned id is what the device echoes as messageId in its receipts.
        return id;
    }

    /** Whether the user's phone got the member's group receipt ("GR", type 5 delivered, 6 read) for the message. */
    private boolean receipt(String user, String messageId, String member, int type) {
        for (Message message : received.get(user)) {
            // Receipts are recognised by the "GR" id prefix and a body, which holds a JSON object.
            if (message.getStanzaId() != null && message.getStanzaId().startsWith("GR") && message.getBody() != null) {
                try {
                    JSONObject status = new JSONObject(message.getBody());
                    // All three fields must match, e.g. {"messageId": the id say() returned,
                    // "userId": "uma9ix", "type": 5} counts as delivered from that user.
                    if (messageId.equals(status.getString("messageId")) && member.equals(status.getString("userId"))
                            && status.getInt("type") == type) return true;
                } catch (JSONException e) {
                    // A receipt body that is not valid JSON fails the test and shows the body.
                    throw new AssertionError(message.getBody(), e);
                }
            }
        }
        return false;
    }

    /** The texts on the group chat screen, oldest first. */
    private static List<String> shown(GroupChatActivity chat) {
        // Accounts.laidOut returns the chat list laid out, so its view holders exist to read.
        RecyclerView list = Accounts.laidOut(chat.findViewById(R.id.recyclerView_chat));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row's text is trimmed, so surrounding whitespace in the view does not affect
            // comparisons.
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.message_text)).getText().toString().trim());
        }
        return texts;
    }

    /** A photo in the gallery: a JPEG of one colour. */
    private static File photo(int rgb) throws Exception {
        // A 40 by 30 image with every pixel the given colour keeps the file small and its bytes
        // fixed for the test's own comparison.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) image.setRGB(x, y, rgb);
        }
        // Written to the app's cache directory with a nanosecond name, so two photos in one test
        // do not overwrite each other.
        File file = new File(AppController.getInstance().getCacheDir(), "photo" + System.nanoTime() + ".jpg");
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /**
     * Picks the photo in the chooser the screen opened, then crops it square: the picker hands back
     * its address and the crop screen writes the square picture where it was asked to.
     */
    private static void pick(Activity screen, File photo) throws Exception {
        // The gallery option starts a chooser for a result; asserting ACTION_CHOOSER checks the
        // screen asked for one.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Hands back the file's Uri as the picked item, as a gallery would.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // On that result the screen starts a crop for a result, naming where the cropped picture
        // must be written in EXTRA_OUTPUT.
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The original is copied to the crop's output unchanged, so the bytes that end up on S3
        // can be compared with the photo file's bytes.
        Files.copy(photo.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Returns the crop as done, passing the same output Uri back.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    /** Runs the group picture upload that the screens started, as the device runs the service. */
    private static void uploadPicture() throws Exception {
        // Drains every started service, keeping the last upload intent and discarding the rest.
        Intent upload = null;
        for (Intent next; (next = shadowOf(AppController.getInstance()).getNextStartedService()) != null; ) {
            // Services are matched by class name, since the app may start others alongside the
            // upload.
            if (UploadGroupPicutreService.class.getName().equals(next.getComponent().getClassName())) upload = next;
        }
        // Without an upload intent the test fails here, before the service is run.
        assertNotNull("no picture upload was started", upload);
        // The encryption's AES/GCM with an IvParameterSpec needs the device's provider; on the JVM host BouncyCastle.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // Picasso, which shows it, starts from its content provider on a device.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.app.rcn.com.squareup.picasso");
        // The IntentService is built from the recorded intent and handleIntent runs it on the test
        // thread, so the upload has finished when this returns.
        Robolectric.buildIntentService(UploadGroupPicutreService.class, upload).create().handleIntent();
    }

    /** The group's picture as the S3 server keeps it (GP_id.jpg in the app's bucket), read with the app's keys. */
    private static byte[] picture(String groupId) throws Exception {
        // Reads with the S3 server's access keys at the endpoint and bucket from the app's
        // resources, so it reads where the app wrote.
        AppController app = AppController.getInstance();
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(S3Server.ACCESS_ID, S3Server.SECRET_KEY));
        s3.setEndpoint(app.getString(R.string.s3_endpoint));
        // The object key is "GP_" + group id + ".jpg"; try-with-resources closes the stream.
        try (InputStream in = s3.getObject(app.getString(R.string.bucket), "GP_" + groupId + ".jpg").getObjectContent()) {
            // readAllBytes needs Java 9 or later.
            return in.readAllBytes();
        }
    }

    /** Whether the user's phone was told in the group that its picture changed ("IU", GP_id.jpg). */
    private boolean toldOfPicture(String user, String groupId) {
        // Picture notices have stanza ids beginning "IU" and name the group's picture key in their
        // body.
        for (Message message : received.get(user)) {
            if (message.getStanzaId() != null && message.getStanzaId().startsWith("IU") && message.getBody() != null
                    && message.getBody().contains("GP_" + groupId + ".jpg")) return true;
        }
        return false;
    }

    /** The member list of the info screen, laid out, once the server's listing has filled it. */
    private static ListView memberList(GroupInfoActivity info, int members) throws Exception {
        // The adapter count is the members plus two extra rows, which memberNames() excludes as
        // header and footer views; with 3 members the wait is for 5.
        ListView list = info.findViewById(R.id.group_info_member);
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == members + 2);
        // Repeats the waited count as an assertion so an incomplete list fails here with both
        // numbers.
        assertEquals(members + 2, list.getAdapter().getCount());
        return list;
    }

    /** The names shown on the member rows, top first. */
    private static List<String> memberNames(ListView list) {
        // Laid out so the rows exist as children, as in tapRow().
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> names = new ArrayList<>();
        // Covers only the adapter positions between the header and footer views; a child's index
        // is its position minus the first visible position.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            names.add(((TextView) list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.txtMyContactProfileName)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the row view for a name shown on the member list.
     */
    private static View memberRow(ListView list, String name) {
        List<String> names = memberNames(list);
        assertTrue(name + " is not listed: " + names, names.contains(name));
        // The child index is the header count plus the name's index among member rows, less the
        // first visible position.
        return list.getChildAt(list.getHeaderViewsCount() + names.indexOf(name) - list.getFirstVisiblePosition());
    }

    /**
     * Taps a button of the most recent alert dialog, e.g. AlertDialog.BUTTON_POSITIVE to confirm.
     */
    private static void answer(int button) throws Exception {
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
    }

    /** The group the user's phone made, with this device's user among the members, once this device has it. */
    private String theirGroup(String owner, String name, String... members) throws Exception {
        // The id is the current time in milliseconds, as in myGroup().
        String groupId = String.valueOf(System.currentTimeMillis());
        List<Jid> occupants = new ArrayList<>();
        for (String member : members) occupants.add(JidCreate.bareFrom(member + HOST));
        // The room is created through the owner's phone, making that user the owner; the members
        // include this device's user, so the device is told of the group.
        room(phones.get(phoneIndex(owner)), groupId).create(name, occupants);
        // Done only once the device has stored the group in its table.
        Screens.waitFor(() -> DBGroupInfo.getGroup(groupId) != null);
        assertNotNull("the group did not reach this device", DBGroupInfo.getGroup(groupId));
        return groupId;
    }

    /**
     * Finds a phone by the local part of the user it signed in as.
     */
    private int phoneIndex(String user) {
        for (int i = 0; i < phones.size(); i++) {
            if (phones.get(i).getUser().getLocalpart().toString().equals(user)) return i;
        }
        // A user without a phone fails the test.
        throw new AssertionError("no phone for " + user);
    }

    /**
     * A private group made from Home with two friends, a picture, name and description.
     */
    @Test
    public void createAPrivateGroupWithTwoFriends() throws Exception {
        String me = user("gina");
        String bob = user("bob");
        String cat = user("cat");
        phone(bob);
        phone(cat);
        me(me, bob, cat);
        HomeActivity home = Accounts.home(PASSCODE);

        // Home's create-group shortcut opens the create screen.
        tap(home.findViewById(R.id.txtCreateGroup));
        CreateGroupActivity create = (CreateGroupActivity) Screens.follow(home);
        ListView friends = create.findViewById(R.id.contact_list);
        // With only bob picked, Next is refused with the participant message; picking cat too lets
        // it go on.
        tapRow(friends, bob);
        tap(create.findViewById(R.id.tvNext));
        assertEquals(create.getString(R.string.participant_msg), ShadowToast.getTextOfLatestToast());
        tapRow(friends, cat);
        tap(create.findViewById(R.id.tvNext));
        // The picture button opens a dialog whose gallery option starts the pick handled by
        // pick().
        tap(create.findViewById(R.id.create_room_pic));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.galleryImage));
        File photo = photo(0x3366cc);
        pick(create, photo);
        type(create, R.id.create_room_name, "Hikers");
        type(create, R.id.roomDesc, "Weekend walks");
        // Create starts the group chat screen and finishes the create screen.
        tap(create.findViewById(R.id.tvCreate));

        Intent chat = nextStarted(create);
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        String groupId = chat.getStringExtra("groupId");
        assertEquals("Hikers", chat.getStringExtra("groupName"));
        // The creator opens the chat as its admin.
        assertTrue(chat.getBooleanExtra("is_group_admin", false));
        assertTrue(create.isFinishing());
        DBGroupInfo group = DBGroupInfo.getGroup(groupId);
        // The device stores this user as the group's admin and both friends among its members.
        assertEquals(me, group.getGroupAdmin());
        assertTrue(group.getGroupMembers().contains(bob) && group.getGroupMembers().contains(cat));

        // The friends' phones are told they are members, and read the room as it was made.
        Screens.waitFor(() -> toldOf(bob, groupId, bob, MUCLightAffiliation.member) && toldOf(cat, groupId, cat, MUCLightAffiliation.member));
        // Repeats the awaited condition as an assertion, so a member who was never told fails the
        // test here.
        assertTrue(toldOf(cat, groupId, cat, MUCLightAffiliation.member));
        // The name and description are set once the room is made.
        Screens.waitFor(() -> toldOfConfiguration(bob, groupId, "Hikers"));
        // phones.get(0) is bob's phone, the first one made; reading the room through it shows the
        // server's copy.
        MUCLightRoomInfo room = room(phones.get(0), groupId).getFullInfo();
        assertEquals("Hikers", room.getConfiguration().getRoomName());
        assertEquals("Weekend walks", room.getConfiguration().getSubject());
        // This device's user is the room's owner because its connection created the room.
        assertEquals(MUCLightAffiliation.owner, members(phones.get(0), groupId).get(me));
        assertEquals(MUCLightAffiliation.member, members(phones.get(0), groupId).get(cat));

        // The picture goes up to S3 as the group's, and the members are told.
        uploadPicture();
        Screens.waitFor(() -> toldOfPicture(cat, groupId));
        assertTrue(toldOfPicture(cat, groupId));
        // The S3 object equals the picked file byte for byte.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), picture(groupId));
    }

    /**
     * A public group made from the Groups screen, with the fee field checked and the chat server
     * briefly offline.
     */
    @Test
    public void createAPublicGroupWithAFee() throws Exception {
        String me = user("hana");
        me(me);
        HomeActivity home = Accounts.home(PASSCODE);
        GroupFragment groups = groups(home);

        // The Groups screen's add button opens a screen for choosing the kind of group.
        tap(groups.getView().findViewById(R.id.addGroup));
        CreateGroupTypeActivity type = (CreateGroupTypeActivity) Screens.follow(home);
        Screens.click(type.findViewById(R.id.radioBtnPublic));
        assertTrue(((RadioButton) type.findViewById(R.id.radioBtnPublic)).isChecked());
        tap(type.findViewById(R.id.tvNext));
        CreateGroupActivity create = (CreateGroupActivity) Screens.follow(type);
        // The fee field is shown after choosing a public group.
        assertTrue(create.findViewById(R.id.edtMemberFee).isShown());
        type(create, R.id.create_room_name, "Chess club");
        type(create, R.id.roomDesc, "Openings and endgames");
        // A fee starting with 0, such as "05", is refused with the start_with_0_err message.
        type(create, R.id.edtMemberFee, "05");
        tap(create.findViewById(R.id.tvCreate));
        assertEquals(create.getString(R.string.start_with_0_err), ShadowToast.getTextOfLatestToast());
        type(create, R.id.edtMemberFee, "5");
        // With the chat server away, the wait ends with a message.
        Accounts.chatOffline();
        tap(create.findViewById(R.id.tvCreate));
        assertFalse(CommonProgressDialog.isShowing());
        assertEquals(create.getString(R.string.some_problem_occured), ShadowToast.getTextOfLatestToast());
        Accounts.chatOnline();
        // Back online, the same form creates the group.
        tap(create.findViewById(R.id.tvCreate));

        Intent chat = nextStarted(create);
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        // A public group opens its chat as a static group.
        assertTrue(chat.getBooleanExtra("is_static_group", false));
        String groupId = chat.getStringExtra("groupId");
        assertEquals("Chess club", DBGroupInfo.getGroup(groupId).getName());
        // Its admin is stored as the user name with "@@PUBLICADMIN" added.
        assertEquals(me + "@@PUBLICADMIN", DBGroupInfoAdmins.getGroupInfo(groupId).getAdmins());

        // The server lists it among the public groups, with its fee and its admin.
        String listing = onServer("/ciravn/users/getPublicRoomWithFee", "").toString();
        assertTrue(listing, listing.contains("\"group_id\":\"" + groupId + "\""));
        assertTrue(listing, listing.contains("\"member_fee\":\"5\""));
        assertTrue(listing, listing.contains("\"group_admin\":\"" + me + HOST + "\""));
    }

    /**
     * A public group made on the server by bob reaches this device, which then joins by a shared
     * link.
     */
    @Test
    public void getThePublicGroupsAndJoinOneByItsInviteLink() throws Exception {
        String me = user("ivan");
        String bob = user("bob");
        phone(bob);
        // Made directly through the API server with bob as admin and a fee of 3; its id is the
        // first entry of room_data.
        String groupId = onServer("/ciravn/users/createGroupWithFee", "roomname=Runners&subject=Morning+runs&member_fee=3&admin=" + bob)
                .getAsJsonArray("room_data").get(0).getAsJsonObject().get("group_id").getAsString();
        // This device signs in only after the group exists, so the public group arrives with its
        // chat session.
        me(me);

        // The public groups come with the chat session, muted and run by their admin.
        Screens.waitFor(() -> DBGroupInfo.getGroup(groupId) != null);
        assertEquals("Runners", DBGroupInfo.getGroup(groupId).getName());
        assertEquals(bob + "@@PUBLICADMIN", DBGroupInfoAdmins.getGroupInfo(groupId).getAdmins());
        // A public group is stored muted, with the mute flag 1.
        assertEquals(1, DBGroupMuteNotifications.getGroupInfo(groupId).isMuteNotification());
        assertFalse(DBGroupInfo.getGroup(groupId).getGroupMembers().contains(me));
        // Offline here, so the join can happen only when the next session starts.
        Accounts.chatOffline();

        // The link someone shared (GroupInfoFragment's invite) opens the app; the next session joins.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(AppController.getInstance().getString(R.string.link) + "group/" + groupId));
        link.setComponent(link.resolveActivity(AppController.getInstance().getPackageManager()));
        // The link opens behind the passcode lock.
        PasscodeActivity lock = (PasscodeActivity) Screens.follow(Screens.start(link));
        // Back online before the passcode is typed, so the session that starts with Home joins the
        // group.
        Accounts.chatOnline();
        Accounts.type(lock, PASSCODE);
        HomeActivity home = (HomeActivity) Screens.follow(lock);

        // Bob, the group's admin, is told this user became a member.
        Screens.waitFor(() -> toldOf(bob, groupId, me, MUCLightAffiliation.member));
        assertTrue(toldOf(bob, groupId, me, MUCLightAffiliation.member));
        assertEquals(MUCLightAffiliation.member, members(phones.get(0), groupId).get(me));
        Screens.waitFor(() -> DBGroupInfo.getGroup(groupId).getGroupMembers().contains(me));
        assertTrue(DBGroupInfo.getGroup(groupId).getGroupMembers().contains(bob));
        // The joined group is listed on the Groups screen.
        assertTrue(groupNames(groups(home)).contains("Runners"));
    }

    /**
     * A chat in this user's group with receipts, a mention and a promotion's words sent as plain
     * text.
     */
    @Test
    public void chatInAGroupWithReadReceiptsAndMentions() throws Exception {
        String me = user("uma");
        String bob = user("bob");
        String cat = user("cat");
        XMPPTCPConnection bobsPhone = phone(bob);
        phone(cat);
        me(me, bob, cat);
        String groupId = myGroup(me, "Sailors", bob, cat);
        // Bob mentions this device's user; the returned id is used to match the receipts.
        String morning = say(bobsPhone, groupId, "morning @" + me);
        // This device tells the group it has the message (a type 5 receipt)...
        Screens.waitFor(() -> receipt(bob, morning, me, 5));
        assertTrue(receipt(bob, morning, me, 5));
        HomeActivity home = Accounts.home(PASSCODE);
        GroupChatActivity chat = chat(home, "Sailors");
        assertEquals("Sailors", ((TextView) chat.findViewById(R.id.textView_name)).getText().toString());
        // The chat shows the received text alone.
        assertEquals(List.of("morning @" + me), shown(chat));
        // ...and that it was read, once the chat shows it (type 6).
        Screens.waitFor(() -> receipt(bob, morning, me, 6));
        assertTrue(receipt(bob, morning, me, 6));

        // A member is mentioned by picking them from the members that "@" and a name's start list.
        chat.editTextMessage.setText("see you @" + bob.substring(0, 3));
        RecyclerView suggestions = Accounts.laidOut(chat.findViewById(R.id.recyclerView_mentions));
        assertTrue(suggestions.isShown());
        // The only suggestion is bob.
        assertEquals(1, suggestions.getAdapter().getItemCount());
        tap(suggestions.findViewHolderForAdapterPosition(0).itemView);
        // Picking it puts the full name and a space after the "@" and hides the list.
        assertEquals("see you @" + bob + " ", chat.editTextMessage.getText().toString());
        assertFalse(suggestions.isShown());
        tap(chat.findViewById(R.id.textView_send));
        // The sent text is shown after the received one; shown() trims the trailing space.
        assertEquals(List.of("morning @" + me, "see you @" + bob), shown(chat));

        // Every member gets it from the group, with this user as its sender.
        Screens.waitFor(() -> texts(cat, groupId).size() == 2);
        // Keeps the last message whose resource is this user's JID, i.e. the one this device sent.
        Message mine = null;
        for (Message message : received.get(cat)) {
            if (message.getFrom().getResourceOrEmpty().toString().equals(me + HOST)) mine = message;
        }
        assertNotNull(mine);
        assertEquals("see you @" + bob, Peer.text(mine));
        // A member's read receipt for it is kept per member on this device.
        String readId = "GR" + System.currentTimeMillis();
        Message read = new Message(JidCreate.from(groupId + SERVICE), Message.Type.groupchat);
        read.setStanzaId(readId);
        read.setBody(new JSONObject().put("name", "Sailors").put("groupId", groupId + SERVICE).put("userId", bob)
                .put("type", 6).put("messageId", mine.getStanzaId()).toString());
        bobsPhone.sendStanza(read);
        String sent = mine.getStanzaId();
        // DBGroupStatus keeps the status per room JID, message id and member; the wait ends once
        // bob's row exists.
        Screens.waitFor(() -> !DBGroupStatus.getGroupInfo(groupId + SERVICE, sent, bob).isEmpty());
        assertEquals(6, DBGroupStatus.getGroupInfo(groupId + SERVICE, sent, bob).get(0).getStatus());

        // A member's own text in the words of a promotion makes no one a sub-admin.
        say(bobsPhone, groupId, bob + " added as sub admin by " + me);
        Screens.waitFor(() -> shown(chat).contains(bob + " added as sub admin by " + me));
        // No admins row exists for the group, so the text made no one a sub-admin.
        assertNull(DBGroupInfoAdmins.getGroupInfo(groupId));
    }

    /**
     * The info screen of this user's group: its name, description, members and media.
     */
    @Test
    public void seeTheGroupsInfoAndMembers() throws Exception {
        String me = user("jon");
        String bob = user("bob");
        String cat = user("cat");
        phone(bob);
        me(me, bob, cat);
        String groupId = myGroup(me, "Climbers", bob, cat);
        // A picture received in the group, stored through ChatMedia, so the media folder has one
        // photo.
        ChatMedia.received(groupId, true, "jpg", "IMG_" + groupId + ".jpg", Files.readAllBytes(photo(0x3366cc).toPath()),
                System.currentTimeMillis());
        HomeActivity home = Accounts.home(PASSCODE);
        GroupInfoActivity info = info(home, "Climbers");

        // Waits for three members plus the two extra rows.
        ListView list = memberList(info, 3);
        // The nickname is shown first, then the group's name in parentheses.
        assertEquals("Climbers\n(Climbers)", ((TextView) info.findViewById(R.id.groupInfoName)).getText().toString());
        assertEquals("Weekend walks", ((TextView) info.findViewById(R.id.groupInfoDesc)).getText().toString());
        // Names are expected in ascending String order, with " (" + the admin label + ")" after
        // the admin's name.
        List<String> expected = new ArrayList<>(List.of(bob, cat, me + " (" + info.getString(R.string.admin) + ")"));
        expected.sort(String::compareTo);
        assertEquals(expected, memberNames(list));
        assertTrue(info.findViewById(R.id.addMember).isShown());
        assertTrue(info.findViewById(R.id.onExitClick).isShown());
        // Admins are stored as a comma-ended list, "me," for a single admin.
        assertEquals(me + ",", DBGroupInfoAdmins.getGroupInfo(groupId).getAdmins());

        // The group's media, links and docs open from its info: the picture received in the group is listed.
        tap(list.findViewById(R.id.groupMediaInfo));
        Fragment folder = info.getSupportFragmentManager().findFragmentById(R.id.container);
        // The first pager page is the media list.
        RecyclerView media = ((FragmentPagerAdapter) ((ViewPager) folder.getView().findViewById(R.id.viewpager)).getAdapter())
                .getItem(0).getView().findViewById(R.id.rv);
        Screens.waitFor(() -> media.getAdapter() != null);
        // The media list shows a "Today" heading and a count of one photo.
        assertEquals(List.of("Today", "1 Photos"), Screens.texts(Accounts.laidOut(media)));
    }

    /**
     * The invite link from the info screen is shared through a chooser.
     */
    @Test
    public void inviteToTheGroupByLink() throws Exception {
        String me = user("kim");
        String bob = user("bob");
        String cat = user("cat");
        phone(bob);
        me(me, bob, cat);
        String groupId = myGroup(me, "Readers", bob, cat);
        HomeActivity home = Accounts.home(PASSCODE);
        GroupInfoActivity info = info(home, "Readers");
        memberList(info, 3);

        tap(info.findViewById(R.id.inviteViaLink));
        Intent chooser = nextStarted(info);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose text ends with the link resource plus
        // "group/" and the id.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(info.getString(R.string.link) + "group/" + groupId));
    }

    /**
     * The info screen changes the group's picture, nickname and name.
     */
    @Test
    public void renameTheGroupAndGiveItANickname() throws Exception {
        String me = user("lena");
        String bob = user("bob");
        String cat = user("cat");
        phone(bob);
        me(me, bob, cat);
        String groupId = myGroup(me, "Cyclists", bob, cat);
        HomeActivity home = Accounts.home(PASSCODE);
        GroupInfoActivity info = info(home, "Cyclists");

        // The picture's edit button opens the same picture dialog as on create.
        tap(info.findViewById(R.id.editImage));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.galleryImage));
        File photo = photo(0xcc6633);
        pick(info, photo);
        uploadPicture();
        Screens.waitFor(() -> toldOfPicture(bob, groupId));
        assertTrue(toldOfPicture(bob, groupId));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), picture(groupId));

        // Tapping the name asks for a nickname in an alert whose view is the EditText.
        tap(info.findViewById(R.id.groupInfoName));
        AlertDialog nickname = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(nickname).getView();
        field.setText("Tour de town");
        answer(AlertDialog.BUTTON_POSITIVE);
        // The nickname is stored on the device only and shown above the name.
        assertEquals("Tour de town", DBGroupInfoNickName.getGroupInfo(groupId).getGroupInfoNickName());
        assertEquals("Tour de town\n(Cyclists)", ((TextView) info.findViewById(R.id.groupInfoName)).getText().toString());

        // The edit button opens a rename dialog; OK renames and finishes the info screen.
        tap(info.findViewById(R.id.edit_button));
        android.app.Dialog rename = ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.editText)).setText("Road cyclists");
        tap(rename.findViewById(R.id.tvOK));
        assertTrue(info.isFinishing());
        assertEquals("Road cyclists", DBGroupInfo.getGroup(groupId).getName());
        // The new name reaches the room's configuration and bob's phone.
        Screens.waitFor(() -> toldOfConfiguration(bob, groupId, "Road cyclists"));
        assertEquals("Road cyclists", room(phones.get(0), groupId).getConfiguration().getRoomName());
        assertTrue("the members are told the new name", toldOfConfiguration(bob, groupId, "Road cyclists"));
    }

    /**
     * A friend who is not in the group is added from the info screen.
     */
    @Test
    public void addAFriendToTheGroup() throws Exception {
        String me = user("mona");
        String bob = user("bob");
        String cat = user("cat");
        String dan = user("dan");
        phone(dan);
        me(me, bob, cat, dan);
        String groupId = myGroup(me, "Painters", bob, cat);
        HomeActivity home = Accounts.home(PASSCODE);
        GroupInfoActivity info = info(home, "Painters");
        memberList(info, 3);

        tap(info.findViewById(R.id.addMember));
        ListView friends = info.findViewById(R.id.contact_list);
        // Only dan is offered, as bob and cat are already members.
        assertEquals(1, friends.getAdapter().getCount());
        tapRow(friends, dan);
        // Confirming finishes the info screen.
        tap(info.findViewById(R.id.create));
        assertTrue(info.isFinishing());

        // Also waits for bob to be in the stored member list, so the device's update has been
        // written.
        Screens.waitFor(() -> toldOf(dan, groupId, dan, MUCLightAffiliation.member)
                && DBGroupInfo.getGroup(groupId).getGroupMembers().contains(bob));
        assertTrue(toldOf(dan, groupId, dan, MUCLightAffiliation.member));
        assertEquals(MUCLightAffiliation.member, members(phones.get(0), groupId).get(dan));
        String stored = DBGroupInfo.getGroup(groupId).getGroupMembers();
        // All three members are kept in the device's list.
        assertTrue(stored, stored.contains(dan) && stored.contains(bob) && stored.contains(cat));
    }

    /**
     * A member is made sub-admin and another removed from the info screen.
     */
    @Test
    public void makeAMemberSubAdminAndRemoveAnother() throws Exception {
        String me = user("nora");
        String bob = user("bob");
        String cat = user("cat");
        phone(bob);
        phone(cat);
        me(me, bob, cat);
        String groupId = myGroup(me, "Gardeners", bob, cat);
        HomeActivity home = Accounts.home(PASSCODE);
        GroupInfoActivity info = info(home, "Gardeners");
        ListView list = memberList(info, 3);

        // A long press on a member's row opens the member options dialog.
        memberRow(list, bob).performLongClick();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.button_option_group_admin));
        // Confirming the promotion relabels bob's row as admin once the list refreshes.
        answer(AlertDialog.BUTTON_POSITIVE);
        String admin = bob + " (" + info.getString(R.string.admin) + ")";
        // The list is fetched from the screen on each check, since it is reloaded.
        Screens.waitFor(() -> memberNames(info.findViewById(R.id.group_info_member)).contains(admin));
        assertTrue(memberNames(memberList(info, 3)).contains(admin));
        Screens.waitFor(() -> texts(cat, groupId).contains(me + ": " + bob + " added as sub admin by " + me));
        // Cat's phone gets exactly one text in the group: this user's announcement of bob's
        // promotion.
        assertEquals(List.of(me + ": " + bob + " added as sub admin by " + me), texts(cat, groupId));

        // A sub-admin is not offered to be made one again.
        memberRow(memberList(info, 3), admin).performLongClick();
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.button_option_group_admin).isShown());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel));

        // Removing cat is confirmed, and the info screen finishes with "removed" set in its
        // result.
        memberRow(memberList(info, 3), cat).performLongClick();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.button_option_remove_user));
        answer(AlertDialog.BUTTON_POSITIVE);
        Screens.waitFor(info::isFinishing);
        assertTrue(shadowOf(info).getResultIntent().getBooleanExtra("removed", false));
        assertFalse(DBGroupInfo.getGroup(groupId).getGroupMembers().contains(cat));
        Screens.waitFor(() -> toldOf(cat, groupId, cat, MUCLightAffiliation.none));
        assertTrue(toldOf(cat, groupId, cat, MUCLightAffiliation.none));
        // Bob's phone gets the removal announcement in this wording from this user.
        assertTrue(texts(bob, groupId).contains(me + ": " + cat + " has removed from this group"));
        // Cat is no longer among the room's affiliations on the server.
        assertEquals(null, members(phones.get(0), groupId).get(cat));
    }

    /**
     * This user leaves one of bob's groups from its info screen and another by swiping its row.
     */
    @Test
    public void leaveAGroupFromItsInfoAndBySwipe() throws Exception {
        String me = user("olav");
        String bob = user("bob");
        String cat = user("cat");
        phone(bob);
        me(me, bob, cat);
        // Both groups are made by bob's phone, with this user and cat as members.
        String first = theirGroup(bob, "Swimmers", me, cat);
        String second = theirGroup(bob, "Divers", me, cat);
        HomeActivity home = Accounts.home(PASSCODE);
        GroupInfoActivity info = info(home, "Swimmers");

        tap(info.findViewById(R.id.onExitClick));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(info.isFinishing());
        // Leaving finishes the info screen with "exit" set in its result.
        assertTrue(shadowOf(info).getResultIntent().getBooleanExtra("exit", false));
        assertFalse(DBGroupInfo.getGroup(first).getGroupMembers().contains(me));
        Screens.waitFor(() -> toldOf(bob, first, me, MUCLightAffiliation.none));
        assertTrue(toldOf(bob, first, me, MUCLightAffiliation.none));
        assertEquals(null, members(phones.get(0), first).get(me));

        GroupFragment groups = groups(home);
        RecyclerView list = groups.getView().findViewById(R.id.recyclerViewGroupList);
        // The row is found by its name's position on the Groups screen.
        View row = list.findViewHolderForAdapterPosition(groupNames(groups).indexOf("Divers")).itemView;
        com.daimajia.swipe.SwipeLayout swipe = row.findViewById(R.id.swipe_item);
        // The row is opened to its right edge without animation, and the view at that edge is
        // tapped to leave.
        swipe.open(false, com.daimajia.swipe.SwipeLayout.DragEdge.Right);
        tap(swipe.getDragEdgeMap().get(com.daimajia.swipe.SwipeLayout.DragEdge.Right));
        answer(AlertDialog.BUTTON_POSITIVE);
        Screens.waitFor(() -> toldOf(bob, second, me, MUCLightAffiliation.none));
        assertTrue(toldOf(bob, second, me, MUCLightAffiliation.none));
        // The device drops this user from the second group's members after the server reports the
        // leave.
        Screens.waitFor(() -> !DBGroupInfo.getGroup(second).getGroupMembers().contains(me));
        assertFalse(DBGroupInfo.getGroup(second).getGroupMembers().contains(me));
    }

    /**
     * The Groups screen lists both groups and opens one as the active chat.
     */
    @Test
    public void listTheGroups() throws Exception {
        String me = user("pia");
        String bob = user("bob");
        phone(bob);
        me(me, bob);
        theirGroup(bob, "Bakers", me);
        String mine = myGroup(me, "Anglers", bob);
        HomeActivity home = Accounts.home(PASSCODE);
        GroupFragment groups = groups(home);
        assertFalse(groups.emptyView.isShown());
        // Anglers, made after Bakers, is listed first.
        assertEquals(List.of("Anglers", "Bakers"), groupNames(groups));

        RecyclerView list = groups.getView().findViewById(R.id.recyclerViewGroupList);
        tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rootView));
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent names the group as the active chat, and the app records it as its active
        // user.
        assertEquals(mine, chat.getStringExtra("active_chat_with"));
        // The default passed is true, so this asserts the extra is present and set to false.
        assertFalse(chat.getBooleanExtra("is_static_group", true));
        assertEquals(mine, AppController.getInstance().getActiveUser());
    }

    /**
     * A plain member's view, a forbidden server change and a sub-admin's attempt to remove the
     * creator.
     */
    @Test
    public void aMemberWhoIsNoAdminSeesOnlyTheCountAndASubAdminCannotRemoveTheCreator() throws Exception {
        String me = user("quin");
        String bob = user("bob");
        String cat = user("cat");
        phone(bob);
        me(me, bob, cat);
        String groupId = theirGroup(bob, "Poets", me, cat);
        HomeActivity home = Accounts.home(PASSCODE);
        GroupInfoActivity info = info(home, "Poets");

        // The server lists the members to admins only ("Invalid admin"): a member sees their number.
        TextView total = info.findViewById(R.id.textView_total_participants);
        Screens.waitFor(total::isShown);
        // The text is there_are_total, " 3 ", then participants_in_group.
        assertEquals(info.getString(R.string.there_are_total) + " 3 " + info.getString(R.string.participants_in_group), total.getText().toString());
        assertFalse(info.findViewById(R.id.addMember).isShown());
        assertFalse(info.findViewById(R.id.edit_button).isShown());
        assertFalse(info.findViewById(R.id.inviteViaLink).isShown());
        // Nor may a member change the room for others on the chat server.
        HashMap<Jid, MUCLightAffiliation> removal = new HashMap<>();
        removal.put(JidCreate.bareFrom(cat + HOST), MUCLightAffiliation.none);
        try {
            room(SmackConnection.xmppTcpConnection, groupId).changeAffiliations(removal);
            throw new AssertionError("a member removed another");
        } catch (XMPPException.XMPPErrorException e) {
            // The chat server refuses with the forbidden condition.
            assertEquals(XMPPError.Condition.forbidden, e.getXMPPError().getCondition());
        }

        // Made a sub-admin, the member manages the members, all but the group's creator.
        onServer("/ciravn/users/addAsModerator", "group_id=" + groupId + "&owner_id=" + bob + "&participant_id=" + me);
        Screens.waitFor(() -> DBGroupInfoAdmins.getGroupInfo(groupId) != null);
        assertEquals(me + ",", DBGroupInfoAdmins.getGroupInfo(groupId).getAdmins());
        // The info screen is reopened so it loads as an admin's, with the member list.
        info.finish();
        info = info(home, "Poets");
        ListView list = memberList(info, 3);
        // Bob, the creator, is shown as admin; removing him is confirmed.
        memberRow(list, bob + " (" + info.getString(R.string.admin) + ")").performLongClick();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.button_option_remove_user));
        answer(AlertDialog.BUTTON_POSITIVE);
        // The app answers with a message naming bob as the group's creator instead of removing
        // him.
        assertEquals("Can't Remove " + bob + " .because this one created the group.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Bob remains the room's owner and the info screen stays open.
        assertEquals(MUCLightAffiliation.owner, members(phones.get(0), groupId).get(bob));
        assertFalse(info.isFinishing());
    }

    /**
     * A joined public group's info screen opens as static and offers no leaving.
     */
    @Test
    public void aPublicGroupOpensAsStaticAndCannotBeLeft() throws Exception {
        String me = user("rosa");
        String bob = user("bob");
        phone(bob);
        // The group is made on the API server with bob as admin and a fee of 2.
        String groupId = onServer("/ciravn/users/createGroupWithFee", "roomname=Stargazers&subject=Clear+nights&member_fee=2&admin=" + bob)
                .getAsJsonArray("room_data").get(0).getAsJsonObject().get("group_id").getAsString();
        me(me);
        Screens.waitFor(() -> DBGroupInfo.getGroup(groupId) != null);
        // This user joins through the server's join call once the device has the group.
        onServer("/ciravn/users/joinParticipant", "group_id=" + groupId + "&participant_id=" + me);
        Screens.waitFor(() -> DBGroupInfo.getGroup(groupId).getGroupMembers().contains(me));
        HomeActivity home = Accounts.home(PASSCODE);
        GroupInfoActivity info = info(home, "Stargazers");
        // The info screen receives the static flag from the chat.
        assertTrue(info.getIntent().getBooleanExtra("is_static_group", false));

        // The participants area and the invite link are hidden for a static group.
        assertFalse(info.findViewById(R.id.participantsLayout).isShown());
        assertFalse(info.findViewById(R.id.inviteViaLink).isShown());
        // The latest alert before the tap is kept, so an unchanged latest alert afterwards shows
        // no exit was asked.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(info.findViewById(R.id.onExitClick));
        assertEquals("no exit is asked for", before, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(info.isFinishing());
        // This user remains a member of the room on the server.
        assertEquals(MUCLightAffiliation.member, members(phones.get(0), groupId).get(me));
    }
}
