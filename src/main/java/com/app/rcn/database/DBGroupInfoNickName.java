/*
 * Keeps a nickname per group in the Sugar ORM table DB_GROUP_INFO_NICK_NAME, with groupId unique
 * so each group has at most one row. Callers fetch a group's row with getGroupInfo, change the
 * nickname column with updateGroupNickName, and clear the table with deleteRecords.
 */
package com.app.rcn.database;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

import java.util.List;

public class DBGroupInfoNickName extends SugarRecord {

    private static String TAG = "DBGroupMuteNotifications";
    @Unique
    private String groupId;
    private String groupInfoNickName;

    public String getGroupInfoNickName() {
        return groupInfoNickName;
    }

    public void setGroupInfoNickName(String groupInfoNickName) {
        this.groupInfoNickName = groupInfoNickName;
    }

    public DBGroupInfoNickName( ) {

    }

    public DBGroupInfoNickName(String groupId, String groupInfoNickName) {
        this.groupId = groupId;
        this.groupInfoNickName = groupInfoNickName;
    }

    public static DBGroupInfoNickName getGroupInfo(String groupId) {
        // Returns the first row for the group, or null when none exists.
        List<DBGroupInfoNickName> ravnGroupInfoes = DBGroupInfoNickName.find(DBGroupInfoNickName.class, "GROUP_ID = ?", groupId);
        if (ravnGroupInfoes != null && ravnGroupInfoes.size() > 0)
            return ravnGroupInfoes.get(0);
        return null;
    }

    public String getGroupId() {
        return groupId;
    }

    public static void deleteRecords() {
        DBGroupInfoNickName.executeQuery("DELETE FROM DB_GROUP_INFO_NICK_NAME");
    }

    public static void updateGroupNickName(String groupId, String groupInfoNickName) {
        // Changes only an existing row; if the group has no row yet, nothing is written, so a new
        // record must be saved first.
        executeQuery("UPDATE DB_GROUP_INFO_NICK_NAME SET GROUP_INFO_NICK_NAME = ? WHERE GROUP_ID = ?", groupInfoNickName, groupId);
    }

}
