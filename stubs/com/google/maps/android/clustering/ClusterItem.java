// Stand-in for android-maps-utils' ClusterItem (served, but built on the Google Play services maps
// library, which cannot run under Robolectric).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
