/*
 * Copies a picked image into app storage under a per-group name, uploads it to an S3 bucket, and
 * once the transfer completes writes an encrypted thumbnail and an encrypted full image, stores
 * both paths for the group, sends an image-update chat message and broadcasts success.
 * onHandleIntent sets the shared fields (group id, earlier thumbnail and encrypted paths,
 * destination file) and then starts the transfer through uploadFile. Transfer callbacks come back
 * later, so uploadFile snapshots those fields and restores them under the service's lock before
 * calling mUploadListener, which reads them. A failed transfer records "Failed" for both paths,
 * and an error also broadcasts a failure.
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
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.io.UploadListener;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.EncryptFiles;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.WorkQueue;
import com.app.rcn.xmpp.SmackConnection;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import tgio.rncryptor.RNCryptorNative;

public class UploadGroupPicutreService extends IntentService {
    private File destinationFile;
    private static final String TAG = UploadGroupPicutreService.class.getSimpleName();
    String prevThumbPath = null, prevEncPath = null;
    String groupId = null;

    public UploadGroupPicutreService() {
        super(UploadGroupPicutreService.class.getSimpleName());
    }

    @Override
    protected synchronized void onHandleIntent(Intent incomingIntent) {
        // Both earlier paths are optional extras; when one is absent its field keeps whatever
        // value it already held on this service instance.
        if (incomingIntent.getExtras().containsKey("lastThumbImagePath"))
            prevThumbPath = incomingIntent.getExtras().getString("lastThumbImagePath");
        if (incomingIntent.getExtras().containsKey("lastEncryptImagePath"))
            prevEncPath = incomingIntent.getExtras().getString("lastEncryptImagePath");
        groupId = incomingIntent.getStringExtra("groupId");
        // The name depends only on the group id, e.g. group "42" gives "GP_42.jpg", so every
        // upload for a group reuses the same local file and S3 key.
        String destinationFileName = "GP_" + groupId + ".jpg";
        destinationFile = new File(FileUtils.getFullPath(this, destinationFileName));
        String filePath = incomingIntent.getStringExtra("filePath");
        File sourceFile = new File(filePath);
        try {
            // Uploading and later deleting a copy leaves the caller's source file untouched; if
            // the copy throws, the exception is dropped and uploadFile still runs.
            org.apache.commons.io.FileUtils.copyFile(sourceFile, destinationFile);
        } catch (IOException ex) {
        }
        uploadFile();
    }

    /**
     * Returns the path EncryptFiles produces for the full image with the KMS key id resource; it
     * must be called while the plain file still exists.
     */
    private String getEncryptPath(File file) {
        return EncryptFiles.encrypt(file.getAbsolutePath(), getResources().getString(R.string.kms_cmk_id), "jpg", true);
    }

    UploadListener mUploadListener = new UploadListener() {
        @Override
        public void uploadSuccess(String comment, String url, String details) {
            // Earlier thumbnail and encrypted files are deleted first, so only the files made
            // below remain for this group.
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

            // The encrypted thumbnail sits beside the plain one with ".enc" appended, e.g.
            // "GP_42.jpg" becomes "GP_42.jpg.enc".
            String outPath = outThumbFile.getAbsoluteFile() + ".enc";
            File outFile = new File(outPath);
            try {
                // An encryption error is only reported; the steps below still run and store
                // outFile's path.
                RNCryptorNative.encryptFile(outThumbFile, outFile, getString(R.string.key));
            } catch (IOException ioException) {
                Utils.reportException(ioException);
            }
            // The plain thumbnail and the local copy are removed only after both encrypted forms
            // exist, since getThumb and getEncryptPath read destinationFile.
            if (outThumbFile.exists())
                outThumbFile.delete();

            if (destinationFile != null && destinationFile.exists())
                destinationFile.delete();

            if (groupId != null)
                DBFileEncrypt.updateImagePaths(groupId, outFile.getPath(), encryptedpath);
            final File finalOutFile = outFile;
            final String finalGroupId = groupId;
            // The message is sent from a task handed to WorkQueue, not on the callback's thread;
            // it carries both encrypted paths, the current time in milliseconds as text, true and
            // the group id.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    SmackConnection.getInstance(AppController.getInstance()).sendImageUpdateMessage(finalOutFile.getPath(), encryptedpath, String.valueOf(System.currentTimeMillis()), true, finalGroupId);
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
            // Records "Failed" in place of both paths, then notifies receivers through a
            // broadcast.
            if (groupId != null)
                DBFileEncrypt.updateImagePaths(groupId, "Failed", "Failed");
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
        // getUrl builds the object's URL from bucket and key locally; it is passed on, but none of
        // the listener methods shown uses it.
        final URL url = s3Client.getUrl(getString(R.string.bucket), destinationFile.getName());
        final File file = destinationFile;
        // Copies tied to this transfer, so an intent that later overwrites the fields does not
        // change what these callbacks use.
        final String gid = groupId, thumbPath = prevThumbPath, encPath = prevEncPath;
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Locking on the service object keeps the restore and uploadSuccess from
                // interleaving with the synchronized onHandleIntent.
                if (state.equals(TransferState.COMPLETED)) {
                    synchronized (UploadGroupPicutreService.this) {
                        destinationFile = file;
                        groupId = gid;
                        prevThumbPath = thumbPath;
                        prevEncPath = encPath;
                        mUploadListener.uploadSuccess(file.getName(), url.toString(), "");
                    }
                } else if (state.equals(TransferState.FAILED)) {
                    if (gid != null)
                        DBFileEncrypt.updateImagePaths(gid, "Failed", "Failed");
                }

            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
                if (current > 0) {
                    // E.g. 512 of 2048 bytes gives 25 and a total of 0 gives 0; the value reaches
                    // an empty listener method.
                    int percentage = total > 0 ? (int) (current * 100 / total) : 0;
                    mUploadListener.onProgressChanged("Uploading....", file.getName(), url.toString(), percentage);
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                // Handle errors
                synchronized (UploadGroupPicutreService.this) {
                    // Only the group id is restored because uploadFailed reads no other field.
                    groupId = gid;
                    mUploadListener.uploadFailed(file.getName(), url.toString());
                }
            }
        });
    }

    private void broadcastImageUpdate() {
        // Receivers filter on these action strings; FLAG_ACTIVITY_NEW_TASK is added on API 16 and
        // above.
        Intent intent = new Intent("s3_group_image_uploaded");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        sendBroadcast(intent);
    }

    private void broadcastImageFailed() {
        Intent intent = new Intent("s3_group_image_upload_failed");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        sendBroadcast(intent);
    }
}
