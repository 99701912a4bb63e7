/*
 * Base activity that launches camera, gallery and document pickers and turns their results into
 * calls to two abstract receivers that subclasses implement. Each launcher stores the chosen file
 * name and path in protected fields before starting the picker. onActivityResult then dispatches
 * on the request code and reads either those fields or the extras the picker returned.
 * isFromStory, set by showGalleryIntent, decides whether image results are delivered directly or
 * go through PhotoEditorActivity first, whose answer returns under another request code.
 * saveFileToGallery separately compresses an image into internal storage and records it as a
 * DBFile row.
 */
package com.app.rcn.views;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.database.DBFile;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.MarshMallowPermission;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class ImageManagerBaseActivity extends BaseActivity {
    /**
     * These fields are shared between the launchers and onActivityResult: a launcher writes the
     * name and path before starting, and the result handler reads them back when the returned
     * intent carries none. For the custom camera, imageFilePath holds only the directory, and the
     * name is kept apart.
     */
    protected String imageFileName, imageFilePath, videoFileName,
            videoFilePath, fileName, filePath;
    /**
     * Holds the runtime subclass's simple name, not this class's.
     */
    public String TAG = getClass().getSimpleName();
    boolean isFromStory = false;
    /**
     * Set to true on a system video pick; nothing in this class sets it back to false.
     */
    boolean isVideo = false;

    /**
     * Queries the MediaStore DATA column for the uri and returns the first row's value, or null
     * when the resolver returns no cursor. It is used for videos picked through the system picker.
     */
    public static String getPath(Context context, Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } else
            return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks end here with nothing delivered, including a back press in
        // MemeViewActivity.
        if (resultCode != RESULT_OK)
            return;

        // PICK_IMAGE_ACTIVITY_REQUEST_CODE is the code used by showGalleryIntent. The bitmap decode
        // only checks that the file is readable; the bitmap is not kept and no receiver is called
        // here. A decode failure is shown as a toast with its message.
        if (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE) {
            Uri selectedImageUri = data.getData();
            imageFileName = FileUtils.getImageFileName("jpg");
            imageFilePath = ImageUtils.getRealPathFromURI(ImageManagerBaseActivity.this, selectedImageUri);
            String tempImagePath = imageFilePath;
            if (tempImagePath != null && fileExists(tempImagePath)) {
                try {
                    getBitmapFromUri(selectedImageUri);
                } catch (Exception e) {
                    Toast.makeText(ImageManagerBaseActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ImageManagerBaseActivity.this, "Sorry this media is not Added", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == PICK_VIDEO_ACTIVITY_REQUEST_CODE) {
            Uri selectedImageUri = data.getData();

            // A data uri means the system video picker answered. Without one, the result came from
            // the custom gallery and carries its choice in the extras.
            if (selectedImageUri != null) {
                isVideo = true;
                videoFileName = FileUtils.getImageFileName("mp4");
                videoFilePath = getPath(this, selectedImageUri);
                // When the MediaStore lookup yields no path, the pick is dropped with a toast and
                // never reaches the receiver.
                if (videoFilePath == null) {
                    Toast.makeText(ImageManagerBaseActivity.this, "Sorry this media is not Added", Toast.LENGTH_LONG).show();
                    return;
                }
                File file = new File(videoFilePath);
                FileUtils.getMimeType(file);

                try {
                    // isFromExtras is false here and true in the custom gallery branch below, so
                    // the receiver can tell the two sources apart. Exceptions from the receiver
                    // are caught and dropped.
                    receiveVideoFormGallery(videoFileName, videoFilePath, false);

                } catch (Exception e) {
                }
            } else {
                //when selecting media from the custom gallery
                try {

                    Bundle bundle = data.getExtras();
                    if (bundle != null && bundle.containsKey("type")) {
                        // A missing "url" leaves file null, so the getPath or getName calls below
                        // throw and the catch drops the result.
                        File file = null;
                        if (bundle.containsKey("url"))
                            file = new File(bundle.getString("url"));
                        // Images go through PhotoEditorActivity first. Its answer comes back under
                        // GALLERY_IMAGE_ACTIVITY_REQUEST_CODE.
                        if (bundle.getString("type").equals("image")) {
                            imageFileName = FileUtils.getImageFileName("jpg");
                            Intent intent = new Intent(ImageManagerBaseActivity.this, PhotoEditorActivity.class);
                            intent.putExtra("from", "gallery");
                            intent.putExtra("fromScreen", "chat");
                            intent.putExtra("selectedImagePath", ImageUtils.getRealPathFromURI(ImageManagerBaseActivity.this, Uri.parse(file.getPath())));
                            intent.putExtra("path", FileUtils.getFullPathOnly(getApplicationContext()));
                            intent.putExtra("name", imageFileName);
                            startActivityForResult(intent, GALLERY_IMAGE_ACTIVITY_REQUEST_CODE);
                        } else if (bundle.getString("type").equals("video")) {
                            receiveVideoFormGallery(file.getName(), file.getPath(), true);
                        } else if (bundle.getString("type").equals("gif")) {
                            // GIFs skip the editor; the receiver gets the file name and its parent
                            // directory as separate arguments.
                            receiveImageFromCameraOrGallery(file.getName(), file.getParent(), null);
                        }
                    }
                } catch (Exception e) {

                }

            }
        } else if (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE ||
                requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // With isFromStory false, name and path come from the extras only when "from" equals
            // "custom_gallery" in any letter case. Every other case, including a null intent from
            // a camera app, falls back to the fields the camera launcher set.
            if (!isFromStory) {
                if (data != null) {
                    if (data.getExtras() != null) {
                        if (data.getExtras().containsKey("from")) {
                            if (data.getExtras().getString("from").toLowerCase().equals("custom_gallery")) {
                                receiveImageFromCameraOrGallery(data.getExtras().getString("IMAGE_FILE_NAME"),
                                        data.getExtras().getString("IMAGE_FILE_PATH"), null);
                            } else {
                                receiveImageFromCameraOrGallery(imageFileName, imageFilePath, null);
                            }
                        }
                        else {
                            receiveImageFromCameraOrGallery(imageFileName, imageFilePath, null);
                        }
                    }
                    else {
                        receiveImageFromCameraOrGallery(imageFileName, imageFilePath, null);
                    }
                }
                else{
                    receiveImageFromCameraOrGallery(imageFileName, imageFilePath, null);
                }

            } else {
                // Story picks go to the editor. The editor gets the picked file's path, and also
                // that path and a new name separately; its result returns with code 1000.
                Uri selectedImageUri = data.getData();
                imageFileName = FileUtils.getImageFileName("jpg");
                imageFilePath = ImageUtils.getRealPathFromURI(ImageManagerBaseActivity.this, selectedImageUri);
                Intent intent = new Intent(ImageManagerBaseActivity.this, PhotoEditorActivity.class);
                intent.putExtra("selectedImagePath", imageFilePath);
                intent.putExtra("path", imageFilePath);
                intent.putExtra("name", imageFileName);
                startActivityForResult(intent, 1000);
            }
        } else if (requestCode == PICK_DOC_ACTIVITY_REQUEST_CODE) {
            // Only stores a fresh pdf file name and the resolved path in fileName and filePath. No
            // receiver is called, and the pdf extension is used whatever type was picked.
            Uri selectedImageUri = data.getData();
            ImageUtils.getRealPathFromURI(ImageManagerBaseActivity.this, selectedImageUri);
            Uri urii = data.getData();
            fileName = FileUtils.getImageFileName("pdf");
            filePath = ImageUtils.getRealPathFromURI(ImageManagerBaseActivity.this, urii);
        } else if (requestCode == PICK_GIF_ACTIVITY_REQUEST_CODE) {
            // Uses the same extras contract as the custom gallery: "type" must be "gif", and the
            // name and parent directory go to the receiver.
            try {
                Bundle bundle = data.getExtras();
                if (bundle != null && bundle.containsKey("type")) {
                    File file = null;
                    if (bundle.containsKey("url"))
                        file = new File(bundle.getString("url"));
                    if (bundle.getString("type").equals("gif")) {
                        receiveImageFromCameraOrGallery(file.getName(), file.getParent(), null);
                    }
                }
            } catch (Exception e) {

            }
        } else if (requestCode == PICK_MEME_ACTIVITY_REQUEST_CODE) {
            // Expects MemeViewActivity's result: "type" must be "meme" and "url" names the copied
            // file.
            try {
                Bundle bundle = data.getExtras();
                if (bundle != null && bundle.containsKey("type")) {
                    File file = null;
                    if (bundle.containsKey("url"))
                        file = new File(bundle.getString("url"));
                    if (bundle.getString("type").equals("meme")) {
                        receiveImageFromCameraOrGallery(file.getName(), file.getParent(), null);
                    }
                }
            } catch (Exception e) {

            }
        } else if (requestCode == GALLERY_IMAGE_ACTIVITY_REQUEST_CODE) {
            Intent intent = new Intent();
            // PhotoEditorActivity's answer is delivered only when it carries "imagePath", which
            // becomes the path; the name comes from "IMAGE_FILE_NAME".
            if(data.getExtras()!=null && data.getExtras().containsKey("imagePath")){
                receiveImageFromCameraOrGallery(data.getExtras().getString("IMAGE_FILE_NAME"),
                        data.getExtras().getString("imagePath"), null);
            }

        }

    }

    private void saveBitmapToFile(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        File file = new File(imageFilePath);
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bos.toByteArray());
            fos.close();
        } catch (IOException e) {
            Utils.reportException(e);
        }
    }

    private void saveVideoBitmapToFile(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Overwrites videoFileName and videoFilePath with a new mp4 name under the app's full path
        // before the file is created there.
        videoFileName = FileUtils.getImageFileName("mp4");
        videoFilePath = FileUtils.getFullPath(this, videoFileName);
        File file = new File(videoFilePath);
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bos.toByteArray());
            fos.close();
        } catch (IOException e) {
            Utils.reportException(e);
        }
    }

    /**
     * Receives a picked or captured image. In every call here the bitmap is null. The path is
     * sometimes a full file path (plain camera, editor result) and sometimes a directory to
     * combine with the name (GIF, meme, the custom camera's stored fields), so implementations
     * must handle both.
     */
    protected abstract void receiveImageFromCameraOrGallery(String imageFileName, String imageFilePath, Bitmap image);

    /**
     * isFromExtras is true when the video came from the custom gallery's extras and false when it
     * came from the system picker.
     */
    protected abstract void receiveVideoFormGallery(String videoFileName, String videoFilePath, boolean isFromExtras);

    /**
     * Creates the target file name and full path first, then gives the camera app a FileProvider
     * uri for that file under the package name plus ".provider" authority. The CAPTURE result
     * later falls back to these fields.
     */
    public void showCameraIntent() {
        setIsKeepAliveInBackground(true);
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        imageFileName = FileUtils.getImageFileName("jpg");
        imageFilePath = FileUtils.getFullPath(this, imageFileName);
        File photo = new File(imageFilePath);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photo));
        startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * For "story" or "chat", in any letter case, opens CustomCameraActivity with the directory and
     * name passed separately; any other value uses the system camera. Both return under
     * CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    public void showCameraIntent(String from) {
        if (from.toLowerCase().equals("story")){
            setIsKeepAliveInBackground(true);
            imageFileName = FileUtils.getImageFileName("jpg");
            imageFilePath = FileUtils.getFullPathOnly(this);
            Intent intent = new Intent(this,
                    CustomCameraActivity.class);
            intent.putExtra("path", imageFilePath);
            intent.putExtra("name", imageFileName);
            intent.putExtra("from", from);
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
        else if (from.toLowerCase().equals("chat")){
            setIsKeepAliveInBackground(true);
            imageFileName = FileUtils.getImageFileName("jpg");
            imageFilePath = FileUtils.getFullPathOnly(this);
            Intent intent = new Intent(this,
                    CustomCameraActivity.class);
            intent.putExtra("path", imageFilePath);
            intent.putExtra("name", imageFileName);
            intent.putExtra("from", from);
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
        else{
            showCameraIntent();
        }
    }

    public void showGalleryIntent(boolean isFromStory) {

        final String[] imageMimeTypes = {
                "image/*",
        };
        // This is kept until the next gallery call. It decides how the PICK_IMAGE and CAPTURE_IMAGE
        // results are routed.
        this.isFromStory = isFromStory;
        blockBackForMedia = true;
        setIsKeepAliveInBackground(true);
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        StringBuilder mimeTypesString = new StringBuilder();
        for (String mimeType : imageMimeTypes) {
            mimeTypesString.append(mimeType).append("|");
        }

        intent.setType(mimeTypesString.substring(0, mimeTypesString.length() - 1));
        startActivityForResult(intent, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    public void showDocIntent() {
        setIsKeepAliveInBackground(true);
        // Accepts any MIME type; the result is handled in the PICK_DOC branch.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, PICK_DOC_ACTIVITY_REQUEST_CODE);

    }

    public void captureImage(View view) {
        boolean isMarshMallow = Constants.CURRENT_API_VERSION >= Build.VERSION_CODES.M;

        // On M or newer without camera permission, this only requests the permission and opens
        // nothing. The camera then starts only on a later call, once permission is granted.
        if (isMarshMallow && !MarshMallowPermission.isCameraAllowed(this, 0)) {
            MarshMallowPermission.cameraAllowInMarshMallow(this, 0);
        } else {
            showCameraIntent();
        }

    }

    public void saveFileToGallery(String fileName, String filePath, String folder) {
        try {
            File file;
            // A path containing .jpg, .jpeg or .png anywhere is taken as the file itself. Any
            // other path is treated as a directory joined with fileName, so "dir" and "a.gif" give
            // "dir/a.gif".
            if (filePath.contains(".jpg") || filePath.contains(".jpeg") || filePath.contains(".png"))
                file = new File(filePath);
            else
                file = new File(filePath + "/" + fileName);
            // The copy is named from the user id and the current time in milliseconds, so saving
            // the same source twice yields two rows.
            File resultFile = new File(FileUtils.getFullInternalPath(this, AppController.getInstance().getMyUserId() + "_" + System.currentTimeMillis() + ".jpg"));
            ImageUtils.compressAndSaveImage(getApplicationContext(), file, resultFile);

            DBFile dbFile = new DBFile();
            dbFile.setName(resultFile.getAbsolutePath());
            dbFile.setMimeType("jpg");
            // The size is stored as display text, for example "2 KB" for 2048 bytes.
            final String fileSize = org.apache.commons.io.FileUtils.byteCountToDisplaySize(resultFile.length());
            dbFile.setFolder(folder);
            dbFile.setFileSize(fileSize);
            // The row holds the compressed file's bytes Base64-encoded as well as its path.
            dbFile.setImageData(Base64Utils.encodeToByteArray(org.apache.commons.io.FileUtils.readFileToByteArray(resultFile)));
            dbFile.save();
            Utils.showToast(this, getString(R.string.image_saved));
        } catch (Exception e) {
            // Any failure, including a missing source file, is reported rather than thrown, and no
            // success toast is shown.
            Utils.reportException(e);
        }
    }

    /**
     * Opens the uri read-only and decodes it. BitmapFactory returns null for data it cannot
     * decode, while a uri that cannot be opened throws, and the caller shows that as a toast.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }


    private boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }

}
