/*
 * Runs the settings screen: a two-tab pager of account and stealth fragments, the signed-in user's
 * profile picture, and the flow that replaces that picture. At start the picture comes from a
 * locally decrypted file when one exists. Otherwise a letter placeholder is shown and a
 * DownloadS3UserImageService start is requested, with DBEncryptedProfileImage status strings such
 * as "Downloading" and "Paused" guiding the choice. A new picture moves from the camera or a
 * gallery chooser through onActivityResult, openCamera, beginCrop, the crop result, handleCrop and
 * saveFile. saveFile rotates it by its EXIF tag, stores it on the user record, shows it and starts
 * UploadUserPictureService. The imageUri field must be set before the camera or chooser is
 * launched, because openCamera falls back to it when the result intent carries no image.
 */
package com.app.rcn.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.DownloadS3UserImageService;
import com.app.rcn.handler.UploadProfilePicutreService;
import com.app.rcn.handler.UploadUserPictureService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.DecryptFiles;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.MarshMallowPermission;
import com.app.rcn.utils.MyCrop;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.views.fragments.AccountSettingsFragment;
import com.app.rcn.views.fragments.StealthSettingFragment;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.hybridsquad.android.library.CropHandler;
import org.hybridsquad.android.library.CropHelper;
import org.hybridsquad.android.library.CropParams;

import tgio.rncryptor.RNCryptorNative;

public class AccountSettingsActivity extends BaseActivity {



    /**
     * Created lazily in addFragmentsToViewPager, so a fragment already held by this activity is
     * reused rather than built again.
     */
    private AccountSettingsFragment accountSettingsFragment;
    private StealthSettingFragment stealthSettingFragment;
    /**
     * Custom tab label views inflated in setupTabIcons; the tab listener recolours them on every
     * selection.
     */
    private TextView tabAccount, tabStealth;


