/*
 * Caches the caller-name label and the call button from one row view, so the adapter can bind each
 * position without repeating the lookups.
 */
package com.app.rcn.views.customViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.rcn.R;

public class AudioCallViewHolder extends RecyclerView.ViewHolder {

    public TextView callTextView;
    public ImageView imgCallBtn;
    public AudioCallViewHolder(View view) {
        super(view);
        callTextView = (TextView) view.findViewById(R.id.tvCallFromName);
        imgCallBtn= (ImageView) view.findViewById(R.id.imgcallBtn);
    }

}
