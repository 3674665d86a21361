/*
 * Single callback reporting whether an SMS verification check passed.
 */
package com.branofen.android.listeners;

public interface OnCheckSMSVerificationListener {

    void onComplete(boolean isVerified);
}
