/*
 * Shows a news link in a WebView under a toolbar whose colours depend on a header string. The URL
 * comes from the "link" extra or, without it, from the link of a serialized DBNews in
 * "fake_screen_api_object". The header always comes from "key_strHeader". The header is matched
 * against the detail title strings to colour the toolbar, status bar and footer. A private
 * WebViewClient keeps link navigation inside the same WebView.
 */
package com.app.rcn.views.fakescreen;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.database.DBNews;
import com.app.rcn.views.customview.HeaderTextView;

public class FakeScreenDetailsActivity extends AppCompatActivity {

    WebView webView;
    LinearLayout fakeScreenFooter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fake_screen_details);

        String url = null, strTitleHeade = null;

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("link")) {

                // When "link" is present, the URL is that extra converted through Uri.parse and
                // back to a string.
                url = String.valueOf(Uri.parse(getIntent().getStringExtra("link")));
                strTitleHeade = getIntent().getStringExtra("key_strHeader");
            } else {
                DBNews dbNews = (DBNews) getIntent().getSerializableExtra("fake_screen_api_object");
                // A missing DBNews or an empty link leaves url null, so the WebView loads nothing.
                if (dbNews != null && !TextUtils.isEmpty(dbNews.getLink()))
                    url = String.valueOf(Uri.parse(dbNews.getLink()));
                strTitleHeade = getIntent().getStringExtra("key_strHeader");
            }

        }
        fakeScreenFooter = (LinearLayout) findViewById(R.id.fakeScreenFooter);

        final Toolbar fakeScreenToolbar = (Toolbar) findViewById(R.id.fakeScreenToolbar);
        TextView btnBack = (TextView) fakeScreenToolbar.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });
        HeaderTextView headerTextView = (HeaderTextView) fakeScreenToolbar.findViewById(R.id.tvTitle);
        // The header string is shown as given, and a null header skips the whole colour chain
        // below.
        headerTextView.setText(strTitleHeade);

        if (strTitleHeade != null) {
            // The first matching title wins; news_detail and sports_detail both get the sports
            // colour. An unmatched header keeps the layout's default colours.
            if (strTitleHeade.equals(getResources().getString(R.string.news_detail))) {
                fakeScreenToolbar.setBackgroundResource(R.color.toolbar_sports);
                changeBarColor(R.color.toolbar_sports);
                fakeScreenFooter.setBackgroundResource(R.color.toolbar_sports);
            } else if (strTitleHeade.equals(getResources().getString(R.string.finance_detail))) {
                fakeScreenToolbar.setBackgroundResource(R.color.toolbar_finance);
                changeBarColor(R.color.toolbar_finance);
                fakeScreenFooter.setBackgroundResource(R.color.toolbar_finance);
            } else if (strTitleHeade.equals(getResources().getString(R.string.sports_detail))) {
                fakeScreenToolbar.setBackgroundResource(R.color.toolbar_sports);
                changeBarColor(R.color.toolbar_sports);
                fakeScreenFooter.setBackgroundResource(R.color.toolbar_sports);
            } else if (strTitleHeade.equals(getResources().getString(R.string.gamer_details))) {
                fakeScreenToolbar.setBackgroundResource(R.color.toolbar_gamer);
                changeBarColor(R.color.toolbar_gamer);
                fakeScreenFooter.setBackgroundResource(R.color.toolbar_gamer);
            } else if (strTitleHeade.equals(getResources().getString(R.string.entertainment_details))) {
                fakeScreenToolbar.setBackgroundResource(R.color.toolbar_entertainment);
                changeBarColor(R.color.toolbar_entertainment);
                fakeScreenFooter.setBackgroundResource(R.color.toolbar_entertainment);
                // Only the entertainment header also turns the title text and back-button icon
                // black.
                headerTextView.setTextColor(getResources().getColor(R.color.black));
                setTextViewDrawableColor(btnBack, getResources().getColor(R.color.black));
            } else if (strTitleHeade.equals(getResources().getString(R.string.crypto_details))) {
                fakeScreenToolbar.setBackgroundResource(R.color.black);
                changeBarColor(R.color.black);
                fakeScreenFooter.setBackgroundResource(R.color.black);
            }
        }
        // The toolbar is installed as the action bar after its colours are set.
        setSupportActionBar(fakeScreenToolbar);

        ImageView imageView = (ImageView) fakeScreenToolbar.findViewById(R.id.toolbarImageView);
        // INVISIBLE hides the image but keeps its space in the toolbar layout.
        imageView.setVisibility(View.INVISIBLE);
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new FakeScreenDetailsWebView());

        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        if (url != null) {
            webView.loadUrl(url);

        }

    }

    /**
     * Tints each non-null compound drawable (start, top, end, bottom) with SRC_IN, which keeps the
     * drawable's shape but fills it with the given colour.
     */
    private void setTextViewDrawableColor(TextView textView, int color) {
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    /**
     * Takes a colour resource id and resolves it through ContextCompat. On API 21 and later,
     * system-bar drawing must be enabled and translucent status cleared for the colour to show;
     * earlier versions leave the status bar unchanged.
     */
    public void changeBarColor(int colorPrimaryDark) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(FakeScreenDetailsActivity.this, colorPrimaryDark));
        }
    }

    private class FakeScreenDetailsWebView extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                view.loadUrl(url);

            }

            return true;
        }

    }
}
