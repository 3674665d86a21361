/*
 * Plays one looping audio file at a time through a static MediaPlayer shared by the static
 * methods. playAudio replaces any current player. pauseAudio, resumeAudio and setSpeed act on the
 * player only if one exists, and stopAudio releases it and clears the field. The service itself
 * only calls stopAudio when it is destroyed.
 */
package com.branofen.android.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;

import java.io.File;

public class VoicePlayerService extends Service {

    /**
     * Static, so the player outlives any service instance; null means nothing is loaded.
     */
    private static MediaPlayer mPlayer = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            stopAudio();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void playAudio(@NonNull Activity activity, String filePath, float fSpeed) {
        File file = new File(filePath);
        // A missing or empty file is ignored and leaves the current player running.
        if (!file.exists() || file.length() < 1) {
            return;
        }

        try {
            stopAudio();

            // create() returns an already prepared player, so playback is started directly
            // below.
            mPlayer = MediaPlayer.create(activity, Uri.fromFile(file));
            // Looping, so playback repeats until it is paused or stopped.
            mPlayer.setLooping(true);
            mPlayer.start();

            // Speed is applied after start; below API 23 setSpeed does nothing.
            setSpeed(fSpeed);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopAudio() {
        try {
            if (mPlayer != null) {
                // stop runs only while playing, but reset and release always run. The field is
                // then cleared, so later calls skip the player.
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.reset();
                mPlayer.release();

                mPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void pauseAudio() {
        try {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void resumeAudio() {
        try {
            if (mPlayer != null) {
                mPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setSpeed(float fSpeed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mPlayer != null) {
            try {
                // Reads the current params and changes only the speed, keeping the other settings.
                PlaybackParams  params = mPlayer.getPlaybackParams();

                params.setSpeed(fSpeed);
                mPlayer.setPlaybackParams(params);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
