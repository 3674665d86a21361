/*
 * Robolectric test that drives AdMobTestActivity through the Host helpers, waiting with Host.idle
 * between steps so the ad loads and timers can finish. It checks the banner and native ad texts,
 * the refresh counters after a longer wait, and one interstitial load, show and dismiss cycle. It
 * then loads a native ad directly with AdLoader and shows it in AdNativeFragment over the same
 * screen until its close button removes it.
 */
package com.branofen.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.branofen.android.activities.AdMobTestActivity;
import com.branofen.android.fragments.AdNativeFragment;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

    /** J34: the ad test screen shows a banner and a native ad, refreshes them, and loads then shows an interstitial once. */
    @Test
    public void adTestScreenShowsBannerNativeAndInterstitial() {
        Host host = new Host();
        Activity screen = host.start(new Intent(RuntimeEnvironment.getApplication(), AdMobTestActivity.class));
        // Gives the banner and native requests time to complete before the screen's texts are
        // read.
        Host.idle(500);
        List<String> texts = Host.texts(screen);
        // The full text list is the failure message, so a failing run shows what the screen
        // actually displayed.
        assertTrue(texts.toString(), texts.contains("Test ad\nca-app-pub-0000000000000000/0000000004"));   // the banner
        assertTrue(texts.contains("Test ad") && texts.contains("ca-app-pub-0000000000000000/0000000006"));  // the native ad
        // The native ad is the only view placed in the container.
        assertEquals(1, ((FrameLayout) screen.findViewById(R.id.frameAdContainer)).getChildCount());
        // The longer wait lets the screen's refresh timers run, and the counters text then reports
        // one native load and two banner loads.
        Host.idle(5000);
        assertTrue(Host.texts(screen).contains("Native: 1\nBanner : 2"));

        // The first tap only loads the ad, and the button's label switches to its show state.
        Host.click(screen, R.id.btnInterstitial);
        assertEquals("Show Interstitial", ((TextView) screen.findViewById(R.id.btnInterstitial)).getText().toString());
        Host.click(screen, R.id.btnInterstitial);
        // The interstitial appears as a Dialog, so it is taken from the latest dialog Robolectric
        // has recorded.
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ((FrameLayout) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The click on the ad's first content view closes it; the wait lets the dismissal run.
        Host.idle(200);
        assertFalse(ad.isShowing());
        // shown once: the next tap loads a new one
        assertEquals("Load Interstitial", ((TextView) screen.findViewById(R.id.btnInterstitial)).getText().toString());

        // the app's native-ad sheet, as App.showNativeAd puts it over a screen
        List<com.google.android.gms.ads.nativead.NativeAd> loaded = new ArrayList<>();
        // Loads through the plain AdLoader API into a list; get(0) below throws if no ad arrived
        // during the wait.
        new AdLoader.Builder(screen, "ca-app-pub-0000000000000000/0000000000").forNativeAd(loaded::add).build()
                .loadAd(new AdRequest.Builder().build());
        Host.idle(100);
        AdNativeFragment sheet = new AdNativeFragment(loaded.get(0));
        // The tag passed is the fragment's own, which is null before it is added.
        sheet.show(((FragmentActivity) screen).getSupportFragmentManager(), sheet.getTag());
        Host.idle(300);
        assertEquals("Test ad", ((TextView) sheet.getDialog().findViewById(R.id.txtHeadLine)).getText().toString());
        sheet.getDialog().findViewById(R.id.btnClose).performClick();
        Host.idle(300);
        // After the close button, the fragment is no longer attached to the activity.
        assertFalse(sheet.isAdded());
    }
}
