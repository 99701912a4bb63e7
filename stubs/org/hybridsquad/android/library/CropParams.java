// Stand-in for PhotoCropper's CropParams: where a crop is written (uri, a cache file on external storage).
package org.hybridsquad.android.library;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class CropParams {

    public static final String CROP_CACHE_FILE_NAME = "crop_cache_file.jpg";

    public Uri uri;

    public CropParams() {
        uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), CROP_CACHE_FILE_NAME));
    }
}
