// Stand-in for TourGuide's Pointer: the dot drawn on the centre of the view a guide points at.
package tourguide.tourguide;

import android.graphics.Color;

public class Pointer {

    int color = Color.WHITE;
    int sizeDp = 24;

    public Pointer() {
    }
}
