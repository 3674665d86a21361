// Stand-in for the Google Mobile Ads SDK's AdRequest (an ad service, not served in the v20 API).
package com.google.android.gms.ads;

public class AdRequest {
    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
