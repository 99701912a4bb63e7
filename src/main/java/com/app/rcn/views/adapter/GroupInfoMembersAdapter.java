/*
 * Backs a list of group members: each recycled row gets the member's name, an admin label for
 * affiliation codes "1" and "3", the member number, and a profile image chosen from the
 * encrypted-image record, and a download service is started when that record shows no usable
 * thumbnail. A long press on any row but the current user's opens a dialog that can remove the
 * member or make them a moderator through APIHandler, each behind a yes/no confirmation and a
 * network check. A successful removal rewrites the stored member JSON and finishes the host
 * Activity with a "removed" result. A successful promotion is passed to GroupMemberListener.
 */
package com.app.rcn.views.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBGroupInfoAdmins;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.DownloadS3UserImageService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.ContactProfileActivity;
import com.app.rcn.views.models.GroupMembers;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.List;

public class GroupInfoMembersAdapter extends BaseAdapter {

    /**
     * Read directly by getCount and getItem, so it must be non-null. setUsers only swaps the
     * reference; the list view refreshes only when the caller notifies it.
     */
    private List<GroupMembers> users;
    Context context;
    private DBGroupInfo dbGroupInfo;
    /**
     * Shared by all rows. getView fetches it again by group id on every call, so it always holds
     * the last lookup.
     */
    DBGroupInfoAdmins dbGroupInfoAdmins;
    /**
     * Called only after a moderator request succeeds.
     */
    GroupMemberListener groupMemberListener;

    public void setUsers(List<GroupMembers> users) {
        this.users = users;
    }

    public Context getContext() {
        return context;
    }

    public DBGroupInfo getDbGroupInfo() {
        return dbGroupInfo;
    }

