package com.branofen.android.photoeditor.photoeditor;

import android.graphics.Bitmap;

/**
 * Receives the composed picture of PhotoEditor.saveAsBitmap.
 */
public interface OnSaveBitmap {
    void onBitmapReady(Bitmap saveBitmap);

    /**
     * Called instead of onBitmapReady when drawing throws, for example on a view of zero size.
     */
    void onFailure(Exception e);
}
