/*
 * Shows a SurfaceTexture's frames through an external OES texture. onSurfaceCreated makes the
 * texture, links the shader program and wraps the texture in a new SurfaceTexture. That
 * SurfaceTexture is handed to the listener through mView.post. Each arriving frame calls
 * requestRender. onDrawFrame then latches the frame, combines the SurfaceTexture's transform with
 * the fixed rotation and draws the quad.
 */
package com.branofen.android.glfilter.views;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a SurfaceTexture (a camera preview or a video player's output) over the whole GL
 * surface, turned by a fixed number of degrees. The texture is made on the GL thread and handed
 * to its owner on the main thread; a new one comes after every loss of the GL context.
 */
public class ExternalTextureRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Called through mView.post with each new SurfaceTexture, so the receiver can point its frame
     * producer at it.
     */
    public interface OnTextureReadyListener {
        void onTextureReady(SurfaceTexture surfaceTexture);
    }

    /**
     * uTexMatrix receives mMatrix from onDrawFrame and maps each corner's texture coordinate
     * before sampling.
     */
    private static final String VERTEX_SHADER = "uniform mat4 uTexMatrix; attribute vec4 aPosition; attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() { gl_Position = aPosition; vTexCoord = (uTexMatrix * aTexCoord).xy; }\n";
    /**
     * An external texture must be sampled through samplerExternalOES, which needs the OES
     * extension line first.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float; varying vec2 vTexCoord; uniform samplerExternalOES sTexture;\n"
            + "void main() { gl_FragColor = texture2D(sTexture, vTexCoord); }\n";
    // x, y, s, t of a full-screen triangle strip
    private static final float[] QUAD = {-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f};

    private final GLSurfaceView mView;
    private final OnTextureReadyListener mListener;
    /**
     * Direct native-order memory is needed because GL reads vertex data outside the Java heap; it
     * holds 16 floats of 4 bytes each.
     */
    private final FloatBuffer mQuad;
    private final float[] mRotateMatrix = new float[16];
    private final float[] mTexMatrix = new float[16];
    private final float[] mMatrix = new float[16];
    /**
     * Set only on the GL thread; the listener receives the same object through post.
     */
    private SurfaceTexture mSurfaceTexture;
    private int mProgram;
    private int mTextureId;

    public ExternalTextureRenderer(GLSurfaceView view, int rotation, OnTextureReadyListener listener) {
        mView = view;
        mListener = listener;
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so onDrawFrame sets it before each attribute
        // pointer.
        mQuad.put(QUAD);
        // The texture coordinates turn about their centre, which turns the picture clockwise
        Matrix.setIdentityM(mRotateMatrix, 0);
        // With rotation 90, texture point (0,0) shifts to (-0.5,-0.5), turns to (0.5,-0.5) and
        // shifts back to (1,0).
        Matrix.translateM(mRotateMatrix, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(mRotateMatrix, 0, rotation, 0f, 0f, 1f);
        Matrix.translateM(mRotateMatrix, 0, -0.5f, -0.5f, 0f);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);

        // Kept so the old texture is released on the view's thread only after the listener has
        // switched to the new one.
        SurfaceTexture oldTexture = mSurfaceTexture;
        SurfaceTexture surfaceTexture = new SurfaceTexture(mTextureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        mSurfaceTexture = surfaceTexture;
        mView.post(() -> {
            mListener.onTextureReady(surfaceTexture);
            if (oldTexture != null) oldTexture.release();
        });
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Before onSurfaceCreated has made a texture, the frame stays cleared to black.
        if (mSurfaceTexture == null) return;

        // Latches the newest frame into mTextureId; this must run on the GL thread that owns the
        // texture, as this callback does.
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTexMatrix);
        // mMatrix = mTexMatrix × mRotateMatrix, so a coordinate is rotated first and then given
        // the SurfaceTexture's own transform.
        Matrix.multiplyMM(mMatrix, 0, mTexMatrix, 0, mRotateMatrix, 0);

        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false, mMatrix, 0);
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        // With a stride of 16 bytes (four floats per vertex), the position starts at float 0 and
        // the texture coordinate at float 2 of the same buffer.
        mQuad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // May arrive on any thread; requestRender only schedules onDrawFrame on the GL thread.
        mView.requestRender();
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
