// Stand-in for the BoomMenu library (not served here): the kind of buttons a BoomMenuButton shows.
package com.nightonke.boommenu;

/**
 * The library's ButtonEnum also has SimpleCircle, TextInsideCircle, TextOutsideCircle and Unknown.
 */
public enum ButtonEnum {
    /** Wide buttons with an icon and a text, one under the other. */
    Ham
}
