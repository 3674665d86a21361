package com.branofen.android.glfilter.views;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Surface;

import com.daasuu.gpuv.egl.filter.GlFilter;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoListener;

/**
 * GL surface that shows a SimpleExoPlayer's video, fitted inside the view at the video's aspect
 * ratio. The chosen GlFilter is only kept: the plain renderer draws the video as it is.
 */
public class MyGLPlayerView extends GLSurfaceView {

    private SimpleExoPlayer mPlayer;
    private Surface mSurface;
    private GlFilter mGlFilter;
    private float mVideoAspect = 0f;

    public MyGLPlayerView(Context context) {
        this(context, null);
    }

    public MyGLPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The renderer's GLES20 shaders need an OpenGL ES 2 context.
        setEGLContextClientVersion(2);
        // This runs on the main thread, posted by the renderer each time it makes a texture.
        setRenderer(new ExternalTextureRenderer(this, 0, surfaceTexture -> {
            // The player draws into the new texture; the previous surface is dropped
            Surface oldSurface = mSurface;
            mSurface = new Surface(surfaceTexture);
            if (mPlayer != null) mPlayer.setVideoSurface(mSurface);
            // The old surface is released only after the player has switched to the new one.
            if (oldSurface != null) oldSurface.release();
        }));
        // A frame is drawn only when the renderer reports a new frame or when a filter is set.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setSimpleExoPlayer(SimpleExoPlayer player) {
        mPlayer = player;
        // The surface may not exist yet. In that case the texture callback hands it to the player
        // later.
        if (mSurface != null) mPlayer.setVideoSurface(mSurface);
        mPlayer.addVideoListener(new VideoListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                if (height > 0) {
                    // pixelWidthHeightRatio corrects non-square pixels. For example, 1920 × 1080
                    // at ratio 1 gives about 1.78.
                    mVideoAspect = width * pixelWidthHeightRatio / height;
                    requestLayout();
                }
            }
        });
    }

    public void setGlFilter(GlFilter filter) {
        mGlFilter = filter;
        requestRender();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The view shrinks on one side to keep the video's shape
        if (mVideoAspect > 0 && width > 0 && height > 0) {
            // For example, a 1080 × 1080 view showing a 1.78 video keeps its width and drops to
            // height 607.
            if ((float) width / height > mVideoAspect) {
                width = (int) (height * mVideoAspect);
            } else {
                height = (int) (width / mVideoAspect);
            }
            setMeasuredDimension(width, height);
        }
    }
}
