/*
 * Adds text, emoji and image views centered over a PhotoEditorView, lets each be dragged, pinched,
 * tapped or dropped on a delete view, and renders the view to a bitmap or file. Each added view
 * and each finished stroke, which arrives through the BrushViewListener callbacks, is pushed onto
 * mHistory; undo moves the last entry to mRedoList and redo moves it back. Entries are told apart
 * by type: a View is removed from or added to the layout, anything else is a stroke for the brush
 * view.
 */
package com.branofen.android.photoeditor.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Edits a PhotoEditorView: puts draggable text, emoji and image views over its picture, draws
 * with the brush, undoes and redoes, and saves the composed picture. Added views and brush
 * strokes share one history, so undo takes back the latest of either.
 */
public class PhotoEditor implements BrushDrawingView.BrushViewListener {

    public interface OnSaveListener {
        void onSuccess(String imagePath);

        void onFailure(Exception exception);
    }

    public static class Builder {
        private final Context mContext;
        private final PhotoEditorView mEditorView;
        private boolean mUseParentView = false;
        private boolean mPinchTextScalable = false;
        private View mDeleteView;

        public Builder(Context context, PhotoEditorView photoEditorView) {
            mContext = context;
            mEditorView = photoEditorView;
        }

        /**
         * Saves draw the editor view's parent, with whatever it shows around the editor.
         */
        public Builder setUseParentView(boolean useParentView) {
            mUseParentView = useParentView;
            return this;
        }

        /**
         * Lets a pinch scale text views too; images and emoji always scale.
         */
        public Builder setPinchTextScalable(boolean pinchTextScalable) {
            mPinchTextScalable = pinchTextScalable;
            return this;
        }

        /**
         * This view shows while an added view is dragged; dropping the view on it removes it.
         */
        public Builder setDeleteView(View deleteView) {
            mDeleteView = deleteView;
            return this;
        }

        public PhotoEditor build() {
            return new PhotoEditor(this);
        }
    }

    /**
     * Kept as the tag of an added text view, to reopen the text editor with its values.
     */
    private static class TextInfo {
        int textColor;
        int backgroundColor;
        String fontName;
    }

    private final Context mContext;
    private final PhotoEditorView mEditorView;
    private final BrushDrawingView mBrushView;
    private final boolean mUseParentView;
    private final boolean mPinchTextScalable;
    private final View mDeleteView;
    /**
     * Added views and stroke objects in the order they appeared; its size is the count passed to
     * the listener.
     */
    private final List<Object> mHistory = new ArrayList<>();
    /**
     * Entries taken back by undo, newest last; emptied by any new addition, new stroke or
     * clearAllViews.
     */
    private final List<Object> mRedoList = new ArrayList<>();
    private OnPhotoEditorListener mListener;

    private PhotoEditor(Builder builder) {
        mContext = builder.mContext;
        mEditorView = builder.mEditorView;
        mUseParentView = builder.mUseParentView;
        mPinchTextScalable = builder.mPinchTextScalable;
        mDeleteView = builder.mDeleteView;
        // The brush layer comes from the editor view, and registering here makes finished strokes
        // enter the history.
        mBrushView = mEditorView.mBrushDrawingView;
        mBrushView.setListener(this);
    }

    public void setOnPhotoEditorListener(OnPhotoEditorListener listener) {
        mListener = listener;
    }

    public void addText(String text, int colorCode, int rectColorCode, TextStyleBuilder styleBuilder, String fontName) {
        TextView textView = new TextView(mContext);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        textView.setGravity(Gravity.CENTER);
        // 8 dp turned into pixels: at a density of 2 that is 16 px of padding on each side.
        int padding = (int) (8 * mContext.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        setTextStyle(textView, text, colorCode, rectColorCode, styleBuilder, fontName);
        addViewToEditor(textView, ViewType.TEXT, mPinchTextScalable);
    }

    public void editText(View view, String text, int colorCode, int rectColorCode, TextStyleBuilder styleBuilder, String fontName) {
        // Only views made by addText carry a TextInfo tag; any other view is left unchanged.
        if (view instanceof TextView && view.getTag() instanceof TextInfo) {
            setTextStyle((TextView) view, text, colorCode, rectColorCode, styleBuilder, fontName);
        }
    }

    public void addImage(Bitmap bitmap) {
        ImageView imageView = new ImageView(mContext);
        imageView.setImageBitmap(bitmap);
        // Adjusting bounds keeps the bitmap's shape when the width limit shrinks it: a 1080 px
        // editor limits it to 360 px; before layout the width is 0 and no limit is set.
        imageView.setAdjustViewBounds(true);
        // A sticker starts at most a third of the editor wide
        if (mEditorView.getWidth() > 0) imageView.setMaxWidth(mEditorView.getWidth() / 3);
        addViewToEditor(imageView, ViewType.IMAGE, true);
    }

    public void addEmoji(String emoji) {
        TextView textView = new TextView(mContext);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 56);
        textView.setText(emoji);
        addViewToEditor(textView, ViewType.EMOJI, true);
    }

