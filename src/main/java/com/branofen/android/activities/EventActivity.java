/*
 * Lists upcoming events for the current genre, lets the user narrow a multi-entry genre to one
 * sub-genre through a horizontal strip of genre chips, and lets the user mark an event as
 * attending or maybe. The event list is rebuilt by refreshList from Global.eventMap, keeping
 * events that are still in the future, match the genre, are near the user and contain the keyword.
 * Global.curGenreIndex and mStrSubGenreName are shared state: the chip strip, the back button and
 * getGenreName all read them, and getGenreName must succeed before any list or keyword search is
 * produced. onResume registers app-level listeners that refresh the list, and onPause clears them.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.graphics.Rect;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.Constants;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.LocationUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.UiUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.listeners.OnKeywordActionListener;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.rey.material.widget.Button;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class EventActivity extends BaseSearchBarActivity implements MyActivityResultListener {
    /*****************************************************************************
     * Members
     *****************************************************************************/
    private String mStrSubGenreName = "";
    /**
     * Written only by getGenreName; it holds the genre label that refreshList filters on.
     */
    private String mStrGenreName = "";

    private GenreAdapter mGenreAdapter = new GenreAdapter();
    private MyAdapter mAdapter = new MyAdapter();
    /**
     * The rows that MyAdapter shows. refreshList replaces this reference with a new list, and the
     * adapter reads the field again on each call.
     */
    private List<MediaInfo> mEventList = new ArrayList<>();
    /*****************************************************************************
     * Activity Overrides
     *****************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        commonInit();
        setBottomBar();
    }

    @Override
    protected void onPause() {
        // Clears both listener fields that onResume sets, so registration and removal stay paired
        // across pause and resume.
        super.onPause();
        mApp.mGetUserInfoListener = null;
        mApp.mGetLiveEventListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isLoggedIn(false)) {
            // Only a logged-in user gets the unread-notification refresh; a logged-out user has no
            // Global.myId to listen on.
            mApp.setUserInfoListener(Global.myId, () -> refreshUnreadNotificationCount());
        }

        // The dialog is shown before the listener is registered and is hidden only inside that
        // listener's callback, which also rebuilds the list from the event data.
        showProgressDialog();
        mApp.setLiveEventListener(() -> {
            hideProgressDialog();
            refreshList();
        });
    }

    /*****************************************************************************
     * initView Override
     *****************************************************************************/
    @Override
    public void initView() {
        // -1 is the value the back button stores before finishing. It is reset to 0 here because
        // every GENRE_LIST lookup below indexes with it.
        if (Global.curGenreIndex == -1) {
            Global.curGenreIndex = 0;
        }

        // A genre row with one entry has no sub-genres, so that entry becomes the sub-genre at
        // once and getGenreName can succeed without a chip tap.
        if (Constants.GENRE_LIST[Global.curGenreIndex].length == 1) {
            mStrSubGenreName = Constants.GENRE_LIST[Global.curGenreIndex][0];
        }

        RecyclerView recyclerViewGenre = UiUtils.setupRecyclerView(findViewById(R.id.recyclerViewGenre));
        recyclerViewGenre.setLayoutManager(new MyLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewGenre.setAdapter(mGenreAdapter);
        // The chip count depends on mStrSubGenreName, which was just settled above.
        mGenreAdapter.notifyDataSetChanged();

        mRecyclerView.setAdapter(mAdapter);
        // Both pull-to-refresh and tapping the "no data" text run reloadData, which clears the
        // keyword before rebuilding.
        mWaveSwipeRefreshLayout.setOnRefreshListener(this::reloadData);

        findViewById(R.id.txtNoData).setOnClickListener(view -> reloadData());
        findViewById(R.id.btnGenreBack).setOnClickListener(view -> {
            if (Global.curGenreIndex == -1) {
                return;
            }

            // With a sub-genre picked in a multi-entry genre, back only clears the pick.
            // getItemCount then shows the full chip strip again, and the event list is emptied
            // until a new chip is chosen.
            if (!TextUtils.isEmpty(mStrSubGenreName) && Constants.GENRE_LIST[Global.curGenreIndex].length != 1) {
                mStrSubGenreName = "";
                mEventList.clear();
                mGenreAdapter.notifyDataSetChanged();
                mAdapter.notifyDataSetChanged();
            } else {
                // Otherwise back leaves the screen and resets the genre index to -1, which the
                // adapters and initView treat as "start from index 0".
                Global.curGenreIndex = -1;
                finish();
            }
        });
        findViewById(R.id.layoutNotification).setOnClickListener(view -> gotoNotificationActivity());

        // hide the bottom bar while the soft keyboard is shown
        findViewById(R.id.layoutRoot).getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // The visible frame shrinks when the soft keyboard opens. For example, with a root
            // height of 2000 and outRect.bottom of 1200, diffHeight is 800, which is more than 300
            // (15%), so the bar is hidden.
            Rect outRect = new Rect();
            findViewById(R.id.layoutRoot).getWindowVisibleDisplayFrame(outRect);

            int height = findViewById(R.id.layoutRoot).getRootView().getHeight();
            int diffHeight = height - outRect.bottom;

            if (diffHeight > height * 0.15) {
                findViewById(R.id.layoutBottomBar).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layoutBottomBar).setVisibility(View.VISIBLE);
            }
        });

        initSearchBar(new OnKeywordActionListener() {
            @Override
            public void onSearchBarOpen() {
            }

            @Override
            public void onChange(String strKeyword) {
                // Each keyword change triggers a search; searchEventListTask ignores keywords
                // shorter than 4 characters.
                searchEventListTask(strKeyword);
            }
        });

        setMyActivityResultListener(this);
        // Builds the first list on entry, with an empty keyword.
        reloadData();
    }

    /*****************************************************************************
     * Methods
     *****************************************************************************/
    private boolean getGenreName() {
        // Returns true only when a full genre label could be built; callers skip filtering or
        // searching when it returns false.
        if (Global.curGenreIndex == -1) {
            mStrGenreName = "";
            return false;
        }

        // The first entry of a genre row is the parent genre name; later entries are its
        // sub-genres.
        String strGenreName = Constants.GENRE_LIST[Global.curGenreIndex][0];
        if (Constants.GENRE_LIST[Global.curGenreIndex].length > 1) {
            // A multi-entry genre needs a chosen sub-genre first, so this returns false and leaves
            // mStrGenreName at its previous value.
            if (TextUtils.isEmpty(mStrSubGenreName)) {
                return false;
            }

            // For example, a row starting with "A" and the sub-genre "B" gives "A / B". A
            // one-entry row keeps just its first entry, with no suffix.
            strGenreName += " / " + mStrSubGenreName;
        }

        mStrGenreName = strGenreName;
        return true;
    }

    private void reloadData() {
        // Resets the keyword both in the shared global that refreshList filters on and in the
        // search box, so the two never disagree after a reload.
        Global.eventKeyword = "";
        setTextOnView(R.id.editTopKeyword, "");

        mEventList.clear();
        // Stops the pull-to-refresh spinner right away; the rebuild below runs synchronously.
        mWaveSwipeRefreshLayout.setRefreshing(false);
        refreshList();
    }

    private void refreshList() {
        // Cleared first so that a failed getGenreName leaves an empty list and the "no data" view.
        mEventList.clear();
        if (getGenreName()) {
            // The label "All" becomes an empty target, which the genre check below treats as
            // matching every event.
            String strTargetGenreName = mStrGenreName.equals("All") ? "" : mStrGenreName;

            List<MediaInfo> mediaList = new ArrayList<>();
            for (MediaInfo mediaInfo : Global.eventMap.values()) {
                // Drops events whose end time is not in the future.
                if (!DateUtils.isFutureDate(mediaInfo.event_end_at)) {
                    continue;
                }

                if (!TextUtils.isEmpty(strTargetGenreName) && !mediaInfo.genre_list.contains(strTargetGenreName)) {
                    continue;
                }

                if (!LocationUtils.isNearEvent(mediaInfo.event_location)) {
                    continue;
                }

                // The event name is lowercased before the check, and Global.eventKeyword is
                // compared as stored.
                if (!mediaInfo.event_name.toLowerCase().contains(Global.eventKeyword)) {
                    continue;
                }

                mediaList.add(mediaInfo);
            }

            mEventList = Utils.sortEventList(mediaList);
        }

        // With no rows, the recycler is hidden and the "no data" text is shown instead, so no
        // notify is needed.
        if (mEventList.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        } else {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
        }
    }

    private String getProfilePhotoUrl(String uid) {
        // Looks up the cached user. If the user is found, the thumbnail is preferred and the full
        // profile photo is the fallback; if the user is not cached, an empty URL is returned.
        UserInfo userInfo = PaperUtils.getUserInfo(uid);
        if (userInfo != null) {
            return !TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.thumbnail_url : userInfo.profile_photo_url;
        }

        return "";
    }

    /*****************************************************************************
     * MyActivityResultListener Overrides
     *****************************************************************************/
    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2002:
                if (resultCode == RESULT_OK) {
                    // Rebuilds the list only when the launched screen reports RESULT_OK; any other
                    // result code leaves the list as it is.
                    reloadData();
                }
                break;
        }
    }

    /*****************************************************************************
     * FireBase Task
     *****************************************************************************/
    private void searchEventListTask(String strKeyword) {
        // check network connectivity
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        // A search needs a chosen location; without one the user is asked to pick a place and
        // nothing is queried.
        if (Global.locationInfo.location == null) {
            showConfirmDialog(R.string.confirm_choose_location, (dialog, which) -> LocationUtils.showPlacePicker(this), null);
            return;
        }

        // A search also needs a complete genre label and a keyword of at least 4 characters;
        // shorter keywords silently return.
        if (!getGenreName() || strKeyword.length() < 4) {
            return;
        }

        // Firestore query for events that are not deleted and whose keyword_list holds the
        // lowercased keyword, newest first.
        Query query = mFirebaseFirestore.collection("media")
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("is_event", true)
                .whereArrayContains("keyword_list", strKeyword.toLowerCase())
                .orderBy("created_at", Query.Direction.DESCENDING);

        showTopSearchProgress();
        query.get().addOnCompleteListener(task -> {
            hideTopSearchProgress();
            if (task.isSuccessful()) {
                HashSet<String> userIDList = new HashSet<>();
                mEventList.clear();
                for (DocumentSnapshot documentSnapshot : task.getResult().getDocuments()) {
                    try {
                        MediaInfo mediaInfo = documentSnapshot.toObject(MediaInfo.class);

                        if (mediaInfo != null) {
                            // The attend and maybe lists are reversed, so the two avatars the rows
                            // show (indices 0 and 1) come from the end of the stored lists.
                            Collections.reverse(mediaInfo.attend_list);
                            Collections.reverse(mediaInfo.maybe_list);
                            mEventList.add(mediaInfo);
                            userIDList.addAll(mediaInfo.attend_list);
                            userIDList.addAll(mediaInfo.maybe_list);
                        }
                    } catch (Exception e) {
                        // A document that fails to map to MediaInfo is logged and skipped, and the
                        // rest of the results are still processed.
                        e.printStackTrace();
                    }
                }

                refreshList();
                // Fetches every attending or maybe user ID at once (the set removes duplicates)
                // and refreshes again when the fetch finishes, so avatars can resolve from the
                // user cache.
                mApp.getUserInfoTask(userIDList, this::refreshList);
            }
        });
    }

    private void attendMaybeTask(int nPosition, boolean isAttend) {
        // isLoggedIn(true) is used here, unlike the false in onResume.
        if (!isLoggedIn(true)) {
            return;
        }

        // check network connectivity
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        Map<String, Object> postData = new HashMap<>();
        // nPosition is the adapter position captured when the row was bound, and it indexes
        // mEventList as it stands when the button is tapped.
        postData.put("event_id", mEventList.get(nPosition).event_id);
        postData.put("user_id", Global.myId);
        // true for the Attend button and false for the Maybe button, both sent to the same server
        // function.
        postData.put("is_attend", isAttend);

        showProgressDialog();
        // The callback only hides the dialog; the row's counts and button colours change only when
        // mEventList is rebuilt.
        mApp.callFunctionTask("attendMaybeEvent", postData, (success, result) -> hideProgressDialog());
    }

    /*****************************************************************************
     * MyAdapter class
     *****************************************************************************/
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_event, parent, false);
            return new MyViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            MediaInfo mediaInfo = mEventList.get(position);

            holder.txtEventName.setText(Utils.setKeyword(mediaInfo.event_name, Global.eventKeyword));
            holder.txtLocation.setText(mediaInfo.event_address);
            holder.txtEventDate.setText(DateUtils.convertDateTime(mediaInfo.event_start_at));
            showImage(!TextUtils.isEmpty(mediaInfo.thumbnail_url) ? mediaInfo.thumbnail_url : mediaInfo.media_url, holder.imgEvent, false);

            holder.txtAttendUserCount.setText(String.valueOf(mediaInfo.attend_list.size()));
            holder.txtMaybeUserCount.setText(String.valueOf(mediaInfo.maybe_list.size()));

            // Rows are recycled, so all avatar views are hidden first and then shown only for the
            // entries that exist, up to two per list.
            holder.imgAttendUser1.setVisibility(View.GONE);
            holder.imgAttendUser2.setVisibility(View.GONE);
            if (mediaInfo.attend_list.size() > 0) {
                holder.imgAttendUser1.setVisibility(View.VISIBLE);
                showImage(getProfilePhotoUrl(mediaInfo.attend_list.get(0)), holder.imgAttendUser1, true);
            }

            if (mediaInfo.attend_list.size() > 1) {
                holder.imgAttendUser2.setVisibility(View.VISIBLE);
                showImage(getProfilePhotoUrl(mediaInfo.attend_list.get(1)), holder.imgAttendUser2, true);
            }

            holder.imgMaybeUser1.setVisibility(View.GONE);
            holder.imgMaybeUser2.setVisibility(View.GONE);
            if (mediaInfo.maybe_list.size() > 0) {
                holder.imgMaybeUser1.setVisibility(View.VISIBLE);
                showImage(getProfilePhotoUrl(mediaInfo.maybe_list.get(0)), holder.imgMaybeUser1, true);
            }

            if (mediaInfo.maybe_list.size() > 1) {
                holder.imgMaybeUser2.setVisibility(View.VISIBLE);
                showImage(getProfilePhotoUrl(mediaInfo.maybe_list.get(1)), holder.imgMaybeUser2, true);
            }

            // The button is drawn as selected when the current user's ID is already in that list.
            if (mediaInfo.attend_list.contains(Global.myId)) {
                holder.btnAttend.setBackgroundResource(R.drawable.box_attend_selected);
                holder.btnAttend.setTextColor(getResources().getColor(R.color.white_color));
            } else {
                holder.btnAttend.setBackgroundResource(R.drawable.box_attend_normal);
                holder.btnAttend.setTextColor(getResources().getColor(R.color.blue_color));
            }

            if (mediaInfo.maybe_list.contains(Global.myId)) {
                holder.btnMaybe.setBackgroundResource(R.drawable.box_attend_selected);
                holder.btnMaybe.setTextColor(getResources().getColor(R.color.white_color));
            } else {
                holder.btnMaybe.setBackgroundResource(R.drawable.box_attend_normal);
                holder.btnMaybe.setTextColor(getResources().getColor(R.color.blue_color));
            }

            // These listeners capture this bind's mediaInfo and position, and they are replaced on
            // every rebind.
            holder.layoutHolder.setOnClickListener(view -> gotoEventDetailActivity(mediaInfo));
            holder.btnAttend.setOnClickListener(view -> attendMaybeTask(position, true));
            holder.btnMaybe.setOnClickListener(view -> attendMaybeTask(position, false));
            // The list click is set only when the list is non-empty; otherwise the recycled row's
            // old listener from an earlier event is cleared.
            if (mediaInfo.attend_list.size() > 0) {
                holder.layoutAttend.setOnClickListener(view -> gotoUserListActivity(UserListActivity.TYPE_ATTEND, mediaInfo.attend_list));
            } else {
                holder.layoutAttend.setOnClickListener(null);
            }

            if (mediaInfo.maybe_list.size() > 0) {
                holder.layoutMaybe.setOnClickListener(view -> gotoUserListActivity(UserListActivity.TYPE_MAYBE, mediaInfo.maybe_list));
            } else {
                holder.layoutMaybe.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return mEventList.size();
        }

        /*****************************************************************************
         * MyAdapter.MyViewHolder class
         *****************************************************************************/
        private class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            RelativeLayout layoutAttend;
            RelativeLayout layoutMaybe;
            ImageView imgEvent;
            ImageView imgAttendUser1;
            ImageView imgAttendUser2;
            ImageView imgMaybeUser1;
            ImageView imgMaybeUser2;

            TextView txtEventName;
            TextView txtEventDate;
            TextView txtLocation;
            TextView txtAttendUserCount;
            TextView txtMaybeUserCount;
            Button btnAttend;
            Button btnMaybe;

            MyViewHolder(View view) {
                super(view);
                layoutHolder = view.findViewById(R.id.layoutHolder);
                layoutAttend = view.findViewById(R.id.layoutAttend);
                layoutMaybe = view.findViewById(R.id.layoutMaybe);
                imgEvent = view.findViewById(R.id.imgEvent);
                imgAttendUser1 = view.findViewById(R.id.imgAttendUser1);
                imgAttendUser2 = view.findViewById(R.id.imgAttendUser2);
                imgMaybeUser1 = view.findViewById(R.id.imgMaybeUser1);
                imgMaybeUser2 = view.findViewById(R.id.imgMaybeUser2);

                txtEventName = view.findViewById(R.id.txtEventName);
                txtEventDate = view.findViewById(R.id.txtEventDate);
                txtLocation = view.findViewById(R.id.txtLocation);
                txtAttendUserCount = view.findViewById(R.id.txtAttendUserCount);
                txtMaybeUserCount = view.findViewById(R.id.txtMaybeUserCount);
                btnAttend = view.findViewById(R.id.btnAttend);
                btnMaybe = view.findViewById(R.id.btnMaybe);
            }
        }
    }

    /*****************************************************************************
     * GenreAdapter class
     *****************************************************************************/
    private class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.MyViewHolder> {
        @NonNull
        @Override
        public GenreAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_event_genre, parent, false);
            return new GenreAdapter.MyViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(@NonNull GenreAdapter.MyViewHolder holder, int position) {
            // Guards against the -1 that the back button writes before finishing, since this code
            // indexes GENRE_LIST.
            if (Global.curGenreIndex == -1) {
                Global.curGenreIndex = 0;
            }

            // With no sub-genre picked, chip position p shows row entry p+1, skipping the parent
            // name at entry 0. A one-entry row shows entry 0. Once a sub-genre is picked, the
            // single chip shows that sub-genre.
            final String strGenreName = TextUtils.isEmpty(mStrSubGenreName) ?
                    (Constants.GENRE_LIST[Global.curGenreIndex][Constants.GENRE_LIST[Global.curGenreIndex].length > 1 ? position + 1 : 0]) :
                    (mStrSubGenreName);
            holder.txtGenreName.setText(strGenreName);
            holder.txtGenreName.setOnClickListener(view -> {
                // Tapping the chip that is already selected does nothing. Any other chip sets the
                // sub-genre, collapses the strip to one chip and reloads the list with a cleared
                // keyword.
                if (!mStrSubGenreName.equals(strGenreName)) {
                    mStrSubGenreName = strGenreName;
                    notifyDataSetChanged();
                    reloadData();
                }
            });
        }

        @Override
        public int getItemCount() {
            if (Global.curGenreIndex == -1) {
                Global.curGenreIndex = 0;
            }
            // For example, a row of 4 entries with no pick gives 3 chips. A picked sub-genre, or a
            // one-entry row, gives exactly 1 chip.
            return TextUtils.isEmpty(mStrSubGenreName) && Constants.GENRE_LIST[Global.curGenreIndex].length > 1 ?
                    (Constants.GENRE_LIST[Global.curGenreIndex].length - 1) :
                    1;
        }

        /*****************************************************************************
         * GenreAdapter.MyViewHolder class
         *****************************************************************************/
        private class MyViewHolder extends RecyclerView.ViewHolder {
            TextView txtGenreName;

            MyViewHolder(View view) {
                super(view);
                txtGenreName = view.findViewById(R.id.txtGenreName);
            }
        }
    }
}
