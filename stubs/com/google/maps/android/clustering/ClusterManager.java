// Stand-in for android-maps-utils' ClusterManager (see ClusterItem): cluster() groups the items
// that lie in the same 100 dp square of the map at its zoom and hands the groups to the renderer;
// marker and info window clicks are passed on as cluster or item clicks.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * cluster() here groups items synchronously into square cells of 100 dp at the current zoom, where
 * android-maps-utils clusters on a background task with a distance-based algorithm. At zoom 10 a
 * cell is 36000 / (256 × 1024), about 0.137 degrees. Two items a few dp apart can still fall on
 * opposite sides of a cell edge and stay in separate clusters. setRenderer takes this
 * DefaultClusterRenderer, where the library takes its ClusterRenderer interface.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    private final GoogleMap mMap;
    private final List<T> mItems = new ArrayList<>();
    private DefaultClusterRenderer<T> mRenderer;
    private OnClusterClickListener<T> mOnClusterClickListener;
    private OnClusterItemClickListener<T> mOnClusterItemClickListener;
    private OnClusterItemInfoWindowClickListener<T> mOnClusterItemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        mMap = map;
        mRenderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        mRenderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mOnClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mOnClusterItemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        mOnClusterItemInfoWindowClickListener = listener;
    }

    public boolean addItem(T item) {
        return mItems.add(item);
    }

    public boolean removeItem(T item) {
        return mItems.remove(item);
    }

    public void clearItems() {
        mItems.clear();
    }

    public void cluster() {
        // 100 dp in degrees: the map is 256 dp wide at zoom 0.
        double cell = 100 * 360 / (256 * Math.pow(2, mMap.getCameraPosition().zoom));
        Map<String, StaticCluster<T>> cells = new LinkedHashMap<>();
        for (T item : mItems) {
            LatLng p = item.getPosition();
            String key = Math.floor(p.latitude / cell) + ":" + Math.floor(p.longitude / cell);
            StaticCluster<T> cluster = cells.get(key);
            if (cluster == null) cells.put(key, cluster = new StaticCluster<>(p));
            cluster.mItems.add(item);
        }
        mRenderer.onClustersChanged(new LinkedHashSet<>(cells.values()));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = mRenderer.getClusterItem(marker);
        if (item != null) return mOnClusterItemClickListener != null && mOnClusterItemClickListener.onClusterItemClick(item);
        Cluster<T> cluster = mRenderer.getCluster(marker);
        return cluster != null && mOnClusterClickListener != null && mOnClusterClickListener.onClusterClick(cluster);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        T item = mRenderer.getClusterItem(marker);
        if (item != null && mOnClusterItemInfoWindowClickListener != null) mOnClusterItemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
    }

    // A cluster placed at its first item.
    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng mPosition;
        private final List<T> mItems = new ArrayList<>();

        StaticCluster(LatLng position) {
            mPosition = position;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public Collection<T> getItems() {
            return mItems;
        }
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }
}
