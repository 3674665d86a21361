/*
 * Test screen that keeps reloading banner and native ads and lets the user load and then show an
 * interstitial ad on demand. initView wires the two buttons and posts adRunnable on a main-thread
 * handler; each run requests a new native ad through refreshNativeAd, replaces the banner through
 * loadBannerAd, shows both counters and schedules itself again five seconds later. The
 * interstitial is held in mInterstitialAd: the button loads one when it is null and shows it
 * otherwise. setInterstitialAd is where every load and show outcome stores the ad, relabels the
 * button and re-enables it. The lifecycle overrides pass pause, resume and destroy on to the
 * current banner view.
 */
package com.branofen.android.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.branofen.android.R;
import com.branofen.android.global.Utils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.rey.material.widget.Button;

import java.util.Locale;

public class AdMobTestActivity extends BaseActivity {

    /**
     * Ad unit IDs used only by this screen, separate from the ones declared in BuildConfig.
     */
    private static final String AD_BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000004";
    private static final String AD_INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000005";
    private static final String AD_NATIVE_UNIT_ID = "ca-app-pub-0000000000000000/0000000006";

    /**
     * Current banner view, null until the first tick of adRunnable creates one.
     */
    private AdView mAdView = null;
    /**
     * A loaded interstitial waiting to be shown; while it is null, the button loads instead of
     * showing.
     */
    private InterstitialAd mInterstitialAd = null;
    /**
     * Native ad now on screen, kept so it can be destroyed when the next one arrives.
     */
    private NativeAd mNativeAd = null;

    private FrameLayout mFrameAdContainer;

