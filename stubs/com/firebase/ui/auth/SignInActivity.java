// Part of the FirebaseUI Auth stand-in: the sign-in screen. It signs in AuthUI's test account when the intent offers
// that account's provider and returns RESULT_OK with an IdpResponse; otherwise the user "cancels" at once.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class SignInActivity extends Activity {

    static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.PROVIDERS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthCredential account = AuthUI.sTestAccount;
        List<String> providers = getIntent().getStringArrayListExtra(EXTRA_PROVIDERS);
        if (account != null && providers != null && providers.contains(account.getProvider())
                && FirebaseAuth.getInstance().signInWithCredential(account).isSuccessful()) {
            setResult(RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA_PROVIDER, account.getProvider()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
