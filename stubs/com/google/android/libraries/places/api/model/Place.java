// Stand-in for the Places SDK's Place (not served): an address and its coordinates (null when
// they are not known).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    private final String mAddress;
    private final LatLng mLatLng;

    public Place(String address, LatLng latLng) {
        mAddress = address;
        mLatLng = latLng;
    }

    public String getAddress() {
        return mAddress;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public enum Field {
        ADDRESS, LAT_LNG
    }
}
