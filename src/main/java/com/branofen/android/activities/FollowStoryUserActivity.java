/*
 * Shows a swipeable pager of the newest story from each of up to 18 other non-organizer users,
 * where each page has a follow button. On the first query result, each user is cached in
 * Global.userMap and one newest-story query is started per user. The pager is built only after all
 * of those story queries finish, from the stories gathered in mUserStoryList. Follow clicks go
 * through mApp.followUserTask, and the result code decides whether to leave for
 * UserStoryViewActivity or show a toast.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.UserInfo;
import com.branofen.android.structures.UserStoryInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.saeed.infiniteflow.lib.FinitePagerContainer;

import java.util.ArrayList;
import java.util.List;

public class FollowStoryUserActivity extends BaseUserStoryActivity {
    private List<UserStoryInfo> mUserStoryList;
    private MyAdapter mAdapter;

    /**
     * The list and adapter are created here, before onCreate, so the adapter always reads the same
     * list object that the fetch fills later.
     */
    public FollowStoryUserActivity() {
        mUserStoryList = new ArrayList<>();
        mAdapter = new MyAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFullScreen();
        setContentView(R.layout.activity_follow_story_user);

        commonInit();
        initBaseUserStory();
    }

    @Override
    public void initView() {
        setBottomBar();

        // Discover closes this screen before opening UserStoryViewActivity, so going back does not
        // return to this pager.
        findViewById(R.id.txtDiscover).setOnClickListener(view -> {
            finish();
            startActivity(new Intent(FollowStoryUserActivity.this, UserStoryViewActivity.class));
        });

        getUserListTask();
    }

    private void initFollowPage() {
        FinitePagerContainer mViewPager = findViewById(R.id.pagerContainer);
        mViewPager.setSimpleSlider(15.f, 0.85f, 0.85f);

        // Assigning ViewPager View and setting the adapter
        ViewPager2 viewPager2 = findViewById(R.id.viewPager2);
        // ViewPager2 keeps up to four pages on each side of the current one laid out, so nearby
        // thumbnails are already bound while swiping.
        viewPager2.setOffscreenPageLimit(4);
        // The adapter is attached only after mUserStoryList is filled, so no change notification
        // is needed for the first display.
        viewPager2.setAdapter(mAdapter);
    }

    private void getUserListTask() {
        // When offline this returns before any progress dialog is shown, so the pager is never set
        // up.
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        showProgressDialog();
        // Fetches at most 18 non-organizer users, ordered by user_story_count from high to low.
        mFirebaseFirestore.collection("user_detail")
                .whereEqualTo("is_organizer", false)
                .orderBy("user_story_count", Query.Direction.DESCENDING)
                .limit(18)
                .get().addOnCompleteListener(task -> {
                    List<Task<QuerySnapshot>> tasks = new ArrayList<>();
                    if (task.isSuccessful() && task.getResult() != null) {
                        try {
                            for (DocumentSnapshot document : task.getResult().getDocuments()) {
                                UserInfo userInfo = document.toObject(UserInfo.class);
                                // Skips null conversions and the signed-in user's own document.
                                if (userInfo != null && !isMe(userInfo.user_id)) {
                                    // Replaces any cached entry for this user with the freshly
                                    // read document.
                                    Global.userMap.remove(userInfo.user_id);
                                    Global.userMap.put(userInfo.user_id, userInfo);

                                    // Limit 1 with newest-first order means each user adds at most
                                    // one page.
                                    Task<QuerySnapshot> tempTask = mFirebaseFirestore.collection("user_story")
                                            .whereEqualTo("user_id", userInfo.user_id)
                                            .orderBy("created_at", Query.Direction.DESCENDING)
                                            .limit(1).get();
                                    tasks.add(tempTask);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // No story queries means the user query failed, was empty or held only the
                    // current user, so loading ends with that task's exception, which may be null.
                    if (tasks.isEmpty()) {
                        hideLoading(task.getException());
                    } else {
                        // whenAllComplete waits for every query, including failed ones, and failed
                        // queries are then handled one by one below.
                        Tasks.whenAllComplete(tasks)
                                .addOnCompleteListener(task1 -> {
                                    hideLoading(task1.getException());
                                    if (task1.isSuccessful() && task1.getResult() != null) {
                                        for (Task<?> task2 : task1.getResult()) {
                                            try {
                                                // The cast holds because every task in the list is a
                                                // Task<QuerySnapshot>. A failed task throws here,
                                                // and the catch skips only that user.
                                                QuerySnapshot querySnapshot = (QuerySnapshot) task2.getResult();
                                                if (querySnapshot != null) {
                                                    for (DocumentSnapshot document : querySnapshot.getDocuments()) {
                                                        UserStoryInfo userStoryInfo = document.toObject(UserStoryInfo.class);
                                                        if (userStoryInfo != null) {
                                                            // Pages keep the users' story-count order, and users
                                                            // without stories add nothing. For example, 18 users
                                                            // with 3 storyless gives 15 pages.
                                                            mUserStoryList.add(userStoryInfo);
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        initFollowPage();
                                    }
                                });
                    }
                });
    }

    private void followTask(String userId) {
        showProgressDialog();
        mApp.followUserTask(userId, result -> {
            hideProgressDialog();
            // Code 3 leaves this screen for the follow-only story view, code 2 shows the
            // sent-request toast, and any other code only closes the dialog.
            if (result == 3) {
                finish();
                gotoUserStoryViewActivity(UserStoryViewActivity.TYPE_ONLY_FOLLOW, "", null);

            } else if(result == 2) {
                showToast(R.string.alert_sent_request_follow);
            }
        });
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_follow_story_user, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            UserStoryInfo userStoryInfo = mUserStoryList.get(position);
            // TextUtils.isEmpty covers both null and empty, so a missing thumbnail falls back to
            // story_url.
            String path = !TextUtils.isEmpty(userStoryInfo.thumbnail_url) ? userStoryInfo.thumbnail_url : userStoryInfo.story_url;
            showImage(path, holder.imgThumbnail, false);

            // The profile comes from PaperUtils rather than Global.userMap. When it is null, the
            // profile image and name views are left as they are.
            UserInfo userInfo = PaperUtils.getUserInfo(userStoryInfo.user_id);
            if (userInfo != null) {
                path = !TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.thumbnail_url : userInfo.profile_photo_url;
                showImage(path, holder.imgProfile, true);
                holder.txtUserName.setText(userInfo.user_name);
            }

            // The listener is set again on every bind, so a recycled holder always follows the
            // user it currently shows.
            holder.layoutFollow.setOnClickListener(view -> followTask(userStoryInfo.user_id));
        }

        @Override
        public int getItemCount() {
            return mUserStoryList.size();
        }

        /**
         * Looks up the row's views once per holder, so each bind does not search the layout again.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView imgProfile;
            ImageView imgThumbnail;
            TextView txtUserName;
            LinearLayout layoutFollow;

            MyViewHolder(View itemView) {
                super(itemView);
                imgProfile = itemView.findViewById(R.id.imgProfile);
                imgThumbnail = itemView.findViewById(R.id.imgThumbnail);
                txtUserName = itemView.findViewById(R.id.txtUserName);
                layoutFollow = itemView.findViewById(R.id.layoutFollow);
            }
        }
    }
}
