// Stand-in for CameraFragment's RecordButton: an ImageView for the capture button; it shows the photo, video-ready or recording state (framework icons).
package com.github.florent37.camerafragment.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RecordButton extends ImageView {

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getDrawable() == null) {
            setImageResource(android.R.drawable.ic_menu_camera);
        }
    }

    public void displayPhotoState() {
        setImageResource(android.R.drawable.ic_menu_camera);
    }

    public void displayVideoRecordStateReady() {
        setImageResource(android.R.drawable.ic_media_play);
    }

    public void displayVideoRecordStateInProgress() {
        setImageResource(android.R.drawable.ic_media_pause);
    }
}
