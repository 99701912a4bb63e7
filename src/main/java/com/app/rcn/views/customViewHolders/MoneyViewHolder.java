/*
 * Holds the views of a money or payment message row so an adapter can bind them without repeated
 * lookups; it sets no text, visibility or listeners itself. Every field is public and is filled
 * once in the constructor. The adapter that binds this holder decides what each view shows and
 * what each tap does.
 */
package com.app.rcn.views.customViewHolders;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.rcn.R;

public class MoneyViewHolder extends RecyclerView.ViewHolder {
    public TextView tvDeliveredStatus;
    public ImageView tvStatus;
    public AppCompatTextView textView_amount;
    public AppCompatTextView textView_remarks;
    public TextView tvTime;

    public RelativeLayout relativeMsg ;
    public RelativeLayout bubble_layout_parent;

    public LinearLayout bubble_layout;
    public LinearLayout ll_text;

    public RelativeLayout rl_bubble_layout;
    public TextView textViewUnreadMsg;
    public TextView textViewHeader;
    public RelativeLayout rlNewMsg;
    public LinearLayout linearLayout_payment_option;
    public TextView textView_pay_now;
    public TextView textView_cancel;
    public TextView textView_transactionid;
    public TextView textView_invoice_link;
    public TextView text_title;
    public TextView textView_decline;

    /**
     * Each lookup searches the inflated row. findViewById returns null for an id the layout lacks,
     * so a field can be null if this holder is given a layout without that view. Unlike
     * LocationViewHolder, no side flag is taken, so alignment and colours for sent or received
     * rows are left to the binding code.
     */
    public MoneyViewHolder(View itemView) {
        super(itemView);
        tvDeliveredStatus =  itemView.findViewById(R.id.tvDeliveredStatus);
        tvStatus = itemView.findViewById(R.id.tvStatus);
        textView_amount =  itemView.findViewById(R.id.textView_amount);
        textView_remarks =  itemView.findViewById(R.id.textView_remarks);
        tvTime =  itemView.findViewById(R.id.tvTime);

        bubble_layout_parent =  itemView.findViewById(R.id.bubble_layout_parent);

        relativeMsg = (RelativeLayout) itemView.findViewById(R.id.relativeMsg);
        ll_text = (LinearLayout) itemView.findViewById(R.id.ll_text);
        bubble_layout = (LinearLayout) itemView.findViewById(R.id.bubble_layout);

        rl_bubble_layout = (RelativeLayout) itemView.findViewById(R.id.rl_bubble_layout);
        textViewUnreadMsg = itemView.findViewById(R.id.txtview_unread_msg);
        textViewHeader = itemView.findViewById(R.id.tvDateHeader);
        rlNewMsg = (RelativeLayout) itemView.findViewById(R.id.rl_new_msg);
        // The payment option row and its pay, cancel and decline views are looked up together;
        // showing or hiding them for each message is done outside this class.
        linearLayout_payment_option = (LinearLayout) itemView.findViewById(R.id.linearLayout_payment_option);
        textView_decline= (TextView) itemView.findViewById(R.id.textView_decline);
        textView_pay_now = (TextView) itemView.findViewById(R.id.textView_pay_now);
        textView_cancel = (TextView) itemView.findViewById(R.id.textView_cancel);
        textView_transactionid = (TextView) itemView.findViewById(R.id.textView_transactionid);
        textView_invoice_link= (TextView) itemView.findViewById(R.id.textView_invoice_link);
        text_title = (TextView) itemView.findViewById(R.id.text_title);

    }
}
