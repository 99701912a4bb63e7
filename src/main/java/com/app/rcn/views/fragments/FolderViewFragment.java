/*
 * Hosts three tabs (media, links and docs) for one folder, each a child fragment given the same
 * "user" argument. onCreateView binds the views with ButterKnife. onViewCreated reads the
 * arguments, shows the toolbar only when a "group" key is present, then runs initView. initView
 * locks portrait, colours the status bar, fills the ViewPager and links it to the TabLayout.
 * setupTabIcons puts a custom TextView on each tab and restyles all three on every selection. Tabs
 * exist only after setupWithViewPager, so setupTabIcons must run after it.
 */
package com.app.rcn.views.fragments;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.views.customview.CustomTextViewAileronRegular;
import com.app.rcn.views.gallery.adapters.FolderGalleryAdapter;

import java.util.ArrayList;
import java.util.List;

public class FolderViewFragment extends Fragment implements FolderGalleryAdapter.OnImageClickListener {

    private BaseActivity homeActivity;
    /**
     * Must hold "user" and may hold "group"; it is read in onViewCreated without a null check, so
     * arguments have to be set before the fragment is shown.
     */
    private Bundle receivedBundle;
    //Bind Views from XML
    @BindView(R.id.llToolbar) LinearLayout llToolbar;
    @BindView(R.id.tabLayout)
    TabLayout tabLayout;
    @BindView(R.id.viewpager)
    ViewPager viewPager;
    @BindView(R.id.image_view_group_more)
    ImageView image_view_group_more;
    @BindView(R.id.back_arrow)
    CustomTextViewAileronRegular backArrow;
    @BindView(R.id.title)
    TextView tvTitle;
    /**
     * Kept as fields so the selection listener can recolour each tab's text.
     */
    private TextView tabMedia, tabLinks, tabDocs;

    /**
     * Child pages are created once per fragment instance and reused if the pager is filled again.
     */
    private MediaFragment mediaFragment;
    private LinksFragment linksFragment;
    private DocsFragment docsFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v= inflater.inflate(R.layout.activity_folder_layout, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        homeActivity = ((BaseActivity) getActivity());
        receivedBundle = getArguments();
        // Only the presence of the "group" key matters; its value is never read.
        if(receivedBundle.containsKey("group")){
        llToolbar.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.media_and_docs);
        image_view_group_more.setVisibility(View.GONE);
        backArrow.setText("");
        } else{
        llToolbar.setVisibility(View.GONE);
        }
        initView();
    }

    private void initView() {
        homeActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Utils.loadPrefereedLanguage(homeActivity);
        // Status bar colouring needs API 21 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = homeActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
        addFragmentsToViewPager(viewPager);
        // A limit of 3 covers every other page of a three-page pager, so none of the child
        // fragments is destroyed while swiping.
        viewPager.setOffscreenPageLimit(3);
        // Creates one tab per adapter page, titled by getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(homeActivity.getBaseContext(), R.color.violet));
        setupTabIcons();
    }
    @OnClick(R.id.back_arrow)
    void back(){
        getActivity().onBackPressed();
    }
    private void addFragmentsToViewPager(ViewPager viewPager) {
        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        if(mediaFragment == null) {
            mediaFragment = new MediaFragment();
            Bundle bundle = new Bundle();
            bundle.putString("user", receivedBundle.getString("user"));
            mediaFragment.setArguments(bundle);
        }

        if(linksFragment == null) {
            linksFragment = new LinksFragment();
            Bundle bundle = new Bundle();
            bundle.putString("user", receivedBundle.getString("user"));
            linksFragment.setArguments(bundle);
        }

        if(docsFragment == null) {
            docsFragment = new DocsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("user", receivedBundle.getString("user"));
            docsFragment.setArguments(bundle);
        }

        // Insertion order fixes the tab positions: 0 media, 1 links, 2 docs. setupTabIcons and the
        // selection listener index tabs by these positions.
        adapter.addFrag(mediaFragment, getResources().getString(R.string.media));
        adapter.addFrag(linksFragment, getResources().getString(R.string.links));
        adapter.addFrag(docsFragment, getString(R.string.docs));

        viewPager.setAdapter(adapter);
    }

    @SuppressLint("InflateParams")
    private void setupTabIcons() {

        // The starting colours match the listener's scheme for position 0: the active tab's text
        // takes unselected_tab_color and the others take selected_tab_color.
        tabMedia = (TextView) LayoutInflater.from(homeActivity).inflate(R.layout.custom_tab_account, null);
        tabMedia.setText(getResources().getString(R.string.media));
        tabMedia.setTextColor(getResources().getColor(R.color.unselected_tab_color));
        tabMedia.setAllCaps(false);
        tabLayout.getTabAt(0).setCustomView(tabMedia);

        tabLinks = (TextView) LayoutInflater.from(homeActivity).inflate(R.layout.custom_tab, null);
        tabLinks.setText(getResources().getString(R.string.links));
        tabLinks.setTextColor(getResources().getColor(R.color.selected_tab_color));
        tabLinks.setAllCaps(false);
        tabLayout.getTabAt(1).setCustomView(tabLinks);

        tabDocs = (TextView) LayoutInflater.from(homeActivity).inflate(R.layout.custom_tab_stealth, null);
        tabDocs.setText(getResources().getString(R.string.docs));
        tabDocs.setTextColor(getResources().getColor(R.color.selected_tab_color));
        tabDocs.setAllCaps(false);
        tabLayout.getTabAt(2).setCustomView(tabDocs);

        // Swiping pages updates the tab selection, so onTabSelected also runs for gestures, not
        // only for taps.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Because this listener drives the pager itself, a tap moves the page first and then
        // restyles all three tabs.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

                // Each branch gives the chosen tab its selected background and the other two their
                // unselected ones; the final branch handles position 2.
                if (tab.getPosition() == 0 ){

                    tabLayout.getTabAt(0).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_account_selected));
                    tabLayout.getTabAt(1).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_links_unselected));
                    tabLayout.getTabAt(2).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_stealth_not_selected));
                    tabMedia.setTextColor(getResources().getColor(R.color.unselected_tab_color));
                    tabLinks.setTextColor(getResources().getColor(R.color.selected_tab_color));
                    tabDocs.setTextColor(getResources().getColor(R.color.selected_tab_color));

                }else if(tab.getPosition() == 1) {
                    tabLayout.getTabAt(0).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_account_not_selected));
                    tabLayout.getTabAt(1).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_links_selected));
                    tabLayout.getTabAt(2).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_stealth_not_selected));
                    tabMedia.setTextColor(getResources().getColor(R.color.selected_tab_color));
                    tabLinks.setTextColor(getResources().getColor(R.color.unselected_tab_color));
                    tabDocs.setTextColor(getResources().getColor(R.color.selected_tab_color));
                }else {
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

    @Override
    public void onResume() {
        super.onResume();

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home item behaves like the back button; other items go to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            homeActivity.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onImageClick(int position) {

    }

    /**
     * Two parallel lists indexed by page position; addFrag appends to both, so a fragment and its
     * title always share an index.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances built in addFragmentsToViewPager instead of creating new ones.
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
}
