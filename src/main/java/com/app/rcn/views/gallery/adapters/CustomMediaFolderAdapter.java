/*
 * Lists folders or media entries as rows with an optional name label and no thumbnail loading. At
 * level 0 rows come from dirs and a tap hands the position to handleFolder; otherwise rows come
 * from alMedia and a tap hands the path and type to handleImage. Binding stores each row's
 * position in view tags, and the click listeners read it back. lastFileModified separately finds
 * the newest regular file in a directory.
 */
package com.app.rcn.views.gallery.adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.dataModel.CustomMediaModel;
import com.app.rcn.handler.HandleCustomMedia;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class CustomMediaFolderAdapter extends RecyclerView.Adapter<CustomMediaFolderAdapter.ViewHolder> {
	private final HandleCustomMedia iHandleCustomMedia;
	String dirs[];
	int dirIcon[];
	ArrayList<CustomMediaModel> alMedia;
	private Context context;
	private int level = 0;
	ImageView lastPlayImageAudio;

	private MediaPlayer mediaPlayer;

	private LayoutInflater inflater;

	public CustomMediaFolderAdapter(Context context, HandleCustomMedia sCustomMedia, ArrayList<CustomMediaModel> alMedia, String[] dirs, int[] directoryIcons, int level) {
		this.context = context;
		this.alMedia = alMedia;
		this.level = level;
		this.dirs = dirs;
		this.dirIcon = directoryIcons;
		iHandleCustomMedia = sCustomMedia;
		inflater = LayoutInflater.from(context);
	}

	class ViewHolder extends RecyclerView.ViewHolder{
		LinearLayout rlMediaRootFolder;
		RelativeLayout relativeLayoutFolderName;
		ImageView imageView;
		TextView textViewFolderName;

		public ViewHolder(View itemView) {
			super(itemView);
			imageView = (ImageView)itemView.findViewById(R.id.imageView1);
			rlMediaRootFolder = (LinearLayout) itemView.findViewById(R.id.rl_media_root_folder);
			relativeLayoutFolderName = (RelativeLayout) itemView.findViewById(R.id.relativeLayout_folderName);
			textViewFolderName = (TextView) itemView.findViewById(R.id.textView_folder_name);
			rlMediaRootFolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag set in onBindViewHolder is the row position, used as a folder index
					// at level 0 and as an alMedia index otherwise.
					if(level ==0){
						iHandleCustomMedia.handleFolder((int) v.getTag());
					} else{
						iHandleCustomMedia.handleImage(alMedia.get((int)v.getTag()).getPath(), alMedia.get((int)v.getTag()).getType());
					}

				}
			});
			// Taps on the name label are forwarded to the row root, so the root's tag and handler
			// are used.
			relativeLayoutFolderName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rlMediaRootFolder.performClick();
				}
			});
		}
	}

	@Override
	public CustomMediaFolderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_media_folder_row, parent, false);
		CustomMediaFolderAdapter.ViewHolder vh = new CustomMediaFolderAdapter.ViewHolder(view);
		return vh;
	}

	@Override
	public void onBindViewHolder(CustomMediaFolderAdapter.ViewHolder holder, int position) {
		holder.rlMediaRootFolder.setTag(position);
		holder.relativeLayoutFolderName.setTag(position);

		// At level 1 the label is hidden; at other levels it shows the folder name, except row 3,
		// which shows the parent directory's name, for example "b" for "/a/b/c".
		if(level == 1){
			holder.relativeLayoutFolderName.setVisibility(View.GONE);
		} else{
			holder.relativeLayoutFolderName.setVisibility(View.VISIBLE);
			if(position == 3){
				holder.textViewFolderName.setText(new File(dirs[position]).getParentFile().getName());
			} else{
				holder.textViewFolderName.setText(new File(dirs[position]).getName());
			}
		}
	}

	public int getItemCount() {
		// Counts dirs at level 0 and alMedia otherwise; null yields zero rows.
		return level == 0 ? ((dirs != null) ? dirs.length : 0) : ((alMedia != null) ? alMedia.size() : 0);
	}

	/**
	 * Returns the newest regular file directly inside dir, ignoring subdirectories; it returns
	 * null for an empty directory, and on a tie the first file listed wins because only a strictly
	 * greater time replaces the choice.
	 */
	public File lastFileModified(String dir) {
		File fl = new File(dir);
		File[] files = fl.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isFile();
			}
		});
		// listFiles returns null when the path is not a readable directory
		if (files == null) {
			return null;
		}
		// Starting below every possible timestamp lets any file win the first comparison, even one
		// whose lastModified reads 0.
		long lastMod = Long.MIN_VALUE;
		File choice = null;
		for (File file : files) {
			if (file.lastModified() > lastMod) {
				choice = file;
				lastMod = file.lastModified();
			}
		}
		return choice;
	}
}
