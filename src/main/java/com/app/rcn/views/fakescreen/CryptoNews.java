/*
 * Shows a portrait, pull-to-refresh list of crypto news articles fetched as JSON, under a black
 * top bar. onCreate binds the views and routes swipe gestures to onRefresh. It runs
 * requestFromNetwork directly and once more through a posted Runnable. Each run sends a Volley GET
 * whose success callback parses the body with Gson and, for an "ok" status, rebuilds the
 * RecyclerView through setNewsData and setRecentNewsAdapter. Long-pressing the title opens
 * PasscodeActivity with the "from", "data" and "type" extras copied over, and finishes this
 * screen.
 */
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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.rcn.R;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.PasscodeActivity;
import com.app.rcn.views.adapter.CryptoNewsAdapter;
import com.app.rcn.views.adapter.RecentNewsAdapter;
import com.app.rcn.views.models.Article;
import com.app.rcn.views.models.NewsArticlesModel;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONObject;

public class CryptoNews extends FakeBaseActivity implements SwipeRefreshLayout.OnRefreshListener{


    @BindView(R.id.topBar)
    RelativeLayout topBar;
    @BindView(R.id.tvTitle)
    TextView tvTitle;

    private CryptoNewsAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerViewRecent;

    /**
     * With no connection it stops a pull's refresh spinner and returns, so the current list stays
     * as it is.
     */
    private void requestFromNetwork(){

        // Passing true makes requestFromLocale's dialog condition false, so this call only reads
        // the stored preference and never shows a dialog.
        requestFromLocale(true);
        if(!Utils.haveNetworkConnection(this)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // The spinner is switched on here as well as by the swipe gesture, so the fetches started
        // from onCreate also show progress.
        swipeRefreshLayout.setRefreshing(true);

        // The URL is the crypto endpoint string with the key resource appended, and no request
        // body is sent.
        JsonObjectRequest newsArticlesRequest = new JsonObjectRequest(Request.Method.GET,
                getString(R.string.crypto_api)+getResources().getString(R.string.crypto_news_api_key),

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        swipeRefreshLayout.setRefreshing(false);

                        // The status is compared ignoring case, so "OK" also passes; any other
                        // status leaves the current list unchanged.
                        NewsArticlesModel model = new Gson().fromJson(response.toString(), NewsArticlesModel.class);
                        if(model.getStatus().equalsIgnoreCase("ok")) {
                            setNewsData(model);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // A 30000 ms timeout with 0 retries means a slow or failed request reaches onErrorResponse
        // once, after at most about 30 seconds, instead of being resent.
        newsArticlesRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(newsArticlesRequest);
    }


    /**
     * Shows the no-connection dialog only when the stored "ravn_news_key" value is empty,
     * showDialog is false and there is no network, so all three must hold at once.
     */
    private void requestFromLocale(boolean showDialog){
        String str = Prefs.getPreferenceValue(this, "ravn_news_key");
        if(Utils.isEmpty(str) && !showDialog && !Utils.haveNetworkConnection(this)){
            Utils.showNoConnectionDialog(this);
        }
    }

    void setNewsData(NewsArticlesModel model){
        setRecentNewsAdapter(model.getArticles());
    }



    /**
     * A null list is treated as empty, and the list passed in is changed in place. Every non-empty
     * list has its articles marked ITEM_VIEW with no ad row added. An empty list gets a single
     * AD_VIEW row, so the adapter always has at least one row: 3 articles give 3 item rows, and 0
     * articles give 1 ad row. Each call installs a new LayoutManager and adapter, replacing the
     * previous ones.
     */
    void setRecentNewsAdapter(ArrayList<Article> recentList) {
        if (recentList == null) {
            recentList = new ArrayList<>();
        }

        int newsListSize = recentList.size();

        Article article = new Article();
        article.setType(RecentNewsAdapter.AD_VIEW);

        if (newsListSize > 0) {
            for (Article item : recentList) {
                item.setType(RecentNewsAdapter.ITEM_VIEW);
            }
        } else {
            recentList.add(0, article);
        }

        recyclerViewRecent.setLayoutManager(new LinearLayoutManager(this));
        // The third argument is the local asset page graph.html, not a resource string.
        adapter = new CryptoNewsAdapter(this, recentList, "file:///android_asset/graph.html");
        recyclerViewRecent.setAdapter(adapter);


    }

    /**
     * Does nothing until a successful load has created the adapter.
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
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Runs before setContentView, so whatever it changes is already in place when the layout
        // is inflated.
        Utils.loadPrefereedLanguage(this);
        setContentView(R.layout.activity_crypto);
        // Must come before any use of topBar or tvTitle, which stay null until the binding fills
        // them.
        ButterKnife.bind(this);
        topBar.setBackgroundColor(getResources().getColor(R.color.black));

        recyclerViewRecent = (RecyclerView)findViewById(R.id.listView2);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The posted Runnable runs after the current layout pass. Together with the direct call at
        // the end of onCreate, startup can send two requests, and each successful one rebuilds the
        // adapter.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                requestFromNetwork();
            }
        });
        findViewById(R.id.tvTitle).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent intent =new Intent(CryptoNews.this, PasscodeActivity.class);
                if (getIntent().getExtras() != null) {
                    if (getIntent().getExtras().containsKey("from"))
                        intent.putExtra("from", getIntent().getExtras().getString("from"));
                    if (getIntent().getExtras().containsKey("data"))
                        intent.putExtra("data", getIntent().getExtras().getString("data"));
                    if (getIntent().getExtras().containsKey("type"))
                        intent.putExtra("type", getIntent().getExtras().getString("type"));
                }

                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from the passcode
                // screen does not return here.
                finish();
                return true;
            }
        });

        tvTitle.setText(getResources().getString(R.string.crypto_news));
        // The base-class tooltip appears only if the shared tooltip preference has not been set
        // yet.
        addTooltip();
        requestFromNetwork();
    }


}
