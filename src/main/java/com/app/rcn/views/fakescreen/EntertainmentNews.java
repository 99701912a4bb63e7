/*
 * Shows a portrait, pull-to-refresh list of entertainment news under a top bar in the
 * entertainment colour, with a black title. onCreate binds the views and routes swipe gestures to
 * onRefresh. It runs requestFromNetwork directly and again through a posted Runnable. Each run
 * sends a Volley GET; on an "ok" status the Gson-parsed articles go through setNewsData to
 * setRecentNewsAdapter, which marks the rows, inserts one ad row and installs a new
 * RecentNewsAdapter. Long-pressing the title opens PasscodeActivity with the "from", "data" and
 * "type" extras copied over, and finishes this screen.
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
import com.app.rcn.views.adapter.RecentNewsAdapter;
import com.app.rcn.views.models.Article;
import com.app.rcn.views.models.NewsArticlesModel;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONObject;

public class EntertainmentNews extends FakeBaseActivity implements SwipeRefreshLayout.OnRefreshListener {


    @BindView(R.id.topBar)
    RelativeLayout topBar;
    @BindView(R.id.tvTitle)
    TextView tvTitle;

    private RecentNewsAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerViewRecent;

    /**
     * With no connection it stops a pull's spinner and returns, so the current list stays
     * unchanged.
     */
    private void requestFromNetwork() {

        // With true, requestFromLocale never shows its dialog; it only reads the stored
        // preference.
        requestFromLocale(true);
        if (!Utils.haveNetworkConnection(this)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // The spinner is also turned on for the fetches started from onCreate, not only for
        // swipes.
        swipeRefreshLayout.setRefreshing(true);

        // The URL is the entertainment endpoint with the key resource appended; an empty string is
        // passed as the request body argument.
        JsonObjectRequest newsArticlesRequest = new JsonObjectRequest(Request.Method.GET,
                getString(R.string.entertainment_api) + getResources().getString(R.string.entertainment_news_api_key), "",

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        swipeRefreshLayout.setRefreshing(false);

                        NewsArticlesModel model = new Gson().fromJson(response.toString(), NewsArticlesModel.class);
                        // The status match ignores case; other statuses leave the list as it was,
                        // with the spinner already stopped.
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
        // The timeout is 30 seconds with no retries, so failures reach the error listener once and
        // are not resent.
        newsArticlesRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request joins the app-wide Volley queue held by AppController.
        AppController.getInstance().addToRequestQueue(newsArticlesRequest);
    }


    /**
     * The dialog needs an empty "ravn_news_key" value, showDialog false and no connection at the
     * same time.
     */
    private void requestFromLocale(boolean showDialog) {
        String str = Prefs.getPreferenceValue(this, "ravn_news_key");
        if (Utils.isEmpty(str) && !showDialog && !Utils.haveNetworkConnection(this)) {
            Utils.showNoConnectionDialog(this);
        }
    }

    void setNewsData(NewsArticlesModel model) {
        setRecentNewsAdapter(model.getArticles());
    }


    /**
     * A null list becomes an empty one, and the passed list is modified in place. For example, 5
     * articles get the ad at index 2, giving 6 rows, while 1 article gets it at index 1, after the
     * only item. An empty list becomes a single AD_VIEW row.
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
            // Ad goes at position 2, or at the end of shorter lists
            recentList.add(Math.min(2, newsListSize), article);
        } else {
            recentList.add(0, article);
        }

        recyclerViewRecent.setLayoutManager(new LinearLayoutManager(this));
        // The third argument is the same entertainment_details string that
        // FakeScreenDetailsActivity compares its header against.
        adapter = new RecentNewsAdapter(this, recentList, getResources().getString(R.string.entertainment_details));
        recyclerViewRecent.setAdapter(adapter);


    }

    void notifyAdapter() {
        // Does nothing before the first successful load creates the adapter.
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
        Utils.loadPrefereedLanguage(this);
        setContentView(R.layout.activity_news);
        // The binding has to happen before topBar is coloured, or topBar is still null.
        ButterKnife.bind(this);
        topBar.setBackgroundColor(getResources().getColor(R.color.toolbar_entertainment));


        recyclerViewRecent = (RecyclerView) findViewById(R.id.listView2);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Runs after layout, so together with the call at the end of onCreate, startup may send
        // two requests.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                requestFromNetwork();
            }
        });

        findViewById(R.id.tvTitle).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent intent =new Intent(EntertainmentNews.this, PasscodeActivity.class);
                if (getIntent().getExtras() != null) {
                    if (getIntent().getExtras().containsKey("from"))
                        intent.putExtra("from", getIntent().getExtras().getString("from"));
                    if (getIntent().getExtras().containsKey("data"))
                        intent.putExtra("data", getIntent().getExtras().getString("data"));
                    if (getIntent().getExtras().containsKey("type"))
                        intent.putExtra("type", getIntent().getExtras().getString("type"));
                }

                startActivity(intent);
                // Finishing keeps Back on the passcode screen from returning to this list.
                finish();
                return true;
            }
        });
        tvTitle.setText(getResources().getString(R.string.entertainment_news));
        // The title is set to black to contrast with the entertainment toolbar colour.
        tvTitle.setTextColor(getColor(R.color.black));
        addTooltip();
        requestFromNetwork();
    }


}
