/*
 * Holds a text view and a button image for a call entry in the list, found once so the adapter can
 * fill the text and attach the tap handler.
 */
package com.app.rcn.views.customViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.rcn.R;

public class VideoCallViewHolder extends RecyclerView.ViewHolder {
    public TextView callTextView;
    public ImageView imgCallBtn;
    public VideoCallViewHolder(View itemView) {
        super(itemView);
        callTextView=itemView.findViewById(R.id.tvCallFromName);
        imgCallBtn=itemView.findViewById(R.id.imgcallBtn);
    }
}
