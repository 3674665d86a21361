// Stand-in for the BoomMenu library (not served here): a wide button with an icon and a text.
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;

/**
 * Builds a TextView with padding and white text, an optional start icon and a rounded background
 * in the normal colour. A text or image resource left at 0 is skipped. The normal colour defaults
 * to 0xff2196f3 and the piece colour to white.
 */
public class HamButton extends BoomButton {
    private HamButton(Context context, Builder builder) {
        super(context, builder.mPieceColor);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);
        setPadding(pad, pad, pad, pad);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextColor(Color.WHITE);
        setCompoundDrawablePadding(pad);
        if (builder.mTextRes != 0) {
            setText(builder.mTextRes);
        }
        if (builder.mImageRes != 0) {
            setCompoundDrawablesWithIntrinsicBounds(builder.mImageRes, 0, 0, 0);
        }
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(4 * density);
        background.setColor(builder.mNormalColor);
        setBackground(background);
    }

    public static class Builder {
        private int mTextRes, mImageRes;
        private int mNormalColor = 0xff2196f3, mPieceColor = Color.WHITE;

        public Builder normalTextRes(int textRes) {
            mTextRes = textRes;
            return this;
        }

        public Builder normalImageRes(int imageRes) {
            mImageRes = imageRes;
            return this;
        }

        /** Background colour of the button. */
        public Builder normalColor(int color) {
            mNormalColor = color;
            return this;
        }

        /** Colour of the button's piece on the closed menu button. */
        public Builder pieceColor(int color) {
            mPieceColor = color;
            return this;
        }

        public HamButton build(Context context) {
            return new HamButton(context, this);
        }
    }
}
