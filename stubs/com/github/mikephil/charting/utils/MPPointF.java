// Stand-in for the chart library com.github.mikephil.charting (not served here):
// a float point; getInstance/recycleInstance reuse points from a small pool.
package com.github.mikephil.charting.utils;

import java.util.ArrayDeque;

public class MPPointF {
    private static final ArrayDeque<MPPointF> POOL = new ArrayDeque<>();

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static synchronized MPPointF getInstance(float x, float y) {
        MPPointF p = POOL.poll();
        if (p == null)
            return new MPPointF(x, y);
        p.x = x;
        p.y = y;
        return p;
    }

    public static synchronized void recycleInstance(MPPointF point) {
        if (point != null && POOL.size() < 32 && !POOL.contains(point))
            POOL.push(point);
    }
}
