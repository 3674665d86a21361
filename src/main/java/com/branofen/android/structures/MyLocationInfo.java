/*
 * Pairs a Firestore GeoPoint with an address text; location is null until it is set.
 */
package com.branofen.android.structures;

import com.google.firebase.firestore.GeoPoint;

public class MyLocationInfo {

    public GeoPoint location = null;
    public String address = "";
}
