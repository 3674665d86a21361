package com.branofen.android.apis;

import com.branofen.android.structures.IPInfo;
import com.branofen.android.structures.SpotifyToken;
import com.branofen.android.structures.SpotifyTrack;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Calls of the three servers of RetrofitClientInstance: IP lookup (3), token (1) and search (2).
 */
public interface MyAPI {
    // Location of the caller's IP address.
    @GET("json")
    Call<IPInfo> getIPInfo();

    // Client-credentials token; fields e.g. grant_type=client_credentials.
    @FormUrlEncoded
    @POST("api/token")
    Call<SpotifyToken> getToken(@FieldMap Map<String, Object> fields);

    // Track search; needs the Authorization header that server 2 adds.
    @GET("v1/search")
    Call<SpotifyTrack> searchTracks(@Query("q") String q, @Query("type") String type, @Query("limit") int limit);
}
