/*
 * Builds each row of a list that mixes one-to-one contacts and groups. Each item is treated as a
 * DBRavnUser or else as a DBGroupInfo. For every row it reuses the inflated conversation layout
 * and shows an unread badge and a latest-message preview from DBMessage. It draws a lettered
 * circle avatar or loads a picture, and sets a click that records the chat as active in
 * AppController before opening the matching chat screen. Group rows also get a long-press
 * confirmation whose Yes button runs onExitClick, which leaves the group and drops it from the
 * adapter and local storage.
 */
package com.app.rcn.views.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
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

public class AllContactGroupAdapter extends ArrayAdapter<IBinder> {

	private HashMap<String, IBinder> selectedChats;
	private Context context;

	/**
	 * The list becomes the ArrayAdapter's backing data. The resource id is 0 because getView
	 * inflates its own row layout and never uses it.
	 */
	public AllContactGroupAdapter(Context context, List<IBinder> users1) {
		super(context, 0, users1);
		this.context = context;
		selectedChats = new HashMap<>();
	}

	/**
	 * Called from the avatar click on contact rows. The profile screen receives the phone number
	 * under the "number" extra.
	 */
	public void btnProfilePictureImageAction(DBRavnUser dbRavnUser) {
		Intent intent = new Intent(context,
				ContactProfileActivity.class);
		intent.putExtra("number", dbRavnUser.getPhoneNumber());
		context.startActivity(intent);
	}

	/**
	 * The number is stored as the active user before ChatActivity starts, and the same number is
	 * passed as "active_chat_with".
	 */
	public void friendListSelected(DBRavnUser dbRavnUser) {
		AppController.getInstance().setActiveUser(dbRavnUser.getPhoneNumber());
		Intent i = new Intent(getContext(), ChatActivity.class);
		i.putExtra("active_chat_with", dbRavnUser.getPhoneNumber());
		getContext().startActivity(i);
	}

