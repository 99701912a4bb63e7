/*
 * Fetches a user's profile image from the server in two Volley requests. profileImage sends a GET
 * query built from the phone number, a size of min or max and a sync date, and
 * ProfileImageStringRequest reads the JSON reply. When file_status is new or updated, it queues a
 * second GET for the image bytes at a URL taken from that reply, stores the bytes on the
 * DBRavnUser and only then passes the first reply to the caller's listener; any other status
 * passes the reply on at once. A table of per-phone-number timestamps, held by the single shared
 * instance, throttles calls before any request is built.
 */
package com.app.rcn.handler;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.InputStreamVolleyRequest;
import com.app.rcn.utils.Utils;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class ProfileUrlService {

    private static ProfileUrlService instance;
    /**
     * Maps a phone number to the millisecond time of its last allowed request, stored as a decimal
     * string and read back with Long.parseLong.
     */
    private HashMap<String, String> requestTable = new HashMap<String, String>();

    public static ProfileUrlService getInstance() {
        if (instance == null) instance = new ProfileUrlService();
        return instance;
    }

    // Allows at most one request per user every 60 seconds
    private boolean isAllowRequestForUser(String userNumber) {
        // A first request for a number finds no entry, so parseLong(null) throws and the catch
        // records the time and allows the call. Example: last allowed at 1,000,000 ms, now
        // 1,061,500 ms gives 61 s, allowed; at 1,060,999 ms integer division gives 60 s, refused.
        try {
            String value = requestTable.get(userNumber);
            long time = new Date().getTime();
            long differenceTime = time - Long.parseLong(value);
            long differenceTimeInSec = differenceTime / 1000;
            if (differenceTimeInSec > 60) {
                // The time is written only when a call is allowed, so refused calls do not push
                // the waiting period further out.
                requestTable.put(userNumber, "" + time);
                return true;
            }
            return false;
        } catch (Exception e) {
            requestTable.put(userNumber, "" + new Date().getTime());
            return true;
        }
    }

    public void profileImage(Context context, Constants.ProfileImageSize imageSize, DBRavnUser ravnUser, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        String phoneNumber = ravnUser.getPhoneNumber();
        if (isAllowRequestForUser(phoneNumber)) {
            // Every size other than SMALL, LARGE included, asks for the max image.
            String size = imageSize == Constants.ProfileImageSize.SMALL ? "min" : "max";
            // LARGE requests, and users without a stored sync date, always send date=1; otherwise
            // the stored sync date is sent.
            String date = (ravnUser.getImageSyncDateString() != null && imageSize != Constants.ProfileImageSize.LARGE) ? ravnUser.getImageSyncDateString() : "1";
            String url = ServiceConstants.PROFILE_URL + "?username=" + phoneNumber + "&size=" + size + "&date=" + date;
            // The caller's errorListener is only used for throttle refusals; network errors of
            // this request go to GeneralResponseErrorListener instead.
            StringRequest strReq = new StringRequest(Request.Method.GET, url, new ProfileImageStringRequest(context, successListener, ravnUser, imageSize), new GeneralResponseErrorListener(context));
            // 30 s timeout with zero retries, so a failed request is not repeated automatically.
            strReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
            AppController.getInstance().addToRequestQueue(strReq, "string_req");
        } else {
            errorListener.onErrorResponse(new VolleyError("Need to wait 60 seconds for next call"));
        }
    }

    private class ProfileImageStringRequest implements Response.Listener<String> {
        DBRavnUser ravnUser;
        Response.Listener<JSONObject> listener;
        Constants.ProfileImageSize imageSize;
        Context context;

        public ProfileImageStringRequest(Context context, Response.Listener<JSONObject> listener, DBRavnUser ravnUser, Constants.ProfileImageSize imageSize) {
            this.listener = listener;
            this.ravnUser = ravnUser;
            this.context = context;
            this.imageSize = imageSize;
        }

        @Override
        public void onResponse(String response) {
            try {
                final JSONObject jsonBody = new JSONObject(response);
                // A missing file_status or unparsable reply throws into the catch at the end, and
                // then the caller's listener is never called.
                String fileStatus = jsonBody.getString("file_status");
                if (fileStatus.equals("new") || fileStatus.equals("updated")) {

                    String fileName = Utils.getFriendProfileImageName(jsonBody);
                    // The sync date is cut out of the file name: for "abc_12345.jpg", splitting on
                    // "_" gives "12345.jpg" at index 1, and splitting that on "." gives "12345".
                    final String syncDate = getSynDateFromFileName(fileName);

                    String url = Utils.getFriendProfileUrl(jsonBody);
                    InputStreamVolleyRequest strReq = new InputStreamVolleyRequest(Request.Method.GET, url, new Response.Listener<byte[]>() {

                        @Override
                        public void onResponse(byte[] byImage) {
                            // A null byte array ends here without calling the listener.
                            if (byImage != null) {
                                try {
                                    // Only the current user or a SMALL image is Base64-encoded,
                                    // saved to the database and given the new sync date; a LARGE
                                    // image is kept as raw bytes on the object without a save call
                                    // here.
                                    if (ravnUser.isCurrentUser() || imageSize == Constants.ProfileImageSize.SMALL) {
                                        ravnUser.setProfileImageData(Base64Utils.encodeToByteArray(byImage));
                                        ravnUser.setImageSyncDateString(syncDate);
                                        ravnUser.save();
                                    }
                                    if (imageSize == Constants.ProfileImageSize.LARGE) {
                                        ravnUser.setLargeProfileImageData(byImage);
                                    }
                                } catch (Exception e) {
                                    Utils.reportException(e);
                                }
                                // Runs even if storing the image threw, because that catch only
                                // reports the exception.
                                listener.onResponse(jsonBody);
                            }
                        }
                    }, new GeneralResponseErrorListener(context));
                    strReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
                    AppController.getInstance().addToRequestQueue(strReq);
                } else {
                    listener.onResponse(jsonBody);
                }
            } catch (Exception e) {
            }
        }
    }

    private String getSynDateFromFileName(String fileName) {
        // A file name with no underscore throws ArrayIndexOutOfBoundsException, which the catch in
        // onResponse absorbs.
        return fileName.split("_")[1].split("\\.")[0];
    }
}
