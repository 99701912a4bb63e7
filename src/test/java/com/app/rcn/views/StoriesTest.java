package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBBroadcast;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.DownloadService;
import com.app.rcn.utils.Constants.Constants;
import java.awt.image.BufferedImage;
import com.app.rcn.xmpp.extensions.StoryExtension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.security.Security;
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
import org.robolectric.shadows.ShadowLooper;
import server.ApiServer;

/** Jobs 57 to 61, stories, each from the app's start with the friends on other devices. */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest {

    private static final String PASSCODE = "123456";

    private String me;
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
    public void provider() {
        // DecryptFiles' AES/GCM parameters are the device's provider's; on the JVM host BouncyCastle stands for it.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // The user has let the app use storage and the camera, which the story screens ask for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void offline() throws Exception {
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
        String suffix = Long.toString(System.nanoTime(), 36);
        me = "me" + suffix;
        Accounts.signIn(me, PASSCODE);
        peer = friendOnline(name + suffix);
        Accounts.chatOnline();
    }

    private Peer friendOnline(String user) throws Exception {
        Peer friend = Peer.online(user);
        Accounts.befriend(friend.user, me);
        new DBRavnUser(friend.user, friend.user, 0, Constants.UserStatus.Available).save();
        return friend;
    }

    private static byte[] picture(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** From the app's start to Home's stories tab. */
    private static HomeActivity storiesTab() throws Exception {
        HomeActivity home = Accounts.home(PASSCODE);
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
        Screens.waitFor(10000, () -> (download[0] = startedDownload(download[0])) != null);
        DBMessage story = DBMessage.getMessageByMessageId(storyId);
        assertNotNull(story);
        assertTrue(story.isStory());
        Robolectric.buildIntentService(DownloadService.class, download[0]).create().handleIntent();
        Screens.waitFor(15000, () -> DBFileEncrypt.findFileById(String.valueOf(story.getFileId())) != null);
        assertNotNull(DBFileEncrypt.findFileById(String.valueOf(story.getFileId())));
        return story;
    }

    private static Intent startedDownload(Intent found) {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (DownloadService.class.getName().equals(next.getComponent().getClassName())) {
                found = next;
            }
        }
        return found;
    }

    private static int sentStories(String to) {
        return DBMessage.find(DBMessage.class, "NUMBER = ? AND IS_STORY = 1 AND IS_MY_MSG = 1", to).size();
    }

    private static int width(ImageView image) throws InterruptedException {
        Screens.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }

    @Test
    public void viewAFriendsStoryFromTheStoriesTab() throws Exception {
        friend("bob");
        DBMessage story = received(peer.sendStory(me, picture(30, 60)));

        HomeActivity home = storiesTab();
        // The friends with new stories: the story opens, and closes by itself once its time has run.
        RecyclerView recent = Accounts.laidOut(home.findViewById(R.id.recyclerViewRecent));
        assertEquals(1, recent.getAdapter().getItemCount());
        assertEquals(peer.user, ((TextView) recent.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvTitle)).getText().toString());
        Screens.click(recent.findViewHolderForAdapterPosition(0).itemView);
        ViewStoryActivity one = (ViewStoryActivity) Screens.start(Screens.opened(home));
        assertEquals(peer.user, ((TextView) one.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(width(one.findViewById(R.id.storyImage)) > 0);
        assertTrue(DBMessage.getMessageByMessageId(story.getMessageId()).isViewed());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(one.isFinishing());

        // Every friend's stories, one card each after my own.
        AdapterView<?> cards = home.findViewById(R.id.fancyCoverFlowRecent);
        assertEquals(2, cards.getAdapter().getCount());
        cards.performItemClick(cards.getAdapter().getView(1, null, cards), 1, 1);
        ViewAllStoryActivity all = (ViewAllStoryActivity) Screens.start(Screens.opened(home));
        assertEquals(peer.user, ((TextView) all.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("1/1", ((TextView) all.findViewById(R.id.tvCount)).getText().toString());
        Gallery pictures = all.findViewById(R.id.galleryStoryImages);
        ImageView shown = pictures.getAdapter().getView(0, null, pictures).findViewById(R.id.imageView_story);
        assertTrue(width(shown) > 0);
    }

    @Test
    public void postAPictureStoryToTheMembersOfAChosenList() throws Exception {
        String suffix = Long.toString(System.nanoTime(), 36);
        me = "me" + suffix;
        Accounts.signIn(me, PASSCODE);
        peer = friendOnline("ann" + suffix);
        other = friendOnline("ben" + suffix);
        DBBroadcast list = new DBBroadcast();
        list.setBroadcastId("300");
        list.setName("Close friends");
        list.setMembers(new JSONArray(List.of(peer.user)).toString());
        list.save();
        Accounts.chatOnline();

        // The camera, whose first tile opens the ready-made backgrounds, then the editor.
        HomeActivity home = storiesTab();
        Screens.click(home.findViewById(R.id.imageView_add_story));
        Activity camera = Screens.start(Screens.opened(home));
        RecyclerView strip = camera.findViewById(R.id.list_gallery_items);
        Screens.waitFor(() -> strip.getAdapter() != null);
        Screens.click(Accounts.laidOut(strip).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageViewBg));
        Activity backgrounds = Screens.start(Screens.opened(camera));
        RecyclerView choice = Accounts.laidOut(backgrounds.findViewById(R.id.recyclerViewBg));
        Screens.click(choice.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView1));
        PhotoEditorActivity editor = (PhotoEditorActivity) Screens.start(Screens.opened(backgrounds));
        Screens.click(editor.findViewById(R.id.tvNext));

        // Sent to the list, which only Ann is on.
        ChooseStoryMemberActivity members = (ChooseStoryMemberActivity) Screens.start(Screens.opened(editor));
        ListView lists = members.findViewById(R.id.contact_list);
        assertEquals(1, lists.getAdapter().getCount());
        View row = lists.getAdapter().getView(0, null, lists);
        assertEquals("Close friends", ((TextView) row.findViewById(R.id.broadcastName)).getText().toString());
        Screens.click(row.findViewById(R.id.rl_root));
        Screens.click(members.findViewById(R.id.rlBottomView));
        Screens.waitFor(20000, () -> sentStories(peer.user) == 1);

        Message received = peer.next(m -> m.hasExtension(StoryExtension.ELEMENT, StoryExtension.NAMESPACE));
        StoryExtension story = received.getExtension(StoryExtension.ELEMENT, StoryExtension.NAMESPACE);
        assertTrue(Peer.plainBody(received).startsWith("!!!STORY_IMAGE!!!"));
        // The picture is on S3 where the story points.
        assertTrue(ImageIO.read(new ByteArrayInputStream(ChatMedia.download(story.getUrl()))).getWidth() > 0);
        assertEquals(1, sentStories(peer.user));
        assertEquals(0, sentStories(other.user));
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
        Screens.waitFor(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == 2);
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
        shadowOf(home).getNextStartedActivity();
        Screens.click(home.findViewById(R.id.tvSend));

        StoryImageWithCaptionActivity caption = (StoryImageWithCaptionActivity) Screens.start(Screens.opened(home));
        ((EditText) caption.findViewById(R.id.editText_caption)).setText("sunset");
        Screens.click(caption.findViewById(R.id.imageView_share));
        Screens.waitFor(() -> caption.isFinishing());
        assertTrue(caption.isFinishing());

        Message received = peer.next(m -> m.hasExtension(StoryExtension.ELEMENT, StoryExtension.NAMESPACE));
        assertEquals("sunset", received.getSubject());
        StoryExtension story = received.getExtension(StoryExtension.ELEMENT, StoryExtension.NAMESPACE);
        // The picture is kept on the app's server under the story's token.
        URL file = new URL(RuntimeEnvironment.getApplication().getString(R.string.api_url) + "/ciravn/file/" + story.getToken());
        assertTrue(ImageIO.read(file).getWidth() > 0);
        assertEquals(1, sentStories(peer.user));
    }
}
