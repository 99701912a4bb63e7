/*
 * Callback contract for uploads tied to a chat message and file record: success with the thumbnail
 * file and link, failure by file name, and progress.
 */
package com.app.rcn.io;

import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBMessage;

import java.io.File;

public interface MultipleFileUploadListener {
    void uploadSuccess(File thumbFile, String thumbUrl, DBMessage msg, DBFile fileDto);
    void uploadFailed(String fileName, DBMessage msg, DBFile fileDto);
    void onProgressChanged(String fileName, String fileType, String testToBroadcast,int progress);
}
