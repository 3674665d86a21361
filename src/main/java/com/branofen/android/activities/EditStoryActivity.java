/*
 * Lets the user decorate a photo, or a video clip of up to 120000 ms, with drawings, text,
 * stickers and music, then posts the result as a story. A video is cut into equal pieces. The
 * editor views, editors and pending story records, plus a thumbnail list for video, are parallel
 * lists that share one index, mSelectedIndex, and the editing tools act on that index. A photo is
 * one piece: it is saved, uploaded and registered through the addStory function at once. Video
 * pieces instead get their overlay, thumbnail and background images written to disk and are queued
 * for background posting. Saving opens a details dialog first, and its callback enters
 * saveImage(0) again once the tags, users and share flag are set.
 */
package com.branofen.android.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.branofen.android.R;
import com.branofen.android.fragments.AudioCutFragment;
import com.branofen.android.fragments.EditStoryFragment;
import com.branofen.android.fragments.MyStickerFragment;
import com.branofen.android.fragments.SelectAudioFragment;
import com.branofen.android.fragments.SelectMyEventFragment;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.LocationUtils;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.MyExoPlayerManager;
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
import com.branofen.android.structures.MyMediaInfo;
import com.branofen.android.structures.PendingStoryInfo;
import com.branofen.android.structures.StoryInfo;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the editor and receives callbacks from the photo editor, the sticker picker and the text
 * dialog. Activity results arrive through onMyActivityResult after it is registered with
 * setMyActivityResultListener.
 */
public class EditStoryActivity extends BaseEditVideoActivity implements MyActivityResultListener, OnPhotoEditorListener, MyStickerFragment.MyStickerListener, TextEditorDialogFragment.TextEditorListener {

    /**
     * Longest piece in seconds; the clip length is divided by it to get the piece count.
     */
    private static final float ONE_PIECE_LENGTH = 16.0f;
    /**
     * File name of the crop output under DIR_PATH. onDestroy deletes the input only when it sits
     * under DIR_PATH, so a cropped photo is removed with the activity while a source file from
     * elsewhere is kept.
     */
    private static final String STORY_PHOTO = "story.jpg";

    /**
     * Story working directory, set in initView. The crop output, the saved photo and each piece's
     * suffix, thumbnail, background and watermark images are all written under it.
     */
    private String DIR_PATH = "";
    /**
     * Index of the piece being edited. The bounds checks around it guard the cases where it points
     * past the lists, for example before any piece exists.
     */
    private int mSelectedIndex = 0;
    /**
     * Length of one piece in milliseconds: 5000 for a photo, and videoLength / countOfPieces for a
     * video. It sets seek targets, the loop window of seekRunnable and each piece's crop start and
     * duration.
     */
    private long mPieceLength = 0L;

    private String mStrInputPath = "";
    private String mEventID = "";
    private List<String> mUserList = new ArrayList<>();
    private List<String> mTagList = new ArrayList<>();
    /**
     * Set from the EXTRA_IS_VIDEO extra; it chooses between the video pieces path and the single
     * photo path in initialize and saveImage.
     */
    private boolean mIsVideo = false;
    /**
     * Set once the details dialog returns; until then saveImage opens that dialog instead of
     * saving.
     */
    private boolean mHasSetDetail = false;
    private boolean mNeedShareToOther = false;
    /**
     * Display size of the video after rotation is applied. A clip reported as 1920x1080 with
     * rotation 90 is stored as 1080 wide and 1920 high.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Address copied from Global.locationInfo when request code 2002 returns RESULT_OK; it is
     * written onto each story record.
     */
    private String mStrAddress = "";

    private MyExoPlayerManager myExoPlayerManager = null;
    private VideosAdapter mVideosAdapter = new VideosAdapter();
    private RelativeLayout mLayoutPhotoEditorViews;
    /**
     * Main-thread handler that drives seekRunnable; its callbacks are removed in onDestroy.
     */
    private Handler mHandler = new Handler();
    private MyStickerFragment mMyStickerFragment = null;

