/*
 * Keeps the list of finger-drawn strokes and paints them in order, turning each touch gesture into
 * one new stroke with its own paint. A stroke joins the list as soon as the finger goes down, so
 * it shows while being drawn, and the listener hears of it at start and again when the finger
 * lifts. PhotoEditor holds strokes only as Objects and hands them back to addStroke or
 * removeStroke for undo and redo.
 */
package com.branofen.android.photoeditor.photoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer of finger-drawn strokes. It takes touches only in drawing mode; erasing strokes clear
 * what lies under them in this layer.
 */
class BrushDrawingView extends View {

    interface BrushViewListener {
        void onStrokeStarted();

        void onStrokeFinished(Object stroke);
    }

    /**
     * Each stroke keeps the paint made at its first touch, so later size, color or opacity changes
     * leave earlier strokes as they were.
     */
    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }

    private final List<Stroke> mStrokes = new ArrayList<>();
    private Stroke mCurrentStroke;
    private boolean mDrawingMode = false;
    private boolean mErasing = false;
    private float mBrushSize = 25f;
    private int mBrushColor = Color.BLACK;
    private int mOpacity = 255;
    private float mLastX, mLastY;
    private BrushViewListener mListener;

    BrushDrawingView(Context context) {
        super(context);
        // An own layer keeps the eraser from clearing the pictures below
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void setListener(BrushViewListener listener) {
        mListener = listener;
    }

    void setDrawingMode(boolean drawingMode) {
        mDrawingMode = drawingMode;
        mErasing = false;
    }

    boolean isDrawingMode() {
        return mDrawingMode;
    }

    void erase() {
        mDrawingMode = true;
        mErasing = true;
    }

    void setBrushSize(float size) {
        mBrushSize = size;
    }

    void setBrushColor(int color) {
        mBrushColor = color;
    }

    void setOpacity(int opacity) {
        mOpacity = opacity;
    }

    /**
     * Only objects that came from onStrokeFinished may be passed here; anything else fails the
     * cast.
     */
    void addStroke(Object stroke) {
        mStrokes.add((Stroke) stroke);
        invalidate();
    }

    void removeStroke(Object stroke) {
        mStrokes.remove(stroke);
        invalidate();
    }

    void clear() {
        mStrokes.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn in list order, so an erasing stroke clears only strokes before it; strokes drawn
        // after it still show over the erased area.
        for (Stroke stroke : mStrokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside drawing mode the event is not consumed, so other views may handle the touch.
        if (!mDrawingMode) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(mBrushSize);
                if (mErasing) {
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                } else {
                    paint.setColor(mBrushColor);
                    // Alpha is set after the color because setColor also replaces the alpha;
                    // mOpacity runs 0 to 255.
                    paint.setAlpha(mOpacity);
                }
                mCurrentStroke = new Stroke(paint);
                mCurrentStroke.path.moveTo(x, y);
                mStrokes.add(mCurrentStroke);
                if (mListener != null) mListener.onStrokeStarted();
                break;
            case MotionEvent.ACTION_MOVE:
                // The previous point is the control point and the midpoint the end, which smooths
                // the line: from (0,0) to (10,4) the curve ends at (5,2).
                if (mCurrentStroke != null) mCurrentStroke.path.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mCurrentStroke != null) {
                    // The last point is joined straight, since each curve above stops half a step
                    // short of the finger.
                    mCurrentStroke.path.lineTo(x, y);
                    if (mListener != null) mListener.onStrokeFinished(mCurrentStroke);
                    mCurrentStroke = null;
                }
                break;
        }
        // Stored after every event, so the next MOVE curves from this point.
        mLastX = x;
        mLastY = y;
        invalidate();
        return true;
    }
}
