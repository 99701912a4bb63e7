/*
 * Shows the user's chatted friends as a checkable list for choosing who gets a story. The friend
 * list is loaded into the hosting ChooseStoryMemberActivity's chattedUsers field, so the activity
 * and the GroupMembersAdapter share that same list and its selected flags. Row clicks change only
 * a user's selected flag and then ask the adapter to redraw.
 */
package com.app.rcn.views.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.app.rcn.R;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.ChooseStoryMemberActivity;
import com.app.rcn.views.adapter.GroupMembersAdapter;

public class SendStoryToFriendsFragment extends Fragment {
    private static final String TAG = SendStoryToFriendsFragment.class.getSimpleName();

    private GroupMembersAdapter adapter;
    private ChooseStoryMemberActivity chooseStoryMemberActivity;

    @BindView(R.id.contact_list)
    ListView contact_list;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.friends_list_layout, container, false);
        ButterKnife.bind(this, view);

        // Throws ClassCastException if another activity hosts the fragment.
        chooseStoryMemberActivity = (ChooseStoryMemberActivity) getActivity();
        Utils.loadPrefereedLanguage(chooseStoryMemberActivity);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView();

    }

    private void initView() {
        Boolean isAuthenticated = Prefs.getPreferenceValueBoolean(getActivity(),
                "prefs_user_secured_authenticated");

        // Stored on the activity, not the fragment, so the selection made here can be read there.
        chooseStoryMemberActivity.chattedUsers = DBRavnUser.getChattedFriends(isAuthenticated, false, false);

        registerAdapter();
    }

    private void registerAdapter() {

        // The adapter gets the same list object, so flag changes made on click show after
        // notifyDataSetChanged.
        adapter = new GroupMembersAdapter(chooseStoryMemberActivity.chattedUsers, getContext());
        contact_list.setAdapter(adapter);
        contact_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    DBRavnUser user = (DBRavnUser) chooseStoryMemberActivity.chattedUsers.get(position);
                    RelativeLayout viewClicked = (RelativeLayout) view;

                    CheckBox cb = (CheckBox) viewClicked.findViewById(R.id.cbChecked);

                    // The new flag is the opposite of what the row's checkbox shows now; the
                    // checkbox itself is left for the redraw to update.
                    user.setSelected(!cb.isChecked());

                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    // A failed cast or lookup is reported and the click is dropped.
                    Utils.reportException(e);
                }
            }
        });
    }
}
