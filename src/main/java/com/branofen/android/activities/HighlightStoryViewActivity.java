/*
 * Plays the stories in one user's highlight full screen, one after another, under a segmented
 * progress bar. initView reads the user id and HighlightInfo from the intent, then attaches a
 * Firestore listener that refills mStoryList, newest story first. The progress view drives onNext,
 * onPrev and onComplete; these move mStoryIndex and call showStory, which renders the image or
 * video, location, ticket button, viewer avatars and delete button. Touch handlers pause playback
 * while a finger is down, resume it on release, and close the screen on a quick vertical swipe.
 * The top bar hides itself 3 seconds after it is shown.
 */
package com.branofen.android.activities;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.branofen.android.R;
import com.branofen.android.fragments.StoryViewersFragment;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.MyExoPlayerManager;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.structures.HighlightInfo;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.StoryInfo;
import com.branofen.android.structures.UserInfo;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.shts.android.storiesprogressview.StoriesProgressView;

public class HighlightStoryViewActivity extends BaseActivity implements StoriesProgressView.StoriesListener {

    /**
     * Milliseconds that separate a tap from a long press; a swipe only closes the screen if it
     * moves far enough within this time.
     */
    private static final long LIMIT = 500;
    private StoriesProgressView mStoriesProgressView;
    private PlayerView mPlayerView;

    /**
     * Position in mStoryList of the story on screen; nextStory and prevStory can push it one past
     * either end, and showStory ignores such values.
     */
    private int mStoryIndex = 0;
    private long mPressTime = 0L;
    private boolean mIsShowTopBar = true;
    private Handler mHandler = new Handler();
    private List<StoryInfo> mStoryList = new ArrayList<>();
    /**
     * Cached profiles of the current story's viewers, latest first; the viewers dialog opens only
     * when this list is non-empty.
     */
    private List<UserInfo> mViewerList = new ArrayList<>();
    private HighlightInfo mHighlightInfo = null;
    private String mUserId = "";
    /**
     * Null while an image story is shown, and created on the first video story.
     */
    private MyExoPlayerManager myExoPlayerManager = null;

    @Override
    protected void onPause() {
        super.onPause();
        // Stops both the segment timer and the video so neither advances while the screen is
        // hidden.
        storyViewPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        storyViewResume();
        showHideTopBar(true);
    }

    @Override
    protected void onDestroy() {
        // Any exception here is logged so that super.onDestroy still runs.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_highlight_story_view);
        commonInit();
    }

    @Override
    public void initView() {
        mStoriesProgressView = findViewById(R.id.storiesProgressView);
        mPlayerView = findViewById(R.id.playerView);
        mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        hideAllViews();
        findViewById(R.id.layoutSeen).setOnClickListener(v -> showStoryViewersDialog());
        // While the top bar is hidden, a tap only brings it back; otherwise it steps back one
        // story.
        findViewById(R.id.viewReverse).setOnClickListener(v -> {
            if (!mIsShowTopBar) {
                showHideTopBar(true);
            } else {
                mStoriesProgressView.reverse();
            }
        });
        // The shared touch listener returns true on release after a long press, which consumes the
        // gesture so this click does not also navigate.
        findViewById(R.id.viewReverse).setOnTouchListener(onTouchListener);
        findViewById(R.id.viewSkip).setOnClickListener(v -> {
            if (!mIsShowTopBar) {
                showHideTopBar(true);
            } else {
                mStoriesProgressView.skip();
            }
        });
        findViewById(R.id.viewSkip).setOnTouchListener(onTouchListener);
        findViewById(R.id.btnClose).setOnClickListener(v -> activityFinish());

        mUserId = getIntent().getStringExtra("EXTRA_ID");
        mHighlightInfo = ParseUtils.parseJsonObject(getIntent(), HighlightInfo.class);
        // A missing user id or highlight closes the screen before any query runs.
        if (TextUtils.isEmpty(mUserId) || mHighlightInfo == null) {
            showToast("Invalid Info");
            activityFinish();
        } else {
            showHideTopBar(true);
            getHighlightStoryListTask();
        }
    }

