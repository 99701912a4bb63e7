/*
 * A tutorial page that reuses TutorialFragment's layout but hides the image and shows the action
 * button, labelled to choose a fake screen. Tapping the button opens DecoyOptionActivity.
 * newInstance packs the two texts into arguments through the parent's getBundleFromValues.
 */
package com.app.rcn.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.rcn.R;
import com.app.rcn.views.DecoyOptionActivity;

public class FakeScreenTutorialFragment extends TutorialFragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the view first; the image and button are then adjusted on top of it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        imageView.setVisibility(View.GONE);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.chooseFakeScreen);
        actionButton.setOnClickListener(fakeScreenOnClickListener);
        return view;
    }

    public static FakeScreenTutorialFragment newInstance(String text, String mediaText){
        FakeScreenTutorialFragment fragment = new FakeScreenTutorialFragment();
        fragment.setArguments(fragment.getBundleFromValues(text,mediaText));
        return fragment;
    }

    /**
     * Assigned when the fragment is constructed, so it already exists when onCreateView attaches
     * it.
     */
    private View.OnClickListener fakeScreenOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            moveToSelectDecoyActivity();
        }
    };

    private void moveToSelectDecoyActivity() {

        Intent intent = new Intent(getActivity(), DecoyOptionActivity.class);
        startActivity(intent);
    }
}
