// Stand-in for FirebaseUI Auth's IdpResponse (served, but it needs the real firebase-auth): which provider the
// sign-in screen used.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    static final String EXTRA_PROVIDER = "com.firebase.ui.auth.PROVIDER";
    private final String mProviderType;

    private IdpResponse(String providerType) {
        mProviderType = providerType;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        String provider = resultIntent == null ? null : resultIntent.getStringExtra(EXTRA_PROVIDER);
        return provider == null ? null : new IdpResponse(provider);
    }

    public String getProviderType() {
        return mProviderType;
    }
}
