package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.gallery.activities.FolderViewActivity;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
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

/** Jobs 85 to 87: the media gallery, from Home's media tab and from a contact's profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class GalleryTest {

    private static final String PASSCODE = "123456";
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final int MEDIA = 0;
    private static final int LINKS = 1;
    private static final int DOCS = 2;

    private long now;

    @BeforeClass
    public static void startServer() throws Exception {
        ApiServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    @Before
    public void signedInWithAContactAndAGroup() {
        // DecryptFiles' AES/GCM with an IvParameterSpec needs the device's provider; on the JVM
        // host BouncyCastle stands for it.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        Accounts.signedIn("gallery" + System.nanoTime(), PASSCODE, true);
        new DBRavnUser("bob", "Bob", 0, Constants.UserStatus.Available).save();
        new DBGroupInfo("Hikers", "bob,carol", "bob", "4711").save();
        now = System.currentTimeMillis();
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Lays the view out at a phone's size and returns the texts it shows. */
    private static List<String> texts(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return Screens.texts(view);
    }

    /** Launches and unlocks the app, opens Home's media tab and returns its list of chats. */
    private static RecyclerView mediaTab() throws Exception {
        PasscodeActivity lock = (PasscodeActivity) Screens.launch();
        Accounts.type(lock, PASSCODE);
        HomeActivity home = (HomeActivity) Screens.follow(lock);
        Screens.click(home.findViewById(R.id.imageView_menu));
        ListView menu = home.findViewById(R.id.listView_slider_menu);
        texts(menu);
        Screens.click(menu.getChildAt(HomeActivity.MENU_MEDIA).findViewById(R.id.rl_row));
        RecyclerView chats = home.findViewById(R.id.list_users_media);
        Screens.waitFor(() -> chats.getAdapter() != null);
        texts(chats);
        return chats;
    }

    /** Taps the chat's row in the media tab and returns the folder screen it opens. */
    private static FolderViewActivity openChat(RecyclerView chats, int row) throws Exception {
        RecyclerView folder = chats.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.list_media_items);
        Screens.click(folder.getChildAt(0));
        Activity home = (Activity) chats.getContext();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(FolderViewActivity.class.getName(), open.getComponent().getClassName());
        return (FolderViewActivity) Screens.start(open);
    }

    /** The list of the folder screen's tab (MEDIA, LINKS or DOCS), once it has loaded. */
    private static RecyclerView tab(FolderViewActivity folder, int tab) throws Exception {
        ViewPager pager = folder.findViewById(R.id.viewpager);
        RecyclerView list = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.rv);
        Screens.waitFor(() -> list.getAdapter() != null);
        texts(folder.getWindow().getDecorView());
        return list;
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The width of the image the view shows, or 0 when it shows none. */
    private static int imageWidth(ImageView view) {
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
        assertEquals(List.of("My camera", "0 pictures", "Hikers", "1 pictures", "bob", "3 pictures"), Screens.texts(chats));
        FolderViewActivity folder = openChat(chats, 2);

        RecyclerView media = tab(folder, MEDIA);
        assertEquals(List.of("Today", "1 Photos", Utils.getMediaDate(now - 2 * DAY), "1 Photos"), Screens.texts(media));
        assertEquals(8, imageWidth(row(media, 1).findViewById(R.id.imageView1)));
        assertEquals(6, imageWidth(row(media, 3).findViewById(R.id.imageView1)));
        assertEquals(List.of("www.example.org/trail", "www.example.org", "See message"), Screens.texts(tab(folder, LINKS)));
        RecyclerView docs = tab(folder, DOCS);
        assertEquals(List.of("Today", "1 Files", "DOC_3.pdf", "8 bytes"), Screens.texts(docs));

        Screens.click(row(docs, 1));
        Intent pdf = shadowOf(folder).getNextStartedActivity();
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(pdf.getStringExtra("path")).toPath())));

        Screens.click(row(media, 1).findViewById(R.id.imageView1));
        ViewImageActivity viewer = (ViewImageActivity) Screens.start(shadowOf(folder).getNextStartedActivityForResult().intent);
        assertEquals(8, imageWidth(viewer.findViewById(R.id.image_full)));
    }
}
