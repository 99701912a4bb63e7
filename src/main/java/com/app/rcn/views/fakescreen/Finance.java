package com.app.rcn.views.fakescreen;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.rcn.R;
import com.app.rcn.database.DBNews;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.PasscodeActivity;
import com.app.rcn.views.adapter.NewsAdapter;
import com.app.rcn.views.customview.HeaderTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Portrait list of finance items. A long press on the title leaves this screen for the passcode
 * screen.
 */
public class Finance extends FakeBaseActivity {
    private List<DBNews> financeList = new ArrayList<>();
    private NewsAdapter financeAdapter;
    private ListView listView;

    /**
     * Shows the cached copy first. When a connection exists, it then fetches fresh data in one
     * attempt and replaces the list.
     */
    private void requestData() {
        // Passing true keeps the no-connection dialog from showing here. Only the error path
        // passes false, so the dialog can appear only after a failed fetch with nothing cached.
        loadFromLocal(true);
        if (Utils.haveNetworkConnection(Finance.this)) {
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(com.android.volley.Request.Method.GET,
                    ServiceConstants.FINANCE + "?isAndroid", "",
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Stores the raw response under the same key that loadFromLocal reads,
                            // so the next launch can show it without a network.
                            Prefs.writePreferenceValue(Finance.this, "ravn_finance_key", response.toString());

                            financeList = Utils.processFinanceData(response);


                            // A new adapter is built on each load, so the adapter always holds the
                            // list just parsed.
                            financeAdapter = new NewsAdapter(Finance.this, financeList, Constants.NewsType.Finance);
                            listView.setAdapter(financeAdapter);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Falls back to the cache. With no cache and no connection, this is the one
                    // call that can show the no-connection dialog.
                    loadFromLocal(false);
                }
            });
            // 30000 ms timeout, 0 retries and a 1.0 backoff multiplier: a slow server gets exactly
            // one 30-second try.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonObjReq);
        }

    }

    /**
     * The dialog shows only when dailog is false, the cache is empty and there is no network. A
     * cached value that fails to parse is reported, and the list keeps whatever it showed before.
     */
    private void loadFromLocal(boolean dailog) {

        String encodedString = Prefs.getPreferenceValue(Finance.this, "ravn_finance_key");
        if (Utils.isEmpty(encodedString)) {
            if (!dailog && !Utils.haveNetworkConnection(Finance.this))
                Utils.showNoConnectionDialog(Finance.this);
        } else {
            try {
                financeList = Utils.processFinanceData(new JSONObject(encodedString));
                financeAdapter = new NewsAdapter(Finance.this, financeList, Constants.NewsType.Finance);
                listView.setAdapter(financeAdapter);
            } catch (JSONException e) {
                Utils.reportException(e);
            }
        }

    }

    private void showpDialog() {


        CommonProgressDialog.showDialog(this, getString(R.string.please_wait));
    }

    private void hidepDialog() {

        CommonProgressDialog.dismissDialog();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Utils.loadPrefereedLanguage(this);
        // Reuses the Spanish feeds' layout, which supplies listView2 (a ListView), emptyView,
        // tvTitle and toolbar.
        setContentView(R.layout.activity_spanish_one);
        listView = (ListView) findViewById(R.id.listView2);
        listView.setTextFilterEnabled(true);
        // emptyView is shown instead of the list until an adapter with items is set.
        listView.setEmptyView(findViewById(R.id.emptyView));
        // Must follow the listView assignment, because loadFromLocal sets the adapter on it
        // synchronously.
        requestData();

        // Opens PasscodeActivity and forwards the from, data and type extras as strings, each only
        // if present.
        findViewById(R.id.tvTitle).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(Finance.this, PasscodeActivity.class);
                if (getIntent().getExtras() != null) {

                    if (getIntent().getExtras().containsKey("from"))
                        intent.putExtra("from", getIntent().getExtras().getString("from"));
                    if (getIntent().getExtras().containsKey("data"))
                        intent.putExtra("data", getIntent().getExtras().getString("data"));
                    if (getIntent().getExtras().containsKey("type"))
                        intent.putExtra("type", getIntent().getExtras().getString("type"));
                }

                startActivity(intent);
                // Finishing removes this screen, so going back from the passcode screen does not
                // return here.
                finish();
                return true;
            }
        });


        addTooltip();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.color.toolbar_finance);
        HeaderTextView tvToolbarTitle = (HeaderTextView) findViewById(R.id.tvTitle);

        toolbar.setTitle("");
        tvToolbarTitle.setText(R.string.finance_title);
        setSupportActionBar(toolbar);
        // setStatusBarColor exists only from API 21. The colour takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and FLAG_TRANSLUCENT_STATUS cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.toolbar_finance));
        }

    }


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
}
