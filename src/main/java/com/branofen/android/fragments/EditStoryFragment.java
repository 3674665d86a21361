/*
 * A full-height bottom sheet where the user picks up to five tags and up to five other users for a
 * story, plus a share flag. It returns them through OnDoneListener when Done is pressed. Tags
 * typed into a field go into mTagList. Users are found by typing a name, which searches the
 * in-memory Global.userMap and then a Firestore query, fills a search list, and adds each tapped
 * user's id to mUserList. Two SelectedAdapter instances show the chosen tags and users as chips,
 * and tapping a chip removes it. refreshList and refreshSearchList switch between the selection
 * panel and the search results. They also keep the count labels and enabled inputs in step with
 * the five-item limit. mSearchSeq ties each Firestore response to the search that started it, so
 * stale responses are dropped.
 */
package com.branofen.android.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.structures.UserInfo;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EditStoryFragment extends BottomSheetDialogFragment {

    public interface OnDoneListener{
        /**
         * The lists passed are the fragment's own lists, not copies made at Done time.
         */
        void onDone(List<String> tagList, List<String> userList, boolean needShareToOther);
    }

    private BaseActivity mActivity;
    private OnDoneListener mListener;
    /**
     * One adapter class serves both rows; the boolean picks whether it reads mUserList (true) or
     * mTagList (false).
     */
    private SelectedAdapter mTagAdapter = new SelectedAdapter(false), mUserAdapter = new SelectedAdapter(true);
    private SearchAdapter mSearchAdapter = new SearchAdapter();
    private View mRootView;

    /**
     * mUserList holds user ids, and mTagList holds tag text without the leading '#'.
     */
    private List<String> mTagList = new ArrayList<>(), mUserList = new ArrayList<>();
    /**
     * Results for the current search, keyed by user id, so a user found both in the cache and on
     * the server appears once.
     */
    private Map<String, UserInfo> mUserMap = new HashMap<>();
    private boolean mNeedShareToOther = false;
    /**
     * Incremented on every search; a Firestore response is used only if this value has not changed
     * since its query began.
     */
    private int mSearchSeq = 0;

    /**
     * Without the constructor arguments, setupDialog takes mActivity from getActivity(), but
     * mListener stays null, so Done only closes the sheet.
     */
    public EditStoryFragment(){
    }

    public EditStoryFragment(BaseActivity activity, OnDoneListener doneListener){
        mActivity = activity;
        mListener = doneListener;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        if (mActivity == null)
            mActivity = (BaseActivity) getActivity();
        mRootView = View.inflate(getContext(), R.layout.fragment_edit_story, null);
        dialog.setContentView(mRootView);
        
        ((View)mRootView.getParent()).setBackgroundColor(Color.TRANSPARENT);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) mRootView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if( behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).addBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        // expand to full height once shown
        dialog.setOnShowListener(dialog1 -> setupFullHeight((BottomSheetDialog) dialog1));

        // live listener for edit text
        EditText editUserName = mRootView.findViewById(R.id.editUserName);
        editUserName.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void textWasChanged() {
                // Each change the watcher reports reruns the search with the lowercased text;
                // doSearchUser applies the empty and minimum-length rules.
                mActivity.runOnUiThread(() -> doSearchUser(editUserName.getText().toString().toLowerCase()));
            }
        });

        // search action
        editUserName.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH){
                doSearchUser(editUserName.getText().toString().toLowerCase());
                return true;
            }
            return false;
        });

        // The sheet opens on the selection panel, with the search list hidden.
        mRootView.findViewById(R.id.layoutSelectSocial).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.recyclerViewSearch).setVisibility(View.GONE);

        mRootView.findViewById(R.id.btnDone).setOnClickListener(view -> {
            // The sheet closes before the listener runs.
            dismiss();
            if (mListener != null)
                mListener.onDone(mTagList, mUserList, mNeedShareToOther);
        });

        // Duplicate tags are skipped by an exact, case-sensitive match, but refreshList still runs
        // and clears the field. Once five tags exist, refreshList has already disabled this
        // button.
        mRootView.findViewById(R.id.btnAddTag).setOnClickListener(view -> {
            String tag_name = ((EditText)mRootView.findViewById(R.id.editTag)).getText().toString();

            if(TextUtils.isEmpty(tag_name)){
                mActivity.setShakeAnimation(mRootView.findViewById(R.id.editTag));
            }else{
                if(!mTagList.contains(tag_name)){
                    mTagList.add(tag_name);
                }
                refreshList(false);
            }
        });

        //clear button action
        mRootView.findViewById(R.id.btnClear).setOnClickListener(view -> editUserName.setText(""));

        //checkbox action
        ((com.rey.material.widget.CheckBox)mRootView.findViewById(R.id.chkShareSocial)).setOnCheckedChangeListener(
                (view, b) -> mNeedShareToOther=b);

        //set selected users count
        ((TextView)mRootView.findViewById(R.id.txtSelectedUserCount)).setTextColor(mUserList.size()<5?Color.CYAN:Color.RED);
        ((TextView)mRootView.findViewById(R.id.txtSelectedUserCount)).setText(String.format(Locale.ENGLISH, "%d/%d", mUserList.size(), 5));

        //set selected tags count
        ((TextView)mRootView.findViewById(R.id.txtSelectedTagCount)).setTextColor(mTagList.size()>=5?Color.RED:Color.CYAN);
        ((TextView)mRootView.findViewById(R.id.txtSelectedTagCount)).setText(String.format(Locale.ENGLISH, "%d/%d", mTagList.size(), 5));

        //setup tag recyclerview
        RecyclerView recyclerViewTag = UiUtils.setupRecyclerView(mRootView.findViewById(R.id.recyclerViewTag));
        // Tag and user chips scroll horizontally, while search results below use a vertical list.
        recyclerViewTag.setLayoutManager(new MyLinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false));
        recyclerViewTag.setAdapter(mTagAdapter);

        //setup user recyclerView
        RecyclerView recyclerViewUser = UiUtils.setupRecyclerView(mRootView.findViewById(R.id.recyclerViewUser));
        recyclerViewUser.setLayoutManager(new MyLinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false));
        recyclerViewUser.setAdapter(mUserAdapter);

        //user search recyclerview
        RecyclerView recyclerViewSearch = UiUtils.setupRecyclerView(mRootView.findViewById(R.id.recyclerViewSearch));
        recyclerViewSearch.setLayoutManager(new MyLinearLayoutManager(mActivity));
        recyclerViewSearch.setAdapter(mSearchAdapter);
    }

    // list adapter to show selected tag and users
    private class SelectedAdapter extends RecyclerView.Adapter<SelectedAdapter.MyViewHolder>{
        /**
         * Fixed at construction; decides which list is bound, counted and edited.
         */
        private boolean isUser = false;

        SelectedAdapter(boolean _isUser){
            isUser = _isUser;
        }

        class MyViewHolder extends RecyclerView.ViewHolder{
            LinearLayout layoutHolder;
            TextView txtName;

            MyViewHolder(View view){
                super(view);
                layoutHolder = (LinearLayout) view.findViewById(R.id.layoutHolder);
                txtName = (TextView) view.findViewById(R.id.txtName);
            }
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_edit_user_story_selected, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

            if(isUser){
                // Users are shown by looking up the stored id; if the lookup returns null, the
                // name text is left unchanged.
                UserInfo info = PaperUtils.getUserInfo(mUserList.get(position));
                if(info != null)
                    holder.txtName.setText("@"+info.user_name);
            }else{
                holder.txtName.setText("#"+mTagList.get(position));
            }

            // Removes by the bound position. For example, with tags [a, b, c], tapping "#b" at
            // position 1 leaves [a, c]. refreshList then rebinds every row, so the stored
            // positions stay current.
            holder.layoutHolder.setOnClickListener(view -> {
                if(isUser){
                    mUserList.remove(position);
                }else{
                    mTagList.remove(position);
                }
                refreshList(isUser);
            });
        }

        @Override
        public int getItemCount() {
            if(isUser){
                return mUserList.size();
            }
            return mTagList.size();
        }
    }


    // user search list adapter
    private class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.MyViewHolder> {

        /**
         * Replaced wholesale by setList on each refreshSearchList; it is never edited in place.
         */
        private List<UserInfo> list = new ArrayList<>();

        public void setList(List<UserInfo> list){
            this.list = list;
        }

        class MyViewHolder extends RecyclerView.ViewHolder{
            LinearLayout layoutHolder;
            ImageView imgProfile, imgSelected;
            TextView txtUserName;

            MyViewHolder(View view){
                super(view);
                layoutHolder = (LinearLayout) view.findViewById(R.id.layoutHolder);
                imgProfile = (ImageView) view.findViewById(R.id.imgProfile);
                imgSelected = (ImageView) view.findViewById(R.id.imgSelected);
                txtUserName = (TextView) view.findViewById(R.id.txtUserName);
            }
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_select_user_search, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            UserInfo info = list.get(position);

            holder.txtUserName.setText(info.user_name);
            mActivity.showImage(info.profile_photo_url, holder.imgProfile, true);
            // The check mark shows for users whose id is already selected.
            holder.imgSelected.setVisibility(mUserList.contains(info.user_id)?View.VISIBLE:View.GONE);

            //user select action
            holder.layoutHolder.setOnClickListener(view -> {
                //limit max selected users. Maximum 5 users
                if(!mUserList.contains(info.user_id)&&mUserList.size()<5){
                    // Adding a user also hides the search list and clears the name field via
                    // refreshList, which disables the field once five users are chosen.
                    mUserList.add(info.user_id);
                    refreshList(true);
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    /**
     * Dragging the sheet fully down dismisses the fragment.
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

    //setup ui as full height
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        // design_bottom_sheet is the Material library's sheet container inside BottomSheetDialog.
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

            if (layoutParams != null) {
                // Setting the container to the screen height and then expanding makes the sheet
                // fill the screen instead of stopping at its peek height.
                layoutParams.height = mActivity.mScreenHeight;
            }
            bottomSheet.setLayoutParams(layoutParams);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    // update tag and user list
    private void refreshList(boolean isUser){
        // Any change to the selection returns from search results to the selection panel.
        mRootView.findViewById(R.id.layoutSelectSocial).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.recyclerViewSearch).setVisibility(View.GONE);

        //check if reached max user count
        mRootView.findViewById(R.id.editUserName).setEnabled(mUserList.size()<5);
        ((EditText)mRootView.findViewById(R.id.editUserName)).setText("");

        //check if reached max tag count
        mRootView.findViewById(R.id.btnAddTag).setEnabled(mTagList.size()<5);
        // The tag field and its button are enabled only below five tags. The labels read, for
        // example, "3/5" in cyan and, at five, "5/5" in red.
        mRootView.findViewById(R.id.editTag).setEnabled(mTagList.size()<5);
        ((EditText)mRootView.findViewById(R.id.editTag)).setText("");

        //set selected users count
        ((TextView)mRootView.findViewById(R.id.txtSelectedUserCount)).setTextColor(mUserList.size()<5?Color.CYAN:Color.RED);
        ((TextView)mRootView.findViewById(R.id.txtSelectedUserCount)).setText(String.format(Locale.ENGLISH, "%d/%d", mUserList.size(), 5));

        //set selected tags count
        ((TextView)mRootView.findViewById(R.id.txtSelectedTagCount)).setTextColor(mTagList.size()>=5?Color.RED:Color.CYAN);
        ((TextView)mRootView.findViewById(R.id.txtSelectedTagCount)).setText(String.format(Locale.ENGLISH, "%d/%d", mTagList.size(), 5));

        // Only the adapter whose list changed is notified.
        if(isUser){
            mUserAdapter.notifyDataSetChanged();
            // The scroll to the newest chip is delayed 200 ms, so it runs after the notify has
            // been processed; an empty list skips it.
            if(mUserList.size()>0){
                //200ms later, move to last item
                mRootView.findViewById(R.id.recyclerViewUser).postDelayed(() ->
                        ((RecyclerView)mRootView.findViewById(R.id.recyclerViewUser)).
                                scrollToPosition(mUserList.size()-1), 200);
            }
        }else {
            mTagAdapter.notifyDataSetChanged();
            if (mTagList.size() > 0) {
                //200ms later, move to last item
                mRootView.findViewById(R.id.recyclerViewTag).postDelayed(() ->
                        ((RecyclerView) mRootView.findViewById(R.id.recyclerViewTag)).
                                scrollToPosition(mTagList.size() - 1), 200);
            }
        }
    }

    // update search user list
    private void refreshSearchList(){
        // An empty result shows the selection panel instead of an empty list.
        if(!mUserMap.isEmpty()){
            mRootView.findViewById(R.id.layoutSelectSocial).setVisibility(View.GONE);
            mRootView.findViewById(R.id.recyclerViewSearch).setVisibility(View.VISIBLE);

            // The adapter gets a fresh list of the map's values, in HashMap order, not sorted by
            // name.
            mSearchAdapter.setList(new ArrayList<>(mUserMap.values()));
            mSearchAdapter.notifyDataSetChanged();
        }else{
            mRootView.findViewById(R.id.layoutSelectSocial).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.recyclerViewSearch).setVisibility(View.GONE);
        }
    }

    //search cached users, then query the server
    private void doSearchUser(String user_name){
        //clear search result
        mUserMap.clear();
        // Bumping the sequence makes any query still in flight discard its result.
        mSearchSeq++;

        // Empty text or the user's own name skips both searches; the map is already cleared, so
        // the selection panel returns.
        if(!TextUtils.isEmpty(user_name)&&!user_name.equalsIgnoreCase(Global.myInfo.user_name)){
            //search needs at least 3 characters
            if(user_name.length()<3){
                // One or two characters shake the field, show a toast and return before
                // refreshSearchList, so the screen is not switched.
                mActivity.setShakeAnimation(mRootView.findViewById(R.id.editUserName));
                mActivity.showToast(String.format(mActivity.getString(R.string.alert_min_characters), 3));
                return;
            }

            for(UserInfo info : Global.userMap.values()){
                // Local matching is a substring test on the lowercased name and excludes the user
                // themself; for example, "ann" matches "joanna".
                if(!mActivity.isMe(info.user_id)&&info.user_name.toLowerCase().contains(user_name)){
                    mUserMap.put(info.user_id, info);
                }
            }

            // Local matches are shown first by refreshSearchList, and server matches are merged in
            // when the query completes.
            searchUserTask(user_name);
        }

        refreshSearchList();
    }

    private void searchUserTask(String user_name){
        // Firestore returns non-deleted users whose keyword_list holds an element equal to the
        // whole lowercased term, which is an exact element match unlike the local substring test.
        Query query = mActivity.mFirebaseFirestore.collection("user_detail").whereEqualTo("is_deleted", false).
                whereArrayContains("keyword_list", user_name.toLowerCase());

        mRootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.btnClear).setVisibility(View.GONE);
        // Captures the sequence of this search so the callback can tell whether a newer search has
        // started.
        final int seq = mSearchSeq;
        query.get().addOnCompleteListener(task -> {
            // The progress bar and clear button are restored even for stale or failed responses.
            mRootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
            mRootView.findViewById(R.id.btnClear).setVisibility(View.VISIBLE);

            if(task.isSuccessful() && seq == mSearchSeq){
                // Results are merged into the cache-based list rather than replacing it. A
                // response from an older, slower query is ignored once a newer search has
                // cleared the map.
                for(DocumentSnapshot document : task.getResult().getDocuments()){
                    try {
                        UserInfo info = document.toObject(UserInfo.class);
                        // Documents that fail to map, or that are the user themself, are skipped;
                        // an exception on one document does not stop the rest.
                        if (info == null || mActivity.isMe(info.user_id)) {
                            continue;
                        }

                        // The fresh document replaces any cached copy in the global cache and in
                        // this search's results.
                        Global.userMap.remove(info.user_id);
                        Global.userMap.put(info.user_id, info);
                        mUserMap.remove(info.user_id);
                        mUserMap.put(info.user_id, info);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                // The updated global cache is persisted before the list is redrawn.
                PaperUtils.saveUserMap();
                refreshSearchList();
            }
        });
    }
}
