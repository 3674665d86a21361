/*
 * Shows a shop item's coin earnings. It reads the stored sales and coin transactions for the
 * current item, counts the coin-paid sales and adds each one's net coins into hourly, daily,
 * weekly and monthly buckets, which a bar chart shows for the range picked on a four-step seek
 * bar. Totals for earned, transferred, refunded and remaining coins go to text views, and the
 * transactions feed a RecyclerView. onResume registers App callbacks that rerun
 * refreshCoinOverview when sales or transactions change, and onPause clears them. A transfer
 * dialog checks an amount against the remaining balance before calling the requestCoinTransfer
 * server function.
 */
package com.branofen.android.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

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
import com.branofen.android.structures.ShopSaleInfo;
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

public class ShopCoinOverviewActivity extends BaseShopBoomMenuActivity {

    private SeekBar seekBar;
    private BarChart barChart;
    private CircleProgressBar progressTicketSold;

    /**
     * Bucket lists are cleared and refilled on every refreshCoinOverview; each entry holds its
     * matching key (hour, month and day, week or month), a chart label in strVal and an nCoins
     * total.
     */
    private List<MyDashboardInfo> mHourList = new ArrayList<>();
    private List<MyDashboardInfo> mDayList = new ArrayList<>();
    private List<MyDashboardInfo> mWeekList = new ArrayList<>();
    private List<MyDashboardInfo> mMonthList = new ArrayList<>();

    private MyAdapter mAdapter = new MyAdapter();
    /**
     * Backing list for mAdapter, refilled in place on each refresh so the adapter keeps reading
     * the same instance.
     */
    private List<CoinTransactionInfo> mTransferList = new ArrayList<>();
    /**
     * Earned minus transferred minus refunded coins; the transfer dialog uses it as the default
     * amount and the upper limit.
     */
    private int mRemainingCoins = 0;
    /**
     * Stored by refreshBarChart so a data refresh redraws the range that is currently selected.
     */
    private int mType = 0; // 0 : Hour, 1: Day, 2: Week, 3: Month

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
        // Drops the callbacks set in onResume so they no longer point at this activity while it is
        // paused.
        mApp.mGetShopSaleListListener = null;
        mApp.mGetShopCoinTransactionListListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both callbacks are keyed by the item id. The refresh right after them draws the stored
        // data at once, without waiting for an update.
        mApp.setShopSaleListener(mItemInfo.item_id, this::refreshCoinOverview);
        mApp.setShopCoinTransactionListener(mItemInfo.item_id, this::refreshCoinOverview);

