// Stand-in for the chart library com.github.mikephil.charting (not served here):
// entries with a label, colours and the axis they are drawn against.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    private List<T> mValues;
    private final String mLabel;
    private int[] mColors = {0xFF4A90D9};
    private boolean mDrawValues = true;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private float mFormLineWidth = 1f;

    protected DataSet(List<T> values, String label) {
        mValues = values != null ? values : new ArrayList<>();
        mLabel = label;
    }

    public void setValues(List<T> values) { mValues = values != null ? values : new ArrayList<>(); }
    public void setColor(int color) { mColors = new int[]{color}; }
    public void setColors(int... colors) { mColors = colors.clone(); }
    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }
    public void setAxisDependency(YAxis.AxisDependency dependency) { mAxisDependency = dependency; }
    /**
     * Only stored, since nothing here reads it; the library uses it for this set's line in the
     * legend.
     */
    public void setFormLineWidth(float width) { mFormLineWidth = width; }

    @Override
    public int getEntryCount() { return mValues.size(); }

    @Override
    public T getEntryForIndex(int index) { return mValues.get(index); }

    @Override
    public int getColor(int index) { return mColors[index % mColors.length]; }

    @Override
    public String getLabel() { return mLabel; }

    @Override
    public YAxis.AxisDependency getAxisDependency() { return mAxisDependency; }

    @Override
    public boolean isDrawValuesEnabled() { return mDrawValues; }
}
