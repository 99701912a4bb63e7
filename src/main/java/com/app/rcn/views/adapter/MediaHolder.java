/*
 * Wraps a media row's view for RecyclerView; bindType takes the row's MediaData.
 */
package com.app.rcn.views.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.app.rcn.dataModel.MediaData;

public class MediaHolder extends RecyclerView.ViewHolder {


    public MediaHolder(View itemView) {
        super(itemView);
    }

    public void bindType(MediaData data) {

    }
}
