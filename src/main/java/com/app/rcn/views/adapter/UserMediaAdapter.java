/*
 * Shows media grouped by folder key as vertical rows, each holding its own horizontal RecyclerView
 * of DBFile thumbnails. The key "0" is pinned as the first row and labelled as the main folders,
 * with per-file details visible. Every other key is treated as a user name, whose profile image
 * and picture count head its row. Tapping a thumbnail that has a folder retitles the hosting
 * Activity, shows its container and opens FolderViewActivity for that folder.
 */
package com.app.rcn.views.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.views.gallery.activities.FolderViewActivity;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserMediaAdapter extends RecyclerView.Adapter<UserMediaAdapter.MyViewHolder> {

	private Activity context;
	private HashMap<String , List<DBFile>> mapFolders;
	/**
	 * Maps each row position to a map key; it is filled only in the constructor.
	 */
	private List<String> listFolderKeys;

	public UserMediaAdapter(Activity context, HashMap<String ,List<DBFile>> mapFolders) {
		this.context = context;
		this.mapFolders = mapFolders;
		listFolderKeys = new ArrayList<>();
		// Key "0" is inserted at index 0 whenever it is met, and the other keys are appended in
		// HashMap iteration order, which can vary with the map's contents.
		for (String key : mapFolders.keySet()) {
			if (key.equalsIgnoreCase("0")){
				listFolderKeys.add(0, "0");
			}else {
				listFolderKeys.add(key);
			}
		}
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_user_media, parent, false);

		return new MyViewHolder(view);
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {
		// preparing horizontal list of images

		LinearLayoutManager horizontalLayoutManager
				= new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
		// A new layout manager and inner adapter are created on every bind, so the nested list is
		// rebuilt whenever its row is bound again.
		holder.listMedias.setLayoutManager(horizontalLayoutManager);

		holder.listMedias.setItemAnimator(new DefaultItemAnimator());
		MediaAdapter mediaAdapter = null;
		if (position != 0) {
			holder.txtTotalPics.setVisibility(View.VISIBLE);
			// On user rows, the key serves both as the label and as the user name for the profile
			// lookup.
			holder.txtUserFolder.setText(getKey(position));
			holder.imgFolder.setVisibility(View.GONE);
			holder.imgUser.setVisibility(View.VISIBLE);
			DBRavnUser user = DBRavnUser.ravnUserByUserName(getKey(position));
			// If no user matches the key, the profile image view is left as it was.
			if(user!=null) {
				ImageUtils.setProfileImage(context,holder.imgUser, user);
			}

			if (mapFolders != null && mapFolders.size() > 0) {
				 mediaAdapter = new MediaAdapter(mapFolders.get(getKey(position)), false);
			}
			if (mediaAdapter != null) {
				// The count is the size of that key's file list, e.g. three files show "3
				// pictures".
				holder.txtTotalPics.setText(mediaAdapter.getItemCount() + " pictures");
			}
		} else {
			holder.txtTotalPics.setVisibility(View.GONE);
			holder.txtUserFolder.setText("Main Folders");
			holder.imgFolder.setVisibility(View.VISIBLE);
			holder.imgUser.setVisibility(View.GONE);
			holder.imgFolder.setImageResource(R.drawable.empty_folder);
			if (mapFolders != null && mapFolders.size() > 0) {
				// The main row passes true, so folder and file names show under each thumbnail;
				// user rows pass false and hide them.
				mediaAdapter = new MediaAdapter(mapFolders.get("0"),true);
			}

			// Only row 0 gets this background. Because every position has its own view type, this
			// holder is never rebound at another position.
			holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.list_head_item));
		}
		if (mediaAdapter != null)
			holder.listMedias.setAdapter(mediaAdapter);
	}

	/**
	 * View holder class
	 * */
	class MyViewHolder extends RecyclerView.ViewHolder {
		private ImageView imgUser,imgFolder;
		private TextView txtUserFolder, txtTotalPics;
		private RecyclerView listMedias;

		MyViewHolder(View view) {
			super(view);
			imgUser = view.findViewById(R.id.img_user);
			imgFolder = view.findViewById(R.id.img_folder);
			txtUserFolder = view.findViewById(R.id.txt_media_name);
			txtTotalPics = view.findViewById(R.id.txt_media_total);
			listMedias = view.findViewById(R.id.list_media_items);
		}
	}

	/**
	 * A non-static inner class, so its binds can use the outer Activity for image loading and for
	 * opening the folder screen.
	 */
	private class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

		private List list;
		private LayoutInflater inflater;
		private boolean toShowDetails;


		MediaAdapter(List list,boolean toShowDetailsIn) {
			this.list = list;
			this.toShowDetails=toShowDetailsIn;
		}
		@Override
		public MediaAdapter.MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new MediaViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media, parent, false));
		}

		@Override
		public void onBindViewHolder(MediaAdapter.MediaViewHolder holder, int position) {
			final DBFile file = (DBFile) list.get(position);
			// Files with mime type "gboard" are loaded through Ion, using the file's name as the
			// source and a gray colour as placeholder and error image.
			if (file.getMimeType().equals("gboard")) {
				Ion.with(holder.imgMedia)
						.placeholder(R.color.gray1)
						.error(R.color.gray1)
						.load(file.getName());
			} else {
				// Decrypted bytes are preferred, then the stored image data; when neither exists,
				// no image request is made.
				if (file.getUnencryptedData() != null) {
					RavnGlide.with(context)
							.load(file.getUnencryptedData())
							.error(R.drawable.korrax_place_holder)
							.placeholder(R.drawable.korrax_place_holder)
							.into(holder.imgMedia);
				} else {
					if (!file.isImageDataEmpty()) {
						RavnGlide.with(context)
								.load(file.getImageData())
								.error(R.drawable.korrax_place_holder)
								.placeholder(R.drawable.korrax_place_holder)
								.into(holder.imgMedia);
					}
				}
			}
			// The folder appears in txtMediaName and the file's name in txtMediaTotal; visibility
			// depends on toShowDetails.
			holder.txtMediaName.setText(file.getFolder());
			holder.txtMediaTotal.setText(file.getName());
			holder.txtMediaName.setVisibility(this.toShowDetails ? View.VISIBLE :View.GONE);
			holder.txtMediaTotal.setVisibility(this.toShowDetails ? View.VISIBLE :View.GONE);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A file with no folder makes the tap do nothing.
					if(TextUtils.isEmpty(file.getFolder()))return;
					loadMediaDocsScreen(file.getFolder());
				}
			});
		}




		byte[] getUnencryptedData(byte[] d) {
			if (d == null) return null;
			byte data[] = null;
			try {
				data = Base64Utils.decodeByteArray(d);
			} catch (Exception ex) {
			}
			return data;
		}

		@Override
		public int getItemCount() {
			return list.size();
		}

		class MediaViewHolder extends RecyclerView.ViewHolder {
			private ImageView imgMedia;
			private TextView txtMediaName;
			private TextView txtMediaTotal;
			MediaViewHolder(View view) {
				super(view);
				imgMedia = view.findViewById(R.id.img_media);
				txtMediaName = view.findViewById(R.id.txt_media_name);
				txtMediaTotal = view.findViewById(R.id.txt_media_total);
			}
		}
	}

	/**
	 * Requires the hosting Activity's layout to contain txt_view_title and container. The title is
	 * set and the container shown before FolderViewActivity starts, with the folder passed as the
	 * "user" extra.
	 */
	private void loadMediaDocsScreen(String user) {

		((TextView) context.findViewById(R.id.txt_view_title)).setText(context.getString(R.string.media_and_docs));
		context.findViewById(R.id.container).setVisibility(View.VISIBLE);

		Intent intent = new Intent(context, FolderViewActivity.class);
		intent.putExtra("user",user);
		context.startActivity(intent);
	}


	private String getKey(int position) {
		return listFolderKeys.get(position);
	}

	@Override
	public int getItemCount() {
		// The row count is the map size, which matches listFolderKeys only while the map keeps the
		// keys it had at construction.
		return mapFolders.size();
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}
}
