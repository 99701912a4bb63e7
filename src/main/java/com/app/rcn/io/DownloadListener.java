/*
 * Callbacks for a download's progress, success or failure, keyed by file path.
 */
package com.app.rcn.io;

public interface DownloadListener {
    void onProgressChanged(String filePath, int count);

    void downloadSuccess(String filePath);

    void downloadFailed(String filePath);
}
