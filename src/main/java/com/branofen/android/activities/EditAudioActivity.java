/*
 * Lets the user trim, describe and publish the audio track held in the static mAudioInfo, which
 * the caller must set before the activity starts. For a track without an audio_id, the file is
 * decoded into a SoundFile, either on a worker thread or from a cached analysis. The waveform view
 * draws it, and two markers select a range that can be played, scrolled, flung and zoomed, with
 * all scrolling and marker placement going through updateDisplay. Saving checks the form, then
 * runs a chain of asynchronous steps, each started from the previous callback: FFmpeg trim,
 * thumbnail upload, audio upload, then an addAudio or editAudio call. On success the updated info
 * goes back to the caller as JSON and the activity finishes; tracks with an audio_id skip decoding
 * and trimming and only edit metadata.
 */
package com.branofen.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.branofen.android.R;
import com.branofen.android.audiotrim.SamplePlayer;
import com.branofen.android.audiotrim.soundfile.SoundFile;
import com.branofen.android.audiotrim.views.MarkerView;
import com.branofen.android.audiotrim.views.WaveformView;
import com.branofen.android.global.Constants;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.listeners.MyRequestPermissionsResultListener;
import com.branofen.android.structures.AudioAnalInfo;
import com.branofen.android.structures.AudioInfo;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.RadioButton;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Implements the marker and waveform listener interfaces so those views report touches, drags,
 * flings and zoom here. It also receives activity and permission results through the onMy...
 * methods once initView registers it with BaseActivity.
 */
public class EditAudioActivity extends BaseActivity implements MarkerView.MarkerListener, WaveformView.WaveformListener, MyActivityResultListener, MyRequestPermissionsResultListener {
    /**
     * Shared with the launching screen and changed in place while saving. An empty audio_id marks
     * a new track and selects the waveform, trim and upload path; initView finishes at once if
     * this is null.
     */
    public static AudioInfo mAudioInfo = null;
    /**
     * Temp directory set in initView. Thumbnails and trimmed output are written here, and
     * saveAudio treats a strPath under this prefix as already trimmed.
     */
    private String DIR_PATH = "";
    /**
     * Name of the cropped image that the 203 result branch reads from DIR_PATH, compresses and
     * then deletes.
     */
    private static final String THUMBNAIL_IMAGE = "thumbnail.jpg";
    /**
     * Compressed thumbnail written in DIR_PATH; it is deleted once uploadThumbnailTask gets a URL
     * back.
     */
    private static final String COMPRESSED_THUMBNAIL = "compressed_thumbnail.jpg";

    private SoundFile mSoundFile = null;
    private SamplePlayer mPlayer = null;
    private Uri mThumbnailUri = null;

    /**
     * mTouchDragging is true during a marker or waveform drag and stops offset animation and goal
     * changes. mIsCancelled is set by the progress dialog or onDestroy and makes the decode
     * progress listener return false.
     */
    private boolean mTouchDragging, mIsCancelled = false;
    private float mTouchStart;
    /**
     * Fling speed in pixels; updateDisplay moves the offset by a thirtieth of it per call and
     * shrinks it by 80 each call until it reaches zero.
     */
    private int mFlingVelocity;
    private int mPlayEndMsec;
    /**
     * Current left scroll position of the waveform in pixels; updateDisplay eases it toward
     * mOffsetGoal.
     */
    private int mOffset;
    private int mOffsetGoal;
    private int mWidth;
    /**
     * mMaxPos is the waveform width in pixels at the current zoom; mStartPos and mEndPos are the
     * marker positions in the same pixels, so all three change on zoom.
     */
    private int mMaxPos;
    private int mStartPos;
    private int mEndPos;
    private boolean mEndVisible = false;
    private int mTouchInitialStartPos;
    private int mTouchInitialEndPos;
    private int mTouchInitialOffset;
    private boolean mStartVisible = false;
    /**
     * Set to -1 whenever a sound file is attached so timerRunnable's change check is true on its
     * next run and refreshes the time labels.
     */
    private int mLastDisplayedStartPos;
    private int mLastDisplayedEndPos;
    private long mWaveformTouchStartMsec;
    /**
     * Playback bounds in milliseconds chosen by onPlay; the Prev/Next seeks and waveform taps are
     * limited to them.
     */
    private int mPlayStartMsec;
    private Handler mHandler = new Handler();
    private boolean mIsPlaying = false;
    private float mDensity;
    private WaveformView mWaveformView;
    private MarkerView mStartMarker;
    private MarkerView mEndMarker;
    private Thread mThread = null;

