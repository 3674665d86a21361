// Part of the Firebase Authentication stand-in (not served here): the fields of one profile.
package com.google.firebase.auth;

import android.net.Uri;

class Profile implements UserInfo {

    final String mUid;
    final String mProviderId;
    String mEmail;
    final String mPhoneNumber;
    final String mDisplayName;

    Profile(String uid, String providerId, String email, String phoneNumber, String displayName) {
        mUid = uid;
        mProviderId = providerId;
        mEmail = email;
        mPhoneNumber = phoneNumber;
        mDisplayName = displayName;
    }

    @Override
    public String getUid() {
        return mUid;
    }

    @Override
    public String getProviderId() {
        return mProviderId;
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public Uri getPhotoUrl() {
        // Always null in this stub, while Firebase's UserInfo gives the provider's photo URL when
        // it has one.
        return null;
    }
}
