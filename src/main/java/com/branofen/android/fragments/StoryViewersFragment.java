/*
 * Shows a bottom sheet listing the users who viewed one story, loaded from Firestore 18 at a time
 * with the newest view first. Setup inflates the layout and ties the sheet's hidden state to
 * dismissal. It requests the first page once the dialog is showing and later pages when the list
 * is scrolled to its end. Each page's viewer ids are appended to mViewerList, their profiles are
 * loaded through the app, and then the adapter is refreshed; rows read the cached profile for
 * their id. mStartAfter is the paging cursor that every load reads and advances.
 */
package com.branofen.android.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.UiUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.structures.UserInfo;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StoryViewersFragment extends BottomSheetDialogFragment {
    /**
     * Set only by the five-argument constructor, so it is null when the system re-creates the
     * sheet through the no-argument one; setupDialog checks for that.
     */
    private BaseActivity mActivity;
    private ProgressBar progressBarLoadingMore;
    /**
     * Last document of the latest page. It is null both before the first load and after a short
     * page; an empty or non-empty mViewerList tells these two cases apart.
     */
    private DocumentSnapshot mStartAfter = null;
    private MyCloseListener mMyCloseListener;

    private int mViewerCount;
    private String mStoryId;
    private boolean mIsOrganizerStory;
    /**
     * Viewer user ids in load order; the adapter reads this list directly, so its size is the row
     * count.
     */
    private List<String> mViewerList = new ArrayList<>();
    private MyAdapter mAdapter = new MyAdapter();

    public StoryViewersFragment() {
    }

    public StoryViewersFragment(BaseActivity activity, String storyId, int viewerCount, boolean isOrganizerStory, MyCloseListener closeListener) {
        mActivity = activity;
        mStoryId = storyId;
        mViewerCount = viewerCount;
        mIsOrganizerStory = isOrganizerStory;
        mMyCloseListener = closeListener;
    }

    /**
     * Cancelling is the only path shown that notifies the close listener, and it does so before
     * the superclass handles the cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if(mMyCloseListener != null)
            mMyCloseListener.onClose();
        super.onCancel(dialog);
    }

    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Re-created by the system (rotation, process restore), the sheet has no story or close
        // listener, so it closes before showing.
        if(mActivity == null) {
            dismiss();
            return;
        }
        View view = View.inflate(getContext(), R.layout.fragment_story_viewers, null);
        dialog.setContentView(view);

        ((View)view.getParent()).setBackgroundColor(0);
        // The content's parent is the sheet container inside the CoordinatorLayout; the callback
        // is attached only if its behavior really is a BottomSheetBehavior.
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams)((View)view.getParent()).getLayoutParams()).getBehavior();
        if(behavior instanceof BottomSheetBehavior)
            ((BottomSheetBehavior)behavior).addBottomSheetCallback(mBottomSheetBehaviorCallback);

        // The first page is requested once the dialog is on screen, not during setup.
        dialog.setOnShowListener(dialog1 -> {
            getViewerListTask();
        });

        progressBarLoadingMore = view.findViewById(R.id.progressBarLoadingMore);
        // The count shown is the viewerCount passed in, not the number of rows loaded so far.
        mActivity.setTextOnView(view.findViewById(R.id.txtSeenCount), String.format(mActivity.getString(R.string.story_seen), mViewerCount));

        RecyclerView recyclerView = UiUtils.setupRecyclerView(view.findViewById(R.id.recyclerView));
        recyclerView.setLayoutManager(new MyLinearLayoutManager(mActivity));
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
           @Override
           public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
               super.onScrolled(recyclerView, dx, dy);

               // Loads more only after at least one full page of 18 and only when the list cannot
               // scroll further down (direction 1). A first page shorter than 18 means there is
               // nothing more, so no further request is made.
               if(mAdapter.getItemCount() >= 18 && !recyclerView.canScrollVertically(1)) {
                   getViewerListTask();
               }
           }
       });
    }

    /**
     * Shows a loading indicator and returns whether a load may start. With an empty list it shows
     * the activity's blocking dialog and always allows the load. Otherwise it refuses while the
     * footer bar is already visible, which stops repeated scroll events from overlapping loads. If
     * the bar is not visible, it shows it and makes the activity window ignore touches until
     * hideLoadingMore.
     */
    private boolean showLoadingMore() {
        if(mViewerList.isEmpty()) {
            mActivity.showProgressDialog();
            return true;
        }
        if(progressBarLoadingMore != null) {
            if(progressBarLoadingMore.getVisibility() == View.VISIBLE)
                return false;
            progressBarLoadingMore.setVisibility(View.VISIBLE);
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            return true;
        }
        return false;
    }

    /**
     * Hides both indicators whichever was shown, and restores touch input on the window.
     */
    public void hideLoadingMore() {
        mActivity.hideProgressDialog();
        if(progressBarLoadingMore != null) {
            progressBarLoadingMore.setVisibility(View.GONE);
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * An offline check only shows a toast; the query is still issued. A null cursor with loaded
     * ids means the last page was short, so loading stops here.
     */
    private void getViewerListTask() {
        if(!Utils.isConnectingToInternet(mActivity))
            mActivity.showToast(R.string.fui_no_internet);
        if(mStartAfter == null && mViewerList.size() > 0)
            return;
        if(!showLoadingMore())
            return;

        // Organizer stories and user stories are kept in different collections; each viewer is a
        // document in the story's viewer_list, and that document's id is used as the viewer's user
        // id.
        String collectPath = mIsOrganizerStory ? "story" : "user_story";
        Query query = mActivity.mFirebaseFirestore.collection(collectPath).document(mStoryId).collection("viewer_list")
                .orderBy("created_at", Query.Direction.DESCENDING);
        if(mStartAfter == null)
            query = query.limit(18);
        else
            query = query.startAfter(mStartAfter).limit(18);
        query.get().addOnCompleteListener(task -> {
            if(task.isSuccessful()) {
                Set<String> loadUserIds = new HashSet<>();
                for(DocumentSnapshot documentSnapshot : task.getResult().getDocuments()) {
                    try {
                        String viewerId = documentSnapshot.getId();
                        loadUserIds.add(viewerId);
                        mViewerList.add(viewerId);
                        mStartAfter = documentSnapshot;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A page of fewer than 18 ends the paging. For example, pages of 18 and then 7
                // leave 25 ids and a null cursor, so the next scroll returns at the early check.
                if(task.getResult().getDocuments().size() < 18)
                    mStartAfter = null;
                // Rows are refreshed only after the profiles have loaded, so binding finds them in
                // the cache. On failure the cursor is unchanged, so a later scroll retries the
                // same page.
                mActivity.mApp.getUserInfoTask(loadUserIds, () -> {
                    hideLoadingMore();
                    mAdapter.notifyDataSetChanged();
                });
            }
            else {
                hideLoadingMore();
            }
        });
    }

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Swiping the sheet down to hidden closes the fragment.
            if(newState == BottomSheetBehavior.STATE_HIDDEN)
                dismiss();
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            ImageView imgProfile;
            TextView txtUserName;

            MyViewHolder(View itemView) {
                super(itemView);

                layoutHolder = itemView.findViewById(R.id.viewerLayoutHolder);
                imgProfile = itemView.findViewById(R.id.imgProfile);
                txtUserName = itemView.findViewById(R.id.txtUserName);
            }
        }

        @NonNull
        @Override
        public MyAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_story_viewer, parent, false);
            return new MyAdapter.MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyAdapter.MyViewHolder h, final int i) {
            // Profiles come from the local cache. Without one, the name and image are not set and
            // a click does nothing.
            UserInfo userInfo = PaperUtils.getUserInfo(mViewerList.get(i));
            if(userInfo != null) {
                h.txtUserName.setText(userInfo.user_name);
                // The thumbnail is preferred, and the full profile photo is used when the
                // thumbnail URL is empty.
                mActivity.showImage(!TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.thumbnail_url : userInfo.profile_photo_url, h.imgProfile, true);
            }

            h.layoutHolder.setOnClickListener(v -> {
                if(userInfo != null) {
                    // The sheet closes before the profile screen opens.
                    dismiss();
                    mActivity.gotoProfileActivity(userInfo.user_id);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mViewerList.size();
        }
    }

    public interface MyCloseListener {
        void onClose();
    }
}
