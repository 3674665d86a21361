/*
 * Shows the sales and payout figures for the current shop item: tickets sold, gross and net sales,
 * refunds, paid, pending and unpaid withdrawals, a bar-and-line chart bucketed by hour, day, week
 * or month, and a withdrawal list filtered by request date. onResume registers callbacks with mApp
 * so that price, sale and withdraw updates call refreshPrices or refreshFinancialOverview, and
 * onPause clears them again. refreshFinancialOverview reads the stored lists through PaperUtils,
 * rebuilds the four bucket lists and recomputes the totals held in fields. The withdraw dialog and
 * the billing PDF then read those fields. The billing button checks storage permission, fetches a
 * document number with getPdfIndex and writes a PDF with iText that the user can open.
 */
package com.branofen.android.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.branofen.android.R;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.listeners.MyRequestPermissionsResultListener;
import com.branofen.android.structures.MyDashboardInfo;
import com.branofen.android.structures.ShopPriceInfo;
import com.branofen.android.structures.ShopSaleInfo;
import com.branofen.android.structures.WithdrawInfo;
import com.branofen.android.views.XYMarkerView;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.material.textfield.TextInputLayout;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity for one shop item; it also receives permission results so the billing flow can continue
 * once storage access is granted.
 */
public class ShopFinancialOverviewActivity extends BaseShopBoomMenuActivity implements MyRequestPermissionsResultListener {

    /**
     * PDF fonts built once per class load and shared by every generated document: 7 pt for the
     * footer, 10 pt for body and totals, 12 pt bold for section headings.
     */
    private static final Font fontBlack7Normal = FontFactory.getFont("Arial", 7, Font.NORMAL, BaseColor.BLACK);
    private static final Font fontBlack10Normal = FontFactory.getFont("Arial", 10, Font.NORMAL, BaseColor.BLACK);
    private static final Font fontBlack10Bold = FontFactory.getFont("Arial", 10, Font.BOLD, BaseColor.BLACK);
    private static final Font fontBlack12Bold = FontFactory.getFont("Arial", 12, Font.BOLD, BaseColor.BLACK);

    private CombinedChart combinedChart;
    private SeekBar seekBar;

    /**
     * Chart buckets, one list per seek bar position 0 to 3; refreshFinancialOverview clears and
     * rebuilds them, the set*Info methods add into their nGross and nNet, and refreshChart plots
     * them.
     */
    private List<MyDashboardInfo> mHourList = new ArrayList<>();
    private List<MyDashboardInfo> mDayList = new ArrayList<>();
    private List<MyDashboardInfo> mWeekList = new ArrayList<>();
    private List<MyDashboardInfo> mMonthList = new ArrayList<>();
    private CircleProgressBar progressTicketSold;

    /**
     * Created with the activity, so the recycler view can be bound in initView before any
     * withdrawals arrive; it starts out empty.
     */
    private MyAdapter mAdapter = new MyAdapter();
    private List<WithdrawInfo> mWithdrawList = new ArrayList<>();

    /**
     * Totals recomputed from scratch on every refreshFinancialOverview; they hold amounts before
     * any CurrencyUtils conversion, which is applied only when they are shown or sent.
     */
    private float mGrossSales = 0;      //Brutto Umsatz
    private float mNetSales = 0;        //Netto Umsatz
    private float mServiceChargeSum = 0;
    /**
     * mPaid sums withdrawals that have a paid_at, mPending those without, and mNotPaid is what is
     * left of net sales after refunds, pending and paid withdrawals.
     */
    private float mPaid = 0;
    private float mNotPaid = 0;
    private float mPending = 0;

