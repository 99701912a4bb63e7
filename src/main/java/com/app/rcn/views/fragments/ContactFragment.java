/*
 * Shows the user's contacts in a RecyclerView. Pending and sent requests come first and accepted
 * contacts follow, with each group sorted by name, under a header row for the user's own name and
 * picture. getData reads every friend from the DBRavnUser store and hands the list to updateData,
 * which splits, sorts and refills the shared friends list and then installs a new
 * NewFriendsAdapter on it. addRequest does the same reload after a roster change, while filter and
 * clearFilter swap adapters for search. Broadcast receivers created in onCreateView keep rows
 * current for presence, nickname, image and connectivity changes, and onDestroyView and onDestroy
 * unregister them.
 */
package com.app.rcn.views.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.DownloadS3UserImageService;
import com.app.rcn.handler.RavnHandler;
import com.app.rcn.icelink3.VideoCallActivity;
import com.app.rcn.receiver.NetworkChangeReceiver;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.WorkQueue;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.views.ChatActivity;
import com.app.rcn.views.ContactProfileActivity;
import com.app.rcn.views.HomeActivity;
import com.app.rcn.views.NewContactActivity;
import com.app.rcn.views.customview.CustomButtonAvenir;
import com.app.rcn.xmpp.BlockUser;
import com.app.rcn.xmpp.UnBlockUser;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactFragment extends Fragment {

    /**
     * Reloads from the database through getData, so the list, the header and the new-request
     * broadcast are all refreshed in one call.
     */
    public void updateView() {
        getData();
    }

    /**
     * Registered on the host activity rather than the application context, so it is removed in
     * unregisterNetworkChanges and not in onDestroyView.
     */
    private BroadcastReceiver mNetworkReceiver;
    /**
     * Reacts to roster add and remove events by reloading the whole list or dropping a single
     * number.
     */
    BroadcastReceiver broadcastLoadContactReceiver;
    SearchView searchView;
    /**
     * Holds the result of the last search. It is rebuilt only when friends is non-empty, so an
     * earlier result can outlive a later call.
     */
    private List<DBRavnUser> filterFriends;
    /**
     * Replaced by updateData, addRequest and filter every time they run. Row handlers call
     * notifyDataSetChanged on whichever adapter is current, not on the one that bound the row.
     */
    private NewFriendsAdapter newFriendAdapter;
    HomeActivity homeActivity;
    /**
     * Scratch partitions rebuilt on each pass. requestedFriends holds only incoming PendingRequest
     * entries and decides whether the new-request broadcast is sent.
     */
    private List<DBRavnUser> pendingFriends, acceptedFriends, requestedFriends;
    RecyclerView recyclerViewContactList;
    RelativeLayout emptyView;
    ImageView search, menu_fab, imageUserMyself;
    LinearLayout linearLayout_search;
    TextView textViewUsernameMyself;
    RelativeLayout relativeLayoutMyself;
    BroadcastReceiver mNewNameReceiver;
    CustomButtonAvenir addContact;
    BroadcastReceiver mUserImageReceiver;
    BroadcastReceiver broadcastReceiverImageUpload;
    private BroadcastReceiver mStatusReceiver;
    /**
     * Own user id, set by updateData and read by gotoSelfChat. It stays null until updateData has
     * run once.
     */
    private String phNumber = null;

    /**
     * Binds each DBRavnUser to a swipeable row whose actions act on both the database record and
     * the fragment's list.
     */
    private class NewFriendsAdapter extends RecyclerView.Adapter<NewFriendsAdapter.ItemViewHolder> {

        /**
         * The caller's list object itself, not a copy, so changes to the fragment's friends list
         * show through after a notify call.
         */
        List<DBRavnUser> list;

        NewFriendsAdapter(List<DBRavnUser> list) {
            this.list = list;
        }

        @Override
        public NewFriendsAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View sView = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_list_row, parent, false);
            return new ItemViewHolder(sView);
        }


        /**
         * Returning the position gives every row its own view type, so a holder bound at one
         * position is never reused for another.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public List<DBRavnUser> getList() {
            return list;
        }

        @SuppressLint("StaticFieldLeak")
        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {

            // Values are captured at bind time. The dialogs and click handlers created below use
            // this status and phone number until the row is bound again.
            final DBRavnUser friend = list.get(position);
            final String name = friend.getName();
            final Constants.UserStatus userStatus = friend.getUserStatus();
            final String phoneNumber = friend.getPhoneNumber();

            // show the divider only when the list has more than one contact
            if (list.size() > 1)
                holder.divContact.setVisibility(View.VISIBLE);
            else
                holder.divContact.setVisibility(View.GONE);

            // PullOut slides the action panels in beside the row: dragging from the right shows
            // delete and dragging from the left shows block.
            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeLayout.findViewById(R.id.rlDelete));
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.swipeLayout.findViewById(R.id.rlBlock));
            holder.tvFriendName.setText(TextUtils.isEmpty(name) ? "No Name" : name);

            // A blank or whitespace-only name asks the server for the real one. The placeholder
            // text stays until loadName's reply arrives.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim()))
                loadName(friend, holder.tvFriendName);

            // Letter for the section header and the placeholder avatar. For example, "alice" gives
            // "A" and an empty name gives "N" from "No Name".
            String chartAt = "";
            if (TextUtils.isEmpty(name)) {
                chartAt = "No Name".substring(0, 1);
            } else {
                chartAt = name.substring(0, 1).toUpperCase();
            }

            // The JID is the phone number joined to a fixed domain suffix. The stored thumb path
            // holds either a file path or a status word.
            DBEncryptedProfileImage dbEncryptedProfileImage = DBEncryptedProfileImage.findFileByJID(phoneNumber + "@203.0.113.10");
            if (dbEncryptedProfileImage != null) {

                String path = dbEncryptedProfileImage.getThumbPath();
                if (!TextUtils.isEmpty(path)) {
                    // "Failed" and "Downloading" are status words stored where a path would be.
                    // They show the letter placeholder and do not start another download.
                    if (path.equalsIgnoreCase("Failed") || path.equalsIgnoreCase("Downloading")) {
                        setEmptyUserImage(holder.profilePictureImageView, chartAt);
                    } else if (path.equalsIgnoreCase("Paused")) {
                        // "Paused" starts the download again. startDownloadService marks the
                        // record "Downloading" first, so later binds fall into the branch above.
                        startDownloadService(friend, path);
                    } else {
                        if (new File(path).exists()) {

                            // split takes a regex and keeps the text before the first match, so
                            // "/d/555.jpg.enc" gives "/d/555.jpg", the decrypted copy next to the
                            // encrypted file.
                            File af = new File(path.split(".enc")[0]);

                            if (af.exists()) {
                                RavnGlide.with(holder.profilePictureImageView.getContext())
                                        .load(af)
                                        .error(R.drawable.korrax_place_holder)
                                        .placeholder(R.drawable.korrax_place_holder)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(holder.profilePictureImageView);

                            } else {
                                final String thumbPath = path;
                                // No decrypted copy exists, so the image loader works off the main
                                // thread. onPostExecute then sets the bitmap on the holder
                                // captured by this bind.
                                new AsyncTask<Void, Void, Bitmap>() {
                                    @Override
                                    protected Bitmap doInBackground(Void... voids) {
                                        return AppController.getInstance().getImageLoaderService().getUserImage(thumbPath, dbEncryptedProfileImage.getUserID(), 100);
                                    }

                                    @Override
                                    protected void onPostExecute(Bitmap bitmap) {
                                        super.onPostExecute(bitmap);
                                        // A null bitmap leaves the view's current image as it is.
                                        if (bitmap != null)
                                            holder.profilePictureImageView.setImageBitmap(bitmap);
                                    }
                                }.execute();
                            }


                        } else {
                            // A path is recorded but its file is gone, so the image is downloaded
                            // again.
                            startDownloadService(friend, path);
                        }
                    }

                } else {
                    // An empty path also starts a download. startDownloadService then names the
                    // file after the phone number.
                    startDownloadService(friend, path);
                }
            } else {
                setEmptyUserImage(holder.profilePictureImageView, chartAt);
            }
            // Approve and ignore appear only for incoming requests. INVISIBLE keeps their space,
            // so the row layout does not shift between statuses.
            int requestButtons = userStatus == Constants.UserStatus.PendingRequest ? View.VISIBLE : View.INVISIBLE;
            holder.approveBtn.setVisibility(requestButtons);
            holder.ignoreBtn.setVisibility(requestButtons);
            holder.swipeLayout.setLeftSwipeEnabled(true);

            holder.swipeLayout.setRightSwipeEnabled(true);

            if (userStatus == Constants.UserStatus.Blocked) {
                holder.tvBlock.setText(R.string.unblock);
            } else {
                holder.tvBlock.setText(R.string.block);
            }

            // The status captured at bind time decides whether the dialog blocks or unblocks.
            // After a toggle, notifyDataSetChanged rebinds the row with the new status.
            holder.swipeLayout.findViewById(R.id.rlBlock).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(AppController.getInstance().getAppName());
                    if (userStatus == Constants.UserStatus.Blocked) {
                        alertDialog.setMessage(getActivity().getString(R.string.unblock_user_contact));
                    } else {
                        alertDialog.setMessage(getActivity().getString(R.string.block_user_contact));
                    }
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            if (userStatus == Constants.UserStatus.Blocked) {
                                // The blocking work is queued on WorkQueue, and the local record
                                // is changed and saved at once without waiting for it. Unblocking
                                // restores getCurrentFriendStatus rather than a fixed status.
                                WorkQueue.getInstance().execute(new UnBlockUser(getActivity(), phoneNumber + "@203.0.113.10"));
                                friend.setUserStatus(friend.getCurrentFriendStatus());
                            } else {
                                WorkQueue.getInstance().execute(new BlockUser(getActivity(), phoneNumber + "@203.0.113.10"));
                                friend.setUserStatus(Constants.UserStatus.Blocked);
                            }
                            friend.save();
                            newFriendAdapter.notifyDataSetChanged();
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();

                }
            });

            // The presence ring appears only while a network is available. Available,
            // PendingRequest and SentRequest get the online drawable, and Offline, Blocked and
            // Away get a transparent one.
            if (Utils.isNetworkAvailable(getActivity())) {

                if (userStatus == Constants.UserStatus.Offline) {
                    holder.profilePictureImageView.setBackgroundResource(R.drawable.trasparent_bg);
                } else if (userStatus == Constants.UserStatus.Blocked) {
                    holder.profilePictureImageView.setBackgroundResource(R.drawable.trasparent_bg);
                } else if (userStatus == Constants.UserStatus.Available) {
                    holder.profilePictureImageView.setBackgroundResource(R.drawable.online_drawable);
                } else if (userStatus == Constants.UserStatus.PendingRequest) {
                    holder.profilePictureImageView.setBackgroundResource(R.drawable.online_drawable);
                } else if (userStatus == Constants.UserStatus.SentRequest) {
                    holder.profilePictureImageView.setBackgroundResource(R.drawable.online_drawable);
                } else if (userStatus == Constants.UserStatus.Away) {
                    holder.profilePictureImageView.setBackgroundResource(R.drawable.trasparent_bg);
                }

            } else {
                // With no network every row loses its ring. The network receiver's
                // notifyDataSetChanged relies on this branch.
                holder.profilePictureImageView.setBackgroundResource(R.drawable.trasparent_bg);
            }
            // Every row shows its own letter header. Rows are not grouped under a shared header.
            holder.sectionHeader.setText(String.valueOf(chartAt));

            holder.approveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, so it reflects the row's place
                    // at that moment rather than at bind time.
                    btnApproveAction(friend, holder.getAdapterPosition());
                }
            });
            holder.ignoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnIgnoreAction(friend, holder.getAdapterPosition());
                }
            });

            holder.profilePictureImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnImageAction(holder.getAdapterPosition());
                }
            });

            holder.rootView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listSelected(friend);
                }
            });

            // Delete first removes the contact's messages, tells the server through
            // unapproveFriendRequest, takes the row out of the list and then deletes the record.
            // The progress dialog appears only when the host is a BaseActivity.
            holder.swipeLayout.findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(AppController.getInstance().getAppName());
                    alertDialog.setMessage(getActivity().getString(R.string.delete_contact_msg));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            BaseActivity baseActivity = null;
                            if (getActivity() instanceof BaseActivity)
                                baseActivity = (BaseActivity) getActivity();

                            if (baseActivity != null) {
                                baseActivity.showProgressDialog();
                            }

                            DBMessage.deleteAllMessageofNumber(getActivity(), phoneNumber);
                            RavnHandler.shared().unapproveFriendRequest(friend, getActivity());
                            remove(friend, holder.getAdapterPosition());
                            friend.delete();

                            if (baseActivity != null) {
                                baseActivity.hideProgressDialog();
                            }
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });

        }

        /**
         * Writes the fetched name to the row's TextView and saves it to the record. A name that is
         * blank after trimming still displays as "No Name".
         */
        private void loadName(final DBRavnUser dbRavnUser, final TextView textView) {

            APIHandler.shared().getFriendDetails(getActivity(), dbRavnUser.getPhoneNumber(), new APIListener() {
                @Override
                public void success(Object result) {
                    dbRavnUser.setName((String) result);
                    if (dbRavnUser.getName().trim().isEmpty()) {
                        textView.setText("No Name");
                    } else {
                        textView.setText(dbRavnUser.getName());
                    }
                    dbRavnUser.save();
                }

                @Override
                public void failure(Object result) {
                    // The failure result is cast to String and shown as a short toast. The row
                    // keeps its placeholder text.
                    String error = (String) result;
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                }
            });

        }

        private void updateNetworkStatus() {


        }


        /**
         * Marks the request accepted (Offline, status 1) and saves it before the server call. The
         * row stays in place, and on rebind its approve and ignore buttons hide because the status
         * is no longer PendingRequest.
         */
        void btnApproveAction(DBRavnUser user, int position) {

            user.setUserStatus(Constants.UserStatus.Offline);
            user.setStatus(1);
            user.save();

            RavnHandler.shared().approveFriendRequest(user, getActivity());
            newFriendAdapter.notifyDataSetChanged();
            // Tells other listeners in the app that the set of pending requests has changed.
            sendNewRequestBroadcast();

        }

        /**
         * The status fields are set on the object just before it is deleted. The database row is
         * removed and the fragment list drops it, and position is passed on but not used.
         */
        void btnIgnoreAction(DBRavnUser user, int position) {

            user.setUserStatus(Constants.UserStatus.PendingRequest);
            user.setStatus(0);

            RavnHandler.shared().unapproveFriendRequest(user, getActivity());
            user.delete();
            remove(user, position);
            sendNewRequestBroadcast();

        }

        /**
         * Removes by object from the fragment's friends list, which is also the adapter's list
         * when the adapter came from updateData or addRequest. When the adapter's list is empty,
         * the empty view replaces the list.
         */
        private void remove(DBRavnUser user, int position) {

            friends.remove(user);
            if (newFriendAdapter.getList().size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerViewContactList.setVisibility(View.GONE);
            }
            newFriendAdapter.notifyDataSetChanged();
        }

        /**
         * NEW_TASK is required because the activity is started from the application context rather
         * than from an Activity.
         */
        void btnImageAction(int position) {

            DBRavnUser user = list.get(position);
            Intent intent = new Intent(getActivity(), ContactProfileActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("number", user.getPhoneNumber());
            AppController.getInstance().startActivity(intent);

        }

        /**
         * Blocked and NotRegistered contacts open nothing. Otherwise the contact becomes the
         * active user before anything is started.
         */
        void listSelected(final DBRavnUser user) {
            if (user.getUserStatus() != Constants.UserStatus.Blocked && user.getUserStatus() != Constants.UserStatus.NotRegistered) {
                AppController.getInstance().setActiveUser(user.getPhoneNumber());
                // When a call is flagged in preferences and the stored caller is this contact, the
                // call is rejoined from its stored payload. Any other contact opens the chat as
                // usual.
                if (Prefs.getPreferenceValueBoolean(getActivity(), "call_initiated")) {
                    String userId = Prefs.getPreferenceValue(getActivity(), "calling_user");
                    if (userId.equals(user.getPhoneNumber())) {
                        String call_data = Prefs.getPreferenceValue(getActivity(), "call_data");
                        goToCall(call_data);
                    } else {
                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("active_chat_with", user.getPhoneNumber());
                        AppController.getInstance().startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("active_chat_with", user.getPhoneNumber());
                    AppController.getInstance().startActivity(intent);
                }
            }
        }

        /**
         * A dialog offering the same block and delete actions as the swipe panels. Blocking is
         * greyed out and disabled while the contact is a pending or sent request.
         */
        public void longPressPopUp(final DBRavnUser longPressedFriend, final int pos) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.longpress_popup);
            dialog.show();
            Button blockButton = (Button) dialog.findViewById(R.id.blockUser);
            if (longPressedFriend.getUserStatus() == Constants.UserStatus.PendingRequest || longPressedFriend.getUserStatus() == Constants.UserStatus.SentRequest) {
                blockButton.setAlpha((float) 0.5);
                blockButton.setEnabled(false);
                blockButton.setActivated(false);
            } else {
                blockButton.setAlpha((float) 1);
                blockButton.setEnabled(true);
                blockButton.setActivated(true);
                if (longPressedFriend.getUserStatus() == Constants.UserStatus.Blocked) {
                    blockButton.setText(R.string.unblock);
                } else {
                    blockButton.setText(R.string.block);
                }
                blockButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (longPressedFriend.getUserStatus() == Constants.UserStatus.Blocked) {
                            WorkQueue.getInstance().execute(new UnBlockUser(getActivity(), longPressedFriend.getPhoneNumber() + "@203.0.113.10"));
                            longPressedFriend.setUserStatus(longPressedFriend.getCurrentFriendStatus());
                        } else {
                            WorkQueue.getInstance().execute(new BlockUser(getActivity(), longPressedFriend.getPhoneNumber() + "@203.0.113.10"));
                            longPressedFriend.setUserStatus(Constants.UserStatus.Blocked);
                        }
                        longPressedFriend.save();
                        newFriendAdapter.notifyDataSetChanged();
                        dialog.cancel();
                    }
                });
            }

            Button deleteButton = (Button) dialog.findViewById(R.id.deleteUser);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final BaseActivity baseActivity = getActivity() instanceof BaseActivity
                            ? (BaseActivity) getActivity() : null;
                    // The delete work runs in the dismiss listener, so the popup is closed before
                    // the progress dialog appears and the contact is removed.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (baseActivity != null) {
                                baseActivity.showProgressDialog();
                            }

                            DBMessage.deleteAllMessageofNumber(getActivity(), longPressedFriend.getPhoneNumber());
                            RavnHandler.shared().unapproveFriendRequest(longPressedFriend, getActivity());
                            longPressedFriend.delete();
                            remove(longPressedFriend, pos);

                            if (baseActivity != null) {
                                baseActivity.hideProgressDialog();
                            }
                        }
                    });
                    dialog.dismiss();

                }
            });
        }

        /**
         * Looks up each row view once, when the holder is created, so binding does no view lookups
         * for these fields.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout rootView1;
            private TextView pendingSection;
            private TextView friendsSection;
            private ImageView ignoreBtn;
            private ImageView approveBtn;
            private View divContact;
            private TextView tvFriendName;
            private TextView tvUserStatus;
            private TextView sectionHeader;
            private RelativeLayout list_item_section_layout;
            private ImageView profilePictureImageView;
            private ImageView onOff;
            private TextView tvBlock;
            private ImageView imgBlock;
            SwipeLayout swipeLayout;

            ItemViewHolder(View itemView) {
                super(itemView);
                rootView1 = itemView.findViewById(R.id.rootView);
                tvBlock = itemView.findViewById(R.id.tvBlock);
                imgBlock = itemView.findViewById(R.id.imgBlock);
                swipeLayout = itemView.findViewById(R.id.swipe_item);
                approveBtn = itemView.findViewById(R.id.imgApproveBtn);
                pendingSection = itemView.findViewById(R.id.pending_section);
                friendsSection = itemView.findViewById(R.id.friends_section);
                sectionHeader = itemView.findViewById(R.id.list_item_section);
                tvFriendName = itemView.findViewById(R.id.tvFriendName);
                list_item_section_layout = itemView.findViewById(R.id.list_item_section_layout);
                ignoreBtn = itemView.findViewById(R.id.imgIngoreBtn);
                tvUserStatus = itemView.findViewById(R.id.tvUserStatus);
                profilePictureImageView = itemView.findViewById(R.id.profile_pic);
                onOff = itemView.findViewById(R.id.on_off);
                divContact = itemView.findViewById(R.id.divContact);
            }
        }
    }

    /**
     * The last list read by getData. updateData then refills this same object in place.
     */
    List<DBRavnUser> allUsers;
    /**
     * Master contact list, shared with the adapter. updateData and removeRequest change it in
     * place, and addRequest replaces it with a fresh database read.
     */
    private List<DBRavnUser> friends;

    /**
     * Creates every receiver and registers them on the application context, except the network
     * receiver, which registerNetworkBroadcastForNougat registers on the activity. It runs from
     * onCreateView, so each new view gets new receivers.
     */
    private void registerBroadcastReciver() {

        mStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any exception while handling the event is caught and ignored, so a bad intent
                // leaves the list unchanged.
                try {
                    String action = intent.getAction();
                    String phone = intent.getStringExtra("phoneNumber");
                    if (action != null) {
                        // A nickname change updates the matching row's name and a roster status
                        // change updates its status. Intents without a phone number are ignored.
                        switch (action) {
                            case "user_nickname":
                                if (!TextUtils.isEmpty(phone)) {
                                    updateUserNickName(phone);
                                }

                                break;
                            case "rcn.xmpp.rosterstatuschange":
                                if (!TextUtils.isEmpty(phone)) {
                                    updateUserData(phone);
                                }

                                break;
                        }
                    }
                } catch (Exception e) {

                }
            }
        };
        broadcastLoadContactReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                try {
                    String action = intent.getAction();
                    if (action != null) {
                        switch (action) {
                            case "rcn.xmpp.rosterrequestchange":
                            case "loading_contact":

                                Bundle extras = intent.getExtras();

                                // An add needs both "roster_added" and "b_phoneNumber" and reloads
                                // the whole list. A removal needs "roster_removed" and
                                // "b_phoneNumber" and drops just that number.
                                if (extras != null) {
                                    if (extras.containsKey("roster_added")) {
                                        if (extras.containsKey("b_phoneNumber")) {
                                            addRequest();
                                        }
                                    } else if (extras.containsKey("roster_removed")) {
                                        if (extras.containsKey("b_phoneNumber")) {
                                            removeRequest(extras.getString("b_phoneNumber"));
                                        }
                                    }
                                }
                                break;
                        }
                    }
                } catch (Exception e) {

                }
            }
        };
        mNetworkReceiver = new NetworkChangeReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The superclass handler runs first, and only then is the list refreshed.
                super.onReceive(context, intent);
                // On reconnect a non-empty list goes through updateData again, which rebuilds the
                // adapter so presence rings come back. On disconnect a rebind is enough, because
                // onBindViewHolder then clears every ring.
                if (Utils.haveNetworkConnection(context)) {
                    if (friends != null && friends.size() > 0) {
                        updateData(friends);
                    }
                } else {
                    if (newFriendAdapter != null) {
                        newFriendAdapter.notifyDataSetChanged();
                    }
                }

            }
        };
        broadcastReceiverImageUpload = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {

                String action = intent.getAction();
                switch (action) {
                    case "s3_user_image_changed":
                    case "s3_user_image_download_failed":
                    case "s3_user_image_uploaded":
                    case "s3_user_image_downloaded":
                        // The jid is passed on, but updateUserImage rebinds every row either way.
                        if (intent.hasExtra("jid")) {
                            String jid = intent.getStringExtra("jid");
                            updateUserImage(jid);
                        } else {
                            updateUserImage(null);
                        }
                        break;
                }
            }
        };
        mNewNameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {

                // Fetches the user's own name from the server and writes it into the header row.
                final String myUserId = AppController.getInstance().getMyUserId();
                getUserDetail(myUserId, textViewUsernameMyself);
            }
        };
        mUserImageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The broadcast carries the new picture's file path in the "path" extra.
                Bundle extras = intent.getExtras();
                String path = extras.getString("path");
                setupProfileImage(path);
            }
        };
        // Status and nickname share one receiver and filter. The other receivers each get their
        // own filter.
        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction("rcn.xmpp.rosterstatuschange");
        intFilter.addAction("user_nickname");
        AppController.getInstance().registerReceiver(mStatusReceiver, intFilter);
        intFilter = new IntentFilter("name_updated");
        AppController.getInstance().registerReceiver(mNewNameReceiver, intFilter);

        intFilter = new IntentFilter("user_image_show");
        AppController.getInstance().registerReceiver(mUserImageReceiver, intFilter);

        IntentFilter loadContactFilters = new IntentFilter();
        loadContactFilters.addAction("loading_contact");
        loadContactFilters.addAction("rcn.xmpp.rosterrequestchange");
        AppController.getInstance().registerReceiver(broadcastLoadContactReceiver, loadContactFilters);

        registerNetworkBroadcastForNougat();

        IntentFilter intFilterUploadImage = new IntentFilter();
        intFilterUploadImage.addAction("s3_user_image_uploaded");
        intFilterUploadImage.addAction("s3_user_image_downloaded");
        intFilterUploadImage.addAction("s3_user_image_download_failed");
        intFilterUploadImage.addAction("s3_user_image_changed");
        AppController.getInstance().registerReceiver(broadcastReceiverImageUpload, intFilterUploadImage);


    }

    /**
     * Writes the fetched name into the given TextView. On failure the text is left unchanged.
     */
    public void getUserDetail(String userId, final TextView tvChangeUserName) {

        APIHandler.shared().getFriendDetails(getActivity(), userId, new APIListener() {
            @Override
            public void success(Object result) {
                String name = (String) result;
                tvChangeUserName.setText(name);
            }

            @Override
            public void failure(Object result) {
                String error = (String) result;
            }
        });
    }

    /**
     * Re-reads the contact from the database and copies only its status into the first row whose
     * phone number matches, ignoring case. Then just that position is rebound.
     */
    private void updateUserData(String phoneNumber) {
        if (newFriendAdapter != null && newFriendAdapter.getList().size() > 0) {
            DBRavnUser dbRavnUser = DBRavnUser.getUserInfo(phoneNumber);
            if (dbRavnUser != null) {
                for (int i = 0; i < newFriendAdapter.getList().size(); i++) {
                    DBRavnUser temp = newFriendAdapter.getList().get(i);
                    if (temp.getPhoneNumber().equalsIgnoreCase(phoneNumber)) {
                        temp.setUserStatus(dbRavnUser.getUserStatus());
                        newFriendAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same lookup as updateUserData, but it copies the name instead of the status.
     */
    private void updateUserNickName(String phoneNumber) {
        if (newFriendAdapter != null && newFriendAdapter.getList().size() > 0) {
            DBRavnUser dbRavnUser = DBRavnUser.getUserInfo(phoneNumber);
            if (dbRavnUser != null) {
                for (int i = 0; i < newFriendAdapter.getList().size(); i++) {
                    DBRavnUser temp = newFriendAdapter.getList().get(i);
                    if (temp.getPhoneNumber().equalsIgnoreCase(phoneNumber)) {
                        temp.setName(dbRavnUser.getName());
                        newFriendAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The phone number is not used to pick a row. With a non-empty list every row is rebound, and
     * each re-reads its image record.
     */
    private void updateUserImage(String phoneNumber) {
        if (recyclerViewContactList != null) {
            if (newFriendAdapter != null) {
                if (friends != null && friends.size() > 0) {
                    newFriendAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Two-way split used by filter. Only PendingRequest goes to pendingFriends, so SentRequest
     * lands with accepted contacts here, unlike updateData, and requestedFriends stays empty.
     */
    private void differentiateData(List<DBRavnUser> list) {
        pendingFriends = new ArrayList<>();
        acceptedFriends = new ArrayList<>();
        requestedFriends = new ArrayList<>();
        if (list != null && list.size() > 0) {
            for (DBRavnUser strangerUser : list) {
                if (strangerUser.getUserStatus() == Constants.UserStatus.PendingRequest) {
                    pendingFriends.add(strangerUser);
                } else {
                    acceptedFriends.add(strangerUser);
                }
            }

        }
    }

    /**
     * Refreshes the header first: the name comes from the "ravn_jid_alias" preference and the
     * picture from the decrypted cache file named after the user's id. Then the contact list is
     * split, sorted and shown.
     */
    public void updateData(List<DBRavnUser> list) {

        final String myUserId = AppController.getInstance().getMyUserId();

        if (textViewUsernameMyself != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance());
            String userName = preferences.getString("ravn_jid_alias", "");
            textViewUsernameMyself.setText(userName);
        }

        String path = CacheHelper.getRavnDecrpted() + "/" + myUserId + ".jpg";
        setupProfileImage(path);
        this.phNumber = myUserId;

        if (relativeLayoutMyself != null) {
            relativeLayoutMyself.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoSelfChat();
                }
            });
        }
        // The incoming list replaces friends unless it is null while friends already has entries.
        // For example, updateData(null) with five contacts keeps all five, and updateData(null)
        // with none sets friends to null.
        if (list != null || this.friends == null || this.friends.size() == 0) {
            this.friends = list;
        }

        pendingFriends = new ArrayList<>();
        acceptedFriends = new ArrayList<>();
        requestedFriends = new ArrayList<>();
        if (this.friends != null && this.friends.size() > 0) {
            for (DBRavnUser ravnUser : this.friends) {
                // Pending and sent requests are marked as not a friend and placed first. Only
                // incoming PendingRequest entries count toward requestedFriends.
                if (ravnUser.getUserStatus() == Constants.UserStatus.PendingRequest || ravnUser.getUserStatus() == Constants.UserStatus.SentRequest) {
                    ravnUser.setaFriend(false);
                    pendingFriends.add(ravnUser);
                    if (ravnUser.getUserStatus() == Constants.UserStatus.PendingRequest)
                        requestedFriends.add(ravnUser);
                } else {
                    ravnUser.setaFriend(true);
                    acceptedFriends.add(ravnUser);
                }
            }
        }
        // The broadcast goes out on every update in which any incoming request exists, not only
        // when a new one arrives.
        if (requestedFriends.size() > 0)
            sendNewRequestBroadcast();

        // Needs an attached activity. friends is cleared in place and refilled, which is safe
        // because the partition lists still hold the same objects.
        if (this.friends != null && getActivity() != null) {
            sortAlphabetically(pendingFriends);
            sortAlphabetically(acceptedFriends);
            if (friends.size() > 0) {
                friends.clear();
            }
            // For example, Bob (accepted), amy (SentRequest) and Carl (PendingRequest) end up as
            // amy, Carl, Bob: pending requests sorted first, then accepted contacts.
            friends.addAll(pendingFriends);
            friends.addAll(acceptedFriends);
            if (friends.size() > 0) {
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
                if (recyclerViewContactList != null) {
                    recyclerViewContactList.setVisibility(View.VISIBLE);
                    // A new adapter wraps the refilled list each time. Before onCreateView has
                    // run, the null check leaves only friends updated.
                    newFriendAdapter = new NewFriendsAdapter(this.friends);
                    recyclerViewContactList.setAdapter(newFriendAdapter);
                }
            } else {
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // Both views come from onCreateView, so a non-null header row means the list view
                // has been created too.
                if (relativeLayoutMyself != null) {
                    recyclerViewContactList.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Re-reads every friend from the database and repeats updateData's split and sort. It skips
     * the header refresh and the new-request broadcast, and it expects friends to be non-null and
     * the views to exist.
     */
    public void addRequest() {

        if (this.friends.size() > 0) {
            // Clearing the old list also empties any adapter still holding it, until the new
            // adapter is installed below.
            this.friends.clear();
        }
        this.friends = DBRavnUser.getAllFriends(false);
        pendingFriends = new ArrayList<>();
        acceptedFriends = new ArrayList<>();
        requestedFriends = new ArrayList<>();

        if (this.friends != null && this.friends.size() > 0) {
            for (DBRavnUser ravnUser : this.friends) {
                if (ravnUser.getUserStatus() == Constants.UserStatus.PendingRequest || ravnUser.getUserStatus() == Constants.UserStatus.SentRequest) {
                    ravnUser.setaFriend(false);
                    pendingFriends.add(ravnUser);
                    if (ravnUser.getUserStatus() == Constants.UserStatus.PendingRequest)
                        requestedFriends.add(ravnUser);
                } else {
                    ravnUser.setaFriend(true);
                    acceptedFriends.add(ravnUser);
                }
            }
        }

        if (this.friends != null && getActivity() != null) {

            sortAlphabetically(pendingFriends);
            sortAlphabetically(acceptedFriends);
            if (friends.size() > 0) {
                friends.clear();
            }
            friends.addAll(pendingFriends);
            friends.addAll(acceptedFriends);
            if (friends.size() > 0) {
                emptyView.setVisibility(View.GONE);
                recyclerViewContactList.setVisibility(View.VISIBLE);
                newFriendAdapter = new NewFriendsAdapter(this.friends);
                recyclerViewContactList.setAdapter(newFriendAdapter);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                recyclerViewContactList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Matches the phone number exactly, unlike the case-insensitive lookups above. It deletes that
     * number's messages and removes only the first match, and the contact record itself is not
     * deleted here.
     */
    public void removeRequest(String phoneNumber) {
        for (int i = 0; i < friends.size(); i++) {
            if (friends.get(i).getPhoneNumber().equals(phoneNumber)) {
                DBMessage.deleteAllMessageofNumber(AppController.getInstance(), phoneNumber);
                friends.remove(i);
                newFriendAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Opens a chat with the user's own id and no unread messages. It starts from the activity, so
     * no NEW_TASK flag is needed.
     */
    private void gotoSelfChat() {

        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("active_chat_with", phNumber);
        intent.putExtra("unread_count", 0);
        getActivity().startActivity(intent);
    }

    /**
     * Shows the decoded file when it exists and the header view is present. Otherwise it draws a
     * letter avatar from the alias's first letter, for example "bob" gives "B" and an empty alias
     * gives "N".
     */
    private void setupProfileImage(String path) {

        if (!TextUtils.isEmpty(path)) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                if (imageUserMyself != null) {
                    imageUserMyself.setImageBitmap(bitmap);
                    return;
                }
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance());
            String userName = preferences.getString("ravn_jid_alias", "");

            String chartAt = "";

            if (TextUtils.isEmpty(userName)) {
                chartAt = "No Name".substring(0, 1);
            } else {
                chartAt = userName.substring(0, 1).toUpperCase();
            }
            if (imageUserMyself != null) {
                setEmptyUserImage(imageUserMyself, chartAt);
            }
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance());
            String userName = preferences.getString("ravn_jid_alias", "");
            String chartAt = "";
            if (TextUtils.isEmpty(userName)) {
                chartAt = "No Name".substring(0, 1);
            } else {
                chartAt = userName.substring(0, 1).toUpperCase();
            }
            if (imageUserMyself != null) {
                setEmptyUserImage(imageUserMyself, chartAt);
            }
        }

    }

    /**
     * Setting the package limits delivery to receivers inside this app.
     */
    private void sendNewRequestBroadcast() {
        Intent intent = new Intent("rcn.xmpp.newfriendrequest");
        intent.setPackage(AppController.getInstance().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppController.getInstance().sendBroadcast(intent);
    }

    /**
     * Matches case-insensitively on the displayed name, so "no" also matches unnamed contacts
     * shown as "No Name". With an empty friends list the earlier filterFriends result is used
     * again.
     */
    public void filter(String text) {


        if (friends != null && friends.size() > 0) {
            filterFriends = new ArrayList<>();
            for (DBRavnUser temp : friends) {
                if ((TextUtils.isEmpty(temp.getName()) ? "No Name" : temp.getName()).toLowerCase().contains(text.toLowerCase())) {
                    filterFriends.add(temp);
                }
            }
        }

        if (filterFriends != null && filterFriends.size() > 0) {

            // differentiateData puts pending requests first, but the final sort runs over the
            // whole combined list, so the shown order is by name alone.
            differentiateData(filterFriends);
            filterFriends.clear();
            filterFriends.addAll(pendingFriends);
            filterFriends.addAll(acceptedFriends);
            sortAlphabetically(filterFriends);
            newFriendAdapter = new NewFriendsAdapter(filterFriends);
            recyclerViewContactList.setAdapter(newFriendAdapter);
        } else if (filterFriends != null && filterFriends.size() == 0) {
            sortAlphabetically(friends);
            newFriendAdapter = new NewFriendsAdapter(filterFriends);
            recyclerViewContactList.setAdapter(newFriendAdapter);

        }
    }


    /**
     * Reloads the full list from the database through addRequest rather than restoring an earlier
     * list.
     */
    public void clearFilter() {

        addRequest();
    }

    /**
     * From API 24, CONNECTIVITY_ACTION reaches only receivers registered at runtime, so the
     * network receiver is registered here on the activity.
     */
    private void registerNetworkBroadcastForNougat() {
        if (Build.VERSION.SDK_INT >= 24) {
            getActivity().registerReceiver(mNetworkReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            getActivity().registerReceiver(mNetworkReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Android throws IllegalArgumentException for a receiver not registered with that context. It
     * is caught and logged, and a throw on the first call skips the second.
     */
    protected void unregisterNetworkChanges() {
        try {
            getActivity().unregisterReceiver(mNetworkReceiver);
            if (mUserImageReceiver != null)
                getActivity().unregisterReceiver(mUserImageReceiver);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads data before any view exists. updateData then fills friends and the header state, but
     * it cannot install an adapter until the list view exists.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_fragment, container, false);
        // The cast requires the host to be a HomeActivity, because the search views and keyboard
        // helper below come from it.
        homeActivity = (HomeActivity) getActivity();
        recyclerViewContactList = view.findViewById(R.id.recyclerView_contactList);
        emptyView = view.findViewById(R.id.emptyView);
        recyclerViewContactList.setLayoutManager(new LinearLayoutManager(AppController.getInstance()));
        relativeLayoutMyself = view.findViewById(R.id.relativeLayout_myself);
        imageUserMyself = view.findViewById(R.id.image_user_myself);
        textViewUsernameMyself = view.findViewById(R.id.textView_username_myself);
        addContact = view.findViewById(R.id.addContact);
        addContact.setOnClickListener(view1 -> btnAddNewContactAction());


        searchView = getActivity().findViewById(R.id.search_view);
        linearLayout_search = getActivity().findViewById(R.id.linearLayout_search);
        search = getActivity().findViewById(R.id.search);
        menu_fab = getActivity().findViewById(R.id.menu_fab);

        // The search and menu buttons belong to the activity. This fragment makes them visible
        // only when the home menu's selected index is 2.
        if (homeActivity.selectedMenuIndex == 2) {
            search.setVisibility(View.VISIBLE);
            menu_fab.setVisibility(View.VISIBLE);

        }

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchView();
            }
        });

        // getSearchView changes the query text size and returns the same SearchView.
        searchView = getSearchView();

        EditText search_src_text = (EditText) searchView.findViewById(R.id.search_src_text);
        search_src_text.setTextColor(getResources().getColor(R.color.color_grad_start));


        final SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.color_grad_start));
        searchAutoComplete.setTextColor(getResources().getColor(R.color.color_grad_start));


        final ImageView searchCloseButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        searchCloseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_story));


        // Registration runs inside a try block, and an AssertionError thrown there is caught and
        // ignored so the view is still returned.
        try {
            registerBroadcastReciver();

        } catch (AssertionError e) {
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // QueryTextListener to send the user’s string to our filter() method:
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting and typing both filter. Empty text on submit does nothing, while
                // empty text on change restores the full list and hides the keyboard.
                if (!TextUtils.isEmpty(query)) {
                    filter(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (!TextUtils.isEmpty(newText)) {
                    try {
                        filter(newText);
                    } catch (Exception e) {
                        Utils.reportException(e);
                    }
                } else {
                    try {
                        clearFilter();
                        homeActivity.hiddenKeyboard(searchView);
                    } catch (Exception e) {
                        Utils.reportException(e);
                    }
                }
                return false;
            }
        });

        // Closing search hides the search bar and reloads the whole list from the database.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                homeActivity.hiddenKeyboard(searchView);
                hideSearchView();
                clearFilter();
                homeActivity.hiddenKeyboard(searchView);
                return false;
            }
        });

        homeActivity.hiddenKeyboard(searchView);
        return view;

    }

    public void hideSearchView() {
        searchView.setVisibility(View.GONE);
        linearLayout_search.setVisibility(View.GONE);
    }

    /**
     * Walks the SearchView's child views by index (0, then 2, then 1, then 0) to reach its text
     * field and sets it to 14. The casts assume that layout, and a different structure throws
     * ClassCastException.
     */
    public SearchView getSearchView() {

        LinearLayout llSearch = (LinearLayout) searchView.getChildAt(0);
        LinearLayout ll2 = (LinearLayout) llSearch.getChildAt(2);
        LinearLayout ll3 = (LinearLayout) ll2.getChildAt(1);
        View edit_text = ll3.getChildAt(0);
        if (edit_text instanceof AutoCompleteTextView) {
            AutoCompleteTextView textView = (AutoCompleteTextView) edit_text;
            textView.setTextSize(14);
        }

        return searchView;
    }


    /**
     * Expands the SearchView and shows both it and its container.
     */
    private void showSearchView() {

        searchView.setIconified(false);
        searchView.setVisibility(View.VISIBLE);
        linearLayout_search.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads the list each time the fragment becomes the visible page, so changes made elsewhere
     * show up.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            getData();
        }
    }

    @Override
    public boolean getUserVisibleHint() {
        return super.getUserVisibleHint();
    }


    public void btnAddNewContactAction() {

        Intent intent = new Intent(getActivity(), NewContactActivity.class);
        startActivity(intent);
    }

    /**
     * Null or empty names sort as "No Name", and the comparison ignores case. For example, "bob",
     * "Alice" and an unnamed contact sort as Alice, bob, then the unnamed one.
     */
    private void sortAlphabetically(List<DBRavnUser> list) {
        Collections.sort(list, new Comparator<DBRavnUser>() {
            @Override
            public int compare(DBRavnUser lhs, DBRavnUser rhs) {
                String lhsName = TextUtils.isEmpty(lhs.getName()) ? "No Name" : lhs.getName();
                String rhsName = TextUtils.isEmpty(rhs.getName()) ? "No Name" : rhs.getName();
                if (!TextUtils.isEmpty(lhsName) && !TextUtils.isEmpty(rhsName)) {
                    return lhsName.compareToIgnoreCase(rhsName);
                } else {
                    return -1;
                }
            }
        });
    }

    /**
     * Reads all friends with getAllFriends(false) and passes them to updateData, which refills
     * this same list in place.
     */
    public void getData() {
        allUsers = DBRavnUser.getAllFriends(false);
        updateData(allUsers);
    }

    /**
     * Unregisters the receivers registered on the application context in registerBroadcastReciver.
     * The network receiver is left for onDestroy.
     */
    @Override
    public void onDestroyView() {
        unregisterAppReceiver(mStatusReceiver);
        unregisterAppReceiver(broadcastLoadContactReceiver);
        unregisterAppReceiver(broadcastReceiverImageUpload);
        unregisterAppReceiver(mNewNameReceiver);
        unregisterAppReceiver(mUserImageReceiver);
        super.onDestroyView();
    }

    /**
     * The null check covers a view that was never created, and the catch covers a receiver that is
     * already unregistered.
     */
    private void unregisterAppReceiver(BroadcastReceiver receiver) {
        if (receiver == null) return;
        try {
            AppController.getInstance().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the activity-level receivers. The exception from the second name-receiver call
        // is caught and ignored.
        unregisterNetworkChanges();
        try {
            if (mNewNameReceiver != null) {
                getActivity().unregisterReceiver(mNewNameReceiver);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Marks both image paths "Downloading" before starting the service, so binds until the
     * download finishes show the placeholder instead of starting again. The file name comes from
     * the path stem, for example "/d/555.jpg.enc" gives "555.jpg", or from the phone number when
     * the path is empty.
     */
    private void startDownloadService(DBRavnUser friend, String path) {

        String jid = friend.getPhoneNumber() + "@203.0.113.10";
        DBEncryptedProfileImage.updateImagePaths(jid, "Downloading", "Downloading");
        Intent intent = new Intent(getActivity(), DownloadS3UserImageService.class);

        if (TextUtils.isEmpty(path)) {
            intent.putExtra("filename", friend.getPhoneNumber());
        } else {
            File file = new File(path.split(".enc")[0]);
            intent.putExtra("filename", file.getName());
        }

        intent.putExtra("jid", friend.getPhoneNumber() + "@203.0.113.10");
        intent.putExtra("userid", friend.getPhoneNumber());
        intent.putExtra("number", friend.getPhoneNumber());

        intent.putExtra("isGroup", false);
        intent.putExtra("isStory", false);
        intent.putExtra("isProfileImage", true);

        // These flags describe the request to the download service: a profile image for one user,
        // not a group or story.
        intent.putExtra("encryptFileExists", false);
        intent.putExtra("thumbFileExists", true);

        AppController.getInstance().startService(intent);
    }

    /**
     * Draws a filled circle with the given letter. If the helper returns null, the view keeps its
     * current image.
     */
    private void setEmptyUserImage(ImageView imageView, String chartAt) {

        Bitmap bitmapCircle = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50f, chartAt);
        if (bitmapCircle != null)
            imageView.setImageBitmap(bitmapCircle);

    }

    /**
     * Replays a stored push payload. A payload with a sessionId and callStatus "Create" opens the
     * video call unless one is already running, and any other payload is treated as a message from
     * its "from" user.
     */
    private void goToCall(String message) {
        if (message == null) return;
        try {
            JSONObject payloadObj = new JSONObject(message);
            if (payloadObj.has("sessionId")) {
                String fromUserName = payloadObj.optString("fromUserName");
                // The caller is written to preferences before the status check, so listSelected
                // can match this contact on its next tap.
                Prefs.writePreferenceValue(AppController.getInstance(), "calling_user", fromUserName);
                String userId = payloadObj.optString("userId");
                String sessionId = payloadObj.optString("sessionId");
                String name = payloadObj.optString("name");
                boolean isGroup = payloadObj.optBoolean("isGroup");
                String profilePicUrl = payloadObj.optString("profilePicUrl");
                int callType = payloadObj.optInt("callType");
                payloadObj.optInt("callAction");
                String callStatus = payloadObj.optString("callStatus");
                Bundle bundle = new Bundle();
                switch (callStatus == null ? "" : callStatus) {
                    case "Create":
                        // Copies the call fields into the extras VideoCallActivity reads, and sets
                        // the call action to the fixed value 20 instead of the payload's value.
                        bundle.putLong("callType", callType);
                        bundle.putInt("callAction", 20);
                        bundle.putString("fromUserName", fromUserName);
                        bundle.putString("userId", userId);
                        bundle.putBoolean("isGroup", isGroup);
                        bundle.putBoolean("is_from_push", true);
                        bundle.putString("sessionId", sessionId);
                        bundle.putString("participantName", name);
                        //TODO:Remove static profile picture
                        bundle.putString("profilePic", TextUtils.isEmpty(profilePicUrl) ? "https://3c1703fe8d.site.internapcdn.net/newman/gfx/news/hires/2011/happiness.jpg" : profilePicUrl);
                        if (AppController.getInstance().isCallRunning())
                            return;
                        Intent intent = new Intent(getActivity(), VideoCallActivity.class);
                        intent.putExtras(bundle);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(intent);
                        break;
                }
            } else {
                // getString throws when "from" is missing, and the JSONException is reported by
                // the catch below. The last sender is recorded only for friends, but the flag is
                // set for any non-empty sender.
                String userName = payloadObj.getString("from");
                if (!TextUtils.isEmpty(userName)) {
                    DBRavnUser dbRavnUser = DBRavnUser.ravnUserByUserName(userName);
                    if (dbRavnUser != null) {
                        if (dbRavnUser.isaFriend()) {
                            Prefs.writePreferenceValue(getActivity(), "pref_last_message_from", userName);
                        }
                    }
                    Prefs.writePreferenceValue(getActivity(), "show_ad_on_", true);
                }
            }
        } catch (JSONException e) {
            Utils.reportException(e);
        }

    }
}
