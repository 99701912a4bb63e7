/*
 * Callback contract through which the start and stop of location updates, and each new location,
 * are reported.
 */
package com.app.rcn.locationfetch;

import android.location.Location;

public interface LocationUpdateListener {
    void locationUpdateStopped();

    void locationUpdateStarted();

    void locationUpdated(Location location);
}
