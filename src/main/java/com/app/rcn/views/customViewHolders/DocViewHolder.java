/*
 * Caches the widgets of a document-message row. These are the file name, size and icon, an upload
 * progress bar, a resend button, a no-media layout, the delivery status views, and the date header
 * and unread banner shared with other rows. The adapter reads and sets these public fields on each
 * bind instead of searching the view tree again.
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

public class DocViewHolder extends RecyclerView.ViewHolder {

    public TextView txtview_unread_msg, textView_fromId_forFile, txtFileSize, tvDateHeader, txtFilename, tvTime, tvDeliveredStatus;
    public RelativeLayout rl_bubble_layout, fileContainer, bubble_layout_parent_doc, relativeMsg, rl_new_msg;
    public ImageView imgDocumentIcon, btnResendDoc, tvStatus;
    public ProgressBar progressbar_upload_doc;
    public LinearLayout ll_no_media;

    public DocViewHolder(View view) {
        super(view);
        tvDateHeader = (TextView) view.findViewById(R.id.tvDateHeader);
        rl_new_msg = (RelativeLayout) view.findViewById(R.id.rl_new_msg);
        txtview_unread_msg = (TextView) view.findViewById(R.id.txtview_unread_msg);
        bubble_layout_parent_doc = (RelativeLayout) view.findViewById(R.id.bubble_layout_parent_doc);
        textView_fromId_forFile = (TextView) view.findViewById(R.id.textView_fromId_forFile);
        imgDocumentIcon = (ImageView) view.findViewById(R.id.imgDocumentIcon);
        progressbar_upload_doc = (ProgressBar) view.findViewById(R.id.progressbar_upload_doc);
        // btnResendDoc and tvStatus are typed ImageView, so the layout must declare image widgets
        // at these ids.
        btnResendDoc = (ImageView) view.findViewById(R.id.btnResendDoc);
        txtFilename = (TextView) view.findViewById(R.id.txtFilename);
        txtFileSize = (TextView) view.findViewById(R.id.txtFileSize);
        tvDeliveredStatus = (TextView) view.findViewById(R.id.tvDeliveredStatus);
        tvStatus = (ImageView) view.findViewById(R.id.tvStatus);
        tvTime = (TextView) view.findViewById(R.id.tvTime);
        // Each field is assigned exactly once in this constructor and nowhere else in the class,
        // so the references stay tied to this itemView for the life of the holder.
        ll_no_media = (LinearLayout) view.findViewById(R.id.ll_no_media);
        fileContainer = (RelativeLayout) view.findViewById(R.id.fileContainer);
        relativeMsg = (RelativeLayout) view.findViewById(R.id.relativeMsg);
        rl_bubble_layout = (RelativeLayout) view.findViewById(R.id.rl_bubble_layout);
    }
}
