/*
 * Shows user stories one per page in a full-screen vertical pager, loaded from Firestore. initView
 * reads the launch type from the intent and then does one of three things: takes a ready list from
 * the intent, fetches one story, or starts paged loading through getUserStoryList. The main feed
 * chains three steps: active sponsorships, then the sponsored stories they point to, then a normal
 * page mixed from recent stories and older or randomly numbered ones. The filtered modes (one
 * user, guest book, highlight, tag, followed users) use a single cursor query. Every loader
 * appends to mUserStoryList, which ViewPagerAdapter turns into one fragment per story, and the
 * page-change callback asks for more near the end.
 */
package com.branofen.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.branofen.android.R;
import com.branofen.android.fragments.UserStoryViewFragment;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.AudioInfo;
import com.branofen.android.structures.BaseStoryInfo;
import com.branofen.android.structures.HighlightInfo;
import com.branofen.android.structures.SponsoringInfo;
import com.branofen.android.structures.UserInfo;
import com.branofen.android.structures.UserStoryInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class UserStoryViewActivity extends BaseUserStoryActivity {
    /**
     * Random order-number paging is used only when Global.totalUserStoryOrderNumber is above this.
     * At 500 or fewer, getOrderNumberList returns an empty list and the feed pages by creation
     * date instead.
     */
    private static final int MIN_ORDER_NUMBER = 500;

    /* search type */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_ONLY_FOLLOW = 1;
    /**
     * Types 100 to 199 all need a user id, which initView checks with mType / 100 == 1; for
     * example 101 / 100 is 1, while 200 / 100 is 2.
     */
    public static final int TYPE_GUEST_BOOK = 100;
    public static final int TYPE_HIGHLIGHT = 101;
    public static final int TYPE_ONE_USER = 102;

    /**
     * initView forces this type whenever a story id is passed, whatever type was requested.
     */
    public static final int TYPE_ONE_STORY = 200;
    public static final int TYPE_ONE_TAG = 300;
    public static final int TYPE_TAG_LIST = 400;

    public static final int TYPE_AUDIO_LIST = 500;

    /**
     * Index of the page last selected, updated by the callback in initPage. For the tag and audio
     * lists it starts at the position passed in the intent.
     */
    public int mCurPosition = 0;

    private int mType = TYPE_NORMAL;
    private String mStoryId = "";
    private String mUserId = "";
    private String mAudioId = "";
    private String mTagName = "";
    /**
     * Set only for TYPE_HIGHLIGHT. When not null it filters the query by highlight and is updated
     * when a story is deleted.
     */
    private HighlightInfo mHighlightInfo = null;
    private boolean mShowOnlyFollow = false;
    /**
     * Up to ten followed user ids, chosen on the first page of the followed tab and reused for
     * later pages.
     */
    private List<String> mFollowQueryIdList = new ArrayList<>();
    /**
     * When true, the page callback stops asking for more. It is set for single-story and preloaded
     * lists and when a page comes back short.
     */
    private boolean mNoMoreStory = false;
    /**
     * Ids of every story loaded since the last reset, from both sponsored and normal sources, so
     * no story is added twice.
     */
    private HashSet<String> mStoryIdSet = new HashSet<>();

    /**
     * Cursor into the sponsoring collection. Being static, it persists across instances of this
     * activity, so a new screen continues where the last one stopped.
     */
    private static DocumentSnapshot mSponsoringStartAfter = null;
    /**
     * Sponsored stories waiting to be mixed into the feed; getUserStoryList fetches more only when
     * this is empty.
     */
    private List<UserStoryInfo> mSponsoredList = new ArrayList<>();
    /**
     * The single list the adapter reads; loaders append to it and deletions remove from it.
     */
    private List<UserStoryInfo> mUserStoryList = new ArrayList<>();

    private ViewPagerAdapter mAdapter = new ViewPagerAdapter();
    private MyReceiver mReceiver = new MyReceiver();

    /**
     * All order numbers from 1 to Global.totalUserStoryOrderNumber, refilled by resetOrderBy and
     * sampled by getOrderNumberList.
     */
    private HashSet<Long> mOrigOrderNumberSet = new HashSet<>();
    private HashSet<Long> mOrderNumberSet = new HashSet<>();
    /**
     * Upper bound on created_at for the date-ordered query, moved back by a random number of days
     * in resetOrderBy.
     */
    private Timestamp mFrom = Timestamp.now();
    private Query.Direction mCurOrderDirection = Query.Direction.DESCENDING;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFullScreen();
        setContentView(R.layout.activity_user_story_view);

        commonInit();
        initBaseUserStory();
    }

    @Override
    protected void onDestroy() {
        // Wrapped because initView can call finish before registerReceiver is reached, and Android
        // throws when unregistering a receiver that was never registered.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void initView() {
        // All three optional panels start hidden; the branches below show the ones this type
        // needs.
        findViewById(R.id.txtUserOrTag).setVisibility(View.GONE);
        findViewById(R.id.layoutIFollowDiscover).setVisibility(View.GONE);
        findViewById(R.id.layoutConfirmGuestBook).setVisibility(View.GONE);

        mCurPosition = 0;
        mNoMoreStory = false;

        Intent intent = getIntent();

        // getStringExtra returns null for absent extras, so these fields may be null. The checks
        // below use TextUtils.isEmpty, which accepts null.
        mType = intent.getIntExtra("EXTRA_TYPE", TYPE_NORMAL);
        mStoryId = intent.getStringExtra("EXTRA_STORY_ID");
        mUserId = intent.getStringExtra("EXTRA_ID");
        mAudioId = intent.getStringExtra("EXTRA_AUDIO_ID");
        mTagName = intent.getStringExtra("EXTRA_TAG_NAME");

        // Guest book, highlight and one-user views close at once without a user id.
        if (mType / 100 == 1 && TextUtils.isEmpty(mUserId)) {
            finish();
            return;
        }

        if (mType == TYPE_ONE_TAG || mType == TYPE_TAG_LIST) {
            if (TextUtils.isEmpty(mTagName)) {
                finish();
                return;
            }

            findViewById(R.id.txtUserOrTag).setVisibility(View.VISIBLE);
            setTextOnView(R.id.txtUserOrTag, "#" + mTagName);
        }

        if (mType == TYPE_AUDIO_LIST && TextUtils.isEmpty(mAudioId)) {
            finish();
            return;
        }

        // The @name header is shown only when PaperUtils has the user cached locally; otherwise it
        // stays hidden.
        if (mType == TYPE_ONE_USER) {
            if (TextUtils.isEmpty(mUserId)) {
                finish();
                return;
            }

            UserInfo userInfo = PaperUtils.getUserInfo(mUserId);
            if (userInfo != null) {
                findViewById(R.id.txtUserOrTag).setVisibility(View.VISIBLE);
                setTextOnView(R.id.txtUserOrTag, "@" + userInfo.user_name);
            }
        }

        if (mType == TYPE_HIGHLIGHT) {
            // The highlight arrives as JSON in the intent; if it cannot be parsed, the screen
            // closes.
            mHighlightInfo = (HighlightInfo) ParseUtils.parseJsonObject(intent, HighlightInfo.class);
            if (mHighlightInfo == null) {
                finish();
                return;
            }
        }

        // A story id overrides the requested type and marks the list complete, so the pager never
        // loads further pages.
        if (!TextUtils.isEmpty(mStoryId)) {
            mType = TYPE_ONE_STORY;
            mNoMoreStory = true;
        }

        if (mType == TYPE_NORMAL || mType == TYPE_ONLY_FOLLOW) {
            setBottomBar();

            findViewById(R.id.layoutIFollowDiscover).setVisibility(View.VISIBLE);
            findViewById(R.id.btnBack).setVisibility(View.GONE);
            findViewById(R.id.txtIFollow).setOnClickListener(v -> {
                setShowOnlyFollow(true);
            });
            findViewById(R.id.txtDiscover).setOnClickListener(v -> {
                setShowOnlyFollow(false);
            });
        } else {
            findViewById(R.id.layoutBottomBar).setVisibility(View.GONE);
            findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutRoot).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        // Registered only after every early finish above, which is why onDestroy guards the
        // unregister.
        registerReceiver(mReceiver, new IntentFilter("ACTION_REFRESH_STORY"));

        // setShowOnlyFollow(true) works here because mShowOnlyFollow is still false, so its
        // unchanged-value guard does not stop it.
        if (mType == TYPE_ONLY_FOLLOW) {
            setShowOnlyFollow(true);
        } else if (mType == TYPE_TAG_LIST || mType == TYPE_AUDIO_LIST) {
            // Tag and audio lists arrive complete in the intent, so no query runs and mNoMoreStory
            // stops paging. An empty or unparsable list closes the screen.
            mCurPosition = intent.getIntExtra("EXTRA_POSITION", 0);
            mUserStoryList = (List<UserStoryInfo>) ParseUtils.parseJsonArray(intent, new TypeToken<List<UserStoryInfo>>() {}.getType());

            if (mUserStoryList == null || mUserStoryList.isEmpty()) {
                finish();
                return;
            }

            mNoMoreStory = true;
            initPage(mCurPosition);
        } else {
            initialize();
        }
    }

    /**
     * Resets the order window, the seen-id set and the sponsored queue, then attaches the pager
     * before loading so results can be appended. The refresh broadcast also calls this.
     */
    private void initialize() {
        resetOrderBy();
        mStoryIdSet.clear();
        mSponsoredList.clear();

        initPage(0);

        if (mType == TYPE_ONE_STORY) {
            getUserStoryInfoTask();
        } else {
            getUserStoryList();
        }
    }

    /**
     * Reattaches the adapter and registers a page callback that tracks mCurPosition and triggers
     * loading near the end.
     */
    private void initPage(int position) {
        ViewPager2 viewPager = findViewById(R.id.viewPager2);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(mAdapter);
        viewPager.setVisibility(View.VISIBLE);
        // Out-of-range positions fall back to 0. For example, after the last of 5 stories is
        // removed, initPage(4) on a list of 4 shows page 0.
        viewPager.setCurrentItem(position < 0 || position >= mUserStoryList.size() ? 0 : position, false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                mCurPosition = position;

                // Prefetches when the user reaches one of the last four pages: with 18 items it
                // fires for positions 14 to 17.
                if (!mNoMoreStory && position > mAdapter.getItemCount() - 5) {
                    getUserStoryList();
                }
            }
        });
    }

    /**
     * Starts a fresh pass. It picks a created_at bound 0 to 49 days back and an order direction,
     * then clears the cursor, the shown list and the order-number sets.
     */
    private void resetOrderBy() {
        int day = new Random().nextInt(50);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -day);
        mFrom = new Timestamp(calendar.getTime());

        // Even milliseconds give ascending order; odd ones give descending.
        long odd = System.currentTimeMillis() % 2;
        mCurOrderDirection = odd == 0 ? Query.Direction.ASCENDING : Query.Direction.DESCENDING;

        mStartAfter = null;
        mUserStoryList.clear();
        mOrigOrderNumberSet.clear();
        mOrderNumberSet.clear();

        // For a total of 600, this fills the set with 1 to 600.
        for (long i = 1; i <= Global.totalUserStoryOrderNumber; i++) {
            mOrigOrderNumberSet.add(i);
        }
    }

    private void refreshPage() {
        mAdapter.notifyDataSetChanged();
        if (mUserStoryList.isEmpty()) {
            showToast(R.string.no_video);
        } else {
            // The guest-book offer appears only on a single-story view, for a logged-in organizer
            // who organizes that story and has not yet added it to the guest book. It slides in
            // after 3 seconds.
            if (isLoggedIn(false) && mType == TYPE_ONE_STORY && Global.myInfo.is_organizer && mUserStoryList.get(0).organizer_id.equals(Global.myId) && !mUserStoryList.get(0).is_guest_book) {
                findViewById(R.id.layoutRoot).postDelayed(() -> {
                    showHideGuestBookConfirm(true);
                }, 3000);
                findViewById(R.id.btnOK).setOnClickListener(v -> setGuestBookToStoryTask());
                findViewById(R.id.btnCancel).setOnClickListener(v -> showHideGuestBookConfirm(false));
            }
        }
    }

    /**
     * The Discover feed loads sponsored stories first whenever the sponsored queue is empty, then
     * the normal page. Every other mode, including the followed tab, uses the single condition
     * query.
     */
    private void getUserStoryList() {
        if (mType == TYPE_NORMAL && !mShowOnlyFollow) {
            if (mSponsoredList.isEmpty()) {
                getSponsoringListTask();
            } else {
                getUserStoryListNormalTask();
            }
        } else {
            getUserStoryListWithConditionTask();
        }
    }

    /**
     * Picks up to 10 random order numbers for the whereIn query, skipping those in mOrderNumberSet
     * and Global.watchedOrderNumberSet. An empty result tells the caller to page by date.
     */
    private List<Long> getOrderNumberList() {
        List<Long> results = new ArrayList<>();

        if (Global.totalUserStoryOrderNumber <= MIN_ORDER_NUMBER) return results;

        List<Long> tempList = new ArrayList<>(mOrigOrderNumberSet);
        Collections.shuffle(tempList);

        for (long number : tempList) {
            if (!mOrderNumberSet.contains(number) && !Global.watchedOrderNumberSet.contains(number)) {
                results.add(number);
            }

            // Stops at 10; fewer are returned when the filters leave fewer numbers.
            if (results.size() == 10) break;
        }

        return results;
    }

    /**
     * Slides the confirm panel in from or out to the bottom over 500 ms. beginDelayedTransition
     * must run before the visibility change so that the change is animated.
     */
    private void showHideGuestBookConfirm(boolean isShow) {
        Transition transition = new Slide(Gravity.BOTTOM);
        transition.setDuration(500);
        transition.addTarget(R.id.layoutConfirmGuestBook);
        TransitionManager.beginDelayedTransition(findViewById(R.id.layoutRoot), transition);

        findViewById(R.id.layoutConfirmGuestBook).setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches between the followed tab and Discover. It is ignored outside the two feed types and
     * when the tab is already selected, so repeated taps do not reload.
     */
    private void setShowOnlyFollow(boolean showOnlyFollow) {
        if (mType > TYPE_ONLY_FOLLOW) return;
        if (mShowOnlyFollow == showOnlyFollow) return;

        mShowOnlyFollow = showOnlyFollow;

        Typeface typefaceBold = ResourcesCompat.getFont(mContext, R.font.montserrat_bold);
        Typeface typefaceRegular = ResourcesCompat.getFont(mContext, R.font.montserrat_regular);

        if (showOnlyFollow) {
            ((TextView) findViewById(R.id.txtIFollow)).setTypeface(typefaceBold);
            ((TextView) findViewById(R.id.txtDiscover)).setTypeface(typefaceRegular);
        } else {
            ((TextView) findViewById(R.id.txtIFollow)).setTypeface(typefaceRegular);
            ((TextView) findViewById(R.id.txtDiscover)).setTypeface(typefaceBold);
        }

        // The old list, ids, sponsored queue and cursor are dropped so the other tab starts from
        // its first page.
        mUserStoryList.clear();
        mStoryIdSet.clear();
        mSponsoredList.clear();
        mStartAfter = null;

        // An empty following list may not have loaded yet, so this waits for the app's listener
        // and clears it after one call. If the list is still empty then, the user is sent to
        // FollowStoryUserActivity.
        if (mShowOnlyFollow && Global.myFollowInfo.following_list.isEmpty()) {
            showProgressDialog();
            mApp.setMyFollowingListListener(() -> {
                hideProgressDialog();
                mApp.mGetMyFollowingListListener = null;

                if (Global.myFollowInfo.following_list.isEmpty()) {
                    finish();
                    startActivity(new Intent(this, FollowStoryUserActivity.class));
                } else {
                    getUserStoryList();
                }
            });
        } else {
            getUserStoryList();
        }
    }

    /**
     * Tapping the user already shown does nothing; tapping the tag already shown closes this
     * screen instead of opening it again.
     */
    public void onSelectUserOrTag(int type, String id) {
        if (type == TYPE_ONE_USER) {
            if(mType != TYPE_ONE_USER || !id.equals(mUserId))  {
                gotoUserStoryViewActivity(TYPE_ONE_USER, id, null);
            }
        } else if (type == TYPE_ONE_TAG) {
            if (id.equals(mTagName)) {
                finish();
            } else {
                gotoMediaWithTagActivity(MediaWithTagActivity.TYPE_USER_STORY, id);
            }
        }
    }

    /**
     * Requires login. The audio already shown closes this screen; any other audio opens its
     * profile with the audio passed as JSON.
     */
    public void onSelectAudio(AudioInfo audioInfo) {
        if (isLoggedIn(true)) {
            if (audioInfo.audio_id.equals(mAudioId)) {
                finish();
            } else {
                Intent intent = new Intent(this, AudioProfileActivity.class);
                intent.putExtra("EXTRA_JSON", new Gson().toJson(audioInfo));
                startActivity(intent);
            }
        }
    }

    /**
     * First step of the main feed: reads up to 10 sponsorships whose end time has not passed,
     * ordered by end time in the current direction. Their target story ids go to
     * getSponsoredUserStoryListTask.
     */
    private void getSponsoringListTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }

        Query query = mFirebaseFirestore.collection("sponsoring")
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("is_blocked", false)
                .whereEqualTo("type", SponsoringInfo.TYPE_USER_STORY)
                .whereGreaterThanOrEqualTo("sponsoring_end_at", Timestamp.now())
                .orderBy("sponsoring_end_at", mCurOrderDirection);

        // Continues after the last parsed sponsorship from an earlier call.
        if(mSponsoringStartAfter != null) {
            query = query.startAfter(mSponsoringStartAfter);
        }

        query = query.limit(10);

        showLoadingMore();

        query.get()
                .addOnCompleteListener(task1 -> {
                    hideLoading(task1.getException());

                    Set<String> idSet = new HashSet<>();

                    if (task1.isSuccessful()) {
                        for (DocumentSnapshot document : task1.getResult().getDocuments()) {
                            try {
                                SponsoringInfo sponsoringInfo = document.toObject(SponsoringInfo.class);
                                if (sponsoringInfo != null) {
                                    // A set, so two sponsorships for one story yield one id.
                                    idSet.add(sponsoringInfo.target_id);

                                    mSponsoringStartAfter = document;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // A short page means the end was reached, so the next call starts again
                        // from the first sponsorship.
                        if(task1.getResult().getDocuments().size() < 10) {
                            mSponsoringStartAfter = null;
                        }
                    }

                    // Runs on failure too, with an empty list, so the chain still reaches the
                    // normal query.
                    List<String> targetIds = new ArrayList<>(idSet);
                    getSponsoredUserStoryListTask(targetIds);
                });
    }

    /**
     * Second step: loads the stories behind the sponsored ids, marks them sponsored and shuffles
     * them into mSponsoredList. With no ids it goes straight to the normal page.
     */
    private void getSponsoredUserStoryListTask(List<String> targetIds) {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }

        if(targetIds.isEmpty()) {
            getUserStoryListNormalTask();
            return;
        }

        if(isLoadingMore()) {
            return;
        }

        Query query = mFirebaseFirestore.collection("user_story")
                .whereEqualTo("is_deleted", false)
                .whereIn("story_id", targetIds);

        showLoadingMore();

        query.get()
                .addOnCompleteListener(task1 -> {
                    hideLoading(task1.getException());

                    // The previous queue is replaced, not extended.
                    mSponsoredList.clear();

                    if (task1.isSuccessful()) {
                        for (DocumentSnapshot document : task1.getResult().getDocuments()) {
                            try {
                                UserStoryInfo userStoryInfo = document.toObject(UserStoryInfo.class);
                                // Stories already loaded are skipped, and new ones are recorded in
                                // mStoryIdSet so the normal page cannot repeat them.
                                if (userStoryInfo != null && !mStoryIdSet.contains(userStoryInfo.story_id)) {
                                    mStoryIdSet.add(userStoryInfo.story_id);

                                    userStoryInfo.is_sponsored = true;

                                    mSponsoredList.add(userStoryInfo);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    Collections.shuffle(mSponsoredList);

                    // Always moves on to the normal page, whether or not this query succeeded.
                    getUserStoryListNormalTask();
                });
    }

    /**
     * Final step of the main feed: runs up to two queries in parallel, merges their results and
     * mixes in sponsored stories before appending to mUserStoryList.
     */
    private void getUserStoryListNormalTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }

        if (isLoadingMore()) {
            return;
        }

        List<Task<QuerySnapshot>> allTasks = new ArrayList<>();

        /* stories created since the last visit */
        Timestamp latestWatchedCreatedAt = PaperUtils.getLastSeenUserStoryAt();
        // Skipped on the first visit, when no last-seen time is stored.
        if(latestWatchedCreatedAt != null) {
            Query latestWatchedQuery = mFirebaseFirestore.collection("user_story")
                    .whereEqualTo("is_deleted", false)
                    .whereEqualTo("country_code", Global.myCountryCode)
                    .whereGreaterThanOrEqualTo("created_at", latestWatchedCreatedAt)
                    .orderBy("created_at", Query.Direction.DESCENDING);

            allTasks.add(latestWatchedQuery.get());
        }

        // The time is saved before results arrive, so the next call treats only stories newer than
        // now as new.
        PaperUtils.setLastSeenUserStoryAt(Timestamp.now());

        /* others, by date or by random order numbers */
        List<Long> orderNumberList = getOrderNumberList();
        // Empty when order numbers are too few or all used; the page then falls back to a date
        // window below mFrom, in the current direction.
        if(orderNumberList.isEmpty()) {
            Query query = mFirebaseFirestore.collection("user_story")
                    .whereEqualTo("is_deleted", false)
                    .whereEqualTo("country_code", Global.myCountryCode)
                    .whereLessThanOrEqualTo("created_at", mFrom)
                    .orderBy("created_at", mCurOrderDirection);

            if(mStartAfter != null) {
                // 18 per page, continued from the last added document.
                query = query.startAfter(mStartAfter).limit(18);
            } else {
                query = query.limit(18);
            }

            allTasks.add(query.get());
        } else {
            // Order-number mode asks for all sampled numbers at once, without a cursor.
            Query query = mFirebaseFirestore.collection("user_story")
                    .whereEqualTo("is_deleted", false)
                    .whereEqualTo("country_code", Global.myCountryCode)
                    .whereIn("order_number", orderNumberList);

            allTasks.add(query.get());
        }

        showLoadingMore();

        // whenAllComplete waits for every query and keeps each result separate, so one failed
        // query does not lose the other's results.
        Tasks.whenAllComplete(allTasks)
                .addOnCompleteListener(task1 -> {
                    hideLoading(task1.getException());

                    List<UserStoryInfo> myList = new ArrayList<>();
                    List<UserStoryInfo> unwatchedList = new ArrayList<>();
                    List<UserStoryInfo> watchedList = new ArrayList<>();

                    if (task1.isSuccessful()) {
                        for (Task<?> task : task1.getResult()) {
                            try {
                                // A failed inner task throws from getResult; the outer catch skips
                                // just that task.
                                for (DocumentSnapshot document : ((QuerySnapshot) task.getResult()).getDocuments()) {
                                    try {
                                        UserStoryInfo userStoryInfo = document.toObject(UserStoryInfo.class);

                                        if (userStoryInfo != null && !mStoryIdSet.contains(userStoryInfo.story_id)) {
                                            mStoryIdSet.add(userStoryInfo.story_id);
                                            myList.add(userStoryInfo);

                                            // In order-number mode, stories whose number is
                                            // already watched stay in myList but are left out of
                                            // both display lists.
                                            if(orderNumberList.isEmpty() || !Global.watchedOrderNumberSet.contains(userStoryInfo.order_number)) {
                                                // Stories newer than the last-seen time count as
                                                // unwatched. Everything else, including all stories
                                                // on a first visit, counts as watched.
                                                if(latestWatchedCreatedAt != null && userStoryInfo.created_at.compareTo(latestWatchedCreatedAt) > 0) {
                                                    unwatchedList.add(userStoryInfo);
                                                } else {
                                                    watchedList.add(userStoryInfo);
                                                }
                                            }

                                            mStartAfter = document;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Fewer than 10 new stories ends paging; duplicates are not counted.
                    mNoMoreStory = myList.size() < 10;

                    if (myList.isEmpty() && mSponsoredList.isEmpty()) {
                        showToast(R.string.no_video);
                        return;
                    }

                    // A full page with nothing watched starts a new random window. resetOrderBy
                    // clears mUserStoryList, so the shown stories are copied out and put back to
                    // keep the pager unchanged.
                    if (!mNoMoreStory && watchedList.isEmpty()) {
                        List<UserStoryInfo> shownList = new ArrayList<>(mUserStoryList);
                        resetOrderBy();
                        mUserStoryList.addAll(shownList);
                    }

                    Collections.sort(unwatchedList, new BaseStoryInfo.createdAtComparator());

                    // If the first unwatched story after sorting is the current user's, the
                    // unwatched stories are added now, before any sponsored story can be placed
                    // ahead of them.
                    if(unwatchedList.size() > 0) {
                        UserStoryInfo userStoryInfo = unwatchedList.get(0);
                        if(userStoryInfo.user_id.equals(Global.myId)) {
                            mUserStoryList.addAll(unwatchedList);
                            unwatchedList.clear();
                        }
                    }

                    // On the first page, one sponsored story from the user's country leads,
                    // followed by one more sponsored story. With no country match, two sponsored
                    // stories lead.
                    if(mUserStoryList.isEmpty() && watchedList.size() > 0) {
                        boolean found = false;
                        for(int i = 0; i < mSponsoredList.size(); i++) {
                            UserStoryInfo userStoryInfo = mSponsoredList.get(i);
                            if(userStoryInfo.country_code.equals(Global.myCountryCode)) {
                                mUserStoryList.add(userStoryInfo);
                                mSponsoredList.remove(i);

                                found = true;
                                break;
                            }
                        }

                        int number = found ? 1 : 2;
                        // For example, found with 3 left gives min(1, 3) = 1; not found with 1
                        // left gives min(2, 1) = 1.
                        int count = Math.min(number, mSponsoredList.size());
                        if(count > 0) {
                            mUserStoryList.addAll(mSponsoredList.subList(0, count));
                            mSponsoredList.subList(0, count).clear();
                        }
                    }

                    // One sponsored story per five watched ones, or 3 when nothing is watched: 18
                    // watched gives 3, 7 gives 1, and 4 gives 0.
                    int number = watchedList.isEmpty() ? 3 : watchedList.size() / 5;
                    int count = Math.min(number, mSponsoredList.size());
                    if(count > 0) {
                        watchedList.addAll(mSponsoredList.subList(0, count));
                        mSponsoredList.subList(0, count).clear();
                    }

                    Collections.shuffle(watchedList);

                    // Unwatched stories come before the shuffled watched ones.
                    mUserStoryList.addAll(unwatchedList);
                    mUserStoryList.addAll(watchedList);

                    refreshPage();
                });
    }

    /**
     * Single-query loader for the followed tab and the guest book, one-user, highlight and tag
     * views, 18 stories per page, newest first.
     */
    private void getUserStoryListWithConditionTask() {
        // There is nothing to query until the following list has loaded.
        if (mShowOnlyFollow && Global.myFollowInfo.following_list.isEmpty()) return;

        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }

        if (isLoadingMore()) {
            return;
        }

        Query query = mFirebaseFirestore.collection("user_story");

        // The guest book needs stories marked as guest book under this organizer. Other filters
        // are tried in the order user, highlight, tag, followed users; with none of them, nothing
        // is loaded.
        if (mType == TYPE_GUEST_BOOK) {
            query = query.whereEqualTo("is_deleted", false).whereEqualTo("is_guest_book", true).whereEqualTo("organizer_id", mUserId);
        } else {
            query = query.whereEqualTo("is_deleted", false);

            if (mType == TYPE_ONE_USER) {
                query = query.whereEqualTo("user_id", mUserId);
            } else if (mHighlightInfo != null) {
                query = query.whereEqualTo("highlight_id", mHighlightInfo.highlight_id);
            } else if (!TextUtils.isEmpty(mTagName)) {
                query = query.whereArrayContains("tag_list", mTagName);
            } else if (mShowOnlyFollow) {
                // The first page shuffles the shared Global following list in place and keeps 10
                // random followed users, which keeps the whereIn list at 10 entries; later pages
                // reuse the same users so the cursor matches the query.
                if (mStartAfter == null || mFollowQueryIdList.isEmpty()) {
                    List<String> followingIdList = Global.myFollowInfo.following_list;
                    Collections.shuffle(followingIdList);

                    List<String> tempIdList = new ArrayList<>();
                    for (int i = 0; i < Math.min(10, followingIdList.size()); i++) {
                        tempIdList.add(followingIdList.get(i));
                    }
                    mFollowQueryIdList = tempIdList;
                }

                query = query.whereIn("user_id", mFollowQueryIdList);
            } else {
                return;
            }
        }

        // The cursor used below belongs to this ordering; setShowOnlyFollow and resetOrderBy clear
        // it when the filter or pass changes.
        query = query.orderBy("created_at", Query.Direction.DESCENDING);

        if (mStartAfter != null) {
            query = query.startAfter(mStartAfter).limit(18);
        } else {
            query = query.limit(18);
        }

        showLoadingMore();

        query.get()
                .addOnCompleteListener(task1 -> {
                    hideLoading(task1.getException());

                    List<UserStoryInfo> tempList = new ArrayList<>();

                    if (task1.isSuccessful()) {
                        for (DocumentSnapshot document : task1.getResult().getDocuments()) {
                            try {
                                UserStoryInfo userStoryInfo = document.toObject(UserStoryInfo.class);

                                if (userStoryInfo != null && !mStoryIdSet.contains(userStoryInfo.story_id)) {
                                    mStoryIdSet.add(userStoryInfo.story_id);

                                    tempList.add(userStoryInfo);

                                    mStartAfter = document;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // A page shorter than 18 ends paging. The raw document count is used, so
                        // skipped duplicates still count toward a full page.
                        if (task1.getResult().getDocuments().size() < 18) {
                            mNoMoreStory = true;
                        }
                    }

                    // The first page sets up the pager; later pages only notify the adapter. An
                    // empty followed tab sends the user to FollowStoryUserActivity.
                    if (mUserStoryList.isEmpty()) {
                        if (mShowOnlyFollow && tempList.isEmpty()) {
                            finish();
                            startActivity(new Intent(this, FollowStoryUserActivity.class));
                        } else {
                            mUserStoryList.addAll(tempList);
                            initPage(0);
                        }
                    } else {
                        mUserStoryList.addAll(tempList);
                        refreshPage();
                    }
                });
    }

    /**
     * Loads the one story of a TYPE_ONE_STORY view by id. A missing or unreadable document leaves
     * the list empty, and refreshPage shows the no-video toast.
     */
    private void getUserStoryInfoTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        if (TextUtils.isEmpty(mStoryId)) {
            return;
        }

        showProgressDialog();

        mFirebaseFirestore.collection("user_story").document(mStoryId).get()
                .addOnCompleteListener(task1 -> {
                    hideLoading(task1.getException());

                    mUserStoryList.clear();

                    if (task1.isSuccessful()) {
                        try {
                            UserStoryInfo userStoryInfo = task1.getResult().toObject(UserStoryInfo.class);
                            if (userStoryInfo != null) {
                                mUserStoryList.add(userStoryInfo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    refreshPage();
                });
    }

    /**
     * Asks the setDeleteUserStory function to delete a story, adding the highlight id when viewing
     * a highlight. On success it removes the story locally and rebuilds the pager at the same
     * index.
     */
    public void deleteUserStoryTask(String storyId) {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        if (!isLoggedIn(false)) return;

        if (TextUtils.isEmpty(storyId)) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("user_id", Global.myId);
        params.put("story_id", storyId);

        if (mHighlightInfo != null) {
            params.put("highlight_id", mHighlightInfo.highlight_id);
        }

        showProgressDialog();

        mApp.callFunctionTask("setDeleteUserStory", params, (success, result) -> {
            hideProgressDialog();

            if (success) {
                int pos = -1;
                for (int i = 0; i < mUserStoryList.size(); i++) {
                    UserStoryInfo userStoryInfo = mUserStoryList.get(i);
                    if (userStoryInfo.story_id.equals(storyId)) {
                        pos = i;
                        break;
                    }
                }

                if (pos != -1) {
                    // The flags are changed on the object before it is removed, and the
                    // highlight's story_count drops by one to match.
                    mUserStoryList.get(pos).is_deleted = true;

                    if (mHighlightInfo != null) {
                        mUserStoryList.get(pos).highlight_id = "";
                        mHighlightInfo.story_count--;
                    }

                    mUserStoryList.remove(pos);

                    // Removing the last story closes the screen. Otherwise initPage shows the next
                    // story at the same index, or page 0 when the removed story was at the end.
                    if (mUserStoryList.isEmpty()) {
                        finish();
                    } else {
                        initPage(pos);
                    }
                }
            }
        });
    }

    /**
     * Adds the viewed story to the organizer's guest book through setGuestBookToStory. On success
     * it marks the first list item, the single story in this view, and hides the panel.
     */
    private void setGuestBookToStoryTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        if (!Global.myInfo.is_organizer) return;

        if (TextUtils.isEmpty(mStoryId)) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("user_id", Global.myId);
        params.put("story_id", mStoryId);

        showProgressDialog();
        mApp.callFunctionTask("setGuestBookToStory", params, (success, result) -> {
            hideProgressDialog();

            if (success) {
                mUserStoryList.get(0).is_guest_book = true;

                showToast(R.string.alert_added_story_to_guest_book);
                showHideGuestBookConfirm(false);
            }
        });
    }

    /**
     * Removes a story from the guest book through unsetGuestBookFromStory, then drops it from the
     * list and closes the screen when none remain.
     */
    public void unsetGuestBookFromStoryTask(String storyId) {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        if (!isLoggedIn(false)) return;

        if (TextUtils.isEmpty(storyId)) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("user_id", Global.myId);
        params.put("story_id", storyId);

        showProgressDialog();

        mApp.callFunctionTask("unsetGuestBookFromStory", params, (success, result) -> {
            hideProgressDialog();

            if (success) {
                int pos = -1;
                for (int i = 0; i < mUserStoryList.size(); i++) {
                    UserStoryInfo userStoryInfo = mUserStoryList.get(i);
                    if (userStoryInfo.story_id.equals(storyId)) {
                        pos = i;
                        break;
                    }
                }

                if (pos != -1) {
                    mUserStoryList.get(pos).is_guest_book = false;
                    mUserStoryList.remove(pos);

                    if (mUserStoryList.isEmpty()) {
                        finish();
                    } else {
                        initPage(pos);
                    }
                }
            }
        });
    }

    /**
     * Gives each story a stable item id so ViewPager2 can keep or discard fragments correctly when
     * stories are removed or the list is rebuilt.
     */
    private class ViewPagerAdapter extends FragmentStateAdapter {
        /**
         * Keyed by object identity, not equals, so each UserStoryInfo instance keeps its own id.
         * Ids are handed out in the order first requested (0, 1, 2) and are never reused.
         */
        private final IdentityHashMap<UserStoryInfo, Long> mItemIds = new IdentityHashMap<>();

        ViewPagerAdapter() {
            super(UserStoryViewActivity.this);
        }

        @Override
        public long getItemId(int position) {
            UserStoryInfo info = mUserStoryList.get(position);
            Long id = mItemIds.get(info);
            if (id == null) {
                id = (long) mItemIds.size();
                mItemIds.put(info, id);
            }
            return id;
        }

        /**
         * An id is current only while its story object is still in mUserStoryList; this scan is
         * linear in the list size.
         */
        @Override
        public boolean containsItem(long itemId) {
            for (UserStoryInfo info : mUserStoryList) {
                Long id = mItemIds.get(info);
                if (id != null && id == itemId) return true;
            }
            return false;
        }

        /**
         * Each fragment gets its position, the view type and the story as JSON; the JSON is
         * omitted for an out-of-range position.
         */
        @Override
        public Fragment createFragment(int position) {
            Bundle bundle = new Bundle();
            bundle.putInt("EXTRA_POSITION", position);
            bundle.putInt("EXTRA_TYPE", mType);
            if (position >= 0 && position < mUserStoryList.size()) {
                bundle.putString("EXTRA_JSON", new Gson().toJson(mUserStoryList.get(position)));
            }

            UserStoryViewFragment fragment = new UserStoryViewFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getItemCount() {
            return mUserStoryList.size();
        }
    }

    /**
     * The refresh broadcast rebuilds the feed from scratch through initialize.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("ACTION_REFRESH_STORY")) {
                initialize();
            }
        }
    }
}
