/*
 * Stores one row per contact or group profile picture, with the local paths of its thumbnail and
 * its encrypted file. Queries find rows through the J_ID column. The record is Parcelable and
 * Serializable. Its static helpers read or rewrite the table with raw SQL, looking rows up by JID
 * or by their current paths.
 */
package com.app.rcn.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.List;

public class DBEncryptedProfileImage extends SugarRecord implements Parcelable, Serializable {

    private String createdDate;
    private String userID;
    /**
     * Sugar derives the column name J_ID from this field, and every raw query in this class relies
     * on that name, so renaming the field breaks them.
     */
    private String jID;
    private String number;
    private boolean isGroup;
    private String thumbPath;
    private String encryptedFilePath;

    public DBEncryptedProfileImage() {
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getjID() {
        return jID;
    }

    public void setjID(String jID) {
        this.jID = jID;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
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


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in a fixed order that the Parcel constructor reads back in the same
     * order. The boolean travels as one byte, 1 for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.createdDate);
        dest.writeString(this.userID);
        dest.writeString(this.jID);
        dest.writeString(this.number);
        dest.writeByte(this.isGroup ? (byte) 1 : (byte) 0);
        dest.writeString(this.thumbPath);
        dest.writeString(this.encryptedFilePath);
    }

    protected DBEncryptedProfileImage(Parcel in) {
        this.createdDate = in.readString();
        this.userID = in.readString();
        this.jID = in.readString();
        this.number = in.readString();
        this.isGroup = in.readByte() != 0;
        this.thumbPath = in.readString();
        this.encryptedFilePath = in.readString();
    }

    public static final Parcelable.Creator<DBEncryptedProfileImage> CREATOR = new Parcelable.Creator<DBEncryptedProfileImage>() {
        @Override
        public DBEncryptedProfileImage createFromParcel(Parcel source) {
            return new DBEncryptedProfileImage(source);
        }

        @Override
        public DBEncryptedProfileImage[] newArray(int size) {
            return new DBEncryptedProfileImage[size];
        }
    };

    /**
     * Returns the first row for the JID, or null when no row exists or the query throws, so
     * callers cannot tell those two cases apart.
     */
    public static DBEncryptedProfileImage findFileByJID(String jID) {
        DBEncryptedProfileImage imgRecord = null;
        try {
            List<DBEncryptedProfileImage> lst = findWithQuery(DBEncryptedProfileImage.class,
                    "SELECT * FROM DB_ENCRYPTED_PROFILE_IMAGE WHERE J_ID = ? LIMIT 1", jID);
            if (lst != null && lst.size() > 0) {
                imgRecord = lst.get(0);
            }
        }catch (Exception e){
            return  imgRecord;
        }
        return imgRecord;
    }

    /**
     * Rewrites both paths on every row with this JID; no row is created when none matches.
     */
    public static void updateImagePaths(String jID,String thumbPath,String encryptedPath) {
        executeQuery("UPDATE DB_ENCRYPTED_PROFILE_IMAGE SET THUMB_PATH = ?, ENCRYPTED_FILE_PATH = ? WHERE J_ID = ?", thumbPath, encryptedPath, jID);
    }

    /**
     * Moves every row that points at one pair of files onto a new pair: rows whose thumb path is
     * T1 and whose encrypted path is E1 both get T2 and E2. A row where only one of the two paths
     * matches stays unchanged.
     */
    public static void updateAllImagePaths(String newThumbPath, String newEncPath,String oldThumbPath,String oldEncPath) {
        executeQuery("UPDATE DB_ENCRYPTED_PROFILE_IMAGE SET THUMB_PATH = ?, ENCRYPTED_FILE_PATH = ? WHERE THUMB_PATH = ? AND ENCRYPTED_FILE_PATH = ?", newThumbPath, newEncPath, oldThumbPath, oldEncPath);
    }

    /**
     * Fills in paths only on rows where both path columns hold the empty string; in SQL a NULL
     * column does not equal '', so such rows are left alone.
     */
    public static void updateAllImagePaths(String newThumbPath,String newEncPath) {
        executeQuery("UPDATE DB_ENCRYPTED_PROFILE_IMAGE SET THUMB_PATH = ?, ENCRYPTED_FILE_PATH = ? WHERE THUMB_PATH = '' AND ENCRYPTED_FILE_PATH = ''", newThumbPath, newEncPath) ;
    }

    public static void deleteEncryptProfileImage(String jID){
        executeQuery("DELETE FROM DB_ENCRYPTED_PROFILE_IMAGE WHERE J_ID = ?", jID);
    }
}
