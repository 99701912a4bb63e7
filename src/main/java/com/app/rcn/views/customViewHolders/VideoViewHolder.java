/*
 * Caches the views of a video message row: thumbnail, play icon, duration, upload progress,
 * download and resend images, a no-media layout, and the usual time, status and header views. The
 * constructor only looks each one up. Which of them is visible for a given message is decided by
 * the adapter. Nothing here holds state beyond the view references.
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

public class VideoViewHolder extends RecyclerView.ViewHolder {
    public TextView tvDeliveredStatus;
    public LinearLayout llPlayVideo;
    public TextView textViewFromIdForVideo;
    public ImageView videoMessage;
    public ProgressBar progressbar_upload_video;
    public RelativeLayout relativeMsg;
    public RelativeLayout rlVideo;
    public RelativeLayout rl_dwnld_vid;
    public RelativeLayout rl_vid_details;
    public ImageView imageDownloadVideo;
    public ImageView btnResendVideo;
    public ImageView tvStatus;
    public TextView tvTime;
    public RelativeLayout bubble_layout_parent;

    public LinearLayout bubble_layout ,llNoMedia;
    public ImageView imageView_play ;
    public TextView txt_vid_duration;
    public TextView textViewUnreadMsg;
    public TextView textViewHeader;
    public RelativeLayout rlNewMsg;
    public RelativeLayout rl_bubble_layout;

    /**
     * findViewById returns null for any id missing from the inflated layout, so a field stays null
     * if its view is absent; the casts only check the type. bubble_layout and llNoMedia are
     * declared together but come from different ids.
     */
    public VideoViewHolder(View itemView) {
        super(itemView);
        tvDeliveredStatus = itemView.findViewById(R.id.tvDeliveredStatus);
        llPlayVideo = (LinearLayout) itemView.findViewById(R.id.llPlayVideo);
        textViewFromIdForVideo = (TextView) itemView.findViewById(R.id.textView_fromId_forVideo);
        videoMessage = (ImageView) itemView.findViewById(R.id.videoMessage);
        progressbar_upload_video = (ProgressBar) itemView.findViewById(R.id.progressbar_upload_video);
        relativeMsg = (RelativeLayout) itemView.findViewById(R.id.relativeMsg);
        rlVideo = (RelativeLayout) itemView.findViewById(R.id.rlvideo);
        rl_dwnld_vid = (RelativeLayout) itemView.findViewById(R.id.rl_dwnld_vid);
        rl_vid_details = (RelativeLayout) itemView.findViewById(R.id.rl_vid_details);

        // The download and resend images are separate views, so the binder can show or hide each
        // on its own.
        imageDownloadVideo = (ImageView) itemView.findViewById(R.id.imageDownloadVideo);
        btnResendVideo = (ImageView) itemView.findViewById(R.id.btnResendVideo);

        tvStatus = (ImageView) itemView.findViewById(R.id.tvStatus);
        tvTime = (TextView) itemView.findViewById(R.id.tvTime);

        bubble_layout_parent = (RelativeLayout) itemView.findViewById(R.id.bubble_layout_parent);
        bubble_layout = (LinearLayout) itemView.findViewById(R.id.bubble_layout);
        llNoMedia = (LinearLayout) itemView.findViewById(R.id.ll_no_media);

        // The play icon and the duration text are separate from the thumbnail view videoMessage,
        // so each can be shown or hidden independently.
        imageView_play = (ImageView) itemView.findViewById(R.id.imageView_play);
        txt_vid_duration = (TextView) itemView.findViewById(R.id.txt_vid_duration);

        textViewUnreadMsg = itemView.findViewById(R.id.txtview_unread_msg);
        textViewHeader = itemView.findViewById(R.id.tvDateHeader);
        rlNewMsg = (RelativeLayout) itemView.findViewById(R.id.rl_new_msg);

        rl_bubble_layout = (RelativeLayout) itemView.findViewById(R.id.rl_bubble_layout);

    }
}
