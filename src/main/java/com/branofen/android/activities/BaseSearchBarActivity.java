/*
 * Runs a top search bar that slides in and out and passes typed keywords to a listener.
 * initSearchBar wires the open and close buttons and the keyword field, then restores or clears
 * the keyword depending on the concrete screen. doSearch reads the field, lower-cases and
 * length-checks it (except on the chat map), compares it with the keyword kept in Global for that
 * screen, stores the new value, and calls onChange. The keyword state is shared with other code
 * through the static Global.asymmetricKeyword and Global.eventKeyword fields. Showing and hiding
 * both animate the bar's right margin and alpha over 300 ms.
 */
package com.branofen.android.activities;

import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.MyTextWatcher;
import com.branofen.android.listeners.OnKeywordActionListener;

public abstract class BaseSearchBarActivity extends BaseMainActivity {
    /**
     * Stays null until initSearchBar runs; while null, doSearch never notifies and showSearchBox
     * skips onSearchBarOpen.
     */
    private OnKeywordActionListener mOnKeywordActionListener = null;

    public void initSearchBar(OnKeywordActionListener onKeywordActionListener) {
        findViewById(R.id.btnTopSearch).setOnClickListener(v -> showSearchBox());
        findViewById(R.id.btnTopClose).setOnClickListener(v -> hideSearchBox());

        this.mOnKeywordActionListener = onKeywordActionListener;
        final Integer keywordViewId = R.id.editTopKeyword;

        ((EditText) findViewById(R.id.editTopKeyword)).addTextChangedListener(new MyTextWatcher() {
            @Override
            public void textWasChanged() {
                // Activity.runOnUiThread runs doSearch at once when already on the UI thread,
                // otherwise posts it there.
                runOnUiThread(() -> doSearch());
            }
        });
        ((EditText) findViewById(R.id.editTopKeyword)).setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's search key triggers a search; returning false leaves every other
            // editor action to its default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch();
                return true;
            }
            return false;
        });

        // The asymmetric screen refills the field from its stored keyword and reopens the bar if
        // it is not empty. The event screen instead clears its stored keyword on every init.
        if (this instanceof AsymmetricActivity) {
            setTextOnView(keywordViewId, Global.asymmetricKeyword);
            if (!TextUtils.isEmpty(Global.asymmetricKeyword)) {
                showSearchBox();
            }
        } else if (this instanceof EventActivity) {
            Global.eventKeyword = "";
            setTextOnView(keywordViewId, Global.eventKeyword);
        }
    }

    private void doSearch() {
        String keyword = getTextFromView(R.id.editTopKeyword);
        String oldKeyword = "";
        if (this instanceof AsymmetricActivity) {
            oldKeyword = Global.asymmetricKeyword;
        } else if (this instanceof EventActivity) {
            oldKeyword = Global.eventKeyword;
        }

        // The chat map accepts any keyword as typed; other screens search lower-cased with a minimum length
        int minLength;
        if (this instanceof ChatMapActivity) {
            minLength = 0;
        } else {
            keyword = keyword.toLowerCase();
            minLength = 4;
        }

        // For example, "abc" on a non-chat screen has length 3, which is below 4, so a toast
        // reports the minimum of 4 and the listener is not called. On the chat map the limit is 0,
        // so no keyword is blocked.
        if (keyword.length() < minLength) {
            showToast(String.format(getString(R.string.alert_min_characters), minLength));
            return;
        }

        // An unchanged keyword is not sent again. The comparison runs after lower-casing, so
        // typing "Shoe" when "shoe" is stored counts as unchanged.
        if (keyword.equals(oldKeyword) || mOnKeywordActionListener == null) {
            return;
        }
        // The keyword is stored before the listener is called, so the next keystroke is compared
        // against it.
        if (this instanceof AsymmetricActivity) {
            Global.asymmetricKeyword = keyword;
        } else if (this instanceof EventActivity) {
            Global.eventKeyword = keyword;
        }

        mOnKeywordActionListener.onChange(keyword);
    }

    private void showSearchBox() {
        final EditText editSearch = (EditText) findViewById(R.id.editTopKeyword);
        final LinearLayout layout = (LinearLayout) findViewById(R.id.layoutTopSearchBar);
        layout.setVisibility(View.VISIBLE);
        // The bar starts fully transparent, so it does not flash at full size before the first
        // animation frame.
        layout.setAlpha(0);

        final RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        // Pushes the bar aside by its own measured width, so the animation below can slide it back
        // to a margin of 0.
        param.rightMargin = layout.getMeasuredWidth();
        layout.requestLayout();

        // For example, with a measured width of 600 the margin animates from 600 to 0 while the
        // alpha rises from 0 to 1.
        ValueAnimator animator = ValueAnimator.ofInt(param.rightMargin, 0);
        animator.addUpdateListener(animation -> {
            param.rightMargin = (Integer) animation.getAnimatedValue();
            layout.setAlpha(animation.getAnimatedFraction());
            layout.requestLayout();

            // The keyboard opens only on the final frame, after the bar is fully in place.
            if (animation.getAnimatedFraction() == 1) {
                showKeyboard(editSearch);
            }
        });
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.setDuration(300);
        animator.start();

        // The listener is told the bar is open as soon as the animation starts, not when it ends.
        if (mOnKeywordActionListener != null) {
            mOnKeywordActionListener.onSearchBarOpen();
        }
    }

    public void hideSearchBox() {
        hideKeyboard();
        final LinearLayout layout = (LinearLayout) findViewById(R.id.layoutTopSearchBar);
        final RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) layout.getLayoutParams();

        // Starts from the current margin rather than 0, so the bar slides out from wherever it
        // sits.
        ValueAnimator animator = ValueAnimator.ofInt(param.rightMargin, layout.getMeasuredWidth());
        animator.addUpdateListener(animation -> {
            param.rightMargin = (Integer) animation.getAnimatedValue();
            layout.setAlpha(1 - animation.getAnimatedFraction());
            layout.requestLayout();

            if (animation.getAnimatedFraction() == 1) {
                // INVISIBLE rather than GONE keeps the bar in layout, so its measured width is
                // still there for the next showSearchBox.
                layout.setVisibility(View.INVISIBLE);
            }
        });
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.setDuration(300);
        animator.start();
    }

    /**
     * The progress bar takes the close button's place, so the bar cannot be closed with that
     * button while a search is in progress.
     */
    public void showTopSearchProgress() {
        findViewById(R.id.progressBarTopSearch).setVisibility(View.VISIBLE);
        findViewById(R.id.btnTopClose).setVisibility(View.GONE);
    }

    public void hideTopSearchProgress() {
        findViewById(R.id.progressBarTopSearch).setVisibility(View.GONE);
        findViewById(R.id.btnTopClose).setVisibility(View.VISIBLE);
    }
}
