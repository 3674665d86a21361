/*
 * Shows a ticket dashboard for the current event, built from the ticket, sale and transaction
 * lists that PaperUtils returns for that event id. loadData copies each sale's ticket name, price
 * and tax from its ticket. refreshPage then sorts the sales into minute, hour, day, week and month
 * bucket lists and fills the progress rings and per-ticket rows. Two seek bars choose which bucket
 * list each chart draws. While the activity is resumed, listeners registered on mApp call loadData
 * and refreshSales again whenever the stored lists change, and onPause removes them. mEventInfo
 * must be set before onResume reads its event_id.
 */
package com.branofen.android.activities;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.branofen.android.R;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.structures.MyDashboardInfo;
import com.branofen.android.structures.SaleInfo;
import com.branofen.android.structures.TicketInfo;
import com.branofen.android.structures.TransactionInfo;
import com.branofen.android.views.XYMarkerView;
import com.github.mikephil.charting.charts.BarChart;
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
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements the seek bar listener itself, so both range seek bars report to onProgressChanged,
 * which tells them apart by view id.
 */
public class DashboardActivity extends BaseBoomMenuActivity implements SeekBar.OnSeekBarChangeListener {
    private CombinedChart combinedChart;
    private BarChart barChart;
    private CircleProgressBar progressTicketSold;
    private CircleProgressBar progressCheckIns;
    private SeekBar seekBar1, seekBar2;

    /**
     * Five-minute check-in buckets covering the last two hours, rebuilt as 24 entries on every
     * refreshPage call.
     */
    private List<MyDashboardInfo> mMinuteList = new ArrayList<>();
    /**
     * One bucket per clock hour for the last 24 hours; entries are matched by hour of day only,
     * ignoring the date.
     */
    private List<MyDashboardInfo> mHourList = new ArrayList<>();
    /**
     * One bucket per calendar day for the last 31 days, today last.
     */
    private List<MyDashboardInfo> mDayList = new ArrayList<>();
    /**
     * 52 week-of-year buckets ending with the current week; matching ignores the year.
     */
    private List<MyDashboardInfo> mWeekList = new ArrayList<>();
    /**
     * 12 month buckets ending with the current month; matching ignores the year.
     */
    private List<MyDashboardInfo> mMonthList = new ArrayList<>();
    /**
     * Replaced on each loadData; refreshPage resets and recounts each ticket's checkins_quantity,
     * and the per-ticket rows read it.
     */
    private List<TicketInfo> mTicketList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView runs before commonInit and initBoomMenu so any view lookup they make
        // finds this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        commonInit();
        initBoomMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the three store callbacks set in onResume, so data changes no longer redraw a
        // paused screen.
        mApp.mGetEventTicketListListener = null;
        mApp.mGetEventSaleListListener = null;
        mApp.mGetEventTransactionListListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ticket and sale changes redo the whole page through loadData, while transaction changes
        // only update the two sales totals.
        mApp.setEventTicketListener(mEventInfo.event_id, this::loadData);
        mApp.setEventSaleListener(mEventInfo.event_id, this::loadData);
        mApp.setEventTransactionListener(mEventInfo.event_id, this::refreshSales);

