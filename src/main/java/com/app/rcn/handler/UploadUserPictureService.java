/*
 * Uploads a user's picture, already stored in the image cache under the "filename" extra, to an S3
 * bucket, and once the transfer completes writes an encrypted thumbnail and an encrypted full
 * image, stores both paths under the jid, sends an image-update chat message and broadcasts
 * success. onHandleIntent sets the shared fields and starts the transfer through uploadFile; its
 * callbacks arrive later, so uploadFile snapshots the fields and restores them under the service's
 * lock before mUploadListener reads them. A failed transfer records "Failed" for both paths, and
 * an error also broadcasts a failure.
 */
package com.app.rcn.handler;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.app.rcn.R;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.io.UploadListener;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.EncryptFiles;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.WorkQueue;
import com.app.rcn.xmpp.SmackConnection;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import tgio.rncryptor.RNCryptorNative;

public class UploadUserPictureService extends IntentService {
    private File destinationFile;
    private static final String TAG = UploadUserPictureService.class.getSimpleName();
    private String userid, number, jid;
    String prevThumbPath = null, prevEncPath = null;

    public UploadUserPictureService() {
        super(UploadUserPictureService.class.getSimpleName());
    }

    @Override
    protected synchronized void onHandleIntent(Intent incomingIntent) {
        // Earlier paths are optional; an absent extra leaves the field at its current value on
        // this instance.
        if (incomingIntent.getExtras().containsKey("lastThumbImagePath"))
            prevThumbPath = incomingIntent.getExtras().getString("lastThumbImagePath");
        if (incomingIntent.getExtras().containsKey("lastEncryptImagePath"))
            prevEncPath = incomingIntent.getExtras().getString("lastEncryptImagePath");
        jid = incomingIntent.getStringExtra("jid");
        userid = incomingIntent.getStringExtra("userid");
        number = incomingIntent.getStringExtra("number");
        String destinationFileName = incomingIntent.getStringExtra("filename");
        // The cached image itself is uploaded, not a copy, so a successful run deletes it at the
        // end.
        destinationFile = new File(CacheHelper.getImageDir().getPath(), destinationFileName);
        // An IllegalArgumentException while starting the transfer ends handling with no database
        // update or broadcast.
        try {
            uploadFile();
        } catch (IllegalArgumentException ex) {

        }
    }

    private String getEncryptPath(File file) {
        return EncryptFiles.encrypt(file.getAbsolutePath(), getResources().getString(R.string.kms_cmk_id), "jpg", true);
    }

    UploadListener mUploadListener = new UploadListener() {
        @Override
        public void uploadSuccess(String comment, String url, String details) {
            // Earlier thumbnail and encrypted files go first, so only the new pair remains for
            // this user.
            if (prevThumbPath != null) {
                File thumb = new File(prevThumbPath);
                if (thumb.exists())
                    thumb.delete();
            }
            if (prevEncPath != null) {
                File thumb = new File(prevEncPath);
                if (thumb.exists())
                    thumb.delete();
            }

            Bitmap thumb = Utils.getThumb(destinationFile.getPath());
            final File outThumbFile = Utils.saveBitmap(CacheHelper.getThumbDir().getAbsolutePath(), destinationFile.getName(), thumb);
            final String encryptedpath = getEncryptPath(destinationFile);
            // E.g. a thumbnail "pic.jpg" in the thumb dir is encrypted to "pic.jpg.enc" beside it.
            String outPath = outThumbFile.getAbsoluteFile() + ".enc";
            File outFile = new File(outPath);
            try {
                // An encryption failure is only reported; outFile's path is stored below
                // regardless.
                RNCryptorNative.encryptFile(outThumbFile, outFile, getString(R.string.key));
            } catch (IOException ioException) {
                Utils.reportException(ioException);
            }

            // Plain files are deleted only after getThumb and getEncryptPath have read
            // destinationFile.
            if (outThumbFile.exists())
                outThumbFile.delete();
            if (destinationFile != null && destinationFile.exists())
                destinationFile.delete();
            // Both encrypted paths are stored under the jid restored by the transfer callback.
            DBEncryptedProfileImage.updateImagePaths(jid, outFile.getPath(), encryptedpath);

            final File finalOutFile = outFile;

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Unlike the group service, this passes false and an empty group id; the time
                    // is the current milliseconds as text.
                    SmackConnection.getInstance(AppController.getInstance()).sendImageUpdateMessage(finalOutFile.getPath(), encryptedpath, String.valueOf(System.currentTimeMillis()), false, "");
                }
            });
            WorkQueue.getInstance().execute(t);

            broadcastImageUpdate();

        }

        @Override
        public void onProgressChanged(String key, String comment, String url, int progress) {
        }

        @Override
        public void uploadFailed(String comment, String url) {
            // Writes "Failed" for both paths under jid, which onError restored just before calling
            // this.
            DBEncryptedProfileImage.updateImagePaths(jid, "Failed", "Failed");
            broadcastImageFailed();
        }
    };

    private void uploadFile() {
        AWSCredentialsProvider awsCredentials = AppController.getInstance().getCredentialsProvider();


        AmazonS3Client s3Client = new AmazonS3Client(awsCredentials);
        s3Client.setEndpoint(getString(R.string.s3_endpoint));

        TransferUtility transferUtility = TransferUtility.builder().context(this).s3Client(s3Client).build();
        TransferObserver observer = transferUtility.upload(
                getString(R.string.bucket),     /* The bucket to upload to */
                destinationFile.getName(),    /* The key for the uploaded object */
                destinationFile         /* The file where the data to upload exists */
        );
        // getUrl forms the URL from bucket and key locally; none of the listener methods shown
        // uses it.
        final URL url = s3Client.getUrl(getString(R.string.bucket), destinationFile.getName());
        final File file = destinationFile;
        // Per-transfer copies, so an intent that later changes the fields cannot alter what these
        // callbacks see.
        final String fJid = jid, thumbPath = prevThumbPath, encPath = prevEncPath;
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state.equals(TransferState.COMPLETED)) {
                    // Same lock as the synchronized onHandleIntent, so the field restore and
                    // uploadSuccess do not interleave with a new intent setting them.
                    synchronized (UploadUserPictureService.this) {
                        destinationFile = file;
                        jid = fJid;
                        prevThumbPath = thumbPath;
                        prevEncPath = encPath;
                        mUploadListener.uploadSuccess(file.getName(), url.toString(), "");
                    }
                } else if (state.equals(TransferState.FAILED)) {
                    // FAILED only records the failure; the broadcast comes from onError.
                    DBEncryptedProfileImage.updateImagePaths(fJid, "Failed", "Failed");

                }

            }

            // Progress is ignored for user pictures.
            @Override
            public void onProgressChanged(int id, long current, long total) {
            }

            @Override
            public void onError(int id, Exception ex) {
                // Handle errors
                synchronized (UploadUserPictureService.this) {
                    jid = fJid;
                    mUploadListener.uploadFailed(file.getName(), url.toString());
                }
            }
        });
    }

    private void broadcastImageUpdate() {
        // Receivers filter on these action strings; the new-task flag is added from API 16 on.
        Intent intent = new Intent("s3_user_image_uploaded");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        sendBroadcast(intent);
    }

    private void broadcastImageFailed() {
        Intent intent = new Intent("s3_user_image_upload_failed");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        sendBroadcast(intent);
    }
}
