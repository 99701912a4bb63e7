/*
 * Shows a portrait-locked media gallery screen that holds a single MediaFragment in a ViewPager
 * with a TabLayout. onCreate binds the views, keeps the launching Intent, and then sets up the
 * status bar, toolbar, pager and tab, in that order. The Intent's "user" extra sets the title, the
 * tab background, whether the tab strip shows, and the fragment's "user" argument. Picking an
 * image opens ViewImageActivity for a result. Destroying the screen deletes cached thumbnails
 * whose path lacks ".enc".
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
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBMessage;
import com.app.rcn.handler.HandleDeleteImage;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.views.ViewImageActivity;
import com.app.rcn.views.customview.HeaderTextView;
import com.app.rcn.views.fragments.MediaFragment;
import com.app.rcn.views.gallery.adapters.FolderGalleryAdapter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AllFolderViewActivity extends BaseActivity implements FolderGalleryAdapter.OnImageClickListener, HandleDeleteImage {
    private TextView tabLinks;
    private TextView tabMedia;
    private TextView tabDocs;
    @BindView(R.id.tabLayout)
    TabLayout tabLayout;
    @BindView(R.id.viewpager)
    ViewPager viewPager;
    @BindView(R.id.backArrow)
    TextView backArrow;
    @BindView(R.id.llToolbar)
    LinearLayout llToolbar;
    private HeaderTextView tabTitle;
    /**
     * Holds the launching Intent, which is read many times for its "user" extra; onCreate sets it
     * before initView, so every later read sees it.
     */
    private Intent receivedBundle;
    private BaseActivity homeActivity=this;
    /**
     * Request code passed to startActivityForResult when an image is opened.
     */
    private int OPERATE_PIC = 1000;
    /**
     * Created at most once per activity instance; addFragmentsToViewPager reuses it if it is
     * already set.
     */
    private MediaFragment mediaFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Utils.loadPrefereedLanguage(homeActivity);
        setContentView(R.layout.activity_folder_layout);
        // Binding must happen before initView, which uses tabLayout and viewPager.
        ButterKnife.bind(this);
        // Stored before initView because addFragmentsToViewPager and setupTabIcons read its "user"
        // extra.
        receivedBundle=getIntent();
        initView();
    }
    @SuppressLint("NewApi")
    private void initView() {
        // Colours the status bar on Lollipop and later, using the theme-aware getColor overload
        // from Marshmallow on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = homeActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimary,getTheme()));
            }else {
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
            }
        }
        View sessionToolbarLayout=findViewById(R.id.session_toolbar);
        sessionToolbarLayout.setVisibility(View.VISIBLE);
        // The toolbar's more button is hidden on this screen.
        ImageView imageEdit=(ImageView)sessionToolbarLayout.findViewById(R.id.image_view_group_more);
        imageEdit.setVisibility(View.GONE);
        tabTitle=(HeaderTextView)sessionToolbarLayout.findViewById(R.id.tv_string);

        // Order matters: the adapter must be set before setupWithViewPager builds tabs from it,
        // and setupTabIcons then needs tab 0 to exist.
        addFragmentsToViewPager(viewPager);
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(homeActivity.getBaseContext(), R.color.violet));
        setupTabIcons();
    }
    @OnClick(R.id.backArrow)
    void onBackClick(){
        onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The title is reset on every start; "own" in any letter case gives the media title, and
        // any other value or a missing extra gives the media-and-docs title.
        if(receivedBundle.getStringExtra("user")!=null&&receivedBundle.getStringExtra("user").toLowerCase().equalsIgnoreCase("own")){
            tabTitle.setText(R.string.media);
        }else{
            tabTitle.setText(R.string.media_and_docs);
        }

    }

    @Override
    public void onImageClick(int position) {
    }

    private void addFragmentsToViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(homeActivity.getSupportFragmentManager());
        if(mediaFragment==null) {
            mediaFragment = new MediaFragment();
            Bundle bundle = new Bundle();
            // A missing "user" extra is passed on as "0"; any present value, such as "Own", is
            // passed unchanged.
            bundle.putString("user", receivedBundle.getStringExtra("user") != null ? receivedBundle.getStringExtra("user") : "0");
            mediaFragment.setArguments(bundle);
        }
        // With this single page, the pager and the tab strip hold exactly one entry, at index 0.
        adapter.addFrag(mediaFragment, getResources().getString(R.string.media));
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clear cached thumbnails, keeping encrypted files
        File file = new File(CacheHelper.getThumbsDir());
        if (file.isDirectory()) {
            String[] children = file.list();
            // file.list() returns null when the listing fails, so both that case and an empty
            // directory skip the loop.
            if (children != null && children.length > 0) {
                for (int i = 0; i < children.length; i++) {
                    File ff = new File(file, children[i]);
                    // Only entries directly inside the thumbs directory are checked; thumbs/a.jpg
                    // is deleted while thumbs/a.jpg.enc is kept.
                    if (!ff.getAbsolutePath().contains(".enc")) {
                        ff.delete();
                    }
                }
            }
        }
    }
    @SuppressLint("InflateParams")
    private void setupTabIcons() {
        tabMedia = (TextView) LayoutInflater.from(homeActivity).inflate(R.layout.custom_tab_account, null);
        tabMedia.setText(getResources().getString(R.string.media));
        tabMedia.setTextColor(getResources().getColor(R.color.unselected_tab_color));
        tabMedia.setAllCaps(false);
        // getTabAt(0) relies on addFragmentsToViewPager having added one page before
        // setupWithViewPager ran.
        tabLayout.getTabAt(0).setCustomView(tabMedia);

        if(receivedBundle.getStringExtra("user")!=null&&receivedBundle.getStringExtra("user").toLowerCase().equalsIgnoreCase("own")){

            // For an "own" viewer, tab 0 starts with the bg_tab_account_selected_for_all
            // background.
            tabLayout.getTabAt(0).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_account_selected_for_all));
        }

        // Keeps the tab indicator in step with pager swipes.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Reapplies the selected background to tab 0, choosing the drawable by the same
                // "own" test as at setup.
                if (tab.getPosition() == 0) {
                    if(receivedBundle.getStringExtra("user")!=null&&receivedBundle.getStringExtra("user").toLowerCase().equalsIgnoreCase("own")) {
                        tabLayout.getTabAt(0).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_account_selected_for_all));
                    }else{
                        tabLayout.getTabAt(0).getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_tab_account_selected));
                    }
                    tabMedia.setTextColor(getResources().getColor(R.color.unselected_tab_color));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // An "own" viewer sees no tab strip, only the pager content.
        if(receivedBundle.getStringExtra("user")!=null&&receivedBundle.getStringExtra("user").toLowerCase().equalsIgnoreCase("own")){
            tabLayout.setVisibility(View.GONE);
        }else{
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The toolbar home button acts like the back key.
            case android.R.id.home:
                homeActivity.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void handleImage(DBFile fileDTO, DBMessage message, int positionClicked) {
        // fileDTO is cast to Serializable for the extra, and its id is also sent as a string, so
        // id 42 becomes "42".
        Intent intent = new Intent(AllFolderViewActivity.this, ViewImageActivity.class);
        intent.putExtra("fileDTO", (Serializable) fileDTO);
        intent.putExtra("fileId", "" + fileDTO.getId());
        startActivityForResult(intent, OPERATE_PIC);
    }
    @Override
    public void handleLongPress(DBMessage message, int position) {

    }
    @Override
    public void handleImageGBoard(DBFile fileDTO) {

    }
    @Override
    public void handleImageGBoard(String fileId, String path, String orientation) {

    }
    @Override
    public void moveToPosition(int position) {

    }
    @Override
    public void moveToUnreadPosition(int position) {

    }
    @Override
    public void jumpToLastPosition(int position) {

    }
    @Override
    public void handleImage(String fileId, String path, String orientation) {

    }
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Parallel lists: addFrag appends to both, so a page's fragment and its title share one
         * index.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }
        @Override
        public Fragment getItem(int position) {
            // Positions at or beyond getCount() throw from List.get.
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
