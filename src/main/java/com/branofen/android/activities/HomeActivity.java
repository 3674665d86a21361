/*
 * Shows a home feed with a Posts tab and an Events tab in one Toro video container, plus a
 * horizontal story strip above it. Post pages come from two Firestore "media" queries, one for
 * posts tagged only "undefined" and one for the current location keywords; they are merged into
 * Global.homePostList, sorted by creation time and cached. Events come from Global.eventMap once
 * the app's live-event listener fires, and are kept only if they end in the future and are near
 * the chosen location. Stories come from a Firestore snapshot listener and are merged with locally
 * pending uploads into Global.storyUserList. Row actions call cloud functions and then patch the
 * shared lists by media id. Downloads go through DownloadTask and then through AddLogoTask for
 * photos or FFmpeg for videos before the file is scanned or shared.
 */
package com.branofen.android.activities;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import at.blogc.android.views.ExpandableTextView;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.branofen.android.R;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.LocationUtils;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.UiUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.listeners.MyRequestPermissionsResultListener;
import com.branofen.android.services.MyChooserIntentReceiver;
import com.branofen.android.services.PostAlbumService;
import com.branofen.android.services.PostStoryService;
import com.branofen.android.structures.BaseStoryInfo;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.PendingStoryInfo;
import com.branofen.android.structures.StoryInfo;
import com.branofen.android.structures.UserInfo;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.sackcentury.shinebuttonlib.ShineButton;

import im.ene.toro.CacheManager;
import im.ene.toro.ToroPlayer;
import im.ene.toro.ToroUtil;
import im.ene.toro.exoplayer.ExoPlayerViewHelper;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.media.VolumeInfo;
import im.ene.toro.widget.Container;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The activity registers itself in initView through setMyActivityResultListener and
 * setMyRequestPermissionsResultListener, so results routed through those calls arrive in
 * onMyActivityResult and onMyRequestPermissionsResult below.
 */
public class HomeActivity extends BaseSearchBarActivity implements MyActivityResultListener, MyRequestPermissionsResultListener {
    /**
     * A caption longer than this many characters is shown cut down with an expand button in
     * onBindViewHolder. The cut stops at 70 copied characters or at the second newline, whichever
     * comes first.
     */
    private static final int MAX_POST_LENGTH = 70;

    /**
     * onCreate reads these values from the "EXTRA_TYPE" extra. Any other value, including the
     * default 0, does neither action.
     */
    public static final int TYPE_OPEN_WELCOME_ACTIVITY = 1;
    public static final int TYPE_SHOW_POST_INFO = 2;

    private MyAdapter mAdapter = new MyAdapter();
    private MyReceiver mReceiver = new MyReceiver();

    /**
     * Post passed in with TYPE_SHOW_POST_INFO. It is held until the first refreshList that runs
     * with a non-empty post list; that call moves it to index 0 and clears the field, so it is
     * pinned only once.
     */
    private MediaInfo mPostInfo = null;

    /**
     * Counts taps on a photo during the 300 ms window started in photoClick. It is reset to 0 when
     * the first posted check runs, so a later tap starts a new count.
     */
    private int mPhotoDoubleClickCounter = 0;
    /**
     * mIsEvent picks which global list the adapter, setMediaInfo and deleteMediaTask use.
     * mRunOnResume makes the first onResume skip changeTab. mNotReorder is set before opening
     * another screen, so the next changeTab keeps the post order instead of shuffling it;
     * changeTab clears it again.
     */
    private boolean mIsEvent = false, mRunOnResume = false, mNotReorder = false;
    /**
     * Set once a system-message request is sent. After that, refreshStoryList does not ask again
     * for the life of this activity. When the device was offline the flag stays false, so a later
     * story refresh retries the request.
     */
    private boolean mIsGetSystemNotification = false;
    /**
     * One mute state is shared by every video row. Tapping any video flips it, and each row
     * reapplies it on first frame and whenever Toro polls isPlaying or wantsToPlay.
     */
    private boolean mIsMute = true;
    /**
     * Set when a page request reads zero documents. getPostListTask then ignores scroll paging
     * until reloadData clears the flag.
     */
    private boolean mNoMoreData = false;
    /**
     * Keeps the "choose location again" dialog from being stacked when reloadEventList runs
     * repeatedly. Either dialog button clears it.
     */
    private boolean mIsShowLocationConfirm = false;

    /**
     * Non-null while the story snapshot listener is active. getStoryListTask therefore registers
     * it only once, and onDestroy removes it.
     */
    @Nullable
    private ListenerRegistration mStorySnapshotListener = null;

