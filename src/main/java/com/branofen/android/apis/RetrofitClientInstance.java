package com.branofen.android.apis;

import com.branofen.android.global.Global;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit clients of the outside servers: 1 token, 2 search (sends Global.spotifyToken as the
 * Authorization header), 3 IP lookup. The base URLs are plain settings, read from the Java system
 * properties api.token.url, api.search.url and api.ip.url; by default all three point at a server
 * on this machine.
 */
public class RetrofitClientInstance {
    private static final String DEFAULT_URL = "http://127.0.0.1:8089/";

    /**
     * Type 1 is the token server, 2 is search, and any other value is IP lookup. Each call builds
     * a new client. Retrofit rejects a base URL that does not end with "/".
     */
    public static Retrofit getRetrofitInstance(int type) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        String baseUrl;
        if (type == 1) {
            baseUrl = System.getProperty("api.token.url", DEFAULT_URL);
        } else if (type == 2) {
            baseUrl = System.getProperty("api.search.url", DEFAULT_URL);
            // Global.spotifyToken is read when each request is sent, so a token set after this
            // client was built is still used. header() replaces any Authorization header already
            // on the request.
            client.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("Authorization", Global.spotifyToken)
                    .build()));
        } else {
            baseUrl = System.getProperty("api.ip.url", DEFAULT_URL);
        }
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
