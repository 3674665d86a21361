/*
 * Registers an e-mail and password account with Firebase Authentication, then waits for the
 * address to be verified before logging in. Sign-up validates the form and creates the user, then
 * either logs in at once or sends a verification mail. A successful send starts a Handler loop
 * that keeps checking the user's verified flag. The created user is held in mFirebaseUser, which
 * the polling Runnable, the resend button and activityFinish all share, so sending a verification
 * only works after a sign-up has succeeded. Leaving through activityFinish deletes that user and
 * returns to RegisterOptionActivity.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.branofen.android.R;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;

public class RegisterWithEmailActivity extends BaseLoginActivity {

    /**
     * Set only when account creation succeeds; while it is non-null, activityFinish deletes this
     * account.
     */
    private FirebaseUser mFirebaseUser = null;
    /**
     * Runs checkEmailVerifiedRunnable on the main thread; onDestroy clears its pending posts.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_with_email);
        commonInit();

    }

    @Override
    protected void onDestroy() {
        // Stops the verification poll so it cannot keep rescheduling itself after the activity is
        // gone.
        mHandler.removeCallbacks(checkEmailVerifiedRunnable);
        super.onDestroy();
    }

    @Override
    public void initView() {
        findViewById(R.id.btnSignUp).setOnClickListener(v -> createUserWithEmailAndPasswordTask());
        findViewById(R.id.btnResend).setOnClickListener(v -> sendEmailVerificationTask());
        ((EditText)findViewById(R.id.editConfirmPassword)).setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                createUserWithEmailAndPasswordTask();
                return true;
            }

            return false;
        });

        mUserInfo = ParseUtils.parseJsonObject(getIntent(), UserInfo.class);
        // When the intent yields no UserInfo, the screen shows a toast and closes before anything
        // else can run.
        if (mUserInfo == null) {
            showToast("Invalid info");
            activityFinish();
            return;
        }
    }

    @Override
    public void activityFinish() {
        // Deletes an account created here, verified or not, so abandoning registration does not
        // leave it behind; the collected user info then goes back to the option screen as JSON.
        if (mFirebaseUser != null) {
            mFirebaseUser.delete();
        }

        finish();
        Intent intent = new Intent(this, RegisterOptionActivity.class);
        intent.putExtra("EXTRA_JSON", new Gson().toJson(mUserInfo));
        startActivity(intent);
    }

    private void createUserWithEmailAndPasswordTask() {
        // Checks run in order and stop at the first failure: connectivity, e-mail format,
        // non-empty password, then an exact match of the confirmation; only after all pass is the
        // progress dialog shown.
        if (!Utils.isConnectingToInternet(mContext)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        String email = getTextFromView(R.id.editEmail);
        if (!Utils.isValidEmail(email)) {
            setShakeAnimation(R.id.editEmail);
            return;
        }

        String password = getTextFromView(R.id.editPassword);
        if (TextUtils.isEmpty(password)) {
            setShakeAnimation(R.id.editPassword);
            return;
        }

        String confirmPassword = getTextFromView(R.id.editConfirmPassword);
        if (!confirmPassword.equals(password)) {
            setShakeAnimation(R.id.editConfirmPassword);
            showToast(R.string.alert_passwords_not_match);
            return;
        }

        showProgressDialog();

        signOutFromFirebase();

        mFirebaseAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(task -> {
                    // The dialog is dismissed on both outcomes, with any exception passed along; a
                    // failed task does nothing more here.
                    hideLoading(task.getException());
                    if (task.isSuccessful()) {
                        AuthResult authResult = task.getResult();
                        // A null result ends silently, with no message shown.
                        if (authResult == null) return;
                        mFirebaseUser = authResult.getUser();
                        if (mFirebaseUser == null) {
                            showToast("Failed to register email.");
                            return;
                        }

                        // Kept so the polling loop can log in with these credentials later.
                        mUserInfo.email = email;
                        mUserInfo.password = password;

                        // An already verified address logs in straight away; otherwise a
                        // verification mail is sent, which also switches the screen to the
                        // confirmation layout.
                        if (mFirebaseUser.isEmailVerified()) {
                            loginTask("email", email, "");
                        } else {
                            sendEmailVerificationTask();
                        }
                    }
                });
    }

    /**
     * Requires mFirebaseUser to be set, since it is dereferenced without a null check.
     */
    private void sendEmailVerificationTask() {
        if (!Utils.isConnectingToInternet(mContext)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        findViewById(R.id.layoutSignUp).setVisibility(View.GONE);
        findViewById(R.id.layoutConfirmEmail).setVisibility(View.VISIBLE);
        // Cancels any running poll so a resend does not start a second loop alongside the first.
        mHandler.removeCallbacks(checkEmailVerifiedRunnable);

        showProgressDialog();
        mFirebaseUser.sendEmailVerification().addOnCompleteListener(this, task -> {
            hideLoading(task.getException());
            if (task.isSuccessful()) {
                showAlertDialog(R.string.fui_email_link_email_sent, mFirebaseUser.getEmail());
                // The first check comes 5 seconds after a successful send; a failed send starts no
                // poll.
                mHandler.postDelayed(checkEmailVerifiedRunnable, 5000);
            } else {
                showAlertDialog(R.string.alert_failed_to_send_confirm_email, mFirebaseUser.getEmail());
            }
        });
    }

    // Polls until the e-mail address is verified, then logs in.
    private Runnable checkEmailVerifiedRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isStop = false;
            if (mFirebaseUser != null) {
                // Each run asks Firebase to reload the user and reads the verified flag; until it
                // is true the Runnable reposts itself every 2 seconds, so after a send the checks
                // fall at about 5, 7, 9 seconds and onward.
                mFirebaseUser.reload();
                if (mFirebaseUser.isEmailVerified()) {
                    isStop = true;
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    // Once verified, the progress bar is hidden and login uses the e-mail and
                    // password stored at sign-up.
                    loginTask("email", mUserInfo.email, mUserInfo.password);
                }
            }
            if (!isStop) {
                mHandler.postDelayed(this, 2000);
            } else {
                mHandler.removeCallbacks(this);
            }
        }
    };
}
