/*
 * Hosts the details screen for one group, whose id arrives in the active_chat_with extra, and
 * shows GroupInfoFragment in the container view. Click handlers cover renaming, editing the local
 * group nickname, adding members, leaving or deleting the group, and changing the group picture. A
 * new picture goes from a camera or gallery pick through onActivityResult, openCamera and
 * beginCrop into a square crop; handleCrop and saveFile then start an upload service, and a
 * progress dialog stays up until an upload broadcast arrives. Leaving and deleting update local
 * records, broadcast the change and finish with an exit flag in the result.
 */
package com.app.rcn.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBGroupInfoNickName;
import com.app.rcn.database.DBMessage;
import com.app.rcn.events.GroupUpdateEvent;
import com.app.rcn.handler.UploadGroupPicutreService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.ConfirmationDialog;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.MarshMallowPermission;
import com.app.rcn.utils.MyCrop;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.fragments.GroupInfoFragment;
import com.app.rcn.views.fragments.UpdateAddGroupMembersFragment;
import com.app.rcn.xmpp.SmackConnection;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.hybridsquad.android.library.CropHandler;
import org.hybridsquad.android.library.CropHelper;
import org.hybridsquad.android.library.CropParams;
import org.jivesoftware.smackx.muclight.MUCLightAffiliation;
import org.json.JSONArray;
import org.json.JSONException;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Relies on BaseActivity's setIsKeepAliveInBackground, which is called before each external camera
 * or gallery screen and again when a crop result arrives.
 */
public class GroupInfoActivity  extends BaseActivity {

