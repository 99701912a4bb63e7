/*
 * Shows the user's chatted friends as an alphabetical, checkable list so a story can be sent to
 * the ones picked. When the view is created, the friend list is loaded from DBRavnUser and a
 * ContactAdapter is built over it; the adapter indexes first letters for fast scrolling and draws
 * one header per run of same-letter names. A row click flips both the row's checkbox and the
 * user's selected flag and then redraws the list, so the flag on each DBRavnUser object carries
 * the selection.
 */
package com.app.rcn.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.app.rcn.R;
import com.app.rcn.dataModel.SectionModel;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.IBinder;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.views.ChooseStoryMemberActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SendStoryToBroadcastFragment extends Fragment {

    private ContactAdapter adapter;
    private ChooseStoryMemberActivity chooseStoryMemberActivity;

    @BindView(R.id.contact_list)
    ListView contact_list;

    /**
     * Maps an upper-cased first letter to the SectionModel holding the row of its first name and
     * its section number; rebuilt each time a ContactAdapter is created.
     */
    private HashMap<String, SectionModel> alphaIndexer;
    /**
     * Section letters in sorted order, returned to the ListView for its fast-scroll index.
     */
    private String[] sections;

    /**
     * Rows of the list, in display order; click positions and adapter positions index it directly.
     */
    public List<IBinder> chattedUsers = new ArrayList<IBinder>();
    /**
     * Only compared by phone number in the click handler.
     */
    public List<IBinder> chattedUsersTemp = new ArrayList<IBinder>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.broadcast_list_layout, container, false);
        ButterKnife.bind(this, view);

        // Throws ClassCastException if the fragment is hosted by any other activity.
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

        // Replaces the initial empty list with the friends read from the database, filtered by the
        // stored authentication flag.
        chattedUsers = DBRavnUser.getChattedFriends(Prefs.getPreferenceValueBoolean
                (getActivity(), "prefs_user_secured_authenticated"), getContext());

        // Must run after chattedUsers is loaded, because the ContactAdapter constructor builds its
        // letter index from the list as it is then.
        registerAdapter();
    }

    private void registerAdapter() {

        adapter = new ContactAdapter();
        contact_list.setAdapter(adapter);
        contact_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    DBRavnUser user = (DBRavnUser) chattedUsers.get(position);

                    RelativeLayout viewClicked = (RelativeLayout) view;

                    CheckBox cb = (CheckBox) viewClicked.findViewById(R.id.cbChecked);

                    // The checkbox and the model flag are changed together, so the redraw below,
                    // which sets each checkbox from isSelected, keeps the new state.
                    if (cb.isChecked()) {
                        cb.setChecked(false);

                        user.setSelected(false);
                        for (int i = 0; i < chattedUsersTemp.size(); i++) {
                            DBRavnUser itemData = (DBRavnUser) chattedUsersTemp.get(i);
                            if (user.getPhoneNumber().equals(itemData.getPhoneNumber())) {
                                user.setSelected(false);
                            }
                        }
                    } else {
                        cb.setChecked(true);

                        user.setSelected(true);
                        for (int i = 0; i < chattedUsersTemp.size(); i++) {
                            DBRavnUser itemData = (DBRavnUser) chattedUsersTemp.get(i);
                            if (user.getPhoneNumber().equals(itemData.getPhoneNumber())) {
                                user.setSelected(true);
                            }
                        }
                    }
                    // Redraws visible rows so recycled views show the current flags.
                    adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    // Any failure, such as a row that is not a DBRavnUser, is reported and the
                    // click does nothing further.
                    Utils.reportException(e);
                }
            }
        });
    }

    /**
     * Supplies the rows of chattedUsers and a letter index for fast scrolling; the index is built
     * once in the constructor, so later changes to the list are not indexed.
     */
    public class ContactAdapter extends BaseAdapter implements SectionIndexer {

        public ContactAdapter() {
            init();
        }

        private void init() {
            try {
                alphaIndexer = new HashMap<>();

                int size = chattedUsers.size();

                for (int i = 0; i < size; i++) {
                    // An empty name makes substring throw; the catch below then reports it and
                    // stops indexing.
                    String ch = ((DBRavnUser) chattedUsers.get(i)).getName().substring(0, 1);
                    ch = ch.toUpperCase();

                    if (!alphaIndexer.containsKey(ch)) {
                        SectionModel alphaItem = new SectionModel();

                        alphaItem.setPosition(i);
                        alphaItem.setSectionHeader(ch);
                        // Sections are numbered in the order their letters first appear, e.g.
                        // "Alex", "Amy", "Ben" give A at row 0 as section 0 and B at row 2 as
                        // section 1, which matches the sorted sections array when names are in
                        // order.
                        alphaItem.setSectionPosition(alphaIndexer.size());

                        alphaIndexer.put(ch, alphaItem);
                    }
                }

                Set<String> sectionLetters = alphaIndexer.keySet();

                ArrayList<String> sectionList = new ArrayList<>(sectionLetters);

                // Sorting turns the unordered key set into A to Z order, e.g. {"B","A"} becomes
                // ["A","B"].
                Collections.sort(sectionList);

                sections = new String[sectionList.size()];

                sections = sectionList.toArray(sections);
            } catch (Exception e) {
                Utils.reportException(e);
            }
        }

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
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates a row and caches its child views only when no recycled view is passed in;
            // otherwise the cached holder is reused.
            if (view == null) {
                LayoutInflater viewInflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = viewInflater.inflate(R.layout.contact_item, null, true);

                viewHolder = new ViewHolder();
                viewHolder.userImage = (CircleImageView) view.findViewById(R.id.userImage);
                viewHolder.tvName = (TextView) view.findViewById(R.id.txtMyContactProfileName);
                viewHolder.checked = (CheckBox) view.findViewById(R.id.cbChecked);
                viewHolder.tvNumber = (TextView) view.findViewById(R.id.txtMyContactProfileNumber);
                viewHolder.sectionHeader = (TextView) view.findViewById(R.id.list_item_section);
                viewHolder.list_item_section_layout = (RelativeLayout) view.findViewById(R.id.list_item_section_layout);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            DBRavnUser user = (DBRavnUser)
                    chattedUsers.get(position);

            // Users with no profile image data get a grey circle before ImageUtils.setProfileImage
            // runs.
            if (user.isEmptyProfileImageData()) {
                viewHolder.userImage.setImageResource(R.drawable.circle_bg_grey);
            }

            ImageUtils.setProfileImage(getActivity(), viewHolder.userImage, user);

            String name = user.getName();

            String currentSection = name.substring(0, 1);

            viewHolder.sectionHeader.setText(currentSection);

            // A header shows only where the first letter changes, e.g. "Amy" after "Alex" hides it
            // and "Ben" after "Amy" shows it.
            if (position > 0) {
                DBRavnUser itemPrev = (DBRavnUser) chattedUsers.get(position - 1);
                String previousSection = itemPrev.getName().substring(0, 1);

                int sectionHeaderVisibility = (previousSection.equals(currentSection)) ? View.GONE : View.VISIBLE;

                viewHolder.list_item_section_layout.setVisibility(sectionHeaderVisibility);
            }

            String uName = user.getPhoneNumber();

            viewHolder.tvName.setText(name);
            viewHolder.tvNumber.setText(uName);

            // Set from the model, not kept from the recycled view, so a reused row never shows
            // another user's check.
            viewHolder.checked.setChecked(user.isSelected());
            viewHolder.checked.setVisibility(View.VISIBLE);

            return view;
        }

        //fast scrolling of alphabetical list
        public int getPositionForSection(int section) {
            // Turns a fast-scroll section number into the row of the first name with that letter,
            // via the sorted sections array.
            return alphaIndexer.get(sections[section]).getPosition();
        }

        //fast scrolling filter layout
        public int getSectionForPosition(int position) {
            // Upper-cased to match the keys built in init.
            String currentSection = ((DBRavnUser) chattedUsers.get(position)).getName().substring(0, 1).toUpperCase();

            return alphaIndexer.get(currentSection).getSectionPosition();
        }

        public Object[] getSections() {
            return sections;
        }
    }

    /**
     * Holds a row's child views so getView finds them once per inflated row, not on every bind.
     */
    public class ViewHolder {
        public CircleImageView userImage;
        public TextView tvName, tvNumber, sectionHeader;
        public RelativeLayout list_item_section_layout;
        public CheckBox checked;
    }
}
