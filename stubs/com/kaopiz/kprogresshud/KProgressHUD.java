// Stand-in for the KProgressHUD library (not served here): a small dialog with a progress bar
// and a label, offering only the members the app calls.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Wraps a platform Dialog whose vertical layout holds a ProgressBar and a label that stays hidden
 * until setLabel gets non-empty text. Behind them is a rounded translucent box on a transparent
 * window, and the setters return this for chaining. ANNULAR_DETERMINATE gives a horizontal bar
 * here, not the library's ring. The screen dim keeps the platform Dialog default until
 * setDimAmount is called.
 */
public class KProgressHUD {
    public enum Style { SPIN_INDETERMINATE, ANNULAR_DETERMINATE }

    private final Dialog mDialog;
    private final ProgressBar mProgressBar;
    private final TextView mLabel;
    private final GradientDrawable mBackground = new GradientDrawable();

    private KProgressHUD(Context context, Style style) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(false);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);
        mBackground.setCornerRadius(pad / 2f);
        mBackground.setColor(0xb0000000);
        layout.setBackground(mBackground);
        boolean determinate = style == Style.ANNULAR_DETERMINATE;
        mProgressBar = new ProgressBar(context, null,
                determinate ? android.R.attr.progressBarStyleHorizontal : android.R.attr.progressBarStyle);
        mProgressBar.setIndeterminate(!determinate);
        layout.addView(mProgressBar, new LinearLayout.LayoutParams(pad * 8, LinearLayout.LayoutParams.WRAP_CONTENT));
        mLabel = new TextView(context);
        mLabel.setTextColor(Color.WHITE);
        mLabel.setGravity(Gravity.CENTER);
        mLabel.setVisibility(TextView.GONE);
        layout.addView(mLabel);
        mDialog.setContentView(layout);
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public static KProgressHUD create(Context context, Style style) {
        return new KProgressHUD(context, style);
    }

    /** How much the screen behind darkens, 0 to 1. */
    public KProgressHUD setDimAmount(float dimAmount) {
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setDimAmount(dimAmount);
        }
        return this;
    }

    /** Colour of the rounded box behind the bar and label. */
    public KProgressHUD setBackgroundColor(int color) {
        mBackground.setColor(color);
        return this;
    }

    public KProgressHUD setMaxProgress(int maxProgress) {
        mProgressBar.setMax(maxProgress);
        return this;
    }

    public KProgressHUD setProgress(int progress) {
        mProgressBar.setProgress(progress);
        return this;
    }

    public KProgressHUD setLabel(String label) {
        mLabel.setText(label);
        mLabel.setVisibility(label == null || label.isEmpty() ? TextView.GONE : TextView.VISIBLE);
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        mDialog.setCancelable(cancellable);
        mDialog.setOnCancelListener(null);
        return this;
    }

    /** Back press cancels the dialog and calls the listener. */
    public KProgressHUD setCancellable(DialogInterface.OnCancelListener listener) {
        mDialog.setCancelable(true);
        mDialog.setOnCancelListener(listener);
        return this;
    }

    public KProgressHUD show() {
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
        return this;
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