	/**
	 * Mirrors friendListSelected, but uses the group id as the active chat and opens
	 * GroupChatActivity.
	 */
	public void groupListSelected(DBGroupInfo dbGroupInfo) {
		AppController.getInstance().setActiveUser(dbGroupInfo.getGroupId());
		Intent i = new Intent(getContext(), GroupChatActivity.class);
		i.putExtra("active_chat_with", dbGroupInfo.getGroupId());
		getContext().startActivity(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final IBinder item = getItem(position);
		// ListView hands back recycled rows, so each branch below must set every view it uses;
		// anything left untouched keeps the previous row's state.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.conversation_list_row, parent, false);
		}

		// This layout is only read here: in the contact branch its visibility decides whether the
		// preview time is suppressed.
		final LinearLayout approveLayout = (LinearLayout) convertView.findViewById(R.id.approveLayout);
		ImageView imgApproveBtn = (ImageView) convertView.findViewById(R.id.imgApproveBtn);
		ImageView imgIngoreBtn = (ImageView) convertView.findViewById(R.id.imgIngoreBtn);
		
		CheckBox chatChecked = (CheckBox) convertView.findViewById(R.id.chatChecked);
		TextView tvFriendName = (TextView) convertView.findViewById(R.id.tvFriendName);
		TextView tvLastMessage = (TextView) convertView.findViewById(R.id.tvLastMessage);
		TextView tvLastMessageTime = (TextView) convertView.findViewById(R.id.tvLastMessageTime);

		if (item instanceof DBRavnUser) {

			final DBRavnUser dbRavnUser = (DBRavnUser) item;

			// The badge is hidden when the count is 0; a count of 3 shows "3".
			final int unReadMessageCount = DBMessage.unReadMessageCount(dbRavnUser.getPhoneNumber());
			final TextView tvUnRed = (TextView) convertView.findViewById(R.id.tvUnRed);
			tvUnRed.setVisibility(unReadMessageCount > 0 ? View.VISIBLE : View.GONE);
			tvUnRed.setText(String.valueOf(unReadMessageCount));

			chatChecked.setVisibility(View.GONE);

			ImageView profile_pic = (ImageView) convertView.findViewById(R.id.profile_pic);
			// check if image data is null

			if (dbRavnUser.isEmptyProfileImageData()) {
				// The fallback avatar uses the first character of the phone number in upper case;
				// "+4412…" gives "+". It is drawn as a 50-size circle with a 2-wide border. The
				// number must be non-empty or substring throws.
				String str = dbRavnUser.getPhoneNumber().substring(0, 1).toUpperCase();

				Bitmap bm = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50, str);
				bm = Utils.addBorderToCircularBitmap(bm, 2, Color.parseColor("#6A23A8"));

				profile_pic.setImageBitmap(bm);

			} else {
				ImageUtils.setProfileImage(context, profile_pic, dbRavnUser);
			}

			// on click profile picture
			profile_pic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnProfilePictureImageAction(dbRavnUser);
				}
			});

			tvFriendName.setText(dbRavnUser.getName());

			// A null name leaves the text as set above. An empty name or a single space falls back
			// to the phone number.
			if (dbRavnUser.getName() != null) {
				if (TextUtils.isEmpty(dbRavnUser.getName()) || dbRavnUser.getName().equals(" "))
					tvFriendName.setText(dbRavnUser.getPhoneNumber());
			}


			// Returns null when there is no conversation with this number, which leads to the
			// blank branch below.
			DBMessage dbMessage = DBMessage.getLatestCommunicationMessage(dbRavnUser.getPhoneNumber());

			tvLastMessage.setText("");
			if (dbMessage != null) {

				// Clearing the date on this message object makes the date check further down fail,
				// so no time is written while the approve layout shows.
				if (approveLayout.getVisibility() == View.VISIBLE) {
					dbMessage.setDate(null);
				}

				// The decoded text is the default preview. For "gboard" messages it is replaced by
				// "Image" for png/jpg/jpeg links or "Gif" for gif links; image extensions are
				// tested first.
				tvLastMessage.setText(Base64Utils.decodeMessage(dbMessage.getMsg()));

				if (dbMessage.getMimeType() != null && dbMessage.getMimeType().equals("gboard")) {

					if (dbMessage.getMsg() != null && (dbMessage.getMsg().contains(".png") || dbMessage.getMsg().contains(".jpg") || dbMessage.getMsg().contains(".jpeg"))) {
						tvLastMessage.setText("Image");
					} else if (dbMessage.getMsg() != null && dbMessage.getMsg().contains(".gif")) {
						tvLastMessage.setText("Gif");
					}

				} else {

					// A file attachment (fileId > 0) with empty text or an s3 link shows the
					// generic file label. A story attachment shows its raw text without decoding,
					// and any other text is decoded again.
					if (dbMessage.getFileId() > 0 && (dbMessage.getMsg() == null || "".equals(dbMessage.getMsg()) || dbMessage.getMsg().contains("s3.amazonaws"))) {
						tvLastMessage.setText(R.string.file);
					} else if (dbMessage.getFileId() > 0 && dbMessage.getMsg() != null && dbMessage.getMimeType() != null && dbMessage.getMimeType().equals("story_mime")) {
						tvLastMessage.setText(dbMessage.getMsg());
					} else if (dbMessage.getMsg() != null) {
						tvLastMessage.setText(Base64Utils.decodeMessage(dbMessage.getMsg()));
					}

					// Unseen incoming messages are drawn black at 16sp. Seen or own messages leave
					// the text colour and size as they are.
					if (!dbMessage.isSeen() && !dbMessage.isMyMsg()) {
						tvLastMessage.setTextColor(Color.BLACK);
						tvLastMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

					}

				}

				if (dbMessage.getDate() != null) {
					try {
						// Shows a relative span such as "5 minutes ago". Any failure is reported
						// and does not stop the row.
						tvLastMessageTime.setText(DateUtils.getRelativeTimeSpanString(dbMessage.getDate().getTime()));
					} catch (Exception e) {Utils.reportException(e);}
				}
			} else {
				tvLastMessage = (TextView) convertView.findViewById(R.id.tvLastMessage);
				tvLastMessage.setText("");
				tvLastMessageTime.setText("");
			}

			// A recycled group row may still carry the exit-dialog long-click, so contact rows
			// clear it.
			convertView.setOnLongClickListener(null);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					friendListSelected(dbRavnUser);
				}
			});

		} else {

			// Any item that is not a DBRavnUser is cast here, so the list may hold only these two
			// types or a ClassCastException follows.
			final DBGroupInfo dbGroupInfo = (DBGroupInfo) item;
			tvFriendName.setText(dbGroupInfo.getName());

			final int unReadMessageCount = DBMessage.unReadMessageCount(dbGroupInfo.getGroupId());
			final TextView tvUnRed = (TextView) convertView.findViewById(R.id.tvUnRed);
			tvUnRed.setVisibility(unReadMessageCount > 0 ? View.VISIBLE : View.GONE);
			tvUnRed.setText(String.valueOf(unReadMessageCount));

			ImageView profile_pic = (ImageView) convertView.findViewById(R.id.profile_pic);

			// The group name must be non-null and non-empty, or this line throws.
			String str = dbGroupInfo.getName().substring(0, 1).toUpperCase();

			Bitmap bitmap = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50, str);
			bitmap = Utils.addBorderToCircularBitmap(bitmap, 2, Color.parseColor("#6A23A8"));

			// The image-update-time value is the Glide load source. While it loads, or if it
			// fails, the letter avatar is shown; the image is resized to 120×120 and cached on
			// disk.
			if (!TextUtils.isEmpty(dbGroupInfo.getImageUpdateTime())) {

				final BitmapDrawable drawable = new BitmapDrawable(bitmap);

				RavnGlide.with(profile_pic.getContext())
						.load(dbGroupInfo.getImageUpdateTime())
						.override(120, 120)
						.placeholder(drawable)
						.fitCenter()
						.error(drawable)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.into(profile_pic);

			} else if (bitmap != null) {
				// Clearing any pending Glide load first keeps a request started for a recycled row
				// from later overwriting the letter avatar.
				RavnGlide.with(profile_pic.getContext()).clear(profile_pic);
				profile_pic.setImageBitmap(bitmap);
			}

			// Returning true consumes the long press, so the row's click does not also open the
			// chat.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getContext()).create();
					alertDialog.setTitle(AppController.getInstance().getAppName());
					alertDialog.setMessage(context.getString(R.string.do_you_want_to_exit) + dbGroupInfo.getName() + "?");

					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.yes), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							onExitClick(dbGroupInfo);
							alertDialog.dismiss();
						}
					});

					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
					return true;
				}
			});

			DBMessage dbMessage = DBMessage.getLatestCommunicationMessage(dbGroupInfo.getGroupId());

			tvLastMessage.setText("");

			if (dbMessage != null) {

				// Group previews are applied in order: decoded text, then the file label for an
				// attachment with empty text, then the gboard or plain-message overrides below.
				tvLastMessage.setText(Base64Utils.decodeMessage(dbMessage.getMsg()));
				if (dbMessage.getFileId() > 0 && (dbMessage.getMsg() == null || "".equals(dbMessage.getMsg()))) {
					tvLastMessage.setText(R.string.file);
				}

				if (dbMessage.getMimeType() != null && dbMessage.getMimeType().equals("gboard")) {

					if (dbMessage.getMsg() != null && (dbMessage.getMsg().contains(".png") || dbMessage.getMsg().contains(".jpg") || dbMessage.getMsg().contains(".jpeg"))) {
						// Unlike contact rows, gboard images in groups show "File" rather than
						// "Image".
						tvLastMessage.setText("File");
					} else if (dbMessage.getMsg() != null && dbMessage.getMsg().contains(".gif")) {
						tvLastMessage.setText("Gif");
					}

				} else {

					if (dbMessage.getFileId() > 0 && (dbMessage.getMsg() == null || "".equals(dbMessage.getMsg()) || dbMessage.getMsg().contains("s3.amazonaws"))) {
						tvLastMessage.setText(R.string.file);
					} else if (dbMessage.getMsg() != null && dbMessage.getMsg().contains(".gif")) {
						tvLastMessage.setText("Gif");
					}

				}

				if (!dbMessage.isSeen() && !dbMessage.isMyMsg()) {
					tvLastMessage.setTextColor(Color.BLACK);
					tvLastMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				}

				if (dbMessage.getDate() != null) {
					tvLastMessageTime.setVisibility(position == 4 ? View.INVISIBLE : View.VISIBLE);
					try {
						tvLastMessageTime.setText(DateUtils.getRelativeTimeSpanString(dbMessage.getDate().getTime()));
					} catch (Exception e) {Utils.reportException(e);
					}
				}
			} else {
				tvLastMessage.setText("");
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					groupListSelected(dbGroupInfo);
				}
			});
		}
		return convertView;
	}

	/**
	 * This only runs when the chat server is connected and the group still has a local record. The
	 * steps are: drop the row from the adapter, delete the first stored record, send the leave
	 * through SmackConnection and delete its messages. notifyDataSetChanged runs either way.
	 */
	public void onExitClick(DBGroupInfo dbGroupInfo) {
		if(Utils.isChatServerConnected()) {
			List<DBGroupInfo> dbGroupInfos = DBGroupInfo.getGroupInfo(dbGroupInfo.getGroupId());
			if (dbGroupInfos.size() > 0) {
				remove(dbGroupInfo);
				dbGroupInfos.get(0).delete();
				SmackConnection.getInstance(context).leftGroup(dbGroupInfo.getGroupId());
				DBMessage.deleteAllMessageofNumber(getContext(), dbGroupInfo.getGroupId());
			}
		}
		notifyDataSetChanged();

	}



	public interface ConversationListener {
		public void onSelected(int ids);
	}
	
}
