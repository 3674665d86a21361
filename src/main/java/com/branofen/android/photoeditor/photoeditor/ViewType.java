package com.branofen.android.photoeditor.photoeditor;

/**
 * Kinds of things a PhotoEditor puts over its picture.
 */
public enum ViewType {
    /**
     * The brush layer counts as one kind beside the added text, image and emoji views.
     */
    BRUSH_DRAWING,
    TEXT,
    IMAGE,
    EMOJI
}