    public void setDbGroupInfo(DBGroupInfo dbGroupInfo) {
        this.dbGroupInfo = dbGroupInfo;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Only stores the references. The context must be an Activity for the removal path, which
     * casts it and finishes it.
     */
    public GroupInfoMembersAdapter(List<GroupMembers> users, DBGroupInfo dbGroupInfo, Context context,
                                   GroupMemberListener groupMemberListener) {
        setUsers(users);
        setContext(context);
        setDbGroupInfo(dbGroupInfo);
        this.groupMemberListener = groupMemberListener;
    }

    public int getCount() {
        return users.size();
    }

    public Object getItem(int position) {
        return users.get(position);
    }

    /**
     * Every row reports id 0, so item ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Holds the child views found once per inflated row. It is stored as the row's tag and reused
     * when that row is recycled.
     */
    public class ViewHolder {
        RelativeLayout list_item_section_layout;
        public TextView tvName;
        public TextView tvNumber;
        public ImageView userImage;

        public CheckBox checked;
    }

    /**
     * Rows are recycled. Anything set here (text, image, listeners) carries over to the next
     * member shown in the view. The image is cleared first, so branches that set no image leave
     * the row without an image.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // With a null parent, the row is inflated without the layout parameters of the list.
            convertView = inflater.inflate(R.layout.contact_item, null, true);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView
                    .findViewById(R.id.txtMyContactProfileName);
            holder.checked = (CheckBox) convertView.findViewById(R.id.cbChecked);
            holder.tvNumber = (TextView) convertView
                    .findViewById(R.id.txtMyContactProfileNumber);
            holder.userImage = (ImageView) convertView
                    .findViewById(R.id.userImage);
            holder.list_item_section_layout = (RelativeLayout) convertView
                    .findViewById(R.id.list_item_section_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The section header in the shared layout is hidden for every member row.
        holder.list_item_section_layout.setVisibility(View.GONE);

        String username = users.get(position).getMember();

        // One database lookup per row bind, on the thread that builds the list.
        dbGroupInfoAdmins = DBGroupInfoAdmins.getGroupInfo(getDbGroupInfo().getGroupId());


        String memberNumber=users.get(position).getMember();
        // Affiliation must be non-null. For codes "1" and "3", member "5551234" shows as "5551234
        // (" + the admin string + ")". Any other code shows the bare member value.
        if(users.get(position).getAffiliation().equals("1")){
            holder.tvName.setText(username+" ("+context.getString(R.string.admin)+")");
        }else if(users.get(position).getAffiliation().equals("3")){
            holder.tvName.setText(username+" ("+context.getString(R.string.admin)+")");
        }else {
            holder.tvName.setText(username);
        }

        holder.tvNumber.setText(memberNumber);
        holder.checked.setVisibility(View.GONE);
        String firstChar = "";
        Bitmap circleBitmap = null;
        // Only names longer than one character get a letter avatar, such as "Ann" giving "A" on a
        // bordered circle. For a one-character name circleBitmap stays null, so rows that would
        // fall back to the avatar show no image.
        if (username.length() > 1) {
            firstChar = username.substring(0, 1).toUpperCase();
            circleBitmap = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50, firstChar);
            circleBitmap = Utils.addBorderToCircularBitmap(circleBitmap, 2, Color.parseColor("#6A23A8"));
        }


        // The record is looked up by member value plus a fixed domain suffix. The same JID string
        // is used below for the status update and the service extras.
        DBEncryptedProfileImage dbEncryptedProfileImage = DBEncryptedProfileImage.findFileByJID(users.get(position).getMember()+"@203.0.113.10");

        holder.userImage.setImageDrawable(null);
        if (dbEncryptedProfileImage != null) {
            if (!TextUtils.isEmpty(dbEncryptedProfileImage.getThumbPath())) {
                // "Failed" and "Downloading" are status markers kept in the thumb-path column
                // rather than file paths. Both show the letter avatar and start no download.
                if (dbEncryptedProfileImage.getThumbPath().equalsIgnoreCase("Failed")) {
                    if (circleBitmap != null) {
                        holder.userImage.setImageBitmap(circleBitmap);
                    }
                } else if (dbEncryptedProfileImage.getThumbPath().equalsIgnoreCase("Downloading")) {
                    if (circleBitmap != null) {
                        holder.userImage.setImageBitmap(circleBitmap);
                    }
                } else if (new File(dbEncryptedProfileImage.getThumbPath()).exists()) {
                    Bitmap bitmap = AppController.getInstance().getImageLoaderService().loadImageFromCache(dbEncryptedProfileImage.getjID(), false);
                    holder.userImage.setImageBitmap(bitmap);
                } else if (TextUtils.isEmpty(dbEncryptedProfileImage.getEncryptedFilePath()) || dbEncryptedProfileImage.getThumbPath().equalsIgnoreCase("Paused")) {
                    // Both paths are set to "Downloading" before the service starts, so later
                    // binds of this row take the "Downloading" branch and do not start it again.
                    DBEncryptedProfileImage.updateImagePaths(users.get(position).getMember()+"@203.0.113.10", "Downloading", "Downloading");
                    Intent intent = new Intent(context, DownloadS3UserImageService.class);
                    // split takes a regular expression, so "." matches any character. For
                    // "/x/555.jpg.enc" the part before the match is "/x/555.jpg", and the file
                    // name sent is "555.jpg".
                    intent.putExtra("filename", new File(dbEncryptedProfileImage.getThumbPath().split(".enc")[0]).getName());
                    intent.putExtra("jid", users.get(position).getMember()+"@203.0.113.10");
                    intent.putExtra("userid", users.get(position).getMember());
                    intent.putExtra("number", users.get(position).getMember());
                    intent.putExtra("isGroup", false);
                    intent.putExtra("isStory", false);
                    intent.putExtra("isProfileImage", true);
                    intent.putExtra("encryptFileExists", false);
                    context.startService(intent);


                }
            } else if (TextUtils.isEmpty(dbEncryptedProfileImage.getEncryptedFilePath()) || "Paused".equalsIgnoreCase(dbEncryptedProfileImage.getThumbPath())) {
                DBEncryptedProfileImage.updateImagePaths(users.get(position).getMember()+"@203.0.113.10", "Downloading", "Downloading");
                Intent intent = new Intent(context, DownloadS3UserImageService.class);
                intent.putExtra("filename", users.get(position).getMember() + ".jpg");
                intent.putExtra("jid", users.get(position).getMember()+"@203.0.113.10");
                intent.putExtra("userid", users.get(position).getMember());
                intent.putExtra("number", users.get(position).getMember());
                intent.putExtra("isGroup", false);
                intent.putExtra("isStory", false);
                intent.putExtra("isProfileImage", true);
                intent.putExtra("encryptFileExists", false);
                context.startService(intent);
            }

        } else if (circleBitmap != null) {
            holder.userImage.setImageBitmap(circleBitmap);
        }

        // Set on every bind because a recycled row would otherwise keep a listener from an earlier
        // position.
        holder.userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnProfilePictureImageAction(
                        users.get(position).getMember());
            }
        });
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The current user's id is read from default preferences and compared with member values
        // to hide the dialog on the user's own row. If the key is absent it is null, the
        // comparison fails, and the dialog opens for every row.
        final String myJid = sharedPrefs.getString("ravn_jid", null);
        // The active-user value from AppController serves as the group id for both API calls and
        // the member update.
        final String groupId = AppController.getInstance().getActiveUser();
        String[] admins = {};
        String groupAdmin = "";
        // The per-group admins record is used first. Without it, the group's single admin field is
        // the whole list.
        if (dbGroupInfoAdmins != null) {
            groupAdmin = dbGroupInfoAdmins.getAdmins();
        } else {
            groupAdmin = getDbGroupInfo().getGroupAdmin();
        }
        // The list is split on commas without trimming: "111,222" gives ["111","222"] and "111"
        // gives ["111"]. An entry such as " 222" with a leading space would not match "222" later.
        if (!TextUtils.isEmpty(groupAdmin) && groupAdmin.contains(",")) {
            String[] admin = groupAdmin.split(",");
            admins = admin;
        } else {
            admins = new String[]{groupAdmin};
        }

        final String[] finalAdmins = admins;
        // The handler always returns true, which consumes the long press so no click follows it.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    final String clickedMember = users.get(position).getMember();
                    // The dialog is offered only for members other than the current user. Any
                    // exception while building it is swallowed, and no dialog appears.
                    if (!clickedMember.equals(myJid)) {
                        final Dialog dialog = new Dialog(context);
                        dialog.setContentView(R.layout.group_info);
                        Button button_option_remove_user = (Button) dialog.findViewById(R.id.button_option_remove_user);
                        button_option_remove_user.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                AlertDialog alert = new AlertDialog.Builder(getContext()).create();
                                alert.setTitle(AppController.getInstance().getAppName());
                                alert.setMessage(context.getString(R.string.do_you_want_to_remove)+" " + clickedMember + "?");
                                alert.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the group's admin field is checked here, not the
                                        // admins list, so other admins can still be removed.
                                        if (getDbGroupInfo().getGroupAdmin().equals(clickedMember)) {
                                            Utils.showDialogNoFinish(context, "Can't Remove " + clickedMember + " .because this one created the group.");
                                        } else {
                                            // Without a network connection the confirmation closes
                                            // and nothing happens, with no message.
                                            if(Utils.haveNetworkConnection(getContext())){
                                                try {
                                                    APIHandler.shared().removeParticipantApi(AppController.getInstance(), groupId, AppController.getInstance().getMyUserId(), clickedMember, new APIListener() {
                                                        @Override
                                                        public void success(Object pObject) {
                                                            try {

                                                                // Stored members are a JSON array. Only the first
                                                                // case-insensitive match is removed. If parsing
                                                                // fails, the exception is reported and the unchanged
                                                                // string is written back.
                                                                String members = getDbGroupInfo().getGroupMembers();
                                                                try {
                                                                    JSONArray array = new JSONArray(members);
                                                                    for (int j = 0; j < array.length(); j++) {
                                                                        if (array.get(j).toString().equalsIgnoreCase(clickedMember)) {
                                                                            array.remove(j);
                                                                            break;
                                                                        }
                                                                    }
                                                                    members = array.toString();
                                                                } catch (JSONException e) {
                                                                    Utils.reportException(e);
                                                                }
                                                                DBGroupInfo.updateGroupMembers(groupId, members);

                                                                // The host Activity closes with RESULT_OK and
                                                                // "removed" set to true, leaving the caller to
                                                                // reload the group.
                                                                Intent intent = new Intent();
                                                                intent.putExtra("removed", true);
                                                                ((Activity) getContext()).setResult(Activity.RESULT_OK, intent);
                                                                ((Activity) getContext()).finish();
                                                            } catch (Exception e) {
                                                                Utils.reportException(e);
                                                            }
                                                        }

                                                        @Override
                                                        public void failure(Object pObject) {
                                                            // The failure object's text is shown as a long toast
                                                            // on the application context.
                                                            Toast.makeText(AppController.getInstance(), pObject.toString(), Toast.LENGTH_LONG).show();
                                                        }
                                                    });

                                                } catch (Exception e) {
                                                    e.printStackTrace();

                                                }
                                            }


                                        }
                                    }
                                });
                                alert.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.show();
                            }
                        });
                        final String finalClickedMember = clickedMember;
                        Button button_option_group_admin = (Button) dialog.findViewById(R.id.button_option_group_admin);
                        button_option_group_admin.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                AlertDialog alert = new AlertDialog.Builder(getContext()).create();
                                alert.setTitle(AppController.getInstance().getAppName());
                                alert.setMessage(context.getString(R.string.do_you_want_to_makeadmin)+" " + clickedMember + "?");
                                alert.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(Utils.haveNetworkConnection(getContext())){
                                            try {
                                                APIHandler.shared().addAsModeratorApi(AppController.getInstance(), groupId, finalClickedMember,
                                                        AppController.getInstance().getMyUserId(), new APIListener() {
                                                    @Override
                                                    public void success(Object o) {
                                                        // The listener gets the id from DBGroupInfo, not the
                                                        // active-user value used in the request, along with
                                                        // the promoted member.
                                                        groupMemberListener.onSelected(getDbGroupInfo().getGroupId(), finalClickedMember);
                                                    }

                                                    @Override
                                                    public void failure(Object o) {
                                                        Toast.makeText(AppController.getInstance(), o.toString(), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    }
                                });
                                alert.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.show();
                            }
                        });
                        Button button_cancel = (Button) dialog.findViewById(R.id.button_cancel);
                        button_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        // Members already in the admins list do not get the promote button. The
                        // remove and cancel buttons are always shown.
                        if (checkIsAdmin(finalAdmins, clickedMember)) {
                            button_option_group_admin.setVisibility(View.GONE);
                        } else {
                            button_option_group_admin.setVisibility(View.VISIBLE);
                        }
                        dialog.show();

                    }
                } catch (Exception ex) {
                }
                return true;
            }
        });
        return convertView;
    }


    /**
     * Opens the contact profile for a member, passing the member value as the "number" extra.
     */
    public void btnProfilePictureImageAction(String userId) {
        Intent inten = new Intent(context, ContactProfileActivity.class);
        inten.putExtra("number", userId);
        context.startActivity(inten);
    }

    /**
     * Linear, case-sensitive exact match against each admin entry. An empty array returns false.
     */
    private boolean checkIsAdmin(String[] admins, String user) {
        for (String admin : admins) {
            if (admin.equals(user)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Called after a member is made moderator, with the group id and that member's value in the
     * parameter named api.
     */
    public interface GroupMemberListener {
        public void onSelected(String groupId, String api);
    }

}
