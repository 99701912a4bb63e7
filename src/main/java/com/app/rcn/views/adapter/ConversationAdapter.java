package com.app.rcn.views.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.IBinder;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.views.ChatActivity;
import com.app.rcn.views.ContactProfileActivity;
import com.app.rcn.views.GroupChatActivity;
import com.app.rcn.xmpp.SmackConnection;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversation list mixing one-to-one chats (DBRavnUser) and groups; any item that is not a
 * DBRavnUser is cast to DBGroupInfo.
 */
public class ConversationAdapter extends ArrayAdapter<IBinder> {

    private boolean isEdit = false;
    private HashMap<String, IBinder> selectedChats;
    private ConversationListener conversationListener;
    private Context context;

    public ConversationAdapter(Context context, List<IBinder> resource, boolean isEdit, ConversationListener conversationListener) {
        super(context, 0, resource);
        this.context = context;
        this.isEdit = isEdit;
        selectedChats = new HashMap<>();
        this.conversationListener = conversationListener;
    }

    /**
     * Opens the contact profile, keyed by the phone number in the "number" extra.
     */
    public void btnProfilePictureImageAction(DBRavnUser user) {
        Intent intent = new Intent(context, ContactProfileActivity.class);
        intent.putExtra("number", user.getPhoneNumber());
        context.startActivity(intent);
    }
    /**
     * Marks this number as the active chat before opening it, under the same "active_chat_with"
     * extra the group path uses.
     */
    public void friendListSelected(DBRavnUser user) {
        AppController.getInstance().setActiveUser(user.getPhoneNumber());
        Intent intent = new Intent(getContext(), ChatActivity.class);
        intent.putExtra("active_chat_with", user.getPhoneNumber());
        getContext().startActivity(intent);
    }

