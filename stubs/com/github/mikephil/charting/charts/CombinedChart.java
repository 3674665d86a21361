// Stand-in for the chart library com.github.mikephil.charting (not served here):
// bars and lines in one chart, drawn in a chosen order.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineData;

public class CombinedChart extends BarLineChartBase<CombinedData> {
    /**
     * The library's DrawOrder also has BUBBLE, CANDLE and SCATTER.
     */
    public enum DrawOrder { BAR, LINE }

    private DrawOrder[] mDrawOrder = {DrawOrder.BAR, DrawOrder.LINE};
    private boolean mHighlightFullBar;

    public CombinedChart(Context context) { super(context); }
    public CombinedChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setDrawOrder(DrawOrder[] order) {
        if (order != null && order.length > 0)
            mDrawOrder = order.clone();
    }

    /**
     * Only stored here, since nothing reads the flag; in the library it makes a touch highlight a
     * whole stacked bar.
     */
    public void setHighlightFullBarEnabled(boolean enabled) { mHighlightFullBar = enabled; }

    @Override
    protected BarData barData() { return mData != null ? mData.getBarData() : null; }

    @Override
    protected LineData lineData() { return mData != null ? mData.getLineData() : null; }

    @Override
    protected void drawData(Canvas canvas) {
        for (DrawOrder order : mDrawOrder) {
            if (order == DrawOrder.BAR)
                drawBars(canvas);
            else
                drawLines(canvas);
        }
    }
}
