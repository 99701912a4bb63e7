/*
 * Shows the user's confirmed friends as a checkable, searchable list and turns the checked ones
 * into a broadcast list with a name and a description. onViewCreated loads and sorts the friends,
 * wires the list adapter, the search listeners, the group-created receiver and the horizontal
 * strip of selected users. Selection is stored as a flag on the shared DBRavnUser objects, so the
 * filtered list, the master list and the strip stay in step. onClick validates the name and
 * description, collects the flagged users, then reuses a stored broadcast with the same members or
 * saves a new one. It then opens the broadcast chat or finishes the activity.
 */
package com.app.rcn.views.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.database.DBBroadcast;
import com.app.rcn.database.DBBroadcastDesc;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.DownloadS3UserImageService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.views.BroadcastChatActivity;
import com.app.rcn.views.adapter.SelectedUsersAdapter;
import com.app.rcn.views.customview.CustomButtonAvenir;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

/**
 * Lint is suppressed because the fragment is used with its default constructor and gets its mode
 * from the "from" argument rather than from constructor parameters.
 */
@SuppressLint("ValidFragment")
public class AddBroadcastMembersFragment extends Fragment implements View.OnClickListener,SelectedUsersAdapter.onClickListeners{

    /**
     * Request code passed with the contact-insert intent.
     */
    private static final int ON_ADD_ACTIVITY = 0;
    private ListView contact_list;
    private static String TAG;
    int i = 0;
    /**
     * List the ContactAdapter draws and the item-click handler indexes into; search replaces it
     * with a filtered list.
     */
    public List<DBRavnUser> chattedUsers = new ArrayList<>();
    /**
     * Master list of friends that search filters from and that onClick reads selection flags from;
     * on first load it is the same object as chattedUsers.
     */
    public List<DBRavnUser> chattedUsersTemp = new ArrayList<>();

    public EditText tvBroadcastSearch;
    private BaseAdapter adapter;
    private boolean connected;
    String from;
    private TextView tvCancel, tvNext, tvDone,tvTitle;
    private CustomButtonAvenir createBroadcast;
    private EditText create_list_name;
    private EditText listDesc;
    private SearchView broadcastSearchView;
    private RecyclerView selectedUsersView;

    private SelectedUsersAdapter usersAdapter;

