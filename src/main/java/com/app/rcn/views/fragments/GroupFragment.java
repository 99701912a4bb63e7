/*
 * Displays the user's group chats in a RecyclerView and keeps them current from the local group
 * tables. onCreateView wires the views, registers two broadcast receivers and loads the list
 * through getGroupData. After that, the receivers route group-message, room, admin, nickname and
 * image broadcasts into methods that either patch allMessageGroupList in place and notify
 * groupChatAdapter, or reload from the database and build a fresh adapter. allMessageGroupList is
 * the shared state: every adapter built here except the filtered one is backed by it. Tapping a
 * group opens its chat, and a RESULT_OK reply moves the home screen to menu entry 0.
 */
package com.app.rcn.views.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.app.rcn.R;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBGroupInfoAdmins;
import com.app.rcn.database.DBGroupInfoNickName;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.IBinder;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.CreateGroupTypeActivity;
import com.app.rcn.views.GroupChatActivity;
import com.app.rcn.views.HomeActivity;
import com.app.rcn.views.adapter.ConversationAdapter;
import com.app.rcn.views.adapter.GroupChatAdapter;
import com.app.rcn.views.customview.CustomButtonAvenir;
import com.app.rcn.views.models.AdViewChats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the list of group chats and keeps it in sync with incoming broadcasts.
 */
