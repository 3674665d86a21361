/*
 * Runs a one-to-one chat screen with the partner whose id arrives in the EXTRA_ID intent extra.
 * Messages are split at the moment the screen is created. Older ones are paged in from Firestore
 * 18 at a time into one map, and newer ones stream in through a live snapshot listener into a
 * second map. refreshList merges and sorts both maps and adds date and time labels before the
 * adapter draws them. Sending first inserts a local placeholder and then calls a backend function,
 * and picked media is uploaded before its URL is sent. Unread incoming messages are reported as
 * read once per id.
 */
package com.branofen.android.activities;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.App;
import com.branofen.android.R;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.listeners.MyRequestPermissionsResultListener;
import com.branofen.android.structures.ChatMessageInfo;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Receives permission and activity results through the two listener interfaces, which initView
 * registers on itself.
 */
public class ChatMessageActivity extends BaseOpenFromOutsideActivity implements MyRequestPermissionsResultListener, MyActivityResultListener {

    private String mPartnerId;
    /**
     * Fixed split point for the two queries: the paged query takes messages at or before it and
     * the live listener takes only those after it, so each stored message matches exactly one of
     * them.
     */
    private Timestamp mCurTimestamp = Timestamp.now();

    private String mPartnerName = "";
    private String mPartnerProfileUrl = "";

    /**
     * Messages from the paged query, keyed by message_id. Its size also decides whether reaching
     * the top may load another page.
     */
    private HashMap<String, ChatMessageInfo> mOldMap = new HashMap<>();
    /**
     * Messages from the live listener plus local placeholders for messages being sent, keyed by
     * message_id, so a document with the same id replaces its placeholder.
     */
    private HashMap<String, ChatMessageInfo> mNewMap = new HashMap<>();
    /**
     * Merged and sorted list that the adapter reads; refreshList replaces it with a new list on
     * every call.
     */
    private List<ChatMessageInfo> mMessageList = new ArrayList<>();
    /**
     * Media staged for sending: either a freshly picked file with a uri, or a copied media message
     * whose content is already an uploaded URL. An empty instance means nothing is staged.
     */
    private ChatMessageInfo mMediaChatMessageInfo = new ChatMessageInfo();
    /**
     * Ids already passed to setReadChatMessage, so neither query path reports the same message
     * twice.
     */
    private HashSet<String> mSetReadIdSet = new HashSet<>();

