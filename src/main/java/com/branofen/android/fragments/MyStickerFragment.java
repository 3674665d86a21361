/*
 * Presents a full-height bottom sheet with three swipeable sticker pages and a tab indicator. The
 * sheet passes the chosen sticker bitmap or emoji to a MyStickerListener and then closes. Each
 * page is a MySubStickerFragment told its index through the "EXTRA_TYPE" argument. onStickerClick
 * and onEmojiClick are package-level entry points that forward to the listener and dismiss.
 */
package com.branofen.android.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * MySticker class
 */

public class MyStickerFragment extends BottomSheetDialogFragment {

    private BaseActivity                            mActivity;
    private MyStickerListener                       mMyStickerListener;

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {

            if (newState == BottomSheetBehavior.STATE_HIDDEN) {

                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    /**
     ***    ViewPager2 Adapter
     */

    private class ViewPagerAdapter extends FragmentStateAdapter {

        /**
         * Pages belong to the host activity's lifecycle, so mActivity must be set before the
         * adapter is built in setupDialog.
         */
        ViewPagerAdapter() {

            super(mActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int i) {

            Bundle bundle = new Bundle();
            bundle.putInt("EXTRA_TYPE", i);

            MySubStickerFragment myStickerFragment = new MySubStickerFragment();
            myStickerFragment.setArguments(bundle);

            return myStickerFragment;
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

    /**
     ***    Constructor
     */

    public MyStickerFragment() {

    }

    public MyStickerFragment(BaseActivity activity, MyStickerListener listener) {

        mActivity = activity;
        mMyStickerListener = listener;
    }

    /**
     * Forwards only if a listener is set, since a system re-created sheet has none. It closes the
     * sheet in either case.
     */
    void onStickerClick(Bitmap bitmap) {

        if ( mMyStickerListener != null ) {

            mMyStickerListener.onStickerClick(bitmap);
        }

        dismiss();
    }

    void onEmojiClick(String strEmoji) {

        if ( mMyStickerListener != null ) {

            mMyStickerListener.onEmojiClick(strEmoji);
        }

        dismiss();
    }

    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // Unlike the other sheets, a re-created sticker sheet keeps working by taking the current
        // activity. It then shows no listener result.
        if ( mActivity == null ) {

            mActivity = (BaseActivity) getActivity();
        }

        final View view = View.inflate(getContext(), R.layout.fragment_my_sticker, null);
        dialog.setContentView(view);

        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams()).getBehavior();
        if( behavior instanceof BottomSheetBehavior ) {

            ((BottomSheetBehavior) behavior).addBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        // The full-height setup waits until the dialog is shown, when the sheet container can be
        // found.
        dialog.setOnShowListener(di -> setupFullHeight((BottomSheetDialog) di));

        view.findViewById(R.id.btnClose).setOnClickListener(view1 -> dismiss());

        ((View) view.getParent()).setBackgroundColor(Color.TRANSPARENT);

        ViewPager2 viewPager2 = view.findViewById(R.id.viewPager2);
        // A limit above the page count of 3 keeps all pages created while swiping.
        viewPager2.setOffscreenPageLimit(4);
        viewPager2.setAdapter(new ViewPagerAdapter());

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        // The empty configure callback leaves the tabs unlabelled, so they serve only as a page
        // indicator.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager2, true, (tab, position) -> {});
        tabLayoutMediator.attach();
    }

    /**
     * Sets the sheet container to the activity's stored screen height and expands it, so it opens
     * fully rather than at its peek height. Nothing changes if the container is missing.
     */
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {

        FrameLayout bottomSheet =  bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

        if ( bottomSheet != null ) {

            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

            if ( layoutParams != null ) {

                layoutParams.height = mActivity.mScreenHeight;
            }

            bottomSheet.setLayoutParams(layoutParams);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /*************************************************************************************************************************
     *     Interface for callback
     *************************************************************************************************************************/

    public interface MyStickerListener {

        void onStickerClick(Bitmap bitmap);
        void onEmojiClick(String strEmoji);
    }
}
