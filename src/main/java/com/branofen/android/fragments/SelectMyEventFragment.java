/*
 * Shows the signed-in user's own events that have not yet ended in a full-height bottom sheet, and
 * hands the tapped one to a listener. setupDialog builds the list and wires the sheet callbacks.
 * When the dialog is shown, setupFullHeight stretches the sheet and requests the first page, and
 * the scroll listener requests later pages. getMyEventListTask and the adapter share mEventList
 * and the cursor mStartAfter: each page of up to 18 Firestore documents is appended to the list,
 * and the last parsed snapshot becomes the cursor for the next query. Tapping a row calls
 * onEventSelected and then dismisses the sheet.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.UiUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.structures.MediaInfo;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.List;

public class SelectMyEventFragment extends BottomSheetDialogFragment {
    /**
     * Receives the chosen event; it is called before the sheet dismisses itself.
     */
    public interface OnSelectMyEventListener {
        void onEventSelected(MediaInfo mediaInfo);
    }

    /**
     * Host activity that supplies Firestore, toasts, progress UI, image loading and the screen
     * height. It is set by the two-argument constructor, or taken from getActivity() in
     * setupDialog when still null.
     */
    private BaseActivity mActivity;
    private OnSelectMyEventListener mListener;
    private View mRootView;
    private MyAdapter mAdapter;
    /**
     * Every event loaded so far, in query order; it only grows, and the adapter reads it directly.
     */
    private List<MediaInfo> mEventList = new ArrayList<>();
    /**
     * Paging cursor holding the last snapshot parsed into mEventList. Null means either nothing
     * has loaded yet (list empty) or the last page was short and loading is finished (list
     * non-empty).
     */
    private DocumentSnapshot mStartAfter = null;

    /**
     * No-argument constructor, which the framework uses when it recreates the fragment; the
     * listener then stays null, so a tap only dismisses.
     */
    public SelectMyEventFragment() {
        mAdapter = new MyAdapter();
    }

    public SelectMyEventFragment(BaseActivity activity, OnSelectMyEventListener listener) {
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

        // Falls back to the attached activity when the fragment was built through the no-argument
        // constructor.
        if (mActivity == null)
            mActivity = (BaseActivity) getActivity();

        mRootView = View.inflate(getContext(), R.layout.fragment_select_my_event, null);
        dialog.setContentView(mRootView);
        // After setContentView the root view sits inside the sheet container, whose
        // CoordinatorLayout params carry the BottomSheetBehavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) mRootView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).addBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
        // Sizing and the first load run each time the dialog is shown; repeat shows fetch nothing
        // new because getMyEventListTask returns once the list has items and no cursor.
        dialog.setOnShowListener(dialog1 -> setupFullHeight((BottomSheetDialog) dialog1));

        mRootView.findViewById(R.id.btnClose).setOnClickListener(v -> myDismiss(true));

        RecyclerView recyclerView = UiUtils.setupRecyclerView(mRootView.findViewById(R.id.recyclerView));
        recyclerView.addItemDecoration(new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new MyLinearLayoutManager(mActivity));
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Loads the next page only once the list holds at least one full page of 18 and
                // the user has reached the bottom, where canScrollVertically(1) is false.
                if (mAdapter.getItemCount() >= 18) {
                    if (!recyclerView.canScrollVertically(1)) {
                        getMyEventListTask();
                    }
                }
            }
        });
    }

    /**
     * Dismisses only when isCallDismiss is true.
     */
    private void myDismiss(boolean isCallDismiss) {
        if (isCallDismiss) {
            dismiss();
        }
    }

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // A sheet swiped fully down is hidden but the fragment still exists, so it is
            // dismissed here.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                myDismiss(true);
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    /**
     * Stretches the sheet to the activity's screen height and expands it, so the list opens at
     * full size rather than peek height, then asks for the first page.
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

        getMyEventListTask();
    }

    private void getMyEventListTask() {
        if (!Utils.isConnectingToInternet(mActivity)) {
            mActivity.showToast(R.string.fui_no_internet);
        }

        // Without a signed-in user the query for Global.myId is not run at all.
        if (!mActivity.isLoggedIn(false)) {
            mActivity.showToast(R.string.alert_you_must_sign_in);
            return;
        }

        // No cursor and a non-empty list means the last page was short and everything is loaded.
        // Example: pages of 18 then 7 leave 25 items and a null cursor, so further bottom scrolls
        // stop here.
        if (mStartAfter == null) {
            if (mEventList.size() > 0) {
                return;
            }
        }

        // The first page shows the blocking progress dialog; later pages show the inline bar,
        // whose visibility also acts as a busy flag so repeated scroll events don't start a second
        // request for the same cursor.
        if (mStartAfter == null) {
            mActivity.showProgressDialog();
        } else {
            if (mRootView.findViewById(R.id.progressBarLoadingMore).getVisibility() == View.VISIBLE) {
                return;
            }

            mRootView.findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);
        }

        // Events owned by the user, not deleted, whose end time is now or later, newest end time
        // first.
        Query query = mActivity.mFirebaseFirestore.collection("media")
                .whereEqualTo("user_id", Global.myId)
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("is_event", true)
                .whereGreaterThanOrEqualTo("event_end_at", Timestamp.now())
                .orderBy("event_end_at", Query.Direction.DESCENDING);
        if (mStartAfter != null) {
            query = query.startAfter(mStartAfter);
        }
        // Page size 18 matches the threshold in the scroll listener and the short-page check
        // below.
        query.limit(18)
                .get()
                .addOnCompleteListener(task -> {
                    // Both loaders are cleared, whichever one was shown, on success or failure.
                    mActivity.hideLoading(task.getException());
                    mRootView.findViewById(R.id.progressBarLoadingMore).setVisibility(View.GONE);

                    boolean isSuccess = task.isSuccessful();
                    if (isSuccess) {
                        // Documents that fail to map are logged and skipped; the cursor advances
                        // only past parsed ones.
                        for (DocumentSnapshot snapshot : task.getResult().getDocuments()) {
                            try {
                                MediaInfo info = snapshot.toObject(MediaInfo.class);

                                if (info != null) {
                                    mEventList.add(info);
                                    mStartAfter = snapshot;
                                }
                            }
                            catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }

                        // A page shorter than 18 is the last one, so the cursor is cleared to end
                        // paging.
                        if (task.getResult().getDocuments().size() < 18) {
                            mStartAfter = null;
                        }
                    }

                    // An empty list after a load, including a failed first load, shows the
                    // no-event toast instead of refreshing.
                    if (mEventList.isEmpty()) {
                        mActivity.showToast(R.string.no_event_);
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Renders rows straight from mEventList with no copy of its own, so notifyDataSetChanged after
     * appending is what brings new rows on screen.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_my_event, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            MediaInfo eventInfo = mEventList.get(position);

            // Uses the thumbnail when it is non-empty, otherwise the media URL itself.
            String imageUrl = !TextUtils.isEmpty(eventInfo.thumbnail_url) ? eventInfo.thumbnail_url : eventInfo.media_url;
            mActivity.showImage(imageUrl, holder.imgEvent, false);

            holder.txtEventName.setText(eventInfo.event_name);
            holder.txtEventDescription.setText(eventInfo.description);
            // Start and end are joined by a dash, each formatted by DateUtils.convertDateTime.
            holder.txtEventDate.setText(String.format("%s - %s",
                    DateUtils.convertDateTime(eventInfo.event_start_at),
                    DateUtils.convertDateTime(eventInfo.event_end_at)
            ));

            // The listener gets the MediaInfo bound to this row before the sheet dismisses.
            holder.layoutHolder.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onEventSelected(eventInfo);
                }

                myDismiss(true);
            });
        }

        @Override
        public int getItemCount() {
            return mEventList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            ImageView imgEvent;
            TextView txtEventName;
            TextView txtEventDescription;
            TextView txtEventDate;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);

                layoutHolder = itemView.findViewById(R.id.layoutHolder);
                imgEvent = itemView.findViewById(R.id.imgEvent);
                txtEventName = itemView.findViewById(R.id.txtEventName);
                txtEventDescription = itemView.findViewById(R.id.txtEventDescription);
                txtEventDate = itemView.findViewById(R.id.txtEventDate);
            }
        }
    }
}
