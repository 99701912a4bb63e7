/*
 * Shows news articles in a RecyclerView, with the first article drawn as a large header card and
 * the rest as compact rows. getItemViewType picks a layout code for each position,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it from the shared
 * article list. Images load through RavnGlide with full disk caching. Tapping the header image,
 * title or description, or any row, opens FakeScreenDetailsActivity with the adapter's title and
 * the article URL, and the header's share button sends that URL as plain text. The list is kept by
 * reference, not copied, so changes the caller makes to it are what later binds read.
 */
package com.app.rcn.views.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.views.fakescreen.FakeScreenDetailsActivity;
import com.app.rcn.views.models.Article;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class RecentNewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Hosting activity, used both to start screens and as the RavnGlide request scope.
     */
    private final Activity context;
    private final ArrayList<Article> newsArticlesModels;
    /**
     * View-type codes compared against Article.getType(); position 0 is forced to HEADER_VIEW
     * whatever type its article has.
     */
    private static int HEADER_VIEW = 1;
    public static int ITEM_VIEW = 2;
    public static int AD_VIEW = 3;
    private String URL = null;
    /**
     * Header text sent to the details screen under key_strHeader on every tap, from the header and
     * from rows alike.
     */
    String title = "";

    public RecentNewsAdapter(Activity context, ArrayList<Article> newsArticlesModels, String str) {
        this.context = context;
        this.newsArticlesModels = newsArticlesModels;
        this.title = str;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only ITEM_VIEW gets the row layout; every other code, HEADER_VIEW and AD_VIEW included,
        // gets the header layout and a HeaderViewHolder.
        if (viewType == ITEM_VIEW) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_news_item, parent, false);
            return new ItemViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_news_item_headerlayout, parent, false);
        return new HeaderViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header holders always read article 0, not the position being bound.
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            if (newsArticlesModels.size() > 0) {
                headerHolder.tvnewsTitle.setText(newsArticlesModels.get(0).getTitle());
                headerHolder.tvnewsDescription.setText(newsArticlesModels.get(0).getDescription());

                RavnGlide.with(context)
                        .asBitmap()
                        .load(newsArticlesModels.get(0).getUrlToImage())
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(headerHolder.mainImage);

                // Listeners are set again on every bind, and each call replaces the listener left
                // by the holder's previous binding.
                headerHolder.shareBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "News");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, newsArticlesModels.get(0).getUrl());
                        context.startActivity(sharingIntent);
                    }
                });

                headerHolder.mainImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // All three header targets start the same screen with the same extras, so
                        // a change to the extras keys must also be made in the other two and in
                        // the row listener.
                        context.startActivity(new Intent(context, FakeScreenDetailsActivity.class).putExtra("key_strHeader", title).putExtra("link", newsArticlesModels.get(0).getUrl()));
                    }
                });

                headerHolder.tvnewsTitle.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        context.startActivity(new Intent(context, FakeScreenDetailsActivity.class).putExtra("key_strHeader", title).putExtra("link", newsArticlesModels.get(0).getUrl()));
                    }
                });

                headerHolder.tvnewsDescription.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        context.startActivity(new Intent(context, FakeScreenDetailsActivity.class).putExtra("key_strHeader", title).putExtra("link", newsArticlesModels.get(0).getUrl()));
                    }
                });


            }
        } else if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // Rows bind by position, and the row's text view is given the article title, not its
            // description.
            RavnGlide.with(context)
                    .asBitmap()
                    .load(newsArticlesModels.get(position).getUrlToImage())
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(itemHolder.imgNews);

            itemHolder.tvnewsDescription.setText(newsArticlesModels.get(position).getTitle());
        }
    }


    @Override
    public int getItemViewType(int position) {
        // The type is read before the position check, so article 0's getType() is called even
        // though its result is ignored. For example, types [2, 2, 3] give HEADER_VIEW, ITEM_VIEW
        // and 3, and onCreateViewHolder turns the 3 into a header layout.
        int type = newsArticlesModels.get(position).getType();
        if (position == 0) {
            return HEADER_VIEW;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        return newsArticlesModels.size();
    }

    /**
     * Looks up the header card's views once per inflated layout, so binds don't repeat
     * findViewById.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout headerLayout;
        private final TextView tvnewsTitle;
        private final TextView tvnewsDescription;
        private final ImageView mainImage;
        private final ImageButton shareBtn;


        public HeaderViewHolder(View view) {
            super(view);
            headerLayout = (RelativeLayout) view
                    .findViewById(R.id.headerLayout);
            tvnewsTitle = (TextView) view.findViewById(R.id.tvnewsTitle);
            tvnewsDescription = (TextView) view.findViewById(R.id.tvnewsDescription);
            mainImage = (ImageView) view.findViewById(R.id.mainImage);
            shareBtn = (ImageButton) view.findViewById(R.id.shareBtn);

        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgNews;
        private final TextView tvnewsDescription;

        public ItemViewHolder(View view) {
            super(view);
            imgNews = (ImageView) view.findViewById(R.id.imgNews);
            tvnewsDescription = (TextView) view.findViewById(R.id.tvnewsDescription);

            // Set once per holder; getAdapterPosition() is read at tap time, so the URL follows
            // whatever article the holder is bound to when tapped.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    context.startActivity(new Intent(context, FakeScreenDetailsActivity.class).putExtra("key_strHeader", title).putExtra("link", newsArticlesModels.get(getAdapterPosition()).getUrl()));
                }
            });


        }

    }
}
