/*
 * Uploads a batch of local files to an S3 bucket one at a time and, after each upload, announces
 * the result and sends the file's URL as a chat message over XMPP. The intent supplies file paths
 * and matching file ids, which become two parallel queues. The head of each queue is uploaded, and
 * the transfer callbacks or the exception handler remove both heads before starting the next file.
 * Each outcome updates the stored message and file records, posts a FileUploadEvent on EventBus
 * and sends an "s3.file.uploaded" broadcast. Audio files ("3gp") also carry an mm:ss duration.
 */
package com.app.rcn.io;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import com.app.rcn.R;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBMessage;
import com.app.rcn.events.FileUploadEvent;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MultipleFileUploadOnS3Service extends IntentService {

    /*Chat Message*/
    String jid;

    /**
     * Set from the "isGroup" extra and passed with jid to sendMessage for each uploaded file.
     */
    boolean isGroup;

    boolean isPdfChoose;

    private AWSCredentialsProvider awsCredentials;

    /**
     * Set when the first upload starts and never cleared, so the "uploading" event and broadcast
     * go out once per service instance, not once per file.
     */
    private boolean uploading = false;

    private String TAG = "FileUploadOnS3Service";

    ArrayList<String> multipleImages = new ArrayList<>();

    /**
     * Paths still to upload; the head is the file in progress. It is kept in step with
     * queueFileIds, and every advance removes the head of both.
     */
    Queue<String> queueMultipleFileUpload;

    /**
     * Ids parallel to queueMultipleFileUpload; each head is parsed as a long to find the DBFile
     * and its message.
     */
    Queue<String> queueFileIds;

    ArrayList<String> arFileIds = new ArrayList<>();

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public MultipleFileUploadOnS3Service() {
        super("MultipleFileUploadOnS3Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The paths in "array" and the ids in "fileIds" are expected in the same order, so that
        // the nth path pairs with the nth id.
        Bundle extras = intent.getExtras();
        this.jid = extras.getString("jid");
        this.isGroup = extras.getBoolean("isGroup");
        this.isPdfChoose = extras.getBoolean("isPdf");

        multipleImages = intent.getStringArrayListExtra("array");
        arFileIds = intent.getStringArrayListExtra("fileIds");

        // Queues are built only from non-empty lists, so an intent without paths leaves nothing to
        // upload.
        if (multipleImages != null && multipleImages.size() > 0) {
            queueMultipleFileUpload = new LinkedList<>(multipleImages);
        }

        if (arFileIds != null && arFileIds.size() > 0) {
            queueFileIds = new LinkedList<>(arFileIds);
        }

        awsCredentials = AppController.getInstance().getCredentialsProvider();

        // Only the first file is started here. Each later file is started from the callbacks or
        // error handler of the one before, so files upload one after another. Without a network
        // connection nothing is uploaded and no status changes.
        if (Utils.haveNetworkConnection(MultipleFileUploadOnS3Service.this)) {
            if (queueMultipleFileUpload != null && queueMultipleFileUpload.size() > 0) {
                uploadMultipleFiles(queueMultipleFileUpload.peek(), queueFileIds.peek());
            }
        }
    }

    /**
     * Routes each transfer outcome back into the service: failures go to fileSentFailed, successes
     * go to fileUploaded.
     */
    MultipleFileUploadListener multipleFileUploadListener = new MultipleFileUploadListener() {
        @Override
        public void uploadFailed(String fileId, DBMessage message, DBFile file) {
            fileSentFailed(message, file);
        }

        @Override
        public void uploadSuccess(File file1, String url, DBMessage message, DBFile file) {

            // The token is a random number from 10000 to 29999: nextInt(20000) gives 0..19999,
            // plus 10000. It is stored on the DBFile and sent in the chat payload.
            Random r = new Random(System.currentTimeMillis());
            int token = 10000 + r.nextInt(20000);
            // The uploaded URL becomes the message text, which fileUploaded later puts under
            // "message" in the payload.
            message.setMsg(url);
            String duration = "";
            // Only audio recordings ("3gp") get a duration; other types send an empty string.
            if (file.getMimeType() != null && file.getMimeType().equals("3gp")) {
                duration = getDuration(file1.getAbsolutePath());
            }

            fileUploaded(message, String.valueOf(token), file, file.getMimeType(), url, duration);
        }

        @Override
        public void onProgressChanged(String localFileUrl, String name, String s2, int percentage) {
            // Shares the uploading flag with uploadMultipleFiles, so at most one "uploading"
            // broadcast is sent.
            if (!uploading) {
                uploading = true;
                Intent in = new Intent();
                in.setAction("s3.file.uploaded");
                in.putExtra("status", "uploading");
                sendBroadcast(in);
            }
        }
    };

    /**
     * Starts the S3 transfer for the queue head and wires callbacks that record the result and
     * start the next file. fileId must be numeric text, since it is parsed as a long before the
     * try block.
     */
    private void uploadMultipleFiles(final String filePath, String fileId)
    {
        final DBFile fildto = DBFile.getDataByFileId(Long.parseLong(fileId));
        final DBMessage msg =  DBMessage.getMessagefromFileId(fileId);

        final File dfile = new File(filePath);

        Log.e("Multiplepath",dfile.getAbsolutePath());

        try
        {
            // A new client and TransferUtility are built for each file, with the endpoint taken
            // from string resources.
            AmazonS3Client s3 = new AmazonS3Client(awsCredentials);
            s3.setEndpoint(AppController.getInstance().getApplicationContext().getString(R.string.s3_endpoint));

            TransferUtility transferUtility =
                    new TransferUtility(s3, AppController.getInstance());

            // The object key is the bare file name, so two files with the same name go to the same
            // key.
            TransferObserver transferObserver = transferUtility.upload(AppController.getInstance().getApplicationContext().getString(R.string.bucket),    /* The bucket to upload to */
                    dfile.getName(),      /* The key for the uploaded object */
                    dfile);
            // The object URL is computed locally from bucket and key, and it becomes the message
            // link once the transfer completes.
            final URL url = s3.getUrl(AppController.getInstance().getApplicationContext().getString(R.string.bucket), dfile.getName());

            final URL fileUrl = url;
            transferObserver.setTransferListener(new TransferListener() {
                // If both onStateChanged and onError fire for this transfer, only the first
                // removes the queue heads. Without this guard, one failure would also drop the
                // next file.
                private boolean advanced = false;

                @Override
                public void onStateChanged(int id, TransferState state) {
                    // On completion the queue is not advanced here; fileUploaded does that after
                    // announcing the result.
                    if(state.equals(TransferState.COMPLETED)) {
                        String uploadUrl = url.toString();
                        String s = "";
                        try {
                            // Decoding turns escapes such as "%20" back into spaces before the URL
                            // is stored and sent. UTF-8 is always supported, so the fallback only
                            // satisfies the checked exception.
                            s = URLDecoder.decode(String.valueOf(url),"UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            s = String.valueOf(url);
                        }

                        Log.e(TAG, "Uploading success = "+dfile.getName());
                        DBMessage.updateChatFileStatusAndUrl(msg.getMessageId(),
                                Constants.MessageDeliveryStatus.Uploaded,s);
                        if(msg!=null){
                            msg.setSent(Constants.MessageDeliveryStatus.Uploaded);
                            msg.setMsg(s);
                            msg.save();
                        }
                        multipleFileUploadListener.uploadSuccess(dfile, s, msg, fildto);
                    } else if (state.equals(TransferState.FAILED) || state.equals(TransferState.CANCELED)) {
                        Log.e(TAG, "Uploading Failed = "+dfile.getName()+", "+state+", "+dfile.exists());

                        if (!advanced) {
                            advanced = true;
                            queueMultipleFileUpload.remove();
                            queueFileIds.remove();

                            if (queueMultipleFileUpload.size() > 0) {
                                uploadMultipleFiles(queueMultipleFileUpload.peek(), queueFileIds.peek());
                            }
                        }
                        DBMessage.updateChatFileStatus(msg.getMessageId(),
                                Constants.MessageDeliveryStatus.UploadingFailed);
                    }
                }
                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                }
                @Override
                public void onError(int id, Exception ex) {
                    Log.e(TAG, "onError Uploading failed ====="+dfile.getName()+", "+ex.getMessage()+",\n"+dfile.exists());
                    // Unlike a failed state, an error also goes through uploadFailed below, which
                    // overwrites this UploadingFailed status with Retry.
                    DBMessage.updateChatFileStatus(msg.getMessageId(), Constants.MessageDeliveryStatus.UploadingFailed);
                    if (!advanced) {
                        advanced = true;
                        queueMultipleFileUpload.remove();
                        queueFileIds.remove();

                        if (queueMultipleFileUpload.size() > 0) {
                            uploadMultipleFiles(queueMultipleFileUpload.peek(), queueFileIds.peek());
                        }
                    }

                    multipleFileUploadListener.uploadFailed(dfile.getName(), msg, fildto);
                }
            });
            // Only the first file to start posts the "uploading" event and broadcast.
            if (!uploading) {
                uploading = true;
                EventBus.getDefault().post(new FileUploadEvent(fileUrl.toString(), fildto.getMimeType(), "", fildto, "uploading", false));
                Intent in = new Intent();
                in.setAction("s3.file.uploaded");
                in.putExtra("status", "uploading");
                sendBroadcast(in);
            }
        }
        catch (Exception ex) {
            // A failure thrown while creating or starting the transfer advances both queues here,
            // so the remaining files still upload, and then reports the failure the same way
            // onError does.
            ex.printStackTrace();
            Log.e(TAG, "Uploading failed = "+dfile.getName()+",length  = "+dfile.length()+",Cause = "+ex.getMessage()+", exist = "+dfile.exists());

            queueMultipleFileUpload.remove();
            queueFileIds.remove();

            if (queueMultipleFileUpload.size() > 0) {
                uploadMultipleFiles(queueMultipleFileUpload.peek(), queueFileIds.peek());
            }

            multipleFileUploadListener.uploadFailed(dfile.getName(), msg, fildto);

        }

    }

    /**
     * Marks the message Retry, posts a "failed" event and broadcasts status "failed".
     */
    public void fileSentFailed(DBMessage message, DBFile fte) {
        DBMessage.updateChatFileStatus(message.getMessageId(), Constants.MessageDeliveryStatus.Retry);
        EventBus.getDefault().post(new FileUploadEvent("", fte.getMimeType(), "", fte, "failed", false));

        Intent in = new Intent();
        in.setAction("s3.file.uploaded");
        in.putExtra("status", "failed");
        sendBroadcast(in);
    }

    /**
     * Runs after a successful upload: announces success, stores the token on the file record,
     * starts the next queued file and sends the chat message.
     */
    private void fileUploaded(DBMessage message,
                              String ftoken, DBFile file, String mt, String filePath, String duration) {
        String mid = message.getMessageId();
        EventBus.getDefault().post(new FileUploadEvent(filePath, file.getMimeType(), ftoken, file, "success", false, mid));
        Intent in = new Intent();
        in.setAction("s3.file.uploaded");
        // b_message_id carries the local row id, while the event carries the message id string.
        in.putExtra("b_message_id", message.getId());
        in.putExtra("status", "success");
        sendBroadcast(in);

        // Re-reads the file record by the message's file id. If the record is missing, the method
        // returns before the queue advance below.
        DBFile f = DBFile.findById(DBFile.class, Long.valueOf(message.getFileId()));
        if (f == null) {
            return;
        }

        f.setToken(ftoken);
        f.setStatus(1);
        f.save();

        // Prefix shown by clients that cannot render the attachment
        String fileType = null;
        switch (f.getMimeType()) {
            case "jpg": {
                fileType = "!!!ENCRYPTED FILE, UPDATE APP TO SEE!!!";
                break;
            }
            case "mp4": {
                fileType = "!!!ENCRYPTED VIDEO, UPDATE APP TO SEE!!!";
                break;
            }
            case "gif": {
                fileType = "!!!GIF!!!";
                break;
            }
            case "3gp": {
                fileType = "!!!AUDIO!!!";
                break;
            }
            case "pdf": {
                fileType = "!!!PDF!!!";
                break;
            }
        }

        if (multipleImages != null && multipleImages.size() > 0) {
            // The next upload starts on a new thread, so it runs alongside the message send below
            // rather than after it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    queueMultipleFileUpload.remove();
                    queueFileIds.remove();

                    if (queueMultipleFileUpload.size() > 0) {
                        uploadMultipleFiles(queueMultipleFileUpload.peek(), queueFileIds.peek());
                    }
                }
            }).start();
        }

        JSONObject messageToSend = new JSONObject();
        try {

            messageToSend.put("token", ftoken);
            messageToSend.put("message", message.getMsg());

            // The sent body is the prefix directly followed by the JSON text, such as
            // !!!PDF!!!{"token":"12345","message":"<url>"}.
            fileType += messageToSend.toString();

            // Sends only if the XMPP connection exists and is connected or authenticated.
            // Otherwise the message is marked Retry and a "s3.file.uploaded.send.retry" broadcast
            // is sent.
            if (SmackConnection.xmppTcpConnection != null
                    && (SmackConnection.xmppTcpConnection.isConnected() || SmackConnection.xmppTcpConnection.isAuthenticated())) {
                Log.e("audio","sent");
                SmackConnection.getInstance(this).sendMessage(
                        message.getId(),
                        "", fileType,
                        jid,
                        mid,
                        isGroup,
                        false,
                        f.getMimeType(),
                        ftoken,
                        filePath,
                        f.getFileSize(), false, duration);
            } else {
                DBMessage.updateChatFileStatus(mid, Constants.MessageDeliveryStatus.Retry);
                EventBus.getDefault().post(new FileUploadEvent(filePath, f.getMimeType(), ftoken, f, "success", false, mid));
                Intent intent = new Intent();
                intent.setAction("s3.file.uploaded.send.retry");
                intent.putExtra("status", "retry");
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            // Any exception while building or sending the message follows the same Retry path as a
            // missing connection.
            DBMessage.updateChatFileStatus(mid, Constants.MessageDeliveryStatus.Retry);
            EventBus.getDefault().post(new FileUploadEvent(filePath, f.getMimeType(), ftoken, f, "success", false, mid));
            Intent intent = new Intent();
            intent.setAction("s3.file.uploaded.send.retry");
            intent.putExtra("status", "retry");
            sendBroadcast(intent);
        }
    }

    /**
     * Returns the media length as mm:ss. If the metadata cannot be read, "0" is used, which gives
     * "00:00".
     */
    public String getDuration(String cameraUri) {
        // Parsing as a Uri and taking its path leaves a plain absolute path such as /sdcard/a.3gp
        // unchanged.
        Uri uri = Uri.parse(cameraUri);
        String path = uri.getPath();

        String timestampInMillis;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            timestampInMillis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
        } catch (Exception e) {
            timestampInMillis = "0";
        }
        return duration(timestampInMillis);
    }

    // Formats a duration in milliseconds as mm:ss
    public static String duration(String duration) throws ParseException {

        try {
            // For example, "125000" gives 2 minutes and 125 - 120 = 5 seconds, so "02:05". Minutes
            // are not capped, so 3600000 gives "60:00", and null or non-numeric input gives
            // "00:00".
            long minutes = TimeUnit.MILLISECONDS.toMinutes(Long.parseLong(duration));
            long seconds = TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(duration))
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Long.parseLong(duration)));
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);

        }catch (Exception e){
            return "00:00";
        }
    }

}
