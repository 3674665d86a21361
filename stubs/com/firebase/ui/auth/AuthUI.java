// Stand-in for FirebaseUI Auth (served, but it needs the real firebase-auth): the sign-in Intent opens
// SignInActivity, a screen of this stand-in that signs in the account a test has set with setTestAccount, when the
// intent offers its provider, and is cancelled otherwise.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.AuthCredential;

import java.util.ArrayList;
import java.util.List;

/**
 * build() opens SignInActivity, which signs in the account given to setTestAccount when its
 * provider was offered and otherwise cancels at once, in place of the library's sign-in screens.
 */
public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();
    static volatile AuthCredential sTestAccount;

    // Test-only: the account the sign-in screen returns (null: the user cancels).
    public static void setTestAccount(AuthCredential account) {
        sTestAccount = account;
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        final String mProviderId;

        IdpConfig(String providerId) {
            mProviderId = providerId;
        }

        static class Builder {
            private final String mProviderId;

            Builder(String providerId) {
                mProviderId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(mProviderId);
            }
        }

        public static class EmailBuilder extends Builder {
            public EmailBuilder() {
                super("password");
            }
        }

        public static class PhoneBuilder extends Builder {
            public PhoneBuilder() {
                super("phone");
            }
        }

        public static class GoogleBuilder extends Builder {
            public GoogleBuilder() {
                super("google.com");
            }
        }

        public static class FacebookBuilder extends Builder {
            public FacebookBuilder() {
                super("facebook.com");
            }
        }
    }

    public class SignInIntentBuilder {
        private final ArrayList<String> mProviders = new ArrayList<>();

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            mProviders.clear();
            for (IdpConfig c : providers) mProviders.add(c.mProviderId);
            return this;
        }

        /**
         * Ignored here, as is the terms and privacy links setter below; the library uses these for
         * Smart Lock and its sign-in screens.
         */
        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            return this;
        }

        public Intent build() {
            Context app;
            try {
                app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return new Intent(app, SignInActivity.class).putStringArrayListExtra(SignInActivity.EXTRA_PROVIDERS, mProviders);
        }
    }
}
