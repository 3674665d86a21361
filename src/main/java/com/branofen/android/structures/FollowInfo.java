/*
 * Per-user follow data: an FCM push token with its update time, one flag per blocked kind of push,
 * a private flag, following and requested id lists, and a following counter tied to the today
 * string.
 */
package com.branofen.android.structures;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.List;

public class FollowInfo {

    public String user_id = "";
    public String fcm_token = "";
    public boolean is_block_new_follower_push = false;
    public boolean is_block_like_push = false;
    public boolean is_block_comment_push = false;
    public boolean is_block_chat_message_push = false;
    public boolean is_block_new_video_push = false;
    public boolean is_private = false;
    public String today = "";
    public int today_following_count = 0;
    public List<String> following_list = new ArrayList<>();
    public List<String> requested_list = new ArrayList<>();
    public Timestamp fcm_updated_at = null;
}
