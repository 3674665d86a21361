/*
 * Finishes the screen, then opens home when nothing remains beneath it.
 */
package com.branofen.android.activities;

public abstract class BaseOpenFromOutsideActivity extends BaseActivity {

    @Override
    public void activityFinish() {
        finish();

        if (isTaskRoot())
            gotoHomeActivity();
    }
}
