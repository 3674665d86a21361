/*
 * Walks a user through a password reset in three steps, shown one at a time: enter an email or
 * phone number, enter the code received, then choose a new password. The selected tab sets
 * mIsPhone, and every later step branches on it. For email, the code comes back from the
 * "sendVerificationCode" function and is compared on the device. For phone, Firebase phone auth
 * checks the code against the verification id kept in mStrVerifyCode. After verification,
 * forgotPasswordTask sends the account field, its value and the hashed new password to the
 * "forgotPassword" function, and closes the screen on success.
 */
package com.branofen.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.branofen.android.R;
import com.branofen.android.global.UiUtils;
import com.branofen.android.global.Utils;
import com.fraggjkee.smsconfirmationview.SmsConfirmationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.hbb20.CountryCodePicker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ForgotPasswordActivity extends BaseActivity {
    /**
     * Joins the chosen country prefix with the digits typed in editPhoneNumber; sendVerifyCode
     * reads the full number from it.
     */
    private CountryCodePicker countryCodePicker;
    /**
     * Set whenever an email send is attempted; forgotPasswordTask refuses to run while it is
     * empty.
     */
    private String mStrEmail = "";
    private String mStrPhone = "";
    /**
     * Holds a different kind of value in each mode: in email mode, the code returned by the
     * server; in phone mode, the Firebase verification id passed to getCredential. Switching tabs
     * does not clear it.
     */
    private String mStrVerifyCode = "";
    /**
     * Starts false to match the email tab, which becomes selected when it is the first tab added.
     */
    private boolean mIsPhone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        commonInit();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.forgot_password));

        // Only one of the three step layouts is visible at a time; doCodeSent and doVerified move
        // between them.
        findViewById(R.id.layoutSendCode).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutVerifyCode).setVisibility(View.GONE);
        findViewById(R.id.layoutResetPassword).setVisibility(View.GONE);

        countryCodePicker = findViewById(R.id.countryCodePicker);
        // Registering the number field is what lets getFullNumberWithPlus build the number from
        // the picker's country code plus the typed digits.
        countryCodePicker.registerCarrierNumberEditText(findViewById(R.id.editPhoneNumber));
        countryCodePicker.setCountryForNameCode("DE");

        findViewById(R.id.cardSendVerifyCode).setOnClickListener(view -> sendVerifyCode());
        // Resend runs the same path as the first send, so a new code or verification id replaces
        // mStrVerifyCode.
        findViewById(R.id.txtResendCode).setOnClickListener(view -> sendVerifyCode());
        findViewById(R.id.cardResetPassword).setOnClickListener(view -> forgotPasswordTask());

        ((EditText) findViewById(R.id.editEmail)).setOnEditorActionListener((OnEditorActionListener) (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                sendVerifyCode();
                return true;
            }
            return false;
        });

        ((EditText) findViewById(R.id.editPhoneNumber)).setOnEditorActionListener((OnEditorActionListener) (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                sendVerifyCode();
                return true;
            }
            return false;
        });

        ((EditText) findViewById(R.id.editNewPassword)).setOnEditorActionListener((OnEditorActionListener) (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                forgotPasswordTask();
                return true;
            }
            return false;
        });

        ((SmsConfirmationView) findViewById(R.id.smsConfirmView)).setOnChangeListener((confirmationCode, isComplete) -> {
            if (isComplete) {
                checkVerifyCode(confirmationCode);
            }
        });

        // Runs after all listeners are set, so the tab selection it triggers can already switch
        // layouts.
        initTabBar();
    }

    private void initTabBar() {
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        TabLayout.Tab tab1 = tabLayout.newTab();
        TabLayout.Tab tab2 = tabLayout.newTab();

        tab1.setCustomView(UiUtils.createTabTextView(this, getString(R.string.email)));
        tab2.setCustomView(UiUtils.createTabTextView(this, getString(R.string.fui_idp_name_phone)));

        // The listener is registered before the tabs are added, so the automatic selection of the
        // first added tab reaches changeTab(false).
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView textView = (TextView) tab.getCustomView();
                if (textView != null) {
                    textView.setTypeface(ResourcesCompat.getFont(mContext, R.font.montserrat_bold));
                    int index = tab.getPosition();
                    // Position 0 is the email tab and 1 the phone tab, matching the order of the
                    // addTab calls; any other position is ignored.
                    switch (index) {
                        case 0:
                            changeTab(false);
                            break;
                        case 1:
                            changeTab(true);
                            break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView textView = (TextView) tab.getCustomView();
                if (textView != null) {
                    textView.setTypeface(ResourcesCompat.getFont(mContext, R.font.montserrat_regular));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        tabLayout.addTab(tab1);
        tabLayout.addTab(tab2);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    /**
     * Swaps the visible input layout and records the mode, but leaves the current step layout and
     * any sent code untouched.
     */
    private void changeTab(boolean isPhone) {
        if (isPhone) {
            findViewById(R.id.layoutEmail).setVisibility(View.GONE);
            findViewById(R.id.layoutPhone).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutEmail).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutPhone).setVisibility(View.GONE);
        }

        mIsPhone = isPhone;
    }

    private void sendVerifyCode() {
        if (mIsPhone) {
            showProgressDialog();
            // Phone mode first asks whether SMS verification is available. The answer arrives in a
            // callback, so the progress dialog is hidden there. If it is unavailable, an alert is
            // shown and no number is checked.
            mApp.checkSMSVerificationAvailableTask(isAvailable -> {
                hideProgressDialog();
                if (isAvailable) {
                    // Emptiness is checked on the raw digits field, while the value actually sent
                    // is the full number including the country prefix.
                    if (TextUtils.isEmpty(getTextFromView(R.id.editPhoneNumber))) {
                        setShakeAnimation(R.id.layoutPhone);

                    } else {
                        mStrPhone = countryCodePicker.getFullNumberWithPlus();
                        sendPhoneVerifyCodeTask();
                    }

                } else {
                    showAlertDialog(R.string.alert_you_can_use_sms_verification_in_a_day);
                }
            });
        } else {
            // Email mode is validated entirely on the device: an empty address only shakes the
            // field, and a malformed one also shows a toast.
            mStrEmail = getTextFromView(R.id.editEmail);
            if (TextUtils.isEmpty(mStrEmail)) {
                setShakeAnimation(R.id.editEmail);

            } else if (!Utils.isValidEmail(mStrEmail)) {
                setShakeAnimation(R.id.editEmail);
                showToast(R.string.fui_invalid_email_address);

            } else {
                sendEmailVerifyCodeTask();
            }
        }
    }

    private void checkVerifyCode(String verifyCode) {
        if (mIsPhone) {
            verifyPhoneTask(verifyCode);

        } else {
            // The empty check means any code entered before a successful email send is rejected.
            if (!TextUtils.isEmpty(mStrVerifyCode) && verifyCode.equals(mStrVerifyCode)) {
                doVerified();

            } else {
                showToast(R.string.alert_incorrect_verification_code);
            }
        }
    }

    private void doCodeSent() {
        findViewById(R.id.layoutSendCode).setVisibility(View.GONE);
        findViewById(R.id.layoutVerifyCode).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutResetPassword).setVisibility(View.GONE);

        // The prompt names whichever destination the code went to, for example the confirmation
        // text followed by the typed email address.
        setTextOnView(R.id.txtEnterCode, String.format(Locale.getDefault(), "%s %s", getString(R.string.fui_enter_confirmation_code), mIsPhone ? mStrPhone : mStrEmail));
    }

    private void doVerified() {
        findViewById(R.id.layoutSendCode).setVisibility(View.GONE);
        findViewById(R.id.layoutVerifyCode).setVisibility(View.GONE);
        findViewById(R.id.layoutResetPassword).setVisibility(View.VISIBLE);
        // The username field appears only for phone resets, because that request identifies the
        // account by user_name.
        findViewById(R.id.layoutUserName).setVisibility(mIsPhone ? View.VISIBLE : View.GONE);

        showKeyboard(mIsPhone ? R.id.editUserName : R.id.editNewPassword);
    }

    @Override
    public void activityFinish() {
        finish();
    }

    private void sendEmailVerifyCodeTask() {
        showProgressDialog();
        Map<String, Object> data = new HashMap<>();
        data.put("email", mStrEmail);
        // On success, the string form of the result is taken as the code, and an empty string
        // counts as a failed send. When isSuccess is false, nothing is shown here.
        mApp.callFunctionTask("sendVerificationCode", data, (isSuccess, result) -> {
            hideProgressDialog();
            if (isSuccess) {
                mStrVerifyCode = result.toString();
                if (TextUtils.isEmpty(mStrVerifyCode)) {
                    showAlertDialog(R.string.alert_failed_to_send_confirm_email);
                } else {
                    doCodeSent();
                    showAlertDialog(R.string.alert_sent_verification_code);
                }
            }
        });
    }

    private void sendPhoneVerifyCodeTask() {
        showProgressDialog();
        // Firebase waits up to 60 seconds for SMS auto-retrieval, and reports the outcome through
        // the callbacks below.
        PhoneAuthOptions options =
                PhoneAuthOptions.newBuilder(mFirebaseAuth)
                        .setPhoneNumber(mStrPhone)
                        .setTimeout(60L, TimeUnit.SECONDS)
                        .setActivity(this)
                        .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                            @Override
                            public void onCodeSent(@NonNull String verificationId,
                                                   @NonNull PhoneAuthProvider.ForceResendingToken token) {
                                hideProgressDialog();
                                // This is the verification id, not the SMS code; verifyPhoneTask
                                // pairs it with the code the user types.
                                mStrVerifyCode = verificationId;
                                doCodeSent();
                            }

                            @Override
                            public void onVerificationCompleted(PhoneAuthCredential credential) {
                                hideProgressDialog();
                                verifyPhoneTask(credential.getSmsCode());
                            }

                            @Override
                            public void onVerificationFailed(FirebaseException e) {
                                hideProgressDialog();
                                showAlertDialog(e.getLocalizedMessage());
                            }
                        })
                        .build();
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    /**
     * Rebuilds a credential from the stored verification id and the given code, then signs in with
     * it. Only a successful sign-in advances to the password step.
     */
    private void verifyPhoneTask(String verifyCode) {
        if (TextUtils.isEmpty(verifyCode)) {
            showToast("Invalid code.");
            return;
        }

        showProgressDialog();
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mStrVerifyCode, verifyCode);
        mFirebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(task -> {
                    hideLoading(task.getException());

                    if (task.isSuccessful()) {
                        doVerified();
                    }
                });
    }

    /**
     * Checks run in order: a missing email or phone gives the unexpected-error toast, then an
     * empty username (phone mode only) or empty password shakes its field. Phone requests send the
     * number plus the username under fieldPath "user_name"; email requests send the address under
     * fieldPath "email".
     */
    private void forgotPasswordTask() {
        Map<String, Object> data = new HashMap<>();
        if (mIsPhone) {
            if (TextUtils.isEmpty(mStrPhone)) {
                showToast(R.string.alert_unexpected_error);
                return;
            }
            data.put("phone", mStrPhone);

            String username = getTextFromView(R.id.editUserName);
            if (TextUtils.isEmpty(username)) {
                setShakeAnimation(R.id.editUserName);
                return;
            }

            data.put("value", username);
            data.put("fieldPath", "user_name");

        } else {
            if (TextUtils.isEmpty(mStrEmail)) {
                showToast(R.string.alert_unexpected_error);
                return;
            }

            data.put("value", mStrEmail);
            data.put("fieldPath", "email");
        }

        String newPassword = getTextFromView(R.id.editNewPassword);
        if (TextUtils.isEmpty(newPassword)) {
            setShakeAnimation(R.id.editNewPassword);
            return;
        }
        // The password is sent only as the result of Utils.getMd5Encrypt, never as typed.
        data.put("new_password", Utils.getMd5Encrypt(newPassword));

        showProgressDialog();
        // On success, the screen shows a toast and closes; on failure it stays open so the user
        // can retry.
        mApp.callFunctionTask("forgotPassword", data, (isSuccess, result) -> {
            hideProgressDialog();
            if (isSuccess) {
                showToast(R.string.alert_update_successful);
                finish();
            }
        });
    }
}
