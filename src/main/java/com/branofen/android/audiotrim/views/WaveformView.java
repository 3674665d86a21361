/*
 * recomputeHeights turns the SoundFile's frame gains into heights from 0 to 1, and until then
 * isInitialized is false, nothing is drawn and maxPos is 0. Pixel position p shows frame p /
 * factor, and pixelsPerSecond, the sample rate over 1024 times the factor, underlies every time
 * conversion. A zoom step rescales the stored selection, offset and play position in place, so
 * positions held elsewhere must be read back through getStart, getEnd and getOffset. setParameters
 * and setPlayback only store values; the redraw is requested separately.
 */
package com.branofen.android.audiotrim.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.branofen.android.R;
import com.branofen.android.audiotrim.soundfile.SoundFile;

/**
 * Draws the frame gains of a SoundFile as a waveform, one column per pixel, with the selection,
 * its borders and the play position. Positions are in pixels of the current zoom level, counted
 * from the start of the sound; the view shows them from the scroll offset on. Touches, flings and
 * pinches go to the listener, which drives the positions through setParameters.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformTouchEnd();

        void waveformFling(float x);

        void waveformDraw();

        void waveformZoomIn();

        void waveformZoomOut();
    }

    /**
     * Pixels per frame of SoundFile (1024 samples) at each zoom level.
     */
    private static final float[] ZOOM_FACTORS = {0.25f, 0.5f, 1f, 2f, 4f};
    /**
     * pixelsPerSecond assumes each height covers this many samples per channel, the same frame
     * length that SoundFile uses for its gains.
     */
    private static final int SAMPLES_PER_FRAME = 1024;

    private final Paint mSelectedPaint = new Paint();
    private final Paint mUnselectedPaint = new Paint();
    private final Paint mBorderPaint = new Paint();
    private final Paint mPlaybackPaint = new Paint();
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    private WaveformListener mListener;
    private SoundFile mSoundFile;
    /**
     * Frame heights from 0 to 1; null until recomputeHeights.
     */
    private float[] mHeights;
    /**
     * Index into ZOOM_FACTORS; level 2 has factor 1, one pixel per frame.
     */
    private int mZoomLevel = 2;
    private int mSelectionStart;
    private int mSelectionEnd;
    /**
     * Pixel of the sound shown at the left edge of the view.
     */
    private int mOffset;
    /**
     * -1 means no play line is drawn.
     */
    private int mPlaybackPos = -1;
    /**
     * Horizontal span at the start of the pinch or at the last zoom step.
     */
    private float mInitialScaleSpan;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSelectedPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        mUnselectedPaint.setColor(Color.LTGRAY);
        mBorderPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        mPlaybackPaint.setColor(Color.RED);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only the horizontal velocity is passed; mListener is not checked here because
                // onTouchEvent returns before feeding the detectors when no listener is set.
                mListener.waveformFling(velocityX);
                return true;
            }
        });
        // Every 40 px that the fingers spread or close is one zoom step
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Only the horizontal spread is measured, so a vertical pinch never zooms.
                mInitialScaleSpan = Math.abs(detector.getCurrentSpanX());
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float span = Math.abs(detector.getCurrentSpanX());
                // The reference resets after each step, so a steady 100 px spread gives two
                // zoom-ins, at more than 40 and more than 81 px.
                if (span - mInitialScaleSpan > 40) {
                    mListener.waveformZoomIn();
                    mInitialScaleSpan = span;
                } else if (span - mInitialScaleSpan < -40) {
                    mListener.waveformZoomOut();
                    mInitialScaleSpan = span;
                }
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        mListener = listener;
    }

    public boolean hasSoundFile() {
        return mSoundFile != null;
    }

    public void setSoundFile(SoundFile soundFile) {
        mSoundFile = soundFile;
        // A new sound clears the heights, so nothing is drawn until recomputeHeights runs again.
        mHeights = null;
    }

    public boolean isInitialized() {
        return mHeights != null;
    }

    /**
     * Smooths each frame gain with its neighbours and scales them so the loudest is 1.
     */
    public void recomputeHeights(float density) {
        // setSoundFile must have been called first.
        int[] gains = mSoundFile.getFrameGains();
        int numFrames = gains.length;
        float[] heights = new float[numFrames];
        // Starting at 1 keeps an all-silent sound from dividing by zero and leaves its heights at
        // 0.
        float maxHeight = 1f;
        for (int i = 0; i < numFrames; i++) {
            // Weights 1-2-1 with the edge frame standing in for its missing neighbour: gains 0,
            // 100, 200 give the middle (0 + 200 + 200) / 4 = 125.
            heights[i] = (gains[Math.max(i - 1, 0)] + 2f * gains[i] + gains[Math.min(i + 1, numFrames - 1)]) / 4f;
            maxHeight = Math.max(maxHeight, heights[i]);
        }
        for (int i = 0; i < numFrames; i++) {
            heights[i] /= maxHeight;
        }
        // Line widths are 2 dp in pixels for the density passed in.
        mBorderPaint.setStrokeWidth(2 * density);
        mPlaybackPaint.setStrokeWidth(2 * density);
        mHeights = heights;
        invalidate();
    }

    public int maxPos() {
        // Width of the whole sound in pixels: 1000 frames at level 4 give 4000.
        return mHeights == null ? 0 : (int) (mHeights.length * ZOOM_FACTORS[mZoomLevel]);
    }

    public int secondsToPixels(double seconds) {
        // At 44100 Hz and level 2 there are 44100 / 1024 ≈ 43.07 px per second, so 2 s gives 86
        // px; the added 0.5 rounds non-negative values to the nearest pixel.
        return (int) (seconds * pixelsPerSecond() + 0.5);
    }

    public double pixelsToSeconds(int pixels) {
        // No rounding here; all conversions read the sound's sample rate, so a SoundFile must be
        // set.
        return pixels / pixelsPerSecond();
    }

    public int millisecsToPixels(int msecs) {
        return (int) (msecs * pixelsPerSecond() / 1000.0 + 0.5);
    }

    public int pixelsToMillisecs(int pixels) {
        // 86 px at 43.07 px/s gives 1997 ms, so a round trip through pixels is not exact.
        return (int) (pixels * 1000.0 / pixelsPerSecond() + 0.5);
    }

    public void setParameters(int start, int end, int offset) {
        mSelectionStart = start;
        mSelectionEnd = end;
        mOffset = offset;
    }

    public int getStart() {
        return mSelectionStart;
    }

    public int getEnd() {
        return mSelectionEnd;
    }

    public int getOffset() {
        return mOffset;
    }

    /**
     * @param pos play position in pixels, or -1 for none
     */
    public void setPlayback(int pos) {
        mPlaybackPos = pos;
    }

    public void zoomIn() {
        // At either end of the levels nothing changes.
        if (mZoomLevel < ZOOM_FACTORS.length - 1) setZoomLevel(mZoomLevel + 1);
    }

    public void zoomOut() {
        if (mZoomLevel > 0) setZoomLevel(mZoomLevel - 1);
    }

    /**
     * Rescales the selection and keeps the pixel in the middle of the view in place.
     */
    private void setZoomLevel(int zoomLevel) {
        // Going from level 2 to 3 gives ratio 2, and back gives 0.5.
        float ratio = ZOOM_FACTORS[zoomLevel] / ZOOM_FACTORS[mZoomLevel];
        int halfWidth = getMeasuredWidth() / 2;
        mZoomLevel = zoomLevel;
        mSelectionStart = (int) (mSelectionStart * ratio);
        mSelectionEnd = (int) (mSelectionEnd * ratio);
        // The pixel under the middle of the view stays there: offset 100 and half width 200 put
        // pixel 300 at the middle, which at ratio 2 becomes 600, so the offset becomes 400. Near
        // the start, zooming out clamps the offset to 0.
        mOffset = Math.max((int) ((mOffset + halfWidth) * ratio) - halfWidth, 0);
        // A -1 play position is left as it is.
        if (mPlaybackPos >= 0) mPlaybackPos = (int) (mPlaybackPos * ratio);
        invalidate();
    }

    private double pixelsPerSecond() {
        // Frames per second times pixels per frame.
        return (double) mSoundFile.getSampleRate() / SAMPLES_PER_FRAME * ZOOM_FACTORS[mZoomLevel];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener, touches are not taken and the detectors are never fed.
        if (mListener == null) return false;
        // The scale detector sees every event, and its result is ignored so pinch events still
        // reach the switch below.
        mScaleGestureDetector.onTouchEvent(event);
        // When the gesture detector takes an event, such as the up that ends a fling, the switch
        // is skipped, so a fling ends with waveformFling instead of waveformTouchEnd.
        if (mGestureDetector.onTouchEvent(event)) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mListener.waveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves with two fingers are left to the pinch zoom and do not drag.
                if (event.getPointerCount() == 1) mListener.waveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                mListener.waveformTouchEnd();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHeights != null) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int center = height / 2;
            float factor = ZOOM_FACTORS[mZoomLevel];
            int maxPos = maxPos();
            // Drawing stops at the view's width or the sound's end, whichever comes first.
            for (int x = 0; x < width && mOffset + x < maxPos; x++) {
                int pos = mOffset + x;
                // At factor 4, pixel 10 shows frame 2; at factor 0.25 each pixel skips to every
                // fourth frame. Heights scale to half the view less one pixel.
                float columnHeight = mHeights[Math.min((int) (pos / factor), mHeights.length - 1)] * (center - 1);
                // The selection is half-open: pixel mSelectionEnd itself is drawn as unselected.
                Paint paint = pos >= mSelectionStart && pos < mSelectionEnd ? mSelectedPaint : mUnselectedPaint;
                // The extra pixel below makes a silent column still draw one pixel.
                canvas.drawLine(x, center - columnHeight, x, center + columnHeight + 1, paint);
            }
            // Borders off screen give x outside the view, which the canvas clips.
            canvas.drawLine(mSelectionStart - mOffset, 0, mSelectionStart - mOffset, height, mBorderPaint);
            canvas.drawLine(mSelectionEnd - mOffset, 0, mSelectionEnd - mOffset, height, mBorderPaint);
            if (mPlaybackPos >= 0) {
                canvas.drawLine(mPlaybackPos - mOffset, 0, mPlaybackPos - mOffset, height, mPlaybackPaint);
            }
        }
        // The listener hears of every draw, even before heights exist.
        if (mListener != null) mListener.waveformDraw();
    }
}
