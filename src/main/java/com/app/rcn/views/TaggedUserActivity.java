/*
 * Shows the tagged-user dialog layout as a standalone activity. The intent's data URI is read but
 * not stored or used.
 */
package com.app.rcn.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.app.rcn.R;

public class TaggedUserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tagged_user);
        getIntent().getData();

    }


}
