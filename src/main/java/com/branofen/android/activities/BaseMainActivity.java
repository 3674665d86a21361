/*
 * Gives main-screen activities a shared bottom navigation bar, an unread-notification badge and
 * back-press handling. setBottomBar shows the bar, wires its five buttons and picks the icons,
 * then highlights the tab that matches the current activity. Each tab move goes through
 * gotoOtherActivity, which keeps the home screen in the back stack but finishes other screens.
 * activityFinish needs a second back press within the interval to close the whole task while the
 * bar is visible. Otherwise it finishes this screen alone and falls back to home when nothing
 * remains beneath it.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.Utils;

public abstract class BaseMainActivity extends BaseActivity {

    /**
     * Window in milliseconds within which a second back press exits the app.
     */
    private static final long BACK_PRESS_TIME_INTERVAL = 3000;
    /**
     * Starts at zero, so the first back press always falls outside the window and only shows the
     * toast.
     */
    private long mPrevBackPressed = 0;

    //======================================================================================================================================
    // public methods
    //======================================================================================================================================
    public void setBottomBar() {
        findViewById(R.id.layoutBottomBar).setVisibility(View.VISIBLE);

        // On the home screen the first tab gets no listener, since it would only reopen the same
        // screen.
        boolean isHome = this instanceof HomeActivity;
        
        if (!isHome)
            findViewById(R.id.layoutBottomMenu1).setOnClickListener(view -> gotoOtherActivity(HomeActivity.class));
        
        findViewById(R.id.layoutBottomMenu2).setOnClickListener(view -> startActivity(new Intent(BaseMainActivity.this, GeneralSearchActivity.class)));
        findViewById(R.id.layoutBottomMenu3).setOnClickListener(view -> {
            // Logged-in organizers add media, and other users add a story or open the story view.
            // A user who is not logged in and has an empty id still reaches the story view;
            // otherwise the tap does nothing.
            if (isLoggedIn(true))
                if (Global.myInfo.is_organizer)
                    gotoOtherActivity(AddMediaActivity.class);
                else
                    if (BaseMainActivity.this instanceof BaseUserStoryActivity)
                        gotoAddStoryActivity();
                    else
                        gotoOtherActivity(UserStoryViewActivity.class);
            else if (TextUtils.isEmpty(Global.myId))
                gotoOtherActivity(UserStoryViewActivity.class);
        });
        findViewById(R.id.layoutBottomMenu4).setOnClickListener(view -> {
            // A genre index of -1 opens AsymmetricActivity; any other index opens EventActivity.
            if (Global.curGenreIndex == -1)
                gotoOtherActivity(AsymmetricActivity.class);
            else
                gotoOtherActivity(EventActivity.class);
        });
        findViewById(R.id.layoutBottomMenu5).setOnClickListener(view -> gotoOtherActivity(isLoggedIn(false) ? ProfileActivity.class : LoginActivity.class));

        ((ImageView) findViewById(R.id.imgBottomMenu1)).setColorFilter(ContextCompat.getColor(BaseMainActivity.this, R.color.bottom_menu_normal_color), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.imgBottomMenu2)).setColorFilter(ContextCompat.getColor(BaseMainActivity.this, R.color.bottom_menu_normal_color), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.imgBottomMenu4)).setColorFilter(ContextCompat.getColor(BaseMainActivity.this, R.color.bottom_menu_normal_color), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.imgBottomMenu5)).setColorFilter(ContextCompat.getColor(BaseMainActivity.this, R.color.bottom_menu_normal_color), PorterDuff.Mode.SRC_IN);

        // The middle tab is never tinted; its look comes from swapping the image by role and by
        // whether this is a story screen.
        if (Global.myInfo.is_organizer) {
            if (this instanceof BaseUserStoryActivity)
                ((ImageView) findViewById(R.id.imgBottomMenu3)).setImageResource(R.drawable.ic_bottom_dark3_1);
            else
                ((ImageView) findViewById(R.id.imgBottomMenu3)).setImageResource(R.drawable.ic_main_bottom_add_media);
        } else {
            if (this instanceof BaseUserStoryActivity)
                ((ImageView) findViewById(R.id.imgBottomMenu3)).setImageResource(R.drawable.ic_bottom_dark3_2);
            else
                ((ImageView) findViewById(R.id.imgBottomMenu3)).setImageResource(R.drawable.ic_main_bottom_user_story);
        }

        // Only the home, asymmetric and event screens highlight a tab; on every other screen all
        // tabs keep the normal color.
        ImageView  selectedImage = null;
        if (isHome)
            selectedImage = findViewById(R.id.imgBottomMenu1);
        else if (this instanceof AsymmetricActivity || this instanceof EventActivity)
            selectedImage = findViewById(R.id.imgBottomMenu4);
        
        if (selectedImage != null)
            selectedImage.setColorFilter(ContextCompat.getColor(BaseMainActivity.this, R.color.bottom_menu_selected_color), PorterDuff.Mode.SRC_IN);
    }

    private void gotoOtherActivity(Class<?> cls) {
        // Does nothing when the target is the current class, so tapping the active tab opens no
        // duplicate.
        if (BaseMainActivity.this.getClass() != cls) {
            // Home is never finished here, so it stays beneath the new screen.
            if (!(BaseMainActivity.this instanceof HomeActivity))
                finish();
            
            startActivity(new Intent(BaseMainActivity.this, cls));
        }
    }

    public void refreshUnreadNotificationCount() {
        // A logged-out user always counts as zero, which hides the badge.
        int unreadNotificationCount = Utils.isLoggedIn() ? Global.myInfo.unread_notification_count : 0;
        if (unreadNotificationCount > 0) {
            findViewById(R.id.txtUnreadNotificationCount).setVisibility(View.VISIBLE);
            setTextOnView(R.id.txtUnreadNotificationCount, Utils.getFormattedCount(unreadNotificationCount));
        } else
            findViewById(R.id.txtUnreadNotificationCount).setVisibility(View.GONE);
    }

    @Override
    public void activityFinish() {
        if (findViewById(R.id.layoutBottomBar).getVisibility() == View.VISIBLE && !(this instanceof EventActivity)) {
            // For example, a press 2000 ms after the last one exits (2000 < 3000), but one 3500 ms
            // later shows the toast again and restarts the window.
            if (System.currentTimeMillis() - mPrevBackPressed < BACK_PRESS_TIME_INTERVAL)
                finishAffinity();
            else {
                showToast(R.string.alert_press_again_to_exit);
                mPrevBackPressed = System.currentTimeMillis();
            }
        } else {
            finish();
            // With no activity left below, home is opened so the app doesn't simply close.
            if (isTaskRoot())
                gotoHomeActivity();
        }
    }
}
