/*
 * Offers a bottom sheet that sends one image or video file to a chosen messaging or social app.
 * Each app row calls shareVideo, which builds a SEND intent with a FileProvider URI and aims it at
 * the first installed activity whose package starts with that app's prefix. If none matches, it
 * shows a toast instead. Closing the sheet, by dragging it away or by cancelling, finishes the
 * host when it is a SwitchActivity.
 */
package com.branofen.android.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.activities.SwitchActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.util.List;

/**
 * MyShare class
 */

public class MyShareFragment extends BottomSheetDialogFragment {
    private BaseActivity        mActivity;
    private boolean             mIsVideo;
    /**
     * File shared by every row; the type of the intent is set from mIsVideo.
     */
    private String              mPath;

    private static final int    TYPE_WHATSAPP = 1;
    private static final int    TYPE_FACEBOOK = 2;
    private static final int    TYPE_SNAPCHAT = 3;
    private static final int    TYPE_INSTAGRAM = 4;

    private BottomSheetBehavior.BottomSheetCallback     mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {

            if (newState == BottomSheetBehavior.STATE_HIDDEN) {

                // Dragged away, the sheet is not dismissed by the dialog itself, so myDismiss must
                // also dismiss it.
                myDismiss(true);
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    /**
     ***    Constructor
     */

    public MyShareFragment() {

    }

    public MyShareFragment(BaseActivity activity, boolean isVideo, String path) {

        mActivity = activity;
        mIsVideo = isVideo;
        mPath = path;
    }

    /**
     * Cancelling already dismisses the dialog, so only the host finish runs here.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {

        myDismiss(false);
        super.onCancel(dialog);
    }

    /**
     * Inflates the share sheet and binds one share target to each app row. Sharing does not close
     * the sheet.
     */
    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // Re-created by the system (rotation, process restore), the sheet has no file to share;
        // the re-created SwitchActivity shows a new one.
        if ( mActivity == null ) {

            dismiss();
            return;
        }

        final View view = View.inflate(getContext(), R.layout.fragment_my_share, null);
        dialog.setContentView(view);

        ((View) view.getParent()).setBackgroundColor(Color.TRANSPARENT);
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams()).getBehavior();

        if( behavior instanceof BottomSheetBehavior ) {

            ((BottomSheetBehavior) behavior).addBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        view.findViewById(R.id.layoutWhatsApp).setOnClickListener(view1 -> shareVideo(TYPE_WHATSAPP));

        view.findViewById(R.id.layoutFacebook).setOnClickListener(view1 -> shareVideo(TYPE_FACEBOOK));

        view.findViewById(R.id.layoutSnapchat).setOnClickListener(view1 -> shareVideo(TYPE_SNAPCHAT));

        view.findViewById(R.id.layoutInstagram).setOnClickListener(view1 -> shareVideo(TYPE_INSTAGRAM));
    }

    /**
     * Finishes the host only when it is a SwitchActivity, so the sheet there acts as the end of
     * the activity. bDismiss is false when the dialog is already closing.
     */
    private void myDismiss(boolean bDismiss) {

        if (mActivity instanceof SwitchActivity) {

            mActivity.activityFinish();
        }

        if (bDismiss) {

            dismiss();
        }
    }

    private void shareVideo(int type) {

        // The authority is the app's package name plus ".provider". The URI is readable by the
        // receiver because of the grant flag added below.
        Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".provider", new File(mPath));

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType(mIsVideo ? "video/mp4" : "image/jpeg");

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String strPackage = "", strAppName = "";

        if (type == TYPE_WHATSAPP) {

            strPackage = "com.whatsapp";
            strAppName = "WhatsApp";
        } else if (type == TYPE_FACEBOOK) {

            strPackage = "com.facebook.katana";
            strAppName = "Facebook";
        } else if (type == TYPE_SNAPCHAT) {

            strPackage = "com.snapchat.android";
            strAppName = "Snapchat";
        } else if (type == TYPE_INSTAGRAM) {

            strPackage = "com.instagram.android";
            strAppName = "Instagram";
        }

        // A type other than the four known constants leaves strPackage empty, and the method then
        // does nothing.
        if (!TextUtils.isEmpty(strPackage)) {

            boolean found = false;
            // Only apps that accept this SEND intent are listed, so a package that is installed
            // but cannot take this type is treated as missing.
            List<ResolveInfo> resInfoList = mActivity.getPackageManager().queryIntentActivities(intent, 0);

            for (ResolveInfo resolveInfo : resInfoList) {

                String packageName = resolveInfo.activityInfo.packageName;

                // A prefix match means the first listed activity from any package starting with
                // the prefix wins. For example, "com.whatsapp.w4b" also matches the WhatsApp row.
                if (packageName.toLowerCase().startsWith(strPackage)) {

                    intent.setPackage(packageName);
                    found = true;
                    break;
                }
            }

            if (found) {

                mActivity.startActivity(intent);
            } else {

                mActivity.showToast(R.string.alert__is_not_installed_on_your_device, strAppName);
            }
        }
    }
}