    /**
     * Polls the marker positions every 100 ms and rewrites the duration, start and end labels only
     * when a position changed since the last run. It is first posted by openSoundFile, reposts
     * itself, and is removed in onDestroy.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mStartPos != mLastDisplayedStartPos || mEndPos != mLastDisplayedEndPos) {
                setTextOnView(R.id.txtDuration, formatTime(mEndPos - mStartPos));
                if (mStartPos != mLastDisplayedStartPos) {
                    setTextOnView(R.id.txtStart, formatTime(mStartPos));
                    mLastDisplayedStartPos = mStartPos;
                }
                if (mEndPos != mLastDisplayedEndPos) {
                    setTextOnView(R.id.txtEnd, formatTime(mEndPos));
                    mLastDisplayedEndPos = mEndPos;
                }
            }
            mHandler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_audio);
        commonInit();
    }

    @Override
    protected void onDestroy() {
        // Removed first so the runnable stops reposting itself once the views are being torn down.
        mHandler.removeCallbacks(timerRunnable);
        try {
            if(mPlayer != null){
                // Stopped before release when playing or paused.
                if(mPlayer.isPlaying() || mPlayer.isPaused()){
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }
            // Setting mIsCancelled makes the progress listener return false to SoundFile.create;
            // join then blocks the main thread until the loader thread has ended.
            if(mThread != null && mThread.isAlive()){
                mIsCancelled = true;
                mThread.join();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void initView() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen density scales the waveform heights and the fixed marker offsets in
        // updateDisplay.
        mDensity = metrics.density;

        mWaveformView = findViewById(R.id.waveFormView);
        mWaveformView.setListener(this);

        mStartMarker = findViewById(R.id.markerViewStart);
        mStartMarker.setListener(this);
        mStartMarker.setAlpha(1f);
        mStartMarker.setFocusable(true);
        // Markers must be focusable in touch mode for the Prev/Next buttons to move focus to them.
        mStartMarker.setFocusableInTouchMode(true);

        mEndMarker = findViewById(R.id.markerViewEnd);
        mEndMarker.setListener(this);
        mEndMarker.setAlpha(1f);
        mEndMarker.setFocusable(true);
        mEndMarker.setFocusableInTouchMode(true);

        setTextOnView(R.id.txtTitle, getString(R.string.add_music));
        findViewById(R.id.imgMask).setVisibility(View.VISIBLE);

        findViewById(R.id.layoutCategory).setOnClickListener(v -> showCategoryList());
        // Starts playback at the start marker, or pauses if already playing, since onPlay toggles.
        findViewById(R.id.btnPlay).setOnClickListener(v -> onPlay(mStartPos));
        // While playing, this jumps back 5 seconds but not before the playback start: at 12000 ms
        // with a start of 10000 ms, 7000 is raised to 10000. Otherwise it focuses the start
        // marker.
        findViewById(R.id.btnPrev).setOnClickListener(v -> {
            if (mIsPlaying) {
                int newPos = mPlayer.getCurrentPosition() - 5000;
                if (newPos < mPlayStartMsec) newPos = mPlayStartMsec;
                mPlayer.seekTo(newPos);
            } else {
                mStartMarker.requestFocus();
                markerFocus(mStartMarker);
            }
        });
        // Mirror of Prev: jumps 5 seconds ahead, never past mPlayEndMsec, or focuses the end
        // marker when idle.
        findViewById(R.id.btnNext).setOnClickListener(v -> {
            if (mIsPlaying) {
                int newPos = mPlayer.getCurrentPosition() + 5000;
                if (newPos > mPlayEndMsec) newPos = mPlayEndMsec;
                mPlayer.seekTo(newPos);
            } else {
                mEndMarker.requestFocus();
                markerFocus(mEndMarker);
            }
        });
        findViewById(R.id.btnAdd).setOnClickListener(v -> saveAudio());

        findViewById(R.id.layoutSelectThumbnail).setOnClickListener(v -> MediaUtils.openImagePicker(this, false));

        // The add button stays hidden until the agreement box is checked (see its listener below),
        // and the price field until Yes is chosen.
        findViewById(R.id.btnAdd).setVisibility(View.GONE);
        findViewById(R.id.layoutPrice).setVisibility(View.GONE);

        RadioButton radioYes = findViewById(R.id.radioYes);
        RadioButton radioNo = findViewById(R.id.radioNo);
        // Shared by both radio buttons to make them exclusive: any check sets both, so only the
        // clicked one stays checked, and unchecked events are ignored. Choosing Yes fills the coin
        // field, blank for zero, and opens the keyboard.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) -> {
            if (isChecked) {
                radioYes.setCheckedImmediately(radioYes == buttonView);
                radioNo.setCheckedImmediately(radioNo == buttonView);
                if (buttonView == radioYes) {
                    if (mAudioInfo.coins == 0) {
                        setTextOnView(R.id.editCoins, "");
                    } else {
                        setTextOnView(R.id.editCoins, mAudioInfo.coins);
                    }
                    showKeyboard(R.id.editCoins);
                }
                findViewById(R.id.layoutPrice).setVisibility(buttonView == radioYes ? View.VISIBLE : View.GONE);
            }
        };
        radioYes.setOnCheckedChangeListener(checkedChangeListener);
        radioNo.setOnCheckedChangeListener(checkedChangeListener);

        ((CheckBox) findViewById(R.id.chkAgree)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            findViewById(R.id.btnAdd).setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        // The notice text and the word to link are chosen by the device language, with English as
        // the fallback for any language other than German or Turkish.
        TextView txtAgreeTerms = findViewById(R.id.txtAgreeTerms);
        String search = "Terms of Use";
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("de")) {
            txtAgreeTerms.setText("Bitte beachte dazu auch unsere allgemeinen Datenschutzbestimmungen.");
            search = "Datenschutzbestimmungen";
        } else if (lang.equals("tr")) {
            txtAgreeTerms.setText("L\u00fctfen genel veri koruma D\u00fczenlemelerimize de dikkat edin.");
            search = "D\u00fczenlemelerimize";
        } else {
            txtAgreeTerms.setText("Please also note our general Terms of Use.");
        }
        txtAgreeTerms.setMovementMethod(LinkMovementMethod.getInstance());
        // Linkify turns each match of the chosen word into a link whose URL is that word prefixed
        // with "terms:"; LinkMovementMethod makes the link clickable.
        Linkify.addLinks(txtAgreeTerms, Pattern.compile(search), "terms:");

        if (mAudioInfo == null) {
            showToast(R.string.invalid_info);
            activityFinish();
        } else {
            // DIR_PATH and the result listeners are set up only when there is a track to work on.
            DIR_PATH = MediaUtils.getDirectoryPath(this, "Temp/", true);
            setMyActivityResultListener(this);
            setMyRequestPermissionsResultListener(this);

            // New track: any embedded image bytes are shown first. A cached analysis stored under
            // the same path avoids decoding the file again; if building from it throws, the error
            // is only printed and no player is created.
            if (TextUtils.isEmpty(mAudioInfo.audio_id)) {
                if (mAudioInfo.data != null) {
                    showImage(mAudioInfo.data, R.id.imgThumbnail, false);
                }

                AudioAnalInfo obj = PaperUtils.getAudioAnalInfo(mAudioInfo.strPath);
                if (obj != null) {
                    try {
                        mSoundFile = new SoundFile(obj);
                        openSoundFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    loadFromFile(mAudioInfo.strPath);
                }
            } else {
                setTextOnView(R.id.txtTitle, getString(R.string.edit_music));
                setTextOnView(R.id.btnAdd, getString(R.string.save));
                showImage(mAudioInfo.thumbnail_url, R.id.imgThumbnail, false);
                setCategory();
            }

            setTextOnView(R.id.editTitle, mAudioInfo.title);
            setTextOnView(R.id.editArtist, mAudioInfo.artist);
            // Stored duration is in milliseconds; 75456 becomes 75.456 seconds and is shown as
            // "01:15.46". Once a waveform loads, timerRunnable replaces it with the marker span.
            setTextOnView(R.id.txtDuration, formatDecimal(mAudioInfo.duration / 1000d));

            if (mAudioInfo.coins > 0) {
                radioYes.setCheckedImmediately(true);
            } else {
                radioNo.setCheckedImmediately(true);
            }
        }
    }

    /**
     * An empty category is replaced by the first constant, and that value is written back into
     * mAudioInfo so it is saved.
     */
    private void setCategory() {
        if (TextUtils.isEmpty(mAudioInfo.category)) {
            mAudioInfo.category = Constants.AUDIO_CATEGORY_NAME_ARRAY[0];
        }
        setTextOnView(R.id.txtCategory, mAudioInfo.category);
        ((ImageView) findViewById(R.id.imgCategory)).setImageResource(Utils.getAudioCategoryIconResId(mAudioInfo.category));
    }

