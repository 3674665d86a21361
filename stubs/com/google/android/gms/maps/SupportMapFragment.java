// Stand-in for play-services-maps' SupportMapFragment (the served one needs the Google Play services
// app, absent under Robolectric): a plain view whose GoogleMap is handed to getMapAsync callbacks on
// the main thread once the view exists; taps on the view go to the map.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private GoogleMap mMap;

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap == null) {
            mPending.add(callback);
        } else {
            GoogleMap map = mMap;
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        mMap = new GoogleMap(view);
        view.setOnTouchListener((v, event) -> {
            // Any touch counts as a tap where the finger lifts; the real map pans and zooms on
            // drags and pinches.
            if (event.getAction() == MotionEvent.ACTION_UP) mMap.onTap(event.getX(), event.getY());
            return true;
        });
        for (OnMapReadyCallback callback : mPending) getMapAsync(callback);
        mPending.clear();
        return view;
    }
}
