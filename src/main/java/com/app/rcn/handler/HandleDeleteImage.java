/*
 * Callbacks a message list uses to open images, in both DBFile and path forms, handle long presses
 * and scroll to unread, given or last positions.
 */
package com.app.rcn.handler;

import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBMessage;

public interface HandleDeleteImage {

    void handleImage(DBFile item, DBMessage message, int position);

    void handleImage(String path, String thumbPath, String encImagePath);
    void handleImageGBoard(DBFile item);

    void handleImageGBoard(String path, String thumbPath, String encImagePath);

    void handleLongPress(DBMessage item, int position);

    void moveToUnreadPosition(int position);
    void moveToPosition(int position);
    void jumpToLastPosition(int position);
}
