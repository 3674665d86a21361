/*
 * Uploads albums queued in PaperUtils' pending list, running as a foreground service with a
 * progress notification. onCreate posts mainThread, which reloads the list and starts at index 0.
 * uploadPendingAlbum takes the album at mCurIndex, uploadFileTask uploads its local photos one at
 * a time and swaps in the returned https URLs, and editAlbumTask sends the album through the
 * "editAlbum" function. Each callback either removes the album or advances mCurIndex and calls
 * uploadPendingAlbum again. After the last album, mainThread is re-posted after 5 seconds, so the
 * service loops until the list is empty, the user is logged out or the device is offline.
 */
package com.branofen.android.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.branofen.android.App;
import com.branofen.android.R;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.AlbumInfo;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PostAlbumService extends Service {

    /**
     * One id serves the foreground notification and every progress update, so each update replaces
     * the previous one.
     */
    private static int          NOTIFICATION_ID = 200;

    private App                 mApp;
    /**
     * Created at field initialisation on the thread that builds the service, so mainThread and the
     * 5 second re-check run on that thread's looper.
     */
    private Handler             mHandler = new Handler();
    private NotificationManager mNotificationManager = null;

    private List<AlbumInfo>     mPendingList = new ArrayList<>();

    /**
     * Position in mPendingList of the album being handled; only mainThread resets it to 0.
     */
    private int                 mCurIndex = 0;

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Removes the foreground notification on O and later, where startForeground was used.
            stopForeground(true);
        }

        // Cancels any queued 5 second re-check so the loop ends with the service.
        mHandler.removeCallbacks(mainThread);

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mApp = (App) getApplicationContext();

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted before showing the uploading one.
        mNotificationManager.cancelAll();

        Notification    notification = getNotification(getString(R.string.alert_photo_is_uploading));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the notification makes the service foreground; earlier versions only
            // post it.
            startForeground(NOTIFICATION_ID, notification);
        }
        else {
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }

        mHandler.post(mainThread);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; the intent itself
        // is never read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showNotificationBar(String body) {
        // Cancels and then notifies under the same id, so the bar shows only the newest text.
        mNotificationManager.cancel(NOTIFICATION_ID);
        mNotificationManager.notify(NOTIFICATION_ID, getNotification(body));
    }

    private Notification getNotification(String body) {
        // The app name string is used both as the channel id and as its visible name.
        String  CHANNEL_ID = getString(R.string.app_name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.enableVibration(false);
            channel.setShowBadge(false);

            // Runs on every notification build; registering a channel id that already exists does
            // not create a second channel.
            mNotificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        }
        else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        notificationBuilder.setSmallIcon(R.mipmap.ic_notification);
        notificationBuilder.setContentTitle("Posting");
        notificationBuilder.setContentText(body);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(false);
        // Shows an indeterminate bar; the 100 and 0 are not displayed while indeterminate is true.
        notificationBuilder.setProgress(100, 0, true);

        return notificationBuilder.build();
    }

    Runnable mainThread = () -> {
        try {
            // Re-read on each pass, so albums queued while the service runs are picked up.
            mPendingList = PaperUtils.getPendingAlbumList();
            if (mPendingList.size() > 0) {
                mCurIndex = 0;
                uploadPendingAlbum();
            }
            else {
                stopSelf();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    };

    private void uploadPendingAlbum() {
        // All albums handled: re-check the pending list a little later
        if (mPendingList == null || mCurIndex < 0 || mCurIndex >= mPendingList.size()) {
            mHandler.postDelayed(mainThread, 5000);
            return;
        }

        AlbumInfo   albumInfo = mPendingList.get(mCurIndex);

        String  strPhoto = getString(R.string.alert_photo_is_uploading);
        // Shows a 1-based position; for example, mCurIndex 1 of 3 albums gives "... [2 / 3]".
        strPhoto = String.format(Locale.ENGLISH, "%s [%d / %d]", strPhoto, mCurIndex + 1, mPendingList.size());

        showNotificationBar(strPhoto);

        // Local photos must be uploaded before the album itself is edited
        boolean isUpload = false;
        // Any photo path without the https prefix is treated as a local file.
        for (Pair<Long, String> photo: albumInfo.photoList) {
            if (!photo.second.startsWith("https://")) {
                isUpload = true;
                break;
            }
        }

        if (isUpload) {
            uploadFileTask(albumInfo, 0);
        }
        else {
            editAlbumTask(albumInfo);
        }
    }

    private void removePendingAlbumInfo(@NonNull AlbumInfo curAlbum) {
        // Reads the stored list fresh and matches by album_id. Local photo paths still listed in
        // curAlbum are deleted from disk along with the entry.
        List<AlbumInfo> albumList = PaperUtils.getPendingAlbumList();
        for (int i = 0; i < albumList.size(); i ++) {
            if (albumList.get(i).album_id.equals(curAlbum.album_id)) {
                for (Pair<Long, String> photo: curAlbum.photoList) {
                    if (!photo.second.startsWith("https://")) {
                        MediaUtils.deleteFile(photo.second);
                    }
                }

                albumList.remove(i);
                break;
            }
        }

        PaperUtils.setPendingAlbumList(albumList);

        // mCurIndex advances over mPendingList, which was loaded in mainThread, so the same pass
        // continues with the next album.
        mCurIndex ++;
        uploadPendingAlbum();
    }

    private void updatePendingAlbumInfo(@NonNull AlbumInfo curAlbum) {
        // Saves upload progress after each photo, so URLs already obtained survive a stop and are
        // skipped on the next run.
        List<AlbumInfo> albumList = PaperUtils.getPendingAlbumList();
        for (int i = 0; i < albumList.size(); i ++) {
            if (albumList.get(i).album_id.equals(curAlbum.album_id)) {
                albumList.set(i, curAlbum);
                break;
            }
        }

        PaperUtils.setPendingAlbumList(albumList);
    }

    private void uploadFileTask(@NonNull AlbumInfo albumInfo, int nIndex) {
        // When logged out or offline, the service stops and the album stays pending.
        if (!Utils.isLoggedIn() || !Utils.isConnectingToInternet(this)) {
            stopSelf();
            return;
        }

        // Past the last photo, every photo has been handled, so the album edit runs.
        if (nIndex < 0 || nIndex >= albumInfo.photoList.size()) {
            editAlbumTask(albumInfo);
            return;
        }

        Pair<Long, String>  photo = albumInfo.photoList.get(nIndex);
        if (photo.second.startsWith("https://")) {
            uploadFileTask(albumInfo, nIndex + 1);
            return;
        }

        File file = new File(photo.second);
        // A single missing or empty local file drops the whole album from the queue.
        if (!file.exists() || file.length() == 0) {
            removePendingAlbumInfo(albumInfo);
            return;
        }

        Uri fileUri = Uri.fromFile(file);
        // Uploads go to the folder AlbumImages/<album_id> with a millisecond timestamp as the file
        // name.
        String  path = String.format("AlbumImages/%s", albumInfo.album_id);
        String  name = String.format(Locale.ENGLISH, "%d.jpg", System.currentTimeMillis());
        mApp.uploadFileTask(path, name, fileUri, url -> {
            if (!TextUtils.isEmpty(url)) {
                for (int i = 0; i < albumInfo.photoList.size(); i ++) {
                    // Finds the entry by the photo's id (first) and replaces its path with the
                    // returned URL.
                    if (albumInfo.photoList.get(i).first.equals(photo.first)) {
                        albumInfo.photoList.set(i, new Pair<>(photo.first, url ));
                        break;
                    }
                }

                updatePendingAlbumInfo(albumInfo);
                uploadFileTask(albumInfo, nIndex + 1);
            }
            else {
                // Keep the album pending; it is retried on the next pass.
                mCurIndex ++;
                uploadPendingAlbum();
            }
        });
    }

    private void editAlbumTask(@NonNull AlbumInfo albumInfo) {
        if (!Utils.isLoggedIn() || !Utils.isConnectingToInternet(this)) {
            stopSelf();
            return;
        }

        // photo_list is rebuilt from the https entries only. album_url takes the URL of the photo
        // whose id matches nSelectedId.
        albumInfo.photo_list.clear();
        for (Pair<Long, String> photo: albumInfo.photoList) {
            if (photo.second.startsWith("https://")) {
                albumInfo.photo_list.add(photo.second);

                if (photo.first == albumInfo.nSelectedId) {
                    albumInfo.album_url = photo.second;
                }
            }
        }

        mApp.callFunctionTask("editAlbum", albumInfo, (success, response) -> {
            // The album is removed only when the edit succeeded; otherwise it stays pending.
            if (success) {
                removePendingAlbumInfo(albumInfo);
            }
            else {
                mCurIndex ++;
                uploadPendingAlbum();
            }

            // The broadcast fires after both outcomes and carries the album as JSON.
            Intent intent = new Intent("ACTION_REFRESH_ALBUM");
            intent.putExtra("EXTRA_JSON", new Gson().toJson(albumInfo));
            sendBroadcast(intent);
        });
    }
}
