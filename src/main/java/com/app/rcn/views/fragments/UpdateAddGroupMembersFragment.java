/*
 * Lets the user pick contacts to add to an existing group and sends the choice over the XMPP
 * connection. onViewCreated looks up the group record for groupId, loads candidate contacts and
 * removes those whose phone number already appears in the group's stored member JSON. It then
 * hands the rest, sorted by name, to a list adapter. Taps toggle each contact's selected flag. The
 * Next text and the Add button both collect the selected contacts, call addMember and finish the
 * activity; the Add button also passes the chosen numbers to the local group record.
 */
package com.app.rcn.views.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.adapter.UpdateGroupMembersAdapter;
import com.app.rcn.xmpp.SmackConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateAddGroupMembersFragment extends Fragment implements View.OnClickListener {
    /**
     * Assigned from the class name on each onViewCreated.
     */
    private static String TAG;
    private ListView contactList;
    private TextView tvCancel;
    private TextView tvNext;
    private BaseAdapter adapter;
    /**
     * Sorted in place in registerAdapter and shared with the adapter, so the selection flags set
     * on its elements are what both click handlers read.
     */
    private List<DBRavnUser> members = new ArrayList<>();
    /**
     * Appended to by each click handler when it gathers the selected contacts.
     */
    private List<DBRavnUser> groupItemModelsSelected = new ArrayList<>();
    private DBGroupInfo dbGroupInfo;
    /**
     * Initialized from AppController's active-user value and used both for the group record lookup
     * and for addMember.
     */
    private String groupId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_list, container, false);
    }

    @Override
    public void onViewCreated(View itemView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(itemView, savedInstanceState);
        contactList = itemView.findViewById(R.id.contact_list);
        tvCancel = itemView.findViewById(R.id.tvCancel);
        tvNext = itemView.findViewById(R.id.tvNext);

        // Arguments are optional; without them the group name label keeps its layout text.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String groupName = bundle.containsKey("groupName") ?
                    bundle.getString("groupName")
                    : "";
            TextView tvGroupName = itemView.findViewById(R.id.tvGroupName);
            tvGroupName.setText(groupName);
        }


        TextView listNameTV = itemView.findViewById(R.id.listName);
        EditText createListNameET = itemView.findViewById(R.id.create_list_name);
        TextView listDescTV = itemView.findViewById(R.id.listDescription);
        EditText listDescET = itemView.findViewById(R.id.listDesc);
        // The contact_list layout also has list name and description inputs, which are hidden on
        // this screen.
        listNameTV.setVisibility(View.GONE);
        createListNameET.setVisibility(View.GONE);
        listDescTV.setVisibility(View.GONE);
        listDescET.setVisibility(View.GONE);

        RelativeLayout footerAddContactsLayout = itemView.findViewById(R.id.add_contact_action_footer_layout);
        footerAddContactsLayout.setVisibility(View.GONE);

        Button addButton = itemView.findViewById(R.id.create);
        addButton.setOnClickListener(this);
        addButton.setText(getString(R.string.add));

        TAG = getClass().getName();

        groupId = AppController.getInstance().getActiveUser();

        // Only the first matching record is used; if there is none, dbGroupInfo stays null.
        List<DBGroupInfo> dbGroupInfoList = DBGroupInfo.getGroupInfo(groupId);
        if (dbGroupInfoList != null && dbGroupInfoList.size() > 0) {
            dbGroupInfo = dbGroupInfoList.get(0);
        }

        // The stored secured-authentication flag is passed as the filter argument for loading
        // friends.
        members = DBRavnUser.getAllFriendsToUpdate(Boolean.valueOf(Prefs.getPreferenceValueBoolean(getActivity(), "prefs_user_secured_authenticated")));

        try {
            // Returning here skips the listener setup and registerAdapter, so without a group
            // record the list stays empty and Cancel and Next get no click handlers.
            if (dbGroupInfo == null) {
                return;
            }

            // drop contacts that are already members of the group
            JSONArray jsonArray = new JSONArray(dbGroupInfo.getGroupMembers());
            // For each stored member number, only the first contact with an equal phone number is
            // removed, and break ends the inner scan before indexes shift. Example: members
            // [A:111, B:222, C:333] with stored ["222"] leaves [A, C].
            for (int i = 0; i < jsonArray.length(); i++) {
                String phone = jsonArray.getString(i);
                for (int j = 0; j < members.size(); j++) {
                    if (members.get(j).getPhoneNumber().equals(phone)) {
                        members.remove(j);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed member string is reported, and setup continues with the list as it stood
            // when parsing stopped.
            Utils.reportException(e);
        }

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*
                    Check if xmpp is connected
                    -> if connected do nothing
                    -> if not try to connect
                 */
                if (SmackConnection.xmppTcpConnection != null &&
                        (!SmackConnection.xmppTcpConnection.isConnected() || !SmackConnection.xmppTcpConnection.isAuthenticated())) {

                    // Reconnection runs on a background thread so the click handler does not block
                    // on connect. It runs only when a connection object exists but is unconnected
                    // or unauthenticated, and the click does not wait for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SmackConnection.getInstance(getContext()).connect();
                            } catch (Exception e) {
                                Utils.reportException(e);
                            }
                        }
                    }).start();
                }

                //create selected member list
                JSONArray phones = new JSONArray();
                // Each contact whose selected flag was turned on by onItemClick is added to
                // groupItemModelsSelected.
                for (int i = 0; i < members.size(); i++) {
                    DBRavnUser user = members.get(i);
                    if (user.isSelected()) {
                        // items which are marked as selected
                        groupItemModelsSelected.add(user);
                        phones.put(user.getPhoneNumber());
                    }
                }
                // groupId is fetched again if it is empty, and addMember is skipped if it is still
                // empty; the activity finishes either way.
                if (TextUtils.isEmpty(groupId)) {
                    groupId = AppController.getInstance().getActiveUser();
                }
                if (!TextUtils.isEmpty(groupId)) {
                    //execute add member request
                    SmackConnection.getInstance(getContext()).addMember(groupId, groupItemModelsSelected);
                }
                getActivity().finish();
            }
        });
        registerAdapter();
    }

    private void registerAdapter() {
        // Sorts in place by String.compareTo on names, so the order is case-sensitive and a null
        // name throws.
        Collections.sort(members, new Comparator<DBRavnUser>() {
            @Override
            public int compare(DBRavnUser current, DBRavnUser next) {
                return current.getName().compareTo(next.getName());
            }
        });
        adapter = new UpdateGroupMembersAdapter(members, getContext());
        contactList.setAdapter(adapter);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                try {
                    // position indexes members directly, which matches the rows because the
                    // adapter holds the same sorted list.
                    DBRavnUser contact = members.get(position);
                    // The row view is cast to RelativeLayout; another row type throws and is
                    // caught and reported below.
                    RelativeLayout vwParentRow = (RelativeLayout) view;
                    CheckBox chkbox_Selected = vwParentRow.findViewById(R.id.cbChecked);
                    boolean isChecked = chkbox_Selected.isChecked();
                    // The checkbox and the model flag are flipped together so the row and the list
                    // stay in step.
                    chkbox_Selected.setChecked(!isChecked);
                    contact.setSelected(!isChecked);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Utils.reportException(e);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.create:
                try {
                    JSONArray phones = new JSONArray();
                    for (int i = 0; i < members.size(); i++) {
                        DBRavnUser user = members.get(i);
                        if (user.isSelected()) {
                            // items which are marked as selected
                            groupItemModelsSelected.add(user);
                            // A number is skipped when its text already appears in the serialized
                            // array, so a contact gathered twice adds one entry.
                            if(!phones.toString().contains(user.getPhoneNumber())){
                                phones.put(user.getPhoneNumber());
                            }
                        }
                    }
                    //execute add member request
                    SmackConnection.getInstance(getContext()).addMember(groupId, groupItemModelsSelected);
                    if (groupId != null) {
                        // The selected numbers JSON goes to updateGroupMembers only when groupId
                        // is non-null, while addMember above is called either way.
                        DBGroupInfo.updateGroupMembers(groupId, phones.toString());
                    }
                    getActivity().finish();
                } catch (Exception e) {
                    Utils.reportException(e);
                }
                break;
        }
    }
}