    /**
     * Entry i of each list belongs to piece i. For a photo the thumbnail list stays unused and the
     * other three lists hold one entry each.
     */
    private List<Bitmap> mThumbnailList = new ArrayList<>();
    private List<PhotoEditorView> mPhotoEditorViewList = new ArrayList<>();
    private List<PhotoEditor> mPhotoEditorList = new ArrayList<>();
    /**
     * Story records being built. Each one collects its audio choice, crop range and saved image
     * paths before it is queued or uploaded.
     */
    private List<PendingStoryInfo> mPendingStoryList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_edit_story);

        commonInit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (myExoPlayerManager != null) {
            myExoPlayerManager.pauseVideo();
        }

        // Music is played by a shared service, so it is paused here separately from the video
        // player.
        AudioPlayerService.pauseAudio();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (myExoPlayerManager != null) {
            myExoPlayerManager.resumeVideo();
        }

        AudioPlayerService.resumeAudio(-1);
    }

    /**
     * Stops the repeating seek check first, so seekRunnable cannot run against a released player.
     * It then releases playback and clears the service's media info, so the next editor starts
     * with no music.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(seekRunnable);

        if (myExoPlayerManager != null) {
            myExoPlayerManager.release();
        }

        AudioPlayerService.stopAudio();
        AudioPlayerService.setMyMediaInfo(null);

        // Deletes the input only when it lives in the story directory, as the crop output does; a
        // photo or video picked from elsewhere is left on disk.
        if (mStrInputPath != null && mStrInputPath.contains(DIR_PATH)) {
            MediaUtils.deleteFile(mStrInputPath);
        }

        super.onDestroy();
    }

    /**
     * If any piece has unsaved overlay edits, asks whether to save, stay or discard; Save runs the
     * same saveImage(0) path as the save button. With no edits it finishes with RESULT_CANCELED.
     */
    @Override
    public void activityFinish() {
        boolean flag = false;

        // One editor with cached edits is enough to show the dialog, so the loop stops at the
        // first one.
        for (int i = 0; i < mPhotoEditorList.size(); ++i) {
            if (!mPhotoEditorList.get(i).isCacheEmpty()) {
                flag = true;
                break;
            }
        }

        if (flag) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(getString(R.string.confirm_exit_without_saving_image));
            alertDialog.setPositiveButton(getString(R.string.save), (dialog, which) -> saveImage(0));
            alertDialog.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
            alertDialog.setNeutralButton(getString(R.string.discard), (dialog, which) -> finish());

            AlertDialog alert = alertDialog.create();
            alert.show();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Builds the UI: hides the editing bars and the video-only views, and wires each button to act
     * on the selected piece. It then reads the EXTRA_PATH and EXTRA_IS_VIDEO extras and either
     * leaves or calls initialize.
     */
    @Override
    public void initView() {
        DIR_PATH = MediaUtils.getDirectoryPath(this, "Story/");
        mPendingStoryList.clear();

        // Initialize
        findViewById(R.id.layoutBrush).setVisibility(View.GONE);
        findViewById(R.id.layoutToolBar).setVisibility(View.GONE);
        findViewById(R.id.playerView).setVisibility(View.GONE);
        findViewById(R.id.btnSaveToGallery).setVisibility(View.GONE);
        findViewById(R.id.recyclerViewVideos).setVisibility(View.GONE);
        findViewById(R.id.btnCheck).setVisibility(View.GONE);
        findViewById(R.id.btnAudioCut).setVisibility(View.GONE);

        // Set Event Listener.
        findViewById(R.id.btnClose).setOnClickListener(v -> activityFinish());

        findViewById(R.id.btnLocation).setOnClickListener(v -> LocationUtils.showPlacePicker(EditStoryActivity.this));

        findViewById(R.id.btnEvent).setOnClickListener(v -> {
            // Only the event id is kept; doSave and addStoryTask write it onto the stories.
            SelectMyEventFragment f = new SelectMyEventFragment(EditStoryActivity.this, eventInfo -> mEventID = eventInfo.event_id);
            f.show(getSupportFragmentManager(), f.getTag());
        });

        // Switches from the story bar to the editing tool bar. The gallery button is offered for
        // photos only, and the save button stays hidden until the check button ends edit mode.
        findViewById(R.id.btnEdit).setOnClickListener(v -> {
            findViewById(R.id.layoutStoryBar).setVisibility(View.GONE);
            findViewById(R.id.layoutToolBar).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSaveToGallery).setVisibility(mIsVideo ? View.GONE : View.VISIBLE);
            findViewById(R.id.btnCheck).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSave).setVisibility(View.GONE);
        });

        // Leaves edit mode and turns brush drawing off on the current piece, so touches stop
        // painting once the story bar is back.
        findViewById(R.id.btnCheck).setOnClickListener(v -> {
            findViewById(R.id.layoutStoryBar).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutToolBar).setVisibility(View.GONE);
            findViewById(R.id.btnSaveToGallery).setVisibility(View.GONE);
            findViewById(R.id.btnCheck).setVisibility(View.GONE);
            findViewById(R.id.btnSave).setVisibility(View.VISIBLE);

            if (mSelectedIndex >= 0 && mSelectedIndex < mPhotoEditorList.size()) {
                mPhotoEditorList.get(mSelectedIndex).setBrushDrawingMode(false);
            }
        });

        findViewById(R.id.btnUndo).setOnClickListener(v -> {
            if (mSelectedIndex >= 0 && mSelectedIndex < mPhotoEditorList.size()) {
                mPhotoEditorList.get(mSelectedIndex).undo();
            }
        });

        findViewById(R.id.btnRedo).setOnClickListener(v -> {
            if (mSelectedIndex >= 0 && mSelectedIndex < mPhotoEditorList.size()) {
                mPhotoEditorList.get(mSelectedIndex).redo();
            }
        });

        findViewById(R.id.btnClear).setOnClickListener(v -> {
            if (mSelectedIndex >= 0 && mSelectedIndex < mPhotoEditorList.size()) {
                mPhotoEditorList.get(mSelectedIndex).clearAllViews();
            }
        });

        findViewById(R.id.btnCrop).setOnClickListener(v -> selectTool(0));
        findViewById(R.id.btnSticker).setOnClickListener(v -> selectTool(1));
        findViewById(R.id.btnPencil).setOnClickListener(v -> selectTool(2));
        findViewById(R.id.btnText).setOnClickListener(v -> selectTool(3));
        findViewById(R.id.btnSaveToGallery).setOnClickListener(v -> saveToGallery());
        findViewById(R.id.btnSave).setOnClickListener(v -> saveImage(0));

        findViewById(R.id.btnBrush).setOnClickListener(v -> {
            if (mSelectedIndex >= 0 && mSelectedIndex < mPhotoEditorList.size()) {
                mPhotoEditorList.get(mSelectedIndex).setBrushDrawingMode(true);
            }
        });

        findViewById(R.id.btnErase).setOnClickListener(v -> {
            if (mSelectedIndex >= 0 && mSelectedIndex < mPhotoEditorList.size()) {
                mPhotoEditorList.get(mSelectedIndex).brushEraser();
            }
        });

        findViewById(R.id.btnDone).setOnClickListener(v -> {
            findViewById(R.id.layoutBrush).setVisibility(View.GONE);
            findViewById(R.id.layoutControl).setVisibility(View.VISIBLE);

            if (mSelectedIndex >= 0 && mSelectedIndex < mPhotoEditorList.size()) {
                mPhotoEditorList.get(mSelectedIndex).setBrushDrawingMode(false);
            }
        });

        // Stops the current music and pauses the video while the picker is open.
        findViewById(R.id.btnAudioSelect).setOnClickListener(v -> {
            AudioPlayerService.stopAudio();

            if (myExoPlayerManager != null) {
                myExoPlayerManager.pauseVideo();
            }

            // The picker leaves its choice in AudioPlayerService; this callback copies that choice
            // onto the selected piece's record.
            SelectAudioFragment f = new SelectAudioFragment(EditStoryActivity.this, () -> {
                if (mSelectedIndex >= 0 && mSelectedIndex < mPendingStoryList.size()) {
                    PendingStoryInfo nStoryInfo = mPendingStoryList.get(mSelectedIndex);
                    MyMediaInfo myMediaInfo = AudioPlayerService.getMyMediaInfo();

                    if (myMediaInfo != null) {
                        // Default mix: with original sound, both tracks play at half volume;
                        // without it, the original is muted and the music plays at full volume.
                        // The cut start resets to 0 for a newly chosen track.
                        nStoryInfo.nOriginalVolume = nStoryInfo.bHasOriginalAudio ? 0.5f : 0.0f;
                        nStoryInfo.nAudioVolume = nStoryInfo.bHasOriginalAudio ? 0.5f : 1.0f;
                        nStoryInfo.nAudioCutFrom = 0;
                        nStoryInfo.myMediaInfo = myMediaInfo;
                        nStoryInfo.audioInfo = AudioPlayerService.getAudioInfo();

                    }

                    // The record is written back even when no media was chosen. It is then
                    // replayed: through selectVideoPiece for a video, so the player seeks to the
                    // piece, or through playAudio directly for a photo.
                    mPendingStoryList.set(mSelectedIndex, nStoryInfo);

                    if (mIsVideo) {
                        selectVideoPiece(mSelectedIndex);
                    } else {
                        playAudio(nStoryInfo);
                    }
                }

            });

            f.show(getSupportFragmentManager(), f.getTag());
        });

        // Opens the cutter for the selected piece, using one piece length as its window. The
        // callback sets the service's duration to one piece and restarts playback at position 0.
        findViewById(R.id.btnAudioCut).setOnClickListener(v -> {
            if (mSelectedIndex >= 0 && mSelectedIndex < mPendingStoryList.size()) {
                PendingStoryInfo pendingInfo = mPendingStoryList.get(mSelectedIndex);
                // myExoPlayerManager is created only for videos; a photo story passes no player.
                AudioCutFragment f = new AudioCutFragment(pendingInfo, myExoPlayerManager == null ? null : myExoPlayerManager.getPlayer(), mPieceLength, info -> {
                    AudioPlayerService.setDuration(mPieceLength);
                    AudioPlayerService.resumeAudio(0);

                    // Replaces this piece's record with the one returned by the cutter.
                    mPendingStoryList.set(mSelectedIndex, info);

                    if (mIsVideo) {
                        selectVideoPiece(mSelectedIndex);
                    } else {
                        playAudio(pendingInfo);
                    }

                });

                f.show(getSupportFragmentManager(), f.getTag());
            }
        });

        // Colour taps change only the selected piece's brush; other pieces keep their own colour.
        ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(this, false, colorCode -> {
            if (mSelectedIndex >= 0 && mSelectedIndex < mPhotoEditorList.size()) {
                mPhotoEditorList.get(mSelectedIndex).setBrushColor(colorCode);
            }
        });

        RecyclerView recyclerViewColors = UiUtils.setupRecyclerView(findViewById(R.id.recyclerViewColor));
        recyclerViewColors.setLayoutManager(new MyLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        recyclerViewColors.setAdapter(colorPickerAdapter);

        // Brush size and opacity take the seek bar progress as it is and apply it to the selected
        // piece.
        SeekBar seekBarBrushWidth = findViewById(R.id.seekBarBrushWidth);
        seekBarBrushWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mSelectedIndex >= 0 && mSelectedIndex < mPhotoEditorList.size()) {
                    mPhotoEditorList.get(mSelectedIndex).setBrushSize(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        SeekBar seekBarBrushAlpha = findViewById(R.id.seekBarBrushAlpha);
        seekBarBrushAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mSelectedIndex >= 0 && mSelectedIndex < mPhotoEditorList.size()) {
                    mPhotoEditorList.get(mSelectedIndex).setOpacity(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // One sticker picker is made here and shown again each time the sticker tool is chosen;
        // picks come back through onStickerClick and onEmojiClick.
        mMyStickerFragment = new MyStickerFragment(this, this);

        // Registers this activity for results through onMyActivityResult, which handles the crop
        // result and request 2002.
        setMyActivityResultListener(this);
        mStrInputPath = getIntent().getStringExtra("EXTRA_PATH");
        mIsVideo = getIntent().getBooleanExtra("EXTRA_IS_VIDEO", false);

        // An empty path shows an error and leaves through activityFinish. No editor exists yet at
        // this point, so it finishes with RESULT_CANCELED.
        if (TextUtils.isEmpty(mStrInputPath)) {
            showToast(mIsVideo ? "Invalid video!" : "Invalid Photo!");
            activityFinish();
        } else {
            // Crop works on the input file, so it is offered for photos only.
            findViewById(R.id.btnCrop).setVisibility(mIsVideo ? View.GONE : View.VISIBLE);
            initialize();
        }
    }

    /**
     * Sets up the editing surface for the current input. It runs again after a crop, and the photo
     * branch clears every list first, so edits made before the crop are dropped.
     */
    private void initialize() {
        mLayoutPhotoEditorViews = findViewById(R.id.layoutPhotoEditorViews);

        if (mIsVideo) {
            // Sizes the end-card layout to 9:16 of the screen width, so a width of 1080 gives a
            // height of 1920. It fills the layout with the user's photo and name, and saveImage
            // later captures it as each piece's suffix image.
            findViewById(R.id.layoutSuffixVideo).setLayoutParams(new RelativeLayout.LayoutParams(mScreenWidth, (int) ((float) mScreenWidth / 9 * 16)));
            showImage(Global.myInfo.profile_photo_url, R.id.imgSuffixVideoProfile, true);
            setTextOnView(R.id.txtSuffixVideoUserName, Global.myInfo.user_name);

            // The player manager is created before setVideoPieces, because selectVideoPiece(0) at
            // the end of setVideoPieces seeks through it.
            myExoPlayerManager = new MyExoPlayerManager();
            setVideoPieces();
            playVideo();
        } else {
            mLayoutPhotoEditorViews.removeAllViews();
            mPhotoEditorViewList.clear();
            mPhotoEditorList.clear();
            mPendingStoryList.clear();

            // Add story info
            PendingStoryInfo storyInfo = new PendingStoryInfo();
            // The story id is the current time in milliseconds; saved file names are built from
            // it.
            storyInfo.story_id = String.format(Locale.ENGLISH, "%d", System.currentTimeMillis());
            storyInfo.bHasOriginalAudio = false;
            mPendingStoryList.add(storyInfo);
            // A photo story counts as one 5000 ms piece, and the audio cutter and music service
            // use this as their window.
            mPieceLength = 5000L;

            // Show image
            Bitmap bitmap = MediaUtils.getCompressedImage(mStrInputPath, 1000);
            PhotoEditorView photoEditorView = new PhotoEditorView(this);
            photoEditorView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            photoEditorView.getSource().setImageBitmap(bitmap);
            // The blurred copy of the same bitmap is passed as the full view behind the photo.
            photoEditorView.setUseFullView(MediaUtils.getBlurBitmap(this, bitmap));

            mLayoutPhotoEditorViews.addView(photoEditorView);
            mPhotoEditorViewList.add(photoEditorView);

            // The editor draws in its parent view and uses the shared delete target for dragged
            // items; its events come back to this activity.
            PhotoEditor photoEditor = new PhotoEditor.Builder(this, photoEditorView)
                    .setUseParentView(true)
                    .setDeleteView(findViewById(R.id.imgDelete))
                    .build();
            photoEditor.setOnPhotoEditorListener(this);
            mPhotoEditorList.add(photoEditor);
        }

    }

    /**
     * Starts looping playback of the whole clip in the player view. Calling release before init
     * drops any earlier player. The seek check starts 500 ms later and then reschedules itself.
     */
    private void playVideo() {
        PlayerView playerView = findViewById(R.id.playerView);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        myExoPlayerManager.release();
        myExoPlayerManager.init(this, playerView, mStrInputPath);
        myExoPlayerManager.setRepeatMode(Player.REPEAT_MODE_ONE);
        myExoPlayerManager.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                showToast(error.toString());
            }
        });
        mHandler.postDelayed(seekRunnable, 500);
    }

    /**
     * Reads the clip's duration, size, rotation, audio flag and bitrate, then splits the clip into
     * equal pieces. It builds one thumbnail, overlay editor and story record per piece and selects
     * piece 0.
     */
    private void setVideoPieces() {
        findViewById(R.id.playerView).setVisibility(View.VISIBLE);

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(mStrInputPath);
        String stringVideoLength = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long videoLength = ParseUtils.parseLongFromString(stringVideoLength);

        if (videoLength <= 0) {
            showToast(R.string.alert_unexpected_error);
            finish();
        } else if (videoLength > 120000) {
            showToast(R.string.alert_video_too_long_try_import_shorter_clip);
            finish();
        } else {
            checkLogo(mediaMetadataRetriever, videoLength);

            String stringVideoWidth = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String stringVideoHeight = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String stringVideoRotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String strHasAudio = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            // Metadata reports audio as the string "yes"; anything else, including null, counts as
            // no audio.
            boolean bHasAudio = (strHasAudio != null && strHasAudio.equalsIgnoreCase("yes"));

            String stringVideoBitrate = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

            long videoBitrate = ParseUtils.parseLongFromString(stringVideoBitrate);
            int videoWidth = ParseUtils.parseIntFromString(stringVideoWidth);
            int videoHeight = ParseUtils.parseIntFromString(stringVideoHeight);
            int videoRotation = ParseUtils.parseIntFromString(stringVideoRotation);
            // Splits the clip into pieces of at most ONE_PIECE_LENGTH seconds each. For example, a
            // 40000 ms clip gives ceil(40 / 16) = 3 pieces. A zero or unparsable duration is
            // rejected above, so there is always at least one piece.
            int countOfPieces = (int) Math.ceil((float) videoLength / 1000 / ONE_PIECE_LENGTH);
            // Example: 40000 ms split into 3 pieces gives 13333 ms each, leaving 1 ms past the end
            // of the last piece.
            mPieceLength = videoLength / countOfPieces;

            if (videoRotation == 90 || videoRotation == 270) {
                mVideoWidth = videoHeight;
                mVideoHeight = videoWidth;
            } else {
                mVideoWidth = videoWidth;
                mVideoHeight = videoHeight;
            }

            // The lists are cleared together so that index i stays aligned across all four of
            // them.
            mThumbnailList.clear();
            mPhotoEditorViewList.clear();
            mPhotoEditorList.clear();
            mPendingStoryList.clear();

            for (int i = 0; i < countOfPieces; ++i) {
                // getFrameAtTime takes microseconds, hence the factor of 1000. Piece 2 of 13333 ms
                // pieces samples the closest sync frame to 26666000 us.
                long nSeekTime = mPieceLength * i * 1000;
                Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(nSeekTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                mThumbnailList.add(bitmap);

                PhotoEditorView photoEditorView = new PhotoEditorView(this);
                photoEditorView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Video overlays have no full view and a transparent source image, so only the
                // user's drawings cover the playing video.
                photoEditorView.setUseFullView(null);
                photoEditorView.getSource().setImageResource(R.drawable.img_transparent);
                photoEditorView.setBackgroundColor(Color.argb(1, 0, 0, 0));

                mLayoutPhotoEditorViews.addView(photoEditorView);
                mPhotoEditorViewList.add(photoEditorView);

                PhotoEditor photoEditor = new PhotoEditor.Builder(this, photoEditorView)
                        .setPinchTextScalable(true)
                        .setDeleteView(findViewById(R.id.imgDelete))
                        .build();
                photoEditor.setOnPhotoEditorListener(this);
                mPhotoEditorList.add(photoEditor);

                PendingStoryInfo storyInfo = new PendingStoryInfo();
                // Adding the index keeps the piece ids distinct even when they are built in the
                // same millisecond.
                storyInfo.story_id = String.format(Locale.ENGLISH, "%d_%d", System.currentTimeMillis(), i);
                storyInfo.bHasOriginalAudio = bHasAudio;
                storyInfo.strBitRate = Utils.calculateVideoBitrate(mPieceLength, videoBitrate);
                mPendingStoryList.add(storyInfo);
            }

            RecyclerView recyclerViewVideos = UiUtils.setupRecyclerView(findViewById(R.id.recyclerViewVideos));
            recyclerViewVideos.setLayoutManager(new MyLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            recyclerViewVideos.setAdapter(mVideosAdapter);
            recyclerViewVideos.setVisibility(View.VISIBLE);

            // The adapter is given this same list object, so it shows the thumbnails just built.
            mVideosAdapter.setList(mThumbnailList);
            mVideosAdapter.notifyDataSetChanged();

            selectVideoPiece(0);
        }
        // Runs on all three branches, including after finish has been called.
        try {
            mediaMetadataRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Makes piece selectedItem the current one: seeks and resumes the video at the piece start,
     * and redraws the strip so the highlight moves. It shows that piece's frame as the background
     * and its overlay on top, hides the other overlays, and starts the piece's music or restores
     * the original sound. An out-of-range index does nothing.
     */
    private void selectVideoPiece(int selectedItem) {
        if (selectedItem >= 0 && selectedItem < mPendingStoryList.size()) {
            mSelectedIndex = selectedItem;
            PendingStoryInfo storyInfo = mPendingStoryList.get(selectedItem);
            myExoPlayerManager.seekTo(mPieceLength * selectedItem);
            myExoPlayerManager.resumeVideo();
            mVideosAdapter.notifyDataSetChanged();

            // Order matters here: the player is raised first and the selected overlay after it, so
            // the overlay ends up on top and receives the touches.
            findViewById(R.id.playerView).bringToFront();
            ((ImageView) findViewById(R.id.imgBackground)).setImageBitmap(mThumbnailList.get(selectedItem));

            for (int i = 0; i < mPhotoEditorViewList.size(); ++i) {
                if (i == selectedItem) {
                    mPhotoEditorViewList.get(i).setVisibility(View.VISIBLE);
                    mPhotoEditorViewList.get(i).bringToFront();
                } else {
                    mPhotoEditorViewList.get(i).setVisibility(View.GONE);
                }
            }

            playAudio(storyInfo);
        }
    }

    /**
     * When the piece has music, plays it with the piece's cut start and volume and mutes the
     * video. Otherwise it stops the music and restores full video volume. The cut button and audio
     * icon follow the same choice.
     */
    private void playAudio(PendingStoryInfo nStoryInfo) {
        if (nStoryInfo.myMediaInfo != null) {
            if (myExoPlayerManager != null) {
                myExoPlayerManager.setVolume(0.0f);
            }

            AudioPlayerService.playAudio(this, nStoryInfo.myMediaInfo);
            AudioPlayerService.setCutFrom(nStoryInfo.nAudioCutFrom);
            AudioPlayerService.setVolume(nStoryInfo.nAudioVolume);
            findViewById(R.id.btnAudioCut).setVisibility(View.VISIBLE);
            findViewById(R.id.btnAudioSelect).setBackgroundResource(R.drawable.ic_audio_selected);
        } else {
            AudioPlayerService.stopAudio();

            if (myExoPlayerManager != null) {
                myExoPlayerManager.setVolume(1.0f);
            }

            findViewById(R.id.btnAudioCut).setVisibility(View.GONE);
            findViewById(R.id.btnAudioSelect).setBackgroundResource(R.drawable.ic_audio_normal);
        }
    }

    /**
     * Turns brush drawing off first, so choosing any tool leaves draw mode, then runs the tool.
     * Type 0 crops the input, 1 shows stickers, 2 starts a white brush with its panel, and 3 opens
     * the text dialog for new text.
     */
    private void selectTool(int type) {
        if (mSelectedIndex >= 0 && mSelectedIndex < mPhotoEditorList.size()) {
            mPhotoEditorList.get(mSelectedIndex).setBrushDrawingMode(false);

            if (type == 0) {
                Uri sourceUri = Uri.fromFile(new File(mStrInputPath));
                // The cropped file is written to DIR_PATH/story.jpg and comes back through
                // onMyActivityResult, which reloads it with initialize.
                Uri destUri = Uri.fromFile(new File(DIR_PATH + STORY_PHOTO));

                CropImage.activity(sourceUri)
                        .setOutputUri(destUri)
                        .setMaxCropResultSize(2000, 2000)
                        .start(this);
            } else if (type == 1) {
                mMyStickerFragment.show(getSupportFragmentManager(), mMyStickerFragment.getTag());
            } else if (type == 2) {
                mPhotoEditorList.get(mSelectedIndex).setBrushColor(ContextCompat.getColor(this, R.color.white_color));
                mPhotoEditorList.get(mSelectedIndex).setBrushDrawingMode(true);
                findViewById(R.id.layoutControl).setVisibility(View.GONE);
                findViewById(R.id.layoutBrush).setVisibility(View.VISIBLE);
            } else if (type == 3) {
                // The dialog is opened without a view, so onTextEditorDone receives null and adds
                // new text rather than editing existing text.
                TextEditorDialogFragment textEditorDialogFragment = new TextEditorDialogFragment(EditStoryActivity.this);
                textEditorDialogFragment.show(getSupportFragmentManager(), textEditorDialogFragment.getTag());
            }
        }
    }

    /**
     * Asks for tags, tagged users and the share flag. Its callback stores them, marks the details
     * as set, and calls saveImage(0) on the main thread, which now gets past the details check.
     */
    private void showEditStoryFragment() {
        EditStoryFragment f = new EditStoryFragment(EditStoryActivity.this, (tagList, userIdList, needShareToOther) -> {
            mNeedShareToOther = needShareToOther;
            mTagList = tagList;
            mUserList = userIdList;
            mHasSetDetail = true;
            runOnUiThread(() -> saveImage(0));
        });

        // A failure to show the dialog is caught and only logged.
        try {
            f.show(getSupportFragmentManager(), f.getTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues every piece for background posting: each record gets the address and event id and is
     * appended to the stored pending list. The list is written back before the activity ends with
     * RESULT_OK and sends a refresh broadcast. An empty list does nothing.
     */
    private void doSave() {
        if (mPendingStoryList.size() > 0) {
            List<PendingStoryInfo> pendingStoryList = PaperUtils.getPendingStoryList();
            // Walks from the last piece to the first, so the stored list receives the pieces in
            // reverse order, after any entries already there.
            for (int i = mPendingStoryList.size() - 1; i >= 0; --i) {
                PendingStoryInfo nStoryInfo = mPendingStoryList.get(i);
                nStoryInfo.location = mStrAddress;
                nStoryInfo.event_id = mEventID;
                pendingStoryList.add(nStoryInfo);
            }
            PaperUtils.setPendingStoryList(pendingStoryList);
            mPendingStoryList.clear();

            showToast(R.string.alert_your_stories_will_be_posted_in_background);
            setResult(RESULT_OK);
            finish();

            sendBroadcast(new Intent("ACTION_REFRESH_STORY"));
        }
    }

    /**
     * Called when the user taps placed text. It reopens the text dialog with that view and its
     * current style, so onTextEditorDone edits the text in place.
     */
    @Override
    public void onEditTextChangeListener(View rootView, String text, int colorCode, int rectColorCode, String fontPath) {
        if (mSelectedIndex >= 0 && mSelectedIndex < mPhotoEditorList.size()) {
            TextEditorDialogFragment textEditorDialogFragment = new TextEditorDialogFragment(rootView, text, colorCode, rectColorCode, fontPath, EditStoryActivity.this);
            textEditorDialogFragment.show(getSupportFragmentManager(), textEditorDialogFragment.getTag());
        }
    }

    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {

    }

    @Override
    public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {

    }

    /**
     * Hides whichever control panel is showing while an item is dragged or scaled, and
     * onStopViewChangeListener shows it again. Brush mode decides which panel is affected.
     */
    @Override
    public void onStartViewChangeListener(ViewType viewType) {
        if (mSelectedIndex >= 0 && mSelectedIndex < mPhotoEditorList.size()) {
            if (mPhotoEditorList.get(mSelectedIndex).getBrushDrawableMode()) {
                findViewById(R.id.layoutBrush).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layoutControl).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStopViewChangeListener(ViewType viewType) {
        if (mPhotoEditorList.get(mSelectedIndex).getBrushDrawableMode()) {
            findViewById(R.id.layoutBrush).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutControl).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStickerClick(Bitmap bitmap) {
        if (mSelectedIndex >= 0 && mSelectedIndex < mPhotoEditorList.size()) {
            mPhotoEditorList.get(mSelectedIndex).addImage(bitmap);
        }
    }

    @Override
    public void onEmojiClick(String emojiName) {
        if (mSelectedIndex >= 0 && mSelectedIndex < mPhotoEditorList.size()) {
            mPhotoEditorList.get(mSelectedIndex).addEmoji(emojiName);
        }
    }

    /**
     * Builds the text style from the chosen font when it loads. It adds new text when editTextView
     * is null, and otherwise replaces the text of that view.
     */
    @Override
    public void onTextEditorDone(View editTextView, String text, int colorCode, int rectColorCode, String fontPath) {
        if (mSelectedIndex >= 0 && mSelectedIndex < mPhotoEditorList.size()) {
            Typeface typefaceNew = Utils.getPhotoEditorFont(this, fontPath);

            TextStyleBuilder styleBuilder = new TextStyleBuilder();

            if (typefaceNew != null) {
                styleBuilder.withTextFont(typefaceNew);
            }

            if (editTextView == null) {
                mPhotoEditorList.get(mSelectedIndex).addText(text, colorCode, rectColorCode, styleBuilder, fontPath);
            } else {
                mPhotoEditorList.get(mSelectedIndex).editText(editTextView, text, colorCode, rectColorCode, styleBuilder, fontPath);
            }
        }
    }

    /**
     * Acts only on RESULT_OK. A crop result becomes the new input path and rebuilds the photo
     * editor; request 2002 copies the global location address into mStrAddress.
     */
    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && data != null) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                mStrInputPath = MediaUtils.getPath(EditStoryActivity.this, result.getUri());

                if (TextUtils.isEmpty(mStrInputPath)) {
                    showToast(R.string.alert_unexpected_error);
                } else {
                    initialize();
                }
            } else if (requestCode == 2002) {
                mStrAddress = Global.locationInfo.address;
            }
        }
    }

    /**
     * Saves video pieces one at a time, starting at nIndex 0 and calling itself with the next
     * index after each piece is written; an index past the end hands off to doSave. Before that,
     * it sends the user to the details dialog once, and a photo goes to the no-argument saveImage
     * instead.
     */
    private void saveImage(int nIndex) {
        if (!mHasSetDetail) {
            showEditStoryFragment();
            return;
        }

        if (!mIsVideo) {
            saveImage();
            return;
        }

        if (nIndex >= 0 && nIndex < mPhotoEditorList.size()) {
            // Selecting the piece sets the background image and visible overlay that the captures
            // below read, and pausing keeps the frame still.
            selectVideoPiece(nIndex);
            myExoPlayerManager.pauseVideo();

            PendingStoryInfo story = mPendingStoryList.get(nIndex);

            if (story.myMediaInfo != null) {
                story.strAudioPath = story.myMediaInfo.strPath;
            }

            story.bNeedShareToOther = mNeedShareToOther;
            story.user_list = mUserList;
            story.tag_list = mTagList;
            story.event_id = mEventID;

            // Crop to 9:16
            story.nStartCrop = nIndex * mPieceLength;
            story.nDurationCrop = mPieceLength;
            story.strVideoPath = mStrInputPath;
            // Output width is capped at 720 and the height follows 9:16, so a width of 720 gives a
            // height of 1280.
            story.nResultWidth = Math.min(mVideoWidth, 720);
            story.nResultHeight = Utils.getEvenValue((int) ((float) story.nResultWidth / 9 * 16));

            // newHeight is the video height scaled to the output width, and video_y is the top gap
            // as a fraction of the output height. For a 1920x1080 video, 1080 / 1920 * 720 = 405;
            // if that becomes 406, video_y = ((1280 - 406) / 2) / 1280 = 437 / 1280, about 0.34.
            // The halving uses integer division.
            int newHeight = Utils.getEvenValue((int) ((float) mVideoHeight / mVideoWidth * story.nResultWidth));
            story.video_y = (float) ((story.nResultHeight - newHeight) / 2) / story.nResultHeight;

            // Each story id gets its own suffix, thumbnail, background and watermark files, all
            // scaled to the output size.
            story.strSuffixImagePath = String.format(Locale.ENGLISH, "%ssuffix_video_%s.jpg", DIR_PATH, story.story_id);
            Bitmap bitmap = MediaUtils.getBitmapFromView(findViewById(R.id.layoutSuffixVideo));
            MediaUtils.resizeAndSaveBitmap(bitmap, story.strSuffixImagePath, story.nResultWidth, story.nResultHeight);

            story.strThumbnailPath = String.format(Locale.ENGLISH, "%sthumbnail_%s.jpg", DIR_PATH, story.story_id);
            MediaUtils.resizeAndSaveBitmap(mThumbnailList.get(nIndex), story.strThumbnailPath, story.nResultWidth, story.nResultHeight);

            story.strBackgroundPath = String.format(Locale.ENGLISH, "%sbackground_%s.jpg", DIR_PATH, story.story_id);
            ((ImageView) findViewById(R.id.imgBackground)).setImageBitmap(mThumbnailList.get(nIndex));
            bitmap = MediaUtils.getBitmapFromView(findViewById(R.id.layoutBackground));
            MediaUtils.resizeAndSaveBitmap(bitmap, story.strBackgroundPath, story.nResultWidth, story.nResultHeight);

            // With no edits, the empty image view is captured as the watermark and the chain
            // continues at once. Otherwise the editor renders its overlay asynchronously and the
            // chain resumes in onBitmapReady.
            if (mPhotoEditorList.get(nIndex).isCacheEmpty()) {
                story.strWatermarkPath = String.format(Locale.ENGLISH, "%swatermark_%s.png", DIR_PATH, story.story_id);
                bitmap = MediaUtils.getBitmapFromView(findViewById(R.id.imgEmpty));
                MediaUtils.resizeAndSaveBitmap(bitmap, story.strWatermarkPath, story.nResultWidth, story.nResultHeight);
                mPendingStoryList.set(nIndex, story);
                saveImage(nIndex + 1);
            } else {
                SaveSettings saveSettings = new SaveSettings.Builder()
                        .setClearViewsEnabled(false)
                        .setTransparencyEnabled(false)
                        .build();

                showProgressDialog();
                mPhotoEditorList.get(nIndex).saveAsBitmap(saveSettings, new OnSaveBitmap() {
                    @Override
                    public void onBitmapReady(Bitmap saveBitmap) {
                        story.strWatermarkPath = String.format(Locale.ENGLISH, "%swatermark_%s.png", DIR_PATH, story.story_id);
                        MediaUtils.resizeAndSaveBitmap(saveBitmap, story.strWatermarkPath, story.nResultWidth, story.nResultHeight);
                        mPendingStoryList.set(nIndex, story);
                        hideProgressDialog();

                        saveImage(nIndex + 1);
                    }

                    // On failure the chain stops here: later pieces are not saved and doSave is
                    // not reached.
                    @Override
                    public void onFailure(Exception e) {
                        hideProgressDialog();
                        showToast(R.string.alert_failed_to_save_image);
                    }
                });

            }
        } else {
            doSave();
        }
    }

    /**
     * Renders the first editor's image, with its overlay, into the media store and shows a success
     * alert. The button is shown only in photo edit mode, where there is a single editor.
     */
    private void saveToGallery() {
        SaveSettings saveSettings = new SaveSettings.Builder()
                .setClearViewsEnabled(false)
                .setTransparencyEnabled(false)
                .build();

        mPhotoEditorList.get(0).saveAsBitmap(saveSettings, new OnSaveBitmap() {
            @Override
            public void onBitmapReady(Bitmap saveBitmap) {
                try {
                    MediaStore.Images.Media.insertImage(getContentResolver(), saveBitmap, "Story of BranoFen", "Story image from BranoFen");
                    showAlertDialog(R.string.alert_success_to_saved_gallery);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
                showToast("Failed to save image.\n" + e.getLocalizedMessage());
            }
        });
    }

    /**
     * Saves and posts a photo story. It fills the audio map for attached music, writes the edited
     * image to a dated file and records it in the media store. It starts the logo copy when
     * sharing was requested, then uploads the image; addStoryTask completes once the needed
     * uploads are in.
     */
    private void saveImage() {
        if (mPendingStoryList.isEmpty()) {
            showToast(R.string.alert_unexpected_error);
        } else {
            showProgressDialog();

            // When audioInfo is set, its id, its URL and the cut start go straight into the map.
            // Otherwise, unless the map already holds a URL, cutAudioTask cuts and uploads the
            // local file alongside the photo upload.
            if (mPendingStoryList.get(0).myMediaInfo != null) {
                if (mPendingStoryList.get(0).audio_info == null) {
                    mPendingStoryList.get(0).audio_info = new HashMap<>();
                }

                if (mPendingStoryList.get(0).audioInfo != null) {
                    mPendingStoryList.get(0).audio_info.put("audio_id", mPendingStoryList.get(0).audioInfo.audio_id);
                    mPendingStoryList.get(0).audio_info.put("audio_url", mPendingStoryList.get(0).audioInfo.audio_url);
                    mPendingStoryList.get(0).audio_info.put("start_at", String.valueOf(mPendingStoryList.get(0).nAudioCutFrom));
                } else if (mPendingStoryList.get(0).audio_info.get("audio_url") == null) {
                    cutAudioTask(mPendingStoryList.get(0).myMediaInfo.strPath);
                }
            }

            File file = new File(DIR_PATH + DateUtils.getCurDate() + ".jpg");

            try {
                file.createNewFile();
                SaveSettings saveSettings = new SaveSettings.Builder()
                        .setClearViewsEnabled(false)
                        .setTransparencyEnabled(false)
                        .build();

                mPhotoEditorList.get(0).saveAsFile(file.getAbsolutePath(), saveSettings, new PhotoEditor.OnSaveListener() {
                    @Override
                    public void onSuccess(String imagePath) {
                        hideProgressDialog();

                        try {
                            MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), "Story of BranoFen", "Story image from BranoFen");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (mNeedShareToOther) {
                            new AddLogoTask(file.getAbsolutePath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            // Reset so that the logo copy runs only once.
                            mNeedShareToOther = false;
                        }

                        uploadPhotoTask(file);
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        hideProgressDialog();
                        showToast(R.string.alert_failed_to_save_image);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                hideProgressDialog();
                showToast(e.getMessage());
            }
        }
    }

    /**
     * Uploads the image to the StoryImages folder under a name built from the user id and date. An
     * empty URL only hides the progress dialog. Otherwise the local file is deleted and the URL is
     * stored on the first record before addStoryTask is tried.
     */
    private void uploadPhotoTask(File file) {
        Uri uri = Uri.fromFile(file);
        showProgressDialog();

        mApp.uploadFileTask("StoryImages", String.format(Locale.ENGLISH, "%s_%s.jpg", Global.myId, DateUtils.getCurDate()), uri, strStoryUrl -> {
            if (TextUtils.isEmpty(strStoryUrl)) {
                hideProgressDialog();
            } else {
                file.delete();

                if (mPendingStoryList.isEmpty()) {
                    showToast(R.string.alert_unexpected_error);
                    hideProgressDialog();
                } else {
                    mPendingStoryList.get(0).story_url = strStoryUrl;
                    addStoryTask();
                }
            }
        });
    }

    /**
     * Follows the same pattern for the cut audio: on success the temporary file is deleted, the
     * URL goes into the first record's audio map, and addStoryTask is tried.
     */
    private void uploadAudioTask(String strPath) {
        Uri uri = Uri.fromFile(new File(strPath));

        mApp.uploadFileTask("StoryAudios", String.format(Locale.ENGLISH, "%s_%s.mp3", Global.myId, DateUtils.getCurDate()), uri, strUrl -> {
            if (TextUtils.isEmpty(strUrl)) {
                hideProgressDialog();
            } else {
                MediaUtils.deleteFile(strPath);

                if (mPendingStoryList.isEmpty()) {
                    showToast(R.string.alert_unexpected_error);
                    hideProgressDialog();
                } else {
                    mPendingStoryList.get(0).audio_info.put("audio_url", strUrl);
                    addStoryTask();
                }
            }
        });

    }

    /**
     * Joins the photo and audio uploads. It returns quietly until the story URL is set and, when
     * music is attached, until audioInfo or an audio URL exists. The upload that finishes last
     * passes both checks and calls the addStory function, and success ends the activity with
     * RESULT_OK.
     */
    private void addStoryTask() {
        if (mPendingStoryList.isEmpty()) {
            showToast(R.string.alert_unexpected_error);
            hideProgressDialog();
            return;
        }

        PendingStoryInfo pendingInfo = mPendingStoryList.get(0);

        if (TextUtils.isEmpty(pendingInfo.story_url)) {
            return;
        }

        if (pendingInfo.myMediaInfo != null) {
            if (pendingInfo.audioInfo == null && (pendingInfo.audio_info == null || pendingInfo.audio_info.get("audio_url") == null)) {
                return;
            }
        }

        StoryInfo storyInfo = new StoryInfo();
        storyInfo.user_id = Global.myId;
        storyInfo.event_id = mEventID;
        storyInfo.location = mStrAddress;
        storyInfo.user_list = mUserList;
        storyInfo.tag_list = mTagList;
        storyInfo.story_url = mPendingStoryList.get(0).story_url;
        storyInfo.audio_info = mPendingStoryList.get(0).audio_info;

        mApp.callFunctionTask("addStory", storyInfo, (bVal, obj) -> {
            // The progress dialog is hidden on both outcomes; a failure leaves the user on the
            // screen with no toast.
            hideProgressDialog();

            if (bVal) {
                showToast(R.string.alert_story_added);

                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Cuts the first record's music with FFmpeg, copying the stream without re-encoding, from its
     * cut start for a fixed length, into a timestamped mp3 in the temp directory. On success the
     * result is uploaded; cancel or failure hides the progress dialog and shows a toast.
     */
    private void cutAudioTask(String strPath) {
        if (mPendingStoryList.isEmpty()) {
            showToast(R.string.alert_unexpected_error);
            hideProgressDialog();
            return;
        }

        StringBuilder formatBuilder = new StringBuilder();
        Formatter formatter = new Formatter(formatBuilder, Locale.ENGLISH);

        // The start time is made from the formatted whole seconds plus the milliseconds as a
        // three-digit decimal part. For example, 12050 ms becomes "00:12.050". The -t value is a
        // fixed 6000 ms, which gives "00:06.0" after the suffix is added.
        long nStart = mPendingStoryList.get(0).nAudioCutFrom;
        String startTime = Util.getStringForTime(formatBuilder, formatter, nStart - nStart % 1000);
        String endTime = Util.getStringForTime(formatBuilder, formatter, 6000);
        startTime = startTime + String.format(Locale.ENGLISH, ".%03d", nStart % 1000);
        endTime = endTime + ".0";

        String strAudioPath = String.format(Locale.ENGLISH, "%saudio_%d.mp3", MediaUtils.getDirectoryPath(this, "Temp/", true), System.currentTimeMillis());

        List<String> cmdList = new ArrayList<>();
        cmdList.add("-i");
        cmdList.add(strPath);
        cmdList.add("-ss");
        cmdList.add(startTime);
        cmdList.add("-t");
        cmdList.add(endTime);
        cmdList.add("-c");
        cmdList.add("copy");
        // The output path goes in through Utils.generateFfmpegCommandSuffix.
        cmdList.addAll(Utils.generateFfmpegCommandSuffix(strAudioPath));

        String[] command = cmdList.toArray(new String[cmdList.size()]);

        FFmpeg.executeAsync(command, (executionId, returnCode) -> {
            if (returnCode == Config.RETURN_CODE_SUCCESS) {
                uploadAudioTask(strAudioPath);
            } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                hideProgressDialog();
                mContext.showToast(R.string.cancelled_by_user);
            } else {
                hideProgressDialog();
                mContext.showToast("Failed to edit audio.");
            }
        });
    }

    /**
     * Runs every 500 ms to keep playback inside the selected piece: a position outside [index *
     * length, (index + 1) * length) jumps back to the piece start. With 13333 ms pieces and index
     * 1, a position of 27000 ms seeks back to 13333.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            long currentPos = myExoPlayerManager.getCurrentPosition();

            if (currentPos < mSelectedIndex * mPieceLength || currentPos >= (mSelectedIndex + 1) * mPieceLength) {
                myExoPlayerManager.seekTo(mSelectedIndex * mPieceLength);
            }

            mHandler.postDelayed(this, 500);
        }
    };

    /**
     * Horizontal strip of piece thumbnails: tapping one calls selectVideoPiece, and the selected
     * cell gets the highlighted background.
     */
    private class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.MyViewHolder> {

        List<Bitmap> list = new ArrayList<>();

        public VideosAdapter() {
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video_piece, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Each cell is an eighth of the screen width, which is 135 px on a 1080 px screen.
            holder.layoutHolder.setLayoutParams(new RelativeLayout.LayoutParams((int) (mScreenWidth / 8.0), getResources().getDimensionPixelSize(R.dimen._50sdp)));
            holder.layoutVideoPiece.setBackgroundResource(mSelectedIndex == position ? R.drawable.bg_video_piece_selected : R.drawable.bg_video_piece_normal);
            holder.imgVideoPiece.setImageBitmap(list.get(position));
            // The bound position is captured for the click. notifyDataSetChanged in
            // selectVideoPiece rebinds the cells, so captured positions and highlights stay
            // current.
            holder.imgVideoPiece.setOnClickListener(v -> selectVideoPiece(position));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Keeps the caller's list object rather than a copy.
         */
        public void setList(List<Bitmap> list) {
            this.list = list;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout layoutHolder;
            RelativeLayout layoutVideoPiece;
            ImageView imgVideoPiece;

            public MyViewHolder(View view) {
                super(view);
                layoutHolder = view.findViewById(R.id.layoutHolder);
                layoutVideoPiece = view.findViewById(R.id.layoutVideoPiece);
                imgVideoPiece = view.findViewById(R.id.imgVideoPiece);
            }
        }
    }

    /**
     * Writes a copy of the saved photo with the logo drawn in its lower right corner into the
     * Photos directory. On success it scans the copy into the media store and opens SwitchActivity
     * in share mode on it.
     */
    private class AddLogoTask extends AsyncTask<Void, Void, Boolean> {

        private String strOrigPath = "";
        private File file = null;

        AddLogoTask(String strPath) {
            this.strOrigPath = strPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            String targetPath = String.format(Locale.ENGLISH, "%s%s.jpg", MediaUtils.getDirectoryPath("/BranoFen/Photos/"), DateUtils.getCurDate());
            file = new File(targetPath);

            try {
                // The logo is read from the app's files; when it is missing or empty it is copied
                // there first, and a failed copy ends the task with false.
                File outFile = new File(getFilesDir(), "logo.png");

                if (!outFile.exists() || outFile.length() == 0) {
                    if (!MediaUtils.copyLogoFile(mContext, false)) {
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            FileOutputStream out = null;

            try {
                Bitmap bitmap = BitmapFactory.decodeFile(strOrigPath);
                Bitmap logoBitmap = BitmapFactory.decodeFile(getFilesDir() + "/logo.png");
                // Logo width is a fifth of the image width for landscape images and a third for
                // portrait or square ones, and the height keeps the 3152 by 810 proportion. A
                // 1080x1920 photo gets a logo 360 wide and 92 high.
                int nLogoWidth = (int) (bitmap.getWidth() / (bitmap.getWidth() > bitmap.getHeight() ? 5.0f : 3.0f));
                int nLogoHeight = (int) ((float) nLogoWidth / 3152 * 810);
                logoBitmap = Bitmap.createScaledBitmap(logoBitmap, nLogoWidth, nLogoHeight, false);

                // Drawing needs a mutable bitmap, so the decoded image is copied as ARGB_8888 with
                // mutability on.
                Bitmap oldBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                // The logo's bottom right corner is placed at 95% of each dimension for landscape
                // images and 98% otherwise. For a 1080x1920 photo, its top left lands at 698.4,
                // 1789.6.
                float left = bitmap.getWidth() * (bitmap.getWidth() > bitmap.getHeight() ? 0.95f : 0.98f) - nLogoWidth;
                float top = bitmap.getHeight() * (bitmap.getWidth() > bitmap.getHeight() ? 0.95f : 0.98f) - nLogoHeight;

                Canvas canvas1 = new Canvas(oldBitmap);
                canvas1.drawBitmap(logoBitmap, left, top, null);

                out = new FileOutputStream(file);
                // Written at JPEG quality 100; the stream is closed in finally whether or not the
                // write succeeds.
                oldBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            super.onPostExecute(ret);

            if (ret) {
                // Scanning makes the new file visible in the media store; the scan callback does
                // nothing.
                MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()}, null, (path, uri) -> { });

                Intent intent = new Intent(mContext, SwitchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("EXTRA_IS_VIDEO", false);
                intent.putExtra("EXTRA_TYPE", SwitchActivity.TYPE_SHARE_CONTENT);
                intent.putExtra("EXTRA_PATH", file.getAbsolutePath());
                startActivity(intent);
            }
        }
    }
}
