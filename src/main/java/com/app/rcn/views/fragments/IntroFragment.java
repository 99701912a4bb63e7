/*
 * Draws one intro page: a background image, a foreground image, a header and a subheader.
 * onCreateView binds the views, reloads the four values from the arguments, and then adjusts the
 * foreground image's layout rules and margins based on which background drawable was given. After
 * that it sets both images and both texts. A value of 0 for either image clears that image instead
 * of loading a resource.
 */
package com.app.rcn.views.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.app.rcn.R;

/**
 * One intro page. The image resource ids and texts are set through the constructor, which keeps
 * them in the arguments too, so a page that the system re-creates shows them again.
 */
public class IntroFragment extends Fragment {

    /**
     * These four fields are filled by IntroFragment_ViewBinding when ButterKnife.bind runs in
     * onCreateView.
     */
    @BindView(R.id.ivLogoBg)ImageView logoBg;
    @BindView(R.id.ivLogoFront)ImageView logoFront;
    @BindView(R.id.tvHeader)TextView header;
    @BindView(R.id.tvSubHeader)TextView subHeader;

    int  logoDataBg, logoDataFront;
    String headerData, subHeaderData;

    /**
     * The system uses this no-argument constructor when it re-creates the page. The values then
     * come only from the arguments it restores.
     */
    public IntroFragment() {

    }

    /**
     * The values are kept in fields and in the arguments. Id 0 is read below as "no image".
     */
    @SuppressLint("ValidFragment")
    public IntroFragment(int logoDataBg, int logoDataFront, String headerData, String subHeaderData) {
        this.logoDataBg = logoDataBg;
        this.logoDataFront = logoDataFront;
        this.headerData = headerData;
        this.subHeaderData = subHeaderData;
        Bundle args = new Bundle();
        args.putInt("logoDataBg", logoDataBg);
        args.putInt("logoDataFront", logoDataFront);
        args.putString("headerData", headerData);
        args.putString("subHeaderData", subHeaderData);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        ButterKnife.bind(this, view);
        // Values from the arguments replace the fields. With no arguments, the fields keep their
        // defaults (0 and null), so both images are cleared and both texts are set to null.
        if (getArguments() != null) {
            logoDataBg = getArguments().getInt("logoDataBg");
            logoDataFront = getArguments().getInt("logoDataFront");
            headerData = getArguments().getString("headerData");
            subHeaderData = getArguments().getString("subHeaderData");
        }

        // For backgrounds 3, 4 and 5, the foreground image loses vertical centering and is placed
        // by the layout's other rules. Background 4 gets only this change.
        if(logoDataBg == R.drawable.bg_intro_3 || logoDataBg == R.drawable.bg_intro_4 || logoDataBg == R.drawable.bg_intro_5){// third, fourth and fifth intro fragment
            // The params object is changed in place. The view has not been laid out yet, so the
            // first layout uses the new rules and margins.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) logoFront.getLayoutParams();
            lp.removeRule(RelativeLayout.CENTER_VERTICAL);
        }
        // Background 5 gets both changes: centering is removed above, and margins are set here as
        // left 0 and top/right/bottom from dimension resources.
        if(logoDataBg == R.drawable.bg_intro_5){// for fifth intro fragment
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) logoFront.getLayoutParams();
            lp.setMargins(0, getResources().getDimensionPixelSize(R.dimen._10jdp), getResources().getDimensionPixelSize(R.dimen._25jdp), getResources().getDimensionPixelSize(R.dimen._33jdp));
        }
        // Background 3 also combines the removed centering with its own top, right and bottom
        // margins; the left margin stays 0.
        if(logoDataBg == R.drawable.bg_intro_3){// for third intro fragment
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) logoFront.getLayoutParams();
            lp.setMargins(0, getResources().getDimensionPixelSize(R.dimen._19jdp), getResources().getDimensionPixelSize(R.dimen._23jdp), getResources().getDimensionPixelSize(R.dimen._23jdp));
        }
        // With no background image, all foreground margins are reset to 0.
        if(logoDataBg == 0){// no background image
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) logoFront.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
        }
        // 0 means no image, so the drawable is set to null instead of being looked up as a
        // resource.
        logoBg.setImageDrawable(logoDataBg == 0 ? null : getResources().getDrawable(logoDataBg));
        logoFront.setImageDrawable(logoDataFront == 0 ? null : getResources().getDrawable(logoDataFront));

        header.setText(headerData);
        subHeader.setText(subHeaderData);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
