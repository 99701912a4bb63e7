/*
 * Drives the chat screen under Robolectric for each kind of attachment, then for deleting a
 * message, retrying a send and uploading again. Each test starts with chatWith, which signs in a
 * fresh user, creates a Peer friend who has sent "hi", and opens their chat, so the chat's message
 * list always starts with that one message. Robolectric only records started screens, so attach,
 * asked and answer walk each screen-for-result by hand: they find the started intent, start it,
 * and replay its result on the caller. uploaded and sameOnBothSides then follow a file through the
 * upload service to the peer, checking the local encrypted copy and the peer's download.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.support.v13.view.inputmethod.InputConnectionCompat;
import android.support.v13.view.inputmethod.InputContentInfoCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListView;
import android.widget.TextView;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.encryption.AESEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.io.FileUploadOnS3Service;
import com.app.rcn.locationfetch.WGLocationChangeService;
import com.app.rcn.meme.MemeAdapter;
import com.app.rcn.utils.AppController;
import com.app.rcn.xmpp.extensions.LocationExtension;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.views.gallery.activities.CustomGalleryActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import server.ApiServer;
import server.S3Server;

/**
 * Media in a chat, each from the app's start with a second account on
 * the other side: the file kept encrypted here, on the local S3 server, the message with its
 * address at the other side, whose app downloads the same bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    /**
     * Used both to sign in and to pass the lock screen on the way to Home.
     */
    private static final String PASSCODE = "975310";
    /**
     * The option constants are the positions of the items in the Attach dialog that attach clicks
     * by index.
     */
    private static final int CAMERA = 0;
    private static final int GALLERY = 1;
    private static final int DOCUMENT = 2;
    private static final int GIF = 3;
    private static final int MEME = 4;
    private static final int LOCATION = 5;

    /**
     * Set by chatWith for each test; peer is the other side, closed after the test.
     */
    private String me;
    private Peer peer;

    /**
     * One API server on port 8089 serves every test in the class.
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
     * JUnit makes a new instance for each test, so peer is still null if a test failed before
     * chatWith created it.
     */
    @After
    public void offline() throws Exception {
        Accounts.chatOffline();
        if (peer != null) {
            peer.close();
        }
    }

    /** Signed in as a new user with a friend on another device, who said hi; from the app's start to their chat. */
    private ChatActivity chatWith(String name) throws Exception {
        return chatWith(name, () -> null);
    }

    /** The same, with what else came in the chat before it is opened. */
    private ChatActivity chatWith(String name, Callable<?> before) throws Exception {
        // System.nanoTime in base 36 gives a short suffix that is different for each test, so
        // accounts never collide on the shared server.
        String suffix = Long.toString(System.nanoTime(), 36);
        me = "me" + suffix;
        Accounts.signIn(me, PASSCODE);
        peer = Peer.friendOf(me, name + suffix);
        // The "hi" goes out while this device is offline. Going online and waiting for one unread
        // message ensures it has arrived before anything else happens.
        peer.send(me, "hi", true);
        Accounts.chatOnline();
        Screens.waitFor(() -> DBMessage.unReadMessageCount(peer.user) == 1);
        // Runs after "hi" is stored and before the chat opens, so anything it stores is loaded
        // with the chat's first page.
        before.call();
        return Accounts.openChat(Accounts.home(PASSCODE), peer.user);
    }

    /** Taps Attach, then the option; returns the screen it opens for its answer. */
    private static IntentForResult attach(ChatActivity chat, int option) throws Exception {
        Screens.click(chat.findViewById(R.id.textView_attach));
        // The option is the item index in the dialog, for example GALLERY is 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        return asked();
    }

    /**
     * The screen last opened for an answer (Robolectric's lists of started screens, which it keeps
     * for the whole app, are emptied).
     */
    private static IntentForResult asked() {
        // Any activity's shadow reads the app-wide lists of started screens, so a throwaway one is
        // built for that.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        IntentForResult last = null;
        // Drains the whole list and keeps the last entry. Entries with a negative request code or
        // an implicit intent are skipped, so plain starts and system pickers never count as the
        // answer.
        for (IntentForResult next; (next = shadowOf(any).getNextStartedActivityForResult()) != null; ) {
            if (next.requestCode >= 0 && next.intent.getComponent() != null) {
                last = next;
            }
        }
        // The plain started list is emptied as well, so the next call sees only screens started
        // after this one. Returns null if nothing matched.
        while (shadowOf(any).getNextStartedActivity() != null) {
        }
        return last;
    }

    /** The screen hands its answer back to the one that opened it (by its request code: Robolectric mixes up like intents). */
    private static void answer(Activity caller, IntentForResult opened, Activity screen) {
        // The result code and intent are taken from the screen's shadow. idleMainLooper then runs
        // what the caller posted from onActivityResult before the test goes on.
        shadowOf(caller).callOnActivityResult(opened.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * The upload that the chat started for its last message runs, then the message goes out; the
     * other side gets it with the file's extension.
     */
    private Message uploaded(ChatActivity chat, String element) throws Exception {
        // Waits for the upload to reach Sent, not just for the service to run, because the message
        // only goes out after the upload ends.
        Screens.runService(FileUploadOnS3Service.class);
        // The last message in the chat is the one just added by the attachment.
        long id = chat.messages.get(chat.messages.size() - 1).getId();
        Screens.waitFor(20000, () -> DBMessage.getMessageFromId(id).getSent() == Constants.MessageDeliveryStatus.Sent);
        // The extension's namespace is "jabber:" plus its element, for example "image" in
        // "jabber:image".
        return peer.next(m -> m.getExtension(element, "jabber:" + element) != null);
    }

    /**
     * The message's file is on the local S3 server, kept encrypted here, and the other side's app
     * downloads the same bytes; returns them.
     */
    static byte[] sameOnBothSides(Message received, String mimeType) throws Exception {
        // The file's address is taken from the stanza's XML rather than from the parsed extension.
        Matcher url = Pattern.compile("<url>([^<]+)</url>").matcher(received.toXML().toString());
        assertTrue(url.find());
        android.content.Context app = RuntimeEnvironment.getApplication();
        assertTrue(url.group(1).startsWith(app.getString(R.string.s3_endpoint) + "/" + app.getString(R.string.bucket) + "/"));
        // The local row with the same stanza id must be marked Sent and must hold the same address
        // as its text.
        DBMessage mine = DBMessage.getMessageByMessageId(received.getStanzaId());
        assertEquals(Constants.MessageDeliveryStatus.Sent, mine.getSent());
        assertEquals(url.group(1), mine.getMsg());

        byte[] kept = ChatMedia.plain(mine);
        String encrypted = DBFileEncrypt.findFileById(String.valueOf(mine.getFileId())).getEncryptedFilePath();
        // ISO-8859-1 maps each byte to exactly one char. That makes String.contains a byte search,
        // so the encrypted file must not hold the plain bytes anywhere in it.
        assertFalse(new String(Files.readAllBytes(new File(encrypted).toPath()), "ISO-8859-1")
                .contains(new String(kept, "ISO-8859-1")));
        // The same address is fetched as a message received from "other", decrypted, and compared
        // byte for byte with the copy kept here.
        byte[] fetched = ChatMedia.plain(ChatMedia.fetched("other", false, mimeType, url.group(1), System.currentTimeMillis()));
        assertArrayEquals(kept, fetched);
        return kept;
    }

    /**
     * Attach, Gallery, the folder at the position, its only file: the gallery hands a copy of it
     * to the chat, once the device has shown the copy to the hook.
     */
    private static void fromGallery(ChatActivity chat, int position, Consumer<String> device) throws Exception {
        // The position picks the folder on the gallery's first screen: the tests use 1 for
        // Pictures and 2 for DCIM.
        IntentForResult opened = attach(chat, GALLERY);
        CustomGalleryActivity gallery = (CustomGalleryActivity) Screens.start(opened.intent);
        RecyclerView folders = Accounts.laidOut(gallery.findViewById(R.id.recyclerView_folder));
        Screens.click(folders.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rl_media_root_folder));
        // Tapping a folder starts a second gallery screen for its result.
        IntentForResult picked = asked();
        CustomGalleryActivity folder = (CustomGalleryActivity) Screens.start(picked.intent);
        RecyclerView media = folder.findViewById(R.id.recyclerView_media);
        // The folder must list exactly the one file the test wrote before the item can be tapped.
        Screens.waitFor(() -> media.getAdapter() != null && media.getAdapter().getItemCount() == 1);
        Screens.click(Accounts.laidOut(media).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_media_root));
        // The inner result must reach the outer screen first: folder to gallery, then gallery to
        // chat.
        answer(gallery, picked, folder);
        // The hook gets the copy's path from the gallery's "url" extra before the chat receives
        // it, so device data can be keyed to that path in time.
        if (device != null) {
            device.accept(shadowOf(gallery).getResultIntent().getStringExtra("url"));
        }
        answer(chat, opened, gallery);
    }

    /** Searches the picker (Giphy or memes) for the words and taps the first answer; the picker hands its copy to the chat. */
    private static void searchAndPick(ChatActivity chat, int option, String words) throws Exception {
        IntentForResult opened = attach(chat, option);
        Activity picker = Screens.start(opened.intent);
        ((SearchView) picker.findViewById(R.id.search_view)).setQuery(words, true);
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        // Waits up to 10 s for the search to fill the grid.
        Screens.waitFor(10000, () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        Screens.click(Accounts.laidOut(grid).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gif));
        // The picker finishes once it has set its result, and only then is the result replayed.
        Screens.waitFor(10000, picker::isFinishing);
        answer(chat, opened, picker);
    }

    private static RecyclerView.ViewHolder row(ChatActivity chat, int position) {
        return Accounts.laidOut(chat.findViewById(R.id.recyclerView_chat)).findViewHolderForAdapterPosition(position);
    }

    /**
     * Writes a solid-colour JPEG at quality 90, creating the parent folders first. Only its width
     * is checked after the round trip.
     */
    static void picture(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static int width(byte[] picture) {
        // Decodes the bytes to read the width, for example 320 for the gallery's beach.jpg.
        return BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth();
    }

    /** The camera takes a photo, the editor passes it on, the chat sends it. */
    static void photoFromTheCamera(ChatActivity chat) throws Exception {
        // The camera permission is granted before Attach, so the camera screen opens at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        IntentForResult opened = attach(chat, CAMERA);
        CustomCameraActivity camera = (CustomCameraActivity) Screens.start(opened.intent);
        // Recording starts the editor for its result. The editor then answers the camera, and the
        // camera answers the chat.
        Screens.click(camera.findViewById(R.id.record_button));
        IntentForResult edit = asked();
        PhotoEditorActivity editor = (PhotoEditorActivity) Screens.start(edit.intent);
        Screens.click(editor.findViewById(R.id.tvNext));
        answer(camera, edit, editor);
        answer(chat, opened, camera);
    }

    @Test
    public void sendAPhotoFromTheCameraAndOneFromTheGalleryThroughTheEditor() throws Exception {
        ChatActivity chat = chatWith("ann");

        photoFromTheCamera(chat);
        // Two messages: the peer's "hi" and the photo.
        assertEquals(2, chat.messages.size());
        assertEquals(640, width(sameOnBothSides(uploaded(chat, "image"), "jpg")));

        // A picture from the gallery's Pictures folder, through the editor.
        picture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.jpg"), 320, 200);
        fromGallery(chat, 1, null);
        // After the gallery answers, the chat itself opens the editor, so the editor's result goes
        // straight to the chat.
        IntentForResult edit = asked();
        PhotoEditorActivity editor = (PhotoEditorActivity) Screens.start(edit.intent);
        Screens.click(editor.findViewById(R.id.tvNext));
        answer(chat, edit, editor);
        // The messages are now "hi", the camera photo and this picture, which is row 2.
        assertEquals(3, chat.messages.size());
        assertEquals(320, width(sameOnBothSides(uploaded(chat, "image"), "jpg")));
        assertTrue(row(chat, 2).itemView.findViewById(R.id.imgMessage).isShown());
    }

    @Test
    public void sendAVideoFromTheGallery() throws Exception {
        ChatActivity chat = chatWith("bob");
        // The bytes are not a playable clip. The size, length and frame come from the shadow
        // decoder, registered for the copy's path.
        byte[] clip = "ftypmp42 a short clip".getBytes("UTF-8");
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        Files.write(new File(dcim, "clip.mp4").toPath(), clip);

        // The device's decoder gives the clip's size, length and middle frame for the thumbnail.
        fromGallery(chat, 2, copy -> {
            ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
            ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
            ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
            // The frame is at 1,000,000 µs, or 1 s, the middle of the 2000 ms clip.
            ShadowMediaMetadataRetriever.addFrame(copy, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        });
        Message received = uploaded(chat, "video");
        assertArrayEquals(clip, sameOnBothSides(received, "mp4"));
        // The thumbnail is uploaded too: its address starts with the S3 endpoint.
        assertTrue(received.toXML().toString().contains("<thumb>" + RuntimeEnvironment.getApplication().getString(R.string.s3_endpoint)));
    }

    /** Voice, a few words, Voice again: returns what the microphone took. */
    private static byte[] recordVoiceNote(ChatActivity chat) throws Exception {
        Screens.click(chat.findViewById(R.id.textView_voice));
        // The first tap starts recording, which the button shows by turning to Stop.
        assertEquals(chat.getString(R.string.label_stop), ((TextView) chat.findViewById(R.id.textView_voice)).getText().toString());
        // The microphone, a device, records into the file the recorder was given.
        byte[] voice = "a few words".getBytes("UTF-8");
        // The bytes are written into chat.voiceNote between the two taps, before the second tap
        // stops recording and sends.
        Files.write(chat.voiceNote.toPath(), voice);
        Screens.click(chat.findViewById(R.id.textView_voice));
        return voice;
    }

    @Test
    public void sendAVoiceNote() throws Exception {
        ChatActivity chat = chatWith("cid");
        byte[] voice = recordVoiceNote(chat);
        assertArrayEquals(voice, sameOnBothSides(uploaded(chat, "audio"), "3gp"));
    }

    @Test
    public void sendAPdfDocument() throws Exception {
        ChatActivity chat = chatWith("dan");
        byte[] pdf = "%PDF-1.4 the minutes".getBytes("UTF-8");
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // The PDF goes in the storage root, where the document picker lists it as its first item.
        Files.write(new File(storage, "minutes.pdf").toPath(), pdf);

        IntentForResult opened = attach(chat, DOCUMENT);
        FilePicker picker = (FilePicker) Screens.start(opened.intent);
        ListView files = picker.findViewById(R.id.listView_pdf_files);
        shadowOf(files).performItemClick(0);
        answer(chat, opened, picker);
        assertArrayEquals(pdf, sameOnBothSides(uploaded(chat, "document"), "pdf"));
    }

    @Test
    public void sendAGifFoundOnGiphy() throws Exception {
        ChatActivity chat = chatWith("eve");
        searchAndPick(chat, GIF, "cats");
        Message received = uploaded(chat, "gif");
        byte[] gif = sameOnBothSides(received, "gif");
        // A GIF always begins with the signature "GIF8".
        assertEquals("GIF8", new String(gif, 0, 4, "ISO-8859-1"));
    }

    @Test
    public void sendAMeme() throws Exception {
        ChatActivity chat = chatWith("fay");
        IntentForResult opened = attach(chat, MEME);
        Activity picker = Screens.start(opened.intent);
        ((SearchView) picker.findViewById(R.id.search_view)).setQuery("monday", true);
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        // Submitted, the search runs; at the end of its page, its next page follows.
        Screens.waitFor(10000, () -> grid.getAdapter() != null && memeNames(grid).get(0).equals("monday 1"));
        Screens.waitFor(10000, () -> memeNames(Accounts.laidOut(grid)).size() > 10);
        // Every meme on both pages must match the search, and the message lists the names if one
        // does not.
        assertTrue(memeNames(grid).toString(), memeNames(grid).stream().allMatch(name -> name.startsWith("monday ")));
        Screens.click(Accounts.laidOut(grid).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gif));
        Screens.waitFor(10000, picker::isFinishing);
        answer(chat, opened, picker);
        // A positive width means the picked meme arrived as a decodable image.
        assertTrue(width(sameOnBothSides(uploaded(chat, "image"), "jpg")) > 0);
    }

    /** The names of the memes on the grid, first to last. */
    private static List<String> memeNames(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        try {
            // The meme's name is a private field of a nested class, so it is read by reflection. A
            // reflection failure becomes an AssertionError.
            Field name = Class.forName("com.app.rcn.meme.MemeApiHelper$Meme").getDeclaredField("name");
            name.setAccessible(true);
            for (Object meme : ((MemeAdapter) grid.getAdapter()).getList()) {
                names.add((String) name.get(meme));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return names;
    }

    @Test
    public void sendAKeyboardImage() throws Exception {
        ChatActivity chat = chatWith("gus");
        String url = chat.getString(R.string.giphy_api) + "media/wave.gif";
        EditorInfo info = new EditorInfo();
        // The message field's own input connection receives the keyboard's content.
        InputConnection input = chat.findViewById(R.id.editText_message).onCreateInputConnection(info);
        InputContentInfoCompat picture = new InputContentInfoCompat(Uri.parse("content://keyboard/wave.gif"),
                new ClipDescription("wave", new String[]{"image/gif"}), Uri.parse(url));
        // The content has a local content URI and a link URI under the giphy_api address.
        // commitContent returns true once the field accepts it.
        assertTrue(InputConnectionCompat.commitContent(input, info, picture, 0, null));
        // The message goes out with the subject "!!!GBOARD!!!" and the link as its text, and the
        // chat's second message holds the same link.
        assertEquals(url, Peer.text(peer.next(m -> "!!!GBOARD!!!".equals(m.getSubject()))));
        assertEquals(url, chat.messages.get(1).getMsg());
    }

    @Test
    public void shareTheLocation() throws Exception {
        ChatActivity chat = chatWith("hal");
        // The location service runs before Attach so that getInstance has an instance to receive
        // the fix.
        Screens.runService(WGLocationChangeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The screen that Location opens is not needed. Sharing goes on once the service reports a
        // fix.
        attach(chat, LOCATION);
        // The fused location provider, a device service, reports where the phone is.
        Location here = new Location("fused");
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        WGLocationChangeService.getInstance().onLocationChanged(here);

        Message received = peer.next(m -> m.getExtension(LocationExtension.ELEMENT, LocationExtension.NAMESPACE) != null);
        LocationExtension location = received.getExtension(LocationExtension.ELEMENT, LocationExtension.NAMESPACE);
        // The coordinates travel encrypted with the app's AES key and decrypt to the same decimal
        // strings.
        AESEncrypt aes = AppController.getInstance().getAesEncrypt();
        assertEquals("48.8584", aes.decrypt(location.getLat()));
        assertEquals("2.2945", aes.decrypt(location.getLng()));
        // Locally the message is kept as JSON with the coordinates, and its row shows the own
        // marker.
        JSONObject shown = new JSONObject(chat.messages.get(1).getMsg());
        assertEquals("48.8584", shown.getString("lat"));
        assertTrue(row(chat, 1).itemView.findViewById(R.id.markerYou).isShown());
    }

    @Test
    public void deleteAMessageAndAPicture() throws Exception {
        // The array lets the lambda passed to chatWith hand back the stored message.
        DBMessage[] photo = new DBMessage[1];
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The received picture is dated 1000 ms in the future, so it sorts after "hi".
        ChatActivity chat = chatWith("ivy", () -> photo[0] = ChatMedia.received(peer.user, false, "jpg",
                peer.user + ".jpg", jpeg.toByteArray(), System.currentTimeMillis() + 1000));
        DBMessage hi = chat.messages.get(0);

        // A long press selects the message, and Delete removes it from the database and the list,
        // leaving only the picture at row 0.
        row(chat, 0).itemView.findViewById(R.id.rl_bubble_layout).performLongClick();
        Screens.click(chat.findViewById(R.id.textView_delete));
        assertNull(DBMessage.getMessageFromId(hi.getId()));
        assertEquals(1, chat.messages.size());

        // The picture opens in the viewer, whose delete removes it here too.
        Screens.click(row(chat, 0).itemView.findViewById(R.id.imgMessage));
        IntentForResult opened = asked();
        ViewImageActivity viewer = (ViewImageActivity) Screens.start(opened.intent);
        Screens.click(viewer.findViewById(R.id.imageView_delete));
        // The viewer's delete asks for confirmation; the positive button confirms it, and idling
        // runs what it posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        answer(chat, opened, viewer);
        // After the viewer's answer, the chat has no messages and no rows, and both the message
        // row and its encrypted-file record are gone.
        assertTrue(chat.messages.isEmpty());
        assertEquals(0, Accounts.laidOut(chat.findViewById(R.id.recyclerView_chat)).getChildCount());
        assertNull(DBMessage.getMessageFromId(photo[0].getId()));
        assertNull(DBFileEncrypt.findFileById(String.valueOf(photo[0].getFileId())));
    }

    @Test
    public void retryAVoiceNoteAndAPhotoThatCouldNotGoOut() throws Exception {
        ChatActivity chat = chatWith("jon");
        byte[] voice = recordVoiceNote(chat);
        // The chat server is gone when the upload ends: the note waits on S3 to be sent.
        Accounts.chatOffline();
        Screens.runService(FileUploadOnS3Service.class);
        // Row 1 is the voice note, after "hi".
        long id = chat.messages.get(1).getId();
        Screens.waitFor(20000, () -> DBMessage.getMessageFromId(id).getSent() == Constants.MessageDeliveryStatus.Retry);
        assertFalse(peer.received(m -> m.getExtension("audio", "jabber:audio") != null));

        Accounts.chatOnline();
        // The retry button on the note's row is shown once the chat is back online, and tapping it
        // sends the uploaded address.
        View retry = row(chat, 1).itemView.findViewById(R.id.btnResendAudio);
        assertTrue(retry.isShown());
        Screens.click(retry);
        Message received = peer.next(m -> m.getExtension("audio", "jabber:audio") != null);
        Screens.waitFor(() -> DBMessage.getMessageFromId(id).getSent() == Constants.MessageDeliveryStatus.Sent);
        assertArrayEquals(voice, sameOnBothSides(received, "3gp"));

        // A photo: its upload copy is gone once uploaded, and its uploaded address goes out.
        photoFromTheCamera(chat);
        Accounts.chatOffline();
        Screens.runService(FileUploadOnS3Service.class);
        // Row 2 is the photo, after "hi" and the voice note.
        long photo = chat.messages.get(2).getId();
        Screens.waitFor(20000, () -> DBMessage.getMessageFromId(photo).getSent() == Constants.MessageDeliveryStatus.Retry);
        Accounts.chatOnline();
        View resend = row(chat, 2).itemView.findViewById(R.id.btnResendImage);
        assertTrue(resend.isShown());
        Screens.click(resend);
        received = peer.next(m -> m.getExtension("image", "jabber:image") != null);
        Screens.waitFor(() -> DBMessage.getMessageFromId(photo).getSent() == Constants.MessageDeliveryStatus.Sent);
        assertEquals(640, width(sameOnBothSides(received, "jpg")));
    }

    @Test
    public void anUploadThatFailsIsUploadedAgainFromItsRow() throws Exception {
        ChatActivity chat = chatWith("kim");
        photoFromTheCamera(chat);
        // The S3 server is down while the photo is uploaded.
        S3Server.stop();
        Screens.runService(FileUploadOnS3Service.class);
        long id = chat.messages.get(1).getId();
        Screens.waitFor(20000, () -> DBMessage.getMessageFromId(id).getSent() == Constants.MessageDeliveryStatus.UploadingFailed);
        View resend = row(chat, 1).itemView.findViewById(R.id.btnResendImage);
        assertTrue(resend.isShown());

        // The S3 server is started again before the resend, so the upload can succeed this time.
        S3Server.start(8090);
        Screens.click(resend);
        assertEquals(640, width(sameOnBothSides(uploaded(chat, "image"), "jpg")));
    }
}
