/*
 * Runs a back-camera screen whose preview is drawn by a GL renderer, and either returns captured
 * photo paths to a caller or, when opened for a story, passes photos, a recorded clip or gallery
 * picks to the matching story editor. The preview starts only once two things are both ready: the
 * camera opened in onResume and the SurfaceTexture the renderer hands over. Whichever arrives
 * second actually starts it. The capture button records video for non-organizer story posters and
 * takes pictures otherwise. Both paths end in gotoStoryEditor or returnPhotos. onPause tears
 * everything down, stopping any recording and releasing the camera.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.branofen.android.R;
import com.branofen.android.fragments.MyGalleryFragment;
import com.branofen.android.glfilter.views.ExternalTextureRenderer;
import com.branofen.android.glfilter.views.MyCameraGLView;
import com.branofen.android.global.Global;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.structures.PendingStoryInfo;
import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Takes up to EXTRA_MAX_COUNT photos with the back camera, showing its preview in a 9:16 frame.
 * Done (or reaching the count) returns RESULT_OK with EXTRA_JSON, the JSON list of the photo
 * files. With EXTRA_FROM_ALBUM the photos are kept in the Album folder, else in the temp folder.
 * Opened to post a story (gotoAddStoryActivity: not for a result, no count) it leads on to the
 * story editors itself: users record a video, organizers take up to 8 photos, and both may pick
 * from the gallery instead.
 */
public class MyCameraActivity extends BaseActivity {
    // A story video is one 15 s piece (nVideoLengthType 1); a collage takes up to 8 photos
    private static final long STORY_PIECE_LENGTH = 15000L;
    private static final int MAX_STORY_PHOTOS = 8;

