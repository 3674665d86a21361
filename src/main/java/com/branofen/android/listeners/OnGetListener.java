/*
 * Single no-argument callback signalling that a fetch has completed.
 */
package com.branofen.android.listeners;

public interface OnGetListener {
    void onComplete();
}
