// Stand-in for Firebase Authentication's AuthCredential (not served here): an identity proved by a sign-in provider
// ("google.com", "facebook.com", "phone", "password"). The public constructor stands for the provider's own sign-in
// (the FirebaseUI stand-in and tests make credentials with it).
package com.google.firebase.auth;

public class AuthCredential {

    final Profile mProfile;

    public AuthCredential(String provider, String providerUid, String email, String phoneNumber, String displayName) {
        mProfile = new Profile(providerUid, provider, email, phoneNumber, displayName);
    }

    public String getProvider() {
        return mProfile.mProviderId;
    }
}
