/*
 * Shows a three-column grid of featured items of one kind, chosen by the EXTRA_TYPE extra and
 * built from two paged Firestore streams. The first stream is the active sponsoring records of
 * that type, which is skipped when the type is -1. The second is a ranked collection: liked user
 * stories in the user's country, users by follower count in their keyword locations, or audio by
 * video count. getSponsoringListTask fetches up to one page of 18 from each stream in parallel,
 * turns every document into a SponsoringInfo appended to mSponsoringList, and moves the two
 * cursors forward. For profiles, getVisitedListTask then marks the users already visited, and
 * opening an unvisited one costs coins through payCoinsTask.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.adapters.SponsoringAdapter;
import com.branofen.android.global.Global;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyGridLayoutManager;
import com.branofen.android.structures.AudioInfo;
import com.branofen.android.structures.SimpleUserInfo;
import com.branofen.android.structures.SponsoringInfo;
import com.branofen.android.structures.UserInfo;
import com.branofen.android.structures.UserStoryInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class GeneralSearchDetailActivity extends BaseActivity {
    /**
     * The single price used in three places: the confirm dialog text, the local balance check and
     * the "coins" value sent to the payCoins function.
     */
    private static final int COINS_FOR_HIGHLIGHT_USERS = 25;

    /**
     * Initialized in {@link #initView()}
     *
     */
    private int mType = 0;

    /**
     * Paging cursor for the sponsoring query, set to the last sponsoring document read. It is null
     * before the first page and again once a short page shows that stream is used up.
     */
    private DocumentSnapshot mStartAfter1 = null;
    /**
     * Paging cursor for the second query (user_story, user_detail or audio), with the same null
     * rules as mStartAfter1. When both cursors are null and the list is non-empty, every page has
     * been loaded.
     */
    private DocumentSnapshot mStartAfter2 = null;

    /**
     * Feeds the whereIn filter of the user_detail query, so only users whose keyword_location is
     * in this list are ranked.
     */
    private List<String> mKeywordLocationList = Utils.getUserKeywordLocation();
    private List<SponsoringInfo> mSponsoringList = new ArrayList<>();

    private SponsoringAdapter mAdapter = new SponsoringAdapter(this, true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_search_detail);

        commonInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the screen is visible, a change to the following list re-runs refreshList. That
        // marks newly followed profiles as visited without a new query.
        mApp.setMyFollowingListListener(this::refreshList);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the listener so the app object no longer calls back into this paused activity.
        mApp.mGetMyFollowingListListener = null;
    }

    @Override
    public void initView() {
        mType = getIntent().getIntExtra("EXTRA_TYPE", 0);
        if(mType == SponsoringInfo.TYPE_USER_STORY)
            setTextOnView(R.id.txtTitle, getString(R.string.sponsored_videos));
        else if(mType == SponsoringInfo.TYPE_PROFILE)
            setTextOnView(R.id.txtTitle, getString(R.string.highlight_users));
        else if(mType == SponsoringInfo.TYPE_AUDIO)
            setTextOnView(R.id.txtTitle, getString(R.string.highlight_sounds));
        else if(mType == -1)
            setTextOnView(R.id.txtTitle, getString(R.string.highlight_videos));

        mRecyclerView.setLayoutManager(new MyGridLayoutManager(this, 3));
        mAdapter.setOnSponsoringClickedListener(this::onSponsoringClicked);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page only once at least one full page (18 items) is shown and the
                // grid cannot scroll further down. getSponsoringListTask itself stops when both
                // streams are used up.
                if (mAdapter.getItemCount() >= 18 && !recyclerView.canScrollVertically(+1)) {
                    getSponsoringListTask();
                }
            }
        });
        mWaveSwipeRefreshLayout.setOnRefreshListener(this::reloadData);

        findViewById(R.id.txtNoData).setOnClickListener(v -> reloadData());

        getSponsoringListTask();
    }

    /**
     * Clears both cursors together with the list. This is needed because the guard at the top of
     * getSponsoringListTask would otherwise treat a non-empty list with null cursors as fully
     * loaded and skip the fetch.
     */
    private void reloadData() {
        mStartAfter1 = null;
        mStartAfter2 = null;
        mSponsoringList.clear();

        getSponsoringListTask();
    }

    /**
     * Redraws from mSponsoringList without any query. For profile screens it first flags every
     * target the user now follows as visited, then shows either the grid or the "no data" view,
     * which also works as a tap-to-reload button.
     */
    private void refreshList() {
        if (mSponsoringList.size() > 0) {
            if (mType == SponsoringInfo.TYPE_PROFILE) {//Highlight users
                for (int i = 0; i < mSponsoringList.size(); i++) {
                    if (Global.myFollowInfo.following_list.contains(mSponsoringList.get(i).target_id)) {
                        mSponsoringList.get(i).is_visited = true;
                    }
                }
            }
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);
            mAdapter.setList(mSponsoringList);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes a tapped tile by its own type. A profile tile for the signed-in user does nothing. A
     * visited profile opens directly. Any other profile asks to spend COINS_FOR_HIGHLIGHT_USERS
     * first, and the payment runs only on the dialog's positive button.
     */
    private void onSponsoringClicked(SponsoringInfo sponsoringInfo) {
        if (sponsoringInfo.type == SponsoringInfo.TYPE_TOP_BANNER) {
            gotoEventDetailActivity(sponsoringInfo.target_id);
        } else if (sponsoringInfo.type == SponsoringInfo.TYPE_USER_STORY) {
            gotoUserStoryViewActivity(UserStoryViewActivity.TYPE_ONE_STORY, sponsoringInfo.target_id, null);
        } else if (sponsoringInfo.type == SponsoringInfo.TYPE_PROFILE) {
            if (!sponsoringInfo.target_id.equals(Global.myId)) {
                if (sponsoringInfo.is_visited) {
                    gotoProfileActivity(sponsoringInfo.target_id);
                } else {
                    showConfirmDialog(
                            String.format(getString(R.string.confirm_browse_highlight_user_), ParseUtils.getDecimalFormat(COINS_FOR_HIGHLIGHT_USERS)),
                            (dialog, which) -> payCoinsTask(sponsoringInfo.target_id),
                            null
                    );
                }
            }
        } else if (sponsoringInfo.type == SponsoringInfo.TYPE_AUDIO) {
            // AudioProfileActivity receives the audio as JSON, and only audio_id is filled in
            // here.
            AudioInfo audioInfo = new AudioInfo();
            audioInfo.audio_id = sponsoringInfo.target_id;

            Intent intent = new Intent(this, AudioProfileActivity.class);
            intent.putExtra("EXTRA_JSON", new Gson().toJson(audioInfo));
            startActivity(intent);
        }
    }

    @Override
    public void activityFinish() {
        finish();
    }

    /**
     * Checks the network, sign-in and local coin balance before calling the payCoins cloud
     * function. For example, with coin_count 20 and a price of 25 it shows the not-enough-coins
     * toast and sends nothing. On success it opens the profile and flags every list entry with
     * that target as visited, since the same user can appear both as a sponsoring record and as a
     * ranked user.
     */
    private void payCoinsTask(String passedTargetId) {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        if (!isLoggedIn(true)) return;

        if (Global.myInfo.coin_count < COINS_FOR_HIGHLIGHT_USERS) {
            showToast(R.string.alert_coin_not_enough);
            return;
        }

        Map<String, Object> data = new HashMap<>();
        // The function receives type 1 along with the payer, the target and the amount; the
        // meaning of type 1 is set on the server side.
        data.put("type", 1);
        data.put("user_id", Global.myId);
        data.put("target_id", passedTargetId);
        data.put("coins", COINS_FOR_HIGHLIGHT_USERS);

        showProgressDialog();
        mApp.callFunctionTask("payCoins", data, (iSuccess, result) -> {
            hideProgressDialog();
            if (iSuccess) {
                gotoProfileActivity(passedTargetId);

                for (int i = 0; i < mSponsoringList.size(); i++) {
                    if (mSponsoringList.get(i).target_id.equals(passedTargetId)) {
                        mSponsoringList.get(i).is_visited = true;
                    }
                }

                refreshList();
            }
        });
    }

    private void getSponsoringListTask() {
        // Only a toast: the fetch still goes ahead without a connection.
        if (!Utils.isConnectingToInternet(this)) showToast(R.string.fui_no_internet);

        // Both cursors null with items already present means both streams ended, so no query is
        // built.
        if (mStartAfter1 == null && mStartAfter2 == null && mSponsoringList.size() > 0) return;

        List<Task<QuerySnapshot>> taskList = new ArrayList<>();
        // The sponsoring stream runs for every type except -1.
        if(mType != -1) {
            // A query is built either for the first page (empty list) or to continue after the
            // saved cursor. Both streams share this rule, so an ended stream stays silent while
            // the other keeps paging.
            if (mStartAfter1 != null || mSponsoringList.isEmpty()) {
                //sponsoring
                Query query = mFirebaseFirestore
                        .collection("sponsoring")
                        .whereEqualTo("is_deleted", false)
                        .whereEqualTo("is_blocked", false)
                        .whereEqualTo("type", mType)
                        .whereGreaterThanOrEqualTo("sponsoring_end_at", Timestamp.now())
                        .orderBy("sponsoring_end_at", Query.Direction.DESCENDING);
                if (mStartAfter1 != null) query = query.startAfter(mStartAfter1);
                taskList.add(query
                        .limit(18)
                        .get()
                );
            }
        }

        // Which second collection is ranked depends on mType. A type with no matching branch, such
        // as TYPE_USER_STORY, adds nothing here and pages only through sponsoring.
        if (mStartAfter2 != null || mSponsoringList.isEmpty()) {
            if(mType == -1) {
                //user_story
                Query query = mFirebaseFirestore
                        .collection("user_story")
                        .whereEqualTo("is_deleted", false)
                        .whereEqualTo("country_code", Global.myCountryCode)
                        .orderBy("like_count", Query.Direction.DESCENDING);
                if (mStartAfter2 != null) query = query.startAfter(mStartAfter2);
                taskList.add(query
                        .limit(18)
                        .get()
                );
            }else if (mType == SponsoringInfo.TYPE_PROFILE) {
                //user_detail
                Query query = mFirebaseFirestore
                        .collection("user_detail")
                        .whereEqualTo("is_deleted", false)
                        .whereIn("keyword_location", mKeywordLocationList)
                        .orderBy("follower_count", Query.Direction.DESCENDING);
                if (mStartAfter2 != null) query = query.startAfter(mStartAfter2);
                taskList.add(query
                        .limit(18)
                        .get()
                );
            } else if (mType == SponsoringInfo.TYPE_AUDIO) {
                //audio
                Query query = mFirebaseFirestore
                        .collection("audio")
                        .whereEqualTo("is_deleted", false)
                        .orderBy("video_count", Query.Direction.DESCENDING);
                if (mStartAfter2 != null) query = query.startAfter(mStartAfter2);
                taskList.add(query
                        .limit(18)
                        .get()
                );
            }
        }

        // With no query to run, the current list is redrawn so the grid or the empty view still
        // matches it.
        if (taskList.isEmpty()) {
            refreshList();
        } else {
            // showLoading gets the active cursor, which is null on a first page, and a false
            // result ends this load before any query runs.
            if (!showLoading(mStartAfter1 == null ? mStartAfter2 : mStartAfter1)) return;

            // whenAllComplete finishes after every query, even failed ones, and each inner task is
            // checked one at a time below.
            Tasks.whenAllComplete(taskList).addOnCompleteListener(task -> {
                HashSet<String> candidateIdSet = new HashSet<>();

                List<SponsoringInfo> addedSponsorList = new ArrayList<>();
                List<SponsoringInfo> addedInfoList = new ArrayList<>();
                boolean failed = false;

                if (task.isSuccessful() && task.getResult() != null) {
                    for (Task<?> continuation : task.getResult()) {
                        try {
                            // getResult throws on a failed inner task. The catch below then sets
                            // failed, and the documents from that query are lost.
                            QuerySnapshot documentSnapshot = ((Task<QuerySnapshot>) continuation).getResult();
                            if (documentSnapshot != null) {
                                List<DocumentSnapshot> list = documentSnapshot.getDocuments();

                                for (int i = 0; i < list.size(); i++) {
                                    DocumentSnapshot obj = list.get(i);

                                    int type = -1;
                                    // A top-level collection's path is just its name, which tags
                                    // each document with the stream it came from.
                                    switch (obj.getReference().getParent().getPath()) {
                                        case "sponsoring":
                                            type = 0;
                                            break;
                                        case "user_story":
                                            type = 1;
                                            break;
                                        case "audio":
                                            type = 2;
                                            break;
                                        case "user_detail":
                                            type = 3;
                                            break;
                                    }

                                    if (type == 0) {
                                        SponsoringInfo sponsoringInfo = obj.toObject(SponsoringInfo.class);
                                        if (sponsoringInfo != null) {
                                            mSponsoringList.add(sponsoringInfo);
                                            addedSponsorList.add(sponsoringInfo);

                                            // The cursor moves to every document added, so it ends
                                            // on the last one in the page.
                                            mStartAfter1 = obj;

                                            // A sponsored profile counts as visited when the user
                                            // is an organizer or already followed. Every other
                                            // target is collected for the visitor_list lookup.
                                            if (sponsoringInfo.type == SponsoringInfo.TYPE_PROFILE) {
                                                if (sponsoringInfo.is_organizer || Global.myFollowInfo.following_list.contains(sponsoringInfo.target_id)) {
                                                    sponsoringInfo.is_visited = true;
                                                } else {
                                                    candidateIdSet.add(sponsoringInfo.target_id);
                                                }
                                            }
                                        }
                                    } else if (type == 1) {
                                        UserStoryInfo userStoryInfo = obj.toObject(UserStoryInfo.class);
                                        if (userStoryInfo != null) {
                                            SponsoringInfo sponsoringInfo = new SponsoringInfo();
                                            sponsoringInfo.type = SponsoringInfo.TYPE_USER_STORY;
                                            sponsoringInfo.target_id = userStoryInfo.story_id;
                                            // Stories with no thumbnail show their story_url
                                            // instead.
                                            sponsoringInfo.thumbnail_url = !TextUtils.isEmpty(userStoryInfo.thumbnail_url) ? userStoryInfo.thumbnail_url : userStoryInfo.story_url;
                                            sponsoringInfo.created_at = userStoryInfo.created_at;
                                            // Items built from ranked collections get degree -1
                                            // and carry their ranking count in order_count (likes,
                                            // video count or followers).
                                            sponsoringInfo.degree = -1;
                                            sponsoringInfo.order_count = userStoryInfo.like_count;

                                            mSponsoringList.add(sponsoringInfo);
                                            addedInfoList.add(sponsoringInfo);

                                            mStartAfter2 = obj;
                                        }
                                    } else if (type == 2) {
                                        AudioInfo audioInfo = obj.toObject(AudioInfo.class);
                                        if (audioInfo != null) {
                                            SponsoringInfo sponsoringInfo = new SponsoringInfo();
                                            sponsoringInfo.type = SponsoringInfo.TYPE_AUDIO;
                                            sponsoringInfo.target_id = audioInfo.audio_id;
                                            sponsoringInfo.thumbnail_url = audioInfo.thumbnail_url;
                                            sponsoringInfo.user_id = audioInfo.user_id;
                                            sponsoringInfo.created_at = audioInfo.created_at;
                                            sponsoringInfo.degree = -1;
                                            sponsoringInfo.order_count = audioInfo.video_count;

                                            mSponsoringList.add(sponsoringInfo);
                                            addedInfoList.add(sponsoringInfo);

                                            mStartAfter2 = obj;
                                        }
                                    }else if (type == 3) {
                                        UserInfo userInfo = obj.toObject(UserInfo.class);
                                        if (userInfo != null) {
                                            SponsoringInfo sponsoringInfo = new SponsoringInfo();
                                            sponsoringInfo.type = SponsoringInfo.TYPE_PROFILE;//highlight user
                                            sponsoringInfo.target_id = userInfo.user_id;

                                            if (!TextUtils.isEmpty(userInfo.thumbnail_url)) {
                                                sponsoringInfo.thumbnail_url = userInfo.thumbnail_url;
                                            } else {
                                                sponsoringInfo.thumbnail_url = userInfo.profile_photo_url;
                                            }
                                            sponsoringInfo.created_at = userInfo.created_at;
                                            sponsoringInfo.degree = -1;
                                            sponsoringInfo.order_count = userInfo.follower_count;

                                            if (userInfo.is_organizer || Global.myFollowInfo.following_list.contains(userInfo.user_id)) {
                                                sponsoringInfo.is_visited = true;
                                            } else {
                                                candidateIdSet.add(userInfo.user_id);
                                            }

                                            mSponsoringList.add(sponsoringInfo);

                                            addedInfoList.add(sponsoringInfo);

                                            mStartAfter2 = obj;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    }

                    // A page shorter than 18 means that stream has no more documents, so its
                    // cursor is cleared. For example, 18 sponsoring results keep mStartAfter1 for
                    // the next scroll, while 7 set it to null. After a failure the cursors are
                    // left unchanged.
                    if (!failed && addedSponsorList.size() < 18) mStartAfter1 = null;
                    if (!failed && addedInfoList.size() < 18) mStartAfter2 = null;
                }

                if (failed) showToast(R.string.fui_no_internet);

                // Profile screens keep the loading indicator until the visited lookup finishes.
                // Other types hide it and redraw now.
                if (mType == SponsoringInfo.TYPE_PROFILE) {
                    getVisitedListTask(candidateIdSet);
                } else {
                    hideLoading(task.getException());
                    refreshList();
                }
            });
        }
    }

    /**
     * Signed-out users skip the lookup. Otherwise it reads
     * user_detail/{target}/visitor_list/{myId} once per candidate, and an entry is marked visited
     * only when that document exists and its user_id equals the signed-in id.
     */
    private void getVisitedListTask(HashSet<String> candidateIdSet) {
        if (!isLoggedIn(false)) {
            hideLoading(null);
            refreshList();
            return;
        }

        if (!Utils.isConnectingToInternet(this)) showToast(R.string.fui_no_internet);

        List<Task<DocumentSnapshot>> taskList = new ArrayList<>();

        // The set holds each target only once, so a user present in both streams is read a single
        // time.
        for (String userId : candidateIdSet) {
            taskList.add(mFirebaseFirestore
                    .collection("user_detail")
                    .document(userId)
                    .collection("visitor_list")
                    .document(Global.myId)
                    .get()
            );
        }

        if (taskList.isEmpty()) {
            hideLoading(null);
            refreshList();
        } else {
            Tasks.whenAllComplete(taskList).addOnCompleteListener(task -> {
                hideLoading(task.getException());

                if (task.isSuccessful() && task.getResult() != null) {
                    for (Task<?> continuation : task.getResult()) {
                        try {
                            DocumentSnapshot documentSnapshot = ((Task<DocumentSnapshot>) continuation).getResult();
                            if (documentSnapshot != null) {
                                CollectionReference parent1 = documentSnapshot.getReference().getParent();

                                if (parent1.getParent() != null) {
                                    // The target id is not carried in the result, so it is taken
                                    // from the path: the document's parent is visitor_list, and
                                    // that collection's parent is the target's user_detail
                                    // document.
                                    String targetId = parent1.getParent().getId();
                                    SimpleUserInfo simpleUserInfo = documentSnapshot.toObject(SimpleUserInfo.class);

                                    for (int i = 0; i < mSponsoringList.size(); i++) {
                                        if (mSponsoringList.get(i).target_id.equals(targetId)) {
                                            // A missing document converts to null, so the entry is
                                            // set to not visited rather than left as it was.
                                            mSponsoringList.get(i).is_visited = simpleUserInfo != null && simpleUserInfo.user_id.equals(Global.myId);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    refreshList();
                }
            });
        }
    }
}
