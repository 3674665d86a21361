package com.branofen.android.global;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.branofen.android.R;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Permissions, pickers, files and bitmaps of the media screens.
 * Request codes: 1002 camera + storage, 1003 storage, 1004 record video; 3000 image picker,
 * 3001 camera, 3002 video picker, 2003 gallery (photo or video), 203 crop.
 */
public class MediaUtils {
    // File of the photo being taken by the camera; read once by checkTakenPhoto.
    private static String sTakenPhotoPath;

    /*****************************************************************************
     * Permissions
     *****************************************************************************/
    // Storage permissions this Android version still grants: none from 13 on, read only from 10 on.
    private static String[] getStoragePermissions() {
        // Nothing is requested from Android 13 on, so checkStoragePermission returns true at once
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return new String[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    private static List<String> getMissingPermissions(Context context, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        return missing;
    }

    /**
     * True when all are granted. Otherwise the missing ones are requested and the answer arrives
     * in the activity's onRequestPermissionsResult with requestCode.
     */
    private static boolean checkPermissions(Activity activity, int requestCode, String... permissions) {
        List<String> missing = getMissingPermissions(activity, permissions);
        // An empty list counts as granted without a request, as for storage on Android 13 and
        // later.
        if (missing.isEmpty()) return true;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    private static String[] withStorage(String... permissions) {
        String[] storage = getStoragePermissions();
        // For example, CAMERA on Android 9 gives CAMERA, READ_EXTERNAL_STORAGE and
        // WRITE_EXTERNAL_STORAGE.
        String[] result = new String[permissions.length + storage.length];
        System.arraycopy(permissions, 0, result, 0, permissions.length);
        System.arraycopy(storage, 0, result, permissions.length, storage.length);
        return result;
    }

    public static boolean checkCameraStoragePermission(Activity activity) {
        return checkPermissions(activity, 1002, withStorage(Manifest.permission.CAMERA));
    }

    public static boolean checkStoragePermission(Activity activity) {
        return checkPermissions(activity, 1003, getStoragePermissions());
    }

    public static boolean checkRecordVideoPermission(Activity activity) {
        return checkPermissions(activity, 1004, withStorage(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
    }

    // For services, which cannot ask: only tells whether reading is granted.
    public static boolean checkReadStoragePermission(Context context) {
        return getMissingPermissions(context, getStoragePermissions()).isEmpty();
    }

    /*****************************************************************************
     * Pickers
     *****************************************************************************/
    /**
     * Picks (or shoots) a photo, cropped square when isSquare. The file Uri comes back as
     * data.getData() for request 3000.
     */
    public static void openImagePicker(Activity activity, boolean isSquare) {
        openImagePicker(activity, isSquare, 0, 0);
    }

    // ratioX:ratioY fixes the crop's aspect ratio when both are positive.
    public static void openImagePicker(Activity activity, boolean isSquare, int ratioX, int ratioY) {
        // isSquare takes precedence over any ratio.
        if (isSquare)
            ImagePicker.with(activity).cropSquare().start(3000);
        else if (ratioX > 0 && ratioY > 0)
            ImagePicker.with(activity).crop(ratioX, ratioY).start(3000);
        else
            ImagePicker.with(activity).start(3000);
    }

    // Camera photo (3001), picked photo (3000) or picked video (3002).
    public static void selectPhotoOrVideo(Activity activity) {
        // The order matters: the dialog's which index picks the branch below.
        String[] items = {"Take a photo", activity.getString(R.string.select_a_photo), activity.getString(R.string.select_video)};
        new AlertDialog.Builder(activity)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        takePhoto(activity);
                    } else if (which == 1) {
                        openImagePicker(activity, false);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE);
                        activity.startActivityForResult(intent, 3002);
                    }
                })
                .show();
    }

    private static void takePhoto(Activity activity) {
        // The file goes in the cache Temp folder with a unique name per shot. The camera app
        // reaches it through the FileProvider with the package name + ".provider" authority.
        File file = new File(getDirectoryPath(activity, "Temp/", true) + "camera_" + System.currentTimeMillis() + ".jpg");
        // Set before the camera starts; the camera writes the file later.
        sTakenPhotoPath = file.getAbsolutePath();
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 3001);
    }

    /**
     * Path of the photo the camera has just written, or "" when there is none. The path is
     * forgotten after the call.
     */
    public static String checkTakenPhoto(Activity activity) {
        String path = sTakenPhotoPath;
        sTakenPhotoPath = null;
        // A missing or empty file, as left when the camera is cancelled, counts as no photo.
        return path != null && new File(path).length() > 0 ? path : "";
    }

