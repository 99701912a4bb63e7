/*
 * Hosts a three-page tab screen (media, links and docs) for one user, whose "user" intent extra is
 * handed to each page fragment. onCreate binds the views and stores the intent, then initView
 * colours the status bar, builds the pager adapter, links it to the tab layout and installs custom
 * tab views whose colours and backgrounds are swapped by a tab listener. The tab views can only be
 * installed after the pager is attached, because the tabs are created from the adapter's pages. On
 * destroy, files in the thumbnail cache directory are deleted unless their path contains ".enc".
 */
package com.app.rcn.views.gallery.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.views.customview.HeaderTextView;
import com.app.rcn.views.fragments.DocsFragment;
import com.app.rcn.views.fragments.LinksFragment;
import com.app.rcn.views.fragments.MediaFragment;
import com.app.rcn.views.gallery.adapters.FolderGalleryAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderViewActivity extends BaseActivity implements FolderGalleryAdapter.OnImageClickListener {

    /**
     * Holds this activity, used wherever a context or window is needed.
     */
    private BaseActivity homeActivity = FolderViewActivity.this;
    @BindView(R.id.back_arrow)
    TextView backArrow;

    @BindView(R.id.tabLayout)
    TabLayout tabLayout;
    @BindView(R.id.viewpager)
    ViewPager viewPager;
    private TextView tabMedia, tabLinks, tabDocs;
    private MediaFragment mediaFragment;
    private LinksFragment linksFragment;
    private DocsFragment docsFragment;
    private Intent receivedBundle;
    private ImageView image_view_group_more;
    private HeaderTextView tabTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before ButterKnife.bind, and the intent must be stored before
        // initView, because addFragmentsToViewPager reads the "user" extra from it.
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Utils.loadPrefereedLanguage(homeActivity);
        setContentView(R.layout.activity_folder_layout);
        ButterKnife.bind(this);
        receivedBundle = getIntent();
        initView();
    }


    @SuppressLint("NewApi")
    private void initView() {
        // setStatusBarColor exists from API 21 and only takes effect with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the translucent-status flag cleared; the
        // theme-aware getColor overload needs API 23.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = homeActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimary, getTheme()));
            } else {
                //noinspection deprecation
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
            }
        }
        View mToolbarView = findViewById(R.id.session_toolbar);
        mToolbarView.setVisibility(View.VISIBLE);
        tabTitle = mToolbarView.findViewById(R.id.text_title);
        image_view_group_more = mToolbarView.findViewById(R.id.image_view_group_more);
        // The toolbar's more button is hidden on this screen.
        image_view_group_more.setVisibility(View.GONE);
        addFragmentsToViewPager(viewPager);
        // With three pages, a limit of 3 exceeds the two neighbours any page can have, so all
        // three fragments stay alive while the user swipes.
        viewPager.setOffscreenPageLimit(3);
        // This creates the three tabs from the adapter, which setupTabIcons relies on when it
        // calls getTabAt(0..2).
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(homeActivity.getBaseContext(), R.color.violet));

        setupTabIcons();

    }

    @OnClick(R.id.back_arrow)
    void onBackClick() {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // remove cached thumbnails, keeping encrypted files
        File file = new File(CacheHelper.getThumbsDir());
        if (file.isDirectory()) {
            String[] children = file.list();
            if (children != null) {
                if (children.length > 0) {
                    for (int i = 0; i < children.length; i++) {
                        File file1 = new File(file, children[i]);
                        if (!file1.getAbsolutePath().contains(".enc")) {
                            file1.delete();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so the title is reapplied whenever the activity becomes
        // visible again.
        tabTitle.setText(R.string.media_and_docs);
    }

    private void addFragmentsToViewPager(ViewPager viewPager) {
        // Each fragment gets its own Bundle holding the same "user" value; getStringExtra yields
        // null if the extra is absent, and that null is passed on.
        ViewPagerAdapter adapter = new ViewPagerAdapter(homeActivity.getSupportFragmentManager());
        if (mediaFragment == null) {
            mediaFragment = new MediaFragment();
            Bundle mBundle = new Bundle();
            mBundle.putString("user", receivedBundle.getStringExtra("user"));
            mediaFragment.setArguments(mBundle);
        }
        if (linksFragment == null) {
            linksFragment = new LinksFragment();
            Bundle mBundle = new Bundle();
            mBundle.putString("user", receivedBundle.getStringExtra("user"));
            linksFragment.setArguments(mBundle);
        }
        if (docsFragment == null) {
            docsFragment = new DocsFragment();
            Bundle mBundle = new Bundle();
            mBundle.putString("user", receivedBundle.getStringExtra("user"));
            docsFragment.setArguments(mBundle);
        }

        // The order of the addFrag calls fixes the page positions: media 0, links 1, docs 2. The
        // tab styling in setupTabIcons assumes these positions.
        adapter.addFrag(mediaFragment, getResources().getString(R.string.media));
        adapter.addFrag(linksFragment, getResources().getString(R.string.links));
        adapter.addFrag(docsFragment, getString(R.string.docs));
        viewPager.setAdapter(adapter);
    }

    /**
     * for setting tab icons
     */
    @SuppressLint("InflateParams")
    private void setupTabIcons() {
        tabMedia = (TextView) LayoutInflater.from(homeActivity).inflate(R.layout.custom_tab_account, null);
        tabMedia.setText(getResources().getString(R.string.media));
        tabMedia.setTextColor((getResources().getColor(R.color.unselected_tab_color)));
        tabMedia.setAllCaps(false);
        tabLayout.getTabAt(0).setCustomView(tabMedia);

        tabLinks = (TextView) LayoutInflater.from(homeActivity).inflate(R.layout.custom_tab, null);
        tabLinks.setText(getResources().getString(R.string.links));
        tabLinks.setTextColor((getResources().getColor(R.color.selected_tab_color)));
        tabLinks.setAllCaps(false);
        tabLayout.getTabAt(1).setCustomView(tabLinks);

        tabDocs = (TextView) LayoutInflater.from(homeActivity).inflate(R.layout.custom_tab_stealth, null);
        tabDocs.setText(getResources().getString(R.string.docs));
        tabDocs.setTextColor((getResources().getColor(R.color.selected_tab_color)));
        tabDocs.setAllCaps(false);
        tabLayout.getTabAt(2).setCustomView(tabDocs);
        // Swipes move the tab selection, and that selection fires onTabSelected, so the restyling
        // runs for both taps and swipes.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each branch sets all three backgrounds and all three text colours, so the result
                // depends only on the new position and not on the previous tab. For example,
                // selecting position 2 gives docs the stealth selected background and
                // unselected_tab_color text, and resets the other two tabs.
                viewPager.setCurrentItem(tab.getPosition());
                if (tab.getPosition() == 0) {
                    tabLayout.getTabAt(0).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_account_selected));
                    tabLayout.getTabAt(1).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_links_unselected));
                    tabLayout.getTabAt(2).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_stealth_not_selected));
                    tabMedia.setTextColor(getResources().getColor(R.color.unselected_tab_color));
                    tabLinks.setTextColor(getResources().getColor(R.color.selected_tab_color));
                    tabDocs.setTextColor(getResources().getColor(R.color.selected_tab_color));
                } else if (tab.getPosition() == 1) {
                    tabLayout.getTabAt(0).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_account_not_selected));
                    tabLayout.getTabAt(1).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_links_selected));
                    tabLayout.getTabAt(2).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_stealth_not_selected));
                    tabMedia.setTextColor(getResources().getColor(R.color.selected_tab_color));
                    tabLinks.setTextColor(getResources().getColor(R.color.unselected_tab_color));
                    tabDocs.setTextColor(getResources().getColor(R.color.selected_tab_color));
                } else {
                    tabLayout.getTabAt(0).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_account_not_selected));
                    tabLayout.getTabAt(1).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_links_unselected));
                    tabLayout.getTabAt(2).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_stealth_selected));
                    tabMedia.setTextColor(getResources().getColor(R.color.selected_tab_color));
                    tabLinks.setTextColor(getResources().getColor(R.color.selected_tab_color));
                    tabDocs.setTextColor(getResources().getColor(R.color.unselected_tab_color));
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        tabLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Pages are backed by two parallel lists. addFrag appends to both, so index i of each list
     * always describes the same page, and getCount follows the fragment list.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home/up item is handled as a back press; any other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                homeActivity.onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Required by FolderGalleryAdapter.OnImageClickListener; image clicks have no effect in this
     * activity.
     */
    @Override
    public void onImageClick(int position) {

    }
}
