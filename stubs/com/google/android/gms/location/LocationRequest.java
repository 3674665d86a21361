// Stand-in for play-services-location's LocationRequest (the served one needs the Google Play
// services app, absent under Robolectric): how often and how far apart fixes are wanted.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long mInterval = 3600000;
    float mSmallestDisplacement;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    // LocationManager has a single interval per request, so the fastest one is the interval itself.
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }

    // Every enabled provider is asked, the most accurate (GPS) included.
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
