/*
 * Binds a list of group records to swipeable RecyclerView rows, each showing a display name, a
 * role label, a profile picture, and swipe panels for exit or delete and for mute or unmute.
 * onBindViewHolder reads several local tables per row (nickname, admins, encrypted-file record,
 * group info, mute state). When the picture is not on disk, it starts the profile-image download
 * service with extras describing the file. Exit and delete clicks go through a confirmation dialog
 * to onExitClick and onDeleteClick, which act only while the chat server is connected; mute
 * toggles write the mute table and rebind every row. Tapping a row marks the group active and
 * hands its id to the ConversationListener.
 */
package com.app.rcn.views.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
import com.app.rcn.database.DBMessage;
import com.app.rcn.handler.DownloadS3GroupProfileImageService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.IBinder;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.xmpp.SmackConnection;
import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.util.List;

public class GroupChatAdapter extends RecyclerView.Adapter<GroupChatAdapter.DefaultViewHolder> {

    /**
     * The same list object the constructor received, so the caller, getList and onDeleteClick all
     * see removals made here.
     */
    List<DBGroupInfo> allMessageGroups;
    /**
     * Per-row lookups kept in fields but overwritten on every bind; they are only meaningful
     * inside the onBindViewHolder call that set them.
     */
    DBGroupInfoNickName dbGroupInfoNickName;
    DBGroupInfoAdmins dbGroupInfoAdmins;
    private final Context context;
    private ConversationListener conversationListener;


    /**
     * Stores the list by reference rather than copying it, so the caller's list and the adapter's
     * rows stay the same collection.
     */
    public GroupChatAdapter(Context context, List<DBGroupInfo> list, ConversationListener conversationListener) {
        this.context = context;
        this.conversationListener = conversationListener;
        allMessageGroups = list;
    }