    public void setBrushDrawingMode(boolean brushDrawingMode) {
        mBrushView.setDrawingMode(brushDrawingMode);
    }

    public boolean getBrushDrawableMode() {
        return mBrushView.isDrawingMode();
    }

    public void setBrushSize(float size) {
        mBrushView.setBrushSize(size);
    }

    public void setBrushColor(int color) {
        mBrushView.setBrushColor(color);
    }

    /**
     * @param opacity brush opacity in percent
     */
    public void setOpacity(int opacity) {
        // Percent becomes an alpha of 0 to 255 with integer division: 50 gives 12750 / 100 = 127.
        mBrushView.setOpacity(opacity * 255 / 100);
    }

    public void brushEraser() {
        mBrushView.erase();
    }

    public void undo() {
        if (mHistory.isEmpty()) return;
        // The newest entry goes to the redo list; a View leaves the layout, anything else is a
        // stroke taken off the brush layer.
        Object last = mHistory.remove(mHistory.size() - 1);
        mRedoList.add(last);
        if (last instanceof View) {
            mEditorView.removeView((View) last);
        } else {
            mBrushView.removeStroke(last);
        }
        if (mListener != null) mListener.onRemoveViewListener(getViewType(last), mHistory.size());
    }

    public void redo() {
        if (mRedoList.isEmpty()) return;
        Object last = mRedoList.remove(mRedoList.size() - 1);
        mHistory.add(last);
        if (last instanceof View) {
            mEditorView.addView((View) last);
        } else {
            mBrushView.addStroke(last);
        }
        if (mListener != null) mListener.onAddViewListener(getViewType(last), mHistory.size());
    }

    public void clearAllViews() {
        // Only Views are removed from the layout here; strokes all go at once through the brush
        // view's clear.
        for (Object item : mHistory) {
            if (item instanceof View) mEditorView.removeView((View) item);
        }
        mBrushView.clear();
        mHistory.clear();
        // With both lists emptied nothing can be redone afterwards, and the listener is not
        // called.
        mRedoList.clear();
    }

    /**
     * True when nothing was added or drawn.
     */
    public boolean isCacheEmpty() {
        return mHistory.isEmpty();
    }

    public void saveAsBitmap(SaveSettings saveSettings, OnSaveBitmap onSaveBitmap) {
        Bitmap bitmap;
        // Drawing errors, such as createBitmap throwing for a zero-sized view before layout, go to
        // onFailure; both callbacks run on the calling thread.
        try {
            bitmap = drawBitmap(saveSettings);
        } catch (Exception e) {
            onSaveBitmap.onFailure(e);
            return;
        }
        onSaveBitmap.onBitmapReady(bitmap);
    }

    /**
     * Writes a JPEG for a .jpg/.jpeg path, else a PNG, on a background thread; the listener is
     * called on the main thread.
     */
    public void saveAsFile(String imagePath, SaveSettings saveSettings, OnSaveListener onSaveListener) {
        Bitmap bitmap;
        try {
            // The bitmap is drawn on the calling thread; only compressing and writing run on the
            // new thread.
            bitmap = drawBitmap(saveSettings);
        } catch (Exception e) {
            onSaveListener.onFailure(e);
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String lowerPath = imagePath.toLowerCase(Locale.ENGLISH);
            // The extension test ignores case, so .JPG and .Jpeg also give JPEG; every other path,
            // even one without an extension, gets PNG.
            boolean isJpeg = lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg");
            try (FileOutputStream out = new FileOutputStream(imagePath)) {
                bitmap.compress(isJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
                handler.post(() -> onSaveListener.onSuccess(imagePath));
            } catch (Exception e) {
                handler.post(() -> onSaveListener.onFailure(e));
            }
        }).start();
    }

    @Override
    public void onStrokeStarted() {
        if (mListener != null) mListener.onStartViewChangeListener(ViewType.BRUSH_DRAWING);
    }

    @Override
    public void onStrokeFinished(Object stroke) {
        // A finished stroke is a new history entry like an added view, so it also discards
        // anything waiting to be redone.
        mHistory.add(stroke);
        mRedoList.clear();
        if (mListener != null) {
            mListener.onStopViewChangeListener(ViewType.BRUSH_DRAWING);
            mListener.onAddViewListener(ViewType.BRUSH_DRAWING, mHistory.size());
        }
    }

    private Bitmap drawBitmap(SaveSettings saveSettings) {
        // The parent is drawn instead only when setUseParentView was set and the parent is a View;
        // otherwise the editor view itself.
        View view = mUseParentView && mEditorView.getParent() instanceof View ? (View) mEditorView.getParent() : mEditorView;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Hidden pictures are skipped by draw, leaving only added views and strokes; they are
        // shown again right after drawing, whatever the setting.
        if (saveSettings.isTransparencyEnabled()) mEditorView.setPicturesVisible(false);
        view.draw(new Canvas(bitmap));
        mEditorView.setPicturesVisible(true);
        // Clearing comes after drawing, so the returned picture still holds everything.
        if (saveSettings.isClearViewsEnabled()) clearAllViews();
        return bitmap;
    }

