// Stand-in for the Google Mobile Ads SDK's AdSize (an ad service): a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    final int mWidth;
    final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** An anchored adaptive banner: the given width, 15% of it as height, kept within 50..90 dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, Math.max(50, Math.min(90, Math.round(width * 0.15f))));
    }
}
