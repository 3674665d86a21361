// Stand-in for the SwipeableRecyclerView library (not served here): a RecyclerView whose rows
// can be swiped left or right, reported to the listener.
package com.tsuryo.swipeablerv;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeableRecyclerView extends RecyclerView {
    private ItemTouchHelper mTouchHelper;

    public SwipeableRecyclerView(Context context) {
        super(context);
    }

    public SwipeableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(SwipeLeftRightCallback.Listener listener) {
        if (mTouchHelper != null) {
            mTouchHelper.attachToRecyclerView(null);
        }
        mTouchHelper = new ItemTouchHelper(new SwipeLeftRightCallback(listener));
        mTouchHelper.attachToRecyclerView(this);
    }
}
