/*
 * Callback contract reporting a permission request's code and whether it succeeded.
 */
package com.branofen.android.listeners;

public interface MyRequestPermissionsResultListener {

    void onMyRequestPermissionsResult(int requestCode, boolean isSuccess);
}
