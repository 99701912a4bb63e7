/*
 * Caches the widgets of a text-style row: sender label, message body, link container, timestamp,
 * delivery status, and the date header and unread banner. The adapter binds each position by
 * writing to these public fields.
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

public class ForwardViewHolder extends RecyclerView.ViewHolder {

   /**
    * message_text is typed AppCompatTextView, so the layout must supply that class or a subclass
    * at this id, or the cast in the constructor throws.
    */
   public AppCompatTextView message_text;
    public TextView fromId, tvTime, textViewHeader, textViewUnreadMsg,tvDeliveredStatus;
    public RelativeLayout bubble_layout_parent,rlNewMsg;
    public LinearLayout bubble_layout,ll_text;
    public RelativeLayout rl_bubble_layout, relativeMsg;
    public ImageView tvStatus;
    public FrameLayout linkContainer;

    public ForwardViewHolder(View view) {
        super(view);
        tvDeliveredStatus = (TextView) view.findViewById(R.id.tvDeliveredStatus);
        fromId = (TextView) view.findViewById(R.id.fromId);
        message_text = (AppCompatTextView) view.findViewById(R.id.message_text);
        tvStatus = (ImageView) view.findViewById(R.id.tvStatus);
        tvTime = (TextView) view.findViewById(R.id.tvTime);
        bubble_layout_parent = (RelativeLayout) view.findViewById(R.id.bubble_layout_parent);
        relativeMsg = (RelativeLayout) view.findViewById(R.id.relativeMsg);
        ll_text = (LinearLayout) view.findViewById(R.id.ll_text);
        bubble_layout = (LinearLayout) view.findViewById(R.id.bubble_layout);
        rl_bubble_layout = (RelativeLayout) view.findViewById(R.id.rl_bubble_layout);
        // linkContainer is a FrameLayout, a plain container the adapter can place child views into
        // when binding.
        linkContainer = (FrameLayout) view.findViewById(R.id.linkContainer);
        // The field names differ from their ids. These fields look up txtview_unread_msg and
        // tvDateHeader, the same ids the other row holders use for their unread banner and date
        // header.
        textViewUnreadMsg = (TextView) view.findViewById(R.id.txtview_unread_msg);
        textViewHeader = (TextView) view.findViewById(R.id.tvDateHeader);
        rlNewMsg = (RelativeLayout) view.findViewById(R.id.rl_new_msg);
    }
}
