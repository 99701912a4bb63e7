/*
 * Sugar ORM record for a stored file. It holds the name, status, storage type, MIME type, folder,
 * flags and raw image bytes, and keeps size and date as strings. It is Parcelable and Serializable
 * and writes and reads its eleven fields in one fixed order. Its static helpers delete rows or
 * fetch one by id with raw SQL, and getUnencryptedData decodes the stored bytes again on each
 * call.
 */
package com.app.rcn.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.Utils;
import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.List;

public class DBFile extends SugarRecord implements Parcelable, Serializable {

	private String name;
	private int status;
	private String storageType;
	private String mimeType;
	private String folder;
	private boolean isSent;
	private String token;
	private byte[] imageData;
	/**
	 * A record built with the no-arg constructor starts with the string "0" rather than null for
	 * both size and date.
	 */
	private String fileSize = "0";
	private String dateInMillis = "0";
	private boolean isStory;

	public DBFile() {
	}
	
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

	public boolean isSent() {
		return isSent;
	}

	public void setIsSent(boolean isSent) {
		this.isSent = isSent;
	}
	
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
	
	/**
	 * Treats null and a zero-length array alike, so callers need no separate null check.
	 */
	public boolean isImageDataEmpty() {
		return (this.imageData == null || this.imageData.length == 0);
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

	public void setIsStory(boolean isStory) {
		this.isStory = isStory;
	}	
	
	public boolean isStory() {
		return isStory;
	}	
	
	
	
	/**
	 * @return the imageData
	 */
	public byte[] getImageData() {
		return imageData;
	}
	

	/**
	 * Decodes the stored bytes with Base64Utils.decodeByteArray. Null stored data gives null, and
	 * any decoding exception is swallowed and also gives null.
	 */
	public byte[] getUnencryptedData(){
		if(imageData==null){
			return null;
		}
		byte[] tempData = null;

		try {
			tempData = Base64Utils.decodeByteArray(imageData);
		} catch (Exception e) {
		}

		return tempData;
	}

	/**
	 * @param imageData
	 *            the imageData to set
	 */
	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	public static void deleteRecords() {
		executeQuery("DELETE FROM DB_FILE");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must match the Parcel constructor field for field, and the booleans go as
	 * single bytes.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeInt(this.status);
		dest.writeString(this.storageType);
		dest.writeString(this.mimeType);
		dest.writeString(this.folder);
		dest.writeByte(this.isSent ? (byte) 1 : (byte) 0);
		dest.writeString(this.token);
		// writeByteArray accepts null, and createByteArray in the constructor then returns null,
		// so a record without image data survives the round trip.
		dest.writeByteArray(this.imageData);
		dest.writeString(this.fileSize);
		dest.writeString(this.dateInMillis);
		dest.writeByte(this.isStory ? (byte) 1 : (byte) 0);

	}

	protected DBFile(Parcel in) {
		this.name = in.readString();
		this.status = in.readInt();
		this.storageType = in.readString();
		this.mimeType = in.readString();
		this.folder = in.readString();
		this.isSent = in.readByte() != 0;
		this.token = in.readString();
		this.imageData = in.createByteArray();
		this.fileSize = in.readString();
		this.dateInMillis = in.readString();
		this.isStory = in.readByte() != 0;

	}

	public static final Creator<DBFile> CREATOR = new Creator<DBFile>() {
		@Override
		public DBFile createFromParcel(Parcel source) {
			return new DBFile(source);
		}

		@Override
		public DBFile[] newArray(int size) {
			return new DBFile[size];
		}
	};

	public static void deleteFile(String fileName) {
		// Matches the ID column against the given string; removal by NAME is done by
		// deleteImageByName.
		executeQuery("DELETE FROM DB_FILE WHERE ID = ?", fileName);
	}

	public static void deleteImageByName(String fileName) {
		executeQuery("DELETE FROM DB_FILE WHERE NAME = ?", fileName);
	}

	/**
	 * Looks the row up by its numeric id, passed as a string argument. A query exception is
	 * reported and treated like no match, so the result is the first row or null.
	 */
	public static DBFile getDataByFileId(long fileId) {
		List<DBFile> mFile = null;
		try{
			mFile = DBFile.findWithQuery(DBFile.class, "SELECT * FROM DB_FILE WHERE ID = ?", String.valueOf(fileId));
		} catch (Exception e) {
			Utils.reportException(e);
		}

		if (mFile == null)
			return null;
		else if (mFile.size() >= 1) {
			return mFile.get(0);
		}
		return null;
	}
}
