// Stand-in for Firebase Authentication's PhoneAuthProvider (not served here): "sends" a 6-digit SMS code by keeping
// it in lastSentCode (the phone's inbox, read by tests and by whoever runs the app here) and tells onCodeSent on the
// main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PhoneAuthProvider {

    // The last SMS code sent.
    public static volatile String lastSentCode;
    // verification id -> {phone number, code}
    private static final Map<String, String[]> SENT = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        String phone = options.mPhoneNumber;
        Handler main = new Handler(Looper.getMainLooper());
        if (phone == null || !phone.matches("\\+[0-9]{7,15}")) {
            main.post(() -> options.mCallbacks.onVerificationFailed(
                    new FirebaseException("The format of the phone number provided is incorrect.")));
            return;
        }
        String id = UUID.randomUUID().toString();
        String code = String.format(Locale.ENGLISH, "%06d", RANDOM.nextInt(1000000));
        synchronized (SENT) {
            SENT.put(id, new String[]{phone, code});
        }
        lastSentCode = code;
        // Only onCodeSent is called; the real provider may also call onVerificationCompleted when
        // it verifies the number by itself.
        main.post(() -> options.mCallbacks.onCodeSent(id, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    // The phone number the credential proves, or null when its code is not the one sent.
    static String check(PhoneAuthCredential credential) {
        synchronized (SENT) {
            String[] sent = SENT.get(credential.mVerificationId);
            return sent != null && sent[1].equals(credential.getSmsCode()) ? sent[0] : null;
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);
    }

    public static class ForceResendingToken {
    }
}
