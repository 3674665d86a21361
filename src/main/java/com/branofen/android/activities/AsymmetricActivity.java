/*
 * Shows a three-column grid of media items held in Global.asymmetricList, where some videos take a
 * two-by-two tile and play muted as they scroll into view, along with a horizontal row of genres
 * that open EventActivity. Items are fetched from the Firestore "media" collection in pages of 18.
 * Each fetch is either a nearby non-event feed keyed on location or an event search on the current
 * keyword, and each new page is laid out by reorderAsymmetricList before it is appended. Scrolling
 * near the end, pull-to-refresh, tapping the empty-state text, changing the keyword or an activity
 * result all lead into getAsymmetricMediaListTask, with reloadData clearing the list and paging
 * state first. The span lookup, the adapter and the paging code all read the same shared list, so
 * any reorder must be followed by a notify call.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.arasthel.spannedgridlayoutmanager.SpanSize;
import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager;
import com.branofen.android.R;
import com.branofen.android.dialogs.MediaViewerDialog;
import com.branofen.android.global.Constants;
import com.branofen.android.global.Global;
import com.branofen.android.global.LocationUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.UiUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.layoutmanager.MySpannedGridLayoutManager;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.listeners.OnKeywordActionListener;
import com.branofen.android.structures.MediaInfo;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import im.ene.toro.CacheManager;
import im.ene.toro.ToroPlayer;
import im.ene.toro.ToroUtil;
import im.ene.toro.exoplayer.ExoPlayerViewHelper;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.media.VolumeInfo;
import im.ene.toro.widget.Container;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Implements MyActivityResultListener so that results passed through setMyActivityResultListener
 * reach onMyActivityResult.
 */
