/*
 * Tests the one-to-one chat against a real peer account: history and unread divider, read and
 * delivery receipts, encrypted sending and tick states, the disguised notification that reopens
 * the chat through the passcode, typing events, quoted replies, the encryption switch,
 * notifications from another friend, and paging older history. friends creates both accounts, the
 * peer sends while this device is offline, and openChat goes online, waits for the expected unread
 * count, and opens the chat from Home. row, shown and ticks read what the chat's list shows.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.xmpp.SmackConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import server.ApiServer;

/** The one-to-one chat, each from the app's start with a second account on the other side. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private static final String PASSCODE = "123456";

    private String me;
    private Peer peer;
    /**
     * Set by openChat, so later checks can look at the chat's row on Home.
     */
    private HomeActivity home;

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
        if (peer != null) {
            peer.close();
        }
    }

    /** This device signed in as a new user and a friend on another device, in this device's contacts. */
    private void friends(String name) throws Exception {
        // The suffix in base 36 makes both user names different for each test.
        String suffix = Long.toString(System.nanoTime(), 36);
        me = "me" + suffix;
        Accounts.signIn(me, PASSCODE);
        peer = Peer.friendOf(me, name + suffix);
    }

    /** Goes online after the friend's messages were sent, then from the app's start to the chat on Home. */
    private ChatActivity openChat(int unread) throws Exception {
        // Going online after the peer's sends means those messages arrive as held offline. Waiting
        // for the exact unread count ensures they all have.
        Accounts.chatOnline();
        Screens.waitFor(() -> DBMessage.unReadMessageCount(peer.user) == unread);
        assertEquals(unread, DBMessage.unReadMessageCount(peer.user));
        home = Accounts.home(PASSCODE);
        return Accounts.openChat(home, peer.user);
    }

    /**
     * Saves a message straight to the database as Sent. Its messageId is number plus "_" plus
     * minutesAgo, so stored messages need different minutesAgo. Others' messages are saved as
     * seen, so they never count as unread.
     */
    private static DBMessage stored(String number, String text, boolean mine, long minutesAgo) {
        DBMessage message = new DBMessage();
        message.setNumber(number);
        message.setFromId(number);
        message.setMessageId(number + "_" + minutesAgo);
        message.setMsg(text);
        message.setMyMsg(mine);
        message.setSeen(!mine);
        message.setIsStory(false);
        message.setSent(Constants.MessageDeliveryStatus.Sent);
        // Dated minutesAgo minutes before now, for example 60 is one hour earlier, which sets its
        // place in the history.
        message.setDate(new Date(System.currentTimeMillis() - minutesAgo * 60000));
        message.save();
        return message;
    }

    private static View row(ChatActivity chat, int position) {
        return Accounts.laidOut(chat.findViewById(R.id.recyclerView_chat)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of each message on the chat screen, oldest first. */
    private static List<String> shown(ChatActivity chat) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < chat.messages.size(); i++) {
            texts.add(((TextView) row(chat, i).findViewById(R.id.message_text)).getText().toString());
        }
        return texts;
    }

    /** The status icon of the own message in the row. */
    private static int ticks(ChatActivity chat, int position) {
        ImageView status = row(chat, position).findViewById(R.id.tvStatus);
        // The resource id the status icon's drawable was created from, or 0 when no icon is shown.
        return status.isShown() ? shadowOf(status.getDrawable()).getCreatedFromResId() : 0;
    }

    private static void send(ChatActivity chat, String text) throws Exception {
        chat.editTextMessage.setText(text);
        Screens.click(chat.findViewById(R.id.textView_send));
    }

    @Test
    public void openAChatWithItsHistoryUnreadMessagesAndReadReceipts() throws Exception {
        friends("bob");
        DBMessage asked = stored(peer.user, "how was the trip?", true, 60);
        stored(peer.user, "long drive", false, 50);
        // Sent while this device was offline: the server keeps them for it.
        String first = peer.send(me, "we are back", true);
        // A short pause gives the two sent messages distinct times, so they keep their order.
        Thread.sleep(10);
        String second = peer.send(me, "call me", true);
        ChatActivity chat = openChat(2);

        assertEquals(peer.user, chat.activeChatWith);
        assertEquals(peer.user, ((TextView) chat.findViewById(R.id.textView_name)).getText().toString());
        // Stored history and newly arrived messages are shown together, oldest first.
        assertEquals(List.of("how was the trip?", "long drive", "we are back", "call me"), shown(chat));
        // The unread divider sits on the first unread message, row 2, and counts both messages.
        assertTrue(row(chat, 2).findViewById(R.id.rl_new_msg).isShown());
        assertEquals("2 new messages", ((TextView) row(chat, 2).findViewById(R.id.txtview_unread_msg)).getText().toString());
        assertFalse(row(chat, 1).findViewById(R.id.rl_new_msg).isShown());

        // Shown, the two unread ones are reported displayed to the other side and no longer count as unread.
        peer.nextEvent("displayed", first);
        peer.nextEvent("displayed", second);
        Screens.waitFor(() -> DBMessage.unReadMessageCount(peer.user) == 0);
        assertEquals(0, DBMessage.unReadMessageCount(peer.user));
        ShadowLooper.idleMainLooper();
        assertFalse(Accounts.row(home, peer.user).findViewById(R.id.tvUnRed).isShown());

        // The other side's read receipt for my message shows as the purple double tick.
        assertEquals(R.mipmap.ic_chats_single_tick, ticks(chat, 0));
        peer.sendDisplayed(me, asked.getMessageId());
        Screens.waitFor(() -> ticks(chat, 0) == R.mipmap.ic_chats_double_tick_purple);
        assertEquals(R.mipmap.ic_chats_double_tick_purple, ticks(chat, 0));
    }

    @Test
    public void sendATextMessageThatTheOtherSideReceivesAndDecrypts() throws Exception {
        friends("carol");
        peer.send(me, "are you there?", true);
        ChatActivity chat = openChat(1);

        send(chat, "on my way");
        // Sending clears the field.
        assertEquals("", chat.editTextMessage.getText().toString());
        assertEquals(List.of("are you there?", "on my way"), shown(chat));
        Message received = peer.nextText();
        assertEquals("on my way", Peer.text(received));
        // The body on the wire does not hold the text; Peer.text recovers it.
        assertFalse(received.getBody().contains("on my way"));
        // The app's own stream to the server is under TLS.
        assertTrue(SmackConnection.xmppTcpConnection.isSecureConnection());
        // The server's acknowledgement, then the other side's delivery receipt.
        Screens.waitFor(() -> ticks(chat, 1) == R.mipmap.ic_chats_single_tick);
        // The single tick comes first, with the message stored as Sent, and the peer's delivery
        // receipt then turns it into a double tick.
        assertEquals(R.mipmap.ic_chats_single_tick, ticks(chat, 1));
        assertEquals(Constants.MessageDeliveryStatus.Sent, DBMessage.getMessageByMessageId(received.getStanzaId()).getSent());
        peer.sendDelivered(me, received.getStanzaId());
        Screens.waitFor(() -> ticks(chat, 1) == R.mipmap.ic_chats_double_tick);
        assertEquals(R.mipmap.ic_chats_double_tick, ticks(chat, 1));
    }

    @Test
    public void aMessageWhileTheChatIsClosedIsNotifiedDisguisedAndOpensTheChatThroughThePasscode() throws Exception {
        friends("fay");
        // These two settings replace the notification's title and text.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("notifications_title", "Weather").putString("notifications_text", "Sunny all week").commit();
        peer.send(me, "hello", true);
        ChatActivity chat = openChat(1);
        // Going back to Home and then sending the app to the background closes the chat, so the
        // next message is notified.
        Screens.back(chat);
        Screens.background(home);

        // The message notification is Utils' id 11111; the one for "hello" came before the app was opened.
        NotificationManager notifications = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each message replaces the notification with id 11111, so a new object shows the new
        // message has been notified.
        Notification before = shadowOf(notifications).getNotification(11111);
        String id = peer.send(me, "free tonight?", true);
        Screens.waitFor(() -> shadowOf(notifications).getNotification(11111) != before);
        Notification notification = shadowOf(notifications).getNotification(11111);
        assertEquals("Weather", shadowOf(notification).getContentTitle().toString());
        assertEquals("Sunny all week", shadowOf(notification).getContentText().toString());
        // The message is stored exactly once.
        assertEquals(1, DBMessage.getMessageFromMessageId(id).size());

        // The notification's saved intent leads to the passcode screen, and the right passcode
        // then opens the chat with the sender.
        PasscodeActivity lock = (PasscodeActivity) Screens.follow(Screens.start(shadowOf(notification.contentIntent).getSavedIntent()));
        Accounts.type(lock, PASSCODE);
        ChatActivity opened = (ChatActivity) Screens.follow(lock);
        assertEquals(peer.user, opened.activeChatWith);
        assertEquals(List.of("hello", "free tonight?"), shown(opened));
    }

    @Test
    public void typingIsSentAndTheOtherSidesTypingShows() throws Exception {
        friends("dan");
        String hi = peer.send(me, "hi", true);
        ChatActivity chat = openChat(1);

        chat.editTextMessage.setText("h");
        // The first letter typed sends a "composing" event, which the peer receives with the id of
        // the last message, "hi".
        assertEquals(hi, peer.nextEvent("composing", null).getPacketID());

        TextView status = chat.findViewById(R.id.textView_status);
        assertFalse(status.isShown());
        peer.sendComposing(me, null);
        Screens.waitFor(status::isShown);
        assertEquals("typing…", status.getText().toString());
        // It goes when no further composing event comes.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(status.isShown());
    }

    @Test
    public void replyToAMessageQuotingItOnBothSides() throws Exception {
        friends("eve");
        String asked = peer.send(me, "where are you?", true);
        ChatActivity chat = openChat(1);

        // A long press on the bubble selects it, and Reply fills the quote bar with the sender and
        // text.
        row(chat, 0).findViewById(R.id.rl_bubble_layout).performLongClick();
        Screens.click(chat.findViewById(R.id.textView_reply));
        assertTrue(chat.findViewById(R.id.ll_quote).isShown());
        assertEquals(peer.user, ((TextView) chat.findViewById(R.id.textView_quote_name)).getText().toString());
        assertEquals("where are you?", ((TextView) chat.findViewById(R.id.textView_quote_text)).getText().toString());
        send(chat, "at home");
        // Sending closes the quote bar, and the reply row shows both texts.
        assertFalse(chat.findViewById(R.id.ll_quote).isShown());
        View reply = row(chat, 1);
        assertEquals("at home", ((TextView) reply.findViewById(R.id.story_reply_text_me)).getText().toString());
        assertEquals("where are you?", ((TextView) reply.findViewById(R.id.textView_original_msg_me)).getText().toString());

        Message received = peer.nextText();
        // The quoted body is "!!!QUOTE!!!~~~~~" followed by JSON. replyOn holds the quoted
        // message's stanza id.
        JSONObject quote = new JSONObject(Peer.plainBody(received).replace("!!!QUOTE!!!~~~~~", ""));
        assertEquals("at home", quote.getString("quoteMsg"));
        assertEquals("where are you?", quote.getString("originalMsg"));
        assertEquals(asked, quote.getString("replyOn"));

        // The other side quotes the reply back.
        peer.sendQuote(me, "see you", "at home", received.getStanzaId());
        Screens.waitFor(() -> chat.messages.size() == 3);
        View back = row(chat, 2);
        assertEquals("see you", ((TextView) back.findViewById(R.id.story_reply_text)).getText().toString());
        assertEquals("at home", ((TextView) back.findViewById(R.id.textView_original_msg)).getText().toString());
        // A quoted text that has "lat" in it is still shown as text, not as a location.
        peer.sendQuote(me, "ok", "see you later", received.getStanzaId());
        Screens.waitFor(() -> chat.messages.size() == 4);
        assertEquals("see you later", ((TextView) row(chat, 3).findViewById(R.id.textView_original_msg)).getText().toString());
    }

    @Test
    public void statusGoesFromPendingToSentToDeliveredToSeenAndStaysPendingOffline() throws Exception {
        friends("hal");
        peer.send(me, "ping", true);
        ChatActivity chat = openChat(1);

        // The messages are "ping" and "pong", so "pong" is row 1.
        send(chat, "pong");
        Message pong = peer.nextText();
        Screens.waitFor(() -> ticks(chat, 1) == R.mipmap.ic_chats_single_tick);
        assertEquals(R.mipmap.ic_chats_single_tick, ticks(chat, 1));
        // Seen wins over a delivery receipt that comes after it.
        peer.sendDisplayed(me, pong.getStanzaId());
        Screens.waitFor(() -> ticks(chat, 1) == R.mipmap.ic_chats_double_tick_purple);
        // The delivery receipt comes after the displayed event. It is stored as delivered, but the
        // row keeps the purple double tick.
        peer.sendDelivered(me, pong.getStanzaId());
        Screens.waitFor(() -> DBMessage.getMessageByMessageId(pong.getStanzaId()).isDelivered());
        ShadowLooper.idleMainLooper();
        assertEquals(R.mipmap.ic_chats_double_tick_purple, ticks(chat, 1));

        // Without the chat server a message is kept as not sent and shows pending.
        Accounts.chatOffline();
        // Sent offline, the message is NotSent both in the list and in the database, and it shows
        // the pending icon.
        send(chat, "offline");
        assertEquals(List.of("ping", "pong", "offline"), shown(chat));
        assertEquals(R.mipmap.ic_chats_status_pending, ticks(chat, 2));
        assertEquals(Constants.MessageDeliveryStatus.NotSent, chat.messages.get(2).getSent());
        assertEquals(Constants.MessageDeliveryStatus.NotSent, DBMessage.getMessageFromId(chat.messages.get(2).getId()).getSent());
    }

    @Test
    public void bodiesAreEncryptedOnlyWhileEncryptionIsOnAndEitherKindIsRead() throws Exception {
        friends("ivy");
        // The peer sends this one without encryption, and it is shown all the same.
        peer.send(me, "plain from ivy", false);
        ChatActivity chat = openChat(1);
        assertEquals(List.of("plain from ivy"), shown(chat));

        PreferenceManager.getDefaultSharedPreferences(chat).edit().putBoolean("encryption_enable", false).commit();
        send(chat, "plain from me");
        Message plain = peer.nextText();
        // With encryption off, the body is the text followed by "~~~~~".
        assertTrue(plain.getBody().startsWith("plain from me~~~~~"));
        assertEquals("plain from me", Peer.text(plain));

        PreferenceManager.getDefaultSharedPreferences(chat).edit().putBoolean("encryption_enable", true).commit();
        send(chat, "secret from me");
        Message secret = peer.nextText();
        // With encryption on again, the body no longer holds the text.
        assertFalse(secret.getBody().contains("secret"));
        assertEquals("secret from me", Peer.text(secret));
    }

    @Test
    public void whileTheChatIsOpenItsMessagesAreReadAtOnceAndAnotherFriendsAreNotified() throws Exception {
        friends("jon");
        peer.send(me, "hi", true);
        // The second friend is closed by try-with-resources when the test ends.
        try (Peer other = Peer.friendOf(me, "kim" + me)) {
            ChatActivity chat = openChat(1);
            NotificationManager notifications = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification before = shadowOf(notifications).getNotification(11111);

            String now = peer.send(me, "are you reading this?", true);
            // With the chat open, the new message is added to it and reported displayed at once,
            // so the unread count goes back to 0 and the notification is not replaced.
            Screens.waitFor(() -> chat.messages.size() == 2);
            assertEquals(List.of("hi", "are you reading this?"), shown(chat));
            peer.nextEvent("displayed", now);
            Screens.waitFor(() -> DBMessage.unReadMessageCount(peer.user) == 0);
            assertEquals(0, DBMessage.unReadMessageCount(peer.user));
            assertEquals(before, shadowOf(notifications).getNotification(11111));

            other.send(me, "lunch?", true);
            Screens.waitFor(() -> shadowOf(notifications).getNotification(11111) != before);
            Notification notification = shadowOf(notifications).getNotification(11111);
            // With no disguise settings, the other friend's notification uses the default title,
            // and tapping it opens the chat with that friend.
            assertEquals(chat.getString(R.string.notification_title), shadowOf(notification).getContentTitle().toString());
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(other.user, tap.getStringExtra("active_chat_with"));
            // The open chat does not take the other friend's message, which stays unread.
            assertEquals(2, chat.messages.size());
            assertEquals(1, DBMessage.unReadMessageCount(other.user));
        }
    }

    @Test
    public void aQuoteOfAQuoteQuotesItsReplyAndAQuoteOfMineNamesMe() throws Exception {
        friends("lea");
        String question = peer.send(me, "tea or coffee?", true);
        // Row 1 is the peer's quote of its own question.
        peer.sendQuote(me, "tea", "tea or coffee?", question);
        ChatActivity chat = openChat(2);

        row(chat, 1).findViewById(R.id.bubble_layout).performLongClick();
        Screens.click(chat.findViewById(R.id.textView_reply));
        // Replying to a quote quotes its reply, "tea", not the question it quoted.
        assertEquals("tea", ((TextView) chat.findViewById(R.id.textView_quote_text)).getText().toString());
        send(chat, "green?");
        JSONObject quote = new JSONObject(Peer.plainBody(peer.nextText()).replace("!!!QUOTE!!!~~~~~", ""));
        assertEquals("tea", quote.getString("originalMsg"));

        // Row 2 is my reply. Quoting it shows my own user as the name.
        row(chat, 2).findViewById(R.id.comment_on_storyView_me).performLongClick();
        Screens.click(chat.findViewById(R.id.textView_reply));
        assertEquals(me, ((TextView) chat.findViewById(R.id.textView_quote_name)).getText().toString());
        assertEquals("green?", ((TextView) chat.findViewById(R.id.textView_quote_text)).getText().toString());
        // Closing the quote bar drops the quote, so the next message goes out as plain text.
        Screens.click(chat.findViewById(R.id.textView_quote_close));
        assertFalse(chat.findViewById(R.id.ll_quote).isShown());
        send(chat, "never mind");
        assertEquals("never mind", Peer.text(peer.nextText()));
    }

    @Test
    public void olderHistoryLoadsAPageAtATimeWhenScrolledToTheTop() throws Exception {
        Accounts.signedIn("paula", PASSCODE, true);
        new DBRavnUser("zed", "zed", 0, Constants.UserStatus.Available).save();
        // The messages are stored with minutesAgo equal to their number, so m20 is the oldest and
        // m1 the newest.
        for (int i = 20; i > 0; i--) {
            stored("zed", "m" + i, false, i);
        }
        ChatActivity chat = Accounts.openChat(Accounts.home(PASSCODE), "zed");
        // The first page holds the newest 15, m15 to m1.
        assertEquals(15, chat.messages.size());
        assertEquals("m15", chat.messages.get(0).getMsg());

        RecyclerView list = chat.findViewById(R.id.recyclerView_chat);
        // The list is given a 1080 by 600 size so it can lay out and scroll.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        // Fifty scrolls of 200 px upward reach the top, which loads the last 5, so m20 comes
        // first.
        for (int i = 0; i < 50; i++) {
            list.scrollBy(0, -200);
        }
        assertEquals(20, chat.messages.size());
        assertEquals("m20", chat.messages.get(0).getMsg());
    }
}
