/*
 * Holds references to the widgets of an audio-message row. Each is looked up once when the holder
 * is built, so the adapter that binds a position reads public fields instead of searching the view
 * tree again. The holder itself keeps no state. The adapter sets text, visibility and seek
 * progress on these fields, and because RecyclerView reuses holders for other positions, anything
 * it set for one message stays until the next bind overwrites it.
 */
package com.app.rcn.views.customViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.rcn.R;

public class AudioViewHolder extends RecyclerView.ViewHolder {

    public TextView textViewUnreadMsg, textViewFromIdForAudio, tvTime, textViewHeader, totalDuration, tvPlayAudio, tvDeliveredStatus;
    public ImageView tvStatus, btnResendAudio;
    public RelativeLayout rl_bubble_layout, llAudio, rl_audio_msg, rl_audio_details,
            bubble_layout_parent_audio, rlNewMsg;
    public LinearLayout llNoMedia;
    public ImageButton btnPlay;
    public SeekBar seekBar;
    public ProgressBar progressbar_upload_audio;

    public AudioViewHolder(View v) {
        // Passing the row view up stores it as itemView, and the base constructor rejects a null
        // view.
        super(v);

        // Each lookup casts to the widget type the layout must declare at that id. An id missing
        // from the inflated layout leaves the field null, while a different widget type at the id
        // throws ClassCastException right here.
        tvDeliveredStatus = (TextView) v.findViewById(R.id.tvDeliveredStatus);
        llAudio = (RelativeLayout) v.findViewById(R.id.llAudio);
        textViewFromIdForAudio = (TextView) v.findViewById(R.id.textView_fromId_forAudio);
        progressbar_upload_audio = (ProgressBar) v.findViewById(R.id.progressbar_upload_audio);

        rl_audio_msg = (RelativeLayout) v.findViewById(R.id.rl_audio_msg);
        rl_audio_details = (RelativeLayout) v.findViewById(R.id.rl_audio_details);
        btnResendAudio = (ImageView) v.findViewById(R.id.btnResendAudio);
        tvStatus = (ImageView) v.findViewById(R.id.tvStatus);
        tvTime = (TextView) v.findViewById(R.id.tvTime);
        btnPlay = (ImageButton) v.findViewById(R.id.btnPlay);
        totalDuration = (TextView) v.findViewById(R.id.totalDuration);
        textViewUnreadMsg = (TextView) v.findViewById(R.id.txtview_unread_msg);
        textViewHeader = (TextView) v.findViewById(R.id.tvDateHeader);
        tvPlayAudio = (TextView) v.findViewById(R.id.tvPlayAudio);
        llNoMedia = (LinearLayout) v.findViewById(R.id.ll_no_media);

        // The seek bar is only referenced here. Its listener and progress updates come from
        // whoever binds the row.
        seekBar = (SeekBar) v.findViewById(R.id.seekBar);
        rlNewMsg = (RelativeLayout) v.findViewById(R.id.rl_new_msg);
        bubble_layout_parent_audio = (RelativeLayout) v.findViewById(R.id.bubble_layout_parent_audio);
        rl_bubble_layout = (RelativeLayout) v.findViewById(R.id.rl_bubble_layout);
    }
}
