/*
 * Keeps one shared MediaPlayer in static fields so callers can play, pause, resume, seek and
 * change the speed or volume of a looping track without binding to the service. While a service
 * instance exists, a handler task polls the position and jumps back to mCutFrom whenever playback
 * leaves the window from mCutFrom to mCutFrom + mDuration, so only that slice repeats. Without a
 * running instance the static calls still play the track, but nothing confines it to the window.
 * Two further static fields hold the selected media and its audio info alongside the player.
 */
package com.branofen.android.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.branofen.android.structures.AudioInfo;
import com.branofen.android.structures.MyMediaInfo;

public class AudioPlayerService extends Service {

    /**
     * Null means no track is loaded; each method checks this before using the player.
     */
    private static MediaPlayer mPlayer;
    /**
     * Start of the playback window in milliseconds; playAudio resets it to 0 for each new track.
     */
    private static int mCutFrom;
    /**
     * Window length in milliseconds; kept across tracks until setDuration is called again.
     */
    private static int mDuration = 15000;
    private static AudioInfo mAudioInfo;
    private static MyMediaInfo mMyMediaInfo;

    @Override
    public void onCreate(){
        super.onCreate();
        // The task reschedules itself, so this one post keeps it running until onDestroy removes
        // it.
        mHandler.post(seekRunnable);
    }

    @Override
    public void onDestroy(){
        try{
            stopAudio();
            mHandler.removeCallbacks(seekRunnable);
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private Handler mHandler = new Handler();

    Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            try{
                if(mPlayer != null){
                    int current = mPlayer.getCurrentPosition();
                    // With a cut of 5000 and a duration of 15000, a position of 4000 or 20500
                    // seeks back to 5000, while 5000 through 20000 plays on.
                    if(current < mCutFrom || current > mCutFrom + mDuration){
                        mPlayer.seekTo(mCutFrom);
                    }
                    mHandler.postDelayed(this, 500);//Looping the thread after 0.5 seconds
                }else{
                    // With no player loaded there is nothing to correct, so it polls less often.
                    mHandler.postDelayed(this, 2000);//Looping the thread after 2 seconds
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; clients use the static methods instead.
        return null;
    }

    public static void setMyMediaInfo(MyMediaInfo mediaInfo){
        mMyMediaInfo = mediaInfo;
        // Clearing the media also clears its audio info.
        if(null == mediaInfo){
            mAudioInfo = null;
        }
    }

    public static MyMediaInfo getMyMediaInfo(){
        return mMyMediaInfo;
    }

    public static void setAudioInfo(AudioInfo info){
        mAudioInfo = info;
    }

    public static AudioInfo getAudioInfo(){
        return mAudioInfo;
    }

    public static void playAudio(Activity activity, MyMediaInfo info, Float... params){
        if(null == info){
            return;
        }

        try{
            mCutFrom = 0;
            // Releases any earlier player so that only one track plays at a time.
            stopAudio();

            // MediaPlayer.create returns an already prepared player, so start can follow directly.
            mPlayer = MediaPlayer.create(activity, info.uri);
            mPlayer.setLooping(true);
            mPlayer.start();
            // An optional first extra argument sets the playback speed.
            if(params.length > 0)
                setSpeed(params[0]);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void setVolume(float volume){
        try{
            if(null != mPlayer){
                mPlayer.setVolume(volume, volume);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void stopAudio(){
        try{
            if(null != mPlayer){
                if(mPlayer.isPlaying()){
                    mPlayer.stop();
                }
                // Reset and then release free the native resources; nulling the field marks that
                // no track is loaded.
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static long getDuration() {
        try{
            if(null != mPlayer){
                return mPlayer.getDuration();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Returns 0 when there is no player or the query fails.
        return 0;
    }

    public static void setCutFrom(int cutFrom) {
        // The new start is stored even without a player, and a loaded player also jumps to it at
        // once.
        mCutFrom = cutFrom;
        try{
            if(null != mPlayer){
                mPlayer.seekTo(cutFrom);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void setDuration(long duration) {
        // Narrowed to int, so values above Integer.MAX_VALUE wrap.
        mDuration = (int)duration;
    }

    public static void pauseAudio(){
        try{
            if(null != mPlayer){
                if(mPlayer.isPlaying()){
                    mPlayer.pause();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void resumeAudio(long seekTo){
        try{
            if(null != mPlayer){
                if(seekTo != -1){
                    // The offset is relative to the window start, so with a cut of 3000 and seekTo
                    // 2000 playback resumes at 5000; -1 keeps the current position.
                    mPlayer.seekTo(mCutFrom + (int)seekTo);
                }
                mPlayer.start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void setSpeed(float speed){
        // PlaybackParams needs API 23, so on older versions this call does nothing.
        if(android.os.Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            if(null != mPlayer){
                try{
                    PlaybackParams playbackParams = mPlayer.getPlaybackParams();
                    playbackParams.setSpeed(speed);
                    mPlayer.setPlaybackParams(playbackParams);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

    }
}
