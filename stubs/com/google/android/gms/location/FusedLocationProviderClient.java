// Stand-in for play-services-location's FusedLocationProviderClient (the served one needs the
// Google Play services app, absent under Robolectric): fuses Android's LocationManager providers.
// A request answers at once with the newest last known fix, then with each fix the providers report.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private final LocationManager mLocationManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Unlike the fused provider of Google Play services, this listens to each enabled
     * LocationManager provider and posts the newest last known fix at once.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        try {
            removeLocationUpdates(callback);
            LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            Location last = null;
            // Only providers enabled at request time are asked; one enabled later is not listened
            // to.
            for (String provider : mLocationManager.getProviders(true)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
                mLocationManager.requestLocationUpdates(provider, request.mInterval, request.mSmallestDisplacement, listener, looper);
            }
            mListeners.put(callback, listener);
            if (last != null) {
                Location first = last;
                new Handler(looper).post(() -> {
                    if (mListeners.get(callback) == listener) listener.onLocationChanged(first);
                });
            }
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) mLocationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
