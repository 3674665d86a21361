// Stand-in for Android-Image-Cropper's CropImageActivity (not served; declare it in the manifest):
// without a crop window to drag, it takes the whole image, scales it into the maximum result size,
// writes it (PNG for a .png output, else JPEG) and answers RESULT_OK with the output Uri, or
// CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = new Intent();
        try {
            answer.putExtra(CropImage.EXTRA_RESULT, crop());
            setResult(RESULT_OK, answer);
        } catch (Exception e) {
            answer.putExtra(CropImage.EXTRA_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, answer);
        }
        finish();
    }

    private Uri crop() throws IOException {
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) throw new IOException("Cannot decode image " + source);

        int[] max = getIntent().getIntArrayExtra(CropImage.EXTRA_MAX_SIZE);
        if (max != null && (bitmap.getWidth() > max[0] || bitmap.getHeight() > max[1])) {
            float scale = Math.min(max[0] / (float) bitmap.getWidth(), max[1] / (float) bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }

        Uri output = getIntent().getParcelableExtra(CropImage.EXTRA_OUTPUT);
        if (output == null) output = Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
        boolean png = output.getPath() != null && output.getPath().toLowerCase().endsWith(".png");
        try (OutputStream out = ContentResolver.SCHEME_FILE.equals(output.getScheme())
                ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
            // Here the format follows the output name; the library uses its output format option,
            // JPEG unless set, with that option's quality.
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return output;
    }
}
