/*
 * Downloads one meme image on a background thread and saves it as a .jpg file. It then either
 * hands the saved path to a callback or returns the file's Uri as the activity's result. saveMeme
 * runs inside doInBackground and records the absolute path in a field that onPostExecute reads
 * later, so path is set only after saving succeeds. Any failure becomes a null Uri; without a
 * callback, that leads to a toast and then the activity finishing.
 */
package com.app.rcn.meme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.app.rcn.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

class DownloadMeme extends AsyncTask<Void, Void, Uri> {

    String memeURL;
    String name;
    String saveLocation;
    Activity activity;
    ProgressDialog dialog;

    MemeSelectedCallback callback;
    /**
     * Absolute path of the saved file, written by saveMeme and read by onPostExecute; it stays
     * null if saving threw.
     */
    String path;


    DownloadMeme(Activity activity, String url, String name, String saveLocation) {

        // Without a callback, the result goes back to the calling activity.
        this(activity, url, name, saveLocation, null);
    }


    DownloadMeme(Activity activity, String url, String name, String saveLocation,
                 MemeSelectedCallback callback) {

        this.activity = activity;
        this.memeURL = url;
        this.name = name;
        this.saveLocation = saveLocation;
        this.callback = callback;
    }

    @Override
    public void onPreExecute() {

        dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage("downloading");
    }

    @Override
    protected Uri doInBackground(Void... params) {
        Uri uri;
        try {
                // Any exception, including network or I/O failure, is caught and reported as a
                // null Uri.
                uri = saveMeme(activity, memeURL, name, saveLocation);
        } catch (Exception e) {
            e.printStackTrace();
            uri = null;
        }

        return uri;
    }

    @Override
    protected void onPostExecute(Uri uri) {
        try {

            if (callback != null) {


                // The callback takes priority and receives the path even when the download failed,
                // in which case the path is null.
                callback.onMemeSelected(path);

            } else if (uri != null) {
                // Hands the file Uri back to whoever started the activity for a result.
                activity.setResult(Activity.RESULT_OK, new Intent().setData(uri));
                activity.finish();
            } else {
                // Android versions below M have no runtime permissions, so the failure is shown as
                // a plain download error there; from M on, the message points at permissions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Toast.makeText(activity,
                            R.string.error_downloading_gif,
                            Toast.LENGTH_SHORT
                    ).show();
                    activity.finish();
                } else {
                    Toast.makeText(activity,
                            R.string.error_downloading_gif_permission,
                            Toast.LENGTH_SHORT
                    ).show();
                    activity.finish();
                }
            }

        } catch (IllegalStateException e) {
            // An IllegalStateException from these activity calls is only logged, so the task does
            // not crash.
            Log.e("Exception", String.valueOf(e));
        }

    }

    private Uri saveMeme(Context context, String url, String name, String location)
            throws Exception {

        // For example, name "cat" with a null location gives the file cat.jpg in the app's
        // internal files directory.
        name += ".jpg";

        if (location == null) {

            location = context.getFilesDir().getPath();
        }

        File targetDirector = new File(location);
        if (!targetDirector.exists()) {
            // mkdirs also creates any missing parent directories.
            targetDirector.mkdirs();
        }

        File memeFile = new File(location, name);

        // An already existing file is reused without downloading again
        if (memeFile.createNewFile()) {
            try {

            // The blocking get() is allowed because this runs in doInBackground. Glide fetches the
            // image at its original size into its own cache file, which is then copied.
            File tempMeme = Glide.with(context)
                    .downloadOnly()
                    .load(url)
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get();


            FileInputStream fis = new FileInputStream(tempMeme);
            FileOutputStream fos = new FileOutputStream(memeFile);

            FileChannel src = fis.getChannel();
            FileChannel dest = fos.getChannel();

            // Copies the whole cached file into the target file in one channel transfer.
            src.transferTo(0, src.size(), dest);

            fis.close();
            fos.close();
            } catch (Exception e) {
                // Deletes the empty file that createNewFile just made, so a later call downloads
                // again instead of reusing an empty file.
                memeFile.delete();
                throw e;
            }

            path = memeFile.getAbsolutePath();
            return Uri.fromFile(memeFile);
        } else {

            path = memeFile.getAbsolutePath();
            return Uri.fromFile(memeFile);
        }
    }

}