    /**
     * Starts WelcomeActivity on top of this one, or stores a post to pin at the top of the feed,
     * depending on EXTRA_TYPE, and then runs the shared setup. Any exception during layout or
     * setup is printed and not rethrown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_home);

            Intent intent = getIntent();
            int type = intent.getIntExtra("EXTRA_TYPE", 0);
            if (type == TYPE_OPEN_WELCOME_ACTIVITY) {
                startActivity(new Intent(this, WelcomeActivity.class));
            } else if (type == TYPE_SHOW_POST_INFO) {
                mPostInfo = ParseUtils.parseJsonObject(intent, MediaInfo.class);
            }

            commonInit();
            setBottomBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On every resume for a logged-in user, upload services are restarted while persisted pending
     * stories or albums remain, and unread chat and notification counts are refreshed through the
     * user-info listener. After the first resume, changeTab re-runs the current mode, which
     * reshuffles the posts unless mNotReorder was set. getStoryListTask then either registers the
     * story listener or only refreshes the list.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (isLoggedIn(false)) {
            if (PaperUtils.getPendingStoryList().size() > 0) {
                Utils.startService(this, PostStoryService.class);
            }
            if (PaperUtils.getPendingAlbumList().size() > 0) {
                Utils.startService(this, PostAlbumService.class);
            }

            // onPause clears mGetUserInfoListener, so this registration only lasts until the
            // activity is paused. It has to be set again here on each resume.
            mApp.setUserInfoListener(Global.myId, () -> {
                refreshUnreadChatCount();
                refreshUnreadNotificationCount();
            });
        }

        // The first onResume only sets the flag and leaves the first load to the tab selection in
        // initTabBar. Later resumes reload the tab that was shown last.
        if (mRunOnResume) {
            changeTab(mIsEvent);
        } else {
            mRunOnResume = true;
        }

        getStoryListTask();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dropping these app-level callbacks stops pending event or user-info results from
        // updating this screen while it is paused. changeTab, reloadData and onResume set them
        // again.
        mApp.mGetLiveEventListener = null;
        mApp.mGetUserInfoListener = null;
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations made in initView and getStoryListTask. Any exception is printed
        // only, and super.onDestroy still runs afterwards.
        try {
            unregisterReceiver(mReceiver);
            if (mStorySnapshotListener != null) {
                mStorySnapshotListener.remove();
                mStorySnapshotListener = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void initView() {
        // Toro's Container is a RecyclerView that picks which video rows play. Twenty rows are
        // kept in the view cache, and CacheManager.DEFAULT lets Toro keep playback info for each
        // row.
        Container container = findViewById(R.id.container);
        container.setLayoutManager(new MyLinearLayoutManager(this));
        container.setHasFixedSize(true);
        container.setItemViewCacheSize(20);
        container.setDrawingCacheEnabled(true);
        container.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        container.setCacheManager(CacheManager.DEFAULT);
        container.setAdapter(mAdapter);
        // In the Posts tab, reaching the bottom loads the next page; getPostListTask itself
        // ignores repeat calls while a load is running or after the last page. An empty list
        // waits for the first page, which is requested directly.
        container.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (!mIsEvent && mAdapter.getItemCount() > 0 && !recyclerView.canScrollVertically(1)) {
                    getPostListTask();
                }
            }
        });

        findViewById(R.id.layoutChatMap).setOnClickListener(v -> gotoChatMapActivity());
        // After a 100 ms delay the bottom menu button expands the app bar and jumps the feed back
        // to its first row.
        findViewById(R.id.layoutBottomMenu1).setOnClickListener(v -> {
            AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
            appBarLayout.postDelayed(() -> {
                appBarLayout.setExpanded(true, true);
                container.scrollToPosition(0);
            }, 100);
        });
        findViewById(R.id.layoutShop).setOnClickListener(v -> startActivity(new Intent(this, ShopItemListActivity.class)));

        mWaveSwipeRefreshLayout.setOnRefreshListener(this::reloadData);
        findViewById(R.id.txtNoData).setOnClickListener(v -> reloadData());

        registerReceiver(mReceiver, new IntentFilter("ACTION_REFRESH_STORY"));

        setMyActivityResultListener(this);
        setMyRequestPermissionsResultListener(this);

        PaperUtils.getHomePostList();

        initTabBar();

        // Touches are blocked for 3000 ms while progressBarSync is visible. After that the flag is
        // cleared and the bar is hidden, whatever state loading has reached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        findViewById(R.id.progressBarSync).postDelayed(() -> {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            findViewById(R.id.progressBarSync).setVisibility(View.GONE);
        }, 3000);

        // A blocked account gets an alert built from the localized text, block_until and
        // block_reason joined by a newline.
        if (Global.myInfo.is_blocked) {
            showAlertDialog(String.format(getString(R.string.alert_your_account_has_been_blocked_until_), Global.myInfo.block_until) + "\n" + Global.myInfo.block_reason);
        }
    }

    /**
     * Builds three custom-text tabs with an unlabeled middle tab that does nothing when selected.
     * Position 0 switches to posts and position 2 to events. The selected tab's text is set in
     * bold and the unselected one in regular.
     */
    private void initTabBar() {
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        TabLayout.Tab tab1 = tabLayout.newTab();
        TabLayout.Tab tab2 = tabLayout.newTab();
        TabLayout.Tab tab3 = tabLayout.newTab();

        tab1.setCustomView(UiUtils.createTabTextView(this, "Posts"));
        tab2.setCustomView(UiUtils.createTabTextView(this, ""));
        tab3.setCustomView(UiUtils.createTabTextView(this, "Events"));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView txtTab = (TextView) tab.getCustomView();
                // A tab without a custom TextView neither changes font nor switches mode.
                if (txtTab != null) {
                    txtTab.setTypeface(ResourcesCompat.getFont(mContext, R.font.montserrat_bold));
                    switch (tab.getPosition()) {
                        case 0: // Post.
                            changeTab(false);
                            break;
                        case 1:
                            break;
                        case 2: // Event.
                            changeTab(true);
                            break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView txtTab = (TextView) tab.getCustomView();
                if (txtTab != null) {
                    txtTab.setTypeface(ResourcesCompat.getFont(mContext, R.font.montserrat_regular));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        tabLayout.addTab(tab1);
        tabLayout.addTab(tab2); // Empty View.
        tabLayout.addTab(tab3);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    /**
     * Switches the feed mode. The shared post list is shuffled on every call unless mNotReorder
     * was set, and the flag is then reset, so it holds for one call only. The events tab waits for
     * the live-event callback behind a progress dialog. The posts tab redraws what is cached or
     * fetches the first page when the list is empty.
     */
    private void changeTab(boolean isEvent) {
        if (!mNotReorder) {
            Collections.shuffle(Global.homePostList);
        }
        mNotReorder = false;

        mIsEvent = isEvent;
        if (isEvent) {
            showProgressDialog();
            mApp.setLiveEventListener(() -> {
                hideProgressDialog();
                reloadEventList();
            });
        } else {
            if (Global.homePostList.size() > 0) {
                refreshList();
            } else {
                getPostListTask();
            }
        }
    }

    /**
     * Pull-to-refresh and a tap on the no-data text both come here. In events mode only the
     * live-event callback is re-registered. In posts mode the list, the paging cursor and
     * mNoMoreData are reset, so getPostListTask takes its empty-list path and queries from the
     * newest posts again.
     */
    private void reloadData() {
        if (mIsEvent) {
            mApp.setLiveEventListener(() -> {
                hideLoading(null);
                reloadEventList();
            });
        } else {
            Global.homePostList.clear();
            mAdapter.notifyDataSetChanged();

            mNoMoreData = false;
            mStartAfter = null;
            getPostListTask();
        }
    }

    /**
     * Rebuilds Global.homeEventList from Global.eventMap. Without a known location it only offers
     * the place picker and leaves the list untouched. Otherwise it keeps events whose event_end_at
     * is still ahead and that LocationUtils counts as near, marks the ones the user liked, and
     * sorts them with Utils.sortEventList. For example, three events with one already ended and
     * one far away leave a single row.
     */
    private void reloadEventList() {
        if (!LocationUtils.getMyLocation()) {
            showConfirmDialog(R.string.confirm_choose_location, (dialog, which) -> LocationUtils.showPlacePicker(this), null);
            return;
        }

        List<MediaInfo> tempList = new ArrayList<>();
        for (MediaInfo eventInfo : Global.eventMap.values()) {
            if (DateUtils.isFutureDate(eventInfo.event_end_at) && LocationUtils.isNearEvent(eventInfo.event_location)) {
                if (isLoggedIn(false) && eventInfo.like_list.contains(Global.myId)) {
                    // Only sets is_liked to true. A value that is already true is not cleared
                    // here.
                    eventInfo.is_liked = true;
                }
                tempList.add(eventInfo);
            }
        }

        Global.homeEventList.clear();
        // When events exist but none pass the filter, the user is asked once at a time to pick
        // another place. refreshList still runs afterwards and shows the no-data text.
        if (tempList.isEmpty()) {
            if (Global.eventMap.size() > 0 && !mIsShowLocationConfirm) {
                mIsShowLocationConfirm = true;
                showConfirmDialog(
                        R.string.confirm_choose_location_again_for_no_event,
                        (dialog, which) -> {
                            LocationUtils.showPlacePicker(this);
                            mIsShowLocationConfirm = false;
                        },
                        (dialog, which) -> mIsShowLocationConfirm = false
                );
            }
        } else {
            Global.homeEventList.addAll(Utils.sortEventList(tempList));
        }
        refreshList();
    }

    /**
     * First pins mPostInfo: the first item with the same media_id is removed and the passed post
     * is inserted at index 0. For example, [A, B, C] with mPostInfo B becomes [B, A, C]. It then
     * shows the container or the no-data text depending on whether the list for the current mode
     * has items. The adapter is notified only in the non-empty case.
     */
    private void refreshList() {
        if (mPostInfo != null && Global.homePostList.size() > 0) {
            for (int i = 0; i < Global.homePostList.size(); i++) {
                if (Global.homePostList.get(i).media_id.equals(mPostInfo.media_id)) {
                    Global.homePostList.remove(i);
                    break;
                }
            }

            Global.homePostList.add(0, mPostInfo);
            mPostInfo = null;
        }

        if ((mIsEvent && Global.homeEventList.size() > 0) || (!mIsEvent && Global.homePostList.size() > 0)) {
            findViewById(R.id.container).setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);

            mAdapter.notifyDataSetChanged();
        } else {
            findViewById(R.id.container).setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts or replaces a single "System Message" notification. On API 23 and above, the big text
     * of an active notification with that tag is read and put before the new message. For example,
     * an active "Maintenance" followed by "Back online" gives the big text "Maintenance\nBack
     * online". Empty messages and a missing NotificationManager end the call early.
     */
    private void showSystemMessageNotification(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        String title = getString(R.string.system_message);
        String bigText = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notifications = nm.getActiveNotifications();
            if (notifications != null && notifications.length > 0) {
                for (StatusBarNotification sbn : notifications) {
                    if (sbn != null && sbn.getTag() != null && sbn.getTag().equals("System Message")) {
                        CharSequence seq = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                        if (seq != null) {
                            // If several active notifications carry the tag, the text of the last
                            // one checked is the one kept.
                            bigText = seq + "\n";
                        }
                    }
                }
            }
        }

        // Notification channels exist only on API 26 and above. The channel id and name are the
        // same string that the builder and notify use below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationChannelId = "System Message";
            NotificationChannel channel = new NotificationChannel(
                    notificationChannelId,
                    notificationChannelId,
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(notificationChannelId);
            channel.enableLights(true);
            channel.setVibrationPattern(new long[]{0, 1000, 0});
            channel.enableVibration(true);
            nm.createNotificationChannel(channel);
        }

        // Tapping the notification opens HomeActivity in a new task and clears the old one. API 31
        // and above need an explicit mutability flag, so FLAG_MUTABLE is passed there instead of
        // FLAG_UPDATE_CURRENT.
        Intent pendingIntent = new Intent(this, HomeActivity.class);
        pendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, pendingIntent, Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT
        );

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "System Message");
        mBuilder.setColor(9183216);
        mBuilder.setSmallIcon(R.mipmap.ic_notification);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_icon));
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setAutoCancel(false);
        mBuilder.setOngoing(false);
        mBuilder.setSound(notificationSound);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText + message));
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // The same tag and id 0 are used each time, so each call replaces the previous
        // notification instead of adding another one.
        nm.notify("System Message", 0, mBuilder.build());
    }

    /**
     * Wraps each persisted pending upload in a StoryInfo that belongs to the current user and
     * carries pendingStoryInfo. This lets uploads that are not yet on the server appear in the
     * story list.
     */
    private List<StoryInfo> getPendingStories() {
        List<PendingStoryInfo> pendingStoryList = PaperUtils.getPendingStoryList();
        List<StoryInfo> tempList = new ArrayList<>();
        for (PendingStoryInfo pendingStoryInfo : pendingStoryList) {
            StoryInfo storyInfo = new StoryInfo();
            storyInfo.user_id = Global.myId;
            storyInfo.pendingStoryInfo = pendingStoryInfo;
            tempList.add(storyInfo);
        }
        return tempList;
    }

    /**
     * Rebuilds the story strip. For a logged-in organizer, entry 0 is always the user: taken from
     * the cache when they have a live story, otherwise built from Global.myInfo. Every other story
     * owner is then added once, and owners missing from the cache are skipped. Pending stories are
     * then put at the head of Global.storyList. The strip is hidden while the top search bar is
     * visible.
     */
    private void refreshStoryList() {
        // Story owner should be at the first in story user list.
        Global.storyUserList.clear();

        List<StoryInfo> pendingStoryList = new ArrayList<>();
        if (isLoggedIn(false) && Global.myInfo.is_organizer) {
            pendingStoryList = getPendingStories();

            for (StoryInfo storyInfo : Global.storyList) {
                if (isMe(storyInfo.user_id)) {
                    UserInfo userInfo = PaperUtils.getUserInfo(storyInfo.user_id);
                    // When the user's own cached info is missing, nothing is added here and the
                    // branch below builds an entry from Global.myInfo instead.
                    if (userInfo != null) {
                        Global.storyUserList.add(userInfo);
                    }
                    break;
                }
            }

            if (Global.storyUserList.isEmpty()) {
                UserInfo userInfo = new UserInfo();
                // An empty user_id marks an organizer with neither live nor pending stories.
                // StoryAdapter treats that entry at position 0 as a shortcut to adding a story.
                userInfo.user_id = pendingStoryList.size() > 0 ? Global.myId : "";
                userInfo.user_name = Global.myInfo.user_name;
                userInfo.profile_photo_url = !TextUtils.isEmpty(Global.myInfo.thumbnail_url) ? Global.myInfo.thumbnail_url : Global.myInfo.profile_photo_url;
                Global.storyUserList.add(userInfo);
            }
        }

        for (StoryInfo storyInfo : Global.storyList) {
            // Do not add me here.
            if (isMe(storyInfo.user_id)) {
                continue;
            }

            boolean isContain = false;
            // A linear scan keeps each owner once, even though Global.storyList holds one entry
            // per story rather than per user.
            for (UserInfo userInfo : Global.storyUserList) {
                if (userInfo.user_id.equals(storyInfo.user_id)) {
                    isContain = true;
                    break;
                }
            }

            if (!isContain) {
                UserInfo userInfo = PaperUtils.getUserInfo(storyInfo.user_id);
                if (userInfo != null) {
                    Global.storyUserList.add(userInfo);
                }
            }
        }

        if (isLoggedIn(false) && Global.myInfo.is_organizer) {
            for (StoryInfo storyInfo : pendingStoryList) {
                boolean isContain = false;
                for (StoryInfo item : Global.storyList) {
                    // A pending story is skipped when an entry with the same story_id is already
                    // in Global.storyList. Each snapshot clears that list, so pending stories are
                    // added back after every snapshot but are not doubled by repeated broadcasts.
                    if (item.pendingStoryInfo != null && item.pendingStoryInfo.story_id.equals(storyInfo.pendingStoryInfo.story_id)) {
                        isContain = true;
                        break;
                    }
                }

                if (!isContain) {
                    Global.storyList.add(0, storyInfo);
                }
            }
        }

        // With no story users the strip is left as it was and no new adapter is set.
        if (Global.storyUserList.size() > 0) {
            RecyclerView recyclerViewStory = findViewById(R.id.recyclerViewStory);
            recyclerViewStory.setAdapter(new StoryAdapter());
            recyclerViewStory.setLayoutManager(new MyLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

            if (findViewById(R.id.layoutTopSearchBar).getVisibility() == View.VISIBLE) {
                recyclerViewStory.setVisibility(View.GONE);
            } else {
                recyclerViewStory.setVisibility(View.VISIBLE);
            }
        }

        if (!mIsGetSystemNotification) {
            getSystemNotificationTask();
        }
    }

    /**
     * Replaces the first item with the same media_id in the list of the current mode and redraws
     * only that row. It returns false for null or when no item matches, and callers then fall back
     * to a full refreshList.
     */
    private boolean setMediaInfo(MediaInfo mediaInfo) {
        if (mediaInfo == null) {
            return false;
        }

        int positionToAdd = -1;
        if (mIsEvent) {
            for (int i = 0; i < Global.homeEventList.size(); i++) {
                if (Global.homeEventList.get(i).media_id.equals(mediaInfo.media_id)) {
                    positionToAdd = i;
                    Global.homeEventList.set(i, mediaInfo);
                    break;
                }
            }
        } else {
            for (int i = 0; i < Global.homePostList.size(); i++) {
                if (Global.homePostList.get(i).media_id.equals(mediaInfo.media_id)) {
                    positionToAdd = i;
                    Global.homePostList.set(i, mediaInfo);
                    break;
                }
            }
        }

        if (positionToAdd != -1) {
            mAdapter.notifyItemChanged(positionToAdd);
            return true;
        }
        return false;
    }

    /**
     * Shows six localized report reasons. On OK, the selected index is mapped by
     * Utils.getReportType, and an empty mapped type sends nothing. Exceptions are printed, and the
     * dialog is closed in either case.
     */
    private void showReportList(final String mediaId) {
        String[] list = new String[]{
                getString(R.string.report_001),
                getString(R.string.report_002),
                getString(R.string.report_003),
                getString(R.string.report_004),
                getString(R.string.report_005),
                getString(R.string.report_006)
        };

        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                try {
                    final String strType = Utils.getReportType(getSelectedIndex());
                    if (!TextUtils.isEmpty(strType)) {
                        addReportTask(mediaId, strType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };

        builder.items(list, -1)
                .title(getString(R.string.report))
                .positiveAction(getString(R.string.ok))
                .negativeAction(getString(R.string.cancel));

        DialogFragment.newInstance(builder).show(getSupportFragmentManager(), null);
    }

    /**
     * Requires a login first. The owner of the post sees edit and remove, and everyone else sees
     * only report. Edit sets mNotReorder so the feed keeps its order when the user returns.
     */
    private void showThreeDotsPopup(View view, final MediaInfo postInfo) {
        if (!isLoggedIn(true)) {
            return;
        }

        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_home_three_dots, popup.getMenu());

        if (isMe(postInfo.user_id)) {
            popup.getMenu().findItem(R.id.report).setVisible(false);
        } else {
            popup.getMenu().findItem(R.id.edit).setVisible(false);
            popup.getMenu().findItem(R.id.remove).setVisible(false);
        }

        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.edit:
                    mNotReorder = true;
                    gotoEventEditActivity(postInfo);
                    return true;
                case R.id.remove:
                    // The row is removed by its media id after deletion.
                    showConfirmDialog(R.string.confirm_delete, (dialog, which) -> deleteMediaTask(postInfo.media_id), null);
                    return true;
                case R.id.report:
                    showReportList(postInfo.media_id);
                    return true;
            }
            return false;
        });
        popup.show();
    }

    /**
     * Every tap raises the counter and posts its own 300 ms check, and the first check to run
     * reads the total. Two taps 100 ms apart leave the counter at 2, so the first check likes the
     * post, if it is not already liked, and resets the count; the second check then finds 0. A
     * single tap opens the poster's profile, or the event detail when event_id is set.
     */
    private void photoClick(final MediaInfo postInfo) {
        mPhotoDoubleClickCounter++;

        new Handler().postDelayed(() -> {
            if (mPhotoDoubleClickCounter == 1) {
                // Single tap opens the profile or the event detail.
                mNotReorder = true;
                if (TextUtils.isEmpty(postInfo.event_id)) {
                    gotoProfileActivity(postInfo.user_id);
                } else {
                    gotoEventDetailActivity(postInfo);
                }
            } else if (isLoggedIn(true) && mPhotoDoubleClickCounter >= 2 && !postInfo.is_liked) {
                likeMediaTask(postInfo);
            }
            mPhotoDoubleClickCounter = 0;
        }, 300);
    }

    /**
     * On first use, asks whether to use the chat map. The answer is saved to the server profile
     * and to Global.myInfo, so later taps go straight to ChatMapActivity. Declining opens
     * ChatRoomActivity instead.
     */
    private void gotoChatMapActivity() {
        if (isLoggedIn(true)) {
            if (Global.myInfo.use_chatmap) {
                startActivity(new Intent(this, ChatMapActivity.class));
            } else {
                showConfirmDialog(R.string.confirm_chatmap_permission, (dialog, which) -> {
                    mApp.setUserProfileTask("use_chatmap", true);

                    Global.myInfo.use_chatmap = true;
                    startActivity(new Intent(this, ChatMapActivity.class));
                }, (dialog, which) -> {
                    mApp.setUserProfileTask("use_chatmap", false);

                    Global.myInfo.use_chatmap = false;
                    startActivity(new Intent(this, ChatRoomActivity.class));
                });
            }
        }
    }

    /**
     * The target is the public Photos or Videos folder with the name M_<media_id>.jpg or .mp4; for
     * example, a video with id abc becomes M_abc.mp4. A non-empty existing file is reused at once
     * for sharing or for the success toast. Otherwise DownloadTask starts, but only if MediaUtils
     * grants storage permission.
     */
    public void downloadMedia(boolean isShare, MediaInfo postInfo) {
        File destFile = new File(String.format(
                Locale.ENGLISH,
                "%sM_%s.%s",
                MediaUtils.getDirectoryPath(postInfo.is_video ? "/BranoFen/Videos/" : "/BranoFen/Photos/"),
                postInfo.media_id,
                postInfo.is_video ? "mp4" : "jpg"
        ));
        if (destFile.exists() && destFile.length() > 0) {
            if (isShare) {
                sharePost(destFile, postInfo.is_video);
            } else {
                showToast(postInfo.is_video ? R.string.alert_video_downloaded_successfully : R.string.alert_photo_downloaded_successfully);
            }
        } else if (MediaUtils.checkStoragePermission(mContext)) {
            new DownloadTask(
                    isShare,
                    postInfo
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Exposes the file through the FileProvider authority "<package>.provider" with read
     * permission granted to the receiver. From API 22, the chooser also gets an IntentSender for
     * MyChooserIntentReceiver, so the platform reports the chosen target to that broadcast. A
     * missing file does nothing.
     */
    private void sharePost(final File file, final boolean is_video) {
        if (file.exists()) {
            mNotReorder = true;

            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(is_video ? "video/mp4" : "image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
            } else {
                PendingIntent pi = PendingIntent.getBroadcast(
                        this,
                        0,
                        new Intent(this, MyChooserIntentReceiver.class),
                        Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT
                );
                startActivity(Intent.createChooser(intent, getString(R.string.share), pi.getIntentSender()));
            }
        }
    }

    public SpannableString getSpannableString(String content) {
        final SpannableString ss = new SpannableString(content);
        final int length = content.length();

        String tempHashTag = null;
        String tempMention = null;
        int tempTagPos = -1;
        int tempMentionPos = -1;
        char lastChar;
        for (int a = 0; a < length; a++) {
            char ch = content.charAt(a);
            if (Utils.isValidTagName(String.format("%c", ch)) && (a != length - 1)) {
                continue;
            } else {
                int posSpecialChar = a;

                // On the last character the end is moved one step past it, so a token that ends
                // the text keeps its final letter.
                if (Utils.isValidTagName(String.format("%c", ch))) {
                    posSpecialChar++;
                }

                if (tempTagPos != -1) {
                    // Tag text is trimmed and lower-cased before the check, so the click opens the
                    // lower-case tag.
                    tempHashTag = content.substring(tempTagPos + 1, posSpecialChar).trim().toLowerCase();
                    if (Utils.isValidTagName(tempHashTag)) {
                        setSpan(ss, tempTagPos, posSpecialChar, false, tempHashTag);
                    }
                }

                if (tempMentionPos != -1) {
                    tempMention = content.substring(tempMentionPos + 1, posSpecialChar).trim();

                    String tempUserId = "";
                    // A mention becomes a link only when some cached user has exactly this
                    // user_name. The first match found in Global.userMap supplies the id.
                    for (UserInfo userInfo : Global.userMap.values()) {
                        if (userInfo.user_name.equals(tempMention)) {
                            tempUserId = userInfo.user_id;
                            break;
                        }
                    }

                    if (!TextUtils.isEmpty(tempUserId)) {
                        setSpan(ss, tempMentionPos, posSpecialChar, true, tempUserId);
                    }
                }

                lastChar = ch;
                if (lastChar == '#') {
                    tempTagPos = a;
                } else if (lastChar == '@') {
                    tempMentionPos = a;
                } else {
                    tempTagPos = -1;
                    tempMentionPos = -1;
                }
            }
        }

        return ss;
    }

    /**
     * Adds a link only when the range lies inside the text and holds at least one character after
     * the marker. A bare "#" at index 3 gives end 4, which is not greater than 4, so no span is
     * added. Clicking opens the profile for a mention or the tag's media list for a tag, drawn in
     * blue without underline.
     */
    private void setSpan(SpannableString ss, final int startPos, int endPos, final boolean isUser, final String value) {
        final int length = ss.toString().length();
        if (startPos < length && endPos <= length && endPos > startPos + 1) {
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    mNotReorder = true;
                    if (isUser) {
                        gotoProfileActivity(value);
                    } else {
                        gotoMediaWithTagActivity(MediaWithTagActivity.TYPE_POST, value);
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    int profileColor = ContextCompat.getColor(mContext, R.color.blue_color);
                    ds.setColor(profileColor);
                }
            }, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. Code 2002 reloads from the first page. Code 3004 carries an
        // updated MediaInfo that is patched in place, or the list is refreshed when the item is
        // not found. Code 3006 only refreshes.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2002) {
                reloadData();
            } else if (requestCode == 3004) {
                if (!setMediaInfo(ParseUtils.parseJsonObject(data, MediaInfo.class))) {
                    refreshList();
                }
            } else if (requestCode == 3006) {
                refreshList();
            }
        }
    }

    @Override
    public void onMyRequestPermissionsResult(int requestCode, boolean isGranted) {
        if (isGranted) {
            // Once permission for request 1004 is granted, the add-story screen opens.
            if (requestCode == 1004) {
                gotoAddStoryActivity();
            }
        }
    }

    /**
     * Loads one page of posts. Being offline only shows a toast and does not stop the request. An
     * empty list goes through showLoading, and a false result aborts. A non-empty list is ignored
     * while more is loading or after the last page, and otherwise shows the load-more footer.
     */
    private void getPostListTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }

        if (Global.homePostList.isEmpty()) {
            if (!showLoading(mStartAfter)) {
                return;
            }
        } else if (isLoadingMore() || mNoMoreData) {
            return;
        } else {
            showLoadingMore();
        }

        final List<Task<QuerySnapshot>> tasks = new ArrayList<>();

        // The two queries differ only in the keyword_location values. The first takes posts tagged
        // "undefined", and the second takes posts matching the current location keywords.
        Query query1 = mFirebaseFirestore.collection("media")
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("is_event", false)
                .whereArrayContainsAny("keyword_location", Collections.singletonList("undefined"))
                .orderBy("created_at", Query.Direction.DESCENDING);
        Query query2 = mFirebaseFirestore.collection("media")
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("is_event", false)
                .whereArrayContainsAny("keyword_location", Utils.getKeywordLocation(false))
                .orderBy("created_at", Query.Direction.DESCENDING);

        Timestamp undefinedTime = null;
        Timestamp locationTime = null;
        // Each query pages on its own, taking posts strictly older than the oldest post of its
        // kind already in the list. For example, undefined posts at 10:00 and 09:00 and a located
        // post at 08:30 give cursors of 09:00 and 08:30. Only a keyword list of exactly
        // ["undefined"] counts as undefined.
        for (MediaInfo postInfo : Global.homePostList) {
            if (postInfo.keyword_location.size() == 1 && postInfo.keyword_location.get(0).equals("undefined")) {
                if (undefinedTime == null || postInfo.created_at.compareTo(undefinedTime) < 0) {
                    undefinedTime = postInfo.created_at;
                }
            } else {
                if (locationTime == null || postInfo.created_at.compareTo(locationTime) < 0) {
                    locationTime = postInfo.created_at;
                }
            }
        }

        // Each query returns at most 18 documents, so one call adds up to 36 posts.
        final int pageSize = 18;
        if (undefinedTime != null) {
            query1 = query1.whereLessThan("created_at", undefinedTime).limit(pageSize);
        } else {
            query1 = query1.limit(pageSize);
        }
        if (locationTime != null) {
            query2 = query2.whereLessThan("created_at", locationTime).limit(pageSize);
        } else {
            query2 = query2.limit(pageSize);
        }
        tasks.add(query1.get());
        // With no location the keywords are just "undefined", which query1 already lists.
        if (!Utils.getKeywordLocation(false).contains("undefined")) {
            tasks.add(query2.get());
        }

        // whenAllComplete still succeeds when a single query fails. That query's getResult then
        // throws, and the catch below skips only that query's results.
        Tasks.whenAllComplete(tasks).addOnCompleteListener(task -> {
            hideLoading(task.getException());

            if (task.isSuccessful()) {
                int totalReadCount = 0;
                Set<String> userIdSet = new HashSet<>();

                for (Task<?> taskItem : task.getResult()) {
                    try {
                        QuerySnapshot queryResult = (QuerySnapshot) taskItem.getResult();
                        // Documents are counted before filtering. A page whose documents are all
                        // dropped therefore does not end paging, and only a read of zero documents
                        // sets mNoMoreData.
                        totalReadCount += queryResult.getDocuments().size();
                        for (DocumentSnapshot document : queryResult.getDocuments()) {
                            MediaInfo postInfo = document.toObject(MediaInfo.class);

                            // Only posts whose event_end_at is still in the future are kept.
                            // Owners and users listed on the post are collected so their cached
                            // info can be fetched.
                            if (postInfo != null && DateUtils.isFutureDate(postInfo.event_end_at)) {
                                if (isLoggedIn(false) && postInfo.like_list.contains(Global.myId)) {
                                    postInfo.is_liked = true;
                                }
                                Global.homePostList.add(postInfo);
                                userIdSet.add(postInfo.user_id);
                                userIdSet.addAll(postInfo.user_list);
                            }
                            // mStartAfter ends as the last document read. It is passed to
                            // showLoading, but the queries above page by created_at rather than by
                            // this document.
                            mStartAfter = document;
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                if (totalReadCount == 0) {
                    mStartAfter = null;
                    mNoMoreData = true;
                }

                // The merged page is sorted with MediaInfo.createdAtComparator and persisted. The
                // adapter is redrawn again once the user info for the page has arrived.
                Collections.sort(Global.homePostList, new MediaInfo.createdAtComparator());
                PaperUtils.setHomePostList();

                mApp.getUserInfoTask(userIdSet, () -> mAdapter.notifyDataSetChanged());
                refreshList();
            }
        });
    }

    /**
     * Sends this device's id to the "getSystemNotification" cloud function. A String result
     * becomes a system notification, and any other result is ignored. When offline it returns
     * before setting the flag, so a later call can retry.
     */
    private void getSystemNotificationTask() {
        if (!Utils.isConnectingToInternet(this)) {
            return;
        }

        mIsGetSystemNotification = true;

        String deviceId = Utils.getDeviceId(this);

        HashMap<String, Object> data = new HashMap<>();
        data.put("device_id", deviceId);
        mApp.callFunctionTask("getSystemNotification", data, (isSuccess, result) -> {
            if (isSuccess && result instanceof String) {
                showSystemMessageNotification((String) result);
            }
        });
    }

    private void getStoryListTask() {
        // An existing listener already keeps the stories current, so in that case, and when
        // offline, only the feed is redrawn.
        if (!Utils.isConnectingToInternet(this) || mStorySnapshotListener != null) {
            refreshList();
            return;
        }

        // Stories of the last 48 hours.
        Timestamp timestamp = new Timestamp(new Date(new Date().getTime() - 172800000L));

        // The cutoff is computed once, when the listener is registered. It stays fixed for as long
        // as that listener lives.
        Query query = mFirebaseFirestore.collection("story")
                .whereEqualTo("is_deleted", false)
                .whereGreaterThan("created_at", timestamp)
                .orderBy("created_at", Query.Direction.DESCENDING);

        // Each snapshot rebuilds Global.storyList from scratch, sorts it with
        // BaseStoryInfo.createdAtComparator and persists it. It then fetches user info for owners
        // and viewers before refreshStoryList runs. An error or a null snapshot leaves the
        // previous list in place.
        mStorySnapshotListener = query.addSnapshotListener((value, error) -> {
            if (error != null || value == null) return;

            Set<String> userIdSet = new HashSet<>();
            Global.storyList.clear();

            for (DocumentSnapshot document : value.getDocuments()) {
                try {
                    StoryInfo storyInfo = document.toObject(StoryInfo.class);
                    if (storyInfo != null) {
                        userIdSet.add(storyInfo.user_id);
                        userIdSet.addAll(storyInfo.viewer_list);
                        Global.storyList.add(storyInfo);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            Collections.sort(Global.storyList, new BaseStoryInfo.createdAtComparator());
            PaperUtils.setStoryList();

            mApp.getUserInfoTask(userIdSet, this::refreshStoryList);
        });
    }

    /**
     * Asks the "setDeleteMedia" cloud function to delete the item, sending the current mode as
     * is_event. A login and a connection are required, and a progress dialog covers the call. On
     * failure the list is left unchanged.
     */
    private void deleteMediaTask(String mediaId) {
        if (!isLoggedIn(true)) {
            return;
        }

        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("media_id", mediaId);
        data.put("is_event", mIsEvent);
        List<MediaInfo> list = mIsEvent ? Global.homeEventList : Global.homePostList;
        showProgressDialog();
        mApp.callFunctionTask("setDeleteMedia", data, (isSuccess, result) -> {
            hideProgressDialog();
            if (isSuccess) {
                // The item is looked up by id in the list of the tab the menu was opened from,
                // since the tab or the list may have changed while the call was pending.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).media_id.equals(mediaId)) {
                        list.remove(i);
                        break;
                    }
                }
                refreshList();
            }
        });
    }

    /**
     * Sends a report through the "addReport" cloud function. media_type is 1 while the events tab
     * is shown and 2 otherwise, so it follows the current tab rather than the item itself.
     */
    private void addReportTask(String mediaId, String type) {
        if (!isLoggedIn(true)) {
            return;
        }

        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("media_id", mediaId);
        data.put("user_id", Global.myId);
        data.put("media_type", mIsEvent ? 1 : 2);
        data.put("report_type", type);
        showProgressDialog();
        mApp.callFunctionTask("addReport", data, (isSuccess, result) -> hideProgressDialog());
    }

    /**
     * Calls the "likeMedia" cloud function and takes its Boolean result as the new like state. The
     * user's id is then added to or removed from like_list, and setMediaInfo redraws the row if it
     * is still in the current list. Nothing changes locally on failure.
     */
    private void likeMediaTask(MediaInfo postInfo) {
        if (!isLoggedIn(true)) {
            return;
        }

        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("media_id", postInfo.media_id);
        data.put("user_id", Global.myId);
        mApp.callFunctionTask("likeMedia", data, (isSuccess, result) -> {
            if (isSuccess) {
                postInfo.is_liked = (Boolean) result;
                if (postInfo.is_liked) {
                    postInfo.like_list.add(Global.myId);
                } else {
                    postInfo.like_list.remove(Global.myId);
                }

                setMediaInfo(postInfo);
            }
        }, false);
    }

    /**
     * Binds Global.storyUserList into round profile images. The add button appears only on
     * position 0 for a logged-in organizer, which matches the entry refreshStoryList puts first.
     */
    private class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.MyViewHolder> {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_story, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            final UserInfo userInfo = Global.storyUserList.get(position);

            if (isLoggedIn(false) && Global.myInfo.is_organizer && position == 0) {
                holder.imgAdd.setVisibility(View.VISIBLE);
                holder.imgAdd.setOnClickListener(v -> gotoAddStoryActivity());
            } else {
                holder.imgAdd.setVisibility(View.GONE);
            }

            showImage(!TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.thumbnail_url : userInfo.profile_photo_url, holder.imgProfile, true);
            // With a user id set, the tap opens that user's stories. The entry with an empty id at
            // position 0 opens the add-story screen instead. Both actions require a login.
            holder.imgProfile.setOnClickListener(v -> {
                if (isLoggedIn(true)) {
                    if (!TextUtils.isEmpty(userInfo.user_id)) {
                        gotoStoryViewActivity(StoryViewActivity.TYPE_ONE_USER, userInfo.user_id, null);
                    } else if (position == 0) {
                        gotoAddStoryActivity();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return Global.storyUserList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layoutHolder;
            ImageView imgProfile;
            ImageView imgAdd;

            MyViewHolder(View view) {
                super(view);
                layoutHolder = view.findViewById(R.id.layoutHolder);
                imgProfile = view.findViewById(R.id.imgProfile);
                imgAdd = view.findViewById(R.id.imgAdd);
            }
        }
    }

    /**
     * One adapter serves both tabs and picks its list from mIsEvent at bind time. Whenever
     * mIsEvent changes, notifyDataSetChanged has to run before the next bind, and refreshList does
     * this.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        @NonNull
        @Override
        public MyAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyAdapter.MyViewHolder holder, final int position) {
            List<MediaInfo> list = mIsEvent ? Global.homeEventList : Global.homePostList;
            final MediaInfo postInfo = list.get(position);

            // Row height is the screen width divided by media_ratio. For example, a width of 1080
            // with ratio 1.5 gives 720 px. A ratio of 0 or less falls back to wrap_content.
            LinearLayout.LayoutParams layoutMainParams = new LinearLayout.LayoutParams(mScreenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (postInfo.media_ratio > 0) {
                layoutMainParams = new LinearLayout.LayoutParams(mScreenWidth, (int) (mScreenWidth / postInfo.media_ratio));
            }
            holder.layoutImageVideo.setLayoutParams(layoutMainParams);

            // The layoutUnderReview overlay is shown when is_in_review is set. The owner sees it
            // in one color, and everyone else sees it in black.
            if (postInfo.is_in_review) {
                holder.layoutUnderReview.setVisibility(View.VISIBLE);

                final int color = Integer.MIN_VALUE;
                holder.layoutUnderReview.setBackgroundColor(isMe(postInfo.user_id) ? color : Color.BLACK);
            } else {
                holder.layoutUnderReview.setVisibility(View.GONE);
            }

            showImage(postInfo.profile_photo_url, holder.imgProfile, true);
            setTextOnView(holder.txtUserName, postInfo.user_name);
            setTextOnView(holder.txtCreatedAt, DateUtils.calculateBefore(mContext, postInfo.created_at, true));
            setTextOnView(holder.txtEventName, postInfo.event_name);
            setTextOnView(holder.txtLikeCount, postInfo.like_list.size());
            setTextOnView(holder.txtCommentCount, postInfo.comment_count);

            // Logged-out users get a separate like button whose click only runs isLoggedIn(true).
            if (isLoggedIn(false)) {
                holder.btnLike.setVisibility(View.VISIBLE);
                holder.btnLike.setChecked(postInfo.is_liked);
                holder.btnLikeNonUser.setVisibility(View.GONE);
            } else {
                holder.btnLike.setVisibility(View.GONE);
                holder.btnLikeNonUser.setVisibility(View.VISIBLE);
            }

            holder.btnTicket.setVisibility(TextUtils.isEmpty(postInfo.event_id) ? View.GONE : View.VISIBLE);

            // The expand button is hidden first. It appears again only when the caption branch
            // below finds a long caption.
            holder.btnExpand.setVisibility(View.GONE);
            if (postInfo.is_video) {
                holder.playerView.setVisibility(View.VISIBLE);
                holder.imgPhoto.setVisibility(View.GONE);

                // videoUri is set before showVideoView(false), because that call shows the
                // thumbnail only when a video URI is present.
                holder.videoUri = Uri.parse(postInfo.media_url);
                holder.showVideoView(false);

                showImage(!TextUtils.isEmpty(postInfo.thumbnail_url) ? postInfo.thumbnail_url : postInfo.media_url, holder.imgThumbnail, false);

                View vSurface = holder.playerView.getVideoSurfaceView();
                if (vSurface != null) {
                    // Tapping the video surface flips the shared mute state, applies it to this
                    // row and shows the controller. Other rows pick up the new state the next time
                    // they apply it.
                    vSurface.setOnClickListener(v -> {
                        mIsMute = !mIsMute;
                        holder.setMute(mIsMute);
                        holder.playerView.showController();
                    });
                }
            } else {
                holder.playerView.setVisibility(View.GONE);
                holder.imgPhoto.setVisibility(View.VISIBLE);

                showImage(!TextUtils.isEmpty(postInfo.thumbnail_url) ? postInfo.thumbnail_url : postInfo.media_url, holder.imgPhoto, false);
            }

            // Event rows show the event name and a start-to-end range in the "EEE, d. MMM HH:mm"
            // pattern in place of the caption.
            if (mIsEvent) {
                holder.txtEventName.setVisibility(View.VISIBLE);
                holder.txtEventDate.setVisibility(View.VISIBLE);
                holder.expandableTextView.setVisibility(View.GONE);
                holder.btnExpand.setVisibility(View.GONE);

                setTextOnView(holder.txtEventName, postInfo.event_name);
                setTextOnView(holder.txtEventDate, String.format(
                        Locale.ENGLISH,
                        "%s - %s",
                        DateUtils.convertDateTime(postInfo.event_start_at, new String[]{"EEE, d. MMM HH:mm"}),
                        DateUtils.convertDateTime(postInfo.event_end_at, new String[]{"EEE, d. MMM HH:mm"})
                ));
            } else {
                holder.txtEventName.setVisibility(View.GONE);
                holder.txtEventDate.setVisibility(View.GONE);
                holder.btnExpand.setVisibility(View.GONE);

                if (TextUtils.isEmpty(postInfo.description) && postInfo.tag_list.isEmpty() && postInfo.user_list.isEmpty()) {
                    holder.expandableTextView.setVisibility(View.GONE);
                } else {
                    holder.expandableTextView.setVisibility(View.VISIBLE);

                    // Tags count as present only when "#tag" appears in the lower-cased
                    // description. If any one is missing, all tags are appended on a new line, for
                    // example "Great night" with tags [party] becomes "Great night\n#party".
                    // Mentions are appended on another line, and users missing from the cache are
                    // left out.
                    boolean isAllTagsInDescription = true;
                    for (String tag : postInfo.tag_list) {
                        if (!postInfo.description.toLowerCase().contains("#" + tag)) {
                            isAllTagsInDescription = false;
                            break;
                        }
                    }

                    StringBuilder descriptionBuilder = new StringBuilder(postInfo.description);
                    if (!isAllTagsInDescription) {
                        if (postInfo.tag_list.size() > 0) {
                            StringBuilder tagBuilder = new StringBuilder();
                            for (String tag : postInfo.tag_list) {
                                if (tagBuilder.length() > 0) {
                                    tagBuilder.append(", ");
                                }
                                tagBuilder.append("#").append(tag);
                            }
                            if (tagBuilder.length() > 0) {
                                if (descriptionBuilder.length() > 0) {
                                    descriptionBuilder.append("\n");
                                }
                                descriptionBuilder.append(tagBuilder);
                            }
                        }

                        if (postInfo.user_list.size() > 0) {
                            StringBuilder mentionBuilder = new StringBuilder();
                            for (String userId : postInfo.user_list) {
                                UserInfo userInfo = PaperUtils.getUserInfo(userId);
                                if (userInfo != null) {
                                    if (mentionBuilder.length() > 0) {
                                        mentionBuilder.append(", ");
                                    }
                                    mentionBuilder.append("@").append(userInfo.user_name);
                                }
                            }
                            if (mentionBuilder.length() > 0) {
                                if (descriptionBuilder.length() > 0) {
                                    descriptionBuilder.append("\n");
                                }
                                descriptionBuilder.append(mentionBuilder);
                            }
                        }
                    }

                    final String expandedContent = descriptionBuilder.toString();

                    holder.expandableTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    holder.expandableTextView.setHighlightColor(Color.TRANSPARENT);

                    // The collapsed text copies characters until 70 have been copied or the second
                    // newline is reached, then adds " ...". A 100-character single line keeps its
                    // first 70 characters. In "a\nb\nc" the first newline is kept and the second
                    // one ends the copy.
                    if (descriptionBuilder.length() > MAX_POST_LENGTH) {
                        StringBuilder stringBuilder = new StringBuilder();
                        int lineCount = 0;
                        for (int i = 0; i < descriptionBuilder.length(); i++) {
                            char ch = descriptionBuilder.charAt(i);
                            if (ch == '\n') {
                                lineCount++;
                            }

                            if (lineCount < 2 && stringBuilder.length() < MAX_POST_LENGTH) {
                                stringBuilder.append(ch);
                            } else {
                                stringBuilder.append(" ...");
                                break;
                            }
                        }

                        final String collapsedContent = stringBuilder.toString();

                        holder.btnExpand.setVisibility(View.VISIBLE);
                        // A recycled holder keeps the expanded state of its ExpandableTextView, so
                        // the text is chosen to match that state rather than reset to collapsed.
                        if (holder.expandableTextView.isExpanded()) {
                            holder.expandableTextView.setText(getSpannableString(expandedContent));
                            holder.btnExpand.setImageResource(R.drawable.ic_arrow_up);
                        } else {
                            holder.expandableTextView.setText(getSpannableString(collapsedContent));
                            holder.btnExpand.setImageResource(R.drawable.ic_arrow_down);
                        }

                        holder.btnExpand.setOnClickListener(v -> {
                            if (holder.expandableTextView.isExpanded()) {
                                holder.expandableTextView.setText(getSpannableString(collapsedContent));
                                holder.expandableTextView.collapse();
                                holder.btnExpand.setImageResource(R.drawable.ic_arrow_down);
                            } else {
                                holder.expandableTextView.expand();
                                holder.expandableTextView.setText(getSpannableString(expandedContent));
                                holder.btnExpand.setImageResource(R.drawable.ic_arrow_up);
                            }
                        });
                    } else {
                        holder.expandableTextView.setText(getSpannableString(expandedContent));
                        holder.btnExpand.setVisibility(View.GONE);
                    }
                }
            }

            // A tap on the avatar opens the poster's stories when they are in the story strip, and
            // otherwise opens their profile.
            holder.imgProfile.setOnClickListener(v -> {
                boolean isContain = false;
                for (int i = 0; i < Global.storyUserList.size(); i++) {
                    if (Global.storyUserList.get(i).user_id.equals(postInfo.user_id)) {
                        isContain = true;
                        break;
                    }
                }

                mNotReorder = true;
                if (isContain) {
                    gotoStoryViewActivity(StoryViewActivity.TYPE_ONE_USER, postInfo.user_id, null);
                } else {
                    gotoProfileActivity(postInfo.user_id);
                }
            });
            holder.txtUserName.setOnClickListener(v -> {
                mNotReorder = true;
                gotoProfileActivity(postInfo.user_id);
            });
            holder.btnThreeDots.setOnClickListener(v -> showThreeDotsPopup(v, postInfo));
            holder.imgPhoto.setOnClickListener(v -> photoClick(postInfo));
            holder.btnLike.setOnClickListener(v -> likeMediaTask(postInfo));
            holder.btnLikeNonUser.setOnClickListener(v -> isLoggedIn(true));
            holder.txtLikeCount.setOnClickListener(v -> {
                mNotReorder = true;
                gotoUserListActivity(UserListActivity.TYPE_LIKES, postInfo.like_list);
            });
            holder.btnTicket.setOnClickListener(v -> {
                mNotReorder = true;
                gotoEventDetailActivity(postInfo);
            });
            holder.btnComment.setOnClickListener(v -> {
                mNotReorder = true;
                gotoCommentActivity(postInfo.media_id, isMe(postInfo.user_id));
            });
            holder.btnDownload.setOnClickListener(v -> {
                // Only storage permission is checked before any download or share of media.
                boolean isConfirm = MediaUtils.checkStoragePermission(mContext);
                if (isConfirm) {
                    downloadMedia(false, postInfo);
                }
            });
            // Events are shared through shareEvent. Posts are downloaded first and then shared as
            // a file.
            holder.btnShare.setOnClickListener(v -> {
                if (postInfo.is_event) {
                    shareEvent(postInfo);
                } else {
                    boolean isConfirm = MediaUtils.checkStoragePermission(mContext);
                    if (isConfirm) {
                        downloadMedia(true, postInfo);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mIsEvent ? Global.homeEventList.size() : Global.homePostList.size();
        }

        /**
         * Toro drives each video row through this holder. initialize creates the ExoPlayer helper
         * lazily from videoUri. play and pause do nothing until a helper exists. release drops the
         * listener and the helper, so the next initialize builds them again.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder implements ToroPlayer {
            private ExoPlayerViewHelper helper = null;
            private EventListener listener = null;

            ImageView imgProfile, imgPhoto, imgThumbnail;
            TextView txtUserName, txtCreatedAt, txtLikeCount, txtCommentCount, txtEventName, txtEventDate;
            AppCompatImageButton btnThreeDots, btnDownload, btnShare, btnTicket, btnComment, btnExpand, btnLikeNonUser;
            ShineButton btnLike;
            ExpandableTextView expandableTextView;
            RelativeLayout layoutImageVideo, layoutUnderReview;

            private PlayerView playerView;
            Uri videoUri;

            MyViewHolder(View view) {
                super(view);
                imgProfile = view.findViewById(R.id.imgProfile);
                imgPhoto = view.findViewById(R.id.imgPhoto);
                txtUserName = view.findViewById(R.id.txtUserName);
                imgThumbnail = view.findViewById(R.id.imgThumbnail);
                txtUserName = view.findViewById(R.id.txtUserName);
                txtCreatedAt = view.findViewById(R.id.txtCreatedAt);
                txtCommentCount = view.findViewById(R.id.txtCommentCount);
                txtLikeCount = view.findViewById(R.id.txtLikeCount);
                txtEventName = view.findViewById(R.id.txtEventName);
                txtEventDate = view.findViewById(R.id.txtEventDate);
                btnThreeDots = view.findViewById(R.id.btnThreeDots);
                btnLike = view.findViewById(R.id.btnLike);
                btnDownload = view.findViewById(R.id.btnDownload);
                btnShare = view.findViewById(R.id.btnShare);
                btnTicket = view.findViewById(R.id.btnTicket);
                btnComment = view.findViewById(R.id.btnComment);
                btnExpand = view.findViewById(R.id.btnExpand);
                btnLikeNonUser = view.findViewById(R.id.btnLikeNonUser);
                expandableTextView = view.findViewById(R.id.expandableTextView);
                layoutImageVideo = view.findViewById(R.id.layoutImageVideo);
                layoutUnderReview = view.findViewById(R.id.layoutUnderReview);

                playerView = view.findViewById(R.id.playerView);
            }

            @NonNull
            @Override
            public View getPlayerView() {
                return playerView;
            }

            @NonNull
            @Override
            public PlaybackInfo getCurrentPlaybackInfo() {
                // Without a helper, a new PlaybackInfo is returned, so playback starts from the
                // beginning.
                return helper != null ? helper.getLatestPlaybackInfo() : new PlaybackInfo();
            }

            @Override
            public void initialize(@NonNull Container container, @NonNull PlaybackInfo playbackInfo) {
                // Photo rows have no URI and never get a helper.
                if (videoUri == null) return;

                if (helper == null) {
                    helper = new ExoPlayerViewHelper(this, videoUri, null, mApp.myToroConfig);
                }

                if (listener == null) {
                    // The first rendered frame hides the thumbnail and applies the shared mute
                    // state. Buffering turns on repeat-all, mutes the row and shows the thumbnail
                    // again. When playback starts in events mode it is paused immediately.
                    listener = new EventListener() {
                        @Override
                        public void onFirstFrameRendered() {
                            showVideoView(true);
                            setMute(mIsMute);
                        }

                        @Override
                        public void onBuffering() {
                            Player player = playerView.getPlayer();
                            if (player != null) {
                                player.setRepeatMode(Player.REPEAT_MODE_ALL);
                            }

                            setMute(true);
                            showVideoView(false);
                        }

                        @Override
                        public void onPlaying() {
                            if (mIsEvent) {
                                helper.pause();
                            } else {
                                imgThumbnail.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onPaused() {
                        }

                        @Override
                        public void onCompleted() {
                        }
                    };
                    helper.addPlayerEventListener(listener);
                }

                // Playback always starts muted. The user's mute choice is applied only once the
                // first frame has rendered.
                playbackInfo.setVolumeInfo(new VolumeInfo(true, 0));
                helper.initialize(container, playbackInfo);

                playerView.setControllerShowTimeoutMs(1500); // 1.5s
            }

            @Override
            public void play() {
                try {
                    if (helper != null) {
                        helper.play();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void pause() {
                try {
                    if (helper != null) {
                        helper.pause();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean isPlaying() {
                // Besides reporting the state, this call reapplies the shared mute state each time
                // Toro polls it.
                boolean isPlaying = helper != null && helper.isPlaying();
                setMute(mIsMute);
                return isPlaying;
            }

            @Override
            public void release() {
                if (listener != null) {
                    helper.removePlayerEventListener(listener);
                    listener = null;
                }

                if (helper != null) {
                    helper.release();
                    helper = null;
                }
            }

            @Override
            public boolean wantsToPlay() {
                // A row wants to play only in the posts tab and when at least 70% of it is
                // visible. For example, a row 60% on screen returns false, is muted and shows its
                // thumbnail.
                boolean isPlay = !mIsEvent && ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.7;
                setMute(!isPlay || mIsMute);
                showVideoView(isPlay);
                return isPlay;
            }

            @Override
            public int getPlayerOrder() {
                // Toro orders candidate players by this value, which here is the row's adapter
                // position.
                return getAdapterPosition();
            }

            void showVideoView(boolean isShow) {
                if (isShow) {
                    imgThumbnail.setVisibility(View.GONE);
                } else if (videoUri != null) {
                    imgThumbnail.setVisibility(View.VISIBLE);
                }
            }

            /**
             * The change is applied only once a player is attached and the helper exists.
             * Otherwise the call does nothing. Volume is 0 when muted and 1 otherwise.
             */
            void setMute(boolean isMute) {
                if (playerView.getPlayer() != null && helper != null) {
                    helper.setVolumeInfo(new VolumeInfo(isMute, isMute ? 0 : 1));
                }
            }
        }
    }

    /**
     * On "ACTION_REFRESH_STORY" the story strip is rebuilt from the current Global.storyList
     * without querying Firestore.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("ACTION_REFRESH_STORY")) {
                refreshStoryList();
            }
        }
    }

    /**
     * Downloads one post's media behind a progress HUD while a partial wake lock is held for up to
     * 10 minutes. With a download_url, that file goes straight to the public folder. Without one,
     * media_url is saved in the app's files folder, and the logo is added afterwards.
     * doInBackground returns null on success or a message to show on failure.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, String> {
        private PowerManager.WakeLock mWakeLock = null;
        private KProgressHUD kProgressHUD = null;

        private String strFileName = "";
        private File file = null;
        private boolean bShare;
        private MediaInfo postInfo;

        DownloadTask(boolean bShare, MediaInfo postInfo) {
            this.bShare = bShare;
            this.postInfo = postInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    // The wake lock keeps the CPU running so the download continues if the screen
                    // turns off. onPostExecute releases it.
                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                    mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
                }

                kProgressHUD = KProgressHUD
                        .create(mContext, KProgressHUD.Style.ANNULAR_DETERMINATE)
                        .setDimAmount(0.6f)
                        .setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                kProgressHUD.setMaxProgress(100);
                kProgressHUD.setCancellable(false);
                kProgressHUD.show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Without a download_url, the logo GIF is prepared before downloading. If copying
            // fails, the task ends with an "Unable to download" message.
            if (TextUtils.isEmpty(postInfo.download_url)) {
                try {
                    File logoGifFile = new File(getFilesDir(), "logo.gif");
                    if (!logoGifFile.exists() || logoGifFile.length() == 0) {
                        boolean result = MediaUtils.copyLogoFile(mContext, true);
                        if (!result) {
                            return String.format(Locale.ENGLISH, "Unable to download %s.", postInfo.is_video ? "Video" : "Photo");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e.getLocalizedMessage();
                }
            }

            int count;
            long total = 0L;
            int fileLength;
            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;

            try {
                strFileName = String.format(Locale.ENGLISH, "M_%s.%s", postInfo.media_id, postInfo.is_video ? "mp4" : "jpg");
                if (!TextUtils.isEmpty(postInfo.download_url)) {
                    file = new File(MediaUtils.getDirectoryPath(postInfo.is_video ? "/BranoFen/Videos/" : "/BranoFen/Photos/") + strFileName);
                } else {
                    file = new File(getFilesDir(), strFileName);
                    // A non-empty raw file already in the files folder is reused without any
                    // network call, and onPostExecute goes on to the logo step.
                    if (file.exists() && file.length() > 0) {
                        return null;
                    }
                }
                String strUrl = !TextUtils.isEmpty(postInfo.download_url) ? postInfo.download_url : postInfo.media_url;

                connection = (HttpURLConnection) new URL(strUrl).openConnection();
                connection.connect();

                // Any status other than 200 ends the task, and the server's response message is
                // shown as a toast.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return connection.getResponseMessage();
                }

                // getContentLength returns -1 when the size is unknown, and then no progress is
                // published. For example, 500,000 of 2,000,000 bytes gives 25%.
                fileLength = connection.getContentLength();

                input = connection.getInputStream();
                output = new FileOutputStream(file);

                byte[] data = new byte[8192];
                while ((count = input.read(data)) != -1) {
                    // Stop if the task was cancelled.
                    if (isCancelled()) {
                        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the
                        // HUD and success handling below are not reached on this path.
                        input.close();
                        return null;
                    }

                    total += count;

                    if (fileLength > 0) {
                        publishProgress((int) (total * 100 / fileLength));
                    }

                    output.write(data, 0, count);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                // The partial file is deleted so that the exists-and-non-empty checks in
                // downloadMedia and in this task do not treat it as finished.
                if (file != null && file.exists()) {
                    file.delete();
                }
                return e1.getLocalizedMessage();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }

                if (connection != null)
                    connection.disconnect();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            try {
                kProgressHUD.setProgress(progress[0]);
                kProgressHUD.setLabel(String.format(Locale.ENGLISH, "%d%%", progress[0]));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (mWakeLock != null) {
                mWakeLock.release();
            }

            if (kProgressHUD != null && kProgressHUD.isShowing()) {
                kProgressHUD.dismiss();
            }

            // A non-null result is an error message. Null means the file is ready for the logo
            // step or for use.
            if (result != null) {
                showToast(result);
            } else {
                try {
                    if (TextUtils.isEmpty(postInfo.download_url)) {
                        if (postInfo.is_video) {
                            makeDownloadVideoTask(postInfo, strFileName, bShare);
                        } else {
                            // The photo's logo step reads the raw private file and writes the
                            // public copy itself.
                            new AddLogoTask(postInfo.media_id, file.getAbsolutePath(), bShare).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        // Scanning adds the new public file to the media store so gallery apps
                        // list it. The scan callback is not used.
                        MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()}, null, (path, uri) -> {
                        });
                        if (bShare) {
                            sharePost(file, postInfo.is_video);
                        } else {
                            showToast(postInfo.is_video ? R.string.alert_video_downloaded_successfully : R.string.alert_photo_downloaded_successfully);
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws logo.png onto a downloaded photo and writes the result as M_<id>.jpg in the public
     * Photos folder. A non-empty existing output is reused. A failed logo copy returns false, and
     * onPostExecute then shows the failure toast.
     */
    private class AddLogoTask extends AsyncTask<Void, Void, Boolean> {
        private File file = null;
        private String postId, origPath;
        private boolean bShare;

        AddLogoTask(String postId, String origPath, boolean bShare) {
            this.postId = postId;
            this.origPath = origPath;
            this.bShare = bShare;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String filePath = String.format(
                    Locale.ENGLISH,
                    "%sM_%s.jpg",
                    MediaUtils.getDirectoryPath("/BranoFen/Photos/"),
                    postId
            );
            file = new File(filePath);

            if (file.exists() && file.length() > 0) {
                return true;
            }

            try {
                File file = new File(getFilesDir(), "logo.png");
                if (!file.exists() || file.length() == 0) {
                    boolean result = MediaUtils.copyLogoFile(mContext, false);
                    if (!result) {
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            FileOutputStream fos = null;
            try {
                Bitmap bmp1 = BitmapFactory.decodeFile(origPath);
                Bitmap bmp2 = BitmapFactory.decodeFile(getFilesDir() + "/logo.png");

                // The logo is one fifth of the width of a landscape photo and one third otherwise,
                // and its height keeps the 3152:810 proportion. A 1000×800 photo gives 200 px wide
                // and (int) 51.39 = 51 px high.
                final float wRatio = bmp1.getWidth() > bmp1.getHeight() ? 5f : 3f;
                final int newWidth = (int) (bmp1.getWidth() / wRatio);
                final int newHeight = (int) (newWidth / 3152f * 810f);

                bmp2 = Bitmap.createScaledBitmap(bmp2, newWidth, newHeight, false);

                Bitmap mutableBitmap = bmp1.copy(Bitmap.Config.ARGB_8888, true);
                // The logo's lower-right corner sits at 95% of the longer side and 98% of the
                // shorter side. For 1000×800 this gives a left of 950 − 200 = 750 and a top of 760
                // − 51 = 709.
                float bmp1WRatio = bmp1.getWidth() > bmp1.getHeight() ? 0.95f : 0.98f;
                float bmp1HRatio = bmp1.getWidth() <= bmp1.getHeight() ? 0.98f : 0.95f;

                float l = bmp1.getWidth() * bmp1WRatio - newWidth;
                float t = bmp1.getHeight() * bmp1HRatio - newHeight;

                Canvas canvas = new Canvas(mutableBitmap);
                canvas.drawBitmap(bmp2, l, t, null);

                fos = new FileOutputStream(file);
                // The result is written as JPEG at quality 100 over the public output path.
                mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                return true;
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            hideProgressDialog();

            // On success the file is scanned and then shared or confirmed. Any failure gives the
            // English "Failed to download photo." toast.
            if (result) {
                try {
                    MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()}, null, (path, uri) -> {
                    });

                    if (bShare) {
                        sharePost(file, false);
                    } else {
                        showToast(R.string.alert_photo_downloaded_successfully);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else {
                showToast("Failed to download photo.");
            }
        }
    }

    /**
     * Puts the logo GIF on the raw video at the lower right with FFmpeg, writes it to the public
     * video folder, then shares it when bShare.
     */
    private void makeDownloadVideoTask(MediaInfo postInfo, String resultFileName, boolean bShare) {
        // The GIF logo is checked again here, because this method reads logo.gif from the files
        // folder as the second FFmpeg input.
        try {
            File logoGifFile = new File(getFilesDir(), "logo.gif");
            if (!logoGifFile.exists() || logoGifFile.length() == 0) {
                boolean result = MediaUtils.copyLogoFile(this, true);
                if (!result) {
                    showToast(String.format(Locale.ENGLISH, "Unable to download %s.", postInfo.is_video ? "Video" : "Photo"));
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(e.getLocalizedMessage());
            return;
        }

        String strOutputPath = String.format(Locale.ENGLISH, "%sM_%s.mp4", MediaUtils.getDirectoryPath("/BranoFen/Videos/"), postInfo.media_id);

        File file = new File(strOutputPath);

        // Width and the audio flag are read from the raw download in the files folder, where
        // DownloadTask saved it under resultFileName.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(getFilesDir() + "/" + resultFileName);

        int videoWidth = ParseUtils.parseIntFromString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        final String audioPresentStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final boolean hasAudio = audioPresentStr != null && audioPresentStr.equalsIgnoreCase("yes");

        final float orgWidth = 640f;
        final float orgHeight = 152f;

        // The logo is scaled to two fifths of the video width and keeps the 640:152 proportion. A
        // 1280-wide video gives 512 × 121.6, which the cast truncates to 512:121.
        final float newWidth = (videoWidth / 5f) * 2;
        final float fRatio = newWidth / orgWidth;
        final float newHeight = orgHeight * fRatio;

        // The overlay sits at the right edge with its bottom at 98% of the frame height.
        // shortest=1 ends the output when the shorter input ends, and "-ignore_loop 0" makes the
        // GIF loop so that input lasts as long as the video.
        String filter = String.format(
                Locale.ENGLISH,
                "[1]scale=%d:%d[logo];" +
                        "  [0:v][logo]overlay=main_w-overlay_w:main_h*0.98-overlay_h:shortest=1[final]",
                (int) newWidth, (int) newHeight
        );

        List<String> list = new ArrayList<>();
        list.add("-i");
        list.add(getFilesDir() + "/" + resultFileName);

        list.add("-ignore_loop");
        list.add("0");
        list.add("-i");
        list.add(getFilesDir() + "/logo.gif");

        list.add("-c:v");
        list.add("libx264");

        list.add("-b:v");
        list.add("1M");

        list.add("-filter_complex");
        list.add(filter);

        list.add("-map");
        list.add("[final]");

        // The audio stream is mapped only when the file reports audio, because FFmpeg stops with
        // an error when "-map 0:a" matches no stream.
        if (hasAudio) {
            list.add("-map");
            list.add("0:a");
        }

        // Utils.generateFfmpegCommandSuffix supplies the tail of the command around the output
        // path, which is the public Videos file.
        list.addAll(Utils.generateFfmpegCommandSuffix(file.getAbsolutePath()));

        String[] command = new String[list.size()];
        command = list.toArray(command);

        showProgressDialog();
        // FFmpeg runs asynchronously behind the progress dialog. Success scans the output and then
        // shares or confirms it, a cancel shows the localized cancel message, and any other return
        // code shows the English failure toast.
        FFmpeg.executeAsync(command, (executionId, returnCode) -> {
            hideProgressDialog();
            if (returnCode == RETURN_CODE_SUCCESS) {
                try {
                    MediaScannerConnection.scanFile(mContext, new String[]{strOutputPath}, null, (path, uri) -> {
                    });
                    if (bShare) {
                        sharePost(file, true);
                    } else {
                        showToast(R.string.alert_video_downloaded_successfully);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else if (returnCode == RETURN_CODE_CANCEL) {
                showToast(R.string.cancelled_by_user);
            } else {
                showToast("Failed to download video.");
            }
        });
    }
}
