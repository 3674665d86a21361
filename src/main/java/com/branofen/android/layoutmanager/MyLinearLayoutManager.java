package com.branofen.android.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager without predictive item animations, which the app's lists do not use: their
 * adapters often call notifyDataSetChanged while items are being changed.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {
    public MyLinearLayoutManager(Context context) {
        super(context);
    }

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Returning false makes RecyclerView skip the pre-layout pass for predictive animations. Item
     * changes then only get simple animations.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
