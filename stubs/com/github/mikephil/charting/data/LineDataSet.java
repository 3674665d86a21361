// Stand-in for the chart library com.github.mikephil.charting (not served here):
// a line through its entries, with circles and an optional fill below.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    /**
     * The library's Mode also has STEPPED and HORIZONTAL_BEZIER.
     */
    public enum Mode { LINEAR, CUBIC_BEZIER }

    /**
     * The library defaults to a line width of 2.5 and a circle radius of 8.
     */
    private float mLineWidth = 1f;
    private int mCircleColor = 0xFF4A90D9;
    private float mCircleRadius = 4f;
    private boolean mDrawFilled;
    private int mFillColor = 0xFF4A90D9;
    private int mFillAlpha = 85;
    private Mode mMode = Mode.LINEAR;

    public LineDataSet(List<Entry> values, String label) { super(values, label); }
    public void setLineWidth(float width) { mLineWidth = width; }
    public float getLineWidth() { return mLineWidth; }
    public void setCircleColor(int color) { mCircleColor = color; }
    public int getCircleColor() { return mCircleColor; }
    public void setCircleRadius(float radius) { mCircleRadius = radius; }
    public float getCircleRadius() { return mCircleRadius; }
    public void setDrawFilled(boolean filled) { mDrawFilled = filled; }
    public boolean isDrawFilledEnabled() { return mDrawFilled; }
    public void setFillColor(int color) { mFillColor = color; }
    public int getFillColor() { return mFillColor; }
    public void setFillAlpha(int alpha) { mFillAlpha = alpha; }
    public int getFillAlpha() { return mFillAlpha; }
    public void setMode(Mode mode) { mMode = mode; }
    public Mode getMode() { return mMode; }
}
