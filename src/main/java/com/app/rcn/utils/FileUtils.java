package com.app.rcn.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * Names and places of the app's media files.
 * <ul>
 * <li>The media folder (getFullPathOnly, getFullPath): the app's external files folder with the
 * cache path below it. Friends' profile pictures are kept there too, named
 * "&lt;user&gt;_&lt;sync date&gt;.jpg" (see DownloadS3ImageService), so every name made here
 * holds an underscore.</li>
 * <li>The internal folder (getFullInternalPath): the app's private files folder, for downloads and
 * copies being prepared for sending.</li>
 * </ul>
 */
public class FileUtils {

    private static final String TEMP_IMAGE_NAME = "temp_image.jpg";
    private static final String PROFILE_IMAGE_NAME = "profile_image.jpg";
    private static final Random random = new Random();

    /**
     * A new name for an image, video or document of the given extension, e.g.
     * "IMG_1546300800000_4711.jpg".
     */
    public static String getImageFileName(String ext) {
        return "IMG_" + uniquePart() + "." + ext;
    }

    /**
     * A new name for any file of the given extension, e.g. "FILE_1546300800000_4711.gif".
     */
    public static String getFileName(String ext) {
        return "FILE_" + uniquePart() + "." + ext;
    }

    /**
     * A new name for a voice message, e.g. "AUD_1546300800000_4711.m4a".
     */
    public static String getAudioFileName() {
        return "AUD_" + uniquePart() + ".m4a";
    }

    private static String uniquePart() {
        return System.currentTimeMillis() + "_" + random.nextInt(10000);
    }

    /**
     * The media folder, created when missing.
     */
    public static String getFullPathOnly(Context context) {
        File dir = new File(context.getExternalFilesDir(null), context.getCacheDir().getAbsolutePath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The path of a file in the media folder. An absolute path (file records may hold one) is
     * returned unchanged.
     */
    public static String getFullPath(Context context, String fileName) {
        if (new File(fileName).isAbsolute()) {
            return fileName;
        }
        return new File(getFullPathOnly(context), fileName).getAbsolutePath();
    }

    /**
     * The path of a file in the internal folder.
     */
    public static String getFullInternalPath(Context context, String fileName) {
        File dir = context.getFilesDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName).getAbsolutePath();
    }

    /**
     * A file Uri for an image in the media folder, or null when the file is not there.
     */
    public static Uri getFullImageUri(Context context, String fileName) {
        if (fileName == null) {
            return null;
        }
        File file = new File(getFullPath(context, fileName));
        return file.exists() ? Uri.fromFile(file) : null;
    }

    /**
     * Where the camera writes a picture that is cropped next; the same file each time.
     */
    public static Uri getTempImageFullUri(Activity activity) {
        return Uri.fromFile(new File(getFullPathOnly(activity), TEMP_IMAGE_NAME));
    }

    /**
     * Where a cropped profile or group picture is saved before it is uploaded.
     */
    public static String getProfileImageFullPath(Activity activity) {
        return new File(getFullPathOnly(activity), PROFILE_IMAGE_NAME).getAbsolutePath();
    }

    public static Uri getProfileImageFullUri(Context context) {
        return Uri.fromFile(new File(getFullPathOnly(context), PROFILE_IMAGE_NAME));
    }

    public static Uri getUri(String path) {
        return Uri.fromFile(new File(path));
    }

    /**
     * Copies the file behind a file Uri to destinationPath. Returns false when it cannot be
     * copied.
     */
    public static boolean saveFile(Uri sourceUri, String destinationPath) {
        if (sourceUri == null || sourceUri.getPath() == null) {
            return false;
        }
        try {
            org.apache.commons.io.FileUtils.copyFile(new File(sourceUri.getPath()), new File(destinationPath));
            return true;
        } catch (IOException e) {
            Utils.reportException(e);
            return false;
        }
    }

    /**
     * The MIME type for the file's extension, e.g. "video/mp4", or null when unknown.
     */
    public static String getMimeType(File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
