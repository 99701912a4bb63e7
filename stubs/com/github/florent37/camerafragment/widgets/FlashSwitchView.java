// Stand-in for CameraFragment's FlashSwitchView: an ImageView for the flash switch; it shows the flash mode (auto, on, off) (framework icons).
package com.github.florent37.camerafragment.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FlashSwitchView extends ImageView {

    public FlashSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getDrawable() == null) {
            setImageResource(android.R.drawable.ic_menu_recent_history);
        }
    }

    public void displayFlashAuto() {
        setImageResource(android.R.drawable.ic_menu_recent_history);
    }

    public void displayFlashOn() {
        setImageResource(android.R.drawable.star_big_on);
    }

    public void displayFlashOff() {
        setImageResource(android.R.drawable.star_big_off);
    }
}
