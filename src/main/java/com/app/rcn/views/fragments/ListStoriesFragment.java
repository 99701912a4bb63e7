/*
 * Shows two story pages, friends' stories and the user's own, in a ViewPager tied to the host
 * HomeActivity's tabsStories layout. onViewCreated builds a ViewPagerAdapter with the two
 * fragments and links the pager and tabs in both directions. Each tab selection refreshes the
 * matching page: position 0 through updateStoriesData, and any other position through the page at
 * index 1. getChatFragmentFromAdapter hands out pages only once the adapter holds more than one.
 * The adapter swaps in the fragments the manager actually instantiates, so refresh calls reach the
 * live pages.
 */
package com.app.rcn.views.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.app.rcn.R;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.HomeActivity;

import java.util.ArrayList;
import java.util.List;

public class ListStoriesFragment extends Fragment {
    private HomeActivity homeActivity;
    private ViewPagerAdapter adapter;
    /**
     * ButterKnife fills this field in onCreateView, and initView relies on it being set.
     */
    @BindView(R.id.viewpager)
    ViewPager viewPager;
    private ViewPager viewpager;
    /**
     * The friends page is created only once per fragment instance and reused when the view is
     * rebuilt. The "my stories" page is created anew each time.
     */
    private FriendsStoriesFragment friendsFragment;
    private TextView tvTitle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_stories_fragment_layout, container,false);

        ButterKnife.bind(this,view);

        // The cast requires a HomeActivity host; its tabsStories layout is shared with this
        // fragment.
        homeActivity = (HomeActivity) getActivity();
        Utils.loadPrefereedLanguage(homeActivity);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        initView();
    }

    public void getActivityResult() {
        Toast.makeText(homeActivity, "Result",Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    private void initView() {
        addFragmentsToViewPager(viewPager);
        // setupWithViewPager builds the tabs from the adapter's page titles, in the order the
        // pages were added.
        homeActivity.tabsStories.setupWithViewPager(viewPager);

        homeActivity.tabsStories.setSelectedTabIndicatorColor(ContextCompat.getColor(homeActivity, R.color.violet));

        // This listener moves the tab indicator when the user swipes between pages.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(homeActivity.tabsStories));

        // Tab taps move the pager through setCurrentItem in this listener.
        homeActivity.tabsStories.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Selecting a tab refreshes its stories each time.
                if (tab.getPosition() == 0) {
                        updateStoriesData();
                } else {
                    ((MyStoriesFragment) getChatFragmentFromAdapter(1)).updateData();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Just remove keyboard
                homeActivity.hideKeyBoard();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    public void updateStoriesData(){
        FriendsStoriesFragment fsf = (FriendsStoriesFragment)getChatFragmentFromAdapter(0);
        // The null check covers the case where the adapter is missing or holds fewer than two
        // pages.
        if(fsf != null)
            fsf.updateData();
    }

    public Fragment getChatFragmentFromAdapter(int postition) {
        // The position is not range-checked. With the two pages added here, only 0 and 1 are
        // valid; 2 would throw IndexOutOfBoundsException from the list.
        if (adapter != null && adapter.getCount() > 1)
            return adapter.getItem(postition);
        return null;
    }

    private void addFragmentsToViewPager(ViewPager viewpager) {
        // The child fragment manager makes the pages belong to this fragment, not to the activity.
        adapter = new ViewPagerAdapter(getChildFragmentManager());

        if (friendsFragment == null) {
            friendsFragment = new FriendsStoriesFragment();
        }

        // The order of these calls fixes the indexes: friends' stories at 0 and the user's stories
        // at 1, as the tab listener expects.
        adapter.addFrag(friendsFragment, getResources().getString(R.string.stories));
        adapter.addFrag(new MyStoriesFragment(), getResources().getString(R.string.my_stories));

        viewpager.setAdapter(adapter);
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After re-creation, FragmentPagerAdapter may return a fragment the manager already
            // holds, not the one in the list. Storing that fragment makes getItem return the live
            // page.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragmentList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            // Fragments and titles are appended together, so the same index refers to a page and
            // its title.
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab built by setupWithViewPager for a position shows the title stored at that
            // index.
            return mFragmentTitleList.get(position);
        }
    }
}