    @SuppressLint("DiscouragedPrivateApi")
    private void showCategoryList() {
        PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.layoutCategory));
        popupMenu.getMenuInflater().inflate(R.menu.menu_audio_category, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {
            try {
                // The clicked item's title text is stored as the category.
                mAudioInfo.category = item.getTitle().toString();
                setCategory();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        });

        // Force the popup to show item icons via reflection
        Field field;
        try {
            // Looks for a field named mPopup declared on the menu's runtime class. Any reflective
            // failure is caught as a Throwable, and the menu is then shown without forced icons.
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field f : fields) {
                if ("mPopup".equals(f.getName())) {
                    field = f;
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    if (menuPopupHelper != null) {
                        Class<?> popupClass = Class.forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = popupClass.getMethod("setForceShowIcon", Boolean.TYPE);
                        setForceIcons.invoke(menuPopupHelper, true);
                    }
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        popupMenu.show();
    }

    /**
     * Hides the loading mask, resets the label cache, and attaches the sound file only when the
     * view has none yet. openSoundFile, its only caller, sets the positions again right
     * afterwards.
     */
    private void initWaveformView() {
        findViewById(R.id.imgMask).setVisibility(View.GONE);
        mMaxPos = 0;
        mLastDisplayedStartPos = -1;
        mLastDisplayedEndPos = -1;
        if (mSoundFile != null && !mWaveformView.hasSoundFile()) {
            mWaveformView.setSoundFile(mSoundFile);
            mWaveformView.recomputeHeights(mDensity);
            mMaxPos = mWaveformView.maxPos();
        }
        mStartVisible = true;
        mEndVisible = true;
        setPlayButtonState();
        updateDisplay();
    }

    private void setPlayButtonState() {
        if (mIsPlaying) {
            ((AppCompatImageButton)findViewById(R.id.btnPlay)).setImageResource(android.R.drawable.ic_media_pause);
        } else {
            ((AppCompatImageButton)findViewById(R.id.btnPlay)).setImageResource(android.R.drawable.ic_media_play);
        }
    }

    /**
     * Runs in three phases: follow playback, animate the scroll offset, then place the markers. A
     * fling of 900 moves the offset by 30 and leaves 820; once the speed is within 80 of zero it
     * becomes 0. Without a fling, a gap of 100 to the goal closes by 10 per call, and gaps of 10
     * or less close by 1.
     */
    private synchronized void updateDisplay() {
        // While playing, the playhead pixel is centred by making it the offset goal, and reaching
        // mPlayEndMsec pauses; this is what stops playback at the end of the selected range.
        if (mIsPlaying) {
            int now = mPlayer.getCurrentPosition();
            int frames = mWaveformView.millisecsToPixels(now);
            mWaveformView.setPlayback(frames);
            setOffsetGoalNoUpdate(frames - mWidth / 2);
            if (now >= mPlayEndMsec) {
                handlePause();
            }
        }

        if (!mTouchDragging) {
            if (mFlingVelocity != 0) {
                int deceleration = mFlingVelocity / 30;
                if (mFlingVelocity > 80) {
                    mFlingVelocity -= 80;
                } else if (mFlingVelocity < -80) {
                    mFlingVelocity += 80;
                } else {
                    mFlingVelocity = 0;
                }
                mOffset += deceleration;
                // A fling is clamped so the offset stays in 0 to mMaxPos - mWidth/2, and hitting
                // either bound stops it.
                if (mOffset + mWidth / 2 > mMaxPos) {
                    mOffset = mMaxPos - mWidth / 2;
                    mFlingVelocity = 0;
                }
                if (mOffset < 0) {
                    mOffset = 0;
                    mFlingVelocity = 0;
                }
                mOffsetGoal = mOffset;
            } else {
                int delta = mOffsetGoal - mOffset;
                if (delta > 10) {
                    delta = delta / 10;
                } else if (delta > 0) {
                    delta = 1;
                } else if (delta < -10) {
                    delta = delta / 10;
                } else if (delta < 0) {
                    delta = -1;
                }
                mOffset += delta;
            }
        }

        mWaveformView.setParameters(mStartPos, mEndPos, mOffset);
        mWaveformView.invalidate();

        // The start marker is drawn 46 dp left of its pixel. Once it scrolls fully off the left
        // edge it is made transparent and pinned at x 0, and it fades back in 100 ms after
        // returning.
        int delta = (int) (mDensity * 46);

        int startX = mStartPos - mOffset - delta;
        if (startX + mStartMarker.getWidth() >= 0) {
            if (mStartVisible == false) {
                mStartMarker.postDelayed(() -> {
                    mStartVisible = true;
                    mStartMarker.setAlpha(1f);
                }, 100);
            }
        } else {
            if (mStartVisible == true) {
                mStartMarker.setAlpha(0f);
                mStartVisible = false;
            }
            startX = 0;
        }

        // The end marker's right edge sits 48 dp right of its pixel, with the same hide and
        // reappear rule as the start marker.
        delta = (int) (mDensity * 48);
        int endX = mEndPos - mOffset - mEndMarker.getWidth() + delta;
        if (endX + mEndMarker.getWidth() >= 0) {
            if (mEndVisible == false) {
                mEndMarker.postDelayed(() -> {
                    mEndVisible = true;
                    mEndMarker.setAlpha(1f);
                }, 100);
            }
        } else {
            if (mEndVisible) {
                mEndMarker.setAlpha(0f);
                mEndVisible = false;
            }
            endX = 0;
        }

        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(startX, 0, -mStartMarker.getWidth(), -mStartMarker.getHeight());
        mStartMarker.setLayoutParams(new RelativeLayout.LayoutParams(params));
        params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The end marker's top margin is the waveform's measured height minus the marker height,
        // placing it at the bottom of the waveform, while the start marker sits at the top.
        params.setMargins(endX, mWaveformView.getMeasuredHeight() - mEndMarker.getHeight(), -mEndMarker.getWidth(), -mEndMarker.getHeight());
        mEndMarker.setLayoutParams(new RelativeLayout.LayoutParams(params));
    }

    /**
     * Ignored during a drag so playback following cannot fight the finger. Otherwise the goal is
     * clamped: with mMaxPos 1000 and mWidth 400, a request of 900 becomes 800 and -50 becomes 0.
     */
    private void setOffsetGoalNoUpdate(int offset) {
        if (mTouchDragging) {
            return;
        }

        mOffsetGoal = offset;
        if (mOffsetGoal + mWidth / 2 > mMaxPos)
            mOffsetGoal = mMaxPos - mWidth / 2;
        if (mOffsetGoal < 0)
            mOffsetGoal = 0;
    }

    /**
     * Also used as the player's completion listener; a playback of -1 removes the playhead from
     * the waveform.
     */
    private synchronized void handlePause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        mWaveformView.setPlayback(-1);
        mIsPlaying = false;
        setPlayButtonState();
    }

    /**
     * Toggles playback. The stop point depends on where playback starts: before the start marker
     * it plays up to that marker, after the end marker up to the end of the file, and otherwise up
     * to the end marker. With markers at 100 and 500, a start at 50 stops at pixel 100.
     */
    private synchronized void onPlay(int startPosition) {
        if (mPlayer == null)
            return;

        if (mIsPlaying) {
            handlePause();
            return;
        }

        try {
            mPlayStartMsec = mWaveformView.pixelsToMillisecs(startPosition);
            if (startPosition < mStartPos) {
                mPlayEndMsec = mWaveformView.pixelsToMillisecs(mStartPos);
            } else if (startPosition > mEndPos) {
                mPlayEndMsec = mWaveformView.pixelsToMillisecs(mMaxPos);
            } else {
                mPlayEndMsec = mWaveformView.pixelsToMillisecs(mEndPos);
            }

            mPlayer.setOnCompletionListener(this::handlePause);
            // Set before the seek and start so the updateDisplay call below already follows the
            // playhead.
            mIsPlaying = true;

            mPlayer.seekTo(mPlayStartMsec);
            mPlayer.start();
            updateDisplay();
            setPlayButtonState();
        } catch (Exception e) {
            showToast(R.string.alert_unexpected_error);
        }
    }

    /**
     * Places the start at time zero; openSoundFile then caps the end at mMaxPos.
     */
    private void resetPositions() {
        mStartPos = mWaveformView.secondsToPixels(0.0);
        mEndPos = mWaveformView.secondsToPixels(mMaxPos);
    }

    /**
     * Returns an empty string until the waveform is initialized, so timerRunnable shows blank
     * labels until then.
     */
    private String formatTime(int pixels) {
        if (mWaveformView != null && mWaveformView.isInitialized()) {
            return formatDecimal(mWaveformView.pixelsToSeconds(pixels));
        }
        return "";
    }

    private String formatDecimal(double time) {
        int wholeSeconds = (int) time;
        // The fraction is rounded to hundredths; 75.456 gives 75 and 46, printed as "01:15.46",
        // while 59.996 rounds up to 100 and rolls over to 60, printed as "01:00.00".
        int hundredths = (int) (100 * (time - wholeSeconds) + 0.5);
        if (hundredths >= 100) {
            wholeSeconds++;
            hundredths -= 100;
            if (hundredths < 10)
                hundredths *= 10;
        }
        // Minutes are not wrapped into hours: 3725.3 seconds prints as "62:05.30".
        return String.format(Locale.ENGLISH, "%02d:%02d.%02d", wholeSeconds / 60, wholeSeconds % 60, hundredths);
    }

    private long getCurrentTime() {
        // Monotonic milliseconds, used only to time how long a waveform touch lasted.
        return System.nanoTime() / 1000000;
    }

    /**
     * Clamps to 0 through mMaxPos. Waveform drags also use it, so a dragged offset may go past the
     * mMaxPos - mWidth/2 limit that goals and flings keep.
     */
    private int trap(int pos) {
        if (pos < 0)
            return 0;
        return Math.min(pos, mMaxPos);
    }

    /**
     * Scrolls so the start marker lands mid-view; setOffsetGoalEnd does the same for the end
     * marker.
     */
    private void setOffsetGoalStart() {
        setOffsetGoal(mStartPos - mWidth / 2);
    }

    private void setOffsetGoalEnd() {
        setOffsetGoal(mEndPos - mWidth / 2);
    }

    private void setOffsetGoal(int offset) {
        setOffsetGoalNoUpdate(offset);
        updateDisplay();
    }

    /**
     * Must run on the UI thread; the loader thread reaches it through runOnUiThread. It creates
     * the player and resets scroll and fling state. The selection is the whole track, with the end
     * capped at mMaxPos.
     */
    private void openSoundFile() {
        initWaveformView();
        mPlayer = new SamplePlayer(mSoundFile);
        mWaveformView.setSoundFile(mSoundFile);
        mWaveformView.recomputeHeights(mDensity);
        mMaxPos = mWaveformView.maxPos();
        mLastDisplayedStartPos = -1;
        mLastDisplayedEndPos = -1;

        mTouchDragging = false;

        mOffset = 0;
        mOffsetGoal = 0;
        mFlingVelocity = 0;
        resetPositions();
        if (mEndPos > mMaxPos) {
            mEndPos = mMaxPos;
        }

        setTextOnView(R.id.txtAudioInfo, String.format(Locale.ENGLISH, "%s, %d Hz, %d kpbs, %s %s", mSoundFile.getFiletype(), mSoundFile.getSampleRate(), mSoundFile.getAvgBitrateKbps(), formatTime(mMaxPos), getString(R.string.seconds)));

        updateDisplay();
        // The label timer starts only here, so it never runs for existing tracks, which load no
        // sound file.
        mHandler.postDelayed(timerRunnable, 50);
    }

    /**
     * Each check that fails stops the save; empty text fields and a missing thumbnail shake the
     * offending view. A thumbnail counts as present if it is a stored URL, embedded bytes or a
     * newly picked image.
     */
    private void saveAudio() {
        CheckBox chkAgree = findViewById(R.id.chkAgree);
        if (!chkAgree.isChecked()) {
            showAlertDialog(R.string.alert_accept_terms_before_upload_music);
            return;
        }

        mAudioInfo.title = getTextFromView(R.id.editTitle);
        if (TextUtils.isEmpty(mAudioInfo.title)) {
            setShakeAnimation(R.id.editTitle);
            return;
        }

        mAudioInfo.artist = getTextFromView(R.id.editArtist);
        if (TextUtils.isEmpty(mAudioInfo.artist)) {
            setShakeAnimation(R.id.editArtist);
            return;
        }

        if (TextUtils.isEmpty(mAudioInfo.thumbnail_url) && mAudioInfo.data == null && mThumbnailUri == null) {
            setShakeAnimation(R.id.layoutSelectThumbnail);
            return;
        }

        RadioButton radioYes = findViewById(R.id.radioYes);
        if (radioYes.isChecked()) {
            // Coins are read from the field only when Yes is chosen; otherwise the price is reset
            // to zero.
            mAudioInfo.coins = ParseUtils.parseIntFromString(getTextFromView(R.id.editCoins));
        } else {
            mAudioInfo.coins = 0;
        }

        // A new track whose file is not yet under DIR_PATH has not been trimmed, so the trim runs
        // first and continues the chain from its callback. The trimmed file lives in DIR_PATH, so
        // a retry after a failed upload skips trimming.
        if (mAudioInfo != null && TextUtils.isEmpty(mAudioInfo.audio_id) && mAudioInfo.strPath != null && !mAudioInfo.strPath.startsWith(DIR_PATH)) {
            if (mPlayer != null) mPlayer.pause();
            cutAudioTask();
            return;
        }

        showProgressDialog();
        // Without a newly picked image, a new track whose audio is not uploaded yet uploads it
        // (after its embedded thumbnail if none is stored), and otherwise the metadata is saved
        // directly; with a newly picked image the thumbnail is uploaded first.
        if (mThumbnailUri == null) {
            if (!TextUtils.isEmpty(mAudioInfo.audio_id) || !TextUtils.isEmpty(mAudioInfo.audio_url)) {
                addEditAudioTask();
            } else if (!TextUtils.isEmpty(mAudioInfo.thumbnail_url)) {
                uploadAudioTask();
            } else {
                uploadThumbnailTask();
            }
        } else {
            uploadThumbnailTask();
        }
    }

    /**
     * Decodes the file on a worker thread behind a determinate progress dialog; cancelling the
     * dialog only raises mIsCancelled.
     */
    private void loadFromFile(String strFile) {
        final KProgressHUD progressDialog = KProgressHUD.create(mContext, KProgressHUD.Style.ANNULAR_DETERMINATE)
                .setDimAmount(0.6f).setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        try {
            progressDialog.setMaxProgress(100);
            progressDialog.setCancellable(dialog -> mIsCancelled = true);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called from the decoding thread: a fraction of 0.437 shows as "43%" through
        // runOnUiThread. Returning false asks SoundFile.create to stop.
        SoundFile.ProgressListener listener = fractionComplete -> {
            int value = (int) (100 * fractionComplete);
            runOnUiThread(() -> {
                progressDialog.setProgress(value);
                progressDialog.setLabel(String.format(Locale.ENGLISH, "%d%%", value));
            });

            return !mIsCancelled;
        };

        mThread = new Thread() {
            @Override
            public void run() {
                try {
                    // On success the analysis is cached under the file path, so the next open goes
                    // through the SoundFile(AudioAnalInfo) branch in initView. A cancelled load
                    // finishes the activity instead.
                    mSoundFile = SoundFile.create(strFile, listener);
                    runOnUiThread(() -> {
                        progressDialog.dismiss();
                        if (mIsCancelled) {
                            finish();
                        } else if (mSoundFile != null) {
                            PaperUtils.setAudioAnalMap(strFile, new AudioAnalInfo(mSoundFile));
                            openSoundFile();
                        }
                    });
                } catch (Exception e) {
                    // A decoding error shows its message and leaves the activity open with the
                    // waveform mask still visible.
                    runOnUiThread(() -> {
                        showToast(e.getLocalizedMessage());
                        progressDialog.dismiss();
                    });
                    e.printStackTrace();
                }
            }
        };
        mThread.start();
    }

    public void markerRight(MarkerView marker, int keyCode) {

    }

    public void markerDraw() {
    }

    public void markerFocus(MarkerView marker) {
    }

    public void markerKeyUp() {
    }

    public void markerLeft(MarkerView marker, int keyCode) {
    }

    /**
     * Stores the finger position and both marker positions so moves are applied relative to where
     * the drag began.
     */
    public void markerTouchStart(MarkerView marker, float pos) {
        mTouchDragging = true;
        mTouchStart = pos;
        mTouchInitialStartPos = mStartPos;
        mTouchInitialEndPos = mEndPos;
    }

    /**
     * Dragging the start marker moves both markers together, each clamped on its own: start 100
     * and end 300 moved by +50 give 150 and 350, but with mMaxPos 320 the end stops at 320 and the
     * range shrinks. Dragging the end marker moves it alone and never before the start.
     */
    public void markerTouchMove(MarkerView marker, float pos) {
        float delta = pos - mTouchStart;

        if (marker == mStartMarker) {
            mStartPos = trap((int) (mTouchInitialStartPos + delta));
            mEndPos = trap((int) (mTouchInitialEndPos + delta));
        } else {
            mEndPos = trap((int) (mTouchInitialEndPos + delta));
            if (mEndPos < mStartPos)
                mEndPos = mStartPos;
        }

        updateDisplay();
    }

    /**
     * Once released, the view scrolls to centre the marker that was dragged.
     */
    public void markerTouchEnd(MarkerView marker) {
        mTouchDragging = false;
        if (marker == mStartMarker) {
            setOffsetGoalStart();
        } else {
            setOffsetGoalEnd();
        }
    }

    public void markerEnter(MarkerView marker) {
    }

    public void waveformTouchStart(float x) {
        mTouchDragging = true;
        mTouchStart = x;
        mTouchInitialOffset = mOffset;
        mFlingVelocity = 0;
        mWaveformTouchStartMsec = getCurrentTime();
    }

    /**
     * Moving the finger left scrolls right: starting at x 300 with offset 0, a finger at 250 gives
     * offset 50.
     */
    public void waveformTouchMove(float x) {
        mOffset = trap((int) (mTouchInitialOffset + (mTouchStart - x)));
        updateDisplay();
    }

    public void waveformTouchEnd() {
        mTouchDragging = false;
        mOffsetGoal = mOffset;

        // A touch shorter than 300 ms counts as a tap at the touch-down position plus offset.
        // While playing, a tap inside the range seeks and a tap outside pauses; otherwise playback
        // starts at the tapped pixel.
        if (getCurrentTime() - mWaveformTouchStartMsec < 300) {
            if (mIsPlaying) {
                int seekMsec = mWaveformView.pixelsToMillisecs((int) (mTouchStart + mOffset));
                if (seekMsec >= mPlayStartMsec && seekMsec < mPlayEndMsec) {
                    mPlayer.seekTo(seekMsec);
                } else {
                    handlePause();
                }
            } else {
                onPlay((int) (mTouchStart + mOffset));
            }
        }
    }

    public void waveformFling(float vx) {
        mTouchDragging = false;
        mOffsetGoal = mOffset;
        // Negated so a leftward swipe (negative vx) scrolls forward: vx -900 becomes velocity 900,
        // which raises the offset in updateDisplay.
        mFlingVelocity = (int) (-vx);
        updateDisplay();
    }

    /**
     * Records the view width used for centring, and updates only while a scroll, playback or fling
     * is pending. updateDisplay ends with invalidate(), so repeated draws keep the animation going
     * until it settles.
     */
    public void waveformDraw() {
        mWidth = mWaveformView.getMeasuredWidth();
        if (mOffsetGoal != mOffset) {
            updateDisplay();
        } else if (mIsPlaying) {
            updateDisplay();
        } else if (mFlingVelocity != 0) {
            updateDisplay();
        }
    }

    /**
     * Zooming changes the pixel scale, so positions, width and offset are all read back from the
     * view rather than kept. waveformZoomOut does the same.
     */
    public void waveformZoomIn() {
        mWaveformView.zoomIn();
        mStartPos = mWaveformView.getStart();
        mEndPos = mWaveformView.getEnd();
        mMaxPos = mWaveformView.maxPos();
        mOffset = mWaveformView.getOffset();
        mOffsetGoal = mOffset;
        updateDisplay();
    }

    public void waveformZoomOut() {
        mWaveformView.zoomOut();
        mStartPos = mWaveformView.getStart();
        mEndPos = mWaveformView.getEnd();
        mMaxPos = mWaveformView.maxPos();
        mOffset = mWaveformView.getOffset();
        mOffsetGoal = mOffset;
        updateDisplay();
    }

    @Override
    public void activityFinish() {
        finish();
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // Cropped image: the file in DIR_PATH is compressed and saved as the compressed thumbnail,
        // with the crop result's own URI used if saving fails.
        if (requestCode == 203) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                Bitmap bitmap = MediaUtils.getCompressedImage(DIR_PATH + THUMBNAIL_IMAGE, 300);
                if (MediaUtils.saveBitmapToFile(bitmap, DIR_PATH + COMPRESSED_THUMBNAIL)) {
                    MediaUtils.deleteFile(DIR_PATH + THUMBNAIL_IMAGE);
                    mThumbnailUri = Uri.fromFile(new File(DIR_PATH + COMPRESSED_THUMBNAIL));
                } else {
                    mThumbnailUri = result.getUri();
                }
                showImage(mThumbnailUri, R.id.imgThumbnail, false);
            }
        } else if (requestCode == 3000) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri uri = data.getData();
                    if (uri != null) {
                        Bitmap bitmap = MediaUtils.getCompressedImage(uri.getPath(), 300);
                        if (MediaUtils.saveBitmapToFile(bitmap, DIR_PATH + COMPRESSED_THUMBNAIL)) {
                            mThumbnailUri = Uri.fromFile(new File(DIR_PATH + COMPRESSED_THUMBNAIL));
                        } else {
                            mThumbnailUri = uri;
                        }

                        showImage(mThumbnailUri, R.id.imgThumbnail, false);
                    }
                } catch (Exception e) {
                    showToast("Error occurs.");
                    e.printStackTrace();
                }
            } else if (resultCode == 64) {
                showToast(ImagePicker.Companion.getError(data));
            }
        }
    }

    @Override
    public void onMyRequestPermissionsResult(int requestCode, boolean isGranted) {
        if (isGranted) {
            switch (requestCode) {
                case 1002: // Select Image
                    MediaUtils.openImagePicker(this, false);
                    break;
            }
        }
    }


    /**
     * A newly picked image takes precedence over embedded bytes and is named .jpg rather than
     * .bmp; names join the user id and current date. On success the temp file is deleted, and the
     * chain goes on to the audio upload for new tracks or straight to the save otherwise. An empty
     * URL just hides the dialog.
     */
    public void uploadThumbnailTask() {
        Object targetPath = null;
        String fileName = null;
        if (mAudioInfo.data != null) {
            targetPath = mAudioInfo.data;
            fileName = String.format(Locale.ENGLISH, "%s_%s.bmp", Global.myId, DateUtils.getCurDate());
        }
        if (mThumbnailUri != null) {
            fileName = String.format(Locale.ENGLISH, "%s_%s.jpg", Global.myId, DateUtils.getCurDate());
            targetPath = mThumbnailUri;
        }

        if (targetPath == null) {
            hideProgressDialog();
            showToast(R.string.alert_unexpected_error);
            return;
        }

        mApp.uploadFileTask("AudioThumbnails", fileName, targetPath, strUrl -> {
            if (!TextUtils.isEmpty(strUrl)) {
                MediaUtils.deleteFile(DIR_PATH + COMPRESSED_THUMBNAIL);
                mThumbnailUri = null;
                mAudioInfo.thumbnail_url = strUrl;
                if (TextUtils.isEmpty(mAudioInfo.audio_id)) {
                    uploadAudioTask();
                } else {
                    addEditAudioTask();
                }
            } else {
                hideProgressDialog();
            }
        });
    }

    /**
     * Uploads the file at strPath, which is the trimmed copy when trimming ran. On success the URL
     * is stored, that local file is deleted, and the metadata save follows; an empty URL only
     * hides the dialog.
     */
    public void uploadAudioTask() {
        Uri uri = null;
        String fileName = String.format(Locale.ENGLISH, "%s_%s.mp3", Global.myId, DateUtils.getCurDate());
        try {
            uri = Uri.fromFile(new File(mAudioInfo.strPath));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (uri == null) {
            hideProgressDialog();
            showToast(R.string.alert_unexpected_error);
            return;
        }

        mApp.uploadFileTask("AudioFiles", fileName, uri, strUrl -> {
            if (!TextUtils.isEmpty(strUrl)) {
                mAudioInfo.audio_url = strUrl;
                MediaUtils.deleteFile(mAudioInfo.strPath);
                addEditAudioTask();
            } else {
                hideProgressDialog();
            }
        });
    }

    /**
     * The local path and image bytes are cleared before mAudioInfo is passed to the call. On
     * success a String response becomes the new audio_id, and the whole object is returned as JSON
     * under EXTRA_JSON. On failure the screen only hides its progress dialog and stays open.
     */
    private void addEditAudioTask() {
        mAudioInfo.user_id = Global.myId;
        mAudioInfo.strPath = null;
        mAudioInfo.data = null;
        mApp.callFunctionTask(TextUtils.isEmpty(mAudioInfo.audio_id) ? "addAudio" : "editAudio", mAudioInfo, (boolFlag, response) -> {
            hideProgressDialog();
            if (boolFlag) {
                if (TextUtils.isEmpty(mAudioInfo.audio_id) && response instanceof String) {
                    mAudioInfo.audio_id = (String) response;
                }
                Intent intent = new Intent();
                intent.putExtra("EXTRA_JSON", new Gson().toJson(mAudioInfo));
                setResult(Activity.RESULT_OK, intent);
                activityFinish();
            }
        });
    }

    private void cutAudioTask() {
        // Returns without any message if the waveform is not ready, for example while decoding is
        // still running.
        if (mWaveformView == null || !mWaveformView.isInitialized()) {
            return;
        }

        // The duration is set to the selected span in milliseconds, and endTime also holds the
        // span rather than the end, matching FFmpeg's -t length. A start of 75050 and an end of
        // 135300 give "-ss 01:15.050 -t 01:00.250".
        mAudioInfo.duration = mWaveformView.pixelsToMillisecs(mEndPos) - mWaveformView.pixelsToMillisecs(mStartPos);
        StringBuilder mTimerFormat = new StringBuilder();
        Formatter mFormatter = new Formatter(mTimerFormat, Locale.ENGLISH);
        long startTime = mWaveformView.pixelsToMillisecs(mStartPos);
        long endTime = mWaveformView.pixelsToMillisecs(mEndPos) - startTime;
        // getStringForTime gives "mm:ss" under an hour and resets the shared builder, so reusing
        // it for both values is fine. It rounds to the nearest second, so it gets whole seconds.
        String startTimeValue = Util.getStringForTime(mTimerFormat, mFormatter, startTime - startTime % 1000);
        String endTimeValue = Util.getStringForTime(mTimerFormat, mFormatter, endTime - endTime % 1000);
        // Milliseconds are appended as three digits; a start of 75050 ms becomes "01:15" plus ".050".
        startTimeValue += String.format(Locale.ENGLISH, ".%03d", startTime % 1000);
        endTimeValue += String.format(Locale.ENGLISH, ".%03d", endTime % 1000);

        // The timestamped name places the output in DIR_PATH, which lets saveAudio recognise the
        // file as trimmed.
        String outputPath = String.format(Locale.ENGLISH, "%saudio_%d.mp3", DIR_PATH, System.currentTimeMillis());
        List<String> commandList = new ArrayList<>();
        commandList.add("-i");
        commandList.add(mAudioInfo.strPath);
        commandList.add("-ss");
        commandList.add(startTimeValue);
        commandList.add("-t");
        commandList.add(endTimeValue);
        // Stream copy cuts the file without re-encoding it.
        commandList.add("-c");
        commandList.add("copy");
        commandList.addAll(Utils.generateFfmpegCommandSuffix(outputPath));
        String[] command = commandList.toArray(new String[commandList.size()]);

        showProgressDialog();
        // return code 0 = success, 255 = cancelled
        FFmpeg.executeAsync(command, (executionId, returnCode) -> {
            if (returnCode == 0) {
                // strPath now points at the trimmed file, and the thumbnail step continues the
                // chain to the audio upload because audio_id is still empty.
                mAudioInfo.strPath = outputPath;
                uploadThumbnailTask();
            } else if (returnCode == 255) {
                hideProgressDialog();
                mContext.showToast(R.string.cancelled_by_user);
            } else {
                hideProgressDialog();
                mContext.showToast("Failed to edit audio.");
            }
        });
    }
}
