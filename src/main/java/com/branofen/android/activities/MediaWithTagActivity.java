/*
 * Shows a two-column grid of stories and posts that carry one tag, drawn from the in-memory
 * organizer story list and from paged Firestore queries on the user_story and media collections.
 * Each load runs the needed queries together, appends their documents to mTotalList, then sorts
 * that list by created_at so the adapter shows one merged feed. Two cursors remember the last
 * document taken from each collection; pull-to-refresh clears them and both lists, and scrolling
 * to the bottom asks for the next page. Tapping a user story passes mUserStoryList to the viewer
 * as JSON.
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
import com.branofen.android.global.Global;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyGridLayoutManager;
import com.branofen.android.structures.BaseStoryInfo;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.StoryInfo;
import com.branofen.android.structures.UserStoryInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaWithTagActivity extends BaseActivity {

    /**
     * Values of EXTRA_TYPE: TYPE_NORMAL queries both collections and adds organizer stories,
     * TYPE_USER_STORY queries only user_story, TYPE_POST only media.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_USER_STORY = 1;
    public static final int TYPE_POST = 2;

    /**
     * Backs the adapter and mixes StoryInfo, UserStoryInfo and BaseStoryInfo wrappers built around
     * MediaInfo posts.
     */
    private List<BaseStoryInfo> mTotalList = new ArrayList<>();
    /**
     * Holds only user stories in arrival order, unsorted; an index into this list is what the
     * viewer gets as EXTRA_POSITION.
     */
    private List<UserStoryInfo> mUserStoryList = new ArrayList<>();
    private String mTag = "";
    private int mType = 0;
    private MyAdapter mAdapter = new MyAdapter();
    /**
     * Paging cursors: mStartAfter1 is the last user_story document added, mStartAfter2 the last
     * media document; null means no page of that collection has been taken yet.
     */
    private DocumentSnapshot mStartAfter1 = null;
    private DocumentSnapshot mStartAfter2 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_with_tag);

        commonInit();
    }

    @Override
    public void initView() {
        mType = getIntent().getIntExtra("EXTRA_TYPE", 0);
        mTag = getIntent().getStringExtra("EXTRA_TAG_NAME");
        setTextOnView(R.id.txtTitle, "#" + mTag);
        mRecyclerView.setLayoutManager(new MyGridLayoutManager(this, 2));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Swipe-to-refresh is enabled only when the first visible row's top is at or below
                // the list top, so a pull gesture mid-list scrolls instead of refreshing.
                int topRowVerticalPosition = recyclerView.getChildCount() == 0 ? 0 : recyclerView.getChildAt(0).getTop();
                mWaveSwipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);

                // A next page is requested only once at least 10 items are loaded and the list
                // cannot scroll further down; 10 matches the per-query page size.
                if (mAdapter.getItemCount() >= 10 && !recyclerView.canScrollVertically(1)) {
                    searchMediaWithTagListTask();
                }
            }
        });
        mWaveSwipeRefreshLayout.setOnRefreshListener(() -> {
            // Clearing the cursors and the list makes the guard in searchMediaWithTagListTask pass
            // again and lets organizer stories be re-added as a first page.
            mStartAfter2 = mStartAfter1 = null;
            mTotalList.clear();
            mAdapter.notifyDataSetChanged();
            mUserStoryList.clear();
            searchMediaWithTagListTask();
        });

        searchMediaWithTagListTask();
    }

    private void refreshList() {
        // Sorting after every change interleaves items from both collections and the local list by
        // created_at, using the order the comparator defines.
        Collections.sort(mTotalList, new BaseStoryInfo.createdAtComparator());

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void activityFinish() {
        finish();
    }

    private void searchMediaWithTagListTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }
        // Loads when a cursor exists or nothing is shown yet; once the list holds items but
        // neither query returned any document, later calls do nothing.
        if (mStartAfter1 != null || mStartAfter2 != null || mTotalList.isEmpty()) {

            // The same false value filters both is_deleted and is_event below.
            Boolean isNotDeleted = false;

            // Organizer stories are added only on the first page of TYPE_NORMAL and flagged so a
            // tap opens the story viewer instead of the user story viewer.
            if (mType == TYPE_NORMAL && mTotalList.isEmpty()) {
                for (StoryInfo storyInfo : Global.storyList) {
                    if (storyInfo.tag_list.contains(mTag)) {
                        storyInfo.is_organizer_story = true;
                        mTotalList.add(storyInfo);
                    }
                }
                refreshList();
            }

            List<Task<QuerySnapshot>> tasks = new ArrayList<>();
            // Both TYPE_NORMAL (0) and TYPE_USER_STORY (1) are below TYPE_POST (2), so both query
            // user_story.
            if (mType < TYPE_POST) {
                Query query1 = mFirebaseFirestore.collection("user_story")
                        .whereEqualTo("is_deleted", isNotDeleted)
                        .whereArrayContains("tag_list", mTag)
                        .orderBy("created_at", Query.Direction.DESCENDING);
                if (mStartAfter1 != null)
                    query1 = query1.startAfter(mStartAfter1);
                tasks.add(query1.limit(10).get());
            }
            if (mType == TYPE_NORMAL || mType == TYPE_POST) {
                Query query2 = mFirebaseFirestore.collection("media")
                        .whereEqualTo("is_deleted", isNotDeleted)
                        .whereEqualTo("is_event", isNotDeleted)
                        .whereArrayContains("tag_list", mTag)
                        .orderBy("created_at", Query.Direction.DESCENDING);
                if (mStartAfter2 != null)
                    query2 = query2.startAfter(mStartAfter2);
                tasks.add(query2.limit(10).get());
            }

            // Reached only when mType is outside 0 to 2, so no query applies and the current list
            // is just re-sorted.
            if (tasks.isEmpty()) {
                refreshList();
                return;
            }

            // The first cursor that is set is passed along, null on a first page; when showLoading
            // returns false the fetch is dropped.
            if (!showLoading(mStartAfter1 == null ? mStartAfter2 : mStartAfter1))
                return;

            // whenAllComplete succeeds even when a single query fails; that query's getResult then
            // throws and is caught per task, so the other collection's results are still added.
            Tasks.whenAllComplete(tasks)
                    .addOnCompleteListener(task -> {
                        hideLoading(task.getException());

                        if (task.isSuccessful() && task.getResult() != null) {
                            for (Task<?> aTask : task.getResult()) {
                                try {
                                    QuerySnapshot querySnapshot = (QuerySnapshot) aTask.getResult();
                                    if (querySnapshot != null) {
                                        Set<String> userList = new HashSet<>();
                                        List<DocumentSnapshot> documents = querySnapshot.getDocuments();
                                        for (DocumentSnapshot document : documents) {
                                            // The combined results do not say which query they
                                            // came from, so each document's parent collection path
                                            // decides how it is converted.
                                            switch (document.getReference().getParent().getPath()) {
                                                case "user_story":
                                                    UserStoryInfo userStoryInfo = document.toObject(UserStoryInfo.class);
                                                    if (userStoryInfo != null) {
                                                        mTotalList.add(userStoryInfo);
                                                        mUserStoryList.add(userStoryInfo);
                                                        userList.add(userStoryInfo.user_id);
                                                        // Queries are ordered newest first, so after the
                                                        // loop the cursor holds the page's oldest document
                                                        // and the next query starts just after it.
                                                        mStartAfter1 = document;
                                                    }
                                                    break;

                                                case "media":
                                                    MediaInfo mediaInfo = document.toObject(MediaInfo.class);
                                                    if (mediaInfo != null) {
                                                        BaseStoryInfo baseStoryInfo = new BaseStoryInfo();
                                                        // A post without a thumbnail falls back to its
                                                        // media_url for the grid image.
                                                        baseStoryInfo.thumbnail_url = !TextUtils.isEmpty(mediaInfo.thumbnail_url) ? mediaInfo.thumbnail_url : mediaInfo.media_url;
                                                        baseStoryInfo.created_at = mediaInfo.created_at;
                                                        baseStoryInfo.postInfo = mediaInfo;
                                                        mTotalList.add(baseStoryInfo);
                                                        userList.add(mediaInfo.user_id);
                                                        mStartAfter2 = document;
                                                    }
                                                    break;
                                            }

                                            // Called once per document with the growing user set;
                                            // the callback redraws the grid so rows can show user
                                            // info once it arrives.
                                            mApp.getUserInfoTask(userList, () -> mAdapter.notifyDataSetChanged());
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Runs once after both queries are merged, giving one sorted feed
                            // instead of two appended blocks.
                            refreshList();
                        }
                    });
        }
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_story_thumbnail, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            final BaseStoryInfo info = mTotalList.get(position);
            // Items without a thumbnail show their story_url image instead.
            showImage(!TextUtils.isEmpty(info.thumbnail_url) ? info.thumbnail_url : info.story_url, holder.imgThumbnail, false);
            List<String> tags = new ArrayList<>();
            // The current tag always comes first and is not repeated; e.g. mTag "cat" with
            // tag_list [dog, cat] gives "#cat, #dog".
            tags.add("#" + mTag);
            for (String tag : info.tag_list) {
                if (!tag.equals(mTag))
                    tags.add("#" + tag);
            }
            holder.txtTags.setText(TextUtils.join(", ", tags));
            holder.imgThumbnail.setOnClickListener(v -> {
                // Only items built from media documents carry postInfo, so they open the post
                // rather than a story viewer.
                if (info.postInfo != null) {
                    gotoHomeActivityWithPostInfo(info.postInfo);
                } else {
                    if (!info.is_organizer_story) {
                        // Finds the tapped story's index in mUserStoryList by story_id; if no
                        // match is found the viewer starts at index 0.
                        int position1 = 0;
                        for (int i = 0; i < mUserStoryList.size(); i++) {
                            if (mUserStoryList.get(i).story_id.equals(info.story_id)) {
                                position1 = i;
                                break;
                            }
                        }
                        Intent intent = new Intent(mContext, UserStoryViewActivity.class);
                        intent.putExtra("EXTRA_TYPE", UserStoryViewActivity.TYPE_TAG_LIST);
                        intent.putExtra("EXTRA_POSITION", position1);
                        intent.putExtra("EXTRA_TAG_NAME", mTag);
                        // The whole user story list is sent, so the viewer can page through every
                        // loaded story of this tag, not just the tapped one.
                        intent.putExtra("EXTRA_JSON", new Gson().toJson(mUserStoryList));
                        startActivity(intent);
                    } else {
                        // Organizer stories open the story viewer filtered by the tag, not at a
                        // specific story.
                        gotoStoryViewActivity(StoryViewActivity.TYPE_ONE_TAG, mTag, null);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mTotalList.size();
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
