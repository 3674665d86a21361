/*
 * One dashboard row: minute-to-year time fields with a text value, counts of tickets, check-ins
 * and coins, and gross and net amounts stored as floats.
 */
package com.branofen.android.structures;

public class MyDashboardInfo {

    public int nMinute = 0;
    public int nHour = 0;
    public int nDay = 0;
    public int nWeek = 0;
    public int nMonth = 0;
    public int nYear = 0;
    public String strVal = "";

    public int nTickets = 0;
    public int nCheckIns = 0;
    public float nGross = 0;
    public float nNet = 0;
    public int nCoins = 0;
}
