// Stand-in for the chart library com.github.mikephil.charting (not served here):
// what a chart reads from a data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {
    int getEntryCount();

    T getEntryForIndex(int index);

    int getColor(int index);

    String getLabel();

    YAxis.AxisDependency getAxisDependency();

    boolean isDrawValuesEnabled();
}
