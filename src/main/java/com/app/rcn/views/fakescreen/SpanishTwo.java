/*
 * Lists news items from the SPANISH_TWO service in a ListView with pull-to-refresh, using a cached
 * response when the device is offline or the request fails. requestData either sends a Volley GET
 * or, without a connection, calls loadFromLocal at once. The listener stores the response under
 * the "ravn_sports_key" preference and turns its "d" array into DBNews items for a new
 * NewsAdapter. SpanishOne and Sports also write that key, so the cached text is whatever screen
 * saved last, and loadFromLocal parses it with Utils.processNewsData instead of processSportData.
 * Long-pressing the header opens PasscodeActivity with the launch extras and closes this screen.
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

public class SpanishTwo extends FakeBaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Initialised empty so it is non-null before any load. Both the network and cache paths assign
     * a new list rather than modifying this one.
     */
    private List<DBNews> spanishTwoList = new ArrayList<>();
    private NewsAdapter spanishTwoAdapter;
    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Utils.loadPrefereedLanguage(this);
        setContentView(R.layout.activity_spanish_two);
        HeaderTextView headerTextView = findViewById(R.id.myquotes);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.color.toolbar_sports);
        headerTextView.setText(R.string.spanish_two_title);

        toolbar.setTitle("");
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);
        addTooltip();
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Posted work runs after onCreate, so requestData is called here and again by the direct
        // call below. Whichever answer comes last sets the adapter.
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
        // emptyView is visible while the list has no adapter or an empty one, as before the first
        // answer or when "d" could not be read.
        listView.setEmptyView(findViewById(R.id.emptyView));
        listView.setTextFilterEnabled(true);
        // listView was looked up first because, when offline, this call reaches loadFromLocal and
        // sets its adapter synchronously.
        requestData();
        // The long press builds a PasscodeActivity intent holding the "from", "data" and "type"
        // extras, each only if present. It starts that intent, finishes this screen and returns
        // true so the press is consumed.
        findViewById(R.id.myquotes).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(SpanishTwo.this, PasscodeActivity.class);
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
        // The flag is appended after a "?", so the SPANISH_TWO constant is expected to carry no
        // query of its own.
        String url = ServiceConstants.SPANISH_TWO + "?isAndroid";
        if (Utils.haveNetworkConnection(this)) {
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                    url, "",
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            // The response text is cached before it is parsed, so loadFromLocal
                            // can rebuild the list later without a connection.
                            Prefs.writePreferenceValue(SpanishTwo.this,
                                    "ravn_sports_key",
                                    response.toString());
                            spanishTwoList = processSportData(response);
                            spanishTwoAdapter = new NewsAdapter(SpanishTwo.this,
                                    spanishTwoList,
                                    Constants.NewsType.News);
                            listView.setAdapter(spanishTwoAdapter);
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // After a network failure the cached copy is shown instead. The no-connection
                    // dialog appears only if the cache is empty and the device is now offline.
                    loadFromLocal(false);
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            // The request times out at 30000 ms and is not retried, so the error listener is
            // reached after a single attempt.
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
     * Uses Gson to map the "d" array onto a list of DBNews. A missing or non-array "d" is
     * reported, and the initial empty list is returned.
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
     * A true isSilentRequest suppresses the dialog for an empty cache. Every call in this class
     * passes false.
     */
    private void loadFromLocal(boolean isSilentRequest) {
        String data = Prefs.getPreferenceValue(this, "ravn_sports_key");
        if (Utils.isEmpty(data)) {
            if (!isSilentRequest) {
                // With an empty cache and a live connection nothing is shown, so the empty view
                // stays.
                if (!Utils.haveNetworkConnection(this)) {
                    Utils.showNoConnectionDialog(this);
                }
            }
        } else {
            try {
                JSONObject sportNewsObject = new JSONObject(data);
                spanishTwoList = Utils.processNewsData(sportNewsObject);
                spanishTwoAdapter = new NewsAdapter(this, spanishTwoList, Constants.NewsType.News);
                listView.setAdapter(spanishTwoAdapter);
            } catch (JSONException e) {
                // Unparsable cached text is reported, and the adapter already on the list is left
                // in place.
                Utils.reportException(e);
            }
        }
    }

    @Override
    public void onRefresh() {
        // A swipe refresh repeats the start-up path: the network request when connected, otherwise
        // the cache.
        requestData();
    }
}
