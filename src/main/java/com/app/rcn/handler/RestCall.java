/*
 * Runs one blocking HTTP request with a JSON body on a background thread and delivers the response
 * text on the UI thread. doInBackground wraps every outcome, success, HTTP error or exception, in
 * a JSONObject holding response_string and an error flag, and onPostExecute uses that flag to call
 * onError or onHttpResponse, passing pageId back so one listener can tell several calls apart.
 */
package com.app.rcn.handler;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.app.rcn.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RestCall extends AsyncTask<Void, Void, JSONObject> {
    private AsyncTaskListener callListener;
    private String url;
    private JSONObject request;
    /**
     * Passed back unchanged to the listener so it can match the response to the call that made it.
     */
    private int pageId;
    private ProgressDialog dialog;
    private String method;

    public RestCall(String url, JSONObject request, ProgressDialog dialog, AsyncTaskListener callListener, int pageId, String method) {
        this.url = url;
        this.request = request;
        this.callListener = callListener;
        this.pageId = pageId;
        this.dialog = dialog;
        this.method = method;
    }

    @Override
    protected JSONObject doInBackground(Void... v) {
        try {

            URL url = new URL(this.url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // Ten seconds each for connecting and reading; a timeout ends up in the catch as an
            // error result.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // A null request throws here and becomes an error result through the catch.
            conn.getOutputStream().write(request.toString().getBytes());
            // Only exactly 200 counts as success; 201 or 204 read the error stream and are
            // reported as errors.
            if (conn.getResponseCode() == 200) {
                String jsonString = convertToString(conn.getInputStream());
                JSONObject jObj = new JSONObject();
                jObj.put("response_string", jsonString);
                jObj.put("error", false);
                return jObj;
            } else {
                // getErrorStream can be null, in which case the reader throws and the catch builds
                // the error result.
                String jsonString = convertToString(conn.getErrorStream());
                JSONObject jObj = new JSONObject();
                jObj.put("response_string", jsonString);
                jObj.put("error", true);
                return jObj;
            }

        } catch (Exception ex) {
            JSONObject jsonObject = new JSONObject();
            JSONObject object = new JSONObject();
            try {
                object.put("errorMsg", ex.getMessage());
                // Here response_string holds a nested object, so the listener later receives its
                // JSON text, such as {"errorMsg":"timeout"}, as a string.
                jsonObject.put("response_string", object);
                jsonObject.put("error", true);
            } catch (Exception e) {
                Utils.reportException(e);
            }
            return jsonObject;
        }
    }

    private String convertToString(InputStream is) throws Exception {
        InputStreamReader in = new InputStreamReader(is);
        BufferedReader bfr = new BufferedReader(in);
        StringBuffer os = new StringBuffer();
        String line;
        // readLine drops line breaks, so multi-line bodies arrive joined with no separators.
        while ((line = bfr.readLine()) != null) {
            os.append(line);
        }
        return os.toString();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // With no listener the result is dropped and the dialog is never dismissed.
        if (callListener != null) {
            super.onPostExecute(result);
            try {
                if (result.getBoolean("error")) {
                    callListener.onError(result.getString("response_string"), pageId);
                } else
                    callListener.onHttpResponse(result.getString("response_string"), pageId);
                // The dialog is dismissed only if the listener call returned without throwing.
                if (dialog != null)
                    dialog.dismiss();
            } catch (Exception e) {
                Utils.reportException(e);
            }
        }
        cancel(true);
    }
}
