/*
 * Adds its own ProgressBar as a child, lays it out square at the top centre and moves it only
 * through translationY. The one other child is the content and fills the padded area.
 * onInterceptTouchEvent watches for a downward move past the touch slop while the content sits at
 * its top. Once it returns true, the rest of the gesture reaches onTouchEvent, which moves the
 * indicator and decides on release. mIndicatorTop carries the drag distance to that release check,
 * and setRefreshing resets it. While mRefreshing is set, no new pull can begin.
 */
package com.branofen.android.views.waveswiperefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Pull-to-refresh layout around one content child. Pulling down while the content is scrolled to
 * its top drags a small progress indicator down; releasing it past the threshold starts a refresh
 * (onRefresh is called and the indicator spins until setRefreshing(false)).
 */
public class WaveSwipeRefreshLayout extends ViewGroup {
    /**
     * Counted among the children, which is why getTarget skips it and onMeasure and onLayout size
     * it apart from the content.
     */
    private final ProgressBar mProgressBar;
    /**
     * 36 dp, used as both the width and the height; at density 2 this is 72 px.
     */
    private final int mIndicatorSize;
    private final int mRefreshOffset;     // indicator top while refreshing, and the pull needed
    /**
     * Distance in pixels the finger must travel downward before a move counts as a pull rather
     * than a tap.
     */
    private final int mTouchSlop;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    /**
     * Set by onInterceptTouchEvent once the slop is passed; returning it as true makes the
     * framework send ACTION_CANCEL to the child and route later events here.
     */
    private boolean mDragging;
    /**
     * Written by both touch methods, so the pull distance is measured from the last ACTION_DOWN
     * either of them saw.
     */
    private float mInitialY;
    /**
     * Last value passed to moveIndicator. The release check compares it with mRefreshOffset, so it
     * must be updated on every move.
     */
    private int mIndicatorTop;

    public WaveSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public WaveSwipeRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveSwipeRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        mIndicatorSize = (int) (36 * density);
        mRefreshOffset = (int) (64 * density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.GONE);
        mProgressBar.setTranslationZ(8 * density);     // drawn above the content
        // Added in the constructor, so children inflated from XML come after it, and getTarget
        // finds the content by skipping the indicator.
        addView(mProgressBar);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    // Shows or hides the indicator; onRefresh is called only by the pull gesture.
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        // Starting parks the indicator at the threshold position, and stopping moves it to 0,
        // which also hides it.
        moveIndicator(refreshing ? mRefreshOffset : 0);
    }

    private void moveIndicator(int top) {
        mIndicatorTop = top;
        // Any top of 0 hides the bar, so a drag that ends back at the start leaves nothing
        // visible.
        mProgressBar.setVisibility(top > 0 ? View.VISIBLE : View.GONE);
        // Layout puts the bar's top at the top padding, so translating by top - size puts its
        // bottom edge at top. Example: top 128 and size 72 give translationY 56, a bar spanning 56
        // to 128 px below the padding.
        mProgressBar.setTranslationY(top - mIndicatorSize);
    }

    // The content: the first child other than the indicator.
    private View getTarget() {
        // Returns null when the indicator is the only child; every caller checks for this before
        // using the result.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mProgressBar) return getChildAt(i);
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The inherited measure only fixes this view's own size and leaves children unmeasured, so
        // both children are measured explicitly below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View target = getTarget();
        if (target != null) {
            // The content is forced to exactly the padded inner size, whatever size it asked for.
            target.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
        int indicatorSpec = MeasureSpec.makeMeasureSpec(mIndicatorSize, MeasureSpec.EXACTLY);
        // The indicator is always measured square at mIndicatorSize, whatever its own wrap size
        // would be.
        mProgressBar.measure(indicatorSpec, indicatorSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View target = getTarget();
        if (target != null) {
            // Child bounds are relative to this view, hence r - l and b - t instead of the raw r
            // and b.
            target.layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom());
        }
        // Centred across the full width, ignoring horizontal padding: width 1080 and size 72 give
        // left 504.
        int left = (r - l - mIndicatorSize) / 2;
        mProgressBar.layout(left, getPaddingTop(), left + mIndicatorSize, getPaddingTop() + mIndicatorSize);
    }

    private boolean canStartPull() {
        View target = getTarget();
        // canScrollVertically(-1) false means the content cannot scroll further up, so it sits at
        // its top and a downward pull may begin.
        return isEnabled() && !mRefreshing && target != null && !target.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When a pull cannot start, events go to the children untouched and mDragging keeps its
        // previous value.
        if (!canStartPull()) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward travel counts: with slop 16, a move 20 px below the ACTION_DOWN
                // sets the flag, while any upward move leaves it false.
                if (ev.getY() - mInitialY > mTouchSlop) mDragging = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        // Returns true from the first qualifying move onward, which hands the gesture from the
        // child to onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A refresh in progress blocks a second pull until setRefreshing(false) is called.
        if (!isEnabled() || mRefreshing) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                // Reached when no child consumed the ACTION_DOWN; claiming the gesture only when a
                // pull can start lets the parent keep it otherwise.
                return canStartPull();
            case MotionEvent.ACTION_MOVE:
                // The indicator follows half the finger's travel, up to twice the threshold.
                moveIndicator((int) Math.max(0, Math.min((ev.getY() - mInitialY) / 2, mRefreshOffset * 2)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                // ACTION_CANCEL never starts a refresh. On ACTION_UP a pull that left the
                // indicator at 150 with a 128 threshold starts one, and a pull left at 100 does
                // not.
                boolean start = ev.getActionMasked() == MotionEvent.ACTION_UP && mIndicatorTop >= mRefreshOffset;
                // Either parks the indicator at the threshold position or hides it, and resets
                // mIndicatorTop either way.
                setRefreshing(start);
                // The state is set before the callback, so isRefreshing() is already true inside
                // onRefresh. With no listener the indicator spins until setRefreshing(false) is
                // called.
                if (start && mListener != null) mListener.onRefresh();
                return true;
        }
        return false;
    }

    // Scrolling children keep their gestures; only a pull at the top is taken.
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        View target = getTarget();
        // While the content is at its top, a child's request is dropped so this layout can still
        // intercept the pull. With no content, or with content scrolled down, the request passes
        // through unchanged.
        if (target == null || target.canScrollVertically(-1)) super.requestDisallowInterceptTouchEvent(disallow);
    }
}
