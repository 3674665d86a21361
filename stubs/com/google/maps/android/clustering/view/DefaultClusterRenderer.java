// Stand-in for android-maps-utils' DefaultClusterRenderer (see ClusterItem): puts one marker per
// item, or one marker per cluster of at least the minimum size, on the map, replacing the last
// rendering.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Markers are placed at once, with no animation. A cluster becomes a default pin at hue 210 whose
 * title is the item count, where android-maps-utils draws the count into a bubble icon. The
 * constructor ignores the context and cluster manager arguments. Cluster markers get no
 * before-render or after-render hook; only item markers do.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap mMap;
    private final Map<Marker, T> mItemMarkers = new HashMap<>();
    private final Map<Marker, Cluster<T>> mClusterMarkers = new HashMap<>();
    private int mMinClusterSize = 4;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMap = map;
    }

    public void setMinClusterSize(int minClusterSize) {
        mMinClusterSize = minClusterSize;
    }

    /** Called before an item's marker is added; its options already hold the item's position. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T item, Marker marker) {
    }

    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : mItemMarkers.keySet()) marker.remove();
        for (Marker marker : mClusterMarkers.keySet()) marker.remove();
        mItemMarkers.clear();
        mClusterMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (cluster.getItems().size() >= mMinClusterSize) {
                Marker marker = mMap.addMarker(new MarkerOptions().position(cluster.getPosition()).icon(BitmapDescriptorFactory.defaultMarker(210)));
                marker.setTitle(String.valueOf(cluster.getItems().size()));
                mClusterMarkers.put(marker, cluster);
                continue;
            }
            for (T item : cluster.getItems()) {
                MarkerOptions options = new MarkerOptions().position(item.getPosition());
                onBeforeClusterItemRendered(item, options);
                Marker marker = mMap.addMarker(options);
                mItemMarkers.put(marker, item);
                onClusterItemRendered(item, marker);
            }
        }
    }

    public T getClusterItem(Marker marker) {
        return mItemMarkers.get(marker);
    }

    public Cluster<T> getCluster(Marker marker) {
        return mClusterMarkers.get(marker);
    }
}
