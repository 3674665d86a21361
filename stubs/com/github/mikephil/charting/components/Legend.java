// Stand-in for the chart library com.github.mikephil.charting (not served here):
// the legend: one coloured form and label per data set.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    /**
     * The library's LegendForm also has EMPTY and DEFAULT.
     */
    public enum LegendForm { NONE, SQUARE, CIRCLE, LINE }

    private LegendVerticalAlignment mVertical = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment mHorizontal = LegendHorizontalAlignment.LEFT;
    private LegendOrientation mOrientation = LegendOrientation.HORIZONTAL;
    private LegendForm mForm = LegendForm.SQUARE;
    /**
     * Word wrap is only stored and nothing here reads it, while the library wraps legend entries
     * onto new lines.
     */
    private boolean mWordWrap, mDrawInside;
    private float mFormSize = 8f, mXEntrySpace = 6f;

    public void setWordWrapEnabled(boolean enabled) { mWordWrap = enabled; }
    public void setVerticalAlignment(LegendVerticalAlignment alignment) { mVertical = alignment; }
    public LegendVerticalAlignment getVerticalAlignment() { return mVertical; }
    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) { mHorizontal = alignment; }
    public LegendHorizontalAlignment getHorizontalAlignment() { return mHorizontal; }
    public void setOrientation(LegendOrientation orientation) { mOrientation = orientation; }
    public void setDrawInside(boolean inside) { mDrawInside = inside; }
    public boolean isDrawInsideEnabled() { return mDrawInside; }
    public void setForm(LegendForm form) { mForm = form; }
    public LegendForm getForm() { return mForm; }
    public void setFormSize(float size) { mFormSize = size; }
    public float getFormSize() { return mFormSize; }
    public void setXEntrySpace(float space) { mXEntrySpace = space; }
    public float getXEntrySpace() { return mXEntrySpace; }
}
