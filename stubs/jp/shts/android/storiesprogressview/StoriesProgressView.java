// Stand-in for the StoriesProgressView library (not served here): a row of progress bars, one per
// story, filled one after the other over each story's duration; tells the listener when it moves
// on, goes back or has played the last story.
package jp.shts.android.storiesprogressview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StoriesProgressView extends LinearLayout {
    private static final long DEFAULT_DURATION = 5000L;
    private static final int MAX = 1000;

    public interface StoriesListener {
        void onNext();

        void onPrev();

        void onComplete();
    }

    private final List<ProgressBar> mBars = new ArrayList<>();
    private long[] mDurations = new long[0];
    private int mCurrent = -1;
    private ValueAnimator mAnimator;
    private StoriesListener mListener;

    public StoriesProgressView(Context context) {
        this(context, null);
    }

    public StoriesProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Makes count bars, each lasting the default 5 seconds. */
    public void setStoriesCount(int count) {
        long[] durations = new long[count];
        Arrays.fill(durations, DEFAULT_DURATION);
        setStoriesCountWithDurations(durations);
    }

    /** Makes one bar per duration (milliseconds). */
    public void setStoriesCountWithDurations(long[] durations) {
        stop();
        mDurations = durations.clone();
        mCurrent = -1;
        removeAllViews();
        mBars.clear();
        int gap = (int) (2 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < durations.length; i++) {
            ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(MAX);
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            params.leftMargin = i > 0 ? gap : 0;
            addView(bar, params);
            mBars.add(bar);
        }
    }

    public void setStoriesListener(StoriesListener listener) {
        mListener = listener;
    }

    public void startStories() {
        if (!mBars.isEmpty()) {
            play(0);
        }
    }

    /** Ends the current story: moves on to the next (onNext), or after the last calls onComplete. */
    public void skip() {
        if (mCurrent < 0) {
            return;
        }
        if (mCurrent + 1 < mBars.size()) {
            play(mCurrent + 1);
            if (mListener != null) {
                mListener.onNext();
            }
        } else {
            stop();
            mBars.get(mCurrent).setProgress(MAX);
            if (mListener != null) {
                mListener.onComplete();
            }
        }
    }

    /** Goes back to the previous story (the first one restarts) and calls onPrev. */
    public void reverse() {
        if (mCurrent < 0) {
            return;
        }
        play(Math.max(0, mCurrent - 1));
        if (mListener != null) {
            mListener.onPrev();
        }
    }

    public void pause() {
        if (mAnimator != null) {
            mAnimator.pause();
        }
    }

    public void resume() {
        if (mAnimator != null) {
            mAnimator.resume();
        }
    }

    public void destroy() {
        stop();
        mListener = null;
    }

    private void play(int index) {
        stop();
        mCurrent = index;
        for (int i = 0; i < mBars.size(); i++) {
            mBars.get(i).setProgress(i < index ? MAX : 0);
        }
        ProgressBar bar = mBars.get(index);
        ValueAnimator animator = ValueAnimator.ofInt(0, MAX);
        animator.setDuration(mDurations[index]);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> bar.setProgress((int) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // Only a story that ran to its end moves on; stop() clears mAnimator first.
                if (mAnimator == a) {
                    skip();
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void stop() {
        ValueAnimator animator = mAnimator;
        mAnimator = null;
        if (animator != null) {
            animator.cancel();
        }
    }
}
