/*
 * Lists a user's albums in a two-column grid, loaded from the Firestore album collection ten at a
 * time, newest first. getAlbumListTask pages with the inherited mStartAfter cursor. reloadData
 * restarts from the top, or defers itself through mLoading and mReloadPending when a query is
 * already running. When the viewed user is the signed-in one, edits come back either as an
 * activity result or as an ACTION_REFRESH_ALBUM broadcast. Both go through setAlbumInfo, which
 * updates mAlbumList in place before refreshList caches and redraws it.
 */
package com.branofen.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyGridLayoutManager;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.structures.AlbumInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileAlbumListActivity extends BaseOpenFromOutsideActivity implements MyActivityResultListener {
    /**
     * Owner of the albums, taken from EXTRA_ID; it stays empty until initView reads it.
     */
    private String mUserId = "";
    private List<AlbumInfo> mAlbumList = new ArrayList<>();
    private MyAdapter mAdapter = new MyAdapter();
    private MyReceiver mReceiver = new MyReceiver();
    /**
     * True while an album query is in flight; reloadData checks it so a reset never overlaps a
     * running page load.
     */
    private boolean mLoading = false;
    /**
     * Set when a reload is asked for during a load; the query callback then drops its result and
     * reloads.
     */
    private boolean mReloadPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_album_list);

        commonInit();
    }

    @Override
    protected void onDestroy() {
        try {
            // The receiver is registered only when viewing one's own albums, so in other cases
            // unregistering throws IllegalArgumentException, which this catch absorbs.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause and set again in onResume for one's own albums, so the user-info
        // callback only touches this screen while it is in the foreground.
        mApp.mGetUserInfoListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isMe(mUserId)) {
            mApp.setUserInfoListener(mUserId, () -> {
                // An album_count of -1 hides the add-album bar; gotoEditAlbumActivity also refuses
                // to create an album in that state.
                if (isMe(mUserId) && Global.myInfo.album_count != -1) {
                    findViewById(R.id.layoutBottomBar).setVisibility(View.VISIBLE);
                    findViewById(R.id.cardViewAddAlbum).setOnClickListener(v -> gotoEditAlbumActivity(null));
                } else {
                    findViewById(R.id.layoutBottomBar).setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, "Album");
        findViewById(R.id.layoutBottomBar).setVisibility(View.GONE);

        mRecyclerView.setLayoutManager(new MyGridLayoutManager(this, 2));
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page when the grid holds at least ten albums and cannot scroll
                // further down; fewer than ten items means the only page has already arrived.
                if (mAdapter.getItemCount() >= 10 && !recyclerView.canScrollVertically(1)) {
                    getAlbumListTask();
                }
            }
        });

        mWaveSwipeRefreshLayout.setOnRefreshListener(this::reloadData);

        findViewById(R.id.txtNoData).setOnClickListener(v -> reloadData());

        mUserId = getIntent().getStringExtra("EXTRA_ID");
        // Without a user id there is nothing to query, so the screen closes before the receiver or
        // the first load is set up.
        if (TextUtils.isEmpty(mUserId)) {
            showToast(R.string.invalid_info);
            activityFinish();
            return;
        }

        if (isMe(mUserId)) {
            // The flag-taking overload exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts
            // from other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(mReceiver, new IntentFilter("ACTION_REFRESH_ALBUM"), RECEIVER_NOT_EXPORTED);
            else registerReceiver(mReceiver, new IntentFilter("ACTION_REFRESH_ALBUM"));
        }

        setMyActivityResultListener(this);

        getAlbumListTask();
    }

    private void reloadData() {
        if (mLoading) {
            mReloadPending = true;
            return;
        }
        // Clearing both the cursor and the list is required, since getAlbumListTask returns early
        // when the cursor is null but the list is not empty.
        mStartAfter = null;
        mAlbumList.clear();
        mAdapter.notifyDataSetChanged();
        getAlbumListTask();
    }

    private void refreshList() {
        // Caches the current list for this user each time it changes, before redrawing.
        PaperUtils.setAlbumList(mUserId, mAlbumList);

        if (mAlbumList.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        } else {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
        }
    }

    private void gotoEditAlbumActivity(AlbumInfo albumInfo) {
        if (!isLoggedIn(true)) {
            return;
        }
        if (albumInfo != null) {
            // Albums still listed as pending uploads cannot be edited until their upload finishes.
            for (AlbumInfo value : PaperUtils.getPendingAlbumList()) {
                if (albumInfo.album_id.equals(value.album_id)) {
                    showToast(R.string.alert_photo_is_uploading);
                    return;
                }
            }
        }
        if (albumInfo == null && Global.myInfo.album_count == -1) {
            return;
        }
        Intent intent = new Intent(this, EditAlbumActivity.class);
        // A null album serializes to the JSON text null, so a new-album request still carries
        // EXTRA_JSON.
        intent.putExtra("EXTRA_JSON", new Gson().toJson(albumInfo));
        // Request code 3010 is matched in onMyActivityResult to pick up the saved album.
        startActivityForResult(intent, 3010);
    }

    private void gotoAlbumPhotoListActivity(String album_id) {
        Intent intent = new Intent(mContext, AlbumPhotoListActivity.class);
        intent.putExtra("EXTRA_ID", mUserId);
        intent.putExtra("EXTRA_ALBUM_ID", album_id);
        startActivity(intent);
    }

    private void setAlbumInfo(Intent intent) {
        AlbumInfo albumInfo = ParseUtils.parseJsonObject(intent, AlbumInfo.class);
        if (albumInfo == null) {
            return;
        }
        // Upserts by album_id: an unknown album is inserted at index 0, matching the newest-first
        // order, and a known one is replaced where it stands; with ids [a, b], an incoming b
        // replaces index 1 while an incoming c gives [c, a, b].
        int index = -1;
        for (int i = 0; i < mAlbumList.size(); i++) {
            if (mAlbumList.get(i).album_id.equals(albumInfo.album_id)) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            mAlbumList.add(0, albumInfo);
        } else {
            mAlbumList.set(index, albumInfo);
        }
        refreshList();
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3010 && resultCode == RESULT_OK && data != null) {
            setAlbumInfo(data);
        }
    }

    private void getAlbumListTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }
        // && binds before ||, so this returns when the list is already complete (no cursor but
        // items present) or when showLoading returns false, and showLoading is only called when
        // the first test fails. A missing connection only shows a warning and does not stop the
        // query.
        if (mStartAfter == null && mAlbumList.size() > 0 || !showLoading(mStartAfter)) {
            return;
        }
        mLoading = true;
        Query query = mFirebaseFirestore.collection("album").
                whereEqualTo("user_id", mUserId).whereEqualTo("is_deleted", false).
                orderBy("created_at", Query.Direction.DESCENDING);
        if (mStartAfter != null) {
            query = query.startAfter(mStartAfter);
        }
        query.limit(10L).get().addOnCompleteListener(task -> {
            hideLoading(task.getException());
            mLoading = false;
            // A reload requested while this page loaded wins: the result is discarded and
            // reloadData starts over from an empty list.
            if (mReloadPending) {
                mReloadPending = false;
                reloadData();
                return;
            }
            if (task.isSuccessful()) {
                for (DocumentSnapshot snapshot : task.getResult().getDocuments()) {
                    try {
                        AlbumInfo albumInfo = snapshot.toObject(AlbumInfo.class);
                        if (albumInfo != null) {
                            mAlbumList.add(albumInfo);
                            // The cursor tracks the last document that mapped to an AlbumInfo, so
                            // the next page starts after it.
                            mStartAfter = snapshot;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A short page marks the end. A full page of ten keeps the cursor set; a page of
                // four clears it, so 10 + 4 gives 14 albums and no further queries.
                if (task.getResult().getDocuments().size() < 10) {
                    mStartAfter = null;
                }
                refreshList();
            }
        });
    }

    private void addAlbumViewerTask(String albumId) {
        if (!isLoggedIn(true)) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", Global.myId);
        params.put("album_id", albumId);

        showProgressDialog();
        // On success the signed-in user is added once to the album's local viewer_list and the
        // album's photo list opens; on failure nothing changes.
        mApp.callFunctionTask("addAlbumViewer", params, (status, errMsg) -> {
            hideProgressDialog();
            if (status) {
                for (int i = 0; i < mAlbumList.size(); i++) {
                    if (mAlbumList.get(i).album_id.equals(albumId) && !mAlbumList.get(i).viewer_list.contains(Global.myId)) {
                        mAlbumList.get(i).viewer_list.add(Global.myId);
                        refreshList();
                        break;
                    }
                }
                gotoAlbumPhotoListActivity(albumId);
            }
        });
    }

    private void deleteAlbumTask(String albumId) {
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", mUserId);
        params.put("album_id", albumId);
        showProgressDialog();
        mApp.callFunctionTask("setDeleteAlbum", params, (status, errMsg) -> {
            hideProgressDialog();
            if (!status) {
                return;
            }
            // Only the first entry with the matching id is removed, and only after the server call
            // reports success.
            for (int i = 0; i < mAlbumList.size(); i++) {
                if (mAlbumList.get(i).album_id.equals(albumId)) {
                    mAlbumList.remove(i);
                    refreshList();
                    break;
                }
            }
        });
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // The broadcast carries the album as JSON and is handled the same way as an edit
            // result.
            if (action.equals("ACTION_REFRESH_ALBUM")) {
                setAlbumInfo(intent);
            }
        }
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_profile_album, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            final AlbumInfo albumInfo = mAlbumList.get(position);

            // Holders are recycled, so the owner controls and the viewer icon are hidden on each
            // bind and shown again only when this row needs them.
            holder.layoutMine.setVisibility(View.GONE);
            holder.imgViewer.setVisibility(View.GONE);
            holder.txtName.setText(albumInfo.album_name);
            if (TextUtils.isEmpty(albumInfo.album_url)) {
                holder.imgPhoto.setVisibility(View.GONE);
                holder.imgEmpty.setVisibility(View.VISIBLE);
            } else {
                holder.imgPhoto.setVisibility(View.VISIBLE);
                holder.imgEmpty.setVisibility(View.GONE);
                showImage(albumInfo.album_url, holder.imgPhoto, false);
            }
            // Opening an album checks isLoggedIn(true) again on each tap.
            holder.layoutHolder.setOnClickListener(v -> {
                if (isLoggedIn(true)) {
                    gotoAlbumPhotoListActivity(albumInfo.album_id);
                }
            });

            // Edit and delete appear only on albums owned by the signed-in user, and deleting asks
            // for confirmation first.
            if (isMe(albumInfo.user_id)) {
                holder.layoutMine.setVisibility(View.VISIBLE);
                holder.btnEdit.setOnClickListener(view -> gotoEditAlbumActivity(albumInfo));
                holder.btnDelete.setOnClickListener(view -> showConfirmDialog(R.string.confirm_delete, (dialog, which) -> deleteAlbumTask(albumInfo.album_id), null));
            }
        }

        @Override
        public int getItemCount() {
            return mAlbumList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder{
            RelativeLayout layoutHolder;

            // mine layout
            LinearLayout layoutMine;
            ImageView imgPhoto;
            ImageView imgEmpty;
            ImageView imgViewer;
            TextView txtName;
            AppCompatImageButton btnEdit;
            AppCompatImageButton btnDelete;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                layoutHolder = itemView.findViewById(R.id.layoutHolder);

                layoutMine = itemView.findViewById(R.id.layoutMine);
                imgPhoto = itemView.findViewById(R.id.imgPhoto);
                imgEmpty = itemView.findViewById(R.id.imgEmpty);
                imgViewer = itemView.findViewById(R.id.imgViewer);
                txtName = itemView.findViewById(R.id.txtName);
                btnEdit = itemView.findViewById(R.id.btnEdit);
                btnDelete = itemView.findViewById(R.id.btnDelete);
            }
        }
    }
}
