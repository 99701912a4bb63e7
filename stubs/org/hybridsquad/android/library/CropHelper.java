// Stand-in for PhotoCropper's CropHelper: builds the system crop intents for a CropParams and deletes its cached crop file.
package org.hybridsquad.android.library;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class CropHelper {

    public static final String TAG = "CropHelper";
    public static final String ACTION_CROP = "com.android.camera.action.CROP";

    private static final String IMAGE_TYPE = "image/*";
    // A square JPEG, 300 x 300 px.
    private static final int ASPECT = 1;
    private static final int OUTPUT_SIZE = 300;

    /**
     * Crops an image that is already on the device: uri is both the source and the output.
     */
    public static Intent buildCropFromUriIntent(CropParams params) {
        Intent intent = new Intent(ACTION_CROP);
        intent.setDataAndType(params.uri, IMAGE_TYPE);
        return putCropExtras(intent, params);
    }

    /**
     * Lets the user pick an image from the gallery and crop it into uri.
     */
    public static Intent buildCropFromGalleryIntent(CropParams params) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType(IMAGE_TYPE);
        return putCropExtras(intent, params);
    }

    private static Intent putCropExtras(Intent intent, CropParams params) {
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", ASPECT);
        intent.putExtra("aspectY", ASPECT);
        intent.putExtra("outputX", OUTPUT_SIZE);
        intent.putExtra("outputY", OUTPUT_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
        return intent;
    }

    public static boolean clearCachedCropFile(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return false;
        }
        File file = new File(uri.getPath());
        if (file.exists()) {
            boolean deleted = file.delete();
            if (deleted) {
                Log.d(TAG, "Cached crop file cleared: " + file.getAbsolutePath());
            }
            return deleted;
        }
        return false;
    }
}
