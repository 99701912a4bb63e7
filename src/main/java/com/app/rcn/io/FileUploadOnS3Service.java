/*
 * Uploads a chat attachment to S3 from a background intent and then hands the resulting link to
 * the XMPP layer. onHandleIntent reads the message, file record and local file from the intent
 * extras into fields that the transfer listeners read later. For mp4 files uploadThumb first
 * decrypts and uploads the thumbnail and then starts beginUpload; other types go straight to
 * beginUpload. A completed transfer leads to fileUploaded, which marks the file record, builds the
 * chat payload and either sends it or flags it for retry, while failures go through
 * fileSentFailed. Progress is reported with broadcasts on the action "s3.file.uploaded", keyed by
 * the message's database id.
 */
package com.app.rcn.io;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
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
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import tgio.rncryptor.RNCryptorNative;

public class FileUploadOnS3Service extends IntentService {

    /**
     * Per-intent state filled by onHandleIntent and read later from transfer listener callbacks,
     * so each new intent overwrites what the previous one left here.
     */
    private DBMessage msg = null;
    private DBFile fildto = null;
    private AWSCredentials awsCredentials;
    private AmazonS3Client sS3Client;
    private TransferUtility sTransferUtility;
    /**
     * Chat recipient and group flag from the intent extras, passed unchanged into the XMPP send.
     */
    String jid;
    boolean isGroup,isPdfChoose;
    /**
     * Link to the uploaded thumbnail, set by uploadThumb for videos or to the file's own link for
     * gifs; it is sent as empty text while still null.
     */
    URL thumbUrl;
    private File dfile = null;
    /**
     * AWS objects created lazily by the getters below and held per service instance, in the order
     * credentials, S3 client, transfer utility.
     */
    private AWSCredentialsProvider sMobileClient;
    /**
     * Set on the first beginUpload call and never cleared, so the "uploading" broadcast goes out
     * at most once per service instance.
     */
    private boolean uploading = false;


    private String TAG = "FileUploadOnS3Service";

    public FileUploadOnS3Service() {
        super("FileUploadOnS3Service");
    }