        refreshCoinOverview();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.coin_overview));
        setTextOnView(R.id.txtSoldByCoins, getString(R.string.sold_by_coins));
        // For the TR country code the currency code comes before the label; otherwise it follows
        // the label.
        if (CountryUtils.getCountryCodeFromLanguage(this).equalsIgnoreCase("TR")) {
            setTextOnView(R.id.txtEarnedCoinsInCurrency, CurrencyUtils.getCurrencyCode() + " " + getString(R.string.earned_coins_in_euro));
        } else {
            setTextOnView(R.id.txtEarnedCoinsInCurrency, getString(R.string.earned_coins_in_euro) + " " + CurrencyUtils.getCurrencyCode());
        }
        // TextView only scrolls a marquee ellipsis while the view is selected.
        findViewById(R.id.txtEarnedCoinsInCurrency).setSelected(true);

        // These labels only move the seek bar, and onProgressChanged then redraws the chart, so
        // progress 0 to 3 lines up with mType.
        findViewById(R.id.txtHour).setOnClickListener(v -> seekBar.setProgress(0));
        findViewById(R.id.txtDay).setOnClickListener(v -> seekBar.setProgress(1));
        findViewById(R.id.txtWeek).setOnClickListener(v -> seekBar.setProgress(2));
        findViewById(R.id.txtMonth).setOnClickListener(v -> seekBar.setProgress(3));

        findViewById(R.id.btnRefund).setOnClickListener(v -> startActivity(new Intent(ShopCoinOverviewActivity.this, ShopRefundCoinActivity.class)));
        findViewById(R.id.btnTransfer).setOnClickListener(v -> showRequestTransferDialog());

        barChart = (BarChart) findViewById(R.id.barChart);
        progressTicketSold = (CircleProgressBar) findViewById(R.id.progressTicketSold);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs for programmatic setProgress calls, because fromUser is ignored.
                refreshBarChart(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The item's id keys the stored sale and transaction lists read in refreshCoinOverview and
        // the callbacks registered in onResume.
        mItemInfo = PaperUtils.getCurShopItemInfo();
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);

        // Styling is set once here; the data, x-axis labels and marker are rebuilt for each range
        // in refreshBarChart.
        initBarChart();
    }

    private void initBarChart() {
        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                if (e != null) {
                    RectF bounds = new RectF();
                    barChart.getBarBounds((BarEntry) e, bounds);
                    MPPointF position = barChart.getPosition(e, YAxis.AxisDependency.LEFT);

                    MPPointF.recycleInstance(position);
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });

        barChart.setDrawBarShadow(false);
        barChart.setDrawValueAboveBar(true);

        barChart.getDescription().setEnabled(false);

        barChart.setPinchZoom(false);

        barChart.setDrawGridBackground(false);

        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setLabelCount(5, false);
        // Y labels show whole coin counts; the cast truncates fractional gridline values, so 2.5
        // shows as "2".
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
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
     * Picks the bucket list for nType, where any value other than 0 to 2 falls through to months.
     * It makes one bar per bucket at x equal to its index, then builds a new formatter and marker
     * that close over that same list.
     */
    private void refreshBarChart(int nType) {
        mType = nType;
        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        List<MyDashboardInfo> list = nType == 0 ? mHourList : nType == 1 ? mDayList : nType == 2 ? mWeekList : mMonthList;
        int nCnt = list.size();
        for (int i = 0; i < nCnt; i++) {
            yVals1.add(new BarEntry(i, list.get(i).nCoins));
        }

        barChart.setX(0);
        barChart.setMaxVisibleValueCount(10000);
        final XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);
        xAxis.setValueFormatter(new ValueFormatter() {

            @Override
            public String getFormattedValue(float value) {
                // Maps an x value back to its bucket index; the modulo keeps it inside the list,
                // so with 24 hour buckets an x of 25 reads label 1.
                int id = (int) value % nCnt;

                return list.get(id).strVal;
            }
        });

        // The marker gets the same bucket list, so its popups match the range on screen.
        XYMarkerView mv = new XYMarkerView(this, list, 3);
        mv.setChartView(barChart); // For bounds control
        barChart.setMarker(mv); // Set the marker to the chart

        BarDataSet set1 = new BarDataSet(yVals1, "Coins");
        set1.setColors(ColorTemplate.VORDIPLOM_COLORS);
        set1.setDrawValues(false);

        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        dataSets.add(set1);

        BarData data = new BarData(dataSets);

        // The axis ends a quarter step past the last bar so that bar is not clipped; with 24 hour
        // bars the maximum is 23.25.
        xAxis.setAxisMaximum(data.getXMax() + 0.25f);
        barChart.setData(data);

        barChart.setFitBars(true);
        // The bars animate upward over 1000 ms on every redraw, including those caused by data
        // updates.
        barChart.animateY(1000);
        barChart.invalidate();
    }

    private void refreshCoinOverview() {
        // Counts every stored sale for the item and keeps only the coin-paid ones. With 3 of 10
        // sales paid by coins the text reads "3 / 10" and the ring shows 3 of 10.
        List<ShopSaleInfo> realSales = new ArrayList<>();
        int nSaleCount = 0;
        List<ShopSaleInfo> sales = PaperUtils.getShopSaleList(mItemInfo.item_id);
        for (ShopSaleInfo info : sales) {
            nSaleCount++;

            if (info.use_coins)
                realSales.add(info);
        }
        setTextOnView(R.id.txtTicketsSold, realSales.size() + " / " + nSaleCount);
        // With no coin sales the ring is set to 0 of 0 rather than 0 of the total sale count.
        if (realSales.isEmpty()) {
            progressTicketSold.setMax(0);
            progressTicketSold.setProgress(0);
        } else {
            progressTicketSold.setMax(nSaleCount);
            progressTicketSold.setProgress(realSales.size());
        }

        // The buckets are rebuilt from the current time on each call, so the ranges move with the
        // clock.
        mHourList.clear();
        mDayList.clear();
        mWeekList.clear();
        mMonthList.clear();

        // Starts 24 hours back and steps one hour ahead before each read, so the list ends at the
        // current hour. At 14:30 the labels run "15:00" through "14:00", with ASCII digits from
        // Locale.ENGLISH.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR, -24);
        for (int i = 1; i <= 24; i++) {
            c.add(Calendar.HOUR, 1);

            MyDashboardInfo info = new MyDashboardInfo();
            info.nHour = c.get(Calendar.HOUR_OF_DAY);
            info.strVal = String.format(Locale.ENGLISH, "%02d:00", info.nHour);
            mHourList.add(info);
        }

        // The hour loop leaves the calendar at the current time. Stepping back 31 days and then
        // forward one per entry ends the list on today, and keying by month and day keeps equal
        // day numbers in different months apart.
        c.add(Calendar.DATE, -31);
        for (int i = 1; i <= 31; i++) {
            c.add(Calendar.DATE, 1);

            MyDashboardInfo info = new MyDashboardInfo();
            info.nMonth = c.get(Calendar.MONTH);
            info.nDay = c.get(Calendar.DATE);
            info.strVal = getMonthName(info.nMonth) + " " + info.nDay;
            mDayList.add(info);
        }

        // The calendar is back at the current time here, so this is the current week of the year.
        int nWeek = c.get(Calendar.WEEK_OF_YEAR);
        // Builds 52 buckets ending at the current WEEK_OF_YEAR, wrapping with % 52. For week 10,
        // entries run 11, 12, … 52, 1, … 10.
        for (int i = 1; i <= 52; i++) {
            MyDashboardInfo info = new MyDashboardInfo();
            int nV = (nWeek + i - 1) % 52;
            info.nWeek = nV + 1;
            info.strVal = String.valueOf(info.nWeek);
            mWeekList.add(info);
        }

        // Keys run (nMonth + i) % 12 for i from 1 to 12, ending at the current month; in March
        // (MONTH 2) they run 3 to 11, then 0, 1 and 2. getMonthName applies % 12 itself, so the
        // unreduced index gives the same label.
        int nMonth = c.get(Calendar.MONTH);
        for (int i = 1; i <= 12; i++) {
            MyDashboardInfo info = new MyDashboardInfo();
            info.nMonth = (nMonth + i) % 12;
            info.strVal = getMonthName(nMonth + i);
            mMonthList.add(info);
        }

        // Each coin sale's net amount is paid_amount minus service_charge, truncated to int, and
        // is added to whichever bucket matches its timestamp in each range.
        int nCoinCount = 0, nRefundedCoins = 0;
        for (ShopSaleInfo sale : realSales) {
            Calendar c1 = DateUtils.convertCalendarFromTimestamp(sale.created_at);
            int nOneSale = (int) (sale.paid_amount - sale.service_charge);
            setHourInfo(c1, nOneSale);
            setDayInfo(c1, nOneSale);
            setWeekInfo(c1, nOneSale);
            setMonthInfo(c1, nOneSale);

            nCoinCount += nOneSale;

            // Refunded sales stay in nCoinCount; their amounts are summed separately and
            // subtracted when the balance is worked out.
            if (sale.refund_paid_at != null)
                nRefundedCoins += nOneSale;
        }

        int nTransferredCoins = 0;
        mTransferList.clear();
        // Each transaction is copied into the adapter's list, and its coins are added to the
        // transferred total.
        List<CoinTransactionInfo> transactions = PaperUtils.getShopCoinTransactionList(mItemInfo.item_id);
        for (CoinTransactionInfo info : transactions) {
            mTransferList.add(info);
            nTransferredCoins += info.coins;
        }

        // For example, 500 earned, 120 transferred and 80 refunded leaves 300 remaining.
        mRemainingCoins = nCoinCount - nTransferredCoins - nRefundedCoins;
        setTextOnView(R.id.txtCoinCount, ParseUtils.getDecimalFormat(nCoinCount));
        // The coin total is divided by 100 for the currency figure, so 1250 coins become 12.5
        // before formatting.
        setTextOnView(R.id.txtCoinInEuro, CurrencyUtils.getCurrencyFormat((float) nCoinCount / 100, -1));
        setTextOnView(R.id.txtTransferredCoins, ParseUtils.getDecimalFormat(nTransferredCoins));
        setTextOnView(R.id.txtRefundedCoins, ParseUtils.getDecimalFormat(nRefundedCoins));
        setTextOnView(R.id.txtRemainingCoins, ParseUtils.getDecimalFormat(mRemainingCoins));

        // The adapter is notified after mTransferList is refilled, and the chart is redrawn for
        // the range held in mType.
        mAdapter.notifyDataSetChanged();

        refreshBarChart(mType);
    }

    private void showRequestTransferDialog() {
        // While the item's end time is still in the future, only an alert is shown and no dialog
        // opens.
        if (DateUtils.isFutureDate(mItemInfo.item_end_at)) {
            showAlertDialog(R.string.alert_you_can_transfer_coins_after_cupon_is_expired);
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.dialog_request_withdraw, null);

        final Dialog dialog = new Dialog(ShopCoinOverviewActivity.this);
        ((TextInputLayout) view.findViewById(R.id.inputAmount)).setPrefixText("");
        ((TextInputLayout) view.findViewById(R.id.inputAmount)).setSuffixText("");
        setTextOnView(view.findViewById(R.id.txtTitle), getString(R.string.coin_transfer));
        setTextOnView(view.findViewById(R.id.txtRemainingBalance), String.format(Locale.ENGLISH, "%s : %s", getString(R.string.remaining), ParseUtils.getDecimalFormat(mRemainingCoins)));

        final EditText editAmount = view.findViewById(R.id.editAmount);
        editAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The field is prefilled with the whole remaining balance. A plain number input type
        // allows digits only.
        editAmount.setText(String.valueOf(mRemainingCoins));

        view.findViewById(R.id.btnOK).setOnClickListener(v -> {
            // Checks run in order: empty text, then a parsed value of 0, then an amount above
            // mRemainingCoins. Each failed check shakes the field and keeps the dialog open.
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

            // The request payload holds type 1, the current user id, the item id and the coin
            // amount.
            Map<String, Object> data = new HashMap<>();
            data.put("type", 1);
            data.put("user_id", Global.myId);
            data.put("item_id", mItemInfo.item_id);
            data.put("coins", nAmount);

            showProgressDialog();
            // On success the dialog closes and the totals are recomputed from the stored lists. On
            // failure only the over-balance result code shows a toast; any other failure just
            // hides the progress dialog.
            mApp.callFunctionTask("requestCoinTransfer", data, (success, object) -> {
                hideProgressDialog();

                if (success) {
                    dialog.dismiss();

                    refreshCoinOverview();
                } else {
                    if (object instanceof Integer && (int) object == App.RESULT_TRANSFER_COINS_OVER_BALANCE)
                        showToast(getString(R.string.alert_you_cannot_transfer_coins_more_than_), ParseUtils.getDecimalFormat(mRemainingCoins));
                }
            });
        });

        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        // Android requires requestWindowFeature to run before setContentView, which is called
        // further down.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            wmlp.windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setCancelable(true);
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Shows one row per coin transaction, with its coins and its formatted creation time.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @Override
        public int getItemCount() {
            return mTransferList.size();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_coin_transfer, parent, false);
            return new MyViewHolder(row);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            CoinTransactionInfo cupon = mTransferList.get(position);

            holder.txtCoins.setText(ParseUtils.getDecimalFormat(cupon.coins));
            holder.txtCreatedAt.setText(DateUtils.convertDateTime(cupon.created_at));
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView txtCoins, txtCreatedAt;

            public MyViewHolder(View itemView) {
                super(itemView);
                txtCoins = itemView.findViewById(R.id.txtCoins);
                txtCreatedAt = itemView.findViewById(R.id.txtCreatedAt);
            }
        }
    }

    /**
     * Returns up to the first three letters of the default-locale month name; the index is taken
     * mod 12, so 13 gives February ("Feb" in English).
     */
    private String getMonthName(int nIndex) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();

        String strRet = months[nIndex % 12];
        if (strRet.length() > 3) {
            strRet = strRet.substring(0, 3);
        }
        return strRet;
    }

    /**
     * A null calendar gives -1, which matches no bucket. Matching uses only the hour of day, so a
     * sale from any earlier day still adds to the bucket for that hour.
     */
    private void setHourInfo(Calendar c, int nOneSale) {
        int nHour = c == null ? -1 : c.get(Calendar.HOUR_OF_DAY);

        for (int i = 0; i < mHourList.size(); ++i) {
            if (nHour == mHourList.get(i).nHour)
                mHourList.get(i).nCoins += nOneSale;
        }
    }

    /**
     * A sale counts only when both its month and its day of month match a bucket.
     */
    private void setDayInfo(Calendar c, int nOneSale) {
        int nMonth = c == null ? -1 : c.get(Calendar.MONTH);
        int nDay = c == null ? -1 : c.get(Calendar.DATE);

        for (int i = 0; i < mDayList.size(); ++i) {
            if (nMonth == mDayList.get(i).nMonth && nDay == mDayList.get(i).nDay)
                mDayList.get(i).nCoins += nOneSale;
        }
    }

    /**
     * Stops at the first match, because each week number appears once in mWeekList. A week number
     * outside 1 to 52 matches nothing.
     */
    private void setWeekInfo(Calendar c, int nOneSale) {
        int nWeek = c == null ? -1 : c.get(Calendar.WEEK_OF_YEAR);

        for (int i = 0; i < mWeekList.size(); ++i) {
            if (nWeek == mWeekList.get(i).nWeek) {
                mWeekList.get(i).nCoins += nOneSale;
                break;
            }
        }
    }

    /**
     * Matching uses the month alone, so a sale from an earlier year still adds to that month's
     * bucket.
     */
    private void setMonthInfo(Calendar c, int nOneSale) {
        int nMonth = c == null ? -1 : c.get(Calendar.MONTH);

        for (int i = 0; i < mMonthList.size(); ++i) {
            if (nMonth == mMonthList.get(i).nMonth) {
                mMonthList.get(i).nCoins += nOneSale;
                break;
            }
        }
    }

    @Override
    public void activityFinish() {
        finish();
    }
}
