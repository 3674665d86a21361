package com.branofen.android.photoeditor.photoeditor;

import android.view.View;

/**
 * Events of a PhotoEditor. numberOfAddedViews counts the views and brush strokes now on the
 * picture.
 */
public interface OnPhotoEditorListener {
    /**
     * A text view was tapped; the values are those it was made with, for the text editor.
     */
    void onEditTextChangeListener(View rootView, String text, int colorCode, int rectColorCode, String fontPath);

    /**
     * Called after an addition, including by redo.
     */
    void onAddViewListener(ViewType viewType, int numberOfAddedViews);

    /**
     * Called after an undo, or after a view is dropped on the delete view.
     */
    void onRemoveViewListener(ViewType viewType, int numberOfAddedViews);

    /**
     * A drag of an added view, or a brush stroke, began.
     */
    void onStartViewChangeListener(ViewType viewType);

    /**
     * Called at the end of a drag, tap or stroke.
     */
    void onStopViewChangeListener(ViewType viewType);
}
