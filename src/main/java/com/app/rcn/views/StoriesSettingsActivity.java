/*
 * Shows the stories settings layout, leaving any further setup to BaseActivity.
 */
package com.app.rcn.views;

import android.os.Bundle;

import com.app.rcn.R;

public class StoriesSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stories_settings);
    }
}
