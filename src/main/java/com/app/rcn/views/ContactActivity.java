/*
 * Base activity for contact screens. It provides a shared progress dialog and a registration check
 * for a friend's phone number. On a successful check the friend is saved or updated locally as a
 * sent request with status 1, and a subscription is requested. On failure the friend is saved as
 * not registered with status 0. The dialog is hidden first in both callbacks, so it closes even if
 * a later step throws.
 */
package com.app.rcn.views;

import android.text.TextUtils;

import com.app.rcn.R;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.RavnHandler;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Constants.Constants;

public class ContactActivity extends BaseActivity {
    protected void showpDialog(String message){
        CommonProgressDialog.showDialog(this,message);
    }

    protected void hidepDialog() {
        CommonProgressDialog.dismissDialog();
    }

    /**
     * The request always uses "en" as the language and the friend's phone number as the lookup
     * key.
     */
    protected void isFriendRegistered(final DBRavnUser friend){
        showpDialog(getResources().getString(R.string.loading));
        APIHandler.shared().isRegisteredInRavn(ContactActivity.this, "en", friend.getPhoneNumber(), new APIListener() {
            @Override
            public void success(Object json) {
                hidepDialog();
                try {
                    friend.setPhoneNumber(friend.getPhoneNumber());
                    // A friend with no name is stored under their phone number, so the contact
                    // always shows some label.
                    if (TextUtils.isEmpty(friend.getName())) {
                        friend.setName(friend.getPhoneNumber());
                    }
                    // The local record is looked up by phone number as the user name. A new friend
                    // is saved as passed. An existing record keeps its own name unless that name
                    // is empty.
                    if (DBRavnUser.ravnUserOfUserName(friend.getPhoneNumber()) == null) {
                        friend.setStatus(1);
                        friend.setUserStatus(Constants.UserStatus.SentRequest);
                        friend.save();
                    } else {
                        DBRavnUser existingFriend = DBRavnUser.ravnUserOfUserName(friend.getPhoneNumber());
                        if (TextUtils.isEmpty(existingFriend.getName())) {
                            existingFriend.setName(friend.getName());
                        }
                        existingFriend.setStatus(1);
                        existingFriend.setUserStatus(Constants.UserStatus.SentRequest);
                        existingFriend.save();

                    }
                    // The subscription request uses the passed friend object, not the stored
                    // record, even when an existing record was updated.
                    RavnHandler.shared().requestSubstription(friend, ContactActivity.this);
                } catch (Exception ex) {

                }
            }

            @Override
            public void failure(Object error) {
                hidepDialog();
                String name = friend.getName();
                String phone = friend.getPhoneNumber();
                // On failure a fresh user object is built from the friend's phone and name with
                // status 0 and NotRegistered, and saved.
                DBRavnUser friendUser = new DBRavnUser(phone, name, 0, Constants.UserStatus.NotRegistered);
                friendUser.save();
            }
        });
    }
}
