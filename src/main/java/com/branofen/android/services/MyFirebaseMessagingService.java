/*
 * Turns incoming push data messages into system notifications for a logged-in user.
 * onMessageReceived copies the data payload into a PushInfo and drops the message on these
 * grounds: its topic, an fcm_type outside 1 to 30, the user's organizer flag, the new-video block
 * setting, or an already open chat. It then has Glide load either the media image or a
 * circle-cropped profile photo and hands the bitmap, or null, to showNotification.
 * showNotification picks the title, text, channel and target activity by fcm_type, adds the text
 * of any notification still shown for the same kind and sender, and posts under a tag and id built
 * from those two. onNewToken only stores a refreshed token.
 */
package com.branofen.android.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.branofen.android.R;
import com.branofen.android.activities.AlbumPhotoListActivity;
import com.branofen.android.activities.ProfileAudioListActivity;
import com.branofen.android.activities.ChatMessageActivity;
import com.branofen.android.activities.CoinDashboardActivity;
import com.branofen.android.activities.CoinWithdrawActivity;
import com.branofen.android.activities.CommentActivity;
import com.branofen.android.activities.EventDetailActivity;
import com.branofen.android.activities.NotificationActivity;
import com.branofen.android.activities.ProfileActivity;
import com.branofen.android.activities.ProfileAlbumListActivity;
import com.branofen.android.activities.PurchasedCuponActivity;
import com.branofen.android.activities.PurchasedEventActivity;
import com.branofen.android.activities.StoryViewActivity;
import com.branofen.android.activities.SwitchActivity;
import com.branofen.android.activities.UserStoryViewActivity;
import com.branofen.android.global.GlideApp;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.PushInfo;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;