    /**
     * Extra name put on the contact-insert intent with the value true.
     */
    public static final String INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED =
            "finishActivityOnSaveCompleted";
    /**
     * Fires when an "ACTION_GROUP_CREATED" broadcast arrives and acts like a back press to leave
     * this screen; registered in onViewCreated and unregistered in onDestroyView.
     */
    private BroadcastReceiver groupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().onBackPressed();
        }
    };

    //sort the alphabetical order of name arrays
    private void sortAlphabetically(List<DBRavnUser> users) {
        // The comparator writes "No Name" into any empty name it compares, so those users
        // afterwards sort, display and search under that text; other names compare
        // case-insensitively, so "bob" sorts before "Carl".
        Collections.sort(users, new Comparator<DBRavnUser>() {
            @Override
            public int compare(DBRavnUser user1, DBRavnUser user2) {
                user1.setName(TextUtils.isEmpty(user1.getName()) ? "No Name" : user1.getName());
                user2.setName(TextUtils.isEmpty(user2.getName()) ? "No Name" : user2.getName());
                if (TextUtils.isEmpty(user1.getName()) || TextUtils.isEmpty(user2.getName())) {
                    return -1;
                }
                return user1.getName().compareToIgnoreCase(user2.getName());
            }
        });
    }
    @Override
    public void onDestroyView() {
        // Pairs with the registration made in onViewCreated; each created view registers once, so
        // each destroyed view has to unregister once.
        getActivity().unregisterReceiver(groupReceiver);
        super.onDestroyView();

    }
    public void onAddContactClick(View v) {
        // Opens the platform's new-contact screen with an empty name and phone prefilled.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // Static, so the flag is visible across every instance of this fragment.
        addingContact = true;
        intent.putExtra(INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED,
                true);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, "");
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, "");
        startActivityForResult(intent, ON_ADD_ACTIVITY);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates; all view lookup and wiring happens in onViewCreated.
        return inflater.inflate(R.layout.contact_list, container, false);
    }

    public static boolean addingContact = false;
    /**
     * Builds the horizontal strip of chosen users; it must exist before any list item is tapped,
     * because the item click calls addUser and removeUser on it.
     */
    private void setSelectedUsersData() {

        usersAdapter = new SelectedUsersAdapter(getActivity(),this);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        selectedUsersView.setLayoutManager(llm);
        selectedUsersView.setAdapter(usersAdapter);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TAG = getClass().getName();
        // The "from" argument is required; its value decides whether Next or Done is shown.
        from = getArguments().getString("from");
        connected = Utils.isChatServerConnected();
        selectedUsersView = (RecyclerView) view.findViewById(R.id.selectedUsers);
        contact_list = (ListView) view.findViewById(R.id.contact_list);
        broadcastSearchView = (SearchView) view.findViewById(R.id.broadcastSearchView);
        broadcastSearchView.setVisibility(View.GONE);
        createBroadcast = (CustomButtonAvenir)view.findViewById(R.id.create);
        create_list_name = (EditText)view.findViewById(R.id.create_list_name);
        listDesc = (EditText)view.findViewById(R.id.listDesc);
        createBroadcast.setOnClickListener(this);
        createBroadcast.setVisibility(View.GONE);
        view.findViewById(R.id.addContact).setOnClickListener(this::onAddContactClick);
        tvCancel = (TextView) view.findViewById(R.id.tvCancel);
        tvNext = (TextView) view.findViewById(R.id.tvNext);
        tvDone = (TextView) view.findViewById(R.id.tvDone);
        tvTitle=(TextView)view.findViewById(R.id.tvTitle);
        tvCancel.setVisibility(View.VISIBLE);
        // A case-insensitive "story" value shows Done, which finishes the activity with a result,
        // instead of Next, which opens the broadcast chat.
        tvNext.setVisibility(from.toLowerCase().equals("story") ? View.GONE : View.VISIBLE);
        tvDone.setVisibility(from.toLowerCase().equals("story") ? View.VISIBLE : View.GONE);
        tvCancel.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        tvDone.setOnClickListener(this);
        tvTitle.setText(getString(R.string.add_group_participants));
        Toolbar myToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(myToolbar);
        tvBroadcastSearch = (EditText)myToolbar.findViewById(R.id.etBroadcastSearch);
        tvBroadcastSearch.setVisibility(View.GONE);
        tvBroadcastSearch.setHint(R.string.search_contact);
        // Friends are loaded only while the master list is still empty, so a list that already has
        // entries is kept.
        if (chattedUsersTemp.size() == 0) {
            // The stored secured-authentication preference is passed through to the friend query.
            List<DBRavnUser> friendUsers = DBRavnUser.getAllFriends(Prefs.getPreferenceValueBoolean(getActivity(),"prefs_user_secured_authenticated"));
            if (friendUsers != null && friendUsers.size() > 0) {
                for (DBRavnUser user : friendUsers) {
                    // Users with a pending or sent request are flagged as non-friends and left
                    // out, so only confirmed friends can be picked.
                    if (user.getUserStatus() == Constants.UserStatus.PendingRequest || user.getUserStatus() == Constants.UserStatus.SentRequest) {
                        user.setaFriend(false);
                    } else {
                        user.setaFriend(true);
                        chattedUsers.add(user);
                    }
                }
            }
            // Both fields now point to the same list, so sorting chattedUsers below also orders
            // the master list.
            chattedUsersTemp = chattedUsers;
        }
        sortAlphabetically(chattedUsers);
        // The adapter is created before the search listeners, because each of them calls
        // adapter.notifyDataSetChanged.
        registerAdapter();
        searchUser(view);
        registerBroadcast();
        setSelectedUsersData();

        // Submit and text change share one rule: an empty query restores the master list, anything
        // else shows a sorted filtered copy.
        broadcastSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (TextUtils.isEmpty(query)) {
                    chattedUsers = chattedUsersTemp;
                } else {
                    chattedUsers = selectSearchItems(query);
                }
                adapter.notifyDataSetChanged();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (TextUtils.isEmpty(newText)) {
                    chattedUsers = chattedUsersTemp;
                } else {
                    chattedUsers = selectSearchItems(newText);
                }
                adapter.notifyDataSetChanged();
                return false;
            }
        });

        // Closing the search view only dismisses the keyboard; the current filter is left as it
        // is.
        broadcastSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                hideKeyBoard();
                return false;
            }
        });
    }

    /**
     * Does nothing when no view in the activity has focus, since hiding needs a window token.
     */
    public void hideKeyBoard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            hiddenKeyboard(view);
        }
    }

    /**
     * <p>hides the keyboard after search</p>
     *
     * @param view view on which hiding is desired
     */

    public void hiddenKeyboard(View view) {
        // Flag 0 asks the input method manager to hide the keyboard without any special hide mode.
        InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                0);
    }

    /**
     * registers Group Receiver
     */
    private void registerBroadcast() {
        // Listens for the broadcast action named "ACTION_GROUP_CREATED" that groupReceiver reacts
        // to.
        IntentFilter intentFilter = new IntentFilter("ACTION_GROUP_CREATED");
        getActivity().registerReceiver(groupReceiver, intentFilter);
    }

    //Searching all contacts
    private void searchUser(View view) {
        // Filtering runs after each edit of the toolbar search field.
        tvBroadcastSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // A cleared field shows the full master list again instead of filtering on an
                // empty string.
                if (s.length() == 0) {
                    chattedUsers = chattedUsersTemp;
                } else {
                    chattedUsers = selectSearchItems(s.toString());
                }
                adapter.notifyDataSetChanged();

            }
        });
    }

    /**
     * Matches case-insensitively on the user's name, or on the phone number when the name is
     * empty; for example "an" matches both "Dana" and "ANDY".
     */
    public List<DBRavnUser> selectSearchItems(String searchString) {

        // The result holds the same user objects as the master list, so selection flags set on
        // filtered rows also show in the master list.
        List<DBRavnUser> list1 = new ArrayList<>();
        try {

            for (int i = 0; i < chattedUsersTemp.size(); i++) {
                DBRavnUser user = chattedUsersTemp.get(i);
                String userName = "";
                if (user.getName() != null && user.getName().length() > 0) {
                    userName = user.getName();
                } else if (user.getPhoneNumber() != null && user.getPhoneNumber().length() > 0) {
                    userName = user.getPhoneNumber();
                }
                if (userName.toLowerCase().contains(searchString.toLowerCase())) {
                    list1.add(user);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The filtered copy is sorted on its own because it is a new list; the master list's order
        // is not carried over.
        sortAlphabetically(list1);
        return list1;
    }

    private void registerAdapter() {
        // Rows come from chattedUsers at draw time, so replacing that field and calling
        // notifyDataSetChanged is enough to refresh the list.
        adapter = new ContactAdapter();
        contact_list.setAdapter(adapter);
        contact_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position indexes the list currently on screen, which may be a filtered copy.
                    DBRavnUser user = chattedUsers.get(position);
                    RelativeLayout mainView = (RelativeLayout) view;
                    CheckBox cbChecked = (CheckBox) mainView.findViewById(R.id.cbChecked);
                    // The checkbox's current state decides the toggle, and the same change is
                    // mirrored in the user's flag and in the selected-users strip.
                    if (cbChecked.isChecked()) {
                        cbChecked.setChecked(false);
                        user.setSelected(false);
                        usersAdapter.removeUser(user);
                        // Re-marks the tapped user as unselected for each master entry that has
                        // the same phone number.
                        for (int i = 0; i < chattedUsersTemp.size(); i++) {
                            DBRavnUser item = chattedUsersTemp.get(i);
                            if (user.getPhoneNumber().equals(item.getPhoneNumber())) {
                                user.setSelected(false);
                            }
                        }
                    } else {
                        cbChecked.setChecked(true);
                        user.setSelected(true);
                        usersAdapter.addUser(user);

                        // Re-marks the tapped user as selected for each master entry that has the
                        // same phone number.
                        for (int i = 0; i < chattedUsersTemp.size(); i++) {
                            DBRavnUser item = chattedUsersTemp.get(i);
                            if (user.getPhoneNumber().equals(item.getPhoneNumber())) {
                                user.setSelected(true);
                            }
                        }

                    }
                    // Redraws every row so each checkbox shows its user's flag again.
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Utils.reportException(e);
                }
            }
        });
    }

    /**
     * Holds one row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    public class ViewHolder {
        public CheckBox checked;
        public CircleImageView userImage;
        public TextView sectionHeader;
        public TextView tvName;
        public TextView tvNumber;
        public RelativeLayout list_item_section_layout;
    }

    /**
     * Draws each entry of chattedUsers as an avatar, a name, a number and a checkbox that mirrors
     * the user's selection flag.
     */
    public class ContactAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return chattedUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return chattedUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, since the rows have no stable id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Bitmap profileImageBitmap = null;
            ViewHolder holder = null;
            // Inflates and caches views only for a new row; a recycled row's holder is read back
            // from its tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.contact_item, null, true);

                holder = new ViewHolder();
                holder.userImage = (CircleImageView) convertView.findViewById(R.id.userImage);
                holder.tvName = (TextView) convertView.findViewById(R.id.txtMyContactProfileName);
                holder.checked = (CheckBox) convertView.findViewById(R.id.cbChecked);
                holder.tvNumber = (TextView) convertView.findViewById(R.id.txtMyContactProfileNumber);
                holder.sectionHeader = (TextView) convertView.findViewById(R.id.list_item_section);
                holder.list_item_section_layout = (RelativeLayout) convertView.findViewById(R.id.list_item_section_layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Section headers are always hidden in this list.
            holder.list_item_section_layout.setVisibility(View.GONE);
            DBRavnUser currentUser = chattedUsers.get(position);
            String nameToDisplayInitial = "";
            if (currentUser.getName() != null && currentUser.getName().length() > 0) {
                nameToDisplayInitial = currentUser.getName();
            } else {
                nameToDisplayInitial = currentUser.getPhoneNumber();
            }
            // The initials placeholder is built only when the display text has more than one
            // character; for "Bob" it draws "B" in a filled circle with a border.
            if (nameToDisplayInitial.length() > 1) {
                String initial = nameToDisplayInitial.substring(0, 1);
                initial = initial.toUpperCase();
                profileImageBitmap = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"),50,initial);
                profileImageBitmap = Utils.addBorderToCircularBitmap(profileImageBitmap, 2, Color.parseColor("#6A23A8"));
            }
            // The profile-image record is looked up by the phone number with a fixed suffix
            // appended, and the same key is reused below for updates and the download request.
            DBEncryptedProfileImage encryptedProfileImage = DBEncryptedProfileImage.findFileByJID(currentUser.getPhoneNumber()+"@203.0.113.10");
            if (encryptedProfileImage != null) {
                if (!TextUtils.isEmpty(encryptedProfileImage.getThumbPath())) {
                    // "Failed" and "Downloading" are status values kept in the thumb path; any
                    // other non-empty value is treated as a file path.
                    if (encryptedProfileImage.getThumbPath().equalsIgnoreCase("Failed")) {
                        if (!currentUser.isEmptyProfileImageData()) {
                            ImageUtils.setProfileImage(getActivity(), holder.userImage, currentUser);
                        } else if (profileImageBitmap != null) {
                            holder.userImage.setImageBitmap(profileImageBitmap);
                        }
                    } else if (encryptedProfileImage.getThumbPath().equalsIgnoreCase("Downloading")) {
                        if (profileImageBitmap != null) {
                            holder.userImage.setImageBitmap(profileImageBitmap);
                        }
                    } else {
                        // A thumbnail file on disk means the bitmap is taken from the image
                        // loader's cache by the record's JID.
                        if (new File(encryptedProfileImage.getThumbPath()).exists()) {
                            Bitmap bitmap = AppController.getInstance().getImageLoaderService().loadImageFromCache(encryptedProfileImage.getjID(), false);
                            holder.userImage.setImageBitmap(bitmap);
                        } else if (TextUtils.isEmpty(encryptedProfileImage.getEncryptedFilePath()) || encryptedProfileImage.getThumbPath().equalsIgnoreCase("Paused")) {
                            // The record is set to "Downloading" before the service starts, so
                            // later redraws of this row fall into the placeholder branch instead
                            // of requesting the file again.
                            DBEncryptedProfileImage.updateImagePaths(currentUser.getPhoneNumber()+"@203.0.113.10", "Downloading", "Downloading");
                            Intent intent = new Intent(getActivity(), DownloadS3UserImageService.class);
                            // The file name is the thumb path cut at ".enc"; for example
                            // "/x/abc.jpg.enc" gives "abc.jpg".
                            intent.putExtra("filename", new File(encryptedProfileImage.getThumbPath().split(".enc")[0]).getName());
                            intent.putExtra("jid", currentUser.getPhoneNumber()+"@203.0.113.10");
                            intent.putExtra("userid", currentUser.getPhoneNumber());
                            intent.putExtra("number", currentUser.getPhoneNumber());
                            intent.putExtra("isGroup", false);
                            intent.putExtra("isStory",false);
                            intent.putExtra("isProfileImage",true);
                            intent.putExtra("encryptFileExists", false);
                            getActivity().startService(intent);
                        }
                    }
                } else {
                    // With no thumb path at all, the download is requested only when there is no
                    // encrypted file yet or the thumb path reads "Paused".
                    if(TextUtils.isEmpty(encryptedProfileImage.getEncryptedFilePath()) || "Paused".equalsIgnoreCase(encryptedProfileImage.getThumbPath())) {
                        DBEncryptedProfileImage.updateImagePaths(currentUser.getPhoneNumber()+"@203.0.113.10", "Downloading", "Downloading");
                        Intent intent = new Intent(getActivity(), DownloadS3UserImageService.class);
                        // Here there is no stored path, so the file name is the phone number plus
                        // ".jpg".
                        intent.putExtra("filename", currentUser.getPhoneNumber() + ".jpg");
                        intent.putExtra("jid", currentUser.getPhoneNumber()+"@203.0.113.10");
                        intent.putExtra("userid", currentUser.getPhoneNumber());
                        intent.putExtra("number", currentUser.getPhoneNumber());
                        intent.putExtra("isGroup", false);
                        intent.putExtra("isStory", false);
                        intent.putExtra("isProfileImage",true);
                        intent.putExtra("encryptFileExists", false);
                        getActivity().startService(intent);
                    }
                }
            } else {
                // With no image record, the user's own stored image data is used, or else the
                // initials placeholder.
                if (!currentUser.isEmptyProfileImageData()) {
                    ImageUtils.setProfileImage(getActivity(), holder.userImage, currentUser);
                } else if (profileImageBitmap != null) {
                    holder.userImage.setImageBitmap(profileImageBitmap);
                }
            }
            String userName = "";
            String commentString = "";
            // The label prefers the name and falls back to the phone number; the number line
            // always shows the phone number.
            if (currentUser.getName() != null && currentUser.getName().length() > 0) {
                userName = currentUser.getName();
            } else if (currentUser.getPhoneNumber() != null && currentUser.getPhoneNumber().length() > 0) {
                userName = currentUser.getPhoneNumber();
            }
            if (userName.length() > 0) {
                commentString = currentUser.getPhoneNumber();
                holder.tvName.setText(userName);
                holder.tvNumber.setText(commentString);
            }

            // Set on every bind, because a recycled row keeps the checkbox state of the user it
            // showed before.
            holder.checked.setChecked(currentUser.isSelected());
            holder.checked.setVisibility(View.VISIBLE);
            return convertView;
        }
    }
    @Override
    public void onClick(View view) {
        // Cancel goes back; Next and the create button share one path; Done differs from them only
        // in what follows a new list being saved.
        switch (view.getId()) {
            case R.id.tvCancel:
                getActivity().onBackPressed();
                break;
            case R.id.tvNext:
            case R.id.create:
                // The list name is checked first, then the description; only the first empty field
                // gets an error.
                if (TextUtils.isEmpty(create_list_name.getText().toString().trim())) {
                    create_list_name.setError(getString(R.string.please_enter_list_name));
                } else if (TextUtils.isEmpty(listDesc.getText().toString().trim())) {
                    listDesc.setError(getString(R.string.please_enter_desc_here));
                } else {
                    // The chat-server connection is checked again at tap time instead of using the
                    // value cached in onViewCreated.
                    connected = Utils.isChatServerConnected();
                    if (connected) {
                        try {
                            List<DBRavnUser> selectedUsers = new ArrayList<DBRavnUser>();
                            // Each selected user is collected, and the first master entry with the
                            // same phone number is removed; stepping i back keeps the entry that
                            // slides into the freed slot from being skipped.
                            for (int i = 0; i < chattedUsersTemp.size(); i++) {
                                DBRavnUser user = chattedUsersTemp.get(i);
                                if (user.isSelected()) {
                                    String phoneNumber = user.getPhoneNumber();
                                    selectedUsers.add(user);
                                    for (int crIndex = 0; crIndex < chattedUsersTemp.size(); crIndex++) {
                                        DBRavnUser contactRaw = chattedUsersTemp.get(crIndex);
                                        if (contactRaw.getPhoneNumber().equals(phoneNumber)) {
                                            chattedUsersTemp.remove(crIndex);
                                            // For [A selected, B, C selected], A is taken at index
                                            // 0, i steps back to -1 and then 0 lands on B, and C
                                            // is taken next, giving [A, C].
                                            i--;
                                            break;
                                        }
                                    }
                                }
                            }
                            // With no one selected, a toast asks for participants and nothing is
                            // saved.
                            if (selectedUsers.size() > 0) {
                                JSONArray members = new JSONArray();
                                for (int i = 0; i < selectedUsers.size(); i++) {
                                    members.put(selectedUsers.get(i).getPhoneNumber());
                                }
                                // Either finds a stored broadcast with these exact members or
                                // saves a new one, which is why the create path always ends with a
                                // broadcast id.
                                BroadcastSearch broadcastSearch = fetchBroadCast(members);
                                // An existing list with the same members is not recreated; the
                                // user chooses to open it or to close the screen.
                                if (broadcastSearch.isAnExistingBroadcastList) {
                                    showExistingBroadcastAlert(broadcastSearch, members);
                                } else {

                                    hitToLaunchBroadcast(broadcastSearch, members);
                                }
                            } else {
                                Utils.callToast(getActivity(), getString(R.string.broad_participant_msg));
                            }
                        } catch (Exception e) {
                            Utils.reportException(e);
                        }
                    } else {
                        Utils.callToast(getActivity(), getString(R.string.no_internet_connection));
                    }
                }
                    break;
                // Done runs the same checks and collection as Next, but a newly saved list only
                // finishes the activity with RESULT_OK and does not open the chat.
                case R.id.tvDone:
                if (TextUtils.isEmpty(create_list_name.getText().toString().trim())) {
                    create_list_name.setError(getString(R.string.please_enter_list_name));
                } else if (TextUtils.isEmpty(listDesc.getText().toString().trim())) {
                    listDesc.setError(getString(R.string.please_enter_desc_here));
                } else {
                    connected = Utils.isChatServerConnected();
                    if (connected) {
                        try {
                            List<DBRavnUser> selectedUsers = new ArrayList<DBRavnUser>();
                            for (int i = 0; i < chattedUsersTemp.size(); i++) {
                                DBRavnUser user = chattedUsersTemp.get(i);
                                if (user.isSelected()) {
                                    String phoneNumber = user.getPhoneNumber();
                                    selectedUsers.add(user);
                                    for (int crIndex = 0; crIndex < chattedUsersTemp.size(); crIndex++) {
                                        DBRavnUser contactRaw = chattedUsersTemp.get(crIndex);
                                        if (contactRaw.getPhoneNumber().equals(phoneNumber)) {
                                            chattedUsersTemp.remove(crIndex);
                                            i--;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (selectedUsers.size() > 0) {
                                JSONArray members = new JSONArray();
                                for (int i = 0; i < selectedUsers.size(); i++) {
                                    members.put(selectedUsers.get(i).getPhoneNumber());
                                }
                                BroadcastSearch broadcastSearch = fetchBroadCast(members);
                                if (broadcastSearch.isAnExistingBroadcastList) {
                                    showExistingBroadcastAlert(broadcastSearch, members);
                                } else {
                                    // The result intent carries no extras, so the caller gets
                                    // RESULT_OK and nothing else.
                                    Intent intent = new Intent();
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    getActivity().finish();//finishing activity
                                }
                            } else {
                                // Uses a different message string from the Next path when nobody
                                // is selected.
                                Utils.callToast(getActivity(), getString(R.string.add_participants_participants));
                            }
                        } catch (Exception e) {
                            Utils.reportException(e);
                        }
                    } else {
                        Utils.callToast(getActivity(), getString(R.string.no_internet_connection));
                    }
                }
                break;
        }
    }

    /**
     * The dialog cannot be cancelled, so the user has to pick Open, which launches the stored
     * broadcast, or Close, which finishes the activity.
     */
    private void showExistingBroadcastAlert(final BroadcastSearch broadcastSearch, final JSONArray members) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.broadcast_list_exists));

        // Setting Dialog Message
        alertDialog.setMessage(R.string.broadcast_msg);

        // Setting Positive Button: open the existing broadcast
        alertDialog.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
            // Opens the broadcast found for these members, with its stored id.
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                hitToLaunchBroadcast(broadcastSearch, members);
            }
        });

        // Setting Negative Button: close the screen
        alertDialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            // Finishes the activity without opening the existing broadcast.
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getActivity().finish();
            }
        });
        // Showing Alert Message
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void hitToLaunchBroadcast(BroadcastSearch broadcastSearch, JSONArray members) {
        // The broadcast id is made the active user before the chat screen starts.
        AppController.getInstance().setActiveUser(broadcastSearch.broadcastId);
        Intent intent = new Intent(getActivity(), BroadcastChatActivity.class);
        intent.putExtra("broadcastId", broadcastSearch.broadcastId);
        // Turns the JSON member array into a readable string; ["111","222"] becomes 111, 222 once
        // the brackets and quotes are removed and a space is added after each comma.
        intent.putExtra("members", members.toString().replace("[", "").replace("]", "").replace("\"", "").replace(",", ", "));
        intent.putExtra("broadcastName", "");
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Has a side effect: when no stored broadcast matches, it saves a new broadcast and its
     * description before returning.
     */
    private BroadcastSearch fetchBroadCast(JSONArray members) {
        BroadcastSearch broadcastSearch = new BroadcastSearch();
        // The lookup is by the whole JSON array of member phone numbers.
        DBBroadcast broadcast = DBBroadcast.ravnSearchBroadcastUsingMembers(members);
        if (broadcast != null) {
            broadcastSearch.broadcastId = broadcast.getBroadcastId();
            broadcastSearch.isAnExistingBroadcastList = true;
        } else {
            // A new list's id is the current time in milliseconds, written as a decimal string.
            broadcastSearch.broadcastId = "" + System.currentTimeMillis();
            broadcastSearch.isAnExistingBroadcastList = false;
            DBBroadcast dbBroadcast = new DBBroadcast();
            dbBroadcast.setBroadcastId(broadcastSearch.broadcastId);
            // The name and description are read from the input fields here, after onClick has
            // checked that both are non-blank.
            dbBroadcast.setName(create_list_name.getText().toString());
            dbBroadcast.setMembers(members.toString());
            dbBroadcast.save();

            // The description is saved as a separate record keyed by the same broadcast id.
            DBBroadcastDesc dbBroadcastDesc = new DBBroadcastDesc();
            dbBroadcastDesc.setBroadcastId(broadcastSearch.broadcastId);
            dbBroadcastDesc.setDescription(listDesc.getText().toString());
            dbBroadcastDesc.save();
        }
        return broadcastSearch;
    }

    /**
     * Carries fetchBroadCast's result: the id to use and whether it came from an existing list.
     */
    class BroadcastSearch {
        String broadcastId;
        boolean isAnExistingBroadcastList = false;
    }

    @Override
    public void onRemove(int position) {
        // A negative position is ignored, since it cannot index the list.
        if (position < 0) {
            return;
        }
        // The position is read against chattedUsers, the list currently on screen.
        DBRavnUser removeUser = chattedUsers.get(position);
        removeUser.setSelected(false);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRemove(DBRavnUser user) {
        // Clearing the flag and redrawing unchecks that user's row, wherever it sits in the
        // current list.
        user.setSelected(false);
        adapter.notifyDataSetChanged();
    }
}
