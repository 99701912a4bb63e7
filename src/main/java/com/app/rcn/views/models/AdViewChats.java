package com.app.rcn.views.models;

import com.app.rcn.utils.IBinder;

import java.util.Date;

/**
 * The ad row of the chat and group lists. It stands in those lists beside the chats and is kept
 * whatever the list is filtered by.
 */
public class AdViewChats implements IBinder {

    private String name;
    private Date date;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public void setDate(Date date) {
        this.date = date;
    }
}
