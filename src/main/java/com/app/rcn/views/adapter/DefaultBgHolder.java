/*
 * Base holder for the background adapter; bindType is an empty hook that subclasses override.
 */
package com.app.rcn.views.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DefaultBgHolder extends RecyclerView.ViewHolder {
    public DefaultBgHolder(View itemView) {
        super(itemView);
    }

    public void bindType(int id){}
}
