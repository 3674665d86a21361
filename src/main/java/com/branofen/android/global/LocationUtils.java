package com.branofen.android.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.branofen.android.activities.SelectLocationActivity;
import com.branofen.android.listeners.OnGetAddressListener;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.firestore.GeoPoint;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocationUtils {
    /**
     * Shows my custom google map
     *
     * @param activity
     */
    public static void showPlacePicker(Activity activity) {
        // The result arrives in the caller's onActivityResult under request code 2002, so any
        // handler there must match this number.
        activity.startActivityForResult(new Intent(activity, SelectLocationActivity.class), 2002);
    }

    /**
     * Checks whether can get my location info
     *
     * @return
     */
    public static boolean getMyLocation() {
        // True only once both the shared location info and its location are set; every distance
        // helper below checks this first.
        return Global.locationInfo != null && Global.locationInfo.location != null;
    }

    /**
     * Parses google location to the one of mine
     *
     * @param location
     * @return
     */
    public static GeoPoint parseFromLocation(Location location) {
        if (location == null) return null;

        return new GeoPoint(location.getLatitude(), location.getLongitude());
    }

    /**
     * Parses MapLatLng to the one of mine
     *
     * @return
     */
    public static GeoPoint parseFromLatLng(LatLng latLng) {
        if (latLng == null) return null;

        return new GeoPoint(latLng.latitude, latLng.longitude);
    }

    /**
     * Parses my location to the one of maplatlng
     *
     * @return
     */
    public static LatLng parseFromGeoPoint(GeoPoint geoPoint) {
        if (geoPoint == null) return null;

        return new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    /**
     * Gets the city of selected location
     *
     * @param context
     * @param latLng
     * @return
     */
    public static String getCountryCityFromLocation(Context context, LatLng latLng) {
        // Any failure, including no geocoder result, an empty list or a null latLng, falls through
        // to the empty string.
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            // Asks for one result; an empty list makes get(0) throw, which the catch turns into
            // "".
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            Address address = addresses.get(0);
            // Returns the locality only; it can be null even when an address is found.
            return address.getLocality();
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Checks whether the event is within one degree of latitude and longitude of my location
     *
     * @param location
     * @return
     */
    public static boolean isNearEvent(GeoPoint location) {
        // Compares a box of one degree each way, not a circle. One degree of longitude shrinks
        // toward the poles, so the box narrows east to west at high latitudes. Bounds are strict,
        // so a point exactly one degree away counts as not near.
        return getMyLocation() && location != null && location.getLatitude() > Global.locationInfo.location.getLatitude() - 1 && location.getLatitude() < Global.locationInfo.location.getLatitude() + 1 && location.getLongitude() > Global.locationInfo.location.getLongitude() - 1 && location.getLongitude() < Global.locationInfo.location.getLongitude() + 1;
    }

    /**
     * Gets distance value between me and the location with the format "xx.x m" or "xx.x km"
     *
     * @param location
     * @return
     */
    public static String getDistance(GeoPoint location) {
        String strDistance = "";

        if (getMyLocation() && location != null) {
            // The provider name is empty because these Location objects exist only to call
            // distanceTo.
            Location locationMe = new Location("");
            locationMe.setLatitude(Global.locationInfo.location.getLatitude());
            locationMe.setLongitude(Global.locationInfo.location.getLongitude());

            Location locationA = new Location("");
            locationA.setLatitude(location.getLatitude());
            locationA.setLongitude(location.getLongitude());

            // distanceTo gives meters. For example, 850.24 gives "850.2 m" and 12345 gives "12.3
            // km".
            float distance = locationMe.distanceTo(locationA);

            if (distance < 1000) {//meter
                // Locale.ENGLISH keeps the decimal point as "." whatever the device locale is.
                strDistance = String.format(Locale.ENGLISH, "%.1f m", distance);
            } else {//km
                strDistance = String.format(Locale.ENGLISH, "%.1f km", distance / 1000);
            }
        }

        return strDistance;
    }

    /**
     * Converts Geopoint location object to String value
     *
     * @param context
     * @param geoPoint
     * @param callback
     */
    public static void getAddressFromGeoPointTask(Context context, GeoPoint geoPoint, OnGetAddressListener callback, Boolean... options) {
        // A new single-thread executor is made on each call and never shut down.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // onStart runs on the caller's thread before the lookup starts; onComplete always follows
        // on the main thread, even after a failure.
        callback.onStart();

        executor.execute(() -> {
            //Background work here
            String str = options.length > 0 ? "ChatMap" : "";
            try {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                if (geoPoint != null) {
                    List<Address> listAddress = geocoder.getFromLocation(geoPoint.getLatitude(), geoPoint.getLongitude(), 1);
                    if (listAddress != null && listAddress.size() > 0) {
                        // In city mode the locality can be null, and then null is passed to
                        // onComplete.
                        str = options.length > 0 ? listAddress.get(0).getLocality() : listAddress.get(0).getAddressLine(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String finalStr = str;
            // Geocoder blocks, so the lookup runs off the main thread and only the callback is
            // posted back to the UI.
            handler.post(() -> {
                //UI Thread work here
                callback.onComplete(finalStr);
            });
        });
    }
}
