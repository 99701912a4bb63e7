/*
 * Lists news items from the SPANISH_ONE service in a ListView with pull-to-refresh, falling back
 * to a cached copy when offline or when the request fails. requestData checks connectivity and
 * either sends a Volley GET or goes straight to loadFromLocal. A successful response is saved
 * under the "ravn_sports_key" preference, parsed from its "d" array into DBNews items and shown
 * through a new NewsAdapter. SpanishTwo and Sports write that same key, so loadFromLocal reads
 * whichever screen stored a response last, and it parses that text with Utils.processNewsData
 * rather than processSportData. A long press on the header opens PasscodeActivity with the launch
 * extras and finishes this screen.
 */
package com.app.rcn.views.fakescreen;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.rcn.R;
import com.app.rcn.database.DBNews;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.PasscodeActivity;
import com.app.rcn.views.adapter.NewsAdapter;
import com.app.rcn.views.customview.HeaderTextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpanishOne extends FakeBaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Starts empty so the field is never null before the first load. Each load replaces the whole
     * list rather than adding to it.
     */
    private List<DBNews> spanishOneList = new ArrayList<>();
    private NewsAdapter spanishOneAdapter;
    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Utils.loadPrefereedLanguage(this);
        setContentView(R.layout.activity_spanish_one);
        HeaderTextView headerTextView = findViewById(R.id.myquotes);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.color.toolbar_sports);
        headerTextView.setText(R.string.spanish_one_title);

        toolbar.setTitle("");
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);
        addTooltip();
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // This runs after onCreate returns. Together with the direct call further down,
        // requestData is invoked twice at start-up, and each answer simply replaces the adapter.
        swipeRefreshLayout.post(
                new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                        requestData();
                    }
                }
        );
        listView = findViewById(R.id.listView2);
        // The empty view shows while no adapter is set or the adapter has no items. Examples are
        // before the first answer, or after a response without a "d" array.
        listView.setEmptyView(findViewById(R.id.emptyView));
        listView.setTextFilterEnabled(true);
        // listView must already be assigned at this point. When offline, loadFromLocal runs
        // synchronously inside this call and sets the adapter on it.
        requestData();
        // The long press copies whichever of the "from", "data" and "type" extras the launching
        // intent has into the PasscodeActivity intent. It then finishes this screen and consumes
        // the event.
        findViewById(R.id.myquotes).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(SpanishOne.this, PasscodeActivity.class);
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

    private void requestData() {
        // The flag is appended after "?", so SPANISH_ONE is used as a URL without a query string
        // of its own.
        String url = ServiceConstants.SPANISH_ONE + "?isAndroid";
        if (Utils.haveNetworkConnection(this)) {
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                    url, "",
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            // The raw response is stored before parsing, so a later offline start
                            // or failed request can rebuild the list from it.
                            Prefs.writePreferenceValue(SpanishOne.this,
                                    "ravn_sports_key",
                                    response.toString());
                            spanishOneList = processSportData(response);
                            spanishOneAdapter = new NewsAdapter(SpanishOne.this,
                                    spanishOneList,
                                    Constants.NewsType.News);
                            listView.setAdapter(spanishOneAdapter);
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request falls back to the cached copy. Passing false lets the
                    // no-connection dialog appear when nothing is cached and the device is
                    // offline.
                    loadFromLocal(false);
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            // The timeout is 30 seconds with zero retries, so a failure reaches the error listener
            // after one attempt.
            req.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(req);
        } else {
            loadFromLocal(false);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Deserialises the "d" array into DBNews objects with Gson. If "d" is missing or not an array,
     * the caught JSONException leaves the empty list to be returned, and the empty view shows.
     */
    private List<DBNews> processSportData(JSONObject response) {
        List<DBNews> sports = new ArrayList<>();
        try {
            JSONArray array = response.getJSONArray("d");
            Gson gson = new Gson();
            sports = gson.fromJson(
                    array.toString(),
                    new TypeToken<List<DBNews>>() {
                    }.getType());
        } catch (JSONException e) {
            Utils.reportException(e);
        }
        return sports;
    }

    /**
     * When isSilentRequest is true, no dialog is shown for an empty cache. Both callers in this
     * class pass false.
     */
    private void loadFromLocal(boolean isSilentRequest) {
        String data = Prefs.getPreferenceValue(this, "ravn_sports_key");
        if (Utils.isEmpty(data)) {
            if (!isSilentRequest) {
                // The dialog needs both an empty cache and no connection. If the device is online
                // but the request failed with nothing cached, only the empty view remains.
                if (!Utils.haveNetworkConnection(this)) {
                    Utils.showNoConnectionDialog(this);
                }
            }
        } else {
            try {
                JSONObject sportNewsObject = new JSONObject(data);
                spanishOneList = Utils.processNewsData(sportNewsObject);
                spanishOneAdapter = new NewsAdapter(this, spanishOneList, Constants.NewsType.News);
                listView.setAdapter(spanishOneAdapter);
            } catch (JSONException e) {
                // Cached text that no longer parses as a JSON object is reported, and the list
                // shown before is kept.
                Utils.reportException(e);
            }
        }
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh goes through the same connectivity check and cache fallback as the
        // start-up calls.
        requestData();
    }
}
