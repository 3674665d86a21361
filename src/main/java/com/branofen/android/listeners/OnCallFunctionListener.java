/*
 * Single completion callback reporting a called flag plus an untyped result object.
 */
package com.branofen.android.listeners;

public interface OnCallFunctionListener {

    void onComplete(boolean isCalled, Object data);
}
