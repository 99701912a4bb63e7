/*
 * Shows the group type choice by placing a GroupTypeFragment in the shared container layout. It is
 * the only fragment this activity adds, and it is added only on first creation.
 */
package com.app.rcn.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.app.rcn.R;
import com.app.rcn.views.fragments.GroupTypeFragment;

public class CreateGroupTypeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same container layout as the other create activities, which supplies R.id.container.
        setContentView(R.layout.fragment_base_activity);

        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment createGroupFragment = new GroupTypeFragment();
            // Only placed on first creation; after recreation the fragment manager restores the
            // existing fragment with its state.
            transaction.replace(R.id.container, createGroupFragment, "createGroupFragment");
            transaction.commit();
        }
    }
}
