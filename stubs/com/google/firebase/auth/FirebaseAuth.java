// Stand-in for Firebase Authentication (not served here): accounts are kept in memory, one per provider identity.
// Verification mails are "sent" into lastEmailActionCode (the mailbox), and applyActionCode(code) is the link in it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    // The code of the last verification mail sent.
    public static volatile String lastEmailActionCode;
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    // "provider:provider uid" -> account
    private final Map<String, FirebaseUser> mAccounts = new HashMap<>();
    private final Map<String, FirebaseUser> mMailed = new HashMap<>();
    private volatile FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public void signOut() {
        mCurrentUser = null;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            // Failures are plain FirebaseException with the service's message; the real client
            // throws subclasses such as FirebaseAuthWeakPasswordException or
            // FirebaseAuthUserCollisionException.
            return Tasks.forException(new FirebaseException("The email address is badly formatted."));
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(new FirebaseException("The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        String key = "password:" + email.toLowerCase();
        if (mAccounts.containsKey(key)) {
            return Tasks.forException(new FirebaseException("The email address is already in use by another account."));
        }
        return signIn(key, new Profile(email, "password", email, null, null));
    }

    // Phone credentials need the code that was sent; provider credentials sign their identity in, making its account
    // the first time.
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        Profile p = credential.mProfile;
        if (credential instanceof PhoneAuthCredential) {
            String phone = PhoneAuthProvider.check((PhoneAuthCredential) credential);
            if (phone == null) {
                return Tasks.forException(new FirebaseException("The sms verification code used to create the phone auth credential is invalid."));
            }
            p = new Profile(phone, "phone", null, phone, null);
        }
        return signIn(p.mProviderId + ":" + p.mUid, p);
    }

    private Task<AuthResult> signIn(String key, Profile profile) {
        FirebaseUser user = mAccounts.get(key);
        if (user == null) {
            user = new FirebaseUser(profile);
            mAccounts.put(key, user);
        }
        mCurrentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    synchronized void remove(FirebaseUser user) {
        mAccounts.values().remove(user);
        if (mCurrentUser == user) mCurrentUser = null;
    }

    static void mail(FirebaseUser user) {
        String code = UUID.randomUUID().toString();
        synchronized (INSTANCE) {
            INSTANCE.mMailed.put(code, user);
        }
        lastEmailActionCode = code;
    }

    // Opening the link of a verification mail.
    public synchronized Task<Void> applyActionCode(String code) {
        FirebaseUser user = mMailed.remove(code);
        if (user == null) return Tasks.forException(new FirebaseException("The action code is invalid."));
        user.mEmailVerified = true;
        return Tasks.forResult(null);
    }
}
