/*
 * Nested scroll view that gives up horizontal drags. It sums the absolute x and y travel since the
 * press and, once horizontal travel leads, refuses to intercept, so child views keep the gesture.
 */
package com.branofen.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class MyNestedScrollView extends NestedScrollView {

    private float xDistance, yDistance, lastX, lastY;

    public MyNestedScrollView(Context context) {
        super(context);
    }

    public MyNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyNestedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Down resets the travel totals and the starting point.
                xDistance = yDistance = 0f;
                lastX = ev.getX();
                lastY = ev.getY();
                computeScroll();
                break;
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();
                xDistance += Math.abs(curX - lastX);
                yDistance += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;

                // Totals are cumulative: moves of (5,2) then (1,4) give 6 against 6, which still
                // leaves the decision to the superclass.
                if(xDistance > yDistance){
                    return false;
                }
        }

        return super.onInterceptTouchEvent(ev);
    }

}
