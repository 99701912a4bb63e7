// Stand-in for TourGuide's ToolTip: a title and description box shown below (or, by gravity, above or beside) the target.
package tourguide.tourguide;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

public class ToolTip {

    String title;
    String description;
    int backgroundColor = Color.DKGRAY;
    int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    View.OnClickListener onClickListener;
    // The shown box, once the guide plays; a listener set later still reaches it.
    View view;

    public ToolTip() {
    }

    public ToolTip setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        this.description = description;
        return this;
    }

    public ToolTip setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ToolTip setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        if (view != null) {
            view.setOnClickListener(onClickListener);
        }
        return this;
    }
}
