package com.app.rcn.views.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBGroupInfoAdmins;
import com.app.rcn.database.DBGroupInfoNickName;
import com.app.rcn.database.DBGroupMuteNotifications;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.DownloadS3GroupProfileImageService;
import com.app.rcn.handler.DownloadS3UserImageService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Constants.TransactionModes;
import com.app.rcn.utils.IBinder;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.ContactProfileActivity;
import com.app.rcn.xmpp.SmackConnection;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists one-to-one and group conversations with swipe actions for delete and mute, and reports
 * taps through ConversationListener.
 */
public class RecentChatAdapter extends RecyclerView.Adapter<RecentChatAdapter.DefaultViewHolder> {
    private final Context context;
    List<IBinder> list;

    private final boolean isEdit;

    private String messageId;

    private boolean isFiltered;

    private HashMap<String, IBinder> selectedChats;
    private ConversationListener conversationListener;
    List<DBMessage> allMessagesGroupBy;

    private boolean isChattedUser;
    DBGroupInfoAdmins dbGroupInfoAdmins;

    public interface ConversationListener {
        void onSelected(int position, String number);

        void onSelected(int position, List<IBinder> list);

        void onSelected(boolean isGroup, int unReadCount, String groupId);

        void onSelectedChat(int position, String conversationId);
    }

    /**
     * Replaces the entry in place and redraws only that row.
     */
    public void updateData(DBMessage message, int pos) {
        if (pos >= 0) {
            allMessagesGroupBy.set(pos, message);
            notifyItemChanged(pos);
        }
    }

    /**
     * Both lists are kept by reference, not copied. allConversationLists drives the rows and item
     * count; chatList is only used by onDeleteClick.
     */
    public RecentChatAdapter(Context context, List<IBinder> chatList, List<DBMessage> allConversationLists, boolean isEdit,
                             ConversationListener conversationListener, boolean isFiltered) {
        this.context = context;
        this.list = chatList;
        this.isEdit = isEdit;
        this.isFiltered = isFiltered;
        selectedChats = new HashMap<>();
        allMessagesGroupBy = allConversationLists;
        this.conversationListener = conversationListener;
    }

