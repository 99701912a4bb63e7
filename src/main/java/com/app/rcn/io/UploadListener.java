/*
 * Callback contract for reporting one upload's failure, success and progress percentage by message
 * id.
 */
package com.app.rcn.io;

public interface UploadListener {


    void uploadFailed(String fileId, String messageId);


    void uploadSuccess(final String filePath, String url, String messageId);

    void onProgressChanged(String fileId, String messageId, String url, int percentage);
}
