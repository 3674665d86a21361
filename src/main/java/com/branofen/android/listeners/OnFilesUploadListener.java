/*
 * Single completion callback delivering a list of uploaded file URLs.
 */
package com.branofen.android.listeners;

import java.util.List;

public interface OnFilesUploadListener {
    void onComplete(List<String> urls);
}
