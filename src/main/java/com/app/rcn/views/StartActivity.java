/*
 * Runs a four-page intro walkthrough and ends by returning a result to the caller. onCreate binds
 * the layout with ButterKnife so the start button reaches onNextClick, fills the ViewPager through
 * IntroAdapter, and links the TabLayout so its indicator follows the current page. Pressing back
 * finishes with RESULT_OK, while the start button finishes with RESULT_CANCELED. Both send an
 * empty Intent, so callers can read only the result code.
 */
package com.app.rcn.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.views.fragments.IntroFragment;

public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // ButterKnife.bind must run after setContentView, because it finds the startApp view in
        // the inflated layout to attach onNextClick.
        ButterKnife.bind(this);
        ViewPager introFragment = (ViewPager)findViewById(R.id.intro_view_pager);
        introFragment.setAdapter(new IntroAdapter(getSupportFragmentManager()));
        TabLayout introTabLayout = (TabLayout)findViewById(R.id.tab_layout);
        // The second argument lets the TabLayout rebuild its tabs if the adapter's content
        // changes.
        introTabLayout.setupWithViewPager(introFragment,true);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK,intent);
        finish();
    }

    @OnClick(R.id.startApp)
    public void onNextClick(View view){
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED,intent);
        finish();
    }

    /**
     * Builds a new IntroFragment for each requested page. The first page passes 0 as its
     * background and an empty body text.
     */
    public class IntroAdapter extends FragmentPagerAdapter{

        public IntroAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0:
                    return new IntroFragment(0,R.drawable.logo_intro,getString(R.string.chats_safe),"");
                case 1:
                    return new IntroFragment(R.drawable.bg_intro_2,R.mipmap.android2,getString(R.string.intro_1_header),getString(R.string.intro_1_front));
                case 2:
                    return new IntroFragment(R.drawable.bg_intro_3,R.mipmap.android3,getString(R.string.intro_2_header),getString(R.string.intro_2_front));
                case 3:
                    return new IntroFragment(R.drawable.bg_intro_5,R.mipmap.android1,getString(R.string.intro_4_header),getString(R.string.intro_4_front));
            }
            // Only reached for positions outside 0–3, which the pager does not request while
            // getCount returns 4.
            return null;
        }

        @Override
        public int getCount() {
            return 4;
        }

    }
}
