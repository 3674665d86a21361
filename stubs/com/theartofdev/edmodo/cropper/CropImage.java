// Stand-in for Android-Image-Cropper's CropImage (not served): start() opens CropImageActivity
// (of this package), which writes the image, cropped and sized as asked, and answers an
// ActivityResult for CROP_IMAGE_ACTIVITY_REQUEST_CODE.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_OUTPUT = "CROP_IMAGE_EXTRA_OUTPUT";
    static final String EXTRA_MAX_SIZE = "CROP_IMAGE_EXTRA_MAX_SIZE";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";
    static final String EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result CropImageActivity put in its answer, or null without one. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        return new ActivityResult(data.getParcelableExtra(EXTRA_RESULT), (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    /**
     * Only two setters exist here; the library's builder also sets the crop shape, aspect ratio,
     * guidelines, output format and quality.
     */
    public static final class ActivityBuilder {
        private final Intent mIntent = new Intent();

        ActivityBuilder(Uri source) {
            mIntent.putExtra(EXTRA_SOURCE, source);
        }

        /** Where the cropped image goes; a file in the cache folder when not set. */
        public ActivityBuilder setOutputUri(Uri outputUri) {
            mIntent.putExtra(EXTRA_OUTPUT, outputUri);
            return this;
        }

        /** The largest result, in pixels: a bigger crop is scaled down to fit. */
        public ActivityBuilder setMaxCropResultSize(int maxWidth, int maxHeight) {
            mIntent.putExtra(EXTRA_MAX_SIZE, new int[]{maxWidth, maxHeight});
            return this;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(new Intent(mIntent).setClass(activity, CropImageActivity.class), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri mUri;
        private final Exception mError;

        ActivityResult(Uri uri, Exception error) {
            mUri = uri;
            mError = error;
        }

        public Uri getUri() {
            return mUri;
        }

        public Exception getError() {
            return mError;
        }
    }
}
