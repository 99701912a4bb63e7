/*
 * A single callback that delivers the selected DBFile media item.
 */
package com.app.rcn.handler;

import com.app.rcn.database.DBFile;

public interface CameraGalleryHandler {
    void selected(DBFile media);
}
