/*
 * Reads the first frame of the input video, lets the user place a crop rectangle over it and then
 * runs ffmpeg with that rectangle. initView loads the extras and the frame and closes the screen
 * if either the frame or the output path is missing. CropView keeps the crop in mCrop as fractions
 * of the frame, and cropVideo reads it when Done is tapped. On success the screen returns the
 * output path and the crop's pixel ratio; on failure it shows a toast and stays open, so the user
 * can try again.
 */
package com.branofen.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.branofen.android.R;
import com.branofen.android.global.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user choose a rectangle on the video's first frame and crops the video to it with
 * ffmpeg. In: EXTRA_VIDEO_CROP_INPUT_PATH, EXTRA_VIDEO_CROP_OUTPUT_PATH and
 * EXTRA_VIDEO_CROP_FIXED_ASPECT_RATIO. Out (RESULT_OK): EXTRA_VIDEO_CROP_OUTPUT_PATH and
 * EXTRA_VIDEO_RATIO, the width to height ratio of the cropped video.
 */
public class VideoCropActivity extends BaseActivity {
    /**
     * Width to height of the crop when the caller fixes the aspect ratio.
     */
    private static final float FIXED_ASPECT_RATIO = 1f;

    private String mInputPath;
    private String mOutputPath;
    private boolean mIsFixedAspectRatio;
    /**
     * Drawn by CropView, and its pixel size turns the fractional crop into a ratio; initView does
     * not go on to build the view while it is null.
     */
    private Bitmap mFrame;
    private CropView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_crop);
        commonInit();
    }

    @Override
    public void initView() {
        Intent intent = getIntent();
        mInputPath = intent.getStringExtra("EXTRA_VIDEO_CROP_INPUT_PATH");
        mOutputPath = intent.getStringExtra("EXTRA_VIDEO_CROP_OUTPUT_PATH");
        mIsFixedAspectRatio = intent.getBooleanExtra("EXTRA_VIDEO_CROP_FIXED_ASPECT_RATIO", false);

        // The retriever is released in finally, so it is freed even when setDataSource throws on
        // an unreadable path.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mInputPath);
            // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame nearest the start, which is
            // normally the first frame.
            mFrame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // CropView and cropVideo both read mFrame, so the screen must end here before either can
        // run without a frame or a place to write.
        if (mFrame == null || TextUtils.isEmpty(mOutputPath)) {
            showToast(R.string.alert_unable_to_get_video_info);
            activityFinish();
            return;
        }

        // Built after mFrame is set, because its constructor reads the frame size when the ratio
        // is fixed.
        mCropView = new CropView(this);
        ((FrameLayout) findViewById(R.id.layoutCrop)).addView(mCropView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        findViewById(R.id.btnCancel).setOnClickListener(v -> activityFinish());
        findViewById(R.id.btnDone).setOnClickListener(v -> cropVideo());
    }

    private void cropVideo() {
        RectF crop = mCropView.mCrop;
        // The crop is given in parts of the frame; ffmpeg works out the pixels, rounding the size
        // down to even numbers for the encoder.
        List<String> command = new ArrayList<>(Utils.generateFfmpegInputCommand(mInputPath));
        command.add("-vf");
        // Locale.ENGLISH keeps a '.' decimal separator whatever the device locale, so ffmpeg can
        // parse the numbers. For example, a width of 0.5 on iw=1919 gives trunc(479.75)*2 = 958.
        command.add(String.format(Locale.ENGLISH, "crop=trunc(iw*%.5f/2)*2:trunc(ih*%.5f/2)*2:trunc(iw*%.5f):trunc(ih*%.5f)",
                crop.width(), crop.height(), crop.left, crop.top));
        command.addAll(Utils.generateFfmpegCommandSuffix(mOutputPath));
        // For a 1920x1080 frame with a crop of 0.5 by 0.5, this is 960/540 = 1.78.
        float ratio = crop.width() * mFrame.getWidth() / (crop.height() * mFrame.getHeight());

        showProgressDialog();
        // The progress dialog is hidden on both outcomes; on failure the crop is kept, so Done can
        // be pressed again.
        FFmpeg.executeAsync(command.toArray(new String[0]), (executionId, returnCode) -> {
            hideProgressDialog();
            if (returnCode == Config.RETURN_CODE_SUCCESS) {
                Intent result = new Intent();
                result.putExtra("EXTRA_VIDEO_CROP_OUTPUT_PATH", mOutputPath);
                result.putExtra("EXTRA_VIDEO_RATIO", ratio);
                setResult(RESULT_OK, result);
                activityFinish();
            } else {
                showToast(R.string.alert_unexpected_error);
            }
        });
    }

    /**
     * Shows the frame fitted in the view with the crop rectangle over it. One finger moves the
     * rectangle; dragging near its lower right corner resizes it, keeping the fixed ratio if any.
     */
    private class CropView extends View {
        /**
         * The crop in parts (0..1) of the frame's width and height.
         */
        final RectF mCrop = new RectF(0f, 0f, 1f, 1f);
        private final RectF mFrameRect = new RectF();
        private final Paint mShadePaint = new Paint();
        private final Paint mBorderPaint = new Paint();
        private final float mCornerSize;
        private boolean mIsResizing;
        private float mLastX, mLastY;

        CropView(Context context) {
            super(context);
            float density = getResources().getDisplayMetrics().density;
            mCornerSize = 40 * density;
            mShadePaint.setColor(0x99000000);
            mBorderPaint.setColor(Color.WHITE);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(2 * density);
            if (mIsFixedAspectRatio) {
                // The largest centred rectangle of the fixed ratio
                float frameRatio = (float) mFrame.getWidth() / mFrame.getHeight();
                // For a 1920x1080 frame and a ratio of 1, frameRatio is 1.78, so width = 0.5625
                // and height = 1; the crop then runs from 0.21875 to 0.78125 across, which is
                // 1080x1080 pixels.
                float width = Math.min(1f, FIXED_ASPECT_RATIO / frameRatio);
                float height = Math.min(1f, frameRatio / FIXED_ASPECT_RATIO);
                mCrop.set((1f - width) / 2, (1f - height) / 2, (1f + width) / 2, (1f + height) / 2);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Fits the frame inside the view without changing its shape. A 1920x1080 frame in a
            // 1080x1600 view gets scale 0.5625, size 1080x607.5 and a top of 496.25.
            float scale = Math.min((float) w / mFrame.getWidth(), (float) h / mFrame.getHeight());
            float width = mFrame.getWidth() * scale, height = mFrame.getHeight() * scale;
            mFrameRect.set((w - width) / 2, (h - height) / 2, (w + width) / 2, (h + height) / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(mFrame, null, mFrameRect, null);
            // Converts the fractional crop into view pixels within the fitted frame.
            float left = mFrameRect.left + mCrop.left * mFrameRect.width();
            float top = mFrameRect.top + mCrop.top * mFrameRect.height();
            float right = mFrameRect.left + mCrop.right * mFrameRect.width();
            float bottom = mFrameRect.top + mCrop.bottom * mFrameRect.height();
            // The top and bottom bands span the full width, and the side bands cover only the
            // space between them, so no area is shaded twice.
            canvas.drawRect(mFrameRect.left, mFrameRect.top, mFrameRect.right, top, mShadePaint);
            canvas.drawRect(mFrameRect.left, bottom, mFrameRect.right, mFrameRect.bottom, mShadePaint);
            canvas.drawRect(mFrameRect.left, top, left, bottom, mShadePaint);
            canvas.drawRect(right, top, mFrameRect.right, bottom, mShadePaint);
            canvas.drawRect(left, top, right, bottom, mBorderPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            // Before the first layout the frame rectangle is empty and its width would be a zero
            // divisor. Returning false here also refuses the rest of the gesture.
            if (mFrameRect.isEmpty()) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    float right = mFrameRect.left + mCrop.right * mFrameRect.width();
                    float bottom = mFrameRect.top + mCrop.bottom * mFrameRect.height();
                    // Chosen once per gesture: the touch must land within mCornerSize (40dp) of
                    // the lower right corner on both axes to resize instead of move.
                    mIsResizing = Math.abs(x - right) < mCornerSize && Math.abs(y - bottom) < mCornerSize;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Finger movement since the last event, expressed as a fraction of the frame,
                    // so the crop follows the finger at any view size.
                    float dx = (x - mLastX) / mFrameRect.width();
                    float dy = (y - mLastY) / mFrameRect.height();
                    if (mIsResizing) {
                        resize(mCrop.width() + dx, mCrop.height() + dy);
                    } else {
                        // Keeps the rectangle inside 0..1. For example, with left 0.1 a dx of -0.3
                        // is cut to -0.1.
                        dx = Math.max(-mCrop.left, Math.min(1f - mCrop.right, dx));
                        dy = Math.max(-mCrop.top, Math.min(1f - mCrop.bottom, dy));
                        mCrop.offset(dx, dy);
                    }
                    invalidate();
                    break;
            }
            // Stored for every event, ACTION_DOWN included, so the first move is measured from the
            // touch-down point.
            mLastX = x;
            mLastY = y;
            return true;
        }

        private void resize(float width, float height) {
            // Each side is at least 0.1 of the frame, and the right and bottom edges cannot pass
            // 1.
            width = Math.max(0.1f, Math.min(1f - mCrop.left, width));
            height = Math.max(0.1f, Math.min(1f - mCrop.top, height));
            if (mIsFixedAspectRatio) {
                // Heights follow widths; a height that does not fit shrinks both
                float partsRatio = FIXED_ASPECT_RATIO * mFrame.getHeight() / mFrame.getWidth();
                height = width / partsRatio;
                // For example, with top 0.5 and width 0.5625 the height of 1 does not fit, so the
                // height becomes 0.5 and the width 0.28125.
                if (height > 1f - mCrop.top) {
                    height = 1f - mCrop.top;
                    width = height * partsRatio;
                }
            }
            // Left and top stay put; resizing moves only the right and bottom edges.
            mCrop.right = mCrop.left + width;
            mCrop.bottom = mCrop.top + height;
        }
    }
}
