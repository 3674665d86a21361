/*
 * Signs the user in either with a username or email plus password, or through FirebaseUI with
 * Facebook or Google, and both paths end in the inherited loginTask. Sign-up first opens the terms
 * screen for a result. Results from both launched screens come back through onMyActivityResult,
 * which tells them apart by request code: 2001 for FirebaseUI and 3018 for terms. After a
 * FirebaseUI success, profile fields are copied into the shared mUserInfo and login continues by
 * email with an empty password.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.branofen.android.R;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.facebook.login.LoginManager;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;

import java.util.Collections;
import java.util.List;

public class LoginActivity extends BaseLoginActivity implements MyActivityResultListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        commonInit();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.login));

        findViewById(R.id.cardLogin).setOnClickListener(v -> doLogin());
        findViewById(R.id.txtForgotPassword).setOnClickListener(v -> startActivity(new Intent(this, ForgotPasswordActivity.class)));
        findViewById(R.id.cardFacebook).setOnClickListener(v -> openFirebaseAuthUI(2));
        findViewById(R.id.cardGoogle).setOnClickListener(v -> openFirebaseAuthUI(3));
        findViewById(R.id.txtSignUp).setOnClickListener(v -> {
            Intent intent = new Intent(this, TermsActivity.class);
            intent.putExtra("EXTRA_SHOW_ACCEPT", true);
            // Request code 3018 is what onMyActivityResult matches to open registration once the
            // terms screen returns RESULT_OK.
            startActivityForResult(intent, 3018);
        });
        findViewById(R.id.txtTerms).setOnClickListener(v -> startActivity(new Intent(this, TermsActivity.class)));
        ((EditText) findViewById(R.id.editPassword)).setOnEditorActionListener((v, actionId, event) -> {
            // Pressing Done on the keyboard submits the same way as tapping the login card;
            // returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doLogin();
                return true;
            }

            return false;
        });

        // Without this registration, the 2001 and 3018 results started here would not reach
        // onMyActivityResult.
        setMyActivityResultListener(this);
    }

    private void doLogin() {
        String username = getTextFromView(R.id.editUsernameOrEmail);

        // The username is checked before the password, so when both are empty only the username
        // field shakes.
        if (TextUtils.isEmpty(username)) {
            setShakeAnimation(R.id.editUsernameOrEmail);
            return;
        }

        String password = getTextFromView(R.id.editPassword);
        if (TextUtils.isEmpty(password)) {
            setShakeAnimation(R.id.editPassword);
            return;
        }

        String methodAuth = Utils.isValidEmail(username) ? "email" : "user_name";

        loginTask(methodAuth, username, password);
    }

    // type: 1 = phone, 2 = Facebook, 3 = Google, anything else = email
    private void openFirebaseAuthUI(int type) {
        // This runs before every launch, so the user read back in onMyActivityResult is meant to
        // come from this sign-in and not an earlier session.
        signOutFromFirebase();

        List<AuthUI.IdpConfig> providers;
        if (type == 1) {
            providers = Collections.singletonList(new AuthUI.IdpConfig.PhoneBuilder().build());
        } else if (type == 2) {
            // Clears the Facebook SDK login so the Facebook flow does not silently reuse a cached
            // account.
            LoginManager.getInstance().logOut();
            providers = Collections.singletonList(new AuthUI.IdpConfig.FacebookBuilder().build());
        } else if (type == 3) {
            providers = Collections.singletonList(new AuthUI.IdpConfig.GoogleBuilder().build());
        } else {
            providers = Collections.singletonList(new AuthUI.IdpConfig.EmailBuilder().build());
        }

        // Request code 2001 is matched in onMyActivityResult. Smart Lock lets FirebaseUI save and
        // offer credentials, and the same page serves as both terms and privacy policy.
        startActivityForResult(AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setIsSmartLockEnabled(true)
                .setTosAndPrivacyPolicyUrls("https://www.partyapp.example/home/privacy_policy", "https://www.partyapp.example/home/privacy_policy")
                .build(), 2001);
    }

    @Override
    public void activityFinish() {
        // When the screen is closed with no Firebase user, the app goes to the home screen; when a
        // user exists, the activity only finishes.
        if (mFirebaseAuth.getCurrentUser() == null) {
            gotoHomeActivity();
        } else {
            finish();
        }
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, for either request code, shows the same toast.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2001) {
                IdpResponse response = IdpResponse.fromResultIntent(data);
                FirebaseUser firebaseUser = mFirebaseAuth.getCurrentUser();
                // Both objects are needed: the response gives the provider type and the user gives
                // the profile data.
                if (response == null || firebaseUser == null) {
                    showToast(R.string.fui_error_unknown);
                    return;
                }

                String displayName = "";
                Uri photoUrl = null;
                String providerId = response.getProviderType();
                // Phone sign-in reads the number, name and photo from the top-level user. Other
                // providers read them from the provider entry whose ID matches, such as
                // "google.com".
                if (providerId != null && providerId.equals("phone")) {
                    mUserInfo.phone = firebaseUser.getPhoneNumber();
                    displayName = firebaseUser.getDisplayName();
                    photoUrl = firebaseUser.getPhotoUrl();
                } else {
                    for (UserInfo profile : firebaseUser.getProviderData()) {
                        if (providerId != null && providerId.equals(profile.getProviderId())) {
                            mUserInfo.email = profile.getEmail();
                            if (TextUtils.isEmpty(mUserInfo.email)) {
                                mUserInfo.email = String.format("%s%s", profile.getUid(), "@facebook.with.phone");
                            }
                            displayName = profile.getDisplayName();
                            photoUrl = profile.getPhotoUrl();
                            break;
                        }
                    }
                }

                if (displayName != null) {
                    // The name is split on single spaces, so "Anna Maria Lee" gives name "Anna"
                    // and surname "Maria". A one-word name leaves surname unchanged.
                    String[] split = displayName.split(" ");
                    if (split.length > 0)
                        mUserInfo.name = split[0];
                    if (split.length > 1)
                        mUserInfo.surname = split[1];
                }
                if (photoUrl != null) {
                    mUserInfo.profile_photo_url = photoUrl.toString();
                }

                // Phone sign-in sets no email here, so login proceeds only if mUserInfo.email
                // already holds a value.
                if (TextUtils.isEmpty(mUserInfo.email)) {
                    showToast(R.string.alert_unexpected_error);
                } else {
                    loginTask("email", mUserInfo.email, "");
                }

            } else if (requestCode == 3018) {
                startActivity(new Intent(this, RegisterWithEmailPhoneActivity.class));
            }
        } else {
            showToast("This feature need Google Play services, which are not supported by your device.");
        }
    }
}
