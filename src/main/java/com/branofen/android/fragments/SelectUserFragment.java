/*
 * Lets the user pick up to five other users from a bottom sheet, and hands their ids to
 * OnSelectListener when Select is pressed. Typing narrows Global.userMap by a case-insensitive
 * substring match. When no cached name matches the keyword exactly, a Firestore lookup by exact
 * user_name runs, and its hits are cached and put at the top. With no keyword or no matches, the
 * list falls back to the users the current user follows. Picks live in mSelectedSet, which both
 * the result rows and the five fixed slots at the top read, and each change redraws both.
 */
package com.branofen.android.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.global.Global;
import com.branofen.android.global.MyTextWatcher;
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

public class SelectUserFragment extends BottomSheetDialogFragment {
    public interface OnSelectListener {
        void onSelected(List<String> selectedUserList);
    }

    private BaseActivity mActivity;
    private OnSelectListener mListener;

    private View mRootView;
    private SearchAdapter mSearchAdapter = new SearchAdapter();
    /**
     * Ids of the picked users. The only place that adds to it is the row click handler, which caps
     * it at five, matching the five slots.
     */
    private HashSet<String> mSelectedSet = new HashSet<>();

    /**
     * Rows shown by SearchAdapter: local matches, remote hits, or the following-list fallback.
     */
    private List<UserInfo> mUserList = new ArrayList<>();

    /**
     * Five fixed slots at the top of the sheet, one per possible pick; all four arrays share the
     * same index.
     */
    private LinearLayout mLayoutUser[] = new LinearLayout[5];
    private ImageView mImgProfile[] = new ImageView[5];
    private ImageView mImgSelected[] = new ImageView[5];
    private TextView mTxtUserName[] = new TextView[5];

    public SelectUserFragment() {
    }

    /**
     * Callers in this package use this constructor. When the system recreates the fragment it uses
     * the public empty constructor, so the activity and listener are null.
     */
    SelectUserFragment(BaseActivity activity, OnSelectListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // After system recreation no activity was passed in, so the host activity is used; the
        // listener stays null then, and Select only closes the sheet.
        if (mActivity == null)
            mActivity = (BaseActivity) getActivity();
        View contentView = View.inflate(getContext(), R.layout.fragment_select_user, null);
        dialog.setContentView(contentView);
        mRootView = contentView;
        ((View) contentView.getParent()).setBackgroundColor(Color.TRANSPARENT);

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) mRootView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        // A drag that hides the sheet fully also dismisses the fragment, through
        // mBottomSheetBehaviorCallback.
        if (behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).addBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        mLayoutUser[0] = (LinearLayout) mRootView.findViewById(R.id.layoutUser1);
        mLayoutUser[1] = (LinearLayout) mRootView.findViewById(R.id.layoutUser2);
        mLayoutUser[2] = (LinearLayout) mRootView.findViewById(R.id.layoutUser3);
        mLayoutUser[3] = (LinearLayout) mRootView.findViewById(R.id.layoutUser4);
        mLayoutUser[4] = (LinearLayout) mRootView.findViewById(R.id.layoutUser5);

        mImgProfile[0] = (ImageView) mRootView.findViewById(R.id.imgProfile1);
        mImgProfile[1] = (ImageView) mRootView.findViewById(R.id.imgProfile2);
        mImgProfile[2] = (ImageView) mRootView.findViewById(R.id.imgProfile3);
        mImgProfile[3] = (ImageView) mRootView.findViewById(R.id.imgProfile4);
        mImgProfile[4] = (ImageView) mRootView.findViewById(R.id.imgProfile5);

        mImgSelected[0] = (ImageView) mRootView.findViewById(R.id.imgSelected1);
        mImgSelected[1] = (ImageView) mRootView.findViewById(R.id.imgSelected2);
        mImgSelected[2] = (ImageView) mRootView.findViewById(R.id.imgSelected3);
        mImgSelected[3] = (ImageView) mRootView.findViewById(R.id.imgSelected4);
        mImgSelected[4] = (ImageView) mRootView.findViewById(R.id.imgSelected5);

