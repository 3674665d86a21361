// Stand-in for the chart library com.github.mikephil.charting (not served here):
// a View that keeps
// the data, axes, legend and settings it is given and draws bars and lines scaled to its size, with
// axis labels from the axis formatters; a tap selects the nearest entry, shows the marker and tells
// the listener.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

/**
 * Lays out and paints the chart on each draw: prepare() sizes the axes to the data and shrinks the
 * content area for axis labels and the legend, then grid, labels, clipped data, legend and marker
 * are drawn in that order, with px and py mapping data values into the content area.
 */
public abstract class BarLineChartBase<T extends ChartData<?>> extends View {
    /**
     * Axis labels, legend text and values all use this one colour, unlike the library, where each
     * axis, the legend and each data set can set its own text colour.
     */
    private static final int TEXT_COLOR = 0xFF555555, GRID_COLOR = 0xFFE0E0E0;
    /**
     * Every value label goes through this one plain formatter; no formatter set on a data set is
     * used, unlike the library.
     */
    private static final ValueFormatter VALUE_FORMATTER = new ValueFormatter() { };

    protected T mData;
    /**
     * Kept for callers but never drawn, unlike the library, which draws the description text in a
     * corner of the chart.
     */
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private MarkerView mMarker;
    private OnChartValueSelectedListener mListener;
    private Highlight mHighlight;
    private Entry mHighlightEntry;
    protected boolean mDrawBarShadow, mDrawValueAboveBar = true, mFitBars;
    private boolean mDrawGridBackground, mPinchZoom;
    private int mMaxVisibleCount = 100;
    private float mPhaseY = 1f;
    private final RectF mContent = new RectF();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) { this(context, null); }
    public BarLineChartBase(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Bars to draw, or null. */
    protected abstract BarData barData();

    /** Lines to draw, or null. */
    protected abstract LineData lineData();

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        mHighlightEntry = null;
        invalidate();
    }

    public T getData() { return mData; }

    public void notifyDataSetChanged() {
        if (mData != null)
            mData.notifyDataChanged();
        mHighlight = null;
        mHighlightEntry = null;
        invalidate();
    }

    public Description getDescription() { return mDescription; }
    public Legend getLegend() { return mLegend; }
    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public void setMarker(MarkerView marker) { mMarker = marker; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) { mListener = listener; }
    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }
    public void setDrawBarShadow(boolean enabled) { mDrawBarShadow = enabled; }
    /**
     * Stored only: this chart has no zoom or drag at all, unlike the library, where pinch zoom
     * scales both axes together.
     */
    public void setPinchZoom(boolean enabled) { mPinchZoom = enabled; }

    /** Values are written on the data only while the chart has at most this many entries. */
    public void setMaxVisibleValueCount(int count) { mMaxVisibleCount = count; }

    /** Grows the values from the bottom over the given time. */
    public void animateY(int durationMillis) {
        // No interpolator is set, so the values grow with ValueAnimator's default
        // accelerate-decelerate timing rather than the library's linear default for this call.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            mPhaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        mPhaseY = 0f;
        animator.start();
    }

    /** Pixel position of an entry's value (from a pool; hand it back with MPPointF.recycleInstance). */
    public MPPointF getPosition(Entry e, YAxis.AxisDependency axis) {
        if (mData != null)
            prepare();
        return MPPointF.getInstance(px(e.getX()), py(e.getY() * mPhaseY, axis));
    }

    /** Pixel rectangle of a bar. */
    public void getBarBounds(BarEntry e, RectF outputRect) {
        BarData bars = barData();
        if (mData == null || bars == null) {
            outputRect.setEmpty();
            return;
        }
        prepare();
        YAxis.AxisDependency axis = YAxis.AxisDependency.LEFT;
        for (IBarDataSet set : bars.getDataSets())
            for (int i = 0; i < set.getEntryCount(); i++)
                if (set.getEntryForIndex(i) == e)
                    axis = set.getAxisDependency();
        barRect(e, axis, bars.getBarWidth(), outputRect);
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
    private float px(float x) {
        float min = mXAxis.getAxisMinimum();
        return mContent.left + (x - min) / (mXAxis.getAxisMaximum() - min) * mContent.width();
    }

    private float py(float y, YAxis.AxisDependency axis) {
        YAxis a = yAxis(axis);
        float min = a.getAxisMinimum();
        return mContent.bottom - (y - min) / (a.getAxisMaximum() - min) * mContent.height();
    }

    private YAxis yAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft;
    }

    private void barRect(BarEntry e, YAxis.AxisDependency axis, float width, RectF out) {
        float top = py(e.getY() * mPhaseY, axis), base = py(Math.max(0f, yAxis(axis).getAxisMinimum()), axis);
        out.set(px(e.getX() - width / 2f), Math.min(top, base), px(e.getX() + width / 2f), Math.max(top, base));
    }

    /** Computes the axis ranges and the content area left after labels and legend. */
    private void prepare() {
        BarData bars = barData();
        float pad = bars != null && bars.getEntryCount() > 0 ? bars.getBarWidth() / 2f : 0f;
        mXAxis.calculate(mData.getXMin() - pad, mData.getXMax() + pad, 0f);
        for (YAxis.AxisDependency d : YAxis.AxisDependency.values())
            yAxis(d).calculate(mData.getYMin(d), mData.getYMax(d), yAxis(d).getSpaceTop());

        float left = dp(8), right = dp(8), top = dp(8), bottom = dp(8);
        if (mLegend.isEnabled() && !mLegend.isDrawInsideEnabled()) {
            mPaint.setTextSize(dp(mLegend.getTextSize()));
            float h = Math.max(dp(mLegend.getFormSize()), mPaint.getTextSize()) + dp(6);
            if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP)
                top += h;
            else if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM)
                bottom += h;
        }
        if (mXAxis.isEnabled()) {
            mPaint.setTextSize(dp(mXAxis.getTextSize()));
            if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP)
                top += mPaint.getFontSpacing();
            else
                bottom += mPaint.getFontSpacing();
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled() || axis.getLabelPosition() != YAxis.YAxisLabelPosition.OUTSIDE_CHART)
                continue;
            mPaint.setTextSize(dp(axis.getTextSize()));
            float w = 0;
            for (float v : axis.getLabelValues())
                w = Math.max(w, mPaint.measureText(axis.getValueFormatter().getFormattedValue(v)));
            if (axis.getAxisDependency() == YAxis.AxisDependency.LEFT)
                left += w + dp(4);
            else
                right += w + dp(4);
        }
        mContent.set(left, top, Math.max(left + 1, getWidth() - right), Math.max(top + 1, getHeight() - bottom));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        if (mData == null || mData.getEntryCount() == 0) {
            mPaint.setColor(TEXT_COLOR);
            mPaint.setTextSize(dp(12));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        prepare();
        if (mDrawGridBackground) {
            mPaint.setColor(0xFFF0F0F0);
            canvas.drawRect(mContent, mPaint);
        }
        drawYAxis(canvas, mAxisLeft);
        drawYAxis(canvas, mAxisRight);
        drawXAxis(canvas);
        int saved = canvas.save();
        canvas.clipRect(mContent);
        drawData(canvas);
        canvas.restoreToCount(saved);
        drawLegend(canvas);
        if (mHighlightEntry != null && mMarker != null) {
            mMarker.refreshContent(mHighlightEntry, mHighlight);
            IDataSet<?> set = mData.getDataSets().get(mHighlight.getDataSetIndex());
            MPPointF p = getPosition(mHighlightEntry, set.getAxisDependency());
            mMarker.draw(canvas, p.x, p.y);
            MPPointF.recycleInstance(p);
        }
    }

    /** Draws bars, then lines. */
    protected void drawData(Canvas canvas) {
        drawBars(canvas);
        drawLines(canvas);
    }

    private void drawText(Canvas canvas, String text, float x, float y, float sizeDp, Paint.Align align) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(TEXT_COLOR);
        mPaint.setTextSize(dp(sizeDp));
        mPaint.setTextAlign(align);
        canvas.drawText(text, x, y, mPaint);
    }

    private void drawGridLine(Canvas canvas, float x0, float y0, float x1, float y1) {
        mPaint.setColor(GRID_COLOR);
        mPaint.setStrokeWidth(dp(0.5f));
        canvas.drawLine(x0, y0, x1, y1, mPaint);
    }

    private void drawYAxis(Canvas canvas, YAxis axis) {
        if (!axis.isEnabled())
            return;
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        boolean outside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        float x = left == outside ? (left ? mContent.left - dp(4) : mContent.right - dp(4))
                : (left ? mContent.left + dp(4) : mContent.right + dp(4));
        for (float v : axis.getLabelValues()) {
            float y = py(v, axis.getAxisDependency());
            if (axis.isDrawGridLinesEnabled())
                drawGridLine(canvas, mContent.left, y, mContent.right, y);
            drawText(canvas, axis.getValueFormatter().getFormattedValue(v), x, y + dp(axis.getTextSize()) / 3f,
                    axis.getTextSize(), left == outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!mXAxis.isEnabled())
            return;
        float size = mXAxis.getTextSize();
        boolean top = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float y = top ? mContent.top - dp(4) : mContent.bottom + dp(size + 2);
        for (float v : mXAxis.getLabelValues()) {
            float x = px(v);
            if (mXAxis.isDrawGridLinesEnabled())
                drawGridLine(canvas, x, mContent.top, x, mContent.bottom);
            drawText(canvas, mXAxis.getValueFormatter().getFormattedValue(v), x, y, size, Paint.Align.CENTER);
        }
    }

    private boolean showValues(IDataSet<?> set) {
        return set.isDrawValuesEnabled() && mData.getEntryCount() <= mMaxVisibleCount;
    }

    protected void drawBars(Canvas canvas) {
        BarData bars = barData();
        if (bars == null)
            return;
        RectF r = new RectF();
        for (IBarDataSet set : bars.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                barRect(e, set.getAxisDependency(), bars.getBarWidth(), r);
                if (mDrawBarShadow) {
                    mPaint.setColor(0x22000000);
                    canvas.drawRect(r.left, mContent.top, r.right, mContent.bottom, mPaint);
                }
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(r, mPaint);
                if (showValues(set))
                    drawText(canvas, VALUE_FORMATTER.getFormattedValue(e.getY()), r.centerX(),
                            mDrawValueAboveBar ? r.top - dp(2) : r.top + dp(11), 9f, Paint.Align.CENTER);
            }
        }
    }

    protected void drawLines(Canvas canvas) {
        LineData lines = lineData();
        if (lines == null)
            return;
        for (LineDataSet set : lines.getDataSets()) {
            int n = set.getEntryCount();
            if (n == 0)
                continue;
            Path path = new Path();
            float firstX = 0, lastX = 0, lastY = 0;
            for (int i = 0; i < n; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX()), y = py(e.getY() * mPhaseY, set.getAxisDependency());
                if (i == 0) {
                    path.moveTo(x, y);
                    firstX = x;
                } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    float mid = (lastX + x) / 2f;
                    path.cubicTo(mid, lastY, mid, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
                lastX = x;
                lastY = y;
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo(lastX, mContent.bottom);
                fill.lineTo(firstX, mContent.bottom);
                fill.close();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor((set.getFillColor() & 0x00FFFFFF) | (set.getFillAlpha() << 24));
                canvas.drawPath(fill, mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            mPaint.setColor(set.getColor(0));
            canvas.drawPath(path, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < n; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX()), y = py(e.getY() * mPhaseY, set.getAxisDependency());
                mPaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, dp(set.getCircleRadius()), mPaint);
                if (showValues(set))
                    drawText(canvas, VALUE_FORMATTER.getFormattedValue(e.getY()), x, y - dp(4), 9f, Paint.Align.CENTER);
            }
        }
    }

    private void drawLegend(Canvas canvas) {
        if (!mLegend.isEnabled())
            return;
        List<? extends IDataSet<?>> sets = mData.getDataSets();
        mPaint.setTextSize(dp(mLegend.getTextSize()));
        float form = dp(mLegend.getFormSize()), gap = dp(mLegend.getXEntrySpace()), total = 0;
        for (IDataSet<?> set : sets)
            total += form + dp(4) + mPaint.measureText(String.valueOf(set.getLabel())) + gap;
        float h = Math.max(form, mPaint.getTextSize());
        Legend.LegendHorizontalAlignment ha = mLegend.getHorizontalAlignment();
        Legend.LegendVerticalAlignment va = mLegend.getVerticalAlignment();
        float x = ha == Legend.LegendHorizontalAlignment.LEFT ? dp(8)
                : ha == Legend.LegendHorizontalAlignment.CENTER ? (getWidth() - total) / 2f
                : getWidth() - total - dp(8);
        float y = va == Legend.LegendVerticalAlignment.TOP ? dp(4)
                : va == Legend.LegendVerticalAlignment.CENTER ? (getHeight() - h) / 2f : getHeight() - h - dp(4);
        for (IDataSet<?> set : sets) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getColor(0));
            float fy = y + (h - form) / 2f;
            if (mLegend.getForm() == Legend.LegendForm.CIRCLE)
                canvas.drawCircle(x + form / 2f, fy + form / 2f, form / 2f, mPaint);
            else if (mLegend.getForm() == Legend.LegendForm.LINE)
                canvas.drawRect(x, fy + form / 2f - dp(1), x + form, fy + form / 2f + dp(1), mPaint);
            else if (mLegend.getForm() == Legend.LegendForm.SQUARE)
                canvas.drawRect(x, fy, x + form, fy + form, mPaint);
            x += form + dp(4);
            String label = String.valueOf(set.getLabel());
            drawText(canvas, label, x, y + h / 2f + mPaint.getTextSize() / 3f, mLegend.getTextSize(), Paint.Align.LEFT);
            x += mPaint.measureText(label) + gap;
        }
    }

    /** A tap selects the entry nearest in x (a second tap on it clears the selection). */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null || mData.getEntryCount() == 0)
            return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            prepare();
            Entry best = null;
            int bestSet = -1;
            float bestDistance = Float.MAX_VALUE;
            List<? extends IDataSet<?>> sets = mData.getDataSets();
            for (int s = 0; s < sets.size(); s++) {
                for (int i = 0; i < sets.get(s).getEntryCount(); i++) {
                    Entry e = sets.get(s).getEntryForIndex(i);
                    float d = Math.abs(px(e.getX()) - event.getX());
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = e;
                        bestSet = s;
                    }
                }
            }
            if (best == null || best == mHighlightEntry || !mContent.contains(event.getX(), event.getY())) {
                mHighlight = null;
                mHighlightEntry = null;
                if (mListener != null)
                    mListener.onNothingSelected();
            } else {
                mHighlight = new Highlight(best.getX(), best.getY(), bestSet);
                mHighlightEntry = best;
                if (mListener != null)
                    mListener.onValueSelected(best, mHighlight);
            }
            invalidate();
            performClick();
        }
        return true;
    }
}
