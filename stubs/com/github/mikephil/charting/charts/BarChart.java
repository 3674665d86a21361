// Stand-in for the chart library com.github.mikephil.charting (not served here):
// a chart of bars.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.LineData;

/**
 * Hands the base chart its data as bars and no lines.
 */
public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context) { super(context); }
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setDrawValueAboveBar(boolean above) { mDrawValueAboveBar = above; }
    public void setFitBars(boolean enabled) { mFitBars = enabled; }

    @Override
    protected BarData barData() { return mData; }

    @Override
    protected LineData lineData() { return null; }
}
