/*
 * Plays one user story video as a page of a swipeable story viewer and overlays its author, audio
 * track, description, viewers and like, comment, share and invite controls. initView reads the
 * story JSON, page position and type from the fragment arguments, wires the buttons, sets up the
 * player, then calls refreshStory, which draws the overlays from cached user info and draws them
 * again once missing users are fetched. Sound and first-frame playback depend on the page being
 * visible and on its position matching the host activity's mCurPosition. Server actions go through
 * mContext.mApp.callFunctionTask with parameter maps. A broadcast receiver counts a share only
 * while mIsOpenShareIntent is set.
 */
package com.branofen.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.branofen.android.R;
import com.branofen.android.activities.UserStoryViewActivity;
import com.branofen.android.global.Global;
import com.branofen.android.global.MyExoPlayerManager;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.AudioInfo;
import com.branofen.android.structures.UserInfo;
import com.branofen.android.structures.UserStoryInfo;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoListener;
import com.sackcentury.shinebuttonlib.ShineButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

public class UserStoryViewFragment extends BaseStoryViewFragment {
    /**
     * Built from the story's audio_info map in refreshUserInfo; stays null when the story has no
     * audio, and refreshAudioInfo returns early in that case.
     */
    private AudioInfo mAudioInfo = null;
    /**
     * Starts as an empty story so fields can be read before initView replaces it with the parsed
     * EXTRA_JSON.
     */
    private UserStoryInfo mUserStoryInfo = new UserStoryInfo();
    /**
     * Viewers that already have cached UserInfo, in viewer_list order, so it can be shorter than
     * viewer_list and than viewer_count.
     */
    private List<UserInfo> mViewerList = new ArrayList<>();
    /**
     * From EXTRA_TYPE: 100 makes deletion remove the story from a guest book, 101 disables the
     * profile-image tap, and any value above 1 shows the comment bar.
     */
    private int mType = 0;
    /**
     * Counts taps on the video surface inside a 300 ms window; videoSurfaceClick resets it to 0
     * when the window closes.
     */
    private int mDoubleClickCounter = 0;
    /**
     * True between onResume and onPause; together with mPosition it decides whether the player
     * gets sound when the first frame renders.
     */
    private boolean mIsVisible = false;
    /**
     * Blocks a second like request while one is pending; the request callback clears it.
     */
    private boolean mLikeLock = false;
    /**
     * Page index from EXTRA_POSITION, -1 when absent, compared against the host activity's current
     * page.
     */
    private int mPosition = 0;

    private PlayerView mPlayerView;
    private MyExoPlayerManager myExoPlayerManager = null;
    /**
     * Created with the fragment, so the null check in onDestroy never skips it; registration
     * happens in initView.
     */
    private MyReceiver myReceiver = new MyReceiver();

