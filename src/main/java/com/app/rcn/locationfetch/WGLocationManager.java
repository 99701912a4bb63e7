/*
 * Process-wide singleton that sits between callers and WGLocationChangeService. It forwards start
 * and stop calls to the service's static instance, keeps the client, request and settings objects
 * the service hands back, and passes start, stop and location events to registered listeners.
 * Listeners hear locationUpdateStarted only when the service stores settings after connecting, not
 * when startLocationUpdate is called.
 */
package com.app.rcn.locationfetch;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;

import java.util.ArrayList;
import java.util.List;

public class WGLocationManager {
    /**
     * Plain list: a listener added twice is notified twice, and callbacks run in registration
     * order on the calling thread.
     */
    private List<LocationUpdateListener> locationUpdateListenerList = new ArrayList<>();
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    private static WGLocationManager instance = new WGLocationManager();
    private LocationSettingsRequest locationRequestSettings;

    private WGLocationManager() {
    }

    public static WGLocationManager getInstance() {
        return instance;
    }

    public void startLocationUpdate() {
        // Needs the service to have been created already, since its instance is assigned in
        // onCreate.
        WGLocationChangeService.getInstance().startLocationUpdate();
    }

    public void stopLocationUpdate() {
        // Listeners are told of the stop right after the client disconnects.
        WGLocationChangeService.getInstance().stopLocationUpdate();
        for (LocationUpdateListener locationUpdateListener : locationUpdateListenerList) {
            locationUpdateListener.locationUpdateStopped();
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        this.googleApiClient = googleApiClient;
    }

    public LocationRequest getLocationRequest() {
        return locationRequest;
    }

    public void setLocationRequest(LocationRequest locationRequest) {
        this.locationRequest = locationRequest;
    }

    public LocationSettingsRequest getLocationRequestSettings() {
        return locationRequestSettings;
    }

    public void setLocationRequestSettings(LocationSettingsRequest locationRequestSettings) {
        this.locationRequestSettings = locationRequestSettings;
        // The service calls this once connected, so it also serves as the started signal for every
        // listener.
        for (LocationUpdateListener locationUpdateListener : locationUpdateListenerList) {
            locationUpdateListener.locationUpdateStarted();
        }
    }

    public void addLocationListener(LocationUpdateListener locationUpdateListener) {
        locationUpdateListenerList.add(locationUpdateListener);
    }

    public void removeLocationListener(LocationUpdateListener locationUpdateListener) {
        // Removes one occurrence, matched with equals.
        locationUpdateListenerList.remove(locationUpdateListener);
    }

    public void locationUpdated(Location location) {
        for (LocationUpdateListener locationUpdateListener : locationUpdateListenerList) {
            locationUpdateListener.locationUpdated(location);
        }
    }
}
