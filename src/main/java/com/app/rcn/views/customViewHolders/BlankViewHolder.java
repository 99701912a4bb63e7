/*
 * Wraps a row view without looking up any children, for rows where nothing is bound.
 */
package com.app.rcn.views.customViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BlankViewHolder extends RecyclerView.ViewHolder {
    public BlankViewHolder(View v) {
        super(v);
    }
}
