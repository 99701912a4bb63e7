/*
 * Shows one broadcast list's name, description and members, and lets the user rename it or open a
 * member's chat or profile. onViewCreated reads the broadcast id and binds the views, and onResume
 * reloads the broadcast and its description from the database on every resume. The stored member
 * field is parsed into a JSON array of user names, which UsersAdapter looks up one user at a time
 * as rows are drawn. Each row chooses an avatar from the encrypted profile-image record and may
 * start DownloadS3UserImageService when that image is missing.
 */
package com.app.rcn.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.database.DBBroadcast;
import com.app.rcn.database.DBBroadcastDesc;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.DownloadS3UserImageService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.ChangeBroadcastDetailListener;
import com.app.rcn.utils.ConfirmationDialog;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.views.ChatActivity;
import com.app.rcn.views.ContactProfileActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BroadcastInfoFragment extends Fragment implements ChangeBroadcastDetailListener{

    private TextView broadcastName, broadcastDesc;
    private ListView broadcastList;
    private JSONArray memberArray;
    private String broadcastId;
    private DBBroadcast broadcast;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_broadcast_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The id must be in the fragment arguments; onResume uses it for both database lookups.
        broadcastId = getArguments().getString("broadcastId");

        broadcastList = (ListView) view.findViewById(R.id.broadcastList);
        broadcastName = (TextView) view.findViewById(R.id.broadcastName);
        broadcastDesc = (TextView) view.findViewById(R.id.broadcastDesc);
        TextView headerTitle = (TextView) view.findViewById(R.id.select_created_job_title_tv);
        headerTitle.setText(getString(R.string.broadcast_list_info));

        broadcastName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // broadcast is only set once onResume has found a record, so the dialog receives
                // whatever onResume last loaded.
                new ConfirmationDialog().changeBroadcastName(getActivity(), broadcast, broadcastName, BroadcastInfoFragment.this);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Loading here rather than in onViewCreated means the name, members and description
            // are read again each time the fragment comes back to the foreground.
            List<DBBroadcast> broadcasts = DBBroadcast.getBroadcastInfo(broadcastId);
            // Only the first matching record is used. With no record, the name and member list are
            // left as they were.
            if (broadcasts.size() > 0) {
                broadcast = broadcasts.get(0);
                broadcastName.setText(broadcast.getName());
                String members = broadcast.getMembers();
                // The members field is parsed as a JSON array; a parse failure is caught below and
                // reported, and no adapter is set.
                memberArray = new JSONArray(members);
                broadcastList.setAdapter(new UsersAdapter());
            }

            List<DBBroadcastDesc> broadcastDescs = DBBroadcastDesc.getBroadcastInfo(broadcastId);
            if (broadcastDescs != null && broadcastDescs.size()>0) {
                DBBroadcastDesc dbBroadcastDesc = broadcastDescs.get(0);
                // The description view is only written when the stored text is non-empty, so
                // otherwise the layout's own text stays.
                if (dbBroadcastDesc != null && !TextUtils.isEmpty(dbBroadcastDesc.getDescription())) {
                    broadcastDesc.setText(dbBroadcastDesc.getDescription());
                }
            }
        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    /**
     * This listener callback has no body, so nothing on this screen reacts to it.
     */
    @Override
    public void update() {

    }


    /**
     * Rows are backed by memberArray, which onResume sets just before creating the adapter.
     * getItem and getItemId return fixed values, so each row works from its position alone.
     */
    class UsersAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return memberArray.length();
        }

        @Override
        public Object getItem(int i) {
            return "";
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            try {

                // Each array entry is a user name, and the user is looked up again every time the
                // row is bound.
                final DBRavnUser friend = DBRavnUser.ravnUserOfUserName(memberArray.getString(position));


                // Recycled row views are reused; a new one is inflated only when none is passed
                // in.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.friend_list_row, null, false);
                }

                ImageView imgApproveBtn = (ImageView) view.findViewById(R.id.imgApproveBtn);
                ImageView imgIngoreBtn = (ImageView) view.findViewById(R.id.imgIngoreBtn);
                TextView tvUserStatus = (TextView) view.findViewById(R.id.tvUserStatus);
                RelativeLayout list_item_section_layout = (RelativeLayout) view.findViewById(R.id.list_item_section_layout);

                // The shared friend row has request buttons, a status label and a section header,
                // all hidden for broadcast members.
                imgApproveBtn.setVisibility(View.GONE);
                imgIngoreBtn.setVisibility(View.GONE);
                tvUserStatus.setVisibility(View.GONE);
                list_item_section_layout.setVisibility(View.GONE);
                final ImageView profilePic = (ImageView) view.findViewById(R.id.profile_pic);
                CircleImageView onOff = (CircleImageView) view.findViewById(R.id.on_off);
                String name = friend.getName();
                Bitmap circleBitmap = null;
                // The placeholder avatar uses the first character, upper-cased. It is only built
                // for names longer than one character. Where it stays null, the layout's placeholder
                // is shown before the branches below.
                if (name.length() > 1) {
                    String firstTwo = name.substring(0, 1).toUpperCase();
                    Bitmap bitmap = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50.0F, firstTwo);
                    circleBitmap = Utils.addBorderToCircularBitmap(bitmap, 2, Color.parseColor("#6A23A8"));
                }
                if (circleBitmap != null) profilePic.setImageBitmap(circleBitmap);
                else profilePic.setImageResource(R.drawable.ph_icon);

                // The image record is keyed by the member's phone number with a fixed suffix
                // appended. The thumb path acts as a state: "Failed" uses stored profile data or
                // the letter avatar, "Downloading" keeps the letter avatar, an existing file is
                // loaded from the image cache, and an empty encrypted path or "Paused" starts a
                // download.
                DBEncryptedProfileImage encryptedImage = DBEncryptedProfileImage.findFileByJID(friend.getPhoneNumber() + "@203.0.113.10");
                if (encryptedImage != null) {
                    if (!TextUtils.isEmpty(encryptedImage.getThumbPath())) {
                        if (encryptedImage.getThumbPath().equalsIgnoreCase("Failed")) {
                            if (!friend.isEmptyProfileImageData())
                                ImageUtils.setProfileImage(getActivity(),profilePic, friend);
                            else {
                                if (circleBitmap != null) {
                                    profilePic.setImageBitmap(circleBitmap);
                                }
                            }
                        } else if (encryptedImage.getThumbPath().equalsIgnoreCase("Downloading")) {
                            if (circleBitmap != null) {
                                profilePic.setImageBitmap(circleBitmap);
                            }
                        } else if (new File(encryptedImage.getThumbPath()).exists()) {
                            profilePic.setImageBitmap(AppController.getInstance().getImageLoaderService().loadImageFromCache(encryptedImage.getjID(), false));
                        } else if (TextUtils.isEmpty(encryptedImage.getEncryptedFilePath()) || encryptedImage.getThumbPath().equalsIgnoreCase("Paused")) {
                            // The record is marked "Downloading" before the service starts. Later
                            // binds of the same row then take the "Downloading" branch instead of
                            // starting another download.
                            DBEncryptedProfileImage.updateImagePaths(friend.getPhoneNumber() + "@203.0.113.10", "Downloading", "Downloading");
                            Intent intent = new Intent(getActivity(), DownloadS3UserImageService.class);
                            // The file name is the part of the thumb path before the first match
                            // of the regex ".enc" (its dot matches any character), reduced to its
                            // last path segment. Example: "/x/abc.jpg.enc" gives "abc.jpg".
                            intent.putExtra("filename", new File(encryptedImage.getThumbPath().split(".enc")[0]).getName());
                            intent.putExtra("jid", friend.getPhoneNumber() + "@203.0.113.10");
                            intent.putExtra("userid", friend.getPhoneNumber());
                            intent.putExtra("number", friend.getPhoneNumber());
                            intent.putExtra("isGroup", false);
                            intent.putExtra("isStory", false);
                            intent.putExtra("isProfileImage", true);
                            intent.putExtra("encryptFileExists", false);
                            intent.putExtra("thumbFileExists", true);
                            getActivity().startService(intent);
                        }
                    } else {
                        // The thumb path is empty in this branch, so the "Paused" test does not
                        // match and only an empty encrypted path starts the download. The file
                        // name is then the phone number plus ".jpg".
                        if (TextUtils.isEmpty(encryptedImage.getEncryptedFilePath()) || "Paused".equalsIgnoreCase(encryptedImage.getThumbPath())) {
                            DBEncryptedProfileImage.updateImagePaths(friend.getPhoneNumber() + "@203.0.113.10", "Downloading", "Downloading");
                            Intent intent = new Intent(getActivity(), DownloadS3UserImageService.class);
                            intent.putExtra("filename", friend.getPhoneNumber() + ".jpg");
                            intent.putExtra("jid", friend.getPhoneNumber() + "@203.0.113.10");
                            intent.putExtra("userid", friend.getPhoneNumber());
                            intent.putExtra("number", friend.getPhoneNumber());
                            intent.putExtra("isGroup", false);
                            intent.putExtra("isStory", false);
                            intent.putExtra("isProfileImage", true);
                            intent.putExtra("encryptFileExists", false);
                            getActivity().startService(intent);
                        }
                    }
                } else {
                    // With no image record, stored profile data is drawn if present; otherwise the
                    // letter avatar stays.
                    if (!friend.isEmptyProfileImageData())
                        ImageUtils.setProfileImage(getActivity(), profilePic, friend);
                    else {
                        if (circleBitmap != null) {
                            profilePic.setImageBitmap(circleBitmap);
                        }
                    }
                }
                // Tapping the avatar opens the member's contact profile, keyed by phone number.
                profilePic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(BroadcastInfoFragment.this.getContext(), ContactProfileActivity.class);
                        intent.putExtra("number", friend.getPhoneNumber());
                        BroadcastInfoFragment.this.getContext().startActivity(intent);
                    }
                });
                profilePic.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(BroadcastInfoFragment.this.getContext(), ContactProfileActivity.class);
                        intent.putExtra("number", friend.getPhoneNumber());
                        BroadcastInfoFragment.this.getContext().startActivity(intent);
                    }
                });
                TextView tvFriendName = (TextView) view.findViewById(R.id.tvFriendName);
                tvFriendName.setText(friend.getName());
                // Offline and Blocked both show the offline dot, Available shows online and Away
                // shows away. Any other status leaves the dot's background unchanged.
                if (friend.getUserStatus() == Constants.UserStatus.Offline) {
                    onOff.setBackgroundResource(R.drawable.offline);
                } else if (friend.getUserStatus() == Constants.UserStatus.Blocked) {
                    onOff.setBackgroundResource(R.drawable.offline);
                } else if (friend.getUserStatus() == Constants.UserStatus.Available) {
                    onOff.setBackgroundResource(R.drawable.online);
                } else if (friend.getUserStatus() == Constants.UserStatus.Away) {
                    onOff.setBackgroundResource(R.drawable.away);
                }

                // The member is looked up again when the row is tapped rather than when it was
                // bound. Chat opens only when the status is not Blocked, PendingRequest,
                // SentRequest or NotRegistered, with the active user set before ChatActivity
                // starts.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            DBRavnUser friend = DBRavnUser.ravnUserOfUserName(memberArray.getString(position));
                            if (friend.getUserStatus() != Constants.UserStatus.Blocked && friend.getUserStatus() != Constants.UserStatus.PendingRequest && friend.getUserStatus() != Constants.UserStatus.SentRequest && friend.getUserStatus() != Constants.UserStatus.NotRegistered) {
                                AppController.getInstance().setActiveUser(friend.getPhoneNumber());
                                Intent openDashboardIntent = new Intent(getContext(), ChatActivity.class);
                                openDashboardIntent.putExtra("active_chat_with", friend.getPhoneNumber());
                                getContext().startActivity(openDashboardIntent);
                            }
                            // Pending and sent requests get a toast explaining why no chat opened.
                            // Blocked and unregistered members get no feedback.
                            if (friend.getUserStatus() == Constants.UserStatus.PendingRequest) {
                                Toast.makeText(getContext(), R.string.toast_for_pending_request, Toast.LENGTH_SHORT).show();
                            } else if (friend.getUserStatus() == Constants.UserStatus.SentRequest) {
                                Toast.makeText(getContext(), R.string.toast_for_sent_request, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Utils.reportException(e);
                        }
                    }
                });


            } catch (Exception e) {
                // Any failure while binding is reported, and the row is returned as far as it was
                // filled.
                Utils.reportException(e);
            }
            return view;
        }
    }
}
