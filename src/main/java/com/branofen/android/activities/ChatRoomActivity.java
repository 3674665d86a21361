/*
 * Shows the signed-in user's chat rooms from the Firestore "chat_room" collection, split at
 * mCurTimestamp, the moment the activity was built. Rooms last active at or before that moment are
 * paged in 18 at a time, with one snapshot listener per page feeding mOldMap. A single live
 * listener feeds later rooms into mNewMap. Every listener removes a room id from both maps before
 * storing it, so each room sits in at most one map. refreshList merges the maps into the adapter
 * and starts the live listener 1.5 seconds after the first refresh. Block, unblock and delete go
 * through callable functions that patch the maps on success, and onDestroy removes all listeners.
 */
package com.branofen.android.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.ChatRoomInfo;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChatRoomActivity extends BaseActivity {
    /**
     * Live listener for rooms whose last_at is after mCurTimestamp. It stays null until
     * getNewChatRoomListTask attaches it, and being non-null also stops a second one from being
     * attached.
     */
    private ListenerRegistration        mNewSnapshotListener    = null;
    /**
     * One registration per older page, in request order, so a page's index here equals the page
     * number captured in getOldChatRoomListTask.
     */
    private List<ListenerRegistration>  mSnapshotListenerList   = new ArrayList<>();
    /**
     * Fixed split point: the paged query takes last_at <= this value and the live query takes
     * last_at > it. When a room's last_at moves past it, the paged listener reports it REMOVED and
     * the live listener picks it up.
     */
    private Timestamp                   mCurTimestamp           = Timestamp.now();

    /**
     * Rooms from the live query, keyed by room_id.
     */
    private HashMap<String, ChatRoomInfo> mNewMap               = new HashMap<>();
    /**
     * Rooms from the paged queries, keyed by room_id. Its size also drives the bottom-of-list
     * checks.
     */
    private HashMap<String, ChatRoomInfo> mOldMap               = new HashMap<>();
    private MyAdapter                   mAdapter                = new MyAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room);

        commonInit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Drops the user-info callback set in onResume, so the banner is not touched while the
        // screen is paused.
        mApp.mGetUserInfoListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each time the own user info arrives, shows the requested-chat banner when the count is
        // positive and hides it when the count is zero, wiring the tap to the requested-chat list.
        mApp.setUserInfoListener(Global.myId, () -> {
            if (Global.myInfo.requested_chat_count > 0) {
                findViewById(R.id.layoutTopRequestedChat).setVisibility(View.VISIBLE);
                setTextOnView(R.id.txtRequestedChatCount, Global.myInfo.requested_chat_count);
                findViewById(R.id.layoutTopRequestedChat).setOnClickListener(view -> gotoSimpleUserListActivity(SimpleUserListActivity.TYPE_REQUESTED_CHAT));
            } else {
                findViewById(R.id.layoutTopRequestedChat).setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing every registration stops Firestore callbacks from touching this finished
        // activity. Exceptions are caught so super.onDestroy still runs.
        try {
            if (mNewSnapshotListener != null) {
                mNewSnapshotListener.remove();
                mNewSnapshotListener = null;
            }

            for (ListenerRegistration listener : mSnapshotListenerList) {
                listener.remove();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void initView() {
        findViewById(R.id.txtTitle).setVisibility(View.GONE);
        findViewById(R.id.layoutChatMapSetting).setVisibility(View.VISIBLE);

        Switch switchChatMap = findViewById(R.id.switchChatMap);
        switchChatMap.setChecked(Global.myInfo.use_chatmap);
        // Turning the switch on saves the preference, closes this list and opens the map view
        // instead. Turning it off only saves the preference.
        switchChatMap.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mApp.setUserProfileTask("use_chatmap", isChecked);
            if (isChecked) {
                finish();
                startActivity(new Intent(this, ChatMapActivity.class));
            }
        });

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // 18 equals the page size, so fewer than 18 old rooms means the first page was
                // already short. canScrollVertically(1) being false means the list is at its
                // bottom.
                if (mOldMap.size() >= 18 && !recyclerView.canScrollVertically(1)) {
                    getOldChatRoomListTask();
                }
            }
        });

        // Requests the first page. mStartAfter is still null here, so the query starts at the
        // newest old room.
        getOldChatRoomListTask();
    }

    /**
     * Shows the empty text only when both maps are empty.
     */
    private void refreshList() {
        if (mOldMap.isEmpty() && mNewMap.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);
            mAdapter.refreshList();
        }

        // The live listener starts only after a refresh has run. Several refreshes can post
        // several delayed starts, but getNewChatRoomListTask's null check keeps just one listener.
        if (mNewSnapshotListener == null) {
            mRecyclerView.postDelayed(this::getNewChatRoomListTask, 1500L);
        }
    }

    @Override
    public void activityFinish() {
        finish();
    }

    private String getLastAt(Timestamp timestamp) {
        // A room without last_at shows no time.
        if (timestamp == null) return "";

        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH);
        String time = formatter.format(timestamp.toDate());
        String curTime = formatter.format(new Date());

        // The first 10 characters are the dd.MM.yyyy part. A message from today at 09:05 shows
        // "09:05" (the text after the space at index 10), while one from an earlier day shows only
        // its dd.MM.yyyy date.
        if (time.substring(0, 10).equals(curTime.substring(0, 10))) {
            return time.substring(11);
        } else {
            return time.substring(0, 10);
        }
    }

    private void showOperationDialog(ChatRoomInfo info) {
        // Three cases: an unblocked room offers block and delete; a room the user blocked offers
        // unblock and delete; a room blocked by the partner shows no dialog at all.
        String[] items;
        if (TextUtils.isEmpty(info.blocked_by)) {
            items = new String[] {getString(R.string.block_account), getString(R.string.delete_conversation)};
        } else if (Global.myId.equals(info.blocked_by)) {
            items = new String[] {getString(R.string.unblock_account), getString(R.string.delete_conversation)};
        } else {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, (dialog, which) -> {
            if (which == 0) {
                // Item 0 is block or unblock. shouldBlock is true unless the current user is the
                // blocker, which matches the first case above.
                boolean shouldBlock = !Global.myId.equals(info.blocked_by);
                showConfirmDialog(shouldBlock? R.string.confirm_block_account : R.string.confirm_unblock_account, (dialog1, which1) -> {
                    setBlockAccountTask(info, shouldBlock);
                }, null);
            } else {
                showConfirmDialog(R.string.confirm_delete, (dialog1, which1) -> {
                    deleteChatRoomTask(info);
                }, null);
            }
        });
        builder.show();
    }

    private void deleteChatRoomTask(ChatRoomInfo info) {
        // Offline or signed-out attempts end here before any request or progress dialog.
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }
        if (!isLoggedIn(false)) return;

        Map<String, Object> data = new HashMap<>();
        data.put("user_id", Global.myId);
        data.put("partner_id", info.partner_id);
        showProgressDialog();
        mApp.callFunctionTask("setDeleteChatRoom", data, (success, result) -> {
            hideProgressDialog();
            if (success) {
                // The room is dropped from both maps because it may be in either. The local lists
                // change only after the function reports success.
                mOldMap.remove(info.room_id);
                mNewMap.remove(info.room_id);

                refreshList();
            }
        });
    }

    /**
     * Sends the block or unblock request and, on success, mirrors the new blocked_by value
     * locally.
     */
    private void setBlockAccountTask(ChatRoomInfo info, boolean shouldBlock) {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }
        if (!isLoggedIn(false)) return;

        Map<String, Object> data = new HashMap<>();
        data.put("user_id", Global.myId);
        data.put("partner_id", info.partner_id);
        data.put("is_block", shouldBlock);
        showProgressDialog();
        mApp.callFunctionTask("setBlockAccount", data, (success, result) -> {
            hideProgressDialog();
            if (success) {
                // An empty blocked_by marks the room unblocked, which is the state
                // onBindViewHolder and showOperationDialog test with TextUtils.isEmpty.
                info.blocked_by = shouldBlock? Global.myId : "";
                // The room is re-stored only in a map that already holds it, so blocking never
                // adds a room to a map.
                if (mOldMap.containsKey(info.room_id)) {
                    mOldMap.remove(info.room_id);
                    mOldMap.put(info.room_id, info);
                }
                if (mNewMap.containsKey(info.room_id)) {
                    mNewMap.remove(info.room_id);
                    mNewMap.put(info.room_id, info);
                }
                // Rebinds so the row switches between its normal and blocked layouts.
                refreshList();
            }
        });
    }

    private void getOldChatRoomListTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }
        // A null cursor with old rooms already loaded means the last page was short, so there is
        // nothing further to fetch. A null cursor with an empty map is the first page.
        if (mStartAfter == null && mOldMap.size() > 0) return;   //reached bottom
        // showLoading receives the cursor and can veto the request.
        if (!showLoading(mStartAfter)) return;

        Query query = mFirebaseFirestore.collection("chat_room")
                .whereEqualTo("user_id", Global.myId)
                .whereLessThanOrEqualTo("last_at", mCurTimestamp)
                .orderBy("last_at", Query.Direction.DESCENDING);

        // Later pages start after the oldest document of the previous newest page.
        if (mStartAfter != null) query = query.startAfter(mStartAfter);
        // Only the newest page moves the cursor: an earlier page's listener firing again after an
        // edit must not send paging back to that page.
        int page = mSnapshotListenerList.size();

        ListenerRegistration snapshotListener = query.limit(18L)
                .addSnapshotListener((snapshots, error) -> {
                    hideLoading(error);
                    if (error != null || snapshots == null) return;
                    // This is evaluated when the callback runs, after this page's registration has
                    // been appended at the end of the method. A later page added since then makes
                    // this false.
                    boolean isNewestPage = page == mSnapshotListenerList.size() - 1;

                    HashSet<String> userIdSet = new HashSet<>();
                    for (DocumentSnapshot snapshot : snapshots.getDocuments()) {
                        try {
                            ChatRoomInfo info = snapshot.toObject(ChatRoomInfo.class);
                            if (info != null) {
                                // Removing from both maps first keeps the room in one map only,
                                // and moves it back to old if this query now returns it.
                                mOldMap.remove(info.room_id);
                                mNewMap.remove(info.room_id);
                                mOldMap.put(info.room_id, info);
                                userIdSet.add(info.partner_id);
                                // Documents arrive newest first, so after the loop the cursor
                                // holds this page's oldest room.
                                if (isNewestPage) mStartAfter = snapshot;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    //remove deleted items, and rooms that moved to the new query, which may already
                    //have put them in mNewMap
                    for (DocumentChange change : snapshots.getDocumentChanges()) {
                        if (change.getType() == DocumentChange.Type.REMOVED) {
                            try {
                                String roomId = change.getDocument().getId();
                                mOldMap.remove(roomId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // A short newest page, for example 7 documents after a full 18, clears the
                    // cursor so the next scroll request stops at the bottom check.
                    if (isNewestPage && snapshots.getDocuments().size() < 18) {
                        mStartAfter = null;
                    }
                    // Fetches the partners of this page's rooms and rebinds rows when done, since
                    // rows read partner data from PaperUtils.
                    mApp.getUserInfoTask(userIdSet, () -> {
                        mAdapter.notifyDataSetChanged();
                    });

                    // Runs before the user info arrives, so rows first bind with whatever partner
                    // data is already stored.
                    refreshList();
                });
        mSnapshotListenerList.add(snapshotListener);
    }

    /**
     * Watches rooms updated after mCurTimestamp with no limit, so every newer room is delivered in
     * one listener.
     */
    private void getNewChatRoomListTask() {
        if (!Utils.isConnectingToInternet(this)) {
            // Offline it returns without a toast. Only a later refreshList schedules another try.
            return;
        }
        // The delayed start may come after the user left the screen; nothing removes a listener then.
        if (mNewSnapshotListener != null || isDestroyed()) return;

        mNewSnapshotListener = mFirebaseFirestore.collection("chat_room")
                .whereEqualTo("user_id", Global.myId)
                .whereGreaterThan("last_at", mCurTimestamp)
                .orderBy("last_at", Query.Direction.DESCENDING)
                .addSnapshotListener((snapshots, error) -> {
                    if (error != null || snapshots == null)
                        return;

                    HashSet<String> userIdSet = new HashSet<>();
                    for (DocumentSnapshot snapshot : snapshots.getDocuments()) {
                        try {
                            ChatRoomInfo info = snapshot.toObject(ChatRoomInfo.class);
                            if (info != null) {
                                // A room whose last_at passed mCurTimestamp leaves mOldMap and
                                // lands here, so it is shown once.
                                mOldMap.remove(info.room_id);
                                mNewMap.remove(info.room_id);
                                mNewMap.put(info.room_id, info);
                                userIdSet.add(info.partner_id);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    //remove deleted items
                    for (DocumentChange change : snapshots.getDocumentChanges()) {
                        if (change.getType() == DocumentChange.Type.REMOVED) {
                            try {
                                String roomId = change.getDocument().getId();
                                // Removed from both maps because the room may have been stored by
                                // either query.
                                mOldMap.remove(roomId);
                                mNewMap.remove(roomId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // As with the paged query, rows are redrawn once partner info for these rooms
                    // is fetched.
                    mApp.getUserInfoTask(userIdSet, () -> {
                        mAdapter.notifyDataSetChanged();
                    });

                    refreshList();
                });
    }

    /**
     * Binds rooms from both maps. Its list is replaced wholesale on each refreshList rather than
     * edited in place.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        private List<ChatRoomInfo>  list = new ArrayList<>();

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder, layoutLast;
            ImageView imgProfile, imgReadFlag, imgLastType;
            CircleImageView imgStatus;
            ImageView imgBlocked;
            TextView txtUserName, txtLastContent, txtLastAt, txtUnreadCount;

            public MyViewHolder(View view) {
                super(view);

                layoutHolder = view.findViewById(R.id.layoutHolder);
                layoutLast = view.findViewById(R.id.layoutLast);
                imgProfile = view.findViewById(R.id.imgProfile);
                imgReadFlag = view.findViewById(R.id.imgReadFlag);
                imgLastType = view.findViewById(R.id.imgLastType);
                imgStatus = view.findViewById(R.id.imgStatus);
                imgBlocked = view.findViewById(R.id.imgBlocked);
                txtUserName = view.findViewById(R.id.txtUserName);
                txtLastContent = view.findViewById(R.id.txtLastContent);
                txtLastAt = view.findViewById(R.id.txtLastAt);
                txtUnreadCount = view.findViewById(R.id.txtUnreadCount);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_chat_room, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            ChatRoomInfo info = list.get(position);
            // Partner data may not be stored yet. The picture and name are then left unset until
            // the rebind after getUserInfoTask.
            UserInfo user = PaperUtils.getUserInfo(info.partner_id);
            if (user != null) {
                // Prefers the thumbnail and falls back to the full profile photo when the
                // thumbnail is empty.
                showImage(!TextUtils.isEmpty(user.thumbnail_url)? user.thumbnail_url : user.profile_photo_url, holder.imgProfile, true);
                holder.txtUserName.setText(user.user_name);
            }
            // The status dot is drawn from a colour resource chosen by the partner's online flag.
            holder.imgStatus.setImageDrawable(ContextCompat.getDrawable(mContext, info.partner_is_online? R.color.online_color : R.color.offline_color));

            if (TextUtils.isEmpty(info.blocked_by)) {
                holder.layoutLast.setVisibility(View.VISIBLE);
                holder.imgBlocked.setVisibility(View.GONE);
                // The read tick appears only when there is a last message. It is blue once read
                // and dark gray otherwise.
                if (!TextUtils.isEmpty(info.last_content)) {
                    holder.imgReadFlag.setVisibility(View.VISIBLE);
                    holder.imgReadFlag.setImageTintList(ContextCompat.getColorStateList(mContext, info.is_read ? R.color.blue_color : R.color.gray_dark_color));
                } else {
                    holder.imgReadFlag.setVisibility(View.GONE);
                }
                // last_type: 1 = photo, 2 = video, otherwise text
                if (info.last_type == 1) {
                    holder.imgLastType.setVisibility(View.VISIBLE);
                    holder.imgLastType.setImageResource(R.drawable.ic_chat_photo);
                    holder.txtLastContent.setText("Photo");
                } else if (info.last_type == 2) {
                    holder.imgLastType.setVisibility(View.VISIBLE);
                    holder.imgLastType.setImageResource(R.drawable.ic_chat_video);
                    holder.txtLastContent.setText("Video");
                } else {
                    holder.imgLastType.setVisibility(View.GONE);
                    holder.txtLastContent.setText(info.last_content);
                }
                holder.txtLastAt.setText(getLastAt(info.last_at));
                // A positive unread count bolds the name and shows the count. Zero restores the
                // normal style, which a recycled row needs.
                if (info.unread_count > 0) {
                    holder.txtUserName.setTypeface(null, Typeface.BOLD_ITALIC);
                    holder.txtUnreadCount.setVisibility(View.VISIBLE);
                    holder.txtUnreadCount.setText(String.valueOf(info.unread_count));
                } else {
                    holder.txtUserName.setTypeface(null, Typeface.NORMAL);
                    holder.txtUnreadCount.setVisibility(View.GONE);
                }

                holder.layoutHolder.setOnClickListener(v -> gotoChatMessageActivity(info.partner_id));
                holder.layoutHolder.setOnLongClickListener(v -> {
                    showOperationDialog(info);
                    return true;
                });
            } else {
                holder.layoutLast.setVisibility(View.GONE);
                holder.imgBlocked.setVisibility(View.VISIBLE);
                holder.imgReadFlag.setVisibility(View.GONE);
                holder.txtUserName.setTypeface(null, Typeface.NORMAL);
                // The blocker sees their own notice, while the blocked side sees the partner's
                // name, or an empty name when partner data is missing.
                if (Global.myId.equals(info.blocked_by)) {
                    holder.txtLastContent.setText(R.string.desc_you_have_blocked_this_conversation);
                } else {
                    holder.txtLastContent.setText(String.format(getString(R.string.alert_you_are_blocked_by_), user != null ? user.user_name : ""));
                }

                // A tap still opens the dialog, which only shows when the current user is the
                // blocker.
                holder.layoutHolder.setOnClickListener(v -> showOperationDialog(info));
                // A recycled row may still hold the long press of the unblocked room it showed.
                holder.layoutHolder.setOnLongClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Each room id is in only one map, so joining both lists gives no duplicates. HashMap
         * order is arbitrary, so the displayed order comes entirely from lastAtComparator.
         */
        public void refreshList() {
            ArrayList<ChatRoomInfo> oldList = new ArrayList<>(mOldMap.values());
            ArrayList<ChatRoomInfo> newList = new ArrayList<>(mNewMap.values());
            list = new ArrayList<>();
            list.addAll(newList);
            list.addAll(oldList);
            Collections.sort(list, new ChatRoomInfo.lastAtComparator());
            notifyDataSetChanged();
        }
    }
}
