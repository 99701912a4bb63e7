/*
 * Downloads a user's profile image from an S3 bucket on request by intent, then stores it
 * encrypted along with an encrypted thumbnail. onHandleIntent copies the intent extras into fields
 * and builds a target file in the image cache directory, named after the user id. It passes that
 * file to downloadFile, whose transfer listener encrypts the results, records their paths in
 * DBEncryptedProfileImage and sends a success or failure broadcast keyed by a jid built from the
 * file name. A download starts only for profile images whose encrypted file is not flagged as
 * existing, and the plain download is deleted once the transfer completes or fails.
 */
package com.app.rcn.handler;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.app.rcn.database.DBEncryptedProfileImage;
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

public class DownloadS3UserImageService extends IntentService {

    private static final String TAG = "DownloadS3UserImageService";
    /**
     * These fields are written only when the intent carries the matching extra, so a value from an
     * earlier intent handled by this same instance stays in place when a later intent omits that
     * key.
     */
    String filename;
    long messageId;
    boolean isGroup = false;
    boolean isStory = false;
    boolean encryptFileExists = false;
    boolean thumbFileExists = false;
    DBMessage msg;
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            if (error instanceof TimeoutError) {

            } else if (error instanceof ServerError) {

            }
        }
    };
    private String userid;
    private String number;
    private boolean isProfileImage;
    private boolean should_not_delete;
    private HashMap<String, DBMessage> messageHashMap = new HashMap<String, DBMessage>();
    /**
     * Logs the JSON reply and returns early unless its status is true and its id is a key in
     * messageHashMap. A reply missing id, status or file throws JSONException, which is reported
     * rather than propagated.
     */
    Response.Listener successListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Utils.showDebugLog(String.valueOf(getClass()) + ": " + response.toString());

            try {
                String id = response.getString("id");

                // Ignore responses that failed or belong to no tracked message
                if (!response.getBoolean("status") || !messageHashMap.containsKey(id))
                    return;

                response.getString("file");
            } catch (JSONException e) {
                Utils.reportException(e);
            }
        }
    };

    public DownloadS3UserImageService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without extras does nothing.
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

            // A message id of zero or less skips the lookup and leaves msg as it was.
            if (messageId > 0)
                msg = DBMessage.findById(DBMessage.class, messageId);

            File file = null;


            // Only profile images get a target file; otherwise file stays null and nothing is
            // downloaded.
            if (isProfileImage) {
                File imageDir = CacheHelper.getImageDir();
                File candidate = new File(imageDir, userid + ".jpg");
                // The user id comes from the intent, so the resulting path is checked before use.
                // For example, userid "../x" resolves outside the image directory and is rejected,
                // leaving file null.
                if (isInsideDirectory(imageDir, candidate)) {
                    file = candidate;
                }
            }

            // An existing local file is reused and overwritten by the download. If createNewFile
            // throws, the error is reported and the download is skipped.
            if (!encryptFileExists && file != null) {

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
     * The file name doubles as the S3 object key in the configured bucket, so "42.jpg" fetches the
     * object "42.jpg". Results arrive later on the TransferListener, after this method has
     * returned.
     */
    private void downloadFile(final File tempFile, long messageId) {
        // Kept for this transfer, so that a later intent cannot change it.
        final boolean isProfileImage = this.isProfileImage;
        AWSCredentialsProvider credentials = AppController.getInstance().getCredentialsProvider();

        // A new client and TransferUtility are built for each download, using the app-wide
        // credentials provider and the endpoint from resources.
        AmazonS3Client s3Client = new AmazonS3Client(credentials);
        s3Client.setEndpoint(getApplicationContext().getString(R.string.s3_endpoint));
        final TransferUtility transferUtility = TransferUtility.builder().s3Client(s3Client)
                .context(getApplicationContext())
                .build();
        s3Client.getUrl(this.getApplicationContext().getString(R.string.bucket), tempFile.getName());
        transferUtility.download(this.getApplicationContext().getString(R.string.bucket), tempFile.getName(),
                tempFile, new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {

                        if (state.equals(TransferState.COMPLETED)) {
                            if (tempFile.exists()) {
                                // Encrypts the full image with the KMS key id from resources. A
                                // null or empty returned path is stored as an empty string further
                                // down.
                                String encryptFilePath = EncryptFiles.encrypt(tempFile.getPath(),
                                        getResources().getString(R.string.kms_cmk_id), "jpg", isProfileImage);
                                // Create thumb
                                Bitmap thumbBmp = Utils.getThumb(tempFile.getPath());
                                // The thumbnail is saved under the same file name in the thumb
                                // directory. It is then encrypted with RNCryptor into a sibling
                                // file with an .enc suffix, and the unencrypted copy is deleted.
                                File thumbFile = Utils.saveBitmap(CacheHelper.getThumbDir().getPath(), tempFile.getName(), thumbBmp);

                                File thumbEnc = null;
                                if (thumbFile != null && thumbFile.exists()) {
                                    thumbEnc = new File(thumbFile.getAbsoluteFile() + ".enc");
                                    // Encrypt thumb
                                    try {
                                        RNCryptorNative.encryptFile(thumbFile, thumbEnc, getString(R.string.key));
                                    } catch (IOException e) {
                                        Utils.reportException(e);
                                    }
                                    // Delete unencrypted file
                                    thumbFile.delete();
                                }

                                if (isProfileImage) {
                                    // The jid is the text of the file name before ".jpg" plus a
                                    // fixed suffix, so "42.jpg" gives "42" followed by that
                                    // suffix. split takes a regular expression, so the dot matches
                                    // any character. The thumb path is stored as empty when no
                                    // thumbnail was written.
                                    DBEncryptedProfileImage.updateImagePaths(tempFile.getName().split(".jpg")[0] + "@203.0.113.10", thumbEnc != null ? thumbEnc.getAbsolutePath() : "", TextUtils.isEmpty(encryptFilePath) ? "" : encryptFilePath);
                                    broadcastReceivedUserImage(tempFile.getName().split(".jpg")[0] + "@203.0.113.10");
                                }
                            }
                        } else if (state.equals(TransferState.FAILED)) {

                            if (isProfileImage) {
                                // The literal "Failed" in both path columns marks a failed
                                // transfer for readers of DBEncryptedProfileImage.
                                DBEncryptedProfileImage.updateImagePaths(tempFile.getName().split(".jpg")[0] + "@203.0.113.10", "Failed", "Failed");
                                broadcastReceivedUserImageFailed(tempFile.getName().split(".jpg")[0] + "@203.0.113.10");
                            }
                        }
                        // Only once the transfer has ended: it is still writing the file before.
                        if ((state.equals(TransferState.COMPLETED) || state.equals(TransferState.FAILED)) && tempFile.exists()) {
                            tempFile.delete();
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                    }

                    // Cancels the transfer and records "Paused" in both path columns. It then
                    // sends the same failure broadcast as the FAILED state.
                    @Override
                    public void onError(int id, Exception ex) {
                        // Handle errors
                        transferUtility.cancel(id);

                        if (isProfileImage) {
                            DBEncryptedProfileImage.updateImagePaths(tempFile.getName().split(".jpg")[0] + "@203.0.113.10", "Paused", "Paused");

                            broadcastReceivedUserImageFailed(tempFile.getName().split(".jpg")[0] + "@203.0.113.10");
                        }
                    }

                });


    }


    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. The appended
     * separator stops a sibling with the same prefix from matching: with base /img, the file
     * /img2/a.jpg is rejected because it does not start with /img/. An IOException while resolving
     * is reported and counts as outside.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            Utils.reportException(e);
            return false;
        }
    }

    /**
     * Announces a finished download with the action s3_user_image_downloaded, adding the jid extra
     * only when it is non-empty. From Jelly Bean on, FLAG_RECEIVER_FOREGROUND asks for foreground
     * delivery priority.
     */
    private void broadcastReceivedUserImage(String jid) {
        Intent intent = new Intent("s3_user_image_downloaded");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        if (jid != null && !TextUtils.isEmpty(jid))
            intent.putExtra("jid", jid);

        sendBroadcast(intent);

    }

    /**
     * Works like broadcastReceivedUserImage but with the failure action. It is sent both for the
     * FAILED state and from onError.
     */
    private void broadcastReceivedUserImageFailed(String jid) {
        Intent intent = new Intent("s3_user_image_download_failed");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        if (jid != null && !TextUtils.isEmpty(jid))
            intent.putExtra("jid", jid);

        sendBroadcast(intent);

    }
}
