/*
 * Downloads a named object from an S3 bucket into the app's image cache directory, encrypts it,
 * records the encrypted path against a message and broadcasts the outcome. onHandleIntent copies
 * the intent extras into fields, then refuses names that resolve outside the image directory, that
 * contain a status marker, or whose encrypted copy already exists. Otherwise it calls
 * downloadFile, whose TransferListener callbacks update DBFileEncrypt and send either a success
 * broadcast or a failure broadcast. On completion the plain downloaded file is deleted, so only
 * the encrypted output remains.
 */
package com.app.rcn.handler;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.app.rcn.R;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.EncryptFiles;
import com.app.rcn.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tgio.rncryptor.RNCryptorNative;

public class DownloadS3GroupProfileImageService extends IntentService {
    /**
     * These per-request values come from the intent extras, and each is assigned only when its key
     * is present. Because of this, a value left by an earlier intent handled by the same service
     * instance stays in place.
     */
    String filename;
    long messageId;
    boolean isGroup = false;
    boolean isStory = false;
    boolean encryptFileExists = false;
    boolean thumbFileExists = false;
    private static final String TAG = "DownloadS3GroupProfileImageService";
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (error instanceof TimeoutError) {
            } else if (error instanceof ServerError) {
            }
        }
    };

    private HashMap<String, DBMessage> messageHashMap = new HashMap<>();
    private boolean should_not_delete;
    private String userid;
    private String number;
    private boolean isProfileImage;
    /**
     * Volley response handler that reads "id" and "status" from the JSON. When status is true, it
     * goes on only for ids that are keys in messageHashMap. A missing key or a wrong type throws
     * JSONException, which is passed to Utils.reportException.
     */
    Response.Listener successListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            Utils.showDebugLog(getClass() + ": " + response.toString());
            String message_id = null;
            try {
                message_id = response.getString("id");
                boolean status = response.getBoolean("status");
                if (status) {
                    if (!messageHashMap.containsKey(message_id)) {
                        return;
                    }
                    String filename = response.getString("file");
                }

            } catch (JSONException e) {
                Utils.reportException(e);
            }
        }
    };

    /**
     * IntentService uses this name for its worker thread, and onHandleIntent then runs there one
     * intent at a time.
     */
    public DownloadS3GroupProfileImageService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (intent.getExtras() != null) {
                if (intent.getExtras().containsKey("filename")) {
                    filename = intent.getStringExtra("filename");
                }
                if (intent.getExtras().containsKey("message_id")) {
                    messageId = intent.getLongExtra("message_id", 0);
                }
                if (intent.getExtras().containsKey("isGroup")) {
                    isGroup = intent.getBooleanExtra("isGroup", false);
                }
                if (intent.getExtras().containsKey("isStory")) {
                    isStory = intent.getBooleanExtra("isStory", false);
                }
                if (intent.getExtras().containsKey("encryptFileExists")) {
                    encryptFileExists = intent.getBooleanExtra("encryptFileExists", false);
                }
                if (intent.getExtras().containsKey("thumbFileExists")) {
                    thumbFileExists = intent.getBooleanExtra("thumbFileExists", false);
                }

                if (intent.getExtras().containsKey("should_not_delete")) {
                    should_not_delete = intent.getBooleanExtra("should_not_delete", false);
                }

                if (intent.getExtras().containsKey("userid")) {
                    userid = intent.getStringExtra("userid");
                }
                if (intent.getExtras().containsKey("number")) {
                    number = intent.getStringExtra("number");
                }
                if (intent.getExtras().containsKey("isProfileImage")) {
                    isProfileImage = intent.getBooleanExtra("isProfileImage", false);
                }

                // The download target is the cache image directory joined with the supplied name.
                File file = new File(CacheHelper.getImageDir(), this.filename);

                // The name is checked against the canonical image directory: for example,
                // "../x.jpg" resolves to the parent directory, fails the prefix test and is
                // ignored. The "." child canonicalises to the directory itself.
                if (!isInsideDir(new File(CacheHelper.getImageDir(), "."), file)) {
                    return;
                }

                // "Paused", "Failed" and "Downloading" are the marker strings the listener writes
                // into the path columns, so names containing them are not treated as real objects.
                // The raw name and its last path component are both checked.
                if (filename.contains("Paused") || filename.contains("Failed") || filename.contains("Downloading")) {
                    return;
                }

                if (file.getName().contains("Paused") || file.getName().contains("Failed") || file.getName().contains("Downloading")) {
                    return;
                }

                // The caller reports that an encrypted copy already exists, so nothing is
                // downloaded.
                if (this.encryptFileExists) {
                    return;
                }

                // An empty target file is created first. If createNewFile throws, the exception is
                // reported and downloadFile is skipped because both calls share one try.
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                        downloadFile(file, messageId);
                    } catch (IOException e) {
                        Utils.reportException(e);
                    }
                } else {
                    downloadFile(file, messageId);
                }
            }
        }
    }


    /**
     * Builds an S3 client from the app's credentials provider and the endpoint in resources, then
     * downloads the object whose key is tempFile's name into tempFile. All results are handled
     * asynchronously in the listener below.
     */
    private void downloadFile(final File tempFile, long messageId) {
        AWSCredentialsProvider credentials = AppController.getInstance().getCredentialsProvider();

        AmazonS3Client amazonS3Client = new AmazonS3Client(credentials);
        amazonS3Client.setEndpoint(getApplicationContext().getString(R.string.s3_endpoint));
        final TransferUtility transferUtility = TransferUtility.builder().s3Client(amazonS3Client).context(getApplicationContext()).build();

        amazonS3Client.getUrl(getApplicationContext().getString(R.string.bucket), tempFile.getName());

        transferUtility.download(getApplicationContext().getString(R.string.bucket), tempFile.getName(), tempFile, new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state.equals(TransferState.COMPLETED)) {
                    if (tempFile.exists()) {
                        // The downloaded file is encrypted through EncryptFiles with the KMS key
                        // id from resources, type "jpg" and the current isProfileImage flag. The
                        // returned path is what is stored for the message.
                        String sourceImagePath = EncryptFiles.encrypt(tempFile.getPath(), getResources().getString(R.string.kms_cmk_id), "jpg", isProfileImage);
                        File video_thumb_image = null;
                        // A name containing both "jpg" and "mp4", such as "clip.mp4.jpg", also
                        // gets a thumbnail: the bitmap from Utils.getThumb is saved under the same
                        // name in the thumb directory.
                        if (tempFile.getName().contains("jpg") && tempFile.getName().contains("mp4")) {
                            video_thumb_image = Utils.saveBitmap(CacheHelper.getThumbDir().getPath(), tempFile.getName(), Utils.getThumb(tempFile.getPath()));
                        }

                        if (tempFile.getName().contains("jpg") && tempFile.getName().contains("mp4") && video_thumb_image != null && video_thumb_image.exists()) {
                            // The thumbnail is encrypted with RNCryptor into its absolute path
                            // plus ".enc". The plain thumbnail is deleted afterwards even if
                            // encryption throws.
                            File encFile = new File(video_thumb_image.getAbsoluteFile() + ".enc");
                            try {
                                RNCryptorNative.encryptFile(video_thumb_image, encFile, getString(R.string.key));
                            } catch (IOException e) {
                                Utils.reportException(e);
                            }
                            video_thumb_image.delete();
                        }

                        // The value 0 is the default when the "message_id" extra is missing, so
                        // the database is updated only for positive ids.
                        if (messageId > 0) {
                            // A null or empty encrypted path is stored as "".
                            DBFileEncrypt.updateEncImagePaths(String.valueOf(messageId), TextUtils.isEmpty(sourceImagePath) ? "" : sourceImagePath);
                        }

                        broadcastReceivedGroupImage();
                    } else if (state.equals(TransferState.FAILED)) {
                        if (messageId > 0) {
                            DBFileEncrypt.updateImagePaths(String.valueOf(messageId), "Failed", "Failed");
                        }
                        broadcastReceivedGroupImageFailed();
                    }
                    // After COMPLETED the plain download is removed, whether or not encryption
                    // produced a path.
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                } else if (state.equals(TransferState.FAILED)) {
                    if (messageId > 0) {
                        DBFileEncrypt.updateImagePaths(String.valueOf(messageId), "Failed", "Failed");
                    }
                    broadcastReceivedGroupImageFailed();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onError(int id, Exception ex) {
                // An error cancels the transfer and marks both paths "Paused". It sends the same
                // failure broadcast as FAILED, so the two cases differ only in the stored marker.
                transferUtility.cancel(id);
                if (messageId > 0) {
                    DBFileEncrypt.updateImagePaths(String.valueOf(messageId), "Paused", "Paused");
                }
                broadcastReceivedGroupImageFailed();
            }


        });
    }

    /**
     * Compares canonical paths, with a trailing separator added to the base. Because of this,
     * "/images2/a" is not accepted as inside "/images". An IOException during resolution counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends only the action string, with no extras. From API 16, FLAG_RECEIVER_FOREGROUND lets
     * receivers run at foreground priority.
     */
    private void broadcastReceivedGroupImage() {
        Intent intent = new Intent("s3_group_image_downloaded");
        if (Build.VERSION.SDK_INT >= 16)
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        sendBroadcast(intent);
    }

    /**
     * This is the failure counterpart, sent for FAILED states and transfer errors. Like the
     * success broadcast, it carries no extras.
     */
    private void broadcastReceivedGroupImageFailed() {
        Intent intent = new Intent("s3_group_image_download_failed");
        if (Build.VERSION.SDK_INT >= 16)
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        sendBroadcast(intent);
    }
}
