/*
 * Shows a profile page for one audio track passed in through the launching intent: its metadata,
 * its owner, its favorite state, a looping preview player and a three-column grid of stories that
 * use the track. A Firestore snapshot listener on the audio document keeps the header in sync,
 * while stories load in pages of ten through a shared cursor that advances when the grid is
 * scrolled to its bottom. When the audio id carries the "Original_" prefix, the story it names is
 * fetched first and placed at the head of the grid. Selecting the audio either downloads it at
 * once or first records a coin purchase through a cloud function. DownloadTask then caches the
 * file and hands it to AudioPlayerService before the story editor opens, and a refresh broadcast
 * resets the list and cursor and reloads everything.
 */
package com.branofen.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.MyExoPlayerManager;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyGridLayoutManager;
import com.branofen.android.services.AudioPlayerService;
import com.branofen.android.structures.AudioInfo;
import com.branofen.android.structures.MyMediaInfo;
import com.branofen.android.structures.UserInfo;
import com.branofen.android.structures.UserStoryInfo;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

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
import java.util.Set;

/**
 * Fields used below without a declaration here, such as mApp, mFirebaseFirestore, mRecyclerView
 * and the paging cursor mStartAfter, come from BaseActivity.
 */
public class AudioProfileActivity extends BaseActivity {

    /**
     * Parsed from the intent in initView and replaced whole each time the snapshot listener
     * delivers a document; the lambdas below read this field, so they always see the latest copy.
     */
    private AudioInfo mAudioInfo = null;

    /**
     * Backing list of the grid in display order; when an original story exists it sits at index 0
     * and each loaded page is appended after it.
     */
    private List<UserStoryInfo> mUserStoryList = new ArrayList<>();
    private MyAdapter mAdapter = new MyAdapter();

    /**
     * Created in initView, started by a tap on the thumbnail and released by a second tap or by
     * onPause.
     */
    private MyExoPlayerManager myExoPlayerManager = null;

