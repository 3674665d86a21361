/*
 * Shows a search screen that lists sponsored and popular content in four horizontal rows under an
 * auto-rotating top banner while the keyword is empty, and shows Firestore keyword results in
 * those rows once a keyword is entered. getSponsoringListTask runs six paged Firestore queries in
 * parallel, turns every document into a SponsoringInfo in the static mSponsoringList, and then
 * calls refreshList. refreshList sorts and splits that list into the adapters and decides which
 * paging cursors to keep. Typing or pressing search calls doSearch, which either rebuilds the
 * sponsored view or runs commonSearchTask, whose four keyword queries feed refreshSearchList. Taps
 * on any row go to onSponsoringClicked, which picks the screen to open from the item type.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.branofen.android.R;
import com.branofen.android.adapters.SponsoringAdapter;
import com.branofen.android.global.Global;
import com.branofen.android.global.MyTextWatcher;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.AudioInfo;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.SponsoringInfo;
import com.branofen.android.structures.StoryInfo;
import com.branofen.android.structures.UserInfo;
import com.branofen.android.structures.UserStoryInfo;
import com.branofen.android.views.MyHorizontalRecyclerView;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every row shows SponsoringInfo items, so results from profile, story, media and audio
 * collections are converted into that one shape before they reach an adapter.
 */
public class GeneralSearchActivity extends BaseActivity {

    /**
     * Static, so the last fetched list outlives this activity; initView reuses it instead of
     * querying again whenever it is non-empty.
     */
    public static List<SponsoringInfo> mSponsoringList = new ArrayList<>();
    /**
     * Number of sponsoring types that have their own paging cursor; the query loop in
     * getSponsoringListTask covers the same types as 1 to 4.
     */
    private static final int TYPE_COUNT = 4;
    /**
     * Created with no arguments, so it posts to the looper of the thread that builds the activity,
     * which is the main thread; the banner runnable is posted here.
     */
    private Handler mHandler = new Handler();
    private ViewPager2 viewPager2;
    /**
     * Only ever incremented; the shown page is this value modulo the banner count, so it never
     * needs resetting when the list changes.
     */
    private int mTopBannerPosition = 0;
    private String mKeyword = "";
    /**
     * Last sponsoring document read for each type, indexed by type minus one; a non-null entry
     * makes the next fetch of that type start after it.
     */
    private DocumentSnapshot[] mStartAfters = new DocumentSnapshot[TYPE_COUNT];
    /**
     * Paging cursor for the popular user_story query, kept apart from the sponsoring cursors.
     */
    private DocumentSnapshot mStartAfter2 = null;
    /**
     * Paging cursor for the popular audio query.
     */
    private DocumentSnapshot mStartAfter4 = null;
    /**
     * All five adapters are built with the same arguments; they differ only in the view they are
     * attached to in initView.
     */
    private SponsoringAdapter mTopBannerAdapter = new SponsoringAdapter(this, false);
    private SponsoringAdapter mUserStoryAdapter1 = new SponsoringAdapter(this, false);
    private SponsoringAdapter mUserStoryAdapter2 = new SponsoringAdapter(this, false);
    private SponsoringAdapter mProfileAdapter = new SponsoringAdapter(this, false);
    private SponsoringAdapter mAudioAdapter = new SponsoringAdapter(this, false);