    /**
     * Blocks the calling thread until AWSMobileClient initialization reports back through either
     * callback, then caches the singleton. An initialization error still releases the latch, and
     * the instance is cached anyway; only an interrupt leaves the field null, and then null is
     * returned.
     */
    private AWSCredentialsProvider getCredProvider(Context applicationContext) {
        if (sMobileClient == null) {

            final CountDownLatch latch = new CountDownLatch(1);

            AWSMobileClient.getInstance().initialize(applicationContext, new Callback<UserStateDetails>() {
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
     * Builds the S3 client on first use with the US_EAST_1 region, then replaces that region with
     * the "Region" value under "S3TransferUtility" in the AWS configuration. If that key is
     * missing, the JSONException is caught and US_EAST_1 stays.
     */
    public AmazonS3Client getS3Client(Context context) {
        if (sS3Client == null) {
            sS3Client = new AmazonS3Client(getCredProvider(context),
                    Region.getRegion(Regions.US_EAST_1));
            try {
                AWSConfiguration configuration = new AWSConfiguration(context);

                String CognitoRegion = configuration.optJsonObject("S3TransferUtility").getString("Region");
                sS3Client.setRegion(Region.getRegion(CognitoRegion));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sS3Client;
    }

    /**
     * Creates the transfer utility once, wired to getS3Client and the same AWS configuration, so
     * upload(key, file) uses the bucket named in that configuration. The endpoint line below
     * relies on getS3Client having filled sS3Client during the build.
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
     * Runs on the IntentService worker thread, one intent at a time. The extras must hold "msg",
     * "fildto" and "dfile", and the message's database id from "id" is set on the deserialized
     * message. Without a network connection the message is marked failed at once; a missing or
     * empty local file sends nothing and changes no status.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        jid = bundle.getString("jid");
        isGroup = bundle.getBoolean("isGroup");
        isPdfChoose = bundle.getBoolean("isPdf");
        msg = (DBMessage) bundle.getSerializable("msg");
        msg.setId(bundle.getLong("id"));
        fildto = (DBFile) bundle.getSerializable("fildto");
        dfile = (File) intent.getSerializableExtra("dfile");
        if (Utils.haveNetworkConnection(this)) {
            // Videos go through uploadThumb, which starts the main upload itself once the
            // thumbnail transfer ends.
            if (fildto.getMimeType() != null && fildto.getMimeType().equals("mp4")) {
                uploadThumb();
            } else {
                if (dfile != null && dfile.exists()) {
                    if (dfile.length() > 0) {
                        beginUpload(dfile.getAbsolutePath(), AppController.getInstance());
                    }
                }
            }

        } else {
            fileSentFailed(msg);
        }
    }


    /**
     * Decrypts the stored thumbnail of msg's file record with the key from resources, uploads the
     * plain copy, and records its link in thumbUrl before the transfer finishes. Whatever the
     * thumbnail outcome, whether completed, failed, canceled or error, the video upload is then
     * started, so the video is still uploaded without its thumbnail.
     */
    private void uploadThumb() {
        try {

            DBFileEncrypt file = DBFileEncrypt.findFileById(msg.getFileId() + "");
            final File encFile = new File(file.getThumbPath());
            // The decrypted path is the text before the first match of the regular expression
            // ".enc" in the encrypted path, so the plain thumbnail is written beside the encrypted
            // one.
            final File thumbFile = new File(encFile.getAbsolutePath().split(".enc")[0]);
            try {

                // A decryption IOException is reported and the method carries on to the upload.
                RNCryptorNative.decryptFile(encFile, thumbFile, getString(R.string.key));

            } catch (IOException e) {
                Utils.reportException(e);
            }
            //upload thumb
            TransferObserver s3thumbopserver = getTransferUtility(AppController.getInstance())
                    .upload(thumbFile.getName(), thumbFile);
            // The link is derived from the bucket in resources and the object key, not from the
            // transfer, so it is known before the upload completes.
            this.thumbUrl = sS3Client.getUrl(AppController.getInstance().getApplicationContext().getString(R.string.bucket), thumbFile.getName());
            s3thumbopserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {

                    // Each outcome starts beginUpload on a new thread, with the same existence and
                    // non-empty checks on dfile as onHandleIntent.
                    if (state.equals(TransferState.COMPLETED)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (dfile != null && dfile.exists()) {
                                    if (dfile.length() > 0) {
                                        beginUpload(dfile.getAbsolutePath(), AppController.getInstance());
                                    }
                                }
                            }
                        }).start();

                    } else {
                        if (state.equals(TransferState.FAILED)
                                || state.equals(TransferState.CANCELED)) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (dfile != null && dfile.exists()) {
                                        if (dfile.length() > 0) {
                                            beginUpload(dfile.getAbsolutePath(), AppController.getInstance());
                                        }
                                    }
                                }
                            }).start();
                        }

                    }

                }

                @Override
                public void onProgressChanged(int id, long current, long total) {
                }

                @Override
                public void onError(int id, Exception ex) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (dfile != null && dfile.exists()) {
                                if (dfile.length() > 0) {

                                    beginUpload(dfile.getAbsolutePath(), AppController.getInstance());
                                }
                            }
                        }
                    }).start();
                }

            });
        } catch (Exception e) {

        }
    }

    /**
     * Uploads the main file under its own name as key and attaches the listener that finishes the
     * message. A null path returns without any status change; any exception while starting the
     * transfer marks the message failed.
     */
    private void beginUpload(String filePath, Context con) {
        if (filePath == null) {
            return;
        }
        try {
            //file upload
            File file = new File(filePath);
            TransferObserver s3mediaopserver = getTransferUtility(con)
                    .upload(file.getName(), file);
            // Computed up front so the completion callback can publish it.
            URL url = sS3Client.getUrl(AppController.getInstance().getApplicationContext().getString(R.string.bucket), new File(filePath).getName());
            s3mediaopserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {

                    if (state.equals(TransferState.COMPLETED)) {

                        String urlString = null;
                        try {
                            // Decoding turns percent escapes back into characters, e.g.
                            // "my%20file.jpg" becomes "my file.jpg"; if decoding throws, the raw
                            // link is used.
                            urlString = URLDecoder.decode(String.valueOf(url), "UTF-8");

                        } catch (Exception e) {
                            urlString = String.valueOf(url);
                        }

                        // For gifs the uploaded file doubles as its own thumbnail, so thumbUrl
                        // takes the same link.
                        if (fildto.getMimeType().equals("gif")) {
                            try {
                                thumbUrl = new URL(urlString);
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                        }

                        // The status and link are written to the stored row by message id, then
                        // the in-memory msg is updated and saved, so the later send reads the link
                        // from msg.getMsg().
                        DBMessage.updateChatFileStatusAndUrl(msg.getMessageId(), Constants.MessageDeliveryStatus.Uploaded, urlString);
                        if (msg != null) {
                            msg.setSent(Constants.MessageDeliveryStatus.Uploaded);
                            msg.setMsg(urlString);
                            msg.save();
                        }
                        // The token is a time-seeded random number from 10000 to 29999, e.g.
                        // nextInt returning 4521 gives 14521; it is stored on the file record and
                        // sent in the payload.
                        Random r = new Random(System.currentTimeMillis());
                        int token = (r.nextInt(20000) + 10000);
                        msg.setMsg(urlString);
                        //send message
                        fileUploaded(msg, String.valueOf(token), fildto, fildto.getMimeType(),
                                urlString, thumbUrl != null ? thumbUrl.toString() : "",
                                fildto.getMimeType() != null && fildto.getMimeType().equals("3gp") ?
                                        getDuration(dfile.getAbsolutePath()) : "");

                        if (isPdfChoose) {
                            fildto.setName(url.toString());
                        }
                        // The local copy is removed only after a completed upload; failed
                        // transfers keep it.
                        if (dfile != null && dfile.exists()) {
                            dfile.delete();

                        }

                    } else {

                        // A paused transfer counts as failed here too; other states, such as in
                        // progress, are ignored.
                        if (state.equals(TransferState.FAILED)
                                || state.equals(TransferState.CANCELED)
                                || state.equals(TransferState.PAUSED)) {
                            //message failed
                            fileSentFailed(msg);
                        }

                    }

                }

                @Override
                public void onProgressChanged(int id, long current, long total) {
                    if (current > 0) {
                        Log.e(TAG,  "Uploading ......" +dfile.getName());
                    }
                }

                @Override
                public void onError(int id, Exception ex) {
                    ex.printStackTrace();
                    fileSentFailed(msg);
                }

            });

            // The start broadcast carries the same message id key as the success and failure
            // broadcasts, so one receiver can track all three statuses.
            if (!uploading) {
                uploading = true;
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("s3.file.uploaded");
                broadcastIntent.putExtra("b_message_id", msg.getId());
                broadcastIntent.putExtra("status", "uploading");
                sendBroadcast(broadcastIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            fileSentFailed(msg);

        }
    }

    //fil send failed
    public void fileSentFailed(DBMessage msg) {
        //message failed
        DBMessage.updateChatFileStatus(this.msg.getMessageId(), Constants.MessageDeliveryStatus.UploadingFailed);
        // The stored status is set through the field msg's message id, while the broadcast uses
        // the argument's id; every caller here passes the field, so both refer to the same
        // message.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("s3.file.uploaded");
        broadcastIntent.putExtra("b_message_id", msg.getId());
        broadcastIntent.putExtra("status", "failed");
        sendBroadcast(broadcastIntent);
    }

    //fil sent
    private void fileUploaded(DBMessage msg, String token, DBFile fileDto,
                              String fileType, String attachedFileURL, String thumbUrl, String duration) {
        // Success is broadcast before the file record is checked, so receivers see success even
        // when no record is found and nothing is sent over XMPP.
        String messageId = msg.getMessageId();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("s3.file.uploaded");
        broadcastIntent.putExtra("b_message_id", msg.getId());
        broadcastIntent.putExtra("status", "success");
        sendBroadcast(broadcastIntent);
        String prefix = null;

        // The file record is looked up again by msg's file id and marked with the token and status
        // 1; without a record the method stops here.
        DBFile fileDto1 = DBFile.findById(DBFile.class, Long.valueOf(msg.getFileId()));
        if (fileDto1 != null) {
            fileDto1.setToken(token);
            fileDto1.setStatus(1);
            fileDto1.save();
        } else {
            return;
        }

        // The prefix is chosen from the stored record's mime type, not from the fileDto argument;
        // unlisted types leave it null.
        switch (fileDto1.getMimeType()) {
            //type image
            case "jpg":
                prefix = "!!!ENCRYPTED FILE, UPDATE APP TO SEE!!!";

                break;
            case "mp4":
                prefix = "!!!ENCRYPTED VIDEO, UPDATE APP TO SEE!!!";
                break;
            case "3gp":
                prefix = "!!!AUDIO!!!";
                break;
            case "gif":
                prefix = "!!!GIF!!!";
                break;
            case "pdf":
                prefix = "!!!PDF!!!";
                break;
            default:
                break;
        }

        // here start send fils on xmpp
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("token", token);
            jsonObject.put("message", msg.getMsg());

            // The payload is the prefix followed by JSON, e.g. for a pdf something like
            // !!!PDF!!!{"token":"14521","message":"<link>"}.
            String finalMsg = prefix + jsonObject.toString();

            // A send needs the shared connection to exist and be either connected or
            // authenticated; otherwise the message is set to Retry and an
            // "s3.file.uploaded.send.retry" broadcast goes out.
            if (thumbUrl != null) {
                if (SmackConnection.xmppTcpConnection != null &&
                        (SmackConnection.xmppTcpConnection.isConnected() || SmackConnection.xmppTcpConnection.isAuthenticated())) {
                    SmackConnection.getInstance(this).sendMessage(msg.getId(), thumbUrl,
                            finalMsg, jid, messageId, isGroup, false, fileDto1.getMimeType(), token,
                            attachedFileURL, fileDto1.getFileSize(), false, duration);
                } else {
                    DBMessage.updateChatFileStatus(messageId, Constants.MessageDeliveryStatus.Retry);
                    Intent re = new Intent();
                    re.setAction("s3.file.uploaded.send.retry");
                    re.putExtra("b_message_id", msg.getId());
                    re.putExtra("status", "retry");
                    sendBroadcast(re);
                }
            } else {

                if (SmackConnection.xmppTcpConnection != null &&
                        (SmackConnection.xmppTcpConnection.isConnected() || SmackConnection.xmppTcpConnection.isAuthenticated())) {
                    // Same send as above, but with an empty thumbnail link.
                    SmackConnection.getInstance(this).sendMessage(msg.getId(), "",
                            finalMsg, jid, messageId, isGroup, false, fileDto1.getMimeType(), token,
                            attachedFileURL, fileDto1.getFileSize(), false, duration);
                } else {
                    DBMessage.updateChatFileStatus(messageId, Constants.MessageDeliveryStatus.Retry);
                    Intent re = new Intent();
                    re.setAction("s3.file.uploaded.send.retry");
                    re.putExtra("b_message_id", msg.getId());
                    re.putExtra("status", "retry");
                    sendBroadcast(re);
                }
            }

        } catch (Exception exp) {
            // Any exception while building or sending marks the upload failed in storage, yet the
            // broadcast still uses the retry action and the "retry" status.
            DBMessage.updateChatFileStatus(messageId, Constants.MessageDeliveryStatus.UploadingFailed);
            Intent re = new Intent();
            re.setAction("s3.file.uploaded.send.retry");
            re.putExtra("b_message_id", msg.getId());
            re.putExtra("status", "retry");
            sendBroadcast(re);

            return;
        }
    }

    /**
     * Reads the media length of a local file and formats it as minutes and seconds. The string
     * goes through Uri.parse and getPath, so only its path part is used; any failure, or missing
     * duration metadata, ends up as "00:00".
     */
    public String getDuration(String url) {
        String duration = "0";
        Uri uri = Uri.parse(url);
        MediaMetadataRetriever retriever = null;
        String absolutePath=uri.getPath();
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(absolutePath);
            duration =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
        } catch (Exception ex) {
            duration = "0";
        }
        return duration(duration);
    }

    /**
     * Converts a millisecond string to zero-padded minutes:seconds. Minutes are not wrapped into
     * hours: 125000 gives 2 minutes and 125 - 120 = 5 seconds, so "02:05", and 3725000 gives
     * "62:05". Non-numeric or null input is caught and returns "00:00".
     */
    public static String duration(String durationInMillis) throws android.net.ParseException {

        try {
            long millis = Long.parseLong(durationInMillis);
            long second = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
            long minute = TimeUnit.MILLISECONDS.toMinutes(millis);
            return String.format(Locale.getDefault(),"%02d:%02d", minute, second);
        } catch (Exception e) {

            return "00:00";
        }
    }


}
