/*
 * Shows the comments attached to one media item and lets the user add, edit and delete them. A
 * Firestore snapshot listener on the comment collection rebuilds mCommentList each time the query
 * result changes, loads the commenters' user info, and then calls refreshList to redraw the list.
 * Add, edit and delete go through named server functions and do not change mCommentList
 * themselves; the list only changes when the listener fires again. On a successful add or delete,
 * the comment counts held in the global home post and event lists are adjusted. refreshList also
 * sets the activity result to the current count.
 */
package com.branofen.android.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.CommentInfo;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommentActivity extends BaseOpenFromOutsideActivity {

    /**
     * Id of the media whose comments are shown; it is replaced by the EXTRA_ID extra in initView,
     * and the activity finishes if that extra is null or empty.
     */
    private String mMediaId = "";

    /**
     * Read from EXTRA_IS_MINE; when true, the delete button is shown on every comment, not only on
     * the user's own.
     */
    private boolean mIsMine = false;
    private MyAdapter mAdapter = new MyAdapter();
    private List<CommentInfo> mCommentList = new ArrayList<>();
    /**
     * Handle of the live Firestore query; it is kept so onDestroy can detach it.
     */
    private ListenerRegistration mListenerRegistration = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        commonInit();
    }

    @Override
    protected void onDestroy() {
        // Removing the registration stops snapshot callbacks from touching the list and views
        // after the activity is gone.
        if (mListenerRegistration != null) {
            mListenerRegistration.remove();
            mListenerRegistration = null;
        }
        super.onDestroy();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.comment));

        findViewById(R.id.btnSend).setOnClickListener(v -> {
            addCommentTask();
        });

        mRecyclerView.setAdapter(mAdapter);
        // A drop in the bottom edge means the list got shorter, for example when the keyboard
        // opens (bottom 1800 to 1100). The scroll is posted 100 ms later so it runs after the new
        // layout, keeping the last comment in view.
        mRecyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (bottom < oldBottom) {
                mRecyclerView.postDelayed(() -> {
                    int lastPosition = mCommentList.size() - 1;
                    if (lastPosition >= 0) {
                        mRecyclerView.smoothScrollToPosition(lastPosition);
                    }
                }, 100);
            }
        });

        findViewById(R.id.editComment).setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mRecyclerView.scrollToPosition(mCommentList.size() - 1);
            }
        });

        mIsMine = getIntent().getBooleanExtra("EXTRA_IS_MINE", false);

        mMediaId = getIntent().getStringExtra("EXTRA_ID");
        // TextUtils.isEmpty covers both a missing extra (null) and an empty string, so the query
        // is never started without a media id.
        if (TextUtils.isEmpty(mMediaId)) {
            showToast(R.string.invalid_info);
            activityFinish();
        } else {
            getCommentListTask();
        }
    }


    // 결과 설정 후 view 새로고침
    private void refreshList() {
        // The result is set again on every refresh, so the caller always receives the latest
        // comment count for this media id, even when the list becomes empty.
        Intent intent = new Intent();
        intent.putExtra("EXTRA_ID", mMediaId);
        intent.putExtra("EXTRA_COUNT", mCommentList.size());
        setResult(RESULT_OK, intent);

        if (mCommentList.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        } else {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
        }
    }


    // comment 수정 view 보여주기
    private void showEditCommentDialog(String commentId, String comment) {
        View view = getLayoutInflater().inflate(R.layout.dialog_edit_comment, null);
        final Dialog dialog = new Dialog(mContext);

        EditText editComment = view.findViewById(R.id.editComment);
        editComment.setText(comment);
        view.findViewById(R.id.btnOK).setOnClickListener(v -> {
            String editText = editComment.getText().toString();
            // An empty edit is not sent; the field shakes and the dialog stays open.
            if (editText.length() > 0) {
                updateCommentTask(commentId, editText);
                dialog.dismiss();
            } else {
                setShakeAnimation(editComment);
            }
        });

        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setCancelable(true);
        dialog.setContentView(view);
        dialog.show();
    }

    // Comment list를 서버로부터 받기
    private void getCommentListTask() {
        // With no connection this only shows a toast; the listener is still registered below.
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }

        showProgressDialog();
        // Only comments with is_deleted false for this media are matched, sorted by created_at.
        // Each snapshot replaces the whole list rather than applying changes one by one.
        mListenerRegistration = mFirebaseFirestore.collection("comment")
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("media_id", mMediaId)
                .orderBy("created_at")
                .addSnapshotListener((value, error) -> {
                    hideLoading(error);
                    if (error == null && value != null) {
                        mCommentList.clear();
                        HashSet<String> users = new HashSet<>();
                        for (DocumentSnapshot document : value.getDocuments()) {
                            // A document that fails to map to CommentInfo is logged and skipped,
                            // so one bad document does not drop the rest.
                            try {
                                CommentInfo comment = document.toObject(CommentInfo.class);
                                if (comment != null) {
                                    // The HashSet gathers each commenter id once; refreshList is
                                    // passed as the callback and runs after getUserInfoTask
                                    // handles these ids.
                                    users.add(comment.user_id);
                                    mCommentList.add(comment);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        mApp.getUserInfoTask(users, this::refreshList);
                    }
                });
    }


    // 댓글 추가 (server 함수 'addComment' 호출)
    private void addCommentTask() {
        Integer editCommentId = R.id.editComment;

        String comment = getTextFromView(editCommentId);
        if (TextUtils.isEmpty(comment)) {
            setShakeAnimation(editCommentId);
            return;
        }

        // While a previous send is still loading, a second tap is ignored, so the same text is not
        // posted twice.
        if (isLoadingMore()) {
            return;
        }

        // The field is cleared before the server call, so the text is not restored if the call
        // fails.
        setTextOnView(editCommentId, "");
        showLoadingMore();

        Map<String, String> data = new HashMap<>();
        data.put("media_id", mMediaId);
        data.put("user_id", Global.myId);
        data.put("comment", comment);
        mApp.callFunctionTask("addComment", data, (issuccess, result) -> {
            hideLoadingMore();
            if (issuccess) {
                try {
                    // The new comment reaches mCommentList only through the snapshot listener, so
                    // this scroll targets whatever the last position is 100 ms later.
                    if (mCommentList.size() > 0) {
                        mRecyclerView.postDelayed(() -> {
                            mRecyclerView.smoothScrollToPosition(mCommentList.size() - 1);
                        }, 100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 댓글창에 추가되었을 시 home post list에 댓글 개수 추가
                for (int i = 0; i < Global.homePostList.size(); i++) {
                    if (Global.homePostList.get(i).media_id.equals(mMediaId)) {
                        Global.homePostList.get(i).comment_count++;
                    }
                }

                // 댓글창에 추가되었을 시 home event list에 댓글 개수 추가
                for (int i = 0; i < Global.homeEventList.size(); i++) {
                    if (Global.homeEventList.get(i).media_id.equals(mMediaId)) {
                        Global.homeEventList.get(i).comment_count++;
                    }
                }

            }
        });
    }


    // 댓글 변경 (server 함수 'editComment' 호출)
    private void updateCommentTask(String commentId, String comment) {
        Map<String, String> data = new HashMap<>();
        data.put("comment_id", commentId);
        data.put("comment", comment);

        // Only the progress dialog is handled here; the edited text shows up when the snapshot
        // listener delivers the updated document.
        showProgressDialog();
        mApp.callFunctionTask("editComment", data, (isSuccess, result) -> {
            hideProgressDialog();
        });
    }

    // 댓글 삭제 (server 함수 'setDeleteComment' 호출)
    private void deleteCommentTask(String commentId) {
        Map<String, String> data = new HashMap<>();
        data.put("comment_id", commentId);
        data.put("media_id", mMediaId);

        showProgressDialog();
        mApp.callFunctionTask("setDeleteComment", data, (isSuccess, result) -> {
            hideProgressDialog();
            // The counts are lowered only on success; the row itself disappears when the listener
            // returns the new query result.
            if (isSuccess) {
                // 성공 시, home post list에 설정 되어 있는 해당 post의 comment개수 -1
                for (int i = 0; i < Global.homePostList.size(); i++) {
                    if (Global.homePostList.get(i).media_id.equals(mMediaId)) {
                        Global.homePostList.get(i).comment_count--;
                    }
                }

                // 삭제 성공 시, home event list에 설정된 해당 post의 comment개수 -1
                for (int i = 0; i < Global.homeEventList.size(); i++) {
                    if (Global.homeEventList.get(i).media_id.equals(mMediaId)) {
                        Global.homeEventList.get(i).comment_count--;
                    }
                }

            }
        });
    }


    // Comment를 list형태로 보여주는 것을 관리
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        /**
         * Holds the row views so onBindViewHolder does not repeat findViewById for every bind.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView imgProfile;
            TextView txtDate, txtComment;
            AppCompatImageButton btnEdit, btnDelete;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);
                imgProfile = itemView.findViewById(R.id.imgProfile);
                txtDate = itemView.findViewById(R.id.txtDate);
                txtComment = itemView.findViewById(R.id.txtComment);
                btnEdit = itemView.findViewById(R.id.btnEdit);
                btnDelete = itemView.findViewById(R.id.btnDelete);
            }
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.row_comment, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            CommentInfo commentInfo = mCommentList.get(position);

            // The date alone is the fallback text; it is overwritten below with "user_name, date"
            // when user info is found.
            holder.txtDate.setText(DateUtils.convertDateTime(commentInfo.created_at));
            holder.txtComment.setText(commentInfo.comment);

            // The user info is looked up by user id when the row is bound; if it is null, the
            // default avatar and the date-only text stay.
            UserInfo userInfo = PaperUtils.getUserInfo(commentInfo.user_id);
            if (userInfo != null) {
                // The thumbnail is preferred, and the full profile photo is used only when the
                // thumbnail URL is empty.
                showImage(TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.profile_photo_url : userInfo.thumbnail_url, holder.imgProfile, true);
                holder.txtDate.setText(String.format(Locale.ENGLISH, "%s, %s", userInfo.user_name, DateUtils.convertDateTime(commentInfo.created_at)));
            }
            holder.imgProfile.setOnClickListener(v -> gotoProfileActivity(commentInfo.user_id));

            // Editing is offered only on the user's own comments. A recycled row may keep an old
            // click listener, but the button is hidden whenever it does not apply.
            if (isMe(commentInfo.user_id)) {
                holder.btnEdit.setVisibility(View.VISIBLE);
                holder.btnEdit.setOnClickListener(v -> {
                    showEditCommentDialog(commentInfo.comment_id, commentInfo.comment);
                });
            } else {
                holder.btnEdit.setVisibility(View.GONE);
            }

            // Deletion is allowed for the comment's author, or for anyone when the activity was
            // opened with EXTRA_IS_MINE true. The confirm dialog calls deleteCommentTask only when
            // it is accepted.
            if (isMe(commentInfo.user_id) || mIsMine) {
                holder.btnDelete.setVisibility(View.VISIBLE);
                holder.btnDelete.setOnClickListener(v -> {
                    showConfirmDialog(R.string.confirm_delete, (dialog, which) -> {
                        deleteCommentTask(commentInfo.comment_id);
                    }, null);
                });
            } else {
                holder.btnDelete.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Reads the same list the snapshot listener rebuilds, so the count matches after each
            // notifyDataSetChanged in refreshList.
            return mCommentList.size();
        }
    }
}
