/*
 * Lets the user prepare a recorded or shared video as a story: it loops the video inside a crop
 * window with an optional GL filter, background music, a recorded voice and a playback speed, and
 * lets the user add stickers, drawings and text through a PhotoEditor layer. initView builds the
 * controls and the pending story from the intent, then posts playVideo, which reads the file's
 * metadata, builds the editor and ExoPlayer, and starts the 500 ms seekRunnable poll. The pending
 * story is shared state that every dialog callback changes. Saving is a chain: saveImage re-enters
 * itself through the highlight and detail dialogs until both are set, then renders the suffix card
 * and an optional watermark. doSave then merges voice and music through FFmpeg when both exist,
 * appends the story to the persisted pending list and starts PostStoryService. stopMedia tears
 * down the player and the audio services.
 */
package com.branofen.android.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.daasuu.gpuv.egl.filter.GlFilter;
import com.branofen.android.R;
import com.branofen.android.adapters.GLFilterAdapter;
import com.branofen.android.fragments.AudioCutFragment;
import com.branofen.android.fragments.EditHighlightFragment;
import com.branofen.android.fragments.EditUserStoryFragment;
import com.branofen.android.fragments.MyStickerFragment;
import com.branofen.android.fragments.SearchUserFragment;
import com.branofen.android.fragments.SelectAudioFragment;
import com.branofen.android.fragments.SelectHighlightFragment;
import com.branofen.android.glfilter.FilterAdjuster;
import com.branofen.android.glfilter.FilterType;
import com.branofen.android.glfilter.views.MyGLPlayerView;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.LocationUtils;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.UiUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.photoeditor.adapters.ColorPickerAdapter;
import com.branofen.android.photoeditor.fragments.TextEditorDialogFragment;
import com.branofen.android.photoeditor.photoeditor.OnPhotoEditorListener;
import com.branofen.android.photoeditor.photoeditor.OnSaveBitmap;
import com.branofen.android.photoeditor.photoeditor.PhotoEditor;
import com.branofen.android.photoeditor.photoeditor.PhotoEditorView;
import com.branofen.android.photoeditor.photoeditor.SaveSettings;
import com.branofen.android.photoeditor.photoeditor.TextStyleBuilder;
import com.branofen.android.photoeditor.photoeditor.ViewType;
import com.branofen.android.services.AudioPlayerService;
import com.branofen.android.services.PostStoryService;
import com.branofen.android.services.VoicePlayerService;
import com.branofen.android.structures.AudioInfo;
import com.branofen.android.structures.MyMediaInfo;
import com.branofen.android.structures.PendingStoryInfo;
import com.branofen.android.structures.RecordVoiceInfo;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the activity-result, editor, sticker and text-editor callbacks so every dialog it
 * opens reports back to this activity; mRecyclerView, mScreenWidth, mApp and helpers such as
 * showToast and setTextOnView are inherited.
 */
