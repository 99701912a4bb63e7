package com.app.rcn.database;

import com.orm.SugarRecord;

import java.util.List;

/**
 * Sugar ORM record in table DB_BROADCAST_DESC: the description of a broadcast list, tied to it by
 * BROADCAST_ID.
 */
public class DBBroadcastDesc extends SugarRecord {

    private String broadcastId;
    private String description;

    public DBBroadcastDesc() {
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public static List<DBBroadcastDesc> getBroadcastInfo(String broadcastId) {
        return find(DBBroadcastDesc.class, "BROADCAST_ID = ?", broadcastId);
    }
}
