/*
 * Downloads message attachments and profile images from an S3 bucket, encrypts them into local
 * cache directories, records the resulting paths in the database and announces success or failure
 * with broadcasts. onHandleIntent copies the intent extras into instance fields, picks a directory
 * by substrings of the file name and calls beginDownload. For a video without a thumbnail,
 * downloadThumbFile first fetches and encrypts a thumbnail and then starts beginDownload itself.
 * The credentials provider, S3 client and TransferUtility are created lazily in that order and
 * reused by every later intent on the same instance. Transfer listeners report after the download
 * has started, so each download captures the fields it needs into locals. The static helpers at
 * the end manage friend profile images, whose names start with a user ID and an underscore, in a
 * separate directory and queue them through DownloadManager.
 */
package com.app.rcn.handler;

import android.accounts.NetworkErrorException;
import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.android.volley.Response;
import com.app.rcn.R;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.EncryptFiles;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import tgio.rncryptor.RNCryptorNative;

/**
 * Intents are handled on the IntentService worker thread one after another, and their extras are
 * copied into instance fields. An extra that is absent leaves its field as an earlier intent on
 * this instance set it, and msg is replaced only when a lookup runs, so a value that isn't passed
 * can carry over.
 */
public class DownloadS3ImageService extends IntentService {

    private static final String TAG = "DownloadS3ImageService";
    /**
     * Cached credentials provider. It stays null only if the latch wait in getCredProvider is
     * interrupted, in which case a later call runs the initialization again.
     */
    private AWSCredentialsProvider sMobileClient;
    private TransferUtility sTransferUtility;
    /**
     * Shared S3 client. getTransferUtility sets its endpoint, and beginDownload reads it directly
     * to build the logged object URL, which works because getTransferUtility has already built it
     * by then.
     */
    private AmazonS3Client sS3Client;
    private boolean isProfileImage;
    private String number;
    private String userid;
    private boolean should_not_delete;

    String filename;
    long messageId;
    boolean isGroup = false, isStory = false;
    /**
     * fileNotExist is set when onError sees a NoSuchKey error and is shared by all transfers of
     * this instance. The FAILED branches read it so that a NotExist status written by onError is
     * not overwritten with Failed.
     */
    boolean encryptFileExists = false, thumbFileExists = false, fileNotExist = false;
    DBMessage msg;
    private HashMap<String, DBMessage> messageHashMap = new HashMap<>();

