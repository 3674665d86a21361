/*
 * Coordinator behavior that slides a bottom bar out of view as vertical content scrolls, moving
 * its translationY between 0 (shown) and its height (hidden). Each nested pre-scroll shifts the
 * bar by the scroll delta. When the scroll stops, an animator snaps the bar fully open or shut.
 * Snackbars met during dependency checks are re-anchored to the bar.
 */
package com.branofen.android.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;

public class BottomBarBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    /**
     * Created lazily by the first snap and reused afterwards; its update listener writes into the
     * view passed on that first call.
     */
    private ValueAnimator offsetAnimator;
    /**
     * Scroll type of the latest nested-scroll start, used at stop to tell a touch-started gesture
     * from a fling.
     */
    private int lastStartedType;
    private boolean isSnappingEnabled = true;

    public BottomBarBehavior() {
    }

    public BottomBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set whether this bar snaps to being visible or hidden at the end of any nested scroll.
     */
    private void setSnappingEnabled(boolean isSnappingEnabled) {
        this.isSnappingEnabled = isSnappingEnabled;
        // Resetting the type and dropping the animator means the next snap builds a fresh animator
        // for whatever view it is given.
        this.lastStartedType = ViewCompat.TYPE_TOUCH;
        if (this.offsetAnimator != null) {
            this.offsetAnimator.cancel();
            this.offsetAnimator = null;
        }
    }

    /**
     * Show the bottom bar immediately, without snapping.
     */
    public void expand(CoordinatorLayout parent, V bottomBar) {
        // Fakes an upward pre-scroll of 1000 px with a null target; the clamp lowers translation
        // by that much but not below 0, so a 150 px bar sitting at 90 ends at 0, fully shown.
        int[] consumed = new int[2];
        boolean wasSnapping = isSnappingEnabled;
        // Toggling snapping off and on cancels and discards any running snap animation, so it
        // cannot overwrite the translation set here.
        if (wasSnapping) setSnappingEnabled(false);
        this.onNestedPreScroll(parent, bottomBar, null, 0, -1000, consumed, ViewCompat.TYPE_TOUCH);
        if (wasSnapping) setSnappingEnabled(true);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child,
                                       View directTargetChild, View target, int axes, int type) {
        // Only track scrolling in the vertical direction
        if (axes != ViewCompat.SCROLL_AXIS_VERTICAL) return false;

        // Remembered so onStopNestedScroll can check how the gesture began.
        this.lastStartedType = type;
        if (this.offsetAnimator != null) {
            this.offsetAnimator.cancel();
        }

        return true;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target,
                                   int type) {
        if (!isSnappingEnabled) return;

        // Snap only when the scroll was started by touch or when a fling ends.
        if (this.lastStartedType == ViewCompat.TYPE_TOUCH || type == ViewCompat.TYPE_NON_TOUCH) {
            // At least half hidden snaps away, otherwise back: height 100 with translation 50
            // hides.
            if (child.getTranslationY() >= (child.getHeight() * 0.5f)) {
                this.animateBarVisibility(child, false);
            } else {
                this.animateBarVisibility(child, true);
            }
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target,
                                  int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);

        float childTranslationY = child.getTranslationY();
        // Translation moves by dy and is clamped to [0, height]: height 120, translation 100, dy
        // 50 gives 120 (fully hidden). Nothing is written to consumed, so the scrolling view still
        // receives the whole delta.
        child.setTranslationY(Math.max(0f, Math.min(child.getHeight(), childTranslationY + dy)));
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, V child, View dependency) {
        // The dependency check doubles as a hook to re-anchor any snackbar; the answer itself is
        // left to the superclass.
        if (dependency instanceof Snackbar.SnackbarLayout) {
            this.updateSnackbar(child, (Snackbar.SnackbarLayout) dependency);
        }
        return super.layoutDependsOn(parent, child, dependency);
    }

    private void updateSnackbar(View child, Snackbar.SnackbarLayout snackbarLayout) {
        if (snackbarLayout.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)
                    snackbarLayout.getLayoutParams();

            // Anchors the snackbar to the bar's id, centred horizontally on it.
            params.setAnchorId(child.getId());
            params.anchorGravity = Gravity.CENTER_HORIZONTAL;
            params.gravity = Gravity.CENTER_HORIZONTAL;
            snackbarLayout.setLayoutParams(params);
        }
    }

    private void animateBarVisibility(View child, boolean isVisible) {
        if (this.offsetAnimator == null) {
            this.offsetAnimator = new ValueAnimator();
            this.offsetAnimator.setInterpolator(new DecelerateInterpolator());
            this.offsetAnimator.setDuration(150L);
            this.offsetAnimator.addUpdateListener(animator -> child.setTranslationY((float) animator.getAnimatedValue()));
        } else {
            this.offsetAnimator.cancel();
        }

        int targetTranslation;
        if (isVisible) {
            targetTranslation = 0;
        } else {
            targetTranslation = child.getHeight();
        }
        // Animates from wherever the bar is now, over 150 ms with deceleration, so a snap that
        // starts mid-way does not jump.
        this.offsetAnimator.setFloatValues(child.getTranslationY(), (float) targetTranslation);
        this.offsetAnimator.start();
    }
}
