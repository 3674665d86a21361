/*
 * Callback contract carrying an activity result's request code, result code and returned Intent.
 */
package com.branofen.android.listeners;

import android.content.Intent;

public interface MyActivityResultListener {

    void onMyActivityResult(int requestCode, int resultCode, Intent data);
}
