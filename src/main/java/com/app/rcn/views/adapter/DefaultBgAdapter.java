/*
 * Fills a RecyclerView with background images given as an int array of resource ids; each item is
 * bound by an ItemViewHolder, which loads the id with Glide and reports taps through the
 * HandleSelectedImage callback. The callback gets the tapped adapter position, not the resource
 * id, so the receiver has to index the same array to know which background was picked.
 */
package com.app.rcn.views.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.handler.HandleSelectedImage;

public class DefaultBgAdapter extends RecyclerView.Adapter<DefaultBgHolder> {
    private Context context;
    /**
     * Passed in by the caller; its length is the item count and each position indexes it directly.
     */
    private int[] bgs;
    private final HandleSelectedImage iHandleSelectedImage;

    public DefaultBgAdapter(Context context, HandleSelectedImage iHandleSelectedImage, int[] bgs) {
        this.context = context;
        this.bgs = bgs;
        this.iHandleSelectedImage = iHandleSelectedImage;
    }

    @Override
    public DefaultBgHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed only for layout params; attachToRoot is false because RecyclerView
        // attaches the view itself.
        View v = LayoutInflater.from(context).inflate(R.layout.media_image, parent, false);
        ItemViewHolder vh;
        vh = new ItemViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(DefaultBgHolder holder, final int position) {
        // Dispatches to ItemViewHolder.bindType, since the base holder's version does nothing.
        holder.bindType(bgs[position]);
    }

    @Override
    public int getItemCount() {
        return bgs.length;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    // every position gets its own view type
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    private class ItemViewHolder extends DefaultBgHolder {
        ImageView imageView;
        LinearLayout llPlayVideo;

        ItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView1);
            llPlayVideo = itemView.findViewById(R.id.ll_play_video);
        }

        /**
         * Loads the resource center-cropped, with a gray placeholder and error colour, and skips
         * the memory cache so each bind decodes it again.
         */
        public void bindType(int id){
            RavnGlide.with(context).load(id)
                    .error(R.color.gray1)
                    .centerCrop()
                    .skipMemoryCache(true)
                    .placeholder(R.color.gray1)
                    .into(imageView);

            // The listener is replaced on every bind, and getAdapterPosition is read at click time
            // so it reflects the item's current position, or -1 if the item is no longer in the
            // adapter.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    iHandleSelectedImage.handleImage(getAdapterPosition());
                }
            });
        }

    }
}