    /**
     * Read from the active_chat_with extra and null when that extra is absent. It keys the
     * nickname lookup, the group records, the crop output file name and the upload.
     */
    private String groupId;
    GroupInfoFragment groupInfoFragment;
    /**
     * Loaded once in onCreate; the member checks in the click handlers read element 0 only, so
     * they expect at least one record.
     */
    List<DBGroupInfo> dbGroupInfos;
    /**
     * Both picker request codes lead to openCamera, which decides the image source from the
     * returned intent, not from the code.
     */
    protected static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 11122;
    protected static final int GALLERY_IMAGE_ACTIVITY_REQUEST_CODE = 1422;
    private BroadcastReceiver broadcastReceiver;
    /**
     * File URI that camera output is written to; refreshed before each picker launch and read by
     * openCamera when a result counts as camera.
     */
    private Uri imageUri;
    DBGroupInfoNickName dbGroupInfoNickName;
    /**
     * Output URI of the last successful crop, handed to saveFile.
     */
    private Uri groupUri;
    String groupNickName;
    private boolean isMember = false;
    /**
     * When true, onExitClick and onDeleteClick return at once, so such a group can be neither left
     * nor deleted here.
     */
    private boolean isStaticGroup = false;
    /**
     * Set once a nickname is saved; makes onBackPressed return the new name to the caller.
     */
    private boolean nickNameUpdated=false;
    /**
     * Holds the CropParams most recently built by cropHandler.getCropParams.
     */
    CropParams mCropParams;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_base_activity);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("isMember")) {
                isMember = extras.getBoolean("isMember");
            }
            if (extras.containsKey("is_static_group")) {
                isStaticGroup = extras.getBoolean("is_static_group");
            }
            if (extras.containsKey("active_chat_with")) {
                groupId = extras.getString("active_chat_with");
            }
        }
        // No nickname record leaves groupNickName null, and that null becomes the title of the
        // nickname dialog.
        dbGroupInfoNickName = DBGroupInfoNickName.getGroupInfo(groupId);
        if (dbGroupInfoNickName != null) {
            groupNickName = dbGroupInfoNickName.getGroupInfoNickName();
        }
         dbGroupInfos = DBGroupInfo.getGroupInfo(groupId);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        groupInfoFragment = new GroupInfoFragment();

        groupInfoFragment.setArguments(extras);
        // Not added to the back stack, so Back from this fragment leaves the activity.
        ft.replace(R.id.container, groupInfoFragment,"groupInfo");
        ft.commit();
    }

    /**
     * Both upload actions only hide the dialog shown by saveFile, so it closes whatever the
     * outcome. Registration is on the application context, and onDestroy unregisters from that
     * same context.
     */
    private void registerBroadcastReciver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "s3_group_image_upload_failed":
                        hideLoader();
                        break;
                    case "s3_group_image_uploaded":
                        hideLoader();
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter("s3_group_image_uploaded");
        filter.addAction("s3_group_image_upload_failed");
        getApplicationContext().registerReceiver(broadcastReceiver, filter);

    }
    @Override
    protected void onResume() {
        super.onResume();
        // The field stays set after the first resume, so the receiver is registered once per
        // activity instance and later resumes add no duplicates.
        if (broadcastReceiver == null) {
            registerBroadcastReciver();
        }
    }

    public void onMakeAdminClick() {
    }
    /**
     * Allowed only when online and when the stored user jid occurs in the first record's members
     * text, a plain substring test. The rename dialog gets the first group record found for
     * AppController's active user id.
     */
    public void onEditNameClick(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String activeUser = prefs.getString("ravn_jid", null);
        if (Utils.haveNetworkConnection(this) && dbGroupInfos.get(0).getGroupMembers().contains(activeUser)) {
            ConfirmationDialog confirmationDialog= new ConfirmationDialog();
            // This local list shadows the field and is looked up by AppController's active user,
            // not by groupId.
            List<DBGroupInfo> dbGroupInfos = DBGroupInfo.getGroupInfo(AppController.getInstance().getActiveUser());
            confirmationDialog.changeGroupName(GroupInfoActivity.this,dbGroupInfos.get(0));
        }
    }
    /**
     * Same online and membership gate as onEditNameClick before the picture picker opens.
     */
    public void onImageEditClick(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String activeUser = prefs.getString("ravn_jid", null);
        if (Utils.haveNetworkConnection(this) && dbGroupInfos.get(0).getGroupMembers().contains(activeUser)) {
            showGroupImageAlert();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GALLERY_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            openCamera(data);
        } else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            openCamera(data);
        }else if(requestCode==Crop.REQUEST_CROP) {
            setIsKeepAliveInBackground(true);
            handleCrop(resultCode, data);
        }
    }
    /**
     * Shows a text dialog titled with the current nickname. Save trims the input and, if it is
     * accepted, stores it, updates the fragment, broadcasts the change and flags it for
     * onBackPressed. Cancel just closes the dialog.
     */
    public void changeGroupNickname(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(groupNickName);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.enter_a_groupnickname);
        builder.setView(input);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                groupNickName = input.getText().toString().trim();
                // For input "  Null " trimming gives "Null", which equalsIgnoreCase rejects with a
                // toast; nothing is stored, and the dialog still closes.
                if(TextUtils.isEmpty(groupNickName) || groupNickName.equalsIgnoreCase("null")) {
                    Toast.makeText(GroupInfoActivity.this, getString(R.string.name_not_blank_or_null), Toast.LENGTH_SHORT).show();
                } else{
                    DBGroupInfoNickName.updateGroupNickName(groupId,groupNickName);
                    groupInfoFragment.changeGroupNickName(groupNickName);
                    // Passes the group id, not the nickname, as the broadcast payload.
                    sendGroupNickNameBroadCast(groupId);
                    nickNameUpdated=true;
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * A null result intent counts as camera, where the photo was written to imageUri. An intent
     * with a null action counts as a gallery pick when it carries a data URI, and as camera when it
     * does not. Any other action counts as camera only if it equals ACTION_IMAGE_CAPTURE.
     */
    private void openCamera(final Intent data) {
        // Starts as camera so that a null result intent, which camera apps commonly return when
        // EXTRA_OUTPUT was set, falls back to imageUri.
        boolean isCamera = true;
        if (data != null) {
            String action = data.getAction();
            if (action == null) {
                isCamera = data.getData() == null;
            } else {
                isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
            }
        }
        // data is dereferenced only when isCamera is false, and isCamera is always true when data
        // is null.
        Uri selectedImageUri = isCamera ? imageUri : data.getData();
        beginCrop(selectedImageUri);
    }
    /**
     * Crops to a fixed square and writes groupId plus .jpg in the image cache dir, so group g1
     * always yields g1.jpg and each new crop overwrites the last. The result comes back to
     * onActivityResult as Crop.REQUEST_CROP.
     */
    private void beginCrop(Uri source) {
        Uri destination = Uri.fromFile(new File(CacheHelper.getImageDir(), groupId + ".jpg"));
        new MyCrop(source).output(destination).asSquare().start(this);
    }
    /**
     * Posts a GroupUpdateEvent with the cropped file path so subscribers can show the new picture
     * at once, then starts UploadGroupPicutreService with the group id and the absolute path. If a
     * file record keyed by the group id exists, its old thumbnail and encrypted paths go to the
     * service too; otherwise a new jpg record is saved first and no old paths are sent. Any
     * exception is reported, not thrown.
     */
    private void saveFile(Uri outputUri, String groupId) {
        try
        {
            // Hidden only by the receiver from registerBroadcastReciver, when the service
            // broadcasts success or failure.
            showLoader();
            DBFileEncrypt dbFileEncrypt = DBFileEncrypt.findMessageById(groupId);

            if (dbFileEncrypt != null) {
                File encryptFile = new File(outputUri.getPath());
                String mFilePath=outputUri.getPath();
                EventBus.getDefault().post(new GroupUpdateEvent(mFilePath, ""));
                Intent uploadService = new Intent(this,UploadGroupPicutreService.class);
                // Old thumbnail and encrypted paths are sent only in this branch, because only an
                // existing record has them.
                uploadService.putExtra("lastThumbImagePath", dbFileEncrypt.getThumbPath());
                uploadService.putExtra("lastEncryptImagePath", dbFileEncrypt.getEncryptedFilePath());
                uploadService.putExtra("groupId", groupId);
                uploadService.putExtra("filePath", encryptFile.getAbsolutePath());
                startService(uploadService);
            } else {
                dbFileEncrypt=new DBFileEncrypt();
                // Creation time stored as epoch milliseconds in string form.
                dbFileEncrypt.setCreatedDate(String.valueOf(System.currentTimeMillis()));
                // The record's message id field holds the group id, and findMessageById looks it
                // up by that id on the next upload.
                dbFileEncrypt.setMessageID(groupId);
                dbFileEncrypt.setStory(false);
                dbFileEncrypt.setFileType("jpg");
                dbFileEncrypt.save();
                File encryptFile = new File(outputUri.getPath());
                String mFilePath=outputUri.getPath();

                EventBus.getDefault().post(new GroupUpdateEvent(mFilePath, ""));
                Intent uploadService = new Intent(this,UploadGroupPicutreService.class);
                uploadService.putExtra("groupId", groupId);
                uploadService.putExtra("filePath", encryptFile.getAbsolutePath());
                startService(uploadService);
            }

        }
        catch (Exception e)
        {
            Utils.reportException(e);
        }

    }

    private void showLoader() {
        CommonProgressDialog.showDialog(this, getString(R.string.uploading));
    }

    private void hideLoader() {
        CommonProgressDialog.dismissDialog();
    }
    /**
     * RESULT_OK reads the cropped URI and uploads it; Crop.RESULT_ERROR shows a toast; any other
     * code, such as a cancelled crop, does nothing.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            groupUri = Crop.getOutput(result);
            saveFile(groupUri, groupId);

        } else if (resultCode == Crop.RESULT_ERROR) {
            Utils.showToast(this, getString(R.string.some_problem_occured));
        }
    }


    /**
     * Called from the picker dialog and after a camera permission grant. imageUri keeps the plain
     * file URI for openCamera, while the camera app receives a FileProvider content URI for the
     * same file. Its authority is the package name plus .provider and has to match the provider
     * the app declares.
     */
    public void showCameraIntent() {
        setIsKeepAliveInBackground(true);
        imageUri = FileUtils.getTempImageFullUri(this);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photo = new File(imageUri.getPath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photo));        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }
    /**
     * The chooser wraps only the gallery GET_CONTENT intent and returns under the gallery request
     * code; openCamera then decides from the result whether to use the picked URI or imageUri.
     */
    private void openImageIntent() {
        // Determine Uri of camera image to  save.
        imageUri = FileUtils.getTempImageFullUri(this);

        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntents.add(intent);
        }

        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        final Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.profilePicture));

        setIsKeepAliveInBackground(true);
        // EXTRA_OUTPUT is also placed on the chooser so the temp file URI travels with the
        // request.
        chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(chooserIntent, GALLERY_IMAGE_ACTIVITY_REQUEST_CODE);

    }
    /**
     * Custom dialog with camera, gallery and cancel entries. On API 23 and above the camera entry
     * checks the camera permission and, when it is missing, requests it; the grant then arrives in
     * onRequestPermissionsResult, which opens the camera.
     */
    public void showGroupImageAlert() {
        final Dialog alertDialog = new Dialog(this,R.style.Theme_AppCompat_Dialog_Alert);
        alertDialog.setContentView(R.layout.image_picker_dialog);
        TextView mCameraImage = (TextView) alertDialog.findViewById(R.id.cameraImage);
        TextView galleryImage = (TextView) alertDialog.findViewById(R.id.galleryImage);
        TextView cancelImage = (TextView) alertDialog.findViewById(R.id.cancelImage);
        mCameraImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!MarshMallowPermission.isCameraAllowed(GroupInfoActivity.this, 0)) {
                        MarshMallowPermission.cameraAllowInMarshMallow(GroupInfoActivity.this, 0);

                    } else {
                        showCameraIntent();
                    }
                } else {
                    showCameraIntent();
                }
                // Runs in every branch, so the dialog closes even when only a permission request
                // was made.
                alertDialog.cancel();
            }
        });
        galleryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                openImageIntent();
            }
        });
        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();

    }
    /**
     * Callbacks for the CropHelper library. onPhotoCropped copies the cropped image to the profile
     * image path and reports the outcome in a toast. getCropParams builds a new CropParams on
     * every call and stores the latest in mCropParams.
     */
    CropHandler cropHandler = new CropHandler() {
        @Override
        public void onPhotoCropped(Uri uri) {
            String path = FileUtils.getProfileImageFullPath(GroupInfoActivity.this);
            boolean result;
            // This is FileUtils' copy method, not the activity's upload method; its boolean picks
            // the toast.
            result = FileUtils.saveFile(uri, path);
            if (result) {
                Utils.showToast(GroupInfoActivity.this, "File saved to " + path);
            } else {
                Utils.showToast(GroupInfoActivity.this, "Some problem occurred.");
            }
        }

        @Override
        public void onCropCancel() {
            Utils.showToast(GroupInfoActivity.this, "Crop cancel");
        }

        @Override
        public void onCropFailed(String message) {
            Utils.showToast(GroupInfoActivity.this, "Crop failed");
        }

        @Override
        public CropParams getCropParams() {
            mCropParams = new CropParams();
            return mCropParams;
        }

        @Override
        public Activity getContext() {
            return GroupInfoActivity.this;
        }
    };
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // requestCode is ignored: any grant in the first slot opens the camera, and a denial or an
        // empty result, as from a cancelled request, does nothing.
        if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
            showCameraIntent();
        }
    }
    /**
     * Package-scoped group_nickname broadcast with the value under the groupId extra;
     * changeGroupNickname passes the group id here.
     */
    private void sendGroupNickNameBroadCast(String nickname) {
        Intent intent = new Intent("group_nickname");
        intent.setPackage(AppController.getInstance().getPackageName());
        intent.putExtra("groupId", nickname);
        AppController.getInstance().sendBroadcast(intent);
    }

    /**
     * After confirmation, and only when online, it sets two affiliations on the group's room to
     * none through SmackConnection: a fixed admin account's jid and the current user's jid, both
     * on the same host. It then removes the user from the stored member JSON, sets exit flags for
     * three built-in groups, saves the members, broadcasts update_group and finishes with
     * exit=true.
     */
    public void onExitClick(final View view) {
        if(isStaticGroup)
        {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String activeUser = prefs.getString("ravn_jid", null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(AppController.getInstance().getAppName());
        alertDialog.setMessage(getString(R.string.confirm_group_exit));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                    // The exit control stays unclickable after this, even when being offline or
                    // finding no record means nothing else happens.
                    view.setClickable(false);

                    if(Utils.haveNetworkConnection(GroupInfoActivity.this)) {
                        // Shadows the groupId field; the group left is AppController's active user
                        // id.
                        String groupId = AppController.getInstance().getActiveUser();
                        List<DBGroupInfo> dbGroupInfos = DBGroupInfo.getGroupInfo(groupId);
                        if (dbGroupInfos.size() > 0) {
                            HashMap<Jid, MUCLightAffiliation> affiliations = new HashMap<>();

                            // Each affiliation change uses its own map and call, so if one jid
                            // fails to build, that error is reported and the other change still
                            // runs.
                            try {
                                affiliations.put(JidCreate.bareFrom("admin@203.0.113.10"), MUCLightAffiliation.none);
                                SmackConnection.getInstance(GroupInfoActivity.this).changeAffiliation(groupId, affiliations);
                            } catch (XmppStringprepException e) {
                                Utils.reportException(e);
                            }


                            HashMap<Jid, MUCLightAffiliation> affiliations2 = new HashMap<>();
                            try {
                                affiliations2.put(JidCreate.bareFrom(activeUser + "@203.0.113.10"), MUCLightAffiliation.none);
                                SmackConnection.getInstance(GroupInfoActivity.this).changeAffiliation(groupId, affiliations2);
                            } catch (XmppStringprepException e) {
                                Utils.reportException(e);
                            }
                            String groupmembers = dbGroupInfos.get(0).getGroupMembers();
                            JSONArray jsonArray = null;
                            try {
                                jsonArray = new JSONArray(groupmembers);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Compares members with the stored user jid ignoring case,
                                    // with an empty default, and removes only the first match; for
                                    // example ["a","B","b"] with jid b becomes ["a","b"].
                                    if (jsonArray.get(i).toString().equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(GroupInfoActivity.this).getString("ravn_jid", ""))) {
                                        jsonArray.remove(i);
                                        break;
                                    }
                                }
                                // If parsing throws, groupmembers keeps the original text and is
                                // saved unchanged.
                                groupmembers = jsonArray.toString();
                            } catch (JSONException e) {
                                Utils.reportException(e);
                            }

                            // Each of the three groups named by these string resources gets its
                            // own preference flag recording that the user left it.
                            if (groupId.equals(getResources().getString(R.string.ravn_community))) {
                                Prefs.writePreferenceValue(GroupInfoActivity.this, "exit_ravn_community", true);
                            } else if (groupId.equals(getResources().getString(R.string.crypto_talk))) {
                                Prefs.writePreferenceValue(GroupInfoActivity.this, "exit_cryptotalk", true);
                            } else if (groupId.equals(getResources().getString(R.string.ensegundos))) {
                                Prefs.writePreferenceValue(GroupInfoActivity.this, "exit_ensegundos", true);
                            }
                            DBGroupInfo.updateGroupMembers(groupId, groupmembers);
                            updateGroupBroadcast(groupId);
                            Intent intent = new Intent();
                            intent.putExtra("exit", true);
                            // The exit extra lets the caller tell a finished exit apart from a
                            // normal return.
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Package-scoped update_group broadcast with the id under groupId, sent after both exit and
     * delete.
     */
    private void updateGroupBroadcast(String id) {
        Intent intent = new Intent("update_group");
        intent.setPackage(AppController.getInstance().getPackageName());
        intent.putExtra("groupId", id);
        AppController.getInstance().sendBroadcast(intent);
    }

    /**
     * After confirmation it deletes the first group record for the groupId field and all stored
     * messages for that id, sends update_group and rcn.xmpp.messagedeleted broadcasts, and
     * finishes with exit=true. Unlike exit it needs no network and sends nothing to the server; if
     * no record is found, only the view is disabled.
     */
    public void onDeleteClick(final View view) {
        if(isStaticGroup)
        {
            return;
        }
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(AppController.getInstance().getAppName());
        alertDialog.setMessage(getString(R.string.confirm_group_delete));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                view.setClickable(false);
                List<DBGroupInfo> list = DBGroupInfo.getGroupInfo(groupId);
                if (list.size() > 0) {
                    list.get(0).delete();
                    DBMessage.deleteAllMessageofNumber(GroupInfoActivity.this, groupId);
                    updateGroupBroadcast(groupId);
                    sendDeleteMessageBroadcast(groupId);
                    Intent intent = new Intent();
                    intent.putExtra("exit", true);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }
    /**
     * Package-limited broadcast with the foreground receiver flag, carrying the group id under
     * b_phoneNumber.
     */
    private void sendDeleteMessageBroadcast(String i_PhoneNumber) {
        Intent in = new Intent("rcn.xmpp.messagedeleted");
        in.setPackage(this.getPackageName());
        in.putExtra("b_phoneNumber", i_PhoneNumber);
        in.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        in.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        this.sendBroadcast(in);
    }
    /**
     * Same online and membership gate as the other edit actions; it shows
     * UpdateAddGroupMembersFragment with the group's name and puts it on the back stack, so Back
     * returns to the info fragment.
     */
    public void onAddMemberClick(View v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String activeUser = prefs.getString("ravn_jid", null);
        if (Utils.haveNetworkConnection(GroupInfoActivity.this) && dbGroupInfos.get(0).getGroupMembers().contains(activeUser)) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        UpdateAddGroupMembersFragment updateAddGroupMembersFragment = new UpdateAddGroupMembersFragment();
        Bundle bundle = new Bundle();
        bundle.putString("groupName",dbGroupInfos.get(0).getName() );
        updateAddGroupMembersFragment.setArguments(bundle);
        ft.replace(R.id.container, updateAddGroupMembersFragment,"updateAddedGroupMembersFragment").addToBackStack("updateAddedGroupMembersFragment");
        ft.commit();
        }

    }


    /**
     * Once a nickname is saved, Back finishes at once with RESULT_CANCELED and the name under
     * name, skipping the fragment back stack, so Back on the add-members fragment then closes the
     * whole activity.
     */
    @Override
    public void onBackPressed() {
        if(nickNameUpdated){
            setResult(RESULT_CANCELED,new Intent().putExtra("name",groupNickName));
            finish();
        } else{
            super.onBackPressed();
        }


    }

    /**
     * Clears the cached crop file for cropHandler's params, then unregisters the receiver. Any
     * failure is reported, not thrown, so super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        if (cropHandler != null && cropHandler.getCropParams() != null) {
            CropHelper.clearCachedCropFile(cropHandler.getCropParams().uri);
        }
        try {
            // the receiver was registered on the application context
            if(broadcastReceiver!=null)
                getApplicationContext().unregisterReceiver(broadcastReceiver);
        }catch (Exception e){
            Utils.reportException(e);
        }
        super.onDestroy();
    }
}