        mTxtUserName[0] = (TextView) mRootView.findViewById(R.id.txtUserName1);
        mTxtUserName[1] = (TextView) mRootView.findViewById(R.id.txtUserName2);
        mTxtUserName[2] = (TextView) mRootView.findViewById(R.id.txtUserName3);
        mTxtUserName[3] = (TextView) mRootView.findViewById(R.id.txtUserName4);
        mTxtUserName[4] = (TextView) mRootView.findViewById(R.id.txtUserName5);

        final EditText editKeyword = (EditText) mRootView.findViewById(R.id.editKeyword);
        editKeyword.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void textWasChanged() {
                // The keyword is read and the search is run on the UI thread, because doSearch
                // updates the adapter and views.
                mActivity.runOnUiThread(() -> {
                    mKeyword = editKeyword.getText().toString().toLowerCase();
                    doSearch();
                });
            }
        });
        // The send key reruns the same search; returning true consumes every editor action, not
        // only send.
        editKeyword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                mKeyword = editKeyword.getText().toString().toLowerCase();
                doSearch();
            }
            return true;
        });
        mRootView.findViewById(R.id.btnSelect).setOnClickListener(v -> {
            // The sheet is dismissed first, then a copy of the set is reported; with nothing
            // picked, the listener is not called at all.
            dismiss();
            if (mListener != null && mSelectedSet.size() > 0) mListener.onSelected(new ArrayList<>(mSelectedSet));
        });
        mRootView.findViewById(R.id.btnClear).setOnClickListener(v -> editKeyword.setText(""));

        RecyclerView recyclerView = UiUtils.setupRecyclerView((RecyclerView) mRootView.findViewById(R.id.recyclerViewSearch));
        recyclerView.setLayoutManager(new MyLinearLayoutManager(mActivity));
        recyclerView.setAdapter(mSearchAdapter);

        // First draw shows empty slots, and because mUserList is still empty, the following list.
        refreshSelectedList();
        refreshList();
    }

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Lower-cased text of the search field; the rows also use it to highlight the match.
     */
    private String mKeyword = "";
    /**
     * Bumped by each doSearch so that a remote lookup can tell whether a newer search started
     * while it waited.
     */
    private int mSearchSeq = 0;

    private void doSearch() {
        // The list is rebuilt on every search. An empty keyword leaves it empty, so refreshList
        // shows the following list.
        mUserList.clear();
        mSearchSeq++;
        if (!TextUtils.isEmpty(mKeyword)) {
            boolean findUser = false;
            for (UserInfo userInfo : Global.userMap.values()) {
                // The current user is excluded, and matching is by substring on lower-cased names,
                // e.g. keyword "ann" keeps both "Joanna" and "Ann".
                if (!mActivity.isMe(userInfo.user_id) && userInfo.user_name.toLowerCase().contains(mKeyword)) {
                    mUserList.add(userInfo);
                    if (userInfo.user_name.equalsIgnoreCase(mKeyword)) findUser = true;
                }
            }
            // Only an exact match skips the server. For "ann", a cached "Ann" sets findUser; if
            // only "Joanna" is cached, Firestore is queried for user_name "ann".
            if (!findUser) searchUserTask();
        }
        refreshList();
    }

    private void refreshList() {
        // Fallback when nothing matched: followed users whose info is cached locally. Ids with no
        // cached info are skipped.
        if (mUserList.isEmpty()) {
            for (String user_id : Global.myFollowInfo.following_list) {
                UserInfo info = PaperUtils.getUserInfo(user_id);
                if (info != null) mUserList.add(info);
            }
        }
        mSearchAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws the five slots from mSelectedSet. Ids whose info is not cached get no slot, and slot
     * order follows HashSet iteration, not the order of picking.
     */
    private void refreshSelectedList() {
        List<UserInfo> selectedUserList = new ArrayList<>();
        for (String user_id : mSelectedSet) {
            UserInfo info = PaperUtils.getUserInfo(user_id);
            if (info != null) selectedUserList.add(info);
        }

        for (int i = 0; i < 5; i++) {
            if (i < selectedUserList.size()) {
                UserInfo info = selectedUserList.get(i);
                // Uses the thumbnail, or the full profile photo when no thumbnail is set.
                mActivity.showImage(!TextUtils.isEmpty(info.thumbnail_url) ? info.thumbnail_url : info.profile_photo_url, mImgProfile[i], true);
                mTxtUserName[i].setText(info.user_name);
                mImgSelected[i].setVisibility(View.VISIBLE);

                // Tapping a filled slot unpicks that user and redraws both lists, so the row's
                // check mark goes away too.
                mLayoutUser[i].setOnClickListener(view -> {
                    mSelectedSet.remove(info.user_id);
                    refreshList();
                    refreshSelectedList();
                });
            } else {
                mImgProfile[i].setImageResource(R.drawable.ic_user);
                // Empty slots show a placeholder icon and their 1-based position number.
                mTxtUserName[i].setText(String.valueOf(i + 1));
                mImgSelected[i].setVisibility(View.GONE);
                // Removes the listener left from when this slot was filled.
                mLayoutUser[i].setOnClickListener(null);
            }
        }
    }

    private class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.MyViewHolder> {
        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            ImageView imgProfile;
            ImageView imgSelected;
            TextView txtUserName;

            MyViewHolder(View itemView) {
                super(itemView);
                layoutHolder = (LinearLayout) itemView.findViewById(R.id.layoutHolder);
                imgProfile = (ImageView) itemView.findViewById(R.id.imgProfile);
                imgSelected = (ImageView) itemView.findViewById(R.id.imgSelected);
                txtUserName = (TextView) itemView.findViewById(R.id.txtUserName);
            }
        }

        @NonNull
        @Override
        public SearchAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_user_search, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            UserInfo info = mUserList.get(position);
            mActivity.showImage(!TextUtils.isEmpty(info.thumbnail_url) ? info.thumbnail_url : info.profile_photo_url, holder.imgProfile, true);
            holder.txtUserName.setText(Utils.setKeyword(info.user_name, mKeyword, Color.CYAN));
            // The check mark is set from mSelectedSet on every bind, so a recycled holder does not
            // keep an old mark.
            holder.imgSelected.setVisibility(mSelectedSet.contains(info.user_id) ? View.VISIBLE : View.GONE);

            // Toggles the pick in place. A sixth pick is ignored without notice because the set is
            // capped at five.
            holder.layoutHolder.setOnClickListener(v -> {
                if (mSelectedSet.contains(info.user_id)) {
                    mSelectedSet.remove(info.user_id);
                    holder.imgSelected.setVisibility(View.GONE);
                } else if (mSelectedSet.size() < 5) {
                    mSelectedSet.add(info.user_id);
                    holder.imgSelected.setVisibility(View.VISIBLE);
                }

                // Slots are redrawn a short moment after the tap rather than at once.
                holder.layoutHolder.postDelayed(() -> refreshSelectedList(), 200);
            });
        }

        @Override
        public int getItemCount() {
            return mUserList.size();
        }
    }

    private void searchUserTask() {
        // Server lookup for non-deleted user_detail documents whose user_name equals the
        // lower-cased keyword exactly.
        Query query = mActivity.mFirebaseFirestore.collection("user_detail")
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("user_name", mKeyword);

        // The spinner takes the clear button's place until the lookup finishes.
        mRootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.btnClear).setVisibility(View.GONE);
        // Search number taken now; on completion it is compared with mSearchSeq so results made
        // stale by a later keystroke are dropped.
        final int seq = mSearchSeq;
        query.get().addOnCompleteListener(task -> {
            // The spinner is hidden on every completion, including failed or stale ones.
            mRootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
            mRootView.findViewById(R.id.btnClear).setVisibility(View.VISIBLE);
            if (task.isSuccessful() && seq == mSearchSeq) {
                for (DocumentSnapshot snapshot : task.getResult().getDocuments()) {
                    try {
                        UserInfo info = snapshot.toObject(UserInfo.class);
                        // Documents for the current user are skipped, and any document that fails
                        // to map is logged and skipped by the catch.
                        if (info == null || mActivity.isMe(info.user_id)) continue;
                        Global.userMap.remove(info.user_id);
                        // Refreshes the shared cache with the server copy, so later local searches
                        // find this user without a query.
                        Global.userMap.put(info.user_id, info);
                        // Hits go to the top, ahead of any local matches or following-list entries
                        // already in mUserList.
                        mUserList.add(0, info);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The cache is saved once after the loop, even when no document was added.
                PaperUtils.saveUserMap();
                refreshList();
            }
        });
    }
}
