/*
 * Single completion callback delivering one integer result value.
 */
package com.branofen.android.listeners;

public interface OnFollowUserListener {

    void onComplete(int msg);
}
