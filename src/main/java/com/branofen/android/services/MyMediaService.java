/*
 * Scans device storage for media once, saves the results through PaperUtils, then stops itself.
 * onCreate starts GetMediaTask on the thread pool only when read permission is granted. Its
 * background step first queries MediaStore for images and videos and saves them under "GALLERY",
 * then walks the external storage tree. The walk fills mDirectorySet and mAudioList as it recurses
 * and saves each folder's images and videos under that folder's path. The two shared collections
 * are therefore saved only after the whole walk returns.
 */
package com.branofen.android.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.structures.MyMediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MyMediaService extends Service {

    /**
     * Absolute paths of folders that directly hold at least one image or video. It is a set, so
     * each folder is listed once, and it is saved as a list after the walk.
     */
    private HashSet<String>     mDirectorySet = new HashSet<>();
    /**
     * Every accepted .mp3 found anywhere in the walk, in visiting order; unlike images and videos,
     * these are not grouped per folder.
     */
    private List<MyMediaInfo>   mAudioList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();

        // Installs a VM policy built with no detections enabled, replacing any earlier one, so
        // StrictMode reports no VM violations.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Without read permission no scan starts, and stopSelf is not reached from here.
        if (MediaUtils.checkReadStoragePermission(this)) {
            new GetMediaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Inner, non-static task, so it holds the service and can reach its fields and stopSelf.
     */
    @SuppressLint("StaticFieldLeak")
    private class GetMediaTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // MediaStore results come first: images, then videos.
            List<MyMediaInfo> galleryMedia = getMediaFromGallery();
            PaperUtils.setMyGalleryMediaList("GALLERY", galleryMedia);

            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The walk starts at the external storage root and fills the two shared collections,
            // so they must be saved after it returns.
            getMediaFilesFromDirectory(rootPath);

            PaperUtils.setMyGalleryDirectoryList(new ArrayList<>(mDirectorySet));
            PaperUtils.setMyAudioList(mAudioList);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // onPostExecute runs on the main thread once the whole scan and all saves are done,
            // ending the service after a single pass.
            stopSelf();
        }
    }

    /**
     * Images come before videos because the image query runs first; each part keeps the order of
     * its own query.
     */
    private List<MyMediaInfo> getMediaFromGallery() {
        List<MyMediaInfo>   galleryMedia = new ArrayList<>();

        galleryMedia.addAll(getMediaListFromGallery(false));
        galleryMedia.addAll(getMediaListFromGallery(true));

        return galleryMedia;
    }

    /**
     * isVideo picks the media table and the columns, and only videos also read DURATION. Rows
     * whose file is missing or empty are skipped. Any exception ends the scan of that table but
     * keeps the rows gathered so far.
     */
    private List<MyMediaInfo> getMediaListFromGallery(boolean isVideo) {
        List<MyMediaInfo>   galleryMedia = new ArrayList<>();
        Uri uri;
        String[] projection;

        if (isVideo) {
            uri         = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection  = new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_MODIFIED };
        }
        else {
            uri         = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            projection  = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED };
        }

        try {
            // No ASC or DESC is given, so rows come oldest modified first.
            String  sortOrder   = MediaStore.Images.Media.DATE_MODIFIED;
            Cursor  cursor = getContentResolver().query(uri, projection, null, null, sortOrder);

            if (cursor != null) {
                int count = cursor.getCount();

                for (int i = 0; i < count; i ++) {
                    cursor.moveToPosition(i);

                    String  path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    File    file = new File(path);
                    if (!file.exists() || file.length() <= 0) {
                        continue;
                    }

                    // Type 2 marks a video and 1 an image; the folder walk uses the same codes,
                    // plus 3 for audio.
                    MyMediaInfo mediaInfo = new MyMediaInfo(file, isVideo ? 2 : 1);

                    if (isVideo) {
                        mediaInfo.duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    }

                    galleryMedia.add(mediaInfo);
                }

                cursor.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return galleryMedia;
    }

    // Walks the folder tree, storing images/videos per folder and collecting audio files
    private void getMediaFilesFromDirectory(@NonNull String strPath) {
        // A missing path or a plain file ends the call, and so does listFiles returning null for
        // an unreadable folder.
        File    fileFolder = new File(strPath);
        if (!fileFolder.exists() || !fileFolder.isDirectory()) {
            return;
        }

        File[]  arrFile = fileFolder.listFiles();
        if (arrFile == null) {
            return;
        }

        // Holds images and videos found directly in this folder; media in subfolders go to their
        // own calls.
        List<MyMediaInfo>   galleryMedia = new ArrayList<>();

        for (File file : arrFile) {
            if (!file.exists() || file.isHidden() || file.length() == 0) {
                continue;
            }

            // Lower-casing makes the extension and folder checks case-insensitive. For example,
            // "/storage/emulated/0/Android/data" contains "/android" and is skipped with all its
            // subfolders. Any path holding either substring matches, such as a folder named
            // "Backups".
            String path = file.getAbsolutePath().toLowerCase();
            if (path.contains("/android") || path.contains("/backup")) {
                continue;
            }

            if (file.isDirectory()) {
                // Depth-first: each subfolder is fully scanned and saved before this folder's own
                // list.
                getMediaFilesFromDirectory(file.getAbsolutePath());
                continue;
            }

            // Both the extension and the MediaUtils check must pass.
            if ((path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(".bmp"))
                    && MediaUtils.isImageFile(path)) {
                MyMediaInfo mediaInfo = new MyMediaInfo(file, 1);

                galleryMedia.add(mediaInfo);
            }

            if ((path.endsWith(".mp4") || path.endsWith(".avi") || path.endsWith(".3gp"))
                    && MediaUtils.isVideoFile(path)) {
                MyMediaInfo mediaInfo = new MyMediaInfo(file, 2);

                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    // Duration comes from file metadata; if extraction fails, the item is still
                    // kept without a duration.
                    mediaMetadataRetriever.setDataSource(path);

                    mediaInfo.duration = ParseUtils.parseLongFromString(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // release runs in finally, so the retriever is freed whether or not
                        // reading the metadata failed.
                        mediaMetadataRetriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                galleryMedia.add(mediaInfo);
            }

            if (path.endsWith(".mp3") && MediaUtils.isAudioFile(path)) {
                MyMediaInfo mediaInfo = new MyMediaInfo(file, 3);

                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource(path);

                    mediaInfo.title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    mediaInfo.artist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    mediaInfo.duration = ParseUtils.parseLongFromString(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    mediaInfo.data = mediaMetadataRetriever.getEmbeddedPicture();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        mediaMetadataRetriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A missing title falls back to the file name without its extension, so "song.mp3"
                // becomes "song". A missing artist becomes an empty string.
                if (TextUtils.isEmpty(mediaInfo.title)) {
                    int last_dot = file.getName().lastIndexOf(".");
                    mediaInfo.title = file.getName().substring(0, last_dot);
                }
                if (TextUtils.isEmpty(mediaInfo.artist)) {
                    mediaInfo.artist = "";
                }

                // Audio does not count toward galleryMedia, so a folder holding only mp3 files is
                // not added to mDirectorySet.
                mAudioList.add(mediaInfo);
            }
        }

        // Folders with no images or videos directly inside are neither listed nor stored.
        if (galleryMedia.size() > 0) {
            mDirectorySet.add(strPath);

            PaperUtils.setMyGalleryMediaList(strPath, galleryMedia);
        }
    }
}