    /**
     * Registered at the end of initView for the refresh action and unregistered in onDestroy.
     */
    private MyReceiver mReceiver = new MyReceiver();
    /**
     * Set only when the audio id has the "Original_" prefix; while it stays empty, every
     * original-story check below is false.
     */
    private String mOriginalStoryId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_profile);
        commonInit();
    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws when the receiver was never registered, as happens when
            // initView closes early on invalid info; the catch lets onDestroy still reach super.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume because onPause clears both app-level listeners; the follow
        // button then follows changes to the follow lists made elsewhere.
        mApp.setMyFollowingListListener(this::setFollowStatus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (myExoPlayerManager != null) {
            // Playback stops whenever the screen leaves the foreground, and the icons go back to
            // the idle state so the next tap starts the player instead of releasing it.
            myExoPlayerManager.release();
        }
        findViewById(R.id.imgPlaying).setVisibility(View.GONE);
        findViewById(R.id.imgPlay).setVisibility(View.VISIBLE);
        // Cleared so the application object stops calling into a paused activity; onResume
        // restores only the following-list listener, and the user-info listener returns on the
        // next refreshAudioInfo.
        mApp.mGetUserInfoListener = null;
        mApp.mGetMyFollowingListListener = null;
    }

    @Override
    public void initView() {
        // The follow button and the select-audio card start hidden and are shown later only when
        // the loaded data allows it.
        findViewById(R.id.layoutFollow).setVisibility(View.GONE);
        findViewById(R.id.cardViewSelectAudio).setVisibility(View.GONE);

        findViewById(R.id.imgPlaying).setVisibility(View.GONE);
        findViewById(R.id.progressBar).setVisibility(View.GONE);

        myExoPlayerManager = new MyExoPlayerManager();

        mAudioInfo = ParseUtils.parseJsonObject(getIntent(), AudioInfo.class);
        // A logged-in user and parsable audio info are both required; without them the activity
        // finishes before the grid, the receiver or any query is set up.
        if (!isLoggedIn(false) || mAudioInfo == null) {
            showToast(R.string.invalid_info);
            activityFinish();
            return;
        }

        mRecyclerView.setLayoutManager(new MyGridLayoutManager(this, 3));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A grid with fewer than ten stories cannot hold a full page of results, so the
                // bottom-reached check is skipped.
                if (mAdapter.getItemCount() < 10) {
                    return;
                }
                // canScrollVertically(1) turns false at the bottom edge; searchUserStoryListTask
                // then loads the next page only if the cursor is set.
                if (!recyclerView.canScrollVertically(1)) {
                    searchUserStoryListTask();
                }
            }
        });
        // A broadcast with this action runs initialize again, reloading the header and the grid
        // from the first page.
        registerReceiver(mReceiver, new IntentFilter("ACTION_REFRESH_STORY"));

        initialize();
    }

    private void initialize() {
        // Resetting the cursor and the list makes a refresh broadcast reload from the first page.
        // The adapter is refreshed right after the list is cleared and again when the new query returns.
        mStartAfter = null;
        mUserStoryList.clear();
        mAdapter.notifyDataSetChanged();
        // getAudioInfoTask attaches the live listener, and refreshAudioInfo fills the header from
        // the intent data at once so it shows before the first snapshot arrives.
        getAudioInfoTask();
        refreshAudioInfo();

        if (mAudioInfo.audio_id.startsWith("Original_")) {
            // The prefix "Original_" is nine characters long, so an id such as "Original_abc123"
            // yields "abc123", the story looked up before the regular search.
            mOriginalStoryId = mAudioInfo.audio_id.substring(9);
            getOriginalUserStoryInfoTask();
        } else {
            searchUserStoryListTask();
        }
    }

    private void refreshAudioInfo() {
        setTextOnView(R.id.txtVideos, String.format(Locale.ENGLISH, "%d Videos", mAudioInfo.video_count));
        setTextOnView(R.id.txtTitle, mAudioInfo.title);
        setTextOnView(R.id.txtArtist, mAudioInfo.artist);
        // Duration is read as milliseconds: 125000 gives 125 seconds, shown as 02:05.
        setTextOnView(R.id.txtDuration, String.format(Locale.ENGLISH, "%02d:%02d", mAudioInfo.duration / 1000 / 60, (mAudioInfo.duration / 1000) % 60));
        setTextOnView(R.id.txtCoins, ParseUtils.getDecimalFormat(mAudioInfo.coins));

        showImage(mAudioInfo.thumbnail_url, R.id.imgThumbnail, false);
        showGif(R.raw.audio_playing, R.id.imgPlaying);

        ((AppCompatImageButton) findViewById(R.id.btnFavorite)).setImageResource(
                mAudioInfo.favorite_list.contains(Global.myId)
                        ? R.drawable.ic_favorite_on
                        : R.drawable.ic_favorite_off);
        findViewById(R.id.btnFavorite).setOnClickListener(view -> setFavoriteAudioTask());

        // Preview and selection both need an audio URL; without one the thumbnail has no click
        // action and the select card stays hidden.
        if (!TextUtils.isEmpty(mAudioInfo.audio_url)) {
            findViewById(R.id.layoutThumbnail).setOnClickListener(view -> {
                // Visibility of the playing GIF doubles as the play state: visible means playing,
                // so the tap releases the player; otherwise a new player is built on playerView
                // and set to repeat the single track.
                if (findViewById(R.id.imgPlaying).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.imgPlaying).setVisibility(View.GONE);
                    findViewById(R.id.imgPlay).setVisibility(View.VISIBLE);
                    myExoPlayerManager.release();
                } else {
                    findViewById(R.id.imgPlaying).setVisibility(View.VISIBLE);
                    findViewById(R.id.imgPlay).setVisibility(View.GONE);
                    myExoPlayerManager.init(this, (PlayerView) findViewById(R.id.playerView), mAudioInfo.audio_url);
                    myExoPlayerManager.setRepeatMode(Player.REPEAT_MODE_ONE);
                }
            });

            // Organizer accounts never see the select-audio card.
            if (!Global.myInfo.is_organizer) {
                findViewById(R.id.cardViewSelectAudio).setVisibility(View.VISIBLE);
                findViewById(R.id.cardViewSelectAudio).setOnClickListener(view -> {
                    // The audio can be used without paying when it costs no coins, belongs to the
                    // current user or already lists the user as a buyer; then only the
                    // record-video permission check stands before the download.
                    if (mAudioInfo.coins == 0 || Utils.isMe(mAudioInfo.user_id) || mAudioInfo.buyer_list.contains(Global.myId)) {
                        if (MediaUtils.checkRecordVideoPermission(mContext)) {
                            new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        // Otherwise the price plus service charge is compared with the user's coin
                        // balance; with enough coins and storage permission, confirming the dialog
                        // runs addAudioBuyerTask, which starts the download once the purchase
                        // succeeds.
                        int totalCoinCount = Utils.getCoinsWithServiceCharge(mAudioInfo.coins);
                        if (Global.myInfo.coin_count < totalCoinCount) {
                            showAlertDialog(R.string.alert_buy_music_coin_not_enough);
                        } else {
                            if (MediaUtils.checkStoragePermission(mContext)) {
                                DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> addAudioBuyerTask();
                                showConfirmDialog(R.string.confirm_download_audio_, onClickListener, null, ParseUtils.getDecimalFormat(totalCoinCount));
                            }
                        }
                    }
                });
            }
        }

        // refreshProfileInfo is passed as the callback for the owner's id and reads that user from
        // the PaperUtils store when it runs.
        if (!TextUtils.isEmpty(mAudioInfo.user_id)) {
            mApp.setUserInfoListener(mAudioInfo.user_id, this::refreshProfileInfo);
        }


    }

    private void refreshProfileInfo() {
        UserInfo userInfo = PaperUtils.getUserInfo(mAudioInfo.user_id);
        // With no stored user yet, nothing is drawn and the follow button stays hidden.
        if (userInfo != null) {
            // The smaller thumbnail is preferred, with the full profile photo as fallback.
            String imgUrl = !TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.thumbnail_url : userInfo.profile_photo_url;
            showImage(imgUrl, R.id.imgProfile, true);
            setTextOnView(R.id.txtUserName, userInfo.user_name);

            findViewById(R.id.txtUserName).setOnClickListener(view -> gotoAudioListActivity(mAudioInfo.user_id, ""));
            findViewById(R.id.imgProfile).setOnClickListener(view -> {
                // For the fixed admin id both the name and the avatar open its audio list; for any
                // other owner the avatar opens the profile.
                if (mAudioInfo.user_id.equals("branofen_admin")) {
                    gotoAudioListActivity(mAudioInfo.user_id, "");
                } else {
                    gotoProfileActivity(mAudioInfo.user_id);
                }
            });

            // The follow button appears only for an owner who is neither the current user nor the
            // fixed admin id.
            if (!isMe(mAudioInfo.user_id) && (!mAudioInfo.user_id.equals("branofen_admin"))) {
                findViewById(R.id.layoutFollow).setVisibility(View.VISIBLE);
                setFollowStatus();
                findViewById(R.id.layoutFollow).setOnClickListener(view -> followTask());
            }
        }
    }

    private void setFollowStatus() {
        // A pending request wins over the following list and shows grey with a check; otherwise
        // grey with a check means already following and purple with a plus means not following.
        if (Global.myFollowInfo.requested_list.contains(mAudioInfo.user_id)) {
            findViewById(R.id.layoutFollow).setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.gray_dark_color));
            ((ImageView) findViewById(R.id.imgFollow)).setImageResource(R.drawable.ic_check);
            setTextOnView(R.id.txtFollow, getString(R.string.requested));
        } else {
            boolean isFollowed = Global.myFollowInfo.following_list.contains(mAudioInfo.user_id);
            findViewById(R.id.layoutFollow).setBackgroundTintList(ContextCompat.getColorStateList(this, isFollowed ? R.color.gray_dark_color : R.color.purple_color));
            ((ImageView) findViewById(R.id.imgFollow)).setImageResource(isFollowed ? R.drawable.ic_check : R.drawable.ic_plus_white);
            setTextOnView(R.id.txtFollow, getString(R.string.follow));
        }
    }

    @Override
    public void activityFinish() {
        // Plain finish, used by initView when the intent data or login is invalid.
        finish();
    }

    private void followTask() {
        showProgressDialog();
        // The button is redrawn from Global.myFollowInfo whatever the outcome, so it shows
        // whatever state the follow lists hold after the call.
        mApp.followUserTask(mAudioInfo.user_id, isSuccess -> {
            hideProgressDialog();
            setFollowStatus();
        });
    }

    private void setFavoriteAudioTask() {
        if (!isLoggedIn(true)) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", Global.myId);
        params.put("audio_id", mAudioInfo.audio_id);
        // The button is swapped for a spinner during the call so it cannot be tapped again; both
        // are restored in the callback on success and failure alike.
        findViewById(R.id.btnFavorite).setVisibility(View.GONE);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        mApp.callFunctionTask("setFavoriteAudio", params, (isSuccess, result) -> {
            findViewById(R.id.btnFavorite).setVisibility(View.VISIBLE);
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            // A Boolean result is the new favorite state: true adds the user to the local
            // favorite_list, false removes it, and the icon is redrawn from that list. Any other
            // result leaves list and icon unchanged.
            if (isSuccess && result instanceof Boolean) {
                if ((Boolean) result) {
                    mAudioInfo.favorite_list.add(Global.myId);
                } else {
                    mAudioInfo.favorite_list.remove(Global.myId);
                }
                ((AppCompatImageButton) findViewById(R.id.btnFavorite)).setImageResource(
                        mAudioInfo.favorite_list.contains(Global.myId)
                                ? R.drawable.ic_favorite_on
                                : R.drawable.ic_favorite_off);
            }
        });
    }

    private void getAudioInfoTask() {
        // The toast is only a notice; the listener below is attached either way.
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }
        // Passing the activity scopes the listener to it, so Firestore detaches it when the
        // activity stops.
        mFirebaseFirestore.collection("audio")
                .document(mAudioInfo.audio_id)
                .addSnapshotListener(this, (documentSnapshot, e) -> {
                    hideLoading(e);
                    // Each snapshot replaces mAudioInfo and redraws the header, so counts,
                    // favorites and buyers follow the server; a failed conversion is logged and
                    // the previous info kept.
                    if (e == null && documentSnapshot != null) {
                        try {
                            AudioInfo audioInfo = documentSnapshot.toObject(AudioInfo.class);
                            if (audioInfo != null) {
                                mAudioInfo = audioInfo;
                                refreshAudioInfo();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                });
    }

    private void addAudioBuyerTask() {
        if (!isLoggedIn(true)) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", Global.myId);
        params.put("audio_id", mAudioInfo.audio_id);
        showProgressDialog();
        mApp.callFunctionTask("addAudioBuyer", params, (isSuccess, result) -> {
            hideProgressDialog();
            // Adding the user to buyer_list locally makes later taps on the select card take the
            // free branch; on failure nothing changes and no download starts.
            if (isSuccess) {
                mAudioInfo.buyer_list.add(Global.myId);
                new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    private void getOriginalUserStoryInfoTask() {
        // Without a connection or an original id the lookup is skipped and the regular search runs
        // directly, which shows its own no-connection toast.
        if (!Utils.isConnectingToInternet(this) || TextUtils.isEmpty(mOriginalStoryId)) {
            searchUserStoryListTask();
            return;
        }
        mFirebaseFirestore.collection("user_story")
                .document(mOriginalStoryId)
                .get()
                .addOnCompleteListener(task -> {
                    hideLoading(task.getException());
                    // A missing or deleted original story is left out of the grid.
                    if (task.isSuccessful()) {
                        try {
                            UserStoryInfo userStoryInfo = task.getResult().toObject(UserStoryInfo.class);
                            if (userStoryInfo != null && !userStoryInfo.is_deleted) {
                                mUserStoryList.add(userStoryInfo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs after the lookup whatever its outcome, so the regular first page always
                    // follows the original story.
                    searchUserStoryListTask();
                });
    }


    private void searchUserStoryListTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }
        int nOriginalIncluded = 0;
        // Counts the original story only while it is the single item in the list.
        if (!TextUtils.isEmpty(mOriginalStoryId) && mUserStoryList.size() == 1 && mUserStoryList.get(0).story_id.equals(mOriginalStoryId)) {
            nOriginalIncluded = 1;
        }
        // Loads when a cursor exists, to continue paging, or when the list holds nothing beyond
        // the original. For example [original] with no cursor gives 1 <= 1 and loads page one,
        // while a filled list with a null cursor means the last page was already reached and
        // nothing is fetched.
        if (mStartAfter != null || mUserStoryList.size() <= nOriginalIncluded) {
            // A false result from showLoading stops the request before any query is built.
            if (!showLoading(mStartAfter)) {
                return;
            }
            // Non-deleted stories using this audio, newest first; with a cursor the query resumes
            // after the last kept document of the previous page.
            Query query = mFirebaseFirestore.collection("user_story")
                    .whereEqualTo("is_deleted", false)
                    .whereEqualTo("audio_id", mAudioInfo.audio_id)
                    .orderBy("created_at", Query.Direction.DESCENDING);
            if (mStartAfter != null) {
                query = query.startAfter(mStartAfter);
            }
            // Page size ten matches the short-page check below and the scroll threshold in
            // initView.
            query.limit(10L)
                    .get()
                    .addOnCompleteListener(task -> {
                        hideLoading(task.getException());
                        if (task.isSuccessful()) {
                            Set<String> userIdList = new HashSet<>();
                            List<UserStoryInfo> tempList = new ArrayList<>();
                            for (DocumentSnapshot documentSnapshot : task.getResult().getDocuments()) {
                                try {
                                    UserStoryInfo userStoryInfo = documentSnapshot.toObject(UserStoryInfo.class);
                                    // The original story is dropped here because it already sits
                                    // at the head of the list, and the cursor advances only over
                                    // kept documents.
                                    if (userStoryInfo != null && !userStoryInfo.story_id.equals(mOriginalStoryId)) {
                                        tempList.add(userStoryInfo);
                                        userIdList.add(userStoryInfo.user_id);
                                        mStartAfter = documentSnapshot;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Fewer than ten raw documents marks the last page, so the cursor is
                            // cleared and scrolling fetches nothing more; counting raw documents
                            // keeps a filtered original from ending paging early.
                            if (task.getResult().getDocuments().size() < 10) {
                                mStartAfter = null;
                            }
                            mUserStoryList.addAll(tempList);
                            mAdapter.notifyDataSetChanged();

                            // Owner ids are gathered in a set so each is requested once per page;
                            // the grid is redrawn when their info arrives.
                            mApp.getUserInfoTask(userIdList, () -> mAdapter.notifyDataSetChanged());
                        }
                    });
        }
    }

    /**
     * Binds mUserStoryList directly, so every change to that list must be followed by a notify
     * call.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        class MyViewHolder extends RecyclerView.ViewHolder {

            ImageView imgThumbnail, imgOriginal;
            TextView txtTags;

            MyViewHolder(View view) {
                super(view);
                imgThumbnail = view.findViewById(R.id.imgThumbnail);
                imgOriginal = view.findViewById(R.id.imgOriginal);
                txtTags = view.findViewById(R.id.txtTags);
            }
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_story_thumbnail, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            UserStoryInfo userStoryInfo = mUserStoryList.get(position);

            // Badge marks the story the audio was taken from.
            holder.imgOriginal.setVisibility(userStoryInfo.story_id.equals(mOriginalStoryId) ? View.VISIBLE : View.GONE);

            // Falls back to story_url when the story has no thumbnail.
            String thumbnailUrl = !TextUtils.isEmpty(userStoryInfo.thumbnail_url) ? userStoryInfo.thumbnail_url : userStoryInfo.story_url;
            showImage(thumbnailUrl, holder.imgThumbnail, false);

            List<String> arrTag = new ArrayList<>();
            // Tags such as [dance, fun] become "#dance, #fun".
            for (String tag : userStoryInfo.tag_list) {
                arrTag.add("#" + tag);
            }
            holder.txtTags.setText(TextUtils.join(", ", arrTag));

            // The whole current list goes to the viewer as JSON together with the tapped index;
            // the index is captured at bind time.
            holder.imgThumbnail.setOnClickListener(view -> {
                Intent intent = new Intent(mContext, UserStoryViewActivity.class);
                intent.putExtra("EXTRA_TYPE", UserStoryViewActivity.TYPE_AUDIO_LIST);
                intent.putExtra("EXTRA_POSITION", position);
                intent.putExtra("EXTRA_AUDIO_ID", mAudioInfo.audio_id);
                intent.putExtra("EXTRA_JSON", new Gson().toJson(mUserStoryList));
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return mUserStoryList.size();
        }
    }

    /**
     * Result is null on success or when a cached file is reused, and otherwise holds an error or
     * cancellation message; onPostExecute opens the editor only on null with a non-empty file.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, String> {

        private PowerManager.WakeLock mWakeLock = null;
        private KProgressHUD kProgressHUD = null;
        private File file = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // take CPU lock to prevent CPU from going off if the user
                // presses the power button during download
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                if (powerManager != null) {
                    // The ten-minute timeout frees the wake lock even if neither onPostExecute nor
                    // onCancelled releases it.
                    mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                    mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
                }

                kProgressHUD = KProgressHUD.create(mContext, KProgressHUD.Style.ANNULAR_DETERMINATE)
                        .setDimAmount(0.6f)
                        .setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                kProgressHUD.setMaxProgress(100);
                // Dismissing the HUD calls cancel(true), which the read loop notices through
                // isCancelled.
                kProgressHUD.setCancellable(dialog -> cancel(true));
                kProgressHUD.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The file name comes from the MD5 of the URL, so the same URL maps to the same file
            // in internal storage and a later selection reuses it.
            String strFileName = String.format(Locale.ENGLISH, "A_%s.mp3", Utils.getMd5Encrypt(mAudioInfo.audio_url));
            file = new File(getFilesDir(), strFileName);
            if (file.exists() && file.length() > 0) {
                return null;    // If local file exists and its size is greater than zero, don't download
            }

            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(mAudioInfo.audio_url);

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 response returns the status message, which onPostExecute shows as
                    // a toast.
                    return connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(file);

                byte data[] = new byte[8192];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow cancelling with back button
                    if (isCancelled()) {
                        input.close();
                        // The partial file is deleted so the cache never holds a truncated copy,
                        // since any non-empty file is reused as complete.
                        file.delete();
                        file = null;
                        return getString(R.string.cancelled_by_user);
                    }

                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) { // only if total length is known
                        // For example 4096000 of 8192000 bytes gives 50; total is a long, so
                        // multiplying by 100 does not overflow on large files.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Same cleanup as cancellation: a failed download leaves no partial file to be
                // mistaken for a complete one.
                file.delete();
                file = null;
                e.printStackTrace();
                return e.toString();
            } finally {
                try {
                    // Runs on every exit from the try, including the cancel and error returns, so
                    // both streams and the connection are closed.
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The value is a percentage, matching the HUD maximum of 100 set in onPreExecute.
            kProgressHUD.setProgress(progress[0]);
            kProgressHUD.setLabel(String.format(Locale.ENGLISH, "%d%%", progress[0]));
        }

        @Override
        protected void onCancelled(String result) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the wake lock
            // must be released here as well.
            super.onCancelled(result);
            if (mWakeLock != null) {
                mWakeLock.release();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mWakeLock != null) {
                mWakeLock.release();
            }
            kProgressHUD.dismiss();

            // Error and cancellation messages are shown; a null result goes on to the editor only
            // when a non-empty file is present.
            if (result != null) {
                showToast(result);
            } else {
                if (file != null && file.exists() && file.length() > 0) {
                    MyMediaInfo myMediaInfo = new MyMediaInfo(file, 3);
                    myMediaInfo.title = mAudioInfo.title;
                    // The file and the current audio info are stored on AudioPlayerService before
                    // the story editor opens.
                    AudioPlayerService.setMyMediaInfo(myMediaInfo);
                    AudioPlayerService.setAudioInfo(mAudioInfo);

                    gotoAddStoryActivity();
                }
            }

        }
    }

    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                // Reloads everything through initialize, which clears the list and cursor first.
                if (action.equals("ACTION_REFRESH_STORY")) {
                    initialize();
                }
            }
        }
    }
}
