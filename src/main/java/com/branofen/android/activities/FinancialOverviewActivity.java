/*
 * Shows an event's sales and payout figures: a sold-ticket progress ring, gross and net totals, a
 * net/gross chart that a seek bar switches between hour, day, week and month buckets, and a
 * date-filtered list of withdrawal requests. Ticket and transaction data are read from PaperUtils
 * when the listeners registered in onResume call refreshTickets or refreshFinancialOverview.
 * refreshFinancialOverview rebuilds every bucket list and total, then redraws the chart and the
 * withdrawal list. Those totals are shared fields that the withdraw dialog uses to cap a request
 * and the billing PDF prints once the server returns an invoice number. The two listeners are set
 * in onResume and cleared in onPause.
 */
package com.branofen.android.activities;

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
import com.branofen.android.structures.TicketInfo;
import com.branofen.android.structures.TransactionInfo;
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
 * Also handles permission results through onMyRequestPermissionsResult, which can restart the
 * billing-document flow once access is granted.
 */
public class FinancialOverviewActivity extends BaseBoomMenuActivity implements MyRequestPermissionsResultListener {
    private CircleProgressBar       progressTicketSold;
    private SeekBar                 seekBar;
    private CombinedChart           combinedChart;

    /**
     * Chart buckets, one list per seek bar position: 24 hourly, 31 daily, 52 weekly and 12 monthly
     * entries. Each is cleared and refilled on every overview refresh, and its nGross and nNet
     * start from the new items' values.
     */
    private List<MyDashboardInfo>   mHourList                   = new ArrayList<>();
    private List<MyDashboardInfo>   mDayList                    = new ArrayList<>();
    private List<MyDashboardInfo>   mWeekList                   = new ArrayList<>();
    private List<MyDashboardInfo>   mMonthList                  = new ArrayList<>();

    private MyAdapter               mAdapter                    = new MyAdapter();
    /**
     * Replaced with the cached withdrawals on each overview refresh; refreshWithdrawList filters
     * this list by date for the adapter.
     */
    private List<WithdrawInfo>      mWithdrawList               = new ArrayList<>();

    /**
     * Gross total held as an int scaled by 10000, so it is divided by 10000 before it is shown or
     * printed.
     */
    private int                     mGrossSales                 = 0;
    /**
     * Net total, sum of ticket price plus tax over all counted transactions; both the balance and
     * the billing PDF read it.
     */
    private float                   mNetSales                   = 0;
    private float                   mTicketPriceSum             = 0;
    private float                   mTaxSum                     = 0;
    private float                   mServiceChargeSum           = 0;
    /**
     * Paid and pending are summed from withdrawals; mNotPaid is what remains of net sales after
     * refunds, pending and paid withdrawals, and gates the withdraw button.
     */
    private float                   mPaid                       = 0;
    private float                   mNotPaid                    = 0;
    private float                   mPending                    = 0;

    /**
     * Earliest and latest withdrawal request dates, or null when no withdrawal has a request date;
     * they bound the date pickers.
     */
    private Date                    mMinDate                    = null;
    private Date                    mMaxDate                    = null;
    /**
     * Current filter for the withdrawal list; each overview refresh resets it to the full min–max
     * range, dropping earlier picker choices.
     */
    private Date                    mFromDate                   = null;
    private Date                    mToDate                     = null;

