/*
 * Caches the views of a plain text message row, looked up once in the constructor, so an adapter
 * can set the text, time, status icon and headers on each bind. It holds no logic of its own.
 */
package com.app.rcn.views.customViewHolders;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.rcn.R;

public class TextViewHolder extends RecyclerView.ViewHolder {
    public TextView tvDeliveredStatus ;
    public TextView fromId;
    public AppCompatTextView message_text;
    public ImageView tvStatus;
    public TextView tvTime;
    public RelativeLayout bubble_layout_parent;
    public RelativeLayout relativeMsg ;

    public LinearLayout bubble_layout;
    public LinearLayout ll_text;

    public RelativeLayout rl_bubble_layout;
    public FrameLayout linkContainer;
    public TextView textViewUnreadMsg;
    public TextView textViewHeader;
    public RelativeLayout rlNewMsg;

    /**
     * Every field is public and may be null when the inflated layout lacks its id, since
     * findViewById returns null in that case. No side flag is taken, so sent and received rows
     * differ only by the layout passed in and by the binding code.
     */
    public TextViewHolder(View itemView) {
        super(itemView);
        tvDeliveredStatus =  itemView.findViewById(R.id.tvDeliveredStatus);
        fromId = (TextView) itemView.findViewById(R.id.fromId);
        message_text =  itemView.findViewById(R.id.message_text);
        tvStatus = itemView.findViewById(R.id.tvStatus);
        tvTime =  itemView.findViewById(R.id.tvTime);

        bubble_layout_parent =  itemView.findViewById(R.id.bubble_layout_parent);

        relativeMsg = (RelativeLayout) itemView.findViewById(R.id.relativeMsg);
        ll_text = (LinearLayout) itemView.findViewById(R.id.ll_text);
        bubble_layout = (LinearLayout) itemView.findViewById(R.id.bubble_layout);

        rl_bubble_layout = (RelativeLayout) itemView.findViewById(R.id.rl_bubble_layout);

        linkContainer = itemView.findViewById(R.id.linkContainer);
        textViewUnreadMsg = itemView.findViewById(R.id.txtview_unread_msg);

        textViewHeader = itemView.findViewById(R.id.tvDateHeader);

        rlNewMsg = (RelativeLayout) itemView.findViewById(R.id.rl_new_msg);

    }
}
