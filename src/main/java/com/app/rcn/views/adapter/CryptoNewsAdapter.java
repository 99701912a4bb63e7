/*
 * Feeds a RecyclerView with one header row followed by one row per article in the list passed to
 * the constructor, which is kept as the same list object rather than copied. Position 0 binds the
 * header: it loads the constructor's URL into a JavaScript-enabled WebView when that URL is
 * non-empty, and a tap on its layout opens TermsAndPoliciesActivity. Each later position p binds
 * article p - 1, fetching its image as a centre-cropped bitmap through RavnGlide and showing its
 * title. A tap on an article row starts FakeScreenDetailsActivity with that article's link.
 */
package com.app.rcn.views.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.rcn.GlideRequest;
import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.views.TermsAndPoliciesActivity;
import com.app.rcn.views.fakescreen.FakeScreenDetailsActivity;
import com.app.rcn.views.models.Article;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class CryptoNewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * View-type codes compared against the value Article.getType() returns for each article;
     * HEADER_VIEW is returned only for position 0.
     */
    public static int AD_VIEW = 3;
    public static int ITEM_VIEW = 2;
    private static int HEADER_VIEW = 1;
    private final Activity context;
    /**
     * Page address for the header WebView; when it is null or empty the WebView is never given a
     * URL.
     */
    private String URL = null;
    private final ArrayList<Article> newsArticlesModels;


    public CryptoNewsAdapter(
            Activity context, ArrayList<Article> newsArticlesModels, String url) {
        this.context = context;
        this.URL = url;
        this.newsArticlesModels = newsArticlesModels;
    }

    /**
     * Only ITEM_VIEW inflates an article row; any other type code, including AD_VIEW and
     * HEADER_VIEW, gets the header layout and a HeaderViewHolder, and onBindViewHolder then binds
     * it as the header.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == ITEM_VIEW) {
            //inflate your layout and pass it to view holder
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_news_item, parent, false);
            return new ItemViewHolder(v);
        }
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_crypto_news_item_headerlayout, parent, false);
        return new HeaderViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            if (URL != null && !URL.isEmpty()) {
                // JavaScript is enabled before loadUrl so the page's scripts can run on this load,
                // and LOAD_DEFAULT lets the WebView use its cache under normal HTTP rules.
                WebSettings settings = headerViewHolder.webViewGraph.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDisplayZoomControls(true);
                settings.setCacheMode(WebSettings.LOAD_DEFAULT);
                headerViewHolder.webViewGraph.loadUrl(URL);
            }
            headerViewHolder.llCryptoNewsFirst.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(context, TermsAndPoliciesActivity.class);
                    // The string resource is parsed as a Uri and turned back into text by the
                    // concatenation, so the "url" extra carries the Uri's string form.
                    i.putExtra("url", "" + Uri.parse(context.getString(R.string.korrax_url)));
                    context.startActivity(i);
                }
            });
        } else if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // The index is shifted by one because row 0 is the header; for example, position 3
            // shows article index 2. DiskCacheStrategy.ALL keeps both the downloaded image and the
            // cropped result on disk.
            GlideRequest<Bitmap> request = RavnGlide.with(context).asBitmap();
            request
                    .load(newsArticlesModels.
                            get(position - 1).getUrlToImage()).centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(itemViewHolder.imgNews);
            itemViewHolder.tvnewsDescription.setText(newsArticlesModels.get(position - 1).getTitle());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header; position p shows article p - 1.
        if (position == 0) {
            return HEADER_VIEW;
        }
        // Any non-zero position takes its type from the article itself, so an article row is built
        // only when getType() returns ITEM_VIEW.
        Article article = newsArticlesModels.get(position - 1);
        return article.getType();
    }

    @Override
    public int getItemCount() {
        // The chart row and one row per article.
        return newsArticlesModels.size() + 1;
    }

    /**
     * Holds one article row's image and title. The click listener is attached once, when the
     * holder is created, so it reads the position at click time rather than fixing one at bind.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgNews;
        private final TextView tvnewsDescription;

        public ItemViewHolder(View itemView) {
            super(itemView);
            imgNews = itemView.findViewById(R.id.imgNews);
            tvnewsDescription = itemView.findViewById(R.id.tvnewsDescription);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition() - 1 maps the tapped row back to its article, so row 1
                    // opens article 0's link under "link", with the crypto_details string under
                    // "key_strHeader".
                    context.startActivity(new Intent(context, FakeScreenDetailsActivity.class)
                            .putExtra("key_strHeader", context.getResources().getString(R.string.crypto_details))
                            .putExtra("link", newsArticlesModels.get(getAdapterPosition() - 1).getUrl()));
                }
            });
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final WebView webViewGraph;
        private final LinearLayout llCryptoNewsFirst;
        private final TextView tvnewsDescriptionCrypto;
        private final ImageView imgNewsCrypto;


        public HeaderViewHolder(View itemView) {
            super(itemView);
            webViewGraph = itemView.findViewById(R.id.webView_graph);
            llCryptoNewsFirst = itemView.findViewById(R.id.ll_crypto_news_first);
            tvnewsDescriptionCrypto = itemView.findViewById(R.id.tvnewsDescriptionCrypto);
            imgNewsCrypto = itemView.findViewById(R.id.imgNewsCrypto);
        }
    }
}