    /**
     * Logs a JSON response and reads its id, status and file fields. A missing field raises
     * JSONException, which is reported rather than thrown.
     */
    Response.Listener successListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Utils.showDebugLog(getClass() + ": " + response.toString());
            try {
                String messageId = response.getString("id");
                boolean status = response.getBoolean("status");
                if (status && messageHashMap.containsKey(messageId)) {
                    response.getString("file");
                }
            } catch (JSONException e) {
                Utils.reportException(e);
            }
        }
    };

    public DownloadS3ImageService() {
        // The name passed to IntentService labels its worker thread.
        super("DownloadService");
    }

    /**
     * Initializes AWSMobileClient once and blocks the calling thread on a latch until the
     * initialization callback fires, then caches the singleton as the provider.
     */
    private AWSCredentialsProvider getCredProvider(Context context) {
        if (sMobileClient == null) {
            // Block until the AWSMobileClient initialization completes.
            final CountDownLatch latch = new CountDownLatch(1);
            AWSMobileClient.getInstance().initialize(context, new Callback<UserStateDetails>() {
                @Override
                public void onResult(UserStateDetails userStateDetails) {
                    latch.countDown();
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "onError: ", e);
                    // Counting down on error as well as on success releases the await; without it,
                    // a failed initialization would block the worker forever.
                    latch.countDown();
                }
            });
            try {
                latch.await();
                // The singleton is cached even after onError, so a failed initialization is not
                // retried on later calls.
                sMobileClient = AWSMobileClient.getInstance();
            } catch (InterruptedException e) {
                // On interruption the field stays null, and null is what getS3Client receives.
                e.printStackTrace();
            }
        }
        return sMobileClient;
    }

    /**
     * Builds the client once from the credentials provider with US_EAST_1 as the default region,
     * then switches it to the region named in the app's AWS configuration.
     */
    public AmazonS3Client getS3Client(Context context) {
        if (sS3Client == null) {
            sS3Client = new AmazonS3Client(getCredProvider(context), Region.getRegion(Regions.US_EAST_1));
            final AWSConfiguration awsConfig = new AWSConfiguration(context);
            try {
                // Reads S3TransferUtility.Region from the configuration; a JSONException leaves
                // the US_EAST_1 default in place.
                sS3Client.setRegion(Region.getRegion(awsConfig.optJsonObject("S3TransferUtility").getString("Region")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sS3Client;
    }

    /**
     * Builds the TransferUtility on first use around the shared S3 client. Because getS3Client
     * runs inside the builder chain, sS3Client is non-null when its endpoint is set on the next
     * step.
     */
    public TransferUtility getTransferUtility(Context context) {
        if (sTransferUtility == null) {
            sTransferUtility = TransferUtility.builder()
                    .context(context)
                    .s3Client(getS3Client(context))
                    .awsConfiguration(new AWSConfiguration(context))
                    .build();
            // after the build, which sets the client's region from the configuration
            sS3Client.setEndpoint(context.getString(R.string.s3_endpoint));
        }

        return sTransferUtility;
    }

    /**
     * Copies the extras into fields, resolves the target file in a cache directory, and starts
     * either a direct download or a thumbnail-then-video download. It returns without starting
     * anything when there are no extras, when the name fails isPlainFileName, or when a jpg
     * request has no message.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("filename")) {
                filename = intent.getStringExtra("filename");
            }
            // message_id may arrive as a long row ID or as a string message ID. getLongExtra
            // returns the default 0 for a String extra, so 42L looks up row 42 while "abc" falls
            // through to the string lookup. The catch repeats that string lookup if the row lookup
            // throws.
            if (intent.getExtras().containsKey("message_id")) {
                try {
                    messageId = intent.getLongExtra("message_id", 0);
                    if (messageId > 0)
                        msg = DBMessage.findById(DBMessage.class, messageId);
                    else {
                        // This local shadows the long field, which stays 0 in this case, so the
                        // image broadcasts for this download carry b_message_id 0.
                        String messageId = intent.getStringExtra("message_id");
                        if (!TextUtils.isEmpty(messageId))
                            msg = DBMessage.getMessageByMessageId(messageId);
                    }
                } catch (Exception e) {
                    String messageId = intent.getStringExtra("message_id");
                    if (!TextUtils.isEmpty(messageId))
                        msg = DBMessage.getMessageByMessageId(messageId);
                }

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

            File fileName = null;

            // For profile images the file name is the user ID plus .jpg; for example, u42 becomes
            // u42.jpg in the image directory.
            if (isProfileImage) {
                if (!isPlainFileName(userid + ".jpg"))
                    return;
                fileName = new File(CacheHelper.getImageDir(), userid + ".jpg");
            } else {
                // isPlainFileName keeps the name to a single path component, so the file is
                // created directly in the chosen cache directory and not in a subdirectory or
                // parent.
                if (!isPlainFileName(filename))
                    return;
                // The directory is chosen by substring, not by extension. Any name containing mp4
                // goes to the video directory and m4a to audio; everything else, documents
                // included, goes to images.
                if (filename.contains("mp4"))
                    fileName = new File(CacheHelper.getVideoDir(), filename);
                else if (filename.contains("m4a"))
                    fileName = new File(CacheHelper.getAudioDir(), filename);
                else
                    fileName = new File(CacheHelper.getImageDir(), filename);
            }
            // A profile download starts only when no encrypted copy exists. An empty placeholder
            // is created first, and if creating it throws IOException the download is skipped.
            if (isProfileImage) {
                if (!encryptFileExists) {
                    if (!fileName.exists()) {
                        try {
                            fileName.createNewFile();
                            beginDownload(fileName.getAbsolutePath(), messageId, AppController.getInstance());
                        } catch (IOException e) {
                            Utils.reportException(e);
                        }
                    } else {
                        beginDownload(fileName.getAbsolutePath(), messageId, AppController.getInstance());
                    }
                }
            } else {


                // Names containing Paused, Failed or Downloading, which are the status words this
                // service writes to the database, are not downloaded.
                if (!filename.contains("Paused") && !filename.contains("Failed") && !filename.contains("Downloading") && !fileName.getName().contains("Paused") && !fileName.getName().contains("Failed") && !fileName.getName().contains("Downloading")) {

                    // A video without a local thumbnail goes through downloadThumbFile, which
                    // starts the video download itself afterwards. For a story, nothing is
                    // downloaded in this branch.
                    if (filename.contains("mp4") && !thumbFileExists) {
                        // The thumbnail transfer writes to an internal file carrying the video's
                        // own name, which is created empty first.
                        final File file = new File(FileUtils.getFullInternalPath(this, filename));
                        final File finalFileName = fileName;
                        if (!isStory) {
                            try {
                                file.createNewFile();
                                downloadThumbFile(file, finalFileName, messageId);
                            } catch (IOException e) {
                                Utils.reportException(e);
                            }
                        }
                    } else {
                        // A jpg request marks the message's thumb path as Failed before
                        // downloading; without a message it stops here and nothing is fetched.
                        if (filename.contains("jpg")) {
                            if (msg == null)
                                return;
                            DBFileEncrypt.updateThumbPath(String.valueOf(msg.getMessageId()), "Failed");
                        }
                        // Same placeholder-then-download sequence as the profile branch, skipped
                        // when an encrypted copy already exists.
                        if (!encryptFileExists) {
                            if (!fileName.exists()) {
                                try {
                                    fileName.createNewFile();
                                    beginDownload(fileName.getAbsolutePath(), messageId, AppController.getInstance());
                                } catch (IOException e) {
                                    Utils.reportException(e);
                                }
                            } else {
                                beginDownload(fileName.getAbsolutePath(), messageId, AppController.getInstance());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts a non-empty name only when File.getName returns it unchanged, which fails for any
     * name containing a separator: a.jpg passes, while dir/a.jpg yields a.jpg and is rejected. The
     * dot names are rejected explicitly because getName returns them as they are.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && new File(name).getName().equals(name);
    }

    /**
     * Fetches the object stored under the video's name into file, encrypts the result into the
     * thumb directory, then chains into beginDownload for the video. On COMPLETED or onError the
     * video download still starts. On FAILED, only the thumb path is set to Paused (when a message
     * is known) and a broadcast is sent; the video is not fetched.
     */
    private void downloadThumbFile(final File file, final File finalFileName, final long messageId) {
        Log.e(TAG, "Downloading...");
        // Values for this transfer, kept so that a later intent cannot change them.
        final DBMessage msg = this.msg;
        final boolean isGroup = this.isGroup;
        TransferUtility
                transferUtility = getTransferUtility(AppController.getInstance());

        TransferObserver observer = transferUtility.download(file.getName(), file);
        observer.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state.equals(TransferState.COMPLETED)) {
                    // The encrypted thumbnail name swaps .mp4 for .jpg and appends .enc, so
                    // clip.mp4 becomes clip.jpg.enc.
                    File newFile = new File(CacheHelper.getThumbDir().getAbsolutePath(), file.getName().replace(".mp4", ".jpg") + ".enc");
                    try {
                        RNCryptorNative.encryptFile(file, newFile, getString(R.string.key));
                    } catch (IOException e) {
                        Utils.reportException(e);
                    }
                    // The plain copy is deleted and the thumb path recorded even when encryption
                    // threw, so the recorded .enc path may not exist.
                    if (file.exists())
                        file.delete();
                    if (msg != null)
                        DBFileEncrypt.updateThumbPath(String.valueOf(msg.getMessageId()), newFile.getAbsolutePath());

                    if (isGroup) {
                        broadcastReceivedGroupImage();
                    } else {
                        broadcastReceivedImage(messageId);
                    }
                    // The video download runs on a new thread; finalFileName is the
                    // media-directory file chosen by onHandleIntent.
                    Thread thread = new Thread(new Runnable() {
                        public void run() {

                            if (!finalFileName.exists()) {
                                try {
                                    finalFileName.createNewFile();
                                    beginDownload(finalFileName.getAbsolutePath(), messageId, AppController.getInstance());
                                } catch (IOException e) {
                                    Utils.reportException(e);
                                }
                            } else {
                                beginDownload(finalFileName.getAbsolutePath(), messageId, AppController.getInstance());
                            }
                        }
                    });
                    thread.start();
                } else if (state.equals(TransferState.FAILED)) {
                    Log.e(DownloadS3ImageService.TAG, "DownloadingS3Image Thumb Failed  == ");

                    if (msg != null)
                        DBFileEncrypt.updateThumbPath(String.valueOf(msg.getMessageId()), "Paused");
                    if (isGroup) {
                        broadcastReceivedGroupImage();
                    } else {
                        broadcastReceivedImage(messageId);
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                Log.e(DownloadS3ImageService.TAG, "DownloadingS3Image Thumb inProgress  == ");
            }

            @Override
            public void onError(int id, Exception ex) {
                // An error event still falls through to the video download, without touching the
                // thumb path or sending a broadcast.
                Thread thread = new Thread(new Runnable() {
                    public void run() {

                        if (!finalFileName.exists()) {
                            try {
                                finalFileName.createNewFile();
                                beginDownload(finalFileName.getAbsolutePath(), messageId, AppController.getInstance());
                            } catch (IOException e) {
                                Utils.reportException(e);
                            }
                        } else {
                            beginDownload(finalFileName.getAbsolutePath(), messageId, AppController.getInstance());
                        }
                    }
                });
                thread.start();
            }

        });
    }

    /**
     * Starts an S3 download of the object whose key is the file's name, writing into that file. On
     * completion it encrypts the file, records the encrypted path under the message or profile,
     * broadcasts the result, and deletes the plain download. A null path does nothing.
     */
    private void beginDownload(String path, final long messageId, Context mContext) {
        if (path != null) {
            final File file = new File(path);
            // Values for this transfer, kept so that a later intent cannot change them.
            final DBMessage msg = this.msg;
            final boolean isGroup = this.isGroup;
            final boolean isProfileImage = this.isProfileImage;
            final boolean encryptFileExists = this.encryptFileExists;
            final String userid = this.userid;
            TransferUtility transferUtility = getTransferUtility(mContext);
            // The transfer starts whatever the name is. The extension check below only decides
            // whether a listener is attached, so a name that fails it gets no database update or
            // broadcast.
            TransferObserver observer = transferUtility.download(file.getName(), file);
            // The URL is used only in the progress log.
            final URL url = sS3Client.getUrl(getApplicationContext().getString(R.string.bucket), file.getName());
            if (file.getName().contains("jpg") || file.getName().contains("jpeg") || file.getName().contains("png") || file.getName().contains("mp4") || file.getName().contains("m4a") || file.getName().contains("gif") || Utils.isFile(file.getName())) {
                observer.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        // A completed transfer with the file present is encrypted and recorded.
                        // The plain download is deleted afterwards in every COMPLETED case.
                        if (state.equals(TransferState.COMPLETED)) {
                            if (file.exists()) {
                                String encImagePath = "";
                                File file1 = null;
                                File newFile = null;
                                // The type tag comes from the first matching substring in this
                                // order: a.png and a.jpeg use jpg, v.mp4 uses mp4, and a name
                                // matching none, such as a.pdf, uses docs. EncryptFiles may return
                                // null, which the branches below check before recording.
                                if (file.getName().contains("jpg") || file.getName().contains("jpeg") || file.getName().contains("png")) {
                                    encImagePath = EncryptFiles.encrypt(file.getPath(), getResources().getString(R.string.kms_cmk_id), "jpg", isProfileImage);
                                } else if (file.getName().contains("mp4")) {
                                    encImagePath = EncryptFiles.encrypt(file.getPath(), getResources().getString(R.string.kms_cmk_id), "mp4", isProfileImage);
                                } else if (file.getName().contains("m4a")) {
                                    encImagePath = EncryptFiles.encrypt(file.getPath(), getResources().getString(R.string.kms_cmk_id), "m4a", isProfileImage);
                                } else if (file.getName().contains("gif")) {
                                    encImagePath = EncryptFiles.encrypt(file.getPath(), getResources().getString(R.string.kms_cmk_id), "gif", isProfileImage);
                                } else {
                                    encImagePath = EncryptFiles.encrypt(file.getPath(), getResources().getString(R.string.kms_cmk_id), "docs", isProfileImage);
                                }

                                // Only a name containing both jpg and mp4 gets a bitmap thumbnail,
                                // which is saved, encrypted with RNCryptor to a .enc file, then
                                // deleted. Otherwise newFile stays null and the profile record's
                                // first path is empty.
                                if (file.getName().contains("jpg") && file.getName().contains("mp4")) {
                                    file1 = Utils.saveBitmap(CacheHelper.getThumbDir().getPath(), file.getName(), Utils.getThumb(file.getPath()));
                                }
                                if (file.getName().contains("jpg") && file.getName().contains("mp4") && file1 != null && file1.exists()) {
                                    newFile = new File(file1.getAbsoluteFile() + ".enc");
                                    try {
                                        RNCryptorNative.encryptFile(file1, newFile, getString(R.string.key));
                                    } catch (IOException e) {
                                        Utils.reportException(e);
                                    }
                                    file1.delete();
                                }
                                // Group downloads always broadcast success, but record the path
                                // only when no encrypted copy existed and encryption returned a
                                // value.
                                if (isGroup) {
                                    if (!encryptFileExists) {
                                        if (encImagePath != null) {
                                            if (msg != null) {
                                                DBFileEncrypt.updateEncImagePaths(String.valueOf(msg.getMessageId()),
                                                        TextUtils.isEmpty(encImagePath) ? "" : encImagePath);
                                            }
                                        }
                                    }
                                    broadcastReceivedGroupImage();
                                } else {
                                    // For one-to-one and profile downloads, the broadcast is sent
                                    // only inside these checks, so an existing encrypted copy or a
                                    // null result means no broadcast at all.
                                    if (!encryptFileExists) {
                                        if (encImagePath != null) {
                                            if (isProfileImage) {
                                                // Profile records and broadcasts are keyed by the
                                                // user ID plus a fixed suffix.
                                                DBEncryptedProfileImage.updateImagePaths(userid + "@203.0.113.10",
                                                        newFile != null ? newFile.getAbsolutePath() : "",
                                                        TextUtils.isEmpty(encImagePath) ? "" : encImagePath);

                                                broadcastReceivedUserImage(userid + "@203.0.113.10");

                                            } else {
                                                if (msg != null)
                                                    DBFileEncrypt.updateEncImagePaths(String.valueOf(msg.getMessageId()),
                                                            TextUtils.isEmpty(encImagePath) ? "" : encImagePath);
                                                broadcastReceivedImage(messageId);
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (state.equals(TransferState.FAILED)) {
                                    if (isGroup) {
                                        if (msg != null)
                                            DBFileEncrypt.updateImagePaths(String.valueOf(msg.getMessageId()), "Failed", "Failed");
                                        broadcastReceivedGroupImageFailed();
                                    } else {
                                        if (isProfileImage) {
                                            DBEncryptedProfileImage.updateImagePaths(userid + "@203.0.113.10", "Failed", "Failed");

                                            broadcastReceivedUserImageFailed(userid + "@203.0.113.10");
                                        } else {
                                            if (msg != null && !fileNotExist)
                                                DBFileEncrypt.updateImagePaths(String.valueOf(msg.getMessageId()), "Failed", "Failed");
                                            broadcastReceivedImageFailed();
                                        }
                                    }
                                }
                            }
                            // Deletes the plain downloaded file once it has been encrypted.
                            if (file.exists())
                                file.delete();
                        } else {
                            // FAILED marks both stored paths as Failed and sends the matching
                            // failure broadcast.
                            if (state.equals(TransferState.FAILED)) {
                                if (isGroup) {
                                    if (msg != null)
                                        DBFileEncrypt.updateImagePaths(String.valueOf(msg.getMessageId()), "Failed", "Failed");
                                    broadcastReceivedGroupImageFailed();
                                } else {
                                    if (isProfileImage) {
                                        // Here the user key comes from the file name, not the
                                        // copied userid. split treats .jpg as a regex, and u42.jpg
                                        // yields u42.
                                        DBEncryptedProfileImage.updateImagePaths(file.getName().split(".jpg")[0] + "@203.0.113.10", "Failed", "Failed");

                                        broadcastReceivedUserImageFailed(file.getName().split(".jpg")[0] + "@203.0.113.10");
                                    } else {
                                        // fileNotExist keeps a NotExist status written by onError
                                        // from being overwritten with Failed.
                                        if (msg != null && !fileNotExist)
                                            DBFileEncrypt.updateImagePaths(String.valueOf(msg.getMessageId()), "Failed", "Failed");
                                        broadcastReceivedImageFailed();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        Log.e(DownloadS3ImageService.TAG, "Downloading inProgress  == " + url.toString());
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        TransferUtility transferUtility = getTransferUtility(AppController.getInstance());
                        transferUtility.cancel(id);

                        if (isGroup) {
                            if (msg != null) {
                                try {
                                    // Group errors map as follows: NetworkErrorException becomes
                                    // Network Exception, TimeoutException becomes Timeout
                                    // Exception, S3 NoSuchKey becomes NotExist, and anything else
                                    // becomes Failed. If one of these updates throws, the catch
                                    // records NotExist.
                                    if (ex instanceof NetworkErrorException) {
                                        DBFileEncrypt.updateImagePaths(String.valueOf(msg.getMessageId()), "Network Exception", "Network Exception");
                                    } else if (ex instanceof TimeoutException) {
                                        DBFileEncrypt.updateImagePaths(String.valueOf(msg.getMessageId()), "Timeout Exception", "Timeout Exception");
                                    } else if (ex instanceof AmazonS3Exception && "NoSuchKey".equals(((AmazonS3Exception) ex).getErrorCode())) {
                                        fileNotExist = true;
                                        DBFileEncrypt.updateImagePaths(String.valueOf(msg.getMessageId()), "NotExist", "NotExist");
                                    } else {
                                        DBFileEncrypt.updateImagePaths(String.valueOf(msg.getMessageId()), "Failed", "Failed");
                                    }
                                } catch (Exception e) {
                                    fileNotExist = true;
                                    DBFileEncrypt.updateImagePaths(String.valueOf(msg.getMessageId()), "NotExist", "NotExist");
                                }
                            }
                            broadcastReceivedGroupImageFailed();
                        } else {
                            // Profile errors always record Failed under the user key taken from
                            // the file name.
                            if (isProfileImage) {
                                DBEncryptedProfileImage.updateImagePaths(file.getName().split(".jpg")[0] + "@203.0.113.10", "Failed", "Failed");
                                broadcastReceivedUserImageFailed(file.getName().split(".jpg")[0] + "@203.0.113.10");
                            } else {
                                if (msg != null) {
                                    try {
                                        // The cast expects an S3 exception. Any other exception
                                        // type raises ClassCastException and is recorded as
                                        // Failed, while NoSuchKey becomes NotExist and sets
                                        // fileNotExist.
                                        if (((AmazonS3Exception) ex).getErrorCode().equals("NoSuchKey")) {
                                            fileNotExist = true;
                                            DBFileEncrypt.updateImagePaths(String.valueOf(msg.getMessageId()), "NotExist", "NotExist");
                                        } else
                                            DBFileEncrypt.updateImagePaths(String.valueOf(msg.getMessageId()), "Failed", "Failed");

                                    } catch (ClassCastException e) {
                                        DBFileEncrypt.updateImagePaths(String.valueOf(msg.getMessageId()), "Failed", "Failed");
                                    }

                                }
                            }
                            broadcastReceivedImageFailed();
                        }
                    }

                });
            }
        }

    }

    /**
     * Each broadcast helper sends an implicit intent whose action string the receivers listen for.
     * FLAG_RECEIVER_FOREGROUND, available from API 16, lets receivers run at foreground priority.
     */
    private void broadcastReceivedGroupImage() {
        Intent intentReceiver = new Intent("s3_group_image_downloaded");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            intentReceiver.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);

        sendBroadcast(intentReceiver);
    }

    /**
     * Carries no extras, so receivers learn only that some group download failed.
     */
    private void broadcastReceivedGroupImageFailed() {
        Intent intentReceiver = new Intent("s3_group_image_download_failed");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            intentReceiver.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);

        sendBroadcast(intentReceiver);
    }

    /**
     * The jid extra, which is the user ID plus the fixed suffix, is added only when it is
     * non-empty.
     */
    private void broadcastReceivedUserImage(String jid) {
        Intent intentReceiver = new Intent("s3_user_image_downloaded");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            intentReceiver.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);

        if (jid != null && !TextUtils.isEmpty(jid))
            intentReceiver.putExtra("jid", jid);

        sendBroadcast(intentReceiver);
    }

    private void broadcastReceivedUserImageFailed(String jid) {
        Intent intentReceiver = new Intent("s3_user_image_download_failed");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            intentReceiver.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);

        if (jid != null && !TextUtils.isEmpty(jid))
            intentReceiver.putExtra("jid", jid);

        sendBroadcast(intentReceiver);
    }

    /**
     * b_message_id is the long row ID, or 0 when the request named the message by a string ID.
     */
    private void broadcastReceivedImage(long messageId) {
        Intent intentReceiver = new Intent("image_downloaded");
        intentReceiver.putExtra("b_message_id", messageId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            intentReceiver.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);

        sendBroadcast(intentReceiver);
    }

    /**
     * Like the group failure broadcast, this one carries no message ID.
     */
    private void broadcastReceivedImageFailed() {
        Intent intentReceiver = new Intent("image_download_failed");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            intentReceiver.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);

        sendBroadcast(intentReceiver);
    }

    private void showNotification(DBMessage Message) {
        Utils.showNotification(DownloadS3ImageService.this, Message.getMessageId(), Message.isGroup(), "");
    }


    /**
     * Finds the first file whose name before the first underscore equals userID and returns its
     * path with -1 inserted before the last extension. The directory joins the external files dir
     * with the cache dir's absolute path as a child, so the two paths are concatenated.
     */
    public static String getFriendProfileImagePath(Context context, String userID) {
        File mydir = new File(context.getExternalFilesDir(null), context.getCacheDir().getAbsolutePath());
        File fileList[] = mydir.listFiles();
        String filePath = "";
        try {
            for (int i = 0; i < fileList.length; i++) {
                String file = fileList[i].getName();

                String[] fileSplit = file.split("_");
                if (fileSplit[0].equals(userID)) {
                    File myFile = new File(mydir, file);
                    filePath = myFile.getAbsolutePath();
                    // The whole absolute path is split on dots, and only the last segment is
                    // treated as the extension: /x/cache/u42_5.jpg becomes /x/cache/u42_5-1.jpg. A
                    // path without dots is returned unchanged.
                    String[] str = filePath.split("\\.");
                    String filePath1 = str[0];
                    for (int z = 1; z < str.length; z++) {
                        if (z == str.length - 1)
                            filePath1 = filePath1 + "-1" + "." + str[z];
                        else
                            filePath1 = filePath1 + "." + str[z];

                    }
                    return filePath1;
                }
            }
        } catch (Exception e) {
            // A missing directory makes listFiles return null and the loop throw, so the method
            // returns an empty string.
            return filePath;
        }

        // No match also gives an empty string.
        return filePath;
    }

    /**
     * Returns the text between the first underscore and the next dot in the first file whose name
     * starts with userID and an underscore; for example, u42_5.jpg gives 5. The default is 1.
     */
    public static String getLastProfileSyncedDateOfFriend(Context context, String userID) {

        File mydir = new File(context.getExternalFilesDir(null), context.getCacheDir().getAbsolutePath());
        String fileSplit = "1";
        try {
            File fileList[] = mydir.listFiles();
            String[] fileSplit1 = null;
            for (int i = 0; i < fileList.length; i++) {
                String file = fileList[i].getName();
                fileSplit1 = file.split("_");
                String splitUserID = fileSplit1[0];
                // This index is read before the user ID is compared, so any file without an
                // underscore that is reached before the match throws, and the method returns 1.
                String splitDate = fileSplit1[1];
                if (splitUserID.equals(userID)) {
                    fileSplit = splitDate.split("\\.")[0];
                    return fileSplit;
                }
            }
        } catch (Exception e) {
            return fileSplit;
        }
        return fileSplit;
    }

    public static void listFriendProfileImages(Context context) {

        File mydir = new File(context.getExternalFilesDir(null), context.getCacheDir().getAbsolutePath());
        mydir.listFiles();

    }

    /**
     * Keeps one image per user. It deletes every file whose prefix before the first underscore
     * matches the new name's prefix, creates an empty placeholder, then queues a DownloadManager
     * request to write the URL's content there over Wi-Fi or mobile data, but not while roaming.
     */
    public static void saveFriendProfileImage(Context context, String url, DownloadManager downloadManager, String fileName) {
        Utils.showDebugLog("Downloading profile Image for user " + fileName);
        File mydir = new File(context.getExternalFilesDir(null), context.getCacheDir().getAbsolutePath());
        if (!mydir.exists())
            mydir.mkdirs();

        // Errors during the cleanup, such as a null directory listing, are ignored, and the new
        // download is still queued.
        try {
            String[] fileSplit = fileName.split("_");
            String splitUserID = fileSplit[0];
            File fileList[] = mydir.listFiles();
            for (int i = 0; i < fileList.length; i++) {

                String fileName1 = fileList[i].getName();


                String[] fileSplit1 = fileName1.split("_");
                String splitUserID1 = fileSplit1[0];
                if (splitUserID1.equals(splitUserID)) {
                    File myFile = new File(mydir, fileName1);
                    myFile.delete();
                }
            }
        } catch (Exception e) {

        }

        File myFile = new File(mydir, fileName);
        try {
            // A failure to create the placeholder is reported, but the request is still enqueued.
            myFile.createNewFile();
        } catch (IOException e) {
            Utils.reportException(e);
        }
        String str = myFile.getAbsolutePath();

        Utils.showDebugLog("Saving Image At " + str);

        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(
                downloadUri);

        // FileUtils.getUri turns the placeholder path into the destination URI, and the app name
        // and a string resource become the notification title and description.
        request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false).setTitle(context.getResources().getString(R.string.app_name))
                .setDescription(context.getString(R.string.something_useful))
                .setDestinationUri(FileUtils.getUri(str));

        downloadManager.enqueue(request);
    }


}
