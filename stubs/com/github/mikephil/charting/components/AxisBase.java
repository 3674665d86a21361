// Stand-in for the chart library com.github.mikephil.charting (not served here):
// range, label spacing and label formatter of an axis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    private ValueFormatter mFormatter = new ValueFormatter() { };
    private float mGranularity;
    private int mLabelCount = 6;
    private boolean mForceLabels;
    private boolean mDrawGridLines = true;
    private boolean mCustomMin, mCustomMax;
    private float mAxisMinimum, mAxisMaximum = 1f;

    public void setValueFormatter(ValueFormatter formatter) {
        mFormatter = formatter != null ? formatter : new ValueFormatter() { };
    }
    public ValueFormatter getValueFormatter() { return mFormatter; }
    public void setGranularity(float granularity) { mGranularity = granularity; }
    public void setLabelCount(int count) { setLabelCount(count, false); }

    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, Math.min(25, count));
        mForceLabels = force;
    }

    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }

    public void setAxisMinimum(float min) {
        mCustomMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomMax = true;
        mAxisMaximum = max;
    }

    public float getAxisMinimum() { return mAxisMinimum; }
    public float getAxisMaximum() { return mAxisMaximum; }

    /** Sets the shown range from the data range; a fixed minimum/maximum wins. */
    public void calculate(float dataMin, float dataMax, float spaceTopPercent) {
        float min = mCustomMin ? mAxisMinimum : dataMin;
        float max = mCustomMax ? mAxisMaximum : dataMax + Math.abs(dataMax - min) * spaceTopPercent / 100f;
        mAxisMinimum = min;
        // An empty range becomes min..min+1, while the library widens it by one on each side.
        mAxisMaximum = max > min ? max : min + 1f;
    }

    /** Values to label: evenly spaced when forced, otherwise on a rounded step of at least the granularity. */
    public List<Float> getLabelValues() {
        List<Float> out = new ArrayList<>();
        double range = mAxisMaximum - mAxisMinimum;
        if (mForceLabels) {
            for (int i = 0; i < mLabelCount; i++)
                out.add((float) (mAxisMinimum + range * i / (mLabelCount - 1)));
            return out;
        }
        // The library's renderer starts from range / label count and only raises the step to the
        // granularity; this divides by count - 1 and rounds up to a granularity multiple.
        double step = range / (mLabelCount - 1);
        double mag = Math.pow(10, Math.floor(Math.log10(step)));
        step = Math.ceil(step / mag) * mag;
        if (mGranularity > 0)
            step = Math.max(mGranularity, Math.ceil(step / mGranularity) * mGranularity);
        for (double v = Math.ceil(mAxisMinimum / step) * step; v <= mAxisMaximum + step * 1e-3; v += step)
            out.add((float) v + 0f);
        return out;
    }
}
