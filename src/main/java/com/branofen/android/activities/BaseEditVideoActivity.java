/*
 * Checks sampled frames of a video for on-screen text naming another video app. If "tiktok" or
 * "likee" is found, it shows an alert whose button closes the activity. checkLogo picks the
 * frames, and recognizeLogoTask runs text recognition on them one at a time. The next frame is
 * only processed from the callback after a frame finds no match, so at most one alert appears.
 */
package com.branofen.android.activities;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.branofen.android.R;
import com.branofen.android.global.Utils;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.List;

abstract public class BaseEditVideoActivity extends BaseActivity {

    /**
     * Samples two frames: near the start (500 ms) and 500 ms before the end, clamped to 0 for very
     * short clips; getFrameAtTime takes µs. A null retriever or negative duration skips the check.
     */
    public void checkLogo(MediaMetadataRetriever mediaMetadataRetriever, long duration) {
        if (mediaMetadataRetriever == null || duration < 0)
            return;

        // Frames may be null when extraction fails; recognizeLogoTask skips them.
        List<Bitmap> bitmapList = new ArrayList<>();
        Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(500 * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        bitmapList.add(bitmap);

        bitmap = mediaMetadataRetriever.getFrameAtTime(Math.max(duration - 500, 0) * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        bitmapList.add(bitmap);

        recognizeLogoTask(bitmapList, 0);
    }

    public void recognizeLogoTask(List<Bitmap> bitmapList, int position) {
        // The bounds check is the end of the chain: once position passes the last frame, no
        // further recognition is started.
        if (bitmapList == null || bitmapList.isEmpty() || position < 0 || position >= bitmapList.size()) return;

        Bitmap bitmap = bitmapList.get(position);
        if (bitmap == null) {
            recognizeLogoTask(bitmapList, position + 1);
            return;
        }

        try {
            // Rotation 0 means frames are recognised in the orientation the retriever returned.
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            recognizer.process(image)
                    .addOnCompleteListener(task -> {
                        // An unsuccessful recognition starts no further frame, so checking stops
                        // there.
                        if (task.isSuccessful()) {
                            Text text = task.getResult();
                            // Lowercasing makes the match case-insensitive, e.g. "TikTok" becomes
                            // "tiktok".
                            String string = text.getText().toLowerCase();
                            string = Utils.myTrim(string);

                            String alertMessage = "";
                            // TikTok is checked first, so a frame showing both names reports
                            // TikTok.
                            if (string.contains("tiktok")) {
                                alertMessage = String.format(getString(R.string.alert_your_video_contains_other_logo_), "TikTok");
                            } else if (string.contains("likee")) {
                                alertMessage = String.format(getString(R.string.alert_your_video_contains_other_logo_), "Likee");
                            }

                            if (TextUtils.isEmpty(alertMessage)) {
                                recognizeLogoTask(bitmapList, position + 1);
                            } else {
                                // Acknowledging the alert finishes the activity.
                                showAlertDialog(alertMessage, (dialogInterface, i) -> {
                                    finish();
                                });
                            }
                        }
                    });
        } catch (Exception e) {
            // An exception while setting up recognition is only printed, and no later frame is
            // checked.
            e.printStackTrace();
        }
    }
}
