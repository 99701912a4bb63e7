/*
 * Camera screen that hosts a CameraFragment for taking photos, shows a horizontal strip of stored
 * jpg files, and sends whichever image is chosen to PhotoEditorActivity. onResume adds the camera
 * fragment and starts two background queries; when the second finishes, setUpMediaData turns the
 * loaded DBFile list into grouped MediaData rows, and the strip's adapter calls back into selected
 * when a row is tapped. A captured photo, a custom-gallery pick and a strip pick each open the
 * editor with request code 1000. onActivityResult then hands the editor's extras back to this
 * activity's caller and finishes. The name, path and from extras read in onCreate are shared state
 * that every editor launch reuses.
 */
package com.app.rcn.views;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.dataModel.MediaData;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.handler.CameraGalleryHandler;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.DecryptFiles;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.views.adapter.MediasGalleryAdapter;
import com.app.rcn.views.gallery.activities.CustomGalleryActivity;
import com.github.florent37.camerafragment.CameraFragment;
import com.github.florent37.camerafragment.CameraFragmentApi;
import com.github.florent37.camerafragment.configuration.Configuration;
import com.github.florent37.camerafragment.listeners.CameraFragmentControlsAdapter;
import com.github.florent37.camerafragment.listeners.CameraFragmentResultAdapter;
import com.github.florent37.camerafragment.listeners.CameraFragmentStateAdapter;
import com.github.florent37.camerafragment.listeners.CameraFragmentVideoRecordTextAdapter;
import com.github.florent37.camerafragment.widgets.CameraSettingsView;
import com.github.florent37.camerafragment.widgets.CameraSwitchView;
import com.github.florent37.camerafragment.widgets.FlashSwitchView;
import com.github.florent37.camerafragment.widgets.MediaActionSwitchView;
import com.github.florent37.camerafragment.widgets.RecordButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CustomCameraActivity extends AppCompatActivity implements CameraGalleryHandler {

    /**
     * Tag under which addCamera registers the camera fragment and getCameraFragment looks it up
     * again; both must use the same value or every control handler finds no fragment.
     */
    public static final String FRAGMENT_TAG = "camera";

    /**
     * Values copied from the launching intent's extras in onCreate; each stays null when its key
     * is absent. The record handler needs path and name to be non-null before it captures, and
     * from is forwarded to the editor as "fromScreen".
     */
    String name = null;
    String path = null;
    String from = null;
    /**
     * Gallery button, looked up by id in onCreate rather than bound by ButterKnife.
     */
    ImageView photoGallery;
    @BindView(R.id.list_gallery_items)
    RecyclerView listGallery;
    /**
     * Stored jpg files loaded by MediaTask. setUpMediasData reads this list, so it must be
     * assigned before that method runs.
     */
    private ArrayList<DBFile> medias;
    /**
     * Messages with the "gboard" mime type, loaded by MediaTaskGBoard.
     */
    private ArrayList<DBMessage> mediasGBoard;

    @BindView(R.id.record_button)
    RecordButton recordButton;

    @BindView(R.id.settings_view)
    CameraSettingsView settingsView;

    @BindView(R.id.record_duration_text)
    TextView recordDurationText;

    @BindView(R.id.record_size_mb_text)
    TextView recordSizeText;

    @BindView(R.id.front_back_camera_switcher)
    CameraSwitchView cameraSwitchView;

    @BindView(R.id.photo_video_camera_switcher)
    MediaActionSwitchView mediaActionSwitchView;

    @BindView(R.id.flash_switch_view)
    FlashSwitchView flashSwitchView;

    @BindView(R.id.cameraLayout)
    View cameraLayout;

    /**
     * Request codes that onActivityResult uses to tell the results apart. Editor results use the
     * literal 1000 instead.
     */
    int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 101;
    int CUSTOM_GALLERY_IMAGE_ACTIVITY_REQUEST_CODE = 102;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_camera);

        // Each extra is read only when its key is present, so a missing key leaves the field null
        // rather than overwriting it.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("name")) {
                name = bundle.getString("name");
            }
            if (bundle.containsKey("path")) {
                path = bundle.getString("path");
            }
            if (bundle.containsKey("from")) {
                from = bundle.getString("from");
            }

        }

        // Binding runs after setContentView, so the @BindView fields and @OnClick handlers attach
        // to the inflated layout.
        ButterKnife.bind(this);

        photoGallery = (ImageView) findViewById(R.id.photo_gallery_switcher);
        photoGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before leaving for CustomGalleryActivity; its result comes back
                // through the CUSTOM_GALLERY_IMAGE_ACTIVITY_REQUEST_CODE branch.
                BaseActivity.setIsKeepAliveInBackground(true);
                Intent intent = new Intent(CustomCameraActivity.this, CustomGalleryActivity.class);
                intent.putExtra("title", getString(R.string.select_media));
                // Extras the gallery screen receives: a title from string resources and a starting
                // level of 0.
                intent.putExtra("level", 0);
                startActivityForResult(intent, CUSTOM_GALLERY_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        });
        // When opened from chat, the gallery button is hidden. The case-insensitive comparison
        // also copes with a null from, which simply shows the button.
        if ("chat".equalsIgnoreCase(from)) {
            photoGallery.setVisibility(View.GONE);
        } else {
            photoGallery.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the camera fragment is replaced and the strip is rebuilt each
        // time the screen returns to the foreground, for example after the editor closes.
        addCamera();
        // Both tasks are started here. Only MediaTaskGBoard's completion triggers setUpMediaData,
        // which also reads the medias list that MediaTask fills.
        new MediaTask().execute();
        new MediaTaskGBoard().execute();
    }

    /**
     * Background query for the strip's image files, sorted by id, with entries whose encrypted
     * copy has gone missing filtered out on the main thread.
     */
    private class MediaTask extends AsyncTask<Void, Void, List<DBFile>> {


        public MediaTask() {

        }

        @Override
        protected List<DBFile> doInBackground(Void... params) {

            String[] imagesMimeType = new String[]{"jpg"};
            // Selects records whose mime_type equals "jpg", with IS_STORY 0 and STATUS 1; the
            // query runs off the main thread in doInBackground.
            List<DBFile> imagesDB = DBFile.find(DBFile.class, "mime_type=? AND IS_STORY=0  AND STATUS = 1", imagesMimeType, null, null, null);
            Collections.sort(imagesDB, new Comparator<DBFile>() {
                @Override
                public int compare(DBFile o1, DBFile o2) {
                    // Ascending order by id, taken from the sign of the difference. For ids 4 and
                    // 7 the result is -3, so 4 comes first.
                    return (int) (o1.getId() - o2.getId());
                }
            });
            return imagesDB;
        }

        @Override
        protected void onPostExecute(List<DBFile> files) {
            super.onPostExecute(files);
            // The result is copied into a new ArrayList so the iterator can remove entries from
            // medias.
            medias = new ArrayList<>(files);

            // Drop files whose encrypted copy is recorded but no longer on disk
            Iterator<DBFile> iterator = medias.iterator();
            while (iterator.hasNext()) {
                DBFile file = iterator.next();
                DBFileEncrypt dbFileEncrypt = DBFileEncrypt.findFileById(String.valueOf(file.getId()));
                // Entries are kept when there is no encrypt record, when its path is empty, or
                // when the path field holds one of the status words "Downloading", "Paused" or
                // "Failed". An entry whose path is "/x/a.crypt" is removed only if that file does
                // not exist.
                if (dbFileEncrypt != null && !TextUtils.isEmpty(dbFileEncrypt.getEncryptedFilePath())
                        && !dbFileEncrypt.getEncryptedFilePath().equalsIgnoreCase("Downloading") && !dbFileEncrypt.getEncryptedFilePath().equalsIgnoreCase("Paused")
                        && !dbFileEncrypt.getEncryptedFilePath().equalsIgnoreCase("Failed") && !new File(dbFileEncrypt.getEncryptedFilePath()).exists()) {
                    iterator.remove();
                }
            }

        }
    }


    /**
     * Background query for messages stored with mime type "gboard". Its completion on the main
     * thread is what builds the gallery strip.
     */
    private class MediaTaskGBoard extends AsyncTask<Void, Void, List<DBMessage>> {


        public MediaTaskGBoard() {

        }

        @Override
        protected List<DBMessage> doInBackground(Void... params) {

            String[] imagesMimeType = new String[]{"gboard"};
            // Selects by mime type alone and sorts ascending by id using the same difference
            // comparator as MediaTask.
            List<DBMessage> imagesDB = DBMessage.find(DBMessage.class, "mime_type=?", imagesMimeType, null, null, null);
            Collections.sort(imagesDB, new Comparator<DBMessage>() {
                @Override
                public int compare(DBMessage o1, DBMessage o2) {
                    return (int) (o1.getId() - o2.getId());
                }
            });
            return imagesDB;
        }

        @Override
        protected void onPostExecute(List<DBMessage> msgs) {
            super.onPostExecute(msgs);
            mediasGBoard = new ArrayList<>(msgs);

            // The strip is built only here, after this task's results arrive.
            setUpMediaData();
        }
    }


    @OnClick(R.id.flash_switch_view)
    public void onFlashSwitcClicked() {
        // Every control handler looks the fragment up by tag and does nothing when addCamera has
        // not added one, for example when camera permission is missing.
        CameraFragmentApi cameraFragment = getCameraFragment();
        if (cameraFragment != null) {
            cameraFragment.toggleFlashMode();
        }
    }

    @OnClick(R.id.front_back_camera_switcher)
    public void onSwitchCameraClicked() {
        CameraFragmentApi cameraFragment = getCameraFragment();
        if (cameraFragment != null) {
            cameraFragment.switchCameraTypeFrontBack();
        }
    }

    @OnClick(R.id.record_button)
    public void onRecordButtonClicked() {
        // The button is disabled before capture starts. In this class it is enabled again only
        // through the unLockControls and allowRecord callbacks.
        recordButton.setEnabled(false);
        CameraFragmentApi cameraFragment = getCameraFragment();
        // Capture needs the path and name extras, because takePhotoOrCaptureVideo receives them as
        // its output location.
        if (cameraFragment != null && path != null && name != null) {
            cameraFragment.takePhotoOrCaptureVideo(new CameraFragmentResultAdapter() {
                @Override
                public void onVideoRecorded(String filePath) {
                }

                @Override
                public void onPhotoTaken(byte[] bytes, String filePath) {


                    Intent imagePreviewActivity = new Intent(CustomCameraActivity.this, PhotoEditorActivity.class);
                    imagePreviewActivity.putExtra("from", "camera");
                    imagePreviewActivity.putExtra("fromScreen", from);
                    imagePreviewActivity.putExtra("selectedImagePath", filePath);
                    imagePreviewActivity.putExtra("path", path);
                    imagePreviewActivity.putExtra("name", name);

                    startActivityForResult(imagePreviewActivity, 1000);

                }
            }, path, name);
        }
    }

    @OnClick(R.id.settings_view)
    public void onSettingsClicked() {
        CameraFragmentApi cameraFragment = getCameraFragment();
        if (cameraFragment != null) {
            cameraFragment.openSettingDialog();
        }
    }

    @OnClick(R.id.photo_video_camera_switcher)
    public void onMediaActionSwitchClicked() {
        CameraFragmentApi cameraFragment = getCameraFragment();
        if (cameraFragment != null) {
            cameraFragment.switchActionPhotoVideo();
        }
    }

    public void addCamera() {
        // The layout is made visible before the permission check, so it stays visible even when no
        // fragment is added.
        cameraLayout.setVisibility(View.VISIBLE);

        // Without the CAMERA permission this method returns with no fragment, so getCameraFragment
        // yields null and the control handlers become no-ops.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;

        }

        final CameraFragment cameraFragment = CameraFragment.newInstance(new Configuration.Builder()
                .setCamera(7).build());


        final FragmentManager supportFragmentManager = getSupportFragmentManager();

        // replace swaps out any fragment from an earlier resume under the same tag.
        // commitAllowingStateLoss lets the commit go through even when the activity's state has
        // already been saved.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.content, cameraFragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();

        if (cameraFragment != null) {
            // The state listener mirrors the fragment's current camera, flash mode, photo or video
            // mode and record state onto the switch widgets and record button.
            cameraFragment.setStateListener(new CameraFragmentStateAdapter() {

                @Override
                public void onCurrentCameraBack() {
                    cameraSwitchView.displayBackCamera();
                }

                @Override
                public void onCurrentCameraFront() {
                    cameraSwitchView.displayFrontCamera();
                }

                @Override
                public void onFlashAuto() {
                    flashSwitchView.displayFlashAuto();
                }

                @Override
                public void onFlashOn() {
                    flashSwitchView.displayFlashOn();
                }

                @Override
                public void onFlashOff() {
                    flashSwitchView.displayFlashOff();
                }

                @Override
                public void onCameraSetupForPhoto() {
                    // In photo mode the flash switch is shown. In video mode it is hidden, and the
                    // mode switcher offers the opposite action.
                    mediaActionSwitchView.displayActionWillSwitchVideo();

                    recordButton.displayPhotoState();
                    flashSwitchView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onCameraSetupForVideo() {
                    mediaActionSwitchView.displayActionWillSwitchPhoto();

                    recordButton.displayVideoRecordStateReady();
                    flashSwitchView.setVisibility(View.GONE);
                }

                @Override
                public void shouldRotateControls(int degrees) {
                    // Rotates the switches and the two record text views by the angle the fragment
                    // reports, so they follow the device orientation; the record button and
                    // settings view are left unrotated.
                    ViewCompat.setRotation(cameraSwitchView, degrees);
                    ViewCompat.setRotation(mediaActionSwitchView, degrees);
                    ViewCompat.setRotation(flashSwitchView, degrees);
                    ViewCompat.setRotation(recordDurationText, degrees);
                    ViewCompat.setRotation(recordSizeText, degrees);
                }

                @Override
                public void onRecordStateVideoReadyForRecord() {
                    recordButton.displayVideoRecordStateReady();
                }

                @Override
                public void onRecordStateVideoInProgress() {
                    recordButton.displayVideoRecordStateInProgress();
                }

                @Override
                public void onRecordStatePhoto() {
                    recordButton.displayPhotoState();
                }

                @Override
                public void onStopVideoRecord() {
                    // When video recording stops, the size text is hidden and the settings view
                    // comes back.
                    recordSizeText.setVisibility(View.GONE);
                    settingsView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onStartVideoRecord(File outputFile) {
                }
            });

            // The controls listener enables and disables the widgets while the fragment is busy.
            // unLockControls and allowRecord are what re-enable the record button after
            // onRecordButtonClicked disables it.
            cameraFragment.setControlsListener(new CameraFragmentControlsAdapter() {

                @Override
                public void lockControls() {
                    cameraSwitchView.setEnabled(false);
                    recordButton.setEnabled(false);
                    settingsView.setEnabled(false);
                    flashSwitchView.setEnabled(false);
                }

                @Override
                public void unLockControls() {
                    cameraSwitchView.setEnabled(true);
                    recordButton.setEnabled(true);
                    settingsView.setEnabled(true);
                    flashSwitchView.setEnabled(true);
                }

                @Override
                public void allowCameraSwitching(boolean allow) {
                    cameraSwitchView.setVisibility(allow ? View.VISIBLE : View.GONE);
                }

                @Override
                public void allowRecord(boolean allow) {
                    recordButton.setEnabled(allow);
                }

                @Override
                public void setMediaActionSwitchVisible(boolean visible) {
                    mediaActionSwitchView.setVisibility(View.INVISIBLE);
                }
            });

            // Shows the recording size and duration texts that the fragment formats, and toggles
            // their visibility.
            cameraFragment.setTextListener(new CameraFragmentVideoRecordTextAdapter() {
                @Override
                public void setRecordSizeText(long size, String text) {
                    recordSizeText.setText(text);
                }

                @Override
                public void setRecordSizeTextVisible(boolean visible) {
                    recordSizeText.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

                @Override
                public void setRecordDurationText(String text) {
                    recordDurationText.setText(text);
                }

                @Override
                public void setRecordDurationTextVisible(boolean visible) {
                    recordDurationText.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    private CameraFragmentApi getCameraFragment() {
        // findFragmentByTag returns null when no fragment carries FRAGMENT_TAG, and callers check
        // for that.
        return (CameraFragmentApi) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An editor result under code 1000 is passed back to this activity's caller. The four
        // extras are copied only when "imagePath" is present; otherwise RESULT_OK is returned with
        // an empty intent, and this screen finishes either way.
        if (resultCode == RESULT_OK && requestCode == 1000) {
            Intent intentResult = new Intent();
            if (data.getExtras() != null && data.getExtras().containsKey("imagePath")) {
                intentResult.putExtra("from", data.getExtras().getString("from"));
                intentResult.putExtra("IMAGE_FILE_NAME", data.getExtras().getString("IMAGE_FILE_NAME"));
                intentResult.putExtra("IMAGE_FILE_PATH", data.getExtras().getString("IMAGE_FILE_PATH"));
                intentResult.putExtra("imagePath", data.getExtras().getString("imagePath"));
            }

            setResult(RESULT_OK, intentResult);
            finish();
        } else if (resultCode == RESULT_OK && requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE) {

            // Turns the returned content Uri into a file path, then opens the editor with
            // "gallery" as its source and the app's full path from FileUtils as the output folder.
            String filePath = ImageUtils.getRealPathFromURI(this, data.getData());
            Intent imagePreviewActivity = new Intent(CustomCameraActivity.this, PhotoEditorActivity.class);
            imagePreviewActivity.putExtra("from", "gallery");
            imagePreviewActivity.putExtra("fromScreen", from);
            imagePreviewActivity.putExtra("selectedImagePath", filePath);
            imagePreviewActivity.putExtra("path", FileUtils.getFullPathOnly(getApplicationContext()));
            imagePreviewActivity.putExtra("name", name);
            startActivityForResult(imagePreviewActivity, 1000);

        } else if (resultCode == RESULT_OK && requestCode == CUSTOM_GALLERY_IMAGE_ACTIVITY_REQUEST_CODE) {
            // This local name shadows the field: a custom-gallery pick gets a freshly generated
            // file name with a "jpg" extension instead of the name extra.
            String name = FileUtils.getImageFileName("jpg");
            Bundle bundle = data.getExtras();
            // Only results that carry a "type" extra are handled, and only the "image" type opens
            // the editor. The "url" extra becomes a File whose path is parsed back into a Uri to
            // resolve the real path.
            if (bundle != null && bundle.containsKey("type")) {
                File pic = null;
                if (bundle.containsKey("url")) {
                    pic = new File(bundle.getString("url"));
                }
                if (bundle.getString("type").equals("image")) {

                    Intent imagePreviewActivity = new Intent(this, PhotoEditorActivity.class);
                    imagePreviewActivity.putExtra("from", "custom_gallery");
                    // The screen name is fixed to "story" here, whatever from holds.
                    imagePreviewActivity.putExtra("fromScreen", "story");
                    imagePreviewActivity.putExtra("selectedImagePath", ImageUtils.getRealPathFromURI(this, Uri.parse(pic.getPath())));
                    imagePreviewActivity.putExtra("path", FileUtils.getFullPathOnly(getApplicationContext()));
                    imagePreviewActivity.putExtra("name", name);
                    startActivityForResult(imagePreviewActivity, 1000);

                }
            }
        }
    }


    @Override
    public void selected(DBFile mediaData) {
        if (mediaData == null) {
            Intent imagePreviewActivity = new Intent(this, RavnDefaultBGActivity.class);
            imagePreviewActivity.putExtra("fromScreen", from);
            startActivityForResult(imagePreviewActivity, 1000);

        } else {
            String decryptedDirPath = mediaData.getFolder();
            // Folder under the app's external files dir where image bytes stored in the record are
            // written out.
            File TARGET_FILE_DIR = new File(getExternalFilesDir(null), decryptedDirPath);
            Intent imagePreviewActivity = new Intent(CustomCameraActivity.this, PhotoEditorActivity.class);
            imagePreviewActivity.putExtra("from", "custom_gallery");
            imagePreviewActivity.putExtra("fromScreen", from);

            // Names that start with "/data" are treated as absolute local paths. The file is used
            // directly when it exists; otherwise the recorded encrypted copy is decrypted.
            if (mediaData.getName() != null && !mediaData.getName().isEmpty() && mediaData.getName().startsWith("/data")) {

                File file = new File(mediaData.getName());
                if (file.exists()) {
                    imagePreviewActivity.putExtra("selectedImagePath", mediaData.getName());
                } else {
                    DBFileEncrypt dbFileEncrypt = DBFileEncrypt.findFileById(String.valueOf(mediaData.getId()));
                    if (dbFileEncrypt != null && !TextUtils.isEmpty(dbFileEncrypt.getEncryptedFilePath())) {

                        // The decrypted output is named after the encrypted file's name with
                        // ".crypt" removed, inside CacheHelper's decrypted dir. For example
                        // "/x/abc.jpg.crypt" yields "abc.jpg".
                        File decryptedfile = CacheHelper.
                                getDecryptedDir(
                                        new File(
                                                dbFileEncrypt.
                                                        getEncryptedFilePath().
                                                        replace(".crypt",
                                                                "")).getName());


                        // Decryption receives the encrypted path, a key identifier taken from
                        // string resources and the target path, and the returned path becomes the
                        // editor's input.
                        String decrpyt = DecryptFiles.
                                decrypt(dbFileEncrypt.
                                                getEncryptedFilePath(), getResources().
                                                getString(R.string.kms_cmk_id),
                                        decryptedfile.
                                                getAbsolutePath());

                        imagePreviewActivity.putExtra("selectedImagePath", decrpyt);

                    }

                }
            } else {
                // Records that are not path-based are written to TARGET_FILE_DIR, using their
                // unencrypted bytes first and the image data otherwise. Each is stored under the
                // record's name.
                if (mediaData.getUnencryptedData() != null) {
                    String stickerPath = Utils.
                            saveImage(
                                    getApplicationContext(),
                                    TARGET_FILE_DIR.getAbsolutePath(),
                                    mediaData.getName(),
                                    mediaData.getUnencryptedData());
                    imagePreviewActivity.putExtra("selectedImagePath",
                            stickerPath + "");
                } else {
                    if (!mediaData.isImageDataEmpty()) {
                        // When the name contains "s3.amazonaws", only its last path segment is
                        // used as the file name. For example "a/b/pic.jpg" is saved as "pic.jpg".
                        if (mediaData.getName().contains("s3.amazonaws")) {
                            File file = new File(mediaData.getName());
                            String stickerPath = Utils.
                                    saveImage(
                                            getApplicationContext(),
                                            TARGET_FILE_DIR.getAbsolutePath(),
                                            file.
                                                    getName(),
                                            mediaData.getImageData());
                            imagePreviewActivity.putExtra("selectedImagePath",
                                    stickerPath + "");

                        } else {
                            String stickerPath = Utils.
                                    saveImage(
                                            getApplicationContext(),
                                            TARGET_FILE_DIR.getAbsolutePath(),
                                            mediaData.getName(),
                                            mediaData.getImageData());
                            imagePreviewActivity.putExtra("selectedImagePath",
                                    stickerPath + "");

                        }
                    }
                }
            }


            // The editor's output folder is built by placing the cache dir's absolute path as a
            // child of the external files dir, so the two paths are nested.
            File file1 = new File(getExternalFilesDir(null), getCacheDir().getAbsolutePath());

            imagePreviewActivity.putExtra("path", file1.getAbsolutePath());
            // The name extra from the launching intent goes out unchanged for strip picks.
            imagePreviewActivity.putExtra("name", name);


            startActivityForResult(imagePreviewActivity, 1000);

        }
    }

    /**
     * Builds the strip on the main thread: grouped rows from setUpMediasData, a horizontal
     * LinearLayoutManager and an adapter that reports taps to this activity through selected.
     */
    private void setUpMediaData() {

        ArrayList<MediaData> mediaDatas = setUpMediasData();

        MediasGalleryAdapter contactsAdapter = new MediasGalleryAdapter(getApplicationContext(), this, mediaDatas);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        listGallery.setLayoutManager(linearLayoutManager);
        listGallery.setAdapter(contactsAdapter);
    }

    /**
     * Converts medias into MediaData rows labelled with Utils.getDateAgo and groups them by that
     * label. An empty medias list gives only the optional default entry.
     */
    private ArrayList<MediaData> setUpMediasData() {
        HashMap<String, ArrayList<MediaData>> mediasDataAndDateAgo = new HashMap<>();
        ArrayList<MediaData> mediaData = new ArrayList<>();

        if (medias.size() > 0) {
            String preDate = "";
            try {
                // A date that cannot be parsed as a long falls back to the current time, so that
                // item gets the label for now.
                preDate = Utils.getDateAgo(Long.parseLong(medias.get(0).getDateInMillis()));
            } catch (NumberFormatException en) {
                preDate = Utils.getDateAgo(System.currentTimeMillis());
            }

            for (DBFile mediaModel : medias) {
                String curDate = "";
                try {
                    curDate = Utils.getDateAgo(Long.parseLong(mediaModel.getDateInMillis()));
                } catch (NumberFormatException en) {
                    curDate = Utils.getDateAgo(System.currentTimeMillis());
                }
                // Both branches attach the current item's own label, because preDate equals
                // curDate whenever the first branch is taken; preDate only tracks the last label
                // seen.
                if (preDate.equals(curDate)) {
                    mediaData.add(setData(mediaModel, preDate));
                } else {
                    mediaData.add(setData(mediaModel, curDate));
                    preDate = curDate;
                }
            }
        }


        // Group content items by their "date ago" label
        for (MediaData md : mediaData) {
            // The first pass creates an empty list for each distinct label, so the second pass can
            // call get without finding null. A label seen twice is just reset to an empty list
            // before any adds happen.
            if (md.getItemType() == 2) {
                String fetchedDate;
                try {
                    fetchedDate = Utils.getDateAgo(Long.parseLong(md.getDateInMillis()));
                } catch (NumberFormatException en) {
                    fetchedDate = Utils.getDateAgo(System.currentTimeMillis());
                }
                mediasDataAndDateAgo.put(fetchedDate, new ArrayList<MediaData>());
            }
        }

        // The label is worked out again from dateInMillis rather than read from the row, using the
        // same fallback, so it matches the keys created above.
        for (MediaData md : mediaData) {
            if (md.getItemType() == 2) {
                String fetchedDate;
                try {
                    fetchedDate = Utils.getDateAgo(Long.parseLong(md.getDateInMillis()));
                } catch (NumberFormatException en) {
                    fetchedDate = Utils.getDateAgo(System.currentTimeMillis());
                }
                mediasDataAndDateAgo.get(fetchedDate).add(md);
            }
        }

        ArrayList<MediaData> groupedMovieData = new ArrayList<>();
        // When from is "story" in any case, a default-background row (item type 3) goes first; a
        // tap on it reaches selected, where a null item opens RavnDefaultBGActivity.
        if (from != null && from.toLowerCase().equals("story")) {
            groupedMovieData.add(setDefaultBGData());
        }


        // Groups come out in HashMap iteration order, which is not sorted by label, while items
        // inside a group keep medias' ascending-id order. For example, ids 3 and 5 labelled
        // "Today" and id 9 labelled "Yesterday" form the groups [3,5] and [9], in whatever order
        // the map yields them.
        Set<String> keys = mediasDataAndDateAgo.keySet();


        for (String key : keys) {
            groupedMovieData.addAll(mediasDataAndDateAgo.get(key));
        }
        return groupedMovieData;
    }

    /**
     * Copies a DBFile's fields into a content row with item type 2, the type the grouping passes
     * select, and stores the record id as fileId along with the given label.
     */
    private MediaData setData(DBFile mediaModel, String preDate) {
        MediaData mediaData = new MediaData();
        mediaData.setDateInMillis(mediaModel.getDateInMillis());
        mediaData.setFileSize(mediaModel.getFileSize());
        mediaData.setFolder(mediaModel.getFolder());
        mediaData.setImageData(mediaModel.getImageData());
        mediaData.setItemType(2);
        mediaData.setMimeType(mediaModel.getMimeType());
        mediaData.setName(mediaModel.getName());
        mediaData.setSent(mediaModel.isSent());
        mediaData.setStatus(mediaModel.getStatus());
        mediaData.setStorageType(mediaModel.getStorageType());
        mediaData.setToken(mediaModel.getToken());
        mediaData.setDateAgo(preDate);
        mediaData.setFileId(mediaModel.getId());
        return mediaData;
    }

    /**
     * Placeholder row with item type 3, empty strings and no image data. Because its type is not
     * 2, the grouping passes skip it.
     */
    private MediaData setDefaultBGData() {
        MediaData mediaData = new MediaData();
        mediaData.setDateInMillis("");
        mediaData.setFileSize("");
        mediaData.setFolder("");
        mediaData.setImageData(null);
        mediaData.setItemType(3);
        mediaData.setMimeType("");
        mediaData.setName("");
        mediaData.setSent(false);
        mediaData.setStatus(0);
        mediaData.setStorageType("");
        mediaData.setToken("");
        mediaData.setDateAgo("");
        return mediaData;
    }

    /**
     * Builds a type-2 row from a message: the date becomes a millisecond string, the message text
     * becomes the name, sent is true and the file fields stay null.
     */
    private MediaData setDataGBoard(DBMessage mediaModel, String preDate) {
        MediaData mediaData = new MediaData();
        mediaData.setDateInMillis(String.valueOf(mediaModel.getDate().getTime()));
        mediaData.setFileSize(null);
        mediaData.setFolder(null);
        mediaData.setImageData(null);
        mediaData.setItemType(2);
        mediaData.setMimeType(mediaModel.getMimeType());
        mediaData.setName(mediaModel.getMsg());
        mediaData.setSent(true);
        mediaData.setStatus(0);
        mediaData.setStorageType(null);
        mediaData.setToken(null);
        mediaData.setDateAgo(preDate);
        return mediaData;
    }
}
