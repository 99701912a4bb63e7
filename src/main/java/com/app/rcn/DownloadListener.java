/*
 * Logs each S3 transfer callback under one tag and keeps no state: errors at error level with
 * their exception, and progress and state changes at debug level.
 */
package com.app.rcn;

import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.io.Serializable;

public class DownloadListener implements TransferListener,Serializable{
    String TAG="DownloadListerner New";
    @Override
    public void onError(int id, Exception e) {
        Log.e(TAG,"onError: "+id,e);
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        // The arguments go total before current, so the log reads, for example, "total: 1000,
        // current: 250".
        Log.d(TAG,String.format("onProgressChanged: %d, total: %d, current: %d",id,bytesTotal,bytesCurrent));
    }

    @Override
    public void onStateChanged(int id, TransferState newState) {
        Log.d(TAG,"onStateChanged: "+id+", "+newState);
    }
}
