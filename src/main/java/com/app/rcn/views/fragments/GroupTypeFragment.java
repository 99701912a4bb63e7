/*
 * Lets the user choose whether a new group is private or public, then opens the group creation
 * screen with that choice. onCreateView inflates the layout, keeps the host activity, sets the
 * title and routes Back and Next taps to onClick. On Next, the checked radio button decides the
 * value stored under "groupType" in the intent extras for CreateGroupActivity. The host activity
 * is then finished. If neither button is checked, Next does nothing.
 */
package com.app.rcn.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.views.CreateGroupActivity;
import com.app.rcn.views.CreateGroupTypeActivity;
import com.app.rcn.views.customview.HeaderTextView;

/**
 * choose group type private or public
 */

public class GroupTypeFragment extends Fragment implements View.OnClickListener {
    private HeaderTextView tvTitle;
    CreateGroupTypeActivity activity;
    private TextView tvBack,tvNext;
    private RadioButton radioBtnPrivate,radioBtnPublic;
    private RadioGroup radioGroup;
    /**
     * The argument bundle is attached empty; no values are passed to the fragment this way.
     */
    public static GroupTypeFragment newInstance(){
        GroupTypeFragment fragment = new GroupTypeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_type, container, false);
        // The cast throws ClassCastException unless the host is a CreateGroupTypeActivity. The
        // stored reference is what Back uses.
        activity = (CreateGroupTypeActivity) getActivity();
        Toolbar mActionBarToolbar = view.findViewById(R.id.toolbar);
        tvBack = view.findViewById(R.id.tvBack);
        tvNext = view.findViewById(R.id.tvNext);
        tvTitle =  view.findViewById(R.id.tvTitle);

        tvTitle.setText(R.string.groupType);

        tvBack.setOnClickListener(this);
        tvNext.setOnClickListener(this);

        radioBtnPrivate = view.findViewById(R.id.radioBtnPrivate);
        radioBtnPublic = view.findViewById(R.id.radioBtnPublic);
        radioGroup  = view.findViewById(R.id.radioGroup);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.tvBack:
                // Back is handed to the host's own back handling, so this fragment does not pop
                // itself.
                activity.onBackPressed();
                break;
            case R.id.tvNext:
                // Private is tested first, so if both buttons ever read as checked, the group is
                // sent as private.
                if (radioBtnPrivate.isChecked()){
                    Intent intent = new Intent(getActivity(), CreateGroupActivity.class);
                    Bundle bundle = new Bundle();
                    // The value is a fixed lowercase string, "private" here and "public" in the
                    // other branch.
                    bundle.putString("groupType","private");
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // finish() runs after startActivity, so pressing back on the creation screen
                    // does not return to this chooser.
                    getActivity().finish();
                }else if (radioBtnPublic.isChecked()){
                    Intent intent = new Intent(getActivity(), CreateGroupActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("groupType","public");
                    intent.putExtras(bundle);
                    startActivity(intent);
                    getActivity().finish();
                }
                break;
        }
    }
}
