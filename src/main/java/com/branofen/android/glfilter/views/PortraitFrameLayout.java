package com.branofen.android.glfilter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout组件，按宽度强制保持9:16竖屏比例
 */
public class PortraitFrameLayout extends FrameLayout{

    /**
     * 构造函数
     * @param context : 内容
     */
    public PortraitFrameLayout(final Context context) {
        super(context);
    }
    /**
     * 构造函数
     * @param context : 内容
     * @param attrs : AttributeSet
     */
    public PortraitFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * 构造函数
     * @param context : 内容
     * @param attrs : AttributeSet
     * @param defStyleAttr : defStyleAttr
     */
    public PortraitFrameLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 测量尺寸
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        // Integer division happens before the multiply, so the width is first rounded down to a
        // multiple of 9. Example: width 1080 gives 1080 / 9 * 16 = 1920, while width 1000 gives
        // 111 * 16 = 1776 rather than 1777. The measured height from super is discarded.
        setMeasuredDimension(width, width / 9 * 16);
    }
}
