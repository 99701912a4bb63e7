/*
 * Saves the admins of each group in the Sugar ORM table DB_GROUP_INFO_ADMINS, one row per group id
 * with the admins kept as a single string. Callers read a group's row through getGroupInfo and
 * rewrite its admins column through updateGroupAdmins.
 */
package com.app.rcn.database;

import com.orm.SugarRecord;

import java.util.List;

public class DBGroupInfoAdmins extends SugarRecord {

    String groupId;
    String admins;

    public DBGroupInfoAdmins() {
    }

    public DBGroupInfoAdmins(String groupId, String admins) {
        this.groupId = groupId;
        this.admins = admins;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getAdmins() {
        return admins;
    }

    public void setAdmins(String admins) {
        this.admins = admins;
    }

    public static DBGroupInfoAdmins getGroupInfo(String groupId) {
        List<DBGroupInfoAdmins> ravnGroupInfoes = DBGroupInfoAdmins.find(DBGroupInfoAdmins.class, "GROUP_ID = ?", groupId);
        // Returns the first matching row, or null when the group has none.
        if (ravnGroupInfoes != null && ravnGroupInfoes.size() > 0)
            return ravnGroupInfoes.get(0);
        return null;
    }

    public static void updateGroupAdmins(String groupId, String admins) {
        // executeQuery is a static SugarRecord method, so calling it through
        // DBGroupMuteNotifications still runs this SQL, which targets DB_GROUP_INFO_ADMINS.
        com.app.rcn.database.DBGroupMuteNotifications.executeQuery("UPDATE DB_GROUP_INFO_ADMINS SET ADMINS = ? WHERE GROUP_ID = ?", admins, groupId);
    }

}
