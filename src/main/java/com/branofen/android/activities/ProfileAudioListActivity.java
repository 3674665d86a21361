/*
 * Lists audio items from the Firestore "audio" collection, either one user's uploads or all items
 * tagged with a keyword, in pages of 18, newest first. Viewers can play, select, buy, download,
 * edit or delete them. getAudioListTask appends pages to mAudioList and advances the mStartAfter
 * cursor. refreshList then caches the list per user through PaperUtils and redraws MyAdapter,
 * which reads mAudioList and mCurAudioId to set each row's buttons. Playback goes through one
 * MyExoPlayerManager that is released on pause, and DownloadTask stores bought or selected audio
 * in the app's files directory.
 */
package com.branofen.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.fragments.MyAudioFragment;
import com.branofen.android.global.Global;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.MyExoPlayerManager;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.services.AudioPlayerService;
import com.branofen.android.services.MyMediaService;
import com.branofen.android.structures.AudioInfo;
import com.branofen.android.structures.MyMediaInfo;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers itself as its own MyActivityResultListener in initView, so results from the edit
 * screen arrive in onMyActivityResult.
 */
public class ProfileAudioListActivity extends BaseOpenFromOutsideActivity implements MyActivityResultListener {

    /**
     * EXTRA_TYPE: the tapped row is returned as EXTRA_JSON instead of being played or bought.
     */
    public static final int TYPE_SELECT = 1;

    /**
     * EXTRA_ID: the user whose uploads are listed. An empty id switches the screen to keyword
     * search and turns off the per-user cache.
     */
    private String mUserId = "";

    /**
     * EXTRA_TAG_NAME: with no user id, all audio whose keyword_list holds it is listed.
     */
    private String mKeyword = "";

    /**
     * True when EXTRA_TYPE equals TYPE_SELECT; every row then shows a check button that returns
     * the item instead of the play or buy controls.
     */
    private boolean mIsSelect = false;

    /**
     * Id of the row whose audio is playing; empty means nothing is playing. Rows compare their
     * audio_id against it to show the playing animation.
     */
    private String mCurAudioId = "";

    /**
     * Backs the adapter. initView replaces it with the cached list for a user, and each fetched
     * page then adds to it.
     */
    private List<AudioInfo> mAudioList = new ArrayList<>();

    private MyAdapter mAdapter = new MyAdapter();