        // Draws once immediately, without waiting for a store change to fire a callback.
        loadData();
        refreshSales();
    }

    @Override
    public void initView() {
        combinedChart = (CombinedChart) findViewById(R.id.combinedChart);
        barChart = (BarChart) findViewById(R.id.barChart);
        progressTicketSold = (CircleProgressBar) findViewById(R.id.progressTicketSold);
        progressCheckIns = (CircleProgressBar) findViewById(R.id.progressCheckIns);
        seekBar1 = (SeekBar) findViewById(R.id.seekBar1);
        seekBar2 = (SeekBar) findViewById(R.id.seekBar2);

        setTextOnView(R.id.txtTitle, getString(R.string.side_menu_dashboard));
        setTextOnView(R.id.txtSold, getString(R.string.tickets_sold));

        findViewById(R.id.btnBoomMenu).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutNetSalesInEuro).setOnClickListener(view -> gotoOtherActivity(FinancialOverviewActivity.class));
        findViewById(R.id.layoutNetSalesInCoins).setOnClickListener(view -> gotoOtherActivity(CoinOverviewActivity.class));
        findViewById(R.id.layoutSoldTickets).setOnClickListener(view -> gotoOtherActivity(OrdersActivity.class));

        // Tapping a range label moves the seek bar; SeekBar notifies onProgressChanged only when
        // the value actually changes, so tapping the current range does not redraw.
        findViewById(R.id.txtHour1).setOnClickListener(view -> seekBar1.setProgress(0));
        findViewById(R.id.txtDay1).setOnClickListener(view -> seekBar1.setProgress(1));
        findViewById(R.id.txtWeek).setOnClickListener(view -> seekBar1.setProgress(2));
        findViewById(R.id.txtMonth).setOnClickListener(view -> seekBar1.setProgress(3));

        findViewById(R.id.txtMinute).setOnClickListener(view -> seekBar2.setProgress(0));
        findViewById(R.id.txtHour2).setOnClickListener(view -> seekBar2.setProgress(1));
        findViewById(R.id.txtDay2).setOnClickListener(view -> seekBar2.setProgress(2));

        // Both bars share this activity as listener; refreshCombinedChart and refreshBarChart
        // expect seekBar1 to run from 0 to 3 and seekBar2 from 0 to 2.
        seekBar1.setOnSeekBarChangeListener(this);
        seekBar2.setOnSeekBarChangeListener(this);

        initCombineChart();
        initBarChart();

        // The current event is read here; onResume and loadData dereference mEventInfo.event_id.
        mEventInfo = PaperUtils.getCurEventInfo();
    }

    private void loadData() {
        // get sale-information from database
        List<SaleInfo> salelist = new ArrayList<>();
        // Kept in the field because refreshPage, setTicketInfo and showCategoryViews all use this
        // same list.
        mTicketList = PaperUtils.getEventTicketList(mEventInfo.event_id);
        List<SaleInfo> list1 = PaperUtils.getEventSaleList(mEventInfo.event_id);
        // Each sale takes name, price and tax from the first ticket with an equal ticket_id; a
        // sale with no matching ticket keeps its own values and is still counted.
        for (SaleInfo order : list1) {
            for (TicketInfo ticket : mTicketList) {
                if (order.ticket_id.equals(ticket.ticket_id)) {
                    order.ticket_name = ticket.ticket_name;
                    order.ticket_price = ticket.ticket_price;
                    order.tax = ticket.tax;
                    break;
                }
            }
            salelist.add(order);
        }

        refreshPage(salelist);
    }

    private void refreshPage(List<SaleInfo> saleList) {
        // With no sales the method returns before touching anything, so the rings, rows and charts
        // keep whatever they showed before.
        if (saleList == null || saleList.isEmpty()) {
            return;
        }

        mMinuteList.clear();
        mHourList.clear();
        mDayList.clear();
        mWeekList.clear();
        mMonthList.clear();

        int nTotalTickets = 0;
        // checkins_quantity is zeroed before setTicketInfo recounts it below, so repeated
        // refreshes do not add to old counts; the sum of total_quantity is the capacity shown
        // under the sold ring.
        for (int i = 0; i < mTicketList.size(); i ++) {
            mTicketList.get(i).checkins_quantity = 0;
            nTotalTickets += mTicketList.get(i).total_quantity;
        }

        Calendar cal = Calendar.getInstance();
        // Starting two hours back and stepping 5 minutes 24 times ends exactly at now. With now at
        // 14:37 the first step lands on 12:42, stored as 12:40, and the last on 14:37, stored as
        // 14:35.
        cal.add(Calendar.HOUR, -2);

        for (int i = 1; i <= 24; i ++) {
            cal.add(Calendar.MINUTE, 5);
            MyDashboardInfo dashboardInfo = new MyDashboardInfo();
            // Integer division floors the minute to a multiple of five, e.g. 42 / 5 * 5 = 40, so
            // each bucket covers five minutes from that value.
            dashboardInfo.nMinute = cal.get(Calendar.MINUTE) / 5 * 5;
            dashboardInfo.nHour = cal.get(Calendar.HOUR_OF_DAY);
            dashboardInfo.nYear = cal.get(Calendar.YEAR);
            dashboardInfo.nMonth = cal.get(Calendar.MONTH);
            dashboardInfo.nDay = cal.get(Calendar.DAY_OF_MONTH);
            dashboardInfo.strVal = String.format(Locale.ENGLISH, "%02d:%02d",
                    dashboardInfo.nHour, dashboardInfo.nMinute);
            mMinuteList.add(dashboardInfo);
        }

        // cal is back at now after the minute loop, so going back 24 hours and stepping by one
        // gives hours from now minus 23 up to the current hour; at 14:37 the list runs 15:00,
        // 16:00, …, 14:00.
        cal.add(Calendar.HOUR, -24);
        for (int i = 1; i <= 24; i ++) {
            cal.add(Calendar.HOUR, 1);
            MyDashboardInfo dashboardInfo = new MyDashboardInfo();
            dashboardInfo.nHour = cal.get(Calendar.HOUR_OF_DAY);
            dashboardInfo.strVal = String.format(Locale.ENGLISH, "%02d:00", dashboardInfo.nHour);
            mHourList.add(dashboardInfo);
        }

        // Same idea for days: the list runs from 30 days ago to today, labelled like "Mar 5", and
        // cal ends on today again.
        cal.add(Calendar.DAY_OF_MONTH, -31);
        for (int i = 1; i <= 31; i ++) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            MyDashboardInfo dashboardInfo = new MyDashboardInfo();
            dashboardInfo.nYear = cal.get(Calendar.YEAR);
            dashboardInfo.nMonth = cal.get(Calendar.MONTH);
            dashboardInfo.nDay = cal.get(Calendar.DAY_OF_MONTH);
            dashboardInfo.strVal = getMonthName(dashboardInfo.nMonth) + " " + dashboardInfo.nDay;
            mDayList.add(dashboardInfo);
        }
        int nWeek = cal.get(Calendar.WEEK_OF_YEAR);
        for (int i = 1; i <= 52; i ++) {
            MyDashboardInfo dashboardInfo = new MyDashboardInfo();
            // Starts after the current week and wraps, ending on it. With nWeek 10: i = 1 gives
            // 11, i = 42 gives 52, i = 43 gives 1 and i = 52 gives 10. Values stay within 1 to 52.
            dashboardInfo.nWeek = (nWeek + i - 1) % 52 + 1;
            dashboardInfo.strVal = String.valueOf(dashboardInfo.nWeek);
            mWeekList.add(dashboardInfo);
        }
        int nMonth = cal.get(Calendar.MONTH);
        for (int i = 1; i <= 12; i ++) {
            MyDashboardInfo dashboardInfo = new MyDashboardInfo();
            // Same wrap for months (0 to 11): with March (2) current, the list runs April …
            // December, January, February, March. getMonthName applies the modulo itself, so
            // passing nMonth + i is fine.
            dashboardInfo.nMonth = (nMonth + i) % 12;
            dashboardInfo.strVal = getMonthName(nMonth + i);
            mMonthList.add(dashboardInfo);
        }

        int nTotalCheckIns = 0;
        int nTotalSold = 0;

        /////   prepare data set
        for(SaleInfo info: saleList) {
            // A sale counts as checked in once used_at is set; this 0 or 1 feeds the hour and day
            // buckets and the totals.
            int nCheckIn = (info.used_at == null) ? 0 : 1;
            Calendar createdCal = DateUtils.convertCalendarFromTimestamp(info.created_at);
            Calendar usedCal = DateUtils.convertCalendarFromTimestamp(info.used_at);
            // Only check-ins go into the minute buckets, and only when there is a used time.
            if (info.used_at != null)
                setMinuteInfo(usedCal);

            float fNet = 0;
            int nCoins = 0;
            // Cash sales add the gross price to net; coin sales store the same gross times 100,
            // truncated. Price 10 with tax 0.5 gives 15 net, or 1500 coins, which the chart turns
            // back into 15.
            if ( ! info.use_coins) {
                fNet = info.ticket_price * (1 + info.tax);
            } else {
                nCoins = (int)(info.ticket_price * (1 + info.tax) * 100);
            }

            // Hour and day buckets receive sales and check-ins; week and month buckets receive
            // only sales, dated by created_at.
            setHourInfo(createdCal, usedCal, fNet, nCoins, nCheckIn);
            setDayInfo(createdCal, usedCal, fNet, nCoins, nCheckIn);
            setWeekInfo(createdCal, fNet, nCoins);
            setMonthInfo(createdCal, fNet, nCoins);

            nTotalCheckIns += nCheckIn;
            nTotalSold ++;

            // Adds this sale's check-in to its ticket so the per-ticket check-in rows can be drawn
            // after the loop.
            setTicketInfo(info);
        }

        setTextOnView(R.id.txtTicketsSold, nTotalSold + " / " + nTotalTickets);
        // With no capacity both max and progress go to 0 rather than showing sold against a zero
        // total.
        if (nTotalTickets > 0) {
            progressTicketSold.setMax(nTotalTickets);
            progressTicketSold.setProgress(nTotalSold);
        } else {
            progressTicketSold.setMax(0);
            progressTicketSold.setProgress(0);
        }
        // Rows for sold tickets are drawn here, and the check-in rows follow once the totals are
        // set, both from the counts gathered in the loop.
        showCategoryViews(false);

        setTextOnView(R.id.txtTotalCheckIns, nTotalCheckIns);
        setTextOnView(R.id.txtCheckIns, nTotalCheckIns + " / " + nTotalSold);
        // The check-in ring measures check-ins against tickets sold, not against capacity.
        if (nTotalSold > 0) {
            progressCheckIns.setMax(nTotalSold);
            progressCheckIns.setProgress(nTotalCheckIns);
        } else {
            progressCheckIns.setMax(0);
            progressCheckIns.setProgress(0);
        }
        showCategoryViews(true);

        // Both charts are redrawn with the ranges the seek bars show.
        refreshCombinedChart(seekBar1.getProgress());
        refreshBarChart(seekBar2.getProgress());
    }

    private void refreshSales() {
        List<TransactionInfo> transactionList = PaperUtils.getEventTransactionList(mEventInfo.event_id);
        float fNet = 0;
        int nCoins = 0;
        // Each transaction adds ticket_price plus tax; coin transactions are truncated to whole
        // numbers one by one, so 9.5 + 0.8 adds 10.
        for (TransactionInfo trans: transactionList) {
            if (trans.use_coins) {
                nCoins += (int) (trans.ticket_price + trans.tax);
            } else {
                fNet += trans.ticket_price + trans.tax;
            }
        }
        setTextOnView(R.id.txtNetSales, CurrencyUtils.getCurrencyFormat(fNet, -1));
        setTextOnView(R.id.txtCoins, ParseUtils.getDecimalFormat(nCoins));
    }

    private void showCategoryViews(boolean bCheckIns) {
        // Check-in mode fills the check-ins container, otherwise the sold container;
        // removeAllViews keeps repeated refreshes from stacking duplicate rows.
        LinearLayout layoutParent = (LinearLayout) findViewById(bCheckIns ? R.id.layoutSubCheckIns : R.id.layoutSubSold);
        layoutParent.removeAllViews();

        for (int i = 0; i < mTicketList.size(); i ++) {
            // Check-in mode shows check-ins out of sold, sold mode shows sold out of capacity;
            // sold_quantity comes from the stored ticket data, not from the sale count.
            int total = bCheckIns ? mTicketList.get(i).sold_quantity : mTicketList.get(i).total_quantity;
            int value = bCheckIns ? mTicketList.get(i).checkins_quantity : mTicketList.get(i).sold_quantity;
            // A ticket with no positive total is shown as 0 / 0, even if it has a value.
            if (total <= 0) {
                total = 0;
                value = 0;
            }

            // Inflated without a parent, then added to the container below.
            View rowView = getLayoutInflater().inflate(R.layout.row_sub_dashboard, null);
            ((CircleProgressBar) rowView.findViewById(R.id.circleProgressBar)).setMax(total);
            ((CircleProgressBar) rowView.findViewById(R.id.circleProgressBar)).setProgress(value);
            ((TextView) rowView.findViewById(R.id.txtCategory)).setText(mTicketList.get(i).ticket_name);
            ((TextView) rowView.findViewById(R.id.txtValue)).setText(String.format(Locale.ENGLISH, "%d / %d", value, total));

            layoutParent.addView(rowView);
        }
    }

    private void setTicketInfo(SaleInfo saleInfo) {
        // Only the first ticket with an equal id is credited, and only when the sale has been
        // used.
        for (int i = 0; i < mTicketList.size(); i ++) {
            if (mTicketList.get(i).ticket_id.equals(saleInfo.ticket_id)) {
                mTicketList.get(i).checkins_quantity += (saleInfo.used_at != null) ? 1 : 0;
                break;
            }
        }
    }

    private String getMonthName(int nMonth) {
        // DateFormatSymbols uses the default locale; getMonths() also has a thirteenth, empty
        // entry, and the modulo keeps the index within the twelve months while letting callers
        // pass values up to 23. Names are cut to three characters, e.g. "Mar".
        String monthName = new DateFormatSymbols().getMonths()[nMonth % 12];
        return monthName.length() > 3 ? monthName.substring(0, 3) : monthName;
    }

    private void setMinuteInfo(Calendar usedCal) {
        // A missing time becomes -1 in every field, which no bucket holds, so such a sale is not
        // counted; the same convention is used in the other set…Info methods.
        int usedMinute = usedCal == null ? -1: usedCal.get(Calendar.MINUTE);
        int usedHour = usedCal == null ? -1 : usedCal.get(Calendar.HOUR_OF_DAY);
        int usedYear = usedCal == null ? -1 : usedCal.get(Calendar.YEAR);
        int usedMonth = usedCal == null ? -1 : usedCal.get(Calendar.MONTH);
        int usedDay = usedCal == null ? -1 : usedCal.get(Calendar.DAY_OF_MONTH);
        for(int i = 0; i < mMinuteList.size(); i ++) {
            // Matches by date, clock hour and five-minute range; the break stops after the first
            // bucket that fits.
            if ((usedYear == mMinuteList.get(i).nYear) && (usedMonth == mMinuteList.get(i).nMonth)
                    && (usedDay == mMinuteList.get(i).nDay)
                    && (usedHour == mMinuteList.get(i).nHour)
                    && (usedMinute >= mMinuteList.get(i).nMinute) && (usedMinute < mMinuteList.get(i).nMinute + 5)) {
                mMinuteList.get(i).nCheckIns ++;
                break;
            }
        }
    }

    /**
     * A sale created at 09:15 on any day lands in the 09:00 bucket, because only the hour of day
     * is compared.
     */
    private void setHourInfo(Calendar createdCal, Calendar usedCal, float fNet, int nCoins, int nCheckIn) {
        int createdHour = createdCal == null ? -1: createdCal.get(Calendar.HOUR_OF_DAY);
        int usedHour = usedCal == null ? -1 : usedCal.get(Calendar.HOUR_OF_DAY);
        // No break: the loop has to look for the creation hour and the use hour separately, and
        // they can fall in different buckets.
        for(int i = 0; i < mHourList.size(); i ++) {
            if (createdHour == mHourList.get(i).nHour) {
                mHourList.get(i).nNet += fNet;
                mHourList.get(i).nCoins += nCoins;
                mHourList.get(i).nTickets += 1;
            }
            // A check-in counts in the bucket of the hour it was used, not the hour it was sold.
            if ((nCheckIn == 1) && (usedHour == mHourList.get(i).nHour)) {
                mHourList.get(i).nCheckIns += nCheckIn;
            }
        }
    }

    private void setDayInfo(Calendar createdCal, Calendar usedCal, float fNet, int nCoins, int nCheckIn) {
        int createdYear = createdCal == null ? -1 : createdCal.get(Calendar.YEAR);
        int createdMonth = createdCal == null ? -1 : createdCal.get(Calendar.MONTH);
        int createdDay = createdCal == null ? -1 : createdCal.get(Calendar.DAY_OF_MONTH);
        int usedYear = usedCal == null ? -1: usedCal.get(Calendar.YEAR);
        int usedMonth = usedCal == null ? -1: usedCal.get(Calendar.MONTH);
        int usedDay = usedCal == null ? -1: usedCal.get(Calendar.DAY_OF_MONTH);

        // Matches full dates, so sales and check-ins older than the 31 listed days are left out;
        // both checks run for every entry, as in setHourInfo.
        for (int i = 0; i < mDayList.size(); i ++) {
            if (createdYear == mDayList.get(i).nYear && createdMonth == mDayList.get(i).nMonth
                    && createdDay == mDayList.get(i).nDay) {
                mDayList.get(i).nNet += fNet;
                mDayList.get(i).nCoins += nCoins;
                mDayList.get(i).nTickets += 1;
            }
            if (nCheckIn == 1 && (usedYear == mDayList.get(i).nYear) && (usedMonth == mDayList.get(i).nMonth)
                    && (usedDay == mDayList.get(i).nDay)) {
                mDayList.get(i).nCheckIns ++;
            }
        }
    }

    private void setWeekInfo(Calendar createCal, float fNet, int nCoins) {
        // WEEK_OF_YEAR follows the default Calendar's week rules, and the year is ignored, so a
        // sale from the same week number a year ago is counted too.
        int nWeek = createCal == null ? -1 : createCal.get(Calendar.WEEK_OF_YEAR);
        for (int i = 0; i < mWeekList.size(); i ++) {
            if (nWeek == mWeekList.get(i).nWeek) {
                mWeekList.get(i).nNet += fNet;
                mWeekList.get(i).nCoins += nCoins;
                mWeekList.get(i).nTickets += 1;
                break;
            }
        }
    }

    private void setMonthInfo(Calendar createCal, float fNet, int nCoins) {
        // Month index only, so every sale in, say, March of any year adds to the March bucket.
        int nMonth = createCal == null ? -1 : createCal.get(Calendar.MONTH);
        for (int i = 0; i < mMonthList.size(); i ++) {
            if (nMonth == mMonthList.get(i).nMonth) {
                mMonthList.get(i).nNet += fNet;
                mMonthList.get(i).nCoins += nCoins;
                mMonthList.get(i).nTickets += 1;
                break;
            }
        }
    }

    private void initCombineChart() {
        combinedChart.getDescription().setEnabled(false);
        combinedChart.setDrawGridBackground(false);
        combinedChart.setDrawBarShadow(false);
        combinedChart.setHighlightFullBarEnabled(false);

        // Bars are drawn first so the coin line stays visible on top of them.
        combinedChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE
        });

        Legend l = combinedChart.getLegend();
        l.setWordWrapEnabled(true);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);

        // The left axis carries the labels: each value goes through
        // CurrencyUtils.getLocalCurrencyValue, is truncated to a whole number and gets the
        // currency symbol in front.
        YAxis rightAxis = combinedChart.getAxisLeft();
        rightAxis.setLabelCount(5, false);
        rightAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format(Locale.ENGLISH, "%s%d", CurrencyUtils.getCurrencySymbol(),
                        (int)CurrencyUtils.getLocalCurrencyValue(value, -1));
            }
        });
        rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        rightAxis.setSpaceTop(15f);
        // Sales are never negative, so the axis starts at zero, with 15 percent headroom above the
        // top value.
        rightAxis.setAxisMinimum(0f);

        YAxis leftAxis = combinedChart.getAxisRight();
        // The right axis is hidden; both data sets below are tied to the left axis.
        leftAxis.setEnabled(false);
    }

    private void initBarChart() {
        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // A selection callback can arrive with no entry, so null returns early.
                if (e == null)
                    return;

                RectF bounds = new RectF();
                barChart.getBarBounds((BarEntry) e, bounds);
                // The point returned by getPosition comes from the library's object pool, so it is
                // handed back with recycleInstance.
                MPPointF.recycleInstance(barChart.getPosition(e, YAxis.AxisDependency.LEFT));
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

        // Check-in counts are whole numbers, so labels are cast to int.
        YAxis rightAxis = barChart.getAxisLeft();
        rightAxis.setLabelCount(5, false);
        rightAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf((int)value);
            }
        });
        rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        rightAxis.setSpaceTop(15f);
        rightAxis.setAxisMinimum(0f);

        YAxis leftAxis = barChart.getAxisRight();
        leftAxis.setEnabled(false);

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

    private void refreshCombinedChart(int nIndex) {
        ArrayList<BarEntry> barEntries1 = new ArrayList<>();
        ArrayList<Entry> lineEntries1 = new ArrayList<>();
        List<MyDashboardInfo> detailList = null;
        // Index 0 is hour, 1 day, 2 week and anything else month, matching the txtHour1, txtDay1,
        // txtWeek and txtMonth labels.
        switch (nIndex) {
            case 0: detailList = mHourList; break;
            case 1: detailList = mDayList; break;
            case 2: detailList = mWeekList; break;
            default: detailList = mMonthList; break;
        }
        CombinedData combinedData = new CombinedData();
        int nDetailCnt = detailList.size();
        for (int i = 0; i < nDetailCnt; i ++) {
            float fNet = detailList.get(i).nNet;
            int nCoins = detailList.get(i).nCoins;
            // The x value is the bucket index; bars show net sales, and the line shows coins
            // divided by 100 so both use the same currency scale.
            barEntries1.add(new BarEntry(i , fNet));
            lineEntries1.add(new Entry(i, nCoins / 100.0f));
        }

        BarDataSet barDataSet1 = new BarDataSet(barEntries1, getString(R.string.gross_sales));
        barDataSet1.setFormLineWidth(2.0f);
        barDataSet1.setColor(getResources().getColor(R.color.cyan_color));
        barDataSet1.setDrawValues(false);
        // The coin line below is also tied to LEFT, so it is read on the same currency-formatted
        // axis as the bars.
        barDataSet1.setAxisDependency(YAxis.AxisDependency.LEFT);

        BarData barData = new BarData();
        barData.addDataSet(barDataSet1);

        LineDataSet lineDataSet1 = new LineDataSet(lineEntries1, "Coins");
        lineDataSet1.setColor(getResources().getColor(R.color.purple_color));
        lineDataSet1.setLineWidth(1f);
        lineDataSet1.setCircleColor(getResources().getColor(R.color.purple_color));
        lineDataSet1.setCircleRadius(1f);
        lineDataSet1.setDrawFilled(true);
        lineDataSet1.setFillColor(getResources().getColor(R.color.purple_color));
        lineDataSet1.setFillAlpha(50);
        lineDataSet1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        lineDataSet1.setDrawValues(false);
        lineDataSet1.setAxisDependency(YAxis.AxisDependency.LEFT);

        LineData lineData = new LineData();
        lineData.addDataSet(lineDataSet1);

        // CombinedData keeps one data object of each kind, so the bar data and the line data both
        // stay set.
        combinedData.setData(barData);
        combinedData.setData(lineData);

        combinedChart.setX(0f);
        combinedChart.setMaxVisibleValueCount(nDetailCnt);

        XAxis xAxis = combinedChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Granularity 1 keeps labels on whole indexes, which the formatter turns back into bucket
        // labels.
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);

        List<MyDashboardInfo> finalList = detailList;
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Casting drops the fraction, and the modulo maps x back into the list; with 24
                // hour buckets an x of 25 gives position 1.
                int position = (int) value % nDetailCnt;
                return finalList.get(position).strVal;
            }
        });

        // The marker gets the same bucket list as the axis labels, with mode 0 here and 1 in the
        // bar chart.
        XYMarkerView markerView = new XYMarkerView(this, detailList, 0);
        markerView.setChartView(combinedChart);
        combinedChart.setMarker(markerView);

        // Each call builds fresh data sets and replaces the chart data, then replays a one-second
        // grow animation.
        combinedChart.setData(combinedData);
        combinedChart.animateY(1000);
        combinedChart.invalidate();
    }

    private void refreshBarChart(int nIndex) {
        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
        List<MyDashboardInfo> detailList = null;
        // Index 0 is minute, 1 hour and anything else day, matching the txtMinute, txtHour2 and
        // txtDay2 labels.
        switch (nIndex) {
            case 0: detailList = mMinuteList; break;
            case 1: detailList = mHourList; break;
            default: detailList = mDayList; break;
        }
        int nDetailCnt = detailList.size();
        for (int i = 0; i < nDetailCnt; i ++) {
            // Only check-ins are charted here; sales are not shown in this chart.
            float fCnt = detailList.get(i).nCheckIns;
            entries.add(new BarEntry(i, fCnt));
        }

        barChart.setX(0f);
        barChart.setMaxVisibleValueCount(nDetailCnt);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);

        List<MyDashboardInfo> finalList = detailList;
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int position = (int) value % nDetailCnt;
                return finalList.get(position).strVal;
            }
        });

        XYMarkerView markerView = new XYMarkerView(this, detailList, 1);
        markerView.setChartView(barChart);
        barChart.setMarker(markerView);

        // Once the chart has a data set, its entries are swapped and the x-axis maximum follows
        // them; the colours set in the else branch stay as first built.
        if (barChart.getData() != null && barChart.getData().getDataSetCount() > 0) {
            ((BarDataSet) barChart.getData().getDataSetByIndex(0)).setValues(entries);
            barChart.getData().notifyDataChanged();
            // Adding 0.25 beyond the last index leaves room for the last bar, e.g. 24 buckets give
            // xMax 23 and an axis maximum of 23.25.
            xAxis.setAxisMaximum(barChart.getData().getXMax() + 0.25f);
            barChart.notifyDataSetChanged();
        } else {
            // First build only: after this the data set exists and later calls go through the
            // branch above.
            BarDataSet set1 = new BarDataSet(entries, getString(R.string.check_ins));
            set1.setColors(ColorTemplate.VORDIPLOM_COLORS);
            set1.setDrawValues(false);

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);

            BarData data = new BarData(dataSets);
            xAxis.setAxisMaximum(data.getXMax() + 0.25f);
            barChart.setData(data);
            // setFitBars adds half a bar width at both ends so the outer bars are not cut off.
            barChart.setFitBars(true);
        }

        barChart.animateY(1000);
        barChart.invalidate();
    }

    /**
     * Nothing to do on touch start or end; the charts redraw on every change of progress.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int index, boolean fromUser) {
        // Also runs on label taps, because they call setProgress; the index is passed straight to
        // the chart refresh as its range.
        if (seekBar.getId() == R.id.seekBar1)
            refreshCombinedChart(index);
        else if (seekBar.getId() == R.id.seekBar2)
            refreshBarChart(index);
    }

    @Override
    public void activityFinish() {
        this.finish();
    }
}
