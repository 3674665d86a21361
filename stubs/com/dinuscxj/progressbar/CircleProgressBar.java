// Stand-in for the CircleProgressBar library (not served here): a determinate ProgressBar drawn
// as a ring with the percentage in the middle. The ring is its progress drawable, so the
// ProgressBar's own setMax/setProgress drive it.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Draws a green ring over a grey track with the rounded percentage in its centre; colours, ring
 * width and text size are fixed in code and no styling attributes are read, unlike the library,
 * whose look its own attributes set.
 */
public class CircleProgressBar extends ProgressBar {
    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        // No default style: a plain determinate bar whose look comes from the ring below.
        super(context, attrs, 0, 0);
        setIndeterminate(false);
        setProgressDrawable(new Ring(context.getResources().getDisplayMetrics().density));
    }

    private static class Ring extends Drawable {
        private final Paint mTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mArc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mOval = new RectF();

        Ring(float density) {
            for (Paint paint : new Paint[]{mTrack, mArc}) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4 * density);
                paint.setStrokeCap(Paint.Cap.ROUND);
            }
            mTrack.setColor(0x33888888);
            mArc.setColor(0xff4caf50);
            mText.setColor(0xff4caf50);
            mText.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float inset = mArc.getStrokeWidth() / 2;
            float size = Math.min(b.width(), b.height());
            mOval.set(b.exactCenterX() - size / 2 + inset, b.exactCenterY() - size / 2 + inset,
                    b.exactCenterX() + size / 2 - inset, b.exactCenterY() + size / 2 - inset);
            canvas.drawOval(mOval, mTrack);
            // The level runs 0..10000 for progress 0..max.
            canvas.drawArc(mOval, -90, getLevel() * 360f / 10000, false, mArc);
            mText.setTextSize(size / 4);
            canvas.drawText(Math.round(getLevel() / 100f) + "%", b.exactCenterX(),
                    b.exactCenterY() - (mText.ascent() + mText.descent()) / 2, mText);
        }

        @Override
        protected boolean onLevelChange(int level) {
            invalidateSelf();
            return true;
        }

        @Override
        public void setAlpha(int alpha) {
            mArc.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mArc.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
