/*
 * Holds the one text view of its row layout, found once at construction so that binding sets its
 * text without another lookup.
 */
package com.app.rcn.views.customViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.app.rcn.R;

public class KorrexViewHolder extends RecyclerView.ViewHolder {
    public TextView textView_korrex;

    public KorrexViewHolder(View view) {
        super(view);
        textView_korrex = (TextView) view.findViewById(R.id.textView_korrex);
    }
}
