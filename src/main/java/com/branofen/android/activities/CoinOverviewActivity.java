/*
 * Shows the coin earnings of the current event and lets the user request a transfer of unspent
 * coins. onResume registers three App listeners that call refreshCoinOverview, and onPause clears
 * them again. refreshCoinOverview reads the stored transaction, ticket and coin-transfer lists and
 * rebuilds the hour, day, week and month bucket lists. It then recomputes the totals and the
 * remaining balance, refreshes the transfer list and redraws the chart for the period kept in
 * mType. The seek bar and the four period labels both choose that period, and the transfer dialog
 * checks the amount against mRemainingCoins from the last refresh.
 */
package com.branofen.android.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.branofen.android.App;
import com.branofen.android.R;
import com.branofen.android.global.CountryUtils;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.structures.CoinTransactionInfo;
import com.branofen.android.structures.MyDashboardInfo;
import com.branofen.android.structures.TicketInfo;
import com.branofen.android.structures.TransactionInfo;
import com.branofen.android.views.XYMarkerView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CoinOverviewActivity extends BaseBoomMenuActivity {

    /**
     * Chart buckets, one per bar, with the list index used as the bar's x value.
     * refreshCoinOverview clears them, refills their labels and adds up nCoins into them.
     */
    private List<MyDashboardInfo> mHourList = new ArrayList<>(), mDayList = new ArrayList<>(), mWeekList = new ArrayList<>(),
            mMonthList = new ArrayList<>();
    private BarChart barChart;
    private SeekBar seekBar;
    private CircleProgressBar progressTicketSold;
    private MyAdapter mAdapter = new MyAdapter();
    private List<CoinTransactionInfo> mTransferList = new ArrayList<>();
    /**
     * Earned coins minus transferred and refunded coins. It is the default amount and the upper
     * limit in the transfer dialog, and it can fall below zero if transfers and refunds exceed the
     * earnings.
     */
    private int mRemainingCoins = 0;

    /**
     * Chart period: 0 hour, 1 day, 2 week, any other value month. refreshCoinOverview redraws with
     * it so that a data refresh keeps the period the user chose.
     */
    private int mType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_overview);

        commonInit();
        initBoomMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Drops the listeners set in onResume so that data changes stop reaching this screen while
        // it is paused.
        mApp.mGetEventTicketListListener = null;
        mApp.mGetEventTransactionListListener = null;
        mApp.mGetEventCoinTransactionListListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // All three listeners use mEventInfo.event_id, which initView assigns from PaperUtils.
        mApp.setEventTicketListener(mEventInfo.event_id, this::refreshCoinOverview);
        mApp.setEventTransactionListener(mEventInfo.event_id, this::refreshCoinOverview);
        mApp.setEventCoinTransactionListener(mEventInfo.event_id, this::refreshCoinOverview);

        // Fills the screen from the data already stored instead of waiting for a listener call.
        refreshCoinOverview();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.coin_overview));
        setTextOnView(R.id.txtSoldByCoins, getString(R.string.sold_tickets_by_coins));

        String strCountry = CountryUtils.getCountryCodeFromLanguage(this);
        // With the TR country code the currency code goes before the label; in every other case it
        // goes after.
        if (strCountry.equalsIgnoreCase("TR")) {
            setTextOnView(R.id.txtEarnedCoinsInCurrency, CurrencyUtils.getCurrencyCode() + " " + getString(R.string.earned_coins_in_euro));
        } else {
            setTextOnView(R.id.txtEarnedCoinsInCurrency, getString(R.string.earned_coins_in_euro) + " " + CurrencyUtils.getCurrencyCode());
        }

        findViewById(R.id.txtEarnedCoinsInCurrency).setSelected(true); // for marquee

        // The labels only move the seek bar, and its listener redraws the chart. SeekBar calls the
        // listener only when progress actually changes, so tapping the label of the current period
        // does nothing.
        findViewById(R.id.txtHour).setOnClickListener(v -> seekBar.setProgress(0));

        findViewById(R.id.txtDay).setOnClickListener(v -> seekBar.setProgress(1));

        findViewById(R.id.txtWeek).setOnClickListener(v -> seekBar.setProgress(2));

        findViewById(R.id.txtMonth).setOnClickListener(v -> seekBar.setProgress(3));

        findViewById(R.id.btnRefund).setOnClickListener(v -> startActivity(new Intent(CoinOverviewActivity.this, RefundCoinActivity.class)));

        findViewById(R.id.btnTransfer).setOnClickListener(v -> showRequestTransferDialog());

        barChart = findViewById(R.id.barChart);
        progressTicketSold = findViewById(R.id.progressTicketSold);
        seekBar = findViewById(R.id.seekBar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is used directly as the period index, so 0 to 3 map to hour, day, week
                // and month, and anything above 3 falls through to month.
                refreshBarChart(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Every later lookup by event_id depends on this assignment.
        mEventInfo = PaperUtils.getCurEventInfo();

        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);

        initBarChart();
    }

    private void initBarChart() {
        OnChartValueSelectedListener listener = new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                if (e == null)
                    return;

                RectF bounds = new RectF();
                barChart.getBarBounds((BarEntry) e, bounds);
                MPPointF position = barChart.getPosition(e, YAxis.AxisDependency.LEFT);

                MPPointF.recycleInstance(position);
            }

            @Override
            public void onNothingSelected() {

            }
        };
        barChart.setOnChartValueSelectedListener(listener);
        barChart.setDrawBarShadow(false);

        barChart.setDrawValueAboveBar(true);

        barChart.getDescription().setEnabled(false);

        // scaling can now only be done on x- and y-axis separately
        barChart.setPinchZoom(false);

        barChart.setDrawGridBackground(false);

        YAxis leftAxis = barChart.getAxisLeft();
        // Asks for about five labels without forcing that exact count.
        leftAxis.setLabelCount(5, false);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Coin counts are whole numbers, so axis values are shown truncated to int.
                return String.valueOf((int) value);
            }
        });
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        // Bars start at zero, and setSpaceTop leaves 15 percent headroom above the tallest bar.
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setEnabled(false);

        Legend l = barChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(9f);
        l.setTextSize(11f);
        l.setXEntrySpace(4f);
    }

    /**
     * Draws one bar per bucket of the chosen period, at x = bucket index with height nCoins. It
     * also records the period in mType so that later refreshes reuse it.
     */
    private void refreshBarChart(int nType) {
        mType = nType;

        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

        final int nCnt;

        List<MyDashboardInfo> mInfoList;

        if (nType == 0) {
            mInfoList = mHourList;
        } else if (nType == 1) {
            mInfoList = mDayList;
        } else if (nType == 2) {
            mInfoList = mWeekList;
        } else {
            mInfoList = mMonthList;
        }

        nCnt = mInfoList.size();

        for (int i = 0; i < nCnt; i++) {
            // The x value is the position in the list, so the bars follow the order in which
            // refreshCoinOverview built the buckets, oldest first.
            yVals1.add(new BarEntry(i, mInfoList.get(i).nCoins));
        }

        BarDataSet set1;

        barChart.setX(0);
        barChart.setMaxVisibleValueCount(10000);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);

        final List<MyDashboardInfo> mCoinInfo = mInfoList;
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Turns an axis x value back into its bucket label. With the 24 hour buckets,
                // value 5 gives the sixth bucket's "HH:00" string, and the modulo wraps any value
                // past the last index back into the list.
                return mCoinInfo.get((int) value % nCnt).strVal;
            }
        });

        XYMarkerView mv = new XYMarkerView(this, mInfoList, 3);
        mv.setChartView(barChart); // For bounds control
        barChart.setMarker(mv); // Set the marker to the chart

        // Values are hidden on the bars; the marker view set above shows the details of a selected
        // bar.
        set1 = new BarDataSet(yVals1, "Coins");
        set1.setColors(ColorTemplate.VORDIPLOM_COLORS);
        set1.setDrawValues(false);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        BarData data = new BarData(dataSets);

        // Leaves a quarter unit past the centre of the last bar. With 24 buckets, xMax is 23, so
        // the axis ends at 23.25.
        xAxis.setAxisMaximum(data.getXMax() + 0.25f);

        barChart.setData(data);
        // Pads the x range so that the first and last bars are drawn in full.
        barChart.setFitBars(true);
        // Each redraw, including one caused by a data refresh, replays a one-second vertical
        // animation.
        barChart.animateY(1000);
        barChart.invalidate();
    }

    /**
     * Recomputes everything from stored data in a fixed order: ticket counts, then fresh bucket
     * lists, then coin totals that fill the buckets, then transfers, and finally the chart.
     */
    private void refreshCoinOverview() {
        List<TransactionInfo> mCoinInfo = new ArrayList<>();
        int nTicketsSoldByCoin = 0;
        for (TransactionInfo info : PaperUtils.getEventTransactionList(mEventInfo.event_id)) {
            // Only coin-paid transactions count, and each entry in sale_list counts as one ticket
            // sold by coins.
            if (info.use_coins) {
                mCoinInfo.add(info);

                nTicketsSoldByCoin += info.sale_list.size();
            }
        }

        int nTotalTickets = 0;
        // The denominator is every ticket sold for the event, whether it was paid with coins or
        // not.
        for (TicketInfo info : PaperUtils.getEventTicketList(mEventInfo.event_id)) {
            nTotalTickets += info.sold_quantity;
        }

        setTextOnView(R.id.txtTicketsSold, nTicketsSoldByCoin + " / " + nTotalTickets);
        // With no sold tickets, both max and progress are set to 0 rather than dividing by an
        // empty total.
        if (nTotalTickets > 0) {
            progressTicketSold.setMax(nTotalTickets);
            progressTicketSold.setProgress(nTicketsSoldByCoin);
        } else {
            progressTicketSold.setMax(0);
            progressTicketSold.setProgress(0);
        }

        // Clearing first keeps repeated refreshes from adding buckets or coins twice.
        mHourList.clear();
        mDayList.clear();
        mWeekList.clear();
        mMonthList.clear();

        //Get hour list 24 H
        Calendar calendar = Calendar.getInstance();
        // Steps back 24 hours and then forward one hour per pass, so the last bucket is the
        // current hour. At 14:35, the first bucket is 15:00 and the last is 14:00. The buckets
        // hold only the hour of day, and setHourInfo matches on that alone.
        calendar.add(Calendar.HOUR, -24);

        for (int i = 1; i <=24; i++) {
            calendar.add(Calendar.HOUR, 1);
            MyDashboardInfo info = new MyDashboardInfo();
            info.nHour = calendar.get(Calendar.HOUR_OF_DAY);
            info.strVal = String.format(Locale.ENGLISH, "%02d:00", info.nHour);
            mHourList.add(info);
        }

        //Get day list
        calendar.add(Calendar.DATE, -31);

        // After the hour loop the calendar is back at the current time. Going back 31 days and
        // forward one day per pass makes today the last bucket. Each bucket holds only month and
        // day, with no year.
        for (int i = 1; i <= 31; i++) {
            calendar.add(Calendar.DATE, 1);
            MyDashboardInfo info = new MyDashboardInfo();
            info.nMonth = calendar.get(Calendar.MONTH);
            info.nDay = calendar.get(Calendar.DATE);
            info.strVal = getMonthName(info.nMonth) + " " + info.nDay;
            mDayList.add(info);
        }

        //Get week list
        int nCurWeek = calendar.get(Calendar.WEEK_OF_YEAR);

        // The day loop leaves the calendar on today, so nCurWeek is the current week of the year.
        for (int i = 1; i <= 52; i++) {
            MyDashboardInfo info = new MyDashboardInfo();
            // For example, with nCurWeek = 10, i = 1 gives week 11 and i = 52 gives week 10, the
            // current week last. Transactions match weeks by week number alone, with no year.
            info.nWeek = (i + nCurWeek - 1) % 52 + 1;
            info.strVal = String.valueOf(info.nWeek);
            mWeekList.add(info);
        }

        //Get month list
        int nCurMonth = calendar.get(Calendar.MONTH);

        // nMonth runs from nCurMonth + 1 to nCurMonth + 12, and the modulo makes the current month
        // last. With nCurMonth = 2 (March), i = 1 gives 3 (April) and i = 12 gives 14 % 12 = 2
        // (March). getMonthName applies the same modulo.
        for (int i = 1; i <=12; i++) {
            MyDashboardInfo info = new MyDashboardInfo();
            int nMonth = nCurMonth + i;
            info.nMonth = nMonth % 12;
            info.strVal = getMonthName(nMonth);
            mMonthList.add(info);
        }

        int nCoinCount = 0, nRefundedCoins = 0;
        for (TransactionInfo info : mCoinInfo) {
            int paidCoins;

            Calendar mCalendar = DateUtils.convertCalendarFromTimestamp(info.created_at);

            // The sum is truncated toward zero, so a price of 150.5 plus a tax of 0.4 counts as
            // 150 coins.
            paidCoins = ((int) (info.ticket_price + info.tax));

            // Each transaction goes into at most one bucket per period. A null calendar gives -1,
            // which matches no bucket, and dates outside a window are skipped for that chart but
            // still counted in the totals below.
            setHourInfo(mCalendar, paidCoins);
            setDayInfo(mCalendar, paidCoins);
            setWeekInfo(mCalendar, paidCoins);
            setMonthInfo(mCalendar, paidCoins);

            nCoinCount += paidCoins;

            nRefundedCoins += info.refunded_coins;
        }

        mTransferList.clear();

        int nTransferredCoins = 0;
        for (CoinTransactionInfo info : PaperUtils.getEventCoinTransactionList(mEventInfo.event_id)) {
            mTransferList.add(info);
            nTransferredCoins += info.coins;
        }

        // For example, 2000 earned, 500 transferred and 300 refunded leave 1200 coins.
        mRemainingCoins = nCoinCount - nTransferredCoins - nRefundedCoins;

        setTextOnView(R.id.txtCoinCount, ParseUtils.getDecimalFormat(nCoinCount));
        // 100 coins equal one currency unit, so 2550 coins are shown as 25.5.
        setTextOnView(R.id.txtCoinInEuro, CurrencyUtils.getCurrencyFormat(nCoinCount / 100f, -1));
        setTextOnView(R.id.txtTransferredCoins, ParseUtils.getDecimalFormat(nTransferredCoins));
        setTextOnView(R.id.txtRefundedCoins, ParseUtils.getDecimalFormat(nRefundedCoins));
        setTextOnView(R.id.txtRemainingCoins, ParseUtils.getDecimalFormat(mRemainingCoins));

        // The adapter reads mTransferList, which was refilled just above.
        mAdapter.notifyDataSetChanged();

        // Redraws with the period that was last chosen instead of resetting it to hours.
        refreshBarChart(mType);
    }

    private void showRequestTransferDialog() {
        // Transfers are refused while the event's end time is still in the future.
        if (DateUtils.isFutureDate(mEventInfo.event_end_at)) {
            showAlertDialog(R.string.alert_you_can_transfer_coins_after_event_is_expired);
            return;
        }

        View contentView = getLayoutInflater().inflate(R.layout.dialog_request_withdraw, null);
        Dialog dialog = new Dialog(this);

        ((TextInputLayout) contentView.findViewById(R.id.inputAmount)).setPrefixText("");
        ((TextInputLayout) contentView.findViewById(R.id.inputAmount)).setSuffixText("");
        setTextOnView(contentView.findViewById(R.id.txtTitle), getString(R.string.coin_transfer));

        setTextOnView(contentView.findViewById(R.id.txtRemainingBalance), String.format(Locale.ENGLISH, "%s : %s", getString(R.string.remaining), ParseUtils.getDecimalFormat(mRemainingCoins)));

        EditText editAmount = contentView.findViewById(R.id.editAmount);
        editAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The amount field starts at the whole remaining balance.
        editAmount.setText(String.valueOf(mRemainingCoins));

        // The checks run in order: an empty field shakes; a parsed value of 0 shakes; an amount
        // above mRemainingCoins shakes and also shows an alert. Only an amount that passes all
        // three checks is sent.
        contentView.findViewById(R.id.btnOK).setOnClickListener(v -> {
            String strAmount = editAmount.getText().toString();
            if (strAmount.length() == 0) {
                setShakeAnimation(editAmount);

                return;
            }

            int nAmount = ParseUtils.parseIntFromString(strAmount);

            if (nAmount == 0) {
                setShakeAnimation(editAmount);

                return;
            }

            if (nAmount > mRemainingCoins) {
                setShakeAnimation(editAmount);

                showAlertDialog(getString(R.string.alert_you_cannot_transfer_coins_more_than_), ParseUtils.getDecimalFormat(mRemainingCoins));

                return;
            }

            // Arguments for the "requestCoinTransfer" function call: the current user, the event
            // and the number of coins.
            Map<String, Object> mTransferMap = new HashMap<>();
            mTransferMap.put("user_id", Global.myId);
            mTransferMap.put("event_id", mEventInfo.event_id);
            mTransferMap.put("coins", nAmount);

            showProgressDialog();
            mApp.callFunctionTask("requestCoinTransfer", mTransferMap, (bSuccess, result) -> {
                hideProgressDialog();

                // On success the dialog closes and the overview is rebuilt. On failure, only an
                // Integer result equal to RESULT_TRANSFER_COINS_OVER_BALANCE shows a toast; any
                // other failure just hides the progress dialog and leaves the transfer dialog
                // open.
                if (bSuccess) {
                    dialog.dismiss();

                    refreshCoinOverview();
                } else {
                    if (result instanceof Integer) {
                        int nError = (Integer) result;

                        if (nError == App.RESULT_TRANSFER_COINS_OVER_BALANCE) {
                            showToast(getString(R.string.alert_you_cannot_transfer_coins_more_than_), ParseUtils.getDecimalFormat(mRemainingCoins));
                        }
                    }
                }
            });
        });

        contentView.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        // Android requires requestWindowFeature before setContentView, which is why it comes first
        // here.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (dialog.getWindow() != null) {
            // A ColorDrawable of 0 is fully transparent, so only the layout's own background
            // shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }

        dialog.setCancelable(true);
        dialog.setContentView(contentView);
        dialog.show();
    }

    /**
     * Returns the default-locale month name cut to three characters. The modulo lets callers pass
     * 12 to 23, so 14 gives "Mar" in English.
     */
    private String getMonthName(int nMonth) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        String strMonth = months[nMonth % 12];
        if (strMonth.length() > 3) {
            strMonth = strMonth.substring(0, 3);
        }
        return strMonth;
    }

    /**
     * Adds the coins to the bucket whose hour of day matches. The 24 buckets are consecutive
     * hours, so no two share an hour and at most one matches.
     */
    private void setHourInfo(Calendar mCalendar, int paidCoins) {
        int nHour = mCalendar == null ? -1 : mCalendar.get(Calendar.HOUR_OF_DAY);

        for (int i = 0; i < mHourList.size(); i++) {
            if (nHour == mHourList.get(i).nHour) {
                mHourList.get(i).nCoins += paidCoins;
            }
        }
    }

    /**
     * Matches on both month and day. The 31 consecutive days give distinct pairs, so at most one
     * bucket receives the coins.
     */
    private void setDayInfo(Calendar mCalendar, int paidCoins) {
        int nMonth = mCalendar == null ? -1 : mCalendar.get(Calendar.MONTH);
        int nDay = mCalendar == null ? -1 : mCalendar.get(Calendar.DATE);

        for (int i = 0; i < mDayList.size(); i++) {
            if (nMonth == mDayList.get(i).nMonth && nDay == mDayList.get(i).nDay) {
                mDayList.get(i).nCoins += paidCoins;
            }
        }
    }

    /**
     * The local nDay holds the week of the year and is compared with nWeek. The loop stops at the
     * first match.
     */
    private void setWeekInfo(Calendar mCalendar, int paidCoins) {
        int nDay = mCalendar == null ? -1 : mCalendar.get(Calendar.WEEK_OF_YEAR);

        for (int i = 0; i < mWeekList.size(); i++) {
            if (nDay == mWeekList.get(i).nWeek) {
                mWeekList.get(i).nCoins += paidCoins;
                break;
            }
        }
    }

    /**
     * Matches the month index 0 to 11 against the buckets built from nCurMonth.
     */
    private void setMonthInfo(Calendar mCalendar, int paidCoins) {
        int nMonth = mCalendar == null ? -1 : mCalendar.get(Calendar.MONTH);

        for (int i = 0; i < mMonthList.size(); i++) {
            if (nMonth == mMonthList.get(i).nMonth) {
                mMonthList.get(i).nCoins += paidCoins;
                break;
            }
        }
    }

    @Override
    public void activityFinish() {
        finish();
    }

    /**
     * Lists the coin transfers in mTransferList, showing the coin amount and the creation time of
     * each one.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @Override
        public CoinOverviewActivity.MyAdapter.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_coin_transfer, viewGroup, false);

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CoinOverviewActivity.MyAdapter.MyViewHolder viewHolder, int i) {
            CoinTransactionInfo info = mTransferList.get(i);

            viewHolder.txtCoins.setText(ParseUtils.getDecimalFormat(info.coins));
            viewHolder.txtCreatedAt.setText(DateUtils.convertDateTime(info.created_at));
        }

        @Override
        public int getItemCount() {
            return mTransferList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            TextView txtCoins, txtCreatedAt;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);

                txtCoins = itemView.findViewById(R.id.txtCoins);
                txtCreatedAt = itemView.findViewById(R.id.txtCreatedAt);
            }
        }
    }
}
