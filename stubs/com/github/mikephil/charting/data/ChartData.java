// Stand-in for the chart library com.github.mikephil.charting (not served here):
// the data sets of a chart and their x/y bounds (per y axis).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    protected final List<T> mDataSets = new ArrayList<>();
    private float mXMin, mXMax;
    private final float[] mYMin = new float[2], mYMax = new float[2];

    protected ChartData() {
    }

    protected ChartData(List<T> dataSets) {
        // Copies the given list, where the library keeps the caller's list itself.
        mDataSets.addAll(dataSets);
        notifyDataChanged();
    }

    public void addDataSet(T set) {
        mDataSets.add(set);
        notifyDataChanged();
    }

    public T getDataSetByIndex(int index) {
        return index >= 0 && index < mDataSets.size() ? mDataSets.get(index) : null;
    }
    public int getDataSetCount() { return mDataSets.size(); }
    public List<T> getDataSets() { return mDataSets; }

    public int getEntryCount() {
        int count = 0;
        for (T set : mDataSets)
            count += set.getEntryCount();
        return count;
    }

    public float getXMin() { return mXMin; }
    public float getXMax() { return mXMax; }
    public float getYMin(YAxis.AxisDependency axis) { return mYMin[axis.ordinal()]; }
    public float getYMax(YAxis.AxisDependency axis) { return mYMax[axis.ordinal()]; }

    /** Recomputes the bounds after entries were added or replaced. */
    public void notifyDataChanged() {
        float big = Float.MAX_VALUE;
        float xMin = big, xMax = -big;
        float[] yMin = {big, big}, yMax = {-big, -big};
        for (T set : mDataSets) {
            int a = set.getAxisDependency().ordinal();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin[a] = Math.min(yMin[a], e.getY());
                yMax[a] = Math.max(yMax[a], e.getY());
            }
        }
        // With no entries the x bounds are 0 here; the library leaves them at ±Float.MAX_VALUE.
        mXMin = xMin > xMax ? 0 : xMin;
        mXMax = xMin > xMax ? 0 : xMax;
        for (int a = 0; a < 2; a++) {
            // An axis with no sets of its own shows the other axis' range; no data at all gives 0.
            int src = yMin[a] <= yMax[a] ? a : 1 - a;
            boolean none = yMin[src] > yMax[src];
            mYMin[a] = none ? 0 : yMin[src];
            mYMax[a] = none ? 0 : yMax[src];
        }
    }
}
