/*
 * Persists chat group details (name, members, admin, last message time and id, image update time,
 * a secured flag) in the Sugar ORM table DB_GROUP_INFO, keyed by a unique groupId. Static helpers
 * look groups up, search them by name, list them all and update single columns through raw SQL
 * filtered by GROUP_ID. The in-memory date, set by the field constructors, drives compareTo, which
 * puts groups with the latest date first.
 */
package com.app.rcn.database;

import com.app.rcn.utils.IBinder;
import com.orm.SugarRecord;
import com.orm.dsl.Unique;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DBGroupInfo extends SugarRecord implements IBinder, Comparable<DBGroupInfo> {

    private static String TAG = "DBGroupInfo";
    /**
     * Starts as a single space, not null, so a group made with the no-arg constructor still has a
     * non-null name.
     */
    private String groupName = " ";
    private String groupMembers;
    private String groupAdmin;

    /**
     * Sugar ORM turns this into a unique constraint on GROUP_ID, so getGroup and the updates
     * address at most one row.
     */
    @Unique
    private String groupId;
    private String lastMessageTime;
    private String lastMessageId;
    private String imageUpdateTime;
    private Date date;
    private boolean contactSecured;

    @Override
    public void setName(String name) {
        groupName = name;
    }


    public DBGroupInfo() {

    }

    public DBGroupInfo(String groupName, String groupMembers, String groupAdmin, String groupId) {
        this.groupName = groupName;
        this.groupMembers = groupMembers;
        this.groupAdmin = groupAdmin;
        this.groupId = groupId;
        // The date is stamped at construction; the no-arg constructor leaves it null, and
        // compareTo then throws on such objects.
        setDate(new Date());
    }

    public DBGroupInfo(String groupName, String groupMembers, String groupAdmin, String groupId, String lastMessageTime) {
        this.groupName = groupName;
        this.groupMembers = groupMembers;
        this.groupAdmin = groupAdmin;
        this.groupId = groupId;
        this.lastMessageTime = lastMessageTime;
        setDate(new Date());

    }

    public boolean isContactSecured() {
        return contactSecured;
    }

    public void setContactSecured(boolean contactSecured) {
        this.contactSecured = contactSecured;
    }

    public static List<DBGroupInfo> getGroupInfo(String groupId) {
        // Unlike getGroup, this returns the full list from Sugar and lets query exceptions
        // propagate.
        return DBGroupInfo.find(DBGroupInfo.class, "GROUP_ID = ?", groupId);
    }

    public static DBGroupInfo getGroup(String groupId) {

        try {
            // Exceptions are swallowed, so a failed query and a missing group both return null.
            List<DBGroupInfo> dbGroupInfoList = DBGroupInfo.findWithQuery(DBGroupInfo.class, "SELECT * FROM DB_GROUP_INFO WHERE GROUP_ID = ?", groupId);
            if (dbGroupInfoList != null && dbGroupInfoList.size() > 0) {


                return dbGroupInfoList.get(0);
            }

        } catch (Exception ignored) {
        }
        return null;

    }

    public static Iterator<DBGroupInfo> getGroupInfos() {
        return DBGroupInfo.findAll(DBGroupInfo.class);
    }

    /**
     * The Boolean is unboxed, so passing null throws; true filters on the stored value "1", while
     * false returns every group rather than only unsecured ones.
     */
    Iterator<DBGroupInfo> getGroupInfos(Boolean contactSecured) {
        if (contactSecured) {
            return DBGroupInfo.find(DBGroupInfo.class, "contact_secured = ?",
                    "1").iterator();
        } else
            return DBGroupInfo.findAll(DBGroupInfo.class);

    }

    public static void updateGroupMembers(String groupId, String groupMembers) {
        executeQuery("UPDATE DB_GROUP_INFO SET GROUP_MEMBERS = ? WHERE GROUP_ID = ?", groupMembers, groupId);
    }

    public static void updateGroupDesc(String groupId, String lastMessageTime) {
        // Runs the same statement as updateGroupLastMessageTime.
        executeQuery("UPDATE DB_GROUP_INFO SET LAST_MESSAGE_TIME = ? WHERE GROUP_ID = ?", lastMessageTime, groupId);
    }

    @Override
    public String getName() {
        return groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(String groupMembers) {
        this.groupMembers = groupMembers;
    }

    public void setGroupAdmin(String groupAdmin) {
        this.groupAdmin = groupAdmin;
    }

    public String getLastMessageId() {
        return lastMessageId;
    }

    public String getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(String lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public String getGroupAdmin() {
        return groupAdmin;
    }

    public String getImageUpdateTime() {
        return imageUpdateTime;
    }

    public void setImageUpdateTime(String imageUpdateTime) {
        this.imageUpdateTime = imageUpdateTime;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public int compareTo(DBGroupInfo dbGroupInfo) {
        // Compares the other object's date against this one, reversing natural order: a group
        // dated today sorts before one dated yesterday, so sorting lists newest first.
        return dbGroupInfo.getDate().compareTo(getDate());
    }

    public static void deleteRecords() {
        DBGroupInfo.executeQuery("DELETE FROM DB_GROUP_INFO");
    }

    public static List<DBGroupInfo> ravnGroupSearch(String groupName) {
        // A null query returns null instead of an empty list, so callers must check both cases.
        if (groupName == null)
            return null;

        // Wrapping in % turns LIKE into a substring match: "team" becomes "%team%" and matches a
        // group named "Dev Team".
        groupName = "%" + groupName + "%";
        List<DBGroupInfo> searchResults = new ArrayList<>();

        List<DBGroupInfo> groupSearches = DBGroupInfo.find(DBGroupInfo.class, "GROUP_NAME LIKE ?", groupName);
        if (groupSearches != null && groupSearches.size() > 0) {
            searchResults.addAll(groupSearches);
        }

        return searchResults;
    }

    public static List<DBGroupInfo> ravnAllGroups() {

        // A fresh ArrayList is returned, so callers can change it without touching the list Sugar
        // returned.
        List<DBGroupInfo> searchResults = new ArrayList<>();

        List<DBGroupInfo> groupSearches = DBGroupInfo.listAll(DBGroupInfo.class);
        if (groupSearches.size() > 0) {
            searchResults.addAll(groupSearches);
        }

        return searchResults;
    }

    public static void updateGroupName(String groupId, String email) {
        // The value passed as email is written into GROUP_NAME.
        executeQuery("UPDATE DB_GROUP_INFO SET GROUP_NAME = ? WHERE GROUP_ID = ?", email, groupId);
    }

    public static void updateGroupLastMessageTime(String groupId, String lastMessageTime) {
        executeQuery("UPDATE DB_GROUP_INFO SET LAST_MESSAGE_TIME = ? WHERE GROUP_ID = ?", lastMessageTime, groupId);
    }

    public static void updateGroupLastMessageId(String groupId, String lastMessageId) {
        executeQuery("UPDATE DB_GROUP_INFO SET LAST_MESSAGE_ID = ? WHERE GROUP_ID = ?", lastMessageId, groupId);
    }

    public static void updateGroupImageUpdateTime(String groupId, String imageUpdateTime) {
        executeQuery("UPDATE DB_GROUP_INFO SET IMAGE_UPDATE_TIME = ? WHERE GROUP_ID = ?", imageUpdateTime, groupId);
    }

    public static void updateGroupAdmin(String groupId, String admin) {
        executeQuery("UPDATE DB_GROUP_INFO SET GROUP_ADMIN = ? WHERE GROUP_ID = ?", admin, groupId);
    }

    public static List<DBGroupInfo> getAllMessagesGroupBy() {


        try {

            // Orders by LAST_MESSAGE_ID descending; any exception is swallowed and returned as
            // null.
            List<DBGroupInfo> dbGroupInfoList = DBGroupInfo.findWithQuery(DBGroupInfo.class, "SELECT * FROM DB_GROUP_INFO ORDER BY LAST_MESSAGE_ID DESC");


            if (dbGroupInfoList == null) {
                return null;
            }
            return dbGroupInfoList;

        } catch (Exception ignored) {
            return null;
        }
    }


}