/**
 * Firebase calls the two overrides; the global state they read (Global.myInfo,
 * Global.myFollowInfo, Global.curChatPartnerId, Global.myId) must already be loaded for the
 * filters and intents to be right.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    // keys of the FCM data payload
    private static final String FCM_KEY_TYPE = "fcm_type";
    /**
     * Every payload value arrives as a string; fcm_type and media_ratio are turned into numbers
     * below, and is_event counts as true only for the exact text "1".
     */
    private static final String FCM_KEY_SENDER_ID = "sender_id";
    private static final String FCM_KEY_SENDER_NAME = "sender_name";
    private static final String FCM_KEY_PROFILE_PHOTO_URL = "profile_photo_url";
    private static final String FCM_KEY_MESSAGE = "message";
    private static final String FCM_KEY_MEDIA_ID = "media_id";
    private static final String FCM_KEY_MEDIA_URL = "media_url";
    private static final String FCM_KEY_MEDIA_RATIO = "media_ratio";
    private static final String FCM_KEY_IS_EVENT = "is_event";

    /**
     * Refreshed tokens are only stored here; whatever sends the token to a server has to read it
     * back through PaperUtils.
     */
    @Override
    public void onNewToken(String newToken) {
        // TextUtils.isEmpty is true for both null and "", so a blank token never overwrites the
        // stored one.
        if (!TextUtils.isEmpty(newToken)) {
            PaperUtils.setFcmToken(newToken);
        }
    }

    /**
     * called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // check login status
        if(!Utils.isLoggedIn()) return;

        // Any field whose key is missing from the payload keeps the value PushInfo gives it when
        // constructed.
        PushInfo pushInfo = new PushInfo();

        // A message that carries only a notification part gives an empty map, so all parsing is
        // skipped and fcm_type decides alone whether anything is shown.
        Map<String, String> data = remoteMessage.getData();

        // parse pushinfo from message
        if(data.size() > 0) {
            // What a non-numeric type gives is decided by ParseUtils; any result outside 1 to 30
            // is dropped by the range check below.
            if(data.containsKey(FCM_KEY_TYPE)) pushInfo.fcm_type = ParseUtils.parseIntFromString(getStringFromMap(data, FCM_KEY_TYPE));
            if(data.containsKey(FCM_KEY_SENDER_ID)) pushInfo.sender_id = getStringFromMap(data, FCM_KEY_SENDER_ID);
            if(data.containsKey(FCM_KEY_SENDER_NAME)) pushInfo.sender_name = getStringFromMap(data, FCM_KEY_SENDER_NAME);
            if(data.containsKey(FCM_KEY_PROFILE_PHOTO_URL)) pushInfo.profile_photo_url = getStringFromMap(data, FCM_KEY_PROFILE_PHOTO_URL);
            if(data.containsKey(FCM_KEY_MESSAGE)) pushInfo.message = getStringFromMap(data, FCM_KEY_MESSAGE);
            if(data.containsKey(FCM_KEY_MEDIA_ID)) pushInfo.media_id = getStringFromMap(data, FCM_KEY_MEDIA_ID);
            if(data.containsKey(FCM_KEY_MEDIA_URL)) pushInfo.media_url = getStringFromMap(data, FCM_KEY_MEDIA_URL);
            if(data.containsKey(FCM_KEY_MEDIA_RATIO)) pushInfo.media_ratio = ParseUtils.parseFloatFromString(getStringFromMap(data, FCM_KEY_MEDIA_RATIO));
            // getStringFromMap turns a null value into "", so equals always has a string to work
            // on; "1" gives true, while "true" or "01" give false.
            if(data.containsKey(FCM_KEY_IS_EVENT)) pushInfo.is_event = getStringFromMap(data, FCM_KEY_IS_EVENT).equals("1");
        }

        // check push topic to avoid unnecessary notification
        String pushTopic = remoteMessage.getFrom();
        // getFrom names the topic for topic messages. Any topic containing "organizer_" is never
        // shown. A topic ending in "forFollowings" is shown only if the sender is followed; for
        // example, sender "42" passes only if following_list contains "42".
        if(pushTopic != null && !pushTopic.isEmpty()) {
            if(pushTopic.contains("organizer_")) return;
            if(pushTopic.endsWith("forFollowings")) {
                // The check compares sender_id strings exactly, so an id missing from the payload
                // matches only if the following list holds the same value.
                if(!Global.myFollowInfo.following_list.contains(pushInfo.sender_id)) return;
            }
        }

        // return if fcm type is invalid
        if(pushInfo.fcm_type < 1 || pushInfo.fcm_type > 30) return;

        // return conditionally
        if(pushInfo.fcm_type == 18 && Global.myFollowInfo.is_block_new_video_push) return;
        // Before this, type 18 (new video) is dropped when the user has blocked new-video pushes.
        // Here, a chat message (type 1) from the partner whose chat is open is dropped. Types 7
        // and 13 reach organizers only, while the refund types 11, 17, 29 and 30 reach only users
        // who are not organizers.
        if((pushInfo.fcm_type == 1 && pushInfo.sender_id.equals(Global.curChatPartnerId))
                || (pushInfo.fcm_type == 7 && !Global.myInfo.is_organizer)
                || (pushInfo.fcm_type == 13 && !Global.myInfo.is_organizer)
                || (pushInfo.fcm_type == 11 && Global.myInfo.is_organizer)
                || (pushInfo.fcm_type == 29 && Global.myInfo.is_organizer)
                || (pushInfo.fcm_type == 17 && Global.myInfo.is_organizer)
                || (pushInfo.fcm_type == 30 && Global.myInfo.is_organizer))
            return;

        // send notification
        if(pushInfo.fcm_type == 22 || pushInfo.fcm_type == 27 || pushInfo.fcm_type == 28 || pushInfo.fcm_type == 26 || pushInfo.fcm_type == 25) {
            // These types (withdrawal reject, earned coins, shop item reject and approve) skip the
            // image load entirely, so they never get a large icon.
            showNotification(pushInfo, null);
            return;
        }

        // Each option call returns the options object, so the result is reassigned to keep the
        // chain in one variable.
        RequestOptions requestOptions = new RequestOptions();
        String pushImageUrl;
        // Event and refund types show the media picture, with a plain default image as the error
        // fallback. Every other type shows the sender's profile photo, cropped to a circle, with a
        // user icon as the fallback.
        if(pushInfo.fcm_type == 4 || pushInfo.fcm_type == 5 || pushInfo.fcm_type == 11|| pushInfo.fcm_type == 29 || pushInfo.fcm_type == 17 || pushInfo.fcm_type == 30) {
            pushImageUrl = pushInfo.media_url;
            requestOptions = requestOptions.error(R.drawable.ic_default_image);
        }
        else {
            pushImageUrl = pushInfo.profile_photo_url;
            requestOptions = requestOptions.transform(new CircleCrop()).error(R.drawable.ic_user);
        }
        // DiskCacheStrategy.ALL keeps both the downloaded data and the transformed bitmap, so
        // repeated pushes from the same sender can reuse the cropped photo.
        requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
        // Glide loads asynchronously, so onMessageReceived returns before anything is posted; the
        // notification appears later from one of the target callbacks.
        GlideApp
                .with(MyFirebaseMessagingService.this)
                .setDefaultRequestOptions(requestOptions)
                .asBitmap()
                .load(pushImageUrl)
                .into(new CustomTarget<Bitmap>() {
                    // Called with the decoded bitmap once the load succeeds; that bitmap becomes
                    // the large icon.
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        // Any exception while building or posting is printed and dropped, so one
                        // bad payload does not crash the service.
                        try {
                            showNotification(pushInfo, bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Posts without an image when the target is cleared.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        // The catch here has the same purpose as in onResourceReady: a failure is
                        // logged and no notification is posted.
                        try {
                            showNotification(pushInfo, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Posts without an image when the load fails (no photo or none reachable).
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // The error drawable is passed on but never used as an icon, because
                        // onLoadCleared always posts with a null bitmap.
                        onLoadCleared(errorDrawable);
                    }
                });
    }

    /**
     * Builds and posts one notification: the type picks the labels and target activity, text
     * already shown for the same sender and kind is carried over, and a channel is created on
     * Android O and later before posting.
     */
    private void showNotification(PushInfo pushInfo, Bitmap pushImage) {
        // get notification manager system service
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the system service nothing can be posted, so the push is silently dropped.
        if (notificationManager == null) return;

        // The sender's id, name and photo URL are copied into a UserInfo here.
        UserInfo userInfo = new UserInfo();
        userInfo.user_id = pushInfo.sender_id;
        userInfo.user_name = pushInfo.sender_name;
        userInfo.profile_photo_url = pushInfo.profile_photo_url;

        // This MediaInfo is serialized as EXTRA_JSON for types 2, 4, 5 and 24. media_id also fills
        // event_id so event screens can read it, and the owner fields come from the current user,
        // not the sender.
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.media_id = pushInfo.media_id;
        mediaInfo.media_url = pushInfo.media_url;
        mediaInfo.media_ratio = pushInfo.media_ratio;
        mediaInfo.event_id = pushInfo.media_id;
        mediaInfo.is_event = false;
        mediaInfo.user_id = Global.myId;
        mediaInfo.user_name = Global.myInfo.user_name;
        mediaInfo.profile_photo_url = Global.myInfo.profile_photo_url;

        // Each branch below replaces this Intent with a new one, so the NEW_TASK and CLEAR_TASK
        // flags apply only where no branch runs.
        Intent intent = new Intent(this, SwitchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Types 15, 18, 23, 25 and 26 never set a title, so they show the default "Story".
        String pushMessage, channelName = "New Comment", pushTitle = "Story", groupKey = "";

        // Each branch sets groupKey and channelName to one label, which serves as the channel name
        // and the notification tag. Some labels are shared: 2 and 9 use "New Like", 3 and 10 use
        // "New Comment", and 11, 17, 29 and 30 use "Refund".
        if(pushInfo.fcm_type == 1) {
            groupKey = channelName = "New Chat Message";
            // The sender's name fills the placeholder in the localized template; the chat text
            // itself becomes the body.
            pushTitle = String.format(getString(R.string._has_sent_message), pushInfo.sender_name);
            pushMessage = pushInfo.message;

            intent = new Intent(this, ChatMessageActivity.class);
            intent.putExtra("EXTRA_ID", pushInfo.sender_id);
        } else if(pushInfo.fcm_type == 2) {
            groupKey = channelName = "New Like";
            pushTitle = getString(R.string.likes);
            // is_event picks the event template or the post template and, just below, the matching
            // target screen.
            pushMessage = String.format(getString(pushInfo.is_event ? R.string._has_liked_your_event : R.string._has_liked_your_post), pushInfo.sender_name);

            if(pushInfo.is_event) intent = new Intent(this, EventDetailActivity.class);
            else {
                intent = new Intent(this, SwitchActivity.class);
                intent.putExtra("EXTRA_TYPE", SwitchActivity.TYPE_SHOW_POST);
            }
            // The serialized mediaInfo is the only data this screen receives.
            intent.putExtra("EXTRA_JSON", new Gson().toJson(mediaInfo));

        } else if(pushInfo.fcm_type == 3) {
            groupKey = channelName = "New Comment";
            pushTitle = String.format(getString(pushInfo.is_event ? R.string._has_commented_on_your_event : R.string._has_commented_on_your_post), pushInfo.sender_name);
            pushMessage = pushInfo.message;

            intent = new Intent(this, CommentActivity.class);
            intent.putExtra("EXTRA_ID", pushInfo.media_id);
            // The comment screen is told the commented post or event belongs to the current user.
            intent.putExtra("EXTRA_IS_MINE", true);
        } else if(pushInfo.fcm_type == 4) {
            groupKey = channelName = "New Event";
            pushTitle = String.format(getString(R.string._has_created_new_event), pushInfo.sender_name);
            pushMessage = pushInfo.message;

            intent = new Intent(this, EventDetailActivity.class);
            intent.putExtra("EXTRA_JSON", new Gson().toJson(mediaInfo));
        } else if(pushInfo.fcm_type == 5) {
            groupKey = channelName = "Invite Event";
            pushTitle = String.format(getString(R.string._has_invited_you_to_his_event), pushInfo.sender_name);
            pushMessage = pushInfo.message;

            intent = new Intent(this, EventDetailActivity.class);
            intent.putExtra("EXTRA_JSON", new Gson().toJson(mediaInfo));
        } else if(pushInfo.fcm_type == 6) {
            groupKey = channelName = "New Follow";
            pushTitle = getString(R.string.follow);
            pushMessage = String.format(getString(R.string._has_started_following_you), pushInfo.sender_name);

            intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("EXTRA_ID", pushInfo.sender_id);
        } else if(pushInfo.fcm_type == 7) {
            groupKey = channelName = "Invite GuestBook";
            pushTitle = "Guest Book";
            // The body has two lines, the invitation and the question about adding the story to
            // the guest book, joined by a newline.
            pushMessage = String.format(getString(R.string._has_posted_story_for_you), pushInfo.sender_name) + "\n" + getString(R.string.confirm_add_story_to_guestbook);

            intent = new Intent(this, UserStoryViewActivity.class);
            intent.putExtra("EXTRA_STORY_ID", pushInfo.media_id);
        } else if(pushInfo.fcm_type == 8) {
            groupKey = channelName = "Accept GuestBook";
            pushTitle = "Guest Book";
            pushMessage = String.format(getString(R.string._story_added_to_guest_book), pushInfo.sender_name);

            intent = new Intent(this, UserStoryViewActivity.class);
            intent.putExtra("EXTRA_STORY_ID", pushInfo.media_id);
        } else if(pushInfo.fcm_type == 9) {
            groupKey = channelName = "New Like";
            pushTitle = getString(R.string.likes);
            pushMessage = String.format(getString(R.string._has_liked_your_story), pushInfo.sender_name);

            intent = new Intent(this, UserStoryViewActivity.class);
            intent.putExtra("EXTRA_STORY_ID", pushInfo.media_id);
        } else if(pushInfo.fcm_type == 10) {
            groupKey = channelName = "New Comment";
            pushTitle = String.format(getString(R.string._has_commented_on_your_story), pushInfo.sender_name);
            pushMessage = pushInfo.message;

            intent = new Intent(this, UserStoryViewActivity.class);
            intent.putExtra("EXTRA_STORY_ID", pushInfo.media_id);
        } else if(pushInfo.fcm_type == 11) {
            groupKey = channelName = "Refund";
            pushTitle = getString(R.string.refund);
            pushMessage = getString(R.string.alert_your_tickets_have_been_refunded);
            intent = new Intent(this, CoinDashboardActivity.class);
        } else if(pushInfo.fcm_type == 17) {
            groupKey = channelName = "Refund";
            // For this refund type the server's message becomes the title, and the body is a fixed
            // text.
            pushTitle = pushInfo.message;
            pushMessage = getString(R.string.alert_your_tickets_have_been_refunded);
            intent = new Intent(this, PurchasedEventActivity.class);
        } else if(pushInfo.fcm_type == 12) {
            groupKey = channelName = "New Album";
            pushTitle = String.format(getString(R.string._has_created_new_album), pushInfo.sender_name);
            pushMessage = pushInfo.message;

            intent = new Intent(this, ProfileAlbumListActivity.class);
            intent.putExtra("EXTRA_ID", pushInfo.sender_id);
        } else if(pushInfo.fcm_type == 13) {
            groupKey = channelName = "Seen Album";
            pushTitle = "Album";
            // message carries the coin count; it is parsed to an int for the second placeholder,
            // so "50" shows as 50 coins.
            pushMessage = String.format(getString(R.string._has_paid__coins_to_browse_album), pushInfo.sender_name, ParseUtils.parseIntFromString(pushInfo.message));

            intent = new Intent(this, AlbumPhotoListActivity.class);
            // The album belongs to the current user, so their own id is passed alongside the album
            // id.
            intent.putExtra("EXTRA_ID", Global.myId);
            intent.putExtra("EXTRA_ALBUM_ID", pushInfo.media_id);
        } else if(pushInfo.fcm_type == 14) {
            groupKey = channelName = "Sell Audio";
            pushTitle = "Music";
            pushMessage = String.format(getString(R.string._has_paid__coins_to_buy_audio), pushInfo.sender_name, ParseUtils.parseIntFromString(pushInfo.message));

            intent = new Intent(this, ProfileAudioListActivity.class);
            intent.putExtra("EXTRA_ID", Global.myId);
        } else if(pushInfo.fcm_type == 15) {
            groupKey = channelName = "Invite UserStory";
            pushMessage = String.format(getString(R.string._has_posted_story_for_you), pushInfo.sender_name);

            intent = new Intent(this, UserStoryViewActivity.class);
            intent.putExtra("EXTRA_STORY_ID", pushInfo.media_id);
        } else if(pushInfo.fcm_type == 18) {
            groupKey = channelName = "New Video";
            pushMessage = String.format(getString(R.string._has_posted_new_video), pushInfo.sender_name);

            intent = new Intent(this, UserStoryViewActivity.class);
            intent.putExtra("EXTRA_STORY_ID", pushInfo.media_id);
        } else if(pushInfo.fcm_type == 16) {
            groupKey = channelName = "New Friend";
            pushTitle = String.format(getString(R.string.your_friend__is_now_on_branofen), pushInfo.sender_name);
            // Only the title carries text; the body is empty.
            pushMessage = "";

            intent = new Intent(this, NotificationActivity.class);
        }
        else if(pushInfo.fcm_type == 19) {
            groupKey = channelName = "Follow Request";
            pushTitle = getString(R.string.follow);
            pushMessage = String.format(getString(R.string._has_requested_follow), pushInfo.sender_name);

            intent = new Intent(this, SwitchActivity.class);
            intent.putExtra("EXTRA_TYPE", SwitchActivity.TYPE_REQUEST_FOLLOW);
            intent.putExtra("EXTRA_ID", pushInfo.sender_id);
            intent.putExtra("EXTRA_NAME", pushInfo.sender_name);
        }
        else if(pushInfo.fcm_type == 20) {
            groupKey = channelName = "Accepted Follow Request";
            pushTitle = getString(R.string.follow);
            pushMessage = String.format(getString(R.string._has_accepted_your_follow_request), pushInfo.sender_name);

            intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("EXTRA_ID", pushInfo.sender_id);
        }
        else if(pushInfo.fcm_type == 21) {
            groupKey = channelName = "Chat Request";
            pushTitle = "Chat";
            pushMessage = String.format(getString(R.string._has_sent_chat_request), pushInfo.sender_name);

            intent = new Intent(this, SwitchActivity.class);
            intent.putExtra("EXTRA_TYPE", SwitchActivity.TYPE_REQUEST_CHAT);
            intent.putExtra("EXTRA_ID", pushInfo.sender_id);
            intent.putExtra("EXTRA_NAME", pushInfo.sender_name);
        }
        else if(pushInfo.fcm_type == 22) {
            groupKey = channelName = "Withdrawal Reject";
            pushTitle = getString(R.string.alert_your_withdrawal_request_has_been_rejected);
            pushMessage = pushInfo.message;

            intent = new Intent(this, CoinWithdrawActivity.class);
        }
        else if(pushInfo.fcm_type == 23) {
            groupKey = channelName = "Invite Story";
            pushMessage = String.format(getString(R.string._has_posted_story_for_you), pushInfo.sender_name);

            intent = new Intent(this, StoryViewActivity.class);
            intent.putExtra("EXTRA_TYPE", StoryViewActivity.TYPE_ONE_STORY);
            intent.putExtra("EXTRA_STORY_ID", pushInfo.media_id);
        }
        else if(pushInfo.fcm_type == 24) {
            groupKey = channelName = "Invite Post";
            pushTitle = getString(R.string.post);
            pushMessage = String.format(getString(R.string._has_uploaded_post_for_you), pushInfo.sender_name);

            intent = new Intent(this, SwitchActivity.class);
            intent.putExtra("EXTRA_TYPE", SwitchActivity.TYPE_SHOW_POST);
            intent.putExtra("EXTRA_JSON", new Gson().toJson(mediaInfo));
        }
        else if(pushInfo.fcm_type == 25 || pushInfo.fcm_type == 26) {
            groupKey = channelName = "Earn Coin";
            // message has the form "<count>_<coins>"
            String[] messageInfos = pushInfo.message.split("_");
            String countText = "";
            String coinText = "";
            // The two parts are used only when an underscore is present. "12_30" gives count "12"
            // and coins "30", while "12" alone leaves both blank in the text.
            if(messageInfos.length > 1) {
                countText = messageInfos[0];
                coinText = messageInfos[1];
            }
            // Type 25 uses the likes template and type 26 the viewers template; the earned-coins
            // sentence is appended on a second line.
            pushMessage = pushInfo.fcm_type == 25 ? String.format(getString(R.string.alert_your_story_has_received__likes), countText) : String.format(getString(R.string.alert__users_have_watched_your_story), countText);
            pushMessage += "\n";
            pushMessage += String.format(getString(R.string.alert_you_have_earned__coins), coinText);
            intent = new Intent(this, UserStoryViewActivity.class);
            intent.putExtra("EXTRA_STORY_ID", pushInfo.media_id);
        }
        else if(pushInfo.fcm_type == 27) {
            groupKey = channelName = "Shop Item Reject";
            pushTitle = getString(R.string.alert_your_cupon_has_been_rejected);
            pushMessage = pushInfo.message;

            intent = new Intent(this, SwitchActivity.class);
            intent.putExtra("EXTRA_TYPE", SwitchActivity.TYPE_SHOP_ITEM_DETAIL);
            intent.putExtra("EXTRA_ID", pushInfo.media_id);
        }
        else if(pushInfo.fcm_type == 28) {
            groupKey = channelName = "Shop Item Approve";
            pushTitle = getString(R.string.alert_your_cupon_has_been_approved);
            pushMessage = pushInfo.message;

            intent = new Intent(this, SwitchActivity.class);
            intent.putExtra("EXTRA_TYPE", SwitchActivity.TYPE_SHOP_ITEM_DETAIL);
            intent.putExtra("EXTRA_ID", pushInfo.media_id);
        }
        else if(pushInfo.fcm_type == 29) {
            groupKey = channelName = "Refund";
            pushTitle = getString(R.string.refund);
            pushMessage = getString(R.string.alert_your_cupons_have_been_refunded);
            intent = new Intent(this, CoinDashboardActivity.class);
        }
        else if(pushInfo.fcm_type == 30) {
            groupKey = channelName = "Refund";
            pushTitle = pushInfo.message;
            pushMessage = getString(R.string.alert_your_cupons_have_been_refunded);
            intent = new Intent(this, PurchasedCuponActivity.class);
        }
        else {
            groupKey = channelName = "";
            pushTitle = "";
            pushMessage = "";
        }

        // Each sender gets its own channel id for each kind. For example, "New Like" from sender
        // "42" becomes "New Like_1662", since "42".hashCode() is 52*31+50 = 1662.
        groupKey += "_" + pushInfo.sender_id.hashCode();

        // keep the text of the notification already shown for this sender
        String previousText = "";
        // getActiveNotifications needs API 23, so on older versions the text of earlier
        // notifications is never carried over.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            if (activeNotifications != null && activeNotifications.length > 0) {
                for (StatusBarNotification notification : activeNotifications) {
                    // The tag and id matched here are the same pair notify uses at the end, so
                    // this finds the notification last posted for this sender and kind. Its
                    // expanded text is kept and the new message goes beneath it; for example, a
                    // like on a post followed by a like on a story yields both lines.
                    if(notification != null && notification.getTag() != null && notification.getTag().equals(channelName) && notification.getId() == pushInfo.sender_id.hashCode()) {
                        CharSequence bigTexts = notification.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT);
                        if(bigTexts != null && bigTexts.length() > 0) previousText = bigTexts.toString() + "\n";
                    }
                }
            }
        }

        // create notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // for Android O or higher
            // Creating a channel whose id already exists does not make a second one; Android keeps
            // the existing channel's importance and other settings.
            NotificationChannel channel = new NotificationChannel(groupKey, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelName);
            channel.enableLights(true);
            // The pattern waits 0 ms, vibrates for 1000 ms, then pauses 0 ms.
            channel.setVibrationPattern(new long[]{0, 1000, 0});
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

        // Create a PendingIntent with the respective Intent
        int pendingIntentFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // Each notification (kind and sender, as notify below) has its own request code, so
        // FLAG_UPDATE_CURRENT cannot give an older one the extras of a newer one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (channelName + pushInfo.sender_id).hashCode(), intent, pendingIntentFlag);

        // add sound for app notification
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // create notification builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, groupKey);
        notificationBuilder.setColor(0x8C1FF0); // set notification color
        notificationBuilder.setSmallIcon(R.mipmap.ic_notification); // set small icon
        notificationBuilder.setContentTitle(pushTitle); // set notification title
        notificationBuilder.setContentText(pushMessage); // set notification body
        notificationBuilder.setAutoCancel(true); // set one time notification
        notificationBuilder.setOngoing(false); // set notification can be swipe and removed
        notificationBuilder.setSound(sound); // set notification sound
        // The collapsed view shows only the newest message, while the expanded view shows every
        // carried-over line followed by the new one.
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(previousText + pushMessage)); // support multi line
        notificationBuilder.setContentIntent(pendingIntent); // set contentIntent which will be executed when the notification is clicked
        // A large icon is set only when Glide delivered a bitmap; failed loads and the types that
        // skip loading show just the small icon.
        if(pushImage != null) notificationBuilder.setLargeIcon(pushImage); // set large image
        notificationBuilder.setWhen(System.currentTimeMillis()); // set when
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH); // set priority
        // A notification with the same tag and id replaces the earlier one instead of stacking.
        // Different senders, or different labels from one sender, stay as separate entries.
        notificationManager.notify(channelName, pushInfo.sender_id.hashCode(), notificationBuilder.build()); // notify
    }

    /**
     * Returns "" both when the key is missing and when its value is null, so callers never get
     * null; for example, a key mapped to null yields "".
     */
    private String getStringFromMap(Map<String, String> data, String key) {
        String resultValue = "";
        if(data.containsKey(key)) {
            String objValue = data.get(key);
            if(objValue != null) resultValue = objValue;
        }
        return resultValue;
    }
}
