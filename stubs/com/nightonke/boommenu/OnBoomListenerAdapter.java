// Stand-in for the BoomMenu library (not served here): the menu's listener; override what you need.
package com.nightonke.boommenu;

import com.nightonke.boommenu.BoomButtons.BoomButton;

/**
 * Only onClicked exists here; the library's adapter also has onBackgroundClick and the boom show
 * and hide callbacks.
 */
public class OnBoomListenerAdapter {
    /** Called when the button at index (the order of addBuilder) is clicked. */
    public void onClicked(int index, BoomButton boomButton) {
    }
}
