/*
 * RecyclerView adapter that shows memes, each as an animated GIF with a still preview image on top
 * until the GIF is ready. Each view holder binds one MemeApiHelper.Meme: it starts the GIF load,
 * uses flags stored on the Meme to decide whether the preview must be loaded, shown again or
 * hidden, and forwards taps to the Callback. The download flags live on the Meme objects rather
 * than on the recycled holders, so a meme that scrolls back into view skips steps that already
 * finished.
 */
package com.app.rcn.meme;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

public class MemeAdapter extends RecyclerView.Adapter<MemeAdapter.MemeViewHolder> {

    private List<MemeApiHelper.Meme> memes;
    private Callback callback;
    /**
     * When true, each item uses the square layout.
     */
    private boolean useSquare;


    MemeAdapter(List<MemeApiHelper.Meme> memes, Callback callback) {

        // Defaults to the non-square layout.
        this(memes, callback, false);
    }

    MemeAdapter(List<MemeApiHelper.Meme> memes,
                Callback callback,
                boolean useSquare) {

        this.memes = memes;
        this.callback = callback;
        this.useSquare = useSquare;
    }

    @Override
    public MemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(useSquare ? R.layout.adapter_item_gif_square :
                        R.layout.adapter_item_gif, parent, false);
        return new MemeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MemeViewHolder holder, int position) {

        // memes is read live, so changes to the list need the usual RecyclerView notify calls to
        // show up.
        holder.bind(memes.get(position));

    }

    @Override
    public int getItemCount() {
        return memes.size();
    }

    public List<MemeApiHelper.Meme> getList() {
        // Returns the adapter's own list rather than a copy, so callers work on the backing data
        // directly.
        return memes;
    }

    class MemeViewHolder extends RecyclerView.ViewHolder {
        private ImageView memeIv;
        private ImageView memePreview;

        /**
         * Copies of the Meme's flags, taken at bind time; the listeners below update the Meme
         * itself.
         */
        private boolean previewDownloaded;
        private boolean memeDownloaded;

        MemeViewHolder(View itemView) {
            super(itemView);

            memeIv = (ImageView) itemView.findViewById(R.id.gif);
            memePreview = (ImageView) itemView.findViewById(R.id.gifpreview);
        }

        private void bind(final MemeApiHelper.Meme meme) {

            previewDownloaded = meme.getPreviewDownloaded();
            memeDownloaded = meme.getMemeDownloaded();

            // The preview starts visible on every bind because a recycled holder may have hidden
            // it for an earlier meme.
            memePreview.setVisibility(View.VISIBLE);

            // Loads the animated GIF from previewMeme, cached on disk as original data and
            // center-cropped.
            RavnGlide.with(memeIv.getContext())
                    .asGif()
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).centerCrop())
                    .load(Uri.parse(meme.previewMeme))
                    .placeholder(R.drawable.korrax_place_holder)
                    .listener(new RequestListener<GifDrawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {

                            // Returning false lets Glide update the target as usual, and the
                            // preview stays visible.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Once the GIF is ready, the meme is marked downloaded and the still
                            // preview is hidden; returning false still lets Glide put the GIF into
                            // memeIv.
                            meme.setMemeDownloaded(true);
                            memePreview.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(memeIv);

            // Three cases for the preview: load it with a listener the first time, load it again
            // without one while the GIF is still pending, or hide it once the GIF has loaded.
            if (!previewDownloaded) {

                RavnGlide.with(memePreview.getContext()).load(Uri.parse(meme.previewImage))
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).centerCrop())
                        .placeholder(R.drawable.korrax_place_holder)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                                // Stored on the Meme so later binds take the plain reload branch.
                                meme.setPreviewDownloaded(true);
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                                return false;
                            }
                        }).into(memePreview);

            } else if (!memeDownloaded) {

                // No listener is needed here because previewDownloaded is already true.
                Glide.with(itemView.getContext())
                        .load(Uri.parse(meme.previewImage))
                        .into(memePreview);
            } else {

                // The GIF loaded during an earlier bind, so the preview would only cover it.
                memePreview.setVisibility(View.GONE);
            }

            // Only the GIF view is clickable, and the tapped Meme is passed to the adapter's
            // callback.
            memeIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onClick(meme);
                }
            });

        }

    }

    /**
     * Receives the Meme the user tapped.
     */
    interface Callback {
        void onClick(MemeApiHelper.Meme meme);
    }


}
