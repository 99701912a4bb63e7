/*
 * Checks end to end that a contact's picture placed in the bucket is downloaded, kept on disk only
 * in encrypted form, announced by a broadcast and then drawn on the contact's row. The test
 * uploads a solid red JPEG under the friend's name and saves the friend with a picture record that
 * has no paths. It then opens the contacts tab, waits for the row to mark the record as
 * downloading, runs the download service and waits for the record to point at .enc files. The API
 * server is started once for the class and stopped after it.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.DownloadS3UserImageService;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.views.fragments.ContactFragment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import server.ApiServer;
import server.S3Server;

/** Media fetched from S3 in the background, kept encrypted on the device, decrypted to be shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaDownloadTest {

    /**
     * The same passcode signs in and later unlocks Home, so the two calls must agree.
     */
    private static final String PASSCODE = "123456";

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class, so each test makes unique account names rather than
        // relying on a fresh server.
        ApiServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A picture in one colour, as a JPEG. */
    private static byte[] picture(int colour) {
        // A flat 120x120 fill compressed at quality 95 keeps the centre pixel close to the source
        // colour despite lossy JPEG, which the last assertion relies on.
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Puts the object in the app's bucket, as the other side's upload does. */
    private static void uploaded(String key, byte[] data) {
        // Built with the local S3 server's keys and pointed at the endpoint and bucket resources
        // the app reads, so the object lands in the bucket the app uses.
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(S3Server.ACCESS_ID, S3Server.SECRET_KEY));
        s3.setEndpoint(app().getString(R.string.s3_endpoint));
        ObjectMetadata metadata = new ObjectMetadata();
        // The length is set before the upload because the data is given only as a stream, and the
        // client has no other way to know its size.
        metadata.setContentLength(data.length);
        s3.putObject(app().getString(R.string.bucket), key, new ByteArrayInputStream(data), metadata);
    }

    /** The picture on the contact's row, once one is shown. */
    private static Bitmap rowPicture(ContactFragment contacts, String name) {
        RecyclerView list = Accounts.list(contacts);
        // Only rows attached to the list are checked, so a contact not laid out yields null; a row
        // whose drawable is not a BitmapDrawable also yields null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView rowName = row.findViewById(R.id.tvFriendName);
            if (rowName != null && name.equals(rowName.getText().toString())) {
                Drawable picture = ((ImageView) row.findViewById(R.id.profile_pic)).getDrawable();
                return picture instanceof BitmapDrawable ? ((BitmapDrawable) picture).getBitmap() : null;
            }
        }
        return null;
    }

    @Test
    public void aContactsPictureIsFetchedKeptEncryptedAndShown() throws Exception {
        String friend = Accounts.unique("pic");
        Accounts.signIn(Accounts.unique("me"), PASSCODE);
        byte[] jpeg = picture(Color.RED);
        // The object key is the friend's name plus .jpg, and the record below uses the same name
        // for user ID and number.
        uploaded(friend + ".jpg", jpeg);
        // The contact as the chat connection keeps it once the friend is on the roster: a picture
        // record with no paths yet.
        new DBRavnUser(friend, friend, 1, Constants.UserStatus.Available).save();
        // With user ID, JID and number set but no file paths, the contacts row starts with no
        // picture to show.
        DBEncryptedProfileImage record = new DBEncryptedProfileImage();
        record.setUserID(friend);
        record.setjID(friend + "@203.0.113.10");
        record.setNumber(friend);
        record.setCreatedDate(String.valueOf(System.currentTimeMillis()));
        record.setGroup(false);
        record.save();

        ContactFragment contacts = Accounts.contactsTab(Accounts.home(PASSCODE));
        // The row marks the picture as coming and asks for the download.
        Screens.waitFor(() -> "Downloading".equals(DBEncryptedProfileImage.findFileByJID(friend + "@203.0.113.10").getThumbPath()));
        // After the row marks the record, the requested service is run here, and up to 10 seconds
        // are then allowed for the thumb path to change to an .enc file.
        assertNotNull(Screens.runService(DownloadS3UserImageService.class));
        Screens.waitFor(10000, () -> DBEncryptedProfileImage.findFileByJID(friend + "@203.0.113.10").getThumbPath().endsWith(".enc"));

        DBEncryptedProfileImage stored = DBEncryptedProfileImage.findFileByJID(friend + "@203.0.113.10");
        File encrypted = new File(stored.getEncryptedFilePath());
        File thumb = new File(stored.getThumbPath());
        assertTrue(encrypted.exists() && thumb.exists());
        // Comparing the whole file with the uploaded JPEG shows that the bytes on disk are not the
        // plain picture.
        assertFalse("the picture is kept in the clear", Arrays.equals(jpeg, Files.readAllBytes(encrypted.toPath())));
        // The thumb path without .enc must not exist, so no decrypted copy is left beside the
        // encrypted one.
        assertFalse(new File(thumb.getPath().replace(".enc", "")).exists());
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(intent ->
                "s3_user_image_downloaded".equals(intent.getAction())
                        && (friend + "@203.0.113.10").equals(intent.getStringExtra("jid"))));

        // Waiting for a bitmap avoids reading the row before it redraws with the downloaded
        // picture.
        Screens.waitFor(() -> rowPicture(contacts, friend) != null);
        Bitmap shown = rowPicture(contacts, friend);
        assertNotNull("no picture on the row", shown);
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // JPEG shifts colours a little, so the centre pixel is checked against ranges (red above
        // 200, green and blue below 60) rather than matched to Color.RED; its hex value is the
        // failure message.
        assertTrue(Integer.toHexString(centre), Color.red(centre) > 200 && Color.green(centre) < 60 && Color.blue(centre) < 60);
    }
}
