/*
 * Builds the chat tab of the home screen. onCreateView binds views through ButterKnife, loads the
 * latest messages for the current user, and then calls initView. initView puts either a wallet
 * fragment or a HomeWalletFragment into fm_chats and builds a one-page ViewPager holding a
 * ChatFragment. Two broadcast receivers are registered in onResume and unregistered in onPause.
 * One reads the friend list when a new friend request arrives; the other reloads group data when
 * rooms load or the roster changes. getSelectedChats and editChats reach the ChatFragment through
 * the pager adapter, which exists only once initView has run.
 */
package com.app.rcn.views.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.IBinder;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.BroadcastListActivity;
import com.app.rcn.views.CreateGroupActivity;
import com.app.rcn.views.HomeActivity;
import com.synebex.stellarwallet.fragments.WalletFragment;
import com.synebex.stellarwallet.utils.GlobalGraphHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatTabFragment extends Fragment {

    
    @BindView(R.id.txtBroadCastList)
    TextView txtBroadCastList;
    @BindView(R.id.txtCreateGroup)
    TextView txtCreateGroup;
    @BindView(R.id.viewpager)
    ViewPager viewPager;

    @BindView(R.id.fm_chats)
    FrameLayout fmChats;
    /**
     * Set in onCreateView; the button handlers use it as the context for starting activities.
     */
    HomeActivity homeActivity;
    /**
     * This icon belongs to the activity's layout, not this fragment's.
     */
    ImageView search;

    /**
     * A new adapter is created each time addFragmentsToViewPager runs.
     */
    private ViewPagerAdapter adapter;
    /**
     * Created once, then reused each time the pager is rebuilt.
     */
    private ChatFragment chatFragment;
    private ContactFragment contactFragment;
    private GroupFragment groupFragment;
    BroadcastReceiver broadcastReceiver;
    BroadcastReceiver broadcastLoadContactReceiver;
    /**
     * Filled by getRecentData and handed to the ChatFragment when it is first created.
     */
    List<DBMessage> allMessageLatest;
    /**
     * Set by getGroupData and updateGroupArray; nothing else in this class reads it.
     */
    List<DBGroupInfo> allMessagesGroupBy;
    SearchView searchView;
    LinearLayout linearLayout_search;

    /**
     * Called from onResume; the receivers held in the fields are unregistered in onPause.
     * The action strings in each switch must match the filters registered below.
     */
    private void registerBroadcastReciver() {

        // Reacts only to the new-friend-request action, which is the single action in its filter.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    intent.getStringExtra("phoneNumber");
                    if (action != null) {
                        switch (action) {
                            case "rcn.xmpp.newfriendrequest":
                                setFriendRequestData();
                                break;

                        }
                    }
                } catch (Exception ex) {
                }
            }
        };
        // Both actions fall through to the same reload of group data.
        broadcastLoadContactReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    if (action != null) {
                        switch (action) {
                            case "loading_rooms":
                            case "rcn.xmpp.rosterrequestchange":
                                getGroupData();
                                break;
                        }
                    }
                } catch (Exception ex) {
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("rcn.xmpp.newfriendrequest");
        // Receivers are registered on the activity, so they must be unregistered through the same
        // activity.
        getActivity().registerReceiver(broadcastReceiver, filter);

        IntentFilter filterRecentLoad = new IntentFilter();
        filterRecentLoad.addAction("loading_rooms");
        filterRecentLoad.addAction("rcn.xmpp.rosterrequestchange");
        getActivity().registerReceiver(broadcastLoadContactReceiver, filterRecentLoad);
    }

    /**
     * ButterKnife wires this handler through a debouncing click listener.
     */
    @OnClick(R.id.txtBroadCastList)
    void onClickBroadcast(View v) {
        // open the broadcast list
        startActivity(new Intent(homeActivity, BroadcastListActivity.class));
    }

    @OnClick(R.id.txtCreateGroup)
    void onClickCreateGroup(View v) {
        // on create Group click
        startActivity(new Intent(homeActivity, CreateGroupActivity.class));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_tab, container, false);
        // Binding has to happen before initView, which uses fmChats and viewPager.
        ButterKnife.bind(this, view);
        homeActivity = (HomeActivity) getActivity();
        Utils.loadPrefereedLanguage(homeActivity);
        // The host activity must contain a view with this id, or setVisibility throws
        // NullPointerException.
        search = (ImageView) getActivity().findViewById(R.id.search);
        search.setVisibility(View.GONE);

        // Recent messages are loaded before initView so the ChatFragment is created with them.
        getRecentData();

        initView();
        return view;
    }

    public void getGroupData() {
        // Only stores the list; no view is refreshed.
        allMessagesGroupBy = DBGroupInfo.getAllMessagesGroupBy();
    }


    public void getRecentData() {
        // Reads the latest message of each conversation for the current user id.
        allMessageLatest = DBMessage.getAllLatestMessages(AppController.getInstance().getMyUserId());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


    /**
     * Returns the page at tabNumber, or null when there is no adapter or the index is past the
     * end. With the single page, 0 gives the ChatFragment and 1 gives null.
     */
    Fragment getChatFragmentFromAdapter(int tabNumber) {
        if (adapter != null && adapter.getCount() > tabNumber)
            return adapter.getItem(tabNumber);
        else {
            return null;
        }
    }

    /*
    *
    * This will replace crypto fragments
    * */
    private void initView() {

        // Depending on whether a wallet exists, one of two fragments is placed in fm_chats. Both
        // carry the crypto string as their tag.
        if (GlobalGraphHelper.Companion.isExistingWallet()) {
            fmChats.setVisibility(View.VISIBLE);
            // The activity's fragment manager is used here, not the child manager, so the
            // transaction replaces whatever the activity has in fm_chats.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fm_chats, WalletFragment.Companion.newInstance(), getResources().getString(R.string.crypto));
            fragmentTransaction.commit();
        } else {
            fmChats.setVisibility(View.VISIBLE);
            Fragment fragment = new HomeWalletFragment();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fm_chats, fragment, getResources().getString(R.string.crypto));
            fragmentTransaction.commit();
        }

        // The pager is rebuilt after the wallet area is set.
        addFragmentsToViewPager(viewPager);
        setFriendRequestData();
    }

    boolean showContact = false;

    private void setFriendRequestData() {
        // The friend list depends on the secured-authentication flag stored in preferences.
        List<DBRavnUser> users = DBRavnUser.getAllFriends(Prefs.getPreferenceValueBoolean(getActivity(), "prefs_user_secured_authenticated"));
        List<DBRavnUser> pendingRequest = new ArrayList<>();

        if (users != null && users.size() > 0) {
            for (DBRavnUser user : users) {
                // Collects the users whose status is a pending request.
                if (user.getUserStatus() == Constants.UserStatus.PendingRequest) {
                    pendingRequest.add(user);
                }
            }
        }
    }

    // Adapter for home fragments
    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * The two lists are parallel: index i gives a page and its title, and addFrag keeps them
         * aligned.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance instead of creating a new fragment.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    // this method is to handle the visibilty of fab buttons on the basis of the page selected
    private void setupFab() {
        // Only shows the button on page 0; on other pages its visibility is left as it is.
        if (viewPager.getCurrentItem() == 0) {
            homeActivity.menuFab.setVisibility(View.VISIBLE);
        }
    }


    /**
     * @return the ContactFragment instance
     */
    public ContactFragment getContactFragment() {
        return contactFragment;
    }

    /**
     * this is method to add tabs
     *
     * @param viewPager the instance of viewPager used in this fragment
     */
    private void addFragmentsToViewPager(ViewPager viewPager) {
        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        // Pages are owned by the child fragment manager, and the ChatFragment instance is reused
        // on each rebuild.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        if (chatFragment == null) {
            chatFragment = new ChatFragment();
            // updateData runs only when the fragment is first created, so later rebuilds do not
            // pass newer messages.
            chatFragment.updateData(allMessageLatest);
        }
        adapter.addFrag(chatFragment, getResources().getString(R.string.recents));
        viewPager.setAdapter(adapter);
        viewPager.setVisibility(View.VISIBLE);
    }

    public HashMap<String, IBinder> getSelectedChats() {

        // Reads the ChatFragment from the first page of the pager.
        ChatFragment chatFragment = (ChatFragment) getChatFragmentFromAdapter(0);
        if (chatFragment == null) {
            chatFragment = (ChatFragment) getChatFragmentFromAdapter(0);
        }


        return chatFragment.getSelectedChats();
    }

    public void editChats(boolean visible) {
        // When there is no first page, this returns without doing anything.
        ChatFragment chatFragment = (ChatFragment) getChatFragmentFromAdapter(0);
        if (chatFragment == null) {
            return;
        }
        chatFragment.editChats(visible);
    }

    public void updateChatsData() {
        // Runs the whole setup again: the wallet fragment is replaced and the pager rebuilt.
        initView();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registers on every resume; onPause unregisters the receivers, so each resume starts with
        // a fresh pair.
        registerBroadcastReciver();

    }

    @Override
    public void onPause() {
        // The fields are set to null after unregistering, so a later onDestroyView does not
        // unregister them a second time.
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        if (broadcastLoadContactReceiver != null) {
            getActivity().unregisterReceiver(broadcastLoadContactReceiver);
            broadcastLoadContactReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Only receivers still held are unregistered; after onPause both fields are already null.
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
        }
        if (broadcastLoadContactReceiver != null) {
            getActivity().unregisterReceiver(broadcastLoadContactReceiver);
        }
        super.onDestroyView();

    }

    /**
     * pos is not used; the pager is rebuilt.
     */
    public void updateFragment(int pos) {

        addFragmentsToViewPager(viewPager);
    }

    public void updateGroupArray(List<DBGroupInfo> allMessagesGroupBy) {
        // Only stores the list; no view is refreshed.
        this.allMessagesGroupBy = allMessagesGroupBy;
    }
}
