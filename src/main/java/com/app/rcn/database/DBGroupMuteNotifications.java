/*
 * Records a per-group mute setting as an int in the Sugar ORM table DB_GROUP_MUTE_NOTIFICATIONS,
 * with groupId unique so there is one row per group. A row is read with getGroupInfo, changed with
 * updateGroupMuteNotification, and the whole table is cleared with deleteRecords.
 */
package com.app.rcn.database;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

import java.util.List;

public class DBGroupMuteNotifications extends SugarRecord {

    private static String TAG = "DBGroupMuteNotifications";
    @Unique
    private String groupId;
    /**
     * An int, not a boolean, so callers decide which values mean muted; the getter returns it
     * unchanged.
     */
    private int isMuteNotification;

    public int isMuteNotification() {
        return isMuteNotification;
    }

    public void setMuteNotification(int muteNotification) {
        isMuteNotification = muteNotification;
    }

    public DBGroupMuteNotifications() {

    }

    public DBGroupMuteNotifications(String groupId, int isMuteNotification) {
        this.groupId = groupId;
        this.isMuteNotification = isMuteNotification;
    }

    public static DBGroupMuteNotifications getGroupInfo(String groupId) {
        List<DBGroupMuteNotifications> muteNotifications = DBGroupMuteNotifications.find(DBGroupMuteNotifications.class, "GROUP_ID = ?", groupId);
        // Returns the first matching row, or null when the group has none.
        if (muteNotifications != null && muteNotifications.size() > 0)
            return muteNotifications.get(0);
        return null;
    }

    public String getGroupId() {
        return groupId;
    }

    public static void deleteRecords() {
        DBGroupMuteNotifications.executeQuery("DELETE FROM DB_GROUP_MUTE_NOTIFICATIONS");
    }

    public static void updateGroupMuteNotification(String groupId, int isMuteNotification) {
        // The int is joined into the SQL as a quoted literal (1 becomes '1') while groupId is
        // bound as a parameter; only an existing row is changed.
        executeQuery("UPDATE DB_GROUP_MUTE_NOTIFICATIONS SET IS_MUTE_NOTIFICATION = '" + isMuteNotification + "' WHERE GROUP_ID = ?", groupId);
    }

}
