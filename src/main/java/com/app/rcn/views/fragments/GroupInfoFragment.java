/*
 * Shows a group's details in a member list, with the group name, description, image, mute switch,
 * invite link and media entry in a header view and exit/delete controls in a footer view.
 * Arguments from onCreate supply the group id, and onViewCreated reads the local group, nickname,
 * admin and mute records to fill the header. onResume reloads the group record and fetches the
 * member list from the server, and that response rewrites the stored admin string. The group image
 * comes from a decrypted local file, or from a download service whose broadcasts call
 * setGroupImage again, or from a Glide load of a stored value. The receiver registered in onCreate
 * is unregistered in onDestroy, which also deletes the decrypted image copy.
 */
package com.app.rcn.views.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBGroupInfoAdmins;
import com.app.rcn.database.DBGroupInfoNickName;
import com.app.rcn.database.DBGroupMuteNotifications;
import com.app.rcn.events.GroupUpdateEvent;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.DownloadS3GroupProfileImageService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.DecryptFiles;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.adapter.GroupInfoMembersAdapter;
import com.app.rcn.views.models.GroupMembers;
import com.app.rcn.xmpp.SmackConnection;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfoFragment extends Fragment implements GroupInfoMembersAdapter.GroupMemberListener {

    /**
     * Each dimension passed to key is recorded here once; access is synchronized on the list
     * itself.
     */
    private final ArrayList<Integer> sizes = new ArrayList<>();
    private static final String PREFIX_GENERIC = "generic" ;
    /**
     * Rebuilt from scratch on every getGroupMembers call and handed to the member adapter.
     */
    public List<GroupMembers> arGroupMembers;
    private String groupId;
    private ListView membersList;
    private DBGroupInfo dbGroupInfo;
    SwitchCompat notificationOnOff;
    LinearLayout ll_muteNotification;
    private ImageView groupImage, editImage;
    View footerLayout;
    DBGroupInfoNickName dbGroupInfoNickName;
    TextView groupInfoName;
    private RelativeLayout participantsLayout;
    private TextView inviteViaLink;
    private BroadcastReceiver broadcastReceiver;
    boolean isAdmin = false, isMember = false, isStaticGroup = false;
    DBGroupInfoAdmins dbGroupInfoAdmins;
    DBGroupMuteNotifications dbGroupMuteNotifications;
    /**
     * Decrypted copy of the group image, kept so onDestroy can delete it.
     */
    File file;

    /**
     * Listens for the upload and download broadcasts and redraws the image from the current group
     * record. This is how a download started by setGroupImage shows up once it finishes.
     */
    private void registerBroadcastReciver() {
        IntentFilter filter;
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "s3_group_image_uploaded":
                    case "s3_group_image_downloaded":
                        if (dbGroupInfo != null) {
                            setGroupImage(dbGroupInfo);
                        }
                        break;
                }
            }
        };

        filter = new IntentFilter("s3_group_image_downloaded");
        filter.addAction("s3_group_image_uploaded");
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required here, since containsKey is called without a null check. The group
        // id read here feeds every database lookup, and onViewCreated calls equals on it.
        Bundle extras = getArguments();
        if (extras.containsKey("active_chat_with")) {
            groupId = extras.getString("active_chat_with");
        }
        registerBroadcastReciver();
    }

    private EventBus bus = EventBus.getDefault();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        bus.register(this);
        return inflater.inflate(R.layout.fragment_group_info, container, false);
    }

    @Subscribe
    public void onGroupUpdateEvent(GroupUpdateEvent groupUpdateEvent) {
        if (!TextUtils.isEmpty(groupUpdateEvent.getUrl())) {
            Bitmap myBitmap = BitmapFactory.decodeFile(groupUpdateEvent.getUrl());
            groupImage.setVisibility(View.VISIBLE);
            groupImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            groupImage.setImageBitmap(myBitmap);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(view, getActivity());
        // Any of these three records may be null when nothing has been stored for the group yet;
        // later code checks each one before use.
        dbGroupMuteNotifications = DBGroupMuteNotifications.getGroupInfo(groupId);
        dbGroupInfoNickName = DBGroupInfoNickName.getGroupInfo(groupId);
        dbGroupInfoAdmins = DBGroupInfoAdmins.getGroupInfo(groupId);

        LayoutInflater inflator1 = getActivity().getLayoutInflater();
        View headerLayout = inflator1.inflate(R.layout.group_header_layout, null);
        footerLayout = inflator1.inflate(R.layout.group_footer_layout, null);
        participantsLayout = (RelativeLayout) headerLayout.findViewById(R.id.participantsLayout);
        TextView onExitClick = footerLayout.findViewById(R.id.onExitClick);
        TextView onDeleteClick = footerLayout.findViewById(R.id.onDeleteClick);
        textViewTotalParticipants = footerLayout.findViewById(R.id.textView_total_participants);

        Bundle intent = getArguments();
        if (intent != null){
            if(intent.containsKey("isMember")) {
                isMember = intent.getBoolean("isMember");
            }
            if(intent.containsKey("is_static_group")) {
                isStaticGroup = intent.getBoolean("is_static_group");
            }
        }

        membersList = view.findViewById(R.id.group_info_member);
        membersList.addHeaderView(headerLayout);
        membersList.addFooterView(footerLayout);
        TextView description = headerLayout.findViewById(R.id.groupInfoDesc);
        groupInfoName = headerLayout.findViewById(R.id.groupInfoName);
        TextView media = headerLayout.findViewById(R.id.groupMediaInfo);

        groupImage = (ImageView) headerLayout.findViewById(R.id.groupImage);
        editImage = (ImageView) headerLayout.findViewById(R.id.editImage);
        inviteViaLink = (TextView) headerLayout.findViewById(R.id.inviteViaLink);
        String[] staticGroup = AppController.getInstance().getApplicationContext().getResources().getStringArray(R.array.static_group);

        // For the listed static groups, and for the group matching the ensegundos string, the mute
        // flag is stored as 1 and the switch is checked. Both happen before the change listener
        // below is attached, so setChecked triggers no second write.
        if (Arrays.asList(staticGroup).contains(groupId) || groupId.equals(getResources().getString(R.string.ensegundos))){
            ll_muteNotification = (LinearLayout) headerLayout.findViewById(R.id.ll_muteNotification);
            notificationOnOff = (SwitchCompat) headerLayout.findViewById(R.id.notificationOnOff);
            updateNotification(true);
            notificationOnOff.setChecked(true);
        }else{
            ll_muteNotification = (LinearLayout) headerLayout.findViewById(R.id.ll_muteNotification);
            notificationOnOff = (SwitchCompat) headerLayout.findViewById(R.id.notificationOnOff);
            // Other groups show the stored flag, and a missing record counts as unmuted.
            if (dbGroupMuteNotifications != null && dbGroupMuteNotifications.isMuteNotification() == 1) {
                notificationOnOff.setChecked(true);
            } else { notificationOnOff.setChecked(false); }
        }

        notificationOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bool) {
                updateNotification(bool);
            }
        });

        // Only the first matching record is used; if none exists, dbGroupInfo stays null and the
        // header keeps its layout defaults.
        List<DBGroupInfo> groupInfoList = DBGroupInfo.getGroupInfo(groupId);
        if (groupInfoList != null && groupInfoList.size() > 0) {
            dbGroupInfo = groupInfoList.get(0);

            if (dbGroupInfo != null){
                String groupDesc = dbGroupInfo.getLastMessageTime();
                // Visibility follows the stored value even for the three groups below that get
                // fixed description text.
                description.setVisibility(TextUtils.isEmpty(groupDesc) ? View.GONE: View.VISIBLE);

                if(dbGroupInfo.getGroupId().equals(getResources().getString(R.string.ensegundos))){
                    description.setText(getResources().getString(R.string.desc_ensegundos));
                } else if (dbGroupInfo.getGroupId().equals(getResources().getString(R.string.ravn_community))) {
                    description.setText(getResources().getString(R.string.desc_ravn_community));
                } else if (dbGroupInfo.getGroupId().equals(getResources().getString(R.string.crypto_talk))) {
                    description.setText(getResources().getString(R.string.desc_cryptotalk));
                } else{
                    description.setText(groupDesc);
                }

                if (dbGroupInfoNickName != null){
                    // With a nickname stored, both names are shown, e.g. nickname "Team" and group
                    // "Sales" give "Team" on one line and "(Sales)" on the next.
                    groupInfoName.setText(dbGroupInfoNickName.getGroupInfoNickName() + "\n(" + dbGroupInfo.getName() + ")");
                } else{
                    groupInfoName.setText(dbGroupInfo.getName());
                }

                final String userID = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("ravn_jid", null);
                // The admin string comes from the record written by getGroupMembers if one exists,
                // otherwise from the group record. Admin status is a substring match of the user's
                // id against that comma-joined string.
                String groupAdmins = dbGroupInfoAdmins != null ? dbGroupInfoAdmins.getAdmins() : dbGroupInfo.getGroupAdmin();
                isAdmin = groupAdmins.contains(userID);
                // Non-admins lose the add-member, edit and image-edit controls.
                if (!isAdmin){
                    headerLayout.findViewById(R.id.addMember).setVisibility(View.GONE);
                    headerLayout.findViewById(R.id.edit_button).setVisibility(View.GONE);
                    headerLayout.findViewById(R.id.editImage).setVisibility(View.GONE);
                }
                setGroupImage(dbGroupInfo);
            }
        }

        inviteViaLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<DBGroupInfo> groupInfoList = DBGroupInfo.getGroupInfo(groupId);
                String userID = PreferenceManager.getDefaultSharedPreferences(getActivity ()).getString("ravn_jid", null);
                // Sharing needs a network connection and the user's id in the stored member
                // string; otherwise the tap does nothing.
                if (Utils.haveNetworkConnection(getActivity()) && groupInfoList.get(0).getGroupMembers().contains(userID)){
                    inviteViaLink();
                }
            }
        });

        ll_muteNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the switch and then stores its new state.
                notificationOnOff.setChecked(!notificationOnOff.isChecked());
                updateNotification(notificationOnOff.isChecked());
            }
        });

        media.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the group's media folder in the activity's container and adds it to the
                // back stack under "mediaFragment", so back returns here.
                FolderViewFragment folderViewFragment = new FolderViewFragment();
                Bundle args = new Bundle();
                args.putString("user", groupId);
                args.putString("group", "info");
                folderViewFragment.setArguments(args);
                getActivity().findViewById(R.id.container).setVisibility(View.VISIBLE);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container, folderViewFragment);
                transaction.addToBackStack("mediaFragment");
                transaction.commitAllowingStateLoss();
            }
        });

        // Static groups show the footer but hide the participant count and the participants
        // header.
        if (isStaticGroup){
            footerLayout.setVisibility(View.VISIBLE);
            textViewTotalParticipants.setVisibility(View.GONE);
            participantsLayout.setVisibility(View.GONE);
        }

        // Members get the exit action; non-members get delete instead.
        if (isMember){
            onExitClick.setVisibility(View.VISIBLE);
            onDeleteClick.setVisibility(View.GONE);
        }
        else{
            onExitClick.setVisibility(View.GONE);
            onDeleteClick.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The new nickname is shown only if a nickname record was loaded when the view was created;
     * otherwise the plain group name is shown.
     */
    public void changeGroupNickName(String groupNickName){
        if (dbGroupInfoNickName != null && dbGroupInfo != null){
            groupInfoName.setText(groupNickName + "\n(" + dbGroupInfo.getName() + ")");
        } else if (dbGroupInfo != null) {
            groupInfoName.setText(dbGroupInfo.getName());
        }
    }

    /**
     * Picks the image source in order: an encrypted file record, then the stored value passed to
     * Glide as the load source. For a record whose encrypted file is missing, a download service
     * is started, and its broadcast later calls this method again.
     */
    private void setGroupImage(DBGroupInfo dbGroupInfo) {
        DBFileEncrypt dbFileEncrypt = DBFileEncrypt.findMessageById(dbGroupInfo.getGroupId());
        if (dbFileEncrypt != null) {
            int maxImageSize = (int) getResources().getDimension(R.dimen._200jdp);
            // Evicts any cached bitmap under this record's key at the 200jdp size, so a replaced
            // image is not served from cache.
            AppController.getInstance().getBitmapCache().remove(key(String.valueOf(dbFileEncrypt.getId()), maxImageSize));
            if ((dbFileEncrypt.getEncryptedFilePath() != null) && !TextUtils.isEmpty(dbFileEncrypt.getEncryptedFilePath())) {
                File encryptedFile = new File(dbFileEncrypt.getEncryptedFilePath());
                if (encryptedFile.exists()) {
                    String encryptPath = dbFileEncrypt.getEncryptedFilePath();
                    // Decrypts on each call and keeps the result in the file field; Picasso's
                    // memory cache is skipped for the same reason as the eviction above.
                    file = new File(getDecryptPath(encryptPath));
                    if (!file.getPath().isEmpty() && file.exists()) {
                        Picasso.get().load(file)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .fit()
                                .placeholder(R.drawable.ic_action_group)
                                .error(R.drawable.ic_action_group)
                                .into(groupImage);
                    }
                } else {
                    Intent intent = new Intent(getActivity(), DownloadS3GroupProfileImageService.class);
                    // The service gets the file name with the .crypt suffix removed, e.g.
                    // "abc.jpg.crypt" becomes "abc.jpg".
                    intent.putExtra("filename", encryptedFile.getName().split(".crypt")[0]);
                    intent.putExtra("message_id", dbFileEncrypt.getMessageID());
                    intent.putExtra("isGroup", true);
                    intent.putExtra("isStory", false);
                    intent.putExtra("encryptFileExists", false);
                    getActivity().startService(intent);
                }
            }
        } else if (!TextUtils.isEmpty(dbGroupInfo.getImageUpdateTime())) {
            groupImage.setVisibility(View.VISIBLE);
            try {
                RavnGlide.with(groupImage.getContext())
                        .load(dbGroupInfo.getImageUpdateTime())
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.ic_action_group)
                        .error(R.drawable.ic_action_group)
                        .into(groupImage);
            } catch (Exception ignored) {
            }
        }
    }

    @OnCheckedChanged(R.id.notificationOnOff)
    void onMuteNotifications(CompoundButton button, boolean checked) {
        if (button.isPressed()) {
            updateNotification(checked);
        }
    }

    /**
     * Stores 1 for muted and 0 for unmuted, updating the group's existing record or creating one
     * if none exists.
     */
    private void updateNotification(boolean checked) {
        DBGroupMuteNotifications groupMuteNotifications = DBGroupMuteNotifications.getGroupInfo(groupId);
        if(groupMuteNotifications != null) {
            DBGroupMuteNotifications.updateGroupMuteNotification(groupId, checked ? 1 : 0);
        } else{
            DBGroupMuteNotifications groupNotification = new DBGroupMuteNotifications(groupId, checked ? 1 : 0);
            groupNotification.save();
        }
    }

    /**
     * Builds the bitmap-cache key as prefix, id and size joined by underscores, e.g. id "42" at
     * size 200 gives "generic_42_200".
     */
    public String key(String messageID, int dimension) {
        synchronized (sizes){
            if (!sizes.contains(dimension)) {
                sizes.add(dimension);
            }
        }
        return PREFIX_GENERIC + "_" + messageID + "_" + String.valueOf(dimension);
    }

    /**
     * Strips ".crypt" to get the plain file name, asks CacheHelper for a directory for that name,
     * and returns the path that DecryptFiles.decrypt reports.
     */
    private String getDecryptPath(String encryptPath) {
        File encryptFile = new File(encryptPath.replace(".crypt", ""));
        File decryptedDir = CacheHelper.getDecryptedDir(encryptFile.getName());
        return DecryptFiles.decrypt(encryptPath, getResources().getString(R.string.kms_cmk_id), decryptedDir.getAbsolutePath());
    }

    @Override
    public void onDestroy() {
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
        }
        if (file != null && file.exists()) {
            file.delete();
        }
        super.onDestroy();
    }

    /**
     * Passing the HTML through a temporary TextView turns the tags into styled text, and toString
     * then yields the plain text sent in the share intent.
     */
    private void inviteViaLink(){
        String description = "Would you like to chat with us on RAVN APP, a secure, private and invisible chat app. <b>It's free!</b><br/><br/>"+ getString(R.string.link) +"group/"+groupId;
        TextView temp = new TextView(getActivity());
        temp.setText(Html.fromHtml(description));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Group Invite");
        shareIntent.putExtra(Intent.EXTRA_TEXT, temp.getText().toString());
        startActivity(Intent.createChooser(shareIntent,"Share using"));
    }

    @Override
    public void onResume() {
        super.onResume();

        PreferenceManager.getDefaultSharedPreferences(getContext()).getString("ravn_jid", null);

        try {
            if (!isStaticGroup) {
                // Reloads the group record so the adapter built later gets current data. The
                // invite link is shown only to admins of non-static groups.
                List<DBGroupInfo> groupInfoList = DBGroupInfo.getGroupInfo(groupId);
                if (groupInfoList != null && groupInfoList.size() > 0) {
                    dbGroupInfo = groupInfoList.get(0);
                    inviteViaLink.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
                }
            } else {
                participantsLayout.setVisibility(View.GONE);
                inviteViaLink.setVisibility(View.GONE);
            }

            // Clears the old adapter so a stale list is not shown while the fetch is in flight;
            // static groups get no list at all.
            membersList.setAdapter(null);

            if (!isStaticGroup) {
                getGroupMembers();
            }

            // The reconnect runs on a worker thread because connect does network work. It is
            // attempted only when a connection object exists but is not connected or not
            // authenticated, and errors are reported rather than thrown.
            if(SmackConnection.xmppTcpConnection != null && (!SmackConnection.xmppTcpConnection.isConnected() || !SmackConnection.xmppTcpConnection.isAuthenticated())) {
                Thread connectSmack = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            SmackConnection smackConnection = SmackConnection.getInstance(getContext());
                            smackConnection.connect();
                        }catch (Exception localEx){
                            Utils.reportException(localEx);
                        }
                    }
                });
                connectSmack.start();
            }
        } catch (Exception ex) {
            Utils.reportException(ex);
        }
    }

    private void getGroupMembers() {
        arGroupMembers = new ArrayList<>();
        // On success, this parses "member_list", builds the member list and rewrites the stored
        // admin string. On failure, it falls back to a count of locally stored members.
        APIHandler.shared().groupMemberListingApi(AppController.getInstance(), groupId, AppController.getInstance().getMyUserId(), new APIListener(){
            public void success(Object result){
                StringBuilder builder = new StringBuilder();
                try {
                    JSONObject jobj = new JSONObject(result.toString());
                    JSONArray jsonArray = jobj.getJSONArray("member_list");
                    if(jsonArray.length() > 0) {
                        for(int i=0; i< jsonArray.length(); i++){
                            JSONObject subObj = jsonArray.getJSONObject(i);
                            GroupMembers result1 = new GroupMembers();
                            String affiliation = subObj.getString("affiliation");
                            String member = subObj.getString("member");
                            result1.setMember(subObj.getString("member"));
                            result1.setAffiliation(subObj.getString("affiliation"));
                            // Members whose affiliation is not "2" go into the admin string, each
                            // followed by a comma, e.g. a with "1" and b with "2" give "a,".
                            if(!affiliation.equals("2")){
                                builder.append(member);
                                builder.append(",");
                            }
                            // The entry named "admin" still counts for the admin string but is
                            // left out of the displayed list.
                            if(!member.equals("admin")){
                                arGroupMembers.add(result1);
                            }
                        }
                        // Sorted by member string in natural string order.
                        Collections.sort(arGroupMembers, new Comparator<GroupMembers>() {
                            @Override
                            public int compare(GroupMembers groupMembers, GroupMembers t1) {
                                return groupMembers.getMember().compareTo(t1.getMember());
                            }
                        });
                        if(dbGroupInfoAdmins != null){
                            DBGroupInfoAdmins.updateGroupAdmins(groupId, builder.toString());
                        }else{
                            dbGroupInfoAdmins = new DBGroupInfoAdmins(groupId, builder.toString());
                            dbGroupInfoAdmins.save();
                        }
                        // The adapter is set only when at least one member remains; an empty
                        // member_list leaves the list cleared and skips the admin update.
                        if(arGroupMembers.size() > 0) {
                            textViewTotalParticipants.setVisibility(View.GONE);
                            membersList.setAdapter(new GroupInfoMembersAdapter(arGroupMembers, dbGroupInfo, getContext(), GroupInfoFragment.this));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void failure(Object error) {
                // "Invalid admin" shows a count from the stored members JSON array, e.g. three
                // entries give "... 3 ..." between the two strings. Any other error is shown as a
                // toast.
                if(error.toString().equalsIgnoreCase("Invalid admin")){
                    if (dbGroupInfo == null) {
                        return;
                    }
                    String groupMembers = dbGroupInfo.getGroupMembers();
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = new JSONArray(groupMembers);
                        textViewTotalParticipants.setText(getString(R.string.there_are_total)+" "+jsonArray.length()+" "+getString(R.string.participants_in_group));
                        textViewTotalParticipants.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast.makeText(AppController.getInstance(), error.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private TextView textViewTotalParticipants;

    @Override
    public void onDestroyView() {
        if(broadcastReceiver != null && broadcastReceiver.isOrderedBroadcast()) {
            getActivity().unregisterReceiver(broadcastReceiver);
        }
        // Pairs with the register call in onCreateView.
        bus.unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onSelected(String groupId, String member) {
        try{
            if(dbGroupInfoAdmins != null){
                DBGroupInfoAdmins.updateGroupAdmins(groupId, dbGroupInfoAdmins.getAdmins()+member);
            }
            getGroupMembers();
        }catch(Exception e){
            Utils.reportException(e);
        }
    }

}
