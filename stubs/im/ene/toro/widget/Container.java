// Stand-in for Toro's Container (the Toro library is not served): a RecyclerView that, after each
// scroll or layout, asks its ToroPlayer view holders on screen whether they want to play, plays the
// first (lowest player order) and releases the others, keeping their positions by CacheManager key.
package im.ene.toro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import im.ene.toro.CacheManager;
import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;

public class Container extends RecyclerView {
    private final Map<Object, PlaybackInfo> mPlaybackInfos = new HashMap<>();
    private final Runnable mUpdate = this::updatePlayers;
    private CacheManager mCacheManager;
    private ToroPlayer mActive;

    public Container(@NonNull Context context) {
        super(context);
    }

    public Container(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCacheManager(CacheManager cacheManager) {
        mCacheManager = cacheManager;
    }

    private void scheduleUpdate() {
        removeCallbacks(mUpdate);
        post(mUpdate);
    }

    private void updatePlayers() {
        // At most one player is active here, the one with the lowest player order among those that
        // want to play; in Toro a PlayerSelector picks which players play and may return several.
        ToroPlayer chosen = null;
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (!(holder instanceof ToroPlayer)) continue;
            ToroPlayer player = (ToroPlayer) holder;
            if (player.getPlayerView() != null && player.wantsToPlay()
                    && (chosen == null || player.getPlayerOrder() < chosen.getPlayerOrder())) chosen = player;
        }
        if (mActive != null && mActive != chosen) releasePlayer(mActive);
        if (chosen == null) return;
        if (mActive == null) {
            mActive = chosen;
            PlaybackInfo info = mCacheManager == null ? null : mPlaybackInfos.get(mCacheManager.getKeyForOrder(chosen.getPlayerOrder()));
            chosen.initialize(this, info != null ? info : new PlaybackInfo());
        }
        if (!chosen.isPlaying()) chosen.play();
    }

    private void releasePlayer(ToroPlayer player) {
        if (mCacheManager != null) {
            mPlaybackInfos.put(mCacheManager.getKeyForOrder(player.getPlayerOrder()), player.getCurrentPlaybackInfo());
        }
        player.pause();
        player.release();
        mActive = null;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) scheduleUpdate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        scheduleUpdate();
    }

    @Override
    public void onChildDetachedFromWindow(@NonNull View child) {
        super.onChildDetachedFromWindow(child);
        if (mActive != null && getChildViewHolder(child) == mActive) releasePlayer(mActive);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE && mActive != null) releasePlayer(mActive);
        else if (visibility == VISIBLE) scheduleUpdate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mUpdate);
        if (mActive != null) releasePlayer(mActive);
        super.onDetachedFromWindow();
    }
}
