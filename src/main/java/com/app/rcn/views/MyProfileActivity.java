/*
 * Lets the signed-in user view their own profile and replace its picture. changeProfileImage opens
 * a chooser that offers every camera app plus a gallery picker, and the camera is told to write
 * into the temporary file held in imageUri. onActivityResult then takes the result through two
 * steps: the picked or captured image is first sent to a square crop, and the cropped file is then
 * copied into the profile image path. That copy starts UploadProfilePicutreService and redraws the
 * avatar from DBRavnUser. imageUri is the only state shared between these steps, and it must be
 * set before the chooser returns.
 */
package com.app.rcn.views;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.UploadProfilePicutreService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.MarshMallowPermission;
import com.app.rcn.utils.MyCrop;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.views.customview.HeaderTextView;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class MyProfileActivity extends BaseActivity {

    /**
     * Request code for the media chooser; onActivityResult uses it to tell chooser results apart
     * from Crop.REQUEST_CROP results.
     */
    private static final int REQUEST_CODE_MEDIA = 11122;

    ImageView imgMyContactProfile;
    private TextView txtMyContactProfileName, txtMyContactProfileNumber;
    /**
     * Temporary capture target set in openImageIntent and read back in openCamera when the result
     * counts as a camera capture.
     */
    private Uri imageUri;

    @Override
    public void goToFakeScreen(View view) {
        // On this screen the inherited handler simply closes the activity.
        finish();
    }

    private void openCamera(Intent imageReturnedIntent) {
        // A missing result intent means the image came from the camera
        boolean mIsCamera = true;
        if (imageReturnedIntent != null) {
            String action = imageReturnedIntent.getAction();
            // An intent whose action is ACTION_IMAGE_CAPTURE also counts as camera, and so does one
            // with no action and no data. Any other result counts as a gallery pick.
            mIsCamera = action == null ? imageReturnedIntent.getData() == null : action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        // A camera result crops the file at imageUri, while a gallery result crops the Uri the
        // picker returned. For example, a null result intent resolves to imageUri.
        final Uri selectedImage = mIsCamera ? imageUri : (imageReturnedIntent == null ? null : imageReturnedIntent.getData());
        beginCrop(selectedImage);
    }

    private void beginCrop(Uri source) {
        // Every crop writes to the same file in the cache directory, so each new crop overwrites
        // the last one.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        // The crop is forced square. onActivityResult routes Crop.REQUEST_CROP results to
        // handleCrop.
        new MyCrop(source).output(outputUri).asSquare().start(MyProfileActivity.this);
    }

    private void handleCrop(int resultCode, Intent result) {
        // Result codes other than OK and RESULT_ERROR, such as a cancelled crop, show no message.
        if (resultCode == RESULT_OK) {
            Uri uri = Crop.getOutput(result);
            saveFile(uri);
            Utils.showToast(MyProfileActivity.this, "Profile Image Changed Successfully.");
        } else if (resultCode == com.soundcloud.android.crop.Crop.RESULT_ERROR) {
            Utils.showToast(MyProfileActivity.this, "Some problem occurred.");
        }
    }

    public void changeProfileImage(View view) {
        //Pick Image
        openImageIntent();
    }

    private void openImageIntent() {

        // Determine Uri of camera image to  save.
        imageUri = FileUtils.getTempImageFullUri(this);

        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // One explicit capture intent is built for each activity that answers
        // ACTION_IMAGE_CAPTURE. Each one carries a FileProvider content Uri, under the authority
        // "<package>.provider", that points at the same file as imageUri.
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".provider", new File(imageUri.getPath())));
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        // The gallery intent is the chooser's main target; the camera intents are added to it
        // below as initial choices.
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.profilePicture));

        // Output location for a captured image.
        chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Intent[cameraIntents.size()]));


        // The result comes back to onActivityResult under REQUEST_CODE_MEDIA.
        startActivityForResult(chooserIntent, REQUEST_CODE_MEDIA);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case REQUEST_CODE_MEDIA:
                // A cancelled chooser leaves the profile unchanged and starts no crop.
                if (resultCode == RESULT_OK) {
                    openCamera(imageReturnedIntent);
                }
                break;
            case com.soundcloud.android.crop.Crop.REQUEST_CROP:
                handleCrop(resultCode, imageReturnedIntent);
                break;
        }
    }

    private void saveFile(Uri sourceUri) {
        try {
            String destinationFilename = FileUtils.getProfileImageFullPath(this);
            // The destination path comes from FileUtils, and Utils.createNoMediaFile returns the
            // file that is actually written.
            File destinationFile = Utils.createNoMediaFile(new File(destinationFilename));
            File sourceFile = new File(sourceUri.getPath());

            FileChannel source = null;
            FileChannel destination = null;

            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destinationFile).getChannel();
            if (destination != null && source != null) {
                // Copies the whole source, starting at position 0 of the destination.
                destination.transferFrom(source, 0, source.size());
            }
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }

            // The upload service gets the destination path under the extra "filepath", not the
            // crop's cache file.
            Intent intentUpdateProfile = new Intent(this, UploadProfilePicutreService.class);
            intentUpdateProfile.putExtra("filepath", destinationFilename);
            startService(intentUpdateProfile);

            // The avatar is redrawn right after the copy. On an IOException the error is reported,
            // and neither the upload nor the redraw happens.
            setupProfileImage();

        } catch (IOException e) {
            Utils.reportException(e);
        }
    }

    private void showProfileDetails() {
        txtMyContactProfileName.setText(R.string.me_caps);
        // The number line shows the current user id, while the name line always shows the fixed
        // me_caps text.
        txtMyContactProfileNumber.setText(AppController.getInstance().getMyUserId());
        setupProfileImage();
    }

    private void setupProfileImage() {
        String destinationUserId = AppController.getInstance().getMyUserId();

        DBRavnUser user = DBRavnUser.ravnUserOfUserName(destinationUserId);
        if (user == null) {
            // If the database has no record for the current user, a temporary DBRavnUser is built
            // that uses the id for both arguments, so an image can still be set.
            user = new DBRavnUser(destinationUserId, destinationUserId);
        }
        ImageUtils.setProfileImage(this, imgMyContactProfile, user, Constants.ProfileImageSize.LARGE);
    }

    public void setTitle(String titleId) {
        HeaderTextView tvTitleHeader = (HeaderTextView) findViewById(R.id.tvTitleHeader);
        // Takes display text, not a resource id.
        tvTitleHeader.setText(titleId);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Runs before the layout is inflated.
        Utils.loadPrefereedLanguage(this);
        setContentView(R.layout.my_profile);
        imgMyContactProfile = (ImageView) findViewById(R.id.imgMyContactProfile);
        txtMyContactProfileName = (TextView) findViewById(R.id.txtMyContactProfileName);
        txtMyContactProfileNumber = (TextView) findViewById(R.id.txtMyContactProfileNumber);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        showProfileDetails();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // On API 23 and later, a prompt is requested through cameraAllowInMarshMallow(this, 0)
        // only when isCameraAllowed returns false for both 0 and 1. This check repeats on every
        // resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!MarshMallowPermission.isCameraAllowed(this, 0) &&
                    !MarshMallowPermission.isCameraAllowed(this, 1)) {
                MarshMallowPermission.cameraAllowInMarshMallow(this, 0);
            }
        }
    }
}
