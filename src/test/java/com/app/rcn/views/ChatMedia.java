package com.app.rcn.views;

import com.app.rcn.R;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.EncryptFiles;
import com.app.rcn.utils.FileUtils;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;

/**
 * Test step: media and links that arrived in a chat, stored as the app stores them. The rows are
 * those SmackConnection's ProcessMessage writes for a received file (the message, its DBFile in
 * the chat's folder, a DBFileEncrypt marked "Downloading"); then the end of DownloadService's
 * download: the file written to the internal folder, encrypted (EncryptFiles), its encrypted path
 * recorded and the plain copy deleted.
 */
final class ChatMedia {

    private ChatMedia() {
    }

    /** A file from the chat (a contact's number or a group's id) received at the time. */
    static DBMessage received(String chat, boolean group, String mimeType, String fileName, byte[] content, long time)
            throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBMessage message = message(chat, group, "/storage/emulated/0/ravn/" + fileName, time);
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

        if (mimeType.equals("jpg")) {
            DBFileEncrypt.updateThumbPath(message.getMessageId(), "Failed");
        }
        File download = new File(FileUtils.getFullInternalPath(context, fileName));
        Files.write(download.toPath(), content);
        file.setName(download.getAbsolutePath());
        file.setStatus(1);
        file.setFileSize(org.apache.commons.io.FileUtils.byteCountToDisplaySize(download.length()));
        file.save();
        String encrypted = EncryptFiles.encrypt(download.getAbsolutePath(), context.getString(R.string.kms_cmk_id), mimeType, true);
        DBFileEncrypt.updateBlankThumbImagePaths("Failed", "");
        DBFileEncrypt.updateEncImagePaths(message.getMessageId(), encrypted);
        download.delete();
        return message;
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
