package com.branofen.android.photoeditor.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The editing surface: a background picture, the source picture and the brush layer, all filling
 * the view. PhotoEditor adds its text, emoji and image views on top.
 */
public class PhotoEditorView extends RelativeLayout {
    private final ImageView mImgBackground;
    private final ImageView mImgSource;
    final BrushDrawingView mBrushDrawingView;

    public PhotoEditorView(Context context) {
        this(context, null);
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImgBackground = new ImageView(context);
        // Center-crop so the background covers the whole view around a fit-center source.
        mImgBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImgSource = new ImageView(context);
        mImgSource.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mBrushDrawingView = new BrushDrawingView(context);
        // Adding order is drawing order: background at the bottom, then the source, then the brush
        // layer. Views PhotoEditor adds later sit above all three.
        addView(mImgBackground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mImgSource, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mBrushDrawingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getSource() {
        return mImgSource;
    }

    /**
     * The whole source is shown inside the view; the background bitmap (or nothing, for null)
     * fills the space around it.
     */
    public void setUseFullView(Bitmap background) {
        mImgSource.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImgBackground.setImageBitmap(background);
    }

    /**
     * The source fills the view, cut at its edges, with no background.
     */
    public void setSourceFitScreen() {
        mImgSource.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImgBackground.setImageBitmap(null);
    }

    /**
     * Hides only the two pictures. The brush layer and any added views stay as they are.
     */
    void setPicturesVisible(boolean visible) {
        mImgBackground.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mImgSource.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
