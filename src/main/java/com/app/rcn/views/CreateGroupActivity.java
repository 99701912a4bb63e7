/*
 * Picks the first fragment of the group creation flow from the launch intent's "groupType" extra
 * and closes the screen on "ACTION_GROUP_CREATED". A "public" type opens CreateGroupFragment on
 * the back stack. Any other type, or no extras, opens AddGroupMembersFragment with a fresh
 * time-based group id and an empty name. The receiver is registered in onCreate and unregistered
 * in onDestroy.
 */
package com.app.rcn.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.app.rcn.R;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.IBinder;
import com.app.rcn.views.fragments.AddGroupMembersFragment;
import com.app.rcn.views.fragments.CreateGroupFragment;

import java.util.ArrayList;
import java.util.List;

public class CreateGroupActivity extends BaseActivity {
    /**
     * Group type from the "groupType" extra; it stays null when the intent has no extras.
     */
    public String type;
    /**
     * Created empty at construction, so it is never null before it is reassigned.
     */
    public List<IBinder> chattedUsers = new ArrayList<>();
    /**
     * Created empty at construction, so it is never null before it is reassigned.
     */
    public List<DBRavnUser> groupItemModelsSelected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_base_activity);
        registerBroadcast();
        if (getIntent().getExtras() != null) {
            type = getIntent().getExtras().getString("groupType");
            // The literal is the receiver of equalsIgnoreCase, so a null type safely takes the
            // else branch.
            if ("public".equalsIgnoreCase(type)) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Fragment createGroupFragment = new CreateGroupFragment();
                Bundle bundle = new Bundle();
                bundle.putString("groupType", type);
                createGroupFragment.setArguments(bundle);
                transaction.replace(R.id.container, createGroupFragment, "createGroupFragment");
                // Only this path adds to the back stack, so Back pops the fragment and leaves an
                // empty container before a second Back leaves the activity.
                transaction.addToBackStack("createGroupFragment");
                transaction.commit();
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Fragment createGroupFragment = new AddGroupMembersFragment();
                Bundle bundle = new Bundle();
                // The id is the current time in milliseconds as a string; the group name starts
                // empty.
                bundle.putString("groupId", System.currentTimeMillis() + "");
                bundle.putString("groupName", "");
                // type may be null here, and then the fragment gets a null "groupType".
                bundle.putString("groupType", type);
                createGroupFragment.setArguments(bundle);
                transaction.replace(R.id.container, createGroupFragment, "createGroupFragment");
                transaction.commit();
            }
        } else {
            // Without extras, no "groupType" is passed, so the fragment finds no such argument.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment createGroupFragment = new AddGroupMembersFragment();
            Bundle bundle = new Bundle();
            bundle.putString("groupId", System.currentTimeMillis() + "");
            bundle.putString("groupName", "");
            createGroupFragment.setArguments(bundle);
            transaction.replace(R.id.container, createGroupFragment, "createGroupFragment");
            transaction.commit();
        }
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

    public void onCameraClick(View view) {
    }

    private void startCropImage() {
    }
}
