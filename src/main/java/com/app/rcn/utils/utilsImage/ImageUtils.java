package com.app.rcn.utils.utilsImage;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.ProfileUrlService;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Utils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Profile pictures on image views, and reading, shrinking and saving picked images.
 */
public class ImageUtils {

    private static final String TAG = ImageUtils.class.getSimpleName();
    /**
     * Longest side of an image after compressAndSaveImage.
     */
    private static final int MAX_IMAGE_SIZE = 1280;
    private static final int JPEG_QUALITY = 80;

    /**
     * Shows the small profile picture of the user. See the four-argument form.
     */
    public static void setProfileImage(Context context, ImageView imageView, DBRavnUser ravnUser) {
        setProfileImage(context, imageView, ravnUser, Constants.ProfileImageSize.SMALL);
    }

    /**
     * Shows the picture stored for the user at once (the large one for LARGE when it has been
     * loaded, else the small one), then asks the server for a newer one and shows that when it
     * arrives. When nothing is stored, or the user has no row yet, the view keeps what the caller
     * put in it, usually a letter avatar.
     */
    public static void setProfileImage(Context context, final ImageView imageView, final DBRavnUser ravnUser,
                                       final Constants.ProfileImageSize imageSize) {
        if (ravnUser == null) {
            return;
        }
        showStoredImage(imageView, ravnUser, imageSize);
        ProfileUrlService.getInstance().profileImage(context, imageSize, ravnUser, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showStoredImage(imageView, ravnUser, imageSize);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Profile image of " + ravnUser.getPhoneNumber() + " not requested: " + error.getMessage());
            }
        });
    }

    private static void showStoredImage(ImageView imageView, DBRavnUser ravnUser, Constants.ProfileImageSize imageSize) {
        Bitmap bitmap = null;
        try {
            if (imageSize == Constants.ProfileImageSize.LARGE && !ravnUser.isEmptyLargeImageData()) {
                byte[] data = ravnUser.getLargeProfileImageData();
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } else if (!ravnUser.isEmptyProfileImageData()) {
                // the small picture is stored Base64 encoded
                byte[] data = Base64Utils.decodeByteArray(ravnUser.getProfileImageData());
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception e) {
            Utils.reportException(e);
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * The file path behind a content or file Uri, or the Uri's path when the media store has
     * none.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        if (contentUri == null) {
            return null;
        }
        if ("content".equals(contentUri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (columnIndex >= 0 && cursor.getString(columnIndex) != null) {
                        return cursor.getString(columnIndex);
                    }
                }
            } catch (Exception e) {
                Utils.reportException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return contentUri.getPath();
    }

    /**
     * Writes source to destination as a JPEG whose longest side is at most MAX_IMAGE_SIZE pixels.
     * A source that cannot be decoded is copied unchanged.
     */
    public static void compressAndSaveImage(Context context, File source, File destination) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);

            int sampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_IMAGE_SIZE) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
            if (bitmap == null) {
                org.apache.commons.io.FileUtils.copyFile(source, destination);
                return;
            }

            int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longest > MAX_IMAGE_SIZE) {
                float scale = (float) MAX_IMAGE_SIZE / longest;
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }

            File parent = destination.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            FileOutputStream out = new FileOutputStream(destination);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            } finally {
                out.close();
            }
            bitmap.recycle();
        } catch (IOException e) {
            Utils.reportException(e);
        }
    }
}
