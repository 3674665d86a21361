/*
 * Progress bar that fills left to right, with divider marks at segment boundaries. The fill is
 * driven either by a pausable internal countdown set up with enableAutoProgressView, or by
 * fractions passed to publishProgress. The fill extent percentCompleted is kept in pixels against
 * progressBarWidth, which is captured after the first layout. Each countdown tick turns elapsed
 * time into pixels. addDivider records the current fill edge, and reset(true) or removeDivider
 * removes the last one and rebuilds the countdown from the edge before it. Every countdown is
 * created paused, so resume() must be called to start it after enableAutoProgressView or reset.
 */
package com.branofen.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.branofen.android.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class SegmentedProgressBar extends View {
    private Paint progressPaint = new Paint();
    private Paint dividerPaint = new Paint();
    private int[] gradientColors = null;
    /**
     * Both values are pixel positions. lastDividerPosition is where the newest divider sits, or 0
     * when there are none.
     */
    private float lastDividerPosition = 0.f,
            percentCompleted = 0.f;
    private int progressBarWidth = 0;
    /**
     * Stays 0 until enableAutoProgressView gets a positive time. While it is 0, the time-based
     * updates do nothing and getElapsedInMillis returns 0.
     */
    private long maxTimeInMillis = 0;
    private float dividerWidth = 1;
    private boolean isDividerEnabled = true;
    private List<Float> dividerPositions = new ArrayList<>();
    /**
     * Only one timer is kept. Each rebuild cancels the previous one first, so two timers never
     * post ticks to the same bar.
     */
    private SegmentedProgressBar.CountDownTimerWithPause countDownTimerWithPause = null;

    private float cornerRadius = 0;

    /**
     * Integer division gives 16 ms between ticks, about 60 redraws per second.
     */
    private static final int FPS_IN_MILLI = 1000 / 60;

    public SegmentedProgressBar(Context context) {
        super(context);
        init();
    }

    public SegmentedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SegmentedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The fill runs from the left edge to percentCompleted pixels and uses the full height.
        RectF rectF = new RectF(0, 0, percentCompleted, getHeight());
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, progressPaint);

        if (dividerPositions.size() > 0 && isDividerEnabled)
            for (int i = 0; i < dividerPositions.size(); i++) {
                float pos = dividerPositions.get(i);
                // Each divider starts at its recorded fill edge and extends dividerWidth pixels to
                // the right.
                canvas.drawRect(pos, 0, pos + dividerWidth, getHeight(), dividerPaint);
            }
    }

    private void init() {
        setDividerColor(ContextCompat.getColor(getContext(), R.color.white_color));
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_light_color));
        setProgressColor(ContextCompat.getColor(getContext(), R.color.purple_color));
        // The default divider is 8 px wide, replacing the field's initial 1 px.
        setDividerWidth(8);
        ViewTreeObserver vto = getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    progressBarWidth = getWidth();
                    // A gradient is applied here only when exactly three colours were set before
                    // layout. setShader handles colours given after the width is known.
                    if (gradientColors != null && gradientColors.length == 3) {
                        LinearGradient linearGradient = new LinearGradient(0, 0, progressBarWidth,
                                getHeight(),
                                gradientColors,
                                null, Shader.TileMode.MIRROR);
                        progressPaint.setShader(linearGradient);
                    }
                }
            });
        }
    }

    /**
     * Converts milliseconds to pixels. Example: width 800 px, maximum 15000 ms and 3000 ms elapsed
     * give 160 px.
     */
    private void updateProgress(long elapseTime) {
        if (maxTimeInMillis > 0) {
            percentCompleted = (float) progressBarWidth * elapseTime / maxTimeInMillis;
            invalidate();
        }
    }

    private void setCountDownTimerWithPause(long totalTime) {
        if (countDownTimerWithPause != null)
            countDownTimerWithPause.cancel();
        // false creates the timer in the paused state, so nothing moves until resume() is called.
        countDownTimerWithPause = new SegmentedProgressBar.CountDownTimerWithPause(totalTime, FPS_IN_MILLI, false) {
            @Override
            public void onTick(long millisUntilFinished) {
                // After a reset the timer may cover less than the full maximum, so elapsed time is
                // counted from maxTimeInMillis. Example: maximum 15000 ms restarted with 9000 ms
                // left starts at 6000 ms elapsed.
                long elapseTime = maxTimeInMillis - millisUntilFinished;
                updateProgress(elapseTime);
            }

            @Override
            public void onFinish() {
                // Finishing always shows a completely full bar, whatever the last tick reached.
                updateProgress(maxTimeInMillis);
            }
        }.create();
    }

    /**
     * Fraction overload used by publishProgress. Example: 0.25 of 800 px gives 200 px. It leaves
     * the countdown untouched, so a running timer will overwrite this value on its next tick.
     */
    private void updateProgress(float percentage) {
        percentCompleted = progressBarWidth * percentage;
        invalidate();
    }

    public void pause() {
        if (countDownTimerWithPause != null)
            countDownTimerWithPause.pause();
    }

    public void resume() {
        if (countDownTimerWithPause != null)
            countDownTimerWithPause.resume();
    }

    public void reset(boolean... args) {
        // Any argument, true or false, selects the undo branch, because only the argument count is
        // checked. Without dividers, the call falls through to a full reset.
        if (args.length > 0 && dividerPositions.size() > 0) {
            dividerPositions.remove(dividerPositions.size() - 1);
            float oldProgressPosition = dividerPositions.isEmpty() ? 0 : dividerPositions.get(dividerPositions.size() - 1);
            percentCompleted = lastDividerPosition = oldProgressPosition;
            // reset timer to reflect new progress position
            long oldProgressPositionInMillis = (progressBarWidth > 0) ? (long) (oldProgressPosition * maxTimeInMillis / progressBarWidth) : 0;
            setCountDownTimerWithPause(maxTimeInMillis - oldProgressPositionInMillis);
        } else {
            // A full reset clears every divider and rebuilds the timer for the whole maximum,
            // again paused.
            dividerPositions.clear();
            percentCompleted = lastDividerPosition = 0.f;
            setCountDownTimerWithPause(maxTimeInMillis);
        }
        invalidate();
    }

    public void cancel() {
        if (countDownTimerWithPause != null)
            countDownTimerWithPause.cancel();
    }

    /**
     * The colours are kept. The gradient is built now only if the width is already known;
     * otherwise it waits for the layout listener, which also checks the colour count.
     */
    public void setShader(@NonNull int[] gradientColors) {
        this.gradientColors = gradientColors;
        if (progressBarWidth > 0) {
            LinearGradient linearGradient = new LinearGradient(0, 0, progressBarWidth,
                    getHeight(),
                    gradientColors,
                    null, Shader.TileMode.MIRROR);
            progressPaint.setShader(linearGradient);
        }
    }

    public void setProgressColor(int progressColor) {
        progressPaint.setColor(progressColor);
    }

    public void setDividerColor(int dividerColor) {
        dividerPaint.setColor(dividerColor);
    }

    public void setDividerWidth(float width) {
        // Zero or negative widths are ignored and the current width stays.
        if (width > 0)
            dividerWidth = width;
    }

    public void enableAutoProgressView(long maxTimeInMillis) {
        // Non-positive times are ignored and leave any existing timer and maximum unchanged.
        if (maxTimeInMillis > 0) {
            this.maxTimeInMillis = maxTimeInMillis;
            setCountDownTimerWithPause(maxTimeInMillis);
        }
    }

    public void setDividerEnabled(boolean dividerEnabled) {
        isDividerEnabled = dividerEnabled;
    }

    /**
     * @param progress a number from 0 -> 1
     */
    public void publishProgress(float progress) {
        // Values outside 0–1 are dropped silently and leave the fill where it is.
        if (progress >= 0 && progress <= 1) {
            updateProgress(progress);
        }
    }

    public void addDivider() {
        // A divider is added only if the fill has moved since the last one. This blocks duplicates
        // at the same spot and a divider at 0 before any progress.
        if (lastDividerPosition != percentCompleted) {
            lastDividerPosition = percentCompleted;
            dividerPositions.add(lastDividerPosition);
            invalidate();
        }
    }

    public void removeDivider() {
        reset(true);
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }


    public long getElapsedInMillis() {
        // Inverse of the tick conversion. Example: 160 px of 800 px with a 15000 ms maximum gives
        // 3000 ms. Before layout it returns 0.
        return progressBarWidth > 0 ? (long) (percentCompleted * maxTimeInMillis / progressBarWidth) : 0;
    }

    /**
     * Countdown driven by messages to a Handler. A positive mPauseTimeRemaining marks it as
     * paused. While running, the remaining time is measured against mStopTimeInFuture on the
     * elapsedRealtime clock, which does not jump when the wall clock changes.
     */
    private abstract class CountDownTimerWithPause {
        private static final int MSG = 1;
        private long mMillisInFuture;
        private long mCountdownInterval;
        private long mPauseTimeRemaining;
        private long mStopTimeInFuture;
        /**
         * Fixed when the timer is built, while mMillisInFuture is overwritten on every resume.
         * timePassed therefore counts from the original start.
         */
        private long mTotalCountdown;
        private boolean mRunAtStart;

        /**
         * @param millisInFuture      The number of millis from the start of the countdown
         *                            until it is done and {@link #onFinish()} is called.
         * @param countDownInterval   The interval along the way to receive
         *                            {@link #onTick(long)} callbacks.
         * @param executeAtStartInPlay Set it to true if the timer should start running in {@link #create()}.
         */
        public CountDownTimerWithPause(long millisInFuture, long countDownInterval, boolean executeAtStartInPlay) {
            mMillisInFuture = millisInFuture;
            mTotalCountdown = millisInFuture;
            mCountdownInterval = countDownInterval;
            mRunAtStart = executeAtStartInPlay;
        }

        /**
         * Cancel the countdown.
         */
        public final void cancel() {
            mHandler.removeMessages(MSG);
        }

        /**
         * Prepare the countdown in paused state, starting it right away if requested.
         */
        public synchronized final CountDownTimerWithPause create() {
            // A non-positive duration finishes at once, with no ticks.
            if (mMillisInFuture <= 0) {
                onFinish();
            } else {
                // Storing the full duration as the paused remainder puts the timer in the paused
                // state, which is what allows resume to start it.
                mPauseTimeRemaining = mMillisInFuture;
            }
            if (mRunAtStart)
                this.resume();
            return this;
        }

        public void pause() {
            if (isRunning()) {
                // The remainder is captured before the pending tick message is removed, so resume
                // continues from the exact point where the timer stopped.
                mPauseTimeRemaining = timeLeft();
                cancel();
            }
        }

        public void resume() {
            if (isPaused()) {
                mMillisInFuture = mPauseTimeRemaining;
                // Example: 4000 ms left when resumed at elapsedRealtime 100000 sets the stop time
                // to 104000. The first tick is sent immediately rather than after an interval.
                mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
                mHandler.sendMessage(mHandler.obtainMessage(MSG));
                // Clearing the remainder is what switches isPaused back to false.
                mPauseTimeRemaining = 0;
            }
        }

        /**
         * Callback fired on regular interval.
         *
         * @param millisUntilFinished The amount of time until finished.
         */
        public abstract void onTick(long millisUntilFinished);

        /**
         * Callback fired when the time is up.
         */
        public abstract void onFinish();

        public boolean isPaused() {
            // Zero means running, or finished after a resume. Only a positive remainder counts as
            // paused.
            return mPauseTimeRemaining > 0;
        }

        public boolean isRunning() {
            return !isPaused();
        }

        public long timeLeft() {
            return isPaused()
                    ? mPauseTimeRemaining
                    : Math.max(this.mStopTimeInFuture - SystemClock.elapsedRealtime(), 0);
        }

        /**
         * Get the total countdown time in milliseconds
         *
         * @return The number of millis from start to finish.
         */
        public long totalCountdown() {
            return mTotalCountdown;
        }

        /**
         * Get the amount of time that has passed
         *
         * @return The number of millis passed since the start.
         */
        public long timePassed() {
            return this.totalCountdown() - timeLeft();
        }

        public boolean hasBeenStarted() {
            return mPauseTimeRemaining <= mMillisInFuture;
        }

        /**
         * Built with the no-argument Handler constructor, so ticks run on the looper of the thread
         * that constructs the timer.
         */
        private Handler mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Locks on the same monitor as create, so a tick never runs while create is in
                // progress.
                synchronized (CountDownTimerWithPause.this) {
                    final long millisLeft = timeLeft();

                    if (millisLeft <= 0) {
                        CountDownTimerWithPause.this.cancel();
                        CountDownTimerWithPause.this.onFinish();
                    } else if (millisLeft < mCountdownInterval) {
                        // no ticks on this interval after this one.
                        sendMessageDelayed(obtainMessage(MSG), millisLeft);
                    } else {
                        long lastTickStart = SystemClock.elapsedRealtime();
                        CountDownTimerWithPause.this.onTick(millisLeft);

                        // take into account user's onTick taking time to execute
                        long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

                        // if onTick took longer than the interval, skip ahead to the next interval
                        while (delay < 0) delay += mCountdownInterval;
                        sendMessageDelayed(obtainMessage(MSG), delay);
                    }
                }
            }
        };
    }
}
