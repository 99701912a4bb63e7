/*
 * Stores a mapping from an acknowledgement id to the message id it refers to, as Sugar ORM rows in
 * DB_MESSAGE_ACK. Lookups and single-row deletes go through the ack id, which is declared unique.
 */
package com.app.rcn.database;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

import java.util.List;

public class DBMessageAck extends SugarRecord {
    private static String TAG = "DBMessageAck";

    //Database table columns
    @Unique
    private String ackId;
    private String messageId;

    public String getAckId() {
        return ackId;
    }

    public void setAckId(String ackId) {
        this.ackId = ackId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public DBMessageAck() {
    }

    public DBMessageAck(String messageId, String ackId) {
        this.messageId = messageId;
        this.ackId = ackId;
    }

    /**
     * Returns the first record with that ack id, or null when none matches; callers read the
     * message id from the returned record.
     */
    public static DBMessageAck getMessageIdFromAckId(String ackId) {

        DBMessageAck dbMessageAck = null;
        List<DBMessageAck> list = find(DBMessageAck.class, "ACK_ID = ?", ackId);
        if (list != null && list.size() > 0) {
            dbMessageAck = list.get(0);
        }
        return dbMessageAck;
    }

    public static void deleteRecords() {
        executeQuery("DELETE FROM DB_MESSAGE_ACK");
    }

    /**
     * Removes only the rows whose ack id matches, unlike deleteRecords, which clears the whole
     * table.
     */
    public static void deleteOneRecords(String ackId) {
        executeQuery("DELETE FROM DB_MESSAGE_ACK WHERE ACK_ID = ?", ackId);
    }
}
