// Stand-in for the SpannedGridLayoutManager library (not served here): a vertical grid of square
// cells, `spans` columns wide, where each item covers the SpanSize its lookup gives and is placed
// in the first free spot (top to bottom, left to right).
package com.arasthel.spannedgridlayoutmanager;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SpannedGridLayoutManager extends RecyclerView.LayoutManager {
    public enum Orientation { VERTICAL }

    public static class SpanSizeLookup {
        public interface Lookup {
            SpanSize getSpanSize(int position);
        }

        private final Lookup mLookup;

        public SpanSizeLookup(Lookup lookup) {
            mLookup = lookup;
        }
    }

    private final int mSpans;
    private SpanSizeLookup mSpanSizeLookup;
    // The cells each item covers, by adapter position, in column/row units.
    private final List<Rect> mCells = new ArrayList<>();
    private int mCellSize, mContentHeight, mScroll;

    /**
     * The orientation argument is ignored and items are always laid out vertically, unlike the
     * library, whose Orientation also offers HORIZONTAL for grids that scroll sideways.
     */
    public SpannedGridLayoutManager(Orientation orientation, int spans) {
        mSpans = Math.max(1, spans);
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        mSpanSizeLookup = spanSizeLookup;
        requestLayout();
    }

    /** The lowest adapter position among the laid out items. */
    public int getFirstVisiblePosition() {
        int first = getChildCount() > 0 ? Integer.MAX_VALUE : 0;
        for (int i = 0; i < getChildCount(); i++) {
            first = Math.min(first, getPosition(getChildAt(i)));
        }
        return first;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        placeCells(state.getItemCount());
        mScroll = clampScroll(mScroll);
        fill(recycler);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scroll = clampScroll(mScroll + dy);
        int consumed = scroll - mScroll;
        mScroll = scroll;
        offsetChildrenVertical(-consumed);
        fill(recycler);
        return consumed;
    }

    private int clampScroll(int scroll) {
        return Math.max(0, Math.min(scroll, mContentHeight - getHeight()));
    }

    private void placeCells(int count) {
        mCells.clear();
        mCellSize = (getWidth() - getPaddingLeft() - getPaddingRight()) / mSpans;
        List<boolean[]> taken = new ArrayList<>();
        int firstOpenRow = 0, rows = 0;
        for (int position = 0; position < count; position++) {
            SpanSize size = mSpanSizeLookup != null ? mSpanSizeLookup.mLookup.getSpanSize(position) : null;
            int w = size != null ? Math.max(1, Math.min(mSpans, size.width)) : 1;
            int h = size != null ? Math.max(1, size.height) : 1;
            Rect cell = null;
            for (int row = firstOpenRow; cell == null; row++) {
                for (int col = 0; col + w <= mSpans && cell == null; col++) {
                    if (isFree(taken, row, col, w, h)) {
                        cell = new Rect(col, row, col + w, row + h);
                    }
                }
            }
            for (int r = cell.top; r < cell.bottom; r++) {
                while (taken.size() <= r) {
                    taken.add(new boolean[mSpans]);
                }
                for (int c = cell.left; c < cell.right; c++) {
                    taken.get(r)[c] = true;
                }
            }
            while (firstOpenRow < taken.size() && isFull(taken.get(firstOpenRow))) {
                firstOpenRow++;
            }
            rows = Math.max(rows, cell.bottom);
            mCells.add(cell);
        }
        mContentHeight = rows * mCellSize + getPaddingTop() + getPaddingBottom();
    }

    private static boolean isFree(List<boolean[]> taken, int row, int col, int w, int h) {
        for (int r = row; r < row + h && r < taken.size(); r++) {
            for (int c = col; c < col + w; c++) {
                if (taken.get(r)[c]) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isFull(boolean[] row) {
        for (boolean cell : row) {
            if (!cell) {
                return false;
            }
        }
        return true;
    }

    private int cellTop(int position) {
        return getPaddingTop() + mCells.get(position).top * mCellSize - mScroll;
    }

    private boolean isVisible(int position) {
        int top = cellTop(position);
        return top + mCells.get(position).height() * mCellSize > 0 && top < getHeight();
    }

    /** Recycles the items that left the screen and lays out the ones that came in. */
    private void fill(RecyclerView.Recycler recycler) {
        Set<Integer> attached = new HashSet<>();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            int position = getPosition(child);
            if (position >= mCells.size() || !isVisible(position)) {
                removeAndRecycleView(child, recycler);
            } else {
                attached.add(position);
            }
        }
        Rect insets = new Rect();
        for (int position = 0; position < mCells.size(); position++) {
            if (attached.contains(position) || !isVisible(position)) {
                continue;
            }
            Rect cell = mCells.get(position);
            View view = recycler.getViewForPosition(position);
            addView(view);
            int left = getPaddingLeft() + cell.left * mCellSize, top = cellTop(position);
            int width = cell.width() * mCellSize, height = cell.height() * mCellSize;
            calculateItemDecorationsForChild(view, insets);
            view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, width - insets.left - insets.right), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, height - insets.top - insets.bottom), View.MeasureSpec.EXACTLY));
            layoutDecorated(view, left, top, left + width, top + height);
        }
    }
}
