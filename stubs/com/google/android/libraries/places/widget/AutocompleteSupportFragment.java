// Stand-in for the Places SDK's AutocompleteSupportFragment (not served): a search field; the text
// the user submits becomes a Place with that address and the coordinates android.location.Geocoder
// finds for it (none when it finds nothing), handed to the listener on the main thread.
package com.google.android.libraries.places.widget;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.io.IOException;
import java.util.List;

/**
 * A bare text field with no suggestion list; the Places SDK widget shows predictions as the user
 * types, while this stub only acts when the search action is pressed.
 */
public class AutocompleteSupportFragment extends Fragment {
    private PlaceSelectionListener mListener;

    // The stand-in always answers the address and the coordinates it can find.
    public AutocompleteSupportFragment setPlaceFields(List<Place.Field> placeFields) {
        return this;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EditText editText = new EditText(inflater.getContext());
        editText.setHint("Search");
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            String text = v.getText().toString().trim();
            if (!text.isEmpty()) selectPlace(text);
            return true;
        });
        return editText;
    }

    private void selectPlace(String address) {
        Geocoder geocoder = new Geocoder(requireContext());
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(address, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(@NonNull List<Address> found) {
                    answer(address, found);
                }

                @Override
                public void onError(String errorMessage) {
                    // A geocoding error still reaches onPlaceSelected, as a Place with no
                    // coordinates; the stub never calls the listener's onError, which the Places
                    // SDK uses for failures.
                    answer(address, null);
                }
            });
        } else {
            new Thread(() -> {
                List<Address> found = null;
                try {
                    found = geocoder.getFromLocationName(address, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                answer(address, found);
            }).start();
        }
    }

    private void answer(String address, List<Address> found) {
        LatLng latLng = found == null || found.isEmpty() ? null : new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null) mListener.onPlaceSelected(new Place(address, latLng));
        });
    }
}
