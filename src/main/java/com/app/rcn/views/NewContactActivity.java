/*
 * Hosts NewContactFragment in the container and sets the header title. It acts as that fragment's
 * listener: when the fragment reports an add, the activity returns RESULT_OK to its caller and
 * closes. A separate row opens AddNewRavnContactActivity to add a contact by phone number.
 */
package com.app.rcn.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.app.rcn.R;
import com.app.rcn.views.fragments.NewContactFragment;

public class NewContactActivity extends BaseActivity implements NewContactFragment.NewContactListener {

    @BindView(R.id.tvTitleHeader)
    TextView tvTitleHeader;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_contact);
        // Binding must happen before tvTitleHeader is used below.
        ButterKnife.bind(this);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        Fragment newContactFragment = new NewContactFragment();
        // replace swaps out whatever is already in the container, and the tag lets the fragment be
        // found again by name.
        fragmentTransaction.replace(R.id.container, newContactFragment, "newContactFragment");
        fragmentTransaction.commit();

        tvTitleHeader.setText(getString(R.string.add_a_new_contact));
    }

    /**
     * The row under the title opens the screen that adds a contact by phone number.
     */
    public void onAddByPhoneClick(View view) {
        startActivity(new Intent(this, AddNewRavnContactActivity.class));
    }

    @Override
    public void onAddBtnClick() {
        // The result intent carries no extras, so the caller learns only that the result was
        // RESULT_OK.
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
