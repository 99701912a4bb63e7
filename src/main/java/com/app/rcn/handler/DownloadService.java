/*
 * Downloads a message's attached file, encrypts it, records the encrypted paths in the database
 * and broadcasts that the message changed. onHandleIntent reads the intent's extras into instance
 * fields and looks up the message and its file. For an mp4 with a thumbnail name outside stories,
 * it first fetches the thumbnail through downloadThumbFile, which then starts the full download.
 * Other files go straight to beginDownload. The listeners there record a path, "Paused" or
 * "Failed" through DBFileEncrypt and call broadcastCompleted. The S3 client, credentials provider
 * and TransferUtility are built on first use and cached in fields for later intents.
 */
package com.app.rcn.handler;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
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
import com.app.rcn.R;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.EncryptFiles;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import tgio.rncryptor.RNCryptorNative;

public class DownloadService extends IntentService {


    private static final String TAG = DownloadService.class.getSimpleName();
    /**
     * Cached S3 client; getS3Client creates it and getTransferUtility sets its endpoint.
     */
    private AmazonS3Client sS3Client;
    /**
     * Cached credentials provider; stays null until getCredProvider has finished initializing.
     */
    private AWSCredentialsProvider sMobileClient;
    /**
     * Cached transfer utility; each download in this class goes through the one built by
     * getTransferUtility.
     */
    private TransferUtility sTransferUtility;
    private boolean should_not_delete;
    boolean isGroup = false;
    boolean isStory = false;
    private HashMap<String, DBMessage> messageHashMap = new HashMap<>();
    /**
     * Thumbnail file name from the "thumb" extra, or null when the intent has none; onHandleIntent
     * resets it for every intent.
     */
    private String thumb = null;
    private String imageUrl;

    public DownloadService() {
        super("DownloadService");
    }

