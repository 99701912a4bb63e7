/*
 * Sends a chat message that carries a file for the DBMessage whose database id arrives in the
 * "message_id" extra. If the message's DBFile already has status 1, the message is sent at once
 * with the stored token; otherwise the file is Base64-encoded, POSTed to the upload endpoint, and
 * the worker thread waits on a RequestFuture. A true status in the reply saves the returned id as
 * the file's token, sets status 1 and sends the message, while a false status or a Volley error
 * marks the message UploadingFailed. The message field links these steps, set once per intent and
 * read by the listeners and both send methods.
 */
package com.app.rcn.handler;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBMessage;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFileService extends IntentService {

    /**
     * Set at the start of each intent; IntentService handles intents one at a time on one worker
     * thread, so the listeners always see the current intent's message.
     */
    private DBMessage message;
    private static final String TAG = "SendFileService";

    public SendFileService() {
        super("SendFileService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra gives id 0, and the returned message is used without a null check.
        long dbId = intent.getLongExtra("message_id", 0);
        message = DBMessage.getMessageFromId(dbId);
        DBFile dbFile = DBFile.findById(DBFile.class, message.getFileId());
        if (dbFile != null) {
            // Status 1 is what fileUploaded sets, so an already uploaded file skips a second
            // upload and reuses its token.
            if (dbFile.getStatus() == 1)
                sendMessage(dbFile.getMimeType(), message.getMsg(), dbFile.getToken());
            else
                uploadFileToServer(dbFile.getName());
        }
    }

    private void uploadFileToServer(String fileName) {
        try {
            String path = FileUtils.getFullPath(this, fileName);
            String base64 = Base64Utils.encode(path);
            upload(base64);
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    private void upload(String base64) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data", base64);
            String url = ServiceConstants.FILE_UPLOAD_URL;
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                    future, future) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };
            req.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
            AppController.getInstance().addToRequestQueue(req, TAG);
            // Waits on this worker thread so the next intent is handled after this response.
            try {
                successListener.onResponse(future.get());
            } catch (ExecutionException e) {
                // Only Volley errors reach errorListener; any other cause of the failure is
                // dropped without marking the message.
                if (e.getCause() instanceof VolleyError)
                    errorListener.onErrorResponse((VolleyError) e.getCause());
            } catch (InterruptedException e) {
                Utils.reportException(e);
            }
        } catch (JSONException e) {
            Utils.reportException(e);
        }
    }

    Response.Listener successListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                boolean status = response.getBoolean("status");
                // Only a true status counts as uploaded, and the returned id becomes the file
                // token. A false one marks the message's upload failed.
                if (status) {
                    String imageId = response.getString("id");
                    fileUploaded(imageId);
                } else {
                    DBMessage.updateChatFileStatus(message.getMessageId(), Constants.MessageDeliveryStatus.UploadingFailed);
                }
            } catch (JSONException e) {
                Utils.reportException(e);
            }
        }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Any error, timeout included, marks the message's upload as failed.
            DBMessage.updateChatFileStatus(message.getMessageId(), Constants.MessageDeliveryStatus.UploadingFailed);
            if (!(error instanceof TimeoutError)) {
                boolean isServerError = error instanceof ServerError;
            }
        }
    };

    private void fileUploaded(String token) {
        // The file is looked up again through the message's fileId before the token and status are
        // written.
        DBFile dbFile = DBFile.findById(DBFile.class, message.getFileId());
        dbFile.setToken(token);
        dbFile.setStatus(1);
        dbFile.save();
        String prefix = "";
        // The prefix follows the mime type; a type other than jpg, pdf or 3gp gets no prefix at
        // all.
        if (dbFile.getMimeType().equals("jpg"))
            prefix = "!!!IMAGE!!!";
        else if (dbFile.getMimeType().equals("pdf"))
            prefix = "!!!PDF!!!";
        else if (dbFile.getMimeType().equals("3gp"))
            prefix = "!!!AUDIO!!!";

        JSONObject mainObject = new JSONObject();
        try {
            // The message id is the recipient address, an underscore and the current milliseconds,
            // and it replaces the id on the in-memory message.
            String to = message.getNumber() + "@203.0.113.10";
            String messageId = to + "_" + System.currentTimeMillis();
            message.setMessageId(messageId);
            mainObject.put("token", token);
            mainObject.put("message", message.getMsg());
            // For a jpg with token "t1" and text "hi", the body is !!!IMAGE!!! followed by
            // {"token":"t1","message":"hi"}.
            String msg = prefix + mainObject.toString();
            SmackConnection.getInstance(this).sendMessage(message.getId(), msg, to, messageId, message.isGroup());
        } catch (JSONException e) {
            Utils.reportException(e);
        }
    }

    /**
     * Used when the file was uploaded earlier; it builds the same prefixed JSON body as
     * fileUploaded from the stored token and the given text.
     */
    private void sendMessage(String mimeType, String msg, String token) {
        String prefix = "";
        if (mimeType.equals("jpg"))
            prefix = "!!!IMAGE!!!";
        else if (mimeType.equals("pdf"))
            prefix = "!!!PDF!!!";
        else if (mimeType.equals("3gp"))
            prefix = "!!!AUDIO!!!";

        JSONObject mainObject = new JSONObject();
        try {
            String to = message.getNumber() + "@203.0.113.10";
            String messageId = to + "_" + System.currentTimeMillis();
            message.setMessageId(messageId);
            mainObject.put("token", token);
            mainObject.put("message", msg);
            String msgString = prefix + mainObject.toString();
            SmackConnection.getInstance(this).sendMessage(message.getId(), msgString, to, messageId, message.isGroup());
        } catch (JSONException e) {
            Utils.reportException(e);
        }
    }
}
