/*
 * Shows one of three lists of users stored under the signed-in user's "user_detail" document in
 * Firestore: blocked accounts, follow requests or chat requests. Which list is shown is picked by
 * the "EXTRA_TYPE" intent extra. Rows are loaded 18 at a time, newest "created_at" first, through
 * the paging cursor mStartAfter, and the profile data for each page is fetched before the list is
 * redrawn. Unblocking, accepting, rejecting or deleting all rows goes through a cloud function; on
 * success the matching rows are removed from mUserList, which the adapter reads directly, and
 * refreshList redraws the list.
 */
package com.branofen.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.SimpleUserInfo;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleUserListActivity extends BaseActivity {
    /**
     * Values sent as "EXTRA_TYPE". Any other value, including the default 0, keeps the generic
     * title and makes getSimpleUserListTask return before querying, so the list stays empty.
     */
    public static final int TYPE_BLOCKED_ACCOUNTS = 1;
    public static final int TYPE_REQUESTED_FOLLOWERS = 2;
    public static final int TYPE_REQUESTED_CHAT = 3;

    /**
     * Read once in initView. It picks the title, the Firestore subcollection, the cloud function
     * and which row buttons are shown.
     */
    private int mType = 0;

    /**
     * The only store behind the adapter. Paging appends to it, the action tasks remove single
     * rows, and reloadData and a successful delete-all clear it.
     */
    private List<SimpleUserInfo> mUserList = new ArrayList<>();

    private MyAdapter mAdapter = new MyAdapter();

    // override life cycle ----------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_user_list);
        commonInit();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    // override methods ----------------------------------------------------------

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.users));
        findViewById(R.id.cardViewDeleteAll).setVisibility(View.GONE);
        // A user who is not signed in closes the screen before the extras are read. Global.myId is
        // needed for every path below.
        if (isLoggedIn(true) == false) {
            activityFinish();
            return;
        }

        mType = getIntent().getIntExtra("EXTRA_TYPE", 0);
        if (mType == TYPE_REQUESTED_FOLLOWERS) {
            setTextOnView(R.id.txtTitle, getString(R.string.follow_requested));
        } else if (mType == TYPE_REQUESTED_CHAT) {
            setTextOnView(R.id.txtTitle, getString(R.string.chat_requested));
        } else if (mType == TYPE_BLOCKED_ACCOUNTS) {
            setTextOnView(R.id.txtTitle, getString(R.string.blocked_accounts));
        }

        mRecyclerView.setAdapter(mAdapter);
        // canScrollVertically(1) is false once the bottom is reached. The count of at least 18
        // rows skips paging when the first page was short. This fires on every scroll event at the
        // bottom, so getSimpleUserListTask must ignore repeat calls.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!recyclerView.canScrollVertically(1) && mAdapter.getItemCount() >= 18) {
                    getSimpleUserListTask();
                }
            }
        });
        mWaveSwipeRefreshLayout.setOnRefreshListener(this::reloadData);
        findViewById(R.id.txtNoData).setOnClickListener(view -> {
            reloadData();
        });
        // The delete-all card is made visible only by refreshList, and only for the two request
        // types.
        findViewById(R.id.cardViewDeleteAll).setOnClickListener(view -> showConfirmDialog(R.string.confirm_delete_all, (dialog, which) -> {
            deleteCollectionTask();
        }, null));

        // init data
        reloadData();
    }

    /**
     * Both the cursor and the list must be emptied before fetching. Otherwise the guard in
     * getSimpleUserListTask (null cursor with rows present) would read as "last page reached" and
     * skip the load.
     */
    private void reloadData() {
        mStartAfter = null;
        mUserList.clear();
        mAdapter.notifyDataSetChanged();
        getSimpleUserListTask();
    }

    /**
     * Switches between the list and the no-data text. It also notifies the adapter, so callers
     * that change mUserList only need to call this.
     */
    private void refreshList() {
        if (mUserList.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);
            if (mType != TYPE_BLOCKED_ACCOUNTS) {
                findViewById(R.id.cardViewDeleteAll).setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
            findViewById(R.id.cardViewDeleteAll).setVisibility(View.GONE);
        }
    }

    @Override
    public void activityFinish() {
        finish();
    }

    // private methods ----------------------------------------------------------

    private void deleteCollectionTask() {
        // Asks the deleteCollection function to empty the whole request subcollection, passing its
        // path. The blocked type returns without a call. On failure only the progress dialog is
        // hidden and the rows stay.
        if (Utils.isConnectingToInternet(this) == false) {
            showToast(R.string.fui_no_internet);
            return;
        }
        if (isLoggedIn(false) == false) return;

        // Stays null only on the branch that returns, so getPath below always has a reference.
        CollectionReference collectionReference = null;
        if (mType == TYPE_REQUESTED_FOLLOWERS) {
            collectionReference = mFirebaseFirestore.collection("user_detail").document(Global.myId).collection("requested_followers");
        } else if (mType == TYPE_REQUESTED_CHAT) {
            collectionReference = mFirebaseFirestore.collection("user_detail").document(Global.myId).collection("requested_chat");
        } else {
            return;
        }

        Map<String, Object> param = new HashMap<>();
        param.put("user_id", Global.myId);
        param.put("path", collectionReference.getPath());

        showProgressDialog();
        mApp.callFunctionTask("deleteCollection", param, (success, result) -> {
            hideProgressDialog();
            if (success == true) {
                mUserList.clear();
                refreshList();
            }
        });
    }

    /**
     * Always sends is_block false, so this only unblocks partnerId. On success it removes the
     * first row with that user_id. If duplicate rows exist, only one of them goes.
     */
    private void setBlockAccountTask(String partnerId) {
        if (Utils.isConnectingToInternet(this) == false) {
            showToast(R.string.fui_no_internet);
            return;
        }
        if (isLoggedIn(false) == false) return;

        Map<String, Object> param = new HashMap<>();
        param.put("user_id", Global.myId);
        param.put("partner_id", partnerId);
        param.put("is_block", false);

        showProgressDialog();
        mApp.callFunctionTask("setBlockAccount", param, (success, result) -> {
            hideProgressDialog();
            if (success == true) {
                for (int i = 0; i < mUserList.size(); i++) {
                    if (mUserList.get(i).user_id.equals(partnerId) == true) {
                        mUserList.remove(i);
                        break;
                    }
                }
                refreshList();
            }
        });
    }

    /**
     * The requester is sent as from_id and the signed-in user as to_id. Accept and reject both
     * remove the row once the call succeeds.
     */
    private void acceptRejectFollowTask(String userId, boolean isAccept) {
        if (Utils.isConnectingToInternet(this) == false) {
            showToast(R.string.fui_no_internet);
            return;
        }
        if (isLoggedIn(false) == false) return;

        Map<String, Object> param = new HashMap<>();
        param.put("from_id", userId);
        param.put("to_id", Global.myId);
        param.put("is_accept", isAccept);

        showProgressDialog();
        mApp.callFunctionTask("acceptRejectFollow", param, (success, result) -> {
            hideProgressDialog();
            if (success == true) {
                for (int i = 0; i < mUserList.size(); i++) {
                    if (mUserList.get(i).user_id.equals(userId) == true) {
                        mUserList.remove(i);
                        break;
                    }
                }
                refreshList();
            }
        });
    }

    /**
     * Same as the follow flow, except the requester is sent as sender_id and the signed-in user as
     * receiver_id to acceptRejectChatRequest.
     */
    private void acceptRejectChatTask(String userId, boolean isAccept) {
        if (Utils.isConnectingToInternet(this) == false) {
            showToast(R.string.fui_no_internet);
            return;
        }
        if (isLoggedIn(false) == false) return;

        Map<String, Object> param = new HashMap<>();
        param.put("sender_id", userId);
        param.put("receiver_id", Global.myId);
        param.put("is_accept", isAccept);

        showProgressDialog();
        mApp.callFunctionTask("acceptRejectChatRequest", param, (success, result) -> {
            hideProgressDialog();
            if (success == true) {
                for (int i = 0; i < mUserList.size(); i++) {
                    if (mUserList.get(i).user_id.equals(userId) == true) {
                        mUserList.remove(i);
                        break;
                    }
                }
                refreshList();
            }
        });
    }

    private void getSimpleUserListTask() {
        // With no connection this only shows a toast and does not return, so the query below still
        // runs.
        if (Utils.isConnectingToInternet(this) == false) {
            showToast(R.string.fui_no_internet);
        }
        if (isLoggedIn(false) == false) return;
        // A null cursor with rows present means the last page was already appended. This stops
        // repeated bottom-scroll events from loading the first page again.
        if (mStartAfter == null && mUserList.size() > 0) return;
        // showLoading decides whether this load may proceed. Its return value is the only other
        // guard against overlapping requests.
        if (showLoading(mStartAfter) == false) return;

        String type = "";
        if (mType == TYPE_BLOCKED_ACCOUNTS) {
            type = "blocked_account";
        } else if (mType == TYPE_REQUESTED_FOLLOWERS) {
            type = "requested_followers";
        } else if (mType == TYPE_REQUESTED_CHAT) {
            type = "requested_chat";
        } else {
            return;
        }

        Query query = mFirebaseFirestore.collection("user_detail").document(Global.myId).collection(type)
                .orderBy("created_at", Query.Direction.DESCENDING);
        // A first load takes the newest 18 documents. Each later load starts after the last
        // document that parsed, so pages never overlap.
        Query nextQuery = (mStartAfter == null) ? query.limit(18L) : query.startAfter(mStartAfter).limit(18L);
        nextQuery.get().addOnCompleteListener(task -> {
            if (task.isSuccessful() == true) {
                Set<String> param = new HashSet<>();
                for (DocumentSnapshot doc : task.getResult().getDocuments()) {
                    try {
                        SimpleUserInfo userInfo = doc.toObject(SimpleUserInfo.class);
                        if (userInfo != null) {
                            param.add(userInfo.user_id);
                            mUserList.add(userInfo);
                            // The cursor only moves past documents that converted. A document that
                            // fails toObject or converts to null is skipped, and its stack trace
                            // is printed.
                            mStartAfter = doc;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (task.getResult().getDocuments().size() < 18) {
                    mStartAfter = null;
                }
                // Profiles for the page's user_ids are fetched first, so that onBindViewHolder can
                // read them through PaperUtils when refreshList redraws. The Set drops duplicate
                // ids.
                mApp.getUserInfoTask(param, () -> {
                    hideLoading(task.getException());
                    refreshList();
                });
            } else {
                // On a failed query the list is not redrawn, and the cursor keeps its last value,
                // so a later scroll retries the same page.
                hideLoading(task.getException());
            }
        });
    }

    // inner class ----------------------------------------------------------

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_simple_user, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyAdapter.MyViewHolder holder, int position) {
            SimpleUserInfo info = mUserList.get(position);

            // Holders are recycled, so every optional view is hidden first and then shown again
            // only for the case that applies.
            holder.imgPrivate.setVisibility(View.GONE);
            holder.txtMessage.setVisibility(View.GONE);
            holder.btnUnblockAccount.setVisibility(View.GONE);
            holder.btnAccept.setVisibility(View.GONE);
            holder.btnReject.setVisibility(View.GONE);

            // Profile data comes from PaperUtils.getUserInfo. When it returns null, the photo,
            // private badge and name are not set for this bind.
            UserInfo userInfo = PaperUtils.getUserInfo(info.user_id);
            if (userInfo != null) {
                // The thumbnail is preferred. An empty thumbnail_url falls back to
                // profile_photo_url.
                showImage((TextUtils.isEmpty(userInfo.thumbnail_url)) ? userInfo.profile_photo_url : userInfo.thumbnail_url, holder.imgProfile, true);
                holder.imgPrivate.setVisibility((userInfo.is_private == true) ? View.VISIBLE : View.GONE);
                holder.txtUserName.setText(userInfo.user_name);
            }
            if (TextUtils.isEmpty(info.message) == false) {
                holder.txtMessage.setVisibility(View.VISIBLE);
                holder.txtMessage.setText(info.message);
            }
            holder.txtCreatedAt.setText(DateUtils.convertDateTime(info.created_at));

            // Blocked rows get only the unblock button. Request rows get accept and reject, wired
            // to the chat or follow task by type.
            if (mType == TYPE_BLOCKED_ACCOUNTS) {
                holder.btnUnblockAccount.setVisibility(View.VISIBLE);
                holder.btnUnblockAccount.setOnClickListener(view -> setBlockAccountTask(info.user_id));
            } else {
                holder.btnAccept.setVisibility(View.VISIBLE);
                holder.btnReject.setVisibility(View.VISIBLE);
                if (mType == TYPE_REQUESTED_CHAT) {
                    holder.btnAccept.setOnClickListener(view -> acceptRejectChatTask(info.user_id, true));
                    holder.btnReject.setOnClickListener(view -> acceptRejectChatTask(info.user_id, false));
                } else if (mType == TYPE_REQUESTED_FOLLOWERS) {
                    holder.btnAccept.setOnClickListener(view -> acceptRejectFollowTask(info.user_id, true));
                    holder.btnReject.setOnClickListener(view -> acceptRejectFollowTask(info.user_id, false));
                }
            }

            // Tapping anywhere on the row opens that user's profile, separately from the action
            // buttons.
            holder.layoutHolder.setOnClickListener(view -> gotoProfileActivity(info.user_id));
        }

        @Override
        public int getItemCount() {
            return mUserList.size();
        }

        /**
         * Looks up each child view once when a row layout is inflated, so binding does no
         * findViewById calls.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            ImageView imgProfile;
            ImageView imgPrivate;
            TextView txtUserName;
            TextView txtMessage;
            TextView txtCreatedAt;

            AppCompatImageButton btnUnblockAccount;
            AppCompatImageButton btnAccept;
            AppCompatImageButton btnReject;

            MyViewHolder(View itemView) {
                super(itemView);
                layoutHolder = itemView.findViewById(R.id.layoutHolder);
                imgProfile = itemView.findViewById(R.id.imgProfile);
                imgPrivate = itemView.findViewById(R.id.imgPrivate);
                txtUserName = itemView.findViewById(R.id.txtUserName);
                txtMessage = itemView.findViewById(R.id.txtMessage);
                txtCreatedAt = itemView.findViewById(R.id.txtCreatedAt);

                btnUnblockAccount = itemView.findViewById(R.id.btnUnblockAccount);
                btnAccept = itemView.findViewById(R.id.btnAccept);
                btnReject = itemView.findViewById(R.id.btnReject);
            }
        }
    }
}
