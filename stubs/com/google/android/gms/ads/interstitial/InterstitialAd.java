// Stand-in for the Google Mobile Ads SDK's InterstitialAd (an ad service): load answers with a plain
// ad; show opens it as a full-screen dialog that a tap closes, reporting through the
// FullScreenContentCallback. An ad shows once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private final String mAdUnitId;
    private FullScreenContentCallback mCallback = new FullScreenContentCallback() {
    };
    private boolean mShown;

    InterstitialAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /**
     * Every call answers on the main thread with a new ad and never calls onAdFailedToLoad, and
     * the context and request are ignored; the SDK fetches an ad over the network and can fail.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd(adUnitId)));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    public void show(Activity activity) {
        if (mShown) {
            mCallback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
            return;
        }
        mShown = true;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView view = new TextView(activity);
        view.setText("Test ad\n" + mAdUnitId);
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
        dialog.setOnShowListener(d -> {
            mCallback.onAdShowedFullScreenContent();
            mCallback.onAdImpression();
        });
        dialog.setOnDismissListener(d -> mCallback.onAdDismissedFullScreenContent());
        dialog.show();
    }
}