    /**
     * PDF fonts are built once when the class loads and shared by every generated document.
     */
    private static final Font       fontBlack7Normal            = FontFactory.getFont("Arial", 7, Font.NORMAL, BaseColor.BLACK);
    private static final Font       fontBlack10Normal           = FontFactory.getFont("Arial", 10, Font.NORMAL, BaseColor.BLACK);
    private static final Font       fontBlack10Bold             = FontFactory.getFont("Arial", 10, Font.BOLD, BaseColor.BLACK);
    private static final Font       fontBlack12Bold             = FontFactory.getFont("Arial", 12, Font.BOLD, BaseColor.BLACK);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_financial_overview);

        commonInit();
        initBoomMenu();
    }

    /**
     * Clearing both listeners here and setting them again in onResume means the refresh callbacks
     * are only wired while the screen is resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        mApp.mGetEventTicketListListener = null;
        mApp.mGetEventTransactionListListener = null;
    }

    /**
     * Uses mEventInfo, which must already be set (initView loads it from PaperUtils) or event_id
     * access fails.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mApp.setEventTicketListener(mEventInfo.event_id, this::refreshTickets);
        mApp.setEventTransactionListener(mEventInfo.event_id, this::refreshFinancialOverview);
    }

    @SuppressWarnings("all")
    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.side_menu_financial_overview));
        setTextOnView(R.id.txtSold, getString(R.string.tickets_sold));

        // Each label only moves the seek bar; the seek bar's change listener redraws the chart.
        // Setting the value it already has fires no change, so tapping the active label does not
        // redraw.
        findViewById(R.id.txtHour).setOnClickListener(v -> seekBar.setProgress(0));
        findViewById(R.id.txtDay).setOnClickListener(v -> seekBar.setProgress(1));
        findViewById(R.id.txtWeek).setOnClickListener(v -> seekBar.setProgress(2));
        findViewById(R.id.txtMonth).setOnClickListener(v -> seekBar.setProgress(3));
        findViewById(R.id.btnRefund).setOnClickListener(v -> startActivity(new Intent(this, RefundMoneyActivity.class)));
        findViewById(R.id.btnRequestWithdraw).setOnClickListener(v -> {
            // The order matters: an empty or negative balance is reported first, then any pending
            // request blocks a new one, and only otherwise does the dialog open.
            if (mNotPaid <= 0) {
                showAlertDialog(R.string.alert_no_balance);
            } else if (mPending > 0) {
                showAlertDialog(R.string.alert_pending_withdraw);
            } else {
                showRequestWithdrawDialog();
            }
        });
        findViewById(R.id.txtFromDate).setOnClickListener(v -> showDatePicker(false));
        findViewById(R.id.txtToDate).setOnClickListener(v -> showDatePicker(true));
        // The PDF flow starts only if storage permission is already held; otherwise the permission
        // result callback can start it later.
        findViewById(R.id.btnBillingDocument).setOnClickListener(v -> {
            if (MediaUtils.checkStoragePermission(this)) {
                getPdfIndexTask();
            }
        });

        combinedChart = findViewById(R.id.combinedChart);
        progressTicketSold = findViewById(R.id.progressTicketSold);

        seekBar = findViewById(R.id.seekBar);
        // Progress 0 to 3 picks the hour, day, week or month bucket list in refreshChart.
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

        mRecyclerView.setAdapter(mAdapter);

        initChart();

        // Registers this activity to receive permission results in onMyRequestPermissionsResult.
        setMyRequestPermissionsResultListener(this);

        mEventInfo = PaperUtils.getCurEventInfo();
    }

    /**
     * Sets chart styling that does not depend on data; refreshChart supplies the data, x-axis
     * formatter and marker each time.
     */
    private void initChart() {
        combinedChart.getDescription().setEnabled(false);
        combinedChart.setDrawGridBackground(false);
        combinedChart.setDrawBarShadow(false);
        combinedChart.setHighlightFullBarEnabled(false);
        // Bars are drawn first and the line after, so the gross line sits on top of the net bars.
        combinedChart.setDrawOrder(new CombinedChart.DrawOrder[] {
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE
        });
        Legend legend = combinedChart.getLegend();
        legend.setWordWrapEnabled(true);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);

        // rightAxis holds the chart's left axis, which both data sets depend on; its labels show
        // the currency symbol and the local-currency value cut to an integer.
        YAxis rightAxis = combinedChart.getAxisLeft();
        rightAxis.setLabelCount(5, false);
        rightAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // For example, a value that converts to 149.9 in local currency shows as the
                // symbol followed by 149, since the cast drops the fraction.
                return String.format(Locale.ENGLISH, "%s%d", CurrencyUtils.getCurrencySymbol(), (int) CurrencyUtils.getLocalCurrencyValue(value, -1));
            }
        });
        rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        // Leaves 15 percent headroom above the highest value and pins the bottom at zero, so bars
        // always start at the axis line.
        rightAxis.setSpaceTop(15f);
        rightAxis.setAxisMinimum(0f);

        // leftAxis holds the chart's right axis, which is hidden since no data set uses it.
        YAxis leftAxis = combinedChart.getAxisRight();
        leftAxis.setEnabled(false);
    }

    /**
     * Any mode other than 0, 1 or 2 falls through to the month list, so the method never lacks a
     * list to draw.
     */
    private void refreshChart(int nMode) {
        List<MyDashboardInfo> hours;

        if (nMode == 0) {
            hours = mHourList;
        } else if (nMode == 1) {
            hours = mDayList;
        } else if (nMode == 2) {
            hours = mWeekList;
        } else {
            hours = mMonthList;
        }

        CombinedData data = new CombinedData();

        // x positions are list indexes, so entry 0 is the oldest bucket and the last entry the
        // newest; the x-axis formatter maps each index back to the bucket's label.
        final int nCnt = hours.size();
        ArrayList<BarEntry> entries = new ArrayList<>();
        ArrayList<Entry> entries1 = new ArrayList<>();

        for (int index = 0; index < nCnt; index ++) {
            float nNet = hours.get(index).nNet;
            float nGross = hours.get(index).nGross;

            // Bars carry the net amount and the line carries the gross amount of the same bucket.
            entries.add(new BarEntry(index, nNet));
            entries1.add(new Entry(index, nGross));
        }

        BarDataSet barDataSet = new BarDataSet(entries, getString(R.string.net_sales));
        barDataSet.setFormLineWidth(2);
        barDataSet.setColor(getResources().getColor(R.color.cyan_color));
        barDataSet.setDrawValues(false);
        barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        BarData barData = new BarData();
        barData.addDataSet(barDataSet);

        LineDataSet lineDataSet = new LineDataSet(entries1, getString(R.string.gross_sales));
        lineDataSet.setColor(getResources().getColor(R.color.purple_color));
        lineDataSet.setLineWidth(1f);
        lineDataSet.setCircleColor(getResources().getColor(R.color.purple_color));
        lineDataSet.setCircleRadius(1f);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setFillColor(getResources().getColor(R.color.purple_color));
        lineDataSet.setFillAlpha(50);
        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        lineDataSet.setDrawValues(false);
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        LineData lineData = new LineData();
        lineData.addDataSet(lineDataSet);

        // CombinedData keeps one bar and one line data set; setting each once attaches both to the
        // same chart.
        data.setData(barData);
        data.setData(lineData);

        XAxis xAxis = combinedChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The cast binds before the modulo, so an axis value of 25.0 on the 24-hour list
                // gives index 1 and its label; the wrap keeps any axis value inside the list.
                int nIndex = (int) value % nCnt;

                return hours.get(nIndex).strVal;
            }
        });

        XYMarkerView xyMarkerView = new XYMarkerView(this, hours, 2);
        xyMarkerView.setChartView(combinedChart);

        combinedChart.setMarker(xyMarkerView);
        // Extends the x axis a quarter unit past the last index so the final entry is not drawn on
        // the chart's right edge.
        xAxis.setAxisMaximum(data.getXMax() + 0.25f);

        combinedChart.setData(data);

        // A one-second vertical animation plays on every redraw, including mode changes from the
        // seek bar.
        combinedChart.animateY(1000);
        combinedChart.invalidate();
    }

    /**
     * Sums sold and total quantities over all cached tickets; for example, tickets of 30/100 and
     * 20/50 show "50 / 150".
     */
    private void refreshTickets() {
        int nTicketsSold = 0;
        int nTicketsTotal = 0;
        List<TicketInfo> list = PaperUtils.getEventTicketList(mEventInfo.event_id);

        for (TicketInfo ticket: list) {
            nTicketsSold += ticket.sold_quantity;
            nTicketsTotal += ticket.total_quantity;
        }
        setTextOnView(R.id.txtTicketsSold, nTicketsSold + " / " + nTicketsTotal);

        // With no ticket capacity the ring is set to zero max and zero progress instead of a ratio
        // with a zero total.
        if (nTicketsTotal > 0) {
            progressTicketSold.setMax(nTicketsTotal);
            progressTicketSold.setProgress(nTicketsSold);
        } else {
            progressTicketSold.setMax(0);
            progressTicketSold.setProgress(0);
        }
    }

    /**
     * Rebuilds all chart buckets, sales totals, balance figures and the withdrawal date range from
     * cached data, then redraws the chart. Buckets are created first so the transaction loop can
     * add into them.
     */
    private void refreshFinancialOverview() {
        List<TransactionInfo> transactionList = PaperUtils.getEventTransactionList(mEventInfo.event_id);
        mWithdrawList = PaperUtils.getEventWithdrawList(mEventInfo.event_id);

        mHourList.clear();
        mDayList.clear();
        mWeekList.clear();
        mMonthList.clear();

        Calendar calendar = Calendar.getInstance();

        // Moving back 24 hours and then forward one hour per step leaves the calendar at the
        // current time and makes the buckets run from 23 hours ago to now; at 14:20 they are 15:00
        // through 14:00.
        calendar.add(Calendar.HOUR, -24);

        for (int index = 1; index <= 24; index++) {
            calendar.add(Calendar.HOUR, 1);

            MyDashboardInfo item = new MyDashboardInfo();

            item.nHour = calendar.get(Calendar.HOUR_OF_DAY);
            item.strVal = String.format(Locale.ENGLISH, "%02d:00", item.nHour);

            mHourList.add(item);
        }

        // The calendar is back at now, so moving back 31 days and forward one per step yields the
        // 30 days before today plus today; on the 31st of a 31-day month that is the 1st through
        // the 31st.
        calendar.add(Calendar.DATE, -31);

        for (int index = 1; index <= 31; index++) {
            calendar.add(Calendar.DATE, 1);

            MyDashboardInfo item = new MyDashboardInfo();

            item.nMonth = calendar.get(Calendar.MONTH);
            item.nDay = calendar.get(Calendar.DATE);
            item.strVal = getMonthName(item.nMonth) + " " + item.nDay;

            mDayList.add(item);
        }

        // The calendar now sits on today after the day loop, so this is the current week number.
        int nWeek = calendar.get(Calendar.WEEK_OF_YEAR);

        for (int index = 1; index <= 52; index++) {
            MyDashboardInfo item = new MyDashboardInfo();

            // Week buckets hold numbers 1..52 starting one after the current week. For example,
            // with current week 10 they run 11, 12 … 52, 1 … 10. A WEEK_OF_YEAR of 53 matches no
            // bucket.
            item.nWeek = (nWeek + index - 1) % 52 + 1;

            item.strVal = String.valueOf(item.nWeek);

            mWeekList.add(item);
        }

        // Month buckets run from next month to the current month; with nMonth 4 they hold 5, 6 …
        // 11, 0 … 4.
        int nMonth = calendar.get(Calendar.MONTH);

        for (int index = 1; index <= 12; index++) {
            MyDashboardInfo item = new MyDashboardInfo();

            item.nMonth = (nMonth + index) % 12;

            // nMonth + index can reach 23, which getMonthName reduces modulo 12 to match
            // item.nMonth.
            item.strVal = getMonthName(nMonth + index);

            mMonthList.add(item);
        }

        // Totals are reset here because they are fields that persist across refreshes and are
        // summed below.
        mGrossSales = 0;
        mNetSales = 0;
        mTicketPriceSum = 0;
        mTaxSum = 0;
        mServiceChargeSum = 0;

        float refundedAmount = 0;

        for (TransactionInfo item: transactionList) {
            // Transactions paid with coins are left out of every bucket, total and the refunded
            // amount.
            if (item.use_coins) {
                continue;
            }

            Calendar transactionCalendar = DateUtils.convertCalendarFromTimestamp(item.created_at);

            // Net is ticket price plus tax and gross adds the service charge; price 20, tax 3.8
            // and charge 1.5 give net 23.8 and gross 25.3.
            float netAmount = item.ticket_price + item.tax;
            float grossAmount = netAmount + item.service_charge;

            // Each transaction is offered to all four bucket lists; a list with no matching bucket
            // simply ignores it.
            setHourInfo(transactionCalendar, grossAmount, netAmount);
            setDayInfo(transactionCalendar, grossAmount, netAmount);
            setWeekInfo(transactionCalendar, grossAmount, netAmount);
            setMonthInfo(transactionCalendar, grossAmount, netAmount);

            mTicketPriceSum += item.ticket_price;
            mTaxSum += item.tax;
            mServiceChargeSum += item.service_charge;

            // Compound assignment casts the scaled float to int, dropping any fraction smaller
            // than 1/10000; 25.3 would add about 253000.
            mGrossSales += grossAmount * 10000;     //  stored scaled by 10000

            mNetSales += netAmount;

            // A transaction with a refund request date counts its net amount, not its gross
            // amount, as refunded.
            if (item.refund_request_at != null) {
                refundedAmount += netAmount;
            }
        }

        mPaid = 0;
        mNotPaid = 0;
        mPending = 0;

        mMaxDate = null;
        mMinDate = null;

        // Withdrawals with no request date are skipped here, so they count toward neither paid nor
        // pending and do not widen the date range.
        for (WithdrawInfo item: mWithdrawList) {
            if (item.request_at == null) {
                continue;
            }

            Date date = DateUtils.getDateFromTimestamp(item.request_at);

            if (mMinDate == null || (date.before(mMinDate))) {
                mMinDate = date;
            }
            if (mMaxDate == null || (date.after(mMaxDate))) {
                mMaxDate = date;
            }

            // A withdrawal without a paid date is still pending; with one it is paid.
            if (item.paid_at == null) {
                mPending += item.withdraw_amount;
            } else {
                mPaid += item.withdraw_amount;
            }
        }

        // For example, net 100, refunded 10, pending 0 and paid 30 leave 60 not paid; the result
        // can go negative if withdrawals exceed the remainder.
        mNotPaid = mNetSales - refundedAmount - mPending - mPaid;

        // The billing button shows only once the event end time has passed and there was some net
        // sales.
        if (DateUtils.isPastDate(mEventInfo.event_end_at) && mNetSales > 0) {
            findViewById(R.id.btnBillingDocument).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnBillingDocument).setVisibility(View.GONE);
        }

        // mGrossSales is scaled back by 10000 before formatting; all other amounts are stored
        // unscaled.
        setTextOnView(R.id.txtGrossSales, CurrencyUtils.getCurrencyFormat((float) mGrossSales / 10000, -1));
        setTextOnView(R.id.txtNetSales, CurrencyUtils.getCurrencyFormat(mNetSales, -1));
        setTextOnView(R.id.txtNotPaid, CurrencyUtils.getCurrencyFormat(mNotPaid, -1));
        setTextOnView(R.id.txtPaid, CurrencyUtils.getCurrencyFormat(mPaid, -1));
        setTextOnView(R.id.txtPending, CurrencyUtils.getCurrencyFormat(mPending, -1));
        setTextOnView(R.id.txtRefunded, CurrencyUtils.getCurrencyFormat(refundedAmount, -1));

        // Both dates are set together in the loop above, so they are either both null or both set.
        if (mMinDate != null && mMaxDate != null) {
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.layoutDate).setVisibility(View.VISIBLE);

            // Starts the filter at the widest range so the list initially shows every dated
            // withdrawal.
            mFromDate = mMinDate;
            mToDate = mMaxDate;

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH);

            setTextOnView(R.id.txtFromDate, dateFormat.format(mFromDate));
            setTextOnView(R.id.txtToDate, dateFormat.format(mToDate));

            refreshWithdrawList();
        } else {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.layoutDate).setVisibility(View.GONE);
        }

        // A data refresh redraws the chart with the range the seek bar shows.
        refreshChart(seekBar.getProgress());
    }

    /**
     * Keeps withdrawals whose request date lies within mFromDate to mToDate; before and after are
     * strict, so dates equal to a bound are kept, and a null bound does not filter.
     */
    private void refreshWithdrawList() {
        List<WithdrawInfo> list = new ArrayList<>();

        for (WithdrawInfo item: mWithdrawList) {
            if (item.request_at == null) {
                continue;
            }

            Date date = DateUtils.getDateFromTimestamp(item.request_at);

            if (mFromDate != null && date.before(mFromDate)) {
                continue;
            }
            if (mToDate != null && date.after(mToDate)) {
                continue;
            }

            list.add(item);
        }

        // setList sorts the new list before it is stored; notifyDataSetChanged then rebinds all
        // rows.
        mAdapter.setList(list);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a dialog that prefills and caps the withdrawal amount, validates the entry and sends
     * a requestWithdraw call.
     */
    private void showRequestWithdrawDialog() {
        View mView = getLayoutInflater().inflate(R.layout.dialog_request_withdraw, null);
        Dialog mDialog = new Dialog(this);

        ((TextView) mView.findViewById(R.id.txtRemainingBalance)).setText(String.format(Locale.ENGLISH, "%s : %s", getString(R.string.remaining_balance), CurrencyUtils.getCurrencyFormat(mNotPaid, -1)));

        // The cap starts from the not-paid balance in local currency; while the event has not yet
        // ended only half of it may be withdrawn, so 60 becomes 30.
        float amount = CurrencyUtils.getLocalCurrencyValue(mNotPaid, -1);
        if (!DateUtils.isPastDate(mEventInfo.event_end_at)) {   // if the event is still on going
            amount /= 2;
        }

        // The rounded cap is both the prefilled text and the limit the OK button checks against.
        amount = ParseUtils.getRoundValue(amount);

        ((TextInputLayout) mView.findViewById(R.id.inputAmount)).setPrefixText(CurrencyUtils.getCurrencySymbol());
        ((TextInputLayout) mView.findViewById(R.id.inputAmount)).setSuffixText(CurrencyUtils.getCurrencyCode());

        EditText editAmount = mView.findViewById(R.id.editAmount);
        editAmount.setText(String.valueOf(amount));

        // A final copy is needed because the click lambda captures it and amount is reassigned
        // above.
        float finalAmount = amount;
        mView.findViewById(R.id.btnOK).setOnClickListener(v -> {
            String strValue = editAmount.getText().toString();

            if (strValue.length() == 0) {
                setShakeAnimation(editAmount);
                return;
            }

            // Empty input and a parsed value of zero only shake the field and keep the dialog
            // open.
            float dWithdrawAmount = ParseUtils.parseFloatFromString(strValue);

            if (dWithdrawAmount == 0) {
                setShakeAnimation(editAmount);
                return;
            }

            // Over the cap, the message depends on whether the event has ended: the full balance
            // message names the cap, otherwise the 50 percent message is shown.
            if (dWithdrawAmount > finalAmount) {
                setShakeAnimation(editAmount);
                showAlertDialog(DateUtils.isPastDate(mEventInfo.event_end_at) ? getString(R.string.alert_over_balance) + " " + finalAmount : getString(R.string.alert_max_50_percent));
                return;
            }

            Map<String, Object> data = new HashMap<>();
            data.put("organizer_id", Global.myId);
            data.put("event_id", mEventInfo.event_id);
            // withdraw_amount goes through CurrencyUtils.getEuroValue, while
            // withdraw_amount_entered keeps the value typed in local currency, sent with the rate
            // and currency code.
            data.put("withdraw_amount", CurrencyUtils.getEuroValue(dWithdrawAmount, -1));
            data.put("withdraw_amount_entered", dWithdrawAmount);
            data.put("forex_rate", CurrencyUtils.getForexRate(-1));
            data.put("currency_code", CurrencyUtils.getCurrencyCode());

            showProgressDialog();
            // The dialog is dismissed only on success; on failure it stays open with the entered
            // value for another try.
            mApp.callFunctionTask("requestWithdraw", data, (success, result) -> {
                hideProgressDialog();

                if (success) {
                    mDialog.dismiss();
                }
            });
        });
        mView.findViewById(R.id.btnCancel).setOnClickListener(v -> mDialog.dismiss());

        // Must be called before setContentView, which Dialog requires for window features.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }

        mDialog.setCancelable(true);
        mDialog.setContentView(mView);
        mDialog.show();
    }

    /**
     * Returns the first three letters of the month name in the default locale; the modulo lets
     * callers pass values up to 23.
     */
    private String getMonthName(int nMonth) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();

        // Reducing modulo 12 also keeps the index off the thirteenth, empty entry that
        // DateFormatSymbols returns.
        nMonth %= 12;

        String month = months[nMonth];

        if (month.length() > 3) {
            month = month.substring(0, 3);
        }

        return month;
    }

    /**
     * Adds a transaction to the bucket with the same hour of day; matching ignores the date, so a
     * transaction from an earlier day at that hour also lands in it.
     */
    @SuppressWarnings("ConstantConditions")
    private void setHourInfo(Calendar calendar, double dGross, double dNet) {
        // A null calendar yields -1, which matches no bucket in this or the other three set
        // methods.
        int nVal = calendar == null? -1 : calendar.get(Calendar.HOUR_OF_DAY);

        for (int index = 0; index < mHourList.size(); index++) {
            if (nVal == mHourList.get(index).nHour) {
                mHourList.get(index).nGross += dGross;
                mHourList.get(index).nNet += dNet;
            }
        }
    }

    /**
     * Matches on month and day of month without the year; the 31 consecutive day buckets never
     * share a month and day pair.
     */
    @SuppressWarnings("ConstantConditions")
    private void setDayInfo(Calendar calendar, double dGross, double dNet) {
        int nMonth = calendar == null? -1 : calendar.get(Calendar.MONTH);   //  10, 10, 10, 11, 11 ...
        int nDay = calendar == null? -1 : calendar.get(Calendar.DATE);     //  30, 31, 1, 1, 2 ...

        for (int index = 0; index < mDayList.size(); index++) {
            if (nMonth != mDayList.get(index).nMonth || nDay != mDayList.get(index).nDay) {
                continue;
            }

            mDayList.get(index).nGross += dGross;
            mDayList.get(index).nNet += dNet;
        }
    }

    /**
     * Matches on week number only; the loop stops at the first match since week numbers in the
     * list are unique.
     */
    @SuppressWarnings("ConstantConditions")
    private void setWeekInfo(Calendar calendar, double dGross, double dNet) {
        int nVal = calendar == null? -1 : calendar.get(Calendar.WEEK_OF_YEAR);

        for (int index = 0; index < mWeekList.size(); index++) {
            if (nVal == mWeekList.get(index).nWeek) {
                mWeekList.get(index).nGross += dGross;
                mWeekList.get(index).nNet += dNet;

                return;
            }
        }
    }

    /**
     * Matches on month only, so a transaction from the same month of any year adds to that bucket.
     */
    @SuppressWarnings("ConstantConditions")
    private void setMonthInfo(Calendar calendar, double dGross, double dNet) {
        int nVal = calendar == null? -1 : calendar.get(Calendar.MONTH);

        for (int index = 0; index < mMonthList.size(); index++) {
            if (nVal == mMonthList.get(index).nMonth) {
                mMonthList.get(index).nGross += dGross;
                mMonthList.get(index).nNet += dNet;

                return;
            }
        }
    }

    /**
     * Opens a date-time picker bounded by the earliest and latest request dates and starting at
     * the current filter bound for the chosen side.
     */
    private void showDatePicker(boolean bIsToDate) {
        final SwitchDateTimeDialogFragment dateTimeDialogFragment = SwitchDateTimeDialogFragment.newInstance(
                getString(bIsToDate ? R.string.end_date : R.string.starting_date),
                getString(R.string.ok),
                getString(R.string.cancel)
        );

        dateTimeDialogFragment.startAtCalendarView();
        dateTimeDialogFragment.set24HoursMode(true);

        // The checked exception comes from the date format setter; if thrown it is logged and the
        // picker still opens with whatever was set before it.
        try {
            dateTimeDialogFragment.setMinimumDateTime(mMinDate);
            dateTimeDialogFragment.setMaximumDateTime(mMaxDate);
            dateTimeDialogFragment.setDefaultDateTime(bIsToDate ? mToDate : mFromDate);
            dateTimeDialogFragment.setSimpleDateMonthAndDayFormat(new SimpleDateFormat("dd MMMM", Locale.getDefault()));
        } catch (SwitchDateTimeDialogFragment.SimpleDateMonthAndDayFormatException e) {
            e.printStackTrace();
        }

        dateTimeDialogFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Date date) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH);

                String strDate = dateFormat.format(date);

                // Only the chosen bound changes; a from date later than the to date is accepted
                // and simply leaves the list empty.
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

        dateTimeDialogFragment.show(getSupportFragmentManager(), "date_time");
    }

    /**
     * Writes a one-page billing PDF as a single three-column table and offers to open it; any
     * failure while writing is only logged and no dialog appears.
     */
    private void generateBillingDocument(int invoiceNumber) {
        // Both numbers are zero-padded to six digits, so customer 42 and invoice 7 give a file
        // named 000042_000007.pdf in the PDF directory.
        String path = String.format(Locale.ENGLISH, "%s%06d_%06d.pdf", MediaUtils.getDirectoryPath("/BranoFen/PDFs/"), Global.myInfo.customer_number, invoiceNumber);

        try {
            //  Create pdf Document
            Document document = new Document();

            //  Write the document to the output file
            PdfWriter.getInstance(document, new FileOutputStream(path));

            document.open();

            // Widths 2:1:1 give the first column half the page width; each row must fill three
            // columns through single cells or colspans.
            PdfPTable table = new PdfPTable(3);
            table.setWidths(new int[] { 2, 1, 1 });
            table.getDefaultCell().setBorder(0);

            // This empty cell spans two columns so the logo lands in the third column of the first
            // row.
            PdfPCell cell = new PdfPCell(new Phrase("", fontBlack10Normal));
            cell.setColspan(2);
            cell.setBorder(0);
            cell.setPaddingTop(10);
            table.addCell(cell);

            //  Create Image
            Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_logo_black)).getBitmap();
            // The drawable's bitmap is encoded as PNG bytes because iText builds its Image from
            // encoded data.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] data = baos.toByteArray();
            Image image = Image.getInstance(data);
            PdfPCell imageCell = new PdfPCell(image);
            // Scales the logo to fit within 155 by 25 points.
            image.scaleToFit(155, 25);
            imageCell.setBorder(0);
            imageCell.setPaddingTop(10);
            table.addCell(imageCell);

            cell = new PdfPCell(new Phrase("Musterfirma AG / Musterstrasse 1 / 12345 Musterstadt", fontBlack10Normal));
            cell.setColspan(3);
            cell.setBorder(0);
            cell.setPaddingTop(10);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(Global.myInfo.organizer_name, fontBlack10Normal));
            cell.setColspan(3);
            cell.setBorder(0);
            cell.setPaddingTop(20);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(Global.myInfo.organizer_address, fontBlack10Normal));
            cell.setColspan(3);
            cell.setBorder(0);
            cell.setPaddingTop(5);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(getString(R.string.commission_credit), fontBlack12Bold));
            cell.setColspan(3);
            cell.setBorder(0);
            cell.setPaddingTop(30);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(String.format(Locale.ENGLISH, "%s: %s", getString(R.string.booking_date), new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(new Date())), fontBlack10Normal));
            cell.setColspan(3);
            cell.setBorder(0);
            cell.setPaddingTop(2);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(String.format(Locale.ENGLISH, "%s: %06d", getString(R.string.customer_number), Global.myInfo.customer_number), fontBlack10Normal));
            cell.setColspan(3);
            cell.setBorder(0);
            cell.setPaddingTop(10);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(String.format(Locale.ENGLISH, "%s: %06d", getString(R.string.credit_number), invoiceNumber), fontBlack10Normal));
            cell.setColspan(3);
            cell.setBorder(0);
            cell.setPaddingTop(2);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(getString(R.string.description), fontBlack12Bold));
            cell.setColspan(3);
            cell.setBorder(0);
            cell.setPaddingTop(30);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(String.format(Locale.ENGLISH, "%s: %06d", getString(R.string.credit_for_commission_services_see_customer_number), Global.myInfo.customer_number), fontBlack10Normal));
            cell.setColspan(3);
            cell.setBorder(0);
            cell.setPaddingTop(5);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(String.format(Locale.ENGLISH, "%s: %s - %s", getString(R.string.for_the_period), DateUtils.convertDateTime(mEventInfo.event_start_at, "dd.MM.yyyy"), DateUtils.convertDateTime(mEventInfo.event_end_at, "dd.MM.yyyy")), fontBlack10Normal));
            cell.setColspan(3);
            cell.setBorder(0);
            cell.setPaddingTop(2);
            table.addCell(cell);

            // The event name and the two header labels fill one three-cell row.
            cell = new PdfPCell(new Phrase(mEventInfo.event_name, fontBlack10Normal));
            cell.setBorder(0);
            cell.setPaddingTop(10);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase("MwSt", fontBlack10Normal));
            cell.setBorder(0);
            cell.setPaddingTop(10);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase("Bruttobetrag", fontBlack10Normal));
            cell.setBorder(0);
            cell.setPaddingTop(10);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(DateUtils.convertDateTime(mEventInfo.event_start_at, "dd.MM.yyyy"), fontBlack10Normal));
            cell.setColspan(3);
            cell.setBorder(0);
            cell.setPaddingTop(2);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(String.format(Locale.ENGLISH, "%s: %s", getString(R.string.sales_commission), CurrencyUtils.getCurrencyFormat((float) mGrossSales / 10000, -1)), fontBlack10Normal));
            cell.setColspan(3);
            cell.setBorder(0);
            cell.setPaddingTop(2);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(String.format(Locale.ENGLISH, "%s: %s", getString(R.string.commission_fee), CurrencyUtils.getCurrencyFormat(mServiceChargeSum, -1)), fontBlack10Normal));
            cell.setColspan(3);
            cell.setBorder(0);
            cell.setPaddingTop(2);
            table.addCell(cell);

            // The paid-amount label spans two columns and the paid total fills the third cell of
            // the row.
            cell = new PdfPCell(new Phrase(String.format(Locale.ENGLISH, "%s: %s", getString(R.string.paid_amount), CurrencyUtils.getCurrencyFormat(mNetSales, -1)), fontBlack10Normal));
            cell.setColspan(2);
            cell.setBorder(0);
            cell.setPaddingTop(2);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(CurrencyUtils.getCurrencyFormat(mPaid, -1), fontBlack10Normal));
            cell.setBorder(0);
            cell.setPaddingTop(2);
            table.addCell(cell);

            // Each of the next three rows is a blank cell, a label and an amount; they print the
            // ticket price sum, the tax sum and the net sales.
            cell = new PdfPCell(new Phrase("", fontBlack10Bold));
            cell.setBorder(0);
            cell.setPaddingTop(20);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase("Total EUR", fontBlack10Bold));
            cell.setBorder(0);
            cell.setPaddingTop(20);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(CurrencyUtils.getCurrencyFormat(mTicketPriceSum, -1), fontBlack10Bold));
            cell.setBorder(0);
            cell.setPaddingTop(20);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase("", fontBlack10Normal));
            cell.setBorder(0);
            cell.setPaddingTop(2);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase("MwST", fontBlack10Normal));
            cell.setBorder(0);
            cell.setPaddingTop(2);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(CurrencyUtils.getCurrencyFormat(mTaxSum, -1), fontBlack10Normal));
            cell.setBorder(0);
            cell.setPaddingTop(2);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase("", fontBlack10Bold));
            cell.setBorder(0);
            cell.setPaddingTop(2);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase("Total Euro", fontBlack10Bold));
            cell.setBorder(0);
            cell.setPaddingTop(2);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(CurrencyUtils.getCurrencyFormat(mNetSales, -1), fontBlack10Bold));
            cell.setBorder(0);
            cell.setPaddingTop(2);
            table.addCell(cell);

            // Large top padding on this and the next cell pushes the footer lines down the page.
            cell = new PdfPCell(new Phrase(getString(R.string.for_the_credit_payment_takes_place), fontBlack10Normal));
            cell.setColspan(3);
            cell.setBorder(0);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPaddingTop(100);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase("Musterfirma AG - Verwaltung: Musterstrasse 1 . 12345 Musterstadt - HRB 000000", fontBlack7Normal));
            cell.setColspan(3);
            cell.setBorder(0);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPaddingTop(150);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase("Geschäftsführende Gesellschafter: Max Mustermann, Erika Musterfrau", fontBlack7Normal));
            cell.setColspan(3);
            cell.setBorder(0);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPaddingTop(1);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase("Musterbank: DE 00 0000 0000 0000 0000 00 / BIC: XXXXDEXXXXX", fontBlack7Normal));
            cell.setColspan(3);
            cell.setBorder(0);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPaddingTop(1);
            table.addCell(cell);

            // The table is added only after every cell, and closing the document flushes it to the
            // file before the open prompt shows.
            table.setSpacingBefore(5);

            document.add(table);
            document.close();

            showConfirmDialog(R.string.confirm_billing_document_pdf_has_been_created_open_it, (dialog, which) -> openPdfFile(path), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the PDF in an external viewer; from Android N on it goes through a FileProvider
     * content URI with a read grant, on older versions through a plain file URI.
     */
    private void openPdfFile(String filePath) {
        File pdfFile = new File(filePath);
        Intent pdfIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match the provider this package declares, built here as the
            // package name plus ".provider".
            Uri fileURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", pdfFile);

            pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setData(fileURI);
            pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // setFlags replaces any flags, so this intent carries only the no-history flag.
            pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
            pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }

        startActivity(pdfIntent);
    }

    @Override
    public void activityFinish() {
        finish();
    }

    /**
     * Ignores denied requests; a granted result for request code 1003 retries fetching the invoice
     * number, which then builds the PDF.
     */
    @Override
    public void onMyRequestPermissionsResult(int requestCode, boolean isGranted) {
        if (!isGranted) {
            return;
        }

        if (requestCode == 1003) {
            getPdfIndexTask();
        }
    }

    /**
     * Asks the server for the next invoice number for this event; the progress dialog is hidden on
     * every outcome.
     */
    private void getPdfIndexTask() {
        Map<String, Object> data = new HashMap<>();
        data.put("event_id", mEventInfo.event_id);

        showProgressDialog();
        mApp.callFunctionTask("getPdfIndex", data, (success, result) -> {
            hideProgressDialog();

            if (success) {
                // Only an Integer result leads to a PDF; failures and other result types end
                // silently.
                if (result instanceof Integer) {
                    generateBillingDocument((int) result);
                }
            }
        });
    }

    /**
     * Shows the filtered withdrawals, one row each with amounts, request date, paid or pending
     * state and paid date.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        List<WithdrawInfo> list = new ArrayList<>();

        @Override
        public MyAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_withdraw, parent, false);

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            WithdrawInfo item = list.get(position);

            holder.txtRemainingBalance.setText(CurrencyUtils.getWithdrawAmountString(item, true));
            holder.txtWithdrawAmount.setText(CurrencyUtils.getWithdrawAmountString(item, false));
            holder.txtRequestedDate.setText(DateUtils.convertDateTime(item.request_at));
            // A row is paid exactly when it has a paid date, shown in blue; otherwise it is
            // pending in red.
            holder.txtState.setText(getString(item.paid_at != null? R.string.paid : R.string.pending));
            holder.txtState.setTextColor(getResources().getColor(item.paid_at != null? R.color.blue_color : R.color.red_color));
            holder.txtPaidDate.setText(DateUtils.convertDateTime(item.paid_at));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Sorts the given list in place with the request-date comparator and keeps that same list
         * object rather than a copy.
         */
        public void setList(List<WithdrawInfo> list) {
            Collections.sort(list, new WithdrawInfo.requestedAtComparator());
            this.list = list;
        }

        /**
         * Caches each row's text views once so binding does not repeat the view lookups.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView txtRemainingBalance;
            TextView txtWithdrawAmount;
            TextView txtRequestedDate;
            TextView txtState;
            TextView txtPaidDate;

            public MyViewHolder(View itemView) {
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
