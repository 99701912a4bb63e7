/*
 * Lazily created, process-wide holder for a single DBFile reference, which callers set, read and
 * reset. clearInstanceData does nothing if getInstance has never been called.
 */
package com.app.rcn.utils;

import com.app.rcn.database.DBFile;

public class DBFileLatestInstance {
    private static DBFileLatestInstance instance = null;
    private DBFile dbFile = null;

    protected DBFileLatestInstance() {
        // Exists only to defeat instantiation.
    }

    public static DBFileLatestInstance getInstance() {
        if (instance == null) {
            instance = new DBFileLatestInstance();
        }
        return instance;

    }

    public static void clearInstanceData() {
        if (instance != null) {
            instance.setDBFile(null);
        }
    }

    public DBFile getDBFile() {
        return dbFile;
    }

    public void setDBFile(DBFile dbFile) {
        this.dbFile = dbFile;
    }
}
