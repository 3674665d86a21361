/*
 * Lists the users that match a search keyword passed in the intent, and loads more as the list is
 * scrolled to its end. Each load runs two Firestore queries on user_detail together: a paged match
 * on keyword_list and an exact match on user_name. Every parsed user is appended to mUserList, the
 * shared Global.userMap is updated and saved, and the adapter is rebound. Paging relies on
 * mStartAfter and showLoading/hideLoading from the base activity.
 */
package com.branofen.android.activities;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.adapters.UserAdapter;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.structures.UserInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

public class SearchUserActivity extends BaseActivity {

    // Objects
    private List<UserInfo> mUserList = new ArrayList<>();
    private UserAdapter mAdapter;

    // Params
    private String mKeyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user);
        commonInit();
    }

    @Override
    public void initView() {

        setTextOnView(R.id.txtTitle, getString(R.string.users));

        // Without a keyword there is nothing to search, so the screen closes before any adapter or
        // query is set up.
        mKeyword = getIntent().getStringExtra("EXTRA_NAME");
        if (TextUtils.isEmpty(mKeyword)) {
            showToast(R.string.invalid_info);
            activityFinish();
            return;
        }

        mAdapter = new UserAdapter(this);
        mRecyclerView.setLayoutManager(new MyLinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load the next page once the list is full and scrolled to the bottom
                if (mAdapter.getItemCount() >= 18 && !recyclerView.canScrollVertically(1)) {
                    searchUserListTask();
                }
            }
        });

        searchUserListTask();
    }

    /**
     * Hands the whole accumulated list and the keyword to the adapter, then reattaches the adapter
     * so the list is rebound.
     */
    private void refreshList() {
        mAdapter.setList(mUserList);
        mAdapter.setKeyWord(mKeyword);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void activityFinish() {
        finish();
    }

    private void searchUserListTask() {

        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }

        // When there is no cursor but results are already loaded, no further page is requested.
        if (mStartAfter == null && mUserList.size() > 0)
            return;

        if (!showLoading(mStartAfter)) {
            return;
        }

        List<Task<QuerySnapshot>> taskList = new ArrayList<>();

        // The array query matches the lowercased keyword and is ordered by user_name, so the
        // startAfter cursor continues where the previous page ended. The exact-name query uses the
        // keyword as typed and is not paged.
        Query query = mFirebaseFirestore.collection("user_detail")
                .whereEqualTo("is_deleted", false)
                .whereArrayContains("keyword_list", mKeyword.toLowerCase())
                .orderBy("user_name");
        query = mStartAfter != null ? query.startAfter(mStartAfter) : query;
        taskList.add(query.get());
        taskList.add(mFirebaseFirestore.collection("user_detail")
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("user_name", mKeyword)
                .get());

        // whenAllComplete finishes even if one query fails. getResult on a failed task throws, and
        // the per-task catch keeps the users from the other query.
        Tasks.whenAllComplete(taskList)
                .addOnCompleteListener(task -> {
                    hideLoading(task.getException());
                    if (task.isSuccessful() && task.getResult() != null) {
                        for (Task<?> querySnapshotTask : task.getResult()) {
                            try {
                                QuerySnapshot querySnapshot = (QuerySnapshot) querySnapshotTask.getResult();
                                if (querySnapshot != null) {
                                    for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                                        try {
                                            UserInfo info = doc.toObject(UserInfo.class);
                                            if (info != null) {
                                                mUserList.add(info);
                                                // Removing and then putting replaces any cached
                                                // entry for the same user_id with the freshly loaded
                                                // one.
                                                Global.userMap.remove(info.user_id);
                                                Global.userMap.put(info.user_id, info);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The map is saved and the list refreshed even when the combined task did not
                    // succeed.
                    PaperUtils.saveUserMap();
                    refreshList();
                });
    }
}
