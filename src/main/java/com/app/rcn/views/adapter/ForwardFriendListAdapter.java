/*
 * Backs a ListView of contacts: it binds each row, builds a first-letter index for fast scrolling,
 * and handles row actions such as opening a chat, viewing a profile, approving or ignoring a
 * request, and a long-press dialog to block, unblock or delete. The friends list is held by
 * reference, so removals here change the caller's list and then trigger a refresh. The letter
 * index is built only once, in the constructor, so later removals shift positions without updating
 * it. Actions save or delete each DBRavnUser locally and reach the server through RavnHandler or
 * jobs queued on WorkQueue.
 */
package com.app.rcn.views.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.dataModel.SectionModel;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.RavnHandler;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.IBinder;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.WorkQueue;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.views.ChatActivity;
import com.app.rcn.views.ContactProfileActivity;
import com.app.rcn.xmpp.BlockUser;
import com.app.rcn.xmpp.UnBlockUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ForwardFriendListAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Maps the upper-cased first letter of a name to the SectionModel for the first row with that
     * letter.
     */
    private HashMap<String , SectionModel> alphaIndexer;
    protected void orderFriendList (){};
    private Context context;
    /**
     * Sorted section letters; the section index passed to getPositionForSection indexes this
     * array.
     */
    private String [] sections;
    /**
     * Elements must be DBRavnUser, because getItem casts each one.
     */
    private List<IBinder> friends;

    public ForwardFriendListAdapter(Context context, ArrayList<IBinder> friends) {
        this.context = context;
        this.friends = friends;
        init();
    }

    /**
     * Walks the list once, and only the first row for each letter makes a SectionModel, with its
     * row index and a section number equal to how many letters were seen before it. Example: names
     * "bob", "Ann", "ben" give B at row 0 as section 0 and A at row 1 as section 1, while sections
     * is sorted to ["A","B"]. The list must therefore already be sorted by name for section
     * numbers and the sorted array to match.
     */
    private void init(){
        try {
            alphaIndexer = new HashMap<String, SectionModel>();
            int size = friends.size();
            for (int j = 0; j < size; j++) {
                String key = friends.get(j).getName();
                // Empty names get no section; a null name throws here, and the catch below ends
                // the build early.
                if (key.length() != 0) {
                    String letter = key.substring(0, 1).toUpperCase();
                    if (!alphaIndexer.containsKey(letter)) {
                        SectionModel sectionModel = new SectionModel();
                        sectionModel.setPosition(j);
                        sectionModel.setSectionHeader(letter);
                        sectionModel.setSectionPosition(alphaIndexer.size());
                        alphaIndexer.put(letter, sectionModel);
                    }
                }
            }
            Set<String> sectionLetters = alphaIndexer.keySet();
            // create a list from the set to sort
            ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
            Collections.sort(sectionList);
            sections = new String[sectionList.size()];
            // toArray fills the presized array, and its result is assigned so the field always
            // holds the filled array.
            sections = sectionList.toArray(sections);
        }catch (Exception e){
            // The failure is reported and not rethrown, so alphaIndexer may be partial and
            // sections may still be null.
            Utils.reportException(e);
        }

    }

    /**
     * Opens a title-less dialog for the row at position, with a block/unblock button and a delete
     * button.
     */
    public void longPressPopUp(int position) {
        final DBRavnUser longPressedFriend = getItem(position);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.longpress_popup);

        dialog.show();

        Button btnBlockOrUnblock = (Button) dialog.findViewById(R.id.blockUser);

        // The label is chosen from the status when the dialog opens.
        if (longPressedFriend.getUserStatus() == Constants.UserStatus.Blocked) {
            btnBlockOrUnblock.setText(R.string.unblock);
        } else {
            btnBlockOrUnblock.setText(R.string.block);
        }

        btnBlockOrUnblock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                // The status is read again at click time. Unblocking restores
                // getCurrentFriendStatus and blocking sets Blocked. The XMPP job is only queued,
                // so the local status changes at once without waiting for its result.
                if (longPressedFriend.getUserStatus() == Constants.UserStatus.Blocked) {
                    WorkQueue.getInstance().execute(new UnBlockUser(context, longPressedFriend.getPhoneNumber() + "@203.0.113.10"));
                    longPressedFriend.setUserStatus(longPressedFriend.getCurrentFriendStatus());
                } else {
                    WorkQueue.getInstance().execute(new BlockUser(context, longPressedFriend.getPhoneNumber() + "@203.0.113.10"));
                    longPressedFriend.setUserStatus(Constants.UserStatus.Blocked);
                }
                // Saved before the refresh so the redrawn row shows the new status icon.
                longPressedFriend.save();
                notifyDataSetChanged();
                dialog.cancel();
            }
        });

        Button deleteUser = (Button) dialog.findViewById(R.id.deleteUser);
        deleteUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress dialog is shown only when the context is a BaseActivity; otherwise
                // the delete runs with no indicator.
                final BaseActivity baseActivity = (context instanceof BaseActivity) ? (BaseActivity) context : null;
                // The delete waits for the dismiss callback, so the popup is closed first. It runs
                // in this order: remove local messages, tell the server, delete the record, then
                // drop the row.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (baseActivity != null)
                            baseActivity.showProgressDialog();
                        DBMessage.deleteAllMessageofNumber(context, longPressedFriend.getPhoneNumber());
                        RavnHandler.shared().unapproveFriendRequest(longPressedFriend, context);
                        longPressedFriend.delete();
                        // Removes by the position captured when the popup opened, so the list must
                        // not change while the dialog is open.
                        remove(longPressedFriend, position);
                        if (baseActivity != null) {
                            baseActivity.hideProgressDialog();
                        }
                    }
                });
                dialog.dismiss();
            }
        });

    }

    /**
     * Opens a chat only for statuses other than Blocked, PendingRequest, SentRequest and
     * NotRegistered; for those four a tap does nothing.
     */
    public void listSelected(int intentPosition) {
        DBRavnUser friend = getItem(intentPosition);

        if (friend.getUserStatus() != Constants.UserStatus.Blocked &&
                friend.getUserStatus() != Constants.UserStatus.PendingRequest &&
                friend.getUserStatus() != Constants.UserStatus.SentRequest &&
                friend.getUserStatus() != Constants.UserStatus.NotRegistered) {

            // The active user is set before the chat activity starts, and the number is passed
            // under the "active_chat_with" extra.
            AppController.getInstance().setActiveUser(friend.getPhoneNumber());
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("active_chat_with", friend.getPhoneNumber());
            context.startActivity(intent);
        }
    }

    /**
     * Marks the contact Offline with status 1 and saves it before sending the approval, then
     * redraws the rows.
     */
    public void btnApproveAction(int position) {
        DBRavnUser friend = getItem(position);
        friend.setUserStatus(Constants.UserStatus.Offline);
        friend.setStatus(1);
        friend.save();
        RavnHandler.shared().approveFriendRequest(friend, context);
        notifyDataSetChanged();
    }

    /**
     * Changes fields on the object given to unapproveFriendRequest, then deletes the record
     * instead of saving it, and drops the row.
     */
    public void btnIgnoreAction(int position) {
        DBRavnUser friend = getItem(position);
        friend.setUserStatus(Constants.UserStatus.PendingRequest);
        friend.setStatus(0);
        RavnHandler.shared().unapproveFriendRequest(friend, context);
        friend.delete();
        remove(friend, position);
    }

    private void remove (DBRavnUser friend, int position){
        // Removes by index from the shared list; alphaIndexer is not rebuilt, so its positions
        // after this row become one too high.
        friends.remove(position);
        notifyDataSetChanged();
    }

    public void btnImageAction(int position) {
        DBRavnUser friend = getItem(position);
        Intent intent = new Intent(context, ContactProfileActivity.class);
        intent.putExtra("number", friend.getPhoneNumber());
        context.startActivity(intent);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public DBRavnUser getItem(int position) {
        // The cast throws ClassCastException if the list holds another IBinder type.
        return (DBRavnUser) friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Reuses convertView when given. Every visibility, text and listener is set again on each call
     * so a recycled row shows nothing left over from its last item.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final DBRavnUser friend = getItem(position);
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.friend_list_row, parent, false);
        }

        final ImageView btnApprove = (ImageView) rowView.findViewById(R.id.imgApproveBtn);
        TextView pendingTV = (TextView) rowView.findViewById(R.id.pending_section);
        TextView friendsTV = (TextView) rowView.findViewById(R.id.friends_section);

        TextView listItemSection = rowView.findViewById(R.id.list_item_section);
        TextView tvName = (TextView)rowView.findViewById(R.id.tvFriendName);
        RelativeLayout listItemSectionLayout = rowView.findViewById(R.id.list_item_section_layout);

        final ImageView btnIgnore = (ImageView) rowView.findViewById(R.id.imgIngoreBtn);

        // Both request buttons are hidden on every bind, whatever the status.
        btnApprove.setVisibility(View.INVISIBLE);
        btnIgnore.setVisibility(View.INVISIBLE);

        TextView tvUserStatus = (TextView) rowView.findViewById(R.id.tvUserStatus);

        // Only NotRegistered and SentRequest show a status line; every other status clears it.
        if (friend.getUserStatus() == Constants.UserStatus.NotRegistered) {
            tvUserStatus.setText(R.string.not_registered_status);
        } else if (friend.getUserStatus() == Constants.UserStatus.SentRequest) {
            tvUserStatus.setText(R.string.sent_request_status);
        } else {
            tvUserStatus.setText("");
        }

        ImageView imageView = (ImageView) rowView.findViewById(R.id.profile_pic);
        final CircleImageView imageUserStatus = (CircleImageView) rowView.findViewById(R.id.on_off);

        tvName.setText(friend.getName());
        // An empty or single-space name shows the phone number at once, while loadName fetches the
        // name and replaces the text when the reply arrives.
        if (tvName.getText() != null) {
            if (tvName.getText().equals("") || tvName.getText().equals(" ")) {
                loadName(friend, tvName);
                tvName.setText(friend.getPhoneNumber());
            }
        }

        // Offline and Available also set a status icon; Blocked sets only its icon and leaves the
        // profile image alone.
        if (friend.getUserStatus() == Constants.UserStatus.Offline) {

            imageUserStatus.setImageResource(R.mipmap.status_offline);

            // With no stored image, draws a circle with the phone number's first character and a
            // 2-pixel border. setProfileImage is still called afterwards and may replace it.
            if(friend.isEmptyProfileImageData()) {
                String letter = friend.getPhoneNumber().substring(0, 1).toUpperCase();
                int border = 2;
                Bitmap bmpUnreadMessageCount = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50f, letter);
                bmpUnreadMessageCount = Utils.addBorderToCircularBitmap(bmpUnreadMessageCount, border, Color.parseColor("#6A23A8"));

                imageView.setImageBitmap(bmpUnreadMessageCount);
            }
            ImageUtils.setProfileImage(context, imageView, friend);
        } else if (friend.getUserStatus() == Constants.UserStatus.Blocked) {
            imageUserStatus.setImageResource(R.drawable.ic_status_blockedfriend);
        } else if (friend.getUserStatus() == Constants.UserStatus.Available) {
            imageUserStatus.setImageResource(R.mipmap.status_online);

            if(friend.isEmptyProfileImageData()) {
                String letter = friend.getPhoneNumber().substring(0, 1).toUpperCase();
                int border = 2;
                Bitmap bmpUnreadMessageCount = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50f, letter);
                bmpUnreadMessageCount = Utils.addBorderToCircularBitmap(bmpUnreadMessageCount, border, Color.parseColor("#6A23A8"));

                imageView.setImageBitmap(bmpUnreadMessageCount);
            }
            ImageUtils.setProfileImage(context, imageView, friend);

        } else if (friend.getUserStatus() == Constants.UserStatus.Away) {

            if(friend.isEmptyProfileImageData()) {
                String letter = friend.getPhoneNumber().substring(0, 1).toUpperCase();
                int border = 2;
                Bitmap bmpUnreadMessageCount = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50f, letter);
                bmpUnreadMessageCount = Utils.addBorderToCircularBitmap(bmpUnreadMessageCount, border, Color.parseColor("#6A23A8"));

                imageView.setImageBitmap(bmpUnreadMessageCount);
            }
            ImageUtils.setProfileImage(context, imageView, friend);

        } else  {
            if(friend.isEmptyProfileImageData()) {
                String letter = friend.getPhoneNumber().substring(0, 1).toUpperCase();
                int border = 2;
                Bitmap bmpUnreadMessageCount = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50f, letter);
                bmpUnreadMessageCount = Utils.addBorderToCircularBitmap(bmpUnreadMessageCount, border, Color.parseColor("#6A23A8"));

                imageView.setImageBitmap(bmpUnreadMessageCount);
            }
            ImageUtils.setProfileImage(context, imageView, friend);
        }
        // The section letter comes from the phone number, even though only the name is checked.
        // Each later row hides the header when the previous number starts with the same character.
        if (!(friend.getName() == null || friend.getName().isEmpty())) {
            listItemSection.setText(friend.getPhoneNumber().substring(0, 1));
            listItemSectionLayout.setVisibility(View.VISIBLE);
            // Example: numbers "123" then "145" share "1", so the second row hides its header.
            if (position > 0) {
                DBRavnUser previousFriend = getItem(position - 1);
                String previousFriendNumber = previousFriend.getPhoneNumber();
                if (previousFriendNumber != null && !previousFriendNumber.isEmpty()) {
                    String previousFriendNumberFirstLetter = previousFriendNumber.substring(0, 1);
                    if (previousFriendNumberFirstLetter.equals(friend.getPhoneNumber().substring(0, 1)))
                        listItemSectionLayout.setVisibility(View.GONE);
                }
            }
        }

            Constants.UserStatus userStatus = friend.getUserStatus();
            boolean isaFriend = friend.isaFriend();

            // Row 0 shows the "friends" or the "pending" label according to isaFriend; every later
            // row hides both, whatever its own or the previous row's state.
            if (position == 0) {

                if(!isaFriend) {
                    friendsTV.setVisibility(View.GONE);
                    pendingTV.setVisibility(View.VISIBLE);
                }
                if(isaFriend) {
                    friendsTV.setVisibility(View.VISIBLE);
                    pendingTV.setVisibility(View.GONE);
                }

            } else {

                DBRavnUser previousFriend = getItem(position-1);
                boolean previousFriendIsaFriend = previousFriend.isaFriend();
                Constants.UserStatus previousFriendUserStatus = previousFriend.getUserStatus();

                friendsTV.setVisibility(View.GONE);
                pendingTV.setVisibility(View.GONE);

                if (!previousFriendIsaFriend) {
                    friendsTV.setVisibility(View.GONE);
                    pendingTV.setVisibility(View.GONE);
                }

                if(isaFriend) {
                    pendingTV.setVisibility(View.GONE);
                    friendsTV.setVisibility(View.GONE);
                }
            }



        // New listeners are made on each bind and capture this bind's position, so a recycled row
        // acts on its current item.
        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnApproveAction(position);
            }
        });

        btnIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnIgnoreAction(position);
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnImageAction(position);
            }
        });

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listSelected(position);
            }
        });

        return rowView;
    }

    /**
     * On success the reply is cast to String, stored as the name and saved; a blank name falls
     * back to the phone number. On failure the reply is cast to String and shown as a toast.
     */
    private void loadName(final DBRavnUser number, final TextView pView) {
        APIHandler.shared().getFriendDetails(context, number.getPhoneNumber(), new APIListener() {
            @Override
            public void success(Object object) {
                number.setName((String) object);
                if (number.getName().trim().isEmpty())
                    pView.setText(number.getPhoneNumber());
                else
                    pView.setText(number.getName());
                number.save();
            }
            @Override
            public void failure(Object object) {
                String str = (String) object;
                Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Turns a section index into a letter from the sorted array, then into that letter's first
     * row; an index outside sections throws.
     */
    public int getPositionForSection(int section) {
        return alphaIndexer.get(sections[section]).getPosition();
    }

    public int getSectionForPosition(int position) {
        // section keys are stored upper-cased
        String name = getItem(position).getName();
        // Empty or null names map to section 0.
        if (name == null || name.isEmpty())
            return 0;
        String letter = name.substring(0, 1).toUpperCase();
        // A letter missing from alphaIndexer maps to the first section.
        SectionModel sectionModel = alphaIndexer.get(letter);
        return sectionModel == null ? 0 : sectionModel.getSectionPosition();
    }

    public Object[] getSections() {
        return sections;
    }
}
