/*
 * Supplies ListView rows for picking group members from DBRavnUser records. Each row shows a name
 * or number, a checkbox mirroring the user's selected flag, and an avatar. The avatar starts as a
 * lettered circle. It is then replaced according to the user's DBEncryptedProfileImage record: the
 * user's stored image data, a cached thumbnail, or a download requested from
 * DownloadS3UserImageService and marked in the database as in progress. Rows are recycled through
 * a ViewHolder kept in each view's tag.
 */
package com.app.rcn.views.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.DownloadS3UserImageService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;

import java.io.File;
import java.util.List;

public class UpdateGroupMembersAdapter extends BaseAdapter {

	/**
	 * Read on every getCount and getView, so replacing it through setChattedUsers needs
	 * notifyDataSetChanged for the rows to refresh.
	 */
	private List<DBRavnUser> chattedUsers;
	private Context context;

	public List<DBRavnUser> getChattedUsers() {
		return chattedUsers;
	}

	public void setChattedUsers(List<DBRavnUser> chattedUsers) {
		this.chattedUsers = chattedUsers;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public UpdateGroupMembersAdapter(List<DBRavnUser> chattedUsers, Context context) {
		super();
		setChattedUsers(chattedUsers);
		setContext(context);
	}

	@Override
	public int getCount() {
		return chattedUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return chattedUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	public class ViewHolder {
		public TextView tvName;
		public TextView tvNumber;
		public CheckBox checked;
		public ImageView userImage;
		RelativeLayout list_item_section_layout;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflation and child lookups happen only for a fresh row; a recycled convertView already
		// carries its holder in the tag.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.contact_item, null, true);
			holder = new ViewHolder();
			holder.userImage = (ImageView) convertView.findViewById(R.id.userImage);
			holder.tvName = (TextView) convertView.findViewById(R.id.txtMyContactProfileName);
			holder.checked = (CheckBox) convertView.findViewById(R.id.cbChecked);
			holder.tvNumber = (TextView) convertView.findViewById(R.id.txtMyContactProfileNumber);
			holder.list_item_section_layout = (RelativeLayout) convertView.findViewById(R.id.list_item_section_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final DBRavnUser user = chattedUsers.get(position);
		// The layout's section header is hidden on every bind.
		holder.list_item_section_layout.setVisibility(View.GONE);

		final String name = user.getName();
		final String number = user.getPhoneNumber();
		// Falls back to the phone number when the name is null or empty.
		holder.tvName.setText((TextUtils.isEmpty(name) ? number : name));
		holder.tvNumber.setText(number);
		holder.checked.setVisibility(View.VISIBLE);
		// The checkbox only reflects the user's selected flag here; nothing in this adapter
		// changes that flag.
		holder.checked.setChecked(user.isSelected());

		Bitmap circImg = null;
		// A lettered circle is built only for names of two or more characters, from the
		// upper-cased first letter, e.g. "ann" gives "A". Otherwise circImg stays null, and the
		// next call clears any avatar left from a recycled row.
		if (name != null && name.length() > 1) {
			String sb = name.substring(0, 1).toUpperCase();
			Bitmap backbitmap = Utils.generateCircleBitmap(
					Color.parseColor("#EBEBEB"), 50, sb);
			circImg = Utils.addBorderToCircularBitmap(backbitmap, 2,
					Color.parseColor("#6A23A8"));
		}
		holder.userImage.setImageBitmap(circImg);

		// The record is looked up by a JID made from the phone number plus a fixed host suffix.
		// With no record, only the user's own image data or the circle is used.
		final DBEncryptedProfileImage encryptedProfileImage = DBEncryptedProfileImage.findFileByJID(user.getPhoneNumber() + "@203.0.113.10");

		if (encryptedProfileImage != null) {
			// The thumb path doubles as a status field: "Failed", "Downloading" or "Paused", or
			// otherwise a file path.
			if (!TextUtils.isEmpty(encryptedProfileImage.getThumbPath())) {
				if (encryptedProfileImage.getThumbPath().equalsIgnoreCase("Failed")) {
					// After a failed download, the image data stored on the user is shown when
					// present; otherwise the lettered circle stays.
					if (!user.isEmptyProfileImageData()) {
						ImageUtils.setProfileImage(context, holder.userImage, user);
					} else {
						if (circImg != null)
							holder.userImage.setImageBitmap(circImg);
					}
				} else if (encryptedProfileImage.getThumbPath().equalsIgnoreCase("Downloading")) {
					// A download is already in progress, so the circle stays and nothing new
					// starts.
					if (circImg != null)
						holder.userImage.setImageBitmap(circImg);
				} else {

					File encryptedFile = new File(encryptedProfileImage.getThumbPath());
					if (encryptedFile.exists()) {
						// The file exists, so the image loader's cached bitmap for this JID is
						// shown.
						Bitmap bmp = AppController.getInstance().getImageLoaderService().loadImageFromCache(encryptedProfileImage.getjID(), false);

						holder.userImage.setImageBitmap(bmp);

					} else {
						// The file is missing. A download starts only when no encrypted file path
						// is recorded or the state is "Paused"; otherwise the circle simply stays.
						if (TextUtils.isEmpty(encryptedProfileImage.getEncryptedFilePath()) || encryptedProfileImage.getThumbPath().equalsIgnoreCase("Paused")) {

							// Both paths are set to "Downloading" before the service starts, so
							// later binds of this user take the in-progress branch and do not
							// start a second download.
							DBEncryptedProfileImage.updateImagePaths(user.getPhoneNumber() + "@203.0.113.10", "Downloading", "Downloading");

							Intent intent = new Intent(context,
									DownloadS3UserImageService.class);
							// When not paused, the name is the thumb path up to the first ".enc"
							// match (a regex, where "." matches any character), reduced to its
							// last segment, e.g. "/x/5550100.jpg.enc" gives "5550100.jpg".
							String imageName = encryptedProfileImage.getThumbPath().equalsIgnoreCase("Paused") ? user.getPhoneNumber() + ".jpg" : new File((encryptedProfileImage.getThumbPath().split(".enc"))[0]).getName();
							intent.putExtra("filename", imageName);
							intent.putExtra("jid", user.getPhoneNumber()
									+ "@203.0.113.10");
							intent.putExtra("userid", user.getPhoneNumber());
							intent.putExtra("number", user.getPhoneNumber());
							intent.putExtra("isGroup", false);
							intent.putExtra("isStory", false);
							intent.putExtra("isProfileImage", true);
							intent.putExtra("encryptFileExists", false);
							context.startService(intent);

						}

					}
				}
			} else {
				// An empty thumb path gives nothing to derive a name from, so the same download
				// request is built from the phone number alone.
				if (TextUtils.isEmpty(encryptedProfileImage.getEncryptedFilePath()) || "Paused".equalsIgnoreCase(encryptedProfileImage.getThumbPath())) {

					DBEncryptedProfileImage.updateImagePaths(user.getPhoneNumber() + "@203.0.113.10", "Downloading", "Downloading");

					Intent intent = new Intent(context,
							DownloadS3UserImageService.class);
					// For example, 5550100 gives "5550100.jpg".
					String imageName = user.getPhoneNumber() + ".jpg";
					intent.putExtra("filename", imageName);
					intent.putExtra("jid", user.getPhoneNumber()
							+ "@203.0.113.10");
					intent.putExtra("userid", user.getPhoneNumber());
					intent.putExtra("number", user.getPhoneNumber());
					intent.putExtra("isGroup", false);
					intent.putExtra("isStory", false);
					intent.putExtra("isProfileImage", true);
					intent.putExtra("encryptFileExists", false);
					context.startService(intent);

				}

			}
		} else {
			// No record exists: the user's stored image data is used if present, or else the
			// lettered circle.
			if (!user.isEmptyProfileImageData()) {
				ImageUtils.setProfileImage(context, holder.userImage, user);
			} else {
				if (circImg != null)
					holder.userImage.setImageBitmap(circImg);
			}
		}

		return convertView;
	}

}
