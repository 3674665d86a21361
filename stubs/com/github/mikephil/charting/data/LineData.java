// Stand-in for the chart library com.github.mikephil.charting (not served here):
// the line sets of a chart.
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {
    public LineData() {
    }
}
