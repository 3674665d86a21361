// Stand-in for play-services-maps' BitmapDescriptor (the served maps library needs Google Play
// services): a marker image, or the default pin's hue when there is no image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap mBitmap;
    final float mHue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        mBitmap = bitmap;
        mHue = hue;
    }
}