public class AsymmetricActivity extends BaseSearchBarActivity implements MyActivityResultListener {
    private GenreAdapter mGenreAdapter = new GenreAdapter();
    private MyAdapter mAdapter = new MyAdapter();
    private boolean mRunOnResume = false;
    /**
     * Set once a page returns fewer than 18 items; it blocks further next-page requests until
     * reloadData resets it.
     */
    private boolean mNoMoreData = false;
    /**
     * Blocks a second keyword-search next-page request while one is running; cleared in the
     * completion callback whether or not the query succeeded.
     */
    private boolean mKeywordLoadingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asymmetric);

        commonInit();

        setBottomBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mApp.mGetUserInfoListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume after creation keeps the order set up by initView; each later resume
        // reshuffles the whole shared list and recomputes its large tiles, so the grid looks
        // different on return.
        if (mRunOnResume) {
            reorderAsymmetricList(Global.asymmetricList, true);
            refreshList();
        } else
            mRunOnResume = true;

        if (isLoggedIn(false)) {
            // Registered on each resume and cleared in onPause, so unread-count updates only reach
            // this screen while it is in the foreground.
            mApp.setUserInfoListener(Global.myId, this::refreshUnreadNotificationCount);
        }

        boolean isShow = getIntent().getBooleanExtra("EXTRA_SHOW_NO_TICKET_ALERT", false);
        if (isShow) {
            showAlertDialog(R.string.no_ticket_find_interesting_event);
        }
    }

    @Override
    public void initView() {
        // initialize genre recycler view
        RecyclerView genreRecyclerView = UiUtils.setupRecyclerView(findViewById(R.id.recyclerViewGenre));
        genreRecyclerView.setLayoutManager(new MyLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        genreRecyclerView.setAdapter(mGenreAdapter);

        // initialize contentsRecyclerView
        final MySpannedGridLayoutManager spannedGridLayoutManager = new MySpannedGridLayoutManager(
                SpannedGridLayoutManager.Orientation.VERTICAL, 3);
        // Each item covers colSpan columns and colSpan rows, so a colSpan of 2 is a square 2x2
        // tile in the 3-column grid; the lookup reads the shared list directly, so it must match
        // what the adapter is showing.
        spannedGridLayoutManager.setSpanSizeLookup(
                new SpannedGridLayoutManager.SpanSizeLookup(position -> {
                    MediaInfo mediaInfo = Global.asymmetricList.get(position);
                    return new SpanSize(mediaInfo.colSpan, mediaInfo.colSpan);
                }));

        Container contentsRecyclerView = findViewById(R.id.container);
        contentsRecyclerView.setLayoutManager(spannedGridLayoutManager);
        contentsRecyclerView.setHasFixedSize(true);
        contentsRecyclerView.setItemViewCacheSize(20);
        contentsRecyclerView.setDrawingCacheEnabled(true);
        contentsRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        contentsRecyclerView.setCacheManager(CacheManager.DEFAULT);

        contentsRecyclerView.setAdapter(mAdapter);
        contentsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int childCount = spannedGridLayoutManager.getChildCount();
                int itemCount = spannedGridLayoutManager.getItemCount();
                int firstVisibleItemPosition = spannedGridLayoutManager.getFirstVisiblePosition();
                // Starts the next page when the visible window comes within 3 items of the end.
                // mNoMoreData stops further requests once a short page has arrived; an empty list
                // waits for the first page, which is requested directly.
                if (!mNoMoreData && itemCount > 0 && firstVisibleItemPosition + childCount + 3 >= itemCount) {
                    getAsymmetricMediaListTask();
                }
            }
        });

        // Pull-to-refresh and the empty-state text both clear the keyword, returning to the nearby
        // feed, and refetch from the first page.
        mWaveSwipeRefreshLayout.setOnRefreshListener(() -> {
            Global.asymmetricKeyword = "";
            setTextOnView(R.id.editTopKeyword, "");
            reloadData();
        });

        findViewById(R.id.txtNoData).setOnClickListener(v -> {
            Global.asymmetricKeyword = "";
            setTextOnView(R.id.editTopKeyword, "");
            reloadData();
        });

        findViewById(R.id.layoutRoot).getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            findViewById(R.id.layoutRoot).getWindowVisibleDisplayFrame(r);
            int screenHeight = findViewById(R.id.layoutRoot).getRootView().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - r.bottom;

            // For example, on a 2000 px root view the bottom bar hides once the visible frame ends
            // more than 300 px above the bottom.
            if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                findViewById(R.id.layoutBottomBar).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layoutBottomBar).setVisibility(View.VISIBLE);
            }
        });

        initSearchBar(new OnKeywordActionListener() {
                          @Override
                          public void onChange(String curKeyword) {
                              reloadData();
                          }

                          @Override
                          public void onSearchBarOpen() {
                          }
                      }
        );

        setMyActivityResultListener(this);

        // A list kept in Global from an earlier visit is reordered with createdAtComparator and
        // redrawn instead of refetched; only an empty list triggers the first request.
        if (Global.asymmetricList.size() > 0) {
            reorderAsymmetricList(Global.asymmetricList, false);
            refreshList();
        } else
            getAsymmetricMediaListTask();
    }

    /**
     * Resets the cursor and the end flag so the next request starts from the first page; the
     * adapter is notified before the request so the grid never shows items that were removed from
     * the list.
     */
    private void reloadData() {
        mNoMoreData = false;
        mStartAfter = null;
        Global.asymmetricList.clear();
        mAdapter.notifyDataSetChanged();

        getAsymmetricMediaListTask();
    }

    /**
     * Switches between the grid and the empty-state text; an empty list hides the container
     * without notifying the adapter.
     */
    private void refreshList() {
        if (Global.asymmetricList.size() > 0) {
            //refresh contents list
            findViewById(R.id.container).setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);

            mAdapter.notifyDataSetChanged();
        } else {
            findViewById(R.id.container).setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works in place and returns the same list. Every span is reset to 1, then each video still at
     * span 1 is promoted to span 2 and swapped into the slot picked by getCorrectLargeIndex, until
     * every full block of nine has a large tile.
     */
    private List<MediaInfo> reorderAsymmetricList(List<MediaInfo> mediaList, boolean isRandom) {
        if (isRandom)
            Collections.shuffle(mediaList);
        else
            Collections.sort(mediaList, new MediaInfo.createdAtComparator());

        for (int i = 0; i < mediaList.size(); i++) {
            mediaList.get(i).colSpan = 1;
        }

        // A swap moves the promoted video to largeIndex and brings the span-1 item from there to
        // position i; the loop then continues from i + 1.
        for (int i = 0; i < mediaList.size(); i++) {
            if (mediaList.get(i).is_video && mediaList.get(i).colSpan == 1) {
                int largeIndex = getCorrectLargeIndex(mediaList);
                if (largeIndex != -1) {
                    mediaList.get(i).colSpan = 2;
                    Collections.swap(mediaList, i, largeIndex);
                }
            }
        }
        return mediaList;
    }

    /**
     * Scans the list in blocks of nine and, for the first block with no span-2 item, returns a
     * random index at offsets 3 to 7 inside it; for block 1 that is 12 to 16. Items past the last
     * full block are never chosen: with 20 items only 0-8 and 9-17 count, and once both hold a
     * large tile the result is -1.
     */
    private int getCorrectLargeIndex(List<MediaInfo> mediaList) {
        for (int i = 0; i < (mediaList.size() / 9); i++) {

            boolean isOk = false;
            for (int j = 0; j < 9; j++) {
                if (mediaList.get(i * 9 + j).colSpan == 2) {
                    isOk = true;
                    break;
                }
            }

            if (!isOk) {
                Random random = new Random();
                return 3 + (i * 9) + random.nextInt(5);
            }
        }
        return -1;
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2002 with RESULT_OK restarts the feed from the first page.
        if (requestCode == 2002 && resultCode == RESULT_OK) {
            reloadData();
        }
    }

    // Asymmetric Part
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_asymmetric, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
            final MediaInfo mediaInfo = Global.asymmetricList.get(position);
            // The tile side is a third of the screen width times the span, e.g. 360 px or 720 px
            // on a 1080 px screen, kept square to match the span lookup.
            int size1 = (int) (mScreenWidth / 3.0f * mediaInfo.colSpan);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size1, size1);
            holder.layoutImageVideo.setLayoutParams(layoutParams);

            if (mediaInfo.is_video) {
                holder.imgVideoMark.setVisibility(View.VISIBLE);
            } else {
                holder.imgVideoMark.setVisibility(View.GONE);
            }

            // Only large video tiles get a player. Setting videoUri here is what lets initialize
            // create a helper, while every other tile sets it to null and shows a still image
            // only.
            if (mediaInfo.is_video && mediaInfo.colSpan == 2) {
                holder.playerView.setVisibility(View.VISIBLE);
                holder.imgPhoto.setVisibility(View.GONE);

                holder.videoUri = Uri.parse(mediaInfo.media_url);
                holder.showVideoView(false);
                // Falls back to the media URL when no thumbnail URL is stored.
                showImage(!TextUtils.isEmpty(mediaInfo.thumbnail_url) ? mediaInfo.thumbnail_url : mediaInfo.media_url, holder.imgThumbnail, false);
            } else {
                holder.playerView.setVisibility(View.GONE);
                holder.imgPhoto.setVisibility(View.VISIBLE);

                holder.videoUri = null;
                showImage(!TextUtils.isEmpty(mediaInfo.thumbnail_url) ? mediaInfo.thumbnail_url : mediaInfo.media_url, holder.imgPhoto, false);
            }

            holder.layoutImageVideo.setOnClickListener(v -> {
                // Items without an event id open the uploader's profile; others open the event
                // detail.
                if (TextUtils.isEmpty(mediaInfo.event_id))
                    gotoProfileActivity(mediaInfo.user_id);
                else
                    gotoEventDetailActivity(mediaInfo);
            });

            holder.layoutImageVideo.setOnLongClickListener(v -> {
                new MediaViewerDialog(mContext, mediaInfo).show();
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return Global.asymmetricList.size();
        }

        /**
         * Acts as a ToroPlayer so the Container can start and stop playback as tiles scroll; the
         * helper and listener are created lazily in initialize and dropped in release.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder implements ToroPlayer {
            ImageView imgVideoMark, imgPhoto, imgThumbnail;
            RelativeLayout layoutImageVideo;
            private PlayerView playerView;
            private ExoPlayerViewHelper helper = null;
            private EventListener listener = null;
            Uri videoUri = null;

            MyViewHolder(final View itemView) {
                super(itemView);
                imgVideoMark = itemView.findViewById(R.id.imgVideoMark);
                imgPhoto = itemView.findViewById(R.id.imgPhoto);
                imgThumbnail = itemView.findViewById(R.id.imgThumbnail);
                layoutImageVideo = itemView.findViewById(R.id.layoutImageVideo);
                playerView = itemView.findViewById(R.id.playerView);
            }

            @NonNull
            @Override
            public View getPlayerView() {
                return this.playerView;
            }

            @NonNull
            @Override
            public PlaybackInfo getCurrentPlaybackInfo() {
                // Returns an empty PlaybackInfo before initialize or after release.
                return helper != null ? helper.getLatestPlaybackInfo() : new PlaybackInfo();
            }

            @Override
            public void initialize(@NonNull Container container, @NonNull PlaybackInfo playbackInfo) {
                // Tiles without a video never get a helper, so play, pause and isPlaying fall
                // through their null checks.
                if (videoUri == null) return;

                if (helper == null) {
                    helper = new ExoPlayerViewHelper(this, videoUri, null, mApp.myToroConfig);
                }
                if (listener == null) {
                    listener = new EventListener() {
                        @Override
                        public void onFirstFrameRendered() {
                            showVideoView(true);
                        }

                        @Override
                        public void onBuffering() {
                            // Buffering switches the player to loop, mutes it and brings the
                            // thumbnail back over the player until the next frame is rendered.
                            playerView.getPlayer().setRepeatMode(Player.REPEAT_MODE_ALL);
                            setMute();
                            showVideoView(false);
                        }

                        @Override
                        public void onPlaying() {
                            if (videoUri == null)// no video bound to this holder, so pause
                            {
                                helper.pause();
                            } else {
                                imgThumbnail.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onPaused() {
                        }

                        @Override
                        public void onCompleted() {
                        }
                    };
                    helper.addPlayerEventListener(listener);
                }
                // Playback always starts muted at volume 0.
                playbackInfo.setVolumeInfo(new VolumeInfo(true, 0.f));
                helper.initialize(container, playbackInfo);

                playerView.setControllerShowTimeoutMs(0);
            }

            @Override
            public void play() {
                if (helper != null) {
                    helper.play();
                }
            }

            @Override
            public void pause() {
                if (helper != null) {
                    helper.pause();
                }
            }

            @Override
            public boolean isPlaying() {
                return helper != null && helper.isPlaying();
            }

            @Override
            public void release() {
                // The listener is removed before the helper is released and set to null, since
                // removal goes through the helper.
                if (listener != null) {
                    helper.removePlayerEventListener(listener);
                    listener = null;
                }
                if (helper != null) {
                    helper.release();
                    helper = null;
                }
            }

            @Override
            public boolean wantsToPlay() {
                // Plays only when at least 90% of the tile is visible; the thumbnail is hidden or
                // restored to match, and the volume is forced to zero on every check.
                boolean wantsToPlay = ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.9;
                showVideoView(wantsToPlay);
                setMute();
                return wantsToPlay;
            }

            @Override
            public int getPlayerOrder() {
                // Lets the Container order players by adapter position.
                return getAdapterPosition();
            }

            void showVideoView(boolean show) {
                if (show) {
                    imgThumbnail.setVisibility(View.GONE);
                } else {
                    // Holders without a video never show imgThumbnail.
                    if (videoUri != null)
                        imgThumbnail.setVisibility(View.VISIBLE);
                }
            }

            void setMute() {
                // Does nothing until a player is attached and a helper exists.
                if (playerView.getPlayer() != null && helper != null) {
                    VolumeInfo volumeInfo = new VolumeInfo(true, 0f);
                    helper.setVolumeInfo(volumeInfo);
                }
            }
        }
    }

    private class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.MyViewHolder> {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_event_genre, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
            // Shows the first column of each GENRE_LIST row; a click stores the bound position in
            // Global.curGenreIndex before opening EventActivity.
            holder.txtGenreName.setText(Constants.GENRE_LIST[position][0]);

            holder.txtGenreName.setOnClickListener(v -> {
                Global.curGenreIndex = position;
                startActivity(new Intent(mContext, EventActivity.class));
            });
        }

        @Override
        public int getItemCount() {
            return Constants.GENRE_LIST.length;
        }

        private class MyViewHolder extends RecyclerView.ViewHolder {
            TextView txtGenreName;

            MyViewHolder(final View itemView) {
                super(itemView);
                txtGenreName = itemView.findViewById(R.id.txtGenreName);
            }
        }
    }

    private void getAsymmetricMediaListTask() {
        // Only warns when offline; the request still goes ahead.
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }

        // a location is required to query nearby media
        if (!LocationUtils.getMyLocation()) {
            // Stops the refresh spinner and asks the user to pick a place, without starting a
            // query.
            mWaveSwipeRefreshLayout.setRefreshing(false);

            showConfirmDialog(R.string.confirm_choose_location, (dialogInterface, i) -> {
                LocationUtils.showPlacePicker(this);
            }, null);

            return;
        }

        // Loading indicators and duplicate-request guards apply to the nearby feed; a keyword
        // search only skips a next-page request while another one is still running.
        if (TextUtils.isEmpty(Global.asymmetricKeyword)) {
            if (Global.asymmetricList.isEmpty()) {
                // The first nearby page uses the full loading indicator; a false result from
                // showLoading abandons the request.
                if (!showLoading(mStartAfter)) return;
            } else {
                if (isLoadingMore() || mNoMoreData) return;
                showLoadingMore();
            }
        } else if (!Global.asymmetricList.isEmpty()) {
            if (mKeywordLoadingMore || mNoMoreData) return;
            mKeywordLoadingMore = true;
        }

        // Both feeds share the same base: undeleted media, newest first.
        Query rootQuery = mFirebaseFirestore.collection("media")
                .whereEqualTo("is_deleted", false)
                .orderBy("created_at", Query.Direction.DESCENDING);

        Query query;
        if (TextUtils.isEmpty(Global.asymmetricKeyword)) {
            // Nearby feed: non-event media whose keyword_location shares any value with the
            // current location keywords. Keyword search: event media whose keyword_list contains
            // the lowercased keyword.
            query = rootQuery.whereEqualTo("is_event", false).whereArrayContainsAny("keyword_location", Utils.getKeywordLocation(true));
        } else {
            query = rootQuery.whereEqualTo("is_event", true).whereArrayContains("keyword_list", Global.asymmetricKeyword.toLowerCase());

            showTopSearchProgress();
        }

        // Without a cursor, the nearby feed continues below the oldest item already in the list,
        // so a list kept from an earlier visit is extended rather than repeated; an empty list
        // gives the newest 18. With a cursor, the next 18 start after the last converted document.
        if (mStartAfter == null) {
            if (TextUtils.isEmpty(Global.asymmetricKeyword)) {
                Timestamp oldestCreatedAt = null;
                for (MediaInfo mediaInfo : Global.asymmetricList) {
                    if (oldestCreatedAt == null || mediaInfo.created_at.compareTo(oldestCreatedAt) < 0)
                        oldestCreatedAt = mediaInfo.created_at;
                }

                if (oldestCreatedAt != null)
                    query = query.whereLessThan("created_at", oldestCreatedAt)
                            .limit(18L);
                else
                    query = query.limit(18L);
            } else
                query = query.limit(18L);
        } else
            query = query.startAfter(mStartAfter).limit(18L);


        query.get().addOnCompleteListener(task -> {
            // Indicators and the keyword guard are cleared before success is checked, so a failed
            // query can be retried.
            hideLoading(task.getException());
            hideTopSearchProgress();
            mKeywordLoadingMore = false;
            if (task.isSuccessful()) {
                List<MediaInfo> mediaList = new ArrayList<>();
                for (DocumentSnapshot document : task.getResult().getDocuments()) {
                    try {
                        MediaInfo mediaInfo = document.toObject(MediaInfo.class);
                        if (mediaInfo != null) {
                            mediaList.add(mediaInfo);

                            // The cursor tracks the last document that converted.
                            mStartAfter = document;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A page shorter than 18, including one where some documents failed to convert,
                // ends paging for either feed until reloadData.
                if (mediaList.size() < 18) {
                    mStartAfter = null;
                    mNoMoreData = true;
                }

                // Only the new page is reordered, so large tiles are assigned per page: an 18-item
                // page is two blocks of nine, each getting at most one large video, and items
                // already shown keep their places.
                Global.asymmetricList.addAll(reorderAsymmetricList(mediaList, false));

                // Only the nearby feed is persisted; keyword results stay in memory.
                if (TextUtils.isEmpty(Global.asymmetricKeyword)) {
                    PaperUtils.setAsymmetricList();
                }

                refreshList();
            }
        });
    }
}
