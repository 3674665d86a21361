// Stand-in for the Google Mobile Ads SDK's NativeAd (an ad service): a plain ad whose headline is
// "Test ad" and whose body is the ad unit id; it has no icon, rating, price, store or advertiser.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;

public class NativeAd {
    private final String mAdUnitId;
    private final MediaContent mMediaContent = new MediaContent();
    final AdListener mAdListener;
    boolean mDestroyed;

    /**
     * The SDK's NativeAd is abstract, so only this stub can be constructed directly.
     */
    public NativeAd(String adUnitId, AdListener adListener) {
        mAdUnitId = adUnitId;
        mAdListener = adListener;
    }

    public String getHeadline() {
        return "Test ad";
    }

    public String getBody() {
        return mAdUnitId;
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getAdvertiser() {
        return null;
    }

    public String getPrice() {
        return null;
    }

    public String getStore() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public Image getIcon() {
        return null;
    }

    public MediaContent getMediaContent() {
        return mMediaContent;
    }

    public void destroy() {
        mDestroyed = true;
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
