/*
 * Shows one album's photos in a two-column grid and lets the user download or share each photo
 * with a logo drawn on it. The album comes from a local list keyed by user id, or, when no user id
 * is given, from a Firestore document that is checked for deletion and access first. Download and
 * share both run DownloadTask, which caches the raw image in internal storage under a hashed name
 * and then starts AddLogoTask. AddLogoTask stamps the scaled logo near the bottom-right corner,
 * writes a JPEG to the photos directory, and then either shares it or shows a toast. mAlbumInfo is
 * the shared state the adapter reads, so the grid stays empty until it is set.
 */
package com.branofen.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyGridLayoutManager;
import com.branofen.android.structures.AlbumInfo;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class AlbumPhotoListActivity extends BaseOpenFromOutsideActivity {
    /**
     * An empty value makes onResume load the album from Firestore instead of from the local list.
     */
    private String mUserId = "";
    private String mAlbumId = "";
    /**
     * The adapter reads this on every bind, and while it is null the grid reports zero items.
     */
    private AlbumInfo mAlbumInfo = null;

    private MyAdapter mAdapter = new MyAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_photo_list);

        commonInit();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a user id the album is fetched and validated remotely; with one, the local copy
        // is reread on every resume.
        if (TextUtils.isEmpty(mUserId))
            getAlbumInfoTask();
        else
            refreshList();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, "Album");

        mRecyclerView.setLayoutManager(new MyGridLayoutManager(this, 2));
        mRecyclerView.setAdapter(mAdapter);

        // Both ids come from the launching intent; only the album id is required, and a missing
        // user id switches onResume to the Firestore path.
        mUserId = getIntent().getStringExtra("EXTRA_ID");
        mAlbumId = getIntent().getStringExtra("EXTRA_ALBUM_ID");
        if (TextUtils.isEmpty(mAlbumId)) {
            showToast(R.string.invalid_info);
            activityFinish();
        }
    }

    private void refreshList() {
        // With a user id, the album is searched for by album_id in the stored list; if no entry
        // matches, mAlbumInfo ends up null.
        if (!TextUtils.isEmpty(mUserId)) {
            mAlbumInfo = null;
            for (AlbumInfo albumInfo : PaperUtils.getAlbumList(mUserId)) {
                if (albumInfo.album_id.equals(mAlbumId)) {
                    mAlbumInfo = albumInfo;
                    break;
                }
            }
        }

        // No match in the local list, or no Firestore result yet, leaves the screen as it is.
        if (mAlbumInfo == null)
            return;

        setTextOnView(R.id.txtTitle, mAlbumInfo.album_name);

        // An album with zero photos hides the grid and shows the no-data text instead of an empty
        // list.
        if (mAlbumInfo.photo_list.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        } else {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
        }
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.row_album_photo, parent, false);
            MyViewHolder holder = new MyViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
            // The position is the adapter index into photo_list, which getItemCount bounds by the
            // same list's size.
            final String photoUrl = mAlbumInfo.photo_list.get(position);
            showImage(photoUrl, holder.imgPhoto, false);

            // The listener captures this bind's position and is set again whenever the holder is
            // rebound to another row.
            holder.layoutHolder.setOnClickListener((view) ->
                    gotoPhotoViewerActivity(mAlbumInfo.photo_list, position));

            holder.btnDownload.setOnClickListener((view) -> {
                // Download and share start the same task; the flag only decides what happens to
                // the finished file, and nothing starts unless the storage permission check
                // passes.
                if (MediaUtils.checkStoragePermission(mContext)) {
                    new DownloadTask(photoUrl, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });

            holder.btnShare.setOnClickListener((view) -> {
                if (MediaUtils.checkStoragePermission(mContext)) {
                    new DownloadTask(photoUrl, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returning zero while mAlbumInfo is null keeps onBindViewHolder from reading a
            // missing album.
            return mAlbumInfo == null ? 0 : mAlbumInfo.photo_list.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layoutHolder;
            ImageView imgPhoto;
            AppCompatImageButton btnDownload, btnShare, btnDelete;

            public MyViewHolder(View itemview) {
                super(itemview);

                layoutHolder = itemview.findViewById(R.id.layoutHolder);
                imgPhoto = itemview.findViewById(R.id.imgPhoto);
                btnDownload = itemview.findViewById(R.id.btnDownload);
                btnShare = itemview.findViewById(R.id.btnShare);
                btnDelete = itemview.findViewById(R.id.btnDelete);
            }
        }
    }

    private void sharePhoto(File file) {
        if (file.exists()) {
            // The authority string must match the FileProvider declared for this package, or
            // getUriForFile throws.
            Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        }
    }

    private class AddLogoTask extends AsyncTask<Void, Void, Boolean> {

        private String strFileName = "";
        private boolean bShare = false;
        private File file = null;

        AddLogoTask(String fileName, boolean share) {
            strFileName = fileName;
            bShare = share;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A non-empty stamped copy already in the photos directory is reused, so a second
            // download or share of the same photo skips decoding.
            file = new File(MediaUtils.getDirectoryPath("/BranoFen/Photos/") + strFileName);
            if (file.exists() && file.length() > 0) {
                return true;
            }

            FileOutputStream fOut = null;
            try {
                // Both inputs come from internal storage: the raw photo saved by DownloadTask and
                // logo.png ensured by it; if decoding returns null, getWidth throws and the catch
                // returns false.
                Bitmap bitmap = BitmapFactory.decodeFile(getFilesDir() + "/" + strFileName);
                Bitmap logo = BitmapFactory.decodeFile(getFilesDir() + "/" + "logo.png");

                // Landscape images get a logo one fifth of their width, others one third; for
                // 4000x3000 that is 800 wide and 800/3152*810 = 205 high, and for 3000x4000 it is
                // 1000 by 256.
                int logoWidth = (int) (bitmap.getWidth() / ((bitmap.getWidth() > bitmap.getHeight()) ? 5.0f : 3.0f));
                // keep the logo's 3152x810 aspect ratio
                int logoHeight = (int) ((float) logoWidth / 3152.0f * 810.0f);

                Bitmap logoScaled = Bitmap.createScaledBitmap(logo, logoWidth, logoHeight, false);
                // Decoded bitmaps are not guaranteed mutable, and Canvas needs a mutable one, so
                // the drawing goes onto an ARGB_8888 copy.
                Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);

                // The logo's bottom-right corner sits at 95% of each dimension for landscape and
                // 98% otherwise; for 4000x3000 with an 800x205 logo this gives x = 3800 - 800 =
                // 3000 and y = 2850 - 205 = 2645.
                float x = bitmap.getWidth() * ((float) bitmap.getWidth() > bitmap.getHeight() ? 0.95f : 0.98f) - logoWidth;
                float y = bitmap.getHeight() * ((float) bitmap.getWidth() > bitmap.getHeight() ? 0.95f : 0.98f) - logoHeight;

                // canvas
                Canvas canvas = new Canvas(result);
                canvas.drawBitmap(logoScaled, x, y, null);

                fOut = new FileOutputStream(file);
                // 100 means no compression, the lower you go, the stronger the compression
                result.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached only when an exception was caught, which onPostExecute reports as an
            // unexpected error.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            hideProgressDialog();

            if (aBoolean) {
                // Scanning the written file registers it with the media store so it appears in
                // gallery apps.
                MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()}, null, (path, uri) -> { });
                if (bShare)
                    sharePhoto(file);
                else
                    showToast(R.string.alert_photo_downloaded_successfully);
            } else {
                showToast(R.string.alert_unexpected_error);
            }
        }
    }

    private class DownloadTask extends AsyncTask<Void, Integer, String> {

        private PowerManager.WakeLock mWakeLock = null;
        private KProgressHUD kProgressHUD = null;
        /**
         * strFileName is set in doInBackground and read in onPostExecute to hand the cached file
         * to AddLogoTask.
         */
        private String strUrl = "", strFileName = "";
        private boolean bShare = false;

        DownloadTask(String url, boolean bShare) {
            this.strUrl = url;
            this.bShare = bShare;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // take CPU lock to prevent CPU from going off if the user
                // presses the power button during download
                PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            getClass().getName());
                    mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
                }

                // set up progress dialog
                kProgressHUD = KProgressHUD.create(mContext, KProgressHUD.Style.ANNULAR_DETERMINATE)
                        .setDimAmount(0.6f)
                        .setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                kProgressHUD.setMaxProgress(100);
                kProgressHUD.setCancellable(false);
                kProgressHUD.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // The logo must exist before stamping, so a failed copy ends the task with an
                // error message before any network work.
                File file = new File(getFilesDir(), "logo.png");
                if (!file.exists() || file.length() == 0) {
                    if (!MediaUtils.copyLogoFile(mContext, false))
                        return "Unable to download Photo.";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return e.getLocalizedMessage();
            }

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            File file = null;

            try {
                // The cache name is derived from the URL's MD5, so the same URL always maps to the
                // same file and repeat downloads return early below.
                strFileName = String.format(Locale.ENGLISH, "A_%s.jpg", Utils.getMd5Encrypt(strUrl));
                file = new File(getFilesDir(), strFileName);
                // A null result means success, so an existing non-empty cached file goes straight
                // to logo stamping.
                if (file.exists() && file.length() > 0)
                    return null;

                URL url = new URL(strUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return connection.getResponseMessage();

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(file);

                byte data[] = new byte[8192];
                long total = 0;
                int count;
                // Progress is the percentage of reported length, for example 4096 of 16384 bytes
                // publishes 25, and nothing is published when the length is unknown.
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                // Fewer bytes than the declared length counts as failure, so a truncated file goes
                // through the catch below.
                if (fileLength > 0 && total < fileLength)
                    throw new IOException("Incomplete download");
            } catch (Exception e) {
                e.printStackTrace();
                // output is non-null only once the file was opened for writing, and deleting the
                // partial file stops the cache check from treating it as a finished download.
                if (output != null)
                    file.delete();
                return e.toString();
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Streams are closed before the connection is disconnected, and this runs on
                // success, error and cancellation alike.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            kProgressHUD.setProgress(values[0]);
            kProgressHUD.setLabel(String.format(Locale.ENGLISH, "%d%%", values[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The wake lock taken in onPreExecute is released here, whether the download succeeded
            // or failed.
            if (mWakeLock != null)
                mWakeLock.release();
            kProgressHUD.dismiss();

            // Any non-null result is an error text from doInBackground, shown to the user as is.
            if (result != null) {
                showToast(result);
            } else { // add the logo to the downloaded photo.
                new AddLogoTask(strFileName, bShare).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void getAlbumInfoTask() {
        showProgressDialog();
        // The listener is tied to this activity's lifecycle and fires again on every change to the
        // album document, so each update re-runs the checks below.
        mFirebaseFirestore.collection("album").document(mAlbumId)
                .addSnapshotListener(this, (documentSnapshot, e) -> {
                    hideLoading(e);

                    if (e != null || documentSnapshot == null)
                        return;

                    try {
                        // If conversion throws, mAlbumInfo keeps its earlier value, which is null
                        // on the first snapshot and so leads to the deleted-album exit.
                        mAlbumInfo = documentSnapshot.toObject(AlbumInfo.class);
                    } catch (Exception systemException) {
                        systemException.printStackTrace();
                    }

                    if (mAlbumInfo == null) {
                        showToast("This album has been deleted.");
                        activityFinish();
                        return;
                    }

                    if (mAlbumInfo.is_deleted) {
                        showToast("This album has been deleted.");
                        activityFinish();
                        return;
                    }

                    // Only the album owner or a user listed in viewer_list may stay on the screen;
                    // anyone else is sent back.
                    if (!isMe(mAlbumInfo.user_id) && !mAlbumInfo.viewer_list.contains(Global.myId)) {
                        showToast("You did not pay for this Album!");
                        activityFinish();
                        return;
                    }

                    refreshList();
                });
    }
}
