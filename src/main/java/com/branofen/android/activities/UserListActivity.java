/*
 * Shows a paged list of users in one of the modes read from the intent's EXTRA_TYPE extra.
 * Following, likes, attend and maybe lists work from a full ID list, taken from the intent JSON or
 * from a follow_new document, and reveal it 18 at a time. Followers and suggestions read
 * 18-document pages from Firestore using snapshot cursors. Rows start as placeholder UserInfo
 * objects holding only an ID; those IDs are passed to mApp.getUserInfoTask, and cached PaperUtils
 * entries later replace the placeholders. Follow taps change Global.myFollowInfo at once but are
 * queued and sent in one followUserBulk call when activityFinish runs.
 */
package com.branofen.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.adapters.UserAdapter;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.FollowInfo;
import com.branofen.android.structures.UserInfo;
import com.branofen.android.structures.UserStoryInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class UserListActivity extends BaseActivity {
    public static final int TYPE_FOLLOWING = 1;
    public static final int TYPE_FOLLOWER = 2;
    public static final int TYPE_SUGGESTED = 3;
    public static final int TYPE_LIKES = 6;
    public static final int TYPE_ATTEND = 7;
    public static final int TYPE_MAYBE = 8;

    private int mType = 0;
    /**
     * Zero-based page of the ID list; reloadIdList shows the first 18 * (mPageNumber + 1) IDs.
     */
    private int mPageNumber = 0;
    private String mUserId = "";
    /**
     * Full ID list for list-backed modes. For the current user's following list it is the same
     * object as Global.myFollowInfo.following_list, so follow changes show through it.
     */
    private List<String> mIdList = new ArrayList<>();
    private List<UserInfo> mUserList = new ArrayList<>();
    private UserAdapter mUserAdapter = null;
    /**
     * Paging cursors for suggestions: the last liked-story snapshot and the last follow_new
     * snapshot read. Null means starting from the first page or, once rows are listed, that the
     * stream is exhausted.
     */
    private DocumentSnapshot mStartAfter1 = null;
    private DocumentSnapshot mStartAfter2 = null;
    /**
     * Follow and unfollow changes made on this screen. setFollow keeps the two lists disjoint and
     * followBulkTask sends them together; mFollowingList also counts toward the daily follow
     * limit.
     */
    private List<String> mFollowingList = new ArrayList<>();
    private List<String> mUnFollowList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        commonInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initView() {
        // Default title, replaced further down for each known mode.
        setTextOnView(R.id.txtTitle, getString(R.string.users));

        mUserAdapter = new UserAdapter(this);
        mType = getIntent().getIntExtra("EXTRA_TYPE", 0);
        // Following, followers and suggestions need the ID of the user whose lists are shown. Any
        // other mode value, 0 included, must bring a JSON ID list in the intent instead.
        if (mType == TYPE_FOLLOWING || mType == TYPE_FOLLOWER || mType == TYPE_SUGGESTED) {
            mUserId = getIntent().getStringExtra("EXTRA_ID");
            if (TextUtils.isEmpty(mUserId)) {
                showToast(R.string.invalid_info);
                activityFinish();
                return;
            } else {
                getUserList();
            }
        } else {
            mIdList = ParseUtils.parseJsonArray(getIntent(), new TypeToken<List<String>>(){}.getType());
            if (mIdList == null) {
                showToast(R.string.invalid_info);
                activityFinish();
                return;
            }
            mPageNumber = 0;
            reloadIdList();
        }
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) returning false means the bottom of the list has been
                // reached.
                if (!recyclerView.canScrollVertically(1)) {
                    // ID-list modes grow the visible slice. With 40 IDs and 18 shown, page 1 shows
                    // 36, page 2 shows all 40, and later scrolls do nothing.
                    if (mType == TYPE_FOLLOWING || mType == TYPE_LIKES || mType == TYPE_ATTEND || mType == TYPE_MAYBE) {
                        if (mUserAdapter.getItemCount() < mIdList.size()) {
                            showLoadingMore();
                            mPageNumber ++;
                            reloadIdList();
                        }
                    } else if (mUserAdapter.getItemCount() >= 18) {
                        getUserList();
                    }
                }
            }
        });
        // Set pull-to-refresh.
        mWaveSwipeRefreshLayout.setOnRefreshListener(this::reloadData);
        // Set no-data view click.
        findViewById(R.id.txtNoData).setOnClickListener(view -> reloadData());
        // Set title by type and init list.
        if (mType == TYPE_FOLLOWING) {
            setTextOnView(R.id.txtTitle, getString(R.string.following));
        } else if (mType == TYPE_FOLLOWER) {
            setTextOnView(R.id.txtTitle, getString(R.string.followers));
        } else if (mType == TYPE_SUGGESTED) {
            setTextOnView(R.id.txtTitle, getString(R.string.suggested_for_you));
        } else if (mType == TYPE_LIKES) {
            setTextOnView(R.id.txtTitle, getString(R.string.likes));
        } else if (mType == TYPE_ATTEND) {
            setTextOnView(R.id.txtTitle, getString(R.string.attend));
        } else if (mType == TYPE_MAYBE) {
            setTextOnView(R.id.txtTitle, getString(R.string.maybe));
        }
        // This same mUserList object is handed over once; later methods only clear or edit it in
        // place and never replace it.
        mUserAdapter.setList(mUserList);
        mUserAdapter.setKeyWord("");
        mUserAdapter.setOnFollowClickListener(this::setFollow);
        mRecyclerView.setAdapter(mUserAdapter);
        // Set MyFollowingList listener.
        mApp.setMyFollowingListListener(this::refreshList);
    }

    private void reloadData() {
        // The followers cursor and both suggested cursors are reset, so each list restarts from
        // its first page.
        mStartAfter = null;
        mStartAfter1 = null;
        mStartAfter2 = null;
        mUserList.clear();
        // Likes, attend and maybe lists come from the intent and cannot be fetched again, so a
        // refresh only rebuilds them from page 0.
        if (mType == TYPE_LIKES || mType == TYPE_ATTEND || mType == TYPE_MAYBE) {
            mWaveSwipeRefreshLayout.setRefreshing(false);
            mPageNumber = 0;
            reloadIdList();
        } else {
            getUserList();
        }
    }

    private void getUserList() {
        if (mType == TYPE_FOLLOWING) {
            getFollowingListTask();
        } else if (mType == TYPE_FOLLOWER) {
            getFollowerListTask();
        } else if (mType == TYPE_SUGGESTED) {
            getSuggestedUserIDListTask();
        }
    }

    /**
     * Toggles one row. A pending request or an existing follow is cancelled; otherwise the user is
     * followed, or requested if the account is private. Only Global.myFollowInfo changes now, and
     * the server learns of it in followBulkTask.
     */
    private void setFollow(UserInfo userInfo) {
        String userId = userInfo.user_id;
        if (Global.myFollowInfo.requested_list.contains(userId)) {
            Global.myFollowInfo.requested_list.remove(userId);
            mUnFollowList.add(userId);
            mFollowingList.remove(userId);
        } else if (Global.myFollowInfo.following_list.contains(userId)) {
            Global.myFollowInfo.following_list.remove(userId);
            mUnFollowList.add(userId);
            mFollowingList.remove(userId);
        } else {
            // The daily cap adds follows made today to those queued here. For example, 97 today
            // and 3 queued makes 100, so a fourth follow is refused.
            if (Utils.getTodayFollowingCount() + mFollowingList.size() >= 100) {
                showToast(R.string.alert_max_follow_user_per_day);
                return;
            }
            if (userInfo.is_private) {
                Global.myFollowInfo.requested_list.add(userId);
            } else {
                Global.myFollowInfo.following_list.add(userId);
            }
            mFollowingList.add(userId);
            mUnFollowList.remove(userId);
        }
        // following_count tracks only following_list, so a request to a private account does not
        // raise it.
        Global.myInfo.following_count = Global.myFollowInfo.following_list.size();
        refreshList();
    }

    private void reloadIdList() {
        mUserList.clear();
        if (mIdList != null) {
            // Rows are rebuilt from index 0 each time, not appended. For example, page 2 with 50
            // IDs takes min(54, 50) = 50.
            int count = Math.min(18 * (mPageNumber + 1), mIdList.size());
            HashSet<String> idSet = new HashSet<>();
            for (int i = 0; i < count; i++) {
                String userId = mIdList.get(i);
                UserInfo userInfo = PaperUtils.getUserInfo(userId);
                // IDs missing from the PaperUtils cache get a placeholder row and are collected
                // into one fetch.
                if (userInfo == null) {
                    userInfo = new UserInfo();
                    userInfo.user_id = userId;
                    idSet.add(userId);
                }
                mUserList.add(userInfo);
            }
            // The first page uses the full progress dialog and later pages the footer spinner.
            // refreshIdList then runs in the fetch callback, so the return skips the direct call
            // below.
            if (idSet.size() > 0) {
                if (mPageNumber == 0) {
                    showProgressDialog();
                } else {
                    showLoadingMore();
                }
                mApp.getUserInfoTask(idSet, () -> {
                    hideLoading(null);
                    refreshIdList();
                });
                return;
            }
        }
        refreshIdList();
    }

    private void refreshIdList() {
        if (mUserList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
        } else {
            // Placeholders, recognised by an empty user_name, are replaced if the fetch has since
            // filled the cache.
            for (int i = 0; i < mUserList.size(); i ++) {
                if (TextUtils.isEmpty(mUserList.get(i).user_name)) {
                    UserInfo userInfo = PaperUtils.getUserInfo(mUserList.get(i).user_id);
                    if (userInfo != null) {
                        mUserList.set(i, userInfo);
                    }
                }
            }
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);
            mUserAdapter.notifyDataSetChanged();
        }
        // The footer spinner is hidden 1.5 s later in both branches, including after an empty
        // result.
        mRecyclerView.postDelayed(this::hideLoadingMore, 1500L);
    }

    private void refreshList() {
        // Runs after follow changes and after the follower and suggestion fetches. Unlike
        // refreshIdList, it prunes and refreshes rows but never adds any.
        if (mUserList.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);

            // Walks backwards so that removing index i does not shift rows still to be visited.
            for (int i = mUserList.size() - 1; i >= 0; i--) {
                String userId = mUserList.get(i).user_id;
                // Pruning applies only to the current user's own lists. Unfollowed users leave the
                // following list, and suggestions drop the user themselves and anyone already
                // followed or requested.
                if (isMe(mUserId)) {
                    if (mType == TYPE_FOLLOWING && !Global.myFollowInfo.following_list.contains(userId)) {
                        mUserList.remove(i);
                        continue;
                    } else if (mType == TYPE_SUGGESTED) {
                        if (isMe(userId)
                                || Global.myFollowInfo.following_list.contains(userId)
                                || Global.myFollowInfo.requested_list.contains(userId)) {
                            mUserList.remove(i);
                            continue;
                        }
                    }
                }

                // Rows that stay are swapped for the cached UserInfo when one exists.
                UserInfo userInfo = PaperUtils.getUserInfo(userId);
                if (userInfo != null) {
                    mUserList.set(i, userInfo);
                }
            }

            mUserAdapter.notifyDataSetChanged();
        } else {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void activityFinish() {
        // Queued follow changes are sent before closing. Offline, logged out, or with nothing
        // queued, nothing is sent.
        followBulkTask();
        finish();
    }

    private void followBulkTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }
        if (!isLoggedIn(true)) {
            return;
        }
        if (mFollowingList.isEmpty() && mUnFollowList.isEmpty()) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("user_id", Global.myId);
        data.put("following_list", mFollowingList);
        data.put("unfollow_list", mUnFollowList);
        // Sends both lists in a single followUserBulk call, together with the current user's ID.
        mApp.callFunctionTask("followUserBulk", data, null);
    }

    private void getFollowingListTask() {
        // For the current user the local following list is used directly, with no network read, so
        // the refresh spinner is stopped at once.
        if (isMe(mUserId)) {
            mWaveSwipeRefreshLayout.setRefreshing(false);
            mIdList = Global.myFollowInfo.following_list;
            mPageNumber = 0;
            reloadIdList();
        } else {
            // The offline toast does not stop the request.
            if (!Utils.isConnectingToInternet(this)) {
                showToast(R.string.fui_no_internet);
            }
            showProgressDialog();
            mFirebaseFirestore.collection("follow_new").document(mUserId).get().addOnCompleteListener(task -> {
                hideLoading(task.getException());
                if (task.isSuccessful()) {
                    try {
                        DocumentSnapshot document = task.getResult();
                        FollowInfo followInfo = document.toObject(FollowInfo.class);
                        // A missing follow_new document gives an empty list. On a failure or parse
                        // error, mIdList keeps its previous value and is still shown from page 0.
                        if (followInfo != null) {
                            mIdList = followInfo.following_list;
                        } else {
                            mIdList = new ArrayList<>();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mPageNumber = 0;
                reloadIdList();
            });
        }
    }

    private void getFollowerListTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }
        // A null cursor with rows present means the last page was already read. reloadData clears
        // both the cursor and the rows to start over.
        if (mStartAfter == null && mUserList.size()>0) {
            return;
        }
        if (!showLoading(mStartAfter)) {
            return;
        }
        // Followers are the follow_new documents whose following_list holds mUserId, read 18 per
        // page. Ordering by user_id gives the cursor a stable order.
        Query query = mFirebaseFirestore.collection("follow_new")
                .whereArrayContains("following_list", mUserId)
                .orderBy("user_id");
        if (mStartAfter == null) {
            query = query.limit(18L);
        } else {
            query = query.startAfter(mStartAfter).limit(18L);
        }
        query.get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                HashSet<String> idSet = new HashSet<>();
                List<DocumentSnapshot> list = task.getResult().getDocuments();
                for (DocumentSnapshot snapshot : list) {
                    try {
                        FollowInfo followInfo = snapshot.toObject(FollowInfo.class);
                        if (followInfo != null) {
                            idSet.add(followInfo.user_id);

                            UserInfo user = new UserInfo();
                            user.user_id = followInfo.user_id;
                            mUserList.add(user);
                            // The cursor moves to the last document that parsed.
                            mStartAfter = snapshot;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A short page means there are no more followers. For example, 18 documents keep
                // the cursor and 7 clear it.
                if (task.getResult().getDocuments().size() < 18) {
                    mStartAfter = null;
                }
                // Placeholders are appended before their details arrive; refreshList swaps them
                // once the fetch callback runs.
                mApp.getUserInfoTask(idSet, () -> {
                    hideLoading(task.getException());
                    refreshList();
                });
            } else {
                hideLoading(task.getException());
            }
        });
    }

    // Whether the user is already on the list, found by another story, query or page.
    private boolean isListed(String userId) {
        // Linear scan, so each check costs the current list size.
        for (UserInfo userInfo : mUserList) {
            if (userInfo.user_id.equals(userId)) return true;
        }
        return false;
    }

    /**
     * Merges two streams queried in parallel. One gives the authors of non-deleted stories whose
     * like_list holds mUserId, newest first. The other gives users whose following_list holds
     * mUserId. Each stream keeps its own cursor.
     */
    private void getSuggestedUserIDListTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }
        // Both cursors null with rows present means both streams are exhausted.
        if (mStartAfter1 == null && mStartAfter2 == null && mUserList.size()>0) {
            return;
        }
        // showLoading gets whichever cursor is set, checking mStartAfter1 first.
        if (!showLoading(mStartAfter1 == null ? mStartAfter2 : mStartAfter1)) {
            return;
        }
        List<Task<QuerySnapshot>> taskList = new ArrayList<>();
        Query query1 = mFirebaseFirestore.collection("user_story")
                .whereEqualTo("is_deleted", false)
                .whereArrayContains("like_list", mUserId)
                .orderBy("created_at", Query.Direction.DESCENDING);
        if (mStartAfter1 == null) {
            query1 = query1.limit(18L);
        } else {
            query1 = query1.startAfter(mStartAfter1).limit(18L);
        }
        taskList.add(query1.get());
        Query query2 = mFirebaseFirestore.collection("follow_new")
                .whereArrayContains("following_list", mUserId)
                .orderBy("user_id");
        if (mStartAfter2 == null) {
            query2 = query2.limit(18L);
        } else {
            query2 = query2.startAfter(mStartAfter2).limit(18L);
        }
        taskList.add(query2.get());
        // whenAllComplete succeeds once both queries finish, even if one of them failed. A failed
        // query then throws from getResult and is caught below.
        Tasks.whenAllComplete(taskList).addOnCompleteListener(task -> {
            HashSet<String> idSet = new HashSet<>();
            if (task.isSuccessful()) {
                int count1 = 0;
                int count2 = 0;
                boolean failed = false;
                List<Task<?>> allTasks = task.getResult();
                for (Task<?> fetchTask : allTasks) {
                    try {
                        QuerySnapshot querySnapshot = (QuerySnapshot) fetchTask.getResult();
                        List<DocumentSnapshot> list = querySnapshot.getDocuments();
                        for (DocumentSnapshot snapshot : list) {
                            // Both result lists are read in one loop, so each document is routed
                            // by its parent collection path.
                            switch (snapshot.getReference().getParent().getPath()) {
                                case "user_story":
                                    UserStoryInfo userStoryInfo = snapshot.toObject(UserStoryInfo.class);
                                    if (userStoryInfo != null) {
                                        idSet.add(userStoryInfo.user_id);

                                        UserInfo userInfo = new UserInfo();
                                        userInfo.user_id = userStoryInfo.user_id;
                                        // A user found by both streams or on an earlier page is
                                        // listed once, while idSet still includes it for the info
                                        // fetch.
                                        if (!isListed(userInfo.user_id)) mUserList.add(userInfo);
                                        mStartAfter1 = snapshot;
                                    }
                                    // count1 counts every story document, even one that failed to
                                    // parse.
                                    count1 ++;
                                    break;
                                case "follow_new":
                                    // For follow_new the document ID is used as the follower's
                                    // user ID.
                                    String userId = snapshot.getId();
                                    idSet.add(userId);

                                    UserInfo followerInfo = new UserInfo();
                                    followerInfo.user_id = userId;
                                    if (!isListed(userId)) mUserList.add(followerInfo);
                                    mStartAfter2 = snapshot;
                                    count2 ++;
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
                // A stream with fewer than 10 documents is treated as exhausted. With 10 to 18,
                // its cursor is kept and the next scroll queries it again. After any failure both
                // cursors are kept, so the next attempt retries.
                if (!failed && count1 < 10) {
                    mStartAfter1 = null;
                }
                if (!failed && count2 < 10) {
                    mStartAfter2 = null;
                }

                if (failed) showToast(R.string.fui_no_internet);

                // When mUserId is the current user, refreshList later prunes self and already
                // followed or requested users from these rows.
                mApp.getUserInfoTask(idSet, () -> {
                    hideLoading(task.getException());
                    refreshList();
                });
            } else {
                hideLoading(task.getException());
            }
        });
    }
}
