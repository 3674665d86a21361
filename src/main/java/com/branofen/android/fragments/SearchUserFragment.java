/*
 * Bottom sheet that finds a user by name and hands the chosen one to a UserSelectListener,
 * optionally limited to organizers or non-organizers. Each search of at least 3 characters first
 * filters the cached Global.userMap locally and shows the matches. When online it then queries the
 * user_detail collection in Firestore by the lowercase keyword. Results are merged into the global
 * cache and saved through PaperUtils, and mSearchId keeps replies to older searches from replacing
 * the current list.
 */
package com.branofen.android.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.adapters.UserAdapter;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchUserFragment extends BottomSheetDialogFragment {

    private BaseActivity mActivity;
    private UserSelectListener mListener;

    private EditText editKeyword;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    /**
     * Becomes false only when the first varargs value passed to the constructor is true, which
     * selects the light layout and the light adapter style.
     */
    private boolean mIsDark = true;

    /**
     * Current results keyed by user id, so a user found both locally and by the query appears
     * once.
     */
    private Map<String, UserInfo> mUserMap = new HashMap<>();

    // Increases with every accepted search, so replies to earlier searches can be told apart.
    private int mSearchId = 0;

    /**
     * Null means no filter; true or false limits both the local search and the remote search to
     * that is_organizer value.
     */
    private Boolean mIsOrganizer;

    public SearchUserFragment() {
    }

    /**
     * The trailing flag is optional; with the no-argument constructor, activity, listener and
     * filter stay unset, and setupDialog restores only the activity.
     */
    public SearchUserFragment(BaseActivity activity, Boolean bIsOrganizer, UserSelectListener listener, Boolean... bIsDark) {
        mActivity = activity;
        mIsOrganizer = bIsOrganizer;
        mListener = listener;

        if (bIsDark.length > 0 && bIsDark[0])
            mIsDark = false;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // Needed when the sheet was created through the no-argument constructor.
        if (mActivity == null)
            mActivity = (BaseActivity) getActivity();

        View contentView = View.inflate(getContext(), mIsDark ? R.layout.fragment_search_user_dark : R.layout.fragment_search_user_light, null);
        dialog.setContentView(contentView);

        // Workaround to change the background color to transparent
        ((View) contentView.getParent()).setBackgroundColor(Color.TRANSPARENT);

        // Registers a callback on the sheet's behavior so that dragging it fully hidden dismisses
        // the fragment.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if(behavior instanceof BottomSheetBehavior)
            ((BottomSheetBehavior) behavior).addBottomSheetCallback(mBottomSheetBehaviorCallback);

        editKeyword = contentView.findViewById(R.id.editKeyword);
        progressBar = contentView.findViewById(R.id.progressBar);
        editKeyword.setHint(mIsOrganizer != null && mIsOrganizer ? R.string.organizer_hint : R.string.desc_enter_username);

        // Every text change starts a search, so typing the first two characters also shakes the
        // field and shows the minimum-length toast.
        editKeyword.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void textWasChanged() {
                mActivity.runOnUiThread(() -> searchUserListTask());
            }
        });

        // Returning true consumes every editor action, not only send.
        editKeyword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                searchUserListTask();
            }
            return true;
        });

        dialog.setOnShowListener(dialogInterface -> {
            mActivity.showKeyboard(editKeyword);
        });

        recyclerView = UiUtils.setupRecyclerView(contentView.findViewById(R.id.recyclerView));
        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Removes the signed-in user so they never appear in their own results. A new adapter is set
     * on each call and highlights strKeyword.
     */
    private void refreshList(String strKeyword) {
        mUserMap.remove(Global.myId);

        UserAdapter userAdapter = new UserAdapter(mActivity);

        List<UserInfo> userList = new ArrayList<>(mUserMap.values());
        userAdapter.setList(userList);

        userAdapter.setDark(mIsDark);
        userAdapter.setKeyWord(strKeyword);

        // Dismisses before reporting the pick; with no listener set, a tap does nothing.
        userAdapter.setOnUserSelectListener(info -> {
            if(mListener != null) {
                dismiss();
                mListener.onSelected(info);
            }
        });
        recyclerView.setAdapter(userAdapter);
    }

    private void searchUserListTask() {
        String strKeyword = editKeyword.getText().toString();

        // For example "ab" is rejected with 3 shown in the toast, and mUserMap and the list stay
        // as they were.
        if(strKeyword.length() < 3) {
            mActivity.setShakeAnimation(editKeyword);
            mActivity.showToast(String.format(mActivity.getString(R.string.alert_min_characters), 3));
            return;
        }

        mUserMap.clear();
        // Captured by the Firestore callback so it can tell whether a newer search has started
        // since.
        final int searchId = ++mSearchId;

        for(UserInfo info : Global.userMap.values()) {
            // The local match is a case-insensitive substring test, so "ann" matches "Joanne".
            if ((mIsOrganizer != null && info.is_organizer != mIsOrganizer))
                continue;

            if(info.user_name.toLowerCase().contains(strKeyword.toLowerCase()))
                mUserMap.put(info.user_id, info);
        }
        refreshList(strKeyword);

        // When offline, the local matches stay on screen and no query is sent.
        if (!Utils.isConnectingToInternet(mActivity)) {
            progressBar.setVisibility(View.GONE);
            mActivity.showToast(R.string.fui_no_internet);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);

        Query query = mActivity.mFirebaseFirestore.collection("user_detail")
                .whereEqualTo("is_deleted", false);

        if (mIsOrganizer != null)
            query = query.whereEqualTo("is_organizer", mIsOrganizer);

        // The remote match needs the lowercase keyword as an exact element of keyword_list, unlike
        // the local substring test.
        query.whereArrayContains("keyword_list", strKeyword.toLowerCase())
        .get()
        .addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                for (DocumentSnapshot document : task.getResult().getDocuments()) {
                    try {
                        UserInfo info = document.toObject(UserInfo.class);
                        if (info != null) {
                            // The global cache takes every returned user, even from a stale reply,
                            // but only the current search adds them to mUserMap.
                            Global.userMap.remove(info.user_id);
                            Global.userMap.put(info.user_id, info);

                            if (searchId == mSearchId) {
                                mUserMap.remove(info.user_id);
                                mUserMap.put(info.user_id, info);
                            }
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }

                // Persists the updated global cache after any successful query.
                PaperUtils.saveUserMap();
            }
            // A reply to an earlier search leaves the current results and spinner alone.
            if (searchId != mSearchId)
                return;
            progressBar.setVisibility(View.GONE);
            refreshList(strKeyword);
        });
    }

    /**
     * Dismisses when the sheet is dragged fully hidden; slide offsets are ignored.
     */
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

    public interface UserSelectListener {
        void onSelected(UserInfo info);
    }
}
