/*
 * End-to-end story tests, each run as a fresh user on this device with friends driven through Peer
 * connections. They cover viewing a received story, posting a picture to a broadcast list and a
 * captioned picture to all friends, and replying to a story. They also cover showing friends'
 * replies in the chat, viewing, sharing and deleting my own stories, and dropping stories older
 * than three days at launch. A local ApiServer runs for the whole class. Before each test a fresh
 * file provider, BouncyCastle and the storage and camera permissions are set up; after each, the
 * provider is removed, the chat goes offline and open peers close. Shared helpers prepare incoming
 * stories, reach the story screens and write stored stories.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBBroadcast;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.handler.DownloadService;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.views.gallery.activities.FullScreenImageActivity;
import java.awt.image.BufferedImage;
import com.app.rcn.xmpp.extensions.StoryExtension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.net.URL;
import java.security.Security;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import server.ApiServer;

/** Stories, each from the app's start with the friends on other devices. */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest {

    private static final String PASSCODE = "123456";

    /**
     * This device's user name in the running test, set by friend or by the test itself, and the
     * recipient of the peers' stories.
     */
    private String me;
    /**
     * JUnit makes a new instance for each test, so these start null and stay null in tests that
     * open no friend; offline closes only those that were set.
     */
    private Peer peer;
    private Peer other;

    @BeforeClass
    public static void startServer() throws Exception {
        ApiServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    @Before
    public void provider() throws Exception {
        Screens.freshFileProvider();
        // DecryptFiles' AES/GCM parameters are the device's provider's; on the JVM host BouncyCastle stands for it.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // The user has let the app use storage and the camera, which the story screens ask for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void offline() throws Exception {
        // Removing the provider by its name "BC" lets the next test's insertProviderAt put it at
        // position 1 again, since that call does nothing for a provider already installed.
        Security.removeProvider("BC");
        Accounts.chatOffline();
        if (peer != null) {
            peer.close();
        }
        if (other != null) {
            other.close();
        }
    }

    /** This device signed in as a new user, online, with a friend on another device. */
    private void friend(String name) throws Exception {
        // A base-36 nanoTime suffix makes the names new on the server for every test, e.g. a
        // nanoTime of 1295 gives "zz".
        String suffix = Long.toString(System.nanoTime(), 36);
        me = "me" + suffix;
        Accounts.signIn(me, PASSCODE);
        peer = Peer.friendOf(me, name + suffix);
        Accounts.chatOnline();
    }

    private static byte[] picture(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image has all pixels zero, so this is an all-black PNG of the given
        // size; tests tell pictures apart by their dimensions.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** From the app's start to Home's stories tab. */
    private static HomeActivity storiesTab() throws Exception {
        HomeActivity home = Accounts.home(PASSCODE);
        // Opens the side menu and lets it draw before reading the rows, then clicks the row at
        // MENU_STORIES.
        Screens.click(home.findViewById(R.id.imageView_menu));
        Screens.frames(home);
        ListView menu = home.findViewById(R.id.listView_slider_menu);
        Screens.click(menu.getChildAt(HomeActivity.MENU_STORIES).findViewById(R.id.rl_row));
        return home;
    }

    /** The story the friend posted, received and its picture fetched from S3 by the app's download service. */
    private DBMessage received(String storyId) throws Exception {
        // The app stores the story, then asks for its download.
        Intent[] download = new Intent[1];
        // The one-element array lets the lambda keep the download intent found across polls,
        // because a lambda cannot assign a local variable.
        Screens.waitFor(10000, () -> (download[0] = startedDownload(download[0])) != null);
        DBMessage story = DBMessage.getMessageByMessageId(storyId);
        assertNotNull(story);
        assertTrue(story.isStory());
        // Robolectric records started services without running them, so the recorded download
        // intent is run here by hand.
        Robolectric.buildIntentService(DownloadService.class, download[0]).create().handleIntent();
        // The fetched picture shows up as a DBFileEncrypt row keyed by the story's file id as a
        // string.
        Screens.waitFor(15000, () -> DBFileEncrypt.findFileById(String.valueOf(story.getFileId())) != null);
        assertNotNull(DBFileEncrypt.findFileById(String.valueOf(story.getFileId())));
        return story;
    }

    /**
     * Drains every service start recorded so far and returns the last DownloadService intent among
     * them, or found unchanged if there is none. Each call empties the queue, so the caller passes
     * the earlier result back in to keep it.
     */
    private static Intent startedDownload(Intent found) {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (DownloadService.class.getName().equals(next.getComponent().getClassName())) {
                found = next;
            }
        }
        return found;
    }

    private static int sentStories(String to) {
        // Counts the story messages this device sent to the given user, read from the local rows
        // and not from the server.
        return DBMessage.find(DBMessage.class, "NUMBER = ? AND IS_STORY = 1 AND IS_MY_MSG = 1", to).size();
    }

    /** From the app's start, the first friend's new stories opened from the stories tab. */
    private static ViewStoryActivity firstStory() throws Exception {
        HomeActivity home = storiesTab();
        RecyclerView recent = Accounts.laidOut(home.findViewById(R.id.recyclerViewRecent));
        // Position 0 is the first friend with new stories; Screens.opened takes the intent the
        // click asked Home to start, and Screens.start builds that activity.
        Screens.click(recent.findViewHolderForAdapterPosition(0).itemView);
        return (ViewStoryActivity) Screens.start(Screens.opened(home));
    }

    private static int width(ImageView image) throws InterruptedException {
        Screens.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        // Returns 0 when the wait ended without a bitmap, so the callers' width > 0 checks fail as
        // assertions and not as a ClassCastException.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** Whether the image shows the picture, scaled as it may be: its centre has the picture's colour, not the placeholder's. */
    private static boolean shows(ImageView image, Bitmap picture) {
        Bitmap shown = image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
        // One-colour pictures keep their colour when scaled, so the centre pixel is enough, e.g.
        // for a 30x60 picture it compares pixel (15, 30).
        return shown != null && shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    @Test
    public void viewAFriendsStoryFromTheStoriesTab() throws Exception {
        friend("bob");
        // sendStory returns the story's message id, which received looks up once the download has
        // run.
        DBMessage story = received(peer.sendStory(me, picture(30, 60)));

        HomeActivity home = storiesTab();
        // The friends with new stories: the story opens, and closes by itself once its time has run.
        RecyclerView recent = Accounts.laidOut(home.findViewById(R.id.recyclerViewRecent));
        // One row, since the single friend has posted once.
        assertEquals(1, recent.getAdapter().getItemCount());
        assertEquals(peer.user, ((TextView) recent.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvTitle)).getText().toString());
        Screens.click(recent.findViewHolderForAdapterPosition(0).itemView);
        ViewStoryActivity one = (ViewStoryActivity) Screens.start(Screens.opened(home));
        assertEquals(peer.user, ((TextView) one.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(width(one.findViewById(R.id.storyImage)) > 0);
        assertTrue(DBMessage.getMessageByMessageId(story.getMessageId()).isViewed());
        // Running the looper six seconds ahead lets the story's timer close the viewer on its own.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(one.isFinishing());

        // Every friend's stories, one card each after my own.
        AdapterView<?> cards = home.findViewById(R.id.fancyCoverFlowRecent);
        // Two cards: index 0 holds my own stories and index 1 the friend's, which is clicked next.
        assertEquals(2, cards.getAdapter().getCount());
        // The click gets a freshly made view for position 1, so the item listener receives a real
        // row.
        cards.performItemClick(cards.getAdapter().getView(1, null, cards), 1, 1);
        ViewAllStoryActivity all = (ViewAllStoryActivity) Screens.start(Screens.opened(home));
        assertEquals(peer.user, ((TextView) all.findViewById(R.id.tvTitle)).getText().toString());
        // "1/1" means the first of the friend's one story.
        assertEquals("1/1", ((TextView) all.findViewById(R.id.tvCount)).getText().toString());
        Gallery pictures = all.findViewById(R.id.galleryStoryImages);
        ImageView shown = pictures.getAdapter().getView(0, null, pictures).findViewById(R.id.imageView_story);
        assertTrue(width(shown) > 0);
    }

    @Test
    public void viewAFriendsCaptionedStory() throws Exception {
        friend("eve");
        // From the friend's caption screen: a token and no S3 file, fetched from the app's API.
        received(peer.sendCaptionedStory(me, picture(30, 60), "dusk"));

        assertTrue(width(firstStory().findViewById(R.id.storyImage)) > 0);
    }

    /**
     * Native graphics give the posted picture real pixels, which shows() compares on the tile and
     * in the viewer.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void postAPictureStoryToTheMembersOfAChosenList() throws Exception {
        String suffix = Long.toString(System.nanoTime(), 36);
        me = "me" + suffix;
        Accounts.signIn(me, PASSCODE);
        peer = Peer.friendOf(me, "ann" + suffix);
        other = Peer.friendOf(me, "ben" + suffix);
        // A broadcast list holding only the first friend, so a story sent to it must reach that
        // friend and not the second.
        DBBroadcast list = new DBBroadcast();
        list.setBroadcastId("300");
        list.setName("Close friends");
        // The list keeps its members as a JSON array string of user names.
        list.setMembers(new JSONArray(List.of(peer.user)).toString());
        list.save();
        Accounts.chatOnline();

        // The camera, whose first tile opens the ready-made backgrounds, then the editor.
        HomeActivity home = storiesTab();
        Screens.click(home.findViewById(R.id.imageView_add_story));
        Activity camera = Screens.start(Screens.opened(home));
        RecyclerView strip = camera.findViewById(R.id.list_gallery_items);
        Screens.waitFor(() -> strip.getAdapter() != null);
        // The strip's first tile leads to the backgrounds screen rather than to a picture.
        Screens.click(Accounts.laidOut(strip).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageViewBg));
        Activity backgrounds = Screens.start(Screens.opened(camera));
        RecyclerView choice = Accounts.laidOut(backgrounds.findViewById(R.id.recyclerViewBg));
        // Picks the second background tile, which opens the editor.
        Screens.click(choice.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView1));
        PhotoEditorActivity editor = (PhotoEditorActivity) Screens.start(Screens.opened(backgrounds));
        Screens.click(editor.findViewById(R.id.tvNext));

        // Sent to the list, which only Ann is on.
        ChooseStoryMemberActivity members = (ChooseStoryMemberActivity) Screens.start(Screens.opened(editor));
        ListView lists = members.findViewById(R.id.contact_list);
        // Only the one saved list is offered.
        assertEquals(1, lists.getAdapter().getCount());
        View row = lists.getAdapter().getView(0, null, lists);
        assertEquals("Close friends", ((TextView) row.findViewById(R.id.broadcastName)).getText().toString());
        Screens.click(row.findViewById(R.id.rl_root));
        Screens.click(members.findViewById(R.id.rlBottomView));
        Screens.waitFor(20000, () -> sentStories(peer.user) == 1);

        // peer.next picks the first message on the friend's connection that has a story extension.
        Message received = peer.next(m -> m.hasExtension(StoryExtension.ELEMENT, StoryExtension.NAMESPACE));
        StoryExtension story = received.getExtension(StoryExtension.ELEMENT, StoryExtension.NAMESPACE);
        // A picture story's plain body starts with the "!!!STORY_IMAGE!!!" marker.
        assertTrue(Peer.plainBody(received).startsWith("!!!STORY_IMAGE!!!"));
        // The picture is on S3 where the story points.
        byte[] posted = ChatMedia.download(story.getUrl());
        // Decoding the downloaded bytes as an image shows the URL holds the picture and not just
        // any file.
        assertTrue(ImageIO.read(new ByteArrayInputStream(posted)).getWidth() > 0);
        assertEquals(1, sentStories(peer.user));
        // No story stored for the second friend shows that choosing the list limited who got it.
        assertEquals(0, sentStories(other.user));
        // The sending dialog closes once the story is handed to the chat session.
        Screens.waitFor(() -> !CommonProgressDialog.isShowing());
        assertFalse(CommonProgressDialog.isShowing());

        // Back on Home, My stories shows the picture on the day's tile and in the viewer.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        // Pausing and then resuming makes Home reload its lists, which is how the new story
        // reaches My stories without a restart.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        RecyclerView today = Accounts.laidOut(myStories(home)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recyclerGrid);
        View tile = Accounts.laidOut(today).getChildAt(0);
        // The reference bitmap is decoded from the posted bytes, so shows() compares against what
        // the friend received.
        Bitmap picture = BitmapFactory.decodeByteArray(posted, 0, posted.length);
        assertTrue(shows(tile.findViewById(R.id.ivStory), picture));
        Screens.click(tile);
        FullScreenImageActivity full = (FullScreenImageActivity) Screens.start(Screens.opened(home));
        ImageView shown = full.findViewById(R.id.selectedImage);
        Screens.waitFor(() -> shows(shown, picture));
        assertTrue(shows(shown, picture));
    }

    @Test
    public void postACaptionedStoryToAllFriendsFromTheShareBar() throws Exception {
        friend("cat");
        // A picture received in a chat, which the camera screen's strip offers.
        ChatMedia.received(peer.user, false, "jpg", "pic" + System.nanoTime() + ".jpg", picture(40, 20), System.currentTimeMillis());

        HomeActivity home = storiesTab();
        Screens.click(home.findViewById(R.id.imageView_add_story));
        Intent cameraIntent = Screens.opened(home);
        Activity camera = Screens.start(cameraIntent);
        RecyclerView strip = camera.findViewById(R.id.list_gallery_items);
        // Two strip items are expected: the backgrounds tile at 0 and the picture received in the
        // chat at 1.
        Screens.waitFor(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == 2);
        // Creating and binding the holder by hand gives position 1's tile without laying out the
        // strip.
        RecyclerView.ViewHolder tile = strip.getAdapter().createViewHolder(strip, strip.getAdapter().getItemViewType(1));
        strip.getAdapter().bindViewHolder(tile, 1);
        Screens.click(tile.itemView.findViewById(R.id.imageView1));
        Intent editorIntent = Screens.opened(camera);
        PhotoEditorActivity editor = (PhotoEditorActivity) Screens.start(editorIntent);
        Screens.click(editor.findViewById(R.id.tvNext));
        // The picture comes back through the camera screen to Home's share bar.
        shadowOf(camera).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(home).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertTrue(home.findViewById(R.id.shareTopBar).isShown());
        // Discards whatever Home started while handling the result, so the Screens.opened call
        // after the send click returns the caption screen.
        shadowOf(home).getNextStartedActivity();
        Screens.click(home.findViewById(R.id.tvSend));

        StoryImageWithCaptionActivity caption = (StoryImageWithCaptionActivity) Screens.start(Screens.opened(home));
        ((EditText) caption.findViewById(R.id.editText_caption)).setText("sunset");
        Screens.click(caption.findViewById(R.id.imageView_share));
        Screens.waitFor(() -> caption.isFinishing());
        assertTrue(caption.isFinishing());

        Message received = peer.next(m -> m.hasExtension(StoryExtension.ELEMENT, StoryExtension.NAMESPACE));
        // The caption travels as the message subject.
        assertEquals("sunset", received.getSubject());
        StoryExtension story = received.getExtension(StoryExtension.ELEMENT, StoryExtension.NAMESPACE);
        // The picture is kept on the app's server under the story's token.
        URL file = new URL(RuntimeEnvironment.getApplication().getString(R.string.api_url) + "/ciravn/file/" + story.getToken());
        // A captioned story carries a token instead of an S3 URL, and its file is read from
        // api_url plus "/ciravn/file/" plus that token.
        assertTrue(ImageIO.read(file).getWidth() > 0);
        assertEquals(1, sentStories(peer.user));
    }

    private static int replies(String from) {
        // Story replies are stored under the sender's number with MIME type story_mime.
        return DBMessage.find(DBMessage.class, "NUMBER = ? AND MIME_TYPE = 'story_mime'", from).size();
    }

    private static View row(ChatActivity chat, int position) {
        return Accounts.laidOut(chat.findViewById(R.id.recyclerView_chat)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void replyToAFriendsStoryWhileViewingIt() throws Exception {
        friend("dan");
        DBMessage story = received(peer.sendStory(me, picture(30, 60)));

        ViewStoryActivity viewing = firstStory();
        Screens.click(viewing.findViewById(R.id.button_reply));
        Intent replyIntent = Screens.opened(viewing);
        ReplyMsgActivity reply = (ReplyMsgActivity) Screens.start(replyIntent);
        ((EditText) reply.findViewById(R.id.edittext_message_reply)).setText("nice view");
        Screens.click(reply.findViewById(R.id.sendMessageButtonStory));
        assertTrue(reply.isFinishing());

        // The friend gets the text with the story it answers.
        Message received = peer.next(m -> "!!!STORY_REPLY!!!".equals(m.getSubject("en")));
        // The "msgId" subject names the story being answered, and the "en" subject marks the
        // message as a story reply.
        assertEquals(story.getMessageId(), received.getSubject("msgId"));
        // The body is the typed text, five @ signs, then the story's message text, e.g. "nice
        // view@@@@@" followed by it.
        assertEquals("nice view@@@@@" + story.getMsg(), Peer.text(received));
        // Back on the story, which goes on.
        shadowOf(viewing).receiveResult(replyIntent, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
        assertTrue(viewing.findViewById(R.id.button_reply).isShown());
    }

    @Test
    public void aFriendsRepliesToMyStoriesShowTheirTextInTheChat() throws Exception {
        friend("eve");
        // The part after @@@@@ names my story's picture; the chat must show only the part before
        // it.
        peer.sendStoryReply(me, "love it@@@@@/data/stories/mine.jpg", me + "_1");
        Screens.waitFor(10000, () -> replies(peer.user) == 1);
        // A reply that does not name the story shows all of its text.
        peer.sendStoryReply(me, "and this", me + "_2");
        Screens.waitFor(10000, () -> replies(peer.user) == 2);

        ChatActivity chat = Accounts.openChat(Accounts.home(PASSCODE), peer.user);
        View first = row(chat, 0);
        // A visible comment_on_storyView marks the row as a reply to a story.
        assertTrue(first.findViewById(R.id.comment_on_storyView).isShown());
        assertEquals("love it", ((TextView) first.findViewById(R.id.story_reply_text)).getText().toString());
        assertEquals("and this", ((TextView) row(chat, 1).findViewById(R.id.story_reply_text)).getText().toString());
    }

    /** Home's My stories tab, its days laid out by date. */
    private static RecyclerView myStories(HomeActivity home) throws InterruptedException {
        // Tab 1 is My stories; idling the looper lets the tab switch run before the list is read.
        home.tabsStories.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        RecyclerView days = home.findViewById(R.id.recyclerViewMyStories);
        Screens.waitFor(() -> days.getAdapter() != null);
        return days;
    }

    /** A story I posted to the friend at the time, stored as StoryImageWithCaptionActivity stores it. */
    private static DBFile myStory(String to, String name, byte[] picture, long time) throws Exception {
        // Stores a DBFile holding the picture as Base64 image data and a DBMessage linked to it by
        // file id, both dated at the given time, so the tab groups them under that day.
        DBFile file = new DBFile();
        file.setName(name);
        file.setMimeType("jpg");
        // The recipient is kept both as the file's folder and as the message's number.
        file.setFolder(to);
        file.setIsStory(true);
        file.setDateInMillis(String.valueOf(time));
        file.setImageData(Base64Utils.encodeToByteArray(picture));
        // Saving first gives the file its id, which the message needs as its file id.
        file.save();
        DBMessage story = new DBMessage();
        story.setMsg("");
        story.setFileId(file.getId());
        story.setDate(new Date(time));
        story.setIsStory(true);
        story.setMyMsg(true);
        story.setNumber(to);
        story.setSent(Constants.MessageDeliveryStatus.Sent);
        story.save();
        return file;
    }

    private static boolean onS3(String url) {
        // Any exception from the download counts as the object not being on S3.
        try {
            ChatMedia.download(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void viewShareAndDeleteMyStoryFromTheMyStoriesTab() throws Exception {
        me = "me" + Long.toString(System.nanoTime(), 36);
        Accounts.signIn(me, PASSCODE);
        // Two stories on the same day, 9 and 4 pixels wide; the share check below expects the
        // 9-wide one as the viewer's first picture.
        DBFile file = myStory("ann", "IMG_" + System.nanoTime() + ".jpg", picture(9, 3), System.currentTimeMillis());
        myStory("ann", "IMG_" + System.nanoTime() + ".jpg", picture(4, 8), System.currentTimeMillis());

        HomeActivity home = storiesTab();
        RecyclerView days = myStories(home);
        RecyclerView today = Accounts.laidOut(days).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recyclerGrid);
        Screens.click(Accounts.laidOut(today).getChildAt(0));
        FullScreenImageActivity full = (FullScreenImageActivity) Screens.start(Screens.opened(home));
        Gallery pictures = full.findViewById(R.id.galleryImages);
        Screens.waitFor(() -> pictures.getAdapter() != null);
        assertEquals(2, pictures.getAdapter().getCount());

        // Shared by mail with the picture attached.
        Screens.click(full.findViewById(R.id.button_share));
        // The share button starts a chooser, whose EXTRA_INTENT holds the ACTION_SEND intent.
        Intent send = Screens.opened(full).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri attached = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI from the file provider set up before the test.
        assertEquals("content", attached.getScheme());
        // A width of 9 shows the attached file is the first story's picture.
        assertEquals(9, ImageIO.read(full.getContentResolver().openInputStream(attached)).getWidth());

        Screens.click(full.findViewById(R.id.button_delete));
        assertTrue(full.isFinishing());
        // Deleting also removes the file's row from the database.
        assertNull(DBFile.findById(DBFile.class, file.getId()));
        // Back on the tab, the day lists the other story, which the viewer opens.
        RecyclerView.Adapter<?> before = days.getAdapter();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        // The tab replaces its adapter when resumed, so waiting for a different adapter object
        // means the list is read after the reload.
        Screens.waitFor(() -> days.getAdapter() != before);
        RecyclerView left = Accounts.laidOut(days).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recyclerGrid);
        assertEquals(1, left.getAdapter().getItemCount());
        Screens.click(Accounts.laidOut(left).getChildAt(0));
        Gallery rest = ((FullScreenImageActivity) Screens.start(Screens.opened(home))).findViewById(R.id.galleryImages);
        Screens.waitFor(() -> rest.getAdapter() != null);
        assertEquals(1, rest.getAdapter().getCount());
    }

    @Test
    public void storiesOlderThanThreeDaysGoAtTheNextStartWithTheirFilesHereAndOnS3() throws Exception {
        me = "me" + Long.toString(System.nanoTime(), 36);
        Accounts.signIn(me, PASSCODE);
        long now = System.currentTimeMillis();
        // One day is 86400000 ms: the story at now minus four days must go and the one at now
        // minus one day must stay.
        long day = 24 * 3600 * 1000L;
        // A story posted to two friends four days ago: one file, on this device and on S3.
        File posted = new File(RuntimeEnvironment.getApplication().getFilesDir(), "story" + System.nanoTime() + ".jpg");
        Files.write(posted.toPath(), picture(5, 5));
        // The same bytes are uploaded under the local file's name, and the returned URL is checked
        // once more after the launch.
        String url = ChatMedia.upload(posted.getName(), picture(5, 5));
        DBFile old = myStory("ann", posted.getPath(), picture(5, 5), now - 4 * day);
        // Copies the story's message to a second recipient; clearing the id makes save add a new
        // row, so two messages point at one file.
        DBMessage toBen = DBMessage.find(DBMessage.class, "FILE_ID = ?", String.valueOf(old.getId())).get(0);
        toBen.setId(null);
        toBen.setNumber("ben");
        toBen.save();
        DBFileEncrypt kept = new DBFileEncrypt();
        kept.setFileId(String.valueOf(old.getId()));
        // The encrypted copy's path is the plain path plus ".crypt", and this row ties it to the
        // old file.
        kept.setEncryptedFilePath(posted.getPath() + ".crypt");
        kept.save();
        // And one from yesterday, which stays.
        DBFile recent = myStory("ann", "IMG_" + System.nanoTime() + ".jpg", picture(5, 5), now - day);

        // The launch alone does the pruning: the message rows, file row, encrypted row, local file
        // and S3 object of the old story must all go.
        Screens.launch();
        assertEquals(0, DBMessage.find(DBMessage.class, "FILE_ID = ?", String.valueOf(old.getId())).size());
        assertNull(DBFile.findById(DBFile.class, old.getId()));
        assertNull(DBFileEncrypt.findFileById(String.valueOf(old.getId())));
        assertFalse(posted.exists());
        // The S3 removal is waited for, whereas the local checks above are made right after the
        // launch.
        Screens.waitFor(() -> !onS3(url));
        assertFalse(onS3(url));
        // Yesterday's story keeps its message row and its file.
        assertEquals(1, DBMessage.find(DBMessage.class, "FILE_ID = ?", String.valueOf(recent.getId())).size());
        assertNotNull(DBFile.findById(DBFile.class, recent.getId()));
    }
}
