// Stand-in for Toro's MediaSourceBuilder (the Toro library is not served): progressive media
// sources of ExoPlayer 2.14.2, played once or in a loop.
package im.ene.toro.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public interface MediaSourceBuilder {
    /**
     * Toro's DEFAULT also builds DASH, HLS and SmoothStreaming sources.
     */
    MediaSourceBuilder DEFAULT = (uri, factory) -> new ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(uri));
    MediaSourceBuilder LOOPING = (uri, factory) -> new LoopingMediaSource(DEFAULT.buildMediaSource(uri, factory));

    MediaSource buildMediaSource(Uri uri, DataSource.Factory factory);
}
