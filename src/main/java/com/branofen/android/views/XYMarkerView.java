/*
 * Marker for MPAndroidChart that shows one line of text for the highlighted entry, with the format
 * chosen by the type constant given at construction. Check-in charts show the entry's y value. The
 * other three types use the entry's x value as an index into the dashboard list and show zeros
 * when the index is past the end of the list. The marker is placed centred above the highlighted
 * point.
 */
package com.branofen.android.views;

import android.annotation.SuppressLint;
import android.widget.TextView;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.structures.MyDashboardInfo;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;
import java.util.Locale;

/**
 * Custom implementation of the MarkerView.
 */
@SuppressLint("ViewConstructor")
public class XYMarkerView extends MarkerView {

    /**
     * A type matching none of these constants leaves the previous text in place.
     */
    public static final int CHART_SALES = 0;
    public static final int CHART_CHECKIN = 1;
    public static final int CHART_FINANCE = 2;
    public static final int CHART_COINS = 3;

    private final TextView txtContent;
    private int mType;
    /**
     * The constructor stores this reference, and refreshContent reads it on every highlight, so
     * changes to the list show up on the next highlight.
     */
    private List<MyDashboardInfo> mList;
    private BaseActivity activity;

    public XYMarkerView(BaseActivity context, List<MyDashboardInfo> list, int type) {
        super(context, R.layout.layout_custom_chart_marker);
        activity = context;
        mType = type;
        mList = list;

        txtContent = findViewById(R.id.txtContent);
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @SuppressLint("SetTextI18n")
    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        if (mType == CHART_CHECKIN)
            txtContent.setText(String.format(Locale.ENGLISH, "%s : %s", activity.getString(R.string.check_ins), ParseUtils.getDecimalFormat(e.getY())));
        else if (mType == CHART_SALES) {
            // The x value is cut to an int. Example: an entry at x=3.0 reads list item 3.
            int nIndex = (int) e.getX();
            int nTicketCount = 0, nCoinCount = 0;
            float nNetValue = 0.0f;
            // An index equal to or beyond the list size leaves every figure at zero instead of
            // failing.
            if (nIndex < mList.size()) {
                nTicketCount = mList.get(nIndex).nTickets;
                nNetValue = ParseUtils.getRoundValue(mList.get(nIndex).nNet);
                nCoinCount = mList.get(nIndex).nCoins;
            }

            txtContent.setText(String.format(Locale.ENGLISH, "%s tickets | Net : %s | Coins : %s", ParseUtils.getDecimalFormat(nTicketCount), CurrencyUtils.getCurrencyFormat(nNetValue, -1), ParseUtils.getDecimalFormat(nCoinCount)));

        } else if (mType == CHART_FINANCE) {
            int nIndex = (int) e.getX();
            float nNetValue = 0.0f;
            float nGrossValue = 0.0f;
            if (nIndex < mList.size()) {
                nNetValue = ParseUtils.getRoundValue(mList.get(nIndex).nNet);
                nGrossValue = ParseUtils.getRoundValue(mList.get(nIndex).nGross);
            }

            txtContent.setText(String.format(Locale.ENGLISH, "Net : %s | Gross : %s", CurrencyUtils.getCurrencyFormat(nNetValue, -1), CurrencyUtils.getCurrencyFormat(nGrossValue, -1)));

        } else if (mType == CHART_COINS) {
            int nIndex = (int) e.getX();
            int nCoinCount = 0;
            if (nIndex < mList.size()) {
                nCoinCount = mList.get(nIndex).nCoins;
            }

            txtContent.setText(String.format(Locale.ENGLISH, "Coins : %s", ParseUtils.getDecimalFormat(nCoinCount)));
        }

        // Called after setText so that the marker is measured and laid out with the new text.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Example: a 200×60 marker moves 100 px left and 60 px up, so its bottom centre sits on
        // the point.
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
