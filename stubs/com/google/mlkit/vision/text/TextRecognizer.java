// Stand-in for ML Kit's TextRecognizer (it needs the Google Play services app, absent under
// Robolectric): an ML service, so the stand-in finds no text in any image.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

public class TextRecognizer {
    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        return Tasks.forResult(new Text(""));
    }
}
