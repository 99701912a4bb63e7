/*
 * Keeps the views of a quoted or story-reply message row, filled once in the constructor for an
 * adapter to bind. The layout carries two parallel sets of views, plain and with a _me suffix, for
 * the header, original text, reply text and image. This lets the binding code fill whichever set
 * fits the message and hide the other. No binding or listeners are set here.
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

public class QuoteMsgViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout comment_on_storyView;
    public LinearLayout comment_on_storyView_me;
    public TextView tvDateHeader;
    public TextView tvDeliveredStatus;
    public RelativeLayout rl_new_msg;
    public TextView txtview_unread_msg;
    public RelativeLayout bubble_layout_parent_cmnt_story;
    public TextView txt_comment_story_header;
    public TextView txt_comment_story_header_me;
    public LinearLayout bubble_layout;
    public TextView txt_username;
    public ImageView image_photo_cam_reply;
    public ImageView image_photo_cam_reply_me;
    public ProgressBar progressbar_upload_quote;
    public ProgressBar progressbar_upload_quotereply;

    public TextView textView_original_msg;
    public TextView textView_original_msg_me;
    public TextView story_reply_text;
    public TextView story_reply_text_me;
    public ImageView tvStatus;
    public TextView tvTime;
    public TextView tvTimeSender;
    public RelativeLayout rl_story;

    /**
     * The casts only check the view type. findViewById returns null for an id that is absent from
     * the inflated layout, so any field whose view is missing stays null, and the binder has to
     * allow for that.
     */
    public QuoteMsgViewHolder(View itemView) {
        super(itemView);
        comment_on_storyView= (LinearLayout)itemView.findViewById(R.id.comment_on_storyView) ;
        comment_on_storyView_me= (LinearLayout)itemView.findViewById(R.id.comment_on_storyView_me) ;
        tvDateHeader=(TextView)itemView.findViewById(R.id.tvDateHeader) ;
        tvDeliveredStatus=(TextView)itemView.findViewById(R.id.tvDeliveredStatus) ;
        rl_new_msg=(RelativeLayout)itemView.findViewById(R.id.rl_new_msg) ;
        txtview_unread_msg=(TextView)itemView.findViewById(R.id.txtview_unread_msg) ;
        bubble_layout_parent_cmnt_story=(RelativeLayout)itemView.findViewById(R.id.bubble_layout_parent_cmnt_story) ;
        bubble_layout=(LinearLayout)itemView.findViewById(R.id.bubble_layout) ;
        image_photo_cam_reply=(ImageView)itemView.findViewById(R.id.image_photo_cam_reply) ;
        image_photo_cam_reply_me=(ImageView)itemView.findViewById(R.id.image_photo_cam_reply_me) ;
        textView_original_msg=(TextView)itemView.findViewById(R.id.textView_original_msg) ;
        textView_original_msg_me=(TextView)itemView.findViewById(R.id.textView_original_msg_me) ;
        txt_comment_story_header=(TextView)itemView.findViewById(R.id.txt_comment_story_header) ;
        txt_comment_story_header_me=(TextView)itemView.findViewById(R.id.txt_comment_story_header_me) ;
        story_reply_text=(TextView)itemView.findViewById(R.id.story_reply_text) ;
        story_reply_text_me=(TextView)itemView.findViewById(R.id.story_reply_text_me) ;
        txt_username=itemView.findViewById(R.id.txt_username);
        tvStatus=itemView.findViewById(R.id.tvStatus);
        tvTime=(TextView)itemView.findViewById(R.id.tvTime);
        // Two separate time views are looked up; which one is shown for a message is left to the
        // binding code.
        tvTimeSender=(TextView)itemView.findViewById(R.id.tvTimeSender);

    }
}
