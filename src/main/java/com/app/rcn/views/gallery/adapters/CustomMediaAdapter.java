/*
 * Shows a media picker grid in two modes. At level 0 each cell is a folder from dirs, drawn with
 * the icon at the same index of dirIcon, and a tap passes its position to handleFolder. At level 1
 * or 2 each cell is an item from alMedia, loaded through Glide as a GIF or a bitmap, with a video
 * badge for .mp4 paths. A long press starts multi-select. While it is on, plain taps toggle items
 * instead of calling handleImage, and selected paths and types are kept in two lists capped at
 * five. Row positions reach the listeners through view tags set during binding, and the shared
 * send icon tracks whether anything is selected.
 */
package com.app.rcn.views.gallery.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.dataModel.CustomMediaModel;
import com.app.rcn.handler.HandleCustomMedia;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomMediaAdapter extends RecyclerView.Adapter<CustomMediaAdapter.ViewHolder>  {

	/**
	 * Backing list for the non-folder levels; listeners and binding index it by the position
	 * stored in the row's tag.
	 */
	ArrayList<CustomMediaModel> alMedia;
	boolean asGifs = false;
	/**
	 * Level 0 means folder cells backed by dirs; any other value means media cells backed by
	 * alMedia.
	 */
	private int level = 0;
	private String[] dirs;
	private int[] dirIcon;
	private final Context context;
	private final HandleCustomMedia iHandleCustomMedia;
	/**
	 * Selected paths, capped at five by the click handlers; whether it is empty decides if binding
	 * shows the checkbox overlay on every cell.
	 */
	private List<String> alSelectedMediaPath;
	private List<String> alSelectedMediaType;
	private ImageView imageViewSendMedia;
	/**
	 * Selection mode flag, set when the first item is added and cleared when the last one is
	 * removed.
	 */
	private boolean longPressedEnabled = false;

	public CustomMediaAdapter(Context context, HandleCustomMedia sCustomMedia, ArrayList<CustomMediaModel> alMedia, String[] dirs, int[] directoryIcons, int level, ImageView imageViewSendMedia, boolean asGifs) {
		this.context = context;
		this.alMedia = alMedia;
		this.level = level;
		this.dirs = dirs;
		this.dirIcon = directoryIcons;
		iHandleCustomMedia = sCustomMedia;
		alSelectedMediaPath = new ArrayList<>();
		alSelectedMediaType = new ArrayList<>();
		this.imageViewSendMedia = imageViewSendMedia;
		this.asGifs = asGifs;
	}

	/**
	 * Listeners are attached once per holder but read the position from the view's tag on every
	 * event, so they stay correct after the holder is recycled for another row.
	 */
	class ViewHolder extends RecyclerView.ViewHolder{
		RelativeLayout rlMediaRoot;
		ImageView imageView;
		ImageView imageVideo;
		RelativeLayout relativeLayoutFolderName;
		TextView textViewVidTime;
		TextView textViewFolderName;
		LinearLayout linearLayoutCheck;
		CheckBox checkboxSelected;

		public ViewHolder(View itemView) {
			super(itemView);

			imageView = (ImageView)itemView.findViewById(R.id.imageView1);
			imageVideo = (ImageView)itemView.findViewById(R.id.imageVideo);
			rlMediaRoot = (RelativeLayout) itemView.findViewById(R.id.rl_media_root);
			relativeLayoutFolderName = (RelativeLayout) itemView.findViewById(R.id.relativeLayout_folderName);
			textViewVidTime = (TextView) itemView.findViewById(R.id.textView_vid_time);
			textViewFolderName = (TextView) itemView.findViewById(R.id.textView_folder_name);
			linearLayoutCheck = (LinearLayout) itemView.findViewById(R.id.linearLayout_check);
			checkboxSelected = (CheckBox) itemView.findViewById(R.id.checkbox_selected);

			rlMediaRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// At level 0 the tag is an index into dirs, so the folder handler receives the
					// folder position.
					if(level == 0){
						iHandleCustomMedia.handleFolder((int) v.getTag());
					} else{
						// In selection mode a tap toggles the item, the same as a long press;
						// outside it the tap opens the item through handleImage.
						if(longPressedEnabled){
							if(alSelectedMediaPath.size() <= 5){
								if(alSelectedMediaPath.contains(alMedia.get((int)v.getTag()).getPath())){
									alSelectedMediaPath.remove(alMedia.get((int) v.getTag()).getPath());
									alSelectedMediaType.remove(alMedia.get((int) v.getTag()).getType());
									// Leaving selection mode when the list empties makes the next
									// plain tap open an item again.
									longPressedEnabled = !(alSelectedMediaPath.size() <= 0);

									if(alSelectedMediaPath.size() == 0){
										imageViewSendMedia.setVisibility(View.GONE);
									}
								} else{
									// A sixth item is refused with a toast, so the list never
									// holds more than five entries.
									if(alSelectedMediaPath.size() == 5){
										Toast.makeText(context, context.getString(R.string.not_select_more_than_5), Toast.LENGTH_SHORT).show();
									} else{
										imageViewSendMedia.setVisibility(View.VISIBLE);
										longPressedEnabled = true;
										alSelectedMediaPath.add(alMedia.get((int) v.getTag()).getPath());
										alSelectedMediaType.add(alMedia.get((int) v.getTag()).getType());
									}
								}

								// The whole list is refreshed because each cell's overlay
								// visibility depends on whether the selection is empty, not just
								// on its own state.
								notifyDataSetChanged();
							}
						} else{
							iHandleCustomMedia.handleImage(alMedia.get((int)v.getTag()).getPath(), alMedia.get((int)v.getTag()).getType());
						}
					}
				}
			});
			rlMediaRoot.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// At level 0 nothing happens and false is returned, so the long press is left
					// unhandled; at other levels the item is toggled and the event is consumed.
					if(level != 0 && alSelectedMediaPath.size() <= 5){
						if(alSelectedMediaPath.contains(alMedia.get((int)v.getTag()).getPath())){
							alSelectedMediaPath.remove(alMedia.get((int) v.getTag()).getPath());
							alSelectedMediaType.remove(alMedia.get((int) v.getTag()).getType());
							longPressedEnabled = !(alSelectedMediaPath.size() <= 0);

							if(alSelectedMediaPath.size() == 0){
								imageViewSendMedia.setVisibility(View.GONE);
							}
						} else{
							if(alSelectedMediaPath.size() == 5){
								Toast.makeText(context, context.getString(R.string.not_select_more_than_5), Toast.LENGTH_SHORT).show();
							} else{
								imageViewSendMedia.setVisibility(View.VISIBLE);
								longPressedEnabled = true;
								alSelectedMediaPath.add(alMedia.get((int) v.getTag()).getPath());
								alSelectedMediaType.add(alMedia.get((int) v.getTag()).getType());
							}
						}

						notifyDataSetChanged();
					}
					return level != 0;
				}
			});
			imageViewSendMedia.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("alSelectedMediaPath", String.valueOf(alSelectedMediaPath.size()));
				}
			});
			// The label and the video badge forward taps to the root, so the root's tagged
			// position and its tap logic apply wherever the cell is touched.
			relativeLayoutFolderName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rlMediaRoot.performClick();
				}
			});
			imageVideo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rlMediaRoot.performClick();
				}
			});
		}
	}

	@Override
	public CustomMediaAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_media_gallery_row, parent, false);
		CustomMediaAdapter.ViewHolder vh = new CustomMediaAdapter.ViewHolder(view);
		return vh;
	}

	@Override
	public void onBindViewHolder(CustomMediaAdapter.ViewHolder holder, int position) {
		// The position is stored on the view so the click listeners can look up the row without
		// holding a reference to it.
		holder.rlMediaRoot.setTag(position);
		holder.relativeLayoutFolderName.setTag(position);

		if(level == 1 || level == 2){
			holder.relativeLayoutFolderName.setVisibility(View.GONE);
			// The asGifs flag chosen at construction decides whether thumbnails are decoded as
			// animated GIFs or as still bitmaps.
			if(asGifs){
				RavnGlide.with(holder.imageView.getContext())
						.asGif()
						.load(alMedia.get(position).getPath())
						.centerCrop()
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.error(R.drawable.korrax_place_holder)
						.placeholder(R.drawable.korrax_place_holder)
						.into(holder.imageView);
			} else{
				RavnGlide.with(holder.imageView.getContext())
						.asBitmap()
						.load(alMedia.get(position).getPath())
						.centerCrop()
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.error(R.drawable.korrax_place_holder)
						.placeholder(R.drawable.korrax_place_holder)
						.into(holder.imageView);
			}
			// The match ignores case and looks anywhere in the path, so "clip.MP4" shows the
			// badge; bringToFront keeps the badge drawn above the thumbnail.
			if(alMedia.get(position).getPath().toLowerCase().contains(".mp4")){
				holder.imageVideo.setVisibility(View.VISIBLE);
				holder.imageVideo.bringToFront();
			} else{
				holder.imageVideo.setVisibility(View.GONE);
			}
		}else{
			// Folder cells show the last path segment, so "/sdcard/DCIM" is shown as "DCIM", and
			// the icon is a resource id from dirIcon at the same index as dirs.
			holder.relativeLayoutFolderName.setVisibility(View.VISIBLE);
			holder.textViewFolderName.setText(new File(dirs[position]).getName());
			RavnGlide.with(holder.imageView.getContext())
					.asBitmap()
					.load(dirIcon[position])
					.centerCrop()
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.error(R.drawable.korrax_place_holder)
					.placeholder(R.drawable.korrax_place_holder)
					.into(holder.imageView);
		}

		// With nothing selected the overlay is hidden but still takes space; otherwise every cell
		// shows a checkbox, ticked only when its path is in the selection.
		if(alSelectedMediaPath.size() == 0){
			holder.linearLayoutCheck.setVisibility(View.INVISIBLE);
		} else{
			holder.linearLayoutCheck.bringToFront();
			if(alSelectedMediaPath.contains(alMedia.get((int) holder.rlMediaRoot.getTag()).getPath())){
				holder.linearLayoutCheck.setVisibility(View.VISIBLE);
				holder.checkboxSelected.setChecked(true);
			} else{
				holder.linearLayoutCheck.setVisibility(View.VISIBLE);
				holder.checkboxSelected.setChecked(false);
			}
		}
	}

	public int getItemCount() {
		// Counts dirs at level 0 and alMedia otherwise; a null array or list yields an empty grid.
		return level == 0 ? ((dirs != null) ? dirs.length : 0) : ((alMedia != null) ? alMedia.size() : 0);
	}
}