    /**
     * Created on the first tap and then reused; it is released on each new tap and in onPause.
     */
    private MyExoPlayerManager myExoPlayerManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_audio_list);

        commonInit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops playback when leaving the screen and clears the playing row, so the animation is
        // not shown on return.
        if (myExoPlayerManager != null) {
            myExoPlayerManager.release();
            mCurAudioId = "";
            refreshList();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void initView() {

        setTextOnView(R.id.txtTitle, getString(R.string.sound));

        findViewById(R.id.layoutBottomBar).setVisibility(View.GONE);

        mRecyclerView.setLayoutManager(new MyLinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Loads the next page once the list holds at least one full page of 18 and cannot
                // scroll further down. A shorter list means the first page was already the last.
                if (mAdapter.getItemCount() >= 18 && !recyclerView.canScrollVertically(1)) {
                    getAudioListTask();
                }
            }
        });

        // Pull-to-refresh and tapping the empty-state text both restart from the first page.
        mWaveSwipeRefreshLayout.setOnRefreshListener(this::reloadData);

        findViewById(R.id.txtNoData).setOnClickListener(v -> reloadData());

        mUserId = getIntent().getStringExtra("EXTRA_ID");
        mKeyword = getIntent().getStringExtra("EXTRA_TAG_NAME");
        mIsSelect = getIntent().getIntExtra("EXTRA_TYPE", 0) == TYPE_SELECT;
        // Missing extras become empty strings, so later isEmpty and equals checks need no null
        // tests.
        if (mUserId == null) mUserId = "";
        if (mKeyword == null) mKeyword = "";
        // The query needs a user id or a keyword; with neither, the screen closes.
        if (TextUtils.isEmpty(mUserId) && TextUtils.isEmpty(mKeyword)) {
            showToast("Invalid Info");
            activityFinish();
            return;
        }

        // Only the owner sees the bottom bar. Its card opens MyAudioFragment to pick local audio
        // for upload.
        if (isMe(mUserId)) {
            findViewById(R.id.layoutBottomBar).setVisibility(View.VISIBLE);

            findViewById(R.id.cardViewSelectAudio).setOnClickListener(v -> showMyAudioFragment());
        }

        Utils.startService(this, MyMediaService.class);

        setMyActivityResultListener(this);

        // A keyword search is not cached.
        mAudioList = TextUtils.isEmpty(mUserId) ? new ArrayList<>() : PaperUtils.getAudioList(mUserId);
        // Fetches from the server only when nothing is cached; a cached list is shown as it is.
        if (mAudioList.isEmpty()) {
            getAudioListTask();
        } else {
            refreshList();
        }
    }

    /**
     * Clearing both the cursor and the list lets getAudioListTask pass its early-return guard and
     * fetch page one again.
     */
    private void reloadData() {
        mStartAfter = null;
        mAudioList.clear();
        mAdapter.notifyDataSetChanged();
        getAudioListTask();
    }

    /**
     * List changes are shown through here. It rewrites the per-user cache and switches between the
     * list and the empty-state text.
     */
    private void refreshList() {
        if (!TextUtils.isEmpty(mUserId))
            PaperUtils.setAudioList(mUserId, mAudioList);

        if (mAudioList.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        } else {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
        }
    }

    private void showMyAudioFragment() {

        // Picked media with an empty path is ignored. Otherwise it becomes an AudioInfo and opens
        // in the editor as a new item.
        MyAudioFragment myAudioFragment = new MyAudioFragment(this, myMediaInfo -> {
            if (myMediaInfo != null) {
                if (!TextUtils.isEmpty(myMediaInfo.strPath)) {
                    AudioInfo audioInfo = ParseUtils.parseMyMediaInfo(myMediaInfo);
                    gotoEditAudioActivity(audioInfo);
                }
            }
        });
        myAudioFragment.show(getSupportFragmentManager(), myAudioFragment.getTag());
    }

    private void gotoEditAudioActivity(AudioInfo audioInfo) {
        try {
            // The item is passed to the editor through a static field rather than an intent extra.
            // The edited item comes back as JSON under request code 3009.
            EditAudioActivity.mAudioInfo = audioInfo;

            Intent intent = new Intent(this, EditAudioActivity.class);
            startActivityForResult(intent, 3009);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the tapped row to the caller as Gson JSON in EXTRA_JSON, with RESULT_OK, and closes.
     */
    private void selectAudio(AudioInfo audioInfo) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_JSON", new Gson().toJson(audioInfo));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Toggles playback. Tapping the playing row only stops it, while tapping another row stops the
     * current audio and starts the new one on endless repeat. For example, tapping A plays A,
     * tapping B switches to B, and tapping B again leaves mCurAudioId empty.
     */
    private void playAudio(AudioInfo audioInfo) {
        PlayerView playerView = findViewById(R.id.playerView);
        if (myExoPlayerManager == null) {
            myExoPlayerManager = new MyExoPlayerManager();
        } else {
            myExoPlayerManager.release();
        }

        if (mCurAudioId.equals(audioInfo.audio_id)) {
            mCurAudioId = "";
        } else {
            myExoPlayerManager.init(this, playerView, audioInfo.audio_url);
            myExoPlayerManager.setRepeatMode(Player.REPEAT_MODE_ONE);

            mCurAudioId = audioInfo.audio_id;
        }

        refreshList();
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the edit screen that carry data are handled. The returned item
        // replaces the row with the same audio_id, or goes to the top when no row matches, so a
        // new upload shows first.
        if (requestCode == 3009 && resultCode == Activity.RESULT_OK && data != null) {

            AudioInfo audioInfo = ParseUtils.parseJsonObject(data, AudioInfo.class);
            if (audioInfo != null) {
                int index = -1;
                for (int i = 0; i < mAudioList.size(); i++) {
                    AudioInfo info = mAudioList.get(i);
                    if (info.audio_id.equals(audioInfo.audio_id)) {
                        index = i;
                        break;
                    }
                }

                if (index == -1) {
                    mAudioList.add(0, audioInfo);
                } else {
                    mAudioList.set(index, audioInfo);
                }

                refreshList();
            }
        }
    }

    /**
     * Fetches one page of up to 18 items, filtered by owner and/or keyword, and appends them to
     * mAudioList.
     */
    private void getAudioListTask() {

        // Being offline only shows a toast; the query still runs.
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }

        // A null cursor with a non-empty list means the last page is already loaded, so nothing
        // more is fetched. An empty list with a null cursor is the first-page case.
        if (mStartAfter == null && mAudioList.size() > 0) return;

        // Loading stops here when showLoading returns false for this cursor.
        if (!showLoading(mStartAfter)) return;

        Query query = mFirebaseFirestore.collection("audio")
                .whereEqualTo("is_deleted", false);
        if (!TextUtils.isEmpty(mUserId))
            query = query.whereEqualTo("is_from_user", true)
                    .whereEqualTo("user_id", mUserId);
        // The keyword is lowercased before it is matched against keyword_list.
        if (!TextUtils.isEmpty(mKeyword))
            query = query.whereArrayContains("keyword_list", mKeyword.toLowerCase());
        query = query.orderBy("created_at", Query.Direction.DESCENDING);

        // Continues after the last document that parsed on the previous page.
        if (mStartAfter != null)
            query = query.startAfter(mStartAfter);

        query.limit(18L)
                .get()
                .addOnCompleteListener(task -> {
                    hideLoading(task.getException());

                    if (task.isSuccessful() && task.getResult() != null) {
                        for (DocumentSnapshot snapshot : task.getResult().getDocuments()) {
                            try {
                                AudioInfo audioInfo = snapshot.toObject(AudioInfo.class);
                                if (audioInfo != null) {
                                    mAudioList.add(audioInfo);
                                    // The cursor only moves past documents that parsed. One that
                                    // throws is logged and skipped.
                                    mStartAfter = snapshot;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // A short page ends paging. With 40 matching items the pages hold 18, 18
                        // and 4; after the 4 the cursor is null, so the guard above blocks further
                        // loads.
                        if (task.getResult().getDocuments().size() < 18)
                            mStartAfter = null;

                        refreshList();
                    }
                });
    }

    /**
     * Asks the setDeleteAudio server function to delete the item, with is_event false. The row is
     * removed only after the call reports success.
     */
    private void deleteAudioTask(String audioId) {

        Map<String, Object> data = new HashMap<>();
        data.put("audio_id", audioId);
        data.put("is_event", false);

        showProgressDialog();
        mApp.callFunctionTask("setDeleteAudio", data,
                (success, result) -> {
                    hideProgressDialog();

                    if (success) {
                        // The item is looked up by id, since the list may have changed while the
                        // call was pending.
                        for (int i = 0; i < mAudioList.size(); i++) {
                            if (mAudioList.get(i).audio_id.equals(audioId)) {
                                mAudioList.remove(i);
                                break;
                            }
                        }
                        refreshList();
                    }
                });
    }

    /**
     * Buys the item for the current user through the addAudioBuyer function. It returns at once
     * when isLoggedIn(true) is false.
     */
    private void addAudioBuyerTask(AudioInfo audioInfo) {

        if (!isLoggedIn(true)) return;

        Map<String, Object> data = new HashMap<>();
        data.put("user_id", Global.myId);
        data.put("audio_id", audioInfo.audio_id);

        showProgressDialog();
        mApp.callFunctionTask("addAudioBuyer", data,
                (success, result) -> {
                    hideProgressDialog();

                    if (success) {
                        // Adding the user's own id to buyer_list switches the row from the
                        // download icon to the play icon on rebind. The download that follows only
                        // reports success, since isSelect is false.
                        audioInfo.buyer_list.add(Global.myId);

                        for (int i = 0; i < mAudioList.size(); i++) {
                            if (mAudioList.get(i).audio_id.equals(audioInfo.audio_id))
                                mAudioList.set(i, audioInfo);
                        }
                        PaperUtils.setAudioList(mUserId, mAudioList);
                        refreshList();

                        new DownloadTask(audioInfo, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
    }

    /**
     * Downloads an item's audio file behind a progress HUD and a partial wake lock. doInBackground
     * returns null on success, or an error text that onPostExecute shows as a toast. isSelect
     * decides whether the file then goes to the story screen.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, String> {

        private AudioInfo audioInfo;
        private boolean isSelect;

        private PowerManager.WakeLock mWakeLock;
        private KProgressHUD kProgressHUD = null;

        /**
         * Target file. It is set to null when a download fails or is cancelled, so onPostExecute
         * skips the success branch.
         */
        private File file = null;

        DownloadTask(AudioInfo audioInfo, boolean isSelect) {
            this.audioInfo = audioInfo;
            this.isSelect = isSelect;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                // The wake lock times out after 600000 ms, ten minutes, even if the task never
                // finishes.
                mWakeLock.acquire(600000);

                kProgressHUD = KProgressHUD.create(mContext, KProgressHUD.Style.ANNULAR_DETERMINATE)
                        .setDimAmount(0.6f)
                        .setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                kProgressHUD.setMaxProgress(100);
                // Cancelling the HUD cancels the task; the copy loop notices this between reads.
                kProgressHUD.setCancellable(dialog -> cancel(true));
                kProgressHUD.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... arg) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            HttpURLConnection connection = null;

            try {
                // The file name is built from Utils.getMd5Encrypt of the URL. An existing
                // non-empty file with that name counts as already downloaded and returns success.
                String fileName = String.format(Locale.ENGLISH, "A_%s.mp3", Utils.getMd5Encrypt(audioInfo.audio_url));
                file = new File(mContext.getFilesDir(), fileName);

                if (file.exists() && file.length() > 0) return null;

                URL url = new URL(audioInfo.audio_url);

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return connection.getResponseMessage();

                // The content length is -1 when the server does not send it, and then no progress
                // is published.
                int fileLength = connection.getContentLength();
                inputStream = connection.getInputStream();
                outputStream = new FileOutputStream(file);

                byte[] buffer = new byte[8192];
                long total = 0;

                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    // A cancelled download deletes the partial file and returns a message.
                    // AsyncTask then calls onCancelled instead of onPostExecute.
                    if (isCancelled()) {
                        inputStream.close();
                        file.delete();
                        file = null;
                        return getString(R.string.cancelled_by_user);
                    }

                    total += count;
                    // Percent done: after 4096 of 8192 bytes, 4096 * 100 / 8192 = 50. Because
                    // total is a long, the multiplication does not overflow on large files.
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));

                    outputStream.write(buffer, 0, count);
                }
            } catch (Exception e) {
                file.delete();
                file = null;
                e.printStackTrace();
                return e.toString();
            } finally {
                try {
                    if (outputStream != null)
                        outputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            kProgressHUD.setProgress(values[0]);
            kProgressHUD.setLabel(String.format(Locale.ENGLISH, "%d%%", values[0]));
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            if (mWakeLock != null)
                mWakeLock.release();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mWakeLock.release();
            kProgressHUD.dismiss();

            // A non-null result is an error text. Success is also checked on disk, since a cached
            // file skips the download.
            if (result != null) {
                showToast(result);
            } else if (file != null && file.exists() && file.length() > 0) {
                // Selecting hands the local file and its item to AudioPlayerService and opens the
                // story screen. A plain purchase only confirms the download.
                if (isSelect) {
                    MyMediaInfo myMediaInfo = new MyMediaInfo(file, 3);
                    myMediaInfo.title = audioInfo.title;

                    AudioPlayerService.setMyMediaInfo(myMediaInfo);
                    AudioPlayerService.setAudioInfo(audioInfo);
                    gotoAddStoryActivity();
                } else {
                    showToast(R.string.alert_audio_downloaded_successfully);
                }
            }
        }
    }

    /**
     * Builds each row from mAudioList and the screen state. Visibilities are reset on each bind
     * because row views are recycled.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_profile_audio, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            AudioInfo audioInfo = mAudioList.get(position);

            // Hidden by default. It comes back for the playing row when the user is not an
            // organizer, and for every row in select mode.
            holder.layoutSelect.setVisibility(View.GONE);

            showImage(audioInfo.thumbnail_url, holder.imgThumbnail, false);
            holder.txtTitle.setText(audioInfo.title);
            holder.txtArtist.setText(audioInfo.artist);
            // duration is in milliseconds: 125000 is 125 seconds, shown as 02:05.
            holder.txtDuration.setText(String.format(Locale.ENGLISH, "%02d:%02d",
                    audioInfo.duration / 1000 / 60, audioInfo.duration / 1000 % 60));

            if (audioInfo.audio_id.equals(mCurAudioId)) {
                holder.imgPlaying.setVisibility(View.VISIBLE);
                showGif(R.raw.audio_playing, holder.imgPlaying);

                if (!Global.myInfo.is_organizer)
                    holder.layoutSelect.setVisibility(View.VISIBLE);
            } else {
                holder.imgPlaying.setVisibility(View.GONE);
            }
            holder.layoutHolder.setOnClickListener(v -> playAudio(audioInfo));

            // The owner sees the raw price and the edit and delete buttons. Others see the price
            // after Utils.getCoinsWithServiceCharge.
            if (isMe(mUserId)) {
                holder.txtCoins.setText(ParseUtils.getDecimalFormat(audioInfo.coins));
                holder.layoutMine.setVisibility(View.VISIBLE);

                holder.btnEdit.setOnClickListener(v -> gotoEditAudioActivity(audioInfo));

                holder.btnDelete.setOnClickListener(v -> showConfirmDialog(R.string.confirm_delete, (dialog, which) ->
                        deleteAudioTask(audioInfo.audio_id), null));
            } else {
                holder.txtCoins.setText(ParseUtils.getDecimalFormat(Utils.getCoinsWithServiceCharge(audioInfo.coins)));
                holder.layoutMine.setVisibility(View.GONE);
            }

            // In select mode the button returns the row. Otherwise, non-organizers can send free,
            // own or bought items to the story screen and get a purchase button for the rest.
            if (mIsSelect) {
                holder.layoutSelect.setVisibility(View.VISIBLE);
                holder.imgSelect.setImageResource(R.drawable.ic_check);
                holder.layoutSelect.setOnClickListener(v -> selectAudio(audioInfo));
            } else if (!Global.myInfo.is_organizer) {
                if (audioInfo.coins == 0 || Utils.isMe(audioInfo.user_id) || audioInfo.buyer_list.contains(Global.myId)) {

                    holder.imgSelect.setImageResource(R.drawable.ic_audio_normal);
                    holder.layoutSelect.setOnClickListener(v -> {

                        // Record or video permission is needed before the file is fetched for the
                        // story screen.
                        if (MediaUtils.checkRecordVideoPermission(mContext)) {
                            new DownloadTask(audioInfo, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                } else {
                    holder.imgSelect.setImageResource(R.drawable.ic_download);
                    holder.layoutSelect.setOnClickListener(v -> {

                        int coins = Utils.getCoinsWithServiceCharge(audioInfo.coins);
                        // The balance is checked against the charged price before the
                        // confirmation; the server call starts only after the user confirms.
                        if (Global.myInfo.coin_count < coins) {
                            showAlertDialog(R.string.alert_buy_music_coin_not_enough);
                            return;
                        }

                        if (MediaUtils.checkStoragePermission(mContext)) {
                            showConfirmDialog(R.string.confirm_download_audio_,
                                    (dialog, which) -> addAudioBuyerTask(audioInfo), null, ParseUtils.getDecimalFormat(coins));
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return mAudioList.size();
        }

        /**
         * Holds the row's views, looked up once when the holder is created.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layoutHolder;

            LinearLayout layoutMine;
            LinearLayout layoutSelect;

            ImageView imgThumbnail;
            ImageView imgPlaying;
            ImageView imgSelect;

            TextView txtTitle;
            TextView txtArtist;
            TextView txtDuration;
            TextView txtCoins;

            AppCompatImageButton btnEdit;
            AppCompatImageButton btnDelete;

            MyViewHolder(View itemView) {
                super(itemView);

                layoutHolder = itemView.findViewById(R.id.layoutHolder);

                layoutMine = itemView.findViewById(R.id.layoutMine);
                layoutSelect = itemView.findViewById(R.id.layoutSelect);

                imgThumbnail = itemView.findViewById(R.id.imgThumbnail);
                imgPlaying = itemView.findViewById(R.id.imgPlaying);
                imgSelect = itemView.findViewById(R.id.imgSelect);

                txtTitle = itemView.findViewById(R.id.txtTitle);
                txtArtist = itemView.findViewById(R.id.txtArtist);
                txtDuration = itemView.findViewById(R.id.txtDuration);
                txtCoins = itemView.findViewById(R.id.txtCoins);

                btnEdit = itemView.findViewById(R.id.btnEdit);
                btnDelete = itemView.findViewById(R.id.btnDelete);
            }
        }
    }
}
