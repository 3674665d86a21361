/*
 * Shows a story's comments in a bottom sheet, kept live by a Firestore snapshot listener on the
 * story's comment subcollection, newest first and without deleted ones. Posting and deleting go
 * through server functions. The list is never edited locally; it is rebuilt whenever the listener
 * delivers a snapshot. The listener starts when the dialog is shown. On cancel it is removed, and
 * the number of loaded comments is handed to MyCloseListener; refreshList also writes that number
 * back into the passed UserStoryInfo.
 */
package com.branofen.android.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.UiUtils;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.structures.UserInfo;
import com.branofen.android.structures.UserStoryCommentInfo;
import com.branofen.android.structures.UserStoryInfo;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StoryCommentFragment extends BottomSheetDialogFragment {
    public interface MyCloseListener {
        void onClose(int commentCount);
    }

    private BaseActivity mActivity;
    private UserStoryInfo mUserStoryInfo;
    private MyCloseListener mMyCloseListener;
    /**
     * Comments from the latest snapshot, in the query's newest-first order.
     */
    private List<UserStoryCommentInfo> mCommentList = new ArrayList<>();
    private MyAdapter mAdapter = new MyAdapter();
    private TextView txtCommentCount;
    private EditText editComment;
    private AppCompatImageButton btnSend;
    private ProgressBar progressBar;

    public StoryCommentFragment() {
    }

    /**
     * Carries the story and close listener; the public empty constructor leaves them null, which
     * setupDialog handles by dismissing.
     */
    StoryCommentFragment(BaseActivity activity, UserStoryInfo userStoryInfo, MyCloseListener myCloseListener) {
        mActivity = activity;
        mUserStoryInfo = userStoryInfo;
        mMyCloseListener = myCloseListener;
    }

    /**
     * Detaches the snapshot listener and nulls it, so getCommentListTask's guard no longer blocks,
     * then reports how many comments were loaded.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialogInterface) {
        if (mListenerRegistration != null) {
            mListenerRegistration.remove();
            mListenerRegistration = null;
        }
        if (mMyCloseListener != null) mMyCloseListener.onClose(mCommentList.size());
        super.onCancel(dialogInterface);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Re-created by the system (rotation, process restore), the sheet has no story or close
        // listener, so it closes before showing.
        if (mActivity == null) {
            dismiss();
            return;
        }
        View contentView = View.inflate(getContext(), R.layout.fragment_story_comment, null);
        dialog.setContentView(contentView);
        ((View) contentView.getParent()).setBackgroundColor(Color.TRANSPARENT);

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).addBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        txtCommentCount = (TextView) contentView.findViewById(R.id.txtCommentCount);
        editComment = (EditText) contentView.findViewById(R.id.editComment);
        btnSend = (AppCompatImageButton) contentView.findViewById(R.id.btnSend);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
        // Shows the count stored on the story until the first snapshot replaces it with the loaded
        // count.
        txtCommentCount.setText(String.format(Locale.ENGLISH, "%d %s", mUserStoryInfo.comment_count, mActivity.getString(R.string.comment)));

        editComment.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's send key posts the comment; every editor action is consumed.
            if (actionId == EditorInfo.IME_ACTION_SEND) addUserStoryCommentTask();
            return true;
        });
        // Listening starts only once the dialog is visible, and the keyboard is raised so the user
        // can type at once.
        dialog.setOnShowListener(dialogInterface -> {
            mActivity.showKeyboard(editComment);
            getCommentListTask();
        });
        btnSend.setOnClickListener(view -> addUserStoryCommentTask());

        RecyclerView recyclerView = UiUtils.setupRecyclerView((RecyclerView) contentView.findViewById(R.id.recyclerView));
        recyclerView.setLayoutManager(new MyLinearLayoutManager(mActivity));
        recyclerView.setAdapter(mAdapter);
    }

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                try {
                    // Any exception thrown by dismiss here is logged instead of propagating.
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    private void refreshList() {
        // Writes the loaded count back into the shared story object, so the caller's copy matches
        // what was shown.
        mUserStoryInfo.comment_count = mCommentList.size();
        txtCommentCount.setText(String.format(Locale.ENGLISH, "%d %s", mCommentList.size(), mActivity.getString(R.string.comment)));
        mAdapter.notifyDataSetChanged();
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView imgProfile;
            TextView txtDate;
            TextView txtComment;
            AppCompatImageButton btnDelete;

            MyViewHolder(View itemView) {
                super(itemView);
                imgProfile = (ImageView) itemView.findViewById(R.id.imgProfile);
                txtDate = (TextView) itemView.findViewById(R.id.txtDate);
                txtComment = (TextView) itemView.findViewById(R.id.txtComment);
                btnDelete = (AppCompatImageButton) itemView.findViewById(R.id.btnDelete);
            }
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_story_comment, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            UserStoryCommentInfo info = mCommentList.get(position);
            // Shows the date alone at first; it is replaced below with name and date when the
            // author's info is cached.
            holder.txtDate.setText(DateUtils.convertDateTime(info.created_at));
            holder.txtComment.setText(info.comment);

            // May be null until getUserInfoTask has fetched the author; that task's callback
            // reruns refreshList, which rebinds this row.
            UserInfo userInfo = PaperUtils.getUserInfo(info.user_id);
            if (userInfo != null) {
                mActivity.showImage(!TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.thumbnail_url : userInfo.profile_photo_url, holder.imgProfile, true);
                holder.txtDate.setText(String.format(Locale.ENGLISH, "%s, %s", userInfo.user_name, DateUtils.convertDateTime(info.created_at)));
            }

            holder.imgProfile.setOnClickListener(view -> mActivity.gotoProfileActivity(info.user_id));
            // The story's owner can delete any comment, and each author can delete their own.
            if (mActivity.isMe(mUserStoryInfo.user_id) || mActivity.isMe(info.user_id)) {
                holder.btnDelete.setVisibility(View.VISIBLE);

                holder.btnDelete.setOnClickListener(v -> {
                    // Deleting only asks the server; the row goes away when the snapshot listener
                    // reports the change.
                    mActivity.showConfirmDialog(R.string.confirm_delete, (dialog, which) -> deleteUserStoryCommentTask(info.comment_id), null);
                });
            } else {
                // The button is hidden rather than cleared; its old click listener stays but
                // cannot be tapped.
                holder.btnDelete.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return mCommentList.size();
        }
    }

    /**
     * Non-null while comments are being listened to; also the guard against attaching twice.
     */
    private ListenerRegistration mListenerRegistration = null;

    private void getCommentListTask() {
        // Showing the dialog again does not add a second listener.
        if (mListenerRegistration != null) return;
        Query query = mActivity.mFirebaseFirestore
                .collection("user_story")
                .document(mUserStoryInfo.story_id)
                .collection("comment")
                .whereEqualTo("is_deleted", false)
                .orderBy("created_at", Query.Direction.DESCENDING);
        mActivity.showProgressDialog();
        mListenerRegistration = query.addSnapshotListener((value, error) -> {
            // Runs for every snapshot and for errors; an error leaves the current list unchanged.
            mActivity.hideLoading(error);
            if (error != null) return;
            if (value != null) {
                // Each snapshot holds the full query result, so the list is rebuilt rather than
                // patched.
                mCommentList.clear();
                // Distinct author ids, so each author is requested once per snapshot.
                HashSet<String> userIdSet = new HashSet<>();
                for (DocumentSnapshot dc : value.getDocuments()) {
                    try {
                        UserStoryCommentInfo info = dc.toObject(UserStoryCommentInfo.class);
                        if (info != null) {
                            userIdSet.add(info.user_id);
                            mCommentList.add(info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Draws at once with whatever author info is cached, and again when the fetched
                // info arrives.
                mActivity.mApp.getUserInfoTask(userIdSet, this::refreshList);
                refreshList();
            }
        });
    }

    private void addUserStoryCommentTask() {
        String comment = editComment.getText().toString();
        // Only an empty field is rejected, with a shake; text made only of spaces is sent as it
        // is.
        if (TextUtils.isEmpty(comment)) {
            mActivity.setShakeAnimation(editComment);
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("story_id", mUserStoryInfo.story_id);
        data.put("user_id", Global.myId);
        data.put("comment", comment);

        // A spinner replaces the send button while the call runs, so it cannot be tapped again
        // meanwhile.
        btnSend.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The field is cleared and the button restored whatever the outcome; the new comment
        // appears through the snapshot listener.
        mActivity.mApp.callFunctionTask("addUserStoryComment", data, (success, response) -> {
            editComment.setText("");
            btnSend.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        });
    }

    private void deleteUserStoryCommentTask(String comment_id) {
        Map<String, Object> data = new HashMap<>();
        data.put("story_id", mUserStoryInfo.story_id);
        data.put("comment_id", comment_id);

        mActivity.showProgressDialog();
        // The progress dialog is hidden whether or not the call succeeded.
        mActivity.mApp.callFunctionTask("setDeleteUserStoryComment", data, (success, response) -> mActivity.hideProgressDialog());
    }
}
