/*
 * Shows one image from the PIC_OF_THE_DAY service on a portrait screen with pull-to-refresh.
 * onCreate, the posted Runnable and onRefresh all go through requestData. requestData turns the
 * refresh spinner on and sends a Volley GET. On a response it reads the "title" and "url" fields
 * and loads the url into the thumbnail with RavnGlide. Either listener turns the spinner back off.
 * A long press on the header opens PasscodeActivity, carrying over the launch extras, and finishes
 * this screen.
 */
package com.app.rcn.views.fakescreen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.PasscodeActivity;
import com.app.rcn.views.customview.CustomBoldTextView;
import com.app.rcn.views.customview.HeaderTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureOfTheDay extends FakeBaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static String TAG = PictureOfTheDay.class.getSimpleName();
    private ProgressDialog pDialog;
    ImageView image;
    private String title, imageUrl;
    CustomBoldTextView tvDetail;
    private SwipeRefreshLayout swipeRefreshLayout;

    private void showpDialog() {
        CommonProgressDialog.showDialog(this, getString(R.string.please_wait));
    }

    private void hidepDialog() {
        CommonProgressDialog.dismissDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Utils.loadPrefereedLanguage(this);
        setContentView(R.layout.activity_picture_of_the_day);
        image = (ImageView) findViewById(R.id.thumbnail);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posting defers this call until the layout is attached, after onCreate returns. Unlike
        // the call guarded by haveNetworkConnection further down, this one is made whether or not
        // a connection is present.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                requestData();
            }
        });
        // A long press on the header forwards the "from", "data" and "type" string extras, each
        // only if the launching intent carried it, to PasscodeActivity.
        findViewById(R.id.myquotes).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(PictureOfTheDay.this, PasscodeActivity.class);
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
                // Finishing here takes this screen off the back stack, so pressing back from the
                // passcode screen does not return to it.
                finish();
                // Returning true consumes the long press, so no ordinary click is delivered
                // afterwards.
                return true;
            }
        });
        addTooltip();
        if (Utils.haveNetworkConnection(this)) {
            requestData();
        } else {
            Utils.showNoConnectionDialog(this);
        }
        ((HeaderTextView) findViewById(R.id.myquotes)).setText(R.string.myquotes);
        // setStatusBarColor exists only from API 21. The status bar colour takes effect only when
        // the window draws system bar backgrounds and the translucent status flag is cleared.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.toolbar_pic_of_the_day));
        }
    }

    private void requestData() {
        // The spinner is switched on here rather than by each caller, so the direct onCreate call,
        // the posted call and swipe refreshes all show it.
        swipeRefreshLayout.setRefreshing(true);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                ServiceConstants.PIC_OF_THE_DAY, "", new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getString throws JSONException when "title" or "url" is missing or
                            // null. The image is then left as it was, but the spinner is still
                            // cleared below the catch.
                            title = response.getString("title");
                            imageUrl = response.getString("url");

                            if (imageUrl != null) {
                                // A response can arrive after the user has left the screen, so the
                                // image load is skipped once the activity is finishing or
                                // destroyed.
                                if (!isFinishing() && !isDestroyed()) {
                                    RavnGlide.with(PictureOfTheDay.this).load(imageUrl).into(image);
                                }
                            }
                        } catch (JSONException e) {
                            Utils.reportException(e);
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // The timeout is 30000 ms with 0 retries, so a slow or failed request reaches the error
        // listener after at most 30 seconds, with no second attempt.
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req);
    }

    @Override
    public void onRefresh() {
        requestData();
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

    public void displayInterstitial() {
    }

}
