/*
 * Lets the user pick a location on a map, by tapping or by place search, and confirm an address
 * for it. Each choice writes mLocationInfo and calls refreshMap, which draws a single marker and
 * fills an empty address by reverse geocoding. The map arrives asynchronously through onMapReady,
 * and until then refreshMap does nothing. Confirming copies the info into Global.locationInfo,
 * saves it and returns it as JSON to the caller.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.LocationUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.listeners.OnGetAddressListener;
import com.branofen.android.structures.MyLocationInfo;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.common.base.Charsets;
import com.google.firebase.firestore.GeoPoint;
import com.google.gson.Gson;

import java.util.Arrays;

public class SelectLocationActivity extends BaseActivity implements OnMapReadyCallback {

    // Objects
    private GoogleMap mMap = null;
    /**
     * Holds the point and address being edited. The address is cleared whenever the point changes
     * so that it is looked up again.
     */
    private MyLocationInfo mLocationInfo = new MyLocationInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_location);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        commonInit();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);

        mMap.setOnMapClickListener(latLng -> {
            mLocationInfo.location = LocationUtils.parseFromLatLng(latLng);
            mLocationInfo.address = "";
            refreshMap(false);
        });

        // If the device location is available, the map opens on it with its stored address and the
        // camera moves there.
        if (LocationUtils.getMyLocation()) {
            mLocationInfo.location = new GeoPoint(Global.locationInfo.location.getLatitude(), Global.locationInfo.location.getLongitude());
            mLocationInfo.address = Global.locationInfo.address;
            refreshMap(true);
        }
    }

    @Override
    public void initView() {

        // Places is initialized only if it is not already, and its argument is decoded from a
        // Base64 literal as UTF-8.
        if (!Places.isInitialized()) {
            Places.initialize(this, new String(Base64.decode("QUl6YVN5QXVkN3dZSUM0REtWV3VIVWcyV0NyZjNWOGRqX0h0aU9j", Base64.DEFAULT), Charsets.UTF_8));
        }

        AutocompleteSupportFragment autocompleteSupportFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentAutoComplete);
        if (autocompleteSupportFragment != null) {
            // Only coordinates and address are requested for a chosen place. The address is then
            // discarded so that refreshMap looks it up again from the coordinates.
            autocompleteSupportFragment.setPlaceFields(Arrays.asList(Place.Field.LAT_LNG, Place.Field.ADDRESS));
            autocompleteSupportFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
                @Override
                public void onPlaceSelected(Place place) {
                    mLocationInfo.location = LocationUtils.parseFromLatLng(place.getLatLng());
                    mLocationInfo.address = "";

                    refreshMap(true);
                }

                @Override
                public void onError(com.google.android.gms.common.api.Status status) {
                }
            });
        }

        findViewById(R.id.btnSelect).setOnClickListener(v -> {
            // The address comes from the text field, so a user edit overrides the looked-up text;
            // an empty field blocks confirmation and shakes the field.
            mLocationInfo.address = getTextFromView(R.id.editAddress);
            if (TextUtils.isEmpty(mLocationInfo.address)) {
                setShakeAnimation(R.id.editAddress);
            } else {
                Global.locationInfo = mLocationInfo;
                PaperUtils.saveMyLocation();

                Intent intent = new Intent();
                // The caller receives the same info as JSON under EXTRA_JSON with RESULT_OK.
                intent.putExtra("EXTRA_JSON", new Gson().toJson(mLocationInfo));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void refreshMap(boolean animate) {

        if (mMap == null || mLocationInfo.location == null)
            return;

        LatLng latLng = LocationUtils.parseFromGeoPoint(mLocationInfo.location);

        MarkerOptions options = new MarkerOptions();
        options.position(latLng);
        options.icon(BitmapDescriptorFactory.defaultMarker(30));

        // Clearing first leaves exactly one marker on the map; hue 30 gives an orange marker.
        mMap.clear();
        mMap.addMarker(options);
        if (animate) {
            // The zoom is two levels below the map's maximum, for example 19 when the maximum is
            // 21. Map taps pass false, so the camera stays where the user tapped.
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(LocationUtils.parseFromGeoPoint(mLocationInfo.location), mMap.getMaxZoomLevel() - 2.0f);
            mMap.animateCamera(update);
        }
        // Writing the address at once also empties the field while a lookup is pending.
        setTextOnView(R.id.editAddress, mLocationInfo.address);

        if (TextUtils.isEmpty(mLocationInfo.address)) {
            // The progress bar is visible while the reverse lookup runs, and the result is written
            // into both mLocationInfo and the field.
            LocationUtils.getAddressFromGeoPointTask(this, mLocationInfo.location, new OnGetAddressListener() {
                @Override
                public void onStart() {
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                }

                @Override
                public void onComplete(String address) {
                    mLocationInfo.address = address;

                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    setTextOnView(R.id.editAddress, mLocationInfo.address);
                }
            });
        }
    }

    @Override
    public void activityFinish() {
        finish();
    }
}