    /**
     * mNativeCount counts impressions reported by the native listener, while mBannerCount counts
     * banner requests sent, whether or not they loaded.
     */
    private int mNativeCount = 0;
    private int mBannerCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admob_test);

        commonInit();
    }

    @Override
    protected void onPause() {
        if (mAdView != null) mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) mAdView.resume();
    }

    @Override
    protected void onDestroy() {
        // Only the most recent AdView is destroyed here. loadBannerAd replaces mAdView on every
        // tick and destroys the earlier view before replacing it.
        mHandler.removeCallbacks(adRunnable);
        if (mAdView != null) mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, "AdMob Test");

        mFrameAdContainer = findViewById(R.id.frameAdContainer);

        findViewById(R.id.btnInterstitial).setOnClickListener(view -> {
            // The button stays disabled until setInterstitialAd runs from a load or show callback,
            // which stops a second request while one is in flight.
            view.setEnabled(false);
            // A successful load relabels the button to Show, so the next press takes the show
            // branch.
            if (mInterstitialAd == null) {
                loadInterstitialAd();
            } else {
                mInterstitialAd.show(this);
            }
        });

        // A manual refresh uses the same path as the timer, so the ad on screen is whichever of
        // the overlapping loads delivers last.
        findViewById(R.id.btnNative).setOnClickListener(view -> refreshNativeAd());

        // Starts the repeating refresh loop. onDestroy removes adRunnable from mHandler, which
        // ends the loop.
        mHandler.post(adRunnable);
    }

    /**
     * Bound to the main looper so adRunnable runs on the UI thread, where it touches views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    // Reloads the native and banner ads every 5 seconds and shows the counters.
    private Runnable adRunnable = new Runnable() {
        @Override
        public void run() {
            refreshNativeAd();
            loadBannerAd();
            // The text is set right after the requests are sent, so the banner count already
            // includes this tick (the first tick shows Banner : 1) while native impressions from
            // this tick only show on a later one.
            setTextOnView(R.id.txtCount, String.format(Locale.ENGLISH, "Native: %d\nBanner : %d", mNativeCount, mBannerCount));

            // Reposting itself keeps the loop going, giving one banner and one native request
            // every 5000 ms until onDestroy removes the callback.
            mHandler.postDelayed(this, 5000L);
        }
    };


    private void loadBannerAd() {
        // Create a new ad view.
        if (mAdView != null) mAdView.destroy();
        mAdView = new AdView(this);
        mAdView.setAdUnitId(AD_BANNER_UNIT_ID);

        // Clearing the container first keeps exactly one banner view attached to it.
        mFrameAdContainer.removeAllViews();
        mFrameAdContainer.addView(mAdView);

        // Determine the screen width (less decorations) to use for the ad width.
        AdSize adSize = getAdSize();

        // Set the ad size for the ad view.
        mAdView.setAdSize(adSize);
        // The size is set before loadAd, and the request is sent as soon as the view is attached.
        mAdView.loadAd(new AdRequest.Builder().build());

        mBannerCount++;
    }

    // Determine the screen width (less decorations) to use for the ad width.
    // If the ad hasn't been laid out, default to the full screen width.
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // The container width is 0 before its first layout pass, as on the first tick posted
        // straight from initView.
        float adWidthPixels = mFrameAdContainer.getWidth();
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Converts pixels to dp for the adaptive size call; for example 1080 px at density 2.75
        // gives 392.7, truncated to 392 dp.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    private void setInterstitialAd(InterstitialAd ad) {
        mInterstitialAd = ad;
        // The label shows what the next press will do: load when no ad is held, show when one is.
        setTextOnView(R.id.btnInterstitial, mInterstitialAd == null ? "Load Interstitial" : "Show Interstitial");
        findViewById(R.id.btnInterstitial).setEnabled(true);
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, AD_INTERSTITIAL_UNIT_ID, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);

                Utils.myLog("InterstitialAd is loaded");
                // The ad is stored before the content callback is attached; it can only be shown
                // later, from a button press.
                setInterstitialAd(interstitialAd);

                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);

                        showToast("InterstitialAd - onAdFailedToShowFullScreenContent : [%s]", adError.getMessage());
                        // Dropping the ad makes the next press load a new one instead of retrying
                        // this one.
                        setInterstitialAd(null);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        Utils.myLog("InterstitialAd - onAdShowedFullScreenContent");
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        Utils.myLog("InterstitialAd - onAdDismissedFullScreenContent");
                        // After a dismissal the used ad is cleared, so the button goes back to
                        // Load.
                        setInterstitialAd(null);
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        Utils.myLog("InterstitialAd - onAdImpression");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                showToast("InterstitialAd Error - Domain: %s, Code: %d, message: %s", loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                // Re-enables the button as Load so the user can retry after a failed load.
                setInterstitialAd(null);
            }
        });
    }

    private void refreshNativeAd() {
        // A new loader is built on each call, and each call sends exactly one request.
        AdLoader.Builder builder = new AdLoader.Builder(AdMobTestActivity.this, AD_NATIVE_UNIT_ID);

        builder.forNativeAd(ad -> {
            // An ad that arrives while the activity is finishing or being recreated is destroyed
            // at once instead of being shown.
            if (isFinishing() || isChangingConfigurations()) {
                ad.destroy();
                return;
            }

            if (mNativeAd != null) {
                // Releases the ad being replaced before the new one takes its place.
                mNativeAd.destroy();
            }
            mNativeAd = ad;

            FrameLayout frameLayout = findViewById(R.id.frameAdPlaceHolder);

            // Inflated without a parent; it is attached to the placeholder frame only after it has
            // been filled.
            NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.layout_ad_native, null);
            populateNativeAdView(ad, adView);
            frameLayout.removeAllViews();
            frameLayout.addView(adView);
        });

        // Video assets start with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Utils.myLog("NativeAd - onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                showToast("NativeAd Error - domain: %s, code: %d, message: %s", loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
            }

            @Override
            public void onAdOpened() {
                Utils.myLog("NativeAd - onAdOpened");
            }

            @Override
            public void onAdLoaded() {
                Utils.myLog("NativeAd - onAdLoaded");
            }

            @Override
            public void onAdClicked() {
                Utils.myLog("NativeAd - onAdClicked");
            }

            @Override
            public void onAdImpression() {
                Utils.myLog("NativeAd - onAdImpression");

                // The count rises only when the listener reports an impression, not when an ad
                // loads.
                mNativeCount++;
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        MediaView mediaView = adView.findViewById(R.id.mediaView);
        TextView txtHeadLine = adView.findViewById(R.id.txtHeadLine);
        TextView txtAdvertiser = adView.findViewById(R.id.txtAdvertiser);
        TextView txtBody = adView.findViewById(R.id.txtBody);
        TextView txtPrice = adView.findViewById(R.id.txtPrice);
        TextView txtStore = adView.findViewById(R.id.txtStore);

        ImageView imgAppIcon = adView.findViewById(R.id.imgAppIcon);
        RatingBar ratingStars = adView.findViewById(R.id.ratingStars);
        Button btnAction = adView.findViewById(R.id.btnAction);

        // Registers each asset view with the NativeAdView so the SDK can track clicks and
        // impressions on them.
        adView.setMediaView(mediaView);
        adView.setHeadlineView(txtHeadLine);
        adView.setAdvertiserView(txtAdvertiser);
        adView.setBodyView(txtBody);
        adView.setPriceView(txtPrice);
        adView.setStoreView(txtStore);
        adView.setIconView(imgAppIcon);
        adView.setStarRatingView(ratingStars);
        adView.setCallToActionView(btnAction);

        if (nativeAd.getMediaContent() != null) {
            mediaView.setMediaContent(nativeAd.getMediaContent());
        }

        txtHeadLine.setText(nativeAd.getHeadline());
        // A missing text, rating or button asset is hidden with INVISIBLE, which keeps its space
        // in the layout; a missing icon uses GONE below and collapses.
        if (nativeAd.getAdvertiser() == null) {
            txtAdvertiser.setVisibility(View.INVISIBLE);
        } else {
            txtAdvertiser.setText(nativeAd.getAdvertiser());
            txtAdvertiser.setVisibility(View.VISIBLE);
        }

        if (nativeAd.getBody() == null) {
            txtBody.setVisibility(View.INVISIBLE);
        } else {
            txtBody.setVisibility(View.VISIBLE);
            txtBody.setText(nativeAd.getBody());
        }

        if (nativeAd.getPrice() == null) {
            txtPrice.setVisibility(View.INVISIBLE);
        } else {
            txtPrice.setVisibility(View.VISIBLE);
            txtPrice.setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            txtStore.setVisibility(View.INVISIBLE);
        } else {
            txtStore.setVisibility(View.VISIBLE);
            txtStore.setText(nativeAd.getStore());
        }

        if (nativeAd.getIcon() == null) {
            imgAppIcon.setVisibility(View.GONE);
        } else {
            imgAppIcon.setVisibility(View.VISIBLE);
            imgAppIcon.setImageDrawable(nativeAd.getIcon().getDrawable());
        }

        if (nativeAd.getStarRating() == null) {
            ratingStars.setVisibility(View.INVISIBLE);
        } else {
            ratingStars.setVisibility(View.VISIBLE);
            // The star rating is a Double and is narrowed to float for the RatingBar.
            ratingStars.setRating(nativeAd.getStarRating().floatValue());
        }

        if (nativeAd.getCallToAction() == null) {
            btnAction.setVisibility(View.INVISIBLE);
        } else {
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setText(nativeAd.getCallToAction());
        }

        // Called only after every asset view is registered and filled.
        adView.setNativeAd(nativeAd);

        // getMediaContent() is checked for null here, as above.
        VideoController videoController = nativeAd.getMediaContent() == null ? null : nativeAd.getMediaContent().getVideoController();

        // The end-of-video callback is attached only when the media content really holds a video.
        if (videoController != null && videoController.hasVideoContent()) {
            videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    Utils.myLog("Video status: Video playback has ended.");

                    super.onVideoEnd();
                }
            });
        } else {
            Utils.myLog("Video status: Ad does not contain a video asset.");
        }
    }

    @Override
    public void activityFinish() {
        // Ending this screen only finishes the activity.
        finish();
    }
}
