/*
 * Uploads one file per intent to an S3 bucket and reports the outcome twice: as a FileUploadEvent
 * on the default EventBus and as a system broadcast with action s3.file.uploaded and isBroadcast
 * true. onHandleIntent stores the file record, its id and the File in fields, which the transfer
 * callbacks read later on success or failure. Without a network connection it reports failure at
 * once and never contacts S3. Progress updates reach mUploadListener, whose progress method does
 * nothing.
 */
package com.app.rcn.io;

import android.app.IntentService;
import android.content.Intent;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.app.rcn.R;
import com.app.rcn.database.DBFile;
import com.app.rcn.events.FileUploadEvent;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class BroadcastFileUploadService extends IntentService {

    /**
     * These are set on every intent and read by the transfer callbacks and by fileSentFailed.
     */
    private DBFile fildto = null;
    private long fildtoId;
    private File dfile = null;
    private AWSCredentialsProvider awsCredentials;
    private String TAG = "BroadcastFileUploadService";

    public BroadcastFileUploadService() {

        super("BroadcastFileUploadService");

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Expects a Serializable DBFile under "fildto"; getLong gives 0 when "fildtoId" is absent.
        fildto = (DBFile) intent.getExtras().getSerializable("fildto");
        fildtoId = intent.getExtras().getLong("fildtoId");
        dfile = (File) intent.getSerializableExtra("dfile");
        // When this check is false, failure is reported right away and no S3 client is built.
        if (Utils.haveNetworkConnection(this)) {
            uploadFile();
        } else {
            fileSentFailed();
        }
    }

    private void uploadFile() {
        // Credentials come from AppController, and the endpoint and bucket come from string
        // resources.
        awsCredentials = AppController.getInstance().getCredentialsProvider();
        AmazonS3Client amazonS3Client = new AmazonS3Client(awsCredentials);
        amazonS3Client.setEndpoint(AppController.getInstance().getApplicationContext().getString(R.string.s3_endpoint));

        // The object key is only the file's name, not its path, so an upload with the same name
        // replaces the earlier object under that key.
        TransferUtility transferUtility = new TransferUtility(amazonS3Client, AppController.getInstance());
        TransferObserver transferObserver = transferUtility.upload(AppController.getInstance().getApplicationContext().getString(R.string.bucket), dfile.getName(), dfile);
        // The URL is built from bucket and key before the upload finishes; the success event and
        // broadcast report it.
        URL urlWeb = amazonS3Client.getUrl(AppController.getInstance().getApplicationContext().getString(R.string.bucket), dfile.getName());
        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int i, TransferState state) {
                // Only COMPLETED counts as success; any other state is ignored here, and errors
                // come through onError.
                if (state.equals(TransferState.COMPLETED)) {
                    mUploadListener.uploadSuccess(dfile.getName(), urlWeb.toString(), "");
                }
            }

            @Override
            public void onProgressChanged(int i, long currentValue, long totalValue) {
                // The check avoids dividing by zero. The percentage is computed in long, for
                // example 512 of 2048 bytes gives 51200 / 2048 = 25.
                if (totalValue > 0)
                    mUploadListener.onProgressChanged("Uploading....", dfile.getName(), urlWeb.toString(), (int) (currentValue * 100 / totalValue));
            }

            @Override
            public void onError(int i, Exception e) {
                // Failure goes through uploadFailed into fileSentFailed.
                mUploadListener.uploadFailed(dfile.getName(), urlWeb.toString());

            }
        });
    }


    /**
     * Turns transfer callbacks into EventBus posts and broadcasts; its progress callback is empty.
     */
    UploadListener mUploadListener = new UploadListener() {
        @Override
        public void onProgressChanged(String msg, String filePath, String message, int progress) {

        }

        @Override
        public void uploadSuccess(String filePath, String netPath, String mo) {
            // nextInt(20000) gives 0 to 19999, so the token falls between 10000 and 29999. It is
            // sent as a string.
            int token = new Random(System.currentTimeMillis()).nextInt(20000) + 10000;
            // The event is posted before the broadcast and carries status "uploading" with the S3
            // URL.
            EventBus.getDefault().post(new FileUploadEvent(netPath.toString(), fildto.getMimeType(), "", fildto, "uploading", true));

            // Receivers must read the record under "filedto" and its id under "fildtoId", exactly
            // as spelled here.
            Intent intent = new Intent();
            intent.setAction("s3.file.uploaded");
            intent.putExtra("status", "success");
            intent.putExtra("url", netPath);
            intent.putExtra("type", fildto.getMimeType());
            intent.putExtra("token", String.valueOf(token));
            intent.putExtra("filedto", (Serializable) fildto);
            intent.putExtra("fildtoId", fildtoId);
            intent.putExtra("isBroadcast", true);
            getApplicationContext().sendBroadcast(intent);

        }

        @Override
        public void uploadFailed(String filePath, String netPath) {

            fileSentFailed();

        }


    };

    /**
     * Needs fildto to be non-null for getMimeType. The event has an empty URL, and the broadcast
     * carries only status and isBroadcast, with no URL, record or id.
     */
    public void fileSentFailed() {

        EventBus.getDefault().post(new FileUploadEvent("", fildto.getMimeType(), "", fildto, "failed", true));
        Intent intent = new Intent();
        intent.setAction("s3.file.uploaded");
        intent.putExtra("status", "failed");
        intent.putExtra("isBroadcast", true);
        getApplicationContext().sendBroadcast(intent);

    }
}
