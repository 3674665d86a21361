/*
 * Receives media shared into the app with ACTION_SEND, turns the shared stream into a file path,
 * marks it as image or video, and forwards it to an editor screen. Signed-out users are sent away
 * with a toast. Non-organizers can only forward videos, which go to the user story editor, while
 * organizers pick Story or Post in a dialog. Each forward returns early when the camera and
 * storage permission check fails, and onMyRequestPermissionsResult retries the chosen route after
 * a grant with request code 1002.
 */
package com.branofen.android.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.listeners.MyRequestPermissionsResultListener;

public class AddContentFromOutsideActivity extends BaseOpenFromOutsideActivity implements MyRequestPermissionsResultListener {

    /**
     * Stays empty unless the intent is an ACTION_SEND with a type, and an empty path makes
     * initView finish the activity.
     */
    private String mStrInputPath = "";
    /**
     * A MIME type that is neither image/ nor video/ leaves this false, so the media is treated as
     * an image.
     */
    private boolean mIsVideo = false;
    /**
     * Remembers the dialog choice so a permission grant can resume the same route.
     */
    private boolean mIsPostSelected = false;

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
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND) && intent.getType() != null) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            if (intent.getType().startsWith("image/")) {
                mIsVideo = false;
            } else if (intent.getType().startsWith("video/")) {
                mIsVideo = true;
            }

            mStrInputPath = MediaUtils.getPath(this, uri);
        }

        // For example, a non-organizer sharing image/jpeg finishes here, while sharing video/mp4
        // goes straight to the user story editor.
        if (TextUtils.isEmpty(mStrInputPath) || (!Global.myInfo.is_organizer && !mIsVideo)) {
            activityFinish();
        } else {
            if (Global.myInfo.is_organizer) {
                selectPostStory();
            } else {
                gotoEditStoryActivity();
            }
        }
    }

    // 사진을 포스팅을 위해서 띄울지 스토리를 위해서 띄울지 선택하는 창을 띄운다.
    // 오가나이저만 포스트를 작성한다
    private void selectPostStory() {
        final String[] selectList = new String[]{"Story", "Post"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_));
        // The dialog can't be cancelled, so the user must pick one of the two routes.
        builder.setCancelable(false);
        builder.setItems(selectList, (dialog, which) -> {
            // Index 0 is Story and 1 is Post, in the order of selectList.
            mIsPostSelected = which != 0;
            if (which == 0) gotoEditStoryActivity();
            else gotoAddMediaActivity();
        });
        builder.show();
    }


    private void gotoEditStoryActivity() {
        if (!MediaUtils.checkCameraStoragePermission(this)) return;

        // Organizers get the organizer story editor, everyone else the user story editor.
        Intent intent = new Intent(AddContentFromOutsideActivity.this, Global.myInfo.is_organizer ? EditStoryActivity.class : EditUserStoryActivity.class);
        intent.putExtra("EXTRA_PATH", mStrInputPath);
        intent.putExtra("EXTRA_IS_VIDEO", mIsVideo);
        startActivity(intent);
    }

    private void gotoAddMediaActivity() {
        if (!MediaUtils.checkCameraStoragePermission(this)) return;

        Intent intent = new Intent(AddContentFromOutsideActivity.this, AddMediaActivity.class);
        intent.putExtra("EXTRA_PATH", mStrInputPath);
        intent.putExtra("EXTRA_IS_VIDEO", mIsVideo);
        startActivity(intent);
    }

    @Override
    public void onMyRequestPermissionsResult(int requestCode, boolean isGranted) {
        // After a grant, the flow the user picked (post or story) is retried.
        if (isGranted && requestCode == 1002) {
            if (mIsPostSelected) gotoAddMediaActivity();
            else gotoEditStoryActivity();
        }
    }
}
