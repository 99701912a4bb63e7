package com.app.rcn.views;

import android.content.Intent;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.handler.DownloadService;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.DecryptFiles;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.Date;
import java.util.UUID;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import server.S3Server;

/**
 * Test step: media and links that arrived in a chat, stored as the app stores them. The rows are
 * those SmackConnection's ProcessMessage writes for a received file (the message, its DBFile in
 * the chat's folder, a DBFileEncrypt marked "Downloading"); the file itself is on the local S3
 * server, where the sender's app put it, and the app's DownloadService fetches and encrypts it.
 */
final class ChatMedia {

    private ChatMedia() {
    }

    /** A file from the chat (a contact's number or a group's id) received at the time. */
    static DBMessage received(String chat, boolean group, String mimeType, String fileName, byte[] content, long time)
            throws Exception {
        return fetched(chat, group, mimeType, upload(fileName, content), time);
    }

    /**
     * A file on the local S3 server that came in the chat at the time: the rows as ProcessMessage
     * writes them, then the app's DownloadService fetches the file and keeps it encrypted.
     */
    static DBMessage fetched(String chat, boolean group, String mimeType, String url, long time) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        DBMessage message = message(chat, group, url, time);
        DBFile file = new DBFile();
        file.setFolder(chat);
        file.setIsStory(false);
        file.setToken(fileName);
        file.setMimeType(mimeType);
        file.setName(message.getMsg());
        file.setDateInMillis(String.valueOf(time));
        file.save();
        message.setFileId(file.getId());
        message.save();
        DBFileEncrypt encrypt = new DBFileEncrypt();
        encrypt.setFileId(String.valueOf(message.getFileId()));
        encrypt.setMessageID(message.getMessageId());
        encrypt.setEncryptedFilePath("Downloading");
        encrypt.setThumbPath("Downloading");
        encrypt.setCreatedDate(String.valueOf(time));
        encrypt.setFileType(mimeType);
        encrypt.setStory(false);
        encrypt.save();

        Intent download = new Intent(context, DownloadService.class).putExtra("filename", fileName)
                .putExtra("message_id", message.getId()).putExtra("should_not_delete", false);
        Robolectric.buildIntentService(DownloadService.class, download).create().handleIntent();
        Screens.waitFor(() -> DBFileEncrypt.findMessageById(message.getMessageId()).getEncryptedFilePath().contains(".crypt"));
        if (!DBFileEncrypt.findMessageById(message.getMessageId()).getEncryptedFilePath().contains(".crypt")) {
            throw new AssertionError(fileName + " was not downloaded");
        }
        return message;
    }

    private static AmazonS3Client s3() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(S3Server.ACCESS_ID, S3Server.SECRET_KEY));
        s3.setEndpoint(context.getString(R.string.s3_endpoint));
        return s3;
    }

    /** Puts the file on the local S3 server as a sender's app does and returns its address. */
    static String upload(String fileName, byte[] content) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        AmazonS3Client s3 = s3();
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(content.length);
        s3.putObject(context.getString(R.string.bucket), fileName, new ByteArrayInputStream(content), metadata);
        return s3.getUrl(context.getString(R.string.bucket), fileName).toString();
    }

    /** The file at the address on the local S3 server, as a receiver's app fetches it. */
    static byte[] download(String url) throws Exception {
        String bucket = RuntimeEnvironment.getApplication().getString(R.string.bucket);
        try (java.io.InputStream in = s3().getObject(bucket, url.substring(url.lastIndexOf('/') + 1)).getObjectContent()) {
            return in.readAllBytes();
        }
    }

    /** The bytes of the message's file, decrypted from the copy the app keeps. */
    static byte[] plain(DBMessage message) throws Exception {
        String encrypted = DBFileEncrypt.findFileById(String.valueOf(message.getFileId())).getEncryptedFilePath();
        File plain = File.createTempFile("plain", null);
        // the device's provider takes DecryptFiles' parameters; on the JVM host BouncyCastle does
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        try {
            DecryptFiles.decrypt(encrypted, RuntimeEnvironment.getApplication().getString(R.string.kms_cmk_id), plain.getPath());
        } finally {
            Security.removeProvider("BC");
        }
        return Files.readAllBytes(plain.toPath());
    }

    /** A text message from the chat. */
    static DBMessage text(String chat, boolean group, String text, long time) {
        DBMessage message = message(chat, group, text, time);
        message.save();
        return message;
    }

    private static DBMessage message(String chat, boolean group, String msg, long time) {
        DBMessage message = new DBMessage();
        message.setSent(Constants.MessageDeliveryStatus.Sent);
        message.setSeen(false);
        message.setMyMsg(false);
        message.setDate(new Date(time));
        message.setDelivered(false);
        message.setMessageId(UUID.randomUUID().toString());
        message.setNumber(chat);
        message.setFromId(chat);
        message.setGroup(group);
        message.setIsStory(false);
        message.setMsg(msg);
        return message;
    }
}
