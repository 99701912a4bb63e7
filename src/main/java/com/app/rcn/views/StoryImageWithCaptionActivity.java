/*
 * Previews a captured or picked image and sends it as a story to the friends returned by
 * DBRavnUser.getAllFriends. The share button calls shareStoryWithFriends, which collects phone
 * numbers and passes them to sendMultimediaMessage. That method compresses the image, stores it as
 * a DBFile and hands it to sendFile. sendFile creates one DBMessage per recipient and, when
 * online, uploadFileToServer posts the Base64 data. On success, fileUploaded records the server
 * token and sends the chat message over XMPP; on failure, fileSentFailed marks the message
 * NotSent. The progress dialog opened before sending is closed by fileSentFailed or fileUploaded.
 */
package com.app.rcn.views;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.xmpp.SmackConnection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryImageWithCaptionActivity extends ImageManagerBaseActivity {

    ImageView imageView_share;
    ImageView image_story_full;
    EditText editText_caption;
    private String TAG = "Home";
    /**
     * Intent extra. The value "gallery", in any letter case, means the image path comes from the
     * imagePath extra rather than from IMAGE_FILE_PATH and IMAGE_FILE_NAME.
     */
    private String from = null;
    /**
     * Set in fileUploaded from the active user. It is used as the XMPP recipient and as the base
     * of the message id.
     */
    private String jid;

    /**
     * ImageManagerBaseActivity requires these callbacks; this screen gets its image through intent
     * extras, so both are left empty.
     */
    @Override
    protected void receiveVideoFormGallery(String videoPath, String videoName, boolean fileSizeLimitExceed) {

    }

    @Override
    protected void receiveImageFromCameraOrGallery(String IMGPath, String selectedImageName, Bitmap selectedImageBitmapPass) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_image_with_caption);
        // getExtras() must not be null here, so the activity has to be started with extras.
        imageFilePath = getIntent().getExtras().getString("IMAGE_FILE_PATH");
        imageFileName = getIntent().getExtras().getString("IMAGE_FILE_NAME");
        from = getIntent().getExtras().getString("from");
        imageView_share = (ImageView) findViewById(R.id.imageView_share);
        image_story_full = (ImageView) findViewById(R.id.image_story_full);
        editText_caption = (EditText) findViewById(R.id.editText_caption);
        // from is null-checked first, and "Gallery" and "gallery" both select the imagePath extra.
        if ((from != null && from.toLowerCase().equals("gallery"))) {
            RavnGlide.with(getApplicationContext()).load(getIntent().getExtras().getString("imagePath")).placeholder(R.drawable.korrax_place_holder).into(image_story_full);
        } else {
            RavnGlide.with(getApplicationContext()).load(imageFilePath + "/" + imageFileName).placeholder(R.drawable.korrax_place_holder).into(image_story_full);
        }
        imageView_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareStoryWithFriends();
            }
        });
    }

    private void shareStoryWithFriends() {
        // The secured-authentication preference is passed to getAllFriends, and the result is
        // copied into an ArrayList before the phone numbers are collected.
        List<DBRavnUser> friends = DBRavnUser.getAllFriends(Boolean.valueOf(Prefs.getPreferenceValueBoolean(this, "prefs_user_secured_authenticated")));
        ArrayList<DBRavnUser> ravnUserList = new ArrayList<>();
        ravnUserList.addAll(friends);
        JSONArray toPhoneNumberArray = new JSONArray();
        for (DBRavnUser user : ravnUserList) {
            toPhoneNumberArray.put(user.getPhoneNumber());
        }
        // With no friends, nothing is sent and no progress dialog is shown.
        if (toPhoneNumberArray.length() > 0) {
            showPd();
            String fileName = imageFileName;
            String mimeType = "jpg";
            // The size is passed as the literal "0" and the type as "jpg", so
            // sendMultimediaMessage takes its compression branch.
            sendMultimediaMessage(toPhoneNumberArray, fileName, mimeType, "0");
        }
    }

    public void sendMultimediaMessage(JSONArray toPhoneNumberArray, String fileName, String mimeType, String sizeInBytes) {
        String filePath;
        // Recomputes the same source path that onCreate used for the preview.
        if ((from != null && from.toLowerCase().equals("gallery"))) {
            filePath = getIntent().getExtras().getString("imagePath");
        } else {
            filePath = imageFilePath + "/" + imageFileName;
        }
        File imageFile = new File(filePath);
        // The working copy lives at FileUtils.getFullPath(this, fileName). This copy, not the
        // source, is the one read, encoded and uploaded.
        File destinationFile = new File(FileUtils.getFullPath(this, fileName));
        // A jpg is compressed into destinationFile and a pdf is copied unchanged. Other types
        // write nothing here.
        if (mimeType.equalsIgnoreCase("jpg")) {
            ImageUtils.compressAndSaveImage(StoryImageWithCaptionActivity.this, imageFile, destinationFile);
        } else if (mimeType.equalsIgnoreCase("pdf")) {
            try {
                org.apache.commons.io.FileUtils.copyFile(imageFile, destinationFile);
            } catch (IOException ex) {
                Utils.reportException(ex);
            }
        }
        try {
            // One DBFile instance serves every recipient. Each pass overwrites its fields, sets
            // the folder to that recipient's number and saves it, and the instance left after the
            // loop is what sendFile links the messages to.
            DBFile dbFile = new DBFile();
            for (int i = 0; i < toPhoneNumberArray.length(); i++) {
                String toPhoneNumber = toPhoneNumberArray.getString(i);
                dbFile.setName(fileName);
                dbFile.setMimeType(mimeType);
                dbFile.setFolder(toPhoneNumber);
                dbFile.setIsStory(true);
                dbFile.setFileSize(sizeInBytes);
                dbFile.setDateInMillis(String.valueOf(System.currentTimeMillis()));
                // The copy is reread and Base64-encoded on every pass. For images, the encoded
                // bytes are kept in the record so uploadFileToServer can send them without the
                // file.
                byte[] imageBytes = org.apache.commons.io.FileUtils.readFileToByteArray(destinationFile);
                byte[] encodedBytes = Base64Utils.encodeToByteArray(imageBytes);
                if (!mimeType.equalsIgnoreCase("pdf")) {
                    dbFile.setImageData(encodedBytes);//Save image data in DBFile object
                }
                dbFile.save();
                if (!mimeType.equalsIgnoreCase("pdf")) {
                    // The copy is deleted only after the last recipient, because each earlier pass
                    // still reads it. Pdf copies are kept, since their data is not stored in the
                    // record and the upload reads the file by name.
                    if (i == (toPhoneNumberArray.length() - 1)) {
                        destinationFile.delete();
                    }
                }
                if (mimeType.equalsIgnoreCase("jpg")) {
                    trackEvent("SENT_CHAT_PICTURE_EVENT");
                } else {
                    trackEvent("SENT_CHAT_PDF_EVENT");
                }
            }
            sendFile(toPhoneNumberArray, dbFile, "");
        } catch (Exception e) {
            Utils.reportException(e);
            Toast.makeText(this, R.string.some_problem_occured, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates a separate DBMessage for each recipient, all pointing at the same file id, and
     * starts one upload per recipient. When the chat server or network is down, the message is
     * saved as NotSent at once. A bad array entry is reported and skips only that recipient.
     */
    public void sendFile(JSONArray toPhoneNumberArray, DBFile dbFile, String imageText) {
        for (int i = 0; i < toPhoneNumberArray.length(); i++) {
            try {
                String toPhoneNumber = toPhoneNumberArray.getString(i);
                DBMessage messageDTO = new DBMessage();
                messageDTO.setMsg(imageText);
                messageDTO.setFileId(dbFile.getId());
                messageDTO.setDate(new Date());
                messageDTO.setSeen(false);
                messageDTO.setDelivered(false);
                messageDTO.setIsStory(true);
                messageDTO.setMyMsg(true);
                messageDTO.setNumber(toPhoneNumber);
                if (Utils.isChatServerConnected() && Utils.isNetworkAvailable(this)) {
                    messageDTO.setSent(Constants.MessageDeliveryStatus.Sending);
                    uploadFileToServer(dbFile, messageDTO);
                } else {
                    fileSentFailed(messageDTO);
                }
            } catch (JSONException ex) {
                Utils.reportException(ex);
            }
        }
    }

    public void uploadFileToServer(final DBFile imageFileDto, final DBMessage messageDTO) {
        try {
            String data;
            // Prefers the Base64 bytes stored with the record. If there are none, it encodes the
            // file at its stored path, which is the pdf case, since image copies are deleted after
            // saving.
            if (!imageFileDto.isImageDataEmpty()) {
                data = new String(imageFileDto.getImageData());
            } else {
                data = Base64Utils.encode(FileUtils.getFullPath(this, imageFileDto.getName()));
            }
            JSONObject dataObject = new JSONObject();
            try {
                dataObject.put("data", data);
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, ServiceConstants.FILE_UPLOAD_URL, dataObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A true status is not enough. The connection is checked again because
                            // the message goes out over XMPP next, and any other result marks the
                            // message NotSent.
                            if (response.getBoolean("status") && Utils.isChatServerConnected() && Utils.isNetworkAvailable(StoryImageWithCaptionActivity.this)) {
                                String token = response.getString("id");
                                fileUploaded(messageDTO, token, imageFileDto, imageFileDto.getMimeType());
                            } else {
                                fileSentFailed(messageDTO);
                            }
                        } catch (JSONException ex) {
                            Utils.reportException(ex);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        fileSentFailed(messageDTO);
                        error.printStackTrace();
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json; charset=utf-8");
                        return headers;
                    }
                };
                // A 30-second timeout with zero retries, so a failed upload is reported once and
                // never resent.
                request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                AppController.getInstance().addToRequestQueue(request, TAG);
            } catch (JSONException ex) {
                Utils.reportException(ex);
            }
        } catch (Exception ex) {
            Utils.reportException(ex);
        }
    }

    /**
     * Marks the message NotSent, saves it and closes the progress dialog. It runs once per failing
     * recipient, so it can be called several times for one story.
     */
    public void fileSentFailed(DBMessage messageDTO) {
        messageDTO.setSent(Constants.MessageDeliveryStatus.NotSent);
        messageDTO.save();
        hidePd();
    }

    private void fileUploaded(DBMessage sentMessageDTO, String token, DBFile imageFileDTO, String mimeType) {
        // The recipient's number becomes the app-wide active user, and the JID is then built from
        // it.
        AppController.getInstance().setActiveUser(sentMessageDTO.getNumber());
        jid = AppController.getInstance().getActiveUser() + "@203.0.113.10";
        // The message id is the JID plus the current milliseconds. For example, a JID "n@host" at
        // 1700 ms gives "n@host_1700".
        String messageId = (jid + "_" + System.currentTimeMillis()).toString();
        sentMessageDTO.setMessageId(messageId);
        DBFile dbFile;
        // For images, the record is reloaded by the message's file id; a pdf reuses the object
        // passed in.
        if (!mimeType.equals("pdf")) {
            dbFile = DBFile.findById(DBFile.class, sentMessageDTO.getFileId());
        } else {
            dbFile = imageFileDTO;
        }
        // The server token and status 1 are saved before the chat message goes out.
        dbFile.setToken(token);
        dbFile.setStatus(1);
        dbFile.save();
        try {
            // deletePreviousMessage receives the file id as a string. A failure is reported, and
            // sending continues.
            DBMessage.deletePreviousMessage(this, sentMessageDTO.getFileId() + "");
        } catch (Exception ex) {
            Utils.reportException(ex);
        }
        // The original text is kept and passed to sendStoryMessage alongside the caption, which
        // replaces it in the saved message.
        String previouseOldMsg = sentMessageDTO.getMsg();
        String messageToSend = editText_caption.getText().toString().trim();
        sentMessageDTO.setMsg(messageToSend);
        sentMessageDTO.save();
        String prefix;
        String mimeTypeText = dbFile.getMimeType();
        // The prefix marks the payload type ahead of the JSON. For example, a jpg with token t and
        // caption hi is sent as !!!STORY_IMAGE!!!{"token":"t","message":"hi"}.
        if (mimeTypeText.equals("jpg")) {
            prefix = "!!!STORY_IMAGE!!!";
        } else if (mimeTypeText.equals("3gp")) {
            prefix = "!!!AUDIO!!!";
        } else if (mimeTypeText.equals("pdf")) {
            prefix = "!!!PDF!!!";
        } else prefix = "";
        JSONObject tokenMessage = new JSONObject();
        try {
            tokenMessage.put("token", token);
            tokenMessage.put("message", sentMessageDTO.getMsg());
            String fullMessage = prefix + tokenMessage.toString();
            SmackConnection.getInstance(StoryImageWithCaptionActivity.this).sendStoryMessage(sentMessageDTO.getId(), fullMessage, jid, messageId, messageToSend, dbFile.getMimeType(), token, previouseOldMsg);

            // The first recipient whose upload succeeds closes the dialog, shows the success toast
            // and finishes the activity.
            hidePd();
            Toast.makeText(getApplicationContext(), R.string.story_sent_successfully, Toast.LENGTH_SHORT).show();
            finish();
        } catch (JSONException e) {
            Utils.reportException(e);
        }
    }

    public void showPd() {
        CommonProgressDialog.showDialog(this, getString(R.string.sending_story));
    }

    public void hidePd() {
        CommonProgressDialog.dismissDialog();
    }
}
