/*
 * Shows one thumbnail per DBMessage of a single day inside a story row. Each bind looks up the
 * message's DBFile by file id and picks an image source in a fixed order. String sources load
 * through RavnGlide, and byte arrays are decoded directly into a Bitmap. Any tap opens the
 * full-screen viewer with the first message's file, the day label given at construction and the
 * whole list, after storing the file in DBFileLatestInstance.
 */
package com.app.rcn.views.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBMessage;
import com.app.rcn.utils.DBFileLatestInstance;
import com.app.rcn.views.gallery.activities.FullScreenImageActivity;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.List;

public class MyStoriesItemGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private final Activity activity;
    private final List<DBMessage> list;
    /**
     * The parent row's date label, trimmed when passed on as the "day" extra.
     */
    private final String date;

    public MyStoriesItemGridAdapter(Activity activity, List<DBMessage> list, String date) {
        this.activity = activity;
        this.list = list;
        this.date = date;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so thumbnail holders are not shared between
        // positions.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.mystories_item_grid_view, null);
        return new ViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // getFileId must parse as a long. When no DBFile matches, the holder is left as it
            // was.
            DBFile ravnFile = DBFile.findById(DBFile.class, Long.valueOf(list.get(position).getFileId()));

            if (ravnFile == null) {
                return;
            }

            // Source order: a /data path, then unencrypted bytes, then image data. Anything else
            // falls back to the name, and an empty name clears the image.
            if (ravnFile.getName() != null && !ravnFile.getName().isEmpty() && ravnFile.getName().startsWith("/data"))
                setUpImage(viewHolder.ivStory, ravnFile.getName());
            else if (ravnFile.getUnencryptedData() != null && ravnFile.getUnencryptedData().length > 0) {
                setUpImage(viewHolder.ivStory, ravnFile.getUnencryptedData());
            } else if (!ravnFile.isImageDataEmpty() && ravnFile.getImageData().length > 0)
                setUpImage(viewHolder.ivStory, ravnFile.getImageData());
            else {
                setUpImage(viewHolder.ivStory, ravnFile.getName());
            }
        }
    }

    /**
     * An empty or null string clears the image. Otherwise the view's minimum height is raised to
     * its maximum height, on API 16 and up where getMaxHeight exists, before the Glide load.
     */
    private void setUpImage(ImageView target, String url) {
        if (!TextUtils.isEmpty(url)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                target.setMinimumHeight(target.getMaxHeight());
            }
            RavnGlide.with(target.getContext())
                    .asBitmap()
                    .load(url)
                    .centerCrop()
                    .error(R.drawable.korrax_place_holder)
                    .placeholder(R.drawable.korrax_place_holder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(target);

        } else {
            target.setImageDrawable(null);
        }
    }

    private void setUpImage(ImageView target, byte[] bytes) {
        if (bytes == null)
            return;
        // Decoding runs on the calling thread. BitmapFactory returns null for bytes it cannot
        // decode, which leaves the view blank.
        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
        target.setImageBitmap(bitmap);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView ivStory;

        public ViewHolder(View itemView) {
            super(itemView);
            ivStory = itemView.findViewById(R.id.ivStory);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Whichever thumbnail is tapped, the viewer opens on the first message's file
                    // and receives the full list.
                    DBFile ravnFile = DBFile.findById(DBFile.class, Long.valueOf(list.get(0).getFileId()));
                    if (ravnFile == null) {
                        return;
                    }
                    imgMessageAction(ravnFile, date.trim(), list);
                }
            });
        }
    }

    /**
     * Builds the same extras as MyStoriesAdapter.imgMessageAction: the file's folder, the
     * isStories flag set to 1, the day and the serialized list.
     */
    public void imgMessageAction(DBFile ravnFile, String date, List<DBMessage> list) {
        Intent intent = new Intent(activity, FullScreenImageActivity.class);
        intent.putExtra("name", ravnFile.getFolder());
        intent.putExtra("isStories", 1);
        intent.putExtra("day", date);
        Bundle args = new Bundle();
        args.putSerializable("list", (Serializable) list);
        intent.putExtras(args);

        DBFileLatestInstance.getInstance().setDBFile(ravnFile);
        activity.startActivity(intent);
    }
}
