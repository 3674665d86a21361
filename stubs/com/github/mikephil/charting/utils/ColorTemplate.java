// Stand-in for the chart library com.github.mikephil.charting (not served here):
// ready-made colour lists.
package com.github.mikephil.charting.utils;

/**
 * These colour values differ from the library's VORDIPLOM_COLORS.
 */
public class ColorTemplate {
    /** Soft pastel colours (yellow, green, blue, peach, pink). */
    public static final int[] VORDIPLOM_COLORS = {
            0xFFF5E08C, 0xFFB5E3A1, 0xFF9CCBEB, 0xFFF7C49A, 0xFFEFA7C0
    };
}
