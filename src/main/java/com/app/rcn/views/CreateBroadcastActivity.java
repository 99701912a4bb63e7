/*
 * Hosts the screen for picking broadcast members and closes it when a group is created. On first
 * creation, onCreate adds an AddBroadcastMembersFragment to the container, passing it a new
 * broadcast id and the launcher's "from" extra. A receiver for "ACTION_GROUP_CREATED" is
 * registered in onCreate and unregistered in onDestroy, so it lives as long as the activity.
 */
package com.app.rcn.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.app.rcn.R;
import com.app.rcn.views.fragments.AddBroadcastMembersFragment;

public class CreateBroadcastActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_base_activity);
        // Registered before the early return, so a recreated activity also has a receiver to
        // unregister in onDestroy.
        registerBroadcast();

        if (savedInstanceState != null) return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment createGroupFragment = new AddBroadcastMembersFragment();
        Bundle bundle = new Bundle();
        // The id is the current time in milliseconds as a decimal string.
        bundle.putString("broadcastId", System.currentTimeMillis() + "");
        // The launching intent must carry extras, or getExtras() returns null and this throws.
        bundle.putString("from", getIntent().getExtras().getString("from"));
        createGroupFragment.setArguments(bundle);
        transaction.add(R.id.container, createGroupFragment, "createGroupFragment");
        transaction.commit();

    }

    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter("ACTION_GROUP_CREATED");
        registerReceiver(groupReceiver, filter);
    }

    // Closes this screen once the group has been created
    private BroadcastReceiver groupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(groupReceiver);
    }
}
