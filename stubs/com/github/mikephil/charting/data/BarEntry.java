// Stand-in for the chart library com.github.mikephil.charting (not served here):
// one bar.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) { super(x, y); }
}
