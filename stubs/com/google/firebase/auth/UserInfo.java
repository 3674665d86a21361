// Stand-in for Firebase Authentication's UserInfo (not served here): a user's profile at one sign-in provider.
package com.google.firebase.auth;

import android.net.Uri;

/**
 * Lacks Firebase's getPhoneNumber and isEmailVerified.
 */
public interface UserInfo {
    String getUid();

    String getProviderId();

    String getEmail();

    String getDisplayName();

    Uri getPhotoUrl();
}
