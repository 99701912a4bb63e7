/*
 * Builds a new chat group from a form with a name, a description, an optional member fee and a
 * cropped picture. For any type other than "public", it takes the users flagged as selected in the
 * host CreateGroupActivity, turns them into occupant JIDs and a JSON member list, and starts a
 * worker thread that asks SmackConnection to create the room. It then saves the group locally and
 * opens GroupChatActivity. For "public" the worker thread calls a fee API instead, and only its
 * success callback stores the server-issued group and opens the chat. The picture goes from
 * showGroupImageAlert to camera or chooser, then onActivityResult, beginCrop and handleCrop, which
 * keeps the crop in groupUri until saveFile uploads it; a "loading_rooms" broadcast receiver, live
 * between onCreateView and onDestroyView, can also open the chat once the group's row exists.
 */
package com.app.rcn.views.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBGroupInfoAdmins;
import com.app.rcn.database.DBGroupInfoNickName;
import com.app.rcn.database.DBGroupMuteNotifications;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.UploadGroupPicutreService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.MyCrop;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.views.CreateGroupActivity;
import com.app.rcn.views.GroupChatActivity;
import com.app.rcn.views.adapter.SelectedUsersAdapter;
import com.app.rcn.views.customview.HeaderTextView;
import com.app.rcn.xmpp.SmackConnection;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.hybridsquad.android.library.CropHandler;
import org.hybridsquad.android.library.CropHelper;
import org.hybridsquad.android.library.CropParams;
import org.jivesoftware.smack.SmackException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Implements the adapter's onClickListeners so that removing a user from the selected strip clears
 * that user's selection flag and drops them from the activity's list.
 */
public class CreateGroupFragment extends Fragment implements View.OnClickListener, SelectedUsersAdapter.onClickListeners {

