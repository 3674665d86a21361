/*
 * Linear layout of up to five panes separated by draggable handles. Pane and handle ids come from
 * XML attributes and are resolved to child views after inflation, or views can be added in code.
 * Dragging handle i sets pane i's size from the pointer, clamped so panes i and i+1 keep their
 * combined size. Pane i+1 takes up the remainder by weight, and every other pane is frozen at its
 * measured size.
 */
package com.branofen.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.branofen.android.R;

public class MySplitView extends LinearLayout implements View.OnTouchListener
{
    private static final int MAX_CONTENT_COUNT = 5;
    /**
     * Parallel arrays by slot: handle i resizes pane i against pane i+1; unused slots hold 0 or
     * null.
     */
    private int[] mHandleIds = new int[MAX_CONTENT_COUNT];
    private int[] mContentIds = new int[MAX_CONTENT_COUNT];
    private View[] mViewHandles = new View[MAX_CONTENT_COUNT];
    private View[] mViewContents = new View[MAX_CONTENT_COUNT];

    /**
     * Gap between the pointer's screen coordinate and the pane's size at press time, kept so the
     * pane edge does not jump to the finger.
     */
    private float mPointerOffset;

    public MySplitView(Context context) {
        super(context);
    }

    public MySplitView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read all the XML attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SplitView);

        // handle attributes 1 to 4
        mHandleIds[0] = a.getResourceId(6, 0);
        mHandleIds[1] = a.getResourceId(7, 0);
        mHandleIds[2] = a.getResourceId(8, 0);
        mHandleIds[3] = a.getResourceId(9, 0);
        // The fifth handle never comes from XML; only addHandleView can fill it.
        mHandleIds[4] = 0;

        // Errors are held until the array is recycled; if both checks fail, the content message
        // replaces the handle one.
        IllegalArgumentException e = null;
        if (mHandleIds[0] == 0) {
            e = new IllegalArgumentException(a.getPositionDescription() +
                    ": The required attribute handle must refer to a valid child view.");
        }

        // content attributes 1 to 5
        mContentIds[0] = a.getResourceId(0, 0);
        mContentIds[1] = a.getResourceId(1, 0);
        mContentIds[2] = a.getResourceId(2, 0);
        mContentIds[3] = a.getResourceId(3, 0);
        mContentIds[4] = a.getResourceId(4, 0);
        // The first two panes are required, like the first handle; the rest are optional.
        if (mContentIds[0] == 0 || mContentIds[1] == 0) {
            e = new IllegalArgumentException(a.getPositionDescription() +
                    ": The required attribute primaryContent must refer to a valid child view.");
        }
        a.recycle();

        if (e != null) {
            throw e;
        }
    }

    public void addContentView(int nIndex, View view)
    {
        // Out-of-range indices are silently ignored and the view is not added.
        if(nIndex >= 0 && nIndex < mViewContents.length) {
            addView(view);
            // Panes sit at z 0 and handles at z 10, so handles draw over any pane they overlap.
            view.setZ(0);
            mViewContents[nIndex] = view;
        }
    }

    public void addHandleView(int nIndex, View view)
    {
        if(nIndex >= 0 && nIndex < mViewHandles.length) {
            addView(view);
            view.setZ(10);
            mViewHandles[nIndex] = view;
            mViewHandles[nIndex].setOnTouchListener(this);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        for(int i = 0; i < MAX_CONTENT_COUNT; i++) {
            // Only positive ids are looked up; each handle found gets this view as its touch
            // listener.
            if (mHandleIds[i] > 0) {
                mViewHandles[i] = findViewById(mHandleIds[i]);
                mViewHandles[i].setOnTouchListener(this);
            } else {
                mViewHandles[i] = null;
            }

            if (mContentIds[i] > 0) {
                mViewContents[i] = findViewById(mContentIds[i]);
            } else {
                mViewContents[i] = null;
            }
        }

        // The first handle and the first pane must exist after inflation, or inflation fails.
        if (mViewHandles[0] == null) {
            String idName = getResources().getResourceEntryName(mHandleIds[0]);
            throw new RuntimeException("Your Panel must have a child View whose id attribute is 'R.id." + idName + "'");
        }
        if (mViewContents[0] == null) {
            String idName = getResources().getResourceEntryName(mContentIds[0]);
            throw new RuntimeException("Your Panel must have a child View whose id attribute is 'R.id." + idName + "'");
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        int nIndex = -1;
        // Maps the touched view back to its handle slot; unknown views are not handled.
        for(int i = 0; i < MAX_CONTENT_COUNT; i++) {
            if(mViewHandles[i] != null && mViewHandles[i] == v) {
                nIndex = i;
            }
        }

        if(nIndex == -1)
            return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getOrientation() == VERTICAL) {
                // For a 300 px tall pane pressed at raw Y 500, the offset is 200; moving to 560
                // then sets the pane to 360.
                mPointerOffset = event.getRawY() - getContentSize(nIndex);
            } else {
                mPointerOffset = event.getRawX() - getContentSize(nIndex);
            }
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (getOrientation() == VERTICAL) {
                setContentSize(nIndex, event.getRawY() - mPointerOffset);
            } else {
                setContentSize(nIndex, event.getRawX() - mPointerOffset);
            }
        }

        return true;
    }

    private int getContentSize(int nIndex) {
        // Past the last slot, or for an empty slot, the size is 0, so the last handle's neighbour
        // counts as 0.
        if (nIndex >= MAX_CONTENT_COUNT || mViewContents[nIndex] == null)
            return 0;

        if (getOrientation() == VERTICAL) {
            return mViewContents[nIndex].getMeasuredHeight();
        } else {
            return mViewContents[nIndex].getMeasuredWidth();
        }
    }

    private void setContentSize(int nIndex, float nSize)
    {
        if (nSize < 0)
            nSize = 0;

        // Caps the size at the pair's combined size so the neighbour is never pushed below 0;
        // panes of 300 and 200 cap a request of 600 at 500.
        if (nSize > getContentSize(nIndex) + getContentSize(nIndex + 1))
            nSize = getContentSize(nIndex) + getContentSize(nIndex + 1);

        for(int i = 0; i < MAX_CONTENT_COUNT; i++) {
            if(mViewContents[i] == null)
                continue;

            if(i == nIndex) {
                if (getOrientation() == VERTICAL) {
                    setContentHeight(nIndex, (int) nSize);
                } else {
                    setContentWidth(nIndex, (int) nSize);
                }
            }
            else if(i == (nIndex + 1)) {
                LinearLayout.LayoutParams layoutParams = (LayoutParams) mViewContents[i].getLayoutParams();
                // The neighbour gets weight 1 so it absorbs whatever space the dragged pane gives
                // up or takes.
                layoutParams.weight = 1;
                mViewContents[i].setLayoutParams(layoutParams);
            }
            else {
                // Every other pane is pinned at its current measured size with weight 0, so only
                // the pair changes.
                LinearLayout.LayoutParams layoutParams = (LayoutParams) mViewContents[i].getLayoutParams();
                if(getOrientation() == VERTICAL) {
                    layoutParams.width = LayoutParams.MATCH_PARENT;
                    layoutParams.height = mViewContents[i].getMeasuredHeight();
                } else {
                    layoutParams.width = mViewContents[i].getMeasuredWidth();
                    layoutParams.height = LayoutParams.MATCH_PARENT;
                }
                layoutParams.weight = 0;
                mViewContents[i].setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Fixes the pane's height and clears its weight so the height is used as set.
     */
    private void setContentHeight(int nIndex, int nHeight) {
        LinearLayout.LayoutParams layoutParams = (LayoutParams) mViewContents[nIndex].getLayoutParams();
        layoutParams.height = nHeight;
        layoutParams.weight = 0;
        mViewContents[nIndex].setLayoutParams(layoutParams);
    }

    /**
     * Horizontal counterpart of setContentHeight.
     */
    private void setContentWidth(int nIndex, int nWidth) {
        LinearLayout.LayoutParams layoutParams = (LayoutParams) mViewContents[nIndex].getLayoutParams();
        layoutParams.width = nWidth;
        layoutParams.weight = 0;
        mViewContents[nIndex].setLayoutParams(layoutParams);
    }
}
