/*
 * Runs background lookups whose results other code reads from PaperUtils or Global. These cover
 * the messaging token and its upload, the newest forex rate, the country code and an approximate
 * location, and a bearer token that is fetched repeatedly. Country resolution draws on several
 * sources in turn, and each is accepted only when PaperUtils.setCountryCode reports success. The
 * token task reschedules itself through the app's Handler, so one call keeps it running.
 */
package com.branofen.android.gets;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.branofen.android.App;
import com.branofen.android.apis.MyAPI;
import com.branofen.android.apis.RetrofitClientInstance;
import com.branofen.android.global.CountryUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.LocationUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.ForexRateInfo;
import com.branofen.android.structures.IPInfo;
import com.branofen.android.structures.SpotifyToken;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetOther {

    /**
     * The token arrives asynchronously. It is stored before the upload, because updateFcmTokenTask
     * reads it back from storage. The topic subscription is issued at once, whatever the token
     * result.
     */
    public static void getFCMToken(App app) {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        firebaseMessaging.getToken()
        .addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                return;
            }

            // Get new FCM registration token
            String token = task.getResult();

            PaperUtils.setFcmToken(token);
            updateFcmTokenTask(app);
        });
        firebaseMessaging.subscribeToTopic("forFollowings");
    }

    public static void updateFcmTokenTask(App app) {
        String fcmToken = PaperUtils.getFcmToken();
        // With no stored token, no login or no connection, the upload is skipped; a later call,
        // such as the next token from getFCMToken, tries again.
        if(TextUtils.isEmpty(fcmToken) || !Utils.isLoggedIn() || !Utils.isConnectingToInternet(app))
            return;
        Map<String, Object> data = new HashMap<>();
        data.put("user_id", Global.myId);
        data.put("fcm_token", fcmToken);

        app.callFunctionTask("updateFcmToken", data, null);
    }

    public static ListenerRegistration getForexRateInfoTask(App app) {
        // Only the newest document is watched, because of the descending order and limit(1).
        return app.mFirebaseFirestore.collection("forex_rate")
                .orderBy("created_at", Query.Direction.DESCENDING)
                .limit(1)
                .addSnapshotListener((queryDocumentSnapshots, e) -> {
                    if(e == null && queryDocumentSnapshots != null) {
                        for(DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                            try {
                                ForexRateInfo forexRateInfo = documentSnapshot.toObject(ForexRateInfo.class);
                                // A document without rates is skipped, so the previously stored
                                // rate stays in place.
                                if(forexRateInfo == null || forexRateInfo.rates == null)
                                    continue;

                                PaperUtils.setForexRateInfo(forexRateInfo);
                            }
                            catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                });
    }

    public static void getIPInfoTask(App app) {
        // The IP lookup runs only if the country code or the device location is still unknown. It
        // is asynchronous, so the telephony and geocoder steps below run without waiting for it.
        if(TextUtils.isEmpty(Global.myCountryCode) || !LocationUtils.getMyLocation()) {
            RetrofitClientInstance.getRetrofitInstance(3).create(MyAPI.class)
                    .getIPInfo()
                    .enqueue(new Callback<IPInfo>() {
                        @Override
                        public void onResponse(Call<IPInfo> call, Response<IPInfo> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                IPInfo ipInfo = response.body();
                                // The IP country is used only if no code was set by the time the
                                // reply arrives. If setCountryCode rejects it, the app-language
                                // fallback is used.
                                if(TextUtils.isEmpty(Global.myCountryCode) && !PaperUtils.setCountryCode(ipInfo.countryCode))
                                    setCountryCodeFromLanguage(app);

                                // The IP location is used only without a device location. The
                                // address joins zip, city, region and country with ", " and skips
                                // empty parts; for example, an empty zip with city "A" and country
                                // "B" gives "A, B".
                                if(!LocationUtils.getMyLocation()) {
                                    Global.locationInfo.location = new GeoPoint(ipInfo.lat, ipInfo.lon);
                                    StringBuilder stringBuilder = new StringBuilder(ipInfo.zip);
                                    if(!TextUtils.isEmpty(ipInfo.city)) {
                                        if(stringBuilder.length() > 0)
                                            stringBuilder.append(", ");
                                        stringBuilder.append(ipInfo.city);
                                    }
                                    if(!TextUtils.isEmpty(ipInfo.regionName)) {
                                        if(stringBuilder.length() > 0)
                                            stringBuilder.append(", ");
                                        stringBuilder.append(ipInfo.regionName);
                                    }
                                    if(!TextUtils.isEmpty(ipInfo.country)) {
                                        if(stringBuilder.length() > 0)
                                            stringBuilder.append(", ");
                                        stringBuilder.append(ipInfo.country);
                                    }
                                    Global.locationInfo.address = stringBuilder.toString();
                                    PaperUtils.saveMyLocation();
                                }
                            }
                            else {
                                if(TextUtils.isEmpty(Global.myCountryCode))
                                    setCountryCodeFromLanguage(app);
                            }
                        }

                        @Override
                        public void onFailure(Call<IPInfo> call, Throwable t) {
                            if(TextUtils.isEmpty(Global.myCountryCode))
                                setCountryCodeFromLanguage(app);
                        }
                    });
        }

        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            try {
                // The network's country code is tried first. Acceptance ends the method; an
                // exception just moves on to the location step.
                if(PaperUtils.setCountryCode(telephonyManager.getNetworkCountryIso()))
                    return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // through location
        if(LocationUtils.getMyLocation()) {
            try {
                Geocoder gcd = new Geocoder(app, Locale.ENGLISH);
                // Reverse-geocodes the stored location for one result. An empty result makes
                // get(0) throw, and the catch moves on.
                List<Address> addressList = gcd.getFromLocation(Global.locationInfo.location.getLatitude(), Global.locationInfo.location.getLongitude(), 1);
                if(PaperUtils.setCountryCode(addressList.get(0).getCountryCode()))
                    return;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The language fallback runs here only when offline; when online it is left to the IP
        // lookup's callbacks.
        if(!Utils.isConnectingToInternet(app))
            setCountryCodeFromLanguage(app);
    }

    /**
     * Keeps a token fresh by rescheduling itself: every 30,000 ms while offline, 10,000 ms after a
     * failed or empty reply, and 3,000,000 ms (50 minutes) after a success.
     */
    public static void getSpotifyTokenTask(App app) {
        if(!Utils.isConnectingToInternet(app)) {
            app.mHandler.postDelayed(() -> getSpotifyTokenTask(app), 30000);
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("grant_type", "client_credentials");
        RetrofitClientInstance.getRetrofitInstance(1).create(MyAPI.class)
                .getToken(data)
                .enqueue(new Callback<SpotifyToken>() {
                    @Override
                    public void onResponse(Call<SpotifyToken> call, Response<SpotifyToken> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            SpotifyToken spotifyToken = response.body();
                            // Stored as the token type and the access token joined by a single
                            // space, ready to use as an authorization header value.
                            Global.spotifyToken = spotifyToken.token_type + " " + spotifyToken.access_token;

                            app.mHandler.postDelayed(() -> getSpotifyTokenTask(app), 3000000);
                        }
                        else {
                            app.mHandler.postDelayed(() -> getSpotifyTokenTask(app), 10000);
                        }
                    }

                    @Override
                    public void onFailure(Call<SpotifyToken> call, Throwable t) {
                        app.mHandler.postDelayed(() -> getSpotifyTokenTask(app), 10000);
                    }
                });
    }

    /**
     * Last resort: the country code is derived from the app's language.
     */
    private static void setCountryCodeFromLanguage(App app) {
        PaperUtils.setCountryCode(CountryUtils.getCountryCodeFromLanguage(app));
    }

}