    private MyAdapter mAdapter = new MyAdapter();
    /**
     * Null until the live query starts; refreshList uses null as the sign that the query still has
     * to be started.
     */
    private ListenerRegistration mSnapshotListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_message);
        commonInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The global holds the partner id only while this screen is in the foreground; onPause and
        // onDestroy clear it again.
        Global.curChatPartnerId = mPartnerId;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Global.curChatPartnerId = "";
    }

    @Override
    protected void onDestroy() {
        Global.curChatPartnerId = "";

        try {
            if (mSnapshotListener != null) {
                // Removing the registration stops the live query's callbacks, which would
                // otherwise keep calling refreshList after the screen is gone.
                mSnapshotListener.remove();
                mSnapshotListener = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void initView() {
        MyLinearLayoutManager myLinearLayoutManager = new MyLinearLayoutManager(this);
        // Reverse layout with stack-from-end puts index 0 at the bottom of the screen, so
        // scrolling to position 0 shows the bottom message.
        myLinearLayoutManager.setReverseLayout(true);
        myLinearLayoutManager.setStackFromEnd(true);

        mRecyclerView.setLayoutManager(myLinearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // When the list's bottom edge moves up, for example because the view is made shorter, the
        // list jumps back to the bottom message.
        mRecyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (bottom < oldBottom) {
                gotoLastPosition();
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                // Older pages are requested only after a full first page of 18 has loaded; a
                // shorter first page means there is nothing older.
                if (mOldMap.size() < 18) return;
                // canScrollVertically(-1) is false once the top is reached, which in this reversed
                // list is the oldest loaded message.
                if (!view.canScrollVertically(-1))
                    getOldChatMessageListTask();
            }
        });

        findViewById(R.id.editMessage).setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                gotoLastPosition();
        });

        findViewById(R.id.btnGallery).setOnClickListener(v -> MediaUtils.openGallery(this));
        findViewById(R.id.btnSend).setOnClickListener(v -> {
            // Send checks three cases in order. A picked file with a uri is uploaded first, and a
            // copied media message (non-empty message_id) is resent with its existing type and
            // URL. Otherwise the typed text is sent as type 0, and empty text only shakes the
            // field.
            if (mMediaChatMessageInfo.uri != null) {
                uploadFileTask();
            } else if (!TextUtils.isEmpty(mMediaChatMessageInfo.message_id)) {
                sendMessageTask(mMediaChatMessageInfo.type, mMediaChatMessageInfo.content);
            } else {
                String message = getTextFromView(R.id.editMessage);
                if (TextUtils.isEmpty(message))
                    setShakeAnimation(R.id.editMessage);
                else
                    sendMessageTask(0, message);
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(v -> {
            // Closing drops the staged media, so Send goes back to sending the typed text.
            mMediaChatMessageInfo = new ChatMessageInfo();
            hideMedia();
        });
        findViewById(R.id.layoutSayHi).setOnClickListener(v -> {
            sendMessageTask(0, Utils.convertEmoji(getString(R.string.say_hi_emoji)));
            // The greeting panel hides after 200 ms; refreshList also hides it once the list has
            // any message.
            v.postDelayed(() -> v.setVisibility(View.GONE), 200);
        });

        findViewById(R.id.layoutMessage).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutMedia).setVisibility(View.GONE);

        findViewById(R.id.btnSend).setBackgroundResource(R.drawable.bg_chat_send);
        setTextOnView(R.id.txtEmoji, Utils.convertEmoji(getString(R.string.say_hi_emoji)));
        setMyActivityResultListener(this);
        setMyRequestPermissionsResultListener(this);

        mPartnerId = getIntent().getStringExtra("EXTRA_ID");
        // Without a partner id the screen shows a toast and closes before any query runs.
        if (TextUtils.isEmpty(mPartnerId)) {
            showToast(R.string.invalid_info);
            activityFinish();
        } else {
            refreshPartnerInfo();
            // Re-runs refreshPartnerInfo whenever the partner's user info changes, so name, photo
            // and online status stay current.
            mApp.setUserInfoListener(mPartnerId, this::refreshPartnerInfo);

            // Loads the first page of older messages; its refreshList call later starts the live
            // listener.
            getOldChatMessageListTask();
        }
    }

    private void refreshPartnerInfo() {
        // Reads the cached user info. When none is cached, the name and photo URL keep their
        // previous values and no view changes.
        UserInfo partnerInfo = PaperUtils.getUserInfo(mPartnerId);
        if (partnerInfo != null) {
            mPartnerName = partnerInfo.user_name;
            // Prefers the thumbnail URL and falls back to the full profile photo when the
            // thumbnail is empty.
            mPartnerProfileUrl = TextUtils.isEmpty(partnerInfo.thumbnail_url) ? partnerInfo.profile_photo_url : partnerInfo.thumbnail_url;

            showImage(mPartnerProfileUrl, R.id.imgProfile, true);

            setTextOnView(R.id.txtUserName, partnerInfo.user_name);
            setTextOnView(R.id.txtUserStatus, partnerInfo.is_online ? getString(R.string.online) : (getString(R.string.last_online_at) + DateUtils.convertDateTime(partnerInfo.last_online_at, "dd MMM, HH:mm")));

            findViewById(R.id.imgProfile).setOnClickListener(v -> gotoProfileActivity(mPartnerId));
            findViewById(R.id.layoutPartner).setOnClickListener(v -> gotoProfileActivity(mPartnerId));
        }
    }

    /**
     * Rebuilds the adapter list from both maps, sets the date and time labels and switches between
     * the list and the greeting panel. isGotoLastPosition also scrolls to the bottom message.
     */
    private void refreshList(boolean isGotoLastPosition) {
        List<ChatMessageInfo> tempOldList = new ArrayList<>(mOldMap.values());
        List<ChatMessageInfo> tempNewList = new ArrayList<>(mNewMap.values());

        mMessageList = new ArrayList<>();
        mMessageList.addAll(tempNewList);
        mMessageList.addAll(tempOldList);
        Collections.sort(mMessageList, new ChatMessageInfo.createdAtComparator());

        if (mMessageList.size() > 0) {
            String lastUserId = "";
            String lastDate = "";
            long lastTimestamp = 0;

            // Walks from the highest index down to 0, which in the reversed layout runs from the
            // top of the screen to the bottom, comparing each message with the one drawn just
            // above it.
            for (int i = mMessageList.size() - 1; i >= 0; i--) {
                ChatMessageInfo messageInfo = mMessageList.get(i);
                String strDate = DateUtils.convertDateTime(messageInfo.created_at, "dd.MM.yyy");
                String strTime = DateUtils.convertDateTime(messageInfo.created_at, "hh:mm aa");
                // Show the time when the sender changes or more than five minutes have passed
                if (!lastUserId.equals(messageInfo.sender_id) || lastTimestamp == 0 || messageInfo.created_at.getSeconds() - lastTimestamp > 5 * 60) {
                    // The gap is measured from the message directly above, not from the last one
                    // that got a label. For one sender at 10:00, 10:04 and 10:08, only 10:00 shows
                    // a time, while 10:00 followed by 10:06 labels both.
                    mMessageList.get(i).strTime = strTime;
                }
                // A new calendar day, or the first message walked, gets a date header and always
                // its time as well.
                if (TextUtils.isEmpty(lastDate) || !strDate.equals(lastDate)) {
                    mMessageList.get(i).strDate = strDate;
                    mMessageList.get(i).strTime = strTime;
                }

                lastDate = strDate;
                lastUserId = messageInfo.sender_id;
                lastTimestamp = messageInfo.created_at.getSeconds();
            }

            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.layoutSayHi).setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();

            if (isGotoLastPosition)
                gotoLastPosition();
        } else {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.layoutSayHi).setVisibility(View.VISIBLE);
        }

        // The live listener starts 1.5 s after a refresh. Several refreshes may queue several
        // starts, but getNewChatMessageListTask returns once a listener exists.
        if (mSnapshotListener == null) {
            mRecyclerView.postDelayed(this::getNewChatMessageListTask, 1500);
        }

    }

    private void gotoLastPosition() {
        // The 100 ms delay lets the scroll run after the adapter's pending layout pass.
        mRecyclerView.postDelayed(() -> mRecyclerView.scrollToPosition(0), 100);
    }

    private void showOperationDialog(ChatMessageInfo item) {
        // Delete is offered only for the user's own messages, so index 1 can only mean delete.
        String[] operations = isMe(item.sender_id) ? new String[]{getString(R.string.copy), getString(R.string.delete)} : new String[]{getString(R.string.copy)};

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setItems(operations, (dialog, which) -> {
            if (which == 0) {
                copyMessage(item);
            } else {
                deleteChatMessageTask(item.message_id);
            }
        });
        alertDialog.show();
    }

    private void copyMessage(ChatMessageInfo item) {
        // Text (type 0) is put back into the input field and onto the clipboard; media is staged
        // for resending instead.
        if (item.type == 0) {
            setTextOnView(R.id.editMessage, item.content);
            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), item.content));
            showToast(R.string.alert_text_is_copied);
        } else {
            // The staged object is the list item itself with its message_id set, which makes Send
            // resend its URL without uploading.
            mMediaChatMessageInfo = item;
            showMedia();
        }
    }

    private void showMedia() {
        findViewById(R.id.layoutMessage).setVisibility(View.GONE);
        findViewById(R.id.layoutMedia).setVisibility(View.VISIBLE);

        findViewById(R.id.btnSend).setBackgroundColor(Color.TRANSPARENT);

        // A picked file is shown from its local uri and a copied message from its stored URL.
        showImage(mMediaChatMessageInfo.uri != null ? mMediaChatMessageInfo.uri : mMediaChatMessageInfo.content, R.id.imgThumbnail, false);
        findViewById(R.id.imgVideoMark).setVisibility(mMediaChatMessageInfo.type == 2 ? View.VISIBLE : View.GONE);
    }

    private void hideMedia() {
        findViewById(R.id.layoutMessage).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutMedia).setVisibility(View.GONE);

        findViewById(R.id.btnSend).setBackgroundResource(R.drawable.bg_chat_send);
    }

    @Override
    public void onMyRequestPermissionsResult(int requestCode, boolean boolResult) {
        if (boolResult) {
            // Granting request 1002 reopens the gallery; a denied request does nothing.
            if (requestCode == 1002) {
                MediaUtils.openGallery(this);
            }
        }
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2003 with RESULT_OK and non-null data is handled; any other result
        // leaves the staged media as it was.
        if (requestCode == 2003 && resultCode == RESULT_OK && data != null) {
            try {
                Uri uri = data.getData();
                if (uri != null) {
                    // The picked file counts as a video (type 2) when its resolved path says so,
                    // and as an image (type 1) otherwise.
                    boolean isVideo = MediaUtils.isVideoFile(MediaUtils.getPath(this, uri));

                    mMediaChatMessageInfo = new ChatMessageInfo();
                    mMediaChatMessageInfo.type = isVideo ? 2 : 1;
                    mMediaChatMessageInfo.uri = uri;

                    showMedia();
                }
            } catch (Exception e) {
                // If resolving or checking the path throws, the previously staged media stays in
                // place.
                e.printStackTrace();
            }
        }
    }

    private void uploadFileTask() {
        // Videos go to ChatVideos as .mp4 and images to ChatImages as .jpg. The file name joins
        // the user id and the current date.
        String folder = mMediaChatMessageInfo.type == 2 ? "ChatVideos" : "ChatImages";
        String strFilename = String.format(Locale.ENGLISH, "%s_%s.%s", Global.myId, DateUtils.getCurDate(), mMediaChatMessageInfo.type == 2 ? "mp4" : "jpg");

        showProgressDialog();

        mApp.uploadFileTask(folder, strFilename, mMediaChatMessageInfo.uri, strUrl -> {
            hideProgressDialog();

            // An empty URL sends nothing and leaves the media staged, so pressing Send again
            // repeats the upload.
            if (!TextUtils.isEmpty(strUrl)) {
                sendMessageTask(mMediaChatMessageInfo.type, strUrl);
            }
        });
    }

    private void sendMessageTask(int type, String content) {
        ChatMessageInfo chatMessageInfo = new ChatMessageInfo();

        // The id joins the sender id and the current milliseconds, so sender abc at 1234 ms gets
        // abc_1234.
        chatMessageInfo.message_id = String.format(Locale.ENGLISH, "%s_%d", Global.myId, System.currentTimeMillis());
        chatMessageInfo.sender_id = Global.myId;
        chatMessageInfo.receiver_id = mPartnerId;
        chatMessageInfo.type = type;
        chatMessageInfo.content = content;
        // Flagged as a first message only when the opener passed EXTRA_IS_GET_COIN and no message
        // is listed yet.
        chatMessageInfo.is_first_message_to_new_user = getIntent().getBooleanExtra("EXTRA_IS_GET_COIN", false) && mMessageList.isEmpty();
        // isSending makes the row show a progress bar instead of the read flag until a copy from
        // the live listener replaces it.
        chatMessageInfo.isSending = true;
        chatMessageInfo.created_at = Timestamp.now();

        setTextOnView(R.id.editMessage, "");
        hideMedia();
        mMediaChatMessageInfo = new ChatMessageInfo();

        // The placeholder appears in the list before the backend call returns.
        mNewMap.put(chatMessageInfo.message_id, chatMessageInfo);
        refreshList(true);

        mApp.callFunctionTask("addChatMessage", chatMessageInfo, (success, result) -> {
            if (result instanceof Integer) {
                int value = (int) result;
                // When the partner has blocked the user, the placeholder is removed again; any
                // other result leaves it in place.
                if (value == App.RESULT_USER_BLOCKED_BY_PARTNER) {
                    showToast(String.format(getString(R.string.alert_you_are_blocked_by_), mPartnerName));
                    mNewMap.remove(chatMessageInfo.message_id);
                    refreshList(true);
                }
            }
        });
    }

    private void getOldChatMessageListTask() {
        // Being offline only shows a toast; the query still runs.
        if (!Utils.isConnectingToInternet(this))
            showToast(R.string.fui_no_internet);

        // No cursor while older messages are already loaded means the last page was short, so
        // nothing older is left to fetch.
        if (mStartAfter == null && mOldMap.size() > 0) return;

        if (!showLoading(mStartAfter)) return;

        List<String> roomIds = new ArrayList<>();
        // The room id may be stored in either order, so both orders are queried.
        roomIds.add(Global.myId + "_" + mPartnerId);
        roomIds.add(mPartnerId + "_" + Global.myId);

        Query query = mFirebaseFirestore.collection("chat_message")
                .whereEqualTo("is_deleted", false)
                .whereIn("room_id", roomIds)
                .whereLessThanOrEqualTo("created_at", mCurTimestamp)
                .orderBy("created_at", Query.Direction.DESCENDING);
        if (mStartAfter != null)
            query = query.startAfter(mStartAfter);

        query.limit(18).get()
                .addOnCompleteListener(task -> {
                    hideLoading(task.getException());
                    if (task.isSuccessful()) {
                        String roomId = "";
                        List<String> messageIds = new ArrayList<>();
                        List<DocumentSnapshot> documentSnapshots = task.getResult().getDocuments();

                        for (DocumentSnapshot snapshot : documentSnapshots) {
                            try {
                                ChatMessageInfo item = snapshot.toObject(ChatMessageInfo.class);
                                if (item != null) {
                                    if (isMe(item.receiver_id) && !item.is_read && !mSetReadIdSet.contains(item.message_id)) {
                                        messageIds.add(item.message_id);
                                        mSetReadIdSet.add(item.message_id);
                                        roomId = item.room_id;
                                    }
                                    // Removing the id from both maps first moves a message out of
                                    // the new map when the paged query also returns it.
                                    // mStartAfter ends on the last document and becomes the cursor
                                    // for the next page.
                                    mOldMap.remove(item.message_id);
                                    mNewMap.remove(item.message_id);
                                    mOldMap.put(item.message_id, item);
                                    mStartAfter = snapshot;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // A page with fewer than 18 documents ends paging; a null cursor together
                        // with a non-empty mOldMap blocks further requests.
                        if (documentSnapshots.size() < 18)
                            mStartAfter = null;

                        // The check runs before refreshList rebuilds the list, so only a page that
                        // fills an empty list scrolls to the bottom.
                        refreshList(mMessageList.isEmpty());

                        // roomId comes from the last unread message seen, and every id in the
                        // batch is sent with it.
                        if (!TextUtils.isEmpty(roomId) && messageIds.size() > 0)
                            setReadChatMessageTask(messageIds, roomId);

                    }
                });
    }

    private void getNewChatMessageListTask() {
        // When offline the listener is not started, and nothing retries until refreshList runs
        // again.
        if (!Utils.isConnectingToInternet(this)) return;

        // The delayed start may come after the user left the chat; nothing removes a listener then.
        if (mSnapshotListener != null || isDestroyed()) return;

        List<String> roomIds = new ArrayList<>();
        roomIds.add(Global.myId + "_" + mPartnerId);
        roomIds.add(mPartnerId + "_" + Global.myId);

        Query query = mFirebaseFirestore.collection("chat_message")
                .whereEqualTo("is_deleted", false)
                .whereIn("room_id", roomIds)
                .whereGreaterThan("created_at", mCurTimestamp)
                .orderBy("created_at", Query.Direction.DESCENDING);

        // Each snapshot holds every matching document, not only the changes, so the loop puts all
        // newer messages into mNewMap again each time.
        mSnapshotListener = query.addSnapshotListener((value, error) -> {
            if (error != null || value == null) return;
            String roomId = "";
            List<String> messageIds = new ArrayList<>();
            List<DocumentSnapshot> documentSnapshots = value.getDocuments();
            for (DocumentSnapshot document : documentSnapshots) {
                try {
                    ChatMessageInfo item = document.toObject(ChatMessageInfo.class);
                    if (item != null) {
                        if (isMe(item.receiver_id) && !item.is_read && !mSetReadIdSet.contains(item.message_id)) {
                            messageIds.add(item.message_id);
                            mSetReadIdSet.add(item.message_id);
                            roomId = item.room_id;
                        }
                        mOldMap.remove(item.message_id);
                        mNewMap.remove(item.message_id);
                        mNewMap.put(item.message_id, item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Every snapshot refreshes the list and scrolls to the bottom message.
            refreshList(true);

            if (!TextUtils.isEmpty(roomId) && messageIds.size() > 0)
                setReadChatMessageTask(messageIds, roomId);

        });
    }

    private void setReadChatMessageTask(List<String> messageIds, String roomId) {
        Map<String, Object> params = new HashMap<>();
        params.put("id_list", messageIds);
        params.put("room_id", roomId);
        // sender_id is passed as the partner-then-user pair, the same form as one of the two room
        // ids.
        params.put("sender_id", mPartnerId + "_" + Global.myId);

        mApp.callFunctionTask("setReadChatMessage", params, (success, result) -> {
            if (success) {
                for (String id : messageIds) {
                    // Only messages held in mOldMap are flagged as read locally here.
                    ChatMessageInfo chatMessageInfo = mOldMap.get(id);
                    if (chatMessageInfo != null) {
                        chatMessageInfo.is_read = true;
                        mOldMap.remove(id);
                        mOldMap.put(id, chatMessageInfo);
                    }
                }
                refreshList(false);
            }
        });
    }

    private void deleteChatMessageTask(String messageId) {
        // Nothing is sent to the backend until the user confirms.
        showConfirmDialog(R.string.confirm_delete, (dialog1, which1) -> {
            Map<String, Object> params = new HashMap<>();
            params.put("message_id", messageId);

            showProgressDialog();
            mApp.callFunctionTask("setDeleteChatMessage", params, (success, result) -> {
                hideProgressDialog();
                if (!success) return;

                // The message is removed locally only once the function call has succeeded.
                mOldMap.remove(messageId);
                mNewMap.remove(messageId);
                refreshList(false);
            });
        }, null);
    }

    /**
     * Draws mMessageList; index 0 is the bottom row in the reversed layout.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        class MyViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layoutHolder;
            LinearLayout layoutLeft, layoutRight;
            RelativeLayout layoutLeftMedia, layoutRightMedia;
            TextView txtDate, txtLeftDate, txtRightDate, txtLeftMessage, txtRightMessage;
            ImageView imgProfile, imgReadFlag, imgLeftThumbnail, imgLeftPlay, imgRightThumbnail, imgRightPlay;
            ProgressBar progressBar;

            public MyViewHolder(@NonNull View view) {
                super(view);

                layoutHolder = view.findViewById(R.id.layoutHolder);
                layoutLeft = view.findViewById(R.id.layoutLeft);
                layoutLeftMedia = view.findViewById(R.id.layoutLeftMedia);
                layoutRight = view.findViewById(R.id.layoutRight);
                layoutRightMedia = view.findViewById(R.id.layoutRightMedia);

                txtDate = view.findViewById(R.id.txtDate);
                txtLeftDate = view.findViewById(R.id.txtLeftDate);
                txtLeftMessage = view.findViewById(R.id.txtLeftMessage);
                txtRightDate = view.findViewById(R.id.txtRightDate);
                txtRightMessage = view.findViewById(R.id.txtRightMessage);

                imgProfile = view.findViewById(R.id.imgProfile);
                imgLeftThumbnail = view.findViewById(R.id.imgLeftThumbnail);
                imgLeftPlay = view.findViewById(R.id.imgLeftPlay);
                imgRightThumbnail = view.findViewById(R.id.imgRightThumbnail);
                imgRightPlay = view.findViewById(R.id.imgRightPlay);
                imgReadFlag = view.findViewById(R.id.imgReadFlag);

                progressBar = view.findViewById(R.id.progressBar);
            }
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat_message, parent, false);
            return new MyViewHolder(rowItem);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

            ChatMessageInfo item = mMessageList.get(position);

            if (TextUtils.isEmpty(item.strDate))
                holder.txtDate.setVisibility(View.GONE);
            else {
                holder.txtDate.setVisibility(View.VISIBLE);
                holder.txtDate.setText(item.strDate);
            }

            // Messages addressed to the user are drawn on the left with the partner's photo. All
            // others, including unsent placeholders, are drawn on the right with their send
            // status.
            if (isMe(item.receiver_id)) {
                holder.layoutLeft.setVisibility(View.VISIBLE);
                holder.layoutRight.setVisibility(View.GONE);

                // The photo appears only on rows that carry a time label, so a grouped run of
                // messages shows it once.
                if (TextUtils.isEmpty(item.strTime)) {
                    holder.txtLeftDate.setVisibility(View.GONE);
                    holder.imgProfile.setVisibility(View.GONE);
                } else {
                    holder.txtLeftDate.setVisibility(View.VISIBLE);
                    holder.imgProfile.setVisibility(View.VISIBLE);

                    if (!TextUtils.isEmpty(mPartnerProfileUrl))
                        showImage(mPartnerProfileUrl, holder.imgProfile, true);

                    holder.txtLeftDate.setText(item.strTime);
                }

                if (item.type == 0) {
                    holder.txtLeftMessage.setVisibility(View.VISIBLE);
                    holder.layoutLeftMedia.setVisibility(View.GONE);

                    holder.txtLeftMessage.setText(item.content);
                } else {
                    holder.txtLeftMessage.setVisibility(View.GONE);
                    holder.layoutLeftMedia.setVisibility(View.VISIBLE);

                    // The play mark appears only for type 2 (video); type 1 shows just the
                    // thumbnail.
                    holder.imgLeftPlay.setVisibility(item.type == 2 ? View.VISIBLE : View.GONE);

                    showImage(item.content, holder.imgLeftThumbnail, false);
                }
            } else {
                holder.layoutLeft.setVisibility(View.GONE);
                holder.layoutRight.setVisibility(View.VISIBLE);
                if (item.isSending) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.imgReadFlag.setVisibility(View.GONE);
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.imgReadFlag.setVisibility(View.VISIBLE);
                    // The read flag is blue once the partner has read the message and dark gray
                    // otherwise.
                    holder.imgReadFlag.setImageTintList(ContextCompat.getColorStateList(mContext, item.is_read ? R.color.blue_color : R.color.gray_dark_color));
                }

                if (TextUtils.isEmpty(item.strTime)) {
                    holder.txtRightDate.setVisibility(View.GONE);
                } else {
                    holder.txtRightDate.setVisibility(View.VISIBLE);
                    holder.txtRightDate.setText(item.strTime);
                }

                if (item.type == 0) {
                    holder.txtRightMessage.setVisibility(View.VISIBLE);
                    holder.layoutRightMedia.setVisibility(View.GONE);

                    holder.txtRightMessage.setText(item.content);
                } else {
                    holder.txtRightMessage.setVisibility(View.GONE);
                    holder.layoutRightMedia.setVisibility(View.VISIBLE);

                    holder.imgRightPlay.setVisibility(item.type == 2 ? View.VISIBLE : View.GONE);

                    showImage(item.content, holder.imgRightThumbnail, false);
                }
            }

            // The listeners are set on every bind, so a recycled row always acts on its current
            // item. Only media rows open the viewer, passing the video flag for type 2.
            holder.layoutHolder.setOnClickListener(v -> {
                if (item.type != 0)
                    gotoMediaViewActivity(item.content, item.type == 2);
            });
            holder.layoutHolder.setOnLongClickListener(v -> {
                showOperationDialog(item);
                // Returning true consumes the long press, so the normal click does not also run.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return mMessageList.size();
        }
    }
}
