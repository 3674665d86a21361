/*
 * Keeps the wave swipe-to-refresh behaviour for vertical drags but stops intercepting a gesture
 * once it has moved further sideways than up and down. This lets horizontally scrolling children
 * keep the touch stream.
 */
package com.branofen.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.branofen.android.views.waveswiperefresh.WaveSwipeRefreshLayout;

public class MyWaveSwipeRefreshLayout extends WaveSwipeRefreshLayout {
    private float xDistance, yDistance, lastX, lastY;

    public MyWaveSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MyWaveSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyWaveSwipeRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts its totals at zero, so movement from an earlier touch
                // never affects the decision.
                yDistance = xDistance = 0f;
                lastX = ev.getX();
                lastY = ev.getY();
                computeScroll();
                break;
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();
                // The totals add up the absolute step sizes, not the net offset, so a finger that
                // wobbles back and forth still builds up distance.
                xDistance += Math.abs(curX - lastX);
                yDistance += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;
                // Example: moves of (10,3) and then (2,4) give x=12 and y=7, so the gesture is
                // left to the children. Vertical-dominant moves fall through to the refresh
                // handling.
                if (xDistance > yDistance) {
                    return false;
                }
                break;
            default:
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }
}
