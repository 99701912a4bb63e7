package com.app.rcn.database;

import com.orm.SugarRecord;

/**
 * A gallery album, named after whom its media belongs to: "me" for the own media, or a user name
 * or group id.
 */
public class DBAlbum extends SugarRecord {

    private String name;

    public DBAlbum() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
