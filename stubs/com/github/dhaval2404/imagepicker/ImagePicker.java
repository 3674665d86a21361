// Stand-in for the ImagePicker library (not served): start() opens the system picker
// (ACTION_GET_CONTENT for PNG and JPEG images) for the request code given; the picked Uri comes back
// as data.getData(). The system picker cannot crop, so the asked crop ratio only travels along in
// the EXTRA_CROP_X/Y extras.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

public class ImagePicker {
    public static final int RESULT_ERROR = 64;
    public static final String EXTRA_ERROR = "extra.error";
    public static final String EXTRA_CROP_X = "extra.crop_x";
    public static final String EXTRA_CROP_Y = "extra.crop_y";
    // Kotlin's companion object, as Java callers reach it.
    public static final Companion Companion = new Companion();

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static final class Companion {
        private Companion() {
        }

        public Builder with(Activity activity) {
            return new Builder(activity);
        }

        public String getError(Intent data) {
            String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
            return error != null ? error : "Unknown Error!";
        }
    }

    public static class Builder {
        private final Activity mActivity;
        private float mCropX;
        private float mCropY;

        Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder crop(float x, float y) {
            mCropX = x;
            mCropY = y;
            return this;
        }

        public Builder cropSquare() {
            return crop(1f, 1f);
        }

        public void start(int requestCode) {
            // The library first asks for camera or gallery; this stub only opens the system
            // picker, never the camera.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "image/jpg", "image/jpeg"});
            if (mCropX > 0 && mCropY > 0) intent.putExtra(EXTRA_CROP_X, mCropX).putExtra(EXTRA_CROP_Y, mCropY);
            mActivity.startActivityForResult(intent, requestCode);
        }
    }
}