    /**
     * Blocks the calling thread until AWSMobileClient reports either a result or an error. Both
     * callbacks release the latch, so an initialization error is only logged and the instance is
     * still returned. If the wait is interrupted, the field stays null, null is returned, and the
     * next call tries again.
     */
    private AWSCredentialsProvider getCredProvider(Context context) {
        if (sMobileClient == null) {
            // MobileClient is not yet initialized
            final CountDownLatch latch = new CountDownLatch(1);
            AWSMobileClient.getInstance().initialize(context, new Callback<UserStateDetails>() {
                @Override
                public void onResult(UserStateDetails result) {
                    latch.countDown();
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "onError: ", e);
                    latch.countDown();
                }
            });
            try {
                latch.await();
                sMobileClient = AWSMobileClient.getInstance();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return sMobileClient;
    }


    /**
     * The client starts on US_EAST_1 and is then moved to the "Region" value under
     * "S3TransferUtility" in the AWS configuration. If that key is absent, the JSONException is
     * caught and US_EAST_1 stays in effect.
     */
    public AmazonS3Client getS3Client(Context context) {
        if (sS3Client == null) {
            sS3Client = new AmazonS3Client(getCredProvider(context), Region.getRegion(Regions.US_EAST_1));
            try {
                final JSONObject s3json =
                        new AWSConfiguration(context).optJsonObject("S3TransferUtility");
                final String region = s3json.getString("Region");
                sS3Client.setRegion(Region.getRegion(region));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sS3Client;
    }

    /**
     * getS3Client runs inside the builder chain, so sS3Client is already set when the endpoint
     * line runs.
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
     * Runs on the IntentService worker thread, one intent at a time. The flags and thumb are
     * instance fields that outlive an intent, so they are reset before the extras are read. A
     * missing "message_id" reads as 0, and when no message matches, nothing is done.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("filename");
        long message_id = intent.getLongExtra("message_id", 0);
        thumb = null;
        isGroup = false;
        isStory = false;
        should_not_delete = false;
        if (intent.getExtras().containsKey("thumb")) {
            thumb = intent.getStringExtra("thumb");
        }

        if (intent.getExtras().containsKey("isGroup")) {
            isGroup = intent.getBooleanExtra("isGroup", false);
        }
        if (intent.getExtras().containsKey("isStory")) {
            isStory = intent.getBooleanExtra("isStory", false);
        }
        if (intent.getExtras().containsKey("should_not_delete")) {
            should_not_delete = intent.getBooleanExtra("should_not_delete", false);
        }
        DBMessage cMessage = DBMessage.getMessageFromId(message_id);
        if (cMessage == null) {
            return;
        }
        DBFile dbFile = DBFile.findById(DBFile.class, cMessage.getFileId());
        // Stops for a missing file row, a file without a token, or a file already marked sent.
        if (dbFile == null || Utils.isEmpty(dbFile.getToken()) || dbFile.isSent()) {
            return;
        }
        messageHashMap.put(dbFile.getToken(), cMessage);
        if (dbFile.isStory() && Utils.isEmpty(cMessage.getMsg())) {
            // A story naming no S3 file: the app's API keeps the file under its token (beginDownload).
            fileName = dbFile.getToken() + "." + dbFile.getMimeType();
        }
        // The local file takes its name from the "filename" extra, or from the token-based name
        // set just above, inside the app's internal storage.
        File tempFile = new File(FileUtils.getFullInternalPath(DownloadService.this, fileName));
        if (dbFile.getMimeType().equals("mp4")) {
            File tempThumb = null;
            if (thumb != null)
                tempThumb = new File(FileUtils.getFullInternalPath(DownloadService.this, thumb));
            // Example: an mp4 with thumb "v1.jpg" and isStory false takes the thumbnail path
            // first. With isStory true, or with no thumb extra, it downloads the video directly.
            if (tempThumb != null && !isStory) {
                try {
                    // An empty placeholder is created first; the transfer then writes the
                    // thumbnail into it.
                    tempThumb.createNewFile();
                    downloadThumbFile(tempThumb, dbFile, cMessage, tempFile);
                } catch (IOException e) {
                    Utils.reportException(e);
                    // If the thumbnail file cannot be created, the thumb path is set to "Paused"
                    // and neither download starts.
                    DBFileEncrypt.updateThumbPath(String.valueOf(cMessage.getMessageId()), "Paused");
                }
            } else {
                // A file left from an earlier attempt is reused as the destination; only a missing
                // one is created first.
                if (!tempFile.exists()) {
                    try {
                        tempFile.createNewFile();
                        beginDownload(tempFile.getAbsolutePath(), dbFile, cMessage, AppController.getInstance());
                    } catch (IOException e) {
                        Utils.reportException(e);

                        // If the destination cannot be created, the encrypted image path is set to
                        // "Paused" and no transfer starts.
                        DBFileEncrypt.updateEncImagePaths(String.valueOf(cMessage.getMessageId()), "Paused");
                    }
                } else {
                    try {
                        beginDownload(tempFile.getAbsolutePath(), dbFile, cMessage, AppController.getInstance());
                    } catch (Exception e) {
                        Utils.reportException(e);
                        DBFileEncrypt.updateEncImagePaths(String.valueOf(cMessage.getMessageId()), "Paused");
                    }
                }
            }
        } else {
            // For jpg, the thumb path is set to "Failed" before downloading. Both the completion
            // and failure handlers in beginDownload later call
            // updateBlankThumbImagePaths("Failed", "").
            if (dbFile.getMimeType().equals("jpg")) {
                DBFileEncrypt.updateThumbPath(String.valueOf(cMessage.getMessageId()), "Failed");
            }
            if (!tempFile.exists()) {
                try {
                    tempFile.createNewFile();
                    beginDownload(tempFile.getAbsolutePath(), dbFile, cMessage, AppController.getInstance());
                } catch (IOException e) {
                    Utils.reportException(e);
                    DBFileEncrypt.updateEncImagePaths(String.valueOf(cMessage.getMessageId()), "Paused");
                }
            } else {
                // No try here: beginDownload catches its own exceptions.
                beginDownload(tempFile.getAbsolutePath(), dbFile, cMessage, AppController.getInstance());
            }
        }
    }


    /**
     * Uses the thumbnail's file name as the S3 key and its local file as the destination. Only
     * when this transfer completes is the full file fetched.
     */
    private void downloadThumbFile(File tempThumb, DBFile fileDTO, DBMessage message, File
            actualFile) {
        Log.e(TAG, "Downloading...");
        TransferObserver downloadObserver = getTransferUtility(AppController.getInstance()).download(tempThumb.getName(), tempThumb);
        downloadObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // On completion, the thumbnail is encrypted, its path is stored and a broadcast
                // goes out so the thumbnail can be shown before the video arrives.
                if (state.equals(TransferState.COMPLETED)) {

                    File encfileOversample = null;

                    if (fileDTO.getMimeType().equals("mp4")) {

                        // Example: thumbnail "v1.jpg" is encrypted to "v1.jpg.enc" in
                        // CacheHelper's thumb directory, using the password from R.string.key. The
                        // plaintext is then deleted.
                        String encOSFilePath = new File(CacheHelper.getThumbDir().getAbsolutePath(), tempThumb.getName() + ".enc").getAbsolutePath();
                        encfileOversample = new File(encOSFilePath);
                        String password = getString(R.string.key);

                        try {

                            RNCryptorNative.encryptFile(tempThumb, encfileOversample, password);
                        } catch (IOException e) {
                            Utils.reportException(e);
                        }
                        if (tempThumb.exists()) {
                            tempThumb.delete();
                        }
                    }

                    if (fileDTO.getMimeType().equals("mp4"))
                        DBFileEncrypt.updateThumbPath(String.valueOf(message.getMessageId()), encfileOversample.getAbsolutePath());

                    broadcastCompleted(message);
                    // The full file download starts on a new thread rather than inside this
                    // transfer callback, and it reuses the same DBFile and message.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!actualFile.exists()) {
                                try {
                                    actualFile.createNewFile();
                                    beginDownload(actualFile.getAbsolutePath(), fileDTO, message, AppController.getInstance());
                                } catch (IOException e) {
                                    Utils.reportException(e);
                                }
                            } else {
                                beginDownload(actualFile.getAbsolutePath(), fileDTO, message, AppController.getInstance());
                            }
                        }
                    }).start();

                } else if (state.equals(TransferState.FAILED)) {
                    // A failed thumbnail transfer sets the thumb path to "Paused" and broadcasts;
                    // the full file is not fetched.
                    if (fileDTO.getMimeType().equals("mp4") || fileDTO.getMimeType().equals("jpg")) {
                        DBFileEncrypt.updateThumbPath(String.valueOf(message.getMessageId()), "Paused");
                    } else {
                        DBFileEncrypt.updateThumbPath(String.valueOf(message.getMessageId()), "Paused");
                    }
                    broadcastCompleted(message);
                }

            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                Log.e(TAG, "Downloading Thumb inProgress  == ");
            }

            @Override
            public void onError(int id, Exception ex) {
                // A transfer error here marks the encrypted image path, not the thumb path, as
                // "Failed".
                DBFileEncrypt.updateEncImagePaths(String.valueOf(message.getMessageId()), "Failed");
                broadcastCompleted(message);
            }

        });


    }


    /**
     * Does nothing for a null destination. Stories without message text are fetched over HTTP from
     * the app's download URL; all other files go through S3. Both routes end in the same listener.
     * Any exception while setting up is caught and printed.
     */
    private void beginDownload(String destinationFile, DBFile fileDTO, DBMessage message, Context context) {
        if (destinationFile != null) {
            try {
                File tempFile = new File(destinationFile);
                TransferListener listener = new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        if (state.equals(TransferState.COMPLETED)) {

                            DBFileEncrypt.updateBlankThumbImagePaths("Failed", "");

                            if (fileDTO != null) {
                                // The file row now names the local path, gets status 1 and a
                                // readable size. byteCountToDisplaySize rounds down, so 1572864
                                // bytes is stored as "1 MB".
                                fileDTO.setName(tempFile.getAbsolutePath());
                                fileDTO.setStatus(1);
                                fileDTO.setFileSize(org.apache.commons.io.FileUtils.byteCountToDisplaySize(tempFile.length()));
                                fileDTO.save();
                                File fileOversample = null;
                                File encfileOversample = null;
                                // EncryptFiles.encrypt returns the encrypted copy's path. That
                                // path is null-checked before a story row is created, but it is
                                // passed as is to updateEncImagePaths.
                                String encryptedFilePath = EncryptFiles.encrypt(tempFile.getAbsolutePath(), getResources().getString(R.string.kms_cmk_id), fileDTO.getMimeType(), true);
                                // For stories, a video thumbnail is made from the downloaded mp4,
                                // saved to the thumb directory, encrypted to the same path plus
                                // ".enc", and the plaintext image is deleted.
                                if (fileDTO.isStory()) {
                                    ///////creating thumbnail for video

                                    if (fileDTO.getMimeType().equals("mp4")) {
                                        Bitmap thumbImage = Utils.getThumb(tempFile.getPath());
                                        //////saving thumbnail image in cache dir

                                        fileOversample = Utils.saveBitmap(CacheHelper.getThumbDir().getAbsolutePath(), tempFile.getName(), thumbImage);

                                    }
                                    ///////encrypting thumb image

                                    if (fileDTO.getMimeType().equals("mp4")) {

                                        String encOSFilePath = new File(fileOversample.getAbsoluteFile() + ".enc").getAbsolutePath();
                                        encfileOversample = new File(encOSFilePath);
                                        String password = getString(R.string.key);

                                        try {

                                            RNCryptorNative.encryptFile(fileOversample, encfileOversample, password);
                                        } catch (IOException e) {
                                            Utils.reportException(e);
                                        }
                                        if (fileOversample.exists()) {
                                            fileOversample.delete();
                                        }
                                    }
                                    // A new DBFileEncrypt row is written only when encryption
                                    // returned a path and the isStory flag is set. Its file type
                                    // is fixed to "jpg", and its thumb path is "" when no video
                                    // thumbnail was made.
                                    if (encryptedFilePath != null && isStory) {
                                        DBFileEncrypt dbFileEncrypt = new DBFileEncrypt();
                                        dbFileEncrypt.setFileId(String.valueOf(fileDTO.getId()));
                                        dbFileEncrypt.setEncryptedFilePath(encryptedFilePath);
                                        dbFileEncrypt.setMessageID(String.valueOf(message.getMessageId()));
                                        dbFileEncrypt.setThumbPath(encfileOversample != null ? encfileOversample.getAbsolutePath() : "");
                                        dbFileEncrypt.setCreatedDate(String.valueOf(message.getDate()));
                                        dbFileEncrypt.setFileType("jpg");
                                        dbFileEncrypt.setStory(isStory);
                                        dbFileEncrypt.save();
                                    }
                                } else {
                                    // Outside stories, the existing row for the message gets the
                                    // encrypted path; both branches do the same.
                                    if (fileDTO.getMimeType().equals("mp4") || fileDTO.getMimeType().equals("jpg")) {

                                        DBFileEncrypt.updateBlankThumbImagePaths("Failed", "");

                                        DBFileEncrypt.updateEncImagePaths(String.valueOf(message.getMessageId()), encryptedFilePath);
                                    } else {
                                        DBFileEncrypt.updateBlankThumbImagePaths("Failed", "");
                                        DBFileEncrypt.updateEncImagePaths(String.valueOf(message.getMessageId()), encryptedFilePath);
                                    }
                                }
                            }
                            Utils.showDebugLog("tempFile: " + tempFile);
                            // The plaintext download is removed after encryption, so only the
                            // encrypted copy stays on disk.
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                            broadcastCompleted(message);
                        } else if (state.equals(TransferState.FAILED)) {
                            // A failed transfer marks the encrypted image path "Paused" and still
                            // broadcasts, so receivers refresh.
                            if (fileDTO.getMimeType().equals("mp4") || fileDTO.getMimeType().equals("jpg")) {
                                DBFileEncrypt.updateBlankThumbImagePaths("Failed", "");
                                DBFileEncrypt.updateEncImagePaths(String.valueOf(message.getMessageId()), "Paused");
                            } else {
                                DBFileEncrypt.updateBlankThumbImagePaths("Failed", "");
                                DBFileEncrypt.updateEncImagePaths(String.valueOf(message.getMessageId()), "Paused");
                            }
                            broadcastCompleted(message);
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        Log.e(TAG, "Downloading inProgress  == ");
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        DBFileEncrypt.updateEncImagePaths(String.valueOf(message.getMessageId()), "Failed");
                        broadcastCompleted(message);
                    }

                };
                // Example: token "abc" is fetched synchronously from FILE_DOWNLOAD_URL + "/abc"
                // into the local file. The listener is then invoked directly with id 0, so the
                // same completion or error handling runs. The method returns before S3 is touched.
                if (fileDTO.isStory() && Utils.isEmpty(message.getMsg())) {
                    try {
                        org.apache.commons.io.FileUtils.copyURLToFile(new URL(ServiceConstants.FILE_DOWNLOAD_URL + "/" + fileDTO.getToken()), tempFile);
                        listener.onStateChanged(0, TransferState.COMPLETED);
                    } catch (IOException e) {
                        listener.onError(0, e);
                    }
                    return;
                }
                // The S3 key is the local file's name: a destination ending in "/x.mp4" downloads
                // key "x.mp4".
                TransferObserver downloadObserver = getTransferUtility(context).download(tempFile.getName(), tempFile);
                sS3Client.getUrl(AppController.getInstance().getApplicationContext()
                        .getString(R.string.bucket), new File(destinationFile).getName());
                downloadObserver.setTransferListener(listener);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The action is chosen by the flags, and isGroup is checked first: with both isGroup and
     * isStory true, the group action is sent. setPackage keeps the broadcast inside this app. The
     * extras carry the message's row id and file id.
     */
    private void broadcastCompleted(DBMessage message) {
        Intent broadcastIntent = null;
        DBRavnUser ravnUser = DBRavnUser.ravnUserOfUserName(message.getNumber());
        if (isGroup) {
            broadcastIntent = new Intent("rcn.xmpp.update.newgroupmessage");
        } else if (isStory) {
            broadcastIntent = new Intent("rcn.xmpp.newstory");
        } else
            broadcastIntent = new Intent("rcn.xmpp.update.newmessage");

        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("b_message_id", message.getId());
        broadcastIntent.putExtra("b_file_id", message.getFileId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            broadcastIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }

        sendBroadcast(broadcastIntent);

        // A notification is shown only when the message's number is not the active user, the
        // "notifications_key" preference is on (default off), the user row exists and that user is
        // not muted.
        if (!message.getNumber().equals(AppController.getInstance().getActiveUser())) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean act_as_notification = sharedPreferences.getBoolean("notifications_key", false);

            if (act_as_notification && ravnUser != null && ravnUser.isMuteNotifications() == false) {
                showNotification(message);
            }
        }
    }

    /**
     * Same rules as broadcastCompleted, except that a message that is neither group nor story
     * sends "downloading_failed".
     */
    private void broadcastFailed(DBMessage message) {

        Intent broadcastIntent = null;
        DBRavnUser ravnUser = DBRavnUser.ravnUserOfUserName(message.getNumber());
        if (isGroup) {
            broadcastIntent = new Intent("rcn.xmpp.update.newgroupmessage");
        } else if (isStory) {
            broadcastIntent = new Intent("rcn.xmpp.newstory");
        } else
            broadcastIntent = new Intent("downloading_failed");

        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("b_message_id", message.getId());
        broadcastIntent.putExtra("b_file_id", message.getFileId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            broadcastIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }

        sendBroadcast(broadcastIntent);

        if (!message.getNumber().equals(AppController.getInstance().getActiveUser())) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean act_as_notification = sharedPreferences.getBoolean("notifications_key", false);

            if (act_as_notification && ravnUser != null && ravnUser.isMuteNotifications() == false) {
                showNotification(message);
            }
        }
    }

    /**
     * Story messages never produce a notification here.
     */
    private void showNotification(DBMessage message) {
        if (!message.isStory()) {
            Utils.showNotification(this, message.getMessageId(), message.isGroup(), "");
        }

    }


    /**
     * Looks in a directory made by placing the cache directory's absolute path under the external
     * files directory. It matches files whose name before the first "_" equals fileName. It
     * returns the match's path with "-1" inserted before the last dot, or "" when nothing matches.
     */
    public static String getFriendProfileImagePath(Context context, String fileName) {
        File path = new File(context.getExternalFilesDir(null), context.getCacheDir().getAbsolutePath());

        File cacheDir = path;
        // listFiles returns null when the directory is missing; the loop then throws, and the
        // catch returns "".
        File[] files = cacheDir.listFiles();

        String filepath = "";

        try {
            for (File file : files) {
                String name = file.getName();
                String name_array[] = name.split("_");
                String myfilrName = name_array[0];

                if (myfilrName.equals(fileName)) {
                    File file2 = new File(path, name);
                    filepath = file2.getAbsolutePath();
                    // The whole path is split on dots and joined back, with "-1" added before the
                    // last piece. Example: "/d/john_pic.jpg" gives "/d/john_pic-1.jpg". A path
                    // with no dot comes back unchanged.
                    String filePathArray[] = filepath.split("\\.");
                    String myPath = filePathArray[0];
                    for (int i = 1; i < filePathArray.length; i++) {
                        if (i == filePathArray.length - 1) {
                            myPath += "-" + 1 + "." + filePathArray[i];
                        } else {
                            myPath += "." + filePathArray[i];
                        }
                    }
                    filepath = myPath;
                    break;
                }
            }
        } catch (Exception e) {
            return filepath;
        }
        return filepath;
    }


}
