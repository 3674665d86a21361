/*
 * Helpers that build or adjust views in code: a centred tab label, a bitmap snapshot of a view
 * laid out at display size, a tuned RecyclerView, and the placement of a text label above a
 * SeekBar thumb. Each works directly on the objects passed in and keeps no state.
 */
package com.branofen.android.global;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;

public class UiUtils {
    public static TextView createTabTextView(Context context, String text, Boolean... options) {
        int paddingTop = context.getResources().getDimensionPixelSize(R.dimen._1sdp);
        // Passing any option, even false, picks the smaller _4sdp size instead of _5sdp.
        int textSize = context.getResources().getDimensionPixelSize(options.length > 0 ? R.dimen._4sdp : R.dimen._5sdp);
        int minTextSize = context.getResources().getDimensionPixelSize(R.dimen._1sdp);

        TextView tvTab = new TextView(context);
        tvTab.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tvTab.setPadding(0, paddingTop, 0, paddingTop);

        tvTab.setText(text);
        tvTab.setTypeface(ResourcesCompat.getFont(context, R.font.montserrat_regular));
        tvTab.setTextSize(textSize);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the text shrinks uniformly to fit, from textSize down to
            // minTextSize in steps of minTextSize.
            tvTab.setAutoSizeTextTypeUniformWithConfiguration(minTextSize, textSize, minTextSize, TypedValue.COMPLEX_UNIT_DIP);
        }
        tvTab.setTextColor(context.getResources().getColor(R.color.normal_control_color));
        tvTab.setGravity(Gravity.CENTER);

        return tvTab;
    }

    public static Bitmap createDrawableFromView(Context context, View view) {
        // context must be an Activity, because the cast throws otherwise; the display size is used
        // to measure and lay out the view before it is drawn.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // The bitmap takes the view's measured size, not the display size used for layout.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    public static RecyclerView setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen item views ready for reuse; the same RecyclerView is returned
        // so calls can be chained.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        return recyclerView;
    }

    public static void setProgressText(SeekBar seekBar, TextView textView, int progress, String... strProgress) {
        double value = (double) progress / seekBar.getMax();

        int offset = seekBar.getThumbOffset();
        // Thumb travel leaves out one thumb offset at each end. Example: max 100, progress 50,
        // width 500 and offset 20 give value 0.5 and x = round(0.5 × 460) = 230.
        int x = (int) Math.round(value * (seekBar.getWidth() - 2 * offset));

        if (strProgress.length > 0) {
            textView.setText(strProgress[0]);
        } else {
            textView.setText(String.valueOf(progress));
        }

        // getWidth reports the width from the last layout, so the width of new text applies from
        // the next call. With a 60-pixel label, a seekBar x of 0 and the numbers above, the label
        // goes to 20 + 0 + 230 − 10 − 15 = 225.
        int width = textView.getWidth();
        // Keep the label centred over the thumb
        textView.setX(offset + seekBar.getX() + x - Math.round(offset * value) - Math.round(value * width / 2));
    }
}
