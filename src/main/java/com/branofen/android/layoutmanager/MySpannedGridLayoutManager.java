/*
 * Spanned grid layout manager that reports no support for predictive item animations, so
 * RecyclerView skips the predictive pre-layout pass for its items.
 */
package com.branofen.android.layoutmanager;

import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager;

/**
 * SpannedGridLayoutManager without predictive item animations, like MyLinearLayoutManager.
 */
public class MySpannedGridLayoutManager extends SpannedGridLayoutManager {
    public MySpannedGridLayoutManager(Orientation orientation, int spans) {
        super(orientation, spans);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