    /**
     * Profiles carried over from earlier refreshList calls, used to pad the profile row up to ten
     * entries.
     */
    private List<SponsoringInfo> mProfileList = new ArrayList<>();
    /**
     * Sponsored user stories carried over from earlier refreshList calls, used to pad the first
     * story row up to ten entries.
     */
    private List<SponsoringInfo> mUserStoryList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general_search);

        commonInit();
    }

    @Override
    protected void onDestroy() {
        try {
            // The banner runnable reposts itself every five seconds, so it must be removed here or
            // it keeps running against a destroyed activity.
            mHandler.removeCallbacks(topBannerRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void initView() {
        // All no-data labels start hidden; refreshList or refreshSearchList shows the ones whose
        // row ends up empty.
        findViewById(R.id.txtNoDataProfile).setVisibility(View.GONE);
        findViewById(R.id.txtNoDataUserStory1).setVisibility(View.GONE);
        findViewById(R.id.txtNoDataUserStory2).setVisibility(View.GONE);
        findViewById(R.id.txtNoDataAudio).setVisibility(View.GONE);

        // Clears every sponsoring cursor, so the first fetch from this screen starts at the top of
        // each type.
        for (int i = 0; i < TYPE_COUNT; i++) {
            mStartAfters[i] = null;
        }

        findViewById(R.id.btnClose).setOnClickListener(view -> {
            // The close button works in two steps: with a keyword it clears the keyword and
            // restores the sponsored rows, and only with an empty keyword does it finish the
            // screen.
            if (TextUtils.isEmpty(mKeyword)) {
                activityFinish();
            } else {
                setTextOnView(R.id.editKeyword, "");
                mKeyword = "";
                refreshList();
            }
        });

        // With a keyword, view-all opens the user search for that keyword; without one it opens
        // the detail list for sponsored profiles.
        findViewById(R.id.layoutViewAllProfile).setOnClickListener(view -> {
            if (!TextUtils.isEmpty(mKeyword)) {
                Intent intent = new Intent(this, SearchUserActivity.class);
                intent.putExtra("EXTRA_NAME", mKeyword);
                startActivity(intent);
            } else {
                gotoGeneralSearchDetailActivity(SponsoringInfo.TYPE_PROFILE);
            }
        });

        findViewById(R.id.layoutViewAllUserStory1).setOnClickListener(view -> gotoGeneralSearchDetailActivity(SponsoringInfo.TYPE_USER_STORY));

        // Passes -1 as the detail type when there is no keyword; with a keyword it opens the media
        // tag screen with the lower-cased keyword, the same form the search queries use.
        findViewById(R.id.layoutViewAllUserStory2).setOnClickListener(view -> {
            if (!TextUtils.isEmpty(mKeyword)) {
                gotoMediaWithTagActivity(MediaWithTagActivity.TYPE_NORMAL, mKeyword.toLowerCase());
            } else {
                gotoGeneralSearchDetailActivity(-1);
            }
        });

        // With a keyword the audio view-all opens the audio list filtered by it; without one it
        // opens the sponsored audio detail list.
        findViewById(R.id.layoutViewAllAudio).setOnClickListener(view -> {
            if (!TextUtils.isEmpty(mKeyword)) {
                gotoAudioListActivity("", mKeyword);
            } else {
                gotoGeneralSearchDetailActivity(SponsoringInfo.TYPE_AUDIO);
            }
        });

        // isLoggedIn(true) gates opening the user's own sponsoring list.
        findViewById(R.id.cardViewSponsoring).setOnClickListener(view -> {
            if (isLoggedIn(true)) {
                startActivity(new Intent(this, MySponsoringListActivity.class));
            }
        });

        ((EditText) findViewById(R.id.editKeyword)).addTextChangedListener(new MyTextWatcher() {
            @Override
            public void textWasChanged() {
                // Every text change runs a full search, so each keystroke either rebuilds the
                // sponsored rows or starts four Firestore queries.
                runOnUiThread(() -> doSearch());
            }
        });

        ((EditText) findViewById(R.id.editKeyword)).setOnEditorActionListener((v, actionId, event) -> {
            // Only the search action is consumed; returning false for other actions leaves them to
            // the default editor handling.
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch();
                handled = true;
            }
            return handled;
        });

        // Runs on every layout pass to track the soft keyboard and hide the sponsoring card while
        // it is open.
        findViewById(R.id.layoutRoot).getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            findViewById(R.id.layoutRoot).getWindowVisibleDisplayFrame(r);
            int screenHeight = findViewById(R.id.layoutRoot).getRootView().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - r.bottom;

            // Example: with a screen height of 2000 px the threshold is 300 px; a visible frame
            // ending at 1200 gives 800 px, so the card is hidden, while a frame ending at 1900
            // gives 100 px and shows it.
            if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                // keyboard is opened
                findViewById(R.id.cardViewSponsoring).setVisibility(View.GONE);
            } else {
                // keyboard is closed
                findViewById(R.id.cardViewSponsoring).setVisibility(View.VISIBLE);
            }
        });

        // The banner width is the screen width minus a fixed margin, and its height keeps a 24:10
        // ratio; for example, a width of 1000 px gives a height of 416 px after the int cast.
        float width = mScreenWidth - getResources().getDimensionPixelSize(R.dimen._14sdp);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)width, (int) (width / 24.0F * 10.0F));
        layoutParams.gravity = Gravity.CENTER;
        viewPager2 = (ViewPager2) findViewById(R.id.viewPager2);
        viewPager2.setLayoutParams(layoutParams);
        // Keeps up to four pages on each side of the current one built, so banner images are ready
        // before auto-rotation reaches them.
        viewPager2.setOffscreenPageLimit(4);
        viewPager2.setAdapter(mTopBannerAdapter);

        // All five adapters share one click handler, which uses the item type rather than the row
        // to decide what to open.
        mTopBannerAdapter.setOnSponsoringClickedListener(this::onSponsoringClicked);
        mProfileAdapter.setOnSponsoringClickedListener(this::onSponsoringClicked);
        mUserStoryAdapter1.setOnSponsoringClickedListener(this::onSponsoringClicked);
        mUserStoryAdapter2.setOnSponsoringClickedListener(this::onSponsoringClicked);
        mAudioAdapter.setOnSponsoringClickedListener(this::onSponsoringClicked);
        ((MyHorizontalRecyclerView) findViewById(R.id.recyclerViewProfile)).setAdapter(mProfileAdapter);
        ((MyHorizontalRecyclerView) findViewById(R.id.recyclerViewUserStory1)).setAdapter(mUserStoryAdapter1);
        ((MyHorizontalRecyclerView) findViewById(R.id.recyclerViewUserStory2)).setAdapter(mUserStoryAdapter2);
        ((MyHorizontalRecyclerView) findViewById(R.id.recyclerViewAudio)).setAdapter(mAudioAdapter);

        // Pull-to-refresh always returns to the sponsored view, clearing the keyword before it
        // refetches.
        mWaveSwipeRefreshLayout.setOnRefreshListener(() -> {
            setTextOnView(R.id.editKeyword, "");
            mKeyword = "";

            getSponsoringListTask();
        });

        // Fetches only when the static list is empty; otherwise the list already held from an
        // earlier visit is shown again without network calls.
        if (mSponsoringList.isEmpty()) {
            getSponsoringListTask();
        } else {
            refreshList();
        }

        // Starts auto-rotation one second after setup; the runnable then reposts itself on its
        // own.
        mHandler.postDelayed(topBannerRunnable, 1000);
    }

    private Runnable topBannerRunnable = new Runnable() {
        @Override
        public void run() {
            // With no banners it skips the page change but still reposts, so rotation begins once
            // banners arrive.
            if (mTopBannerAdapter.getItemCount() > 0) {
                mTopBannerPosition++;
                // Advances one page and wraps with the modulo; for example, with 3 banners a
                // position of 7 shows page 1.
                viewPager2.setCurrentItem((mTopBannerPosition) % mTopBannerAdapter.getItemCount());
            }

            mHandler.postDelayed(this, 5000);
        }
    };

    /**
     * Sorts the whole shared list in place, then splits it by type into new lists for the banner
     * and the four rows. For each kind it counts the items that came from the sponsoring
     * collection and uses that count to decide whether to keep the paging cursor and the carried
     * padding lists. Must run on the main thread, since it updates views and adapters.
     */
    private void refreshList() {
        Collections.sort(mSponsoringList, new SponsoringInfo.sponsoringComparator());

        List<SponsoringInfo> topBanners = new ArrayList<>();
        List<SponsoringInfo> profiles = new ArrayList<>();
        List<SponsoringInfo> userStories1 = new ArrayList<>();
        List<SponsoringInfo> userStories2 = new ArrayList<>();
        List<SponsoringInfo> audios = new ArrayList<>();

        // Counts sponsoring-collection items per kind: index 0 top banners, 1 user stories, 2
        // profiles, 3 audio. Items built from the user_story and audio collections carry degree -1
        // and are counted apart.
        int[] typeCounts = new int[TYPE_COUNT];
        for (int i = 0; i < TYPE_COUNT; i++) {
            typeCounts[i] = 0;
        }
        int userStories2Count = 0;
        int audios2Count = 0;
        for (SponsoringInfo sponsoringInfo : mSponsoringList) {
            // Top banners are all shown, but only those with a real degree count toward the banner
            // cursor decision.
            if (sponsoringInfo.type == SponsoringInfo.TYPE_TOP_BANNER) {
                topBanners.add(sponsoringInfo);
                if (sponsoringInfo.degree != -1) {
                    typeCounts[0]++;
                }
            } else if (sponsoringInfo.type == SponsoringInfo.TYPE_USER_STORY) {
                // Sponsored stories go to the first story row; popular stories, marked with degree
                // -1, go to the second row.
                if (sponsoringInfo.degree != -1) {
                    userStories1.add(sponsoringInfo);
                    typeCounts[1]++;
                } else {
                    userStories2.add(sponsoringInfo);
                    userStories2Count++;
                }
            } else if (sponsoringInfo.type == SponsoringInfo.TYPE_PROFILE) {
                // Every profile counts toward the profile total, since profiles are only fetched
                // from the sponsoring collection.
                profiles.add(sponsoringInfo);
                typeCounts[2]++;
            } else if (sponsoringInfo.type == SponsoringInfo.TYPE_AUDIO) {
                // Sponsored and popular audio share one row, but they are counted apart because
                // each source has its own cursor.
                audios.add(sponsoringInfo);
                if (sponsoringInfo.degree != -1) {
                    typeCounts[3]++;
                } else {
                    audios2Count++;
                }
            }
        }

        // fill user stories up to 10
        int userStory1Count = userStories1.size();
        // Example: if the carried list holds 10 stories from a full earlier page and this call has
        // 3, the first 7 carried items are appended, giving a row of 10.
        if (userStory1Count < 10) {
            // Padding is drawn from mUserStoryList, which holds only items of earlier calls.
            for (int i = 0; i < Math.min(mUserStoryList.size(), 10 - userStory1Count); i++) {
                userStories1.add(mUserStoryList.get(i));
            }
        }

        // fill profiles up to 10
        int profileCount = profiles.size();
        // Profiles are padded the same way from mProfileList; a call with 10 or more profiles adds
        // no padding.
        if (profileCount < 10) {
            for (int i = 0; i < Math.min(mProfileList.size(), 10 - profileCount); i++) {
                profiles.add(mProfileList.get(i));
            }
        }
        // This call's items are carried after the padding, so that they can pad later calls.
        mUserStoryList.addAll(userStories1.subList(0, userStory1Count));
        mProfileList.addAll(profiles.subList(0, profileCount));

        // Any kind with fewer than ten sponsored items ended its pages, so its cursor is reset and
        // the next fetch starts at the top again; the i+1 checks match the type numbers that index
        // mStartAfters.
        for (int i = 0; i < TYPE_COUNT; i++) {
            if (typeCounts[i] < 10) {
                mStartAfters[i] = null;

                if (i+1 == 2) {
                    // Clearing happens after the row has already been padded, so only padding from
                    // full pages carries into later calls; in the 3-story example the row still
                    // shows 10 and the carried list then starts empty.
                    mUserStoryList.clear();
                } else if (i+1 == 3) {
                    mProfileList.clear();
                }
            }
        }
        // Same rule for the popular story query: fewer than ten results means the end was reached,
        // so its next fetch restarts from the most liked.
        if (userStories2Count < 10) {
            mStartAfter2 = null;
        }

        if (audios2Count < 10) {
            mStartAfter4 = null;
        }

        // The banner adapter is always given its list, even an empty one, and has no no-data
        // label.
        mTopBannerAdapter.setList(topBanners);
        // An empty row hides its recycler and shows the no-data label; the adapter keeps its
        // previous list but is hidden, so setList is called only with non-empty lists.
        if (userStories1.isEmpty()) {
            findViewById(R.id.txtNoDataUserStory1).setVisibility(View.VISIBLE);
            findViewById(R.id.recyclerViewUserStory1).setVisibility(View.GONE);
        } else {
            findViewById(R.id.txtNoDataUserStory1).setVisibility(View.GONE);
            findViewById(R.id.recyclerViewUserStory1).setVisibility(View.VISIBLE);
            mUserStoryAdapter1.setList(userStories1);
        }

        if (userStories2.isEmpty()) {
            findViewById(R.id.txtNoDataUserStory2).setVisibility(View.VISIBLE);
            findViewById(R.id.recyclerViewUserStory2).setVisibility(View.GONE);
        } else {
            findViewById(R.id.txtNoDataUserStory2).setVisibility(View.GONE);
            findViewById(R.id.recyclerViewUserStory2).setVisibility(View.VISIBLE);
            mUserStoryAdapter2.setList(userStories2);
        }

        if (profiles.isEmpty()) {
            findViewById(R.id.txtNoDataProfile).setVisibility(View.VISIBLE);
            findViewById(R.id.recyclerViewProfile).setVisibility(View.GONE);
        } else {
            findViewById(R.id.txtNoDataProfile).setVisibility(View.GONE);
            findViewById(R.id.recyclerViewProfile).setVisibility(View.VISIBLE);
            mProfileAdapter.setList(profiles);
        }

        if (audios.isEmpty()) {
            findViewById(R.id.txtNoDataAudio).setVisibility(View.VISIBLE);
            findViewById(R.id.recyclerViewAudio).setVisibility(View.GONE);
        } else {
            findViewById(R.id.txtNoDataAudio).setVisibility(View.GONE);
            findViewById(R.id.recyclerViewAudio).setVisibility(View.VISIBLE);
            mAudioAdapter.setList(audios);
        }
    }

    /**
     * Builds the keyword result view from the query results plus any local stories whose tags
     * match. Items are sorted first and local stories appended afterwards, so local matches always
     * follow the server results in the second story row. It is called once with an empty list
     * before the queries start and again with their results.
     */
    private void refreshSearchList(List<SponsoringInfo> models) {
        Collections.sort(models, new SponsoringInfo.sponsoringComparator());

        List<SponsoringInfo> profiles = new ArrayList<>();
        List<SponsoringInfo> userStories = new ArrayList<>();
        List<SponsoringInfo> audios = new ArrayList<>();

        for (SponsoringInfo sponsoringInfo : models) {
            // Organizer stories, user stories and media posts are all shown together in the second
            // story row while searching.
            if (sponsoringInfo.type == SponsoringInfo.TYPE_ORGANIZER_STORY) {
                userStories.add(sponsoringInfo);
            } else if (sponsoringInfo.type == SponsoringInfo.TYPE_PROFILE) {
                profiles.add(sponsoringInfo);
            } else if (sponsoringInfo.type == SponsoringInfo.TYPE_AUDIO) {
                audios.add(sponsoringInfo);
            } else if (sponsoringInfo.type == SponsoringInfo.TYPE_USER_STORY) {
                userStories.add(sponsoringInfo);
            } else if (sponsoringInfo.type == SponsoringInfo.TYPE_POST) {
                userStories.add(sponsoringInfo);
            }
        }

        // Walks the stories already held in Global.storyList, so these matches appear even before
        // the server queries return.
        for (StoryInfo storyInfo : Global.storyList) {
            // Tags are stored lower-case, so the keyword is matched lower-cased like the server queries.
            if (storyInfo.tag_list.contains(mKeyword.toLowerCase())) {
                SponsoringInfo sponsoringInfo = new SponsoringInfo();
                sponsoringInfo.type = SponsoringInfo.TYPE_ORGANIZER_STORY;
                sponsoringInfo.target_id = storyInfo.story_id;
                // Falls back to the story URL when no thumbnail is set, so each local match still
                // has an image source.
                sponsoringInfo.thumbnail_url = !TextUtils.isEmpty(storyInfo.thumbnail_url) ? storyInfo.thumbnail_url : storyInfo.story_url;
                sponsoringInfo.created_at = storyInfo.created_at;

                userStories.add(sponsoringInfo);
            }
        }

        // The first story row is never used for search results, so it always shows its no-data
        // label here.
        findViewById(R.id.txtNoDataUserStory1).setVisibility(View.VISIBLE);
        findViewById(R.id.recyclerViewUserStory1).setVisibility(View.GONE);

        if (userStories.isEmpty()) {
            findViewById(R.id.txtNoDataUserStory2).setVisibility(View.VISIBLE);
            findViewById(R.id.recyclerViewUserStory2).setVisibility(View.GONE);
        } else {
            findViewById(R.id.txtNoDataUserStory2).setVisibility(View.GONE);
            findViewById(R.id.recyclerViewUserStory2).setVisibility(View.VISIBLE);
            mUserStoryAdapter2.setList(userStories);
        }

        if (profiles.isEmpty()) {
            findViewById(R.id.txtNoDataProfile).setVisibility(View.VISIBLE);
            findViewById(R.id.recyclerViewProfile).setVisibility(View.GONE);
        } else {
            findViewById(R.id.txtNoDataProfile).setVisibility(View.GONE);
            findViewById(R.id.recyclerViewProfile).setVisibility(View.VISIBLE);
            // The keyword is handed to the profile adapter before its list, so the new list is
            // bound with the current search term.
            mProfileAdapter.setKeyword(mKeyword);
            mProfileAdapter.setList(profiles);
        }

        if (audios.isEmpty()) {
            findViewById(R.id.txtNoDataAudio).setVisibility(View.VISIBLE);
            findViewById(R.id.recyclerViewAudio).setVisibility(View.GONE);
        } else {
            findViewById(R.id.txtNoDataAudio).setVisibility(View.GONE);
            findViewById(R.id.recyclerViewAudio).setVisibility(View.VISIBLE);
            mAudioAdapter.setList(audios);
        }
    }

    /**
     * Reads the keyword from the edit box into mKeyword, so every later handler and query sees the
     * text at the time of the last search.
     */
    private void doSearch() {
        hideKeyboard();
        mKeyword = getTextFromView(R.id.editKeyword);
        // An empty keyword shows the cached sponsored list again without any network call.
        if (TextUtils.isEmpty(mKeyword)) {
            refreshList();
        } else {
            commonSearchTask();
        }
    }

    private void showSearchProgress() {
        showLoadingMore();
        // The close button is hidden while a search runs and shown again when all queries have
        // completed.
        findViewById(R.id.btnClose).setVisibility(View.GONE);
    }

    private void hideSearchProgress(Exception e) {
        hideLoading(e);
        findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
    }

    /**
     * Chooses the destination by item type; types not handled here are ignored on tap.
     */
    private void onSponsoringClicked(SponsoringInfo model) {
        if (model.type == SponsoringInfo.TYPE_ORGANIZER_STORY) {
            gotoStoryViewActivity(StoryViewActivity.TYPE_ONE_STORY, model.target_id, null);
        } else if (model.type == SponsoringInfo.TYPE_TOP_BANNER) {
            // A banner with an empty target does nothing. When its owner is a fixed admin user id
            // and its target starts with an http or https scheme, the target is opened as a link
            // in an ACTION_VIEW intent; any other target is treated as an event id.
            if (!TextUtils.isEmpty(model.target_id)) {
                if (model.user_id.equals("branofen_admin") && (model.target_id.startsWith("http://") || model.target_id.startsWith("https://"))) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.target_id));
                    startActivity(browserIntent);
                } else {
                    gotoEventDetailActivity(model.target_id);
                }
            }
        } else if (model.type == SponsoringInfo.TYPE_USER_STORY) {
            gotoUserStoryViewActivity(UserStoryViewActivity.TYPE_ONE_STORY, model.target_id, null);
        } else if (model.type == SponsoringInfo.TYPE_PROFILE) {
            gotoProfileActivity(model.target_id);
        } else if (model.type == SponsoringInfo.TYPE_AUDIO) {
            // While a keyword is active, tapping an audio item opens the audio list for the
            // keyword rather than that one item.
            if (!TextUtils.isEmpty(mKeyword)) {
                gotoAudioListActivity("", mKeyword);
            } else {
                // Only the audio id is set before the object is serialized with Gson and passed to
                // the audio profile screen as JSON.
                AudioInfo audioInfo = new AudioInfo();
                audioInfo.audio_id = model.target_id;

                Intent intent = new Intent(this, AudioProfileActivity.class);
                intent.putExtra("EXTRA_JSON", new Gson().toJson(audioInfo));
                startActivity(intent);
            }
        } else if (model.type == SponsoringInfo.TYPE_POST) {
            // Media results carry their full MediaInfo in postInfo, so a post is opened only when
            // that object is present.
            if (model.postInfo != null) {
                gotoHomeActivityWithPostInfo(model.postInfo);
            }
        }
    }

    private void gotoGeneralSearchDetailActivity(int type) {
        // isLoggedIn(true) gates every detail list opened from this screen.
        if (isLoggedIn(true)) {
            Intent intent = new Intent(this, GeneralSearchDetailActivity.class);
            intent.putExtra("EXTRA_TYPE", type);
            startActivity(intent);
        }
    }

    @Override
    public void activityFinish() {
        finish();
    }

    private void getSponsoringListTask() {
        // The offline check only shows a toast; the queries below are still issued.
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }

        List<Task<QuerySnapshot>> tasks = new ArrayList<>();
        // One query per sponsoring type 1 to 4, each limited to items that are neither deleted nor
        // blocked and have not yet expired, newest end date first, in pages of ten continued from
        // that type's cursor.
        for (int i = 1; i <= 4; i++) {
            Query query = mFirebaseFirestore.collection("sponsoring")
                    .whereEqualTo("is_deleted", false)
                    .whereEqualTo("is_blocked", false)
                    .whereEqualTo("type", i)
                    .whereGreaterThanOrEqualTo("sponsoring_end_at", Timestamp.now())
                    .orderBy("sponsoring_end_at", Query.Direction.DESCENDING);
            if (mStartAfters[i - 1] != null) {
                query = query.startAfter(mStartAfters[i - 1]);
            }

            tasks.add(query.limit(10).get());
        }
        // Popular user stories for the user's country, most liked first, paged by mStartAfter2.
        Query query = mFirebaseFirestore.collection("user_story")
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("country_code", Global.myCountryCode)
                .orderBy("like_count", Query.Direction.DESCENDING);
        if (mStartAfter2 != null) {
            query = query.startAfter(mStartAfter2);
        }

        tasks.add(query.limit(10).get());

        // Popular audio, most videos first, paged by mStartAfter4.
        query = mFirebaseFirestore.collection("audio")
                .whereEqualTo("is_deleted", false)
                .orderBy("video_count", Query.Direction.DESCENDING);
        if (mStartAfter4 != null) {
            query = query.startAfter(mStartAfter4);
        }

        tasks.add(query.limit(10).get());

        showLoading(null);
        // whenAllComplete waits for all six queries even when some fail, so one failed query does
        // not hide the results of the others.
        Tasks.whenAllComplete(tasks).addOnCompleteListener(task -> {
            hideLoading(task.getException());
            // The shared list is replaced on every completion, so it holds only the pages fetched
            // by this call.
            mSponsoringList.clear();
            if (task.isSuccessful() && task.getResult() != null) {
                for (Task<?> taskResult : task.getResult()) {
                    try {
                        // getResult throws on a failed query; the catch below skips that query's
                        // documents and moves on to the next one.
                        QuerySnapshot queryDocumentSnapshots = (QuerySnapshot) taskResult.getResult();
                        if (queryDocumentSnapshots != null) {
                            for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                                // For a top-level collection the parent path is just the
                                // collection name, which tells apart results merged from different
                                // collections.
                                String collectionPath = documentSnapshot.getReference().getParent().getPath();
                                switch (collectionPath) {
                                    case "sponsoring":
                                        SponsoringInfo model = documentSnapshot.toObject(SponsoringInfo.class);
                                        if (model != null) {
                                            mSponsoringList.add(model);
                                            // The cursor slot is chosen by the document's own type
                                            // minus one, matching the slots the query loop reads;
                                            // the last document of each type becomes the cursor
                                            // for the next page.
                                            mStartAfters[model.type - 1] = documentSnapshot;
                                        }
                                        break;
                                    case "user_story":
                                        UserStoryInfo userStoryModel = documentSnapshot.toObject(UserStoryInfo.class);
                                        if (userStoryModel != null) {
                                            SponsoringInfo sponsoringInfo = new SponsoringInfo();
                                            sponsoringInfo.type = SponsoringInfo.TYPE_USER_STORY;
                                            sponsoringInfo.target_id = userStoryModel.story_id;
                                            sponsoringInfo.thumbnail_url = !TextUtils.isEmpty(userStoryModel.thumbnail_url) ? userStoryModel.thumbnail_url : userStoryModel.story_url;
                                            sponsoringInfo.created_at = userStoryModel.created_at;
                                            // degree -1 marks items from the popular queries,
                                            // which refreshList uses to place them and count them
                                            // apart from sponsored items; like_count goes into
                                            // order_count.
                                            sponsoringInfo.degree = -1;
                                            sponsoringInfo.order_count = userStoryModel.like_count;

                                            mSponsoringList.add(sponsoringInfo);

                                            mStartAfter2 = documentSnapshot;
                                        }
                                        break;
                                    case "audio":
                                        AudioInfo audioModel = documentSnapshot.toObject(AudioInfo.class);
                                        if (audioModel != null) {
                                            SponsoringInfo sponsoringInfo = new SponsoringInfo();
                                            sponsoringInfo.type = SponsoringInfo.TYPE_AUDIO;
                                            sponsoringInfo.target_id = audioModel.audio_id;
                                            sponsoringInfo.thumbnail_url = audioModel.thumbnail_url;
                                            sponsoringInfo.user_id = audioModel.user_id;
                                            sponsoringInfo.created_at = audioModel.created_at;
                                            // Audio from the popular query is marked the same way,
                                            // with its video count as order_count.
                                            sponsoringInfo.degree = -1;
                                            sponsoringInfo.order_count = audioModel.video_count;

                                            mSponsoringList.add(sponsoringInfo);

                                            mStartAfter4 = documentSnapshot;
                                        }
                                        break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The rows are rebuilt only when the combined task succeeds; otherwise the shared
                // list stays cleared and the rows keep what they showed before.
                refreshList();
            }
        });
    }

    /**
     * Clears the result rows at once, then runs four keyword queries in parallel: user stories and
     * media by tag, users and audio by keyword list, each limited to ten. Matching is exact on the
     * lower-cased keyword, so a partial word matches only if it is stored in those arrays.
     */
    private void commonSearchTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }

        // Called with an empty list, this leaves only the local story matches visible until the
        // server results arrive.
        refreshSearchList(new ArrayList<>());

        List<Task<QuerySnapshot>> tasks = new ArrayList<>();
        tasks.add(mFirebaseFirestore.collection("user_story")
                .whereEqualTo("is_deleted", false)
                .whereArrayContains("tag_list", mKeyword.toLowerCase())
                .orderBy("created_at", Query.Direction.DESCENDING)
                .limit(10)
                .get());

        tasks.add(mFirebaseFirestore.collection("user_detail")
                .whereEqualTo("is_deleted", false)
                .whereArrayContains("keyword_list", mKeyword.toLowerCase())
                .orderBy("user_name")
                .limit(10)
                .get());

        // Media that is marked as an event is left out of the search.
        tasks.add(mFirebaseFirestore.collection("media")
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("is_event", false)
                .whereArrayContains("tag_list", mKeyword.toLowerCase())
                .orderBy("created_at", Query.Direction.DESCENDING)
                .limit(10)
                .get());

        tasks.add(mFirebaseFirestore.collection("audio")
                .whereEqualTo("is_deleted", false)
                .whereArrayContains("keyword_list", mKeyword.toLowerCase())
                .orderBy("created_at", Query.Direction.DESCENDING)
                .limit(10)
                .get());

        showSearchProgress();
        Tasks.whenAllComplete(tasks).addOnCompleteListener(task -> {
            // Like the sponsored fetch, a failed query is skipped inside the loop, and the rows
            // are rebuilt with whatever results came back.
            hideSearchProgress(task.getException());
            List<SponsoringInfo> models = new ArrayList<>();
            if (task.isSuccessful() && task.getResult() != null) {
                for (Task<?> taskResult : task.getResult()) {
                    try {
                        QuerySnapshot queryDocumentSnapshots = (QuerySnapshot) taskResult.getResult();
                        if (queryDocumentSnapshots != null) {
                            for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                                String collectionPath = documentSnapshot.getReference().getParent().getPath();
                                switch (collectionPath) {
                                    case "user_story":
                                        UserStoryInfo userStoryModel = documentSnapshot.toObject(UserStoryInfo.class);
                                        if (userStoryModel != null) {
                                            SponsoringInfo sponsoringInfo = new SponsoringInfo();
                                            sponsoringInfo.type = SponsoringInfo.TYPE_USER_STORY;
                                            sponsoringInfo.target_id = userStoryModel.story_id;
                                            sponsoringInfo.thumbnail_url = !TextUtils.isEmpty(userStoryModel.thumbnail_url) ? userStoryModel.thumbnail_url : userStoryModel.story_url;
                                            sponsoringInfo.created_at = userStoryModel.created_at;

                                            models.add(sponsoringInfo);
                                        }
                                        break;
                                    case "user_detail":
                                        UserInfo userModel = documentSnapshot.toObject(UserInfo.class);
                                        if (userModel != null) {
                                            SponsoringInfo sponsoringInfo = new SponsoringInfo();
                                            sponsoringInfo.type = SponsoringInfo.TYPE_PROFILE;
                                            sponsoringInfo.target_id = userModel.user_id;
                                            sponsoringInfo.user_name = userModel.user_name;
                                            sponsoringInfo.thumbnail_url = !TextUtils.isEmpty(userModel.thumbnail_url) ? userModel.thumbnail_url : userModel.profile_photo_url;
                                            sponsoringInfo.created_at = userModel.created_at;

                                            models.add(sponsoringInfo);
                                        }
                                        break;
                                    case "audio":
                                        AudioInfo audioModel = documentSnapshot.toObject(AudioInfo.class);
                                        if (audioModel != null) {
                                            SponsoringInfo sponsoringInfo = new SponsoringInfo();
                                            sponsoringInfo.type = SponsoringInfo.TYPE_AUDIO;
                                            sponsoringInfo.target_id = audioModel.audio_id;
                                            sponsoringInfo.thumbnail_url = audioModel.thumbnail_url;
                                            sponsoringInfo.created_at = audioModel.created_at;

                                            models.add(sponsoringInfo);
                                        }
                                        break;
                                    case "media":
                                        MediaInfo mediaModel = documentSnapshot.toObject(MediaInfo.class);
                                        if (mediaModel != null) {
                                            SponsoringInfo sponsoringInfo = new SponsoringInfo();
                                            sponsoringInfo.type = SponsoringInfo.TYPE_POST;
                                            // For posts the target id holds the media owner's user
                                            // id; the post is opened from postInfo, not from this
                                            // id.
                                            sponsoringInfo.target_id = mediaModel.user_id;
                                            sponsoringInfo.thumbnail_url = !TextUtils.isEmpty(mediaModel.thumbnail_url) ? mediaModel.thumbnail_url : mediaModel.media_url;
                                            sponsoringInfo.created_at = mediaModel.created_at;

                                            sponsoringInfo.postInfo = mediaModel;

                                            models.add(sponsoringInfo);
                                        }
                                        break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Runs even when the combined task fails, in which case only the local story matches
            // are shown.
            refreshSearchList(models);
        });
    }
}
