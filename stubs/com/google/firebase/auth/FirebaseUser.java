// Stand-in for Firebase Authentication's FirebaseUser (not served here): an account of FirebaseAuth's in-memory
// list, with one profile per provider it signed in with.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseUser extends Profile {

    final List<UserInfo> mProviderData = new ArrayList<>();
    volatile boolean mEmailVerified;

    FirebaseUser(Profile provider) {
        super(UUID.randomUUID().toString().replace("-", "").substring(0, 28), "firebase", provider.mEmail,
                provider.mPhoneNumber, provider.mDisplayName);
        mProviderData.add(provider);
        mEmailVerified = provider.mEmail != null && !provider.mProviderId.equals("password");
    }

    public List<? extends UserInfo> getProviderData() {
        return mProviderData;
    }

    public boolean isEmailVerified() {
        return mEmailVerified;
    }

    // The account lives in this process, so it is always up to date.
    public Task<Void> reload() {
        return Tasks.forResult(null);
    }

    // Puts a verification code in FirebaseAuth.lastEmailActionCode, the stand-in's mailbox.
    public Task<Void> sendEmailVerification() {
        FirebaseAuth.mail(this);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        // Always succeeds; the real delete can fail with FirebaseAuthRecentLoginRequiredException
        // after an old sign-in.
        FirebaseAuth.getInstance().remove(this);
        return Tasks.forResult(null);
    }
}
