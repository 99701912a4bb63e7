/*
 * Exercises the media gallery against a local ApiServer that is shared by all tests in the class.
 * setUp signs in a fresh account with permissions granted and saves a contact "bob" and a group
 * "Hikers". Each test files media through ChatMedia with timestamps relative to now. The helpers
 * open Home's media tab, pick a chat's folder screen and read its MEDIA, LINKS and DOCS pages once
 * laid out. Tests check grouping by day, the image sizes each row decodes, the file a document row
 * opens, and share, forward and delete from the image viewer, including the folder or profile
 * updating after the viewer's result comes back.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.fragments.FolderViewFragment;
import com.app.rcn.views.gallery.activities.FolderViewActivity;
import com.app.rcn.views.gallery.activities.FullScreenImageActivity;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import server.ApiServer;

/** The media gallery, from Home's media tab and from a contact's profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class GalleryTest {

    /**
     * Passcode that Accounts.home uses to unlock the app after launch.
     */
    private static final String PASSCODE = "123456";
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final int MEDIA = 0;
    private static final int LINKS = 1;
    private static final int DOCS = 2;

    /**
     * Captured in setUp so every timestamp a test files, and every day header it expects, is
     * counted from the same instant.
     */
    private long now;

    /**
     * Started once per class, unlike the sign-in, which runs before every test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ApiServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    @Before
    public void signedInWithAContactAndAGroup() throws Exception {
        Screens.freshFileProvider();
        // DecryptFiles' AES/GCM with an IvParameterSpec needs the device's provider; on the JVM
        // host BouncyCastle stands for it.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // The user has let the app use storage, the camera and the microphone, which every screen asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The nanoTime suffix gives each test a user name no earlier test used.
        Accounts.signedIn("gallery" + System.nanoTime(), PASSCODE, true);
        new DBRavnUser("bob", "Bob", 0, Constants.UserStatus.Available).save();
        // The group's id "4711" is the chat whose media appear as Hikers in the first test's media
        // tab.
        new DBGroupInfo("Hikers", "bob,carol", "bob", "4711").save();
        now = System.currentTimeMillis();
    }

    /**
     * Blank PNG of the given size; tests identify images by the width of the decoded bitmap.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Lays the view out at a phone's size and returns the texts it shows. */
    private static List<String> texts(View view) {
        // Rows of list views exist only after measure and layout, so this pass comes before
        // reading texts or child views.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return Screens.texts(view);
    }

    /** Launches and unlocks the app and opens the screen of Home's side menu at the position. */
    private static HomeActivity home(int menuPosition) throws Exception {
        HomeActivity home = Accounts.home(PASSCODE);
        Screens.click(home.findViewById(R.id.imageView_menu));
        ListView menu = home.findViewById(R.id.listView_slider_menu);
        // The returned texts are discarded; the call is made so the menu rows are laid out and
        // getChildAt can find them.
        texts(menu);
        Screens.click(menu.getChildAt(menuPosition).findViewById(R.id.rl_row));
        return home;
    }

    /** Launches and unlocks the app, opens Home's media tab and returns its list of chats. */
    private static RecyclerView mediaTab() throws Exception {
        RecyclerView chats = home(HomeActivity.MENU_MEDIA).findViewById(R.id.list_users_media);
        // The adapter is set only once the chats have loaded, so the list is laid out after this
        // wait.
        Screens.waitFor(() -> chats.getAdapter() != null);
        texts(chats);
        return chats;
    }

    /** Taps the chat's row in the media tab and returns the folder screen it opens. */
    private static FolderViewActivity openChat(RecyclerView chats, String name) throws Exception {
        View folder = null;
        // Matches a row whose texts contain the name as one whole entry, such as the chat label
        // "bob"; if several rows match, the last one wins. Its first media thumbnail is what gets
        // tapped.
        for (int i = 0; i < chats.getChildCount(); i++) {
            if (Screens.texts(chats.getChildAt(i)).contains(name)) {
                folder = ((RecyclerView) chats.getChildAt(i).findViewById(R.id.list_media_items)).getChildAt(0);
            }
        }
        Screens.click(folder);
        // The list lives in HomeActivity, so the folder intent is that activity's next started
        // one.
        Activity home = (Activity) chats.getContext();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(FolderViewActivity.class.getName(), open.getComponent().getClassName());
        return (FolderViewActivity) Screens.start(open);
    }

    /** The list of the folder screen's tab (MEDIA, LINKS or DOCS), once it has loaded. */
    private static RecyclerView tab(FolderViewActivity folder, int tab) throws Exception {
        ViewPager pager = folder.findViewById(R.id.viewpager);
        // Fetches the page's fragment through the adapter and reads its list; the whole window is
        // then laid out so the list's rows exist.
        RecyclerView list = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.rv);
        Screens.waitFor(() -> list.getAdapter() != null);
        texts(folder.getWindow().getDecorView());
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // A view holder exists only for positions that have been laid out, so callers lay the list
        // out first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<Long> ids(List<DBMessage> messages) {
        List<Long> ids = new ArrayList<>();
        for (DBMessage message : messages) ids.add(message.getId());
        return ids;
    }

    /** The width of the image the view shows, or 0 when it shows none. */
    private static int imageWidth(ImageView view) {
        // A placeholder or empty view gives 0, so waits can poll this until the real bitmap
        // arrives.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    @Test
    public void browseMediaByChatFromHome() throws Exception {
        ChatMedia.received("bob", false, "jpg", "IMG_1.jpg", png(6, 4), now - 2 * DAY);
        ChatMedia.received("bob", false, "jpg", "IMG_2.jpg", png(8, 6), now);
        ChatMedia.received("bob", false, "pdf", "DOC_3.pdf", "%PDF-1.4".getBytes(), now);
        ChatMedia.text("bob", false, "www.example.org/trail", now);
        ChatMedia.received("4711", true, "jpg", "IMG_4.jpg", png(5, 5), now);

        RecyclerView chats = mediaTab();
        // The chat for bob's messages is labelled with his number "bob", not his saved name "Bob".
        assertEquals(List.of("My camera", "0 pictures", "Hikers", "1 pictures", "bob", "3 pictures"), Screens.texts(chats));
        FolderViewActivity folder = openChat(chats, "bob");

        RecyclerView media = tab(folder, MEDIA);
        // Rows alternate day header and images: header 0 "Today" with the 8x6 image at row 1, then
        // header 2 dated two days back with the 6x4 image at row 3, as the next two lines check.
        assertEquals(List.of("Today", "1 Photos", Utils.getMediaDate(now - 2 * DAY), "1 Photos"), Screens.texts(media));
        assertEquals(8, imageWidth(row(media, 1).findViewById(R.id.imageView1)));
        assertEquals(6, imageWidth(row(media, 3).findViewById(R.id.imageView1)));
        assertEquals(List.of("www.example.org/trail", "www.example.org", "See message"), Screens.texts(tab(folder, LINKS)));
        RecyclerView docs = tab(folder, DOCS);
        // "8 bytes" is the length of the 8-character "%PDF-1.4" content.
        assertEquals(List.of("Today", "1 Files", "DOC_3.pdf", "8 bytes"), Screens.texts(docs));

        Screens.click(row(docs, 1));
        Intent pdf = Screens.opened(folder);
        // The file at the opened path holds exactly the bytes that were received.
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(pdf.getStringExtra("path")).toPath())));

        // Row 1 is today's 8-wide image, so the viewer must show a bitmap 8 pixels wide.
        Screens.click(row(media, 1).findViewById(R.id.imageView1));
        ViewImageActivity viewer = (ViewImageActivity) Screens.start(Screens.opened(folder));
        assertEquals(8, imageWidth(viewer.findViewById(R.id.image_full)));
    }

    @Test
    public void viewShareForwardAndDeleteAnImage() throws Exception {
        ChatMedia.received("bob", false, "jpg", "IMG_1.jpg", png(6, 4), now - DAY);
        DBMessage kept = ChatMedia.received("bob", false, "jpg", "IMG_2.jpg", png(8, 6), now);
        FolderViewActivity folder = openChat(mediaTab(), "bob");
        RecyclerView media = tab(folder, MEDIA);
        // Row 3 is yesterday's 6x4 image: header 0 Today, row 1 the kept 8x6 image, header 2
        // Yesterday, row 3 this one.
        Screens.click(row(media, 3).findViewById(R.id.imageView1));
        Intent open = Screens.opened(folder);
        ViewImageActivity viewer = (ViewImageActivity) Screens.start(open);
        assertEquals(6, imageWidth(viewer.findViewById(R.id.image_full)));

        // Share hands the decrypted image to the chooser.
        Screens.click(viewer.findViewById(R.id.imageView_share));
        // The chooser starts after work on the main thread, so the test waits for it and then lets
        // pending main-looper tasks up to two seconds ahead run before reading the intent.
        Screens.waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent share = Screens.opened(viewer).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must give back exactly the original PNG bytes.
        assertArrayEquals(png(6, 4), viewer.getContentResolver().openInputStream(image).readAllBytes());
        // The decrypted copy is in the app's own files, out of other apps' reach.
        assertTrue(image.toString(), image.getPath().startsWith("/files/"));

        // Forward opens the chat picker with the file.
        Screens.click(viewer.findViewById(R.id.imageView_forward));
        Intent forward = Screens.opened(viewer);
        assertEquals(SearchContentActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("forward_image", forward.getStringExtra("from"));
        // Forward carries the same file id the viewer was opened with.
        assertEquals(open.getStringExtra("fileId"), forward.getStringExtra("fileId"));

        // Delete, once confirmed, removes the file and its message, and the chat's media drop it.
        Screens.click(viewer.findViewById(R.id.imageView_delete));
        Screens.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(viewer.isFinishing());
        // Robolectric does not deliver activity results by itself, so the viewer's result is fed
        // to the folder screen by hand.
        shadowOf(folder).receiveResult(open, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        // Two items remain, today's header and the kept 8x6 image; yesterday's header goes with
        // its only image.
        Screens.waitFor(() -> media.getAdapter().getItemCount() == 2);
        assertEquals(List.of("Today", "1 Photos"), texts(media));
        assertEquals(8, imageWidth(row(media, 1).findViewById(R.id.imageView1)));
        assertNull(DBFile.findById(DBFile.class, Long.valueOf(open.getStringExtra("fileId"))));
        assertNull(DBFileEncrypt.findFileById(open.getStringExtra("fileId")));
        // Only the kept message is left in bob's chat.
        assertEquals(List.of(kept.getId()), ids(DBMessage.getAllMessageofNumber("bob")));
        List<Intent> deleted = new ArrayList<>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("media_deleted".equals(sent.getAction())) deleted.add(sent);
        }
        // Two media_deleted broadcasts are sent, and the second carries deleted=true.
        assertEquals(2, deleted.size());
        assertTrue(deleted.get(1).getBooleanExtra("deleted", false));
    }

    @Test
    public void aChatsMediaLinksAndDocsFromItsProfile() throws Exception {
        ChatMedia.received("bob", false, "jpg", "IMG_1.jpg", png(7, 3), now);
        ChatMedia.received("bob", false, "pdf", "DOC_2.pdf", "%PDF-1.4".getBytes(), now);
        ChatMedia.text("bob", false, "www.example.org/trail", now);
        // Carol's image must not appear in Bob's profile, which is why the media page counts one
        // photo.
        ChatMedia.received("carol", false, "jpg", "IMG_3.jpg", png(5, 5), now);
        HomeActivity home = Accounts.home(PASSCODE);
        Screens.click(Accounts.row(home, "Bob").findViewById(R.id.profile_pic));
        ContactProfileActivity profile = (ContactProfileActivity) Screens.start(Screens.opened(home));
        Screens.click(profile.findViewById(R.id.textView_media_docs));
        // The media and docs view is a fragment inside the profile, found by its tag rather than
        // started as an activity.
        FolderViewFragment folder = (FolderViewFragment) profile.getSupportFragmentManager().findFragmentByTag("mediaFragment");
        ViewPager pager = folder.getView().findViewById(R.id.viewpager);
        List<List<String>> tabs = new ArrayList<>();
        for (int i = MEDIA; i <= DOCS; i++) {
            RecyclerView list = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView().findViewById(R.id.rv);
            Screens.waitFor(() -> list.getAdapter() != null);
            tabs.add(texts(list));
        }
        assertEquals(List.of(List.of("Today", "1 Photos"), List.of("www.example.org/trail", "www.example.org", "See message"),
                List.of("Today", "1 Files", "DOC_2.pdf", "8 bytes")), tabs);

        // An image deleted from here is gone from the list, and the profile tells its caller.
        RecyclerView media = ((FragmentPagerAdapter) pager.getAdapter()).getItem(MEDIA).getView().findViewById(R.id.rv);
        assertEquals(7, imageWidth(row(media, 1).findViewById(R.id.imageView1)));
        Screens.click(row(media, 1).findViewById(R.id.imageView1));
        Intent open = Screens.opened(profile);
        ViewImageActivity viewer = (ViewImageActivity) Screens.start(open);
        assertEquals(7, imageWidth(viewer.findViewById(R.id.image_full)));
        Screens.click(viewer.findViewById(R.id.imageView_delete));
        Screens.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The viewer's result is handed back to the profile by hand, as with the folder screen.
        shadowOf(profile).receiveResult(open, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        // With bob's only image gone, the day header goes too, leaving no items.
        Screens.waitFor(() -> media.getAdapter().getItemCount() == 0);
        assertEquals(0, media.getAdapter().getItemCount());
        profile.onBackPressed();
        profile.onBackPressed();
        // Checked after the second back press: the profile must end with RESULT_OK and
        // deleted=true, so its caller learns an image was removed.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertTrue(shadowOf(profile).getResultIntent().getBooleanExtra("deleted", false));
    }

    @Test
    public void chatMediaGroupByDayNewestFirstWithoutVoiceNotesDocsOrLostFiles() throws Exception {
        ChatMedia.received("bob", false, "jpg", "IMG_1.jpg", png(1, 1), now - 5 * DAY);
        ChatMedia.received("bob", false, "jpg", "IMG_2.jpg", png(2, 2), now - DAY);
        ChatMedia.received("bob", false, "pdf", "DOC_3.pdf", "%PDF-1.4".getBytes(), now - DAY);
        ChatMedia.received("bob", false, "jpg", "IMG_4.jpg", png(4, 4), now);
        ChatMedia.received("bob", false, "3gp", "VOICE_5.3gp", new byte[]{1, 2, 3}, now);
        ChatMedia.received("bob", false, "jpg", "IMG_6.jpg", png(6, 6), now);
        ChatMedia.received("bob", false, "pdf", "DOC_7.pdf", "%PDF-1.5".getBytes(), now);
        // Of these eight items, the voice note, the two PDFs and this image, whose encrypted file
        // is deleted below, stay off the media page. That leaves IMG_4 and IMG_6 today, IMG_2
        // yesterday and IMG_1 five days back.
        DBMessage lost = ChatMedia.received("bob", false, "jpg", "IMG_8.jpg", png(8, 8), now);
        // The file row stays in the database while the encrypted file on disk is removed, so the
        // image has a record but no data.
        new File(DBFileEncrypt.findFileById(String.valueOf(lost.getFileId())).getEncryptedFilePath()).delete();

        FolderViewActivity folder = openChat(mediaTab(), "bob");
        RecyclerView media = tab(folder, MEDIA);
        assertEquals(List.of("Today", "2 Photos", "Yesterday", "1 Photos", Utils.getMediaDate(now - 5 * DAY), "1 Photos"),
                Screens.texts(media));
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < media.getAdapter().getItemCount(); i++) {
            // Image rows have view type 2; header rows have another type and are skipped.
            if (media.getAdapter().getItemViewType(i) == 2) widths.add(imageWidth(row(media, i).findViewById(R.id.imageView1)));
        }
        // Newest day first, and within today IMG_6, received after IMG_4 at the same timestamp,
        // comes first.
        assertEquals(List.of(6, 4, 2, 1), widths);
        // The docs page groups the two PDFs by day too; each is 8 bytes long.
        assertEquals(List.of("Today", "1 Files", "DOC_7.pdf", "8 bytes", "Yesterday", "1 Files", "DOC_3.pdf", "8 bytes"),
                Screens.texts(tab(folder, DOCS)));
    }

    @Test
    public void viewOwnStoryImagesFullScreen() throws Exception {
        // A story posted to Bob, as StoryImageWithCaptionActivity stores it: the image's Base64
        // bytes on its file row, and the story message pointing at it.
        DBFile file = new DBFile();
        file.setName("IMG_9.jpg");
        file.setMimeType("jpg");
        file.setFolder("bob");
        file.setIsStory(true);
        file.setDateInMillis(String.valueOf(now));
        // The image is stored as Base64 bytes on the file row itself, with no file on disk.
        file.setImageData(Base64Utils.encodeToByteArray(png(9, 3)));
        file.save();
        DBMessage story = new DBMessage();
        story.setMsg("");
        story.setFileId(file.getId());
        story.setDate(new Date(now));
        story.setIsStory(true);
        story.setMyMsg(true);
        story.setNumber("bob");
        story.setSent(Constants.MessageDeliveryStatus.Sent);
        story.save();

        HomeActivity home = home(HomeActivity.MENU_STORIES);
        // Tab 1 holds the user's own stories; idling the looper lets the tab switch and its
        // loading run.
        home.tabsStories.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        RecyclerView days = home.findViewById(R.id.recyclerViewMyStories);
        Screens.waitFor(() -> days.getAdapter() != null);
        texts(days);
        // The day header's text is kept so the full-screen view can be checked for the same date.
        String day = ((TextView) row(days, 0).findViewById(R.id.tvDate)).getText().toString();
        RecyclerView today = row(days, 0).findViewById(R.id.recyclerGrid);
        assertEquals(1, today.getAdapter().getItemCount());
        Screens.click(today.getChildAt(0));

        FullScreenImageActivity full = (FullScreenImageActivity) Screens.start(Screens.opened(home));
        ImageView selected = full.findViewById(R.id.selectedImage);
        // The story's 9x3 image, fitted into 720x720 (the placeholder shows until it has loaded).
        Screens.waitFor(() -> imageWidth(selected) == 720);
        // Scaling 9 wide to 720 is a factor of 80, so the height of 3 becomes 240.
        assertEquals(240, ((BitmapDrawable) selected.getDrawable()).getBitmap().getHeight());
        assertTrue(texts(full.getWindow().getDecorView()).contains(day));
        // Only one story was posted, so the strip of images holds one.
        assertEquals(1, ((Gallery) full.findViewById(R.id.galleryImages)).getAdapter().getCount());
    }
}