public class EditUserStoryActivity extends BaseEditVideoActivity implements MyActivityResultListener,
        OnPhotoEditorListener, MyStickerFragment.MyStickerListener, TextEditorDialogFragment.TextEditorListener {

    /**
     * Folder prefix for every file the save path writes (suffix image, watermark, merged audio);
     * it is set in initView.
     */
    private String DIR_PATH = "";

    /**
     * Main-thread handler that drives seekRunnable; stopMedia removes its callbacks.
     */
    private Handler mHandler = new Handler();
    /**
     * Fades the filter pager three seconds after the last filter change; it is replaced on each
     * change because a cancelled java.util.Timer refuses new tasks.
     */
    private Timer mTimer = new Timer();
    private SeekBar mSeekBar;
    /**
     * The story being built. It is replaced from the intent in initView and by the audio-cut
     * callback, and changed by the other dialog callbacks until doSave queues it.
     */
    private PendingStoryInfo mPendingStoryInfo = new PendingStoryInfo();
    /**
     * Gate in saveImage: false until the details dialog returns, so the first save always opens
     * that dialog.
     */
    private boolean mHasSetDetail = false;

    /**
     * Display-oriented size: playVideo swaps width and height for 90 or 270 degree rotation, and
     * saveImage scales the output from these values.
     */
    private int mVideoWidth = 0, mVideoHeight = 0;
    /**
     * Source bitrate read from the metadata; saveImage passes it with the crop duration to derive
     * the output bitrate.
     */
    private long mVideoBitRate = 0;

    private GlFilter mGLFilter = null;
    private FilterAdjuster mFilterAdjuster = null;
    /**
     * Last adjust-seekbar value per filter class name, so filters that share a class share one
     * value; a missing entry starts at 80 in setGLFilter.
     */
    private HashMap<String, Integer> mSeekProgressMap = new HashMap<>();
    private GLFilterAdapter mFilterAdapter;

    /**
     * Created in playVideo and released in stopMedia; it is null before and after, which the
     * lifecycle methods check.
     */
    private SimpleExoPlayer mPlayer = null;
    private MyGLPlayerView mGLPlayerView = null;

    /**
     * Built in playVideo only after the metadata read succeeds; until then calls on it throw.
     */
    private PhotoEditor mPhotoEditor;
    private MyStickerFragment mMyStickerFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_edit_user_story);

        commonInit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pauses video, music and voice together so they stay in step; any failure is only
            // logged.
            if (mPlayer != null) mPlayer.setPlayWhenReady(false);
            AudioPlayerService.pauseAudio();
            VoicePlayerService.pauseAudio();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (mPlayer != null) mPlayer.setPlayWhenReady(true);
            AudioPlayerService.resumeAudio(-1L);
            VoicePlayerService.resumeAudio();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player and audio services before the base class tears the activity down.
        stopMedia();
        super.onDestroy();
    }

    @Override
    public void activityFinish() {
        try {
            // When the editor holds overlays, a dialog asks first: Save runs the whole save chain,
            // Cancel stays, Discard finishes. If playVideo has not built mPhotoEditor yet, the
            // call throws, the catch logs it, and the activity simply finishes.
            if (!mPhotoEditor.isCacheEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.confirm_exit_without_saving_image));
                builder.setPositiveButton(getString(R.string.save), (dialog, which) -> saveImage());
                builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
                builder.setNeutralButton(getString(R.string.discard), (dialog, which) -> finish());
                builder.create().show();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }

    @Override
    public void initView() {
        // Every output file of this screen is named under this folder.
        DIR_PATH = MediaUtils.getDirectoryPath(this, "UserStory/");

        // Starts in story mode: tool bar, brush panel, check button and filter adjuster are
        // hidden, and the cut button shows only when music is already selected in
        // AudioPlayerService.
        findViewById(R.id.layoutBrush).setVisibility(View.GONE);
        findViewById(R.id.layoutToolBar).setVisibility(View.GONE);
        findViewById(R.id.btnCheck).setVisibility(View.GONE);
        findViewById(R.id.layoutGLFilterAdjust).setVisibility(View.GONE);
        findViewById(R.id.btnAudioCut).setVisibility(AudioPlayerService.getMyMediaInfo() == null ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnAudioSelect).setBackgroundResource(AudioPlayerService.getMyMediaInfo() == null ?
                R.drawable.ic_audio_normal : R.drawable.ic_audio_selected);

        findViewById(R.id.layoutSpeed).setOnClickListener(this::showSpeedListPopup);

        findViewById(R.id.btnClose).setOnClickListener(v -> activityFinish());
        findViewById(R.id.btnOrganizer).setOnClickListener(v -> showSearchOrganizerDialog());
        findViewById(R.id.btnLocation).setOnClickListener(v -> LocationUtils.showPlacePicker(this));

        // Switches to overlay-editing mode: hides the story bar, timeline, save button and filter
        // pager, and shows the tool bar with the check button.
        findViewById(R.id.btnEdit).setOnClickListener(v -> {
            findViewById(R.id.layoutStoryBar).setVisibility(View.GONE);
            findViewById(R.id.layoutToolBar).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutTimeLine).setVisibility(View.GONE);
            findViewById(R.id.btnCheck).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSave).setVisibility(View.GONE);
            findViewById(R.id.viewPagerGLFilter).setVisibility(View.GONE);
        });
        // Returns to story mode and turns brush drawing off, so touches on the video stop drawing.
        findViewById(R.id.btnCheck).setOnClickListener(v -> {
            findViewById(R.id.layoutStoryBar).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutToolBar).setVisibility(View.GONE);
            findViewById(R.id.layoutTimeLine).setVisibility(View.VISIBLE);
            findViewById(R.id.btnCheck).setVisibility(View.GONE);
            findViewById(R.id.btnSave).setVisibility(View.VISIBLE);
            findViewById(R.id.viewPagerGLFilter).setVisibility(View.VISIBLE);

            mPhotoEditor.setBrushDrawingMode(false);
        });

        findViewById(R.id.btnUndo).setOnClickListener(v -> mPhotoEditor.undo());
        findViewById(R.id.btnRedo).setOnClickListener(v -> mPhotoEditor.redo());
        findViewById(R.id.btnClear).setOnClickListener(v -> mPhotoEditor.clearAllViews());
        findViewById(R.id.btnSticker).setOnClickListener(v -> selectTool(1));
        findViewById(R.id.btnPencil).setOnClickListener(v -> selectTool(2));
        findViewById(R.id.btnText).setOnClickListener(v -> selectTool(3));

        findViewById(R.id.btnSave).setOnClickListener(v -> saveImage());

        findViewById(R.id.btnBrush).setOnClickListener(v -> mPhotoEditor.setBrushDrawingMode(true));
        findViewById(R.id.btnErase).setOnClickListener(v -> mPhotoEditor.brushEraser());
        // Closes the brush panel, restores the main controls and stops drawing.
        findViewById(R.id.btnDone).setOnClickListener(v -> {
            findViewById(R.id.layoutBrush).setVisibility(View.GONE);
            findViewById(R.id.layoutControl).setVisibility(View.VISIBLE);
            mPhotoEditor.setBrushDrawingMode(false);
        });

        findViewById(R.id.btnAudioSelect).setOnClickListener(v -> showSelectAudioFragment());
        findViewById(R.id.btnAudioCut).setOnClickListener(v -> showAudioCutFragment());

        // A tapped swatch changes only the brush colour; text colour comes from the text dialog.
        ColorPickerAdapter mColorAdapter = new ColorPickerAdapter(this, false, colorCode -> mPhotoEditor.setBrushColor(colorCode));
        RecyclerView rvColor = UiUtils.setupRecyclerView(findViewById(R.id.recyclerViewColor));
        rvColor.setLayoutManager(new MyLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvColor.setAdapter(mColorAdapter);

        ((SeekBar) findViewById(R.id.seekBarBrushWidth)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Brush width follows the seekbar value directly, as opacity does below.
                mPhotoEditor.setBrushSize(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ((SeekBar) findViewById(R.id.seekBarBrushAlpha)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mPhotoEditor.setOpacity(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        // Runs before the player exists; setGLFilter records the selection but returns before
        // touching the GL view while mGLPlayerView is null.
        initGLFilter();

        // One sticker fragment is reused for every sticker pick.
        mMyStickerFragment = new MyStickerFragment(this, this);
        // Routes activity results into onMyActivityResult below.
        setMyActivityResultListener(this);

        // A full pending story arrives as JSON in the intent; when parsing yields null, the
        // plain-path case below takes over.
        mPendingStoryInfo = ParseUtils.parseJsonObject(getIntent(), PendingStoryInfo.class);
        // A video shared from outside (AddStoryFromOutsideActivity, AddContentFromOutsideActivity)
        // comes as EXTRA_PATH alone: it becomes a new story of one piece, as MyCameraActivity makes.
        if (mPendingStoryInfo == null && getIntent().hasExtra("EXTRA_PATH")) {
            mPendingStoryInfo = new PendingStoryInfo();
            mPendingStoryInfo.story_id = String.valueOf(System.currentTimeMillis());
            mPendingStoryInfo.strVideoPath = getIntent().getStringExtra("EXTRA_PATH");
            mPendingStoryInfo.nVideoLengthType = 1;
            // Length type 1 gives a 15000 ms cap.
            mPendingStoryInfo.nVideoMaxLength = 15000L * mPendingStoryInfo.nVideoLengthType;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(mPendingStoryInfo.strVideoPath);
                // The crop covers the whole clip up to the cap: a 9000 ms file gives 9000, a 40000
                // ms file gives 15000; if the metadata read fails, nDurationCrop keeps its
                // default.
                mPendingStoryInfo.nDurationCrop = Math.min(mPendingStoryInfo.nVideoMaxLength,
                        ParseUtils.parseLongFromString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // A null story or empty path ends the screen; the return keeps the rest of initView from
        // using it.
        if (mPendingStoryInfo == null || TextUtils.isEmpty(mPendingStoryInfo.strVideoPath)) {
            showToast("Invalid video!");
            activityFinish();
            return;
        }

        // The suffix card is sized 9:16 to the screen width (1080 px wide gives 1920 px tall) and
        // is rendered to a bitmap in saveImage.
        findViewById(R.id.layoutSuffixVideo).setLayoutParams(new RelativeLayout.LayoutParams(mScreenWidth,
                (int) ((float) mScreenWidth / 9.0f * 16.0f)));
        // The card shows the current user's own profile photo and name.
        showImage(Global.myInfo.profile_photo_url, R.id.imgSuffixVideoProfile, true);
        setTextOnView(R.id.txtSuffixVideoUserName, Global.myInfo.user_name);

        // Speed is shown with one decimal, for example 1.0x.
        setTextOnView(R.id.txtSpeed, String.format(Locale.ENGLISH, "%.1fx", mPendingStoryInfo.nSpeed));
        // Player set-up is queued 100 ms later through the wrapper view's message queue, so
        // playVideo runs after initView returns.
        findViewById(R.id.playerWrapper).postDelayed(this::playVideo, 100);
        // Shown in whole seconds: 15000 ms gives "15s".
        setTextOnView(R.id.txtVideoLength, String.format(Locale.ENGLISH, "%ds", mPendingStoryInfo.nVideoMaxLength / 1000L));
    }

    private void initGLFilter() {
        // Opens the voice recorder with the story as JSON; its result comes back as request 3017
        // in onMyActivityResult.
        findViewById(R.id.btnMic).setOnClickListener(v -> {
            Intent intent = new Intent(this, RecordVoiceActivity.class);
            intent.putExtra("EXTRA_JSON", new Gson().toJson(mPendingStoryInfo));
            startActivityForResult(intent, 3017);
        });
        findViewById(R.id.btnGLFilter).setOnClickListener(v -> showGLFilters());
        // Tapping the empty area closes the filter list.
        findViewById(R.id.viewGLFilterEmpty).setOnClickListener(v -> findViewById(R.id.layoutGLFilter).setVisibility(View.GONE));

        ((SeekBar) findViewById(R.id.seekBarGLFilterAdjust)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The adjuster is null for filters with nothing to tune; then only the label
                // changes. Otherwise the value is stored under the filter class, so reselecting
                // that filter restores it.
                if (mFilterAdjuster != null) {
                    mSeekProgressMap.put(mGLFilter.getClass().getName(), progress);
                    mFilterAdjuster.adjust(mGLFilter, progress);
                }
                UiUtils.setProgressText(seekBar, findViewById(R.id.txtGLFilterAdjust), progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Swipeable pager with one page per filter. It starts transparent, turns opaque on any
        // scroll-state change, and setGLFilter's timer fades it again three seconds later.
        GLFilterAdapter pagerAdapter = new GLFilterAdapter(this, true);
        ViewPager2 viewPagerGLFilter = findViewById(R.id.viewPagerGLFilter);
        viewPagerGLFilter.setAlpha(0.0f);
        viewPagerGLFilter.setVisibility(View.VISIBLE);
        viewPagerGLFilter.setOffscreenPageLimit(3);
        viewPagerGLFilter.setAdapter(pagerAdapter);
        viewPagerGLFilter.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                setGLFilter(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);

                viewPagerGLFilter.setAlpha(1.0f);
            }
        });

        // Second adapter for the horizontal filter list. A tapped item moves the pager without
        // animation, which fires onPageSelected and so setGLFilter, giving both views one
        // selection path.
        mFilterAdapter = new GLFilterAdapter(this);
        mFilterAdapter.setListener(pos -> viewPagerGLFilter.setCurrentItem(pos, false));
        mRecyclerView.setLayoutManager(new MyLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mRecyclerView.setAdapter(mFilterAdapter);
    }

    private void showSelectAudioFragment() {
        // Music stops and the video pauses while the user picks a track.
        AudioPlayerService.stopAudio();
        mPlayer.setPlayWhenReady(false);

        SelectAudioFragment dialog = new SelectAudioFragment(this, () -> {
            MyMediaInfo mediaInfo = AudioPlayerService.getMyMediaInfo();
            if (mediaInfo != null) {
                // Volume split: with an original audio track both play at 0.5; without one the
                // video is silent and the music plays at full volume.
                mPendingStoryInfo.nOriginalVolume = mPendingStoryInfo.bHasOriginalAudio ? 0.5f : 0.0f;
                mPendingStoryInfo.nAudioVolume = mPendingStoryInfo.bHasOriginalAudio ? 0.5f : 1.0f;
                mPendingStoryInfo.nAudioCutFrom = 0;

                // Video and the new music restart together from the beginning.
                mPlayer.seekTo(0);
                mPlayer.setVolume(mPendingStoryInfo.nOriginalVolume);
                mPlayer.setPlayWhenReady(true);

                AudioPlayerService.playAudio(this, mediaInfo, mPendingStoryInfo.nSpeed);
                AudioPlayerService.setVolume(mPendingStoryInfo.nAudioVolume);

                // The story cap shrinks to the music length: length type 2 gives a 30000 ms cap,
                // and a 20000 ms track lowers it to 20000.
                mPendingStoryInfo.nVideoMaxLength = Math.min(15000L * mPendingStoryInfo.nVideoLengthType,
                        AudioPlayerService.getDuration());
                findViewById(R.id.btnAudioCut).setVisibility(View.VISIBLE);
                findViewById(R.id.btnAudioSelect).setBackgroundResource(R.drawable.ic_audio_selected);
            } else {
                // With no music the cap returns to the plain length-type value.
                mPendingStoryInfo.nVideoMaxLength = 15000L * mPendingStoryInfo.nVideoLengthType;
                findViewById(R.id.btnAudioCut).setVisibility(View.GONE);
                findViewById(R.id.btnAudioSelect).setBackgroundResource(R.drawable.ic_audio_normal);
            }
            // Reapplies the seekbar range and drag handler after the change.
            initSeekBar();
        });
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    private void showAudioCutFragment() {
        // The callback hands back a whole story object, which replaces the current one.
        AudioCutFragment dialog = new AudioCutFragment(mPendingStoryInfo, mPlayer,
                mPendingStoryInfo.nDurationCrop, pendingStoryInfo -> {
            mPendingStoryInfo = pendingStoryInfo;
            // The length is what remains of the music after the cut point, capped: a 40000 ms
            // track cut at 30000 with length type 1 gives min(10000, 15000) = 10000.
            mPendingStoryInfo.nVideoMaxLength = Math.min(AudioPlayerService.getDuration() - mPendingStoryInfo.nAudioCutFrom,
                    15000L * mPendingStoryInfo.nVideoLengthType);

            // The music service is limited to that length and restarted from its start.
            AudioPlayerService.setDuration(mPendingStoryInfo.nVideoMaxLength);
            AudioPlayerService.resumeAudio(0L);

            initSeekBar();
        });
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    private void showSpeedListPopup(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        List<String> speedList = new ArrayList<>();
        speedList.add("0.3x");
        speedList.add("0.5x");
        speedList.add("1.0x");
        speedList.add("2.0x");
        speedList.add("3.0x");

        for (int i = 0; i < speedList.size(); i++) {
            // Item ids and order run 1 to 5 in list order.
            popupMenu.getMenu().add(Menu.NONE, i + 1, i + 1, speedList.get(i));
        }

        popupMenu.setOnMenuItemClickListener(item -> {
            String speed = item.getTitle().toString();
            // The first three characters of the title are parsed: "0.3x" gives 0.3; every title
            // has that d.d pattern.
            mPendingStoryInfo.nSpeed = ParseUtils.parseFloatFromString(speed.substring(0, 3));
            setTextOnView(R.id.txtSpeed, speed);

            // Speed goes to video, music and voice so they stay aligned; returning false leaves
            // the click unconsumed.
            mPlayer.setPlaybackParameters(new PlaybackParameters(mPendingStoryInfo.nSpeed));
            AudioPlayerService.setSpeed(mPendingStoryInfo.nSpeed);
            VoicePlayerService.setSpeed(mPendingStoryInfo.nSpeed);
            return false;
        });

        popupMenu.show();
    }

    private void playVideo() {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(mPendingStoryInfo.strVideoPath);

            int width = ParseUtils.parseIntFromString(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = ParseUtils.parseIntFromString(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = ParseUtils.parseIntFromString(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            mVideoBitRate = ParseUtils.parseLongFromString(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));

            String hasAudio = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            // Only a "yes" value counts as having an original audio track; this flag later chooses
            // the volume split when music is picked.
            mPendingStoryInfo.bHasOriginalAudio = hasAudio != null && hasAudio.equalsIgnoreCase("yes");
            // The music service is limited to the story's max length.
            AudioPlayerService.setDuration(mPendingStoryInfo.nVideoMaxLength);

            // A 1920x1080 stream with rotation 90 is treated as 1080 wide and 1920 tall.
            if (rotation == 90 || rotation == 270) {
                mVideoWidth = height;
                mVideoHeight = width;
            } else {
                mVideoWidth = width;
                mVideoHeight = height;
            }

            // Runs while the retriever is still open, since the finally block releases it.
            checkLogo(metadataRetriever, mPendingStoryInfo.nDurationCrop);
        } catch (Exception e) {
            // Any metadata failure shows a toast, tears down media and finishes; the return skips
            // editor and player set-up.
            showToast(R.string.alert_unexpected_error);
            e.printStackTrace();
            stopMedia();
            finish();
            return;
        } finally {
            try {
                metadataRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Edit area is 9:16 of the screen width, 1080 px giving 1920 px.
        int layoutHeight = (int) (mScreenWidth / 9.0f * 16.0f);
        // A 1080x1920 video gives 0.5625 and is fitted to the screen; 1920x1080 gives about 1.78
        // and uses the full view. With a height of 0 the float division gives Infinity or NaN,
        // which also fails the range test and selects the full view.
        float ratio = (float) mVideoWidth / mVideoHeight;
        // Videos close to 9:16 are fitted to the screen, all others use the full view
        boolean isFullScreen = !(ratio > 0.5f && ratio < 0.6f);

        findViewById(R.id.layoutEditStory).setLayoutParams(new RelativeLayout.LayoutParams(mScreenWidth, layoutHeight));
        PhotoEditorView editorView = findViewById(R.id.photoEditorView);
        if (isFullScreen) {
            editorView.setUseFullView(null);
        } else {
            editorView.setSourceFitScreen();
        }

        // The editor's source image is transparent, so the editor layer carries only the overlays.
        editorView.getSource().setImageResource(R.drawable.img_transparent);
        editorView.setBackgroundColor(Color.argb(1, 0, 0, 0));

        mPhotoEditor = new PhotoEditor.Builder(this, editorView)
                .setPinchTextScalable(true)
                .setDeleteView(findViewById(R.id.imgDelete))
                .build();
        // Editor events come back to the listener methods below.
        mPhotoEditor.setOnPhotoEditorListener(this);

        try {
            // The local file is read through a progressive media source.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                    Util.getUserAgent(this, "BranoFen_File"));
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.fromFile(new File(mPendingStoryInfo.strVideoPath)));

            mPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(), mApp.myExoLoadControl);
            // Loops the whole file; seekRunnable keeps playback inside the crop window.
            mPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
            mPlayer.prepare(mediaSource);
            mPlayer.setPlaybackParameters(new PlaybackParameters(mPendingStoryInfo.nSpeed));
            mPlayer.setPlayWhenReady(true);
            mPlayer.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // The seekbar is set up once: the first time the player is ready while playing
                    // and the max is still 0.
                    if (playWhenReady && playbackState == Player.STATE_READY && mSeekBar.getMax() == 0) {
                        initSeekBar();
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Playback errors are only shown as a toast.
                    showToast(error.toString());
                }
            });

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // -1 is RelativeLayout.TRUE, centring the view.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            // GL view that renders the player's frames; setGLFilter swaps the filter on it.
            mGLPlayerView = new MyGLPlayerView(this);
            mGLPlayerView.setSimpleExoPlayer(mPlayer);
            mGLPlayerView.setLayoutParams(params);

            ((RelativeLayout) findViewById(R.id.playerWrapper)).addView(mGLPlayerView);
            mGLPlayerView.onResume();

            MyMediaInfo mediaInfo = AudioPlayerService.getMyMediaInfo();
            // With music selected the video is muted and the music resumes from the saved cut
            // point; otherwise the original audio plays at full volume.
            if (mediaInfo == null) mPlayer.setVolume(1);
            else {
                mPlayer.setVolume(0);

                AudioPlayerService.playAudio(this, mediaInfo, mPendingStoryInfo.nSpeed);
                AudioPlayerService.setCutFrom(mPendingStoryInfo.nAudioCutFrom);
            }

            // Starts the 500 ms position poll.
            mHandler.postDelayed(seekRunnable, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopMedia() {
        try {
            // Stops the music and also clears the selected track in the service.
            AudioPlayerService.stopAudio();
            AudioPlayerService.setMyMediaInfo(null);
            VoicePlayerService.stopAudio();
            // Stops seekRunnable from reposting itself.
            mHandler.removeCallbacks(seekRunnable);

            // The null checks and nulling let stopMedia run more than once, as doSave followed by
            // onDestroy does.
            if (mGLPlayerView != null) {
                mGLPlayerView.onPause();
                mGLPlayerView = null;
            }
            ((RelativeLayout) findViewById(R.id.playerWrapper)).removeAllViews();

            // Stop, release, then null, so onPause and onResume skip the player afterwards.
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setGLFilter(int pos) {
        // Reselecting the current position does nothing, and the fade timer is not reset.
        if (mFilterAdapter.getCurPosition() == pos) {
            return;
        }

        mFilterAdapter.setCurPosition(pos);
        // Each change pushes the fade back a full 3000 ms.
        mTimer.cancel();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's background thread, so the view change is posted to the
                // main thread.
                runOnUiThread(() -> findViewById(R.id.viewPagerGLFilter).setAlpha(0.0f));
            }
        }, 3000);

        // The position and timer are set even when no GL view exists yet.
        FilterType type = mFilterAdapter.getFilter(pos);
        if (mGLPlayerView == null) {
            return;
        }

        try {
            // New filter objects are made each time; their strength comes from mSeekProgressMap.
            mGLFilter = FilterType.createGlFilter(type);
            mFilterAdjuster = FilterType.createFilterAdjuster(type);
            if (mFilterAdjuster != null) {
                findViewById(R.id.layoutGLFilterAdjust).setVisibility(View.VISIBLE);

                // First visit to a filter class starts at 80.
                Integer progress = mSeekProgressMap.get(mGLFilter.getClass().getName());
                if (progress == null) {
                    progress = 80;
                    mSeekProgressMap.put(mGLFilter.getClass().getName(), progress);
                }

                int curProgress = progress;
                // Sets the seekbar 10 ms later; its listener stores the value again, reapplies it
                // and updates the label.
                findViewById(R.id.seekBarGLFilterAdjust).postDelayed(() ->
                        ((SeekBar) findViewById(R.id.seekBarGLFilterAdjust)).setProgress(curProgress), 10);
                // Applies the stored strength at once, without waiting for the seekbar.
                mFilterAdjuster.adjust(mGLFilter, progress);
            } else {
                findViewById(R.id.layoutGLFilterAdjust).setVisibility(View.GONE);
            }

            mGLPlayerView.setGlFilter(mGLFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showGLFilters() {
        // Refreshes the item highlight, then after 50 ms scrolls to the current filter and shows
        // the panel.
        mFilterAdapter.notifyDataSetChanged();
        mRecyclerView.postDelayed(() -> {
            mRecyclerView.scrollToPosition(mFilterAdapter.getCurPosition());
            findViewById(R.id.layoutGLFilter).setVisibility(View.VISIBLE);
        }, 50);
    }

    private void initSeekBar() {
        // Range equals the crop length in ms, for example 0 to 9000; progress is an offset inside
        // the window.
        mSeekBar.setMax((int) mPendingStoryInfo.nDurationCrop);
        mSeekBar.setSecondaryProgress(0);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; programmatic setProgress from seekRunnable is ignored, so
                // the poll never triggers a seek.
                if (fromUser) {
                    // With a crop start of 2000 and progress 3000, the video seeks to 5000 while
                    // the music resumes at 3000.
                    mPlayer.seekTo(mPendingStoryInfo.nStartCrop + progress);
                    AudioPlayerService.resumeAudio(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            // After stopMedia the player is null; the poll then only reposts until its callbacks
            // are removed.
            if (mPlayer != null) {
                long pos = mPlayer.getCurrentPosition();
                // With start 2000 and duration 9000, any position below 2000 or at 11000 or beyond
                // jumps back to 2000.
                if (pos < mPendingStoryInfo.nStartCrop ||
                        pos >= (mPendingStoryInfo.nStartCrop + mPendingStoryInfo.nDurationCrop)) {
                    pos = mPendingStoryInfo.nStartCrop;
                    mPlayer.seekTo(pos);
                }
                mSeekBar.setProgress((int) (pos - mPendingStoryInfo.nStartCrop));
                setTextCurrentTime(pos);
            }

            // Reschedules itself every 500 ms.
            mHandler.postDelayed(this, 500);
        }
    };

    private void setTextCurrentTime(long curTime) {
        // Left label shows time elapsed since the crop start, right label the crop length.
        setTextOnView(R.id.txtCurrentTimeStart, Utils.getFormattedTime(curTime - mPendingStoryInfo.nStartCrop));
        setTextOnView(R.id.txtCurrentTimeEnd, Utils.getFormattedTime(mPendingStoryInfo.nDurationCrop));
    }

    private void selectTool(int mode) {
        try {
            // Brush mode goes off first so stickers and text don't draw; mode 2 turns it back on.
            mPhotoEditor.setBrushDrawingMode(false);

            if (mode == 1) {
                mMyStickerFragment.show(getSupportFragmentManager(), mMyStickerFragment.getTag());
            } else if (mode == 2) {
                // Drawing starts in white each time the pencil is chosen.
                mPhotoEditor.setBrushColor(ContextCompat.getColor(this, R.color.white_color));
                mPhotoEditor.setBrushDrawingMode(true);
                findViewById(R.id.layoutControl).setVisibility(View.GONE);
                findViewById(R.id.layoutBrush).setVisibility(View.VISIBLE);
            } else if (mode == 3) {
                TextEditorDialogFragment textEditorDialogFragment = new TextEditorDialogFragment(this);
                textEditorDialogFragment.show(getSupportFragmentManager(), textEditorDialogFragment.getTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSearchOrganizerDialog() {
        SearchUserFragment dialog = new SearchUserFragment(this, true, userInfo -> {
            // Only the chosen user's id is kept.
            mPendingStoryInfo.organizer_id = userInfo.user_id;
        });
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    private void showSelectHighlightDialog() {
        SelectHighlightFragment dialog = new SelectHighlightFragment(this, highlight_id -> {
            // An empty id means the user wants a new highlight; otherwise the id is stored and the
            // save chain resumes.
            if (TextUtils.isEmpty(highlight_id)) showAddHighlightDialog();
            else {
                mPendingStoryInfo.highlight_id = highlight_id;
                saveImage();
            }
        });
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    private void showAddHighlightDialog() {
        EditHighlightFragment dialog = new EditHighlightFragment(this, null, highlight_id -> {
            // The new highlight's id is stored and saveImage runs again.
            mPendingStoryInfo.highlight_id = highlight_id;
            saveImage();
        });
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    private void showEditStoryFragment() {
        EditUserStoryFragment userStoryFragment = new EditUserStoryFragment(this, pendingStoryInfo -> {
            // Only these four fields are copied; the rest of the story is untouched.
            mPendingStoryInfo.bNeedShareToOther = pendingStoryInfo.bNeedShareToOther;
            mPendingStoryInfo.description = pendingStoryInfo.description;
            mPendingStoryInfo.tag_list = pendingStoryInfo.tag_list;
            mPendingStoryInfo.user_list = pendingStoryInfo.user_list;

            // Set before saveImage runs, so the next pass gets past the details check.
            mHasSetDetail = true;
            runOnUiThread(this::saveImage);
        });
        try {
            userStoryFragment.show((getSupportFragmentManager()), userStoryFragment.getTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEditTextChangeListener(View rootView, String text, int textColor, int textAlpha, String textFont) {
        // Reopens the text editor prefilled with the view's current text and style; its result
        // reaches onTextEditorDone with the same rootView.
        TextEditorDialogFragment textEditorDialogFragment = new TextEditorDialogFragment(rootView, text, textColor, textAlpha, textFont, this);
        textEditorDialogFragment.show(getSupportFragmentManager(), textEditorDialogFragment.getTag());
    }

    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {

    }

    @Override
    public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {

    }

    @Override
    public void onStartViewChangeListener(ViewType viewType) {
        // Hides whichever panel is active while a view is moved; onStopViewChangeListener shows
        // the same panel again.
        if (mPhotoEditor.getBrushDrawableMode())
            findViewById(R.id.layoutBrush).setVisibility(View.GONE);
        else findViewById(R.id.layoutControl).setVisibility(View.GONE);
    }

    @Override
    public void onStopViewChangeListener(ViewType viewType) {
        if (mPhotoEditor.getBrushDrawableMode())
            findViewById(R.id.layoutBrush).setVisibility(View.VISIBLE);
        else findViewById(R.id.layoutControl).setVisibility(View.VISIBLE);
    }

    @Override
    public void onStickerClick(Bitmap bitmap) {
        // Stickers and emoji are added as new editor views.
        mPhotoEditor.addImage(bitmap);
    }

    @Override
    public void onEmojiClick(String emoji) {
        mPhotoEditor.addEmoji(emoji);
    }

    @Override
    public void onTextEditorDone(View rootView, String text, int color, int alpha, String font) {
        // Maps the font name to a typeface; when none is returned the default style stays.
        Typeface typeface = Utils.getPhotoEditorFont(this, font);
        TextStyleBuilder styleBuilder = new TextStyleBuilder();
        if (typeface != null) styleBuilder.withTextFont(typeface);

        // A null rootView means new text; otherwise the existing text view is edited in place.
        if (rootView == null) mPhotoEditor.addText(text, color, alpha, styleBuilder, font);
        else mPhotoEditor.editText(rootView, text, color, alpha, styleBuilder, font);
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2002) {
                // Request 2002 copies the address held in Global.locationInfo into the story.
                mPendingStoryInfo.location = Global.locationInfo.address;
            } else if (requestCode == 3017) {
                // The recorder returns the voice file path and the recorded segments as JSON.
                mPendingStoryInfo.strVoicePath = data.getStringExtra("EXTRA_PATH");

                Type arrListType = new TypeToken<List<RecordVoiceInfo>>() {
                }.getType();
                List<RecordVoiceInfo> tagList = ParseUtils.parseJsonArray(data, arrListType);
                // voiceList is replaced only when the list parses.
                if (tagList != null) mPendingStoryInfo.voiceList = tagList;

                // The new voice starts playing at once at the current speed.
                VoicePlayerService.playAudio(this, mPendingStoryInfo.strVoicePath, mPendingStoryInfo.nSpeed);
            }
        }
    }

    private void doSave() {
        // Voice plus music is merged first; voice alone becomes the audio track at full volume
        // from its start; with no voice the story is queued as is.
        if (!TextUtils.isEmpty(mPendingStoryInfo.strVoicePath)) {
            if (!TextUtils.isEmpty(mPendingStoryInfo.strAudioPath)) {
                // The merge callback clears strVoicePath and calls doSave again, so this branch is
                // not taken twice.
                mergeAudioTask();
                return;
            } else {
                mPendingStoryInfo.strAudioPath = mPendingStoryInfo.strVoicePath;
                mPendingStoryInfo.nAudioCutFrom = 0;
                mPendingStoryInfo.nAudioVolume = 1.f;
            }
        }

        // Appends to the persisted pending list and writes it back.
        List<PendingStoryInfo> pendingStoryList = PaperUtils.getPendingStoryList();
        pendingStoryList.add(mPendingStoryInfo);
        PaperUtils.setPendingStoryList(pendingStoryList);

        showToast(R.string.alert_your_stories_will_be_posted_in_background);
        // Media stops before the screen finishes.
        stopMedia();

        setResult(RESULT_OK);
        finish();

        // The background service is started after finish to post the queued stories.
        Utils.startService(this, PostStoryService.class);
    }

    private void saveImage() {
        // Save chain order: highlight, then details, then output; each dialog callback calls
        // saveImage again.
        if (TextUtils.isEmpty(mPendingStoryInfo.highlight_id)) {
            showSelectHighlightDialog();
            return;
        }

        if (!mHasSetDetail) {
            showEditStoryFragment();
            return;
        }

        // The video pauses while output is prepared.
        if (mPlayer != null) mPlayer.setPlayWhenReady(false);

        if (mGLFilter != null) {
            // Records the filter and the adjust value stored for its class.
            mPendingStoryInfo.filterType = mFilterAdapter.getFilter(-1);
            mPendingStoryInfo.filterAdjustProgress = mSeekProgressMap.get(mGLFilter.getClass().getName());
        }

        mPendingStoryInfo.strBitRate = Utils.calculateVideoBitrate(mPendingStoryInfo.nDurationCrop, mVideoBitRate);
        // Output width is capped at 720: a 1080x1920 video gives 720.
        mPendingStoryInfo.nResultWidth = Math.min(mVideoWidth, 720);
        // 720 / 9 * 16 = 1280 for the 9:16 output height.
        mPendingStoryInfo.nResultHeight = Utils.getEvenValue((int) ((float) mPendingStoryInfo.nResultWidth / 9.0f * 16.0f));

        int resultHeight = Utils.getEvenValue((int) ((float) mVideoHeight / mVideoWidth * mPendingStoryInfo.nResultWidth));
        // Vertical offset of the video as a fraction: a scaled height of 540 gives (1280 - 540) /
        // 2 = 370 with integer division, so video_y = 370 / 1280, about 0.289; a full 1280 gives
        // 0.
        mPendingStoryInfo.video_y = (float) ((mPendingStoryInfo.nResultHeight - resultHeight) / 2) / mPendingStoryInfo.nResultHeight;

        MyMediaInfo mediaInfo = AudioPlayerService.getMyMediaInfo();
        if (mediaInfo != null) {
            // The selected music file becomes the story's audio track.
            mPendingStoryInfo.strAudioPath = mediaInfo.strPath;

            AudioInfo audioInfo = AudioPlayerService.getAudioInfo();
            if (audioInfo != null) {
                // Crop shrinks to the music remaining after the cut: crop 15000, track 20000 cut
                // at 8000 gives 12000.
                mPendingStoryInfo.nDurationCrop = Math.min(mPendingStoryInfo.nDurationCrop,
                        AudioPlayerService.getDuration() - mPendingStoryInfo.nAudioCutFrom);

                // Track details travel with the story as a string map.
                mPendingStoryInfo.audio_info = new HashMap<>();
                mPendingStoryInfo.audio_info.put("audio_id", audioInfo.audio_id);
                mPendingStoryInfo.audio_info.put("title", audioInfo.title);
                mPendingStoryInfo.audio_info.put("artist", audioInfo.artist);
                mPendingStoryInfo.audio_info.put("user_id", audioInfo.user_id);
                mPendingStoryInfo.audio_info.put("thumbnail_url", audioInfo.thumbnail_url);
                mPendingStoryInfo.audio_info.put("audio_url", audioInfo.audio_url);
            }
        }

        // Path is DIR_PATH + "suffix_video_" + story id + ".jpg".
        mPendingStoryInfo.strSuffixImagePath = String.format(Locale.ENGLISH,
                "%ssuffix_video_%s.jpg", DIR_PATH, mPendingStoryInfo.story_id);
        // Renders the suffix card to a bitmap at the output size.
        MediaUtils.resizeAndSaveBitmap(MediaUtils.getBitmapFromView(findViewById(R.id.layoutSuffixVideo)),
                mPendingStoryInfo.strSuffixImagePath, mPendingStoryInfo.nResultWidth, mPendingStoryInfo.nResultHeight);

        // With no overlays no watermark file is written; otherwise the editor renders one
        // asynchronously.
        if (mPhotoEditor.isCacheEmpty()) {
            doSave();
        } else {
            // Views stay on screen and the bitmap is rendered without transparency.
            SaveSettings saveSettings = new SaveSettings.Builder()
                    .setClearViewsEnabled(false)
                    .setTransparencyEnabled(false)
                    .build();

            showProgressDialog();
            mPhotoEditor.saveAsBitmap(saveSettings, new OnSaveBitmap() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    // The watermark is named by story id, like the suffix image.
                    mPendingStoryInfo.strWatermarkPath = String.format(Locale.ENGLISH,
                            "%swatermark_%s.png", DIR_PATH, mPendingStoryInfo.story_id);
                    MediaUtils.resizeAndSaveBitmap(bitmap, mPendingStoryInfo.strWatermarkPath,
                            mPendingStoryInfo.nResultWidth, mPendingStoryInfo.nResultHeight);
                    hideProgressDialog();
                    doSave();
                }

                @Override
                public void onFailure(Exception e) {
                    // On failure the story is not queued; pressing save again retries.
                    hideProgressDialog();
                    showToast(R.string.alert_failed_to_save_image);
                }
            });
        }
    }

    private void mergeAudioTask() {
        // Merged file is named from the current date.
        String strNewPath = String.format(Locale.ENGLISH, "%saudio_%s.mp3",
                DIR_PATH, DateUtils.getCurDate());

        // Crop length in seconds: 9000 ms gives "9.000".
        String strDuration = String.format(Locale.ENGLISH, "%.3f", (float) mPendingStoryInfo.nDurationCrop / 1000);
        List<String> cmdList = new ArrayList<>();
        // Music input is trimmed from the cut point for the crop length; the voice input is used
        // whole.
        cmdList.addAll(Utils.generateFfmpegInputCommand(mPendingStoryInfo.strAudioPath,
                String.format(Locale.ENGLISH, "%.3f", (float) mPendingStoryInfo.nAudioCutFrom / 1000), strDuration));
        cmdList.addAll(Utils.generateFfmpegInputCommand(mPendingStoryInfo.strVoicePath));

        cmdList.add("-filter_complex");
        // Scales the music by its volume, then merges both streams into one labelled audio; a
        // volume of 0.5 prints as 0.500000.
        cmdList.add(String.format(Locale.ENGLISH, "[0]volume=%f,[1]amerge[audio]", mPendingStoryInfo.nAudioVolume));
        cmdList.add("-map");
        cmdList.add("[audio]");

        cmdList.addAll(Utils.generateFfmpegCommandSuffix(strNewPath));

        String[] cmd = new String[cmdList.size()];
        cmdList.toArray(cmd);

        showProgressDialog();
        FFmpeg.executeAsync(cmd, (executionId, returnCode) -> {
            hideProgressDialog();

            // 0: success, 255: cancelled
            if (returnCode == 0) {
                // The merged file becomes the only audio track at full volume from its start; the
                // voice file is deleted and its path cleared so doSave goes straight to queueing.
                mPendingStoryInfo.strAudioPath = strNewPath;
                mPendingStoryInfo.nAudioCutFrom = 0;
                mPendingStoryInfo.nAudioVolume = 1.f;
                MediaUtils.deleteFile(mPendingStoryInfo.strVoicePath);
                mPendingStoryInfo.strVoicePath = "";

                doSave();
            } else if (returnCode == 255) {
                // In both failure cases the story stays unqueued and the screen stays open.
                showToast(R.string.cancelled_by_user);
            } else {
                showToast("Failed to generate voice.");
            }
        });
    }
}
