// Stand-in for play-services-maps' GoogleMap (the served maps library needs the Google Play services
// app, absent under Robolectric): keeps the markers and the camera, and maps the view's pixels to
// coordinates (256 dp per world width at zoom 0) for the visible region and for taps, which reach the
// marker (within 24 dp) or map click listeners. Nothing is drawn.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean mMyLocationEnabled;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;

    GoogleMap(View view) {
        mView = view;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    /** The newest last known fix of the device's location providers, when the layer is enabled. */
    @SuppressLint("MissingPermission")
    public Location getMyLocation() {
        if (!mMyLocationEnabled) return null;
        LocationManager manager = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mMarkers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = Math.max(2, Math.min(getMaxZoomLevel(), update.mZoom));
        mCamera = new CameraPosition(update.mTarget, zoom);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mOnCameraIdleListener != null) mOnCameraIdleListener.onCameraIdle();
        });
    }

    /**
     * The update applies at once with no animation, unlike the library, which animates the camera
     * over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /**
     * A fixed maximum; the library's maximum depends on the map type and the place shown.
     */
    public float getMaxZoomLevel() {
        return 21;
    }

    /**
     * Bounds come from a linear degrees-per-pixel scale, not the Web Mercator projection the
     * library uses, so latitudes away from the equator differ from the real map.
     */
    public Projection getProjection() {
        double[] size = sizeInDegrees();
        LatLng t = mCamera.target;
        double west = size[0] >= 360 ? -180 : t.longitude - size[0] / 2;
        double east = size[0] >= 360 ? 180 : t.longitude + size[0] / 2;
        return new Projection(new VisibleRegion(new LatLngBounds(new LatLng(t.latitude - size[1] / 2, west),
                new LatLng(t.latitude + size[1] / 2, east))));
    }

    // {width, height} of the view in degrees at the current zoom.
    private double[] sizeInDegrees() {
        DisplayMetrics metrics = mView.getResources().getDisplayMetrics();
        double degreesPerPixel = 360 / (256 * metrics.density * Math.pow(2, mCamera.zoom));
        int width = mView.getWidth() > 0 ? mView.getWidth() : metrics.widthPixels;
        int height = mView.getHeight() > 0 ? mView.getHeight() : metrics.heightPixels;
        return new double[]{width * degreesPerPixel, height * degreesPerPixel, degreesPerPixel};
    }

    /** A tap at (x, y) pixels of the map view. */
    void onTap(float x, float y) {
        double[] size = sizeInDegrees();
        double touchSlop = 24 * mView.getResources().getDisplayMetrics().density * size[2];
        LatLng point = new LatLng(mCamera.target.latitude + size[1] / 2 - y * size[2],
                mCamera.target.longitude - size[0] / 2 + x * size[2]);
        for (Marker marker : new ArrayList<>(mMarkers)) {
            LatLng p = marker.getPosition();
            if (p != null && Math.abs(p.latitude - point.latitude) < touchSlop && Math.abs(p.longitude - point.longitude) < touchSlop) {
                // When there is no listener or it returns false, only the camera centres on the
                // marker; the library also opens the marker's info window, and neither the info
                // window adapter nor the info window click listener is ever called here.
                if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
                    moveCamera(new CameraUpdate(p, mCamera.zoom));
                }
                return;
            }
        }
        if (mOnMapClickListener != null) mOnMapClickListener.onMapClick(point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }
}
