/*
 * Caches the widgets of a row whose content is the image in imgGBoard, plus the sender label,
 * time, delivery status, date header and unread banner. The adapter can then bind each position
 * through public fields.
 */
package com.app.rcn.views.customViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.rcn.R;

public class GBoardViewHolder extends RecyclerView.ViewHolder {

    public TextView textView_fromId_forGBoard, tvTime, textViewHeader, textViewUnreadMsg;
    public RelativeLayout rl_bubble_layout, bubble_layout_parent_GBoard,rlNewMsg,relativeMsg;
    public LinearLayout bubble_layout;
    public ImageView imgGBoard, tvStatus;
    public TextView tvDeliveredStatus;

    public GBoardViewHolder(View view) {
        super(view);
        // The lookups are independent of one another, so their order here does not matter. A
        // missing id leaves only that field null.
        tvDeliveredStatus = (TextView) view.findViewById(R.id.tvDeliveredStatus);
        tvStatus = (ImageView) view.findViewById(R.id.tvStatus);
        tvTime = (TextView) view.findViewById(R.id.tvTime);
        bubble_layout_parent_GBoard = (RelativeLayout) view.findViewById(R.id.bubble_layout_parent_GBoard);
        relativeMsg = (RelativeLayout) view.findViewById(R.id.relativeMsg);
        bubble_layout = (LinearLayout) view.findViewById(R.id.bubble_layout);
        rl_bubble_layout = (RelativeLayout) view.findViewById(R.id.rl_bubble_layout);
        textView_fromId_forGBoard = (TextView) view.findViewById(R.id.textView_fromId_forGBoard);
        // imgGBoard is the only content view. This holder has no progress bar or resend button, so
        // nothing here tracks transfer state.
        imgGBoard = (ImageView) view.findViewById(R.id.imgGBoard);
        textViewUnreadMsg = (TextView) view.findViewById(R.id.txtview_unread_msg);
        textViewHeader = (TextView) view.findViewById(R.id.tvDateHeader);
        rlNewMsg = (RelativeLayout) view.findViewById(R.id.rl_new_msg);
    }
}
