/*
 * Plays one media item through a single SimpleExoPlayer held in a field. Each init overload turns
 * its source (a web URL, a local file or a raw resource) into a progressive MediaSource and hands
 * it to initPlayer, which builds the player, attaches it to the view and starts playback at once.
 * While no player exists, before init or after release, the control and query methods do nothing
 * or return false or zero, and getPlayer returns null.
 */
package com.branofen.android.global;

import android.net.Uri;

import com.branofen.android.activities.BaseActivity;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.File;

public class MyExoPlayerManager {

    private SimpleExoPlayer player;

    /**
     * Initialize ExoPlayer with path of source
     */
    public void init(BaseActivity myActivity, PlayerView playerView, String sourcePath) {
        // A path that does not start with "http", in any letter case, is taken as a local file
        // path, so both http and https URLs go to the streaming branch.
        if (!sourcePath.toLowerCase().startsWith("http")) {
            init(myActivity, playerView, new File(sourcePath));
        } else {
            try {
                // Streamed sources read through the application-wide data source factory kept on
                // mApp, not through a new factory for each call.
                DataSource.Factory dataSourceFactory = myActivity.mApp.myExoPlayerCache;

                MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(sourcePath));
                initPlayer(myActivity, playerView, videoSource);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Initialize ExoPlayer with File of source
     */
    public void init(BaseActivity myActivity, PlayerView playerView, File audioFile) {
        try {
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(myActivity, Util.getUserAgent(myActivity, "BranoFen_File"));

            MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(audioFile));
            initPlayer(myActivity, playerView, videoSource);
        } catch (Exception e) {
            // Failures are only printed: no player is created, the field keeps its previous value,
            // and the caller is not told that init failed.
            e.printStackTrace();
        }
    }

    /**
     * Initialize ExoPlayer with Raw of source
     */
    public void init(BaseActivity myActivity, PlayerView playerView, int nRawID) {
        try {
            // The raw resource is opened only to get its resolved URI and is then closed straight
            // away; playback later opens its own data source on that URI.
            final RawResourceDataSource rawResourceDataSource = new RawResourceDataSource(myActivity);
            rawResourceDataSource.open(
                    new DataSpec(RawResourceDataSource.buildRawResourceUri(nRawID)));
            final Uri rawUri = rawResourceDataSource.getUri();
            rawResourceDataSource.close();

            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(myActivity, Util.getUserAgent(myActivity, "BranoFen_File"));

            MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(rawUri);
            initPlayer(myActivity, playerView, videoSource);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialize ExoPlayer with playerView and source
     */
    private void initPlayer(BaseActivity myActivity, PlayerView playerView, MediaSource videoSource) {
        // Each call creates a fresh player with the app-wide load control from mApp and replaces
        // the field, so release() and the other methods only act on the newest player.
        player = ExoPlayerFactory.newSimpleInstance(myActivity, new DefaultTrackSelector(), myActivity.mApp.myExoLoadControl);

        // A null view is allowed, which gives playback with no on-screen surface, for example for
        // audio.
        if (playerView != null) playerView.setPlayer(player);

        player.prepare(videoSource);
        // Playback starts as soon as the source is prepared, at full volume.
        player.setPlayWhenReady(true);

        player.setVolume(1.0f);
    }

    /**
     * Gets exoplayer object
     */
    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * Checks whether exoplayer is running
     */
    public boolean isPlaying() {
        try {
            // Any exception thrown by the player call is printed and reported as not playing.
            return player != null && player.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Pauses a video
     */
    public void pauseVideo() {
        try {
            if (player != null) player.setPlayWhenReady(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes a video
     */
    public void resumeVideo() {
        try {
            if (player != null) player.setPlayWhenReady(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Release a player object
     */
    public void release() {
        try {
            if (player != null) {
                // Stop comes before release, and the field is then cleared so later calls fall
                // into the null guards instead of touching a released player.
                player.stop();
                player.release();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the repeat mode
     *
     * @param repeatMode
     */
    public void setRepeatMode(int repeatMode) {
        try {
            // repeatMode is expected to be one of ExoPlayer's Player.REPEAT_MODE_ constants.
            if (player != null) player.setRepeatMode(repeatMode);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Return the value of player's volume
     *
     * @return
     */
    public float getVolume() {
        return player != null ? player.getVolume() : 0.0f;
    }

    /**
     * Set the value of player's volume
     *
     * @param volume
     */
    public void setVolume(float volume) {
        if (player != null) player.setVolume(volume);
    }

    /**
     * Add Listener
     *
     * @param listener
     */
    public void addListener(Player.EventListener listener) {
        if (player != null && listener != null) {
            player.addListener(listener);
        }
    }

    /**
     * Add Video Listener
     *
     * @param listener
     */
    public void addVideoListener(VideoListener listener) {
        if (player != null && listener != null) {
            player.addVideoListener(listener);
        }
    }

    /**
     * Set position of player
     *
     * @param position
     */
    public void seekTo(long position, boolean... pauseAfterSeek) {
        // The seek happens only when position is below the reported duration; while the duration
        // is still unknown ExoPlayer reports C.TIME_UNSET, a large negative value, so no seek
        // takes place. Passing any pauseAfterSeek value, true or false, pauses after the seek;
        // passing none resumes playback.
        if (player != null && position < player.getDuration()) {
            player.seekTo(position);
            if (pauseAfterSeek.length > 0) {
                pauseVideo();
            } else {
                resumeVideo();
            }
        }
    }

    /**
     * Return the duration of player
     *
     * @return
     */
    public long getDuration() {
        // Zero here means there is no player; with a player, an unknown duration comes back as
        // C.TIME_UNSET.
        return player != null ? player.getDuration() : 0L;
    }

    /**
     * Return the current position of player
     *
     * @return
     */
    public long getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0L;
    }

    /**
     * Adjust playback speed
     *
     * @param speed
     */
    public void setSpeed(float speed) {
        if (player != null) player.setPlaybackParameters(new PlaybackParameters(speed));
    }
}