    /**
     * Holds the open camera, or null while paused or after a failed open; every use checks for
     * null first.
     */
    private Camera mCamera;
    /**
     * Stays 0 when no camera reports back-facing, so the first camera is used.
     */
    private int mCameraId = 0;
    /**
     * Sensor orientation in degrees, defaulting to 90. The same value rotates the preview, the
     * saved JPEGs and the video's orientation hint.
     */
    private int mCameraOrientation = 90;
    private MyCameraGLView mCameraGLView;
    /**
     * Set by the renderer's callback and cleared in onPause, so startPreview never binds a texture
     * from a destroyed GL context.
     */
    private SurfaceTexture mSurfaceTexture;
    /**
     * Paths of photos saved so far, in capture order. Its size limits further shots and numbers
     * each file name.
     */
    private final List<String> mPhotoList = new ArrayList<>();
    private int mMaxCount;
    private String mDirPath;
    /**
     * Set while a takePicture call waits for its JPEG, so a second tap cannot start an overlapping
     * capture.
     */
    private boolean mIsTakingPicture = false;
    private boolean mForStory;
    /**
     * Non-null exactly while a recording runs, which is how toggleRecording tells a start tap from
     * a stop tap.
     */
    private MediaRecorder mRecorder;
    private String mVideoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_camera);
        commonInit();
    }

    @Override
    public void initView() {
        Intent intent = getIntent();
        // Story mode needs both conditions: not started for a result, and no count given. A
        // startActivityForResult caller passing EXTRA_MAX_COUNT 3 gets photo mode with a limit of
        // 3.
        mForStory = getCallingActivity() == null && !intent.hasExtra("EXTRA_MAX_COUNT");
        // An explicit count always wins. Otherwise an organizer in story mode may take 8 photos
        // and everyone else gets 1.
        mMaxCount = intent.getIntExtra("EXTRA_MAX_COUNT", mForStory && Global.myInfo.is_organizer ? MAX_STORY_PHOTOS : 1);
        mDirPath = intent.getBooleanExtra("EXTRA_FROM_ALBUM", false)
                ? MediaUtils.getDirectoryPath(this, "Album/") : MediaUtils.getDirectoryPath(this, "Temp/", true);

        Camera.CameraInfo info = new Camera.CameraInfo();
        // Keeps the first back-facing camera found; the break stops a later back camera from
        // replacing it.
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
        // The renderer reports its texture here. If the camera is already open the preview starts
        // now; if not, openCamera's own startPreview call picks the texture up later.
        mCameraGLView.setRenderer(new ExternalTextureRenderer(mCameraGLView, mCameraOrientation, surfaceTexture -> {
            mSurfaceTexture = surfaceTexture;
            startPreview();
        }));
        mCameraGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // A tap asks for a one-off focus. autoFocus throws RuntimeException when the camera cannot
        // focus, for example while it is unlocked for recording, so the exception is swallowed.
        mCameraGLView.setTouchListener((event, width, height) -> {
            try {
                if (mCamera != null) mCamera.autoFocus(null);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });

        // Only non-organizers posting a story record video; organizers and photo-mode callers
        // always take pictures.
        findViewById(R.id.btnCapture).setOnClickListener(v -> {
            if (mForStory && !Global.myInfo.is_organizer) toggleRecording();
            else takePicture();
        });
        findViewById(R.id.btnGallery).setVisibility(mForStory ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnGallery).setOnClickListener(v -> showGallery());
        findViewById(R.id.btnDone).setOnClickListener(v -> returnPhotos());
        findViewById(R.id.btnClose).setOnClickListener(v -> activityFinish());
        // Shows "0/max" before the first shot.
        refreshCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera opens before the GL view resumes, so a texture arriving quickly finds the
        // camera ready.
        openCamera();
        mCameraGLView.onResume();
    }

    @Override
    protected void onPause() {
        mCameraGLView.onPause();
        // The GL context goes with the pause; a new texture comes on resume
        mSurfaceTexture = null;
        // A recording cut off by leaving the screen is dropped
        if (mRecorder != null) releaseRecorder();
        // releaseRecorder has already run above and relocked the camera, which needs the camera
        // still open; only then is the camera stopped and released.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    private void openCamera() {
        // A second resume without a pause keeps the existing camera.
        if (mCamera != null) return;
        try {
            // Camera.open throws when the camera is busy or not permitted; the screen then shows
            // an error and closes.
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
                // Keeps exact 16:9 sizes at most 1920 wide and picks the widest. For 1920x1080,
                // 1920*9 = 17280 = 1080*16, so it passes; 1440x1080 fails. If no size matches, the
                // camera's default preview size stays.
                if (size.width * 9 == size.height * 16 && size.width <= 1920 && (previewSize == null || size.width > previewSize.width)) {
                    previewSize = size;
                }
            }
        }
        if (previewSize != null) params.setPreviewSize(previewSize.width, previewSize.height);
        Camera.Size pictureSize = null;
        if (params.getSupportedPictureSizes() != null) {
            for (Camera.Size size : params.getSupportedPictureSizes()) {
                // Picks the largest area regardless of aspect. A 4000x3000 size (12,000,000) beats
                // 4160x2340 (9,734,400).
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
        // Makes the saved JPEG upright by the same sensor angle the preview uses.
        params.setRotation(mCameraOrientation);
        mCamera.setParameters(params);
        // Does nothing until the renderer has supplied a texture.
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
        // Ignores the tap when there is no camera, when a capture is in flight, or when the count
        // is already reached.
        if (mCamera == null || mIsTakingPicture || mPhotoList.size() >= mMaxCount) return;
        mIsTakingPicture = true;
        // Only the JPEG callback is given; the shutter and raw callbacks are null.
        mCamera.takePicture(null, null, (data, camera) -> {
            mIsTakingPicture = false;
            // Names the file with the current time and the index the photo will take, such as
            // photo_<millis>_2.jpg for a third shot, in the chosen folder.
            String path = String.format(Locale.ENGLISH, "%sphoto_%d_%d.jpg", mDirPath, System.currentTimeMillis(), mPhotoList.size());
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(data);
                // Adds the path only after a successful write, so a failed save does not use up
                // the count.
                mPhotoList.add(path);
            } catch (Exception e) {
                showToast(R.string.alert_failed_to_save_image);
            }
            refreshCount();
            // Reaching the limit finishes the flow at once. Otherwise the preview is restarted,
            // because takePicture leaves it stopped.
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

    private void toggleRecording() {
        if (mRecorder != null) {
            stopRecording();
            return;
        }
        // The file name is set only when a new recording actually starts.
        if (mCamera == null) return;
        mVideoPath = String.format(Locale.ENGLISH, "%svideo_%d.mp4", mDirPath, System.currentTimeMillis());
        try {
            // The camera must be unlocked before MediaRecorder can take it. The calls after it
            // follow the order MediaRecorder requires: sources, then profile, then hint and limit,
            // then output file, then prepare and start.
            mCamera.unlock();
            mRecorder = new MediaRecorder();
            mRecorder.setCamera(mCamera);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // The high-quality profile sets the output format, codecs and frame size for this
            // camera id.
            mRecorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH));
            mRecorder.setOrientationHint(mCameraOrientation);
            // The recorder stops itself once one story piece is full
            mRecorder.setMaxDuration((int) STORY_PIECE_LENGTH);
            // When 15 s is reached, the recording stops and moves on to the editor exactly as a
            // stop tap would.
            mRecorder.setOnInfoListener((mr, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stopRecording();
            });
            mRecorder.setOutputFile(mVideoPath);
            mRecorder.prepare();
            mRecorder.start();
            ((ImageButton) findViewById(R.id.btnCapture)).setImageResource(R.drawable.ic_record_voice_stop);
        } catch (Exception e) {
            // On any setup failure the partly built recorder is released, the camera relocked and
            // the capture icon restored.
            releaseRecorder();
            showToast(R.string.alert_unexpected_error);
        }
    }

    private void stopRecording() {
        boolean recorded = true;
        try {
            // stop throws RuntimeException when nothing valid was written yet.
            mRecorder.stop();
        } catch (RuntimeException e) {
            // Stopped before the first frame: there is no video
            recorded = false;
        }
        releaseRecorder();
        // Only a finished video opens the editor; a failed stop leaves the user on the camera.
        if (recorded) gotoStoryEditor(Collections.singletonList(mVideoPath));
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        // Takes the camera back from the recorder. This also runs when setup failed before the
        // recorder existed.
        if (mCamera != null) mCamera.lock();
        ((ImageButton) findViewById(R.id.btnCapture)).setImageResource(android.R.drawable.ic_menu_camera);
    }

    private void showGallery() {
        boolean organizer = Global.myInfo.is_organizer;
        // Organizers may pick any media type, up to 8 items. Users get the user-story type with a
        // limit argument of -1. Either way the picked paths go to gotoStoryEditor.
        MyGalleryFragment dialog = new MyGalleryFragment(this, organizer,
                organizer ? MyGalleryFragment.TYPE_ALL : MyGalleryFragment.TYPE_USER_STORY,
                organizer ? MAX_STORY_PHOTOS : -1, this::gotoStoryEditor);
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    /**
     * A user's video goes to EditUserStoryActivity as a PendingStoryInfo cut to its first piece;
     * an organizer's single photo or video to EditStoryActivity, and several photos to the collage
     * layouts.
     */
    private void gotoStoryEditor(List<String> paths) {
        Intent intent;
        // Users' stories need a video. Only the first video among the paths is used, and a list of
        // photos alone is refused with a toast while the camera stays open.
        if (!Global.myInfo.is_organizer) {
            String video = null;
            for (String path : paths) {
                if (MediaUtils.isVideoFile(path)) {
                    video = path;
                    break;
                }
            }
            if (video == null) {
                showToast(R.string.invalid_info);
                return;
            }
            long duration = 0;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(video);
                // If the duration cannot be read, it stays 0.
                duration = ParseUtils.parseLongFromString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            PendingStoryInfo info = new PendingStoryInfo();
            // The story id is the current time in milliseconds.
            info.story_id = String.valueOf(System.currentTimeMillis());
            info.strVideoPath = video;
            info.nVideoLengthType = 1;
            info.nVideoMaxLength = STORY_PIECE_LENGTH;
            // Caps the crop at one piece. A 40 s video gives 15000, a 2 s clip gives 2000, and an
            // unreadable one gives 0.
            info.nDurationCrop = Math.min(duration, STORY_PIECE_LENGTH);
            intent = new Intent(this, EditUserStoryActivity.class);
            intent.putExtra("EXTRA_JSON", new Gson().toJson(info));
        } else if (paths.size() == 1) {
            intent = new Intent(this, EditStoryActivity.class);
            intent.putExtra("EXTRA_PATH", paths.get(0));
            intent.putExtra("EXTRA_IS_VIDEO", MediaUtils.isVideoFile(paths.get(0)));
        } else {
            // For several picks only image files are kept, so any videos among them are dropped
            // before the layout screen.
            List<String> photos = new ArrayList<>();
            for (String path : paths) {
                if (MediaUtils.isImageFile(path)) photos.add(path);
            }
            intent = new Intent(this, SelectStoryPhotoLayoutActivity.class);
            intent.putExtra("EXTRA_JSON", new Gson().toJson(photos));
        }
        startActivity(intent);
        // The camera closes once an editor opens, so going back skips it.
        finish();
    }

    private void returnPhotos() {
        // In story mode, Done with no photos just closes; otherwise the photos go to an editor
        // instead of back to a caller.
        if (mForStory) {
            if (mPhotoList.isEmpty()) activityFinish();
            else gotoStoryEditor(mPhotoList);
            return;
        }
        // With no photos no result is set, so the caller gets the default RESULT_CANCELED.
        if (!mPhotoList.isEmpty()) {
            Intent result = new Intent();
            result.putExtra("EXTRA_JSON", new Gson().toJson(mPhotoList));
            setResult(RESULT_OK, result);
        }
        activityFinish();
    }
}
