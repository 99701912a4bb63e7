package com.app.rcn.events;

import android.app.Activity;

import com.app.rcn.database.DBBroadcast;

/**
 * Posted on a long press of a broadcast list. The subscriber offers the edits and reports the
 * chosen one back through the listener, with the broadcast.
 */
public class EventEditBroadcastList {

    private final Activity activity;
    private final OnClickEventEditBroadcast listener;
    private final DBBroadcast broadcast;

    public EventEditBroadcastList(Activity activity, OnClickEventEditBroadcast listener, DBBroadcast broadcast) {
        this.activity = activity;
        this.listener = listener;
        this.broadcast = broadcast;
    }

    public Activity getActivity() {
        return activity;
    }

    public OnClickEventEditBroadcast getListener() {
        return listener;
    }

    public DBBroadcast getBroadcast() {
        return broadcast;
    }

    public interface OnClickEventEditBroadcast {
        void onClickEditBroadcast(int eventId, Object object);
    }
}
