/*
 * Plays a list of stories handed in as JSON, keeping a segmented progress bar and a media player
 * in step. initView parses the list and wires the tap regions, buttons and keyboard detection.
 * onResume builds one progress segment per story and shows story 0. The progress bar's callbacks
 * then move mStoryIndex, and refreshStory redraws the overlays and re-initialises the shared
 * player for each story. Past either end, control passes to StoryViewActivity for the next or
 * previous user. Lifecycle, press-and-hold, keyboard and dialogs all go through storyViewPause and
 * storyViewResume, and server actions go through callFunctionTask.
 */
package com.branofen.android.fragments;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branofen.android.R;
import com.branofen.android.activities.StoryViewActivity;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.MyExoPlayerManager;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.PendingStoryInfo;
import com.branofen.android.structures.StoryInfo;
import com.branofen.android.structures.UserInfo;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.shts.android.storiesprogressview.StoriesProgressView;

/**
 * Implements StoriesListener so the progress bar's segment events call back into onNext, onPrev
 * and onComplete. mStoryIndex is the cursor shared by those callbacks, refreshStory and
 * deleteStoryTask.
 */
public class StoryViewFragment extends BaseStoryViewFragment implements StoriesProgressView.StoriesListener {
    private StoriesProgressView mStoriesProgressView;
    private PlayerView mPlayerView;
    /**
     * Index into mStoryList of the story on screen. nextStory and prevStory can step it one past
     * either end, and refreshStory checks the range before reading the list.
     */
    private int mStoryIndex = 0;

    /**
     * Time of the last ACTION_DOWN. Compared with LIMIT (500 ms of System.currentTimeMillis), it
     * separates a quick tap from a long press or a quick swipe.
     */
    private long mPressTime = 0;
    private static final long LIMIT = 500L;
    /**
     * Set and cleared only by the global layout listener in initView. While true, taps, swipes,
     * delete, highlight and the viewers dialog are ignored.
     */
    private boolean mIsOpenKeyboard = false;
    /**
     * While false, a tap on either side only brings the bar back instead of changing story.
     */
    private boolean mIsShowTopBar = true;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment; it
     * runs the delayed top-bar hide.
     */
    private Handler mHandler = new Handler();
    /**
     * Story currently shown. refreshStory swaps in a fresh StoryInfo when the index is out of
     * range, and the task methods return early when its story_id is empty.
     */
    private StoryInfo mStoryInfo = new StoryInfo();
    private List<StoryInfo> mStoryList = new ArrayList<>();
    /**
     * Viewers resolved to cached UserInfo, newest first, rebuilt by showViewers. If it is empty,
     * the viewers dialog does not open.
     */
    private List<UserInfo> mViewerList = new ArrayList<>();

    /**
     * Created on the first initExoPlayer call and then reused for every story. It is null before
     * that, hence the null checks in pause, resume and destroy.
     */
    private MyExoPlayerManager myExoPlayerManager = null;

    @Override
    public void onPause() {
        // Pausing both the progress bar and the player keeps either from advancing while the
        // fragment is not visible.
        super.onPause();
        storyViewPause();
    }

    @Override
    public void onResume() {
        // Each resume shows the bar with a fresh 3 s auto-hide and rebuilds the progress segments.
        // initStoriesProgressView resets mStoryIndex to 0, so coming back restarts at the first
        // story.
        super.onResume();
        showHideTopBar(true);
        initStoriesProgressView();
    }

