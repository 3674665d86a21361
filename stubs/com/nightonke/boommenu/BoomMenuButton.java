// Stand-in for the BoomMenu library (not served here): a button drawn as one piece per added
// button; a click (or auto boom) opens a dialog listing the buttons and reports the one clicked.
package com.nightonke.boommenu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomButtons.HamButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Each open shows the buttons in a plain dialog rather than the library's boom animation. The same
 * button views are reused on every open, so each is detached from its earlier parent first. A
 * click dismisses the dialog, then calls onClicked with the button's addBuilder index. Only Ham
 * pieces are drawn: with three buttons, each bar is a tenth of the height and bars and gaps
 * alternate across the middle half.
 */
public class BoomMenuButton extends View {
    private final List<BoomButton> mButtons = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ButtonEnum mButtonEnum = ButtonEnum.Ham;
    private OnBoomListenerAdapter mListener;
    private boolean mAutoBoom;

    public BoomMenuButton(Context context) {
        this(context, null);
    }

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> boom());
    }

    public void setButtonEnum(ButtonEnum buttonEnum) {
        mButtonEnum = buttonEnum;
        invalidate();
    }

    public void addBuilder(HamButton.Builder builder) {
        mButtons.add(builder.build(getContext()));
        invalidate();
    }

    public void setOnBoomListener(OnBoomListenerAdapter listener) {
        mListener = listener;
    }

    /** Opens the menu by itself once the button is on screen. */
    public void setAutoBoom(boolean autoBoom) {
        mAutoBoom = autoBoom;
        if (autoBoom && isAttachedToWindow()) {
            post(this::boom);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAutoBoom) {
            post(this::boom);
        }
    }

    private void boom() {
        if (mButtons.isEmpty()) {
            return;
        }
        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int gap = (int) (8 * getResources().getDisplayMetrics().density);
        layout.setPadding(gap, gap, gap, gap);
        for (int i = 0; i < mButtons.size(); i++) {
            BoomButton button = mButtons.get(i);
            if (button.getParent() != null) {
                ((ViewGroup) button.getParent()).removeView(button);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = i > 0 ? gap : 0;
            final int index = i;
            button.setOnClickListener(v -> {
                dialog.dismiss();
                if (mListener != null) {
                    mListener.onClicked(index, button);
                }
            });
            layout.addView(button, params);
        }
        dialog.setContentView(layout);
        dialog.show();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Ham: one short bar per button, stacked in the middle.
        int count = mButtons.size();
        if (count == 0 || mButtonEnum != ButtonEnum.Ham) {
            return;
        }
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float barW = w * 0.5f, barH = h * 0.5f / (count * 2 - 1);
        float left = getPaddingLeft() + (w - barW) / 2, top = getPaddingTop() + h * 0.25f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(mButtons.get(i).getPieceColor());
            float y = top + i * 2 * barH;
            canvas.drawRoundRect(left, y, left + barW, y + barH, barH / 2, barH / 2, mPaint);
        }
    }
}
