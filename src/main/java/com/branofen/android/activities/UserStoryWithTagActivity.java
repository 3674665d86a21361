/*
 * Shows a two-column grid of user stories that carry a given tag, loaded from Firestore in pages
 * of 10. searchUserStoryListTask queries stories that are not deleted and contain the tag, newest
 * first, and continues after the cursor mStartAfter. Results append to mUserStoryList, which the
 * inner adapter renders. Reaching the bottom of the grid fetches the next page, and a short page
 * ends paging by clearing the cursor. Tapping a thumbnail opens UserStoryViewActivity with the
 * whole loaded list and the tapped position.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyGridLayoutManager;
import com.branofen.android.structures.UserStoryInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserStoryWithTagActivity extends BaseActivity {

    private List<UserStoryInfo> mUserStoryList = new ArrayList<>();
    private String mTag = "";
    private MyAdapter mAdapter = new MyAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_story_with_tag);

        commonInit();
    }

    @Override
    public void initView() {
        // The tag from the caller drives the query and also serves as the title and the first chip
        // of each row.
        mTag = getIntent().getStringExtra("EXTRA_TAG_NAME");

        setTextOnView(R.id.txtTitle, "#" + mTag);
        mRecyclerView.setLayoutManager(new MyGridLayoutManager(this, 2));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fewer than 10 items means the first page was already short, so there is nothing
                // more to load; otherwise reaching the bottom, where the grid cannot scroll
                // further down, requests the next page.
                if (mAdapter.getItemCount() < 10) return;
                if (!recyclerView.canScrollVertically(1)) {
                    searchUserStoryListTask();
                }
            }
        });

        searchUserStoryListTask();
    }

    @Override
    public void activityFinish() {
        finish();
    }

    private void searchUserStoryListTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        // A null cursor with items already loaded means the last page was reached, so no query is
        // made; a null cursor with an empty list is the first load.
        if (mStartAfter == null && mUserStoryList.size() > 0) return;
        // showLoading decides from the current cursor whether the fetch goes ahead; false skips
        // it.
        if (!showLoading(mStartAfter)) return;

        Query query1 = mFirebaseFirestore.collection("user_story").whereEqualTo("is_deleted", false).whereArrayContains("tag_list", mTag).orderBy("created_at", Query.Direction.DESCENDING);
        Query query;
        // Later pages start after the last document kept from the previous page.
        if (mStartAfter != null) {
            query = query1.startAfter(mStartAfter);
        } else {
            query = query1;
        }

        query.limit(10L)
                .get()
                .addOnCompleteListener(task -> {
                    hideLoading(task.getException());

                    if (task.isSuccessful()) {
                        if (task.getResult() == null) {
                            return;
                        }

                        // Collects the distinct authors of this page so their user info can be
                        // fetched in one call.
                        Set<String> userIdSet = new HashSet<>();
                        List<UserStoryInfo> userStoryList = new ArrayList<>();
                        for (DocumentSnapshot document : task.getResult().getDocuments()) {
                            // A document that fails to convert is logged and skipped, and does not
                            // move the cursor.
                            try {
                                UserStoryInfo userStoryInfo = document.toObject(UserStoryInfo.class);
                                if (userStoryInfo != null) {
                                    userStoryList.add(userStoryInfo);
                                    userIdSet.add(userStoryInfo.user_id);
                                    mStartAfter = document;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // A page of fewer than 10 raw documents is treated as the last, skipped
                        // ones included; clearing the cursor makes later calls stop at the
                        // null-cursor check.
                        if (task.getResult().getDocuments().size() < 10) {
                            mStartAfter = null;
                        }

                        mUserStoryList.addAll(userStoryList);
                        mAdapter.notifyDataSetChanged();

                        // The grid is refreshed a second time once author info for this page has
                        // been loaded.
                        mApp.getUserInfoTask(userIdSet, () -> {
                            mAdapter.notifyDataSetChanged();
                        });
                    }
                });
    }

    /**
     * The item count always equals the size of mUserStoryList, so every change to that list must
     * be followed by a notify call.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_user_story_thumbnail, viewGroup, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int position) {
            UserStoryInfo userStoryInfo = mUserStoryList.get(position);
            // The thumbnail URL is preferred; an empty one falls back to the story URL itself.
            showImage(!TextUtils.isEmpty(userStoryInfo.thumbnail_url) ? userStoryInfo.thumbnail_url : userStoryInfo.story_url, myViewHolder.imgThumbnail, false);

            // Chip text puts the current tag first and drops its duplicate: with tag cat and
            // tag_list [dog, cat, sun] it reads #cat, #dog, #sun.
            List<String> tagList = new ArrayList<>();
            tagList.add("#" + mTag);
            for (String it : userStoryInfo.tag_list) {
                if (!it.equals(mTag)) {
                    tagList.add("#" + it);
                }
            }
            myViewHolder.txtTags.setText(TextUtils.join(", ", tagList));

            // The position is captured at bind time; the viewer receives the full loaded list as
            // JSON and the index of the tapped story in it.
            myViewHolder.imgThumbnail.setOnClickListener((view) -> {
                Intent intent = new Intent(mContext, UserStoryViewActivity.class);
                intent.putExtra("EXTRA_TYPE", UserStoryViewActivity.TYPE_TAG_LIST);
                intent.putExtra("EXTRA_POSITION", position);
                intent.putExtra("EXTRA_TAG_NAME", mTag);
                intent.putExtra("EXTRA_JSON", new Gson().toJson(mUserStoryList));
                startActivity(intent);
            });

        }

        @Override
        public int getItemCount() {
            return mUserStoryList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            ImageView imgThumbnail;
            TextView txtTags;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);

                imgThumbnail = itemView.findViewById(R.id.imgThumbnail);
                txtTags = itemView.findViewById(R.id.txtTags);
            }
        }
    }
}
