/*
 * Shows a paged list of one user's posts or events from the Firestore "media" collection, and lets
 * the viewer like, comment on, delete and share each item. initView reads the intent extras and
 * calls reloadData. reloadData clears the list and the page cursor, then getMediaListTask fetches
 * pages of 18 documents; scrolling to the end fetches the next page, and refreshList re-renders
 * after each change. To share a post, a saved copy is reused if one exists; otherwise DownloadTask
 * fetches the file. Items without a download_url are first watermarked with a logo, by FFmpeg for
 * videos or AddLogoTask for photos, before sharePost hands the file to the system chooser.
 */
package com.branofen.android.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.branofen.android.R;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.services.MyChooserIntentReceiver;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.sackcentury.shinebuttonlib.ShineButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

/**
 * Implements MyActivityResultListener so that, once registered in initView, results from screens
 * started here arrive in onMyActivityResult and patch mMediaList in place.
 */
public class ProfileMediaListActivity extends BaseActivity implements MyActivityResultListener {
    /**
     * Set from the EXTRA_ID intent extra. Combined with mIsOrganizer, it decides whether the query
     * matches the owner field user_id or the buyer_list array.
     */
    private String mUserId = "";
    /**
     * Backing data for MyAdapter. refreshList may replace it with a sorted list, and the adapter
     * reads this field on every call, so it sees the replacement.
     */
    private List<MediaInfo> mMediaList = new ArrayList<>();
    private MyAdapter mAdapter = new MyAdapter();
    private boolean mIsOrganizer = false;
    /**
     * True for posts and false for events; it selects the is_event filter, the sort field and the
     * screen title.
     */
    private boolean mIsPost = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_media_list);
        commonInit();
    }

    @Override
    public void initView() {
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fewer than 18 rows means the first page was already short or empty, so there is
                // nothing more to page in; 18 matches the query limit.
                if (mAdapter.getItemCount() < 18)
                    return;
                // canScrollVertically(1) turns false once the last row is in view;
                // getMediaListTask then fetches only if a page cursor remains.
                if (!recyclerView.canScrollVertically(1))
                    getMediaListTask();
            }
        });
        // Pull-to-refresh and a tap on the empty-state text both restart from the first page.
        mWaveSwipeRefreshLayout.setOnRefreshListener(this::reloadData);
        findViewById(R.id.txtNoData).setOnClickListener(v -> reloadData());
        mUserId = getIntent().getStringExtra("EXTRA_ID");
        mIsOrganizer = getIntent().getBooleanExtra("EXTRA_IS_ORGANIZER", false);
        mIsPost = getIntent().getBooleanExtra("EXTRA_IS_POST", false);
        // Without a user id neither query branch has a value to match, so the screen closes with a
        // toast.
        if (TextUtils.isEmpty(mUserId)) {
            showToast(R.string.invalid_info);
            activityFinish();
        } else {
            setMyActivityResultListener(this);
            setTextOnView(R.id.txtTitle, getString(mIsPost ? R.string.posts : R.string.events));
            reloadData();
        }
    }

    /**
     * Clearing the cursor and the list first makes getMediaListTask's guard (cursor set or list
     * empty) pass, so paging restarts from the first page; notifying before the fetch removes the
     * old rows at once.
     */
    private void reloadData() {
        mStartAfter = null;
        mMediaList.clear();
        mAdapter.notifyDataSetChanged();
        getMediaListTask();
    }

    /**
     * Events are re-sorted by Utils.sortEventList on every refresh, and the result replaces
     * mMediaList; posts keep the query's created_at order. An empty list hides the RecyclerView
     * and shows txtNoData instead.
     */
    private void refreshList() {
        if (!mIsPost)
            mMediaList = Utils.sortEventList(mMediaList);
        if (mMediaList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void downloadMedia(MediaInfo postInfo) {
        // The file name is M_<media_id>.mp4 or .jpg in the directory MediaUtils returns for the
        // Videos or Photos folder, e.g. media_id "abc" as a video gives M_abc.mp4. The download
        // and watermark steps write their final output here, so a non-empty file is shared without
        // downloading again.
        File file = new File(String.format(Locale.ENGLISH, "%sM_%s.%s", MediaUtils.getDirectoryPath(postInfo.is_video ? "/BranoFen/Videos/" : "/BranoFen/Photos/"), postInfo.media_id, postInfo.is_video ? "mp4" : "jpg"));
        if (file.exists() && file.length() > 0)
            sharePost(file, postInfo.is_video);
        else if (MediaUtils.checkStoragePermission(mContext))
            new DownloadTask(postInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing when the file does not exist.
     */
    private void sharePost(File file, boolean is_video) {
        if (file.exists()) {
            // The file is exposed through the FileProvider authority made of the package name plus
            // ".provider". FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read that content
            // URI.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(is_video ? "video/mp4" : "image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The createChooser overload that takes an IntentSender exists only from API 22, so
            // older devices get the plain chooser. Newer devices also send a broadcast to
            // MyChooserIntentReceiver once a target is picked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
            } else {
                // From Android 12 a PendingIntent must declare its mutability. It is made mutable
                // so the system can add the chosen component to the broadcast intent.
                final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, MyChooserIntentReceiver.class), flags);
                startActivity(Intent.createChooser(intent, getString(R.string.share), pendingIntent.getIntentSender()));
            }
        }
    }

    @Override
    public void activityFinish() {
        finish();
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results that carry data are handled, and an empty EXTRA_ID is ignored.
        if (resultCode == RESULT_OK && data != null) {
            // Request 3006 returns a media id and a comment count. The matching row's count is
            // updated and only that row is redrawn; an unknown id changes nothing.
            if (requestCode == 3006) {
                String mediaId = data.getStringExtra("EXTRA_ID");
                int commentCount = data.getIntExtra("EXTRA_COUNT", 0);
                if (TextUtils.isEmpty(mediaId))
                    return;

                for (int i = 0; i < mMediaList.size(); i++) {
                    if (mMediaList.get(i).media_id.equals(mediaId)) {
                        mMediaList.get(i).comment_count = commentCount;
                        mAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
            else if (requestCode == 3004) {
                String mediaId = data.getStringExtra("EXTRA_ID");
                if (TextUtils.isEmpty(mediaId))
                    return;
                for (int i = 0; i < mMediaList.size(); i++) {
                    if (mMediaList.get(i).media_id.equals(mediaId)) {
                        mMediaList.remove(i);
                        break;
                    }
                }
                refreshList();
            }
        }
    }

    //---------------------------------------------------------------------------------

    /**
     * getMediaListTask
     */
    private void getMediaListTask() {
        // A missing connection only shows a toast; the request below still runs.
        if (!Utils.isConnectingToInternet(this))
            showToast(R.string.fui_no_internet);
        // The fetch runs for the first page (empty list) or when a cursor remains. After a short
        // last page the cursor is null and the list is non-empty, so further calls do nothing
        // until reloadData.
        if (mStartAfter != null || mMediaList.size() <= 0) {
            // When showLoading returns false, the fetch is skipped.
            if (!showLoading(mStartAfter))
                return;
            // get media list
            Query firestoreCollection = mFirebaseFirestore.collection("media").whereEqualTo("is_deleted", false).whereEqualTo("is_event", !mIsPost);
            // Organizers see media they own; other users see media whose buyer_list contains their
            // id.
            if (mIsOrganizer)
                firestoreCollection = firestoreCollection.whereEqualTo("user_id", mUserId);
            else
                firestoreCollection = firestoreCollection.whereArrayContains("buyer_list", mUserId);
            // Posts are listed newest first by creation time, and events by start time with the
            // latest start first. The same orderBy field is what the startAfter cursor continues
            // from.
            if (mIsPost)
                firestoreCollection = firestoreCollection.orderBy("created_at", Query.Direction.DESCENDING);
            else
                firestoreCollection = firestoreCollection.orderBy("event_start_at", Query.Direction.DESCENDING);

            if (mStartAfter != null)
                firestoreCollection = firestoreCollection.startAfter(mStartAfter);
            // Each page holds at most 18 documents, the same number the scroll listener checks
            // against.
            firestoreCollection.limit(18L).get().addOnCompleteListener(task -> {
                HashSet<String> userIdList = new HashSet<>();
                if (task.isSuccessful()) {
                    for (DocumentSnapshot document : task.getResult().getDocuments()) {
                        try {
                            MediaInfo mediaInfo = document.toObject(MediaInfo.class);
                            if (mediaInfo != null) {
                                // Up to three attendee ids are collected per event, matching the
                                // three avatar slots bound in onBindViewHolder; an attend_list of
                                // 5 ids adds only the first 3.
                                if (mediaInfo.is_event && mediaInfo.attend_list.size() > 0)
                                    userIdList.addAll(mediaInfo.attend_list.subList(0, Math.min(3, mediaInfo.attend_list.size())));
                                mMediaList.add(mediaInfo);
                                // The cursor moves to the last document that parsed, so the next
                                // page starts after it. Documents that fail in toObject are logged
                                // and skipped.
                                mStartAfter = document;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A page shorter than 18 is the last one, and clearing the cursor stops
                    // further fetches. For example, with 18 results and then 7, the second call
                    // leaves mStartAfter null.
                    if (task.getResult().getDocuments().size() < 18)
                        mStartAfter = null;
                    refreshList();
                }
                // This runs on failure too, with an empty id set. Its callback hides the loader,
                // passing any query exception, and refreshes again so rows redraw once the
                // attendee user data has been fetched.
                mApp.getUserInfoTask(userIdList, () -> {
                    hideLoading(task.getException());
                    refreshList();
                });
            });
        }
    }

    /**
     * deletePostTask
     */
    private void deletePostTask(String mediaId) {
        // Only post rows offer delete, so is_event is sent as false; the server function
        // setDeleteMedia performs the deletion while a progress dialog is shown.
        Map<String, Object> params = new HashMap<>();
        params.put("media_id", mediaId);
        params.put("is_event", false);
        showProgressDialog();
        mApp.callFunctionTask("setDeleteMedia", params, (success, result) -> {
            hideProgressDialog();
            if (success) {
                // The item is looked up by id, since the list may have changed while the call was
                // pending.
                for (int i = 0; i < mMediaList.size(); i++) {
                    if (mMediaList.get(i).media_id.equals(mediaId)) {
                        mMediaList.remove(i);
                        break;
                    }
                }
                refreshList();
            }
        });
    }

    /**
     * likeMediaTask
     */
    private void likeMediaTask(int position) {
        // position is the one captured when the row was bound; values outside the current list are
        // ignored.
        if (position < 0 || position >= mMediaList.size())
            return;
        // Stops when isLoggedIn(true) returns false.
        if (!isLoggedIn(true))
            return;
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        MediaInfo mediaInfo = mMediaList.get(position);
        params.put("media_id", mediaInfo.media_id);
        params.put("user_id", Global.myId);
        mApp.callFunctionTask("likeMedia", params, (success, result) -> {
            if (success) {
                // The server result is the new liked state. like_list is updated to match, so the
                // like count and the button agree without a reload.
                mediaInfo.is_liked = (boolean) result;
                if (mediaInfo.is_liked)
                    mediaInfo.like_list.add(Global.myId);
                else
                    mediaInfo.like_list.remove(Global.myId);
                // The item is searched for by object, because its index may have changed while the
                // call was pending; an item that is no longer listed is not redrawn.
                int index = mMediaList.indexOf(mediaInfo);
                if (index >= 0)
                    mAdapter.notifyItemChanged(index);
            }
        }, false);
    }

    //---------------------------------------------------------------------------------

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates row_profile_media without attaching it; the RecyclerView attaches the row
            // itself.
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_profile_media, parent, false);
            return new MyViewHolder(root);
        }

        /**
         * Holds every view of row_profile_media. Each row contains both the large and the small
         * thumbnail card, and onBindViewHolder shows only one of them.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutPastEvent, layoutHolder, layoutAttenders;
            CardView cardViewLargeThumbnail, cardViewSmallThumbnail, cardViewTicket;
            ImageView imgLargeThumbnail, imgSmallThumbnail, imgLargeVideoMark, imgSmallVideoMark, imgAttendUser1, imgAttendUser2, imgAttendUser3;
            TextView txtDate, txtEventName, txtDescription, txtLocation, txtAttends, txtCommentCount, txtLikeCount;
            ShineButton btnLike;
            AppCompatImageButton btnShare, btnComment, btnDelete;

            public MyViewHolder(View itemView) {
                super(itemView);
                layoutPastEvent = itemView.findViewById(R.id.layoutPastEvent);
                layoutHolder = itemView.findViewById(R.id.layoutHolder);
                layoutAttenders = itemView.findViewById(R.id.layoutAttenders);
                cardViewLargeThumbnail = itemView.findViewById(R.id.cardViewLargeThumbnail);
                cardViewSmallThumbnail = itemView.findViewById(R.id.cardViewSmallThumbnail);
                cardViewTicket = itemView.findViewById(R.id.cardViewTicket);
                imgLargeThumbnail = itemView.findViewById(R.id.imgLargeThumbnail);
                imgSmallThumbnail = itemView.findViewById(R.id.imgSmallThumbnail);
                imgLargeVideoMark = itemView.findViewById(R.id.imgLargeVideoMark);
                imgSmallVideoMark = itemView.findViewById(R.id.imgSmallVideoMark);
                imgAttendUser1 = itemView.findViewById(R.id.imgAttendUser1);
                imgAttendUser2 = itemView.findViewById(R.id.imgAttendUser2);
                imgAttendUser3 = itemView.findViewById(R.id.imgAttendUser3);
                txtDate = itemView.findViewById(R.id.txtDate);
                txtEventName = itemView.findViewById(R.id.txtEventName);
                txtDescription = itemView.findViewById(R.id.txtDescription);
                txtLocation = itemView.findViewById(R.id.txtLocation);
                txtAttends = itemView.findViewById(R.id.txtAttends);
                txtCommentCount = itemView.findViewById(R.id.txtCommentCount);
                txtLikeCount = itemView.findViewById(R.id.txtLikeCount);
                btnLike = itemView.findViewById(R.id.btnLike);
                btnShare = itemView.findViewById(R.id.btnShare);
                btnComment = itemView.findViewById(R.id.btnComment);
                btnDelete = itemView.findViewById(R.id.btnDelete);
            }
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Every visibility is set on each bind, because holders are recycled between post and
            // event rows and between the first and later positions.
            MediaInfo mediaInfo = mMediaList.get(position);
            // The layoutPastEvent header appears only on items whose bIsFirstPastEvent flag is
            // set.
            holder.layoutPastEvent.setVisibility(mediaInfo.bIsFirstPastEvent ? View.VISIBLE : View.GONE);
            // Only the first row uses the large card, loaded from the full media_url. Later rows
            // use the small card and prefer thumbnail_url, falling back to media_url when it is
            // empty.
            if (position == 0) {
                holder.cardViewLargeThumbnail.setVisibility(View.VISIBLE);
                holder.cardViewSmallThumbnail.setVisibility(View.GONE);
                holder.imgLargeVideoMark.setVisibility(mediaInfo.is_video ? View.VISIBLE : View.GONE);
                showImage(mediaInfo.media_url, holder.imgLargeThumbnail, false, 0);
            } else {
                holder.cardViewLargeThumbnail.setVisibility(View.GONE);
                holder.cardViewSmallThumbnail.setVisibility(View.VISIBLE);
                holder.imgSmallVideoMark.setVisibility(mediaInfo.is_video ? View.VISIBLE : View.GONE);
                showImage(TextUtils.isEmpty(mediaInfo.thumbnail_url) ? mediaInfo.media_url : mediaInfo.thumbnail_url, holder.imgSmallThumbnail, false);
            }
            holder.txtDescription.setText(mediaInfo.description);
            setTextOnView(holder.txtLikeCount, mediaInfo.like_list.size());
            setTextOnView(holder.txtCommentCount, mediaInfo.comment_count);

            // The like button starts checked when the signed-in id is in like_list; tapping the
            // count opens the list of those users.
            holder.btnLike.setChecked(mediaInfo.like_list.contains(Global.myId));
            holder.btnLike.setOnClickListener(v -> likeMediaTask(position));
            holder.txtLikeCount.setOnClickListener(view -> gotoUserListActivity(UserListActivity.TYPE_LIKES, mediaInfo.like_list));
            holder.btnComment.setOnClickListener(v -> gotoCommentActivity(mediaInfo.media_id, isMe(mediaInfo.user_id)));
            // Events share through shareEvent. Posts first need the permission checked by
            // checkRecordVideoPermission and then go through downloadMedia.
            holder.btnShare.setOnClickListener(v -> {
                if (mediaInfo.is_event)
                    shareEvent(mediaInfo);
                else if (MediaUtils.checkRecordVideoPermission(mContext))
                    downloadMedia(mediaInfo);
            });

            // These views are reset to hidden so event-only views and the delete button from a
            // recycled holder do not show on this row; INVISIBLE keeps the attendee row's space.
            holder.txtEventName.setVisibility(View.GONE);
            holder.txtLocation.setVisibility(View.GONE);
            holder.layoutAttenders.setVisibility(View.INVISIBLE);
            holder.btnDelete.setVisibility(View.GONE);

            // Posts show their creation time; events replace it with the range "start ~ end".
            String dateTime = DateUtils.convertDateTime(mediaInfo.created_at, "EE dd.MM.yyyy HH:mm");
            if (mediaInfo.is_event) {
                dateTime = String.format(Locale.ENGLISH, "%s ~ %s", DateUtils.convertDateTime(mediaInfo.event_start_at, "dd.MM.yyyy HH:mm"), DateUtils.convertDateTime(mediaInfo.event_end_at, "dd.MM.yyyy HH:mm"));
                holder.txtEventName.setVisibility(View.VISIBLE);
                holder.txtEventName.setText(mediaInfo.event_name);
                if (!TextUtils.isEmpty(mediaInfo.event_address)) {
                    holder.txtLocation.setVisibility(View.VISIBLE);
                    holder.txtLocation.setText(mediaInfo.event_address);
                }
                // Up to three avatars are shown, each only when PaperUtils returns that user's
                // info, while the text counts the whole list. For example, 5 attendees shows at
                // most 3 avatars and "5" followed by the attend label.
                if (mediaInfo.attend_list.size() > 0) {
                    holder.layoutAttenders.setVisibility(View.VISIBLE);
                    holder.imgAttendUser1.setVisibility(View.GONE);
                    holder.imgAttendUser2.setVisibility(View.GONE);
                    holder.imgAttendUser3.setVisibility(View.GONE);

                    UserInfo userInfo = PaperUtils.getUserInfo(mediaInfo.attend_list.get(0));
                    if (userInfo != null) {
                        holder.imgAttendUser1.setVisibility(View.VISIBLE);
                        showImage(TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.profile_photo_url : userInfo.thumbnail_url, holder.imgAttendUser1, true);
                    }
                    if (mediaInfo.attend_list.size() > 1) {
                        userInfo = PaperUtils.getUserInfo(mediaInfo.attend_list.get(1));
                        if (userInfo != null) {
                            holder.imgAttendUser2.setVisibility(View.VISIBLE);
                            showImage(TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.profile_photo_url : userInfo.thumbnail_url, holder.imgAttendUser2, true);
                        }
                    }
                    if (mediaInfo.attend_list.size() > 2) {
                        userInfo = PaperUtils.getUserInfo(mediaInfo.attend_list.get(2));
                        if (userInfo != null) {
                            holder.imgAttendUser3.setVisibility(View.VISIBLE);
                            showImage(TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.profile_photo_url : userInfo.thumbnail_url, holder.imgAttendUser3, true);
                        }
                    }
                    holder.txtAttends.setText(String.format(Locale.getDefault(), "%d %s", mediaInfo.attend_list.size(), getString(R.string.attend)));
                    holder.layoutAttenders.setOnClickListener(v -> gotoUserListActivity(UserListActivity.TYPE_ATTEND, mediaInfo.attend_list));
                }

                holder.layoutHolder.setOnClickListener(v -> gotoEventDetailActivity(mediaInfo));
            } else {
                holder.layoutHolder.setOnClickListener(v -> gotoMediaViewActivity(mediaInfo.media_url, mediaInfo.is_video));
                // The delete button appears only when isMe(mUserId) is true, that is, on the
                // viewer's own profile, and it asks for confirmation before deleting.
                if (isMe(mUserId)) {
                    holder.btnDelete.setVisibility(View.VISIBLE);
                    holder.btnDelete.setOnClickListener(v -> showConfirmDialog(R.string.confirm_delete, (dialog, which) -> deletePostTask(mediaInfo.media_id), null));
                }
            }
            holder.txtDate.setText(dateTime);

            // The ticket card shows only for events with a ticket whose end time is still in the
            // future.
            if (mediaInfo.is_event && mediaInfo.has_ticket && DateUtils.isFutureDate(mediaInfo.event_end_at)) {
                holder.cardViewTicket.setVisibility(View.VISIBLE);
                holder.cardViewTicket.setOnClickListener(view -> gotoEventDetailActivity(mediaInfo));
            } else {
                holder.cardViewTicket.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return mMediaList.size();
        }
    }

    //---------------------------------------------------------------------------------

    /**
     * DownloadTask - Async task to download file.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, String> {
        /**
         * The item to fetch; whether download_url is empty decides between the direct-share mode
         * and the watermark mode.
         */
        private MediaInfo postInfo;
        /**
         * Partial wake lock that keeps the CPU running while the download proceeds.
         */
        private PowerManager.WakeLock mWakeLock = null;
        private KProgressHUD kProgressHUD = null;
        /**
         * Set in doInBackground and read in onPostExecute to locate the raw file for watermarking.
         */
        private String strFileName = "";
        /**
         * Target file, set in doInBackground and used again in onPostExecute.
         */
        private File file = null;

        DownloadTask(MediaInfo postInfo) {
            this.postInfo = postInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                    // The timeout of 10 * 60 * 1000 = 600000 ms releases the lock after ten
                    // minutes on its own if onPostExecute never runs.
                    mWakeLock.acquire(10 * 60 * 1000);
                }
                // The annular, determinate HUD shows progress from 0 to 100 and cannot be
                // dismissed by the user. Any failure while setting it up is only logged.
                kProgressHUD = KProgressHUD.create(mContext, KProgressHUD.Style.ANNULAR_DETERMINATE).setDimAmount(0.6f).setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                kProgressHUD.setMaxProgress(100);
                kProgressHUD.setCancellable(false);
                kProgressHUD.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            InputStream in = null;
            OutputStream out = null;
            HttpURLConnection connection = null;
            try {
                // Items without a download_url are watermarked after the download, so the logo
                // file must exist first. If it cannot be copied, the returned message is shown as
                // a toast.
                if (TextUtils.isEmpty(postInfo.download_url)) {
                    try {
                        // This local variable hides the file field, which is still null at this
                        // point.
                        File file = new File(getFilesDir(), "logo.gif");
                        if (!file.exists() || file.length() == 0) {
                            if (!MediaUtils.copyLogoFile(mContext, true))
                                return String.format(Locale.ENGLISH, "Unable to download %s.", postInfo.is_video ? "Video" : "Photo");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return e.getLocalizedMessage();
                    }
                }

                strFileName = String.format(Locale.ENGLISH, "M_%s.%s", postInfo.media_id, postInfo.is_video ? "mp4" : "jpg");
                // With a download_url, the file goes straight into the public directory that
                // downloadMedia checks. Otherwise the raw media_url is saved in the app's private
                // files directory for watermarking, and an existing non-empty copy there skips the
                // download.
                if (!TextUtils.isEmpty(postInfo.download_url)) {
                    file = new File(MediaUtils.getDirectoryPath(postInfo.is_video ? "/BranoFen/Videos/" : "/BranoFen/Photos/") + strFileName);
                } else {
                   file = new File(getFilesDir(), strFileName);
                    if (file.exists() && file.length() > 0)
                        return null;
                }

                URL url = new URL(TextUtils.isEmpty(postInfo.download_url) ? postInfo.media_url : postInfo.download_url);
                connection = (HttpURLConnection) url.openConnection();
                // A status other than HTTP 200 ends the task with the server's message, so no
                // error page is written to the file.
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return connection.getResponseMessage();

                // getContentLength returns -1 when the server sends no length; no progress is
                // published then.
                int fileLength = connection.getContentLength();
                // download the file
                in = connection.getInputStream();
                out = new FileOutputStream(file);

                byte[] data = new byte[8192];
                int count;
                long total = 0;
                while ((count = in.read(data)) != -1) {
                    // A cancelled task stops reading at the next chunk.
                    if (isCancelled()) {
                        in.close();
                        return null;
                    }
                    total += count;
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    out.write(data, 0, count);
                }
            } catch (Exception e) {
                // On any failure the partial file is deleted, and the exception message becomes
                // the result shown as a toast.
                e.printStackTrace();
                if (file != null)
                    file.delete();
                return e.getLocalizedMessage();
            } finally {
                // Streams are closed and the connection is dropped on every path, including the
                // early returns above.
                try {
                    if (out != null)
                        out.close();
                    if (in != null)
                        in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (connection != null)
                    connection.disconnect();
            }
            // null signals success; any string is an error message for onPostExecute.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            try {
                // Updates both the progress ring and a percent label such as "50%".
                kProgressHUD.setProgress(progress[0]);
                kProgressHUD.setLabel(String.format(Locale.ENGLISH, "%d%%", progress[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The lock and the HUD are released before the result is handled, so both are dropped
            // on success and on failure alike.
            if (mWakeLock != null)
                mWakeLock.release();
            if (kProgressHUD != null && kProgressHUD.isShowing())
                kProgressHUD.dismiss();
            if (result != null)
                showToast(result);
            else {
                try {
                    // Items without a download_url move on to watermarking: videos through FFmpeg,
                    // photos through AddLogoTask, both reading the raw copy in the private
                    // directory. Items with a download_url are added to the media store and shared
                    // right away.
                    if (TextUtils.isEmpty(postInfo.download_url)) {
                        if (postInfo.is_video)
                            makeDownloadVideoTask(postInfo, strFileName);
                        else
                            new AddLogoTask(postInfo.media_id, file.getAbsolutePath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else {
                        // scanFile makes the saved file visible to gallery apps; its completion
                        // callback does nothing.
                        MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()}, null, (path, uri) -> {});
                        sharePost(file, postInfo.is_video);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //---------------------------------------------------------------------------------

    /**
     * makeDownloadVideoTask
     */
    private void makeDownloadVideoTask(MediaInfo postInfo, String strFileName) {
        // The logo GIF is checked again here because it is FFmpeg's second input. This method runs
        // on the main thread, since onPostExecute calls it.
        try {
            File file = new File(getFilesDir(), "logo.gif");
            if (!file.exists() || file.length() == 0) {
                if (!MediaUtils.copyLogoFile(this, true)) {
                    showToast(String.format(Locale.ENGLISH, "Unable to download %s.", postInfo.is_video ? "Video" : "Photo"));
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(e.getLocalizedMessage());
            return;
        }

        // The watermarked video is written to the same public path that downloadMedia checks, so
        // later shares reuse it.
        String strFilePath = String.format(Locale.ENGLISH, "%sM_%s.mp4", MediaUtils.getDirectoryPath("/BranoFen/Videos/"), postInfo.media_id);
        File origFile = new File(strFilePath);
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        // Width and audio presence are read from the raw download in the private files directory.
        metaRetriever.setDataSource(getFilesDir() + "/" + strFileName);
        int videoWidth = ParseUtils.parseIntFromString(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        String hasAudio = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        try {
            metaRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // METADATA_KEY_HAS_AUDIO is "yes" when an audio track exists; null or any other value is
        // treated as no audio.
        boolean bAudioEnabled = hasAudio != null && hasAudio.equalsIgnoreCase("yes");

        // logo is 2/5 of the video width, keeping the 640x152 logo aspect ratio
        float logoWidth = videoWidth / 5.0f * 2.0f;
        // For example, a width of 1280 gives logoWidth 512 and logoHeight 512 / 640 * 152 = 121.6,
        // which becomes 121 in the filter string.
        float logoHeight = logoWidth / 640.f * 152.0f;
        String strScale = String.format(Locale.ENGLISH, "[1]scale=%d:%d[logo];  ", (int) logoWidth, (int) logoHeight);
        // The overlay sits flush with the right edge, with its bottom at 98% of the video height.
        // shortest=1 ends the output when the main video ends, since the looping GIF never ends.
        strScale += "[0:v][logo]overlay=main_w-overlay_w:main_h*0.98-overlay_h:shortest=1[final]";

        List<String> commandList = new ArrayList<>();
        commandList.add("-i"); commandList.add(getFilesDir() + "/" + strFileName);
        // -ignore_loop 0 makes FFmpeg follow the GIF's looping, so the animated logo repeats for
        // the whole video.
        commandList.add("-ignore_loop"); commandList.add("0"); commandList.add("-i"); commandList.add(getFilesDir() + "/" + "logo.gif");
        // Drawing the overlay requires re-encoding, done here with libx264 at 1 Mbit/s.
        commandList.add("-c:v"); commandList.add("libx264"); commandList.add("-b:v"); commandList.add("1M");
        commandList.add("-filter_complex"); commandList.add(strScale); commandList.add("-map"); commandList.add("[final]");
        // Audio is mapped only when it is present, because mapping a missing 0:a stream makes
        // FFmpeg fail.
        if (bAudioEnabled) {
            commandList.add("-map"); commandList.add("0:a");
        }
        // The trailing arguments come from Utils.generateFfmpegCommandSuffix, built from the
        // public output path.
        commandList.addAll(Utils.generateFfmpegCommandSuffix(origFile.getAbsolutePath()));

        String[] command = commandList.toArray(new String[commandList.size()]);
        showProgressDialog();
        // executeAsync runs FFmpeg off the main thread and passes the return code to this
        // callback. On success the new file is scanned and shared; a cancel or any other code
        // shows a toast.
        FFmpeg.executeAsync(command, (executionId, rc) -> {
            hideProgressDialog();
            if (rc == RETURN_CODE_SUCCESS) {
                try {
                    MediaScannerConnection.scanFile(mContext, new String[]{strFilePath}, null, (path, uri) -> {});
                    sharePost(origFile, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (rc == RETURN_CODE_CANCEL) {
                showToast(R.string.cancelled_by_user);
            } else {
                showToast("Failed to download video.");
            }
        });
    }

    //---------------------------------------------------------------------------------

    /**
     * AddLogoTask
     * - add logo watermark task
     */
    private class AddLogoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Media id that names the output file M_<id>.jpg.
         */
        private String  postId = null;
        /**
         * Path of the raw downloaded photo in the private files directory.
         */
        private String origPath = null;
        private File file = null;
        AddLogoTask(String postId, String origPath) {
            this.postId = postId;
            this.origPath = origPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // An existing non-empty watermarked file is reused without drawing again.
            file = new File(String.format(Locale.ENGLISH, "%sM_%s.jpg", MediaUtils.getDirectoryPath("/BranoFen/Photos/"), postId));
            if (file.exists() && file.length() > 0)
                return true;

            try {
                // Photos use a PNG logo, separate from the GIF used for videos.
                File logoFile = new File(getFilesDir(), "logo.png");
                if (!logoFile.exists() || logoFile.length() == 0) {
                    if (!MediaUtils.copyLogoFile(mContext, false))
                        return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            FileOutputStream out = null;
            try {
                Bitmap origBmp = BitmapFactory.decodeFile(origPath);
                Bitmap logoBmp = BitmapFactory.decodeFile(getFilesDir() + "/" + "logo.png");

                // The logo is 1/5 of the photo width for landscape and 1/3 otherwise, with the
                // height keeping the 3152x810 logo ratio. For example, 1920x1080 gives a logo of
                // 384x98, and 1080x1920 gives 360x92.
                int logoWidth = (int) (origBmp.getWidth() / (origBmp.getWidth() > origBmp.getHeight() ? 5.0f : 3.0f));
                int logoHeight = (int) (logoWidth / 3152.0f * 810.0f);

                Bitmap resizeBmp = Bitmap.createScaledBitmap(logoBmp, logoWidth, logoHeight, false);
                // decodeFile returns an immutable bitmap, so the logo is drawn on a mutable
                // ARGB_8888 copy.
                Bitmap bmOverlay = origBmp.copy(Bitmap.Config.ARGB_8888, true);
                // The logo's right and bottom edges sit at 95% of the width and height for
                // landscape and 98% otherwise. For 1920x1080 it lands at left 1920*0.95-384 = 1440
                // and top 1080*0.95-98 = 928; for 1080x1920 at left 698.4 and top 1789.6.
                float left = origBmp.getWidth() * (((origBmp.getWidth() > origBmp.getHeight())) ? 0.95f : 0.98f) - logoWidth;
                float top = origBmp.getHeight() * ((origBmp.getWidth() <= origBmp.getHeight()) ? 0.98f : 0.95f) - logoHeight;
                new Canvas(bmOverlay).drawBitmap(resizeBmp, left, top, null);

                out = new FileOutputStream(file);
                // Written as JPEG at quality 100 to the public Photos path that downloadMedia
                // checks.
                bmOverlay.compress(Bitmap.CompressFormat.JPEG, 100, out);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Any exception, including a photo or logo that fails to decode, ends with false.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            hideProgressDialog();
            // On success the file is scanned and shared; on failure a toast is shown after the
            // progress dialog closes.
            if (result) {
                try {
                    MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()}, null, (path, uri) -> {});
                    sharePost(file, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showToast("Failed to download photo.");
            }
        }
    }
}
