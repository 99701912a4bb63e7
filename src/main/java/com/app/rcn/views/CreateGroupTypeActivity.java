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
        setContentView(R.layout.fragment_base_activity);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment createGroupFragment = new GroupTypeFragment();
        // Uses replace, not add, so a fragment restored after recreation is swapped out rather
        // than stacked under a new one.
        transaction.replace(R.id.container, createGroupFragment, "createGroupFragment");
        transaction.commit();
    }
}
