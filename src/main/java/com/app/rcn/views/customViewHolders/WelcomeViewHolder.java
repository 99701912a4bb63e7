/*
 * Holds the single text view of the welcome row, looked up once so the adapter can set its text
 * without searching the layout again.
 */
package com.app.rcn.views.customViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.app.rcn.R;

public class WelcomeViewHolder extends RecyclerView.ViewHolder {
    public TextView textViewWelcome;
    public WelcomeViewHolder(View itemView) {
        super(itemView);
        textViewWelcome = itemView.findViewById(R.id.textView_welcome);
    }
}
