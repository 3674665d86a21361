/*
 * Shows the signed-in user's own stories in a three-column grid inside a full-height bottom sheet,
 * and hands the tapped one to a listener. setupDialog builds the grid and wires the sheet
 * callbacks. When the dialog is shown, setupFullHeight stretches the sheet and requests the first
 * page, and reaching the bottom of the grid requests more. getMyUserStoryListTask and the adapter
 * share mUserStoryList and the cursor mStartAfter, with pages of up to 18 Firestore documents
 * appended in newest-first order. Tapping a thumbnail calls onUserStorySelected and then dismisses
 * the sheet.
 */
package com.branofen.android.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.global.Global;
import com.branofen.android.global.UiUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyGridLayoutManager;
import com.branofen.android.structures.UserStoryInfo;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.List;

public class SelectMyUserStoryFragment extends BottomSheetDialogFragment {
    /**
     * Called with the chosen story just before the sheet dismisses.
     */
    public interface OnSelectUserStoryListener {
        void onUserStorySelected(UserStoryInfo userStoryInfo);
    }

    private BaseActivity mActivity;
    private OnSelectUserStoryListener mListener;
    private View mRootView;
    private MyAdapter mAdapter;
    /**
     * All stories loaded so far, appended page by page and read directly by the adapter.
     */
    private List<UserStoryInfo> mUserStoryList = new ArrayList<>();
    /**
     * Last parsed snapshot, used as the startAfter cursor. Null with an empty list means nothing
     * has loaded; null with items means a short page ended paging.
     */
    private DocumentSnapshot mStartAfter = null;

    /**
     * No-argument constructor used when the framework recreates the fragment; the listener then
     * stays null, so a tap only dismisses.
     */
    public SelectMyUserStoryFragment() {
        mAdapter = new MyAdapter();
    }

    public SelectMyUserStoryFragment(BaseActivity activity, OnSelectUserStoryListener listener) {
        mAdapter = new MyAdapter();

        mActivity = activity;
        mListener = listener;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        myDismiss(false);

        super.onCancel(dialog);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // Takes the host activity only when it is a BaseActivity; otherwise mActivity stays null.
        if (mActivity == null && getActivity() instanceof BaseActivity) {
            mActivity = (BaseActivity) getActivity();
        }

        mRootView = View.inflate(getContext(), R.layout.fragment_select_my_user_story, null);
        dialog.setContentView(mRootView);
        // After setContentView the root view sits inside the sheet container, whose
        // CoordinatorLayout params carry the BottomSheetBehavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)((View) mRootView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if( behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).addBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
        // Sizing and the first load run on every show; later shows add nothing because the loader
        // returns once items exist without a cursor.
        dialog.setOnShowListener(dialog1 -> setupFullHeight((BottomSheetDialog) dialog1));

        mRootView.findViewById(R.id.btnClose).setOnClickListener(v -> myDismiss(true));

        RecyclerView recyclerView = UiUtils.setupRecyclerView(mRootView.findViewById(R.id.recyclerView));
        // Three columns, so a full page of 18 fills six rows.
        recyclerView.setLayoutManager(new MyGridLayoutManager(mActivity, 3));
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Requests the next page only when at least 18 stories are present and the grid
                // cannot scroll further down.
                if (mAdapter.getItemCount() >= 18) {
                    if (!recyclerView.canScrollVertically(1)) {
                        getMyUserStoryListTask();
                    }
                }
            }
        });
    }

    private void myDismiss(boolean isCallDismiss) {
        if (isCallDismiss) {
            dismiss();
        }
    }

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // A fully swiped-down sheet is hidden but still attached, so the fragment is dismissed
            // here.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                myDismiss(true);
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    /**
     * Sets the sheet to the activity's screen height and expands it before requesting the first
     * page.
     */
    private void setupFullHeight(BottomSheetDialog dialog) {
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);

            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = mActivity.mScreenHeight;
            }
            bottomSheet.setLayoutParams(layoutParams);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        getMyUserStoryListTask();
    }

    private void getMyUserStoryListTask() {
        if (!Utils.isConnectingToInternet(mActivity)) {
            mActivity.showToast(R.string.fui_no_internet);
        }

        // Without a signed-in user no query for Global.myId is made.
        if (!mActivity.isLoggedIn(false)) {
            mActivity.showToast(R.string.alert_you_must_sign_in);
            return;
        }

        // Example: pages of 18, 18 and 5 leave 41 stories and a null cursor, so later calls stop
        // here.
        if (mStartAfter == null) {
            if (mUserStoryList.size() > 0) {
                return;
            }
        }

        // The first page uses the blocking progress dialog; later pages use the inline bar, whose
        // visibility doubles as a busy flag against overlapping requests.
        if (mStartAfter == null) {
            mActivity.showProgressDialog();
        } else {
            if (mRootView.findViewById(R.id.progressBarLoadingMore).getVisibility() == View.VISIBLE) {
                return;
            }

            mRootView.findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);
        }

        // Only the user's non-deleted stories, newest created_at first; unlike the event picker
        // there is no time filter.
        Query query = mActivity.mFirebaseFirestore.collection("user_story")
                .whereEqualTo("user_id", Global.myId)
                .whereEqualTo("is_deleted", false)
                .orderBy("created_at", Query.Direction.DESCENDING);
        if (mStartAfter != null) {
            query = query.startAfter(mStartAfter);
        }
        // Page size 18 matches the scroll threshold and the short-page check.
        query.limit(18)
                .get()
                .addOnCompleteListener(task -> {
                    // Both loaders are cleared on success or failure.
                    mActivity.hideLoading(task.getException());
                    mRootView.findViewById(R.id.progressBarLoadingMore).setVisibility(View.GONE);

                    boolean isSuccess = task.isSuccessful();
                    if (isSuccess) {
                        // Documents that fail to map are logged and skipped; only parsed ones move
                        // the cursor.
                        for (DocumentSnapshot snapshot : task.getResult().getDocuments()) {
                            try {
                                UserStoryInfo info = snapshot.toObject(UserStoryInfo.class);

                                if (info != null) {
                                    mUserStoryList.add(info);
                                    mStartAfter = snapshot;
                                }
                            }
                            catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }

                        // A page shorter than 18 is the last, so the cursor is cleared.
                        if (task.getResult().getDocuments().size() < 18) {
                            mStartAfter = null;
                        }
                    }

                    // An empty list after loading, including after a failed first load, shows the
                    // no-video toast.
                    if (mUserStoryList.isEmpty()) {
                        mActivity.showToast(R.string.no_video);
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Binds grid cells straight from mUserStoryList; notifyDataSetChanged after appending shows
     * new cells.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_my_user_story, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            UserStoryInfo userStoryInfo = mUserStoryList.get(position);

            // Uses the thumbnail when non-empty, otherwise the story URL itself.
            String imageUrl = !TextUtils.isEmpty(userStoryInfo.thumbnail_url) ? userStoryInfo.thumbnail_url : userStoryInfo.story_url;
            mActivity.showImage(imageUrl, holder.imgThumbnail, false);

            // Only the image is clickable; the listener gets this cell's story before dismissal.
            holder.imgThumbnail.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onUserStorySelected(userStoryInfo);
                }

                myDismiss(true);
            });
        }

        @Override
        public int getItemCount() {
            return mUserStoryList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView imgThumbnail;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);

                imgThumbnail = itemView.findViewById(R.id.imgThumbnail);
            }
        }
    }
}
