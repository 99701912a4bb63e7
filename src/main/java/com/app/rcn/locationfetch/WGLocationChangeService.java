/*
 * Runs fused location updates inside an Android service and passes every location to the
 * WGLocationManager singleton. startLocationUpdate disconnects any earlier GoogleApiClient, builds
 * and connects a new one, and hands it to the manager. Once the connection succeeds, onConnected
 * creates a high-accuracy request, subscribes this service to updates, and stores the request and
 * settings on the manager, which then tells its listeners that updates started. The manager
 * reaches the service through the static instance set in onCreate, so the service must be created
 * before updates are started.
 */
package com.app.rcn.locationfetch;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

public class WGLocationChangeService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private String TAG = getClass().getName();
    private static WGLocationChangeService instance;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationRequestSettings;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so WGLocationManager can call into this service; it stays null until the
        // system creates the service.
        instance = this;
        {
            // Reuses whatever client, request and settings the manager holds; these are null until
            // an earlier start stored them there.
            mGoogleApiClient = WGLocationManager.getInstance().getGoogleApiClient();
            mLocationRequest = WGLocationManager.getInstance().getLocationRequest();
            mLocationRequestSettings = WGLocationManager.getInstance().getLocationRequestSettings();
        }
    }

    public static WGLocationChangeService getInstance() {
        return instance;
    }

    public void startLocationUpdate() {
        // Removes updates from and disconnects any earlier client before the new one connects.
        stopLocationUpdate();
        buildClient();
        mGoogleApiClient.connect();
        // Stored on the manager right away, before the connection completes, so a later onCreate
        // reads this client.
        WGLocationManager.getInstance().setGoogleApiClient(mGoogleApiClient);
    }

    public void stopLocationUpdate() {
        // There is nothing to stop before the first startLocationUpdate.
        if (mGoogleApiClient == null) {
            return;
        }
        // Updates can only be removed from a connected client, but disconnect is still called in
        // both cases.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
    }

    public GoogleApiClient buildClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        return mGoogleApiClient;
    }

    @Override
    public void onLocationChanged(Location location) {
        WGLocationManager.getInstance().locationUpdated(location);
    }

    public void requestLocation() {
        // Each connection builds a fresh request: high accuracy, one update every 10 * 1000 =
        // 10000 ms, and never faster than that.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(10 * 1000);
        mLocationRequest.setFastestInterval(10 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        // Updates are requested only when both fine and coarse location permissions are granted.
        // Without them the client stays connected but gets no updates, and the settings request is
        // still built and stored.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi
                    .requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
        mLocationRequestSettings = builder.build();

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs after connect() succeeds. Storing the settings on the manager is what notifies
        // listeners that updates started.
        requestLocation();
        WGLocationManager.getInstance().setLocationRequest(mLocationRequest);
        WGLocationManager.getInstance().setLocationRequestSettings(mLocationRequestSettings);

    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects the same client; onConnected then requests updates again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service does not support binding; callers reach it through its static instance.
        return null;
    }

    /**
     * Explicit intent for starting this service from any Context.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, WGLocationChangeService.class);
    }
}
