/*
 * Caches the widgets of an image-message row: the picture, a download overlay, an upload progress
 * bar, a resend button and a no-media fallback. It also holds the time, delivery status, date
 * header and unread banner. The adapter writes to these public fields on every bind, and since
 * holders are reused across positions, any view it changed keeps that state until it is bound
 * again.
 */
package com.app.rcn.views.customViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.rcn.R;

public class ImageViewHolder extends RecyclerView.ViewHolder {
    //image
    public TextView textView_fromId_forImage, textViewUnreadMsg, textViewHeader, tvTime, tvDeliveredStatus;
    public LinearLayout llimage, ll_no_media;
    public ImageView imgMessage, btnResendImage, tvStatus;
    public RelativeLayout bubble_layout_parent_image, rlNewMsg, rl_bubble_layout, rl_dwnld_img;
    public ProgressBar progressbar_upload;

    public ImageViewHolder(View view) {
        super(view);
        tvDeliveredStatus = (TextView) view.findViewById(R.id.tvDeliveredStatus);
        //image
        llimage = (LinearLayout) view.findViewById(R.id.llimage);
        textView_fromId_forImage = (TextView) view.findViewById(R.id.textView_fromId_forImage);
        imgMessage = (ImageView) view.findViewById(R.id.imgMessage);
        // progressbar_upload and rl_dwnld_img are distinct views, so the adapter can toggle upload
        // progress and the download overlay separately.
        progressbar_upload = (ProgressBar) view.findViewById(R.id.progressbar_upload);
        rl_dwnld_img = (RelativeLayout) view.findViewById(R.id.rl_dwnld_img);
        btnResendImage = (ImageView) view.findViewById(R.id.btnResendImage);
        tvStatus = (ImageView) view.findViewById(R.id.tvStatus);
        tvTime = (TextView) view.findViewById(R.id.tvTime);
        bubble_layout_parent_image = (RelativeLayout) view.findViewById(R.id.bubble_layout_parent_image);
        // ll_no_media is resolved here next to llimage, so both layouts are reachable from one
        // holder when binding.
        ll_no_media = (LinearLayout) view.findViewById(R.id.ll_no_media);
        textViewUnreadMsg = (TextView) view.findViewById(R.id.txtview_unread_msg);
        textViewHeader = (TextView) view.findViewById(R.id.tvDateHeader);
        rlNewMsg = (RelativeLayout) view.findViewById(R.id.rl_new_msg);
        rl_bubble_layout = (RelativeLayout) view.findViewById(R.id.rl_bubble_layout);
    }
}