    private void setTextStyle(TextView textView, String text, int colorCode, int rectColorCode, TextStyleBuilder styleBuilder, String fontName) {
        textView.setText(text);
        textView.setTextColor(colorCode);
        textView.setBackgroundColor(rectColorCode);
        if (styleBuilder != null) styleBuilder.applyStyle(textView);
        // A fresh TextInfo replaces the tag, so a later tap reports the new values.
        TextInfo info = new TextInfo();
        info.textColor = colorCode;
        info.backgroundColor = rectColorCode;
        info.fontName = fontName;
        textView.setTag(info);
    }

    private void addViewToEditor(View view, ViewType viewType, boolean scalable) {
        // Each new view starts centered at its wrapped size; dragging later moves it only by
        // translation.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mEditorView.addView(view, params);
        view.setOnTouchListener(new OverlayTouchListener(view, viewType, scalable));
        mHistory.add(view);
        mRedoList.clear();
        if (mListener != null) mListener.onAddViewListener(viewType, mHistory.size());
    }

    /**
     * The removed view leaves the history without entering the redo list, so redo cannot bring it
     * back.
     */
    private void removeAddedView(View view) {
        mEditorView.removeView(view);
        mHistory.remove(view);
        if (mListener != null) mListener.onRemoveViewListener(getViewType(view), mHistory.size());
    }

    private static ViewType getViewType(Object item) {
        // ImageView is checked first; a TextView is TEXT only with the TextInfo tag set by
        // addText, so emoji views, which have none, are EMOJI; anything else is a stroke.
        if (item instanceof ImageView) return ViewType.IMAGE;
        if (item instanceof TextView) return ((TextView) item).getTag() instanceof TextInfo ? ViewType.TEXT : ViewType.EMOJI;
        return ViewType.BRUSH_DRAWING;
    }

    private boolean isOverDeleteView(float rawX, float rawY) {
        if (mDeleteView == null) return false;
        int[] location = new int[2];
        mDeleteView.getLocationOnScreen(location);
        // Raw screen coordinates are compared with the delete view's screen bounds, edges
        // included: a 50 px view at (100, 200) covers x 100 to 150 and y 200 to 250.
        return rawX >= location[0] && rawX <= location[0] + mDeleteView.getWidth()
                && rawY >= location[1] && rawY <= location[1] + mDeleteView.getHeight();
    }

    /**
     * One finger drags an added view, a pinch scales it, a tap on a text view opens it for
     * editing.
     */
    private class OverlayTouchListener implements View.OnTouchListener {
        private final ViewType mViewType;
        private final ScaleGestureDetector mScaleDetector;
        /**
         * Distance in pixels a finger may move before a touch counts as a drag rather than a tap.
         */
        private final int mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        private float mDownX, mDownY, mLastX, mLastY;
        private boolean mMoved;

        OverlayTouchListener(View view, ViewType viewType, boolean scalable) {
            mViewType = viewType;
            mScaleDetector = !scalable ? null : new ScaleGestureDetector(mContext, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Scale is clamped to 0.3 to 10: at 8 a pinch factor of 1.5 gives 12, kept at
                    // 10; X and Y stay equal.
                    float scale = Math.max(0.3f, Math.min(10f, view.getScaleX() * detector.getScaleFactor()));
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                    return true;
                }
            });
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Every event goes to the scale detector first, so a pinch is seen while the switch
            // below handles the same events.
            if (mScaleDetector != null) mScaleDetector.onTouchEvent(event);
            // Raw screen coordinates are used because coordinates relative to the view would shift
            // as the view itself is translated.
            float x = event.getRawX(), y = event.getRawY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = x;
                    mDownY = y;
                    mMoved = false;
                    view.bringToFront();
                    if (mDeleteView != null) mDeleteView.setVisibility(View.VISIBLE);
                    if (mListener != null) mListener.onStartViewChangeListener(mViewType);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once past the slop the touch stays a drag until the next DOWN.
                    if (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop) mMoved = true;
                    // Only one-finger moves translate, so a pinch scales without moving; each step
                    // adds the change since the last event, so the slop distance itself is not
                    // applied.
                    if (mMoved && event.getPointerCount() == 1) {
                        view.setTranslationX(view.getTranslationX() + x - mLastX);
                        view.setTranslationY(view.getTranslationY() + y - mLastY);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mDeleteView != null) mDeleteView.setVisibility(View.GONE);
                    // A drag released over the delete view removes the view; a touch that never
                    // passed the slop on a text view is a tap that opens the text editor.
                    if (mMoved && isOverDeleteView(x, y)) {
                        removeAddedView(view);
                    } else if (!mMoved && mViewType == ViewType.TEXT && mListener != null) {
                        // The cast holds because TEXT views are made by addText, whose
                        // setTextStyle always sets a TextInfo tag.
                        TextInfo info = (TextInfo) view.getTag();
                        mListener.onEditTextChangeListener(view, ((TextView) view).getText().toString(), info.textColor, info.backgroundColor, info.fontName);
                    }
                    if (mListener != null) mListener.onStopViewChangeListener(mViewType);
                    break;
            }
            mLastX = x;
            mLastY = y;
            return true;
        }
    }
}