    @Override
    public DefaultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.conversation_list_row, parent, false);
        return new DefaultViewHolder(view);
    }

    public List<DBMessage> getList() {
        return allMessagesGroupBy;
    }


    /**
     * Both stored paths are set to "Downloading" first, so rebinds show the letter avatar instead
     * of starting the download again. The file name is the last path segment before ".enc", e.g.
     * "/d/p/123.jpg.enc" gives "123.jpg". The service is started from the application instance,
     * not this adapter's context.
     */
    private void startDownloadService(DBRavnUser chat, String thumbnailPath) {
        DBEncryptedProfileImage.updateImagePaths(chat.getPhoneNumber() + "@203.0.113.5", "Downloading", "Downloading");

        Intent intent = new Intent(context, DownloadS3UserImageService.class);
        intent.putExtra("filename", new File(thumbnailPath.split(".enc")[0]).getName());
        intent.putExtra("jid", chat.getPhoneNumber() + "@203.0.113.5");
        intent.putExtra("userid", chat.getPhoneNumber());
        intent.putExtra("number", chat.getPhoneNumber());
        intent.putExtra("isGroup", false);
        intent.putExtra("isStory", false);
        intent.putExtra("isProfileImage", true);
        intent.putExtra("encryptFileExists", false);
        intent.putExtra("thumbFileExists", true);
        AppController.getInstance().startService(intent);

    }

    /**
     * Grey letter circle at size 50. A null bitmap leaves the current image.
     */
    private void setEmptyUserImage(ImageView profilePictureImageView, String firstCase) {
        Bitmap pictureImageBitmap = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50, firstCase);
        if (pictureImageBitmap != null) {
            profilePictureImageView.setImageBitmap(pictureImageBitmap);
        }
    }


    /**
     * The anonymous AsyncTask keeps references to the holder and adapter until it finishes.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void onBindViewHolder(final DefaultViewHolder holder, final int position) {
        // The divider shows only when there is more than one conversation.
        if (allMessagesGroupBy.size() > 1) {
            holder.divChats.setVisibility(View.VISIBLE);
        } else {
            holder.divChats.setVisibility(View.GONE);
        }
        final DBMessage chat;
        String messageText, messageType;
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // Swiping from the right edge pulls out the delete view.
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeLayout.findViewById(R.id.rlDelete));
        chat = allMessagesGroupBy.get(position);
        // A null entry stops binding after the divider and swipe setup.
        if (chat == null) return;
        messageText = chat.getMsg();
        messageType = chat.getMimeType();
        String name;
        if (!chat.isGroup()) {
            final String number = chat.getNumber();
            final DBRavnUser friend = DBRavnUser.getUserInfo(number);
            // With no stored user, the row gets no text, image or listeners from this bind.
            if (friend == null) return;
            final Constants.UserStatus status = friend.getUserStatus();
            final String phoneNumber = friend.getPhoneNumber();
            name = friend.getName();
            int unReadCount = DBMessage.unReadMessageCount(number);
            holder.unread.setVisibility(unReadCount > 0 ? View.VISIBLE : View.GONE);
            holder.unread.setText(String.valueOf(unReadCount));
            holder.chatChecked.setVisibility(isEdit ? View.VISIBLE : View.GONE);
            holder.chatChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The checked chats are what the edit bar's delete button removes.
                    if (b) {
                        selectedChats.put(phoneNumber, friend);
                    } else {
                        selectedChats.remove(phoneNumber);
                    }
                }
            });

            holder.chatType.setVisibility(View.GONE);
            holder.tvUserStatus.setText("");
            // The presence ring shows only while the device has a network. Offline, every status
            // gets the transparent background. Statuses not listed below keep whatever background
            // the view already had.
            if (Utils.isNetworkAvailable(context)) {
                if (status == Constants.UserStatus.Offline) {
                    holder.profilePictureImageView.setBackgroundResource(R.drawable.trasparent_bg);
                } else if (status == Constants.UserStatus.Blocked) {
                    holder.profilePictureImageView.setBackgroundResource(R.drawable.trasparent_bg);
                } else if (status == Constants.UserStatus.Available) {
                    holder.profilePictureImageView.setBackgroundResource(R.drawable.online_drawable);
                } else if (status == Constants.UserStatus.PendingRequest) {
                    holder.profilePictureImageView.setBackgroundResource(R.drawable.online_drawable);
                } else if (status == Constants.UserStatus.SentRequest) {
                    holder.profilePictureImageView.setBackgroundResource(R.drawable.online_drawable);
                } else if (status == Constants.UserStatus.Away) {
                    holder.profilePictureImageView.setBackgroundResource(R.drawable.trasparent_bg);
                }
            } else {
                holder.profilePictureImageView.setBackgroundResource(R.drawable.trasparent_bg);
            }
            if (!TextUtils.isEmpty(name)) {
                holder.friendName.setText(name);
            } else {
                holder.friendName.setText(phoneNumber);
            }
            // When messageId is set, the preview is the text of that stored message. Otherwise it
            // is the decoded last message. Later branches may replace either.
            if (!TextUtils.isEmpty(messageId)) {
                holder.tvLastMessage.setText(setNewMessage(messageId));
            } else {
                holder.tvLastMessage.setText(Base64Utils.decodeMessage(messageText));
            }

            // Gboard previews are chosen by extension in the text. Image extensions are checked
            // before ".gif", so a text containing both shows "Image". With neither, the text set
            // above stays.
            if (messageType != null && (messageType.equals("gboard") || messageType.equals("forwarded_gboard"))) {
                if (messageText != null && (messageText.contains(".png") || messageText.contains(".jpg") || messageText.contains(".jpeg") )) {
                    holder.tvLastMessage.setText("Image");
                } else if (messageText != null && messageText.contains(".gif")) {
                    holder.tvLastMessage.setText("Gif");
                }
            } else if (messageType != null && messageType.equals("money")) {
                // Money messages carry JSON whose wallet.transaction_type is a TransactionModes
                // ordinal written as a decimal string, e.g. the mode with ordinal 2 is stored as
                // "2". Reordering that enum changes how stored messages read. An unknown type
                // leaves the preview set above; a parse failure is reported and also leaves it.
                try {
                    JSONObject msgJson = new JSONObject(chat.getMsg());
                    String transactionCheck = msgJson.getJSONObject("wallet").getString("transaction_type");
                    if (transactionCheck.equals(String.valueOf(TransactionModes.SEND_MONEY.ordinal()))) {
                        holder.tvLastMessage.setText(context.getString(R.string.money_sent));
                    } else if (transactionCheck.equals(String.valueOf(TransactionModes.REQUEST_MONEY.ordinal()))) {
                        holder.tvLastMessage.setText(context.getString(R.string.you_requested_for_money));
                    } else if (transactionCheck.equals(String.valueOf(TransactionModes.REQUESTED.ordinal()))) {
                        holder.tvLastMessage.setText(context.getString(R.string.money_requested));
                    } else if (transactionCheck.equals(String.valueOf(TransactionModes.RECEIVED_MONEY.ordinal()))) {
                        holder.tvLastMessage.setText(context.getString(R.string.money_received));
                    } else if (transactionCheck.equals(String.valueOf(TransactionModes.CANCELLED.ordinal()))) {
                        if (chat.isMyMsg()) {
                            holder.tvLastMessage.setText(R.string.cancelled_money);
                        } else {
                            holder.tvLastMessage.setText(context.getString(R.string.cancelled_money_));
                        }
                    } else if (transactionCheck.equals(String.valueOf(TransactionModes.DECLINED.ordinal()))) {
                        if (chat.isMyMsg()) {
                            holder.tvLastMessage.setText(R.string.money_req_declined_);
                        } else {
                            holder.tvLastMessage.setText(R.string.money_req_declined);
                        }
                    }
                } catch (JSONException e) {
                    Utils.reportException(e);
                }
            } else {
                if (chat.getFileId() > 0 && (messageText == null || "".equals(messageText) || messageText.contains("s3.amazonaws"))) {
                    holder.tvLastMessage.setText(context.getString(R.string.file));
                } else if (chat.getFileId() > 0 && messageText != null && messageType != null && messageType.equals("story_mime")) {
                    // Story text keeps its encoded caption before "@@@@@", e.g. "abc@@@@@xyz"
                    // shows the decoding of "abc". Text without the separator is shown raw.
                    if (messageText.contains("@@@@@")) {
                        String[] storyParts = messageText.split("@@@@@");
                        holder.tvLastMessage.setText(Base64Utils.decodeMessage(storyParts[0]));
                    } else {
                        holder.tvLastMessage.setText(messageText);
                    }
                } else if (messageText != null && messageType != null && messageType.equals("quote")) {
                    // "quoteMsg" wins over "originalMsg". With neither key, the earlier text
                    // stays; invalid JSON shows "Quote Message".
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(messageText);
                        if (jsonObject.has("quoteMsg"))
                            holder.tvLastMessage.setText(jsonObject.getString("quoteMsg"));
                        else if (jsonObject.has("originalMsg"))
                            holder.tvLastMessage.setText(jsonObject.getString("originalMsg"));
                    } catch (JSONException e) {
                        Utils.reportException(e);
                        holder.tvLastMessage.setText("Quote Message");
                    }

                } else if (messageText != null) {
                    if (messageType != null && messageType.equals("story_mime")) {
                        if (messageText.contains("@@@@@")) {
                            String[] storyParts = messageText.split("@@@@@");
                            holder.tvLastMessage.setText(Base64Utils.decodeMessage(storyParts[0]));
                        } else {
                            holder.tvLastMessage.setText(messageText);
                        }
                    } else {
                        holder.tvLastMessage.setText(Base64Utils.decodeMessage(messageText));
                    }
                }
                // Only unseen messages from the other side are drawn black at 16sp.
                if (!chat.isSeen() && !chat.isMyMsg()) {
                    holder.tvLastMessage.setTextColor(Color.parseColor("#000000"));
                    holder.tvLastMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                } else {
                    holder.tvLastMessage.setTextColor(holder.lastMessageColors);
                    holder.tvLastMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.lastMessageTextSize);
                }
            }

            if (chat.getDate() != null) {
                try {
                    // Shows a relative span such as "5 minutes ago". Any failure blanks the time
                    // instead of failing the bind.
                    holder.lastMessageTimeTextView.setText(DateUtils.getRelativeTimeSpanString(chat.getDate().getTime()));

                } catch (Exception e) {
                    Utils.reportException(e);
                    holder.lastMessageTimeTextView.setText("");
                }
            } else {
                holder.lastMessageTimeTextView.setText("");
            }

            // Location previews are applied after all other choices, so they override them.
            if (messageType != null && (messageType.equals("location") || messageType.equals("forwarded_loc"))) {
                holder.tvLastMessage.setText(context.getString(R.string.sent_a_location));
            }

            getUserImage(holder.profilePictureImageView, friend, name);

            holder.swipeLayout.findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // One-to-one delete reports the phone number; group delete goes through a
                    // confirmation dialog instead.
                    conversationListener.onSelected(holder.getAdapterPosition(), phoneNumber);
                }
            });
            // The mute state decides which of the mute or unmute views is visible and serves as
            // the left drag view.
            if (friend.isMuteNotifications()) {
                holder.swipeLayout.findViewById(R.id.rlUnMute).setVisibility(View.VISIBLE);
                holder.swipeLayout.findViewById(R.id.rlMute).setVisibility(View.GONE);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.swipeLayout.findViewById(R.id.rlUnMute));
            } else {
                holder.swipeLayout.findViewById(R.id.rlUnMute).setVisibility(View.GONE);
                holder.swipeLayout.findViewById(R.id.rlMute).setVisibility(View.VISIBLE);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.swipeLayout.findViewById(R.id.rlMute));
            }
            holder.swipeLayout.findViewById(R.id.rlMute).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateFriendNotification(true, friend);

                }
            });
            holder.swipeLayout.findViewById(R.id.rlUnMute).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateFriendNotification(false, friend);
                }
            });
            holder.profilePictureImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnProfilePictureImageAction(friend);
                }
            });

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The unread count is read when the row is tapped, not when it was bound.
                    friendListSelected(friend, DBMessage.unReadMessageCount(number));
                }
            });
            // Call entries show the type string itself as the preview and re-set the name. Binding
            // ends here.
            if(!TextUtils.isEmpty(messageType)) {
                if (messageType.equals("Video Call")) {
                    holder.tvLastMessage.setText(messageType);
                    holder.friendName.setText(name);
                    return;
                } else if (messageType.equals("Audio Call")) {
                    holder.tvLastMessage.setText(messageType);
                    holder.friendName.setText(name);
                    return;
                }
            }

        } else {
            // Only the first matching group row is used. With no row, nothing in the holder is
            // bound for this group.
            List<DBGroupInfo> dbGroup = DBGroupInfo.getGroupInfo(chat.getNumber());
            if (dbGroup != null && dbGroup.size() > 0) {
                final DBGroupInfo dbGroupInfo = dbGroup.get(0);

                // This field is overwritten on every group bind, so it holds the admins of the
                // last group bound, not of any particular row.
                dbGroupInfoAdmins = DBGroupInfoAdmins.getGroupInfo(dbGroupInfo.getGroupId());
                final DBGroupInfoNickName dbGroupInfoNickName = DBGroupInfoNickName.getGroupInfo(dbGroupInfo.getGroupId());
                // A nickname, when present, replaces the group name.
                if (dbGroupInfoNickName != null) {
                    holder.friendName.setText(dbGroupInfoNickName.getGroupInfoNickName());
                } else {
                    holder.friendName.setText(dbGroupInfo.getName());
                }

                // Label precedence: a group admin of "ravnadmin" is global. Otherwise, if an
                // admins record exists, "@@PUBLICADMIN" in it means global and this user's
                // "ravn_jid" from preferences means admin; when neither matches, the label keeps
                // its earlier text. Without an admins record, the group admin field is compared
                // with "ravn_jid".
                if (dbGroupInfo.getGroupAdmin().equals("ravnadmin")) {
                    holder.tvUserStatus.setText(context.getString(R.string.global_group));
                } else if (dbGroupInfoAdmins != null) {
                    if (dbGroupInfoAdmins.getAdmins().contains("@@PUBLICADMIN")) {
                        holder.tvUserStatus.setText(context.getString(R.string.global_group));
                    } else if (dbGroupInfoAdmins.getAdmins().contains(PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", ""))) {
                        holder.tvUserStatus.setText(context.getString(R.string.adminn));
                    }
                } else if (dbGroupInfo.getGroupAdmin().equals(PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", ""))) {
                    holder.tvUserStatus.setText(context.getString(R.string.adminn));
                } else {
                    holder.tvUserStatus.setText("");
                }
                String groupId = dbGroupInfo.getGroupId();
                int unReadCount = DBMessage.unReadMessageCount(groupId);
                holder.profilePictureImageView.setBackgroundResource(R.drawable.trasparent_bg);
                holder.unread.setVisibility(unReadCount > 0 ? View.VISIBLE : View.GONE);
                holder.unread.setText(String.valueOf(unReadCount));

                name = dbGroupInfo.getName();
                String firstCase = null;
                if (!TextUtils.isEmpty(name)) {
                    // Only the first letter, upper-cased, is drawn. A null or empty name passes the
                    // whole fallback string rather than one letter.
                    firstCase = name.substring(0, 1).toUpperCase();
                } else {
                    firstCase = "No Name Group";
                }
                Bitmap pictureImageBitmap = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50, firstCase);

                final DBFileEncrypt encryptedProfileImageFile = DBFileEncrypt.findMessageById(dbGroupInfo.getGroupId());
                // The encrypted path column also holds a state word. "Failed", "Downloading" and
                // "Paused" show the letter avatar; any other non-empty value is taken as a file
                // path.
                if (encryptedProfileImageFile != null) {
                    if (!TextUtils.isEmpty(encryptedProfileImageFile.getEncryptedFilePath())) {
                        if (encryptedProfileImageFile.getEncryptedFilePath().equalsIgnoreCase("Failed")) {
                            if (pictureImageBitmap != null) {
                                holder.profilePictureImageView.setImageBitmap(pictureImageBitmap);
                            }
                        } else if (encryptedProfileImageFile.getEncryptedFilePath().equalsIgnoreCase("Downloading")) {
                            if (pictureImageBitmap != null) {
                                holder.profilePictureImageView.setImageBitmap(pictureImageBitmap);
                            }
                        } else if (encryptedProfileImageFile.getEncryptedFilePath().equalsIgnoreCase("Paused")) {
                            if (pictureImageBitmap != null) {
                                holder.profilePictureImageView.setImageBitmap(pictureImageBitmap);
                            }
                        } else {
                            final File encryptedImageFile = new File(encryptedProfileImageFile.getEncryptedFilePath());
                            if (encryptedImageFile.exists()) {
                                File encryptedImageFiles = new File(encryptedImageFile.getAbsolutePath());

                                // The decrypted copy is named after the encrypted file up to
                                // ".crypt", e.g. "GP_12.jpg.crypt" gives "GP_12.jpg". split takes
                                // a regular expression, so the dot matches any character.
                                File thumbBitmap = CacheHelper.getDecryptedDir(encryptedImageFiles.getName().split(".crypt")[0]);
                                if (thumbBitmap != null && thumbBitmap.exists() && thumbBitmap.length() > 0) {
                                    RavnGlide.with(holder.profilePictureImageView.getContext())
                                            .asBitmap()
                                            .load(thumbBitmap)
                                            .error(R.drawable.korrax_place_holder)
                                            .placeholder(R.drawable.korrax_place_holder)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(holder.profilePictureImageView);
                                } else {
                                    // If there is no usable decrypted copy, the image loader cache
                                    // is read off the main thread, keyed by the file record id. A
                                    // null result leaves the current image in place.
                                    new AsyncTask<Void, Void, Bitmap>() {
                                        @Override
                                        protected Bitmap doInBackground(Void... voids) {
                                            return AppController.getInstance().getImageLoaderService().loadImageFromCache(String.valueOf(encryptedProfileImageFile.getId()), true);
                                        }

                                        @Override
                                        protected void onPostExecute(Bitmap bitmap) {
                                            super.onPostExecute(bitmap);
                                            if (bitmap != null) {
                                                holder.profilePictureImageView.setImageBitmap(bitmap);
                                            }
                                        }
                                    }.execute();
                                }
                            } else {
                                // The encrypted file is recorded but absent on disk, so it is
                                // downloaded again. message_id goes out as a long when the id is
                                // all digits and as a string otherwise, so the service must accept
                                // both extra types. Digit-only ids must fit in a long.
                                Intent intent = new Intent(context, DownloadS3GroupProfileImageService.class);
                                intent.putExtra("filename", encryptedImageFile.getName().split(".enc")[0]);
                                if (TextUtils.isDigitsOnly(encryptedProfileImageFile.getMessageID())) {
                                    intent.putExtra("message_id", Long.parseLong(encryptedProfileImageFile.getMessageID()));
                                } else {
                                    intent.putExtra("message_id", encryptedProfileImageFile.getMessageID());
                                }
                                intent.putExtra("isGroup", true);
                                intent.putExtra("isStory", false);
                                intent.putExtra("encryptFileExists", true);
                                context.startService(intent);
                            }
                        }
                    } else {
                        // The path is marked "Downloading" before the service starts. Later binds
                        // then take the "Downloading" branch above, which shows the letter avatar
                        // and starts no second download.
                        DBFileEncrypt.updateImagePaths(dbGroupInfo.getGroupId(), "Downloading", "Downloading");
                        // The value of getImageUpdateTime is used as a path here; its last segment
                        // becomes the download file name.
                        if (dbGroupInfo.getImageUpdateTime() != null) {
                            File encryptedImageFile = new File(dbGroupInfo.getImageUpdateTime());
                            Intent intent = new Intent(context, DownloadS3GroupProfileImageService.class);
                            intent.putExtra("filename", new File(dbGroupInfo.getImageUpdateTime()).getName());
                            if (TextUtils.isDigitsOnly(dbGroupInfo.getGroupId())) {
                                intent.putExtra("message_id", Long.parseLong(dbGroupInfo.getGroupId()));
                            } else {
                                intent.putExtra("message_id", dbGroupInfo.getGroupId());
                            }
                            intent.putExtra("isGroup", true);
                            intent.putExtra("isStory", false);
                            intent.putExtra("encryptFileExists", false);
                            context.startService(intent);
                        } else {
                            // With no image location stored, the default location built from the
                            // group id is saved first. For example, group "42" gives "GP_42.jpg",
                            // which is also the requested file name.
                            DBGroupInfo.updateGroupImageUpdateTime(dbGroupInfo.getGroupId(),
                                    "https://files.example/encryptfiles/GP_" + dbGroupInfo.getGroupId() + ".jpg");

                            Intent intent = new Intent(context, DownloadS3GroupProfileImageService.class);
                            intent.putExtra("filename", "GP_" + dbGroupInfo.getGroupId() + ".jpg");
                            if (TextUtils.isDigitsOnly(dbGroupInfo.getGroupId())) {
                                intent.putExtra("message_id", Long.parseLong(dbGroupInfo.getGroupId()));
                            } else {
                                intent.putExtra("message_id", dbGroupInfo.getGroupId());
                            }
                            intent.putExtra("isGroup", true);
                            intent.putExtra("isStory", false);
                            intent.putExtra("encryptFileExists", false);
                            context.startService(intent);
                        }
                    }
                } else {
                    if (pictureImageBitmap != null) {
                        holder.profilePictureImageView.setImageBitmap(pictureImageBitmap);
                    }
                }
                // Without a mute record, neither mute button's visibility is changed and no left
                // drag view is added.
                holder.swipeLayout.setSwipeEnabled(true);
                DBGroupMuteNotifications dbGroupMuteNotifications = DBGroupMuteNotifications.getGroupInfo(dbGroupInfo.getGroupId());
                if (dbGroupMuteNotifications != null) {
                    // 1 means muted; any other value is treated as not muted.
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

                holder.swipeLayout.findViewById(R.id.rlMute).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateNotification(true, dbGroupInfo.getGroupId());
                    }
                });

                holder.swipeLayout.findViewById(R.id.rlUnMute).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateNotification(false, dbGroupInfo.getGroupId());
                    }
                });
                holder.chatType.setVisibility(View.GONE);

                // Group preview: the decoded text is set first, then overridden in order by an
                // empty file message, gboard (images use the file label here, not "Image"), quote,
                // file or S3 link, and ".gif". Location and calls override later still.
                holder.tvLastMessage.setText("");
                holder.tvLastMessage.setText(Base64Utils.decodeMessage(messageText));
                if (chat.getFileId() > 0 && (messageText == null || "".equals(messageText))) {
                    holder.tvLastMessage.setText(context.getString(R.string.file));
                }

                if (messageType != null && (messageType.equals("gboard") || messageType.equals("forwarded_gboard"))) {
                    if (messageText != null && (messageText.contains(".png") || messageText.contains(".jpg") || messageText.contains(".jpeg"))) {
                        holder.tvLastMessage.setText(context.getString(R.string.file));
                    } else if (messageText != null && messageText.contains(".gif")) {
                        holder.tvLastMessage.setText(context.getString(R.string.gif));
                    }
                }else if (messageText != null && messageType != null && messageType.equals("quote")) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(messageText);
                        if (jsonObject.has("quoteMsg"))
                            holder.tvLastMessage.setText(jsonObject.getString("quoteMsg"));
                        else if (jsonObject.has("originalMsg"))
                            holder.tvLastMessage.setText(jsonObject.getString("originalMsg"));
                    } catch (JSONException e) {
                        Utils.reportException(e);
                        holder.tvLastMessage.setText(R.string.quote_message);
                    }

                } else if (chat.getFileId() > 0 && (messageText == null || "".equals(messageText) || messageText.contains("s3.amazonaws"))) {
                    holder.tvLastMessage.setText(context.getString(R.string.file));
                } else if (messageText != null && messageText.contains(".gif")) {
                    holder.tvLastMessage.setText(context.getString(R.string.gif));
                }
                if (!chat.isSeen() && !chat.isMyMsg()) {
                    holder.tvLastMessage.setTextColor(Color.parseColor("#000000"));
                    holder.tvLastMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                } else {
                    holder.tvLastMessage.setTextColor(holder.lastMessageColors);
                    holder.tvLastMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.lastMessageTextSize);
                }
                if (chat.getDate() != null) {
                    try {
                        holder.lastMessageTimeTextView.setText(DateUtils.getRelativeTimeSpanString(chat.getDate().getTime()));

                    } catch (Exception e) {
                        Utils.reportException(e);
                        holder.lastMessageTimeTextView.setText("");
                    }
                } else {
                    holder.lastMessageTimeTextView.setText("");
                }

                if (messageType != null && (messageType.equals("location") || messageType.equals("forwarded_loc"))) {
                    holder.tvLastMessage.setText(context.getString(R.string.sent_a_location));
                }
                holder.swipeLayout.findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The group is looked up again at click time. If it no longer exists, no
                        // dialog is shown. The message uses the name read at bind time.
                        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(context).create();
                        alertDialog.setTitle(context.getString(R.string.ravn_title));
                        List<DBGroupInfo> dbGroup = DBGroupInfo.getGroupInfo(dbGroupInfo.getGroupId());
                        final DBGroupInfo dbGroupInfoNew;
                        if (dbGroup != null && !dbGroup.isEmpty())
                            dbGroupInfoNew = dbGroup.get(0);
                        else
                            dbGroupInfoNew = null;
                        if (dbGroupInfoNew != null) {
                            alertDialog.setMessage(context.getString(R.string.delete_group) + " " + dbGroupInfo.getName() + " ?");
                            alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    conversationListener.onSelectedChat(holder.getAdapterPosition(), dbGroupInfoNew.getGroupId());
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                    }
                });
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the one-to-one row, the unread count passed here is the one read
                        // at bind time.
                        groupListSelected(dbGroupInfo, unReadCount);
                    }
                });
                if(!TextUtils.isEmpty(messageType)) {
                    if (messageType.equals("Video Call")) {
                        holder.tvLastMessage.setText(messageType);
                        holder.friendName.setText(dbGroupInfo.getName());
                        return;
                    } else if (messageType.equals("Audio Call")) {
                        holder.tvLastMessage.setText(messageType);
                        holder.friendName.setText(dbGroupInfo.getName());
                        return;
                    }
                }
            }
        }
    }


    /**
     * Avatar resolution order: no record or empty thumb path gives the letter avatar. "Failed" or
     * "Downloading" also gives the letter avatar. "Paused" restarts the download and sets no
     * image. An existing file is shown from its decrypted sibling or decoded at size 100. A
     * missing file is downloaded.
     */
    @SuppressLint("StaticFieldLeak")
    private void getUserImage(final ImageView profilePictureImageView, final DBRavnUser friend, String name) {
        String firstCase = null;
        if (TextUtils.isEmpty(name)) {
            // An empty name draws "N".
            firstCase = "No Name".substring(0, 1);
        } else {
            firstCase = name.substring(0, 1).toUpperCase();
        }
        final DBEncryptedProfileImage encryptedProfileImageFile = DBEncryptedProfileImage.findFileByJID(friend.getPhoneNumber() + "@203.0.113.5");
        if (encryptedProfileImageFile != null) {
            final String encryptedImageFile = encryptedProfileImageFile.getThumbPath();
            if (!TextUtils.isEmpty(encryptedImageFile)) {
                if (encryptedImageFile.equalsIgnoreCase("Failed") || encryptedImageFile.equalsIgnoreCase("Downloading")) {
                    setEmptyUserImage(profilePictureImageView, firstCase);
                } else if (encryptedImageFile.equalsIgnoreCase("Paused")) {
                    startDownloadService(friend, encryptedImageFile);
                } else {
                    if (new File(encryptedImageFile).exists()) {
                        // The decrypted copy sits next to the encrypted file, named without
                        // ".enc", e.g. "/x/a.jpg.enc" gives "/x/a.jpg". The pattern is a regular
                        // expression.
                        File encryptedImageFiles = new File(encryptedImageFile.split(".enc")[0]);
                        if (encryptedImageFiles.exists()) {
                            RavnGlide.with(profilePictureImageView.getContext())
                                    .asBitmap()
                                    .load(encryptedImageFiles)
                                    .error(R.drawable.korrax_place_holder)
                                    .placeholder(R.drawable.korrax_place_holder)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(profilePictureImageView);
                        } else {
                            new AsyncTask<Void, Void, Bitmap>() {
                                @Override
                                protected Bitmap doInBackground(Void... voids) {
                                    return AppController.getInstance().getImageLoaderService().getUserImage(encryptedImageFile, encryptedProfileImageFile.getUserID(), 100);
                                }

                                @Override
                                protected void onPostExecute(Bitmap bitmap) {
                                    super.onPostExecute(bitmap);
                                    if (bitmap != null) {
                                        profilePictureImageView.setImageBitmap(bitmap);
                                    }
                                }
                            }.execute();
                        }
                    } else {
                        startDownloadService(friend, encryptedImageFile);
                    }
                }
            } else {
                setEmptyUserImage(profilePictureImageView, firstCase);
            }
        } else {
            setEmptyUserImage(profilePictureImageView, firstCase);
        }
    }


    /**
     * messageId must parse as a long, or parseLong throws. A missing message yields "".
     */
    private String setNewMessage(String messageId) {
        String newMessage = "";
        DBMessage dbMessage = DBMessage.getMessageFromId(Long.parseLong(messageId));
        if (dbMessage != null) {
            newMessage = dbMessage.getMsg();
        }
        return newMessage;
    }

    /**
     * Updates the group's mute row, or inserts one if the group has none, then redraws every row.
     */
    private void updateNotification(boolean isMute, String groupId) {
        if (DBGroupMuteNotifications.getGroupInfo(groupId) != null) {
            DBGroupMuteNotifications.updateGroupMuteNotification(groupId, isMute ? 1 : 0);
        } else {
            new DBGroupMuteNotifications(groupId, isMute ? 1 : 0).save();
        }
        notifyDataSetChanged();
    }

    /**
     * The mute flag is saved locally and the list redrawn without waiting for the request. The
     * request's result is only shown as a toast; detail is cast to String in both callbacks.
     */
    private void updateFriendNotification(final boolean isMute, final DBRavnUser friend) {
        String mute = isMute ? "1" : "0";
        final String phoneNumber = friend.getPhoneNumber();
        APIHandler.shared().notificationUpdate(context, friend.getPhoneNumber(), phoneNumber, mute, new APIListener() {
            @Override
            public void success(Object detail) {
                String message = (String) detail;
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(Object detail) {
                String message = (String) detail;
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
        friend.setMuteNotifications(isMute);
        friend.save();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return allMessagesGroupBy.size();
    }

    private void btnProfilePictureImageAction(DBRavnUser friend) {
        Intent intent = new Intent(context, ContactProfileActivity.class);
        intent.putExtra("number", friend.getPhoneNumber());
        context.startActivity(intent);
    }

    /**
     * The active user is set before the listener is told, so the listener already sees it.
     */
    private void friendListSelected(DBRavnUser friend, int unReadCount) {
        AppController.getInstance().setActiveUser(friend.getPhoneNumber());
        conversationListener.onSelected(false, unReadCount, friend.getPhoneNumber());
    }

    private void groupListSelected(DBGroupInfo groupInfo, int unReadCount) {
        AppController.getInstance().setActiveUser(groupInfo.getGroupId());
        conversationListener.onSelected(true, unReadCount, groupInfo.getGroupId());
    }

    /**
     * Leaving the group is sent only while the chat server is connected. The list is redrawn
     * either way.
     */
    public void onExitClick(DBGroupInfo group) {
        if (Utils.isChatServerConnected()) {
            if (group != null)
                SmackConnection.getInstance(context).leftGroup(group.getGroupId());
        }
        notifyDataSetChanged();
    }

    /**
     * Nothing is removed unless the chat server is connected and the group is non-null. The
     * position must be a valid index of the chat list. The list is redrawn in every case.
     */
    public void onDeleteClick(DBGroupInfo group, int position) {
        if (Utils.isChatServerConnected()) {
            if (group != null) {
                list.remove(position);
                DBMessage.deleteAllMessageofNumber(context, group.getGroupId());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Row views are looked up once per holder and reused on every bind of it.
     */
    class DefaultViewHolder extends RecyclerView.ViewHolder {
        TextView friendName;
        TextView tvLastMessage;
        ImageView profilePictureImageView;
        TextView unread;
        SwipeLayout swipeLayout;
        RelativeLayout rootView;
        TextView tvUserStatus;
        ImageView chatType, onOff;
        CheckBox chatChecked;
        LinearLayout approveLayout;
        ImageView approveBtn, ignoreBtn;
        View divChats;


        final TextView lastMessageTimeTextView;
        final ColorStateList lastMessageColors;
        final float lastMessageTextSize;

        DefaultViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_item);
            chatType = (ImageView) itemView.findViewById(R.id.chatType);
            rootView = (RelativeLayout) itemView.findViewById(R.id.rootView);
            approveLayout = (LinearLayout) itemView.findViewById(R.id.approveLayout);
            approveBtn = (ImageView) itemView.findViewById(R.id.imgApproveBtn);
            ignoreBtn = (ImageView) itemView.findViewById(R.id.imgIngoreBtn);
            chatChecked = (CheckBox) itemView.findViewById(R.id.chatChecked);
            friendName = (TextView) itemView.findViewById(R.id.tvFriendName);
            tvLastMessage = (TextView) itemView.findViewById(R.id.tvLastMessage);
            lastMessageColors = tvLastMessage.getTextColors();
            lastMessageTextSize = tvLastMessage.getTextSize();
            lastMessageTimeTextView = (TextView) itemView.findViewById(R.id.tvLastMessageTime);
            profilePictureImageView = (ImageView) itemView.findViewById(R.id.profile_pic);
            unread = (TextView) itemView.findViewById(R.id.tvUnRed);
            tvUserStatus = (TextView) itemView.findViewById(R.id.tvUserStatus);
            onOff = (ImageView) itemView.findViewById(R.id.on_off);
            divChats = itemView.findViewById(R.id.divChats);
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, IBinder> getSelectedChats() {
        return selectedChats;
    }

    /**
     * Replaces the map by reference.
     */
    public void setSelectedChats(HashMap<String, IBinder> selectedChats) {
        this.selectedChats = selectedChats;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView pools holders per position and only
        // ever rebinds a holder at the position it was created for. Async image callbacks and
        // listeners captured at bind rely on that.
        return position;
    }
}
