// Stand-in for the EasingInterpolator library (not served here; the served shinebutton needs it):
// the easing curves; shinebutton uses QUART_OUT.
package com.daasuu.ei;

public enum Ease {
    /** Fast start, slowing down to the end: 1 - (1 - t)^4. */
    QUART_OUT
}
