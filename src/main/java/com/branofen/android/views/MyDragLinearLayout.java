/*
 * Container that lets the user swap images between slots by drag and drop. initialize registers
 * the slots, each an image view with its index and file path. Touches on the container are
 * hit-tested in screen coordinates, and a press highlights the slot with a margin. Holding it 200
 * ms, or pressing the already selected slot, starts a system drag. On drop, the pressed slot and
 * the target exchange both paths and reloaded images, while a tap without a drag toggles the
 * selection.
 */
package com.branofen.android.views;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.branofen.android.R;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.structures.DragLayoutInfo;

import java.util.ArrayList;
import java.util.List;

public class MyDragLinearLayout extends RelativeLayout implements View.OnTouchListener
{
    /**
     * Slots in registration order; a slot's nIndex is used as a list position, so each nIndex must
     * equal its place here.
     */
    private List<DragLayoutInfo> mLayoutList = new ArrayList<>();
    /**
     * Slot chosen by a completed tap, or -1.
     */
    private int mSelectedIndex = -1;
    /**
     * Slot under the current press, or -1; the drop handler reads it as the drag source.
     */
    private int mDownIndex = -1;
    /**
     * Passed to MediaUtils.getCompressedImage when images are reloaded after a swap.
     */
    private int mCompressSize = 0;

    private Handler mHandler = new Handler();
    /**
     * If a press is still active, starts a drag of that slot: the slot index becomes the clip
     * label, its path the text and its image view the local state. The tap selection is then
     * cleared.
     */
    Runnable runnableLongPressDetect = () -> {
        if(mDownIndex != -1) {
            DragLayoutInfo info = mLayoutList.get(mDownIndex);
            ClipData clipData = ClipData.newPlainText(String.valueOf(info.nIndex), info.strPath);
            View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(info.imgView);
            info.imgView.startDrag(clipData, dragShadowBuilder, info.imgView, 0);
            mSelectedIndex = -1;
        }
    };

    private View.OnDragListener onDragListener = (v, event) -> {
        if(!(v instanceof ImageView)) return false;
        ImageView droppedView = (ImageView)v;
        // The cast requires every slot image to sit directly in a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) droppedView.getLayoutParams();
        int nPadding = getResources().getDimensionPixelSize(R.dimen._2sdp);

        switch(event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                // The margin marks the slot a drag hovers over; exit and end remove it.
                layoutParams.setMargins(nPadding, nPadding, nPadding, nPadding);
                droppedView.setLayoutParams(layoutParams);
                break;
            case DragEvent.ACTION_DRAG_EXITED:
            case DragEvent.ACTION_DRAG_ENDED:
                layoutParams.setMargins(0,0,0,0);
                droppedView.setLayoutParams(layoutParams);
                break;
            case DragEvent.ACTION_DROP:
                // Finds the target by view identity, then uses its nIndex as a list position.
                int nViewIndex = -1;
                for(DragLayoutInfo info : mLayoutList) {
                    if(info.imgView == v) {
                        nViewIndex = info.nIndex;
                        break;
                    }
                }
                if(nViewIndex != -1) {
                    // swap path
                    String strPathDown = mLayoutList.get(mDownIndex).strPath;
                    String strPathDrop = mLayoutList.get(nViewIndex).strPath;

                    // Each image is reloaded from the other slot's path before the paths are
                    // exchanged, so images and paths stay in step.
                    mLayoutList.get(nViewIndex).imgView.setImageBitmap(MediaUtils.getCompressedImage(strPathDown, mCompressSize));
                    mLayoutList.get(mDownIndex).imgView.setImageBitmap(MediaUtils.getCompressedImage(strPathDrop, mCompressSize));

                    mLayoutList.get(nViewIndex).strPath = strPathDown;
                    mLayoutList.get(mDownIndex).strPath = strPathDrop;
                }
                break;
        }
        // Returning true for every action keeps this slot receiving the rest of the drag's events.
        return true;
    };

    public MyDragLinearLayout(Context context) {
        super(context);
    }

    public MyDragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyDragLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyDragLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void initialize(List<DragLayoutInfo> listInfo, int compressSize) {
        this.mLayoutList.clear();
        for(DragLayoutInfo info : listInfo) {
            info.imgView.setOnDragListener(onDragListener);
            this.mLayoutList.add(info);
        }
        this.mCompressSize = compressSize;
        // Touches are handled on the container itself rather than per image, then hit-tested in
        // onTouch.
        setOnTouchListener(this);
    }

    private void setImageViewSelected(int nIndex, boolean bSelected) {
        // Out-of-range indices, including -1, are ignored, so callers may pass an unset index.
        if(nIndex < 0 || nIndex >= mLayoutList.size()) return;
        DragLayoutInfo layoutInfo = mLayoutList.get(nIndex);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutInfo.imgView.getLayoutParams();
        if(bSelected) {
            int nPadding = getResources().getDimensionPixelSize(R.dimen._2sdp);
            layoutParams.setMargins(nPadding, nPadding, nPadding, nPadding);
        } else {
            layoutParams.setMargins(0,0,0,0);
        }
        layoutInfo.imgView.setLayoutParams(layoutParams);
    }

    /**
     * Returns the nIndex of the first slot whose on-screen rectangle holds the point, or -1.
     */
    private int findClickedView(int x, int y) {
        for(DragLayoutInfo info : mLayoutList) {
            if(isViewInBounds(info.imgView, x, y)) {
                return info.nIndex;
            }
        }
        return -1;
    }

    private boolean isViewInBounds(View view, int x, int y){
        Rect outRect = new Rect(0,0,0,0);
        int[] location = new int[2];
        view.getDrawingRect(outRect);
        view.getLocationOnScreen(location);
        // The drawing rectangle is view-local; shifting it by the screen location makes it
        // comparable with getRawX and getRawY.
        outRect.offset(location[0], location[1]);
        return outRect.contains(x, y);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int x = (int)event.getRawX();
        int y = (int)event.getRawY();

        int clickedViewIndex = findClickedView(x, y);
        // Touches outside every slot are consumed and ignored unless a slot is being pressed.
        if(clickedViewIndex == -1 && mDownIndex == -1)
            return true;

        switch(action & event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                mDownIndex = clickedViewIndex;
                setImageViewSelected(clickedViewIndex, true);
                // Pressing the already selected slot posts the drag at once; any other slot needs
                // a 200 ms hold.
                if(mSelectedIndex == clickedViewIndex) {
                    mHandler.post(runnableLongPressDetect);
                } else {
                    mHandler.postDelayed(runnableLongPressDetect, 200);
                }
                break;
            case MotionEvent.ACTION_UP:
                mHandler.removeCallbacks(runnableLongPressDetect);
                // Released on the pressed slot: the old selection loses its highlight and the
                // selection toggles. For example, with 2 selected, a tap on 3 clears 2's margin
                // and leaves 3 selected with its press highlight.
                if(mDownIndex == clickedViewIndex) {
                    setImageViewSelected(mSelectedIndex, false);
                    mSelectedIndex = mSelectedIndex == mDownIndex ? -1 : mDownIndex;
                }
                else if(mDownIndex != mSelectedIndex) {
                    setImageViewSelected(mDownIndex, false);
                }
                mDownIndex = -1;
                break;
            default:
                // Any other action, a move included, cancels the pending hold, so the finger must
                // stay still for the drag to start.
                mHandler.removeCallbacks(runnableLongPressDetect);
                break;
        }
        return true;
    }
}
