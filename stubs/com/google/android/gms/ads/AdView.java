// Stand-in for the Google Mobile Ads SDK's AdView (an ad service): loadAd shows a plain "Test ad"
// banner made of the ad unit id, posted on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mDestroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mDestroyed) return;
            TextView banner = new TextView(getContext());
            banner.setText("Test ad\n" + mAdUnitId);
            banner.setGravity(Gravity.CENTER);
            banner.setBackgroundColor(Color.LTGRAY);
            float density = getResources().getDisplayMetrics().density;
            // Without an ad size this stub wraps content; the SDK throws IllegalStateException if
            // size or unit id is unset.
            int height = mAdSize != null ? Math.round(mAdSize.mHeight * density) : LayoutParams.WRAP_CONTENT;
            removeAllViews();
            addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, height));
            if (mAdListener != null) {
                mAdListener.onAdLoaded();
                mAdListener.onAdImpression();
            }
        });
    }

    // The stand-in has no refresh timer to pause or resume.
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        mDestroyed = true;
        removeAllViews();
    }
}
