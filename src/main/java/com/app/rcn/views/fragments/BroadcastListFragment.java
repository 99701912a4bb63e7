/*
 * Shows the stored broadcast lists in a ListView. Tapping a row opens its chat, long-pressing it
 * starts an edit, and a "new list" action opens the create screen. The list field is read from
 * DBBroadcast when the view is created and again in update(), and both click listeners and the
 * adapter index into it by row position. Long-press posts an EventEditBroadcastList on EventBus
 * with this fragment as the listener. The resulting edit choices come back through
 * onClickEditBroadcast: 1 renames, 2 edits the description, 3 reloads. The rename and description
 * dialogs get this fragment as their ChangeBroadcastDetailListener, whose update() is the reload
 * step.
 */
package com.app.rcn.views.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.database.DBBroadcast;
import com.app.rcn.database.DBBroadcastDesc;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.events.EventEditBroadcastList;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.ChangeBroadcastDetailListener;
import com.app.rcn.utils.ConfirmationDialog;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.BroadcastChatActivity;
import com.app.rcn.views.BroadcastListActivity;
import com.app.rcn.views.CreateBroadcastActivity;

import java.text.MessageFormat;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

public class BroadcastListFragment extends Fragment implements EventEditBroadcastList.OnClickEventEditBroadcast, ChangeBroadcastDetailListener {

    /**
     * These views are looked up in onViewCreated, so they are null before it runs.
     */
    TextView txtNewList;
    ListView broadcastList;
    TextView tvCancel;
    TextView tvNext;
    TextView tvTitle;
    TextView txtNoDataMsg;
    /**
     * Row positions in both listeners and in the adapter are indexes into this list, so an adapter
     * must be set again whenever the list is replaced.
     */
    private List<DBBroadcast> broadcasts;
    private DBBroadcast broadcast;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_broadcast_list, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This toolbar comes from the fragment's own layout and becomes the activity's support
        // action bar.
        Toolbar homeToolbar = view.findViewById(R.id.toolbar);
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(homeToolbar);
        // The search field in this toolbar is hidden here, but its hint is still set.
        EditText etBroadcastSearch = (EditText) homeToolbar.findViewById(R.id.etBroadcastSearch);
        etBroadcastSearch.setVisibility(View.GONE);
        etBroadcastSearch.setHint(R.string.search_contact);
        tvCancel = (TextView) view.findViewById(R.id.tvCancel);
        tvNext = (TextView) view.findViewById(R.id.tvNext);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        // Cancel and Next stay hidden on this screen; only the title is shown.
        tvCancel.setVisibility(View.GONE);
        tvNext.setVisibility(View.GONE);
        tvTitle.setText(getString(R.string.broadcastlist));

        txtNewList = (TextView) view.findViewById(R.id.txtNewList);
        broadcastList = (ListView) view.findViewById(R.id.broadcastList);
        // The list is read once here. onResume does not read it again; only update() does.
        broadcasts = DBBroadcast.getBroadcasts();
        txtNoDataMsg = (TextView) view.findViewById(R.id.txtNoDataMsg);

