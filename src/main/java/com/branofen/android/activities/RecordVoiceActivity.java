/*
 * Lets the user record voice clips over a cropped range of a video and merges them into one audio
 * file. The intent supplies a PendingStoryInfo that describes the video and the crop window. An
 * ExoPlayer wrapper plays the video, and a runnable that runs every 10 ms keeps playback inside
 * nStartCrop..nStartCrop+nDurationCrop while it updates the seek bar, the progress bar and the
 * time labels. Recording adds a RecordVoiceInfo whose positions are relative to the crop start;
 * stopping sets its end and sorts the list. Done builds an FFmpeg concat command that fills the
 * gaps with silence and returns the output path and the clip list.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.branofen.android.R;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.MyExoPlayerManager;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.services.AudioPlayerService;
import com.branofen.android.structures.PendingStoryInfo;
import com.branofen.android.structures.RecordVoiceInfo;
import com.branofen.android.videocrop.view.TimeLineView;
import com.branofen.android.views.RecordVoiceProgressBar;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class RecordVoiceActivity extends BaseActivity {

    /**
     * Set in initView; file names are built by putting text straight after it.
     */
    private String DIR_PATH = "";
    /**
     * Created with the activity, so it posts seekRunnable on the thread that created the activity.
     */
    private Handler mHandler = new Handler();
    private SeekBar mSeekBar;
    private RecordVoiceProgressBar mRecordVoiceProgressBar;
    /**
     * True only between a successful MediaRecorder.start and stopRecording; the seek, tap and
     * polling callbacks check it to stop a running recording.
     */
    private boolean mIsRecording = false;
    /**
     * Replaced in initView by the object parsed from the intent; this default is used only until
     * then.
     */
    private PendingStoryInfo mPendingStoryInfo = new PendingStoryInfo();

    // exoPlayer
    private MyExoPlayerManager myExoPlayerManager = null;

    // ==============================================================================================
    //  Override Methods
    // ==============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFullScreen();

        setContentView(R.layout.activity_record_voice);
        commonInit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops a running recording before the activity leaves the screen, so that clip gets an
        // end position.
        try {
            if (mIsRecording) stopRecording();

            if (myExoPlayerManager != null)
                myExoPlayerManager.pauseVideo();

            AudioPlayerService.pauseAudio();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            stopMedia();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void activityFinish() {
        finish();
    }

    @Override
    public void initView() {
        DIR_PATH = MediaUtils.getDirectoryPath(this, "UserStory/");

        findViewById(R.id.btnPlay).setOnClickListener(v -> {
            // If playback has reached the end of the crop window, it restarts from the crop start
            // instead of resuming past the end.
            if (myExoPlayerManager.getCurrentPosition() >= mPendingStoryInfo.nStartCrop + mPendingStoryInfo.nDurationCrop) {
                myExoPlayerManager.seekTo(mPendingStoryInfo.nStartCrop);
            } else myExoPlayerManager.resumeVideo();
        });

        findViewById(R.id.btnRecord).setOnClickListener(v -> {
            if (mIsRecording) stopRecording();
            else startRecording();
        });

        findViewById(R.id.btnDeleteVoice).setOnClickListener(v -> deleteVoice());

        findViewById(R.id.btnDone).setOnClickListener(v -> {
            try {
                concatVoiceTask();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        mSeekBar = findViewById(R.id.seekBar);
        mRecordVoiceProgressBar = findViewById(R.id.recordVoiceProgressBar);

        // On a parse failure the method returns before playVideo, so myExoPlayerManager stays
        // null; onPause checks for null, and stopMedia catches the failing release.
        mPendingStoryInfo = ParseUtils.parseJsonObject(getIntent(), PendingStoryInfo.class);
        if (mPendingStoryInfo == null) {
            showToast(getString(R.string.invalid_info));
            activityFinish();
            return;
        }

        mRecordVoiceProgressBar.init(mPendingStoryInfo);

        findViewById(R.id.btnDeleteVoice).setVisibility(mPendingStoryInfo.voiceList.isEmpty() ? View.GONE : View.VISIBLE);

        // The last stored clip starts at offset 0, which is where playback begins, so recording is
        // disabled from the start.
        if (mPendingStoryInfo.voiceList.size() > 0 && mPendingStoryInfo.voiceList.get(mPendingStoryInfo.voiceList.size() - 1).nStartPosition == 0) {
            findViewById(R.id.btnRecord).setEnabled(false);
            findViewById(R.id.btnRecord).setBackgroundResource(R.drawable.ic_record_voice_disable);

        }

        playVideo();
    }

    // ==============================================================================================
    //  Private Methods
    // ==============================================================================================

    private void playVideo() {
        PlayerView playerView = findViewById(R.id.playerView);
        playerView.setVisibility(View.VISIBLE);

        // Tapping the video toggles playback; pausing during a recording also ends that clip at
        // the pause point.
        playerView.getVideoSurfaceView().setOnClickListener(v -> {
            if (myExoPlayerManager.isPlaying()) {
                myExoPlayerManager.pauseVideo();
                if (mIsRecording) stopRecording();
            } else {
                if (myExoPlayerManager.getCurrentPosition() >= mPendingStoryInfo.nStartCrop + mPendingStoryInfo.nDurationCrop) {
                    myExoPlayerManager.seekTo(mPendingStoryInfo.nStartCrop);
                } else {
                    myExoPlayerManager.resumeVideo();
                }
            }
        });
        myExoPlayerManager = new MyExoPlayerManager();
        myExoPlayerManager.init(this, playerView, mPendingStoryInfo.strVideoPath);
        myExoPlayerManager.setRepeatMode(Player.REPEAT_MODE_OFF);
        myExoPlayerManager.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                findViewById(R.id.btnPlay).setVisibility(playWhenReady ? View.GONE : View.VISIBLE);

                // The first time the player is ready and playing, the seek bar max is still 0, so
                // initSeekBar runs once and playback jumps to the crop start; later ready states
                // skip this because max is then nDurationCrop.
                if (playWhenReady && playbackState == Player.STATE_READY) {
                    if (mSeekBar.getMax() == 0) {
                        initSeekBar();
                        myExoPlayerManager.seekTo(mPendingStoryInfo.nStartCrop, false);
                    }
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                showToast(error.toString());
            }
        });

        // Starts the polling loop after 500 ms; the runnable then posts itself again.
        mHandler.postDelayed(seekRunnable, 500);
    }

    private void initSeekBar() {
        TimeLineView mTimeLineView = findViewById(R.id.timeLineView);
        mTimeLineView.resetVideo(Uri.fromFile(new File(mPendingStoryInfo.strVideoPath)), mPendingStoryInfo.nStartCrop, mPendingStoryInfo.nDurationCrop);

        // The seek bar works in milliseconds relative to the crop start; with nStartCrop 2000,
        // progress 1500 seeks the player to 3500.
        mSeekBar.setMax((int) mPendingStoryInfo.nDurationCrop);
        mSeekBar.setSecondaryProgress(0);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                boolean enable = true;

                if (b)
                    myExoPlayerManager.seekTo(i + mPendingStoryInfo.nStartCrop, false);

                // Clips without a positive end are skipped. If the progress falls inside any
                // clip's range, ends included, recording is disabled and a running recording
                // stops; with a clip at 1000-3000, progress 2000 disables the button.
                for (RecordVoiceInfo voiceInfo : mPendingStoryInfo.voiceList) {
                    if (voiceInfo.nEndPosition <= 0) continue;

                    if (i >= voiceInfo.nStartPosition && i <= voiceInfo.nEndPosition) {
                        enable = false;

                        if (mIsRecording) stopRecording();
                        break;
                    }
                }

                findViewById(R.id.btnRecord).setEnabled(enable);
                // When the button is enabled, the icon shows stop while recording and record
                // otherwise.
                findViewById(R.id.btnRecord).setBackgroundResource(enable ? (mIsRecording ? R.drawable.ic_record_voice_stop : R.drawable.ic_record_voice) : R.drawable.ic_record_voice_disable);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    // ==============================================================================================
    //  Record Voice
    // ==============================================================================================

    private void deleteVoice() {
        // Removes the last entry, which is the newest clip when it is called from stopRecording
        // (before the sort) and the last clip in sorted order when it is called from the delete
        // button.
        if (mPendingStoryInfo.voiceList.size() > 0) {
            MediaUtils.deleteFile(mPendingStoryInfo.voiceList.get(mPendingStoryInfo.voiceList.size() - 1).strVoicePath);

            mPendingStoryInfo.voiceList.remove(mPendingStoryInfo.voiceList.size() - 1);
            mRecordVoiceProgressBar.removeVoice();

            if (mPendingStoryInfo.voiceList.isEmpty()) {
                findViewById(R.id.btnDeleteVoice).setVisibility(View.GONE);
                myExoPlayerManager.seekTo(mPendingStoryInfo.nStartCrop, false);
            } else {
                Collections.sort(mPendingStoryInfo.voiceList, new RecordVoiceInfo.positionComparator());

                findViewById(R.id.btnDeleteVoice).setVisibility(View.VISIBLE);
                // Seeks 1 ms past the end of the remaining last clip; with nStartCrop 2000 and
                // that end at 3000, the player goes to 5001.
                myExoPlayerManager.seekTo(mPendingStoryInfo.nStartCrop + mPendingStoryInfo.voiceList.get(mPendingStoryInfo.voiceList.size() - 1).nEndPosition + 1, false);
            }
        }
    }

    private void startRecording() {
        // The video plays muted while recording; stopRecording sets the volume back to 1.
        myExoPlayerManager.setVolume(0);

        try {
            // A millisecond timestamp in the name keeps each clip file separate.
            String strMp3FilePath = String.format(Locale.ENGLISH, "%svoice_%d.mp3", DIR_PATH, System.currentTimeMillis());

            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(strMp3FilePath);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.prepare();
            mRecorder.start();

            // Set only after start succeeds, so the catch block can tell whether the recorder ever
            // began.
            mIsRecording = true;

            RecordVoiceInfo voiceInfo = new RecordVoiceInfo();
            voiceInfo.strVoicePath = strMp3FilePath;
            // Stored relative to the crop start, the same scale as the seek bar and the progress
            // bar.
            voiceInfo.nStartPosition = myExoPlayerManager.getCurrentPosition() - mPendingStoryInfo.nStartCrop;
            mPendingStoryInfo.voiceList.add(voiceInfo);

            // false marks a clip start on the bar; stopRecording adds the matching end with true.
            mRecordVoiceProgressBar.addVoice(voiceInfo.nStartPosition, false);

            myExoPlayerManager.resumeVideo();

            // Delete and Done stay hidden while recording; stopRecording shows them again.
            findViewById(R.id.btnDeleteVoice).setVisibility(View.GONE);
            findViewById(R.id.btnDone).setVisibility(View.GONE);
        } catch (Exception ex) {
            showToast(R.string.alert_unexpected_error);
            ex.printStackTrace();
            // A recorder that failed before recording began is never reached by stopRecording.
            if (!mIsRecording && mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    private MediaRecorder mRecorder = null;
    private void stopRecording() {
        // Cleared before anything can throw, so a failed stop never leaves the activity marked as
        // still recording.
        mIsRecording = false;

        try {
            // MediaRecorder.stop throws when no valid audio was captured; the catch then deletes
            // the newest clip and its file.
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;

            if (mPendingStoryInfo.voiceList.size() > 0) {
                RecordVoiceInfo voiceInfo = mPendingStoryInfo.voiceList.get(mPendingStoryInfo.voiceList.size() - 1);
                voiceInfo.nEndPosition = myExoPlayerManager.getCurrentPosition() - mPendingStoryInfo.nStartCrop;

                // The end is drawn on the progress bar only when it lies after the start;
                // otherwise the clip is removed along with its file.
                if (voiceInfo.nEndPosition > voiceInfo.nStartPosition) {
                    mPendingStoryInfo.voiceList.set(mPendingStoryInfo.voiceList.size() - 1, voiceInfo);
                    mRecordVoiceProgressBar.addVoice(voiceInfo.nEndPosition, true);
                } else {
                    deleteVoice();
                }
            }
        } catch (Exception ex) {
            showToast(R.string.alert_unexpected_error);
            deleteVoice();
            ex.printStackTrace();
        }

        findViewById(R.id.btnDeleteVoice).setVisibility(mPendingStoryInfo.voiceList.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnDone).setVisibility(View.VISIBLE);

        // Keeps the list in position order for the later checks and for concatVoiceTask.
        Collections.sort(mPendingStoryInfo.voiceList, new RecordVoiceInfo.positionComparator());

        myExoPlayerManager.pauseVideo();
        myExoPlayerManager.setVolume(1);
    }

    // ==============================================================================================
    //  Util Methods
    // ==============================================================================================

    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            if (myExoPlayerManager != null) {
                long nCurTime = myExoPlayerManager.getCurrentPosition();
                // A position before the crop start is shown as the start and playback pauses; a
                // position at or past the end is shown as the end, pauses and ends any recording.
                if (nCurTime < mPendingStoryInfo.nStartCrop) {
                    nCurTime = mPendingStoryInfo.nStartCrop;
                    myExoPlayerManager.pauseVideo();
                }

                if (nCurTime >= mPendingStoryInfo.nStartCrop + mPendingStoryInfo.nDurationCrop) {
                    nCurTime = mPendingStoryInfo.nStartCrop + mPendingStoryInfo.nDurationCrop;
                    myExoPlayerManager.pauseVideo();

                    if (mIsRecording) stopRecording();
                }

                // The values are relative to the crop start. setProgress calls onProgressChanged
                // with fromUser false on every tick, so the record button state is rechecked
                // without seeking, and a recording stops when playback enters an existing clip.
                mRecordVoiceProgressBar.updateProgress(nCurTime - mPendingStoryInfo.nStartCrop, mIsRecording);

                mSeekBar.setProgress((int) (nCurTime - mPendingStoryInfo.nStartCrop));
                setTextCurrentTime(nCurTime);
            }

            // Re-run this code after 10ms
            mHandler.postDelayed(this, 10);
        }
    };

    private void stopMedia() {
        try {
            if (mIsRecording) stopRecording();
            // Called from onDestroy; releases the player and stops the polling loop.
            myExoPlayerManager.release();
            mHandler.removeCallbacks(seekRunnable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setTextCurrentTime(long nTime) {
        // The start label shows the time elapsed in the crop window; the end label shows the
        // window's length.
        setTextOnView(R.id.txtCurrentTimeStart, Utils.getFormattedTime(nTime - mPendingStoryInfo.nStartCrop));
        setTextOnView(R.id.txtCurrentTimeEnd, Utils.getFormattedTime(mPendingStoryInfo.nDurationCrop));
    }

    private void concatVoiceTask() {
        // The merged file is named after the current date from DateUtils instead of a timestamp in
        // milliseconds.
        String strOutputPath = String.format(Locale.ENGLISH, "%svoice_%s.mp3", DIR_PATH, DateUtils.getCurDate());

        long startTime = 0;
        List<String> cmdList = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        int nIndex = 0;

        // The loop needs clips in order, because each silence is measured from the previous clip's
        // end.
        Collections.sort(mPendingStoryInfo.voiceList, new RecordVoiceInfo.positionComparator());

        for (RecordVoiceInfo voiceInfo : mPendingStoryInfo.voiceList) {
            // A silent input of (nStartPosition - previous nEndPosition, or 0 for the first clip)
            // seconds is added before each clip's input; for example, a clip at 1000-3000
            // followed by one at 5000-6000 gives 1.000 s of silence, the clip, 2.000 s, the clip.
            if (voiceInfo.nStartPosition > startTime) {
                cmdList.addAll(Utils.generateFfmpegInputCommand("", new String[]{"0", String.format(Locale.ENGLISH, "%.3f", ((float) (voiceInfo.nStartPosition - startTime) / 1000))}));
                builder.append(String.format(Locale.ENGLISH, "[%d:0] ", nIndex++));
            }

            cmdList.addAll(Utils.generateFfmpegInputCommand(voiceInfo.strVoicePath));
            builder.append(String.format(Locale.ENGLISH, "[%d:0] ", nIndex++));

            // After the loop this holds the last clip's end, or 0 when there are no clips, so with
            // no clips a single silence covers the whole window.
            startTime = voiceInfo.nEndPosition;
        }

        // A tail of silence fills the window; with nDurationCrop 8000 and the last end at 6000, it
        // adds 2.000 s.
        if (startTime < mPendingStoryInfo.nDurationCrop) {
            cmdList.addAll(Utils.generateFfmpegInputCommand("", new String[]{"0", String.format(Locale.ENGLISH, "%.3f", ((float) (mPendingStoryInfo.nDurationCrop - startTime) / 1000))}));
            builder.append(String.format(Locale.ENGLISH, "[%d:0] ", nIndex++));
        }

        // nIndex has counted every input, both clips and silences, so n matches the number of
        // labels appended above; with two clips, two gaps and a tail that is n=5.
        builder.append(String.format(Locale.ENGLISH, "concat=n=%d:v=0:a=1 [final]", nIndex));

        // The graph joins the first stream of each input in order, as in "[0:0] [1:0]
        // concat=n=2:v=0:a=1 [final]", and gives audio only.
        cmdList.add("-filter_complex");
        cmdList.add(builder.toString());

        cmdList.add("-map");
        cmdList.add("[final]");

        cmdList.addAll(Utils.generateFfmpegCommandSuffix(strOutputPath));

        String[] cmd = new String[cmdList.size()];
        cmd = cmdList.toArray(cmd);

        showProgressDialog();
        // Runs FFmpeg without blocking the UI; the progress dialog stays up until the callback
        // fires.
        FFmpeg.executeAsync(cmd, (executionId, returnCode) -> {
            hideProgressDialog();

            // 0: success, 255: cancelled
            if (returnCode == 0) {
                Intent intent = new Intent();
                intent.putExtra("EXTRA_PATH", strOutputPath);
                // Returns the merged file path and the sorted clip list as JSON with RESULT_OK.
                intent.putExtra("EXTRA_JSON", new Gson().toJson(mPendingStoryInfo.voiceList));
                setResult(RESULT_OK, intent);
                activityFinish();
            } else if (returnCode == 255) {
                showToast(R.string.cancelled_by_user);
            } else {
                showToast("Failed to generate voice.");
            }
        });
    }
}
