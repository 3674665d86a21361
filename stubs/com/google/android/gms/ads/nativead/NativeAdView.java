// Stand-in for the Google Mobile Ads SDK's NativeAdView (an ad service): binding an ad records its
// impression, and a tap on a registered asset view reports a click, through the ad's AdListener.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class NativeAdView extends FrameLayout {
    private final List<View> mAssetViews = new ArrayList<>();

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaView(MediaView view) {
        mAssetViews.add(view);
    }

    public void setHeadlineView(View view) {
        mAssetViews.add(view);
    }

    public void setAdvertiserView(View view) {
        mAssetViews.add(view);
    }

    public void setBodyView(View view) {
        mAssetViews.add(view);
    }

    public void setPriceView(View view) {
        mAssetViews.add(view);
    }

    public void setStoreView(View view) {
        mAssetViews.add(view);
    }

    public void setIconView(View view) {
        mAssetViews.add(view);
    }

    public void setStarRatingView(View view) {
        mAssetViews.add(view);
    }

    public void setCallToActionView(View view) {
        mAssetViews.add(view);
    }

    public void setNativeAd(NativeAd nativeAd) {
        if (nativeAd.mDestroyed) return;
        for (View view : mAssetViews) {
            if (view != null) view.setOnClickListener(v -> nativeAd.mAdListener.onAdClicked());
        }
        nativeAd.mAdListener.onAdImpression();
    }
}