        // Long-press only posts the event. Returning true consumes the press, so the item click
        // does not fire as well.
        broadcastList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                DBBroadcast broadcast = broadcasts.get(position);
                EventBus.getDefault().post(new EventEditBroadcastList(getActivity(), BroadcastListFragment.this, broadcast));
                return true;
            }
        });

        broadcastList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // The clicked position indexes the list that the current adapter was built
                    // from.
                    DBBroadcast broadcast = broadcasts.get(position);
                    JSONArray broadcastMembers = new JSONArray(broadcast.getMembers());
                    JSONArray members = new JSONArray();
                    for (int i = 0; i < broadcastMembers.length(); i++) {
                        DBRavnUser user = DBRavnUser.ravnUserOfUserName(broadcastMembers.get(i).toString());
                        if (user != null) {
                            members.put(user.getName());
                        }
                    }
                    // The broadcast id is recorded as the active user before the chat screen is
                    // started.
                    AppController.getInstance().setActiveUser(broadcast.getBroadcastId());
                    Intent intent = new Intent(getActivity(), BroadcastChatActivity.class);
                    intent.putExtra("broadcastId", broadcast.getBroadcastId());
                    // Turns the stored JSON array text into a readable line: ["alice","bob"] loses
                    // the brackets, then the quotes, giving alice,bob, and the comma then gets a
                    // space, giving alice, bob.
                    intent.putExtra("members", broadcast.getMembers().replace("[", "").replace("]", "").replace("\"", "").replace(",", ", "));
                    // An empty name is passed as the broadcastName extra.
                    intent.putExtra("broadcastName", "");
                    startActivity(intent);
                } catch (Exception e) {
                    // If getMembers() is not valid JSON, the JSONArray constructor throws. The
                    // exception is reported and no chat screen opens.
                    Utils.reportException(e);
                }
            }
        });
        txtNewList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "from" extra tells CreateBroadcastActivity which screen started it.
                Intent intent = new Intent(getActivity(), CreateBroadcastActivity.class);
                intent.putExtra("from", "BroadcastList");
                startActivity(intent);
            }
        });
    }


    /**
     * <p>This method is hide keyboard.</p>
     */
    public void hideKeyBoard() {
        // Uses whichever view currently has focus in the activity; when nothing is focused,
        // nothing happens.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            hiddenKeyboard(view);// hidden keyboard
        }
    }

    /**
     * <p>This method is hidden keyboard.</p>
     *
     * @param view view of control
     */
    public void hiddenKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The window token of any view in the window is enough to hide the keyboard; flags 0
        // requests no special behaviour.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);// hidden keyboard
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh adapter is set over the list as it already is; the database is not read again
        // here.
        broadcastList.setAdapter(new BroadcastAdapter());

        // Shows the list when it holds at least one broadcast; when it is null or empty, the list
        // is hidden and the no-data message is shown.
        if (broadcasts != null && broadcasts.size() > 0) {
            broadcastList.setVisibility(View.VISIBLE);
            txtNoDataMsg.setVisibility(View.GONE);
        } else {
            broadcastList.setVisibility(View.GONE);
            txtNoDataMsg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClickEditBroadcast(int eventId, Object object) {

        // Event ids: 1 opens the rename dialog, 2 opens the description dialog, and 3 reloads the
        // list.
        switch (eventId) {
            case 1:
                DBBroadcast broadcast = (DBBroadcast) object;
                new ConfirmationDialog().changeBroadcastName(getActivity(), broadcast, null, BroadcastListFragment.this);
                break;
            case 2:
                DBBroadcast broadcastInfo = (DBBroadcast) object;
                // The first stored description is passed to the dialog as the current one; null is
                // passed when there is none.
                List<DBBroadcastDesc>broadcastInfos = DBBroadcastDesc.getBroadcastInfo(broadcastInfo.getBroadcastId());
                if (broadcastInfos!= null && broadcastInfos.size()>0){
                    new ConfirmationDialog().changeBroadcastDescription(getActivity(), broadcastInfo, broadcastInfos.get(0), BroadcastListFragment.this);
                }
                else {
                    new ConfirmationDialog().changeBroadcastDescription(getActivity(), broadcastInfo, null, BroadcastListFragment.this);
                }
                break;
            case 3:
                update();
                break;


        }
    }

    /**
     * <p>Reloads the broadcasts and refreshes the list.<p/>
     */
    @Override
    public void update() {
        // Reloads from the database, then sets a new adapter so rows follow the new positions.
        broadcasts = DBBroadcast.getBroadcasts();
        broadcastList.setAdapter(new BroadcastAdapter());

        if (broadcasts != null && broadcasts.size() > 0) {
            broadcastList.setVisibility(View.VISIBLE);
            txtNoDataMsg.setVisibility(View.GONE);
        } else {
            broadcastList.setVisibility(View.GONE);
            txtNoDataMsg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the outer broadcasts field on every call, so the row count follows whatever list the
     * field currently holds.
     */
    class BroadcastAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count is the size of the outer list.
            return broadcasts.size();
        }

        @Override
        public Object getItem(int position) {
            // Row clicks and the info button look up broadcasts by position, not through getItem
            // or getItemId.
            return "";
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                // Rows are recycled: a new row stores its ViewHolder in its tag, and a recycled
                // row reuses the holder from that tag.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.view_broadcast_list_item, null, true);

                    holder = new ViewHolder();
                    holder.broadcastMembers = (TextView) convertView.findViewById(R.id.broadcastMembers);
                    holder.broadcastName = (TextView) convertView.findViewById(R.id.broadcastName);
                    holder.info = (ImageView) convertView.findViewById(R.id.info);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Each stored username is looked up, and only the ones that match a known user are
                // collected.
                DBBroadcast alreadyThere = broadcasts.get(position);
                String broadcastMembers = alreadyThere.getMembers();
                JSONArray broadcastUserName = new JSONArray(broadcastMembers);
                JSONArray members = new JSONArray();
                for (int i = 0; i < broadcastUserName.length(); i++) {
                    DBRavnUser user = DBRavnUser.ravnUserOfUserName(broadcastUserName.getString(i));
                    if (user != null) {
                        members.put(broadcastUserName.getString(i));
                    }
                }
                // When at least one but not all usernames resolve to a known user, the stored
                // members are replaced by the resolved usernames. For example, 3 usernames with
                // 2 known stores a 2-entry array. If none or all resolve, nothing is written.
                if (members.length() > 0 && members.length() < broadcastUserName.length()) {
                    DBBroadcast.updateGroupMembers(members.toString(), alreadyThere.getBroadcastId());
                }
                // This is the same element as alreadyThere. The in-memory object is not refreshed
                // by updateGroupMembers above.
                DBBroadcast broadcast = broadcasts.get(position);
                if (!TextUtils.isEmpty(broadcast.getName())) {
                    holder.broadcastName.setText(broadcast.getName());
                } else {
                    // The fallback title counts every stored username, including ones that did not
                    // resolve. For example, an unnamed broadcast with 3 stored usernames shows
                    // "Recipients :3".
                    holder.broadcastName.setText(MessageFormat.format("Recipients :{0}", broadcastUserName.length()));

                }
               // The subtitle is the first stored description. Empty text is set explicitly in the
               // other branches so a recycled row does not keep the previous row's subtitle.
               List<DBBroadcastDesc> broadcastDescList= DBBroadcastDesc.getBroadcastInfo(broadcast.getBroadcastId());
                if(broadcastDescList!=null && broadcastDescList.size()>0) {
                   DBBroadcastDesc broadcastDesc=  broadcastDescList.get(0);
                    if (broadcastDesc!=null && !TextUtils.isEmpty(broadcastDesc.getDescription())){
                        holder.broadcastMembers.setText(broadcastDesc.getDescription());
                    } else {
                        holder.broadcastMembers.setText("");
                    }
                } else {
                    holder.broadcastMembers.setText("");
                }

                // A new listener is set on each bind with the current position. The cast requires
                // the host to be BroadcastListActivity.
                holder.info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BroadcastListActivity) getActivity()).switchToInfo(broadcasts.get(position));

                    }
                });
            } catch (Exception ex) {

            }
            return convertView;
        }


    }

    /**
     * Caches the looked-up child views of one row so binding does not search the row again.
     */
    public class ViewHolder {

        public TextView broadcastMembers;
        public TextView broadcastName;
        public ImageView info;
        public TextView type;

    }
}
