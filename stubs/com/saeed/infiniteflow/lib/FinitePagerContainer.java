// Stand-in for the InfiniteFlow cover-flow library (not served here): a FrameLayout around an
// androidx ViewPager2 (its child in the layout) that lets the neighbouring pages show and gives
// the pages a cover-flow look through a page transformer.
package com.saeed.infiniteflow.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager2.widget.ViewPager2;

public class FinitePagerContainer extends FrameLayout {
    public FinitePagerContainer(Context context) {
        this(context, null);
    }

    public FinitePagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    /**
     * Side-by-side pages: pageMarginDp apart; a page one step from the middle is scaled to
     * minScale and faded to minAlpha.
     */
    public void setSimpleSlider(float pageMarginDp, float minScale, float minAlpha) {
        setTransformer(0f, minAlpha, 1f - minScale, pageMarginDp);
    }

    /**
     * Overlapping pages: a page one step from the middle is turned by rotation degrees about its
     * vertical axis, faded to minAlpha, shrunk by scaleDrop and pulled overlapDp over the middle one.
     */
    public void setOverlapSlider(float rotation, float minAlpha, float scaleDrop, float overlapDp) {
        setTransformer(rotation, minAlpha, scaleDrop, -overlapDp);
    }

    private void setTransformer(float rotation, float minAlpha, float scaleDrop, float gapDp) {
        ViewPager2 pager = null;
        for (int i = 0; i < getChildCount() && pager == null; i++) {
            if (getChildAt(i) instanceof ViewPager2) {
                pager = (ViewPager2) getChildAt(i);
            }
        }
        if (pager == null) {
            return;
        }
        // Let the pages next to the current one draw outside the pager's bounds.
        pager.setClipChildren(false);
        View inner = pager.getChildAt(0);
        if (inner instanceof ViewGroup) {
            ((ViewGroup) inner).setClipChildren(false);
        }
        float gapPx = gapDp * getResources().getDisplayMetrics().density;
        pager.setPageTransformer((page, position) -> {
            float p = Math.max(-1f, Math.min(1f, position));
            float away = Math.abs(p);
            page.setScaleX(1f - scaleDrop * away);
            page.setScaleY(1f - scaleDrop * away);
            page.setAlpha(1f - (1f - minAlpha) * away);
            page.setRotationY(-rotation * p);
            page.setTranslationX(gapPx * position);
        });
    }
}
