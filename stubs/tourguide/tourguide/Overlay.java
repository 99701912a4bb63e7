// Stand-in for TourGuide's Overlay: the dimmed layer over the screen, with a hole over the target, and what a tap on it does.
package tourguide.tourguide;

import android.view.View;

public class Overlay {

    int backgroundColor = 0x99000000;
    View.OnClickListener onClickListener;

    public Overlay() {
    }

    public Overlay setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }
}
