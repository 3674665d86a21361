/*
 * Runs as a foreground service that works through a stored queue of pending stories. For each
 * story it edits the video, uploads the result and posts a story record through a cloud function.
 * mainThread loads the queue and calls uploadPendingStory, which resumes each story at its first
 * unfinished stage. Editing is a chain of asynchronous steps (scale, then GL filter, speed or
 * watermark), and the marker in each intermediate file name picks the next step. Once the final
 * video exists, the plain upload and the logo-and-suffix build run side by side, and addStoryTask
 * posts only when both URLs are set. Async callbacks share mPendingInfo and mCurIndex, and
 * removePendingStoryInfo ends a story, advances the index and starts the next one.
 */
package com.branofen.android.services;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.daasuu.gpuv.composer.GPUMp4Composer;
import com.branofen.android.App;
import com.branofen.android.R;
import com.branofen.android.activities.SwitchActivity;
import com.branofen.android.glfilter.FilterType;
import com.branofen.android.global.CountryUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.OnCallFunctionListener;
import com.branofen.android.structures.PendingStoryInfo;
import com.branofen.android.structures.StoryInfo;
import com.branofen.android.structures.UserStoryInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PostStoryService extends Service {

    /**
     * Markers placed in intermediate file names; editVideo reads them to decide which edit step
     * the file still needs.
     */
    private static final String GL_FILTER = "GLFilter";
    private static final String SPEED = "Speed";
    private static final String WATERMARK = "WaterMark";
    /**
     * Marks the final edited video; setMiddleResultPath stores a path containing it as
     * strStoryVideoPath instead of as an intermediate.
     */
    private static final String COMPLETED = "story_video";
    /**
     * Sentinel stored in strDownloadVideoPath and download_url when the logo version cannot be
     * built or uploaded, so the story is still posted without it.
     */
    private static final String FAILED = "Failed";

    /**
     * The foreground start and every progress update use this id, so each update replaces the
     * previous notification.
     */
    private static final int NOTIFICATION_ID = 100;
    private App mApp;
    /**
     * Working folder for edit outputs, chosen in onCreate; removePendingStoryInfo deletes the
     * source video only when it lies inside this folder.
     */
    private String DIR_PATH = "";

    private MyReceiver mReceiver = new MyReceiver();

    /**
     * Created with the service, so mainThread and the delayed refresh broadcast run on the main
     * looper.
     */
    private Handler mHandler = new Handler();
    private NotificationManager mNotificationManager = null;

    /**
     * Snapshot of the stored queue taken by mainThread; removals write to storage and not to this
     * list, so mCurIndex keeps stepping through the snapshot without shifting.
     */
    private List<PendingStoryInfo> mPendingList = new ArrayList<>();
    /**
     * The story being processed; each edit and upload callback writes its progress into this
     * object.
     */
    private PendingStoryInfo mPendingInfo = null;
    private int mCurIndex = 0;

    /**
     * Stops the service when a logout broadcast arrives; onDestroy unregisters it.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("ACTION_LOGOUT")) {
                    stopSelf();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = (App) getApplicationContext();
        registerReceiver(mReceiver, new IntentFilter("ACTION_LOGOUT"));

        // The organizer flag picks a separate working folder for organizer stories and user
        // stories.
        DIR_PATH = MediaUtils.getDirectoryPath(this, Global.myInfo.is_organizer ? "Story/" : "UserStory/");
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            stopSelf();
        }
        // Clears any notifications left from an earlier run before the posting notification is
        // shown.
        mNotificationManager.cancelAll();
        Notification notification = getNotification(getString(R.string.alert_story_posting));
        // From Android O the service is put in the foreground; older versions only show the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
        // Posting defers loading the queue until onCreate has returned.
        mHandler.post(mainThread);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is
     * ignored because the queue is always reloaded from storage.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Removing mainThread drops a pending 5-second reload so it cannot fire after the service is
     * gone.
     */
    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        try {
            unregisterReceiver(mReceiver);
            mHandler.removeCallbacks(mainThread);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Cancelling first and then re-notifying with the same id refreshes the text, for example the
     * "[2 / 3]" counter.
     */
    private void showNotificationBar(String mMessage) {
        mNotificationManager.cancel(NOTIFICATION_ID);
        mNotificationManager.notify(NOTIFICATION_ID, getNotification(mMessage));
    }

    /**
     * Creates a low-importance channel named after the app on O and later, then builds a silent,
     * ongoing notification with an indeterminate progress bar.
     */
    private Notification getNotification(String mMessage) {
        String channelID = getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelID, channelID, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, channelID);
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        builder.setNotificationSilent();
        builder.setSmallIcon(R.mipmap.ic_notification);
        builder.setContentTitle("Posting");
        builder.setContentText(mMessage);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(mMessage));
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setProgress(100, 0, true);
        return builder.build();
    }

    /**
     * Reloads the queue from storage on each run, so stories added while the service is working
     * are picked up on the next pass; an empty queue stops the service.
     */
    Runnable mainThread = () -> {
        try {
            mPendingList = PaperUtils.getPendingStoryList();
            if (mPendingList.size() > 0) {
                mCurIndex = 0;
                uploadPendingStory();
            } else {
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * Resumes the current story at its first unfinished stage: edit if a final or download video
     * path is missing, post if both URLs exist, otherwise upload whichever file lacks a URL.
     */
    private void uploadPendingStory() {
        if (!Utils.isLoggedIn()) {
            stopSelf();
            return;
        }
        // Past the end of the snapshot, for example mCurIndex 3 in a list of 3, the service waits
        // 5 seconds and reloads, which finds only stories that are still stored.
        if (mPendingList == null || mCurIndex < 0 || mCurIndex >= mPendingList.size()) {
            mHandler.postDelayed(mainThread, 5000);
            return;
        }
        mPendingInfo = mPendingList.get(mCurIndex);
        showNotificationBar(String.format(Locale.ENGLISH, "%s [%d / %d]", getString(R.string.alert_story_posting), mCurIndex + 1, mPendingList.size()));
        // The argument makes editVideo skip its storage write, because nothing has changed yet at
        // this point.
        if (TextUtils.isEmpty(mPendingInfo.strStoryVideoPath) || TextUtils.isEmpty(mPendingInfo.strDownloadVideoPath)) {
            editVideo(false);
            return;
        }
        if (!TextUtils.isEmpty(mPendingInfo.story_url) && !TextUtils.isEmpty(mPendingInfo.download_url)) {
            addStoryTask();
            return;
        }
        // uploadFileTask can end the story synchronously by calling removePendingStoryInfo when
        // the file is missing; comparing these copies stops the second upload from running against
        // the next story.
        PendingStoryInfo pendingInfo = mPendingInfo;
        int index = mCurIndex;
        if (TextUtils.isEmpty(mPendingInfo.story_url)) {
            uploadFileTask(false);
        }
        if (pendingInfo == mPendingInfo && index == mCurIndex && TextUtils.isEmpty(mPendingInfo.download_url)) {
            uploadFileTask(true);
        }
    }

    /**
     * Ends the current story whether it succeeded or failed. It reloads the stored queue, deletes
     * the entry with the same story_id and its working files, and saves the queue. It then asks
     * the story screens to refresh one second later, advances mCurIndex and starts the next story.
     */
    private void removePendingStoryInfo () {
        if (mPendingInfo != null) {
            List<PendingStoryInfo> pendingList = PaperUtils.getPendingStoryList();
            for (int i = 0; i < pendingList.size(); i++) {
                PendingStoryInfo info = pendingList.get(i);
                if (info.story_id.equals(mPendingInfo.story_id)) {
                    // Delete paths
                    if (mPendingInfo.strVideoPath.contains(DIR_PATH)) {
                        MediaUtils.deleteFile(mPendingInfo.strVideoPath);
                    }
                    MediaUtils.deleteFile(mPendingInfo.strBackgroundPath);
                    MediaUtils.deleteFile(mPendingInfo.strWatermarkPath);
                    MediaUtils.deleteFile(mPendingInfo.strThumbnailPath);
                    MediaUtils.deleteFile(mPendingInfo.strSuffixImagePath);
                    MediaUtils.deleteFile(mPendingInfo.strAudioPath);
                    pendingList.remove(i);
                    break;
                }
            }
            PaperUtils.setPendingStoryList(pendingList);
            mHandler.postDelayed(() -> sendBroadcast(new Intent("ACTION_REFRESH_STORY")), 1000);
        }
        // The index advances even when mPendingInfo is null or no stored entry matched, so the
        // queue never stalls on one item.
        mCurIndex++;
        uploadPendingStory();
    }

    /**
     * Opens the share screen for the finished download video; FLAG_ACTIVITY_NEW_TASK is needed
     * because the start comes from a service context.
     */
    private void openSwitchActivity (String path) {
        Intent mIntent = new Intent(mApp, SwitchActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.putExtra("EXTRA_IS_VIDEO", true);
        mIntent.putExtra("EXTRA_TYPE", SwitchActivity.TYPE_SHARE_CONTENT);
        mIntent.putExtra("EXTRA_PATH", path);
        startActivity(mIntent);
    }

    /**
     * Saves the current progress into the stored entry with the same story_id, so a restarted
     * service resumes at the right stage; with no match the stored list is rewritten unchanged.
     */
    private void updatePendingStoryInfo() {
        if (mPendingInfo != null) {
            List<PendingStoryInfo> pendingList = PaperUtils.getPendingStoryList();
            for (int i = 0; i < pendingList.size(); i++) {
                PendingStoryInfo info = pendingList.get(i);
                if (info.story_id.equals(mPendingInfo.story_id)) {
                    pendingList.set(i, mPendingInfo);
                    break;
                }
            }
            PaperUtils.setPendingStoryList(pendingList);
        }
    }

    /**
     * Called with no argument after each finished edit step, which first saves progress. Without a
     * final video it picks the next step: scaling when there is no intermediate file yet,
     * otherwise the step named by the intermediate file's marker. With a final video it starts the
     * plain upload and the logo build.
     */
    private void editVideo(boolean...args) {
        if (!Utils.isLoggedIn()) {
            stopSelf();
            return;
        }

        if (args.length == 0) {
            updatePendingStoryInfo();
        }
        if (TextUtils.isEmpty(mPendingInfo.strStoryVideoPath)) {
            if (TextUtils.isEmpty(mPendingInfo.strMiddleResultPath)) {
                scaleVideoTask();
            } else {
                if (mPendingInfo.strMiddleResultPath.contains(GL_FILTER)) {
                    applyGLFilterTask();
                } else if (mPendingInfo.strMiddleResultPath.contains(SPEED)) {
                    applySpeedVideoTask();
                } else if (mPendingInfo.strMiddleResultPath.contains(WATERMARK)) {
                    addWatermarkTask();
                }
            }
        } else {
            PendingStoryInfo pendingInfo = mPendingInfo;
            int index = mCurIndex;
            uploadFileTask(false);
            // The plain story upload and the build of the logo and suffix version run at the same
            // time. addStoryTask posts only after both URLs are set. A story dropped by the upload
            // has already moved the queue on.
            if (pendingInfo == mPendingInfo && index == mCurIndex) addLogoAndSuffixTask();
        }
    }

    /**
     * Returns the speed part of a filter graph: called with an argument it gives the audio segment
     * with its trailing separator, otherwise the video setpts expression. For speed 2 these are
     * "[0:a]atempo=2[audio]; " and "setpts=1/2*PTS". Speeds 0.3 and 3 chain two atempo factors
     * whose product is the speed (3/5 × 1/2 = 0.3, 2 × 3/2 = 3). Any other speed gives "", as does
     * the audio form when the story has no audio.
     */
    private String getSpeedOption(boolean...isAudio) {
        if (isAudio.length > 0 && TextUtils.isEmpty(mPendingInfo.strAudioPath) && !mPendingInfo.bHasOriginalAudio) return "";
        if (mPendingInfo.nSpeed == 0.3f) {
            return isAudio.length > 0 ? "[0:a]atempo=3/5,atempo=1/2[audio]; " : "setpts=1/0.3*PTS";
        } else if (mPendingInfo.nSpeed == 0.5f) {
            return isAudio.length > 0 ? "[0:a]atempo=1/2[audio]; " : "setpts=1/0.5*PTS";
        } else if (mPendingInfo.nSpeed == 2f) {
            return isAudio.length > 0 ? "[0:a]atempo=2[audio]; " : "setpts=1/2*PTS";
        } else if (mPendingInfo.nSpeed == 3f) {
            return isAudio.length > 0 ? "[0:a]atempo=2,atempo=3/2[audio]; " : "setpts=1/3*PTS";
        }
        return "";
    }

    /**
     * Adds the stored logo GIF as an FFmpeg input; "-ignore_loop 0" makes the GIF repeat for as
     * long as the video needs it.
     */
    private List<String> generateLogoInputCommand() {
        List<String> list = new ArrayList<>();
        list.add("-ignore_loop");
        list.add("0");
        list.add("-i");
        list.add( getFilesDir() + "/logo.gif");
        return list;
    }

    /**
     * A path with the COMPLETED marker becomes the final video, which sends editVideo to the
     * upload branch; any other path becomes the next intermediate.
     */
    private void setMiddleResultPath (String path) {
        if (path.contains(COMPLETED)) {
            mPendingInfo.strStoryVideoPath = path;
        } else {
            mPendingInfo.strMiddleResultPath = path;
        }
    }

    /**
     * Functions to edit video using FFMPEG
     */
    private void scaleVideoTask() {
        // First edit step. It trims the source, fits it to the result size, optionally places it
        // over a background and mixes in the added audio. The output name picks the next step.
        if (!Utils.isLoggedIn()) {
            stopSelf();
            return;
        }

        String middleResultPath;
        // Output naming: with no watermark, speed 1 and no filter the result is already final.
        // When speed is above 1 it runs before the filter, and when speed is below 1 the watermark
        // runs first. For example, a filter with speed 0.5 writes a GLFilter file, and speed 1
        // with a watermark writes a WaterMark file.
        if (TextUtils.isEmpty(mPendingInfo.strWatermarkPath) && mPendingInfo.nSpeed == 1 && mPendingInfo.filterType == null) {
            middleResultPath = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, COMPLETED, mPendingInfo.story_id);
        } else {
            if (mPendingInfo.filterType != null) {
                if (mPendingInfo.nSpeed > 1) {
                    middleResultPath = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, SPEED, mPendingInfo.story_id);
                } else {
                    middleResultPath = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, GL_FILTER, mPendingInfo.story_id);
                }
            } else {
                if (mPendingInfo.nSpeed > 1) {
                    middleResultPath = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, SPEED, mPendingInfo.story_id);
                } else if (mPendingInfo.nSpeed < 1) {
                    if (TextUtils.isEmpty(mPendingInfo.strWatermarkPath)) {
                        middleResultPath = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, SPEED, mPendingInfo.story_id);
                    } else {
                        middleResultPath = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, WATERMARK, mPendingInfo.story_id);
                    }
                } else {
                    if (!TextUtils.isEmpty(mPendingInfo.strWatermarkPath)) {
                        middleResultPath = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, WATERMARK, mPendingInfo.story_id);
                    } else {
                        middleResultPath = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, COMPLETED, mPendingInfo.story_id);
                    }
                }
            }
        }
        String complexFilter;
        // Without a background the video is scaled to fit inside the result size and padded to
        // centre it. With a background it is scaled to the result width with an even height, for
        // example 1920×1080 to width 1080 gives ceil(607.5/2)×2 = 608, and is then centred
        // vertically over input 1.
        if (TextUtils.isEmpty(mPendingInfo.strBackgroundPath)) {
            complexFilter = String.format(Locale.ENGLISH, "[0]scale=%d:%d:force_original_aspect_ratio=decrease," +
                    "pad=%d:%d:(ow-iw)/2:(oh-ih)/2[final]", mPendingInfo.nResultWidth, mPendingInfo.nResultHeight,
                    mPendingInfo.nResultWidth, mPendingInfo.nResultHeight);
        } else {
            complexFilter = String.format(Locale.ENGLISH, "[0]scale=%d:ceil(ih/iw*ow/2)*2[resized]; " +
                    "[1][resized]overlay=0:(main_h-overlay_h)/2[final]", mPendingInfo.nResultWidth);
        }
        String audioFilter = "";
        // The added track is input 2. When the original sound is kept, both tracks get their own
        // volume and are merged with amerge into [audio].
        if (!TextUtils.isEmpty(mPendingInfo.strAudioPath)) {
            if (mPendingInfo.bHasOriginalAudio) {
                audioFilter = String.format(Locale.ENGLISH, "[0:a]volume=%f[orig_audio];" +
                        "[2]volume=%f,[orig_audio]amerge[audio]; ", mPendingInfo.nOriginalVolume, mPendingInfo.nAudioVolume);
            } else {
                audioFilter = String.format(Locale.ENGLISH, "[2]volume=%f[audio]; ", mPendingInfo.nAudioVolume);
            }
        }

        // Crop times are stored in milliseconds and given to FFmpeg as seconds, for example 2500
        // becomes "2.500"; the added audio starts at nAudioCutFrom and uses the same duration.
        String strStart = String.format(Locale.ENGLISH, "%.3f", mPendingInfo.nStartCrop / 1000.0f);
        String strDuration = String.format(Locale.ENGLISH, "%.3f", mPendingInfo.nDurationCrop / 1000.0f);
        List<String> ffmpegInput = new ArrayList<>(Utils.generateFfmpegInputCommand(mPendingInfo.strVideoPath, strStart, strDuration));
        ffmpegInput.addAll(Utils.generateFfmpegInputCommand(mPendingInfo.strBackgroundPath));
        ffmpegInput.addAll(Utils.generateFfmpegInputCommand(mPendingInfo.strAudioPath,
                String.format(Locale.ENGLISH, "%.3f", mPendingInfo.nAudioCutFrom / 1000.0f), strDuration));
        ffmpegInput.add("-c:v");
        ffmpegInput.add("libx264");
        if (!TextUtils.isEmpty(mPendingInfo.strBitRate)) {
            ffmpegInput.add("-b:v");
            ffmpegInput.add(mPendingInfo.strBitRate);
        }
        ffmpegInput.add("-filter_complex");
        ffmpegInput.add(audioFilter + complexFilter);
        ffmpegInput.add("-map");
        ffmpegInput.add("[final]");
        if (!TextUtils.isEmpty(mPendingInfo.strAudioPath)) {
            ffmpegInput.add("-map");
            ffmpegInput.add("[audio]:a");
        } else if (mPendingInfo.bHasOriginalAudio) {
            ffmpegInput.add("-map");
            ffmpegInput.add("0:a");
        }
        ffmpegInput.addAll(Utils.generateFfmpegCommandSuffix(middleResultPath));

        // The path is recorded before the result is checked; a failed run drops the whole story
        // through removePendingStoryInfo.
        FFmpeg.executeAsync(ffmpegInput.toArray(new String[ffmpegInput.size()]), (executionId, returnCode) -> {
            setMiddleResultPath(middleResultPath);
            if (returnCode == RETURN_CODE_SUCCESS) {
                editVideo();
            } else {
                removePendingStoryInfo();
            }
        });
    }

    /**
     * Applies the stored GL filter to the intermediate video on the GPU, then continues the chain
     * with the output named by the same speed and watermark rules.
     */
    private void applyGLFilterTask() {
        if (!Utils.isLoggedIn()) {
            stopSelf();
            return;
        }
        String strResult;
        if (TextUtils.isEmpty(mPendingInfo.strWatermarkPath) && mPendingInfo.nSpeed == 1) {
            strResult = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, COMPLETED, mPendingInfo.story_id);
        } else {
            if (mPendingInfo.nSpeed > 1) {
                strResult = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, SPEED, mPendingInfo.story_id);
            } else if (mPendingInfo.nSpeed < 1) {
                if (TextUtils.isEmpty(mPendingInfo.strWatermarkPath)) {
                    strResult = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, SPEED, mPendingInfo.story_id);
                } else {
                    strResult = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, WATERMARK, mPendingInfo.story_id);
                }
            } else {
                if (!TextUtils.isEmpty(mPendingInfo.strWatermarkPath)) {
                    strResult = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, WATERMARK, mPendingInfo.story_id);
                } else {
                    strResult = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, COMPLETED, mPendingInfo.story_id);
                }
            }
        }
        GPUMp4Composer composer = new GPUMp4Composer(mPendingInfo.strMiddleResultPath, strResult)
                .filter(FilterType.createGlFilter(mPendingInfo.filterType))
                .listener(new GPUMp4Composer.Listener() {
                    @Override
                    public void onProgress(double progress) {
                    }

                    @Override
                    public void onCompleted() {
                        // Clearing filterType marks the filter as done, so later steps no longer
                        // name their output GLFilter.
                        mPendingInfo.filterType = null;
                        setMiddleResultPath(strResult);
                        editVideo();
                    }

                    @Override
                    public void onCanceled() {
                        removePendingStoryInfo();
                    }

                    @Override
                    public void onFailed(Exception e) {
                        removePendingStoryInfo();
                    }
                });
        composer.start();
    }

    /**
     * Changes playback speed of the intermediate video; the output goes to the filter step if a
     * filter is still pending, to the watermark step if a watermark is, and is otherwise final.
     */
    private void applySpeedVideoTask() {
        if (!Utils.isLoggedIn()) {
            stopSelf();
            return;
        }
        String outputPath;
        if (TextUtils.isEmpty(mPendingInfo.strWatermarkPath) && mPendingInfo.filterType == null) {
            outputPath = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, COMPLETED, mPendingInfo.story_id);
        } else {
            if (mPendingInfo.filterType != null) {
                outputPath = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, GL_FILTER, mPendingInfo.story_id);
            } else {
                outputPath = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, WATERMARK, mPendingInfo.story_id);
            }
        }
        String audioSpeed = getSpeedOption(true);
        // For speed 2 with audio this builds "[0:a]atempo=2[audio]; [0:v]setpts=1/2*PTS[final]".
        String complexFilter = String.format(Locale.ENGLISH, "%s[0:v]%s[final]", audioSpeed, getSpeedOption());
        List<String> ffmpegInput = new ArrayList<>(Utils.generateFfmpegInputCommand(mPendingInfo.strMiddleResultPath));
        ffmpegInput.add("-filter_complex");
        ffmpegInput.add(complexFilter);
        ffmpegInput.add("-map");
        ffmpegInput.add("[final]");
        // Audio is mapped only when a speed audio segment was built, so a silent story produces no
        // [audio] map.
        if (!TextUtils.isEmpty(audioSpeed)) {
            ffmpegInput.add("-map");
            ffmpegInput.add("[audio]:a");
        }
        ffmpegInput.addAll(Utils.generateFfmpegCommandSuffix(outputPath));

        FFmpeg.executeAsync(ffmpegInput.toArray(new String[ffmpegInput.size()]), (executionId, returnCode) -> {
            // Setting the speed to 1 marks this step as done for the naming rules of the later
            // steps.
            mPendingInfo.nSpeed = 1;
            setMiddleResultPath(outputPath);
            if (returnCode == RETURN_CODE_SUCCESS) {
                editVideo();
            } else {
                removePendingStoryInfo();
            }
        });
    }

    /**
     * Overlays the watermark image over the intermediate video from its top-left corner and keeps
     * the audio track from input 0 when the story has any audio.
     */
    private void addWatermarkTask() {
        if (!Utils.isLoggedIn()) {
            stopSelf();
            return;
        }
        String outputPath;
        // With no filter, a watermark that is not the last step is always followed by the speed
        // step, which is why the last branch names the output Speed.
        if (mPendingInfo.nSpeed == 1 && mPendingInfo.filterType == null) {
            outputPath = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, COMPLETED, mPendingInfo.story_id);
        } else {
            if (mPendingInfo.filterType != null) {
                if (mPendingInfo.nSpeed > 1) {
                    outputPath = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, SPEED, mPendingInfo.story_id);
                } else {
                    outputPath = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, GL_FILTER, mPendingInfo.story_id);
                }
            } else {
                outputPath = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH, SPEED, mPendingInfo.story_id);
            }
        }
        List<String> ffmpegInputList = new ArrayList<>(Utils.generateFfmpegInputCommand(mPendingInfo.strMiddleResultPath));
        ffmpegInputList.addAll(Utils.generateFfmpegInputCommand(mPendingInfo.strWatermarkPath));
        ffmpegInputList.add("-filter_complex");
        ffmpegInputList.add("[0][1]overlay=0:0[final]");
        ffmpegInputList.add("-map");
        ffmpegInputList.add("[final]");
        if (!TextUtils.isEmpty(mPendingInfo.strAudioPath) || mPendingInfo.bHasOriginalAudio) {
            ffmpegInputList.add("-map");
            ffmpegInputList.add("0:a");
        }
        ffmpegInputList.addAll(Utils.generateFfmpegCommandSuffix(outputPath));
        FFmpeg.executeAsync(ffmpegInputList.toArray(new String[ffmpegInputList.size()]), (executionId, returnCode) -> {
            // Clearing the watermark path marks this step as done for the naming rules of the
            // later steps.
            mPendingInfo.strWatermarkPath = "";
            setMiddleResultPath(outputPath);
            if (returnCode == RETURN_CODE_SUCCESS) {
                editVideo();
            } else {
                removePendingStoryInfo();
            }
        });
    }

    /**
     * Builds the download version: logo overlays on the final video followed by a 4-second still
     * of the suffix image. It runs alongside the plain upload and uploads its own result when
     * done.
     */
    private void addLogoAndSuffixTask () {
        if (!Utils.isLoggedIn()) {
            stopSelf();
            return;
        }
        try {
            File logoFile = new File(getFilesDir(), "logo.gif");
            // If the logo cannot be restored, the download version is marked FAILED and posting
            // goes ahead with only the plain video.
            if (!logoFile.exists() || logoFile.length() == 0) {
                if (!MediaUtils.copyLogoFile(this, true)) {
                    mPendingInfo.strDownloadVideoPath = FAILED;
                    mPendingInfo.download_url = FAILED;
                    updatePendingStoryInfo();
                    addStoryTask();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String outputPath = String.format(Locale.ENGLISH, "%s%s_%s.mp4", DIR_PATH,
                Global.myInfo.is_organizer ? "O" : "U", mPendingInfo.story_id);

        // Logo width is a third of the result width when the video is offset by more than 0.1,
        // otherwise half. The height keeps a 640:152 ratio. For a width of 1080 and video_y 0 this
        // gives width 540, height 128.25, logoStart 32 and logoEnd 160.
        float width;
        if (mPendingInfo.video_y > 0.1f) {
            width = mPendingInfo.nResultWidth / 3.0f;
        } else {
            width = mPendingInfo.nResultWidth / 2.0f;
        }
        float height = width / 640.0f * 152.0f;
        int logoStart = (int) (height / 4.0f);
        int logoEnd = (int) (height / 4.0f * 5.0f);
        // With any offset the logo sits flush: start 0 and end equal to the logo height.
        if (mPendingInfo.video_y > 0) {
            logoStart = 0;
            logoEnd = (int) height;
        }

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(mPendingInfo.strStoryVideoPath);
        long videoDuration = ParseUtils.parseLongFromString(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            mmr.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String complexFilter;
        // Input order is video 0, suffix image 1, logo 2 and, for users, a second logo 3.
        // Organizers get one logo at the bottom right for the whole video. Users get the logo at
        // the top left for the first half and at the bottom right for the rest. For example, 15000
        // ms gives between(t,0,7) and between(t,7,16). concat then appends the suffix still.
        if (Global.myInfo.is_organizer) {
            complexFilter = String.format(Locale.ENGLISH, "[2]scale=%d:ceil(ih/iw*ow/2)*2[logo]; " +
                            "[0][logo]overlay=main_w-overlay_w:main_h*(1-%f)-%d:shortest=1[video]; " +
                            "[video][1]concat=n=2[final]", (int)width, mPendingInfo.video_y, logoEnd);
        } else {
            complexFilter = String.format(Locale.ENGLISH, "[2]scale=%d:ceil(ih/iw*ow/2)*2[logo1];" +
                            "[3]scale=%d:ceil(ih/iw*ow/2)*2[logo2];" +
                            "[0][logo1]overlay=0:main_h*%f+%d:shortest=1:enable='between(t,0,%d)'[video1];" +
                            "[video1][logo2]overlay=main_w-overlay_w:main_h*(1-%f)-%d:shortest=1:enable='between(t,%d,%d)'[video];" +
                            "[video][1]concat=n=2[final]", (int)width, (int)width, mPendingInfo.video_y, logoStart,
                    (int)(videoDuration / 2000.0f), mPendingInfo.video_y, logoEnd, (int)(videoDuration / 2000.0f),
                    (int)(videoDuration / 1000.0f) + 1);
        }
        List<String> ffmpegInput = new ArrayList<>(Utils.generateFfmpegInputCommand(mPendingInfo.strStoryVideoPath));
        // "-loop 1 -t 4" turns the suffix image into a 4-second video stream for the concat.
        ffmpegInput.add("-loop");
        ffmpegInput.add("1");
        ffmpegInput.add("-t");
        ffmpegInput.add("4");
        ffmpegInput.add("-i");
        ffmpegInput.add(mPendingInfo.strSuffixImagePath);
        ffmpegInput.addAll(generateLogoInputCommand());
        if (! Global.myInfo.is_organizer) {
            ffmpegInput.addAll(generateLogoInputCommand());
        }
        ffmpegInput.add("-c:v");
        ffmpegInput.add("libx264");
        ffmpegInput.add("-b:v");
        ffmpegInput.add("1M");
        ffmpegInput.add("-filter_complex");
        ffmpegInput.add(complexFilter);
        ffmpegInput.add("-map");
        ffmpegInput.add("[final]");
        if (!TextUtils.isEmpty(mPendingInfo.strAudioPath) || mPendingInfo.bHasOriginalAudio) {
            ffmpegInput.add("-map");
            ffmpegInput.add("0:a");
        }
        ffmpegInput.addAll(Utils.generateFfmpegCommandSuffix(outputPath));

        PendingStoryInfo pendingInfo = mPendingInfo;
        int index = mCurIndex;
        FFmpeg.executeAsync(ffmpegInput.toArray(new String[ffmpegInput.size()]), (executionId, returnCode) -> {
            // The plain upload runs at the same time and may already have finished or dropped this
            // story; in that case this result is ignored.
            if (pendingInfo != mPendingInfo || index != mCurIndex) return;
            mPendingInfo.strDownloadVideoPath = outputPath;
            if (returnCode == RETURN_CODE_SUCCESS) {
                updatePendingStoryInfo();
                uploadFileTask(true);
                if (mPendingInfo.bNeedShareToOther) {
                    openSwitchActivity(outputPath);
                }
            } else {
                removePendingStoryInfo();
            }
        });
    }

    /**
     * Functions to upload file
     */
    private void uploadFileTask(boolean isDownload) {

        if (!Utils.isLoggedIn() || !Utils.isConnectingToInternet(this)) {
            stopSelf();
            return;
        }

        if (isDownload && mPendingInfo.strDownloadVideoPath.equals(FAILED)) {
            mPendingInfo.download_url = FAILED;
            addStoryTask();
            return;
        }

        File localFile = new File(isDownload ? mPendingInfo.strDownloadVideoPath : mPendingInfo.strStoryVideoPath);
        // A missing plain video drops the story, while a missing download video only marks it
        // FAILED so the story is still posted.
        if (!localFile.exists() || localFile.length() == 0) {
            if (!isDownload) {
                removePendingStoryInfo();
            } else {
                mPendingInfo.download_url = FAILED;
                addStoryTask();
            }
            return;
        }

        Uri uri = Uri.fromFile(localFile);
        // The remote name is the user id plus the current date, with "_Download" added for the
        // logo version.
        String fileName = String.format(Locale.ENGLISH,
                "%s_%s%s.mp4", Global.myId, DateUtils.getCurDate(), isDownload ? "_Download" : "");

        PendingStoryInfo pendingInfo = mPendingInfo;
        int index = mCurIndex;
        mApp.uploadFileTask(Global.myInfo.is_organizer ? "StoryVideos" :
                "UserStoryVideos", fileName, uri, download_url -> {
            // The queue may have moved on while the upload ran; a callback for a story that is no
            // longer current is ignored.
            if (pendingInfo != mPendingInfo || index != mCurIndex) return;
            if (!TextUtils.isEmpty(download_url)) {
                if (isDownload) {
                    mPendingInfo.download_url = download_url;
                } else {
                    mPendingInfo.story_url = download_url;
                }

                updatePendingStoryInfo();
                addStoryTask();
            } else {
                removePendingStoryInfo();
            }
        });
    }

    /**
     * Called after each upload and returns quietly until both URLs are set, so only the second
     * finishing upload posts the story. A FAILED download URL is sent as an empty string.
     */
    private void addStoryTask() {

        if (!Utils.isLoggedIn() || !Utils.isConnectingToInternet(this) || mPendingInfo == null) {
            stopSelf();
            return;
        }

        if (TextUtils.isEmpty(mPendingInfo.story_url)
                || TextUtils.isEmpty(mPendingInfo.download_url)) {
            return;
        }
        if (Global.myInfo.is_organizer) {
            StoryInfo info = new StoryInfo();
            info.user_id = Global.myId;
            info.event_id = mPendingInfo.event_id;
            info.story_url = mPendingInfo.story_url;
            info.download_url = mPendingInfo.download_url.equals(FAILED) ? "" : mPendingInfo.download_url;
            info.video_length = mPendingInfo.nDurationCrop;
            info.video_y = mPendingInfo.video_y;
            info.location = mPendingInfo.location;
            info.tag_list = mPendingInfo.tag_list;
            info.user_list = mPendingInfo.user_list;

            mApp.callFunctionTask("addStory", info, addStoryListener);
        } else {
            UserStoryInfo info = new UserStoryInfo();
            info.user_id = Global.myId;
            info.organizer_id = mPendingInfo.organizer_id;
            info.highlight_id = mPendingInfo.highlight_id;
            info.story_url = mPendingInfo.story_url;
            info.download_url = mPendingInfo.download_url.equals(FAILED) ? "" : mPendingInfo.download_url;
            info.location = mPendingInfo.location;
            info.country_code = Global.myCountryCode;
            info.language_code = CountryUtils.getCountryCodeFromLanguage(this);
            info.video_y = mPendingInfo.video_y;
            info.audio_info = mPendingInfo.audio_info;
            info.description = mPendingInfo.description;
            info.tag_list = mPendingInfo.tag_list;
            info.user_list = mPendingInfo.user_list;

            mApp.callFunctionTask("addUserStory", info, addStoryListener);
        }
    }

    /**
     * A successful call returns the new story id as a String. The final video is then copied to
     * the public Videos folder, named O_ or U_ plus that id, and scanned so the gallery lists it.
     * The entry is removed even when the call fails, so a rejected post is not retried.
     */
    private OnCallFunctionListener addStoryListener = (isSuccess, result) -> {
        if (isSuccess && result instanceof String) {
            String strStoryId = (String) result;
            String tempPath = String.format(Locale.ENGLISH, "%s%s_%s.mp4",
                    MediaUtils.getDirectoryPath("/BranoFen/Videos/"), Global.myInfo.is_organizer
                            ? "O" : "U", strStoryId);
            MediaUtils.copyFile(mPendingInfo.strStoryVideoPath, tempPath, true);
            MediaScannerConnection.scanFile(this, new String[]{tempPath}, null, (path, uri) -> {
            });
        }
        removePendingStoryInfo();
    };
}
