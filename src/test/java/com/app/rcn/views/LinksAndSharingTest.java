/*
 * Robolectric tests that drive the chat screens against a local ApiServer on port 8089 and a
 * friend's account on a second device (Peer). They cover link previews, tappable links and
 * mentions, forwarding from a chat or the image viewer, and text or pictures shared in from other
 * apps. Each test sets up the me and peer fields first, through friends or Accounts, and the
 * @After method takes the chat offline and closes the peer. The helpers row, tap, pick and sent
 * find a chat row, send touches, finish the chat picker flow, and wait until an upload reaches the
 * other side.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBPageMetaData;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.io.FileUploadOnS3Service;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.views.fakescreen.News;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import server.ApiServer;

/** Links in a chat, forwarding and sharing, each from the app's start with a second account. */
@RunWith(RobolectricTestRunner.class)
public class LinksAndSharingTest {

    /**
     * Used both to sign in and to unlock Home, so every test signs in and unlocks with the same
     * value.
     */
    private static final String PASSCODE = "135790";

    /**
     * This device's account name; friends sets it, with a per-run suffix.
     */
    private String me;
    /**
     * The friend's connection; it stays null in a test that never calls friends, which is why
     * offline checks it.
     */
    private Peer peer;

    /**
     * Runs once for the class, on the same port that the page links in the tests point to.
     */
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
        // Runs after every test, failed ones too, so the next test starts with the chat offline
        // and no friend connected.
        Accounts.chatOffline();
        if (peer != null) {
            peer.close();
        }
    }

    /** This device signed in as a new user, with a friend on another device in its contacts. */
    private void friends(String name) throws Exception {
        // A base-36 nanoTime suffix keeps account names apart between tests on the shared server;
        // for example, 1000 gives "rs".
        String suffix = Long.toString(System.nanoTime(), 36);
        me = "me" + suffix;
        Accounts.signIn(me, PASSCODE);
        // The friend gets the same suffix, so both names are new for each test.
        peer = Peer.friendOf(me, name + suffix);
    }

    private static View row(ChatActivity chat, int position) {
        // laidOut makes sure the list has bound its rows, because findViewHolderForAdapterPosition
        // returns null for a position with no bound holder and the next call would then throw.
        return Accounts.laidOut(chat.findViewById(R.id.recyclerView_chat)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the word in the text as a finger does: down, then up, over its middle. */
    private static void tap(TextView view, String word) {
        // Offset of the word's middle character; for "@zoe", found at index i, this is i + 2, so
        // the touch falls inside the link span.
        int offset = view.getText().toString().indexOf(word) + word.length() / 2;
        Layout layout = view.getLayout();
        // Layout positions do not include padding, so the total padding is added to get view
        // coordinates.
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        // One pixel below the line's top puts the touch inside the line rather than on the border
        // with the line above.
        float y = layout.getLineTop(layout.getLineForOffset(offset)) + view.getTotalPaddingTop() + 1;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a plain tap that the link handling
        // reads as a click.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Native graphics: the taps need the text laid out as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLinkShowsItsPreviewAndLinksYoutubeLinksAndMentionsOpen() throws Exception {
        friends("ann");
        // The page served by ApiServer, whose title the preview is expected to show as "Good
        // news".
        String page = "http://127.0.0.1:8089/pages/good-news";
        // The value send returns is passed to sendQuote below, so the second message quotes this
        // one.
        String question = peer.send(me, page, true);
        // A moment apart: the chat orders messages that waited offline by their stamps.
        Thread.sleep(10);
        peer.sendQuote(me, "seen it?", "watch https://youtu.be/dQw4w9WgXcQ with @zoe", question);
        // Both messages waited while this device was offline; going online delivers them, and the
        // wait checks that both arrived as unread.
        Accounts.chatOnline();
        Screens.waitFor(() -> DBMessage.unReadMessageCount(peer.user) == 2);
        ChatActivity chat = Accounts.openChat(Accounts.home(PASSCODE), peer.user);

        // The page's title and host show in place of the link, once the page is read.
        Screens.waitFor(() -> row(chat, 0).findViewById(R.id.linkContainer).isShown());
        View link = row(chat, 0);
        assertTrue(link.findViewById(R.id.linkContainer).isShown());
        assertEquals("Good news", ((TextView) link.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) link.findViewById(R.id.txtSource)).getText().toString());
        Screens.click(link.findViewById(R.id.linkContainer));
        // opened returns the intent that the chat started last.
        Intent opened = Screens.opened(chat);
        assertEquals(TermsAndPoliciesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(page, opened.getStringExtra("url"));

        // The second row holds the reply text, which has the short video link and the mention.
        TextView quoted = row(chat, 1).findViewById(R.id.textView_original_msg);
        tap(quoted, "youtu.be");
        Intent video = Screens.opened(chat);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The short link opens as a view intent for the full watch address, not as the short form
        // that was tapped.
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", video.getDataString());
        tap(quoted, "@zoe");
        Intent profile = Screens.opened(chat);
        assertEquals(ContactProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The mention opens the contact profile, passing the name without its "@" as the "number"
        // extra.
        assertEquals("zoe", profile.getStringExtra("number"));
    }

    /** Picks the friend in the chat picker, confirms, and returns the chat that opens. */
    private static ChatActivity pick(SearchContentActivity picker, String friend) throws Exception {
        ((EditText) picker.findViewById(R.id.editText_search)).setText(friend);
        ListView list = picker.findViewById(R.id.listView_searched);
        // The list is measured and laid out by hand at a phone-sized 1080 by 1920 so it creates
        // its child rows; before that getChildCount is zero.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The search text must match exactly one friend.
        assertEquals(1, list.getChildCount());
        Screens.click(list.getChildAt(0));
        // Picking a friend asks for confirmation, and the positive button sends the message.
        Screens.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The picker then opens the chosen chat, which is started here and returned.
        return (ChatActivity) Screens.start(Screens.opened(picker));
    }

    @Test
    public void forwardAMessageFromTheChatToAnotherFriend() throws Exception {
        friends("bea");
        // The second friend's name contains me, so it is unique too; try-with-resources closes it
        // even if an assert fails.
        try (Peer other = Peer.friendOf(me, "cal" + me)) {
            peer.send(me, "the code is 4711", true);
            Accounts.chatOnline();
            Screens.waitFor(() -> DBMessage.unReadMessageCount(peer.user) == 1);
            ChatActivity chat = Accounts.openChat(Accounts.home(PASSCODE), peer.user);

            // A long click on the bubble selects the message and brings up the actions, including
            // forward.
            row(chat, 0).findViewById(R.id.rl_bubble_layout).performLongClick();
            Screens.click(chat.findViewById(R.id.textView_forward));
            ChatActivity forwarded = pick((SearchContentActivity) Screens.start(Screens.opened(chat)), other.user);
            assertEquals(other.user, forwarded.activeChatWith);
            // The other friend receives the same text, while locally the copy is stored with the
            // "forwarded_txt" mime type.
            assertEquals("the code is 4711", Peer.text(other.nextText()));
            assertEquals("forwarded_txt", forwarded.messages.get(0).getMimeType());
            assertEquals("the code is 4711", ((TextView) row(forwarded, 0).findViewById(R.id.message_text)).getText().toString());
        }
    }

    @Test
    public void textSharedFromAnotherAppGoesThroughTheDecoyAndThePasscodeToTheChosenChat() throws Exception {
        friends("dee");
        // Sets up the news decoy, so a share now reaches the decoy screen before the passcode.
        AppController.getInstance().createFakeScreen(RuntimeEnvironment.getApplication(), "com.app.rcn.alias.news");
        Accounts.chatOnline();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "worth a read")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves the activity that handles the share inside this app, which must be Starter.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
        assertEquals(Starter.class.getName(), target.activityInfo.name);

        // follow goes on from Starter to the screen it opens, which here is the decoy.
        Activity decoy = Screens.follow(Screens.start(send.setClassName(target.activityInfo.packageName, target.activityInfo.name)));
        assertEquals(News.class, decoy.getClass());
        // A long click on the decoy's title is the way through to the passcode screen.
        decoy.findViewById(R.id.tvTitle).performLongClick();
        PasscodeActivity lock = (PasscodeActivity) Screens.start(Screens.opened(decoy));
        Accounts.type(lock, PASSCODE);
        // After the passcode, the chat picker opens with the shared text ready to send.
        ChatActivity chat = pick((SearchContentActivity) Screens.follow(lock), peer.user);
        assertEquals(peer.user, chat.activeChatWith);
        assertEquals("worth a read", Peer.text(peer.nextText()));
        assertEquals("worth a read", ((TextView) row(chat, 0).findViewById(R.id.message_text)).getText().toString());
    }

    /**
     * The upload the chat started for its last message runs and the other side gets the message with
     * the file's extension; returns the file's bytes, the same on both sides.
     */
    private static byte[] sent(ChatActivity chat, Peer to, String element, String mimeType) throws Exception {
        // Runs the upload service that the chat queued for the file.
        Screens.runService(FileUploadOnS3Service.class);
        long id = chat.messages.get(chat.messages.size() - 1).getId();
        // Waits up to 20 seconds for the last message to be marked Sent.
        Screens.waitFor(20000, () -> DBMessage.getMessageFromId(id).getSent() == Constants.MessageDeliveryStatus.Sent);
        // Takes the friend's next message that has an extension with this element and the
        // "jabber:" + element namespace, for example "jabber:image", and checks that the file
        // matches on both sides.
        return ChatMediaTest.sameOnBothSides(to.next(m -> m.getExtension(element, "jabber:" + element) != null), mimeType);
    }

    @Test
    public void forwardAPictureFromTheViewerToAnotherFriend() throws Exception {
        friends("gus");
        try (Peer other = Peer.friendOf(me, "hal" + me)) {
            File original = new File(RuntimeEnvironment.getApplication().getCacheDir(), "original.jpg");
            // A 320 by 200 picture; the width checked after forwarding shows that the same picture
            // arrived.
            ChatMediaTest.picture(original, 320, 200);
            // Stored as a message received from the friend, so the chat shows it in row 0.
            ChatMedia.received(peer.user, false, "jpg", "IMG_" + me + ".jpg", Files.readAllBytes(original.toPath()), System.currentTimeMillis());
            Accounts.chatOnline();
            ChatActivity chat = Accounts.openChat(Accounts.home(PASSCODE), peer.user);

            Screens.click(row(chat, 0).findViewById(R.id.imgMessage));
            ViewImageActivity viewer = (ViewImageActivity) Screens.start(Screens.opened(chat));
            Screens.click(viewer.findViewById(R.id.imageView_forward));
            ChatActivity forwarded = pick((SearchContentActivity) Screens.start(Screens.opened(viewer)), other.user);
            assertEquals(other.user, forwarded.activeChatWith);
            // The width read on the far side must still be 320.
            assertEquals(320, ChatMediaTest.width(sent(forwarded, other, "image", "jpg")));
        }
    }

    /** A GIF goes on as a GIF (not made a still picture), with the same bytes. */
    @Test
    public void aForwardedGifStaysAGif() throws Exception {
        friends("jon");
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        // A plain 40 by 30 GIF written by ImageIO.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "gif", gif);
        DBMessage received = ChatMedia.received(peer.user, false, "gif", "GIF_" + me + ".gif", gif.toByteArray(), System.currentTimeMillis());
        // The mime type is set to "gif" and saved, so the viewer treats the message as a GIF.
        received.setMimeType("gif");
        received.save();
        Accounts.chatOnline();
        ChatActivity chat = Accounts.openChat(Accounts.home(PASSCODE), peer.user);

        Screens.click(row(chat, 0).findViewById(R.id.imgMessage));
        ViewImageActivity viewer = (ViewImageActivity) Screens.start(Screens.opened(chat));
        Screens.click(viewer.findViewById(R.id.imageView_forward));
        ChatActivity forwarded = pick((SearchContentActivity) Screens.start(Screens.opened(viewer)), peer.user);
        // The bytes must be identical, so the GIF was not turned into a still picture.
        assertArrayEquals(gif.toByteArray(), sent(forwarded, peer, "gif", "gif"));
    }

    @Test
    public void pictureSharedFromAnotherAppGoesThroughThePasscodeToTheChosenChat() throws Exception {
        friends("ida");
        Accounts.chatOnline();
        // A message came while the app was away; the next unlock opens Home.
        Accounts.push("{\"from\":\"" + peer.user + "\"}");
        Accounts.home(PASSCODE);
        // The picture sits in the external cache and is shared by its file Uri.
        File shared = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "shot.jpg");
        ChatMediaTest.picture(shared, 300, 180);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
        assertEquals(Starter.class.getName(), target.activityInfo.name);

        // No decoy was set up in this test, so Starter leads straight to the passcode screen.
        PasscodeActivity lock = (PasscodeActivity) Screens.follow(Screens.start(send.setClassName(target.activityInfo.packageName, target.activityInfo.name)));
        Accounts.type(lock, PASSCODE);
        ChatActivity chat = pick((SearchContentActivity) Screens.follow(lock), peer.user);
        // The forwarded picture keeps its 300-pixel width.
        assertEquals(300, ChatMediaTest.width(sent(chat, peer, "image", "jpg")));
    }

    @Test
    public void onlyAMessageThatIsALinkToAPageWithAnImageShowsAPreview() throws Exception {
        // A signed-in account with no Peer, so peer stays null for offline.
        Accounts.signedIn(Accounts.unique("lee"), PASSCODE, true);
        // A local contact only, with no device behind it.
        new DBRavnUser("zed", "zed", 0, Constants.UserStatus.Available).save();
        long now = System.currentTimeMillis();
        // Stamps 3, 2 and 1 seconds back set the row order: a link inside other text, a link to a
        // missing page, then a link on its own to a real page.
        ChatMedia.text("zed", false, "read http://127.0.0.1:8089/pages/later first", now - 3000);
        ChatMedia.text("zed", false, "http://127.0.0.1:8089/missing", now - 2000);
        ChatMedia.text("zed", false, "http://127.0.0.1:8089/pages/fine", now - 1000);
        ChatActivity chat = Accounts.openChat(Accounts.home(PASSCODE), "zed");

        // Only the third row, a bare link to an existing page, should show a preview, and the test
        // waits for it.
        Screens.waitFor(() -> row(chat, 2).findViewById(R.id.linkContainer).isShown());
        assertTrue(row(chat, 2).findViewById(R.id.linkContainer).isShown());
        // The fetched page's metadata is saved under its address.
        assertNotNull(DBPageMetaData.getPageMetadata("http://127.0.0.1:8089/pages/fine"));
        for (int i = 0; i < 2; i++) {
            // The first two rows show no preview, only their plain text.
            assertFalse(row(chat, i).findViewById(R.id.linkContainer).isShown());
            assertEquals(chat.messages.get(i).getMsg(), ((TextView) row(chat, i).findViewById(R.id.message_text)).getText().toString());
        }
        // No metadata is stored for the page that does not exist.
        assertNull(DBPageMetaData.getPageMetadata("http://127.0.0.1:8089/missing"));
    }
}
