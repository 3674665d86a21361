// Stand-in for the chart library com.github.mikephil.charting (not served here):
// the chart description; it has no text unless given one, so only its switch is kept.
package com.github.mikephil.charting.components;

/**
 * Never drawn in this stub, unlike the library, which draws an enabled description's text.
 */
public class Description extends ComponentBase {
}
