/*
 * Lets the signed-in user turn five kinds of push notification on or off, and saves the choices
 * when the screen is destroyed. Each switch shows the inverse of an is_block_*_push flag in
 * Global.myFollowInfo. The switches are filled when the app invokes the following-list listener,
 * which calls refreshPage. onDestroy inverts the switch states back into flags. Only if any flag
 * differs from the global copy does it send all five flags plus the FCM token to
 * "setPrivateOptions" and update the global copy to match.
 */
package com.branofen.android.activities;

import android.os.Bundle;

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.HashMap;
import java.util.Map;

public class PushNotificationsSettingActivity extends BaseActivity {
    private SwitchMaterial switchNewFollowers;
    private SwitchMaterial switchLikes;
    private SwitchMaterial switchComments;
    private SwitchMaterial switchChatMessage;
    private SwitchMaterial switchNewVideo;
    /**
     * Set only by refreshPage. Without it, closing the screen before data arrives would save the
     * default unchecked switches as "block everything".
     */
    private boolean isPageLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_push_notifications_setting);

        commonInit();
    }

    @Override
    protected void onDestroy() {
        // Switches are only bound when the user was logged in, and hold real values only after refreshPage
        if (switchNewFollowers != null && isPageLoaded) {
            boolean isBlockNewFollower = !switchNewFollowers.isChecked();
            boolean isBlockLike = !switchLikes.isChecked();
            boolean isBlockComment = !switchComments.isChecked();
            boolean isBlockChatMessage = !switchChatMessage.isChecked();
            boolean isBlockNewVideo = !switchNewVideo.isChecked();

            // Comparing against the cached flags means an unchanged screen makes no backend call.
            if (isBlockNewFollower != Global.myFollowInfo.is_block_new_follower_push
                    || isBlockLike != Global.myFollowInfo.is_block_like_push
                    || isBlockComment != Global.myFollowInfo.is_block_comment_push
                    || isBlockChatMessage != Global.myFollowInfo.is_block_chat_message_push
                    || isBlockNewVideo != Global.myFollowInfo.is_block_new_video_push) {
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("user_id", Global.myId);
                parameters.put("is_block_new_follower_push", isBlockNewFollower);
                parameters.put("is_block_like_push", isBlockLike);
                parameters.put("is_block_comment_push", isBlockComment);
                parameters.put("is_block_chat_message_push", isBlockChatMessage);
                parameters.put("is_block_new_video_push", isBlockNewVideo);
                parameters.put("fcm_token", PaperUtils.getFcmToken());
                // No callback is passed; the global flags below are updated right away, without
                // waiting for the call's result.
                mApp.callFunctionTask("setPrivateOptions", parameters, null);

                Global.myFollowInfo.is_block_new_follower_push = isBlockNewFollower;
                Global.myFollowInfo.is_block_like_push = isBlockLike;
                Global.myFollowInfo.is_block_comment_push = isBlockComment;
                Global.myFollowInfo.is_block_chat_message_push = isBlockChatMessage;
                Global.myFollowInfo.is_block_new_video_push = isBlockNewVideo;
            }
        }

        // Drops the listener registered in initView so the app no longer calls refreshPage on this
        // destroyed activity.
        mApp.mGetMyFollowingListListener = null;
        super.onDestroy();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.push_notifications));

        // When the user is not logged in, the activity returns before binding the switches; they
        // stay null, which onDestroy checks.
        if (!isLoggedIn(true)) {
            activityFinish();
            return;
        }

        switchNewFollowers = findViewById(R.id.switchNewFollowers);
        switchLikes = findViewById(R.id.switchLikes);
        switchComments = findViewById(R.id.switchComments);
        switchChatMessage = findViewById(R.id.switchChatMessage);
        switchNewVideo = findViewById(R.id.switchNewVideo);

        // Switch values wait for this listener to fire; until refreshPage runs, isPageLoaded stays
        // false and nothing is saved.
        mApp.setMyFollowingListListener(this::refreshPage);
    }

    private void refreshPage() {
        switchNewFollowers.setChecked(!Global.myFollowInfo.is_block_new_follower_push);
        switchLikes.setChecked(!Global.myFollowInfo.is_block_like_push);
        switchComments.setChecked(!Global.myFollowInfo.is_block_comment_push);
        switchChatMessage.setChecked(!Global.myFollowInfo.is_block_chat_message_push);
        switchNewVideo.setChecked(!Global.myFollowInfo.is_block_new_video_push);
        isPageLoaded = true;
    }

    @Override
    public void activityFinish() {
        finish();
    }
}
