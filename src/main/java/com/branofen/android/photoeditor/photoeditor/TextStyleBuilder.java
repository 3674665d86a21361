package com.branofen.android.photoeditor.photoeditor;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Style given to a text view added or edited through PhotoEditor.
 */
public class TextStyleBuilder {
    private Typeface mTextFont;

    public TextStyleBuilder withTextFont(Typeface textFont) {
        mTextFont = textFont;
        return this;
    }

    void applyStyle(TextView textView) {
        // A null font leaves the text view's current typeface unchanged.
        if (mTextFont != null) {
            textView.setTypeface(mTextFont);
        }
    }
}
