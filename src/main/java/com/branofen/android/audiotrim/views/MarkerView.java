/*
 * Turns raw input on the handle into listener calls and leaves all movement to the listener, since
 * the view keeps no position of its own. Touch positions go out as getRawX, in screen coordinates,
 * so they stay steady while the handle is moved under the finger. A press also asks for focus
 * before the start of the drag is reported. Keys cover left and right on the D-pad and center or
 * enter, and any key release reports markerKeyUp. Without a listener the view acts as a plain
 * focusable image.
 */
package com.branofen.android.audiotrim.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.branofen.android.R;

/**
 * A draggable handle for one end of the selection on a WaveformView. Touches (in screen x),
 * focus and key presses go to the listener, which moves the handle.
 */
public class MarkerView extends ImageView {

    public interface MarkerListener {
        void markerTouchStart(MarkerView marker, float pos);

        void markerTouchMove(MarkerView marker, float pos);

        void markerTouchEnd(MarkerView marker);

        void markerFocus(MarkerView marker);

        void markerLeft(MarkerView marker, int keyCode);

        void markerRight(MarkerView marker, int keyCode);

        void markerEnter(MarkerView marker);

        void markerKeyUp();

        void markerDraw();
    }

    private MarkerListener mListener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Focusable so that D-pad navigation can reach the handle and onKeyDown receives keys.
        setFocusable(true);
        // Without an image from the layout the handle is a 24 dp dot
        if (getDrawable() == null) {
            // 24 dp in pixels: at density 2.0 this is 48 px.
            int size = (int) (24 * context.getResources().getDisplayMetrics().density);
            ShapeDrawable dot = new ShapeDrawable(new OvalShape());
            dot.getPaint().setColor(ContextCompat.getColor(context, R.color.colorAccent));
            dot.setIntrinsicWidth(size);
            dot.setIntrinsicHeight(size);
            setImageDrawable(dot);
        }
    }

    public void setListener(MarkerListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener, touches fall back to ImageView handling.
        if (mListener == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                requestFocus();
                // Screen x rather than x within the view, which would shift as the handle moves.
                mListener.markerTouchStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                mListener.markerTouchMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel is reported as an end, so the listener never stays in a drag.
                mListener.markerTouchEnd(this);
                break;
        }
        // Returning true for every action keeps the rest of the gesture on this view.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Only gaining focus is reported; losing it is not.
        if (gainFocus && mListener != null) mListener.markerFocus(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mListener != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    mListener.markerLeft(this, keyCode);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    mListener.markerRight(this, keyCode);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    mListener.markerEnter(this);
                    return true;
            }
        }
        // Other keys, and all keys when no listener is set, go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key release is reported without its key code, including keys that onKeyDown did
        // not handle.
        if (mListener != null) mListener.markerKeyUp();
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Called after the image is drawn on each redraw.
        if (mListener != null) mListener.markerDraw();
    }
}
