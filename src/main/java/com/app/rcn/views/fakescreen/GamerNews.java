package com.app.rcn.views.fakescreen;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.rcn.R;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.PasscodeActivity;
import com.app.rcn.views.adapter.RecentNewsAdapter;
import com.app.rcn.views.models.Article;
import com.app.rcn.views.models.NewsArticlesModel;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Portrait gamer-news list with pull-to-refresh. A long press on the title leaves for the passcode
 * screen.
 */
public class GamerNews extends FakeBaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerViewRecent;
    @BindView(R.id.topBar)
    RelativeLayout topBar;
    @BindView(R.id.tvTitle)
    TextView tvTitle;
    private RecentNewsAdapter adapter;


    /**
     * Shows the refresh spinner and makes one attempt with a 30 s timeout. Both the success and
     * the error callbacks stop the spinner.
     */
    private void requestFromNetwork() {
        // Passing true means this cache check never shows the no-connection dialog.
        requestFromLocale(true);
        if (Utils.haveNetworkConnection(GamerNews.this)) {
            swipeRefreshLayout.setRefreshing(true);
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(com.android.volley.Request.Method.GET,
                    getString(R.string.gamer_api) + getResources().getString(R.string.gamer_news_api_key), "",
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            swipeRefreshLayout.setRefreshing(false);
                            Gson gson = new Gson();
                            NewsArticlesModel newsModelItems = gson.fromJson(response.toString(), NewsArticlesModel.class);
                            // Articles replace the list only when the status is "ok", ignoring
                            // case. Any other status leaves the current list and stops the
                            // spinner.
                            if (newsModelItems.getStatus().equalsIgnoreCase("ok")) {
                                setNewsData(newsModelItems);

                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonObjReq);
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }

    }

    /**
     * Reads the "ravn_news_key" cache that News also uses. The dialog needs dailog false, an empty
     * cache and no network.
     */
    private void requestFromLocale(boolean dailog) {


        String encodedString = Prefs.getPreferenceValue(GamerNews.this, "ravn_news_key");
        if (Utils.isEmpty(encodedString)) {
            if (!dailog && !Utils.haveNetworkConnection(GamerNews.this))
                Utils.showNoConnectionDialog(GamerNews.this);

        }

    }

    void setNewsData(NewsArticlesModel newsModel) {

        setRecentNewsAdapter(newsModel.getArticles());
    }

    /**
     * Mutates the given list in place. For example, 5 articles give 6 rows with the ad at index 2,
     * 1 article gives the ad at index 1, and null or empty gives a single ad row.
     */
    void setRecentNewsAdapter(ArrayList<Article> recentNewsArrayList) {

        if (recentNewsArrayList == null) recentNewsArrayList = new ArrayList<>();

        final int newSize = recentNewsArrayList.size();
        Article ad = new Article();
        ad.setType(RecentNewsAdapter.AD_VIEW);

        if (newSize > 0) {
            // Types are set before the ad is inserted, so the ad keeps AD_VIEW.
            for (Article article : recentNewsArrayList)
                article.setType(RecentNewsAdapter.ITEM_VIEW);
            // ad goes at the third position, or at the end of a shorter list
            recentNewsArrayList.add(Math.min(2, newSize), ad);
        } else {

            recentNewsArrayList.add(0, ad);

        }
        // A fresh layout manager and adapter replace whatever was shown before.
        recyclerViewRecent.setLayoutManager(new LinearLayoutManager(GamerNews.this));
        adapter = new RecentNewsAdapter(this, recentNewsArrayList, getResources().getString(R.string.gamer_details));
        recyclerViewRecent.setAdapter(adapter);


    }

    /**
     * Does nothing until setRecentNewsAdapter has run at least once.
     */
    void notifyAdapter() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }


    @Override
    public void onRefresh() {
        requestFromNetwork();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Utils.loadPrefereedLanguage(this);
        setContentView(R.layout.activity_news);
        // Fills topBar and tvTitle. It must follow setContentView, and both fields are null before
        // it.
        ButterKnife.bind(this);


        topBar.setBackgroundColor(getResources().getColor(R.color.toolbar_gamer));
        recyclerViewRecent = (RecyclerView) findViewById(R.id.listView2);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);


        swipeRefreshLayout.setOnRefreshListener(this);
        // Posting delays the request until the layout is attached, so setRefreshing(true) visibly
        // shows the spinner.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                requestFromNetwork();
            }
        });

        // Opens PasscodeActivity with the extras that are present and finishes this screen.
        // Returning true consumes the long press.
        findViewById(R.id.tvTitle).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(GamerNews.this, PasscodeActivity.class);
                if (getIntent().getExtras() != null) {

                    if (getIntent().getExtras().containsKey("from"))
                        intent.putExtra("from", getIntent().getExtras().getString("from"));
                    if (getIntent().getExtras().containsKey("data"))
                        intent.putExtra("data", getIntent().getExtras().getString("data"));
                    if (getIntent().getExtras().containsKey("type"))
                        intent.putExtra("type", getIntent().getExtras().getString("type"));
                }

                startActivity(intent);
                finish();
                return true;
            }
        });

        tvTitle.setText(getResources().getString(R.string.gamer_news));

        addTooltip();
        requestFromNetwork();


    }


}