    @Override
    public void onDestroy() {
        // Any exception from either teardown is printed and swallowed, so super.onDestroy still
        // runs.
        try {
            mStoriesProgressView.destroy();
            if (myExoPlayerManager != null) {
                myExoPlayerManager.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // An exception from the base onCreate is printed instead of propagating.
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_story_view, container, false);
        if (getActivity() != null && getActivity().getWindow() != null) {
            // ADJUST_PAN pans the window over the keyboard instead of resizing the layout, and
            // STATE_HIDDEN keeps the keyboard closed on entry. The keyboard check in initView
            // measures the visible frame, so it still works when the window pans.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        commonInit();
    }

    @Override
    public void initView() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String strJson = bundle.getString("EXTRA_JSON");
            // The anonymous TypeToken subclass keeps the generic type List<StoryInfo>, which
            // erasure would otherwise drop, so the parser can build StoryInfo elements.
            Type type = new TypeToken<List<StoryInfo>>() {
            }.getType();
            mStoryList = ParseUtils.parseJsonArray(strJson, type);
            if (mStoryList == null) {
                mStoryList = new ArrayList<>();
            }
        }
        mStoriesProgressView = findViewById(R.id.storiesProgressView);
        mPlayerView = findViewById(R.id.playerView);
        mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        // Starts with every optional overlay hidden until the first story is drawn.
        hideAllViews();

        findViewById(R.id.layoutSeen).setOnClickListener(v -> showStoryViewersDialog());

        findViewById(R.id.viewReverse).setOnClickListener(v -> {
            // Left region: a tap steps back a story, unless the keyboard is open; when the bar is
            // hidden the tap only reveals it.
            if (!mIsOpenKeyboard) {
                if (!mIsShowTopBar) {
                    showHideTopBar(true);
                } else {
                    mStoriesProgressView.reverse();
                }
            }
        });
        // The shared touch listener returns true on ACTION_UP after a long press. That keeps
        // View.onTouchEvent from running, so the click (reverse or skip) does not also fire after
        // a hold.
        findViewById(R.id.viewReverse).setOnTouchListener(onTouchListener);

        findViewById(R.id.viewSkip).setOnClickListener(v -> {
            if (!mIsOpenKeyboard) {
                if (!mIsShowTopBar) {
                    showHideTopBar(true);
                } else {
                    mStoriesProgressView.skip();
                }
            }
        });
        findViewById(R.id.viewSkip).setOnTouchListener(onTouchListener);

        findViewById(R.id.btnClose).setOnClickListener(v -> mContext.activityFinish());

        findViewById(R.id.txtSend).setOnClickListener(v -> sendMessageTask());

        findViewById(R.id.btnShare).setOnClickListener(v -> downloadStory(true, mStoryInfo));

        findViewById(R.id.btnDownload).setOnClickListener(v -> downloadStory(false, mStoryInfo));

        ((EditText) findViewById(R.id.editMessage)).setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's Send action does the same as the send button; returning true consumes
            // it.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessageTask();
                return true;
            }
            return false;
        });

        findViewById(R.id.layoutRoot).getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            //r will be populated with the coordinates of your view that
            //area still visible.
            findViewById(R.id.layoutRoot).getWindowVisibleDisplayFrame(r);
            // Compares the root view height with the bottom of the visible frame. For example, a
            // root of 2000 px with the visible bottom at 1200 gives 800, which is above 300 (15%),
            // so the keyboard counts as open. The flag makes pause and resume fire once per change
            // rather than on every layout pass.
            int heightDiff = findViewById(R.id.layoutRoot).getRootView().getHeight() - r.bottom;
            if (heightDiff > findViewById(R.id.layoutRoot).getRootView().getHeight() * 0.15) { // if more than 15% of the screen, its probably a keyboard
                if (!mIsOpenKeyboard) {
                    mIsOpenKeyboard = true;
                    storyViewPause();
                }
            } else if (mIsOpenKeyboard) {
                mIsOpenKeyboard = false;
                storyViewResume();
            }
        });
    }

    private void initStoriesProgressView() {
        // An empty list starts nothing and leaves the index and views untouched. Otherwise each
        // story gets a duration: a pending story's nDurationCrop, else video_length when positive,
        // else 5,000. For example, lengths [0, 12000] give [5000, 12000]. This also rebuilds the
        // bar after a deletion.
        int storyCount = mStoryList.size();
        if (storyCount > 0) {
            long[] durations = new long[storyCount];
            for (int i = 0; i < storyCount; i++) {
                if (mStoryList.get(i).pendingStoryInfo != null) {
                    durations[i] = mStoryList.get(i).pendingStoryInfo.nDurationCrop;
                } else {
                    durations[i] = mStoryList.get(i).video_length > 0 ? mStoryList.get(i).video_length : 5_000;
                }
            }
            mStoriesProgressView.setStoriesCount(storyCount);
            mStoriesProgressView.setStoriesCountWithDurations(durations);
            mStoriesProgressView.setStoriesListener(this);
            mStoriesProgressView.startStories();
            mStoryIndex = 0;
            refreshStory();
        }
    }

    /**
     * Posted by showHideTopBar(true) to slide the bar away later.
     */
    private Runnable topBarShowHideThread = () -> showHideTopBar(false);

    /**
     * Animates translationY over 500 ms: 0 to show, minus the bar's height, read at call time, to
     * hide. Showing first removes any pending hide and then posts a new one 3000 ms later.
     * Repeated shows therefore restart the countdown instead of stacking hides.
     */
    private void showHideTopBar(boolean isShow) {
        LinearLayout storyTopToolBar = findViewById(R.id.storyTopToolBar);
        int originHeight = storyTopToolBar.getHeight();
        mIsShowTopBar = isShow;
        if (isShow) {
            mHandler.removeCallbacks(topBarShowHideThread);
            mHandler.postDelayed(topBarShowHideThread, 3000);
            ObjectAnimator animator = ObjectAnimator.ofFloat(storyTopToolBar, "translationY", 0f);
            animator.setDuration(500);
            animator.start();
        } else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(storyTopToolBar, "translationY", -originHeight);
            animator.setDuration(500);
            animator.start();
        }
    }

    /**
     * Returns every optional overlay to GONE and clears the background and watermark images, so
     * nothing from the previous story carries over. refreshStory then turns on only what the new
     * story uses.
     */
    private void hideAllViews() {
        findViewById(R.id.btnTicket).setVisibility(View.GONE);
        findViewById(R.id.imgStory).setVisibility(View.GONE);
        findViewById(R.id.playerView).setVisibility(View.GONE);
        findViewById(R.id.imgBackground).setVisibility(View.GONE);
        findViewById(R.id.imgWatermark).setVisibility(View.GONE);
        findViewById(R.id.layoutSeen).setVisibility(View.GONE);
        findViewById(R.id.txtLocation).setVisibility(View.GONE);
        findViewById(R.id.btnTicket).setVisibility(View.GONE);
        findViewById(R.id.txtPosting).setVisibility(View.GONE);
        findViewById(R.id.layoutMine).setVisibility(View.GONE);
        findViewById(R.id.txtTagList).setVisibility(View.GONE);
        findViewById(R.id.txtUserList).setVisibility(View.GONE);
        findViewById(R.id.imgThumbnail).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.imgBackground)).setImageResource(R.drawable.img_transparent);
        ((ImageView) findViewById(R.id.imgWatermark)).setImageResource(R.drawable.img_transparent);
    }

    private void initExoPlayer() {
        // Keeps one manager and releases what it was playing before refreshStory calls init again
        // for the next story.
        if (myExoPlayerManager == null) {
            myExoPlayerManager = new MyExoPlayerManager();
        } else {
            myExoPlayerManager.release();
        }
    }

    private void refreshStory() {
        // With an out-of-range index, only mStoryInfo is replaced and the views stay as they were.
        if (mStoryIndex < 0 || mStoryIndex >= mStoryList.size()) {
            mStoryInfo = new StoryInfo();
            mStoryInfo.is_organizer_story = true;
            return;
        }

        // Three cases follow: a pending story played from file paths with a crop window, an image
        // story (video_length 0) with an optional audio track, or a video story from story_url
        // with a thumbnail placeholder.
        hideAllViews();
        initExoPlayer();
        mStoryInfo = mStoryList.get(mStoryIndex);
        // Every story shown is flagged as an organizer story, matching the flag sent by
        // addStoryViewerTask.
        mStoryInfo.is_organizer_story = true;
        setUnderReview(mStoryInfo);

        if (mStoryInfo.pendingStoryInfo != null) {
            PendingStoryInfo pendingStoryInfo = mStoryInfo.pendingStoryInfo;
            findViewById(R.id.layoutMine).setVisibility(View.GONE);
            findViewById(R.id.playerView).setVisibility(View.VISIBLE);
            findViewById(R.id.txtPosting).setVisibility(View.VISIBLE);

            // Pending stories show an empty created-at text.
            setTextOnView(R.id.txtCreatedAt, "");
            if (!TextUtils.isEmpty(pendingStoryInfo.strBackgroundPath)) {
                Bitmap bmBackground = MediaUtils.getCompressedImage(pendingStoryInfo.strBackgroundPath, 500);
                // If decoding fails and returns null, the background stays hidden.
                if (bmBackground != null) {
                    findViewById(R.id.imgBackground).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.imgBackground)).setImageBitmap(bmBackground);
                }
            }

            // Pending video uses FIXED_WIDTH, while remote video switches back to FILL below.
            mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
            myExoPlayerManager.init(mContext, mPlayerView, pendingStoryInfo.strVideoPath);
            myExoPlayerManager.addVideoListener(new VideoListener() {
                @Override
                public void onRenderedFirstFrame() {
                    // Keeps playback inside the crop window. If the first rendered frame lies
                    // before nStartCrop or after nStartCrop + nDurationCrop, playback seeks to
                    // nStartCrop. For example, with start 3000 and duration 10000, a frame at 0
                    // seeks to 3000, while one at 5000 stays put. The segment length from
                    // initStoriesProgressView is the same nDurationCrop.
                    if (myExoPlayerManager.getCurrentPosition() < pendingStoryInfo.nStartCrop || myExoPlayerManager.getCurrentPosition() > pendingStoryInfo.nStartCrop + pendingStoryInfo.nDurationCrop) {
                        myExoPlayerManager.seekTo(pendingStoryInfo.nStartCrop);
                    }
                }
            });

            if (!TextUtils.isEmpty(pendingStoryInfo.strWatermarkPath)) {
                Bitmap watermarkPath = MediaUtils.getBitmapFromPath(pendingStoryInfo.strWatermarkPath);
                if (watermarkPath != null) {
                    findViewById(R.id.imgWatermark).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.imgWatermark)).setImageBitmap(watermarkPath);
                }
            }

            // For a pending story, refreshUserInfo shows the user's own profile.
            refreshUserInfo();
        } else {
            if (mStoryInfo.video_length == 0) {
                findViewById(R.id.imgStory).setVisibility(View.VISIBLE);
                // The thumbnail is preferred over story_url when one exists.
                showImage(!TextUtils.isEmpty(mStoryInfo.thumbnail_url) ? mStoryInfo.thumbnail_url : mStoryInfo.story_url, R.id.imgStory, false);

                if (mStoryInfo.audio_info != null) {
                    // The audio track is optional: a blank audio_url skips it, and a blank
                    // start_at means starting at 0. Any exception while setting up audio is
                    // printed, so the image still shows. The player is attached to mPlayerView
                    // even though that view stays hidden here.
                    try {
                        String strAudioUrl = mStoryInfo.audio_info.get("audio_url");
                        if (strAudioUrl != null && !strAudioUrl.isEmpty()) {
                            String strStartAt = mStoryInfo.audio_info.get("start_at");
                            long startAt = 0;
                            if (!TextUtils.isEmpty(strStartAt)) {
                                startAt = ParseUtils.parseLongFromString(strStartAt);
                            }
                            myExoPlayerManager.init(mContext, mPlayerView, strAudioUrl);
                            if (startAt > 0) {
                                // Seeks only for a positive offset; 0 or an unparsable value that
                                // yields 0 plays from the start.
                                myExoPlayerManager.seekTo(startAt);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                findViewById(R.id.playerView).setVisibility(View.VISIBLE);
                mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                myExoPlayerManager.init(mContext, mPlayerView, mStoryInfo.story_url);
                if (!TextUtils.isEmpty(mStoryInfo.thumbnail_url)) {
                    // The thumbnail covers the player while the video buffers. It is hidden on the
                    // first rendered frame and shown again on a playback error.
                    findViewById(R.id.imgThumbnail).setVisibility(View.VISIBLE);
                    showImage(mStoryInfo.thumbnail_url, R.id.imgThumbnail, false);
                }
                myExoPlayerManager.addVideoListener(new VideoListener() {
                    @Override
                    public void onRenderedFirstFrame() {
                        findViewById(R.id.imgThumbnail).setVisibility(View.GONE);
                    }
                });
                myExoPlayerManager.addListener(new Player.EventListener() {
                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        findViewById(R.id.imgThumbnail).setVisibility(View.VISIBLE);
                    }
                });
            }

            if (!TextUtils.isEmpty(mStoryInfo.location)) {
                findViewById(R.id.txtLocation).setVisibility(View.VISIBLE);
                setTextOnView(R.id.txtLocation, mStoryInfo.location);
            }

            // created_at is turned into relative text by DateUtils.calculateBefore.
            String createdAt = DateUtils.calculateBefore(mContext, mStoryInfo.created_at, true);
            setTextOnView(R.id.txtCreatedAt, createdAt);

            if (!TextUtils.isEmpty(mStoryInfo.event_id)) {
                findViewById(R.id.btnTicket).setVisibility(View.VISIBLE);
                // The lambda reads the mStoryInfo field when clicked, so it opens the event of
                // whichever story is current at that moment.
                findViewById(R.id.btnTicket).setOnClickListener(v -> mContext.gotoEventDetailActivity(mStoryInfo.event_id));
            }

            // Records a view only when the viewer is not the author and is not already in
            // viewer_list. The call has no callback, so the local viewer_list is not updated.
            if (!mContext.isMe(mStoryInfo.user_id) && !mStoryInfo.viewer_list.contains(Global.myId)) {
                addStoryViewerTask();
            }

            // One batch fetch covers the tagged users, the author and the viewers, and the Set
            // removes duplicates. When it finishes, the callback redraws tagged names, profile and
            // viewers, all of which read from PaperUtils.
            Set<String> userIdList = new HashSet<>(mStoryInfo.user_list);
            userIdList.add(mStoryInfo.user_id);
            userIdList.addAll(mStoryInfo.viewer_list);
            mContext.mApp.getUserInfoTask(userIdList, () -> {
                refreshTagUserList(mStoryInfo.user_list, true);
                refreshUserInfo();
                showViewers();
            });
            // Tags need no user lookup, so they are drawn at once.
            refreshTagUserList(mStoryInfo.tag_list, false);
        }
    }

    private void refreshUserInfo() {
        // A pending story always shows the user's own profile (Global.myId). If no cached UserInfo
        // exists, the method returns without touching the header.
        String userId = mStoryInfo.pendingStoryInfo != null ? Global.myId : mStoryInfo.user_id;
        UserInfo userInfo = PaperUtils.getUserInfo(userId);
        if (userInfo == null) return;

        findViewById(R.id.layoutProfile).setOnClickListener(v -> mContext.gotoProfileActivity(userInfo.user_id));
        showImage(!TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.thumbnail_url : userInfo.profile_photo_url, R.id.imgProfile, true);

        setTextOnView(R.id.txtSuffixVideoUserName, userInfo.user_name);
        showImage(userInfo.profile_photo_url, R.id.imgSuffixVideoProfile, true);

        setTextOnView(R.id.txtUserName, userInfo.user_name);
        findViewById(R.id.txtUserName).setSelected(true);

        // A pending story, or someone else's story, hides the owner controls. The message box is
        // shown only to a logged-in user on a non-pending story. Only the author of a published
        // story gets delete and highlight.
        if (mStoryInfo.pendingStoryInfo != null || !mContext.isMe(userInfo.user_id)) {
            findViewById(R.id.layoutMine).setVisibility(View.GONE);
            findViewById(R.id.layoutMessage).setVisibility(mContext.isLoggedIn(false) && mStoryInfo.pendingStoryInfo == null ? View.VISIBLE : View.GONE);
        } else {
            findViewById(R.id.layoutMine).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutMessage).setVisibility(View.GONE);

            // Pauses before asking. Cancel resumes, while confirm leaves playback paused until
            // deleteStoryTask rebuilds the bar or moves to the next user.
            findViewById(R.id.btnDeleteStory).setOnClickListener(v -> {
                if (!mIsOpenKeyboard) {
                    storyViewPause();
                    mContext.showConfirmDialog(R.string.confirm_delete,
                            (dialog, which) -> deleteStoryTask(),
                            (dialog, which) -> storyViewResume());
                }
            });

            // The highlight button is offered only while the story has no highlight_id.
            findViewById(R.id.btnHighlight).setVisibility(View.GONE);
            try {
                if (TextUtils.isEmpty(mStoryInfo.highlight_id)) {
                    findViewById(R.id.btnHighlight).setVisibility(View.VISIBLE);
                    findViewById(R.id.btnHighlight).setOnClickListener(v -> {
                        if (!mIsOpenKeyboard) {
                            storyViewPause();
                            mContext.showConfirmDialog(R.string.confirm_add_story_to_highlight,
                                    (dialog, which) -> showSelectHighlightDialog(),
                                    (dialog, which) -> storyViewResume());
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins the entries with ", ". Users appear as "@" plus user_name, and ids without cached info
     * are skipped; tags appear as "#" plus the tag, so ["a", "b"] gives "#a, #b". The text goes
     * through getSpannableString, and LinkMovementMethod makes its spans clickable. A transparent
     * highlight colour hides the tap flash.
     */
    private void refreshTagUserList(List<String> list, boolean isUser) {
        TextView view = isUser ? findViewById(R.id.txtUserList) : findViewById(R.id.txtTagList);
        if (list.isEmpty()) {
            view.setVisibility(View.GONE);
        } else {
            StringBuilder strList = new StringBuilder();
            for (String id : list) {
                if (isUser) {
                    UserInfo userInfo = PaperUtils.getUserInfo(id);
                    if (userInfo != null) {
                        if (strList.length() > 0) {
                            strList.append(", ");
                        }
                        strList.append("@").append(userInfo.user_name);
                    }
                } else {
                    if (strList.length() > 0) {
                        strList.append(", ");
                    }
                    strList.append("#").append(id);
                }
            }
            view.setVisibility(View.VISIBLE);
            view.setText(getSpannableString(strList.toString()));
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setHighlightColor(Color.TRANSPARENT);
        }
    }

    private void showViewers() {
        // Only the first three entries of the reversed list get avatars. For example, viewer_list
        // [u1, u2, u3, u4] shows u4, u3, u2. Ids without cached info are dropped before counting.
        mViewerList.clear();
        // newest viewers first, without changing the story's own list
        List<String> viewerIds = new ArrayList<>(mStoryInfo.viewer_list);
        Collections.reverse(viewerIds);
        for (String id : viewerIds) {
            UserInfo userInfo = PaperUtils.getUserInfo(id);
            if (userInfo != null) {
                mViewerList.add(userInfo);
            }
        }

        if (mViewerList.size() > 0) {
            findViewById(R.id.layoutSeen).setVisibility(View.VISIBLE);

            findViewById(R.id.imgViewer1).setVisibility(View.GONE);
            findViewById(R.id.imgViewer2).setVisibility(View.GONE);
            findViewById(R.id.imgViewer3).setVisibility(View.GONE);

            if (mViewerList.size() > 0) {
                findViewById(R.id.imgViewer1).setVisibility(View.VISIBLE);
                showImage(!TextUtils.isEmpty(mViewerList.get(0).thumbnail_url) ? mViewerList.get(0).thumbnail_url : mViewerList.get(0).profile_photo_url, R.id.imgViewer1, true);
            }

            if (mViewerList.size() > 1) {
                findViewById(R.id.imgViewer2).setVisibility(View.VISIBLE);
                showImage(!TextUtils.isEmpty(mViewerList.get(1).thumbnail_url) ? mViewerList.get(1).thumbnail_url : mViewerList.get(1).profile_photo_url, R.id.imgViewer2, true);
            }

            if (mViewerList.size() > 2) {
                findViewById(R.id.imgViewer3).setVisibility(View.VISIBLE);
                showImage(!TextUtils.isEmpty(mViewerList.get(2).thumbnail_url) ? mViewerList.get(2).thumbnail_url : mViewerList.get(2).profile_photo_url, R.id.imgViewer3, true);
            }

            // The count shows the story's viewer_count, not the number of avatars resolved.
            setTextOnView(R.id.txtSeenCount, String.format(mContext.getString(R.string.story_seen), mStoryInfo.viewer_count));
        } else {
            findViewById(R.id.layoutSeen).setVisibility(View.GONE);
        }
    }

    @Override
    public void onNext() {
        nextStory();
    }

    @Override
    public void onPrev() {
        prevStory();
    }

    @Override
    public void onComplete() {
        if (getActivity() instanceof StoryViewActivity) {
            ((StoryViewActivity) getActivity()).nextStoryUser();
        }
    }

    @Override
    public void pauseStory() {
        storyViewPause();
    }

    @Override
    public void resumeStory() {
        storyViewResume();
    }

    /**
     * On press, records the time and raw Y and pauses; on release, resumes. A move within 500 ms
     * of the press that travels more than a quarter of the screen height closes the activity,
     * sliding up or down to match the swipe. For example, on a 2000 px screen, a 600 px upward
     * swipe after 400 ms closes it with the slide-up animation.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        // Raw Y at the last ACTION_DOWN; swipe distance is measured from it.
        private float y = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false while the keyboard is open leaves the touch to normal handling,
            // without pausing.
            if (mIsOpenKeyboard)
                return false;

            long now = System.currentTimeMillis();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPressTime = now;
                    y = event.getRawY();
                    storyViewPause();
                    return false;
                case MotionEvent.ACTION_UP:
                    storyViewResume();
                    // True only for a hold longer than LIMIT, which consumes the release so no
                    // click follows.
                    return LIMIT < now - mPressTime;
                case MotionEvent.ACTION_MOVE:
                    if (LIMIT > now - mPressTime) {
                        if (y - event.getRawY() > mContext.mScreenHeight / 4f) {
                            mContext.activityFinish();
                            mContext.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                        } else if (event.getRawY() - y > mContext.mScreenHeight / 4f) {
                            mContext.activityFinish();
                            mContext.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
                        }
                    }
                    return false;
            }
            return false;
        }
    };

    private void nextStory() {
        // When the increment passes the last story, nothing is redrawn and the index stays one
        // past the end.
        if (++mStoryIndex < mStoryList.size()) {
            refreshStory();
        }
    }

    private void prevStory() {
        // Going back past the first story hands control to the previous user through
        // StoryViewActivity, leaving the index at -1.
        if (--mStoryIndex < 0) {
            if (getActivity() instanceof StoryViewActivity) {
                ((StoryViewActivity) getActivity()).prevStoryUser();
            }
        } else {
            refreshStory();
        }
    }

    private void showStoryViewersDialog() {
        // Opens only when the keyboard is closed and some viewer resolved. The dialog gets
        // storyViewResume as its callback to restart playback.
        if (mIsOpenKeyboard || mViewerList.size() == 0) return;
        storyViewPause();

        StoryViewersFragment fragment = new StoryViewersFragment(mContext, mStoryInfo.story_id, mStoryInfo.viewer_count, true, this::storyViewResume);
        fragment.show(getChildFragmentManager(), fragment.getTag());
    }

    private void showSelectHighlightDialog() {
        // An empty id from the picker means creating a new highlight. Otherwise the story joins
        // that highlight with an empty name, so exactly one of the two is non-empty.
        SelectHighlightFragment fragment = new SelectHighlightFragment(mContext, highlightId -> {
            if (TextUtils.isEmpty(highlightId)) {
                showAddHighlightDialog();
            } else {
                setHighlightToStoryTask(highlightId, "");
            }
        });
        fragment.show(getChildFragmentManager(), fragment.getTag());
    }

    private void showAddHighlightDialog() {
        // A new highlight is sent by name with an empty id.
        EditHighlightFragment fragment = new EditHighlightFragment(mContext, null, highlightName -> setHighlightToStoryTask("", highlightName));
        fragment.show(getChildFragmentManager(), fragment.getTag());
    }

    private void storyViewPause() {
        // Both calls sit in a try block, so pausing before the views or player exist only prints
        // the exception.
        try {
            mStoriesProgressView.pause();
            if (myExoPlayerManager != null) {
                myExoPlayerManager.pauseVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void storyViewResume() {
        try {
            mStoriesProgressView.resume();
            if (myExoPlayerManager != null) {
                myExoPlayerManager.resumeVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteStoryTask() {
        // When offline, shows a toast and sends nothing.
        if (!Utils.isConnectingToInternet(mContext)) {
            mContext.showToast(R.string.fui_no_internet);
            return;
        }
        if (mStoryInfo == null || TextUtils.isEmpty(mStoryInfo.story_id)) {
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("story_id", mStoryInfo.story_id);
        data.put("user_id", Global.myId);

        mContext.showProgressDialog();
        mContext.mApp.callFunctionTask("setDeleteStory", data, (success, result) -> {
            mContext.hideProgressDialog();
            if (success) {
                // On success, removes the current story and rebuilds the bar from index 0. If no
                // stories remain, a StoryViewActivity host moves to the next user. The progress
                // dialog is hidden in every case.
                mStoryList.remove(mStoryIndex);
                if (mStoryList.size() > 0) {
                    initStoriesProgressView();
                } else {
                    if (getActivity() instanceof StoryViewActivity) {
                        ((StoryViewActivity) getActivity()).nextStoryUser();
                    }
                }
            }
        });
    }

    private void addStoryViewerTask() {
        // Offline or without a story id, the view is silently not recorded; there is no result
        // handling.
        if (!Utils.isConnectingToInternet(mContext)) {
            return;
        }
        if (mStoryInfo == null || TextUtils.isEmpty(mStoryInfo.story_id)) {
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("story_id", mStoryInfo.story_id);
        data.put("user_id", Global.myId);
        data.put("is_organizer_story", true);
        mContext.mApp.callFunctionTask("addViewerToStory", data, null);
    }

    private void sendMessageTask() {
        if (!Utils.isConnectingToInternet(mContext)) {
            mContext.showToast(R.string.fui_no_internet);
            return;
        }
        if (mStoryInfo == null || TextUtils.isEmpty(mStoryInfo.story_id)) {
            return;
        }

        // Empty text shakes the field and sends nothing. Otherwise the message goes to the story's
        // author with type 0. The field is cleared, the keyboard hidden and playback resumed
        // before the call, which has no callback.
        String content = ((EditText) findViewById(R.id.editMessage)).getText().toString();
        if (TextUtils.isEmpty(content)) {
            mContext.setShakeAnimation(findViewById(R.id.editMessage));
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("sender_id", Global.myId);
        data.put("receiver_id", mStoryInfo.user_id);
        data.put("type", 0);
        data.put("content", content);

        ((EditText) findViewById(R.id.editMessage)).setText("");
        mContext.hideKeyboard();
        storyViewResume();
        mContext.mApp.callFunctionTask("addChatMessage", data, null);
    }

    private void setHighlightToStoryTask(String highlightId, String highlightName) {
        // Expects exactly one of highlightId or highlightName to be non-empty, as set up by the
        // two highlight dialogs.
        if (!Utils.isConnectingToInternet(mContext)) {
            mContext.showToast(R.string.fui_no_internet);
            return;
        }
        if (mStoryInfo == null || TextUtils.isEmpty(mStoryInfo.story_id)) {
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("highlight_id", highlightId);
        data.put("highlight_name", highlightName);
        data.put("story_url", mStoryInfo.story_url);
        data.put("story_id", mStoryInfo.story_id);
        data.put("user_id", Global.myId);

        mContext.showProgressDialog();
        mContext.mApp.callFunctionTask("setHighlightToStory", data, (success, result) -> {
            mContext.hideProgressDialog();
            // A String result is stored as the story's highlight_id and the button is hidden, so
            // the story cannot be added twice. Playback resumes whatever the outcome.
            if (success && result instanceof String) {
                mStoryInfo.highlight_id = (String) result;
                findViewById(R.id.btnHighlight).setVisibility(View.GONE);
            }
            storyViewResume();
        });
    }
}