public class GroupFragment extends Fragment implements ConversationAdapter.ConversationListener,
        GroupChatAdapter.ConversationListener {

    /**
     * Last search result set; it is rebuilt only when the group list is non-empty, so otherwise it
     * keeps the previous query's matches.
     */
    private List<IBinder> filterFriends;
    private GroupChatAdapter groupChatAdapter;
    /**
     * The list every unfiltered adapter here is built on; several methods mutate it in place and
     * then notify the adapter, so it must stay the same object the adapter holds.
     */
    private List<DBGroupInfo> allMessageGroupList;
    public RelativeLayout emptyView;
    CustomButtonAvenir addGroup;
    LinearLayout linearLayout_static_group_view;
    HomeActivity homeActivity;
    LinearLayout relative_toolbar, linearLayout_search;
    RecyclerView recyclerViewGroupList;
    /**
     * The first receiver is removed in onDestroyView and the image receiver in onDestroy, so their
     * lifetimes differ.
     */
    private BroadcastReceiver broadcastReceiver, broadcastReceiverImageUpload;
    public RelativeLayout rlLoadingView;
    SearchView searchView;
    ImageView search;
    List<DBGroupInfo> allMessagesGroupBy;

    /**
     * Builds and registers both receivers against the host activity, so it needs getActivity() to
     * be non-null; it is called from onCreateView.
     */
    private void registerBroadcastReciver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without extras are ignored entirely, even for actions that would not
                // read any extra.
                if (intent != null && intent.getExtras() != null) {

                    // Actions registered below that have no case here, such as
                    // rcn.xmpp.newmessage, fall to default and change nothing.
                    switch (intent.getAction()) {
                        case "rcn.xmpp.newgroupmessage":

                            // For group messages the group ID travels in the b_phoneNumber extra
                            // and is matched against getGroupId.
                            String partnerPhoneNumber = intent.getStringExtra("b_phoneNumber");
                            if (!TextUtils.isEmpty(partnerPhoneNumber)) {
                                List<DBGroupInfo> allMessagesGroupBy = DBGroupInfo.getGroupInfo(partnerPhoneNumber);
                                // The refresh runs only when the database returns a row for the
                                // group and the shown list is non-empty. A group not already in
                                // the list is not added here; the search stops at the first ID
                                // match, ignoring case.
                                if (allMessagesGroupBy != null && allMessagesGroupBy.size() > 0 && allMessagesGroupBy.get(0) != null && allMessageGroupList != null && allMessageGroupList.size() > 0) {
                                    for (int index = 0; index < allMessageGroupList.size(); index++) {
                                        if (allMessageGroupList.get(index).getGroupId().equalsIgnoreCase(partnerPhoneNumber)) {
                                            allMessageGroupList.set(index, allMessagesGroupBy.get(0));
                                            break;
                                        }
                                    }
                                    // Orders newest first by comparing last-message IDs as strings
                                    // in reverse, e.g. "m9" sorts before "m10" because '9' > '1'.
                                    // A pair where either ID is empty compares as equal, leaving
                                    // those entries unordered relative to the rest.
                                    Collections.sort(allMessageGroupList, new Comparator<DBGroupInfo>() {
                                        @Override
                                        public int compare(DBGroupInfo m1, DBGroupInfo m2) {
                                            if (m1 != null && m2 != null && !TextUtils.isEmpty(m1.getLastMessageId()) && !TextUtils.isEmpty(m2.getLastMessageId())) {
                                                return m2.getLastMessageId().compareTo(m1.getLastMessageId());
                                            }
                                            return 0;
                                        }
                                    });

                                    if (groupChatAdapter != null) {
                                        // Clearing the recycled view pool before notifying stops
                                        // rows bound before the re-sort from being reused.
                                        recyclerViewGroupList.getRecycledViewPool().clear();
                                        groupChatAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;

                        case "loading_rooms":
                            // Failures while loading one room are printed and swallowed, so a bad
                            // broadcast does not crash the receiver.
                            try {
                                String groupId = intent.getStringExtra("groupId");
                                if (!TextUtils.isEmpty(groupId)) {
                                    updatedData(groupId);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                        // Both update_group and admin trigger a full reload from the database and
                        // a new adapter.
                        case "update_group":

                            updateGroupData();
                            break;

                        case "admin":
                            updateGroupData();

                            break;

                        case "group_nickname":
                            String groupId = intent.getStringExtra("groupId");
                            if (!TextUtils.isEmpty(groupId)) {
                                updateGroupName(groupId);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }

        };

        IntentFilter intentFilters = new IntentFilter("rcn.xmpp.newmessage");
        intentFilters.addAction("rcn.xmpp.newgroupmessage");
        intentFilters.addAction("loading_rooms");
        intentFilters.addAction("group_nickname");
        intentFilters.addAction("rcn.xmpp.update.grouptime");
        intentFilters.addAction("rcn.xmpp.rosterstatuschange");
        intentFilters.addAction("update_group");
        intentFilters.addAction("admin");

        getActivity().registerReceiver(broadcastReceiver, intentFilters);


        // Unregisters any earlier image receiver before replacing it, so recreating the view does
        // not leave two image receivers registered.
        if (this.broadcastReceiverImageUpload != null) {
            getActivity().unregisterReceiver(this.broadcastReceiverImageUpload);
        }
        this.broadcastReceiverImageUpload = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every image action funnels into updateImage, which rebinds every row because one
                // image can appear in any row.
                switch (intent.getAction()) {
                    case "s3_user_image_downloaded":
                    case "s3_user_image_download_failed":
                    case "s3_user_image_changed":
                    case "s3_group_image_changed":

                        updateImage();
                        break;


                    case "s3_group_image_downloaded":
                    case "s3_group_image_download_failed":
                    case "s3_group_image_uploaded":

                        updateImage();

                        break;
                }
            }
        };

        IntentFilter intentFilterimage = new IntentFilter();

        intentFilterimage.addAction("s3_group_image_uploaded");
        intentFilterimage.addAction("s3_group_image_downloaded");
        intentFilterimage.addAction("s3_group_image_download_failed");
        intentFilterimage.addAction("s3_group_image_changed");

        intentFilterimage.addAction("s3_user_image_changed");
        intentFilterimage.addAction("s3_user_image_download_failed");
        intentFilterimage.addAction("s3_user_image_downloaded");


        getActivity().registerReceiver(broadcastReceiverImageUpload, intentFilterimage);

    }

    /**
     * Renames one row from the nickname table and notifies only that position. It returns early if
     * there is no adapter, the fragment is detached, or no nickname row exists. When the adapter
     * list is empty, it only swaps in the empty view.
     */
    private void updateGroupName(String groupId) {
        if (groupChatAdapter == null || getActivity() == null)
            return;
        if (groupChatAdapter.getList().size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerViewGroupList.setVisibility(View.VISIBLE);

            DBGroupInfoNickName dbGroupInfoNickName = DBGroupInfoNickName.getGroupInfo(groupId);
            if (dbGroupInfoNickName == null) {
                return;
            }

            // IDs are compared ignoring case and only the first match is renamed.
            for (int i = 0; i < groupChatAdapter.getList().size(); i++) {
                if (!TextUtils.isEmpty(groupChatAdapter.getList().get(i).getGroupId())
                        && groupChatAdapter.getList().get(i).getGroupId().equalsIgnoreCase(groupId)) {

                    groupChatAdapter.getList().get(i).setName(dbGroupInfoNickName.getGroupInfoNickName());
                    groupChatAdapter.notifyItemChanged(i);
                    break;
                }
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerViewGroupList.setVisibility(View.GONE);
        }
    }

    private void updateImage() {
        if (recyclerViewGroupList != null && groupChatAdapter != null) {
            groupChatAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Syncs one group into the list after a loading_rooms broadcast. If the database has no row it
     * reloads everything; if the list was never loaded it shows the empty view. If the list is
     * empty it inserts the row and builds the first adapter; otherwise it prepends the row only
     * when its ID is absent.
     */
    public void updatedData(String groupId) {

        final List<DBGroupInfo> allMessagesGroupBy = DBGroupInfo.getGroupInfo(groupId);
        if (allMessagesGroupBy == null || allMessagesGroupBy.size() <= 0) {
            updateGroupData();
        } else if (allMessageGroupList == null) {
            if (emptyView != null)
                emptyView.setVisibility(View.VISIBLE);
            if (recyclerViewGroupList != null)
                recyclerViewGroupList.setVisibility(View.GONE);
            if (rlLoadingView != null)
                rlLoadingView.setVisibility(View.GONE);
        } else if (allMessageGroupList.size() == 0) {
            if (emptyView != null)
                emptyView.setVisibility(View.GONE);
            if (recyclerViewGroupList != null)
                recyclerViewGroupList.setVisibility(View.VISIBLE);
            if (rlLoadingView != null)
                rlLoadingView.setVisibility(View.GONE);

            // Position 0 puts the new group at the top of the list.
            allMessageGroupList.add(0, allMessagesGroupBy.get(0));
            groupChatAdapter = new GroupChatAdapter(homeActivity == null ? AppController.getInstance() : homeActivity, allMessageGroupList, GroupFragment.this);
            if (recyclerViewGroupList != null) {
                groupChatAdapter.setHasStableIds(true);
            }

            recyclerViewGroupList.setAdapter(groupChatAdapter);


        } else {
            // This lookup uses exact, case-sensitive equals, unlike the case-insensitive matching
            // in the receiver and updateGroupName.
            boolean isDataAvailable = false;
            for (int index = 0; index < allMessageGroupList.size(); index++) {
                if (allMessageGroupList.get(index).getGroupId().equals(groupId)) {
                    isDataAvailable = true;
                    break;
                }
            }

            if (!isDataAvailable) {
                allMessageGroupList.add(0, allMessagesGroupBy.get(0));
                if (groupChatAdapter != null) {
                    groupChatAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Initial load, called at the end of onCreateView once recyclerViewGroupList exists. It
     * replaces allMessageGroupList with a fresh database query, so any earlier adapter stops
     * sharing it.
     */
    public void getGroupData() {

        allMessageGroupList = DBGroupInfo.getAllMessagesGroupBy();

        // Sorts by group ID in reverse string order, e.g. "g2" before "g10" because '2' > '1'.
        Collections.sort(allMessageGroupList, new Comparator<DBGroupInfo>() {
            @Override
            public int compare(DBGroupInfo m1, DBGroupInfo m2) {
                return m2.getGroupId().compareTo(m1.getGroupId());
            }
        });


        groupChatAdapter = new GroupChatAdapter(homeActivity == null ? AppController.getInstance() : homeActivity, allMessageGroupList, GroupFragment.this);
        // Stable IDs are enabled before setAdapter, because RecyclerView rejects changing that
        // flag while observers are registered.
        if (recyclerViewGroupList != null) {
            groupChatAdapter.setHasStableIds(true);
        }

        recyclerViewGroupList.setAdapter(groupChatAdapter);

    }

    /**
     * Full refresh. It first asks the parent ChatTabFragment to reload, then re-queries, hands the
     * unsorted list to the parent, sorts it in place and binds a new adapter.
     */
    private void updateGroupData() {

        updateGroups();
        allMessageGroupList = DBGroupInfo.getAllMessagesGroupBy();
        // getParentFragment returns null when this fragment is not nested, so both parent calls
        // are skipped in that case.
        ChatTabFragment chatTabFragment = (ChatTabFragment) getParentFragment();
        if (chatTabFragment != null) {

            chatTabFragment.updateGroupArray(allMessageGroupList);
        }
        Collections.sort(allMessageGroupList, new Comparator<DBGroupInfo>() {
            @Override
            public int compare(DBGroupInfo m1, DBGroupInfo m2) {
                return m2.getGroupId().compareTo(m1.getGroupId());
            }
        });


        groupChatAdapter = new GroupChatAdapter(homeActivity == null ? AppController.getInstance() : homeActivity, allMessageGroupList, GroupFragment.this);
        if (recyclerViewGroupList != null) {
            groupChatAdapter.setHasStableIds(true);
        }

        recyclerViewGroupList.setAdapter(groupChatAdapter);

    }

    public void updateGroups() {
        ChatTabFragment chatTabFragment = (ChatTabFragment) getParentFragment();
        if (chatTabFragment != null) {

            chatTabFragment.getGroupData();
        }
    }


    @Override
    public void onDestroyView() {
        // Unregisters only the first receiver; the image receiver stays registered until
        // onDestroy.
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
        }
        super.onDestroyView();
    }


    /**
     * @param inflater           Instance of LayoutInflater
     * @param container          Instance of ViewGroup
     * @param savedInstanceState Bundle containing user data as it was most recently supplied in onSaveInstanceState(Bundle)
     * @return Instance of view to be returned view
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be HomeActivity; its keyboard helper, menu index and
        // search views are used below.
        homeActivity = (HomeActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_group, container, false);


        recyclerViewGroupList = (RecyclerView) view.findViewById(R.id.recyclerViewGroupList);

        // The change-animation flag is set on the default animator and then all animations are
        // removed by nulling the animator, so list refreshes redraw without animation.
        recyclerViewGroupList.setLayoutManager(new LinearLayoutManager(getActivity()));
        ((DefaultItemAnimator) recyclerViewGroupList.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerViewGroupList.setItemAnimator(null);
        emptyView = (RelativeLayout) view.findViewById(R.id.emptyView);
        rlLoadingView = (RelativeLayout) view.findViewById(R.id.rl_loading_view);
        // The toolbar and search views are looked up in the activity's layout rather than this
        // fragment's view, so they are shared with other screens.
        relative_toolbar = (LinearLayout) getActivity().findViewById(R.id.relative_toolbar);

        addGroup = (CustomButtonAvenir) view.findViewById(R.id.addGroup);
        addGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent startNewGroup = new Intent(getActivity(), CreateGroupTypeActivity.class);
                startActivity(startNewGroup);
            }
        });

        linearLayout_static_group_view = (LinearLayout) view.findViewById(R.id.linearLayout_static_group_view);
        try {
            // An AssertionError raised while registering is swallowed so view creation can
            // continue.
            registerBroadcastReciver();
        } catch (AssertionError ignored) {
        }

        searchView = (SearchView) getActivity().findViewById(R.id.search_view);
        linearLayout_search = (LinearLayout) getActivity().findViewById(R.id.linearLayout_search);
        search = (ImageView) getActivity().findViewById(R.id.search);
        // The search icon is made visible only when selectedMenuIndex is 1; otherwise its
        // visibility is left as it was.
        if (homeActivity.selectedMenuIndex == 1)
            search.setVisibility(View.VISIBLE);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchView();
            }
        });
        // Called after the activity's SearchView is found, since getSearchView walks that view's
        // children.
        searchView = getSearchView();

        EditText txtSearch = ((EditText) searchView.findViewById(R.id.search_src_text));
        txtSearch.setTextColor(getResources().getColor(R.color.color_grad_start));

        // The same search_src_text view is styled again through its SearchAutoComplete type so the
        // hint colour can also be set.
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.color_grad_start));
        searchAutoComplete.setTextColor(getResources().getColor(R.color.color_grad_start));

        ImageView imgViewClose = (ImageView) searchView.findViewById(R.id.search_close_btn);
        imgViewClose.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_story));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!TextUtils.isEmpty(query)) {
                    filter(query);
                }
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // A non-empty query filters by name; clearing the text restores the full list and
                // hides the keyboard.
                if (!TextUtils.isEmpty(newText)) {
                    try {
                        filter(newText);
                    } catch (Exception e) {
                        Utils.reportException(e);
                    }
                } else {
                    try {
                        clearFilter();
                        homeActivity.hiddenKeyboard(searchView);
                    } catch (Exception e) {
                        Utils.reportException(e);
                    }
                }
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                homeActivity.hiddenKeyboard(searchView);
                hideSearchView();
                clearFilter();
                homeActivity.hiddenKeyboard(searchView);
                return false;
            }
        });
        homeActivity.hiddenKeyboard(searchView);
        getGroupData();
        return view;
    }

    /**
     * Rebinds the list when the fragment becomes visible. It shows the empty view when there are
     * no groups, and otherwise builds a new adapter after clearing recycled rows from the old one.
     */
    private void setGroupsData() {
        if (allMessageGroupList != null && allMessageGroupList.size() > 0) {

            emptyView.setVisibility(View.GONE);
            recyclerViewGroupList.setVisibility(View.VISIBLE);
            recyclerViewGroupList.getRecycledViewPool().clear();
            groupChatAdapter = new GroupChatAdapter(homeActivity == null ? AppController.getInstance() : homeActivity, allMessageGroupList, GroupFragment.this);
            if (recyclerViewGroupList != null) {
                groupChatAdapter.setHasStableIds(true);
            }

            recyclerViewGroupList.setAdapter(groupChatAdapter);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerViewGroupList.setVisibility(View.GONE);
        }
    }

    public void hideSearchView() {
        searchView.setVisibility(View.GONE);
        linearLayout_search.setVisibility(View.GONE);

    }

    /**
     * Walks a fixed child path (0, then 2, then 1, then 0) inside the SearchView and sets 14sp
     * text only if the view found there is an AutoCompleteTextView. It relies on the SearchView's
     * internal layout keeping that shape.
     */
    public SearchView getSearchView() {
        // Reaches into the SearchView's internal layout to shrink the query text
        LinearLayout linearLayout1 = (LinearLayout) searchView.getChildAt(0);
        LinearLayout linearLayout2 = (LinearLayout) linearLayout1.getChildAt(2);
        LinearLayout linearLayout3 = (LinearLayout) linearLayout2.getChildAt(1);
        View child = linearLayout3.getChildAt(0);
        if (child instanceof AutoCompleteTextView) {
            ((AutoCompleteTextView) child).setTextSize(14);
        }
        return searchView;
    }

    private void showSearchView() {
        // setIconified(false) expands the SearchView so the query field is shown, not just the
        // icon.
        searchView.setIconified(false);
        searchView.setVisibility(View.VISIBLE);
        linearLayout_search.setVisibility(View.VISIBLE);
    }

    /**
     * Rebinds the full list through a new adapter; unlike other rebuilds here, it does not enable
     * stable IDs.
     */
    private void onEditChatClick() {
        groupChatAdapter = new GroupChatAdapter(homeActivity == null ? AppController.getInstance() : homeActivity, allMessageGroupList, GroupFragment.this);
        if (recyclerViewGroupList != null) {
            recyclerViewGroupList.setAdapter(groupChatAdapter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Called when the group element is clicked
     *
     * @param isStaticGroup boolean weather the item is static group or not
     *                      {@link Boolean}
     * @param groupId       string containing the group id
     *                      {@link String}
     */
    @Override
    public void onSelected(boolean isStaticGroup, String groupId) {

        // The admins row decides the static flag, overriding the isStaticGroup argument. With
        // admins present, a group counts as static if its admin is "ravnadmin" or the admins text
        // contains "@@PUBLICADMIN". Without them, the group counts as static only if its ID equals
        // the stored static_group preference.
        if (DBGroupInfoAdmins.getGroupInfo(groupId) != null && DBGroupInfoAdmins.getGroupInfo(groupId).getAdmins() != null) {
            isStaticGroup
                    = DBGroupInfo.getGroup(groupId).getGroupAdmin().equals("ravnadmin")
                    || DBGroupInfoAdmins.getGroupInfo(groupId).getAdmins().contains("@@PUBLICADMIN");
        } else {
            isStaticGroup = Prefs.getPreferenceValue(AppController.getInstance(), "static_group").equals(groupId);
        }

        Intent intent = new Intent(getActivity(), GroupChatActivity.class);

        intent.putExtra("active_chat_with", groupId);
        // The chat opens with an unread count of 0, and request code 2 ties its result to
        // onActivityResult.
        intent.putExtra("unread_count", 0);
        intent.putExtra("is_static_group", isStaticGroup);
        startActivityForResult(intent, 2);


    }


    /**
     * @param position position of item in the chat list
     * @param item     instance of IBinder
     */
    @Override
    public void onSelected(int position, List<IBinder> item) {
        onEditChatClick();
    }


    /**
     * @param userVisibleHint user visibility hint to notify o user perspective
     */
    @Override
    public void setUserVisibleHint(boolean userVisibleHint) {
        super.setUserVisibleHint(userVisibleHint);

        // A non-null emptyView shows that onCreateView has run, because this hint can arrive
        // before the view exists.
        if (userVisibleHint && emptyView != null) {
            setGroupsData();
        }
    }


    /**
     * @return whether the fragment is visible to the user
     */
    @Override
    public boolean getUserVisibleHint() {
        return super.getUserVisibleHint();
    }


    @Override
    public void onDestroy() {

        try {
            // Unregistration errors, such as a receiver that was never registered, are reported
            // instead of thrown.
            getActivity().unregisterReceiver(broadcastReceiverImageUpload);
        } catch (Exception e) {
            Utils.reportException(e);
        }
        super.onDestroy();
    }

    @Override
    public void onSelected(int position) {

    }


    /**
     * Replaces only the list reference; the current adapter keeps its old list until one of the
     * rebuild methods runs.
     */
    public void updateData(List<DBGroupInfo> allMessageGroupList) {

        this.allMessageGroupList = allMessageGroupList;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to the chat opened with request code 2 acts: it sets the title
        // and selects menu index 0 in both the home activity and its slider menu.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {


                homeActivity.tvTitle.setText(getString(R.string.wallet));
                homeActivity.clickedIndex(0);
                homeActivity.sliderMenuAdapter.updateClick(0);

            }
        }


    }

    /**
     * Matches group names by case-insensitive substring, e.g. "fam" matches "Family Trip".
     * AdViewChats entries pass every query. The matches are copied into temp and shown through a
     * new adapter.
     */
    public void filter(String text) {
        List<DBGroupInfo> temp = new ArrayList();
        if (allMessageGroupList != null && allMessageGroupList.size() > 0) {

            filterFriends = new ArrayList<>();

            for (IBinder d : allMessageGroupList) {

                if (d instanceof AdViewChats) {

                    filterFriends.add(d);
                } else {
                    if (d.getName().toLowerCase().contains(text.toLowerCase())) {
                        filterFriends.add(d);
                    }
                }
            }
        }


        if (filterFriends != null) {
            for (IBinder iBinder : filterFriends) {
                // Each kept item is cast to DBGroupInfo because the adapter takes a list of that
                // type.
                DBGroupInfo group = (DBGroupInfo) iBinder;
                temp.add(group);


            }
        }

        // When nothing matches, the adapter is not replaced, so the list keeps whatever it was
        // showing before.
        if (filterFriends != null && filterFriends.size() > 0) {

            groupChatAdapter = new GroupChatAdapter(homeActivity == null ? AppController.getInstance() : homeActivity, temp, GroupFragment.this);
            recyclerViewGroupList.setAdapter(groupChatAdapter);
        }
    }

    /**
     * Restores the full, unfiltered allMessageGroupList through a new adapter; nothing happens if
     * the list was never loaded.
     */
    public void clearFilter() {
        if (allMessageGroupList != null) {
            groupChatAdapter = new GroupChatAdapter(homeActivity == null ? AppController.getInstance() : homeActivity, allMessageGroupList, GroupFragment.this);

            if (recyclerViewGroupList != null) {
                recyclerViewGroupList.setAdapter(groupChatAdapter);
            }

        }
    }


}
