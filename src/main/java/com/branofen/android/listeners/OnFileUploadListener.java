/*
 * Single completion callback delivering one uploaded file's URL as a String.
 */
package com.branofen.android.listeners;

public interface OnFileUploadListener {
    void onComplete(String url);
}
