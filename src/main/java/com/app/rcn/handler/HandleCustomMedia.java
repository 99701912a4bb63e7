/*
 * Callbacks a media view uses to hand off an image, a video item or a folder index.
 */
package com.app.rcn.handler;

import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBMessage;

public interface HandleCustomMedia {

    void handleImage(String path, String thumbPath);

    void handleVideo(DBFile item, DBMessage message, int position);

    void handleFolder(int folderPath);
}
