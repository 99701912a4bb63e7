/*
 * Builds the participant picker for a new group inside CreateGroupActivity, using the activity's
 * shared chattedUsers list as the one source of rows and selection state. onViewCreated merges the
 * stored friends into that list, sorts it, binds it to a checkbox list and rebuilds the horizontal
 * strip of selected users from each entry's selected flag. Ticking a row, or removing a user from
 * the strip through the onRemove callbacks, flips that flag and keeps the list and strip in step.
 * Next or Create continues to CreateGroupFragment only when at least two users are selected, and
 * puts this step on the back stack, so onViewCreated can run again over the same list.
 */
package com.app.rcn.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.IBinder;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.CreateGroupActivity;
import com.app.rcn.views.NewContactActivity;
import com.app.rcn.views.adapter.GroupMembersAdapter;
import com.app.rcn.views.adapter.SelectedUsersAdapter;
import com.app.rcn.views.customview.CustomButtonAvenir;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddGroupMembersFragment extends Fragment implements View.OnClickListener, SelectedUsersAdapter.onClickListeners {

    private CreateGroupActivity activity;
    private ListView contact_list;
    private BaseAdapter adapter;
    private TextView listparticipants;
    private SearchView broadcastSearchView;
    private InputMethodManager imm;
    private RelativeLayout emptyView;
    private CustomButtonAvenir addContact;
    private RecyclerView selectedUsersView;
    private SelectedUsersAdapter usersAdapter;
    private String groupType;

    /**
     * Sorts in place, case-insensitively by name. Blank names are overwritten with "No Name" on
     * the objects themselves during comparison, so the placeholder persists and is what the list
     * later shows. Example: "bob", "Alice", "" become Alice, bob, No Name, since 'b' sorts before
     * 'n'.
     */
    private void sortAlphabetically(List<IBinder> mFriends) {
        Collections.sort(mFriends, new Comparator<IBinder>() {
            @Override
            public int compare(final IBinder object1, final IBinder object2) {

                object1.setName(TextUtils.isEmpty(object1.getName()) ? "No Name" : object1.getName());
                object2.setName(TextUtils.isEmpty(object2.getName()) ? "No Name" : object2.getName());

                if (TextUtils.isEmpty(object1.getName()) || TextUtils.isEmpty(object2.getName())) return -1;

                return object1.getName().compareToIgnoreCase(object2.getName());
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once here and used by onClick and onNextClick to hide the keyboard from the
        // search field.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The group type is not used on this screen; onNextClick forwards it unchanged to
        // CreateGroupFragment.
        groupType = getArguments().getString("groupType");

        View rootView = inflater.inflate(R.layout.contact_list, container, false);
        // The cast requires the host to be CreateGroupActivity; every later step reads and writes
        // that activity's chattedUsers list.
        activity = (CreateGroupActivity) getActivity();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EditText create_list_name = (EditText) view.findViewById(R.id.create_list_name);
        EditText listDesc = (EditText) view.findViewById(R.id.listDesc);

        // This layout is shared with list-creation screens, so their name, description, footer and
        // participant-count views are hidden here.
        create_list_name.setVisibility(View.GONE);
        listDesc.setVisibility(View.GONE);
        contact_list = (ListView) view.findViewById(R.id.contact_list);
        Button create = (Button) view.findViewById(R.id.create);
        create.setText(getString(R.string.create_group));
        create.setOnClickListener(this);
        selectedUsersView = (RecyclerView) view.findViewById(R.id.selectedUsers);

        RelativeLayout addContactLayout = (RelativeLayout) view.findViewById(R.id.add_contact_action_footer_layout);
        addContactLayout.setVisibility(View.GONE);

        broadcastSearchView = (SearchView) view.findViewById(R.id.broadcastSearchView);
        listparticipants = (TextView) view.findViewById(R.id.listparticipants);
        emptyView = (RelativeLayout) view.findViewById(R.id.emptyView);
        addContact = (CustomButtonAvenir) view.findViewById(R.id.addContact);

        listparticipants.setVisibility(View.GONE);

        TextView listName = (TextView) view.findViewById(R.id.listName);
        TextView listDescription = (TextView) view.findViewById(R.id.listDescription);

        listName.setVisibility(View.GONE);
        listDescription.setVisibility(View.GONE);

        TextView cancel = (TextView) view.findViewById(R.id.tvCancel);
        TextView next = (TextView) view.findViewById(R.id.tvNext);
        TextView headerTitle = (TextView) view.findViewById(R.id.select_created_job_title_tv);
        cancel.setVisibility(View.VISIBLE);
        next.setVisibility(View.VISIBLE);

        cancel.setOnClickListener(this);
        next.setOnClickListener(this);
        headerTitle.setText(getString(R.string.add_group_participants));

        DBRavnUser dbRavnUser;

        // The preference flag is passed straight through to the friends query; the result decides
        // which friends can be offered.
        List<DBRavnUser> friends = DBRavnUser.getAllFriends(Prefs.getPreferenceValueBoolean(getActivity(), "prefs_user_secured_authenticated"));
        if (friends != null && friends.size() > 0) {
            int existingCount = activity.chattedUsers != null ? activity.chattedUsers.size() : 0;
            for (int i = 0; i < friends.size(); i++) {
                dbRavnUser = friends.get(i);

                // Users with a pending or sent request are marked as not friends and left out of
                // the picker.
                if (dbRavnUser.getUserStatus() == Constants.UserStatus.PendingRequest || dbRavnUser.getUserStatus() == Constants.UserStatus.SentRequest) {
                    dbRavnUser.setaFriend(false);
                    continue;
                }

                boolean containcheck = false;
                // A friend matching, by name and ignoring case, an entry that was in chattedUsers
                // before this pass is not added again. This keeps the list free of repeats when the view is rebuilt, for example
                // on returning from the back stack.
                if (activity.chattedUsers != null && activity.chattedUsers.size() > 0) {
                    for (int j = 0; j < existingCount; j++) {
                        if (activity.chattedUsers.get(j).getName().equalsIgnoreCase(dbRavnUser.getName())) {
                            containcheck = true;
                            break;
                        }

                    }

                    if (!containcheck) {
                        dbRavnUser.setaFriend(true);
                        activity.chattedUsers.add(dbRavnUser);
                    }
                } else {
                    // The list is empty at this point, so each remaining friend is appended
                    // without any name check.
                    dbRavnUser.setaFriend(true);
                    activity.chattedUsers.add(dbRavnUser);
                }
            }
        }


        // The adapter is only registered when there is at least one entry; otherwise the empty
        // view is shown in place of the list.
        if (activity.chattedUsers != null && activity.chattedUsers.size() > 0) {
            emptyView.setVisibility(View.GONE);
            contact_list.setVisibility(View.VISIBLE);
            registerAdapter();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            contact_list.setVisibility(View.GONE);
        }

        // Both callbacks return false and do no filtering, so typing in the search field leaves
        // the list unchanged.
        broadcastSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                return false;
            }
        });

        broadcastSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            public boolean onClose() {
                // Returning false keeps SearchView's own close handling after the keyboard is
                // hidden.
                hideKeyBoard();
                return false;
            }
        });

        //adding new contact/people from phone
        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnAddNewContactAction();
            }
        });

        // Runs after the list is filled, so selections still set on chattedUsers from an earlier
        // visit reappear in the strip.
        setSelectedUsersData();
    }

    public void btnAddNewContactAction() { //adding new contact/people from phone
        Intent addContactActivity = new Intent(getActivity(), NewContactActivity.class);
        startActivity(addContactActivity);
    }

    public void hideKeyBoard() {
        // Uses whichever view holds focus; with no focused view there is no window token and
        // nothing is done.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            hiddenKeyboard(view);
        }
    }

    public void hiddenKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Rebuilds the horizontal strip from scratch. Each entry is added if selected and passed to
     * removeUser otherwise, so the strip mirrors the flags held in chattedUsers.
     */
    private void setSelectedUsersData() {
        usersAdapter = new SelectedUsersAdapter(getActivity(), this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        selectedUsersView.setLayoutManager(layoutManager);
        selectedUsersView.setAdapter(usersAdapter);
        if (activity.chattedUsers != null) {
            for (int i = 0; i < activity.chattedUsers.size(); i++) {
                DBRavnUser user = (DBRavnUser) activity.chattedUsers.get(i);
                if (user.isSelected()) {
                    usersAdapter.addUser(user);
                } else {
                    usersAdapter.removeUser(user);
                }
            }
        }
    }


    private void registerAdapter() {
        // The list is sorted before the adapter is built, so a tapped position i is also index i
        // in chattedUsers.
        sortAlphabetically(activity.chattedUsers);
        adapter = new GroupMembersAdapter(activity.chattedUsers, getContext());
        contact_list.setAdapter(adapter);

        contact_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    DBRavnUser user = (DBRavnUser) activity.chattedUsers.get(i);
                    RelativeLayout view1 = (RelativeLayout) view;
                    CheckBox cbChecked = (CheckBox) view1.findViewById(R.id.cbChecked);
                    // Both reads of cbChecked are taken as the state before the tap. An unchecked
                    // box marks the user selected and adds them to the strip; a checked one clears
                    // the flag and removes them.
                    user.setSelected(!cbChecked.isChecked());

                    adapter.notifyDataSetChanged();
                    if (!cbChecked.isChecked()) {
                        usersAdapter.addUser(user);
                    } else {
                        usersAdapter.removeUser(user);
                    }
                } catch (Exception e) {
                    // Any failure in the tap handler is reported and the tap is otherwise ignored.
                    Utils.reportException(e);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvCancel:
                imm.hideSoftInputFromWindow(broadcastSearchView.getWindowToken(), 0);
                getActivity().onBackPressed();
                break;
            // The Create button and the header's Next both lead to the same check in onNextClick.
            case R.id.create:
            case R.id.tvNext:
                onNextClick();
                break;
        }
    }

    public void onNextClick() {
        imm.hideSoftInputFromWindow(broadcastSearchView.getWindowToken(), 0);
        int participants = 0;
        // Counts selected entries across the whole shared list. Example: with one user ticked, the
        // count is 1, so the toast is shown and the screen stays.
        for (int i = 0; i < activity.chattedUsers.size(); i++) {
            if (((DBRavnUser) activity.chattedUsers.get(i)).isSelected()) {
                participants++;
            }
        }
        if (participants < 2) {
            Toast.makeText(activity, R.string.participant_msg, Toast.LENGTH_LONG).show();
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        Fragment fragment = new CreateGroupFragment();
        Bundle args = new Bundle();
        args.putString("groupType", groupType);
        fragment.setArguments(args);
        // Replacing the container and adding to the back stack means Back returns here and
        // rebuilds the view over the same chattedUsers.
        ft.replace(R.id.container, fragment, "createGroupFragment");
        ft.addToBackStack("createGroupFragment");
        ft.commit();
    }

    @Override
    public void onRemove(int position) {
        // Negative positions are ignored; any other position is taken as an index into
        // chattedUsers.
        if (position < 0) return;
        DBRavnUser user = (DBRavnUser) activity.chattedUsers.get(position);
        user.setSelected(false);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRemove(DBRavnUser user) {
        // Clears the selection on the shared entry and refreshes the list so its checkbox is
        // unticked.
        user.setSelected(false);
        adapter.notifyDataSetChanged();
    }
}
