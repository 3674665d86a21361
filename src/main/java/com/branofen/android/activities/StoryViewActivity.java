/*
 * Shows stories in a ViewPager2 with one page per group, where mStoryArray maps each page position
 * to a list of StoryInfo sorted with createdAtComparator. initView picks the source from
 * EXTRA_TYPE. The normal and one-user types group the global story list by user in storyUserList
 * order, and the tag type collects matching global stories into a single page. The highlight and
 * single-story types read from Firestore, load user info for authors and viewers, then build one
 * page. Once groups exist, initPage attaches the adapter after a short delay. nextStoryUser and
 * prevStoryUser move between groups and close the screen past either end.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.branofen.android.R;
import com.branofen.android.fragments.StoryViewFragment;
import com.branofen.android.global.Global;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.BaseStoryInfo;
import com.branofen.android.structures.HighlightInfo;
import com.branofen.android.structures.StoryInfo;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.gson.Gson;
import com.saeed.infiniteflow.lib.FinitePagerContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StoryViewActivity extends BaseOpenFromOutsideActivity {

    /**
     * These are the EXTRA_TYPE values; TYPE_ONE_USER and TYPE_ONE_TAG are also the options
     * onSelectUserOrTag accepts.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_HIGHLIGHT = 1;
    public static final int TYPE_ONE_USER = 2;
    public static final int TYPE_ONE_STORY = 3;
    public static final int TYPE_ONE_TAG = 4;

    /**
     * Keys are page positions 0 to size - 1 with no gaps, because createFragment looks a group up
     * by position and getItemCount returns size.
     */
    private LongSparseArray<List<StoryInfo>> mStoryArray = new LongSparseArray<>();
    private ViewPager2 mViewPager2;
    /**
     * Holds the tag shown for TYPE_ONE_TAG; onSelectUserOrTag compares against it so picking the
     * same tag does not reopen this screen.
     */
    private String mTagName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_story_view);
        commonInit();
    }

    @Override
    public void initView() {
        FinitePagerContainer pagerContainer = findViewById(R.id.pagerContainer);
        pagerContainer.setSimpleSlider(0, 0.99f, 0.99f);

        Intent intent = getIntent();

        boolean isFromBackground = intent.getBooleanExtra("EXTRA_FROM_BACKGROUND", false);
        // Launches flagged as coming from the background require a logged-in organizer; otherwise
        // a toast is shown and the screen closes before any stories are read.
        if (isFromBackground){
            if (!isLoggedIn(false) || !Global.myInfo.is_organizer){
                showToast(R.string.alert_you_must_be_a_organizer_to_add_a_story);
                activityFinish();
                return;
            }
        }

        int nType = intent.getIntExtra("EXTRA_TYPE", TYPE_NORMAL);
        String strStartId = intent.getStringExtra("EXTRA_ID");

        mStoryArray.clear();
        int nStartIndex = 0;
        // TYPE_ONE_USER builds the same all-users pager as TYPE_NORMAL; EXTRA_ID only picks the
        // starting page.
        if (nType == TYPE_NORMAL || nType == TYPE_ONE_USER) {
            // Groups Global.storyList by user_id. Re-putting an existing list is harmless, since
            // it was already updated in place.
            Map<String, List<StoryInfo>> storyMap = new HashMap<>();
            for (StoryInfo storyInfo : Global.storyList) {
                List<StoryInfo> infoList = storyMap.get(storyInfo.user_id);
                if (infoList == null) {
                    infoList = new ArrayList<>();
                }
                infoList.add(storyInfo);
                storyMap.put(storyInfo.user_id, infoList);
            }

            List<UserInfo> fUserList = Global.storyUserList;

            // nUserIndex walks storyUserList, while nIndex counts only users who have stories, so
            // page keys stay contiguous. For users A (no stories), B and C, B is page 0 and C is
            // page 1, and EXTRA_ID equal to C's id gives nStartIndex 1. An unmatched id starts at
            // 0.
            for (int nUserIndex = 0, nIndex = 0; nUserIndex < fUserList.size(); nUserIndex++) {
                UserInfo userInfo = fUserList.get(nUserIndex);
                if (TextUtils.isEmpty(userInfo.user_id))
                    continue;

                List<StoryInfo> fStoryList = storyMap.get(userInfo.user_id);
                if (fStoryList == null || fStoryList.isEmpty())
                    continue;

                // Sorting changes only the freshly built grouping lists, not the order of
                // Global.storyList.
                Collections.sort(fStoryList, new BaseStoryInfo.createdAtComparator());

                mStoryArray.put(nIndex, fStoryList);
                if (userInfo.user_id.equals(strStartId))
                    nStartIndex = nIndex;

                nIndex++;
            }

        } else if (nType == TYPE_HIGHLIGHT) {
            // The highlight comes from intent JSON. EXTRA_ID supplies its owner and replaces any
            // user_id the JSON carried, and it is used in the query.
            HighlightInfo highlightInfo = ParseUtils.parseJsonObject(intent, HighlightInfo.class);
            if (TextUtils.isEmpty(strStartId) || highlightInfo == null) {
                showToast(R.string.invalid_info);
                activityFinish();
                return;
            }
            highlightInfo.user_id = strStartId;
            getHighlightStoryListTask(highlightInfo);

        } else if (nType == TYPE_ONE_STORY){
            String strStoryId = intent.getStringExtra("EXTRA_STORY_ID");
            if (TextUtils.isEmpty(strStoryId)){
                showToast(R.string.invalid_info);
                activityFinish();
                return;
            }
            getStoryInfoTask(strStoryId);

        } else if (nType == TYPE_ONE_TAG){
            // Stories whose tag_list contains the tag form a single page at key 0. No match leaves
            // the array empty, and the check below then closes the screen.
            mTagName = getIntent().getStringExtra("EXTRA_TAG_NAME");

            List<StoryInfo> storyList = new ArrayList<>();
            for (StoryInfo story : Global.storyList){
                if (story.tag_list.contains(mTagName)){
                    storyList.add(story);
                }
            }
            if (storyList.size() > 0) {
                Collections.sort(storyList, new BaseStoryInfo.createdAtComparator());
                mStoryArray.put(0L, storyList);
            }
        }

        // The highlight and single-story types call initPage from their Firestore callbacks, so
        // only the local types are checked here.
        if (nType != TYPE_HIGHLIGHT && nType != TYPE_ONE_STORY) {
            if (mStoryArray.size() > 0) {
                initPage(nStartIndex);
            } else {
                showToast(R.string.no_video);
                activityFinish();
            }
        }
    }

    private void initPage(int nStartIndex) {
        mViewPager2 = findViewById(R.id.viewPager2);
        // Keeps up to 4 pages on each side of the current one alive.
        mViewPager2.setOffscreenPageLimit(4);

        // The adapter is attached after a 100 ms delay instead of directly during initView.
        new Handler().postDelayed(() -> selectPage(nStartIndex), 100);
    }

    /**
     * A new adapter is created on every call, so all fragments are rebuilt from mStoryArray and
     * the pager jumps to nIndex without animation.
     */
    private void selectPage(int nIndex) {
        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter();
        mViewPager2.setAdapter(pagerAdapter);
        mViewPager2.setCurrentItem(nIndex, false);
        pagerAdapter.notifyItemChanged(nIndex);
    }

    private class ViewPagerAdapter extends FragmentStateAdapter {
        ViewPagerAdapter() {
            super(StoryViewActivity.this);
        }

        @Override
        public Fragment createFragment(int position) {
            Bundle args = new Bundle();
            Gson gson = new Gson();
            // Each page's fragment receives its group serialized as JSON under EXTRA_JSON, found
            // by using the position as the key.
            args.putString("EXTRA_JSON", gson.toJson(mStoryArray.get((long) position)));
            StoryViewFragment fragment = new StoryViewFragment();

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getItemCount() {
            return mStoryArray.size();
        }
    }

    /**
     * Moving past the last group closes the activity instead of wrapping around; prevStoryUser
     * does the same before the first group.
     */
    public void nextStoryUser() {
        int nNextItem = mViewPager2.getCurrentItem() + 1;
        if (nNextItem >= mStoryArray.size()) {
            activityFinish();
        } else {
            selectPage(nNextItem);
        }
    }

    public void prevStoryUser() {
        int nPrevItem = mViewPager2.getCurrentItem() - 1;
        if (nPrevItem < 0) {
            activityFinish();
        } else {
            selectPage(nPrevItem);
        }
    }

    /**
     * Only TYPE_ONE_USER and TYPE_ONE_TAG act and other options do nothing; the tag case needs a
     * non-null strId.
     */
    public void onSelectUserOrTag(int nOption, String strId) {
        if (nOption == TYPE_ONE_USER){
            gotoProfileActivity(strId);
        }else if (nOption == TYPE_ONE_TAG && !strId.equals(mTagName)){
            gotoStoryViewActivity(TYPE_ONE_TAG, strId, null);
        }
    }

    private void getHighlightStoryListTask(HighlightInfo highlightInfo) {
        // Selects non-deleted stories of this user in this highlight, newest first; the list is
        // sorted again locally with createdAtComparator before display.
        Query query = mFirebaseFirestore.collection("story")
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("user_id", highlightInfo.user_id)
                .whereEqualTo("highlight_id", highlightInfo.highlight_id)
                .orderBy("created_at", Query.Direction.DESCENDING);

        showProgressDialog();
        query.get().addOnCompleteListener(task -> {
            List<StoryInfo> fStoryList = new ArrayList<>();
            // Collects the author and every viewer id, so one getUserInfoTask call loads all
            // needed users before the page shows.
            Set<String> fUserIdList = new HashSet<>();
            if (task.isSuccessful()) {
                List<DocumentSnapshot> fList = task.getResult().getDocuments();
                for (DocumentSnapshot doc : fList) {
                    // A document that fails to convert is logged and skipped, and the rest still
                    // load.
                    try {
                        StoryInfo storyInfo = doc.toObject(StoryInfo.class);
                        if (storyInfo == null)
                            continue;

                        fUserIdList.add(storyInfo.user_id);
                        fUserIdList.addAll(storyInfo.viewer_list);

                        fStoryList.add(storyInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // An empty list, from a failed read or no matches, hides loading with the task's
            // exception, shows a toast and closes the activity.
            if (fStoryList.isEmpty()) {
                hideLoading(task.getException());
                showToast(R.string.no_video);
                activityFinish();
            } else {
                // The page is built only inside the user-info callback, so the data is in place
                // when fragments are created.
                mApp.getUserInfoTask(fUserIdList, () -> {
                    hideLoading(task.getException());

                    Collections.sort(fStoryList, new BaseStoryInfo.createdAtComparator());

                    mStoryArray.clear();
                    mStoryArray.put(0L, fStoryList);
                    initPage(0);
                });
            }
        });
    }

    private void getStoryInfoTask(String strStoryId) {
        // Without a connection this shows a toast and returns, leaving the activity open with no
        // pages.
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }
        // initView already rejects an empty id, so this check only matters for direct calls.
        if (TextUtils.isEmpty(strStoryId))
            return;

        showProgressDialog();

        // A missing document makes toObject return null, which leads to the empty-list branch and
        // closes the screen.
        mFirebaseFirestore.collection("story").document(strStoryId).get().addOnCompleteListener(task -> {
            List<StoryInfo> fStoryList = new ArrayList<>();
            Set<String> fUserIdList = new HashSet<>();
            if (task.isSuccessful()) {
                try {
                    StoryInfo storyInfo = task.getResult().toObject(StoryInfo.class);
                    if (storyInfo != null) {
                        fUserIdList.add(storyInfo.user_id);
                        fUserIdList.addAll(storyInfo.viewer_list);

                        fStoryList.add(storyInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (fStoryList.isEmpty()) {
                hideLoading(task.getException());
                showToast(R.string.no_video);
                activityFinish();
            } else {
                mApp.getUserInfoTask(fUserIdList, () -> {
                    hideLoading(task.getException());

                    Collections.sort(fStoryList, new BaseStoryInfo.createdAtComparator());

                    mStoryArray.clear();
                    mStoryArray.put(0L, fStoryList);
                    initPage(0);
                });
            }
        });
    }


}
