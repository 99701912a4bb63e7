/*
 * Persists per-user delivery status of group messages as Sugar ORM rows, each holding a group id,
 * message id, user id, an integer status and a creation time. Static helpers run finds and raw SQL
 * against the DB_GROUP_STATUS table. They read rows by group, message and user, update the status
 * in place, or clear the whole table. Instances sort by their date, with the newest first.
 */
package com.app.rcn.database;

import com.app.rcn.utils.IBinder;
import com.app.rcn.utils.Utils;
import com.orm.SugarRecord;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DBGroupStatus extends SugarRecord implements IBinder, Comparable<DBGroupStatus> {

    /**
     * Starts as a single space, so a row built with the no-argument constructor still has a
     * non-null name.
     */
    private String groupName = " ";
    private String groupId;
    private String userId;
    private String messageId;
    private int status;
    private Date date;


    /**
     * Empty constructor that Sugar ORM uses to build instances when loading rows; it leaves date
     * null and the ids unset.
     */
    public DBGroupStatus() {
    }

    /**
     * Stamps the current time on creation, which compareTo later uses for ordering.
     */
    public DBGroupStatus(String groupName, String groupId, String userId, String messageId, int status) {
        this.groupName = groupName;
        this.groupId = groupId;
        this.userId = userId;
        this.messageId = messageId;
        this.status = status;
        setDate(new Date());
    }

    public static List<DBGroupStatus> getGroupInfo(String groupId) {
        return find(DBGroupStatus.class, "GROUP_ID = ?", groupId);
    }

    public static List<DBGroupStatus> getGroupInfo(String groupId, String messageId, String userId) {
        return find(DBGroupStatus.class, "GROUP_ID = ? AND MESSAGE_ID = ? AND USER_ID = ?", groupId, messageId, userId);
    }

    /**
     * Although this is an instance method, it ignores this row and iterates over every stored row
     * of the table.
     */
    public Iterator<DBGroupStatus> getGroupStatus() {
        return DBGroupStatus.findAll(DBGroupStatus.class);
    }


    // Newest first
    @Override
    public int compareTo(DBGroupStatus status) {
        // Compares the argument's date against this one, reversing natural order, so the row with
        // the later date sorts earlier.
        return status.getDate().compareTo(getDate());
    }

    public static void deleteRecords() {
        executeQuery("DELETE FROM DB_GROUP_STATUS");
    }


    public static void updateStatus(String groupId, String userId, int statusId) {
        // Matches on group and user only, so every message row for that user in the group gets the
        // new status; the int is bound as a string parameter.
        SugarRecord.executeQuery("UPDATE DB_GROUP_STATUS SET status = ? WHERE GROUP_ID = ? AND USER_ID = ? ", String.valueOf(statusId), groupId, userId);
    }

    public static void updateReadStatus(String groupId, String messageId, String userId, int statusId) {
        // Same update as updateStatus, but narrowed to a single message by also matching
        // MESSAGE_ID.
        SugarRecord.executeQuery("UPDATE DB_GROUP_STATUS SET status = ? WHERE GROUP_ID = ? AND MESSAGE_ID = ? AND USER_ID = ? ", String.valueOf(statusId), groupId, messageId, userId);
    }


    /**
     * Returns the rows with status 6 for this message in this group; if the query throws, the
     * exception is reported and null is returned, so callers must handle null.
     */
    public static List<DBGroupStatus> getAllSeenGroupUsers(String messageId, String groupId) {

        List<DBGroupStatus> dbGroupStatuses = null;
        try {
            dbGroupStatuses = findWithQuery(DBGroupStatus.class, "SELECT * FROM DB_GROUP_STATUS WHERE GROUP_ID = ? AND MESSAGE_ID = ? AND STATUS = 6", groupId, messageId);
        } catch (Exception e) {
            Utils.reportException(e);
        }
        if (dbGroupStatuses == null) {
            return null;
        }
        return dbGroupStatuses;
    }

    /**
     * Works like getAllSeenGroupUsers, but selects the rows with status 5.
     */
    public static List<DBGroupStatus> getAllDeliveredGroupUsers(String messageId, String groupId) {

        List<DBGroupStatus> dbGroupStatuses = null;
        try {
            dbGroupStatuses = findWithQuery(DBGroupStatus.class, "SELECT * FROM DB_GROUP_STATUS WHERE GROUP_ID = ? AND MESSAGE_ID = ? AND STATUS = 5", groupId, messageId);
        } catch (Exception e) {
            Utils.reportException(e);
        }

        if (dbGroupStatuses == null) {
            return null;
        }
        return dbGroupStatuses;
    }

    /**
     * Appends a fixed suffix to groupId before matching, so callers pass the bare id; LIMIT 1
     * keeps the list to at most one row, and the method returns null if the query fails.
     */
    public static List<DBGroupStatus> getMessageStatus(String messageId, String groupId) {

        List<DBGroupStatus> dbGroupStatuses = null;
        try {
            dbGroupStatuses = findWithQuery(DBGroupStatus.class, "SELECT * FROM DB_GROUP_STATUS" +
                    " WHERE GROUP_ID = ? AND MESSAGE_ID = ? LIMIT 1  ", groupId + "@muclight.203.0.113.10", messageId);
        } catch (Exception e) {
            Utils.reportException(e);
        }

        if (dbGroupStatuses == null) {
            return null;
        }
        return dbGroupStatuses;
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
    public void setName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public String getName() {
        return groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
