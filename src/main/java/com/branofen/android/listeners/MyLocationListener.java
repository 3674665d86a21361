/*
 * Relays location updates from the system LocationManager to one client listener, using a single
 * shared instance. A client calls addLocationListener to request GPS and network updates with this
 * object as the receiver, and to become the forwarding target. removeLocationListener clears that
 * target and unregisters both providers.
 */
package com.branofen.android.listeners;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

public class MyLocationListener implements android.location.LocationListener {
    private LocationListener mLocationListener;
    private Context mContext;
    private static MyLocationListener mMyLocationListener;
    private LocationManager mLocationManager;

    /**
     * Only the first call's context is stored; later calls return the same instance and ignore
     * their argument.
     */
    public static MyLocationListener getInstance(Context context) {
        if (mMyLocationListener == null) {
            mMyLocationListener = new MyLocationListener(context);
        }
        return mMyLocationListener;
    }

    private MyLocationListener(Context context) {
        mContext = context;
    }

    public void addLocationListener(LocationListener locationListener) {
        // Requesting again with this same listener replaces the earlier request, so swapping
        // clients never registers twice.
        enableLocation();
        // The client is stored even when permission is missing and no updates were requested.
        mLocationListener = locationListener;
    }

    public void removeLocationListener() {
        mLocationListener = null;
        disableLocation();
    }

    private boolean checkPermission() {
        // Below Android 6.0, permissions are granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return true; }

        // Both fine and coarse permission must be granted; if either is missing, enableLocation
        // requests nothing.
        return (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @SuppressLint("MissingPermission")
    private void enableLocation() {
        // Fetched lazily once and then reused.
        if (mLocationManager == null) { mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE); }
        if (mLocationManager != null && checkPermission()) {
            // Updates arrive at most every 10000 ms and only after moving at least 10 metres.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, this);
        }
    }

    /**
     * One call removes both provider registrations, since both used this object.
     */
    private void disableLocation() { if (mLocationManager != null) { mLocationManager.removeUpdates(this); } }

    @Override
    public void onLocationChanged(Location location) { if (mLocationListener != null) { mLocationListener.onLocationChanged(location); } }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) { if (mLocationListener != null) { mLocationListener.onStatusChanged(s, i, bundle); } }

    @Override
    public void onProviderEnabled(String s) { if (mLocationListener != null) { mLocationListener.onProviderEnabled(s); } }

    @Override
    public void onProviderDisabled(String s) { if (mLocationListener != null) { mLocationListener.onProviderDisabled(s); } }
}
