/*
 * Edit text that paints its own text in a single chosen colour. The normal draw runs with a
 * transparent text colour, then each layout line is redrawn with the view's paint set to the
 * stored colour.
 */
package com.branofen.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MyEditText extends AppCompatEditText
{
    /**
     * Defaults to white until setMyTextColor changes it and requests a redraw.
     */
    private int nTextColor = Color.WHITE;
    public MyEditText(Context context)
    {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setMyTextColor(int color) {
        this.nTextColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        //hiding the text drawn by `super`.
        setTextColor(Color.TRANSPARENT);
        // Only the text of the normal draw is invisible; the rest of the view still paints.
        super.onDraw(canvas);

        Paint mainPaint = getPaint();
        //setting the color of the paint
        mainPaint.setColor(nTextColor);

        Layout mainLayout = getLayout();

        //getting the text as String
        String mainText = mainLayout.getText() != null ? mainLayout.getText().toString() : "";

        //drawing the text
        for (int i = 0; i < mainLayout.getLineCount(); i++) {
            //get line bounds
            String line = mainText.substring(mainLayout.getLineStart(i), mainLayout.getLineEnd(i));
            int baseline = mainLayout.getLineBaseline(i);
            float left = mainLayout.getLineLeft(i);
            // Each line is drawn at the layout's line left and baseline plus total padding. It is
            // drawn as one plain string with one paint, so span colours and styles are not shown.
            canvas.drawText(line, left + getTotalPaddingLeft(), baseline + getTotalPaddingTop(), mainPaint);
        }
    }
}
