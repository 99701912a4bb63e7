package com.app.rcn.views;

import android.util.Log;

import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The group chat screen: a chat screen for a group. Only what other classes name is here so far.
 */
public class GroupChatActivity extends ChatActivity {
    private static final String TAG = GroupChatActivity.class.getSimpleName();

    /** The user names of the members of this screen's group ("groupId" extra), for mentions. */
    public List<String> getGroupMemberNames() {
        List<String> names = new ArrayList<>();
        DBGroupInfo group = DBGroupInfo.getGroup(getIntent().getStringExtra("groupId"));
        if (group == null || group.getGroupMembers() == null) {
            return names;
        }
        try {
            JSONArray members = new JSONArray(group.getGroupMembers());
            for (int i = 0; i < members.length(); i++) {
                names.add(Utils.getPlainJid(members.getString(i)));
            }
        } catch (JSONException e) {
            Log.e(TAG, "group members of " + group.getGroupId(), e);
        }
        return names;
    }
}
