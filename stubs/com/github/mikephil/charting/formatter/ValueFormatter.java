// Stand-in for the chart library com.github.mikephil.charting (not served here):
// turns axis and data values into label text.
package com.github.mikephil.charting.formatter;

import java.util.Locale;

public abstract class ValueFormatter {
    /**
     * 3f gives "3" and 2.46f gives "2.5" here; the library returns String.valueOf(value), "3.0".
     */
    public String getFormattedValue(float value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ENGLISH, "%.1f", value);
    }
}
