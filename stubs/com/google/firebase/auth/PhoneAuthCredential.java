// Stand-in for Firebase Authentication's PhoneAuthCredential (not served here): a verification id and the SMS code
// typed for it; FirebaseAuth accepts it only with the code PhoneAuthProvider sent.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {

    final String mVerificationId;
    private final String mSmsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        super("phone", null, null, null, null);
        mVerificationId = verificationId;
        mSmsCode = smsCode;
    }

    public String getSmsCode() {
        return mSmsCode;
    }
}
