// Stand-in for CameraFragment's MediaActionSwitchView: an ImageView for the photo/video switch; it shows the action a tap switches to (framework icons).
package com.github.florent37.camerafragment.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MediaActionSwitchView extends ImageView {

    public MediaActionSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getDrawable() == null) {
            setImageResource(android.R.drawable.ic_menu_camera);
        }
    }

    public void displayActionWillSwitchPhoto() {
        setImageResource(android.R.drawable.ic_menu_camera);
    }

    public void displayActionWillSwitchVideo() {
        setImageResource(android.R.drawable.presence_video_online);
    }
}
