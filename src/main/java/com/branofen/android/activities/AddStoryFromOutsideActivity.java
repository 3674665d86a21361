/*
 * Takes one image or video shared from another app and opens the story editor on its local path.
 * initView requires a signed-in user, reads the ACTION_SEND stream and MIME type, and resolves a
 * path through MediaUtils. It finishes when no path results, or when a non-organizer shares an
 * image. Organizers go to EditStoryActivity and other users to EditUserStoryActivity, and only
 * after the camera/storage permission check passes. A granted result for request code 1002 retries
 * the launch through the listener registered in initView.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.listeners.MyRequestPermissionsResultListener;

public class AddStoryFromOutsideActivity extends BaseOpenFromOutsideActivity implements MyRequestPermissionsResultListener {

    private boolean mIsVideo = false;
    private String mStrInputPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commonInit();
    }

    @Override
    public void initView() {
        if (!isLoggedIn(false)) {
            showToast(R.string.alert_you_must_sign_in);
            activityFinish();
            return;
        }
        setMyRequestPermissionsResultListener(this);
        Intent intent = getIntent();
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)
                && intent.getType() != null) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // A type that is neither image nor video leaves mIsVideo false, so the item is handled
            // as an image.
            if (intent.getType().startsWith("image/")) {
                mIsVideo = false;
            } else if (intent.getType().startsWith("video/")) {
                mIsVideo = true;
            }
            mStrInputPath = MediaUtils.getPath(this, uri);
        }
        // Non-organizers may share only videos; an image from them ends the activity without
        // opening an editor.
        if (TextUtils.isEmpty(mStrInputPath)
                || (!Global.myInfo.is_organizer && !mIsVideo)) {
            activityFinish();
        } else {
            gotoEditStoryActivity();
        }
    }

    private void gotoEditStoryActivity() {
        // When the check fails, nothing starts and the activity stays open so the permission
        // callback can retry.
        if (MediaUtils.checkCameraStoragePermission(this)) {
            Intent intent = new Intent(this, Global.myInfo.is_organizer ? EditStoryActivity.class : EditUserStoryActivity.class);
            intent.putExtra("EXTRA_PATH", mStrInputPath);
            intent.putExtra("EXTRA_IS_VIDEO", mIsVideo);
            startActivity(intent);
        }
    }

    @Override
    public void onMyRequestPermissionsResult(int requestCode, boolean isGranted) {
        if (isGranted) {
            switch (requestCode) {
                // camera/storage permission request
                case 1002:
                    gotoEditStoryActivity();
                    break;
            }
        }
    }
}
