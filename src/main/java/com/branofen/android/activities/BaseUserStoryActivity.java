/*
 * Opens the add-story screen once permission request 1004 is granted; initBaseUserStory must run
 * first to register this listener.
 */
package com.branofen.android.activities;

import com.branofen.android.listeners.MyRequestPermissionsResultListener;

public abstract class BaseUserStoryActivity extends BaseMainActivity implements MyRequestPermissionsResultListener {

    public void initBaseUserStory() {
        setMyRequestPermissionsResultListener(this);
    }

    @Override
    public void onMyRequestPermissionsResult(int requestCode, boolean isGranted) {
        if (isGranted && requestCode == 1004) {
            gotoAddStoryActivity();
        }
    }
}
