// Stand-in for CameraFragment's CameraSwitchView: an ImageView for the front/back camera switch; it shows which camera is in use (framework icons).
package com.github.florent37.camerafragment.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CameraSwitchView extends ImageView {

    public CameraSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getDrawable() == null) {
            setImageResource(android.R.drawable.ic_menu_camera);
        }
    }

    public void displayBackCamera() {
        setImageResource(android.R.drawable.ic_menu_camera);
    }

    public void displayFrontCamera() {
        setImageResource(android.R.drawable.ic_menu_myplaces);
    }
}