    private InputMethodManager imm;
    private EditText create_room_name, edtMemberFee, roomDesc;
    /**
     * Host activity cast in onCreateView; it owns chattedUsers and groupItemModelsSelected, which
     * this fragment reads and changes directly.
     */
    CreateGroupActivity activity;
    private RecyclerView selectedUsersView;
    private RelativeLayout rlParticipant;
    /**
     * Read once from the fragment arguments; exactly "public" picks the fee API path in onClick
     * and createGroup.
     */
    private String groupType;
    /**
     * The user's own id from default preferences under "ravn_jid", or null if it was never stored;
     * it is appended to the member list and sent as the fee API user.
     */
    private String mUsername;
    ImageView create_room_pic;
    private BroadcastReceiver broadcastReceiver;
    private TextView tvTitle, tvBack, tvCreate;
    /**
     * Request codes are matched in onActivityResult, and both kinds of result are routed to
     * openCamera.
     */
    protected static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 11122;
    protected static final int GALLERY_IMAGE_ACTIVITY_REQUEST_CODE = 1422;
    /**
     * Temporary file location handed to the camera, set just before each picker launch and read
     * back in openCamera when the result has no usable data.
     */
    private Uri imageUri;
    /**
     * Location of the last successful crop, set only by handleCrop and later passed to saveFile in
     * upload mode.
     */
    private Uri groupUri;
    /**
     * Set to the current time in milliseconds, as a decimal string, on every create attempt; the
     * public path replaces it with the server's group_id for everything after the API call.
     */
    public String groupId;
    public String groupName;
    private String memberFee;
    /**
     * Overwritten with a new CropParams on every call to cropHandler.getCropParams().
     */
    CropParams mCropParams;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because onViewCreated needs it to hide the keyboard.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard closed when the form first appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without a "groupType" (CreateGroupActivity opened with no extras) the group is private.
        // The layout toggles compare the type ignoring case, while
        // validate(), onClick() and createGroup() compare it exactly, so only the lowercase
        // "public" takes the fee path.
        groupType = getArguments().getString("groupType", "private");
        View rootView = inflater.inflate(R.layout.create_room_fragment, container, false);
        activity = ((CreateGroupActivity) getActivity());
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((HeaderTextView) rootView.findViewById(R.id.tvTitle)).setText(R.string.create_group);
        ((HeaderTextView) rootView.findViewById(R.id.tvTitle)).setAllCaps(true);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // Filled in onViewCreated by setSelectedUsersData, once the view exists.
        selectedUsersView = (RecyclerView) rootView.findViewById(R.id.selectedUsers);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUsername = sp.getString("ravn_jid", null);
        // Opens the chat only when the broadcast carries a groupId and DBGroupInfo already has a
        // row for it; otherwise the broadcast is ignored and a later one can still open the group.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String groupJid = intent.getStringExtra("groupId");
                if (!TextUtils.isEmpty(groupJid)) {
                    List<DBGroupInfo> groupInfo = DBGroupInfo.getGroupInfo(groupJid);
                    if (groupInfo != null && groupInfo.size() > 0) {
                        CommonProgressDialog.dismissDialog();
                        Intent i = new Intent(AppController.getInstance(), GroupChatActivity.class);
                        i.putExtra("active_chat_with", groupJid);
                        i.putExtra("groupId", groupJid);
                        i.putExtra("groupName", groupInfo.get(0).getName());
                        i.putExtra("new_group", true);
                        i.putExtra("is_group_admin", true);
                        AppController.getInstance().setActiveUser(groupJid);
                        // Turns the stored JSON member text into a readable list, e.g.
                        // ["111","222"] loses its brackets and quotes and becomes 111, 222 after
                        // each comma gets a trailing space.
                        String trimmed = groupInfo.get(0).getGroupMembers().replace("[", "").replace("]", "").replace("\"", "").replace(",", ", ");
                        i.putExtra("members", trimmed);
                        startActivity(i);
                        getActivity().finish();
                    }
                }
            }
        };
        // Registered on the application context, so it stays active until onDestroyView
        // unregisters it.
        registerReciever();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        unregisterReciever();
        super.onDestroyView();
    }

    private void registerReciever() {
        final IntentFilter intentFilter = new IntentFilter("loading_rooms");
        AppController.getInstance().registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unregisterReciever() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is reported here so that teardown continues.
            AppController.getInstance().unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            Utils.reportException(e);
        }
    }

    /**
     * Builds a fresh horizontal adapter and adds, in chattedUsers order, each user whose
     * isSelected flag is set; a null or empty list leaves the strip empty.
     */
    private void setSelectedUsersData() {
        SelectedUsersAdapter adapter = new SelectedUsersAdapter(getActivity(), this);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        selectedUsersView.setLayoutManager(layoutManager);
        selectedUsersView.setAdapter(adapter);
        if (activity.chattedUsers != null && activity.chattedUsers.size() > 0) {
            for (int i = 0; i < activity.chattedUsers.size(); i++) {
                // Elements of chattedUsers are treated as DBRavnUser; any other element type would
                // throw ClassCastException here.
                DBRavnUser ravnUser = (DBRavnUser) activity.chattedUsers.get(i);
                if (ravnUser.isSelected())
                    adapter.addUser(ravnUser);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String TAG = getClass().getName();
        setSelectedUsersData();
        tvBack = (TextView) view.findViewById(R.id.tvBack);
        tvCreate = (TextView) view.findViewById(R.id.tvCreate);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvBack.setOnClickListener(this);
        tvCreate.setOnClickListener(this);
        tvTitle.setText(getString(R.string.new_group));
        create_room_pic = (ImageView) view.findViewById(R.id.create_room_pic);
        create_room_name = (EditText) view.findViewById(R.id.create_room_name);
        roomDesc = (EditText) view.findViewById(R.id.roomDesc);
        edtMemberFee = (EditText) view.findViewById(R.id.edtMemberFee);
        rlParticipant = (RelativeLayout) view.findViewById(R.id.rlParticipant);
        // getCurrentFocus() is null when no view holds focus, and then there is no keyboard window
        // to hide.
        if (getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        // Public groups show the fee field and hide the participant row, and other types do the
        // reverse; an empty type leaves the layout's own defaults.
        if (!TextUtils.isEmpty(groupType)) {
            if (groupType.equalsIgnoreCase("public")) {
                rlParticipant.setVisibility(View.GONE);
                edtMemberFee.setVisibility(View.VISIBLE);
            } else {
                rlParticipant.setVisibility(View.VISIBLE);
                edtMemberFee.setVisibility(View.GONE);
            }
        }

        final TextView nextButton = (TextView) view.findViewById(R.id.nextButton);
        create_room_name.setGravity(Gravity.LEFT);
        // nextButton and tvCreate share the same create case in onClick.
        nextButton.setOnClickListener(this);
        create_room_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGroupImageAlert();
            }
        });
    }

    // handle the activity result for CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE and GALLERY_IMAGE_ACTIVITY_REQUEST_CODE
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the gallery and from the camera both go through openCamera, which decides
        // which URI to crop; a cancelled pick matches no branch and does nothing.
        if (requestCode == GALLERY_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            openCamera(data);
        } else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            openCamera(data);
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, data);
        }
    }

    /**
     * Treats the result as a camera shot when data is null or its action is ACTION_IMAGE_CAPTURE,
     * and then crops imageUri; otherwise it crops data.getData(). For example, a gallery pick
     * returns data with no action and a content URI, so isCamera is false and that content URI is
     * cropped.
     */
    private void openCamera(Intent data) {
        boolean isCamera = true;
        if (data != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }

        beginCrop(isCamera ? imageUri : data.getData());
    }


    private void beginCrop(Uri source) {
        // Every crop writes to the same "cropped" file in the cache directory, so each new crop
        // replaces the previous one.
        Uri destination = Uri.fromFile(new File(activity.getCacheDir(), "cropped"));
        // The square crop is started for this fragment, so its result arrives in onActivityResult
        // under Crop.REQUEST_CROP.
        new MyCrop(source).output(destination).asSquare().start(getActivity(), this);

    }

    /**
     * Works in two modes: preview mode decodes the file and shows it in create_room_pic, and
     * service mode records a DBFileEncrypt row keyed by groupId, then starts
     * UploadGroupPicutreService with the file's absolute path. Any exception is reported and
     * swallowed, so group creation goes on even when the picture cannot be handled.
     */
    private void saveFile(Uri groupUri, boolean isService, String groupId) {
        try {
            File f = new File(groupUri.getPath());
            if (!isService) {
                Bitmap myBitmap;
                myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                create_room_pic.setImageBitmap(myBitmap);
            }
            if (isService) {
                DBFileEncrypt encrypt = new DBFileEncrypt();
                encrypt.setMessageID(groupId);
                encrypt.setStory(false);
                encrypt.setCreatedDate(String.valueOf(System.currentTimeMillis()));
                encrypt.setFileType("jpg");
                // The DB row is saved before the upload service starts, so the row already exists
                // when the service runs.
                encrypt.save();
                Intent intent = new Intent(activity, UploadGroupPicutreService.class);
                intent.putExtra("groupId", groupId);
                intent.putExtra("filePath", f.getAbsolutePath());
                activity.startService(intent);
            }
        } catch (Exception exc) {
            Utils.reportException(exc);
        }
    }

    /**
     * On OK it keeps the crop's output URI and previews it, and the empty groupId is not used in
     * preview mode; a cancelled crop leaves any earlier groupUri in place.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            groupUri = Crop.getOutput(result);
            saveFile(groupUri, false, "");
        } else if (resultCode == Crop.RESULT_ERROR) {
            Utils.showToast(activity, getString(R.string.some_problem_occured));
        }
    }

    public void showCameraIntent() {
        // Marks the app to stay alive while the external camera app is in the foreground.
        BaseActivity.setIsKeepAliveInBackground(true);
        imageUri = FileUtils.getTempImageFullUri(activity);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File profileImage = new File(imageUri.getPath());
        // The camera gets a FileProvider content URI whose authority is the package name plus
        // ".provider", while imageUri keeps the file form that openCamera later passes to the
        // crop.
        cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", profileImage));
        startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private void openImageIntent() {
        imageUri = FileUtils.getTempImageFullUri(activity);
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = activity.getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // Builds one explicit capture intent per installed camera activity, each pointed at
        // imageUri as its output.
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.profilePicture));

        BaseActivity.setIsKeepAliveInBackground(true);
        // The chooser result comes back under GALLERY_IMAGE_ACTIVITY_REQUEST_CODE, and openCamera
        // then decides whether imageUri or the returned data is the source.
        chooserIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(chooserIntent, GALLERY_IMAGE_ACTIVITY_REQUEST_CODE);

    }

    /**
     * Each option cancels the dialog before it launches its picker, so the dialog never stays
     * under the camera or the gallery.
     */
    public void showGroupImageAlert() {
        final Dialog alertDialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Dialog_Alert);
        alertDialog.setContentView(R.layout.image_picker_dialog);
        TextView cameraImage = (TextView) alertDialog.findViewById(R.id.cameraImage);
        TextView galleryImage = (TextView) alertDialog.findViewById(R.id.galleryImage);
        TextView cancelImage = (TextView) alertDialog.findViewById(R.id.cancelImage);
        cameraImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                showCameraIntent();

            }
        });
        galleryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                openImageIntent();
            }
        });
        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Runs these checks in order: validate, at least two selected users, network available, chat
     * server connected; only then does it create the group. Every early exit dismisses the
     * progress dialog that onClick showed.
     */
    public void onNextClick() {

        if (validate()) {


            int count = 0;
            for (int i = 0; i < activity.chattedUsers.size(); i++) {
                if (((DBRavnUser) activity.chattedUsers.get(i)).isSelected()) {
                    count = count + 1;
                }
            }

            // The creator is not counted, so a single selected user gives count 1 and stops with
            // the participant message, while two selected users continue.
            if (count < 2) {
                CommonProgressDialog.dismissDialog();
                Toast.makeText(activity, R.string.participant_msg, Toast.LENGTH_LONG).show();
                return;
            }

            groupId = String.valueOf(System.currentTimeMillis());
            groupName = create_room_name.getText().toString().trim();
            memberFee = edtMemberFee.getText().toString().trim();

            try {
                for (int d = 0; d < activity.chattedUsers.size(); d++) {
                    DBRavnUser user = (DBRavnUser) activity.chattedUsers.get(d);
                    if (user.isSelected()) {
                        // The list is not cleared first, so a repeated attempt appends the same
                        // users again; the check on jsonArray below keeps the stored members free
                        // of repeats, but occupants gets an entry for every item.
                        activity.groupItemModelsSelected.add(user);
                    }
                }

                if (Utils.haveNetworkConnection(getContext())) {
                    Utils.showDialog(getActivity());
                    if (activity.groupItemModelsSelected.size() > 0) {
                        if (Utils.isChatServerConnected()) {
                            JSONArray jsonArray = new JSONArray();
                            List<Jid> occupants = new ArrayList<>();
                            for (int i = 0; i < activity.groupItemModelsSelected.size(); i++) {
                                try {
                                    // Each JID is the phone number plus a fixed suffix; a number
                                    // that fails stringprep is reported and left out of occupants,
                                    // yet it still reaches jsonArray.
                                    occupants.add(JidCreate.bareFrom(activity.groupItemModelsSelected.get(i).getPhoneNumber() + "@203.0.113.10"));
                                } catch (XmppStringprepException e) {
                                    Utils.reportException(e);
                                }
                                // The duplicate check searches the serialized array text, so a
                                // number found anywhere in that text, even inside a longer number,
                                // is not added again.
                                if (!jsonArray.toString().contains(activity.groupItemModelsSelected.get(i).getPhoneNumber()))
                                    jsonArray.put(activity.groupItemModelsSelected.get(i).getPhoneNumber());
                            }
                            // The comparison is against the whole serialized array text, and its
                            // result decides whether the creator's own id is appended to the
                            // stored member list.
                            if (!jsonArray.toString().equals(mUsername)) {
                                jsonArray.put(mUsername);
                            }
                            String subject = roomDesc.getText().toString();
                            // Room creation runs on the worker thread, and the local save and the
                            // move to the chat below go ahead without waiting for it.
                            CreateGroupUsingSocket createGroupDbUsingSocket = new CreateGroupUsingSocket(memberFee, groupType, groupName, groupId, subject, occupants);
                            createGroupDbUsingSocket.start();

                            // Uploads the cropped picture under the new groupId; if no crop was
                            // made, saveFile reports the resulting exception and the flow
                            // continues.
                            saveFile(groupUri, true, groupId);
                            DBGroupInfo groupInfo = new DBGroupInfo(groupName, jsonArray.toString(), mUsername, groupId);
                            // Stores the expected picture URL, built from the s3_endpoint string
                            // plus /groupfiles-bucket/GP_<groupId>.jpg, through
                            // setImageUpdateTime.
                            groupInfo.setImageUpdateTime(AppController.getInstance().getString(R.string.s3_endpoint) + "/groupfiles-bucket/GP_" + groupId + ".jpg");
                            groupInfo.setLastMessageTime(subject);
                            groupInfo.save();
                            // The private path stores the mute value 0 here, while the public path
                            // stores 1.
                            new DBGroupMuteNotifications(groupId, 0).save();
                            new DBGroupInfoNickName(groupId, groupName).save();

                            CommonProgressDialog.dismissDialog();
                            Intent i = new Intent(getActivity(), GroupChatActivity.class);
                            i.putExtra("active_chat_with", groupId);
                            i.putExtra("groupId", groupId);
                            i.putExtra("groupName", groupName);
                            i.putExtra("new_group", true);
                            i.putExtra("is_group_admin", true);
                            AppController.getInstance().setActiveUser(groupId);
                            // Same member-text formatting as in the broadcast receiver, e.g.
                            // ["111","222"] becomes 111, 222.
                            String trimmed = jsonArray.toString().replace("[", "").replace("]", "").replace("\"", "").replace(",", ", ");
                            i.putExtra("members", trimmed);
                            startActivity(i);
                            getActivity().finish();
                        } else {
                            CommonProgressDialog.dismissDialog();
                            Utils.callToast(getActivity(), getString(R.string.some_problem_occured));
                        }
                    } else {
                        CommonProgressDialog.dismissDialog();
                        Utils.callToast(getActivity(), getString(R.string.add_participants_participants));
                    }
                } else {
                    CommonProgressDialog.dismissDialog();
                    Utils.callToast(getActivity(), getString(R.string.no_internet_connection));
                }
            } catch (Exception e) {
                CommonProgressDialog.dismissDialog();
                Utils.reportException(e);
            }
        }
    }


    /**
     * Skips the participant count and passes null occupants; moving to the chat is left to the fee
     * API's success callback in createGroup, which uses the server's group_id rather than the
     * local timestamp.
     */
    private void onNextPublicClick() {
        if (validate()) {
            groupId = String.valueOf(System.currentTimeMillis());
            groupName = create_room_name.getText().toString().trim();
            memberFee = edtMemberFee.getText().toString().trim();
            if (Utils.haveNetworkConnection(getContext())) {
                Utils.showDialog(getActivity());
                if (Utils.isChatServerConnected()) {
                    String subject = roomDesc.getText().toString();
                    CreateGroupUsingSocket createGroupDbUsingSocket = new CreateGroupUsingSocket(memberFee, groupType, groupName, groupId, subject, null);
                    createGroupDbUsingSocket.start();
                } else {
                    CommonProgressDialog.dismissDialog();
                    Utils.callToast(getActivity(), getString(R.string.some_problem_occured));
                }
            } else {
                CommonProgressDialog.dismissDialog();
                Utils.callToast(getActivity(), getString(R.string.no_internet_connection));
            }
        }
    }


    /**
     * Checks run in this order: name, then description, then fee, and fee rules apply only when
     * the type equals exactly "public". Examples: a public fee of "05" or "0" fails with
     * start_with_0_err, an empty public fee fails with enter_member_fee, and any fee text passes
     * for a private group.
     */
    private boolean validate() {
        if (create_room_name.getText().toString().trim().equals("")) {
            CommonProgressDialog.dismissDialog();
            Utils.callToast(getContext(), getString(R.string.enter_group_name));
            return false;
        } else if (roomDesc.getText().toString().trim().equals("")) {
            CommonProgressDialog.dismissDialog();
            Utils.callToast(getContext(), getString(R.string.enter_group_desc));
            return false;
        } else if (edtMemberFee.getText().toString().trim().equals("")) {
            if (!TextUtils.isEmpty(groupType)) {
                if (groupType.equals("public")) {
                    CommonProgressDialog.dismissDialog();
                    Utils.callToast(getContext(), getString(R.string.enter_member_fee));
                    return false;
                }
            }
        } else if (edtMemberFee.getText().toString().trim().startsWith("0")) {
            if (!TextUtils.isEmpty(groupType)) {
                if (groupType.equals("public")) {
                    CommonProgressDialog.dismissDialog();
                    Utils.callToast(getContext(), getString(R.string.start_with_0_err));
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Back from a public form finishes the activity outright, while any other type goes
        // through the activity's onBackPressed.
        switch (v.getId()) {
            case R.id.tvBack:
                if (!TextUtils.isEmpty(groupType)) {
                    if (groupType.equalsIgnoreCase("public")) {
                        activity.finish();
                    } else {
                        activity.onBackPressed();
                    }
                } else {
                    activity.onBackPressed();
                }
                break;

            case R.id.tvCreate:
            case R.id.nextButton:
                // The dialog is shown before either path runs, and each failure branch inside them
                // dismisses it again.
                CommonProgressDialog.showDialog(getActivity(), getString(R.string.please_wait));
                if (groupType.equals("public")) {
                    onNextPublicClick();
                } else {
                    onNextClick();
                }
                break;
        }
    }

    @Override
    public void onRemove(int mPosition) {
        if (mPosition < 0) return;
        DBRavnUser ravnUser = (DBRavnUser) activity.chattedUsers.get(mPosition);
        ravnUser.setSelected(false);
        // Removal matches by equals, so a user not in the list leaves it unchanged.
        activity.groupItemModelsSelected.remove(ravnUser);
    }


    /**
     * Callbacks for CropHelper: a finished crop is copied to the profile image path, and each
     * outcome is reported with a toast.
     */
    CropHandler cropHandler = new CropHandler() {
        @Override
        public void onPhotoCropped(Uri uri) {
            String path = FileUtils.getProfileImageFullPath(activity);
            // The toast reports the boolean result of FileUtils.saveFile.
            boolean result = FileUtils.saveFile(uri, path);
            if (result) {
                Utils.showToast(activity, "File saved to " + path);
            } else {
                Utils.showToast(activity, "Some problem occurred.");
            }
        }

        @Override
        public void onCropCancel() {
            Utils.showToast(activity, "Crop cancel");
        }

        @Override
        public void onCropFailed(String message) {
            Utils.showToast(activity, "Crop failed");
        }

        @Override
        public org.hybridsquad.android.library.CropParams getCropParams() {
            // Returns a new default CropParams on every call and keeps it in mCropParams.
            mCropParams = new CropParams();
            return mCropParams;
        }

        @Override
        public Activity getContext() {
            return activity;
        }
    };

    @Override
    public void onRemove(DBRavnUser ravnUser) {
        ravnUser.setSelected(false);
        activity.groupItemModelsSelected.remove(ravnUser);
    }

    /**
     * Copies the request values at construction, so later changes to the fragment's fields do not
     * change a request that is already running.
     */
    class CreateGroupUsingSocket extends Thread {
        private String mGroupName, mGroupId, groupType, memberFee, subject;
        private List<Jid> occupents;

        public CreateGroupUsingSocket(String memberFee, String groupType, String groupName, String groupId, String subject, List<Jid> occupents) {
            mGroupName = groupName;
            mGroupId = groupId;
            this.occupents = occupents;
            this.groupType = groupType;
            this.memberFee = memberFee;
            this.subject = subject;
        }

        public void run() {
            // Thread.run does nothing for a thread built without a Runnable, so the real work is
            // the createGroup call on this worker thread.
            super.run();
            createGroup(memberFee, groupType, mGroupName, mGroupId, subject, occupents);
        }

    }

    /**
     * Called on the worker thread. Public groups go to the fee API, and any other type calls
     * SmackConnection.createGroup with the local id, name, subject and occupants. A SmackException
     * is reported, and exceptions from sending the API request are printed.
     */
    private void createGroup(String memberFee, String groupType, String mGroupName, final String mGroupId, final String subject, List<Jid> occupents) {
        if (groupType.equals("public")) {
            try {
                APIHandler.shared().createGroupWithFeeApi(AppController.getInstance(), mGroupName, subject, memberFee, mUsername, new APIListener() {

                    @Override
                    public void success(Object response) {
                        // Expects a JSON object with status "1" and a room_data array whose first
                        // item holds group_id, group_name and group_admin.
                        if (response != null) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(response.toString());
                                // Status is compared as a string, so any value other than "1"
                                // shows the generic problem toast.
                                if (jsonObject.getString("status").equals("1")) {
                                    Toast.makeText(AppController.getInstance(), getString(R.string.groupCreated), Toast.LENGTH_LONG).show();
                                    JSONArray dataArray = jsonObject.getJSONArray("room_data");
                                    if (dataArray != null && dataArray.length() > 0) {
                                        String newGroupId = dataArray.getJSONObject(0).getString("group_id");
                                        String newGroupName = dataArray.getJSONObject(0).getString("group_name");
                                        String groupAdmin = dataArray.getJSONObject(0).getString("group_admin");
                                        // Removes the same suffix that the private path appends to
                                        // occupant JIDs, so the stored admin and member list hold
                                        // the plain number.
                                        groupAdmin = groupAdmin.replace("@203.0.113.10", "");
                                        // Uploads the picture under the server-issued id instead
                                        // of the local timestamp.
                                        saveFile(groupUri, true, newGroupId);
                                        JSONArray jsonArray = new JSONArray();
                                        jsonArray.put(groupAdmin);

                                        DBGroupInfo groupInfo = new DBGroupInfo(newGroupName, jsonArray.toString(), groupAdmin, newGroupId, subject);
                                        groupInfo.setLastMessageTime(subject);
                                        groupInfo.save();

                                        // The admin is saved with the "@@PUBLICADMIN" marker,
                                        // which the static-group check below reads back.
                                        DBGroupInfoAdmins dbGroupInfoAdmins = new DBGroupInfoAdmins(newGroupId, groupAdmin + "@@PUBLICADMIN");
                                        dbGroupInfoAdmins.save();

                                        new DBGroupMuteNotifications(newGroupId, 1).save();
                                        new DBGroupInfoNickName(newGroupId, newGroupName).save();

                                        // Replaces the subject stored through setLastMessageTime
                                        // just above with an empty string.
                                        DBGroupInfo.updateGroupLastMessageTime(newGroupId, "");
                                        // Same URL pattern as the private path, but built on the
                                        // server's group id.
                                        DBGroupInfo.updateGroupImageUpdateTime(newGroupId, AppController.getInstance().getString(R.string.s3_endpoint) + "/groupfiles-bucket/GP_" + newGroupId + ".jpg");
                                        CommonProgressDialog.dismissDialog();


                                        // Reads back the rows saved above and marks the group as
                                        // static when its admin is "ravnadmin" or its admins text
                                        // contains the marker.
                                        boolean isStaticGroup = false;
                                        if ((DBGroupInfo.getGroup(newGroupId).getGroupAdmin()).equals("ravnadmin")
                                                || DBGroupInfoAdmins.getGroupInfo(newGroupId).getAdmins().contains("@@PUBLICADMIN")) {
                                            isStaticGroup = true;
                                        } else {
                                            isStaticGroup = false;
                                        }


                                        Intent i = new Intent(getActivity(), GroupChatActivity.class);
                                        i.putExtra("active_chat_with", newGroupId);
                                        i.putExtra("groupId", newGroupId);
                                        i.putExtra("groupName", newGroupName);
                                        i.putExtra("new_group", true);
                                        i.putExtra("is_group_admin", true);
                                        i.putExtra("is_static_group", isStaticGroup);
                                        AppController.getInstance().setActiveUser(newGroupId);
                                        // The member list is passed as raw JSON text here, unlike
                                        // the private path, which strips the brackets and quotes.
                                        i.putExtra("members", jsonArray.toString());
                                        startActivity(i);
                                        getActivity().finish();
                                    } else {
                                        CommonProgressDialog.dismissDialog();
                                        Toast.makeText(AppController.getInstance(), AppController.getInstance().getString(R.string.some_problem_occured), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    CommonProgressDialog.dismissDialog();
                                    Toast.makeText(AppController.getInstance(), AppController.getInstance().getString(R.string.some_problem_occured), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                // Parse errors in the response are reported without showing a
                                // toast.
                                Utils.reportException(e);
                            }
                        }
                    }

                    @Override
                    public void failure(Object error) {
                        // On API failure it dismisses the dialog and shows the error object's
                        // text.
                        CommonProgressDialog.dismissDialog();
                        Toast.makeText(AppController.getInstance(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                SmackConnection.getInstance(getContext()).createGroup(mGroupId, mGroupName, subject, occupents);
            } catch (SmackException e) {
                Utils.reportException(e);

            }
        }
    }

    @Override
    public void onDestroy() {
        // Clean up the cache
        if (cropHandler.getCropParams() != null) {
            // Passes the uri of the CropParams returned by this second getCropParams call to
            // CropHelper for removal.
            CropHelper.clearCachedCropFile(cropHandler.getCropParams().uri);
        }
        super.onDestroy();
    }
}
