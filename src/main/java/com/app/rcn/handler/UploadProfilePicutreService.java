/*
 * onHandleIntent takes the file from the "filepath" extra, stops if no local user record matches
 * the current user id, and calls upload only when the file exists. Ion runs the request
 * asynchronously, so its outcome goes to the empty onCompleted callback rather than to the catch
 * block, which sees only errors raised before or while starting it.
 */
package com.app.rcn.handler;

import android.app.IntentService;
import android.content.Intent;

import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.Utils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;

/**
 * Posts the picture as the multipart field "image" to PROFILE_URL, with the user's "username". Progress and the server reply
 * are not used.
 */
public class UploadProfilePicutreService extends IntentService {
    private File imageFile;
    private static final String TAG = UploadProfilePicutreService.class.getSimpleName();

    public UploadProfilePicutreService() {
        super(UploadProfilePicutreService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        imageFile = new File(intent.getExtras().getString("filepath"));
        // A missing user record ends handling before any request is made, with nothing reported.
        DBRavnUser user = DBRavnUser.ravnUserOfUserName(AppController.getInstance().getMyUserId());
// Check if user info available
        if (user == null) {
            return;
        }
        try {
            if (imageFile.exists()) {
                upload();
            }
        } catch (Exception e) {
            Utils.reportException(e);
            Utils.showDebugLog("Save file error!" + e.getMessage());
        }

    }

    private void upload() {
        // The "username" part uses the same id as the record lookup, so both refer to the current
        // user.
        Ion.with(this)
                .load("POST", ServiceConstants.PROFILE_URL)
                .uploadProgressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long uploaded, long total) {
                    }
                })
                .setMultipartParameter("username", AppController.getInstance().getMyUserId())
                .setMultipartFile("image", "image/jpeg", imageFile)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                    }
                });

    }

}