    // Photo or video from the gallery, request 2003.
    public static void openGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"})
                .addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, 2003);
    }

    /**
     * Opens the cropper (request 203) on srcPath; the result is written to outFileName in the
     * temp folder. Returns the width / height ratio of the source image.
     */
    public static float startCrop(Activity activity, String srcPath, String outFileName) {
        File outFile = new File(getDirectoryPath(activity, "Temp/", true) + outFileName);
        CropImage.activity(Uri.fromFile(new File(srcPath)))
                .setOutputUri(Uri.fromFile(outFile))
                .start(activity);
        // The ratio is read at once from the source. The cropped file arrives later, with request
        // 203.
        return getImageRatio(srcPath);
    }

    /*****************************************************************************
     * Files
     *****************************************************************************/
    /**
     * File path of a file or content Uri. Content is copied into the temp folder under its display
     * name, so the extension is kept. Null when it cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        // A Uri without a scheme is taken as a plain path.
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();

        ContentResolver resolver = context.getContentResolver();
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When there is no display name, the name gets its extension from the MIME type, as in
        // content_<millis>.mp4.
        if (TextUtils.isEmpty(name)) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
            name = "content_" + System.currentTimeMillis() + (ext != null ? "." + ext : "");
        }
        // getName drops any folders in the display name, so the copy always lands in Temp. A copy
        // with the same name overwrites the earlier one.
        File file = new File(getDirectoryPath(context, "Temp/", true) + new File(name).getName());
        try (InputStream in = resolver.openInputStream(uri)) {
            // A Uri that cannot be opened, or a failed copy, gives null.
            if (in == null || !writeStream(in, file)) return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    // Width / height of the image file, 0 when it is not a readable image.
    public static float getImageRatio(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the size is read; no pixels are decoded.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return 0;
        return (float) options.outWidth / options.outHeight;
    }

    // Public folder under the external storage root, e.g. "/BranoFen/Photos/". Ends in '/'.
    public static String getDirectoryPath(String subPath) {
        return makeDirectory(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + subPath);
    }

    public static String getDirectoryPath(Context context, String subPath) {
        return getDirectoryPath(context, subPath, false);
    }

    // App-private folder: in the cache when temp, else in the files folder. Ends in '/'.
    public static String getDirectoryPath(Context context, String subPath, boolean temp) {
        File root = temp ? context.getCacheDir() : context.getFilesDir();
        return makeDirectory(root.getAbsolutePath() + "/" + subPath);
    }

    private static String makeDirectory(String path) {
        // Doubled slashes are collapsed. For example, root + "/" + "/Temp/" gives one slash before
        // Temp.
        path = path.replaceAll("/+", "/");
        if (!path.endsWith("/")) path += "/";
        new File(path).mkdirs();
        return path;
    }

    public static boolean copyFile(String srcPath, String destPath) {
        return copyFile(srcPath, destPath, false);
    }

    // Copies srcPath to destPath, then deletes the source when deleteSource.
    public static boolean copyFile(String srcPath, String destPath, boolean deleteSource) {
        try (InputStream in = new FileInputStream(srcPath)) {
            if (!writeStream(in, new File(destPath))) return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The source is deleted only after the copy succeeded.
        if (deleteSource) deleteFile(srcPath);
        return true;
    }

    // Copies the logo from the assets (logo.gif, or logo.png) to the files folder under the same name.
    public static boolean copyLogoFile(Context context, boolean isGif) {
        String name = isGif ? "logo.gif" : "logo.png";
        try (InputStream in = context.getAssets().open(name)) {
            return writeStream(in, new File(context.getFilesDir(), name));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean writeStream(InputStream in, File dest) {
        File parent = dest.getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int count;
            // Stops at end of stream, when read returns -1.
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) new File(path).delete();
    }

    // File types are told by the extension.
    private static boolean hasExtension(String path, String... extensions) {
        if (TextUtils.isEmpty(path)) return false;
        // Locale.ENGLISH keeps lower-casing the same on every device locale.
        String lower = path.toLowerCase(Locale.ENGLISH);
        for (String ext : extensions) {
            // The dot is required, so "photojpg" does not count as a jpg.
            if (lower.endsWith("." + ext)) return true;
        }
        return false;
    }

    public static boolean isImageFile(String path) {
        return hasExtension(path, "jpg", "jpeg", "png", "bmp", "gif", "webp", "heic");
    }

    public static boolean isVideoFile(String path) {
        return hasExtension(path, "mp4", "avi", "3gp", "mkv", "mov", "webm", "m4v");
    }

    public static boolean isAudioFile(String path) {
        return hasExtension(path, "mp3", "wav", "m4a", "aac", "ogg", "flac", "amr");
    }

    /*****************************************************************************
     * Bitmaps
     *****************************************************************************/
    // What the view draws, at its current size.
    public static Bitmap getBitmapFromView(View view) {
        // createBitmap throws on a zero size, so a view that is not laid out yet gives a 1 × 1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap getBitmapFromFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap getBitmapFromPath(String path) {
        return getBitmapFromFile(path);
    }

    /**
     * The image scaled down so its longer side is at most maxSize (never scaled up); null when
     * the file is not a readable image.
     */
    public static Bitmap getCompressedImage(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;

        int sampleSize = 1;
        // Halves while the result would still reach maxSize. For example, 4000 px with maxSize
        // 1000 gives sample size 4 and decodes at 1000 px. 3000 px gives sample size 2 and decodes
        // at 1500 px, which is then scaled down below.
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize)
            sampleSize *= 2;
        // Fresh options, so inJustDecodeBounds is off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;

        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Never scaled up.
        if (longer <= maxSize) return bitmap;
        // For example, 1500 × 900 with maxSize 1000 gives scale 2/3 and a size of 1000 × 600.
        float scale = (float) maxSize / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    // Blurred copy of the same size: scaled down to a tenth and back up with filtering.
    public static Bitmap getBlurBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) return null;
        // The max of 1 keeps images smaller than 10 px valid.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 10), Math.max(1, bitmap.getHeight() / 10), true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    public static boolean resizeAndSaveBitmap(Bitmap bitmap, String path, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) return false;
        return saveBitmapToFile(Bitmap.createScaledBitmap(bitmap, width, height, true), path);
    }

    // PNG when the path ends in .png, else JPEG.
    public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
        if (bitmap == null || TextUtils.isEmpty(path)) return false;
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        // PNG is lossless, so the quality of 100 applies only in form. JPEG is written at 90.
        boolean isPng = path.toLowerCase(Locale.ENGLISH).endsWith(".png");
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, isPng ? 100 : 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
