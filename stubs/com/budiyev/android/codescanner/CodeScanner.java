// Stand-in for the code-scanner library's CodeScanner (a camera, not served): there is no camera
// feed here, so frames come through decode(Bitmap), which zxing's MultiFormatReader reads while the
// preview runs; a found code goes to the DecodeCallback. A frame is always one code drawn whole on
// white, so it is read as a pure barcode.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CodeScanner {
    public static final int CAMERA_BACK = -1;
    public static final List<BarcodeFormat> ALL_FORMATS = Collections.unmodifiableList(Arrays.asList(BarcodeFormat.values()));

    private List<BarcodeFormat> mFormats = ALL_FORMATS;
    private ScanMode mScanMode = ScanMode.SINGLE;
    private DecodeCallback mDecodeCallback;
    private boolean mPreviewActive;

    public CodeScanner(Context context, CodeScannerView view) {
    }

    // Camera, focus and flash settings have no camera to act on here.
    public void setCamera(int cameraId) {
    }

    public void setFormats(List<BarcodeFormat> formats) {
        mFormats = formats;
    }

    public void setAutoFocusEnabled(boolean enabled) {
    }

    public void setAutoFocusMode(AutoFocusMode mode) {
    }

    public void setScanMode(ScanMode scanMode) {
        mScanMode = scanMode;
    }

    public void setFlashEnabled(boolean enabled) {
    }

    public void setDecodeCallback(DecodeCallback callback) {
        mDecodeCallback = callback;
    }

    public void startPreview() {
        mPreviewActive = true;
    }

    public void stopPreview() {
        mPreviewActive = false;
    }

    public void releaseResources() {
        mPreviewActive = false;
    }

    /** Decodes one camera frame; returns the code found (also given to the callback), else null. */
    public Result decode(Bitmap frame) {
        if (!mPreviewActive || mScanMode == ScanMode.PREVIEW) return null;
        int width = frame.getWidth(), height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, mFormats);
        hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (ReaderException e) {
            return null;
        }
        if (mScanMode == ScanMode.SINGLE) mPreviewActive = false;
        // The callback runs on the thread that called decode, unlike the library, which calls it
        // from its own background decoding thread.
        if (mDecodeCallback != null) mDecodeCallback.onDecoded(result);
        return result;
    }
}
