package com.app.rcn.events;

import com.app.rcn.database.DBFile;

/**
 * Posted while a file is uploaded: status is "uploading", "success" or "failed". url is where the
 * file was uploaded to, type its mime type, token the file's token, and messageId the message
 * the file belongs to, when known.
 */
public class FileUploadEvent {

    private final String url;
    private final String type;
    private final String token;
    private final DBFile file;
    private final String status;
    private final boolean isBroadcast;
    private final String messageId;

    public FileUploadEvent(String url, String type, String token, DBFile file, String status, boolean isBroadcast) {
        this(url, type, token, file, status, isBroadcast, null);
    }

    public FileUploadEvent(String url, String type, String token, DBFile file, String status, boolean isBroadcast, String messageId) {
        this.url = url;
        this.type = type;
        this.token = token;
        this.file = file;
        this.status = status;
        this.isBroadcast = isBroadcast;
        this.messageId = messageId;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getToken() {
        return token;
    }

    public DBFile getFile() {
        return file;
    }

    public String getStatus() {
        return status;
    }

    public boolean isBroadcast() {
        return isBroadcast;
    }

    public String getMessageId() {
        return messageId;
    }
}
