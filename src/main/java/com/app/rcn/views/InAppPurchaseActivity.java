/*
 * Shows the in-app purchase layout and has no other behavior of its own.
 */
package com.app.rcn.views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.app.rcn.R;

public class InAppPurchaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_purchase);
    }
}
