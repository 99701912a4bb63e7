/*
 * Robolectric tests drive the Home screen against a local ApiServer. The server starts once per
 * class and stops after the class. Each test seeds the local database with contacts, groups and
 * messages through the small helpers here, then opens Home through Accounts. It acts on rows by
 * tapping and swiping, and checks the listed names, the stored messages, server settings, toasts
 * or the intents Home starts. The chat connection is taken offline after every test.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBGroupMuteNotifications;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.Constants.Constants;
import com.daimajia.swipe.SwipeLayout;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import server.ApiServer;

/** From Home: the recent conversations, deleting them, muting them, the app updates. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The one passcode handed both to sign-in and to opening Home, so the two calls always agree.
     */
    private static final String PASSCODE = "123456";

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once before any test in the class on port 8089 and shared by every test, so
        // per-test data is added by each test itself.
        ApiServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    @After
    public void chatOffline() throws Exception {
        // JUnit runs this after each test, failed ones included, so one test's online chat does
        // not carry into the next.
        Accounts.chatOffline();
    }

    private static void signIn(String user) throws Exception {
        Accounts.signIn(user, PASSCODE);
    }

    private static HomeActivity home() throws Exception {
        return Accounts.home(PASSCODE);
    }

    private static List<String> names(HomeActivity home) {
        return Accounts.names(home);
    }

    private static View row(HomeActivity home, String name) {
        return Accounts.row(home, name);
    }

    private static String text(View view, int id) {
        // The id must name a TextView inside the given view; if it is missing, findViewById
        // returns null and getText throws.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Saved at once and returned, so a test can change the message and save it again. The date is
     * the current time, so messages made later in a test sort as newer unless two fall in the same
     * millisecond. Mine marks a message the user sent, and seen marks it read.
     */
    private static DBMessage message(String number, boolean group, String text, boolean mine, boolean seen) {
        DBMessage message = new DBMessage();
        message.setNumber(number);
        message.setGroup(group);
        message.setMsg(text);
        message.setMimeType("text");
        message.setMyMsg(mine);
        message.setSeen(seen);
        message.setIsStory(false);
        message.setDate(new Date());
        message.save();
        return message;
    }

    private static void contact(String user, String name) {
        new DBRavnUser(user, name, 0, Constants.UserStatus.Available).save();
    }

    private static void group(String id, String name) {
        // The constructor takes the display name first and the id last, the reverse of this
        // helper's parameters.
        new DBGroupInfo(name, "bob,carol", "bob", id).save();
    }

    /** Taps the view, which the user must be able to see. */
    private static void tap(View view) throws Exception {
        // Asserting visibility first makes a test fail, rather than pass silently, when it taps an
        // action whose panel or bar is closed.
        assertTrue(view.isShown());
        Screens.click(view);
    }

    /** Runs a second of the screen's frames: the side menu slides open only as frames are drawn. */
    private static void frames(HomeActivity home) {
        View screen = home.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the window must already be laid out with a
        // nonzero width and height, or createBitmap throws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 steps of 16 ms come to 960 ms, about one second at 60 frames a second, and each draw
        // lets the menu's slide advance.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            screen.draw(canvas);
        }
    }

    /** Swipes the row open from the edge and taps the action it shows there. */
    private static void swipeAndTap(View row, SwipeLayout.DragEdge edge, int action) throws Exception {
        SwipeLayout swipe = row.findViewById(R.id.swipe_item);
        // Opens without smooth scrolling, so the status is Open at once with no frames to run.
        swipe.open(false, edge);
        assertEquals(SwipeLayout.Status.Open, swipe.getOpenStatus());
        // The view bound to that edge is checked by id, so the test taps the intended action:
        // delete on the right, mute or unmute on the left.
        View shown = swipe.getDragEdgeMap().get(edge);
        assertEquals(action, shown.getId());
        tap(shown);
    }

    private static void answer(int button) throws Exception {
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
    }

    private static int messagesOf(String number) {
        // Counts every stored message under the number, whether sent or received, so 0 means the
        // whole conversation was deleted.
        return DBMessage.find(DBMessage.class, "NUMBER = ?", number).size();
    }

    @Test
    public void browseSearchAndOpenRecentConversations() throws Exception {
        Accounts.signedIn("mia", PASSCODE, true);
        contact("bob", "Bob");
        group("hikers", "Hikers");
        message("bob", false, "hello", false, false);
        message("hikers", true, "trail at nine", false, false);
        HomeActivity home = home();
        // Hikers comes first because its message was saved after Bob's, and recents list the
        // newest first.
        assertEquals(List.of("Hikers", "Bob"), names(home));
        assertEquals("hello", text(row(home, "Bob"), R.id.tvLastMessage));

        SearchView search = home.findViewById(R.id.search_view);
        // False only changes the query text without submitting it. "bo" keeps Bob and drops
        // Hikers.
        search.setQuery("bo", false);
        assertEquals(List.of("Bob"), names(home));
        search.setQuery("", false);
        assertEquals(List.of("Hikers", "Bob"), names(home));

        tap(row(home, "Bob").findViewById(R.id.rootView));
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob", chat.getStringExtra("active_chat_with"));
        // One because Bob's single message is neither seen nor the user's own.
        assertEquals(1, chat.getIntExtra("unread_count", -1));
        tap(row(home, "Hikers").findViewById(R.id.rootView));
        chat = shadowOf(home).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("hikers", chat.getStringExtra("active_chat_with"));
        assertEquals(1, chat.getIntExtra("unread_count", -1));
        // The default passed is true, so this only passes if Home put the extra in and set it to
        // false.
        assertFalse(chat.getBooleanExtra("is_static_group", true));
    }

    @Test
    public void deleteConversationsBySwipeAndWithTheEditBar() throws Exception {
        signIn("nina");
        contact("bob", "Bob");
        contact("carol", "Carol");
        group("hikers", "Hikers");
        message("bob", false, "hello", false, true);
        message("carol", false, "hi", false, true);
        message("hikers", true, "trail at nine", false, true);
        // Friends on the server too: once online the app rebuilds its contacts from the server's list.
        Accounts.registerOnServer("bob", "111111");
        Accounts.registerOnServer("carol", "111111");
        Accounts.befriend("bob", "nina");
        Accounts.befriend("carol", "nina");
        // Goes online only after bob and carol are registered and befriended, so the contacts
        // rebuilt from the server still hold both.
        Accounts.chatOnline();
        HomeActivity home = home();

        swipeAndTap(row(home, "Bob"), SwipeLayout.DragEdge.Right, R.id.rlDelete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, messagesOf("bob"));
        // Deleting removes the row as well as the stored messages, leaving Hikers then Carol in
        // date order.
        assertEquals(List.of("Hikers", "Carol"), names(home));
        swipeAndTap(row(home, "Hikers"), SwipeLayout.DragEdge.Right, R.id.rlDelete);
        // The prompt is the delete_group text, a space, the group's name, then " ?".
        assertEquals(home.getString(R.string.delete_group) + " Hikers ?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, messagesOf("hikers"));
        assertEquals(List.of("Carol"), names(home));

        // The edit button swaps the top bar for the side edit bar, where rows can be checked and
        // deleted together.
        tap(home.findViewById(R.id.textView_edit));
        assertTrue(home.findViewById(R.id.sideEditBar).isShown());
        tap(row(home, "Carol").findViewById(R.id.chatChecked));
        tap(home.findViewById(R.id.textDelete));
        // The negative button cancels, so Carol's one message is still stored.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, messagesOf("carol"));
        tap(home.findViewById(R.id.textDelete));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, messagesOf("carol"));
        // A confirmed delete also leaves edit mode: the edit bar hides and the top bar shows
        // again.
        assertFalse(home.findViewById(R.id.sideEditBar).isShown());
        assertTrue(home.findViewById(R.id.topBarLayout).isShown());
        assertEquals(List.of(), names(home));
        assertTrue(Accounts.recents(home).getView().findViewById(R.id.emptyView).isShown());
    }

    @Test
    public void muteAndUnmuteAContactAndAGroup() throws Exception {
        signIn("olga");
        Accounts.registerOnServer("bob", "111111");
        contact("bob", "Bob");
        group("hikers", "Hikers");
        message("bob", false, "hello", false, true);
        message("hikers", true, "trail at nine", false, true);
        // What the chat connection stores when a group's first message comes in.
        new DBGroupMuteNotifications("hikers", 0).save();
        HomeActivity home = home();

        swipeAndTap(row(home, "Bob"), SwipeLayout.DragEdge.Left, R.id.rlMute);
        // Waits for the toast, because the mute reaches the server before Home reports it. The
        // server then holds "1" and the local contact is flagged muted.
        Screens.waitFor(() -> "Notifications muted.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Notifications muted.", ShadowToast.getTextOfLatestToast());
        assertEquals("1", ApiServer.notificationSetting("bob", "bob"));
        assertTrue(DBRavnUser.getUserInfo("bob").isMuteNotifications());
        // Once muted, the left edge holds the unmute action, which the id check in swipeAndTap
        // confirms.
        swipeAndTap(row(home, "Bob"), SwipeLayout.DragEdge.Left, R.id.rlUnMute);
        Screens.waitFor(() -> "0".equals(ApiServer.notificationSetting("bob", "bob")));
        assertEquals("0", ApiServer.notificationSetting("bob", "bob"));
        assertFalse(DBRavnUser.getUserInfo("bob").isMuteNotifications());

        swipeAndTap(row(home, "Hikers"), SwipeLayout.DragEdge.Left, R.id.rlMute);
        // The group flag is read right after the tap with no waitFor, and it goes 1 on mute and
        // back to 0 on unmute.
        assertEquals(1, DBGroupMuteNotifications.getGroupInfo("hikers").isMuteNotification());
        swipeAndTap(row(home, "Hikers"), SwipeLayout.DragEdge.Left, R.id.rlUnMute);
        assertEquals(0, DBGroupMuteNotifications.getGroupInfo("hikers").isMuteNotification());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void readTheAppUpdates() throws Exception {
        signIn("pete");
        ApiServer.addUpdate("admin", "Version 2 is out");
        ApiServer.addUpdate("admin", "Stories now last three days");
        HomeActivity home = home();
        tap(home.findViewById(R.id.imageView_menu));
        // Without these frames the menu stays closed and the tap's visibility check fails.
        frames(home);
        ListView menu = home.findViewById(R.id.listView_slider_menu);
        tap(menu.getChildAt(HomeActivity.MENU_UPDATES).findViewById(R.id.rl_row));
        // Waits until Home has started the updates screen, then peeks without taking the intent so
        // the next line can still get it.
        Screens.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);

        RavnUpdates updates = (RavnUpdates) Screens.start(shadowOf(home).getNextStartedActivity());
        RecyclerView list = updates.findViewById(R.id.recyclerView_updates);
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            messages.add(text(row, R.id.textView_content));
            assertEquals("admin", text(row, R.id.textView_from));
            // Two-digit day, a month word, a comma, a four-digit year, then hours and minutes.
            assertTrue(text(row, R.id.textView_time).matches("\\d\\d \\w+, \\d{4} \\d\\d:\\d\\d"));
        }
        // Newest first: the update added second is listed first.
        assertEquals(List.of("Stories now last three days", "Version 2 is out"), messages);
        // With updates present, the no-updates text stays hidden.
        assertFalse(updates.findViewById(R.id.textView_no_updates).isShown());
    }

    @Test
    public void recentsShowEachConversationByItsLatestMessageNewestFirst() throws Exception {
        Accounts.signedIn("quinn", PASSCODE, true);
        contact("bob", "Bob");
        contact("carol", "Carol");
        message("bob", false, "first", false, true);
        message("carol", false, "hi", false, true);
        // Bob's latest message is the user's own, yet it still becomes the row's last message, so
        // rows go by date whatever the sender.
        message("bob", false, "latest", true, true);
        HomeActivity home = home();
        assertEquals(List.of("Bob", "Carol"), names(home));
        assertEquals("latest", text(row(home, "Bob"), R.id.tvLastMessage));

        // A message coming in while Home is shown, as the chat connection stores and announces it.
        DBMessage incoming = message("carol", false, "are you there?", false, false);
        // One second ahead so the incoming message is newer than every earlier one even if all
        // were saved in the same millisecond.
        incoming.setDate(new Date(System.currentTimeMillis() + 1000));
        incoming.save();
        // The package makes the broadcast explicit to this app. The extras give the stored
        // message's id and the sender's number.
        home.sendBroadcast(new Intent("rcn.xmpp.newmessage").setPackage(home.getPackageName())
                .putExtra("b_message_id", incoming.getId()).putExtra("b_phoneNumber", "carol"));
        // Carol moves above Bob once Home has handled the broadcast and re-sorted.
        Screens.waitFor(() -> names(home).get(0).equals("Carol"));
        assertEquals(List.of("Carol", "Bob"), names(home));
        assertEquals("are you there?", text(row(home, "Carol"), R.id.tvLastMessage));
    }

    @Test
    public void unreadBadgesCountOnlyUnseenMessagesFromTheOtherSide() throws Exception {
        Accounts.signedIn("rita", PASSCODE, true);
        contact("bob", "Bob");
        contact("carol", "Carol");
        group("hikers", "Hikers");
        message("bob", false, "one", false, false);
        message("bob", false, "read", false, true);
        message("bob", false, "mine", true, false);
        message("bob", false, "two", false, false);
        message("carol", false, "hi", false, true);
        message("hikers", true, "trail at nine", false, false);
        HomeActivity home = home();
        // Two counts only "one" and "two": "read" is seen and "mine" was sent by the user.
        assertEquals("2", text(row(home, "Bob"), R.id.tvUnRed));
        assertTrue(row(home, "Bob").findViewById(R.id.tvUnRed).isShown());
        // Carol's messages are all seen, so her badge is hidden rather than showing zero.
        assertFalse(row(home, "Carol").findViewById(R.id.tvUnRed).isShown());
        assertEquals("1", text(row(home, "Hikers"), R.id.tvUnRed));

        // Reading the chat marks its messages seen and announces it.
        for (DBMessage message : DBMessage.find(DBMessage.class, "NUMBER = ?", "bob")) {
            message.setSeen(true);
            message.save();
        }
        home.sendBroadcast(new Intent("rcn.xmpp.updateseenmessage").putExtra("b_phoneNumber", "bob"));
        // Runs the main looper so the broadcast reaches Home and the row refreshes before the
        // check.
        ShadowLooper.idleMainLooper();
        assertFalse(row(home, "Bob").findViewById(R.id.tvUnRed).isShown());
    }
}
