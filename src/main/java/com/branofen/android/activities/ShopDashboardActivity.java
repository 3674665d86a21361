/*
 * Builds a sales dashboard for the current shop item from the cached price list and sale list.
 * onResume registers both cache listeners with loadData, and onPause clears them. loadData copies
 * category names onto sales and passes them to refreshPage. refreshPage rebuilds five rolling
 * time-bucket lists, totals net sales, coins, sold tickets and check-ins into the summary views
 * and rings, then redraws both charts. Each seek bar picks which bucket list its chart plots, and
 * the bucket lists and mPriceList are the state shared between the refresh and the chart code.
 * mItemInfo has to be set before onResume reads its item_id.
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
import com.branofen.android.structures.ShopPriceInfo;
import com.branofen.android.structures.ShopSaleInfo;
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
 * Both seek bars use this activity as their listener, and onProgressChanged tells them apart by
 * view id.
 */
public class ShopDashboardActivity extends BaseShopBoomMenuActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Plots net sales as bars and coins as a line over the hour, day, week or month buckets chosen
     * by seekBar1.
     */
    private CombinedChart combinedChart;
    /**
     * Plots check-in counts over the 5-minute, hour or day buckets chosen by seekBar2.
     */
    private BarChart barChart;
    private CircleProgressBar progressTicketSold, progressCheckIns;
    /**
     * Holds 24 five-minute slots covering the last two hours, refilled on every refreshPage.
     */
    private List<MyDashboardInfo> mMinuteList = new ArrayList<>();
    /**
     * Holds 24 hour-of-day slots ending at the current hour.
     */
    private List<MyDashboardInfo> mHourList = new ArrayList<>();
    /**
     * Holds 31 calendar-day slots ending today.
     */
    private List<MyDashboardInfo> mDayList = new ArrayList<>();
    /**
     * Holds 52 week-of-year slots, with the current week last.
     */
    private List<MyDashboardInfo> mWeekList = new ArrayList<>();
    /**
     * Holds 12 month slots, with the current month last.
     */
    private List<MyDashboardInfo> mMonthList = new ArrayList<>();
    /**
     * Holds the price categories. refreshPage resets their checkins_quantity and recounts it, and
     * showCategoryViews reads it.
     */
    private List<ShopPriceInfo> mPriceList = new ArrayList<>();
    /**
     * seekBar1 takes positions 0 to 3 for the combined chart, and seekBar2 takes positions 0 to 2
     * for the bar chart.
     */
    private SeekBar seekBar1, seekBar2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        commonInit();
        initBoomMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With both listeners cleared, cache updates no longer call loadData while the activity is
        // paused. onResume registers them again.
        mApp.mGetShopPriceListListener = null;
        mApp.mGetShopSaleListListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both listeners run loadData, which rereads both lists. An update to either list
        // therefore rebuilds the whole page.
        mApp.setShopPriceListener(mItemInfo.item_id, this::loadData);
        mApp.setShopSaleListener(mItemInfo.item_id, this::loadData);
    }

    @Override
    public void activityFinish() {
        finish();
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
        setTextOnView(R.id.txtSold, getString(R.string.sold));
        findViewById(R.id.btnBoomMenu).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutNetSalesInEuro).setOnClickListener(view -> {
            gotoOtherActivity(ShopFinancialOverviewActivity.class);
        });
        findViewById(R.id.layoutNetSalesInCoins).setOnClickListener(view -> {
            gotoOtherActivity(ShopCoinOverviewActivity.class);
        });
        findViewById(R.id.layoutSoldTickets).setOnClickListener(view -> {
            gotoOtherActivity(ShopOrdersActivity.class);
        });
        // The range labels only move the seek bar. The chart redraws through onProgressChanged
        // when the value actually changes.
        findViewById(R.id.txtHour1).setOnClickListener(view -> seekBar1.setProgress(0));
        findViewById(R.id.txtDay1).setOnClickListener(view -> seekBar1.setProgress(1));
        findViewById(R.id.txtWeek).setOnClickListener(view -> seekBar1.setProgress(2));
        findViewById(R.id.txtMonth).setOnClickListener(view -> seekBar1.setProgress(3));

        findViewById(R.id.txtMinute).setOnClickListener(view -> seekBar2.setProgress(0));
        findViewById(R.id.txtHour2).setOnClickListener(view -> seekBar2.setProgress(1));
        findViewById(R.id.txtDay2).setOnClickListener(view -> seekBar2.setProgress(2));

        seekBar1.setOnSeekBarChangeListener(this);
        seekBar2.setOnSeekBarChangeListener(this);

        // Only styling is applied here. Data is attached later by refreshCombinedChart and
        // refreshBarChart.
        initCombineChart();

        initBarChart();

        // get current item information.(shop item information)
        mItemInfo = PaperUtils.getCurShopItemInfo();
    }

    /**
     * Joins each sale to the first price with an equal price_id and copies its price_name onto the
     * sale object in place. Sales with no matching price keep the name they had. Every sale is
     * passed on, matched or not.
     */
    private void loadData() {
        List<ShopSaleInfo> nList = new ArrayList<>();
        mPriceList = PaperUtils.getShopPriceList(mItemInfo.item_id);
        List<ShopSaleInfo> saleList = PaperUtils.getShopSaleList(mItemInfo.item_id);
        for(ShopSaleInfo info : saleList) {
            for (ShopPriceInfo priceInfo : mPriceList) {
                // The sale's price_id is the receiver of equals, so a sale must carry a non-null
                // price_id.
                if (info.price_id.equals(priceInfo.price_id)) {
                    info.price_name = priceInfo.price_name;
                    break;
                }
            }
            nList.add(info);
        }

        refreshPage(nList);

    }

    /**
     * On a null or empty list it returns at once, so the previous totals, rings, bucket lists and
     * charts stay on screen.
     */
    private void refreshPage(List<ShopSaleInfo> orderList) {

        if (orderList == null || orderList.isEmpty()) {
            return;
        }

        mMinuteList.clear();
        mHourList.clear();
        mDayList.clear();
        mWeekList.clear();
        mMonthList.clear();

        int nCheckIns = 0, nTotalTickets = 0, nSoldTickets = 0;
        float dTotalNetSales = 0.0f;
        int nTotalCoins = 0;
        // Resetting checkins_quantity stops repeated refreshes from adding to old counts.
        // nTotalTickets sums total_quantity over all categories.
        for (int i = 0; i < mPriceList.size(); i++) {
            mPriceList.get(i).checkins_quantity = 0;
            nTotalTickets += mPriceList.get(i).total_quantity;
        }

        Calendar curCal = Calendar.getInstance();
        // Starting two hours back and adding 5 minutes 24 times ends the calendar at now. The
        // minute is floored to a multiple of 5. At 14:37 the first slot is 12:42, labelled
        // "12:40", and the last is 14:37, labelled "14:35".
        curCal.add(Calendar.HOUR, -2);
        for (int i = 1; i <= 24; i++) {
            curCal.add(Calendar.MINUTE, 5);
            MyDashboardInfo item = new MyDashboardInfo();
            item.nMinute = curCal.get(Calendar.MINUTE) / 5 * 5;
            item.nHour = curCal.get(Calendar.HOUR_OF_DAY);
            item.nYear = curCal.get(Calendar.YEAR);
            item.nMonth = curCal.get(Calendar.MONTH);
            item.nDay = curCal.get(Calendar.DAY_OF_MONTH);
            item.strVal = String.format(Locale.ENGLISH, "%02d:%02d", item.nHour, item.nMinute);
            mMinuteList.add(item);
        }
        // The calendar is back at now, so going back 24 hours and stepping 1 hour at a time ends
        // at the current hour. At 14:37 the labels run from "15:00" to "14:00". Slots store only
        // the hour of day, so setHourInfo pools that hour from any date.
        curCal.add(Calendar.HOUR, -24);
        for (int i = 1; i <= 24; i++) {
            curCal.add(Calendar.HOUR, 1);
            MyDashboardInfo item = new MyDashboardInfo();
            item.nHour = curCal.get(Calendar.HOUR_OF_DAY);
            item.strVal = String.format(Locale.ENGLISH, "%02d:00", item.nHour);
            mHourList.add(item);
        }
        // Going back 31 days and stepping one day ends on today. Each label is the month name, cut
        // to three letters in the default locale, plus the day number.
        curCal.add(Calendar.DATE, -31);
        for (int i = 1; i <= 31; i++) {
            curCal.add(Calendar.DATE, 1);
            MyDashboardInfo item = new MyDashboardInfo();
            item.nYear = curCal.get(Calendar.YEAR);
            item.nMonth = curCal.get(Calendar.MONTH);
            item.nDay = curCal.get(Calendar.DAY_OF_MONTH);
            item.strVal = getMonthName(item.nMonth) + " " + item.nDay;
            mDayList.add(item);
        }

        // Taken after the day loop, so this is the current week. Slots hold week numbers 1 to 52
        // only, so a WEEK_OF_YEAR of 53 matches no slot.
        int nStartWeek = curCal.get(Calendar.WEEK_OF_YEAR);
        for (int i = 1; i <= 52; i++) {
            MyDashboardInfo item = new MyDashboardInfo();
            // Worked numbers: with nStartWeek = 10, i = 1 gives (10 + 1 - 1) % 52 + 1 = 11 and
            // i = 52 gives 61 % 52 + 1 = 10, the current week last. The results stay in 1..52.
            item.nWeek = (nStartWeek + i - 1) % 52 + 1;
            item.strVal = String.valueOf(item.nWeek);
            mWeekList.add(item);
        }
        // With the current MONTH at 2, i = 1 gives month 3 and i = 12 gives 14 % 12 = 2, so the
        // current month comes last. Labels pass nStartMonth + i unreduced, and getMonthName wraps
        // it itself.
        int nStartMonth = curCal.get(Calendar.MONTH);
        for (int i = 1; i <= 12; i++) {
            MyDashboardInfo item = new MyDashboardInfo();
            item.nMonth = (nStartMonth + i) % 12;
            item.strVal = getMonthName(nStartMonth + i);
            mMonthList.add(item);
        }

        // Every sale counts as sold. Only a sale with a non-null used_at also counts as a
        // check-in.
        for (ShopSaleInfo info : orderList) {

            int nPlusCheckIn = 0;
            if (info.used_at != null) {
                nPlusCheckIn = 1;
                nSoldTickets++;
            } else {
                nSoldTickets++;
            }

            Calendar cal1 = DateUtils.convertCalendarFromTimestamp(info.created_at);
            // The set methods map a null calendar to -1 in every field, which matches no slot.
            Calendar cal2 = DateUtils.convertCalendarFromTimestamp(info.used_at);

            if (info.used_at != null) {
                // Minute slots count check-ins only, keyed by the time the ticket was used.
                setMinuteInfo(cal2);
            }

            // A coin sale adds nothing to net, and its coins are paid_amount minus service_charge
            // truncated by the int cast. Paid 12.5 with charge 0.5 gives 12 coins and net 0, while
            // the same non-coin sale gives net 12.0 and no coins.
            float dNet = info.use_coins ? 0.0f : info.paid_amount - info.service_charge;
            int nCoins = info.use_coins ? (int) (info.paid_amount - info.service_charge) : 0;
            // Hour and day slots take the sale by created time and the check-in by used time. Week
            // and month slots take only the sale, by created time.
            setHourInfo(cal1, cal2, dNet, nCoins, nPlusCheckIn);
            setDayInfo(cal1, cal2, dNet, nCoins, nPlusCheckIn);
            setWeekInfo(cal1, dNet, nCoins);
            setMonthInfo(cal1, dNet, nCoins);

            nCheckIns += nPlusCheckIn;
            dTotalNetSales += dNet;
            nTotalCoins += nCoins;

            // Adds this sale's check-in, if any, to its price category. showCategoryViews(true)
            // reads that count, so it must run after this loop.
            setPriceInfo(info);
        }

        setTextOnView(R.id.txtNetSales, CurrencyUtils.getCurrencyFormat(dTotalNetSales, -1));
        setTextOnView(R.id.txtCoins, ParseUtils.getDecimalFormat(nTotalCoins));
        setTextOnView(R.id.txtTicketsSold, nSoldTickets + " / " + nTotalTickets);
        // With no ticket capacity configured, the ring is set to 0 of 0 rather than to a progress
        // over a zero max.
        if (nTotalTickets > 0) {
            progressTicketSold.setMax(nTotalTickets);
            progressTicketSold.setProgress(nSoldTickets);
        } else {
            progressTicketSold.setMax(0);
            progressTicketSold.setProgress(0);
        }
        // fill category sold value
        showCategoryViews(false);

        setTextOnView(R.id.txtTotalCheckIns, nCheckIns);
        setTextOnView(R.id.txtCheckIns, nCheckIns + " / " + nSoldTickets);
        if (nSoldTickets > 0) {
            progressCheckIns.setMax(nSoldTickets);
            progressCheckIns.setProgress(nCheckIns);
        } else {
            progressCheckIns.setMax(0);
            progressCheckIns.setProgress(0);
        }
        // fill category check-in value.
        showCategoryViews(true);

        // Both charts redraw from the freshly filled buckets at whatever range each seek bar
        // already shows.
        refreshCombinedChart(seekBar1.getProgress());
        refreshBarChart(seekBar2.getProgress());
    }

    /**
     * Rebuilds one ring row per price category. Sold rows show sold_quantity of total_quantity.
     * Check-in rows show checkins_quantity of sold_quantity, so 25 check-ins of 40 sold reads "25
     * / 40". A max of zero or less shows "0 / 0".
     */
    private void showCategoryViews(boolean isShowCheckIn) {
        LinearLayout layoutSoldCat = (LinearLayout) findViewById(
                isShowCheckIn ? R.id.layoutSubCheckIns : R.id.layoutSubSold);
        // Clearing first keeps rows from piling up across refreshes.
        layoutSoldCat.removeAllViews();
        for (int i = 0; i < mPriceList.size(); i++) {
            int nMax = isShowCheckIn ? mPriceList.get(i).sold_quantity : mPriceList.get(i).total_quantity;
            int nValue = isShowCheckIn ? mPriceList.get(i).checkins_quantity : mPriceList.get(i).sold_quantity;
            if (nMax <= 0) {
                nMax = 0;
                nValue = 0;
            }
            View view1 = getLayoutInflater().inflate(R.layout.row_sub_dashboard, null);
            ((CircleProgressBar) view1.findViewById(R.id.circleProgressBar)).setMax(nMax);
            ((CircleProgressBar) view1.findViewById(R.id.circleProgressBar)).setProgress(nValue);
            ((TextView) view1.findViewById(R.id.txtCategory)).setText(mPriceList.get(i).price_name);
            ((TextView) view1.findViewById(R.id.txtValue)).setText(String.format(Locale.ENGLISH, "%d / %d", nValue, nMax));

            layoutSoldCat.addView(view1);
        }
    }

    /**
     * Adds one to the first category whose price_id equals the sale's, and only when used_at is
     * set. A sale with no matching category adds to none.
     */
    private void setPriceInfo(ShopSaleInfo info) {
        for (int i = 0; i < mPriceList.size(); i++) {
            if (mPriceList.get(i).price_id.equals(info.price_id)) {
                mPriceList.get(i).checkins_quantity += (info.used_at != null) ? 1 : 0;
                break;
            }
        }
    }

    /**
     * num % 12 lets callers pass values up to 23, so 14 gives the name at index 2. Names come from
     * the default locale and are cut to their first three characters when longer.
     */
    private String getMonthName(int num) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        String strMonth = months[num % 12];
        if (strMonth.length() > 3)
            strMonth = strMonth.substring(0, 3);
        return strMonth;
    }

    /**
     * Counts the check-in in the first slot with the same year, month, day and hour whose minute
     * range [nMinute, nMinute + 5) holds the minute. A use at 14:37 lands in the 14:35 slot, and
     * uses older than two hours match nothing.
     */
    private void setMinuteInfo(Calendar calendar) {

        int nCurMinute = (calendar == null) ? -1 : calendar.get(Calendar.MINUTE);
        int nCurHour = (calendar == null) ? -1 : calendar.get(Calendar.HOUR_OF_DAY);
        int nCurYear = (calendar == null) ? -1 : calendar.get(Calendar.YEAR);
        int nCurMonth = (calendar == null) ? -1 : calendar.get(Calendar.MONTH);
        int nCurDay = (calendar == null) ? -1 : calendar.get(Calendar.DAY_OF_MONTH);

        for (int i = 0; i < mMinuteList.size(); i++) {
            if ((nCurYear == mMinuteList.get(i).nYear) && (nCurMonth == mMinuteList.get(i).nMonth)
                    && (nCurDay == mMinuteList.get(i).nDay)
                    && (nCurHour == mMinuteList.get(i).nHour)
                    && (nCurMinute >= mMinuteList.get(i).nMinute) && (nCurMinute < mMinuteList.get(i).nMinute + 5)) {
                mMinuteList.get(i).nCheckIns++;
                break;
            }
        }
    }

    /**
     * There is no break, because the sale's created hour and its check-in hour can fall in
     * different slots, and both are updated in one pass. Check-ins are counted only when nCheckIn
     * is 1.
     */
    private void setHourInfo(Calendar cal1, Calendar cal2, float dNet, int nCoins, int nCheckIn) {
        int nCreatedHour = (cal1 == null) ? -1 : cal1.get(Calendar.HOUR_OF_DAY);
        int nCheckHour = (cal2 == null) ? -1 : cal2.get(Calendar.HOUR_OF_DAY);
        for (int i = 0; i < mHourList.size(); i++) {
            if (nCreatedHour == mHourList.get(i).nHour) {
                mHourList.get(i).nNet += dNet;
                mHourList.get(i).nCoins += nCoins;
                mHourList.get(i).nTickets++;
            }
            if ((nCheckIn == 1) && (nCheckHour == mHourList.get(i).nHour)) {
                mHourList.get(i).nCheckIns++;
            }
        }
    }

    /**
     * Works like setHourInfo but compares the full date, so sales and check-ins outside the 31
     * days shown are ignored.
     */
    private void setDayInfo(Calendar cal1, Calendar cal2, float dNet, int nCoins, int nCheckIn) {
        int nYear1 = (cal1 == null) ? -1 : cal1.get(Calendar.YEAR);
        int nMonth1 = (cal1 == null) ? -1 : cal1.get(Calendar.MONTH);
        int nDay1 = (cal1 == null) ? -1 : cal1.get(Calendar.DAY_OF_MONTH);

        int nYear2 = (cal2 == null) ? -1 : cal2.get(Calendar.YEAR);
        int nMonth2 = (cal2 == null) ? -1 : cal2.get(Calendar.MONTH);
        int nDay2 = (cal2 == null) ? -1 : cal2.get(Calendar.DAY_OF_MONTH);

        for (int i = 0; i < mDayList.size(); i++) {
            if ((nYear1 == mDayList.get(i).nYear) && (nMonth1 == mDayList.get(i).nMonth) && (nDay1 == mDayList.get(i).nDay)) {
                mDayList.get(i).nNet += dNet;
                mDayList.get(i).nCoins += nCoins;
                mDayList.get(i).nTickets++;
            }
            if ((nCheckIn == 1) && (nYear2 == mDayList.get(i).nYear) && (nMonth2 == mDayList.get(i).nMonth) && (nDay2 == mDayList.get(i).nDay)) {
                mDayList.get(i).nCheckIns++;
            }
        }
    }

    /**
     * Updates the first slot with an equal WEEK_OF_YEAR. The year is not compared, so a sale from
     * any year with that week number is counted.
     */
    private void setWeekInfo(Calendar calendar, float dNet, int nCoins) {

        int nWeek = (calendar == null) ? -1 : calendar.get(Calendar.WEEK_OF_YEAR);

        for (int i = 0; i < mWeekList.size(); i++) {
            if (nWeek == mWeekList.get(i).nWeek) {
                mWeekList.get(i).nNet += dNet;
                mWeekList.get(i).nCoins += nCoins;
                mWeekList.get(i).nTickets++;
                break;
            }
        }
    }

    /**
     * Updates the slot with an equal MONTH. Like weeks, sales from any year fall into their month
     * slot.
     */
    private void setMonthInfo(Calendar calendar, float dNet, int nCoins) {

        int nMonth = (calendar == null) ? -1 : calendar.get(Calendar.MONTH);

        for (int i = 0; i < mMonthList.size(); i++) {
            if (nMonth == mMonthList.get(i).nMonth) {
                mMonthList.get(i).nNet += dNet;
                mMonthList.get(i).nCoins += nCoins;
                mMonthList.get(i).nTickets++;
                break;
            }
        }
    }

    private void initCombineChart() {

        combinedChart.getDescription().setEnabled(false);
        combinedChart.setDrawGridBackground(false);
        combinedChart.setDrawBarShadow(false);
        combinedChart.setHighlightFullBarEnabled(false);

        // Bars are drawn first, so the coin line is painted over them.
        combinedChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR,
                CombinedChart.DrawOrder.LINE
        });

        Legend l = combinedChart.getLegend();
        l.setWordWrapEnabled(true);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);

        // The left axis, held in rightAxis, carries both data sets. Its labels are the currency
        // symbol plus getLocalCurrencyValue of the value truncated to an int.
        YAxis rightAxis = combinedChart.getAxisLeft();
        rightAxis.setLabelCount(5, false);
        rightAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format(Locale.ENGLISH, "%s%d",
                        CurrencyUtils.getCurrencySymbol(),
                        (int) (CurrencyUtils.getLocalCurrencyValue(value, -1)));
            }
        });
        rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        rightAxis.setSpaceTop(15f);
        // The axis floor is fixed at zero, and spaceTop adds headroom above the highest value.
        rightAxis.setAxisMinimum(0f);

        YAxis leftAxis = combinedChart.getAxisRight();
        leftAxis.setEnabled(false);
    }

    private void initBarChart() {

        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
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
        });

        barChart.setDrawBarShadow(false);
        barChart.setDrawValueAboveBar(true);
        barChart.getDescription().setEnabled(false);
        barChart.setPinchZoom(false);
        barChart.setDrawGridBackground(false);

        YAxis rightAxis = barChart.getAxisLeft();
        rightAxis.setLabelCount(5, false);
        rightAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Check-in counts are labelled as whole numbers.
                return String.valueOf((int) value);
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

    /**
     * Position 0 plots hours, 1 days, 2 weeks, and any other value months. A new CombinedData is
     * built on every call, replacing the old data.
     */
    private void refreshCombinedChart(int position) {

        ArrayList<BarEntry> barEntries = new ArrayList<>();
        ArrayList<Entry> lineEntries = new ArrayList<>();
        List<MyDashboardInfo> xList = (position == 0) ? mHourList :
                ((position == 1) ? mDayList : ((position == 2) ? mWeekList : mMonthList));
        CombinedData data = new CombinedData();

        final int nCnt = xList.size();

        for (int i = 0; i < nCnt; i++) {
            float dNet = xList.get(i).nNet;
            int nCoins = xList.get(i).nCoins;
            barEntries.add(new BarEntry(i, dNet));
            // Coins are plotted as nCoins / 100 on the same left axis as the net bars, so 250
            // coins sit at 2.5.
            lineEntries.add(new Entry(i, (float) nCoins / 100f));
        }

        BarDataSet barDataSet = new BarDataSet(barEntries, getString(R.string.gross_sales));
        barDataSet.setFormLineWidth(2f);
        barDataSet.setColor(getResources().getColor(R.color.cyan_color));
        barDataSet.setDrawValues(false);
        barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        BarData barData = new BarData();
        barData.addDataSet(barDataSet);

        LineDataSet lineDataSet = new LineDataSet(lineEntries, "Coins");
        lineDataSet.setColor(getResources().getColor(R.color.purple_color));
        lineDataSet.setLineWidth(1f);
        lineDataSet.setCircleColor(getResources().getColor(R.color.purple_color));
        lineDataSet.setCircleRadius(1f);
        lineDataSet.setFillColor(getResources().getColor(R.color.purple_color));
        lineDataSet.setFillAlpha(50);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        lineDataSet.setDrawValues(false);
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        LineData lineData = new LineData();
        lineData.addDataSet(lineDataSet);

        data.setData(barData);
        data.setData(lineData);

        combinedChart.setX(0);
        // Passing the entry count as the max visible value count keeps value drawing allowed for
        // the whole range, though both data sets turn values off.
        combinedChart.setMaxVisibleValueCount(nCnt);
        XAxis xAxis = combinedChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The modulo keeps the index inside the list for axis values at or past nCnt. With
                // the 24-slot hour list, 24 maps back to slot 0.
                int nIndex = ((int) value) % nCnt;
                return xList.get(nIndex).strVal;
            }
        });

        // custom marker
        XYMarkerView markerView = new XYMarkerView(this, xList, 0);
        markerView.setChartView(combinedChart); // For bounds control
        combinedChart.setMarker(markerView); // Set the marker to the chart

        combinedChart.setData(data);
        combinedChart.animateY(1000);
        combinedChart.invalidate();
    }

    /**
     * Position 0 plots the 5-minute slots, 1 the hours, and any other value the days. Bar heights
     * are the nCheckIns counts.
     */
    private void refreshBarChart(int position) {

        ArrayList<BarEntry> yVals = new ArrayList<>();
        List<MyDashboardInfo> xList = (position == 0) ? mMinuteList : ((position == 1) ? mHourList : mDayList);

        final int nCnt = xList.size();
        for (int i = 0; i < nCnt; i++) {
            float dVal = xList.get(i).nCheckIns;
            yVals.add(new BarEntry(i, dVal));
        }

        barChart.setX(0);
        barChart.setMaxVisibleValueCount(nCnt);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);

        xAxis.setLabelCount(7);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int nIndex = ((int) value) % nCnt;
                return xList.get(nIndex).strVal;
            }
        });
        // custom marker
        XYMarkerView markerView = new XYMarkerView(this, xList, 1);
        markerView.setChartView(barChart); // For bounds control
        barChart.setMarker(markerView); // Set the marker to the chart

        // When a data set already exists, its values are replaced in place. The fit-bars setting
        // is applied only when the data is first created.
        if (barChart.getData() != null &&
                barChart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) barChart.getData().getDataSetByIndex(0);
            set1.setValues(yVals);
            barChart.getData().notifyDataChanged();
            // The axis ends a quarter step past the last index, so with 24 entries xMax 23 becomes
            // 23.25.
            xAxis.setAxisMaximum(barChart.getData().getXMax() + 0.25f);
            barChart.notifyDataSetChanged();
        } else {
            BarDataSet set1;

            set1 = new BarDataSet(yVals, getString(R.string.check_ins));
            // The template colors are applied in turn across the bars.
            set1.setColors(ColorTemplate.VORDIPLOM_COLORS);
            set1.setDrawValues(false);
            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            BarData data = new BarData(dataSets);
            xAxis.setAxisMaximum(data.getXMax() + 0.25f);
            barChart.setData(data);
            barChart.setFitBars(true);

        }
        barChart.animateY(1000);
        barChart.invalidate();
    }

    /**
     * This also fires for setProgress calls from the range labels, so fromUser is not checked. The
     * seek bar id picks which chart redraws.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.seekBar1) {
            refreshCombinedChart(progress);
        } else if (seekBar.getId() == R.id.seekBar2) {
            refreshBarChart(progress);
        }
    }

    /**
     * Charts redraw on each progress change, so nothing is needed when a drag starts or stops.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
