// Stand-in for CameraFragment's CameraSettingsView: an ImageView for the camera settings button (framework icons).
package com.github.florent37.camerafragment.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CameraSettingsView extends ImageView {

    public CameraSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getDrawable() == null) {
            setImageResource(android.R.drawable.ic_menu_preferences);
        }
    }
}
