package com.app.rcn.dataModel;

import com.app.rcn.utils.Base64Utils;

/**
 * One item of the media and docs grids, copied from a DBFile or a message. itemType 1 is a date
 * header, 2 a file, 3 the default background tile. fileId is the id of the DBFile (or of the
 * message for "gboard" items) it came from.
 */
public class MediaData {

    private String name;
    private int status;
    private String storageType;
    private String mimeType;
    private String folder;
    private boolean isSent;
    private String token;
    private byte[] imageData;
    private String fileSize;
    private String dateInMillis;
    private String dateAgo;
    private int itemType;
    private Long fileId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setSent(boolean sent) {
        isSent = sent;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    /**
     * A zero-length array counts as empty, the same as null.
     */
    public boolean isImageDataEmpty() {
        return (this.imageData == null || this.imageData.length == 0);
    }

    /**
     * Base64-decodes the image bytes, as DBFile does. Null when there are none or they do not
     * decode.
     */
    public byte[] getUnencryptedData() {
        if (imageData == null) {
            return null;
        }
        byte[] tempData = null;
        try {
            tempData = Base64Utils.decodeByteArray(imageData);
        } catch (Exception e) {
        }
        return tempData;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getDateInMillis() {
        return dateInMillis;
    }

    public void setDateInMillis(String dateInMillis) {
        this.dateInMillis = dateInMillis;
    }

    public String getDateAgo() {
        return dateAgo;
    }

    public void setDateAgo(String dateAgo) {
        this.dateAgo = dateAgo;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }
}
