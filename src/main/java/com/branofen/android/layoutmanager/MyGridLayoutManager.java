/*
 * Grid layout manager whose supportsPredictiveItemAnimations returns false, so RecyclerView runs
 * no predictive pre-layout pass for its items.
 */
package com.branofen.android.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * GridLayoutManager without predictive item animations, like MyLinearLayoutManager.
 */
public class MyGridLayoutManager extends GridLayoutManager {
    public MyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
