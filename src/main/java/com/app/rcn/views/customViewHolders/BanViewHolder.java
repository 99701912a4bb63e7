/*
 * Keeps the single text view of a ban row, so the adapter can set its message directly when
 * binding.
 */
package com.app.rcn.views.customViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.app.rcn.R;

public class BanViewHolder extends RecyclerView.ViewHolder {
    public TextView textViewBan;
    public BanViewHolder(View view) {
        super(view);
        textViewBan = (TextView) view.findViewById(R.id.textView_ban);
    }
}
