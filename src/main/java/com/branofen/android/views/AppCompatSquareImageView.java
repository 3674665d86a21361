/*
 * Image view that is always square, with its height copying its width.
 */
package com.branofen.android.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AppCompatSquareImageView extends AppCompatImageView {
    public AppCompatSquareImageView(Context context) {
        super(context);
    }

    public AppCompatSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatSquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec for both dimensions makes the parent measure the height under the
        // same rules as the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
