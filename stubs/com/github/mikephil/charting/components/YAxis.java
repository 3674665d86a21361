// Stand-in for the chart library com.github.mikephil.charting (not served here):
// a left or right y axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    public enum YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    private final AxisDependency mDependency;
    private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;
    private float mSpaceTop = 10f;

    public YAxis(AxisDependency dependency) { mDependency = dependency; }
    public AxisDependency getAxisDependency() { return mDependency; }
    public void setPosition(YAxisLabelPosition position) { mPosition = position; }
    public YAxisLabelPosition getLabelPosition() { return mPosition; }

    /** Room above the highest value, in percent of the range. */
    public void setSpaceTop(float percent) { mSpaceTop = percent; }
    public float getSpaceTop() { return mSpaceTop; }
}
