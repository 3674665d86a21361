// Stand-in for Toro's ExoPlayerViewHelper (the Toro library is not served): plays one Uri with a
// SimpleExoPlayer of the served ExoPlayer 2.14.2 in the ToroPlayer's PlayerView.
package im.ene.toro.exoplayer;

import android.net.Uri;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.media.VolumeInfo;
import im.ene.toro.widget.Container;

public class ExoPlayerViewHelper {
    private final ToroPlayer mPlayer;
    private final Uri mUri;
    private final Config mConfig;
    private final List<ToroPlayer.EventListener> mListeners = new CopyOnWriteArrayList<>();
    private PlaybackInfo mPlaybackInfo = new PlaybackInfo();
    private SimpleExoPlayer mExoPlayer;

    // Turns ExoPlayer's state changes into Toro's events.
    private final Player.Listener mExoListener = new Player.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            for (ToroPlayer.EventListener listener : mListeners) {
                if (state == Player.STATE_BUFFERING) listener.onBuffering();
                else if (state == Player.STATE_READY && playWhenReady) listener.onPlaying();
                else if (state == Player.STATE_READY) listener.onPaused();
                else if (state == Player.STATE_ENDED) listener.onCompleted();
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            for (ToroPlayer.EventListener listener : mListeners) listener.onFirstFrameRendered();
        }
    };

    // extension (a hint for the media type) is not needed by progressive sources.
    public ExoPlayerViewHelper(ToroPlayer player, Uri uri, String extension, Config config) {
        // The extension is not kept, so each Uri goes to the media source builder alone; in Toro
        // the default builder uses it to choose a DASH, HLS, SmoothStreaming or progressive
        // source.
        mPlayer = player;
        mUri = uri;
        mConfig = config;
    }

    /** Makes and prepares the player at the given position and volume, and shows it in the view. */
    public void initialize(Container container, PlaybackInfo playbackInfo) {
        mPlaybackInfo = playbackInfo;
        if (mExoPlayer == null) {
            mExoPlayer = new SimpleExoPlayer.Builder(container.getContext()).setLoadControl(mConfig.mLoadControl).build();
            mExoPlayer.addListener(mExoListener);
            mExoPlayer.setMediaSource(mConfig.mMediaSourceBuilder.buildMediaSource(mUri, mConfig.mDataSourceFactory));
            if (playbackInfo.getResumeWindow() != C.INDEX_UNSET) {
                mExoPlayer.seekTo(playbackInfo.getResumeWindow(), playbackInfo.getResumePosition());
            }
            mExoPlayer.prepare();
        }
        setVolumeInfo(playbackInfo.getVolumeInfo());
        View view = mPlayer.getPlayerView();
        if (view instanceof PlayerView) ((PlayerView) view).setPlayer(mExoPlayer);
    }

    public void play() {
        if (mExoPlayer != null) mExoPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        if (mExoPlayer != null) mExoPlayer.setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return mExoPlayer != null && mExoPlayer.getPlayWhenReady();
    }

    public void setVolumeInfo(VolumeInfo volumeInfo) {
        mPlaybackInfo.setVolumeInfo(volumeInfo);
        if (mExoPlayer != null) mExoPlayer.setVolume(volumeInfo.isMute() ? 0f : volumeInfo.getVolume());
    }

    public PlaybackInfo getLatestPlaybackInfo() {
        if (mExoPlayer != null) {
            mPlaybackInfo = new PlaybackInfo(mExoPlayer.getCurrentWindowIndex(),
                    Math.max(0, mExoPlayer.getCurrentPosition()), mPlaybackInfo.getVolumeInfo());
        }
        return mPlaybackInfo;
    }

    public void addPlayerEventListener(ToroPlayer.EventListener listener) {
        mListeners.add(listener);
    }

    public void removePlayerEventListener(ToroPlayer.EventListener listener) {
        mListeners.remove(listener);
    }

    /** Keeps the last position, detaches the view and frees the player. */
    public void release() {
        if (mExoPlayer == null) return;
        getLatestPlaybackInfo();
        View view = mPlayer.getPlayerView();
        if (view instanceof PlayerView && ((PlayerView) view).getPlayer() == mExoPlayer) ((PlayerView) view).setPlayer(null);
        mExoPlayer.removeListener(mExoListener);
        mExoPlayer.release();
        mExoPlayer = null;
    }
}
