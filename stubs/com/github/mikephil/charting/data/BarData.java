// Stand-in for the chart library com.github.mikephil.charting (not served here):
// the bar sets of a chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * getBarWidth is fixed at 0.85, the library's default, and this stub has no setBarWidth.
 */
public class BarData extends ChartData<IBarDataSet> {
    public BarData() {
    }

    public BarData(List<IBarDataSet> dataSets) { super(dataSets); }

    /** Width of each bar in x units. */
    public float getBarWidth() { return 0.85f; }
}