    @Override
    public void onPause() {
        super.onPause();

        mIsVisible = false;
        mContext.mApp.mGetUserInfoListener = null;
        // Player calls are wrapped so a failure while pausing cannot break the lifecycle callback.
        try {
            if (myExoPlayerManager != null) {
                myExoPlayerManager.pauseVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsVisible = true;
        // resumeVideo always sets volume 1, and refreshRightSide redraws like and comment counts
        // that may have changed while the page was away.
        resumeVideo();
        refreshRightSide();
    }

    @Override
    public void onDestroy() {
        // The player is released before the receiver is unregistered; unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered, which the catch
        // absorbs.
        try {
            if (myExoPlayerManager != null) {
                myExoPlayerManager.release();
            }
            if (myReceiver != null) {
                mContext.unregisterReceiver(myReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view; it is
        // also kept in mRootView for later lookups.
        View rootView = inflater.inflate(R.layout.fragment_user_story_view, container, false);
        mRootView = rootView;
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        commonInit();
    }

    @Override
    public void initView() {
        // Without arguments the defaults remain: position 0, type 0 and an empty story.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mPosition = bundle.getInt("EXTRA_POSITION", -1);
            mType = bundle.getInt("EXTRA_TYPE", 0);
            mUserStoryInfo = ParseUtils.parseJsonObject(bundle.getString("EXTRA_JSON"), UserStoryInfo.class);
            // A null parse result is replaced by an empty UserStoryInfo so later field reads do
            // not start from null.
            if (mUserStoryInfo == null) {
                mUserStoryInfo = new UserStoryInfo();
            }
            // Marks this as a user story rather than an organizer story, matching the
            // is_organizer_story false sent by addUserStoryViewerTask.
            mUserStoryInfo.is_organizer_story = false;
        }

        mPlayerView = (PlayerView) findViewById(R.id.playerView);
        mPlayerView.setVisibility(View.VISIBLE);
        // RESIZE_MODE_FILL stretches the video to the whole view, ignoring its aspect ratio.
        mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        // Optional overlays start hidden; refreshStory, refreshUserInfo and refreshRightSide show
        // them again when the data allows.
        findViewById(R.id.btnDeleteStory).setVisibility(View.GONE);
        findViewById(R.id.layoutFollow).setVisibility(View.GONE);
        findViewById(R.id.layoutAudio).setVisibility(View.GONE);
        findViewById(R.id.layoutProfile).setVisibility(View.GONE);
        findViewById(R.id.layoutCommentBar).setVisibility(View.GONE);
        findViewById(R.id.txtSponsored).setVisibility(View.GONE);

        // Logged-in users get the ShineButton that toggles the like through likeUserStoryTask;
        // others see a separate button whose click only calls isLoggedIn(true).
        if (mContext.isLoggedIn(false)) {
            findViewById(R.id.btnLikeUserStory).setVisibility(View.VISIBLE);
            findViewById(R.id.btnLikeNonUser).setVisibility(View.GONE);
            findViewById(R.id.btnLikeUserStory).setOnClickListener(view -> likeUserStoryTask());
        } else {
            findViewById(R.id.btnLikeUserStory).setVisibility(View.GONE);
            findViewById(R.id.btnLikeNonUser).setVisibility(View.VISIBLE);
            findViewById(R.id.btnLikeNonUser).setOnClickListener(view -> mContext.isLoggedIn(true));
        }

        // The seen row stays hidden until showViewers finds resolved viewers on the user's own
        // story, and its click only reacts for the author.
        findViewById(R.id.layoutSeen).setVisibility(View.GONE);
        findViewById(R.id.layoutSeen).setOnClickListener(view -> {
            if (Utils.isMe(mUserStoryInfo.user_id)) {
                showStoryViewersDialog();
            }
        });

        findViewById(R.id.btnComment).setOnClickListener(view -> {
            if (mContext.isLoggedIn(true)) {
                showStoryCommentDialog();
            }
        });

        findViewById(R.id.btnShare).setOnClickListener(view -> downloadStory(true, mUserStoryInfo));

        findViewById(R.id.btnDownload).setOnClickListener(view -> downloadStory(false, mUserStoryInfo));

        findViewById(R.id.btnInviteUsers).setOnClickListener(view -> {
            if (mContext.isLoggedIn(true)) {
                // The picker hands the chosen user ids to inviteUsersToUserStoryTask, which
                // ignores an empty selection.
                SelectUserFragment selectUserFragment = new SelectUserFragment(mContext, this::inviteUsersToUserStoryTask);
                selectUserFragment.show(getChildFragmentManager(), selectUserFragment.getTag());
            }
        });

        // Surface taps go through videoSurfaceClick, which tells single taps (play or pause) from
        // double taps (confetti and like).
        mPlayerView.getVideoSurfaceView().setOnClickListener(view -> videoSurfaceClick());

        // Listens for ACTION_SHARE_STORY broadcasts so a completed share can be counted; onDestroy
        // unregisters it.
        mContext.registerReceiver(myReceiver, new IntentFilter("ACTION_SHARE_STORY"));

        // The story's order_number is recorded as watched and the set is persisted at once, as
        // soon as the page is built.
        Global.watchedOrderNumberSet.add(mUserStoryInfo.order_number);
        PaperUtils.saveWatchedOrderNumberSet();

        // The player is set up before refreshStory so the thumbnail placeholder is already in
        // place when the overlays are drawn.
        initExoPlayer();

        refreshStory();
    }

    /**
     * Reuses an existing manager by releasing its player first, then initialises it on story_url;
     * the video listener decides whether the first frame plays or pauses.
     */
    private void initExoPlayer() {
        if (myExoPlayerManager == null) {
            myExoPlayerManager = new MyExoPlayerManager();
        } else {
            myExoPlayerManager.release();
        }

        myExoPlayerManager.init(mContext, mPlayerView, mUserStoryInfo.story_url);
        // The thumbnail covers the player until the first frame renders on the current page, or
        // until resumeVideo hides it.
        if (!TextUtils.isEmpty(mUserStoryInfo.thumbnail_url)) {
            findViewById(R.id.imgThumbnail).setVisibility(View.VISIBLE);
            showImage(mUserStoryInfo.thumbnail_url, R.id.imgThumbnail, false);
        }

        // REPEAT_MODE_ONE loops the single story video.
        myExoPlayerManager.setRepeatMode(Player.REPEAT_MODE_ONE);
        // Sound only when visible and current: a page at position 3 while the activity shows
        // position 4 starts muted. Outside UserStoryViewActivity the current position is -1, so
        // only a page without EXTRA_POSITION qualifies.
        myExoPlayerManager.setVolume(mIsVisible && mPosition == getCurPosition() ? 1 : 0);
        myExoPlayerManager.addVideoListener(new VideoListener() {
            @Override
            public void onRenderedFirstFrame() {
                // Checked again here because the user may have swiped away between init and the
                // first frame; a page that is not current pauses on its first frame and keeps its
                // thumbnail.
                myExoPlayerManager.setVolume(mIsVisible && mPosition == getCurPosition() ? 1 : 0);
                if (mIsVisible && mPosition == getCurPosition()) {
                    findViewById(R.id.imgThumbnail).setVisibility(View.GONE);
                    myExoPlayerManager.resumeVideo();
                } else {
                    myExoPlayerManager.pauseVideo();
                }
            }
        });
        myExoPlayerManager.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // On a playback error the thumbnail is shown again in place of the video.
                findViewById(R.id.imgThumbnail).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Returns the host activity's mCurPosition, or -1 when the fragment is hosted by any other
     * activity.
     */
    private int getCurPosition() {
        if (getActivity() instanceof UserStoryViewActivity) {
            return ((UserStoryViewActivity) getActivity()).mCurPosition;
        }
        return -1;
    }

    private void refreshStory() {
        findViewById(R.id.btnDeleteStory).setVisibility(View.GONE);
        findViewById(R.id.txtDescription).setVisibility(View.GONE);

        if (TextUtils.isEmpty(mUserStoryInfo.location)) {
            findViewById(R.id.txtLocation).setVisibility(View.GONE);
        } else {
            findViewById(R.id.txtLocation).setVisibility(View.VISIBLE);
            setTextOnView(R.id.txtLocation, mUserStoryInfo.location);
        }

        findViewById(R.id.txtSponsored).setVisibility(mUserStoryInfo.is_sponsored ? View.VISIBLE : View.GONE);

        // Registers a view only for a logged-in user who is not the author and is not yet listed;
        // the id is added locally first so a later refresh does not send the request again, while
        // viewer_count is left as received.
        if (mContext.isLoggedIn(false) && !mContext.isMe(mUserStoryInfo.user_id) && !mUserStoryInfo.viewer_list.contains(Global.myId)) {
            mUserStoryInfo.viewer_list.add(Global.myId);
            addUserStoryViewerTask();
        }

        // Gathers the ids whose profiles the overlays need: mentioned users, the author, the audio
        // owner, and for the author also every viewer; the set removes duplicates.
        Set<String> userIdSet = new HashSet<>(mUserStoryInfo.user_list);
        userIdSet.add(mUserStoryInfo.user_id);
        if (mUserStoryInfo.audio_info != null) {
            userIdSet.add(mUserStoryInfo.audio_info.get("user_id"));
        }
        if (Utils.isMe(mUserStoryInfo.user_id)) {
            userIdSet.addAll(mUserStoryInfo.viewer_list);
        }
        // After the fetch the overlays are redrawn with the new profiles; refreshDescription runs
        // only here, while the calls below draw at once from whatever is already cached.
        mContext.mApp.getUserInfoTask(userIdSet, () -> {
            refreshDescription();
            refreshUserInfo();
            showViewers();
        });

        refreshUserInfo();
        showViewers();

        setUnderReview(mUserStoryInfo);

        // Cleared so a share broadcast is counted only after a new share is opened from this page.
        mIsOpenShareIntent = false;
    }

    /**
     * Draws the author row, follow button, delete button and audio row; because refreshStory calls
     * it twice, listeners are set again and the disc and melody animations restart on each call.
     */
    private void refreshUserInfo() {
        UserInfo userInfo = PaperUtils.getUserInfo(mUserStoryInfo.user_id);
        if (userInfo != null) {
            findViewById(R.id.layoutProfile).setVisibility(View.VISIBLE);
            findViewById(R.id.imgProfile).setOnClickListener(view -> {
                if (mType != 101) {
                    mContext.gotoProfileActivity(mUserStoryInfo.user_id);
                }
            });
            findViewById(R.id.txtUserName).setSelected(true);
            findViewById(R.id.txtUserName).setOnClickListener(view -> {
                // A username tap is passed to the activity with code 102 and the author's id.
                if (getActivity() instanceof UserStoryViewActivity) {
                    ((UserStoryViewActivity) getActivity()).onSelectUserOrTag(102, userInfo.user_id);
                }
            });
            setTextOnView(R.id.txtUserName, "@" + userInfo.user_name);
            // The smaller thumbnail is preferred; the full profile photo is used only when
            // thumbnail_url is empty.
            showImage(!TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.thumbnail_url : userInfo.profile_photo_url, R.id.imgProfile, true);

            setTextOnView(R.id.txtSuffixVideoUserName, userInfo.user_name);
            showImage(userInfo.profile_photo_url, R.id.imgSuffixVideoProfile, true);

            // The audio disc shows the author's avatar first; the audio thumbnail or the audio
            // owner's avatar may replace it below.
            showImage(!TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.thumbnail_url : userInfo.profile_photo_url, R.id.imgAudioProfile, true);

            // Follow appears only for another user whom the current user neither follows nor has
            // already asked to follow.
            if (!mContext.isMe(userInfo.user_id) && !Global.myFollowInfo.following_list.contains(userInfo.user_id) && !Global.myFollowInfo.requested_list.contains(userInfo.user_id)) {
                // After 100 ms the username is capped at _120sdp while the follow layout is shown;
                // the try guards against the fragment being detached by then, when getResources
                // throws IllegalStateException.
                findViewById(R.id.txtUserName).postDelayed(() -> {
                    try {
                        if ((TextView) findViewById(R.id.txtUserName) != null) {
                            ((TextView) findViewById(R.id.txtUserName)).setMaxWidth(getResources().getDimensionPixelSize(R.dimen._120sdp));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 100);

                findViewById(R.id.layoutFollow).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutFollow).setOnClickListener(view -> followTask());
            }
        }

        // type 100: guest book stories are removed by the organizer
        if ((mType == 100 && mContext.isMe(mUserStoryInfo.organizer_id)) || (mType != 100 && mContext.isMe(mUserStoryInfo.user_id))) {
            findViewById(R.id.btnDeleteStory).setVisibility(View.VISIBLE);
            findViewById(R.id.btnDeleteStory).setOnClickListener(view -> {
                if (getActivity() instanceof UserStoryViewActivity) {
                    if (mUserStoryInfo != null && !TextUtils.isEmpty(mUserStoryInfo.story_id)) {
                        // The video is paused while the confirmation is open; cancelling resumes
                        // it, confirming hands the story id to the activity.
                        pauseVideo();

                        mContext.showConfirmDialog(R.string.confirm_delete,
                                (dialogInterface, i) -> {
                                    if (mType == 100) {
                                        ((UserStoryViewActivity) getActivity()).unsetGuestBookFromStoryTask(mUserStoryInfo.story_id);
                                    } else {
                                        ((UserStoryViewActivity) getActivity()).deleteUserStoryTask(mUserStoryInfo.story_id);
                                    }
                                },
                                (dialogInterface, i) -> resumeVideo());
                    }
                }
            });
        }

        // The audio row needs both an audio_id and its info map; keys absent from the map leave
        // the matching AudioInfo fields null.
        if (!TextUtils.isEmpty(mUserStoryInfo.audio_id) && mUserStoryInfo.audio_info != null) {
            findViewById(R.id.layoutAudio).setVisibility(View.VISIBLE);
            mAudioInfo = new AudioInfo();
            try {
                mAudioInfo.audio_id = mUserStoryInfo.audio_info.get("audio_id");
                mAudioInfo.title = mUserStoryInfo.audio_info.get("title");
                mAudioInfo.artist = mUserStoryInfo.audio_info.get("artist");
                mAudioInfo.user_id = mUserStoryInfo.audio_info.get("user_id");
                mAudioInfo.thumbnail_url = mUserStoryInfo.audio_info.get("thumbnail_url");
                mAudioInfo.audio_url = mUserStoryInfo.audio_info.get("audio_url");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Starts as "title - artist"; refreshAudioInfo later prefixes "@owner | " once the
            // owner's profile is cached.
            setTextOnView(R.id.txtAudioTitleArtist, mAudioInfo.title + " - " + mAudioInfo.artist);
            findViewById(R.id.txtAudioTitleArtist).setSelected(true);
            if (!TextUtils.isEmpty(mAudioInfo.thumbnail_url)) {
                showImage(mAudioInfo.thumbnail_url, R.id.imgAudioProfile, true);
            }

            // With the owner already cached the row is finished now; otherwise refreshAudioInfo is
            // registered to run when that user's info arrives.
            if (PaperUtils.getUserInfo(mAudioInfo.user_id) != null) {
                refreshAudioInfo();
            } else {
                mContext.mApp.setUserInfoListener(mAudioInfo.user_id, this::refreshAudioInfo);
            }
        }

        // The disc spins about its centre once every 5 seconds, without end, at constant speed.
        RotateAnimation rotateAnimation = new RotateAnimation(0f, 358f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(5000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        findViewById(R.id.imgAudioProfile).startAnimation(rotateAnimation);

        // The melody icon repeats the TakingOff effect every 1.5 seconds without end.
        YoYo.with(Techniques.TakingOff)
                .duration(1500)
                .repeat(Animation.INFINITE)
                .playOn(findViewById(R.id.imgMelody));
    }

    /**
     * Finishes the audio row once the owner's profile is cached; it does nothing without audio
     * info or without that profile.
     */
    private void refreshAudioInfo() {
        if (mAudioInfo == null) {
            return;
        }

        UserInfo userInfo = PaperUtils.getUserInfo(mAudioInfo.user_id);
        if (userInfo != null) {
            // Ids starting with "Spotify_" keep the track thumbnail: "Spotify_abc" keeps it, while
            // "abc" or a null id shows the owner's avatar instead.
            String audioId = mAudioInfo.audio_id != null ? mAudioInfo.audio_id : mUserStoryInfo.audio_id;
            if (audioId == null || !audioId.startsWith("Spotify_")) {
                showImage(!TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.thumbnail_url : userInfo.profile_photo_url, R.id.imgAudioProfile, true);
            }

            setTextOnView(R.id.txtAudioTitleArtist, "@" + userInfo.user_name + " | " + mAudioInfo.title + " - " + mAudioInfo.artist);

            // The story's own audio_id overrides the map's id, and only then does a disc tap open
            // the audio through the activity.
            if (!TextUtils.isEmpty(mUserStoryInfo.audio_id)) {
                mAudioInfo.audio_id = mUserStoryInfo.audio_id;
                findViewById(R.id.imgAudioProfile).setOnClickListener(view -> {
                    if (getActivity() instanceof UserStoryViewActivity) {
                        ((UserStoryViewActivity) getActivity()).onSelectAudio(mAudioInfo);
                    }
                });
            }
        }
    }

    /**
     * Redraws the like state and the like, comment and share counts; types 0 and 1 hide the
     * comment bar, higher types show it with its hint and send icon.
     */
    private void refreshRightSide() {
        ((ShineButton) findViewById(R.id.btnLikeUserStory)).setChecked(mUserStoryInfo.like_list.contains(Global.myId));
        setTextOnView(R.id.txtLikeCount, mUserStoryInfo.like_list.size());
        setTextOnView(R.id.txtCommentCount, mUserStoryInfo.comment_count);
        setTextOnView(R.id.txtShareCount, mUserStoryInfo.share_count);
        if (mType > 1) {
            findViewById(R.id.layoutCommentBar).setVisibility(View.VISIBLE);
            findViewById(R.id.txtComment).setVisibility(View.VISIBLE);
            findViewById(R.id.imgSend).setVisibility(View.VISIBLE);

            findViewById(R.id.layoutCommentBar).setOnClickListener(view -> {
                if (mContext.isLoggedIn(true)) {
                    showStoryCommentDialog();
                }
            });
        } else {
            findViewById(R.id.layoutCommentBar).setVisibility(View.GONE);
        }
    }

    private void refreshDescription() {
        // Hidden only when description, tags and mentions are all empty.
        if (TextUtils.isEmpty(mUserStoryInfo.description) && mUserStoryInfo.tag_list.isEmpty() && mUserStoryInfo.user_list.isEmpty()) {
            findViewById(R.id.txtDescription).setVisibility(View.GONE);
        } else {
            // If every tag already appears as "#tag" in the lowercased description, the text is
            // shown as written; otherwise tags and mentions are appended on new lines.
            boolean isContainsAllTag = true;
            for (String tag : mUserStoryInfo.tag_list) {
                if (!mUserStoryInfo.description.toLowerCase().contains("#" + tag)) {
                    isContainsAllTag = false;
                    break;
                }
            }

            StringBuilder sb = new StringBuilder(mUserStoryInfo.description);

            if (!isContainsAllTag) {
                if (mUserStoryInfo.tag_list.size() > 0) {
                    // Tags are joined as "#a, #b": with tags beach and sun and description "Fun
                    // #beach", sun is missing, so the text becomes "Fun #beach" then "#beach,
                    // #sun" on the next line.
                    StringBuilder strTags = new StringBuilder();
                    for (String tag : mUserStoryInfo.tag_list) {
                        if (strTags.length() > 0) {
                            strTags.append(", ");
                        }
                        strTags.append("#").append(tag);
                    }

                    if (strTags.length() > 0) {
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }
                        sb.append(strTags);
                    }
                }

                if (mUserStoryInfo.user_list.size() > 0) {
                    // Mentions are written as "@name", and only users with cached UserInfo are
                    // included.
                    StringBuilder strUsers = new StringBuilder();
                    for (String userId : mUserStoryInfo.user_list) {
                        UserInfo userInfo = PaperUtils.getUserInfo(userId);
                        if (userInfo != null) {
                            if (strUsers.length() > 0) {
                                strUsers.append(", ");
                            }
                            strUsers.append("@").append(userInfo.user_name);
                        }
                    }

                    if (sb.length() > 0) {
                        sb.append("\n");
                        if (strUsers.length() > 0) {
                            sb.append(strUsers);
                        }
                    }
                }
            }

            findViewById(R.id.txtDescription).setVisibility(View.VISIBLE);
            TextView txtDescription = (TextView) findViewById(R.id.txtDescription);
            txtDescription.setText(getSpannableString(sb.toString()));
            // LinkMovementMethod makes the spans from getSpannableString clickable, and the
            // transparent highlight stops a tap from tinting the text.
            txtDescription.setMovementMethod(LinkMovementMethod.getInstance());
            txtDescription.setHighlightColor(Color.TRANSPARENT);
        }
    }

    private void showViewers() {
        // Rebuilt from viewer_list on every call; the row shows up to three avatars and appears
        // only on the user's own story with at least one resolved viewer.
        mViewerList.clear();
        for (String userId : mUserStoryInfo.viewer_list) {
            UserInfo userInfo = PaperUtils.getUserInfo(userId);
            if (userInfo != null) {
                mViewerList.add(userInfo);
            }
        }

        if (mContext.isMe(mUserStoryInfo.user_id) && !mViewerList.isEmpty()) {
            findViewById(R.id.layoutSeen).setVisibility(View.VISIBLE);
            findViewById(R.id.imgViewer2).setVisibility(View.GONE);
            findViewById(R.id.imgViewer3).setVisibility(View.GONE);

            showImage(!TextUtils.isEmpty(mViewerList.get(0).thumbnail_url) ? mViewerList.get(0).thumbnail_url : mViewerList.get(0).profile_photo_url, R.id.imgViewer1, true);

            if (mViewerList.size() > 1) {
                findViewById(R.id.imgViewer2).setVisibility(View.VISIBLE);
                showImage(!TextUtils.isEmpty(mViewerList.get(1).thumbnail_url) ? mViewerList.get(1).thumbnail_url : mViewerList.get(1).profile_photo_url, R.id.imgViewer2, true);
            }

            if (mViewerList.size() > 2) {
                findViewById(R.id.imgViewer3).setVisibility(View.VISIBLE);
                showImage(!TextUtils.isEmpty(mViewerList.get(2).thumbnail_url) ? mViewerList.get(2).thumbnail_url : mViewerList.get(2).profile_photo_url, R.id.imgViewer3, true);
            }

            // The count text uses the server's viewer_count, not the number of avatars shown.
            setTextOnView(R.id.txtSeenCount, String.format(mContext.getString(R.string.story_seen), mUserStoryInfo.viewer_count));
        } else {
            findViewById(R.id.layoutSeen).setVisibility(View.GONE);
        }
    }

    private void showStoryViewersDialog() {
        // Same condition as showViewers, so the dialog opens only when the seen row could be
        // visible.
        if (!mContext.isMe(mUserStoryInfo.user_id) || mViewerList.size() <= 0) {
            return;
        }

        pauseVideo();

        // The dialog's callback resumes the video that was paused just above.
        StoryViewersFragment storyViewersFragment = new StoryViewersFragment(mContext, mUserStoryInfo.story_id, mUserStoryInfo.viewer_count, false, this::resumeVideo);
        storyViewersFragment.show(getChildFragmentManager(), storyViewersFragment.getTag());
    }

    private void showStoryCommentDialog() {
        pauseVideo();

        // Hidden while the comment dialog is open; the callback's refreshRightSide shows them
        // again for types above 1.
        findViewById(R.id.txtComment).setVisibility(View.GONE);
        findViewById(R.id.imgSend).setVisibility(View.GONE);

        StoryCommentFragment storyCommentFragment = new StoryCommentFragment(mContext, mUserStoryInfo, comment_count -> {
            // The dialog reports the new comment count, which is stored before the counters are
            // redrawn.
            mUserStoryInfo.comment_count = comment_count;
            refreshRightSide();
            resumeVideo();
        });
        storyCommentFragment.show(getChildFragmentManager(), storyCommentFragment.getTag());
    }

    /**
     * The play icon doubles as the paused state that videoSurfaceClick reads for single taps.
     */
    private void pauseVideo() {
        try {
            if (myExoPlayerManager != null) {
                myExoPlayerManager.pauseVideo();
                findViewById(R.id.imgPlay).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forces volume 1 whatever the page position, and hides the play icon even when no player
     * exists.
     */
    private void resumeVideo() {
        try {
            if (myExoPlayerManager != null) {
                findViewById(R.id.imgThumbnail).setVisibility(View.GONE);
                myExoPlayerManager.resumeVideo();
                myExoPlayerManager.setVolume(1);
            }

            findViewById(R.id.imgPlay).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void celebrate() {
        KonfettiView konfettiView = (KonfettiView) findViewById(R.id.konfettiView);
        // Streams 300 pieces per second for 3 seconds from a line just above the view that extends
        // 50 px past each side; each piece fades out within 2 seconds.
        konfettiView.build()
                .addColors(Color.RED, Color.YELLOW, Color.GREEN, Color.MAGENTA)
                .setDirection(0.0, 500.0)
                .setSpeed(1f, 5f)
                .setFadeOutEnabled(true)
                .setTimeToLive(2000L)
                .addShapes(Shape.RECT, Shape.CIRCLE)
                .addSizes(new Size(12, 5f))
                .setPosition(-50f, konfettiView.getWidth() + 50f, -50f, -50f)
                .streamFor(300, 3000L);
    }

    private void videoSurfaceClick() {
        // Each tap posts its own check after 300 ms; with two taps 100 ms apart the first check
        // sees 2, celebrates and resets to 0, so the second check sees 0 and does nothing.
        mDoubleClickCounter++;
        new Handler().postDelayed(() -> {
            if (mDoubleClickCounter == 1) {
                //single tap
                if (findViewById(R.id.imgPlay).getVisibility() == View.VISIBLE) {
                    resumeVideo();
                } else {
                    pauseVideo();
                }
            } else if (mDoubleClickCounter >= 2) {
                //double tap
                celebrate();
                // A double tap always shows confetti but only ever adds a like, never removes one.
                if (Utils.isLoggedIn() && !mUserStoryInfo.like_list.contains(Global.myId)) {
                    likeUserStoryTask();
                }
            }
            mDoubleClickCounter = 0;
        }, 300);
    }

    /**
     * pauseStory and resumeStory let the story page be paused and resumed from outside through the
     * same paths as taps.
     */
    @Override
    public void pauseStory() {
        pauseVideo();
    }

    @Override
    public void resumeStory() {
        resumeVideo();
    }

    private void inviteUsersToUserStoryTask(List<String> selectedUserList) {
        // An empty selection sends nothing; otherwise the progress dialog is hidden when the call
        // returns, whether it succeeded or not.
        if (selectedUserList.isEmpty()) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("user_id", Global.myId);
        params.put("story_id", mUserStoryInfo.story_id);
        params.put("user_list", selectedUserList);
        showProgressDialog();
        mContext.mApp.callFunctionTask("inviteUsersToUserStory", params, (isSuccess, result) -> hideProgressDialog());
    }

    /**
     * A result of 1 keeps the follow layout; any other result hides it.
     */
    private void followTask() {
        showProgressDialog();
        mContext.mApp.followUserTask(mUserStoryInfo.user_id, result -> {
            hideProgressDialog();
            if (result != 1) {
                findViewById(R.id.layoutFollow).setVisibility(View.GONE);
                // 2: a follow request was sent
                if (result == 2) {
                    mContext.showToast(R.string.alert_sent_request_follow);
                }
            }
        });
    }

    private void likeUserStoryTask() {
        // The lock is taken before the request and released in its callback, so fast repeated taps
        // send one request.
        if (mLikeLock) {
            return;
        }
        if (!mContext.isLoggedIn(true)) {
            return;
        }

        mLikeLock = true;
        Map<String, Object> params = new HashMap<>();
        params.put("story_id", mUserStoryInfo.story_id);
        params.put("user_id", Global.myId);
        params.put("is_organizer", Global.myInfo.is_organizer);
        mContext.mApp.callFunctionTask("likeUserStory", params, (isSuccess, result) -> {
            mLikeLock = false;
            // The server returns the new like state as a Boolean: true adds the user's id, false
            // removes it, and any other reply leaves the list unchanged before the redraw.
            if (isSuccess && result instanceof Boolean) {
                if ((boolean) result) {
                    mUserStoryInfo.like_list.add(Global.myId);
                } else {
                    mUserStoryInfo.like_list.remove(Global.myId);
                }
            }

            refreshRightSide();
        });
    }

    /**
     * Sent without a callback, so the result is ignored.
     */
    private void addUserStoryViewerTask() {
        Map<String, Object> params = new HashMap<>();
        params.put("story_id", mUserStoryInfo.story_id);
        params.put("user_id", Global.myId);
        params.put("is_organizer_story", false);
        mContext.mApp.callFunctionTask("addViewerToStory", params, null);
    }

    /**
     * Sent without a callback; it runs only from the share receiver.
     */
    private void increaseShareCountOfUserStoryTask() {
        Map<String, Object> params = new HashMap<>();
        params.put("story_id", mUserStoryInfo.story_id);
        params.put("user_id", Global.myId);
        mContext.mApp.callFunctionTask("increaseShareCountOfUserStory", params, null);
    }

    /**
     * Counts a share only when this page opened the share and the user is logged in; the flag is
     * cleared after any broadcast, so one share is counted once.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (mIsOpenShareIntent && action != null && action.equals("ACTION_SHARE_STORY")) {
                if (Utils.isLoggedIn()) {
                    increaseShareCountOfUserStoryTask();
                }
            }
            mIsOpenShareIntent = false;
        }
    }
}
