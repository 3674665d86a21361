// Stand-in for ML Kit's InputImage (ML Kit's text recognizer needs the Google Play services app,
// absent under Robolectric).
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private InputImage() {
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        // The bitmap and rotation are discarded.
        return new InputImage();
    }
}
