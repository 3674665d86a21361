/*
 * Holds an access token with its type, scope and lifetime.
 */
package com.branofen.android.structures;

public class SpotifyToken {

    public String access_token = "";
    public String token_type = "";
    public String scope = "";
    public long expires_in = 0;
}
