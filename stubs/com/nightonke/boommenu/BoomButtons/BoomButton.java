// Stand-in for the BoomMenu library (not served here): one button of an opened boom menu.
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.widget.TextView;

public class BoomButton extends TextView {
    private final int mPieceColor;

    protected BoomButton(Context context, int pieceColor) {
        super(context);
        mPieceColor = pieceColor;
    }

    /** Colour of this button's piece on the closed menu button. */
    public int getPieceColor() {
        return mPieceColor;
    }
}
