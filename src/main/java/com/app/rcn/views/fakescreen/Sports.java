/*
 * Shows sports articles in a RecyclerView with pull-to-refresh, drawing first on a cached response
 * and then on a network request. requestFromNetwork always starts with requestFromLocale(true), so
 * any cached copy appears at once without a dialog. When connected, it then sends a Volley GET.
 * The response is stored under the "ravn_sports_key" preference, parsed from its "articles" array
 * by processSportData and shown through a new RecentNewsAdapter. On failure,
 * requestFromLocale(false) reloads the cache and may show the no-connection dialog. Cached text
 * goes through Utils.processSportsData in loadData instead of processSportData, and SpanishOne and
 * SpanishTwo write the same key. A long press on the header opens PasscodeActivity with the launch
 * extras and finishes this screen.
 */
package com.app.rcn.views.fakescreen;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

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
import com.app.rcn.views.customview.HeaderTextView;
import com.app.rcn.views.models.Article;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sports extends FakeBaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView listView;
    /**
     * Starts empty so it is non-null before any load. Both loading paths assign a fresh list
     * instead of changing this one.
     */
    private ArrayList<Article> sportList = new ArrayList();
    private RecentNewsAdapter sportAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Utils.loadPrefereedLanguage(this);
        setContentView(R.layout.activity_sports);
        HeaderTextView headerTextView = findViewById(R.id.myquotes);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.color.toolbar_sports);
        headerTextView.setText(R.string.sports_title);

        toolbar.setTitle("");
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);
        addTooltip();
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Runs after onCreate returns. With the direct call below, requestFromNetwork runs twice
        // at start-up, each time showing the cache and then sending a request.
        swipeRefreshLayout.post(
                new Runnable() {
                    @Override
                    public void run() {
                        requestFromNetwork();
                    }
                }
        );
        listView = findViewById(R.id.listView2);
        // A RecyclerView without a layout manager lays out no items. It is set before the next
        // line because the silent cache load inside requestFromNetwork may set the adapter
        // synchronously.
        listView.setLayoutManager(new LinearLayoutManager(this));
        requestFromNetwork();
        // The long press passes the "from", "data" and "type" extras, each only when the launching
        // intent has it, to PasscodeActivity. It then finishes this screen and consumes the event.
        findViewById(R.id.myquotes).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(Sports.this, PasscodeActivity.class);
                if (getIntent().getExtras() != null) {
                    if (getIntent().getExtras().containsKey("from")) {
                        intent.putExtra("from", getIntent().getExtras().getString("from"));
                    }
                    if (getIntent().getExtras().containsKey("data")) {
                        intent.putExtra("data", getIntent().getExtras().getString("data"));
                    }
                    if (getIntent().getExtras().containsKey("type")) {
                        intent.putExtra("type", getIntent().getExtras().getString("type"));
                    }
                }
                startActivity(intent);
                finish();
                return true;
            }
        });
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.toolbar_sports));
        }
    }

    private void requestFromNetwork() {
        // Show cached data first, without the no-connection dialog, while the network request runs.
        requestFromLocale(true);

        if (Utils.haveNetworkConnection(this)) {
            // The URL is the sports_api string with the sports_news_api_key string appended
            // directly. The first resource must therefore end exactly where the key value belongs.
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.sports_api));
            sb.append(getResources().getString(R.string.sports_news_api_key));
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                    sb.toString(), "",
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            // The raw response is cached before parsing, and requestFromLocale
                            // later reads it back through loadData.
                            Prefs.writePreferenceValue(Sports.this,
                                    "ravn_sports_key",
                                    response.toString());
                            sportList = processSportData(response);
                            sportAdapter = new RecentNewsAdapter(Sports.this,
                                    sportList,
                                    getResources().getString(R.string.sports_detail));
                            listView.setAdapter(sportAdapter);
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Reloads the cache after a failure. Passing false allows the no-connection
                    // dialog when nothing is cached and the device is offline.
                    requestFromLocale(false);
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            // A 30 second timeout with no retries means one attempt per refresh before the error
            // listener runs.
            req.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(req);
        } else {
            // The silent cache load above has already run, so offline the spinner is only stopped
            // and no dialog is shown.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Gson maps the "articles" array onto Article objects. If the key is missing, the reported
     * JSONException leaves the empty list to be returned.
     */
    private ArrayList<Article> processSportData(JSONObject result) {
        ArrayList<Article> articles = new ArrayList();
        try {
            JSONArray jsonArray = result.getJSONArray("articles");
            articles = new Gson().fromJson(
                    jsonArray.toString(),
                    new TypeToken<List<Article>>() {
                    }.getType());
            // Each article is tagged RecentNewsAdapter.ITEM_VIEW so the adapter treats it as that
            // view type.
            for (Article article : articles)
                article.setType(RecentNewsAdapter.ITEM_VIEW);
        } catch (JSONException e) {
            Utils.reportException(e);
        }
        return articles;
    }

    /**
     * Called with true before every network request and with false only from the error listener.
     */
    private void requestFromLocale(boolean isSilentRequest) {
        String data = Prefs.getPreferenceValue(this, "ravn_sports_key");
        if (Utils.isEmpty(data)) {
            if (!isSilentRequest) {
                // Needs both an empty cache and no connection. A failure while online with nothing
                // cached shows only an empty list.
                if (!Utils.haveNetworkConnection(this)) {
                    Utils.showNoConnectionDialog(this);
                }
            }
        } else {
            try {
                JSONObject sportNewsObject = new JSONObject(data);
                loadData(sportNewsObject);
            } catch (JSONException e) {
                // Unparsable cached text is reported, and the current adapter stays as it was.
                Utils.reportException(e);
            }
        }
    }

    /**
     * Replaces the list and adapter together, so the RecyclerView always shows the list last
     * assigned here or in the response listener.
     */
    private void loadData(JSONObject result) {
        sportList = Utils.processSportsData(result);
        sportAdapter = new RecentNewsAdapter(this, sportList, getResources().getString(R.string.sports_detail));
        listView.setAdapter(sportAdapter);
    }

    @Override
    public void onRefresh() {
        requestFromNetwork();
    }
}
