/*
 * Shows the recent-conversation list, with one entry per contact or group number, and keeps it
 * current from broadcasts and user actions. The host hands over the latest messages through
 * updateData(List), which builds a parallel list of user and group records and drops messages
 * whose contact or group is unknown. onCreateView registers the receivers and setData binds a
 * RecentChatAdapter over both lists. An incoming message broadcast starts UpdateAsync, which loads
 * one message off the main thread, merges it by number and re-sorts newest first. Deletes,
 * filtering and edit mode either change allMessagesGroupBy in place or rebuild the adapter over
 * the shared lists.
 */
package com.app.rcn.views.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.events.GroupCreatedEvent;
import com.app.rcn.receiver.NetworkChangeReceiver;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.ChatFragmentHandleInterface;
import com.app.rcn.utils.IBinder;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.ChatActivity;
import com.app.rcn.views.GroupChatActivity;
import com.app.rcn.views.HomeActivity;
import com.app.rcn.views.adapter.ConversationAdapter;
import com.app.rcn.views.adapter.RecentChatAdapter;
import com.app.rcn.views.models.AdViewChats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class ChatFragment extends Fragment implements ConversationAdapter.ConversationListener,
        RecentChatAdapter.ConversationListener, ChatFragmentHandleInterface {

    /**
     * Latest message per conversation, in display order. updateData(List) sets it, and
     * UpdateAsync, updateGroupChat and the delete paths change it in place, so adapter positions
     * are indices into this list.
     */
    private List<DBMessage> allMessagesGroupBy;
    RecyclerView recyclerViewChatList;
    /**
     * User or group record for each kept message, filled by updateData(List) in the same loop
     * order as allMessagesGroupBy; both lists are handed to every adapter built here.
     */
    private List<IBinder> friends;
    /**
     * Output of the last filter call; entries that are AdViewChats always pass, whatever the
     * query.
     */
    private List<IBinder> filterFriends;
    /**
     * setData, filter, clearFilter, editChats, onEditChatClick and UpdateAsync replace this
     * adapter rather than update it, so the notify calls elsewhere reach whichever instance was
     * built last.
     */
    private RecentChatAdapter recentChatAdapter;
    LinearLayout relative_toolbar;
    RelativeLayout emptyView, rlLoadingView;
    private FrameLayout containerWallet;
    /**
     * Set by the cast in onCreateView; when it is null, adapters are built with the application
     * context instead.
     */
    HomeActivity homeActivity;
    private BroadcastReceiver broadcastReceiver, broadcastReceiverImageUpload, broadcastReceiverUpdateSeen;
    boolean filtered = false, isChatted = false;
    /**
     * Created in onCreate and unregistered in onDestroy, so it outlives any single view of the
     * fragment.
     */
    private BroadcastReceiver mNetworkReceiver;

    // wallet ui
    TextView username, amountBalanceTextView, assetNameTextView, balanceTextView, send, receive;
    ImageView imageView_qr;
    BroadcastReceiver broadcastWalletReceiver;


    /**
     * Builds three receivers and registers them on the host activity: message and roster events,
     * seen-count updates, and profile or group image changes. They are registered on the activity,
     * so each stays active until it is explicitly unregistered.
     */
    private void registerBroadcastReciver() {

        this.broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                assert action != null;
                switch (action) {
                    case "rcn.xmpp.message":
                    case "rcn.xmpp.newgroupmessage":
                    case "rcn.xmpp.newmessage":
                        // Message actions carry the stored row id; a missing extra or an id of 0
                        // or below is ignored.
                        if (intent.getExtras() != null && intent.getExtras().containsKey("b_message_id")) {
                            long messageId = intent.getLongExtra("b_message_id", 0);
                            if (messageId > 0) {
                                updateData(messageId);
                            }
                        }
                        break;
                    case "loading_rooms":
                        // Unlike the message actions, an id of 0 is still passed on to updateData
                        // here.
                        if (intent.hasExtra("b_message_id")) {
                            updateData(intent.getLongExtra("b_message_id", 0));
                        }
                        break;
                    case "rcn.xmpp.messagedeleted":
                        // A deletion broadcast removes that number's row from the list in place.
                        String phoneNum = intent.getStringExtra("b_phoneNumber");
                        if (!TextUtils.isEmpty(phoneNum)) {
                            updateGroupChat(phoneNum);
                        }
                        break;
                    case "rcn.xmpp.rosterstatuschange":
                        // The roster status event uses the key "phoneNumber", not "b_phoneNumber"
                        // as the other actions do.
                        String phone = intent.getStringExtra("phoneNumber");
                        if (!TextUtils.isEmpty(phone)) {
                            updateUserData(phone);
                        }
                        break;
                }
            }
        };
        // A seen-state change redraws only the row for that number, through updateChatCount.
        this.broadcastReceiverUpdateSeen = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String phoneNum = intent.getStringExtra("b_phoneNumber");
                if (!TextUtils.isEmpty(phoneNum)) {
                    updateChatCount(phoneNum);
                }
            }
        };

        // onDestroyView unregisters only the message and seen receivers, so the image receiver
        // from an earlier view would still be registered when onCreateView runs again; it is
        // removed before being replaced.
        if (broadcastReceiverImageUpload != null && getActivity() != null) {
            getActivity().unregisterReceiver(broadcastReceiverImageUpload);
        }
        broadcastReceiverImageUpload = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                assert action != null;
                switch (action) {
                    case "s3_group_image_uploaded":
                    case "s3_group_image_download_failed":
                    case "s3_group_image_downloaded":
                        updateImage();
                        break;
                    case "s3_group_image_changed":
                    case "s3_user_image_changed":
                        updateImage();
                    case "s3_user_image_download_failed":
                    case "s3_user_image_downloaded":
                        updateImage();
                        break;
                }
            }
        };

        broadcastWalletReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                } catch (Exception e) {
                }
            }
        };

        // "loading" is added to this filter but has no case in the switch above, so such
        // broadcasts do nothing.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("rcn.xmpp.newmessage");
        intentFilter.addAction("rcn.xmpp.newgroupmessage");
        intentFilter.addAction("rcn.xmpp.message");
        intentFilter.addAction("loading_rooms");
        intentFilter.addAction("loading");
        intentFilter.addAction("rcn.xmpp.messagedeleted");
        intentFilter.addAction("rcn.xmpp.rosterstatuschange");
        if (getActivity() != null) {
            getActivity().registerReceiver(this.broadcastReceiver, intentFilter);
        }
        IntentFilter intentFilterUpdateSeen = new IntentFilter();
        intentFilterUpdateSeen.addAction("rcn.xmpp.updateseenmessage");
        if (getActivity() != null) {
            getActivity().registerReceiver(this.broadcastReceiverUpdateSeen, intentFilterUpdateSeen);
        }

        IntentFilter intentFilterImages = new IntentFilter();
        intentFilterImages.addAction("s3_group_image_uploaded");
        intentFilterImages.addAction("s3_group_image_downloaded");
        intentFilterImages.addAction("s3_group_image_download_failed");
        intentFilterImages.addAction("s3_group_image_changed");
        intentFilterImages.addAction("s3_user_image_changed");
        intentFilterImages.addAction("s3_user_image_download_failed");
        intentFilterImages.addAction("s3_user_image_downloaded");
        if (getActivity() != null) {
            getActivity().registerReceiver(this.broadcastReceiverImageUpload, intentFilterImages);
        }
    }

    /**
     * The network receiver rebinds the whole list through setData when a connection is present and
     * only redraws the current adapter when it is not. It is registered here rather than in
     * onCreateView, so it spans view recreation.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNetworkReceiver = new NetworkChangeReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                if (Utils.haveNetworkConnection(context)) {
                    setData();
                } else {
                    if (recentChatAdapter != null) {
                        recentChatAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        registerNetworkBroadcastForNougat();

    }

    /**
     * Registers only from API level 23 (M) upward; below that the receiver is never registered and
     * connectivity changes do not refresh the list.
     */
    private void registerNetworkBroadcastForNougat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity() != null)
                getActivity().registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }


    /**
     * First matches the empty view to the adapter's current list and returns if that list is
     * empty. For a known contact it finds the first one-to-one row whose user number equals phone,
     * ignoring case, copies the new status onto that row's user record and redraws only that row.
     */
    private void updateUserData(String phone) {

        if (recentChatAdapter != null) {

            if (getActivity() == null) {
                return;
            }

            List<DBMessage> chats = recentChatAdapter.getList();

            if (chats != null && recentChatAdapter.getList().size() > 0) {
                emptyView.setVisibility(View.GONE);
                recyclerViewChatList.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                recyclerViewChatList.setVisibility(View.GONE);
                return;
            }

            DBRavnUser contact = DBRavnUser.getUserInfo(phone);

            if (contact != null) {

                // Group rows are skipped, and the loop stops at the first match.
                for (int i = 0; i < recentChatAdapter.getList().size(); i++) {
                    DBMessage message = recentChatAdapter.getList().get(i);

                    if (message != null && !message.isGroup()) {

                        DBRavnUser chatUser = DBRavnUser.getUserInfo(message.getNumber());
                        if (chatUser != null) {

                            String chatNumber = chatUser.getPhoneNumber();
                            if (!TextUtils.isEmpty(chatNumber)) {

                                if (chatNumber.equalsIgnoreCase(phone)) {
                                    chatUser.setUserStatus(contact.getUserStatus());
                                    recentChatAdapter.notifyItemChanged(i);
                                    break;
                                }

                            }
                        }
                    }
                }
            } else {
                // For an unknown contact the stored messages of that number are deleted;
                // allMessagesGroupBy and the adapter are not touched here.
                DBMessage.deleteAllMessageofNumber(AppController.getInstance(), phone);
            }
        }
    }

    /**
     * Removes the first entry whose number equals phone and reports that index to the adapter.
     * Example: with [A, B, C] and phone B, index 1 is removed and notifyItemRemoved(1) follows.
     * When the list becomes empty, the empty view replaces it.
     */
    public void updateGroupChat(String phone) {

        int position = -1;

        if (!TextUtils.isEmpty(phone) && allMessagesGroupBy != null) {

            for (int i = 0; i < allMessagesGroupBy.size(); i++) {

                if (!TextUtils.isEmpty(allMessagesGroupBy.get(i).getNumber())
                        && allMessagesGroupBy.get(i).getNumber().equals(phone)) {
                    position = i;
                    allMessagesGroupBy.remove(i);
                    break;
                }
            }
        }

        if (position >= 0) {
            recentChatAdapter.notifyItemRemoved(position);
        }

        if (allMessagesGroupBy != null && allMessagesGroupBy.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerViewChatList.setVisibility(View.GONE);
        }

    }

    /**
     * Each call starts a new UpdateAsync. execute runs tasks one at a time on AsyncTask's shared
     * serial executor, so merges are applied in the order the broadcasts came in.
     */
    public void updateData(long mesId) {
        UpdateAsync updateAsync = new UpdateAsync();
        updateAsync.execute(String.valueOf(mesId));
    }

    /**
     * Redraws only the first row whose number equals phone; nothing happens when no row matches or
     * the list is null.
     */
    public void updateChatCount(String phone) {

        if (allMessagesGroupBy != null) {

            for (int i = 0; i < allMessagesGroupBy.size(); i++) {

                if (!TextUtils.isEmpty(allMessagesGroupBy.get(i).getNumber())
                        && allMessagesGroupBy.get(i).getNumber().equals(phone)) {
                    recentChatAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Full redraw, skipped when no view or adapter exists yet, so image broadcasts that arrive
     * early are dropped.
     */
    private void updateImage() {
        if (recyclerViewChatList != null && recentChatAdapter != null) {
            recentChatAdapter.notifyDataSetChanged();
        }
    }

    private void updateDefaultGroupImage() {
        if (recyclerViewChatList != null && recentChatAdapter != null) {
            recentChatAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onGroupCreatedEvent(GroupCreatedEvent event) {
        if (TextUtils.isEmpty(event.getGroupId())) {
            return;
        }
    }

    /**
     * Keeps friends whose name contains text, ignoring case, plus every ad entry. Example: names
     * "Alice" and "Bob" with text "AL" keep only Alice. It then looks up the latest message for
     * each kept user or group, in the same order.
     */
    public void filter(String text) {
        filterFriends = new ArrayList<>();
        if (friends != null && friends.size() > 0) {
            for (IBinder object : friends) {
                if (object instanceof AdViewChats) {
                    filterFriends.add(object);
                } else if (object.getName().toLowerCase().contains(text.toLowerCase())) {
                    filterFriends.add(object);
                }
            }
        }

        List<DBMessage> messageList = new ArrayList<>();
        for (IBinder item : filterFriends) {
            if (item instanceof DBRavnUser) {
                String phoneNumber = ((DBRavnUser) item).getPhoneNumber();
                messageList.add(DBMessage.getLatestCommunicationMessage(phoneNumber));
            } else if (item instanceof DBGroupInfo) {
                String groupId = ((DBGroupInfo) item).getGroupId();
                messageList.add(DBMessage.getLatestCommunicationMessage(groupId));
            }
        }
        // filterFriends is never null here. When nothing matched, the adapter is not replaced, so
        // the list keeps showing what it showed before.
        if (filterFriends != null && filterFriends.size() > 0) {
            recentChatAdapter = new RecentChatAdapter(homeActivity == null ? AppController.getInstance() : homeActivity, filterFriends, messageList, false, this, true);
            recyclerViewChatList.setAdapter(recentChatAdapter);
        }

    }

    /**
     * Rebinds the unfiltered lists; nothing happens until updateData(List) has set friends.
     */
    public void clearFilter() {
        if (friends != null) {
            recentChatAdapter = new RecentChatAdapter(homeActivity == null ? AppController.getInstance() : homeActivity, friends, allMessagesGroupBy, false, this, false);
            if (recyclerViewChatList != null) {
                recyclerViewChatList.setAdapter(recentChatAdapter);
            }
        }

    }

    /**
     * b is passed to the new adapter as its edit flag. Each call builds a fresh adapter, so
     * selections made in the previous one are lost.
     */
    public void editChats(boolean b) {

        recentChatAdapter = new RecentChatAdapter(homeActivity == null ? AppController.getInstance() : homeActivity, friends, allMessagesGroupBy, b, this, false);
        recyclerViewChatList.setAdapter(recentChatAdapter);
    }

    /**
     * Reads selections from the current adapter; recentChatAdapter is null until a list has been
     * bound, and then this call throws NullPointerException.
     */
    public HashMap<String, IBinder> getSelectedChats() {
        return recentChatAdapter.getSelectedChats();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only the message and seen receivers are tied to the view's lifetime; the image and network
     * receivers are removed in onDestroy.
     */
    @Override
    public void onDestroyView() {
        if (this.broadcastReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(this.broadcastReceiver);
        }
        if (this.broadcastReceiverUpdateSeen != null && getActivity() != null) {
            getActivity().unregisterReceiver(this.broadcastReceiverUpdateSeen);

        }
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the host is not a HomeActivity.
        homeActivity = (HomeActivity) getActivity();
        View view = inflater.inflate(R.layout.chat_fragment, container, false);
        recyclerViewChatList = (RecyclerView) view.findViewById(R.id.recyclerViewChatList);
        recyclerViewChatList.setLayoutManager(new LinearLayoutManager(getActivity()));
        ((DefaultItemAnimator) recyclerViewChatList.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerViewChatList.setItemAnimator(null);
        containerWallet = (FrameLayout) view.findViewById(R.id.container);
        emptyView = (RelativeLayout) view.findViewById(R.id.emptyView);
        rlLoadingView = (RelativeLayout) view.findViewById(R.id.rl_loading_view);
        // The toolbar views come from the activity's layout, not from this fragment's view.
        relative_toolbar = (LinearLayout) getActivity().findViewById(R.id.relative_toolbar);
        TextView titleView = (TextView) getActivity().findViewById(R.id.toolbar_title);

        // wallet ui
        username = (TextView) view.findViewById(R.id.username);
        amountBalanceTextView = (TextView) view.findViewById(R.id.amountBalanceTextView);
        assetNameTextView = (TextView) view.findViewById(R.id.assetNameTextView);
        balanceTextView = (TextView) view.findViewById(R.id.balanceTextView);
        send = (TextView) view.findViewById(R.id.send);
        receive = (TextView) view.findViewById(R.id.receive);
        imageView_qr = (ImageView) view.findViewById(R.id.imageView_qr);

        // Receivers are registered before setData, so broadcasts that arrive from here on find the
        // adapter that setData binds.
        registerBroadcastReciver();
        setData();
        return view;
    }

    /**
     * Binds a new adapter only when there are messages; otherwise it shows the empty view. The
     * recycled view pool is cleared first so row views from the previous adapter are not reused.
     */
    private void setData() {
        if (allMessagesGroupBy != null && allMessagesGroupBy.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerViewChatList.setVisibility(View.VISIBLE);
            recyclerViewChatList.getRecycledViewPool().clear();

            recentChatAdapter = new RecentChatAdapter(homeActivity == null ? AppController.getInstance() : homeActivity, friends, allMessagesGroupBy, false, this, false);
            if (recyclerViewChatList != null) {
                recyclerViewChatList.setAdapter(recentChatAdapter);
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerViewChatList.setVisibility(View.GONE);
        }

    }

    // rebinds the list with the given entries
    private void onEditChatClick(int position, List<IBinder> filteredObjectList) {
        // Only the entries change; the messages stay the full allMessagesGroupBy list.
        recentChatAdapter = new RecentChatAdapter(homeActivity == null ? AppController.getInstance() : homeActivity, filteredObjectList, allMessagesGroupBy, false, this, false);
        if (recyclerViewChatList != null) {
            recyclerViewChatList.setAdapter(recentChatAdapter);
        }
    }

    @Override
    public void onDestroy() {

        // Unregister failures are reported, not rethrown, so super.onDestroy always runs.
        try {
            if (broadcastReceiverImageUpload != null && getActivity() != null) {
                getActivity().unregisterReceiver(broadcastReceiverImageUpload);
            }

            if (mNetworkReceiver != null && getActivity() != null) {
                getActivity().unregisterReceiver(mNetworkReceiver);
            }
        } catch (Exception e) {
            Utils.reportException(e);
        }
        super.onDestroy();
    }

    @Override
    public void onSelected(boolean isGroup, int position, String title) {
        if (isGroup) {
            String groupList = Prefs.getPreferenceValue(AppController.getInstance(), "static_group");
            Intent intent = new Intent(getActivity(), GroupChatActivity.class);
            intent.putExtra("active_chat_with", title);
            intent.putExtra("unread_count", position);
            intent.putExtra("is_static_group", groupList.contains(title));
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            intent.putExtra("active_chat_with", title);
            intent.putExtra("unread_count", position);
            startActivity(intent);
        }
    }

    @Override
    public void onSelected(int position) {

    }

    @Override
    public void onSelected(int position, List<IBinder> filtered) {
        onEditChatClick(position, filtered);
    }

    @Override
    public void onSelected(int position, String phone) {
        final AlertDialog alertDialog = new AlertDialog.Builder(
                getActivity()).create();

        alertDialog.setTitle(AppController.getInstance().getAppName());
        alertDialog.setMessage(getActivity().getString(R.string.delete_chat_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDeleteClick(position, phone);
                alertDialog.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();

            }
        });
        alertDialog.show();

    }

    @Override
    public void onSelectedChat(int position, String phoneNumber) {
//        Perform Delete action on chats
        if (Utils.isChatServerConnected()) {
            allMessagesGroupBy.remove(position);
            DBMessage.deleteAllMessageofNumber(getActivity(), phoneNumber);
            recentChatAdapter.notifyItemRemoved(position);
            if (allMessagesGroupBy.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerViewChatList.setVisibility(View.GONE);
            }
        } else {
            Toast.makeText(AppController.getInstance(), R.string.some_problem_occured, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same steps as onSelectedChat, but stored messages are removed through the contact-details
     * delete, which receives this fragment as its ChatFragmentHandleInterface.
     */
    private void onDeleteClick(int position, String phoneNumber) {
//        Perform Delete action on chats
        if (Utils.isChatServerConnected()) {
            allMessagesGroupBy.remove(position);
            DBMessage.deleteAllMessageofNumberFromContactDetails(getActivity(), phoneNumber, this);
            recentChatAdapter.notifyItemRemoved(position);
            if (allMessagesGroupBy.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerViewChatList.setVisibility(View.GONE);
            }
        } else {
            Toast.makeText(AppController.getInstance(), R.string.some_problem_occured, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void selected(boolean selected) {
        Intent intent = new Intent();
        intent.putExtra("isClear", true);
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Reads one message in the background, then merges it into allMessagesGroupBy and refreshes
     * the list on the main thread, where the adapter reads that list.
     */
    class UpdateAsync extends AsyncTask<String, String, DBMessage> {
        @Override
        protected DBMessage doInBackground(String... strings) {
            return TextUtils.isEmpty(strings[0]) ? null : DBMessage.getMessageById(strings[0]);
        }

        @Override
        protected void onPostExecute(DBMessage temp) {
            super.onPostExecute(temp);

            if (temp != null) {
                if (temp != null && !temp.getNumber().equals(AppController.getInstance().getMyUserId())) {

                    if (allMessagesGroupBy != null && allMessagesGroupBy.size() == 0) {
                        allMessagesGroupBy.add(temp);
                    } else {
                        boolean isGroupMessage = false;
                        if (allMessagesGroupBy != null) {
                            for (int i = 0; i < allMessagesGroupBy.size(); i++) {
                                if (!TextUtils.isEmpty(allMessagesGroupBy.get(i).getNumber())
                                        && !TextUtils.isEmpty(temp.getNumber())) {
                                    if (allMessagesGroupBy.get(i).getNumber().equals(temp.getNumber())) {
                                        allMessagesGroupBy.set(i, temp);
                                        isGroupMessage = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!isGroupMessage && allMessagesGroupBy != null) {
                            allMessagesGroupBy.add(temp);
                        }
                    }
                }

                // The comparator compares o2 with o1, so dates sort newest first.
                if (allMessagesGroupBy != null)
                    Collections.sort(allMessagesGroupBy, (o1, o2) -> o2.getDate().compareTo(o1.getDate()));
            }

            // With more than one entry, a full redraw is enough. With 0 or 1 entries the adapter
            // is rebuilt and the list made visible, which covers the step from the empty view to
            // the first row.
            if (allMessagesGroupBy != null) {
                if (recentChatAdapter != null) {
                    if (allMessagesGroupBy.size() > 1) {
                        recentChatAdapter.notifyDataSetChanged();
                    } else {
                        emptyView.setVisibility(View.GONE);
                        recyclerViewChatList.setVisibility(View.VISIBLE);
                        recyclerViewChatList.getRecycledViewPool().clear();
                        recentChatAdapter = new RecentChatAdapter(homeActivity == null ? AppController.getInstance() : homeActivity, friends, allMessagesGroupBy, false, ChatFragment.this, false);
                        if (recyclerViewChatList != null) {
                            recyclerViewChatList.setAdapter(recentChatAdapter);
                        }
                    }
                } else {
                    emptyView.setVisibility(View.GONE);
                    recyclerViewChatList.setVisibility(View.VISIBLE);
                    recyclerViewChatList.getRecycledViewPool().clear();
                    recentChatAdapter = new RecentChatAdapter(homeActivity == null ? AppController.getInstance() : homeActivity, friends, allMessagesGroupBy, false, ChatFragment.this, false);
                    if (recyclerViewChatList != null) {
                        recyclerViewChatList.setAdapter(recentChatAdapter);
                    }
                }
            }
        }
    }

    /**
     * Stores the caller's list itself, not a copy, so later in-place removals here also change the
     * caller's list. It does not bind an adapter; setData or another rebind has to follow.
     */
    public void updateData(List<DBMessage> allRecentMessages) {
        this.allMessagesGroupBy = allRecentMessages;
        List<DBMessage> deleteData = new ArrayList<>();
        this.friends = new ArrayList<>();
        if (allMessagesGroupBy != null && allMessagesGroupBy.size() > 0) {

            for (DBMessage message : allMessagesGroupBy) {

                // Messages that are null or have an empty number get no friends entry, yet are not
                // deleted either, so they stay in allMessagesGroupBy.
                if (message != null && !TextUtils.isEmpty(message.getNumber())) {
                    if (message.isGroup()) {
                        // Only the first group record found is used. Example: [group g1 known,
                        // user u2 unknown] gives friends [g1] and a list holding just the g1
                        // message.
                        List<DBGroupInfo> group = DBGroupInfo.getGroupInfo(message.getNumber());
                        if (group != null && group.size() > 0 && group.get(0) != null) {
                            friends.add(group.get(0));
                        } else {
                            deleteData.add(message);
                        }
                    } else {
                        DBRavnUser contact = DBRavnUser.getUserInfo(message.getNumber());
                        if (contact != null) {
                            friends.add(contact);
                        } else {
                            deleteData.add(message);
                        }
                    }
                }
            }
        }

        // Removal happens after the loop, because removing inside the for-each would throw
        // ConcurrentModificationException. remove drops the first element equal to each item.
        if (deleteData.size() > 0) {
            for (DBMessage item : deleteData) {
                allMessagesGroupBy.remove(item);
            }
        }

    }
}
