/*
 * Keeps thumbnail data keyed by file id and message id in the Sugar ORM table DB_FILE_THUMB, and
 * makes records Parcelable. A caller stores a row, may later overwrite its THUMB_DATA through
 * updateThumbPath, and reads it back by file id through getThumbFromFileId.
 */
package com.app.rcn.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.List;

public class DBFileThumb extends SugarRecord implements Parcelable, Serializable {
    private String messageID;
    private String fileId;
    private String thumbData;


    public DBFileThumb() {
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

    public String getThumbData() {
        return thumbData;
    }

    public void setThumbData(String thumbData) {
        this.thumbData = thumbData;
    }

    public static Creator<DBFileThumb> getCREATOR() {
        return CREATOR;
    }

    public static void deleteRecords() {
        DBFileThumb.executeQuery("DELETE FROM DB_FILE_THUMB");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The Parcel constructor reads these three strings in the same order; both sides must
        // change together.
        parcel.writeString(messageID);
        parcel.writeString(fileId);
        parcel.writeString(thumbData);
    }

    protected DBFileThumb(Parcel in) {
        messageID = in.readString();
        fileId = in.readString();
        thumbData = in.readString();
    }

    public static final Creator<DBFileThumb> CREATOR = new Creator<DBFileThumb>() {
        @Override
        public DBFileThumb createFromParcel(Parcel in) {
            return new DBFileThumb(in);
        }

        @Override
        public DBFileThumb[] newArray(int size) {
            return new DBFileThumb[size];
        }
    };

    public static void updateThumbPath(String fileId, String thumbData) {
        // Writes the THUMB_DATA column despite the method name, on every row with the given
        // FILE_ID.
        executeQuery("UPDATE DB_FILE_THUMB SET THUMB_DATA = ? WHERE FILE_ID = ?", thumbData, fileId);
    }


    public static String getThumbFromFileId(String fileId) {

        try {

            List<DBFileThumb> fileThumbList = DBFileThumb.findWithQuery(DBFileThumb.class, "SELECT * FROM DB_FILE_THUMB WHERE FILE_ID = ? LIMIT 1", fileId);

            if (fileThumbList != null && fileThumbList.size() > 0) {

                // String.valueOf on a null thumbData gives the four-character text "null", so a
                // matching row with no data yields that text rather than a null reference; null is
                // returned only when no row matches or the query throws.
                return String.valueOf(fileThumbList.get(0).getThumbData());
            }
        } catch (Exception ignored) {


        }
        return null;
    }

}
