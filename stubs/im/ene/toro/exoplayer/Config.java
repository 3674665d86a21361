// Stand-in for Toro's exoplayer Config (the Toro library is not served): how ExoPlayerViewHelper
// builds its players and reads the media (through the cache when one is set).
package im.ene.toro.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Util;

public class Config {
    final MediaSourceBuilder mMediaSourceBuilder;
    final LoadControl mLoadControl;
    final DataSource.Factory mDataSourceFactory;

    Config(MediaSourceBuilder mediaSourceBuilder, LoadControl loadControl, DataSource.Factory dataSourceFactory) {
        mMediaSourceBuilder = mediaSourceBuilder;
        mLoadControl = loadControl;
        mDataSourceFactory = dataSourceFactory;
    }

    public static class Builder {
        private final Context mContext;
        private MediaSourceBuilder mMediaSourceBuilder = MediaSourceBuilder.DEFAULT;
        private LoadControl mLoadControl;
        private Cache mCache;

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder setMediaSourceBuilder(MediaSourceBuilder mediaSourceBuilder) {
            mMediaSourceBuilder = mediaSourceBuilder;
            return this;
        }

        public Builder setCache(Cache cache) {
            mCache = cache;
            return this;
        }

        public Builder setLoadControl(LoadControl loadControl) {
            mLoadControl = loadControl;
            return this;
        }

        public Config build() {
            DataSource.Factory factory = new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext, "Toro"));
            if (mCache != null) {
                factory = new CacheDataSource.Factory().setCache(mCache).setUpstreamDataSourceFactory(factory);
            }
            return new Config(mMediaSourceBuilder, mLoadControl != null ? mLoadControl : new DefaultLoadControl(), factory);
        }
    }
}
