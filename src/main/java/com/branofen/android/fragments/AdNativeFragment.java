/*
 * Shows a Google Mobile Ads native ad in a bottom sheet that the user can swipe away. setupDialog
 * inflates the sheet, clears its container's background, adds a callback that dismisses once the
 * sheet is hidden, then builds the ad view through populateNativeAdView and schedules an automatic
 * close. populateNativeAdView registers each asset view with the SDK, fills or hides it from the
 * ad, and finally attaches the ad. The ad is set only through the one-argument constructor;
 * without it, populateNativeAdView throws inside setupDialog's try, the exception is printed, and
 * the placeholder stays empty.
 */
package com.branofen.android.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.branofen.android.R;
import com.branofen.android.global.Utils;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.rey.material.widget.Button;

public class AdNativeFragment extends BottomSheetDialogFragment {
    private NativeAd mNativeAd;
    /**
     * Turns a swipe to the hidden state into a real dismissal. dismiss() throws
     * IllegalStateException once the fragment state is saved, so failures are printed instead of
     * crashing.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    /**
     * Needed when the system re-creates the fragment; it leaves mNativeAd null.
     */
    public AdNativeFragment() {
    }

    public AdNativeFragment(NativeAd nativeAd) {
        mNativeAd = nativeAd;
    }

    /**
     * setupDialog is marked restricted to the library, hence the lint suppression.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.fragment_ad_native, null);
        dialog.setContentView(contentView);

        ((View) contentView.getParent()).setBackgroundColor(Color.TRANSPARENT);
        // The behavior comes from the container's CoordinatorLayout params; the instanceof check
        // skips the callback if it is null or of another kind.
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams()).getBehavior();

        if (behavior instanceof BottomSheetBehavior) {
            BottomSheetBehavior bottomSheetBehavior = ((BottomSheetBehavior) behavior);
            bottomSheetBehavior.addBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        try {
            FrameLayout frameLayout = contentView.findViewById(R.id.frameAdPlaceHolder);
            // Inflated with no parent, filled while detached, and only then added to the
            // placeholder.
            NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.layout_ad_native, null);
            populateNativeAdView(adView);
            // Clears anything already in the placeholder so it holds exactly one ad view.
            frameLayout.removeAllViews();
            frameLayout.addView(adView);
            // Close the ad sheet automatically after 10 seconds
            frameLayout.postDelayed(this::dismissAllowingStateLoss, 10000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void populateNativeAdView(NativeAdView adView) {
        // The close button closes the sheet directly, apart from the 10-second timer.
        adView.findViewById(R.id.btnClose).setOnClickListener(v -> dismiss());

        MediaView mediaView = adView.findViewById(R.id.mediaView);
        TextView headlineView = adView.findViewById(R.id.txtHeadLine);
        TextView advertiserView = adView.findViewById(R.id.txtAdvertiser);
        TextView bodyView = adView.findViewById(R.id.txtBody);
        TextView priceView = adView.findViewById(R.id.txtPrice);
        TextView storeView = adView.findViewById(R.id.txtStore);
        ImageView iconView = adView.findViewById(R.id.imgAppIcon);
        RatingBar starRating = adView.findViewById(R.id.ratingStars);
        Button btnAction = adView.findViewById(R.id.btnAction);

        // Registering each asset view tells the SDK which view holds which asset, so it can
        // attribute clicks and impressions to them.
        adView.setMediaView(mediaView);
        adView.setHeadlineView(headlineView);
        adView.setAdvertiserView(advertiserView);
        adView.setBodyView(bodyView);
        adView.setPriceView(priceView);
        adView.setStoreView(storeView);
        adView.setIconView(iconView);
        adView.setStarRatingView(starRating);
        adView.setCallToActionView(btnAction);

        if(mNativeAd.getMediaContent()!=null) {
            mediaView.setMediaContent(mNativeAd.getMediaContent());
        }

        headlineView.setText(mNativeAd.getHeadline());
        // Missing optional assets become INVISIBLE, so they keep their space and the layout does
        // not shift. The icon uses GONE instead, so it takes no space.
        if(mNativeAd.getAdvertiser() == null) {
            advertiserView.setVisibility(View.INVISIBLE);
        }
        else {
            advertiserView.setText(mNativeAd.getAdvertiser());
            advertiserView.setVisibility(View.VISIBLE);
        }

        if(mNativeAd.getBody() == null)
            bodyView.setVisibility(View.INVISIBLE);
        else {
            bodyView.setVisibility(View.VISIBLE);
            bodyView.setText(mNativeAd.getBody());
        }

        if(mNativeAd.getPrice() == null)
            priceView.setVisibility(View.INVISIBLE);
        else {
            priceView.setVisibility(View.VISIBLE);
            priceView.setText(mNativeAd.getPrice());
        }

        if(mNativeAd.getStore() == null)
            storeView.setVisibility(View.INVISIBLE);
        else {
            storeView.setVisibility(View.VISIBLE);
            storeView.setText(mNativeAd.getStore());
        }

        if(mNativeAd.getIcon() == null)
            iconView.setVisibility(View.GONE);
        else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(mNativeAd.getIcon().getDrawable());
        }

        if(mNativeAd.getStarRating() == null)
            starRating.setVisibility(View.INVISIBLE);
        else {
            starRating.setVisibility(View.VISIBLE);
            // The SDK gives the rating as a Double; RatingBar needs a float.
            starRating.setRating(mNativeAd.getStarRating().floatValue());
        }

        if(mNativeAd.getCallToAction() == null)
            btnAction.setVisibility(View.INVISIBLE);
        else {
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setText(mNativeAd.getCallToAction());
        }

        // Called last, after every asset view is registered and filled, to bind the ad to this
        // view.
        adView.setNativeAd(mNativeAd);

        // getMediaContent() is null-checked here as above.
        VideoController mVideoController = mNativeAd.getMediaContent() == null ? null : mNativeAd.getMediaContent().getVideoController();
        if(mVideoController != null && mVideoController.hasVideoContent()) {
            // Only the end-of-video event is overridden, and it just logs; the other lifecycle
            // events keep their default behaviour.
            mVideoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    Utils.myLog("Video status: Video playback has ended.");
                    super.onVideoEnd();
                }
            });
        }
        else {
            Utils.myLog("Video status: Ad does not contain a video asset.");
        }
    }
}
