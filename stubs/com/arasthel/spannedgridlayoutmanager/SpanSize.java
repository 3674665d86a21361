// Stand-in for the SpannedGridLayoutManager library (not served here): how many columns and rows
// one item covers.
package com.arasthel.spannedgridlayoutmanager;

public class SpanSize {
    final int width, height;

    public SpanSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
