// Stand-in for Cloud Firestore's GeoPoint (not served here): a latitude and longitude pair.
package com.google.firebase.firestore;

public class GeoPoint implements Comparable<GeoPoint> {

    private final double mLatitude;
    private final double mLongitude;

    public GeoPoint(double latitude, double longitude) {
        if (Double.isNaN(latitude) || latitude < -90 || latitude > 90) throw new IllegalArgumentException("Latitude must be in [-90, 90]");
        if (Double.isNaN(longitude) || longitude < -180 || longitude > 180) throw new IllegalArgumentException("Longitude must be in [-180, 180]");
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public int compareTo(GeoPoint other) {
        int c = Double.compare(mLatitude, other.mLatitude);
        return c != 0 ? c : Double.compare(mLongitude, other.mLongitude);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GeoPoint && compareTo((GeoPoint) o) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(mLatitude) * 31 + Double.hashCode(mLongitude);
    }
}