    @Override
    public DefaultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; inflating against
        // parent still applies the row's layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.group_list_row, parent, false);
        return new DefaultViewHolder(view);
    }

    public List<DBGroupInfo> getList() {
        return allMessageGroups;
    }

    /**
     * The anonymous AsyncTask below keeps references to the holder, and the annotation silences
     * lint's warning about that inner class.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void onBindViewHolder(final DefaultViewHolder holder, int position) {
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // Reads the item through the holder's current adapter position rather than the position
        // argument.
        final DBGroupInfo groupInfo = allMessageGroups.get(holder.getAdapterPosition());
        dbGroupInfoNickName = DBGroupInfoNickName.getGroupInfo(groupInfo.getGroupId());
        dbGroupInfoAdmins = DBGroupInfoAdmins.getGroupInfo(groupInfo.getGroupId());
        holder.swipeLayout.setSwipeEnabled(true);
        // A locally stored nickname for the group takes precedence over the group's own name.
        if (dbGroupInfoNickName != null) {
            holder.friendName.setText(dbGroupInfoNickName.getGroupInfoNickName());
        } else {
            holder.friendName.setText(groupInfo.getName());
        }

        // Chooses the status label. A group whose admin field equals the fixed literal is always
        // shown as global. Otherwise an admins record containing "@@PUBLICADMIN" also means
        // global, and one containing the current user's id (default preferences key "ravn_jid",
        // empty when unset) means admin. Without an admins record, the single admin field is
        // compared with that id, and the label is cleared when it does not match.
        if (groupInfo.getGroupAdmin().equals("ravnadmin")) {
            holder.tvUserStatus.setText(context.getString(R.string.global_group));
        } else {
            if (dbGroupInfoAdmins != null) {
                if (dbGroupInfoAdmins.getAdmins().contains("@@PUBLICADMIN")) {
                    holder.tvUserStatus.setText(context.getString(R.string.global_group));
                } else {
                    if (dbGroupInfoAdmins.getAdmins().contains(PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", ""))) {
                        holder.tvUserStatus.setText(context.getString(R.string.adminn));
                    }
                }
            } else {
                if (groupInfo.getGroupAdmin().equals(PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", ""))) {
                    holder.tvUserStatus.setText(context.getString(R.string.adminn));
                } else {
                    holder.tvUserStatus.setText("");
                }

            }

        }
        // Placeholder text is the first character upper-cased, so "team" gives "T"; a null name
        // draws the whole fallback phrase instead.
        String letter = groupInfo.getName();
        if (letter != null) {
            letter = letter.substring(0, 1).toUpperCase();
        } else {
            letter = "No Name Group";
        }
        // Light grey circle of size 50 with the letter drawn on it, used whenever no real picture
        // can be shown.
        Bitmap bitmap = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50, letter);
        // The encrypted-file record is keyed by group id, and its path field doubles as a status:
        // "Failed", "Downloading" and "Paused" keep the placeholder, and any other non-empty value
        // is treated as a file path.
        DBFileEncrypt dbFileEncrypt = DBFileEncrypt.findMessageById(groupInfo.getGroupId());
        if (dbFileEncrypt != null) {
            if (!TextUtils.isEmpty(dbFileEncrypt.getEncryptedFilePath())) {
                if (dbFileEncrypt.getEncryptedFilePath().equalsIgnoreCase("Failed")) {
                    if (bitmap != null) {
                        holder.profilePictureImageView.setImageBitmap(bitmap );
                    }
                } else if (dbFileEncrypt.getEncryptedFilePath().equalsIgnoreCase("Downloading")) {
                    if (bitmap != null) {
                        holder.profilePictureImageView.setImageBitmap(bitmap);
                    }
                } else if (dbFileEncrypt.getEncryptedFilePath().equalsIgnoreCase("Paused")) {
                    if (bitmap != null) {
                        holder.profilePictureImageView.setImageBitmap(bitmap);
                    }
                } else {
                    // When the file exists, the bitmap is fetched from the image loader cache by
                    // the record's id on a background thread, and only a non-null result replaces
                    // the image.
                    File file = new File(dbFileEncrypt.getEncryptedFilePath());
                    if (file.exists()) {
                        new AsyncTask<Void, Void, Bitmap>() {
                            @Override
                            protected Bitmap doInBackground(Void... voids) {
                                return AppController.getInstance().getImageLoaderService()
                                        .loadImageFromCache(String.valueOf(dbFileEncrypt.getId()),
                                                true);
                            }

                            @Override
                            protected void onPostExecute(Bitmap bitmap) {
                                super.onPostExecute(bitmap);
                                if (bitmap != null) {
                                    holder.profilePictureImageView.setImageBitmap(bitmap);
                                }
                            }
                        }.execute();
                    } else {
                        // the encrypted file is gone, so fetch it again
                        Intent intent = new Intent(context, DownloadS3GroupProfileImageService.class);
                        // Strips the ".enc" suffix to get the plain file name, so "GP_12.jpg.enc"
                        // yields "GP_12.jpg" as the filename extra.
                        String[] image = file.getName().split(".enc");
                        intent.putExtra("filename", image[0]);
                        // An all-digit id is sent as a long extra and any other id as a string, so
                        // "12345" becomes 12345L while "g-7" stays text; the service must read
                        // either type.
                        if (TextUtils.isDigitsOnly(dbFileEncrypt.getMessageID())) {
                            intent.putExtra("message_id", Long.parseLong(dbFileEncrypt.getMessageID()));
                        } else {
                            intent.putExtra("message_id", dbFileEncrypt.getMessageID());
                        }

                        intent.putExtra("isGroup", true);
                        intent.putExtra("isStory", false);
                        // True only in this branch, where a record with a path already existed;
                        // the two fresh-download branches below send false.
                        intent.putExtra("encryptFileExists", true);
                        context.startService(intent);
                    }
                }
            } else {
                // Marks the record as downloading before starting the service, so later binds of
                // this row take the "Downloading" branch and keep the placeholder instead of
                // starting another download.
                DBFileEncrypt.updateImagePaths(groupInfo.getGroupId(), "Downloading", "Downloading");
                // The stored image-update value holds a path or URL, and only its last segment is
                // sent, so ".../GP_7.jpg" sends "GP_7.jpg".
                if (groupInfo.getImageUpdateTime() != null) {
                    new File(groupInfo.getImageUpdateTime());
                    Intent intent = new Intent(context, DownloadS3GroupProfileImageService.class);
                    intent.putExtra("filename", new File(groupInfo.getImageUpdateTime()).getName());
                    if (TextUtils.isDigitsOnly(groupInfo.getGroupId())) {
                        intent.putExtra("message_id", Long.parseLong(groupInfo.getGroupId()));
                    } else {
                        intent.putExtra("message_id", groupInfo.getGroupId());
                    }

                    intent.putExtra("isGroup", true);
                    intent.putExtra("isStory", false);
                    intent.putExtra("encryptFileExists", false);
                    context.startService(intent);
                } else {
                    // With no stored value, a URL is built from the endpoint resource and
                    // "GP_<groupId>.jpg" and saved, so the next bind uses the branch above; the
                    // filename sent here is that same "GP_<groupId>.jpg".
                    DBGroupInfo.updateGroupImageUpdateTime(groupInfo.getGroupId(), context.getString(R.string.s3_endpoint) + "/example-encrypted-files/GP_" + groupInfo.getGroupId() + ".jpg");
                    Intent intent = new Intent(context, DownloadS3GroupProfileImageService.class);
                    intent.putExtra("filename", "GP_" + groupInfo.getGroupId() + ".jpg");
                    if (TextUtils.isDigitsOnly(groupInfo.getGroupId())) {
                        intent.putExtra("message_id", Long.parseLong(groupInfo.getGroupId()));
                    } else {
                        intent.putExtra("message_id", groupInfo.getGroupId());
                    }
                    intent.putExtra("isGroup", true);
                    intent.putExtra("isStory", false);
                    intent.putExtra("encryptFileExists", false);
                    context.startService(intent);
                }
            }
        } else {
            // No encrypted-file record at all means only the placeholder is shown and no download
            // is started.
            if (bitmap != null) {
                holder.profilePictureImageView.setImageBitmap(bitmap );
            }
        }

        // Re-queries the group by id and uses only the first match; if the user's id is in its
        // member list the right edge offers exit, otherwise delete, and addDrag binds the visible
        // panel to that edge.
        List<DBGroupInfo> dbGroupInfoList = DBGroupInfo.getGroupInfo(groupInfo.getGroupId());
        {
            if (dbGroupInfoList != null && dbGroupInfoList.size() > 0) {
                DBGroupInfo dbGroupInfo = dbGroupInfoList.get(0);
                if (dbGroupInfo != null) {
                    // members get the exit action, everyone else only the delete action
                    if (dbGroupInfo.getGroupMembers().contains(PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", ""))) {
                        holder.swipeLayout.findViewById(R.id.rlExit).setVisibility(View.VISIBLE);
                        holder.swipeLayout.findViewById(R.id.rlDelete).setVisibility(View.GONE);
                        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeLayout.findViewById(R.id.rlExit));
                    } else {
                        holder.swipeLayout.findViewById(R.id.rlExit).setVisibility(View.GONE);
                        holder.swipeLayout.findViewById(R.id.rlDelete).setVisibility(View.VISIBLE);
                        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeLayout.findViewById(R.id.rlDelete));
                    }
                }
            }
        }

        // A stored mute value of 1 puts the unmute panel on the left edge, any other value the
        // mute panel; with no mute record, neither panel's visibility nor the left drag is set.
        DBGroupMuteNotifications dbGroupMuteNotifications = DBGroupMuteNotifications.getGroupInfo(groupInfo.getGroupId());
        if (dbGroupMuteNotifications != null) {
            if (dbGroupMuteNotifications.isMuteNotification() == 1) {
                holder.swipeLayout.findViewById(R.id.rlUnMute).setVisibility(View.VISIBLE);
                holder.swipeLayout.findViewById(R.id.rlMute).setVisibility(View.GONE);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.swipeLayout.findViewById(R.id.rlUnMute));
            } else {
                holder.swipeLayout.findViewById(R.id.rlUnMute).setVisibility(View.GONE);
                holder.swipeLayout.findViewById(R.id.rlMute).setVisibility(View.VISIBLE);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.swipeLayout.findViewById(R.id.rlMute));
            }
        }

        // Reloads the group at click time so the confirmation shows the current stored name; an
        // empty lookup shows no dialog.
        holder.swipeLayout.findViewById(R.id.rlExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle(context.getString(R.string.ravn_title));
                List<DBGroupInfo> dbGroupInfoList = DBGroupInfo.getGroupInfo(groupInfo.getGroupId());
                if (dbGroupInfoList != null && dbGroupInfoList.size() > 0) {
                    final DBGroupInfo dbGroupInfo = dbGroupInfoList.get(0);
                    if (dbGroupInfo != null) {
                        alertDialog.setMessage(context.getString(R.string.exit_group) + " " + dbGroupInfo.getName() + " ?");
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Takes the holder's position when the user confirms, not
                                        // when the row was bound, so earlier insertions or
                                        // removals do not shift the target.
                                        onExitClick(dbGroupInfo, holder.getAdapterPosition());
                                        alertDialog.dismiss();
                                    }
                                });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                }
            }
        });
        // Same dialog flow as exit, but the message uses the name captured at bind time, and
        // confirming deletes the row.
        holder.swipeLayout.findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle(context.getString(R.string.ravn_title));
                List<DBGroupInfo> dbGroupInfoList = DBGroupInfo.getGroupInfo(groupInfo.getGroupId());
                if (dbGroupInfoList != null) {
                    if (dbGroupInfoList.size() > 0) {
                        final DBGroupInfo dbGroupInfo = dbGroupInfoList.get(0);
                        if (dbGroupInfo != null) {
                            alertDialog.setMessage(context.getString(R.string.delete_group) + " " + groupInfo.getName() + " ?");
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onDeleteClick(dbGroupInfo, holder.getAdapterPosition());
                                            alertDialog.dismiss();
                                        }
                                    });
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertDialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }
                    }
                }
            }
        });
        // Both mute panels route through updateNotification, which rebinds all rows so the
        // opposite panel appears next swipe.
        holder.swipeLayout.findViewById(R.id.rlMute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateNotification(true, groupInfo.getGroupId());
            }
        });
        holder.swipeLayout.findViewById(R.id.rlUnMute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateNotification(false, groupInfo.getGroupId());
            }
        });
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                groupListSelected(groupInfo);
            }
        });
    }

    /**
     * Upserts the mute flag as 1 for muted and 0 for unmuted, updating an existing row or saving a
     * new one, then notifyDataSetChanged rebinds every row because the swipe panels are chosen
     * during binding.
     */
    private void updateNotification(boolean mute, String groupId) {
        if (DBGroupMuteNotifications.getGroupInfo(groupId) != null) {
            DBGroupMuteNotifications.updateGroupMuteNotification(groupId, mute ? 1 : 0);
        } else {
            new DBGroupMuteNotifications(groupId, mute ? 1 : 0).save();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return allMessageGroups.size();
    }

    /**
     * Sets the active conversation to the group id before notifying the listener, so whatever the
     * listener opens sees that group as active.
     */
    private void groupListSelected(DBGroupInfo groupInfo) {
        AppController.getInstance().setActiveUser(groupInfo.getGroupId());
        this.conversationListener.onSelected(true, groupInfo.getGroupId());
    }

    /**
     * Sends only the leave request; the list is not changed, and notifyItemChanged rebinds the row
     * so it re-reads membership and can switch from exit to delete. While disconnected, a toast is
     * shown and nothing else happens.
     */
    public void onExitClick(DBGroupInfo dbGroupInfo, int position) {
        if (Utils.isChatServerConnected()) {
                if (dbGroupInfo != null) {
                    SmackConnection.getInstance(context).leftGroup(dbGroupInfo.getGroupId());
                }
                notifyItemChanged(position);
        } else {
            Toast.makeText(AppController.getInstance(), R.string.some_problem_occured, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Three group ids taken from string resources also set a preference flag recording that the
     * user left them. Messages are deleted and both broadcasts sent before the row goes. The item
     * is removed from the list before notifyItemRemoved, so getItemCount already matches when
     * RecyclerView updates; the record is deleted from the database in between.
     */
    public void onDeleteClick(DBGroupInfo dbGroupInfo, int position) {
        if (Utils.isChatServerConnected()) {
            {
                if (dbGroupInfo != null) {
                    if (dbGroupInfo.getGroupId().equals(context.getResources().getString(R.string.ravn_community)))
                    {
                        Prefs.writePreferenceValue(context, "exit_ravn_community", true);
                    }else if (dbGroupInfo.getGroupId().equals(context.getResources().getString(R.string.crypto_talk))) {
                        Prefs.writePreferenceValue(context, "exit_cryptotalk", true);
                    } else if (dbGroupInfo.getGroupId().equals(context.getResources().getString(R.string.ensegundos))) {
                        Prefs.writePreferenceValue(context, "exit_ensegundos", true);
                    }
                    DBMessage.deleteAllMessageofNumber(context, dbGroupInfo.getGroupId());
                    sendDeleteMessageBroadcast(dbGroupInfo.getGroupId());
                    updateGroupBroadcast();
                    allMessageGroups.remove(position);
                    dbGroupInfo.delete();
                    notifyItemRemoved(position);
                }
            }
        } else {
            Toast.makeText(AppController.getInstance(), R.string.some_problem_occured, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Scoped to this app's package with setPackage; the extra named b_phoneNumber carries the
     * group id here.
     */
    private void sendDeleteMessageBroadcast(String phoneNumber) {
        Intent broadcastIntent = new Intent("rcn.xmpp.messagedeleted");
        broadcastIntent.setPackage(context.getPackageName());
        broadcastIntent.putExtra("b_phoneNumber", phoneNumber);
        broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Asks listeners in this package to reload the room list, using the application context rather
     * than the adapter's context.
     */
    private void updateGroupBroadcast() {
        Intent broadcastIntent = new Intent("loading_rooms");
        broadcastIntent.setPackage(AppController.getInstance().getPackageName());
        broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppController.getInstance().sendBroadcast(broadcastIntent);
    }

    /**
     * Ids equal positions, so after a removal the rows below receive new ids.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position gets its own view type, so RecyclerView reuses a holder only for the same
     * position; onCreateViewHolder ignores the type and always inflates the same layout.
     */
    @Override
    public int getItemViewType(int position) {

        return (position);
    }

    /**
     * Looks up every row view once at creation, and onBindViewHolder fills these cached references
     * instead of searching the layout again.
     */
    class DefaultViewHolder extends RecyclerView.ViewHolder {
        TextView friendName;
        ImageView profilePictureImageView, onOff;
        CheckBox chatChecked;
        RelativeLayout rootView;
        SwipeLayout swipeLayout;
        TextView tvMute, tvExit, tvDelete, tvUserStatus;
        DefaultViewHolder(View view) {
            super(view);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_item);
            rootView = (RelativeLayout) view.findViewById(R.id.rootView);
            chatChecked = (CheckBox) view.findViewById(R.id.chatChecked);
            friendName = (TextView) view.findViewById(R.id.tvFriendName);
            profilePictureImageView = (ImageView) view.findViewById(R.id.profile_pic);
            onOff = (ImageView) view.findViewById(R.id.on_off);
            tvMute = (TextView) view.findViewById(R.id.tvMute);
            tvExit = (TextView) view.findViewById(R.id.tvExit);
            tvDelete = (TextView) view.findViewById(R.id.tvDelete);
            tvUserStatus = (TextView) view.findViewById(R.id.tvUserStatus);
        }
    }

    /**
     * Callback for row selection; this adapter only calls the group overload with true and the
     * group id.
     */
    public interface ConversationListener {
        void onSelected(int pos, List<IBinder> binders);

        void onSelected(boolean isGroup, String groupId);
    }

}
