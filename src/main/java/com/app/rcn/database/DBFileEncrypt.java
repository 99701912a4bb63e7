/*
 * Stores one row per encrypted media file in the Sugar ORM table DB_FILE_ENCRYPT, linking a
 * message id and file id to a thumbnail path and an encrypted file path. Instances can also be
 * passed between Android components as a Parcelable. Static helpers run raw SQL against the table:
 * lookups take the first matching row by file id, message id or thumbnail path, and updates
 * rewrite path columns. Several updates treat a column that is NULL or holds the literal
 * 'Downloading' as not yet filled in, and replace it once a download finishes.
 */
package com.app.rcn.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.List;

/**
 * Sugar ORM maps each field to an upper snake case column (messageID becomes MESSAGE_ID,
 * encryptedFilePath becomes ENCRYPTED_FILE_PATH), and the raw queries below rely on those names.
 */
public class DBFileEncrypt extends SugarRecord implements Parcelable, Serializable {
    private String createdDate;
    private String messageID;
    private String fileId;
    private String thumbPath;
    private String encryptedFilePath;
    /**
     * Written to a parcel as one byte, 1 for true and 0 for false, after all the string fields.
     */
    private boolean isStory;
    private String fileType;


    public DBFileEncrypt() {
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getEncryptedFilePath() {
        return encryptedFilePath;
    }

    public void setEncryptedFilePath(String encryptedFilePath) {
        this.encryptedFilePath = encryptedFilePath;
    }

    public boolean isStory() {
        return isStory;
    }

    public void setStory(boolean story) {
        isStory = story;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public static Creator<DBFileEncrypt> getCREATOR() {
        return CREATOR;
    }

    public static void deleteRecords() {
        // Removes every row at once, with no filter.
        DBFileEncrypt.executeQuery("DELETE FROM DB_FILE_ENCRYPT");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The read order in the Parcel constructor must match this write order exactly; moving
        // fileType after the isStory byte on one side only would shift every later value. Only
        // these seven fields are written, so the Sugar record id does not travel through the
        // parcel.
        parcel.writeString(createdDate);
        parcel.writeString(messageID);
        parcel.writeString(fileId);
        parcel.writeString(thumbPath);
        parcel.writeString(encryptedFilePath);
        parcel.writeString(fileType);
        parcel.writeByte((byte) (isStory ? 1 : 0));
    }

    protected DBFileEncrypt(Parcel in) {
        createdDate = in.readString();
        messageID = in.readString();
        fileId = in.readString();
        thumbPath = in.readString();
        encryptedFilePath = in.readString();
        fileType = in.readString();
        isStory = in.readByte() != 0;
    }

    public static final Creator<DBFileEncrypt> CREATOR = new Creator<DBFileEncrypt>() {
        @Override
        public DBFileEncrypt createFromParcel(Parcel in) {
            return new DBFileEncrypt(in);
        }

        @Override
        public DBFileEncrypt[] newArray(int size) {
            return new DBFileEncrypt[size];
        }
    };

    /**
     * Returns the first row whose FILE_ID equals the argument, or null when none matches; a
     * failing query is also swallowed and reported as null, so callers cannot tell an error from a
     * missing row.
     */
    public static DBFileEncrypt findFileById(String fileId) {

        try {

            List<DBFileEncrypt> fileEncrypts = DBFileEncrypt.findWithQuery(DBFileEncrypt.class, "SELECT * FROM DB_FILE_ENCRYPT WHERE FILE_ID = ? LIMIT 1", fileId);

            if (fileEncrypts != null && fileEncrypts.size() > 0) {
                return fileEncrypts.get(0);
            }
        } catch (Exception ignored) {


        }
        return null;
    }


    /**
     * Matches on THUMB_PATH, not FILE_ID, and runs the same query as findFileByThumb.
     */
    public static DBFileEncrypt findFileByName(String fileId) {

        try {

            List<DBFileEncrypt> fileEncrypts = DBFileEncrypt.findWithQuery(DBFileEncrypt.class, "SELECT * FROM DB_FILE_ENCRYPT WHERE THUMB_PATH = ? LIMIT 1", fileId);

            if (fileEncrypts != null && fileEncrypts.size() > 0) {
                return fileEncrypts.get(0);
            }
        } catch (Exception ignored) {


        }
        return null;
    }

    public static DBFileEncrypt findMessageById(String messageId) {

        try {

            List<DBFileEncrypt> fileEncrypts = DBFileEncrypt.findWithQuery(DBFileEncrypt.class, "SELECT * FROM DB_FILE_ENCRYPT WHERE MESSAGE_ID = ? LIMIT 1", messageId);

            if (fileEncrypts != null && fileEncrypts.size() > 0) {
                return fileEncrypts.get(0);
            }
        } catch (Exception ignored) {


        }
        return null;
    }

    public static DBFileEncrypt findFileByThumb(String fileThumb) {
        try {

            List<DBFileEncrypt> fileEncrypts = DBFileEncrypt.findWithQuery(DBFileEncrypt.class, "SELECT * FROM DB_FILE_ENCRYPT WHERE THUMB_PATH = ? LIMIT 1", fileThumb);

            if (fileEncrypts != null && fileEncrypts.size() > 0) {
                return fileEncrypts.get(0);
            }
        } catch (Exception ignored) {


        }
        return null;
    }


    /**
     * Updates every row carrying this MESSAGE_ID, not just the first.
     */
    public static void updateImagePaths(String messageId, String thumbPath, String encryptedFile) {
        executeQuery("UPDATE DB_FILE_ENCRYPT SET THUMB_PATH = ?, ENCRYPTED_FILE_PATH = ? WHERE MESSAGE_ID = ?", thumbPath, encryptedFile, messageId);
    }

    public static void updateEncImagePaths(String messageId, String encryptedFile) {
        executeQuery("UPDATE DB_FILE_ENCRYPT SET ENCRYPTED_FILE_PATH = ? WHERE MESSAGE_ID = ?", encryptedFile, messageId);
    }

    public static void updateThumbPath(String messageId, String thumbPath) {
        executeQuery("UPDATE DB_FILE_ENCRYPT SET THUMB_PATH = ? WHERE MESSAGE_ID = ?", thumbPath, messageId);
    }

    public static void updateBlankImagePaths(String thumbPath, String encryptedFile) {
        // Fills both paths only on rows where each of the two columns is still NULL or
        // 'Downloading'; a row with just one column pending is left alone. This affects all such
        // rows in the table, not one message.
        executeQuery("UPDATE DB_FILE_ENCRYPT SET THUMB_PATH = ?, ENCRYPTED_FILE_PATH = ? WHERE (THUMB_PATH is NULL OR THUMB_PATH = 'Downloading') AND (ENCRYPTED_FILE_PATH is NULL OR ENCRYPTED_FILE_PATH = 'Downloading')", thumbPath, encryptedFile);
    }

    public static void updateBlankThumbImagePaths(String thumbPath, String encryptedFile) {
        // Only THUMB_PATH is written; the encryptedFile argument takes no part in the statement.
        executeQuery("UPDATE DB_FILE_ENCRYPT SET THUMB_PATH = ? WHERE (THUMB_PATH is NULL OR THUMB_PATH = 'Downloading')", thumbPath);
    }

    public static void updateBlankEncImagePaths(String thumbPath, String encryptedFile) {
        // Only ENCRYPTED_FILE_PATH is written, on every row where it is NULL or 'Downloading'; the
        // thumbPath argument is not used.
        executeQuery("UPDATE DB_FILE_ENCRYPT SET ENCRYPTED_FILE_PATH = ? WHERE (ENCRYPTED_FILE_PATH is NULL OR ENCRYPTED_FILE_PATH = 'Downloading')", encryptedFile);
    }

    public static void updateDownloadFilePaths(String thumbPath, String encryptedFile) {
        // Both columns must equal 'Downloading' exactly; a NULL column does not match '=' in SQL,
        // so rows that were never marked are skipped.
        executeQuery("UPDATE DB_FILE_ENCRYPT SET THUMB_PATH = ?, ENCRYPTED_FILE_PATH = ? WHERE THUMB_PATH = 'Downloading' AND ENCRYPTED_FILE_PATH = 'Downloading'", thumbPath, encryptedFile);
    }

    public static void deleteEncryptFile(String messageId) {
        // Deletes by FILE_ID, so the value passed in is compared with the file id column.
        executeQuery("DELETE FROM DB_FILE_ENCRYPT WHERE FILE_ID = ?", messageId);
    }


    /**
     * Returns the Sugar row id, not the FILE_ID column, as text (row id 42 gives "42"), or null
     * when no row matches or the query fails.
     */
    public static String findFileId(String messageId) {

        try {

            List<DBFileEncrypt> fileEncrypts = DBFileEncrypt.findWithQuery(DBFileEncrypt.class, "SELECT * FROM DB_FILE_ENCRYPT WHERE MESSAGE_ID = ? LIMIT 1", messageId);

            if (fileEncrypts != null && fileEncrypts.size() > 0) {
                return String.valueOf(fileEncrypts.get(0).getId());
            }
        } catch (Exception ignored) {


        }
        return null;
    }

}
