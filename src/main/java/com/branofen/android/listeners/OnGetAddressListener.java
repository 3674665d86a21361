/*
 * Callback pair: a no-argument start signal and a completion carrying an address String.
 */
package com.branofen.android.listeners;

public interface OnGetAddressListener {

    void onStart();

    void onComplete(String address);

}
