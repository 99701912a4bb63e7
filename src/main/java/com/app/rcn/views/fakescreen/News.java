package com.app.rcn.views.fakescreen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.rcn.R;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.PasscodeActivity;
import com.app.rcn.views.adapter.RecentNewsAdapter;
import com.app.rcn.views.customview.HeaderTextView;
import com.app.rcn.views.models.Article;
import com.app.rcn.views.models.NewsArticlesModel;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Portrait news list with pull-to-refresh. A long press on the title leaves for the passcode
 * screen.
 */
public class News extends FakeBaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerViewRecent;

    @BindView(R.id.tvTitle)
    TextView tvTitle;

    private RecentNewsAdapter adapter;


    /**
     * Shows the refresh spinner and makes one attempt with a 30 s timeout and no retries. Both
     * callbacks stop the spinner.
     */
    private void requestFromNetwork() {
        requestFromLocale(true);
        if (Utils.haveNetworkConnection(News.this)) {
            swipeRefreshLayout.setRefreshing(true);
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(com.android.volley.Request.Method.GET,
                    getString(R.string.news_api) + getResources().getString(R.string.news_api_key), "",
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            swipeRefreshLayout.setRefreshing(false);
                            Gson gson = new Gson();
                            NewsArticlesModel newsModelItems = gson.fromJson(response.toString(), NewsArticlesModel.class);
                            // Only an "ok" status, ignoring case, replaces the list, and any other
                            // status keeps the current rows.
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
     * Shares the "ravn_news_key" cache with GamerNews. A value that fails to parse is reported,
     * and no dialog is shown in that case.
     */
    private void requestFromLocale(boolean dailog) {

        String encodedString = Prefs.getPreferenceValue(News.this, "ravn_news_key");
        if (Utils.isEmpty(encodedString)) {
            if (!dailog && !Utils.haveNetworkConnection(News.this))
                Utils.showNoConnectionDialog(News.this);
        } else {
            try {
                loadData(new JSONObject(encodedString));
            } catch (JSONException e) {
                Utils.reportException(e);
            }
        }

    }

    private void loadData(JSONObject response) {
    }

    void setNewsData(NewsArticlesModel newsModel) {

        setRecentNewsAdapter(newsModel.getArticles());
    }

    /**
     * Works on the given list in place. Example: 4 articles give 5 rows with the ad at index 2; 2
     * articles give the ad last at index 2; none give a single ad row.
     */
    void setRecentNewsAdapter(ArrayList<Article> recentNewsArrayList) {

        if (recentNewsArrayList == null) recentNewsArrayList = new ArrayList<>();

        final int newSize = recentNewsArrayList.size();
        Article ad = new Article();
        ad.setType(RecentNewsAdapter.AD_VIEW);

        if (newSize > 0) {
            // Types are set before the insert, so the ad row is not overwritten as ITEM_VIEW.
            for (Article article : recentNewsArrayList)
                article.setType(RecentNewsAdapter.ITEM_VIEW);
            // ad goes at the third position, or at the end of a shorter list
            recentNewsArrayList.add(Math.min(2, newSize), ad);
        } else {

            recentNewsArrayList.add(0, ad);

        }
        // Each call installs a new layout manager and adapter, dropping the previous ones.
        recyclerViewRecent.setLayoutManager(new LinearLayoutManager(News.this));
        adapter = new RecentNewsAdapter(this, recentNewsArrayList, getResources().getString(R.string.news_detail));
        recyclerViewRecent.setAdapter(adapter);


    }

    /**
     * Safe to call before any data has loaded, because it returns without action while the adapter
     * is null.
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
        // Binds tvTitle. It must come after setContentView and before tvTitle is used.
        ButterKnife.bind(this);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String fakeScreen = sharedPrefs.getString("fakescreen_value", "com.app.rcn.alias.rcn");

        recyclerViewRecent = (RecyclerView) findViewById(R.id.listView2);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);


        swipeRefreshLayout.setOnRefreshListener(this);
        // Deferred until the layout is attached, so the first setRefreshing(true) draws the
        // spinner.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                requestFromNetwork();
            }
        });



        // Forwards the from, data and type extras as strings when present. Finishing keeps this
        // screen off the back stack.
        findViewById(R.id.tvTitle).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(News.this, PasscodeActivity.class);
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

        tvTitle.setText(getResources().getString(R.string.news));

        addTooltip();
        requestFromNetwork();

    }

    Toolbar toolbar;

    private void newToolbar(String value) {
        //Updating toolbar values based on the fakescreen name
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        switch (value) {
            case "com.app.rcn.alias.news":
                setUpFakeScreenToolbar(R.color.toolbar_news, R.string.news_title, getString(R.string.news_api));
                break;
            case "com.app.rcn.alias.sports":
                setUpFakeScreenToolbar(R.color.toolbar_sports, R.string.sports_title, getString(R.string.sports_api));
                break;
            case "com.app.rcn.alias.finance":
                setUpFakeScreenToolbar(R.color.toolbar_finance, R.string.finance_title, ServiceConstants.FINANCE);
                break;
            case "com.app.rcn.alias.spanishone":
                setUpFakeScreenToolbar(R.color.toolbar_sports, R.string.spanish_one_title, ServiceConstants.SPANISH_ONE);
                break;
            case "com.app.rcn.alias.spanishtwo":
                setUpFakeScreenToolbar(R.color.toolbar_sports, R.string.spanish_two_title, ServiceConstants.SPANISH_TWO);
                break;
        }
    }

    private void setUpFakeScreenToolbar(int toolbarColor, int title, String value) {
        toolbar.setBackgroundResource(toolbarColor);
        toolbar.setTitle("");

        HeaderTextView tvToolbarTitle = (HeaderTextView) findViewById(R.id.tvTitle);
        tvToolbarTitle.setText(title);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, toolbarColor));
        }
    }

}
