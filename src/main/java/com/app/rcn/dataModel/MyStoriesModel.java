package com.app.rcn.dataModel;

import com.app.rcn.database.DBMessage;

import java.util.Date;
import java.util.List;

/**
 * The own stories of one day: the day's date, its weekday number as text and its story messages.
 */
public class MyStoriesModel {

    private Date date;
    private String day;
    private List<DBMessage> list;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public List<DBMessage> getList() {
        return list;
    }

    public void setList(List<DBMessage> list) {
        this.list = list;
    }
}
