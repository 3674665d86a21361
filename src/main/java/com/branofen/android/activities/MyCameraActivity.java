package com.branofen.android.activities;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.branofen.android.R;
import com.branofen.android.glfilter.views.ExternalTextureRenderer;
import com.branofen.android.glfilter.views.MyCameraGLView;
import com.branofen.android.global.MediaUtils;
import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Takes up to EXTRA_MAX_COUNT photos with the back camera, showing its preview in a 9:16 frame.
 * Done (or reaching the count) returns RESULT_OK with EXTRA_JSON, the JSON list of the photo
 * files. With EXTRA_FROM_ALBUM the photos are kept in the Album folder, else in the temp folder.
 */
public class MyCameraActivity extends BaseActivity {
    private Camera mCamera;
    private int mCameraId = 0;
    private int mCameraOrientation = 90;
    private MyCameraGLView mCameraGLView;
    private SurfaceTexture mSurfaceTexture;
    private final List<String> mPhotoList = new ArrayList<>();
    private int mMaxCount;
    private String mDirPath;
    private boolean mIsTakingPicture = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_camera);
        commonInit();
    }

    @Override
    public void initView() {
        Intent intent = getIntent();
        mMaxCount = intent.getIntExtra("EXTRA_MAX_COUNT", 1);
        mDirPath = intent.getBooleanExtra("EXTRA_FROM_ALBUM", false)
                ? MediaUtils.getDirectoryPath(this, "Album/") : MediaUtils.getDirectoryPath(this, "Temp/", true);

        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraId = i;
                mCameraOrientation = info.orientation;
                break;
            }
        }

        // The preview is turned by the sensor's orientation to stand upright on the portrait screen
        mCameraGLView = findViewById(R.id.cameraGLView);
        mCameraGLView.setEGLContextClientVersion(2);
        mCameraGLView.setRenderer(new ExternalTextureRenderer(mCameraGLView, mCameraOrientation, surfaceTexture -> {
            mSurfaceTexture = surfaceTexture;
            startPreview();
        }));
        mCameraGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mCameraGLView.setTouchListener((event, width, height) -> {
            try {
                if (mCamera != null) mCamera.autoFocus(null);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });

        findViewById(R.id.btnCapture).setOnClickListener(v -> takePicture());
        findViewById(R.id.btnDone).setOnClickListener(v -> returnPhotos());
        findViewById(R.id.btnClose).setOnClickListener(v -> activityFinish());
        refreshCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
        mCameraGLView.onResume();
    }

    @Override
    protected void onPause() {
        mCameraGLView.onPause();
        // The GL context goes with the pause; a new texture comes on resume
        mSurfaceTexture = null;
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    private void openCamera() {
        if (mCamera != null) return;
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            showToast(R.string.alert_unexpected_error);
            activityFinish();
            return;
        }
        // A 16:9 preview fills the 9:16 frame once turned; photos are taken at the largest size
        Camera.Parameters params = mCamera.getParameters();
        Camera.Size previewSize = null;
        if (params.getSupportedPreviewSizes() != null) {
            for (Camera.Size size : params.getSupportedPreviewSizes()) {
                if (size.width * 9 == size.height * 16 && size.width <= 1920 && (previewSize == null || size.width > previewSize.width)) {
                    previewSize = size;
                }
            }
        }
        if (previewSize != null) params.setPreviewSize(previewSize.width, previewSize.height);
        Camera.Size pictureSize = null;
        if (params.getSupportedPictureSizes() != null) {
            for (Camera.Size size : params.getSupportedPictureSizes()) {
                if (pictureSize == null || size.width * size.height > pictureSize.width * pictureSize.height) {
                    pictureSize = size;
                }
            }
        }
        if (pictureSize != null) params.setPictureSize(pictureSize.width, pictureSize.height);
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        params.setRotation(mCameraOrientation);
        mCamera.setParameters(params);
        startPreview();
    }

    private void startPreview() {
        if (mCamera == null || mSurfaceTexture == null) return;
        try {
            mCamera.setPreviewTexture(mSurfaceTexture);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void takePicture() {
        if (mCamera == null || mIsTakingPicture || mPhotoList.size() >= mMaxCount) return;
        mIsTakingPicture = true;
        mCamera.takePicture(null, null, (data, camera) -> {
            mIsTakingPicture = false;
            String path = String.format(Locale.ENGLISH, "%sphoto_%d_%d.jpg", mDirPath, System.currentTimeMillis(), mPhotoList.size());
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(data);
                mPhotoList.add(path);
            } catch (Exception e) {
                showToast(R.string.alert_failed_to_save_image);
            }
            refreshCount();
            if (mPhotoList.size() >= mMaxCount) {
                returnPhotos();
            } else {
                camera.startPreview();
            }
        });
    }

    private void refreshCount() {
        setTextOnView(R.id.txtCount, String.format(Locale.ENGLISH, "%d/%d", mPhotoList.size(), mMaxCount));
    }

    private void returnPhotos() {
        if (!mPhotoList.isEmpty()) {
            Intent result = new Intent();
            result.putExtra("EXTRA_JSON", new Gson().toJson(mPhotoList));
            setResult(RESULT_OK, result);
        }
        activityFinish();
    }
}
