/*
 * A RecyclerView holder that keeps only its item view; bindType has an empty body, so binding a
 * MediaData leaves the view unchanged.
 */
package com.app.rcn.views.gallery.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.app.rcn.dataModel.MediaData;

public class CustomMediaHolder extends RecyclerView.ViewHolder {
    public CustomMediaHolder(View itemView) {
        super(itemView);
    }

    public void bindType(MediaData galleryPicture) {

    }
}
