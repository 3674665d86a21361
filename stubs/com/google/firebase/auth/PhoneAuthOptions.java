// Stand-in for Firebase Authentication's PhoneAuthOptions (not served here): what verifyPhoneNumber needs.
package com.google.firebase.auth;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

public class PhoneAuthOptions {

    final String mPhoneNumber;
    final PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    private PhoneAuthOptions(Builder builder) {
        mPhoneNumber = builder.mPhoneNumber;
        mCallbacks = builder.mCallbacks;
    }

    public static Builder newBuilder(FirebaseAuth auth) {
        return new Builder();
    }

    public static class Builder {
        private String mPhoneNumber;
        private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

        public Builder setPhoneNumber(String phoneNumber) {
            mPhoneNumber = phoneNumber;
            return this;
        }

        // The stand-in sends its code at once, so there is no wait to time out.
        public Builder setTimeout(Long timeout, TimeUnit unit) {
            return this;
        }

        public Builder setActivity(Activity activity) {
            return this;
        }

        public Builder setCallbacks(PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        public PhoneAuthOptions build() {
            return new PhoneAuthOptions(this);
        }
    }
}