    /**
     * Group counterpart of friendListSelected; the group id takes the place of the phone number.
     */
    public void groupListSelected(DBGroupInfo user) {
        AppController.getInstance().setActiveUser(user.getGroupId());
        Intent intent = new Intent(getContext(), GroupChatActivity.class);
        intent.putExtra("active_chat_with", user.getGroupId());
        getContext().startActivity(intent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IBinder iBinder = getItem(position);
        View rowView = (convertView == null) ? ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.conversation_list_row, parent, false) : convertView;
        LinearLayout layoutApprove = rowView.findViewById(R.id.approveLayout);
        ImageView imgApproveBtn = rowView.findViewById(R.id.imgApproveBtn);
        ImageView imgIngoreBtn = rowView.findViewById(R.id.imgIngoreBtn);
        CheckBox chatChecked = rowView.findViewById(R.id.chatChecked);
        TextView tvFriendName = rowView.findViewById(R.id.tvFriendName);
        TextView lastMessage = rowView.findViewById(R.id.tvLastMessage);
        TextView lastMessageTime = rowView.findViewById(R.id.tvLastMessageTime);
        if (iBinder instanceof DBRavnUser){
            DBRavnUser friend = (DBRavnUser)iBinder;
            final int unReadMessageCount = DBMessage.unReadMessageCount(friend.getPhoneNumber());

            TextView txtUnReadMessages = rowView.findViewById(R.id.tvUnRed);
            // A zero count hides the badge; the text is still set so a recycled badge never shows
            // a stale number.
            if (unReadMessageCount > 0){
                txtUnReadMessages.setVisibility(View.VISIBLE);
            }else {
                txtUnReadMessages.setVisibility(View.GONE);
            }
            txtUnReadMessages.setText(String.valueOf(unReadMessageCount));
            chatChecked.setVisibility(isEdit ? View.VISIBLE : View.GONE);
            // The listener is replaced on every bind so a recycled checkbox reports its current
            // position.
            chatChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    conversationListener.onSelected(position);
                }
            });

            ImageView profilePic=(ImageView) rowView.findViewById(R.id.profile_pic);
            // Rows without a stored image get a letter avatar from the first character of the
            // phone number, which must be non-empty.
            if (friend.isEmptyProfileImageData())
            {
                String name = friend.getPhoneNumber().substring(0,1);
                name = name.toUpperCase();
                profilePic.setImageBitmap(Utils.addBorderToCircularBitmap(Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"),50.0F,name),2, Color.parseColor("#6A23A8")));
            }else{
                ImageUtils.setProfileImage(context,profilePic,friend);
            }
            profilePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnProfilePictureImageAction(friend);
                }
            });
            tvFriendName.setText(friend.getName());

            // Only an empty or single-space name falls back to the phone number; a null name
            // leaves the text blank.
            if (friend.getName() != null && (TextUtils.isEmpty(friend.getName()) || friend.getName().equals(" "))) {
                tvFriendName.setText(friend.getPhoneNumber());
            }
            //lastMessage
            DBMessage dbMessage = DBMessage.getLatestCommunicationMessage(friend.getPhoneNumber());
            // Cleared first so a recycled row never keeps the previous chat's preview.
            lastMessage.setText("");
            if (dbMessage!= null) {
                // Clearing the date makes the relative-time block below skip this row.
                if (layoutApprove.getVisibility() == View.VISIBLE)
                    dbMessage.setDate(null);

                // Decoded text is the default; the type checks below may replace it with a label
                // or the raw message.
                lastMessage.setText(Base64Utils.decodeMessage(dbMessage.getMsg()));
                // Keyboard-inserted media is labelled by file extension; any other gboard content
                // keeps the decoded text.
                if (dbMessage.getMimeType()!= null  && dbMessage.getMimeType().equals("gboard")){
                    if (dbMessage.getMsg() != null &&  (dbMessage.getMsg().contains(".png") || dbMessage.getMsg().contains(".jpg")||dbMessage.getMsg().contains(".jpeg") ))
                        lastMessage.setText("Image");
                    else if (dbMessage.getMsg() != null && dbMessage.getMsg().contains(".gif") )
                        lastMessage.setText("Gif");
                } else {
                    // Precedence: file label, then story text, then quote, then raw text. An
                    // s3.amazonaws link with a file id counts as a file, not text.
                    if (dbMessage.getFileId() >0 && (dbMessage.getMsg() == null || "".equals(dbMessage.getMsg()) || dbMessage.getMsg().contains("s3.amazonaws"))) {
                        lastMessage.setText(R.string.file);
                    }else if (dbMessage.getFileId() >0 && dbMessage.getMsg()!= null && dbMessage.getMimeType() != null && dbMessage.getMimeType().equals("story_mime")) {
                        lastMessage.setText(dbMessage.getMsg());
                    } else if (dbMessage.getMsg()!= null && dbMessage.getMimeType() != null && dbMessage.getMimeType().equals("quote")){
                        try {
                            // The quote payload is JSON; "quoteMsg" wins over "originalMsg", and
                            // with neither key the earlier text stays.
                            JSONObject mjObject = new JSONObject(dbMessage.getMsg());
                            if (mjObject.has("quoteMsg")){
                                lastMessage.setText(mjObject.getString("quoteMsg"));
                            } else if (mjObject.has("originalMsg")){
                                lastMessage.setText(mjObject.getString("originalMsg"));
                            }
                        } catch (JSONException ex) {
                            // Unparseable quotes are reported and shown as a fixed label instead
                            // of raw JSON.
                            Utils.reportException(ex);
                            lastMessage.setText("Quote Message");
                        }

                    } else if (dbMessage.getMsg() != null) {
                        lastMessage.setText(dbMessage.getMsg());
                    }
                    // Only incoming unseen messages are emphasised; this branch never runs for
                    // gboard messages.
                    if(!dbMessage.isSeen() && !dbMessage.isMyMsg()){
                        lastMessage.setTextColor(Color.BLACK);
                        lastMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    }
                }
                if (dbMessage.getDate()!= null) {
                    try{
                        // Relative to now, e.g. a date 300000 ms old shows as "5 minutes ago".
                        CharSequence ago =
                                DateUtils.getRelativeTimeSpanString(dbMessage.getDate().getTime());
                        lastMessageTime.setText(ago);
                    } catch (Exception e){
                        Utils.reportException(e);
                    }
                }
            } else {
                lastMessage.setText("");
                lastMessageTime.setText("");
            }
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In edit mode a tap toggles selection instead of opening the chat.
                    if(isEdit){
                        conversationListener.onSelected(position);
                    }
                    else {
                        // Pending requests are deliberately inert on tap.
                        if(friend.getUserStatus() == Constants.UserStatus.PendingRequest){
                            // pending requests cannot be opened
                        }
                        else {
                            friendListSelected(friend);
                        }
                    }
                }
            });
        }
        else {
            DBGroupInfo groupInfo = (DBGroupInfo)iBinder;
            tvFriendName.setText(groupInfo.getName());

            final int unReadMessageCount = DBMessage.unReadMessageCount(groupInfo.getGroupId());
            TextView txtUnReadMessages = rowView.findViewById(R.id.tvUnRed);
            if (unReadMessageCount > 0){
                txtUnReadMessages.setVisibility(View.VISIBLE);
            }else {
                txtUnReadMessages.setVisibility(View.GONE);
            }
            txtUnReadMessages.setText(String.valueOf(unReadMessageCount));
            //set profile Pic
            ImageView profilePic=(ImageView) rowView.findViewById(R.id.profile_pic);
            // Letter avatar from the group name's first character; the name must be non-null and
            // non-empty.
            String name = groupInfo.getName().substring(0,1);
            name = name.toUpperCase();
            Bitmap bitmap=null;
            bitmap=Utils.addBorderToCircularBitmap(Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"),50.0F,name),2, Color.parseColor("#6A23A8"));

            // The value of getImageUpdateTime() is handed to Glide as the image source; the letter
            // avatar doubles as placeholder and error image.
            if (!TextUtils.isEmpty(groupInfo.getImageUpdateTime()))
            {
                Drawable ob = new BitmapDrawable(bitmap);
                RavnGlide.with(profilePic.getContext())
                        .load(groupInfo.getImageUpdateTime())
                        .override(120, 120)
                        .placeholder(ob)
                        .fitCenter()
                        .error(ob)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(profilePic);
            }
            else
            if (bitmap!=null)
                profilePic.setImageBitmap(bitmap);
            // Long press offers to leave the group; returning true consumes the event so the tap
            // handler does not also fire.
            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setTitle(AppController.getInstance().getAppName());
                    alertDialog.setMessage(context.getString(R.string.do_you_want_to_exit) + groupInfo.getName() + "?");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onExitClick(groupInfo);
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    return true;
                }
            });

            //lastMessage
            DBMessage dbMessage = DBMessage.getLatestCommunicationMessage(groupInfo.getGroupId());
            lastMessage.setText("");
            if (dbMessage!= null) {
                // Group precedence differs from the friend path: an empty message with a file id
                // is labelled first, and gboard images show "File" rather than "Image".
                lastMessage.setText(Base64Utils.decodeMessage(dbMessage.getMsg()));
                if (dbMessage.getFileId() >0 && (dbMessage.getMsg() == null|| "".equals(dbMessage.getMsg()))) {
                    lastMessage.setText(R.string.file);
                }
                if (dbMessage.getMimeType()!= null  && dbMessage.getMimeType().equals("gboard")){
                    if (dbMessage.getMsg() != null &&  (dbMessage.getMsg().contains(".png") || dbMessage.getMsg().contains(".jpg")||dbMessage.getMsg().contains(".jpeg") ))
                        lastMessage.setText("File");
                    else if (dbMessage.getMsg() != null && dbMessage.getMsg().contains(".gif") )
                        lastMessage.setText("Gif");
                }
                else  if (dbMessage.getMsg()!= null && dbMessage.getMimeType() != null && dbMessage.getMimeType().equals("quote")){
                    try {
                        JSONObject mjObject = new JSONObject(dbMessage.getMsg());
                        if (mjObject.has("quoteMsg")){
                            lastMessage.setText(mjObject.getString("quoteMsg"));
                        } else if (mjObject.has("originalMsg")){
                            lastMessage.setText(mjObject.getString("originalMsg"));
                        }
                    } catch (JSONException ex) {
                        Utils.reportException(ex);
                        lastMessage.setText("Quote Message");
                    }

                }
                else if (dbMessage.getFileId() >0 && (dbMessage.getMsg() == null || "".equals(dbMessage.getMsg()) || dbMessage.getMsg().contains("s3.amazonaws")))
                    lastMessage.setText(R.string.file);
                else if (dbMessage.getMsg() != null && dbMessage.getMsg().contains(".gif"))
                    lastMessage.setText("Gif");

                // Unlike the friend path, this emphasis applies to every message type, gboard
                // included.
                if(!dbMessage.isSeen() && !dbMessage.isMyMsg()){
                    lastMessage.setTextColor(Color.BLACK);
                    lastMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }
                if (dbMessage.getDate()!= null) {
                    // Position 4 gets its time hidden but still laid out.
                    lastMessageTime.setVisibility(position == 4 ? View.INVISIBLE : View.VISIBLE);

                    try{
                        CharSequence ago =
                                DateUtils.getRelativeTimeSpanString(dbMessage.getDate().getTime());
                        lastMessageTime.setText(ago);
                    } catch (Exception e){
                        Utils.reportException(e);
                    }
                }
            } else {
                lastMessage.setText("");
            }

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    groupListSelected(groupInfo);
                }
            });
        }

        return rowView;
    }

    /**
     * Leaving only happens while connected and a local record exists: the row is removed, the
     * record deleted, the server told, then local messages deleted. Otherwise nothing changes but
     * the list is still refreshed.
     */
    public void onExitClick(DBGroupInfo groupInfo){
        if (Utils.isChatServerConnected()){
            List<DBGroupInfo> dbGroupInfo = DBGroupInfo.getGroupInfo(groupInfo.getGroupId());
            if (dbGroupInfo.size() > 0) {
                remove(groupInfo);
                DBGroupInfo dbGroupInfoDB = dbGroupInfo.get(0);
                dbGroupInfoDB.delete();
                SmackConnection.getInstance(context).leftGroup(groupInfo.getGroupId());
                DBMessage.deleteAllMessageofNumber(getContext(), groupInfo.getGroupId());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Receives the row position on checkbox change or edit-mode tap.
     */
    public interface ConversationListener {
        void onSelected(int position);
    }
}
