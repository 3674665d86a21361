/*
 * Loads frames of a video span on a background thread and draws them left to right. resetVideo
 * stores the video and span and starts a load; a size change starts a new one, since frame size
 * and count depend on the view's size. Each load interrupts the one before and posts its frames to
 * the UI thread, where they replace the shown list.
 */
package com.branofen.android.videocrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of video frames side by side, taken evenly over a part of the video on a background
 * thread. Each frame is as high as the view and keeps the video's shape.
 */
public class TimeLineView extends View {

    private final List<Bitmap> mFrames = new ArrayList<>();
    private Uri mVideoUri;
    private long mStartMs;
    private long mDurationMs;
    private Thread mThread;

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows frames of the video from startMs over durationMs (to the end of the video for 0).
     */
    public void resetVideo(Uri videoUri, long startMs, long durationMs) {
        mVideoUri = videoUri;
        mStartMs = startMs;
        mDurationMs = durationMs;
        loadFrames();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a fixed height the strip is 50 dp high
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec)
                : (int) (50 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) loadFrames();
    }

    private void loadFrames() {
        int width = getWidth(), height = getHeight();
        // Before layout there is nothing to size frames by; onSizeChanged starts the load once the
        // view has a size.
        if (mVideoUri == null || width == 0 || height == 0) return;
        // An older load checks the interrupt between frames and before posting, so its stale
        // frames are dropped.
        if (mThread != null) mThread.interrupt();
        Uri videoUri = mVideoUri;
        long startMs = mStartMs, durationMs = mDurationMs;
        mThread = new Thread(() -> {
            List<Bitmap> frames = new ArrayList<>();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(getContext(), videoUri);
                long length = durationMs;
                if (length <= 0) {
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // A duration of 0 or less means to the end: a 60000 ms video from 10000 ms
                    // gives 50000 ms; without duration metadata all frames come from the start.
                    length = duration == null ? 0 : Long.parseLong(duration) - startMs;
                }
                // Times are in microseconds, hence the factor 1000.
                Bitmap first = retriever.getFrameAtTime(startMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (first != null) {
                    // A 1920x1080 video in a 100 px strip gives frames 177 px wide; divisor and
                    // result are kept at least 1.
                    int frameWidth = Math.max(height * first.getWidth() / Math.max(first.getHeight(), 1), 1);
                    // Rounded up to fill the strip: 1000 px / 177 px gives 6 frames, the last
                    // partly outside.
                    int count = (width + frameWidth - 1) / frameWidth;
                    for (int i = 0; i < count && !Thread.currentThread().isInterrupted(); i++) {
                        // Frame i is at start + length * i / count: 50000 ms over 6 frames puts
                        // frame 1 at 8333 ms past the start.
                        Bitmap frame = i == 0 ? first : retriever.getFrameAtTime((startMs + length * i / count) * 1000,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (frame != null) frames.add(Bitmap.createScaledBitmap(frame, frameWidth, height, true));
                    }
                }
            } catch (Exception e) {
                // After an error the frames read so far are still posted.
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!Thread.currentThread().isInterrupted()) {
                post(() -> {
                    mFrames.clear();
                    mFrames.addAll(frames);
                    invalidate();
                });
            }
        });
        mThread.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int x = 0;
        for (Bitmap frame : mFrames) {
            canvas.drawBitmap(frame, x, 0, null);
            x += frame.getWidth();
        }
    }
}