    /**
     * mMinDate and mMaxDate are the earliest and latest withdrawal request times and bound the
     * date pickers; mFromDate and mToDate are the current list filter and are reset to that full
     * range on each refresh.
     */
    private Date mMinDate = null;
    private Date mMaxDate = null;
    private Date mFromDate = null;
    private Date mToDate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_financial_overview);

        // Base class setup runs before the boom menu is built.
        commonInit();

        initBoomMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dropping the three callbacks while paused means data updates no longer reach this
        // activity; onResume registers them again.
        mApp.mGetShopPriceListListener = null;
        mApp.mGetShopSaleListListener = null;
        mApp.mGetShopWithdrawListListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sale and withdraw updates both trigger a full overview refresh, because the unpaid
        // balance depends on both lists; mItemInfo must already be set when this runs.
        mApp.setShopPriceListener(mItemInfo.item_id, this::refreshPrices);
        mApp.setShopSaleListener(mItemInfo.item_id, this::refreshFinancialOverview);
        mApp.setShopWithdrawListener(mItemInfo.item_id, this::refreshFinancialOverview);
    }

    @Override
    public void initView() {
        //Set texts
        setTextOnView(R.id.txtTitle, getString(R.string.side_menu_financial_overview));
        // The sold caption is static; the sold numbers come from refreshPrices.
        setTextOnView(R.id.txtSold, getString(R.string.sold));

        //Set event listener
        findViewById(R.id.txtHour).setOnClickListener(v -> seekBar.setProgress(0));
        // Each label only moves the seek bar, and the seek bar listener redraws the chart, so taps
        // and drags share one path.
        findViewById(R.id.txtDay).setOnClickListener(v -> seekBar.setProgress(1));
        findViewById(R.id.txtWeek).setOnClickListener(v -> seekBar.setProgress(2));
        findViewById(R.id.txtMonth).setOnClickListener(v -> seekBar.setProgress(3));

        findViewById(R.id.btnRefund).setOnClickListener(v -> startActivity(new Intent(this, ShopRefundMoneyActivity.class)));
        // A withdrawal needs a positive unpaid balance and no pending request; when both checks
        // fail, the no-balance alert is the one shown because it is checked first.
        findViewById(R.id.btnRequestWithdraw).setOnClickListener(v -> {
            if (mNotPaid <= 0) {
                showAlertDialog(R.string.alert_no_balance);
            } else if (mPending > 0) {
                showAlertDialog(R.string.alert_pending_withdraw);
            } else {
                showRequestWithdrawDialog();
            }
        });

        // The flag picks which bound is edited: false for the start of the filter, true for the
        // end.
        findViewById(R.id.txtFromDate).setOnClickListener(v -> showDatePicker(false));
        findViewById(R.id.txtToDate).setOnClickListener(v -> showDatePicker(true));

        findViewById(R.id.btnBillingDocument).setOnClickListener(v -> {
            // With permission already granted the PDF flow starts at once; otherwise it continues
            // in onMyRequestPermissionsResult when request code 1003 comes back granted.
            if (MediaUtils.checkStoragePermission(this)) getPdfIndexTask();
        });

        //Initialize chart
        combinedChart = findViewById(R.id.combinedChart);
        progressTicketSold = findViewById(R.id.progressTicketSold);

        seekBar = findViewById(R.id.seekBar);
        // Progress 0 to 3 selects hour, day, week or month buckets; only the change callback
        // matters, so the touch callbacks are empty.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                refreshChart(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //Setup for Recyclerview
        mRecyclerView.setAdapter(mAdapter);

        //Init chart view
        initChart();

        //Set event listeners
        setMyRequestPermissionsResultListener(this);

        //Get item info
        mItemInfo = PaperUtils.getCurShopItemInfo();
    }

    /**
     * One-time styling of the legend and axes; refreshChart later replaces only the data, x-axis
     * formatter and marker.
     */
    private void initChart() {
        combinedChart.getDescription().setEnabled(false);
        combinedChart.setDrawGridBackground(false);
        combinedChart.setDrawBarShadow(false);
        combinedChart.setHighlightFullBarEnabled(false);

        // draw bars behind lines
        combinedChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE
        });

        // Legend sits below the plot, centred and wrapping, so both series names stay visible on
        // narrow screens.
        Legend l = combinedChart.getLegend();
        l.setWordWrapEnabled(true);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);

        YAxis leftAxis = combinedChart.getAxisLeft();
        leftAxis.setLabelCount(5, false);
        // Left labels are converted to the local currency and cut to a whole number, so a
        // converted value of 12.7 shows as the currency symbol followed by 12; Locale.ENGLISH
        // keeps the digits ASCII.
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int nVal = (int) CurrencyUtils.getLocalCurrencyValue(value, -1);
                return String.format(Locale.ENGLISH, "%s%d", CurrencyUtils.getCurrencySymbol(), nVal);
            }
        });

        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        // Zero is pinned as the axis minimum and 15 percent headroom is kept above the highest
        // value so bars never touch the top.
        leftAxis.setSpaceTop(15f);
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = combinedChart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * Builds the chart for one bucket list; any progress above 2 falls through to the month list.
     */
    private void refreshChart(int progress) {
        List<MyDashboardInfo> list;
        if (progress == 0) list = mHourList;
        else if (progress == 1) list = mDayList;
        else if (progress == 2) list = mWeekList;
        else list = mMonthList;

        CombinedData data = new CombinedData();

        int nCnt = list.size();
        ArrayList<BarEntry> entries = new ArrayList<>();
        ArrayList<Entry> entries1 = new ArrayList<>();

        // The list index becomes the x value, so the net bar and the gross line for one bucket
        // share the same x and line up.
        for (int index = 0; index < nCnt; index++) {
            float nVal = list.get(index).nNet;
            float nVal1 = list.get(index).nGross;
            entries.add(new BarEntry(index, nVal));
            entries1.add(new Entry(index, nVal1));
        }

        BarDataSet set = new BarDataSet(entries, getString(R.string.net_sales));
        set.setFormLineWidth(2f);
        set.setColor(getResources().getColor(R.color.cyan_color));
        set.setDrawValues(false);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);

        BarData barData = new BarData();
        barData.addDataSet(set);

        //create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(entries1, getString(R.string.gross_sales));
        set1.setColor(getResources().getColor(R.color.purple_color));
        set1.setLineWidth(1f);
        set1.setCircleColor(getResources().getColor(R.color.purple_color));
        set1.setCircleRadius(1f);
        set1.setDrawFilled(true);
        set1.setFillColor(getResources().getColor(R.color.purple_color));
        set1.setFillAlpha(50);
        set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set1.setDrawValues(false);
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        LineData lineData = new LineData();
        lineData.addDataSet(set1);

        // The combined chart holds one bar set and one line set; it draws both against the left
        // axis.
        data.setData(barData);
        data.setData(lineData);

        //set data
        XAxis xAxis = combinedChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f); // only intervals of 1
        xAxis.setLabelCount(7);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Maps an x value back to its bucket label; the cast binds before the modulo, so
                // with 24 hour buckets the value 25.0 gives index 1.
                int index = (int) value % nCnt;
                return list.get(index).strVal;
            }
        });

        // The marker gets the same bucket list so its popup reads the values of the bucket under
        // the touch.
        XYMarkerView mv = new XYMarkerView(this, list, 2);
        mv.setChartView(combinedChart); // For bounds control
        combinedChart.setMarker(mv); // Set the marker to the chart

        // calculate the xAxis range
        xAxis.setAxisMaximum(data.getXMax() + 0.25f);

        combinedChart.setData(data);
        // A new data set replays the vertical animation before the redraw.
        combinedChart.animateY(1000);
        combinedChart.invalidate();
    }

    //Sold tickets
    private void refreshPrices() {
        // Sums sold and total quantity over all price tiers of the item; tiers of 5/10 and 3/20
        // show "8 / 30" and fill the ring 8 of 30.
        List<ShopPriceInfo> list = PaperUtils.getShopPriceList(mItemInfo.item_id);

        int sold_total = 0;
        int quantity_total = 0;

        for (ShopPriceInfo info : list) {
            sold_total += info.sold_quantity;
            quantity_total += info.total_quantity;
        }

        setTextOnView(R.id.txtTicketsSold, sold_total + " / " + quantity_total);

        if (quantity_total > 0) {
            progressTicketSold.setMax(quantity_total);
            progressTicketSold.setProgress(sold_total);
        } else {
            // With no quantity at all the ring is reset to an empty state instead of keeping
            // earlier values.
            progressTicketSold.setMax(0);
            progressTicketSold.setProgress(0);
        }
    }

    //Gross sales, Net sales, Withdraw values
    private void refreshFinancialOverview() {
        // Reads both stored lists fresh and keeps the withdraw list in a field, since
        // refreshWithdrawList filters it again later when the dates change.
        List<ShopSaleInfo> list = PaperUtils.getShopSaleList(mItemInfo.item_id);
        mWithdrawList = PaperUtils.getShopWithdrawList(mItemInfo.item_id);

        // Buckets are rebuilt each time so sums from an earlier refresh never pile up.
        mHourList.clear();
        mDayList.clear();
        mWeekList.clear();
        mMonthList.clear();

        // The same calendar walks through all four bucket sets, so each loop starts from where the
        // last one left it.
        Calendar cal = Calendar.getInstance();
        //24h
        cal.add(Calendar.HOUR, -24);
        // Stepping back 24 hours, then forward one hour per bucket, ends on the current hour; at
        // 14:35 the buckets run from 15:00 yesterday to 14:00 today, oldest first.
        for (int i = 1; i <= 24; i++) {
            cal.add(Calendar.HOUR, 1);

            MyDashboardInfo info = new MyDashboardInfo();
            info.nHour = cal.get(Calendar.HOUR_OF_DAY);
            info.strVal = String.format(Locale.ENGLISH, "%02d:00", info.nHour);
            mHourList.add(info);
        }

        //31 days
        cal.add(Calendar.DAY_OF_MONTH, -31);
        for (int i = 1; i <= 31; i++) {
            cal.add(Calendar.DAY_OF_MONTH, 1);

            MyDashboardInfo info = new MyDashboardInfo();
            info.nMonth = cal.get(Calendar.MONTH);
            info.nDay = cal.get(Calendar.DAY_OF_MONTH);
            info.strVal = getMonthName(info.nMonth) + " " + info.nDay;
            mDayList.add(info);
        }

        //52 weeks
        int nFirstWeek = cal.get(Calendar.WEEK_OF_YEAR);
        for (int i = 1; i <= 52; i++) {
            MyDashboardInfo info = new MyDashboardInfo();
            info.nWeek = (nFirstWeek + i - 1) % 52 + 1;
            info.strVal = String.valueOf(info.nWeek);

            mWeekList.add(info);
        }

        //12 months
        int nFirstMonth = cal.get(Calendar.MONTH);
        for (int i = 1; i <= 12; i++) {
            MyDashboardInfo info = new MyDashboardInfo();
            info.nMonth = (nFirstMonth + i) % 12;
            info.strVal = getMonthName(nFirstMonth + i);

            mMonthList.add(info);
        }

        // fRefunded is only needed for this pass, so it stays local while the other totals live in
        // fields for the dialog and PDF.
        mGrossSales = 0;
        mNetSales = 0;
        mServiceChargeSum = 0;
        float fRefunded = 0;

        for (ShopSaleInfo info : list) {
            // Sales paid with coins are skipped, so they appear in no bucket and no total.
            if (info.use_coins) continue;

            // Gross is the paid amount and net subtracts the service charge, so a 20 sale with a 2
            // charge adds 20 gross and 18 net to every bucket set whose key matches.
            Calendar tempCal = DateUtils.convertCalendarFromTimestamp(info.created_at);
            float fGross = info.paid_amount;
            float fNet = info.paid_amount - info.service_charge;

            setHourInfo(tempCal, fGross, fNet);
            setDayInfo(tempCal, fGross, fNet);
            setWeekInfo(tempCal, fGross, fNet);
            setMonthInfo(tempCal, fGross, fNet);

            mServiceChargeSum += info.service_charge;
            mGrossSales += info.paid_amount;
            mNetSales += fNet;
            // A sale with a refund request still counts in gross and net sales; its net amount is
            // also added to the refunded total.
            if (info.refund_request_at != null) fRefunded += fNet;
        }

        mPaid = 0;
        mNotPaid = 0;
        mPending = 0;
        mMaxDate = mMinDate = null;
        // Withdrawals without a request time count neither in the sums nor in the date range.
        for (WithdrawInfo info : mWithdrawList) {
            if (info.request_at == null) continue;

            Date curDate = DateUtils.getDateFromTimestamp(info.request_at);
            if (mMinDate == null || curDate.before(mMinDate)) mMinDate = curDate;
            if (mMaxDate == null || curDate.after(mMaxDate)) mMaxDate = curDate;

            if (info.paid_at == null) mPending += info.withdraw_amount;
            else mPaid += info.withdraw_amount;
        }

        // Net 100 with 10 refunded, 20 pending and 30 paid leaves 40 unpaid.
        mNotPaid = mNetSales - fRefunded - mPending - mPaid;

        //If item ended, Show "Download Billing Document"
        if (DateUtils.isPastDate(mItemInfo.item_end_at) && mNetSales > 0) findViewById(R.id.btnBillingDocument).setVisibility(View.VISIBLE);
        else findViewById(R.id.btnBillingDocument).setVisibility(View.GONE);

        //Set values
        setTextOnView(R.id.txtGrossSales, CurrencyUtils.getCurrencyFormat(mGrossSales, -1));
        setTextOnView(R.id.txtNetSales, CurrencyUtils.getCurrencyFormat(mNetSales, -1));
        setTextOnView(R.id.txtNotPaid, CurrencyUtils.getCurrencyFormat(mNotPaid, -1));
        setTextOnView(R.id.txtPaid, CurrencyUtils.getCurrencyFormat(mPaid, -1));
        setTextOnView(R.id.txtPending, CurrencyUtils.getCurrencyFormat(mPending, -1));
        setTextOnView(R.id.txtRefunded, CurrencyUtils.getCurrencyFormat(fRefunded, -1));

        //Withdraw list
        if (mMinDate == null || mMaxDate == null) {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.layoutDate).setVisibility(View.GONE);
        } else {
            // Each refresh resets the filter to the full range, so dates picked by the user do not
            // survive an update.
            mFromDate = mMinDate;
            mToDate = mMaxDate;

            setTextOnView(R.id.txtFromDate, new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH).format(mFromDate));
            setTextOnView(R.id.txtToDate, new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH).format(mToDate));

            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.layoutDate).setVisibility(View.VISIBLE);
            refreshWithdrawList();
        }

        //Chart
        refreshChart(seekBar.getProgress());
    }

    /**
     * Filters the stored withdrawals to the chosen range; both bounds are inclusive because only
     * times strictly before or after them are dropped, and a null bound does not filter.
     */
    private void refreshWithdrawList() {
        List<WithdrawInfo> list = new ArrayList<>();

        for (WithdrawInfo info : mWithdrawList) {
            if (info.request_at == null) continue;

            Date curDate = DateUtils.getDateFromTimestamp(info.request_at);
            if (mFromDate != null && curDate.before(mFromDate)) continue;
            if (mToDate != null && curDate.after(mToDate)) continue;

            list.add(info);
        }

        // setList sorts before the adapter is told to redraw.
        mAdapter.setList(list);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Dialog for a new withdrawal; its limit and prefilled amount come from the unpaid balance
     * computed by the last refresh.
     */
    private void showRequestWithdrawDialog() {
        //Create dialog
        Dialog dialog = new Dialog(this);

        //Inflate layout file
        @SuppressLint("InflateParams") View layout = getLayoutInflater().inflate(R.layout.dialog_request_withdraw, null);

        TextView txtRemainingBalance = layout.findViewById(R.id.txtRemainingBalance);
        EditText editAmount = layout.findViewById(R.id.editAmount);

        //Set data
        txtRemainingBalance.setText(String.format(Locale.ENGLISH, "%s : %s", getString(R.string.remaining_balance), CurrencyUtils.getCurrencyFormat(mNotPaid, -1)));

        //Max amount: half of the not paid balance until the item has ended, the whole balance afterwards
        float nLocalNotPaid = CurrencyUtils.getLocalCurrencyValue(mNotPaid, -1);
        // The unpaid balance is converted to the local currency before the cap and rounding are
        // applied, so 200 local unpaid gives 100 while the item runs and 200 after it ends; this
        // limit is also the prefilled amount.
        final float half = ParseUtils.getRoundValue(!DateUtils.isPastDate(mItemInfo.item_end_at) ? nLocalNotPaid / 2 : nLocalNotPaid);
        ((TextInputLayout) layout.findViewById(R.id.inputAmount)).setPrefixText(CurrencyUtils.getCurrencySymbol());
        ((TextInputLayout) layout.findViewById(R.id.inputAmount)).setSuffixText(CurrencyUtils.getCurrencyCode());
        editAmount.setText(String.valueOf(half));

        //Ok button
        layout.findViewById(R.id.btnOK).setOnClickListener(v -> {
            // Empty and zero input only shake the field; an amount over the limit also shows a
            // message.
            String strVal = editAmount.getText().toString();

            if (strVal.length() == 0) {
                setShakeAnimation(editAmount);
            } else {
                float value = ParseUtils.parseFloatFromString(strVal);
                if (value == 0) {
                    setShakeAnimation(editAmount);
                } else if (value > half) {
                    setShakeAnimation(editAmount);
                    String strMsg;
                    if (DateUtils.isPastDate(mItemInfo.item_end_at)) {
                        // After the item ends the message names the full limit; before that it
                        // explains the 50 percent cap.
                        strMsg = getString(R.string.alert_over_balance) + " " + half;
                    } else {
                        strMsg = getString(R.string.alert_max_50_percent);
                    }
                    showAlertDialog(strMsg);
                } else {
                    // The request sends the entered local amount together with its euro
                    // conversion, the rate used and the currency code.
                    Map<String, Object> params = new HashMap<>();
                    params.put("organizer_id", Global.myId);
                    params.put("type", 1);
                    params.put("item_id", mItemInfo.item_id);
                    params.put("withdraw_amount", CurrencyUtils.getEuroValue(value, -1));
                    params.put("withdraw_amount_entered", value);
                    params.put("forex_rate", CurrencyUtils.getForexRate(-1));
                    params.put("currency_code", CurrencyUtils.getCurrencyCode());

                    showProgressDialog();
                    // The dialog closes only on success; on failure it stays open with the amount
                    // still entered.
                    mApp.callFunctionTask("requestWithdraw", params, (bRet, output) -> {
                        hideProgressDialog();
                        if (bRet) dialog.dismiss();
                    });
                }
            }
        });

        //Cancel button
        layout.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        // requestWindowFeature has to run before setContentView, otherwise Android throws when the
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setCancelable(true);
        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Months come from the default locale and are cut to three characters; the modulo lets callers
     * pass 12 and above, so 13 gives index 1, "Feb" in English.
     */
    private String getMonthName(int nMonth) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();

        String strMonth = months[nMonth % 12];
        if (strMonth.length() > 3) return strMonth.substring(0, 3);
        else return strMonth;
    }

    /**
     * Adds a sale to the bucket with the same hour of day; the 24 buckets hold distinct hours, so
     * at most one matches, and a null calendar gives -1, which matches none.
     */
    private void setHourInfo(Calendar cal, double nGross, double nNet) {
        int nHour = cal == null ? -1 : cal.get(Calendar.HOUR_OF_DAY);
        for (int index = 0; index < mHourList.size(); index++) {
            if (nHour == mHourList.get(index).nHour) {
                mHourList.get(index).nGross += nGross;
                mHourList.get(index).nNet += nNet;
            }
        }
    }

    /**
     * A day bucket matches on month and day together; a null calendar gives -1 for both and
     * matches nothing.
     */
    private void setDayInfo(Calendar cal, double nGross, double nNet) {
        int nMonth = cal == null ? -1 : cal.get(Calendar.MONTH);
        int nDay = cal == null ? -1 : cal.get(Calendar.DAY_OF_MONTH);
        for (int index = 0; index < mDayList.size(); index++) {
            if (nMonth == mDayList.get(index).nMonth && nDay == mDayList.get(index).nDay) {
                mDayList.get(index).nGross += nGross;
                mDayList.get(index).nNet += nNet;
            }
        }
    }

    /**
     * Stops at the first bucket with the same week number; a null calendar gives -1 and adds
     * nothing.
     */
    private void setWeekInfo(Calendar cal, double nGross, double nNet) {
        int nWeek = cal == null ? -1 : cal.get(Calendar.WEEK_OF_YEAR);
        for (int index = 0; index < mWeekList.size(); index++) {
            if (nWeek == mWeekList.get(index).nWeek) {
                mWeekList.get(index).nGross += nGross;
                mWeekList.get(index).nNet += nNet;
                break;
            }
        }
    }

    /**
     * Stops at the first bucket with the same zero-based month; a null calendar gives -1 and adds
     * nothing.
     */
    private void setMonthInfo(Calendar cal, double nGross, double nNet) {
        int nMonth = cal == null ? -1 : cal.get(Calendar.MONTH);
        for (int index = 0; index < mMonthList.size(); index++) {
            if (nMonth == mMonthList.get(index).nMonth) {
                mMonthList.get(index).nGross += nGross;
                mMonthList.get(index).nNet += nNet;
                break;
            }
        }
    }

    /**
     * Date and time picker for one bound of the withdrawal filter, limited to the span of the
     * withdrawal request times.
     */
    private void showDatePicker(final boolean bIsToDate) {
        final SwitchDateTimeDialogFragment dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
                getString(bIsToDate ? R.string.end_date : R.string.starting_date),
                getString(R.string.ok), getString(R.string.cancel));

        // Assign values
        dateTimeFragment.startAtCalendarView();
        dateTimeFragment.set24HoursMode(true);
        // Only the month and day format setter throws this exception; it is printed and the picker
        // is still shown.
        try {
            dateTimeFragment.setMinimumDateTime(mMinDate);
            dateTimeFragment.setMaximumDateTime(mMaxDate);

            // The picker opens at the bound currently in use, which refreshFinancialOverview first
            // sets to the full range.
            dateTimeFragment.setDefaultDateTime(bIsToDate ? mToDate : mFromDate);

            dateTimeFragment.setSimpleDateMonthAndDayFormat(new SimpleDateFormat("dd MMMM", Locale.getDefault()));
        } catch (SwitchDateTimeDialogFragment.SimpleDateMonthAndDayFormatException e) {
            e.printStackTrace();
        }
        // Set listener
        dateTimeFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Date date) {
                // The picked value updates its label and bound, then the list is filtered again;
                // cancelling changes nothing.
                String strDate = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH).format(date);
                if (bIsToDate) {
                    setTextOnView(R.id.txtToDate, strDate);
                    mToDate = date;
                } else {
                    setTextOnView(R.id.txtFromDate, strDate);
                    mFromDate = date;
                }

                refreshWithdrawList();
            }

            @Override
            public void onNegativeButtonClick(Date date) {
            }
        });
        // Show
        dateTimeFragment.show(getSupportFragmentManager(), "date_time");
    }

    /**
     * Writes the billing credit PDF for the current item as a single three-column table whose
     * widths 2:1:1 give the first column half the page width.
     */
    private void generateBillingDocument(int nBillingNumber) {
        String dir = MediaUtils.getDirectoryPath("/BranoFen/PDFs/");
        // Both numbers are zero-padded to six digits, so customer 42 and billing number 7 give
        // 000042_000007.pdf.
        String filePath = String.format(Locale.ENGLISH, "%s%06d_%06d.pdf", dir, Global.myInfo.customer_number, nBillingNumber);

        try {
            Document document = new Document();
            PdfWriter.getInstance(document, new FileOutputStream(filePath));

            document.open();

            PdfPTable table = new PdfPTable(3);
            table.setWidths(new int[]{2, 1, 1});

            table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

            // An empty cell spanning two columns pushes the logo into the right-hand third column.
            Phrase phrase = new Phrase("", fontBlack10Normal);
            PdfPCell cell = new PdfPCell(phrase);
            cell.setColspan(2);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(10);
            table.addCell(cell);

            //1-1. Company logo image
            Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_logo_black)).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image companyLogo = Image.getInstance(stream.toByteArray());
            PdfPCell imgCell = new PdfPCell(companyLogo);
            companyLogo.scaleToFit(155, 25);
            imgCell.setBorder(Rectangle.NO_BORDER);
            imgCell.setPaddingTop(10);
            table.addCell(imgCell);

            //1-2. Company address
            phrase = new Phrase("Example Company / Sample Street 1 / 00000 Sampletown", fontBlack10Normal);
            cell = new PdfPCell(phrase);
            cell.setColspan(3);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(10);
            table.addCell(cell);

            //2. Organizer's name
            phrase = new Phrase(Global.myInfo.organizer_name, fontBlack10Normal);
            cell = new PdfPCell(phrase);
            cell.setColspan(3);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(20);
            table.addCell(cell);

            //3. Organizer's address
            phrase = new Phrase(Global.myInfo.organizer_address, fontBlack10Normal);
            cell = new PdfPCell(phrase);
            cell.setColspan(3);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(5);
            table.addCell(cell);

            //4. Commission credit
            phrase = new Phrase(getString(R.string.commission_credit), fontBlack12Bold);
            cell = new PdfPCell(phrase);
            cell.setColspan(3);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(30);
            table.addCell(cell);

            //5. Booking date
            phrase = new Phrase(String.format(Locale.ENGLISH, "%s: %s", getString(R.string.booking_date), new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(new Date())), fontBlack10Normal);
            cell = new PdfPCell(phrase);
            cell.setColspan(3);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(2);
            table.addCell(cell);

            //6. Customer number
            phrase = new Phrase(String.format(Locale.ENGLISH, "%s: %06d", getString(R.string.customer_number), Global.myInfo.customer_number), fontBlack10Normal);
            cell = new PdfPCell(phrase);
            cell.setColspan(3);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(10);
            table.addCell(cell);

            //7. Credit number
            phrase = new Phrase(String.format(Locale.ENGLISH, "%s: %06d", getString(R.string.credit_number), nBillingNumber), fontBlack10Normal);
            cell = new PdfPCell(phrase);
            cell.setColspan(3);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(2);
            table.addCell(cell);

            //8. Description
            phrase = new Phrase(getString(R.string.description), fontBlack12Bold);
            cell = new PdfPCell(phrase);
            cell.setColspan(3);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(30);
            table.addCell(cell);

            //9. Credit for commission services
            phrase = new Phrase(String.format(Locale.ENGLISH, "%s: %06d", getString(R.string.credit_for_commission_services_see_customer_number), Global.myInfo.customer_number), fontBlack10Normal);
            cell = new PdfPCell(phrase);
            cell.setColspan(3);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(5);
            table.addCell(cell);

            //10. For the period
            phrase = new Phrase(String.format(Locale.ENGLISH, "%s: %s - %s", getString(R.string.for_the_period), DateUtils.convertDateTime(mItemInfo.item_start_at, "dd.MM.yyyy"), DateUtils.convertDateTime(mItemInfo.item_end_at, "dd.MM.yyyy")), fontBlack10Normal);
            cell = new PdfPCell(phrase);
            cell.setColspan(3);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(2);
            table.addCell(cell);

            //11. Head
            phrase = new Phrase(mItemInfo.item_name, fontBlack10Normal);
            cell = new PdfPCell(phrase);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(10);
            table.addCell(cell);

            phrase = new Phrase("MwSt", fontBlack10Normal);
            cell = new PdfPCell(phrase);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(10);
            table.addCell(cell);

            phrase = new Phrase("Bruttobetrag", fontBlack10Normal);
            cell = new PdfPCell(phrase);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(10);
            table.addCell(cell);

            //12. Item start date
            phrase = new Phrase(DateUtils.convertDateTime(mItemInfo.item_start_at, "dd.MM.yyyy"), fontBlack10Normal);
            cell = new PdfPCell(phrase);
            cell.setColspan(3);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(2);
            table.addCell(cell);

            //13. Sales commission
            phrase = new Phrase(String.format(Locale.ENGLISH, "%s: %s", getString(R.string.sales_commission), CurrencyUtils.getCurrencyFormat(mGrossSales, -1)), fontBlack10Normal);
            cell = new PdfPCell(phrase);
            cell.setColspan(3);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(2);
            table.addCell(cell);

            //14. Commission fee
            phrase = new Phrase(String.format(Locale.ENGLISH, "%s: %s", getString(R.string.commission_fee), CurrencyUtils.getCurrencyFormat(mServiceChargeSum, -1)), fontBlack10Normal);
            cell = new PdfPCell(phrase);
            cell.setColspan(3);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(2);
            table.addCell(cell);

            //15. Paid amount
            phrase = new Phrase(String.format(Locale.ENGLISH, "%s: %s", getString(R.string.paid_amount), CurrencyUtils.getCurrencyFormat(mNetSales, -1)), fontBlack10Normal);
            cell = new PdfPCell(phrase);
            cell.setColspan(2);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(2);
            table.addCell(cell);

            phrase = new Phrase(CurrencyUtils.getCurrencyFormat(mPaid, -1), fontBlack10Normal);
            cell = new PdfPCell(phrase);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(2);
            table.addCell(cell);

            //16. Total EUR
            phrase = new Phrase("", fontBlack10Bold);
            cell = new PdfPCell(phrase);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(20);
            table.addCell(cell);

            phrase = new Phrase("Total EUR", fontBlack10Bold);
            cell = new PdfPCell(phrase);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(20);
            table.addCell(cell);

            //17. Total Euro
            phrase = new Phrase("", fontBlack10Bold);
            cell = new PdfPCell(phrase);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(2);
            table.addCell(cell);

            phrase = new Phrase("Total Euro", fontBlack10Bold);
            cell = new PdfPCell(phrase);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(2);
            table.addCell(cell);

            // The closing total shows net sales in the bold font.
            phrase = new Phrase(CurrencyUtils.getCurrencyFormat(mNetSales, -1), fontBlack10Bold);
            cell = new PdfPCell(phrase);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(2);
            table.addCell(cell);

            //18. For the credit...
            phrase = new Phrase(getString(R.string.for_the_credit_payment_takes_place), fontBlack10Normal);
            cell = new PdfPCell(phrase);
            cell.setColspan(3);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPaddingTop(100);
            table.addCell(cell);

            // Footer lines use the 7 pt font and stay centred across all three columns.
            phrase = new Phrase("Example Company - Verwaltung: Sample Street 1 . 00000 Sampletown - HRB 000000", fontBlack7Normal);
            cell = new PdfPCell(phrase);
            cell.setColspan(3);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPaddingTop(150);
            table.addCell(cell);

            phrase = new Phrase("Geschäftsführende Gesellschafter: Jane Doe, John Roe", fontBlack7Normal);
            cell = new PdfPCell(phrase);
            cell.setColspan(3);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPaddingTop(1);
            table.addCell(cell);

            phrase = new Phrase("Example Bank: DE 00 0000 0000 0000 0000 00 / BIC: XXXXXXXXXXX", fontBlack7Normal);
            cell = new PdfPCell(phrase);
            cell.setColspan(3);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPaddingTop(1);
            table.addCell(cell);

            table.setSpacingBefore(5.0f);

            // The table is written only now, and closing the document finishes the file before it
            // is offered for opening.
            document.add(table);
            document.close();

            String strPDFFilePath = filePath;
            // The user may open the new file at once; if any step above throws, the trace is
            // printed and no dialog appears.
            showConfirmDialog(R.string.confirm_billing_document_pdf_has_been_created_open_it, (dialog, which) -> openPdfFile(strPDFFilePath), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the PDF in another app through an ACTION_VIEW intent.
     */
    private void openPdfFile(String strFilePath) {
        File file = new File(strFilePath);
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(photoURI);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            // Older versions take the plain file URI and name the PDF type explicitly.
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }

        startActivity(intent);
    }

    @Override
    public void activityFinish() {
        // Called through the base class to close this screen.
        finish();
    }

    @Override
    public void onMyRequestPermissionsResult(int nRequestCode, boolean bResult) {
        //1003: storage permission request
        if (bResult && nRequestCode == 1003) getPdfIndexTask();
    }

    /**
     * Asks the server for the billing number of this item; the PDF is built only when the call
     * succeeds and the result is an Integer.
     */
    private void getPdfIndexTask() {
        Map<String, Object> params = new HashMap<>();
        params.put("type", 1);
        params.put("item_id", mItemInfo.item_id);

        //Call the remote function
        showProgressDialog();
        mApp.callFunctionTask("getPdfIndex", params, (bRet, output) -> {
            // The progress dialog is hidden first so it also closes on failure.
            hideProgressDialog();

            if (bRet && output instanceof Integer) {
                generateBillingDocument((int) output);
            }
        });
    }

    /**
     * Lists the filtered withdrawals, sorted by request time.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        List<WithdrawInfo> list = new ArrayList<>();

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_withdraw, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            WithdrawInfo info = list.get(position);

            // The same helper formats both amount views, and the flag picks the remaining balance
            // or the withdrawn amount.
            holder.txtRemainingBalance.setText(CurrencyUtils.getWithdrawAmountString(info, true));              //Remaining balance
            holder.txtWithdrawAmount.setText(CurrencyUtils.getWithdrawAmountString(info, false));               //Withdraw amount
            holder.txtRequestedDate.setText(DateUtils.convertDateTime(info.request_at));                        //Requested date
            // A paid_at time marks the row as paid in blue; without it the row reads pending in
            // red.
            holder.txtState.setText(getString(info.paid_at != null ? R.string.paid : R.string.pending));        //Pending or paid
            holder.txtState.setTextColor(getResources().getColor(info.paid_at != null ? R.color.blue_color : R.color.red_color));
            holder.txtPaidDate.setText(DateUtils.convertDateTime(info.paid_at));                                //Paid date
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Sorts the given list in place, so callers should pass a list they own, as
         * refreshWithdrawList does, and must notify the adapter afterwards.
         */
        public void setList(List<WithdrawInfo> receivedList) {
            Collections.sort(receivedList, new WithdrawInfo.requestedAtComparator());
            list = receivedList;
        }

        /**
         * Holds the row views so binding does not repeat the findViewById lookups.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView txtRemainingBalance;
            TextView txtWithdrawAmount;
            TextView txtRequestedDate;
            TextView txtState;
            TextView txtPaidDate;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);

                txtRemainingBalance = itemView.findViewById(R.id.txtRemainingBalance);
                txtWithdrawAmount = itemView.findViewById(R.id.txtWithdrawAmount);
                txtRequestedDate = itemView.findViewById(R.id.txtRequestedDate);
                txtState = itemView.findViewById(R.id.txtState);
                txtPaidDate = itemView.findViewById(R.id.txtPaidDate);
            }
        }
    }
}
