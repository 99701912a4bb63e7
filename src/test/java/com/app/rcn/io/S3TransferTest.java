/*
 * Tests a round trip of a media file. Random bytes written to a cache file go to
 * FileUploadOnS3Service with the message and its DBFile, and the test waits until the message text
 * becomes the storage URL. A second, received message with a DBFileEncrypt row then goes to
 * DownloadService. Once that row carries an encrypted file path, the file is decrypted with the
 * KMS key id string and compared to the original bytes. The local ApiServer on port 8089 is
 * started once for the class.
 */
package com.app.rcn.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.handler.DownloadService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.DecryptFiles;
import com.app.rcn.utils.EncryptFiles;
import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import server.ApiServer;

/** The media transfer rules: a file goes up through the upload service and comes back through the download service. */
@RunWith(RobolectricTestRunner.class)
public class S3TransferTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test in the class, and stopServer shuts it down after the last
        // one.
        ApiServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    @Test
    public void anEncryptedFileGoesUpAndComesBackTheSame() throws Exception {
        AppController app = AppController.getInstance();
        // The key id read here is later passed to DecryptFiles.decrypt to open the downloaded
        // file.
        String key = app.getString(R.string.kms_cmk_id);
        byte[] data = new byte[5000];
        new SecureRandom().nextBytes(data);
        // The nanoTime suffix gives each run its own name, so the expected endpoint/bucket/name
        // URL can only match this upload.
        String name = "doc" + System.nanoTime() + ".pdf";
        File plain = new File(app.getCacheDir(), name);
        Files.write(plain.toPath(), data);
        // Passing true marks the DBFile as sent and the message as the user's own. The message
        // starts with empty text and Uploading status.
        DBMessage sent = message(name, true);
        Intent upload = new Intent(app, FileUploadOnS3Service.class).putExtra("jid", "someone").putExtra("msg", (java.io.Serializable) sent)
                .putExtra("id", sent.getId()).putExtra("fildto", (java.io.Serializable) DBFile.findById(DBFile.class, sent.getFileId()))
                .putExtra("dfile", plain);
        // handleIntent runs the service's work on the test thread. Anything posted back to the
        // main looper still needs waitFor to idle it.
        Robolectric.buildIntentService(FileUploadOnS3Service.class, upload).create().handleIntent();
        // The condition is polled for up to 15 s. If it never holds, the assertion below reports
        // the actual message text.
        Screens.waitFor(() -> DBMessage.getMessageByMessageId(sent.getMessageId()).getMsg().contains(name));
        assertEquals(app.getString(R.string.s3_endpoint) + "/" + app.getString(R.string.bucket) + "/" + name,
                DBMessage.getMessageByMessageId(sent.getMessageId()).getMsg());

        // A second, incoming message (false) with its own DBFile of the same name stands for the
        // copy that was received.
        DBMessage received = message(name, false);
        DBFileEncrypt encrypt = new DBFileEncrypt();
        encrypt.setMessageID(received.getMessageId());
        encrypt.setFileId(String.valueOf(received.getFileId()));
        // The row must be saved before the download runs, because the wait below looks it up by
        // message id and reads its encrypted path.
        encrypt.save();
        // The service is given the file name and the row's database id (getId), not the message id
        // string.
        Intent download = new Intent(app, DownloadService.class).putExtra("filename", name).putExtra("message_id", received.getId());
        Robolectric.buildIntentService(DownloadService.class, download).create().handleIntent();
        Screens.waitFor(() -> DBFileEncrypt.findMessageById(received.getMessageId()).getEncryptedFilePath() != null);
        String path = DBFileEncrypt.findMessageById(received.getMessageId()).getEncryptedFilePath();
        assertNotNull(path);
        File back = new File(app.getCacheDir(), "back.pdf");
        // the device's provider takes DecryptFiles' parameters; on the JVM host BouncyCastle does
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // The output goes to back.pdf in the cache folder. BouncyCastle was inserted at position 1
        // just before this call and is removed right after.
        DecryptFiles.decrypt(path, key, back.getPath());
        Security.removeProvider("BC");
        // Byte-for-byte equality shows that both the upload and the download kept the content
        // intact.
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
    }

    /**
     * Saves a DBFile and a DBMessage linked by the file's id. The nanoTime message id keeps the
     * two messages of one test distinct.
     */
    private static DBMessage message(String name, boolean mine) {
        DBFile file = new DBFile();
        file.setName(name);
        file.setMimeType("pdf");
        file.setToken("12345");
        file.setIsSent(mine);
        file.save();
        DBMessage message = new DBMessage();
        message.setMessageId("m" + System.nanoTime());
        message.setNumber("someone");
        message.setMyMsg(mine);
        message.setDate(new Date());
        message.setFileId(file.getId());
        message.setMsg("");
        message.setSent(Constants.MessageDeliveryStatus.Uploading);
        message.save();
        return message;
    }
}
