/*
 * Caches the widgets of a row that replies to a story. It holds paired containers, texts and
 * images, one of each pair suffixed _me, alongside the date header, unread banner, time and
 * delivery status views that both sides share. The adapter reads and writes these public fields on
 * each bind rather than searching the view tree again.
 */
package com.app.rcn.views.customViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.rcn.R;

public class CommentStoryViewHolder extends RecyclerView.ViewHolder {

    public TextView txtview_unread_msg, tvDateHeader, story_reply_text, story_reply_text_me, txt_comment_story_header, textView_original_msg, tvDeliveredStatus, tvTime;
    public ImageView image_photo_cam_reply, image_photo_cam_reply_me, tvStatus;
    public RelativeLayout bubble_layout_parent_cmnt_story, rl_new_msg;
    public LinearLayout comment_on_storyView_me, comment_on_storyView;

    public CommentStoryViewHolder(View view) {
        super(view);
        // Both paired containers are resolved here whichever one a given message uses, so a
        // recycled holder can be rebound to either case.
        comment_on_storyView = (LinearLayout) view.findViewById(R.id.comment_on_storyView);
        comment_on_storyView_me = (LinearLayout) view.findViewById(R.id.comment_on_storyView_me);
        tvDateHeader = (TextView) view.findViewById(R.id.tvDateHeader);
        tvDeliveredStatus = (TextView) view.findViewById(R.id.tvDeliveredStatus);
        rl_new_msg = (RelativeLayout) view.findViewById(R.id.rl_new_msg);
        txtview_unread_msg = (TextView) view.findViewById(R.id.txtview_unread_msg);
        bubble_layout_parent_cmnt_story = (RelativeLayout) view.findViewById(R.id.bubble_layout_parent_cmnt_story);
        image_photo_cam_reply = (ImageView) view.findViewById(R.id.image_photo_cam_reply);
        image_photo_cam_reply_me = (ImageView) view.findViewById(R.id.image_photo_cam_reply_me);
        textView_original_msg = (TextView) view.findViewById(R.id.textView_original_msg);
        txt_comment_story_header = (TextView) view.findViewById(R.id.txt_comment_story_header);
        story_reply_text = (TextView) view.findViewById(R.id.story_reply_text);
        story_reply_text_me = (TextView) view.findViewById(R.id.story_reply_text_me);
        // tvStatus is an ImageView despite its prefix, so the layout must declare an image widget
        // at this id or the cast throws during construction.
        tvStatus = (ImageView) view.findViewById(R.id.tvStatus);
        tvTime = (TextView) view.findViewById(R.id.tvTime);
    }


}
