/*
 * Horizontal list that stays out of vertical drags. Every intercepted touch goes to a gesture
 * detector, and while the detector reports a mostly vertical scroll step, the list declines to
 * intercept. The gesture then stays with the view that already has it.
 */
package com.branofen.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.layoutmanager.MyLinearLayoutManager;

public class MyHorizontalRecyclerView extends RecyclerView {
    private GestureDetector mGestureDetector;

    public MyHorizontalRecyclerView(@NonNull Context context) {
        super(context);
        init();
    }

    public MyHorizontalRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyHorizontalRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Set in code for every constructor, so an XML layoutManager attribute would be replaced.
        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        setLayoutManager(layoutManager);
        mGestureDetector = new GestureDetector(getContext(), new VerticalScrollDetector());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Fed every event, including the down it needs to start tracking; a down alone returns
        // false here and falls through.
        if(mGestureDetector.onTouchEvent(event))
            return false;

        return super.onInterceptTouchEvent(event);
    }

    public static class VerticalScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // True only for a scroll step that moves more vertically than horizontally, e.g. dx 3
            // with dy 8.
            return (Math.abs(distanceY) > Math.abs(distanceX));
        }
    }

}