    private void showHideTopBar(boolean isShow) {
        LinearLayout storyToolBar = findViewById(R.id.storyTopToolBar);
        // Read before animating, so hiding slides the bar up by exactly its own height.
        final int height = storyToolBar.getHeight();
        mIsShowTopBar = isShow;
        if (isShow) {
            // Drops any pending auto-hide so that repeated shows restart the 3 second timer
            // instead of stacking hides.
            mHandler.removeCallbacks(topBarShowHideThread);
            mHandler.postDelayed(topBarShowHideThread, 3000L);
            ObjectAnimator animator = ObjectAnimator.ofFloat(storyToolBar, "translationY", 0);
            animator.setDuration(500);
            animator.start();
        } else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(storyToolBar, "translationY", -height);
            animator.setDuration(500);
            animator.start();
        }
    }

    private void hideAllViews() {
        findViewById(R.id.btnDeleteStory).setVisibility(View.GONE);
        findViewById(R.id.btnTicket).setVisibility(View.GONE);
        findViewById(R.id.imgStory).setVisibility(View.GONE);
        findViewById(R.id.playerView).setVisibility(View.GONE);
        findViewById(R.id.imgThumbnail).setVisibility(View.GONE);
        findViewById(R.id.layoutSeen).setVisibility(View.GONE);
        findViewById(R.id.txtLocation).setVisibility(View.GONE);
        findViewById(R.id.btnTicket).setVisibility(View.GONE);
    }

    /**
     * Rebuilds the progress view from scratch and starts at the first story. The snapshot listener
     * calls it only when stories were added or removed, so a recorded view keeps the story playing.
     */
    private void initStoriesProgressView() {
        if (mStoryList.isEmpty()) {
            showToast("No Story!");
            activityFinish();
        } else {
            // Each video segment lasts its video_length, and an image (video_length 0) gets 5000;
            // for example, a 12000 video followed by an image gives durations [12000, 5000].
            long[] durations = new long[mStoryList.size()];
            for (int i = 0; i < mStoryList.size(); i++) {
                durations[i] = mStoryList.get(i).video_length > 0 ? mStoryList.get(i).video_length : 5000L;
            }
            mStoriesProgressView.setStoriesCount(mStoryList.size());
            mStoriesProgressView.setStoriesCountWithDurations(durations);
            mStoriesProgressView.setStoriesListener(this);
            mStoriesProgressView.startStories();
            // Reset together with startStories, which begins at the first segment.
            mStoryIndex = 0;

            // The header is filled only when the profile is already cached; otherwise it is left
            // unchanged.
            UserInfo userInfo = PaperUtils.getUserInfo(mUserId);
            if (userInfo != null) {
                setTextOnView(R.id.txtUserName, userInfo.user_name);
                showImage(!TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.thumbnail_url : userInfo.profile_photo_url, R.id.imgProfile, true);
            }

            showStory();
        }
    }

    private void initExoPlayer() {
        // The first video story creates the manager, and later ones release its current playback
        // before showStory reinitialises it.
        if (myExoPlayerManager == null) {
            myExoPlayerManager = new MyExoPlayerManager();
        } else {
            myExoPlayerManager.release();
        }
    }

    private void showStory() {
        if (mStoryIndex < 0 || mStoryIndex >= mStoryList.size()) {
            return;
        }
        hideAllViews();
        StoryInfo story = mStoryList.get(mStoryIndex);
        // video_length 0 marks an image story; the player is released and set to null so pause and
        // resume skip it.
        if (story.video_length == 0) {
            if (myExoPlayerManager != null) {
                myExoPlayerManager.release();
                myExoPlayerManager = null;
            }
            findViewById(R.id.imgStory).setVisibility(View.VISIBLE);
            showImage(!TextUtils.isEmpty(story.thumbnail_url) ? story.thumbnail_url : story.story_url, R.id.imgStory, false);
        } else {
            findViewById(R.id.playerView).setVisibility(View.VISIBLE);
            initExoPlayer();
            myExoPlayerManager.init(this, mPlayerView, story.story_url);
            // The thumbnail covers the player until the first frame renders, and it comes back if
            // playback fails.
            if (!TextUtils.isEmpty(story.thumbnail_url)) {
                findViewById(R.id.imgThumbnail).setVisibility(View.VISIBLE);
                showImage(story.thumbnail_url, R.id.imgThumbnail, false);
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
        if (!TextUtils.isEmpty(story.location)) {
            findViewById(R.id.txtLocation).setVisibility(View.VISIBLE);
            setTextOnView(R.id.txtLocation, story.location);
        }
        setTextOnView(R.id.txtCreatedAt, DateUtils.calculateBefore(this, story.created_at, true));
        if (!TextUtils.isEmpty(story.event_id)) {
            findViewById(R.id.btnTicket).setVisibility(View.VISIBLE);
            findViewById(R.id.btnTicket).setOnClickListener(v -> {
                // Falls back to a MediaInfo that holds only the event id when the event is not
                // cached.
                MediaInfo eventInfo = PaperUtils.getEventInfo(story.event_id);
                if (eventInfo == null) {
                    eventInfo = new MediaInfo();
                    eventInfo.event_id = story.event_id;
                }
                gotoEventDetailActivity(eventInfo);
            });
        }
        // A view is recorded only for someone else's highlight, and only once per user, since the
        // user's own id is checked against viewer_list.
        if (!isMe(mUserId) && !story.viewer_list.contains(Global.myId)) {
            addStoryViewerTask();
        }
        showViewers();
        // Only stories written by the current user get a delete button.
        if (isMe(story.user_id)) {
            findViewById(R.id.btnDeleteStory).setVisibility(View.VISIBLE);
            findViewById(R.id.btnDeleteStory).setOnClickListener(v -> {
                // Playback stays paused while the dialog is open; cancelling resumes it, and
                // confirming starts the delete.
                storyViewPause();
                showConfirmDialog(R.string.confirm_delete,
                        (dialog, which) -> deleteStoryTask(),
                        (dialog, which) -> storyViewResume());
            });
        } else {
            findViewById(R.id.btnDeleteStory).setVisibility(View.GONE);
        }
    }

    private void showViewers() {
        if (mStoryIndex < 0 || mStoryIndex >= mStoryList.size()) {
            return;
        }
        // Reverse a copy so the latest viewers come first without altering the story's list
        List<String> viewers = new ArrayList<>(mStoryList.get(mStoryIndex).viewer_list);
        Collections.reverse(viewers);
        mViewerList.clear();
        for (String viewerId : viewers) {
            UserInfo viewerInfo = PaperUtils.getUserInfo(viewerId);
            if (viewerInfo != null) {
                mViewerList.add(viewerInfo);
            }
        }
        // Up to three avatars are shown; the count text uses the story's viewer_count rather than
        // this list's size, so it can exceed the avatars shown or cached.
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
            setTextOnView(R.id.txtSeenCount, String.format(getString(R.string.story_seen), mStoryList.get(mStoryIndex).viewer_count));
        } else {
            findViewById(R.id.layoutSeen).setVisibility(View.GONE);
        }
    }

    private void showStoryViewersDialog() {
        if (mViewerList.size() > 0) {
            storyViewPause();
            // The dialog gets the current story's id and viewer count, and resumes playback
            // through storyViewResume when it calls back.
            StoryViewersFragment oGImageDialogFragment = new StoryViewersFragment(this, mStoryList.get(mStoryIndex).story_id, mStoryList.get(mStoryIndex).viewer_count, true, this::storyViewResume);
            oGImageDialogFragment.show(getSupportFragmentManager(), oGImageDialogFragment.getTag());
        }
    }

    // Show next story
    private void nextStory() {
        // Past the last story, the index becomes the list size and nothing is shown; the progress
        // view's onComplete closes the screen.
        if (++mStoryIndex < mStoryList.size()) {
            showStory();
        }
    }

    //Show previous story
    private void prevStory() {
        // Stepping back from the first story closes the screen instead of wrapping around.
        if (--mStoryIndex < 0) {
            activityFinish();
        } else {
            showStory();
        }
    }

    @Override
    public void activityFinish() {
        finish();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// on Story Touch Listener ///////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private float mTouchY = 0;

    //on Touch Listener
    private final View.OnTouchListener onTouchListener = (v, event) -> {
        long now = System.currentTimeMillis();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Mark pressTime as it's a new press
                mPressTime = now;
                mTouchY = event.getRawY();
                storyViewPause();
                return false;
            case MotionEvent.ACTION_UP:
                storyViewResume();
                // True consumes the release, so a hold of 800 ms (over the 500 limit) does not
                // trigger reverse or skip, while a 200 ms tap returns false and lets the click
                // through.
                return LIMIT < now - mPressTime;
            case MotionEvent.ACTION_MOVE:
                // A swipe closes the screen only within 500 ms of the press and only after it
                // travels more than a quarter of the screen height; on a 2000 px screen that means
                // more than 500 px.
                if (LIMIT > now - mPressTime) {
                    // An upward swipe leaves with the slide-up animation.
                    if (mTouchY - event.getRawY() > mScreenHeight / 4f) {
                        activityFinish();
                        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                        return false;
                    } else if (event.getRawY() - mTouchY > mScreenHeight / 4f) {
                        activityFinish();
                        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
                        return false;
                    }
                }
        }

        return false;
    };

    private void storyViewPause() {
        // Errors from the progress view or the player are logged so that lifecycle and touch
        // handling carry on.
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

    /**
     * Posted by showHideTopBar(true) to hide the bar after its delay.
     */
    private final Runnable topBarShowHideThread = () -> showHideTopBar(false);

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// StoriesListener callBack functions ///////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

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
        activityFinish();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// Firebase functions ///////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    //get highlight story list task
    private void getHighlightStoryListTask() {
        // Non-deleted stories by this user in this highlight, newest first.
        Query query = mFirebaseFirestore.collection("story")
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("user_id", mUserId)
                .whereEqualTo("highlight_id", mHighlightInfo.highlight_id)
                .orderBy("created_at", Query.Direction.DESCENDING);
        showProgressDialog();
        // Passing the activity scopes the listener to it, so Firestore detaches it when the
        // activity stops; it then fires on every change to the matching stories.
        query.addSnapshotListener(this, (queryDocumentSnapshots, e) -> {
            hideLoading(e);
            // The old size is kept so that changes which only update fields can be told apart from
            // additions or removals.
            int count = mStoryList.size();
            mStoryList.clear();
            if (e == null && queryDocumentSnapshots != null) {
                Set<String> userSet = new HashSet<>();
                for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                    try {
                        StoryInfo storyInfo = documentSnapshot.toObject(StoryInfo.class);
                        if (storyInfo != null) {
                            userSet.add(storyInfo.user_id);
                            // Author and viewer ids are gathered so their profiles can be fetched,
                            // after which showViewers refreshes the avatars.
                            userSet.addAll(storyInfo.viewer_list);
                            mStoryList.add(storyInfo);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                mApp.getUserInfoTask(userSet, this::showViewers);
            }
            // With 3 stories, a new view that leaves the count at 3 keeps playback running, while
            // a deletion that drops it to 2 restarts at the first story; an error or empty result
            // clears the list, and initStoriesProgressView then closes the screen.
            if (count == 0 || count != mStoryList.size()) initStoriesProgressView();
        });
    }

    //add viewer task
    private void addStoryViewerTask() {
        Map<String, Object> paramMap = new HashMap<>();
        // Always targets the story currently on screen.
        paramMap.put("story_id", mStoryList.get(mStoryIndex).story_id);
        paramMap.put("user_id", Global.myId);
        paramMap.put("is_organizer_story", true);
        mApp.callFunctionTask("addViewerToStory", paramMap, null);
    }

    //delete story task
    private void deleteStoryTask() {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("story_id", mStoryList.get(mStoryIndex).story_id);
        paramMap.put("user_id", Global.myId);
        paramMap.put("highlight_id", mHighlightInfo.highlight_id);

        showProgressDialog();
        // The dialog closes whether or not the call succeeds; the story list changes only through
        // the snapshot listener, not here.
        mApp.callFunctionTask("setDeleteStory", paramMap, (isSuccess, errorDetails) -> hideProgressDialog());
    }
}
