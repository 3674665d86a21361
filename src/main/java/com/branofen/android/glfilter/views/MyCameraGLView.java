package com.branofen.android.glfilter.views;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * GL camera surface that registers itself as its own touch handler and forwards only touch-down
 * events, with the view size, to an optional TouchListener.
 */
public class MyCameraGLView extends GLSurfaceView implements View.OnTouchListener {

    /**
     * Callback for touch-down events on the camera view
     */
    public interface TouchListener {

        /**
         * Function Touched
         *
         * @param event : MotionEvent
         * @param pWidth : Width
         * @param pHeight : Height
         */
        void onTouch(MotionEvent event, int pWidth, int pHeight);
    }

    private TouchListener touchListener;

    /**
     * Constructor
     * @param context : Context
     */
    public MyCameraGLView(final Context context) {
        this(context, null);
    }


    /**
     * Constructor
     * @param context : Context
     * @param attrs : AttributeSet
     */
    public MyCameraGLView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Registering this view as its own listener means a later setOnTouchListener call from
        // outside replaces it and stops TouchListener callbacks.
        setOnTouchListener(this);
    }

    /**
     * Function Touched
     * @param v : View
     * @param event : MotionEvent
     * @return Result
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // With no listener set, touches are ignored without error.
                if (touchListener != null) {
                    touchListener.onTouch(event, v.getWidth(), v.getHeight());
                }
        }
        // Returning false leaves the event unconsumed, so later MOVE and UP events are not
        // delivered here and ACTION_DOWN is the only action that ever reaches the switch.
        return false;
    }

    /**
     * Set TouchListener
     *
     * @param pTouchListener Interface
     */
    public void setTouchListener(TouchListener pTouchListener){
        touchListener = pTouchListener;
    }
}