    @BindView(R.id.tabLayout)
    TabLayout tabLayout;
    @BindView(R.id.viewpager)
    ViewPager viewPager;

    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.profile_pic)
    CircleImageView profilePicture;
    /**
     * Holds the most recent decrypted profile image file built by either setupProfileImage
     * variant; it is null until one of them reaches a stored encrypted file.
     */
    private File file;


    /**
     * The back button and the system back key both finish with result code 2 and an empty intent,
     * so the caller sees the same outcome either way.
     */
    @OnClick(R.id.backBtn)
    public void back() {
        setResult(2, new Intent());
        finish();
    }

    /**
     * handles back press of Android phone.
     */
    @Override
    public void onBackPressed() {
        setResult(2, new Intent());
        finish();
    }

    /**
     * Public and static, so code holding no reference to this activity can reach the user-name
     * view; it is reassigned each time initView runs.
     */
    public static TextView tvUserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_settings_layout);
        ButterKnife.bind(this);
        initView();
    }


    /**
     * setupWithViewPager must run after the pager has its adapter and before setupTabIcons,
     * because setupTabIcons reads tabs 0 and 1 through getTabAt.
     */
    private void initView(){
        tvUserName = findViewById(R.id.tvUserName);
        hiddenKeyboard(tvUserName);
        addFragmentsToViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getBaseContext(), R.color.violet));
        setupTabIcons();
        tvTitle.setText(getString(R.string.action_settings));
        Utils.loadPrefereedLanguage(this);
        // The jid comes from default shared preferences under "ravn_jid"; when it is absent,
        // setupProfileImage does nothing and the view keeps its layout image.
        String jid = PreferenceManager.getDefaultSharedPreferences(this).getString("ravn_jid", null);
        setupProfileImage(profilePicture,jid);

    }

    /**
     * Picks the profile picture source in two main branches, based on whether the user record
     * reports empty profile image data. With data, a stored encrypted file is decrypted and shown,
     * or its download is requested. Without data, the record's thumb path is read as either a
     * status word or a file path. Every lookup key is the jid with a fixed host suffix appended.
     */
    private  void setupProfileImage(ImageView profileImage, String jid)
    {
        if(jid!=null) {
            DBRavnUser profileRavnUser = DBRavnUser.ravnUserOfUserName(jid);
            // A user missing from the database is created and saved here, so the lookups below
            // always have a record.
            if(profileRavnUser==null) {
                profileRavnUser = new DBRavnUser(jid, jid);
                profileRavnUser.save();
            }
            profileRavnUser.setIsCurrentUser(true);
            Bitmap profile_back=null;
            String username = profileRavnUser.getPhoneNumber();
            // The placeholder is built only for phone numbers longer than one character; for "abc"
            // it is a circle showing "A". For shorter values profile_back stays null, and later
            // branches test for that before using it.
            if(username.length()>1) {
                username = username.substring(0, 1);
                username = username.toUpperCase();
                  profile_back = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50, username);
            }


            if (!profileRavnUser.isEmptyProfileImageData()) {
                DBEncryptedProfileImage dbEncryptedProfileImage = DBEncryptedProfileImage.findFileByJID(jid+"@203.0.113.10");

                if (dbEncryptedProfileImage != null) {

                    // A stored encrypted path is used only when it is non-null and non-empty; an
                    // empty path falls to the bordered placeholder in the else branch.
                    if(dbEncryptedProfileImage.getEncryptedFilePath()!=null && !TextUtils.isEmpty(dbEncryptedProfileImage.getEncryptedFilePath()))
                    {
                        File sourceFile = new File(dbEncryptedProfileImage.getEncryptedFilePath());
                        if (sourceFile.exists()) {
                            // Decrypts into the cache directory on every call; the image is then
                            // loaded with NO_CACHE so Picasso does not show an older decrypted
                            // picture from memory.
                            file = new File(getDecryptPath(dbEncryptedProfileImage.getEncryptedFilePath()));

                            if (!file.getPath().isEmpty() && file.exists()) {
                                // Loads into the profilePicture field, not the profileImage
                                // parameter; initView passes that same view.
                                Picasso.get().load(file).memoryPolicy(MemoryPolicy.NO_CACHE).fit().into(profilePicture);
                            }

                        } else {
                            Intent mServiceIntent = new Intent(this, DownloadS3UserImageService.class);
                            // The download name is the text before the first match of ".crypt";
                            // for "abc.jpg.crypt" it is "abc.jpg".
                            mServiceIntent.putExtra("filename", sourceFile.getName().split(".crypt")[0]);
                            mServiceIntent.putExtra("jid",jid+"@203.0.113.10");
                            mServiceIntent.putExtra("userid",jid);
                            mServiceIntent.putExtra("number",jid);
                            mServiceIntent.putExtra("isGroup",false);
                            mServiceIntent.putExtra("isStory",false);
                            mServiceIntent.putExtra("isProfileImage",true);
                            mServiceIntent.putExtra("encryptFileExists",false);
                            startService(mServiceIntent);
                        }

                    } else {
                        profilePicture.setImageBitmap(Utils.addBorderToCircularBitmap(profile_back, 2, Color.parseColor("#6A23A8")));
                    }

                } else {
                    ImageUtils.setProfileImage(AccountSettingsActivity.this, profileImage, profileRavnUser);
                }
            } else {
                DBEncryptedProfileImage dbEncryptedProfileImage = DBEncryptedProfileImage.findFileByJID(jid+"@203.0.113.10");
                if (dbEncryptedProfileImage != null) {


                    if(!TextUtils.isEmpty(dbEncryptedProfileImage.getThumbPath()))
                    {
                        // In this branch the thumb path holds a status word rather than a file
                        // path: "Failed" and "Downloading" only show the letter placeholder, and
                        // no new download is started.
                        if (dbEncryptedProfileImage.getThumbPath().equalsIgnoreCase("Failed")){
                            if (!profileRavnUser.isEmptyProfileImageData()) {
                                ImageUtils.setProfileImage(AccountSettingsActivity.this, profileImage, profileRavnUser);
                            } else {
                                if (profile_back!=null)
                                    profileImage.setImageBitmap(profile_back);
                            }
                        } else if (dbEncryptedProfileImage.getThumbPath().equalsIgnoreCase("Downloading")) {
                            if (profile_back!=null)
                                profileImage.setImageBitmap(profile_back);
                        } else if (new File(dbEncryptedProfileImage.getThumbPath()).exists()) {

                            // The thumb is stored encrypted with an ".enc" suffix. Decryption
                            // writes a sibling file with the name cut before the first ".enc"
                            // match, so "/d/abc.jpg.enc" becomes "/d/abc.jpg".
                            File encryptedFile = new File(dbEncryptedProfileImage.getThumbPath());

                            File decryptedFile = new File(dbEncryptedProfileImage.getThumbPath().split(".enc")[0]);


                            try {
                                // A decryption IOException is only reported. Picasso still loads
                                // the target path, and the placeholder stays visible if that file
                                // cannot be read.
                                RNCryptorNative.decryptFile(encryptedFile, decryptedFile, getString(R.string.key));
                            } catch (IOException e) {
                                Utils.reportException(e);
                            }

                            BitmapDrawable bitmapDrawable = new BitmapDrawable(profile_back);
                            Picasso.get().load(decryptedFile).placeholder(bitmapDrawable).memoryPolicy(MemoryPolicy.NO_CACHE).into(profileImage);
                        } else if (TextUtils.isEmpty(dbEncryptedProfileImage.getEncryptedFilePath()) || dbEncryptedProfileImage.getThumbPath().equalsIgnoreCase("Paused")) {
                            // Both stored paths are set to "Downloading" before the service is
                            // started, so a later call takes the "Downloading" branch and does not
                            // start a second download.
                            String downloadStatus = "Downloading";
                            DBEncryptedProfileImage.updateImagePaths(jid+"@203.0.113.10", downloadStatus, downloadStatus);

                            Intent mServiceIntent = new Intent(this, DownloadS3UserImageService.class);
                            mServiceIntent.putExtra("filename", new File(dbEncryptedProfileImage.getThumbPath().split(".enc")[0]).getName());
                            mServiceIntent.putExtra("jid",jid+"@203.0.113.10");
                            mServiceIntent.putExtra("userid",jid);
                            mServiceIntent.putExtra("number",jid);
                            mServiceIntent.putExtra("isGroup",false);
                            mServiceIntent.putExtra("isStory",false);
                            mServiceIntent.putExtra("isProfileImage",true);
                            mServiceIntent.putExtra("encryptFileExists",false);
                            startService(mServiceIntent);

                        }
                    } else {
                        // The thumb path is empty here, so the request uses jid + ".jpg" as the
                        // file name, the same name saveFile gives uploads.
                        if (TextUtils.isEmpty(dbEncryptedProfileImage.getEncryptedFilePath()) || "Paused".equalsIgnoreCase(dbEncryptedProfileImage.getThumbPath()))
                        {
                            String downloadStatus = "Downloading";
                            DBEncryptedProfileImage.updateImagePaths(jid+"@203.0.113.10", downloadStatus, downloadStatus);

                            Intent mServiceIntent = new Intent(this, DownloadS3UserImageService.class);
                            mServiceIntent.putExtra("filename", jid + ".jpg");
                            mServiceIntent.putExtra("jid",jid+"@203.0.113.10");
                            mServiceIntent.putExtra("userid",jid);
                            mServiceIntent.putExtra("number",jid);
                            mServiceIntent.putExtra("isGroup",false);
                            mServiceIntent.putExtra("isStory",false);
                            mServiceIntent.putExtra("isProfileImage",true);
                            mServiceIntent.putExtra("encryptFileExists",false);
                            startService(mServiceIntent);
                        }
                    }

                } else {
                    /*Fetching from S3 bucket*/
                    DBEncryptedProfileImage newFile = new DBEncryptedProfileImage();
                    newFile.setUserID(jid);
                    newFile.setjID(jid+"@203.0.113.10");
                    newFile.setNumber(jid);
                    newFile.setCreatedDate(String.valueOf(System.currentTimeMillis()));
                    newFile.setGroup(false);
                    newFile.setEncryptedFilePath("Downloading");
                    newFile.setThumbPath("Downloading");
                    newFile.save();


                    String downloadStatus = "Downloading";
                    DBEncryptedProfileImage.updateImagePaths(jid+"@203.0.113.10", downloadStatus, downloadStatus);

                    Intent mServiceIntent = new Intent(this, DownloadS3UserImageService.class);
                    mServiceIntent.putExtra("filename", jid + ".jpg");
                    mServiceIntent.putExtra("jid",jid+"@203.0.113.10");
                    mServiceIntent.putExtra("userid",jid);
                    mServiceIntent.putExtra("number",jid);
                    mServiceIntent.putExtra("isGroup",false);
                    mServiceIntent.putExtra("isStory",false);
                    mServiceIntent.putExtra("isProfileImage",true);
                    mServiceIntent.putExtra("encryptFileExists",false);
                    startService(mServiceIntent);
                }

            }

        }

    }

    /**
     * A variant keyed by AppController's user id instead of shared preferences. It does not branch
     * on profile image data and does not start downloads for a missing record; that case shows a
     * bundled placeholder drawable.
     */
    private void setupProfileImage() {

        String jid = AppController.getInstance().getMyUserId();
        if(jid!=null) {
            DBRavnUser profileRavnUser = DBRavnUser.ravnUserOfUserName(jid);
            if(profileRavnUser==null) {
                profileRavnUser = new DBRavnUser(jid, jid);
                profileRavnUser.save();
            }
            profileRavnUser.setIsCurrentUser(true);
            String username = profileRavnUser.getPhoneNumber();
            // Unlike the other variant, this takes the first character without a length check, so
            // an empty phone number throws StringIndexOutOfBoundsException.
            username = username.substring(0, 1);
            username = username.toUpperCase();
            Bitmap profile_back = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50, username);


            DBEncryptedProfileImage dbEncryptedProfileImage = DBEncryptedProfileImage.findFileByJID(jid+"@203.0.113.10");

            if (dbEncryptedProfileImage != null) {


                if(dbEncryptedProfileImage.getEncryptedFilePath()!=null && !TextUtils.isEmpty(dbEncryptedProfileImage.getEncryptedFilePath()))
                {
                    File sourceFile = new File(dbEncryptedProfileImage.getEncryptedFilePath());
                    if (sourceFile.exists()) {
                        file = new File(getDecryptPath(dbEncryptedProfileImage.getEncryptedFilePath()));

                        if (!file.getPath().isEmpty() && file.exists()) {
                            Picasso.get().load(file).memoryPolicy(MemoryPolicy.NO_CACHE).fit().into(profilePicture);
                        }


                    } else {
                        Intent mServiceIntent = new Intent(this, DownloadS3UserImageService.class);
                        mServiceIntent.putExtra("filename", sourceFile.getName().split(".crypt")[0]);
                        mServiceIntent.putExtra("jid",jid+"@203.0.113.10");
                        mServiceIntent.putExtra("userid",jid);
                        mServiceIntent.putExtra("number",jid);
                        mServiceIntent.putExtra("isGroup",false);
                        mServiceIntent.putExtra("isStory",false);
                        mServiceIntent.putExtra("isProfileImage",true);
                        mServiceIntent.putExtra("encryptFileExists",false);
                        startService(mServiceIntent);
                    }

                } else {
                    profilePicture.setImageBitmap(Utils.addBorderToCircularBitmap(profile_back, 2, Color.parseColor("#6A23A8")));
                }

            }  else {
                profilePicture.setImageResource(R.drawable.korrax_place_holder);
            }

        }

    }

    private String getDecryptPath(String encryptFileName) {
        // The decrypt directory is named after the file with the literal ".crypt" removed;
        // "/x/abc.jpg.crypt" gives a directory derived from "abc.jpg".
        File decryptDir = CacheHelper.getDecryptedDir(new File(encryptFileName.replace(".crypt","")).getName());

        String decryptDirPath = decryptDir.getAbsolutePath();


        // Returns whatever path DecryptFiles.decrypt reports. Callers build a File from it and
        // check that the path is not empty and that the file exists before loading it.
        return DecryptFiles.decrypt(encryptFileName, getResources().getString(R.string.kms_cmk_id),decryptDirPath);
    }




    /**
     * Add Fragments to ViewPager.
     *
     * @param viewPager
     */
    private void addFragmentsToViewPager(ViewPager viewPager) {
        // The order of addFrag calls fixes the tab positions: account is 0 and stealth is 1, which
        // setupTabIcons and the tab listener depend on.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        if (null == accountSettingsFragment) {
            accountSettingsFragment = new AccountSettingsFragment();
        }

        if (null == stealthSettingFragment) {
            stealthSettingFragment = new StealthSettingFragment();
        }

        // Adding fragments to View Pager
        adapter.addFrag(accountSettingsFragment, getResources().getString(R.string.account_settings));
        adapter.addFrag(stealthSettingFragment, getResources().getString(R.string.stealth_settings));

        viewPager.setAdapter(adapter);
    }

    /**
     * Custom ViewPager Adapter class.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Parallel lists, where index i of the titles belongs to index i of the fragments; addFrag
         * is the only writer, so both lists always have the same length.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            // The page count comes from the fragment list, so getPageTitle stays in range as long
            // as titles are added only through addFrag.
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


    /**
     * Custom Tab View with two labels.
     */
    private void setupTabIcons() {
        // Inflated with a null parent, so the tab's layout parameters come from the TabLayout once
        // the view is set as the tab's custom view.
        tabAccount = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab_account, null);
        tabAccount.setText(getResources().getString(R.string.account));
        // These starting text colours match the position-0 branch of the listener below, so the
        // first tab looks the same before and after it is first selected.
        tabAccount.setTextColor(getResources().getColor(R.color.unselected_tab_color));
        tabAccount.setAllCaps(true);
        tabLayout.getTabAt(0).setCustomView(tabAccount);

        tabStealth = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab_stealth, null);
        tabStealth.setText(getResources().getString(R.string.stealth));
        tabStealth.setTextColor(getResources().getColor(R.color.selected_tab_color));
        tabStealth.setAllCaps(true);
        tabLayout.getTabAt(1).setCustomView(tabStealth);


        // Swipes update the tab selection through this listener, and tab taps move the pager
        // through setCurrentItem in onTabSelected.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

                // Only two positions exist, so any position other than 0 is the stealth tab. Each
                // branch repaints both tabs' backgrounds and text so that no old state is left
                // behind.
                if (tab.getPosition() == 0) {
                    tabLayout.getTabAt(0).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_account_selected));
                    tabLayout.getTabAt(1).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_stealth_not_selected));
                    tabAccount.setTextColor(getResources().getColor(R.color.unselected_tab_color));
                    tabStealth.setTextColor(getResources().getColor(R.color.selected_tab_color));

                } else {
                    tabLayout.getTabAt(0).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_account_not_selected));
                    tabLayout.getTabAt(1).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_stealth_selected));
                    tabAccount.setTextColor(getResources().getColor(R.color.selected_tab_color));
                    tabStealth.setTextColor(getResources().getColor(R.color.unselected_tab_color));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Two distinct request codes let onActivityResult tell a chooser result from a direct camera
     * capture, although both are then handled by openCamera.
     */
    protected static final int GALLERY_IMAGE_ACTIVITY_REQUEST_CODE = 1422;
    protected static final int  CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE  = 11122;
    /**
     * Set by showCameraIntent and showImageIntent before launch. openCamera reads it when the
     * returned intent does not identify a picked image.
     */
    private Uri imageUri;

    private void openProfile() {
        openImageIntent();
    }

    public void showCameraIntent() {
        setIsKeepAliveInBackground(true);
        // The camera writes to the file behind imageUri. It is handed over through a FileProvider
        // URI with the authority package name + ".provider", so the camera app receives a content
        // URI rather than a file path.
        imageUri = FileUtils.getTempImageFullUri(this);
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(imageUri.getPath());
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider",
                        file));
        startActivityForResult(takePhotoIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private void showImageIntent() {

        // A fresh temp URI is taken on each call, so a capture reported without data is read from
        // the file created for this launch.
        imageUri = FileUtils.getTempImageFullUri(this);
        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(
                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(
                captureIntent, 0);
        // Builds one explicit capture intent per camera activity found on the device, each aimed
        // at imageUri.
        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntents.add(intent);
        }
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser wraps a GET_CONTENT request for any image type, and the picked item comes
        // back as the result intent's data URI.
        Intent chooserIntent = Intent.createChooser(galleryIntent,
                getString(R.string.profilePicture));
        setIsKeepAliveInBackground(true);
        chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(chooserIntent, GALLERY_IMAGE_ACTIVITY_REQUEST_CODE);

    }

    private void openImageIntent() {
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_Dialog_Alert);
        dialog.setContentView(R.layout.image_picker_dialog);
        TextView cameraImageView = (TextView) dialog.findViewById(R.id.cameraImage);
        TextView galleryImageView = (TextView) dialog.findViewById(R.id.galleryImage);
        TextView cancelImageView = (TextView) dialog.findViewById(R.id.cancelImage);

        cameraImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // From Android M onward, the camera is launched only if permission is already
                // granted; otherwise the permission request is made instead. Either way the dialog
                // is cancelled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (MarshMallowPermission.isCameraAllowed(AccountSettingsActivity.this, 0)) {
                        showCameraIntent();
                    } else
                        MarshMallowPermission.cameraAllowInMarshMallow(AccountSettingsActivity.this, 0);

                } else {
                    showCameraIntent();
                }
                dialog.cancel();
            }
        });

        galleryImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                showImageIntent();
            }
        });

        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Gallery and camera results both go to openCamera, which works out the source. Cancelled
        // or failed picks reach neither branch.
        if (requestCode == GALLERY_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            openCamera(data);
        } else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            openCamera(data);
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, data);
        }
    }

    private void saveFile(Uri uri) {
        try {
            // The URI is the crop output file URI from beginCrop, so its path points at the
            // "cropped" file in the cache directory.
            File file = new File(uri.getPath());

            String jid = AppController.getInstance().getMyUserId();
            if (jid != null) {
                DBRavnUser profileRavnUser = DBRavnUser.ravnUserOfUserName(jid);
                // A new user record is saved here only after the image bytes have been set on it.
                if (profileRavnUser == null) {
                    profileRavnUser = new DBRavnUser(jid, jid);
                }
                // The record stores the cropped file as Base64 before the EXIF rotation below, so
                // the stored bytes keep their original orientation.
                profileRavnUser.setProfileImageData(Base64Utils.encodeToByteArray(file));
                profileRavnUser.save();
            }


            // Orientation defaults to 1, the normal orientation, when the tag is missing.
            // exifToDegrees then yields 0 and the matrix stays identity.
            int orientation = new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            int angle = exifToDegrees(orientation);

            Matrix matrix = new Matrix();

            if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {

                // For a ROTATE_90 tag the angle is 90, so a 400x300 bitmap comes out as 300x400
                // from createBitmap below.
                matrix.preRotate(angle);

            }
            Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
            Bitmap rotatedBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

            profilePicture.setImageBitmap(rotatedBitmap);
            String fileName = jid + ".jpg";
            // The rotated bitmap is saved as jid + ".jpg" in the image cache directory, and that
            // file is what the upload service receives.
            File profilepictureToUpload = Utils.saveBitmap(CacheHelper.getImageDir().getAbsolutePath(),fileName, rotatedBitmap);

            DBEncryptedProfileImage dbEncryptedProfileImage = DBEncryptedProfileImage.findFileByJID(jid+"@203.0.113.10");
            // When an image record exists, its previous thumb and encrypted paths are passed along
            // with the new file; otherwise only identity and file extras are sent.
            if (dbEncryptedProfileImage != null) {
                Intent mServiceIntent = new Intent(this,UploadUserPictureService.class);
                mServiceIntent.putExtra("lastThumbImagePath", dbEncryptedProfileImage.getThumbPath());
                mServiceIntent.putExtra("lastEncryptImagePath", dbEncryptedProfileImage.getEncryptedFilePath());
                mServiceIntent.putExtra("jid", jid+"@203.0.113.10");
                mServiceIntent.putExtra("userid", jid);
                mServiceIntent.putExtra("number", jid);
                mServiceIntent.putExtra("filename", profilepictureToUpload.getName());
                mServiceIntent.putExtra("filePath", profilepictureToUpload.getAbsolutePath());
                this.startService(mServiceIntent);
            } else {
                Intent mServiceIntent = new Intent(this, UploadUserPictureService.class);
                mServiceIntent.putExtra("jid", jid+"@203.0.113.10");
                mServiceIntent.putExtra("userid", jid);
                mServiceIntent.putExtra("number", jid);
                mServiceIntent.putExtra("filename", profilepictureToUpload.getName());
                mServiceIntent.putExtra("filePath", profilepictureToUpload.getAbsolutePath());
                this.startService(mServiceIntent);
            }
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            saveFile(Crop.getOutput(result));
            // The success toast is shown after saveFile returns, even when saveFile caught an
            // exception. A cancelled crop matches neither branch and shows nothing.
            Utils.showToast(this, getString(R.string.profile_image_changed));
        } else if (resultCode == Crop.RESULT_ERROR) {
            Utils.showToast(this, getString(R.string.some_problem_occured));
        }
    }

    /**
     * Despite the name, this only picks the source for cropping. A null intent, or one with neither
     * action nor data, means the camera wrote to imageUri. An intent without an action but with a
     * data URI is a gallery pick using that URI.
     * Otherwise the action decides.
     */
    private void openCamera(Intent data) {
        final boolean isCamera;
        if (data == null) {
            isCamera = true;
        } else {
            final String action = data.getAction();
            if (action == null) {
                isCamera = data.getData() == null;
            } else {
                isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
            }
        }

        Uri selectedImageUri;
        // isCamera is false only when data is non-null, so the data.getData() call below cannot be
        // made on a null intent.
        if (isCamera) {
            selectedImageUri = imageUri;
        } else {
            selectedImageUri = data.getData();
        }
        beginCrop(selectedImageUri);

    }

    private void beginCrop(Uri source) {
        // Every crop writes to the same "cropped" file in the cache directory and replaces the
        // previous result; the crop is forced to a square.
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        new MyCrop(source).output(destination).asSquare().start(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Creates crop parameters only when none exist. It clears their cached file before building
     * the gallery crop intent and launches it with request code 127, which onActivityResult does
     * not route to any branch.
     */
    private void startCapture() {
        if (mCropParams == null) {
            mCropParams = new CropParams();
        }
        CropHelper.clearCachedCropFile(mCropParams.uri);
        CropHelper.buildCropFromUriIntent(mCropParams);
        Intent intent = CropHelper.buildCropFromGalleryIntent(mCropParams);
        startActivityForResult(intent, 127);
    }

    CropParams mCropParams;

    /**
     * Callbacks for the CropHelper flow: a cropped image is copied to the profile image path and,
     * when the copy succeeds, UploadProfilePicutreService is started with no extras.
     */
    CropHandler cropHandler = new CropHandler() {
        @Override
        public void onPhotoCropped(Uri uri) {
            final String path = FileUtils.getProfileImageFullPath(AccountSettingsActivity.this);
            boolean fileWritten = FileUtils.saveFile(uri,path);
            if (fileWritten) {
                Intent mServiceIntent = new Intent(AccountSettingsActivity.this,UploadProfilePicutreService.class);
                startService(mServiceIntent);

                Utils.showToast(AccountSettingsActivity.this, "File saved to " + path);
            } else {
                Utils.showToast(AccountSettingsActivity.this, "Some problem occurred.");
            }
        }

        @Override
        public void onCropCancel() {
            Utils.showToast(AccountSettingsActivity.this, "Crop cancel");
        }

        @Override
        public void onCropFailed(String message) {
            Utils.showToast(AccountSettingsActivity.this, "Crop failed");
        }

        @Override
        public CropParams getCropParams() {
            // Each call creates a new CropParams and overwrites mCropParams, so two calls never
            // return the same instance.
            mCropParams = new CropParams();
            return mCropParams;
        }

        @Override
        public Activity getContext() {
            return AccountSettingsActivity.this;
        }
    };

    @Override
    public void onDestroy() {
        // The null checks call getCropParams twice, so the URI cleared here belongs to a newly
        // created CropParams.
        if (null != cropHandler && null != cropHandler.getCropParams())
            CropHelper.clearCachedCropFile(cropHandler.getCropParams().uri);
        super.onDestroy();
    }

    @OnClick(R.id.changeProfilePicture)
    void changeProfilePicture() {
        // The event is recorded before the source picker dialog is shown.
        trackEvent("CUSTOM_NOTIFICATION_EVENT");
        openProfile();
    }


    /**
     * Takes the image path as args[0] and a source path as args[1], and does nothing unless the
     * current user's record and the image file both exist. It posts the image as a multipart
     * upload with the username. Ion completes asynchronously, so doInBackground returns null
     * without waiting. Both files are deleted only when a non-null response arrives, and a failed
     * request leaves them in place.
     */
    class UploadPicture extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            final File imageFile = new File(args[0]);
            final File sourceFile = new File(args[1]);
            DBRavnUser selfRavnUser = DBRavnUser.ravnUserOfUserName(AppController.getInstance().getMyUserId());
            if (selfRavnUser != null) {
                try {
                    if (imageFile.exists()) {
                        Ion.with(AccountSettingsActivity.this)
                                .load("POST", ServiceConstants.PROFILE_URL)
                                .uploadProgressHandler(new ProgressCallback() {
                                    @Override
                                    public void onProgress(long uploaded, long total) {
                                    }
                                })
                                .setMultipartParameter("username", AppController.getInstance().getMyUserId())
                                .setMultipartFile("image", "image/*", imageFile)
                                .asString()
                                .setCallback(new FutureCallback<String>() {
                                    @Override
                                    public void onCompleted(Exception e, String result) {
                                        if (result != null) {
                                            if (imageFile.exists()) {
                                                imageFile.delete();
                                            }

                                            if(sourceFile.exists()) {
                                                sourceFile.delete();
                                            }
                                        }
                                    }
                                });
                    }
                } catch (Exception e) {
                    Utils.reportException(e);
                }
            }
            return null;
        }
    }

    /**
     * Only the three plain rotation tags map to an angle (90, 180 or 270). Every other value,
     * including flipped and transposed orientations, gives 0, which means no rotation in saveFile.
     */
    private static int exifToDegrees(int exifOrientation) {
        int rotation=0;

        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { rotation = 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  rotation = 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  rotation = 270; }

        return rotation;
    }
}
