/*
 * Registers a new account by email or by phone and confirms it with a code before moving on to the
 * next step. The screen starts on the send-code layout. sendVerifyCode starts the flow for the
 * active tab, doCodeSent switches to the verify layout, the confirmation view passes complete
 * codes to checkVerifyCode, and doVerified finishes either path. mIsPhone, set only by changeTab,
 * picks the branch at each step. mStrVerifyCode holds the server-issued code for email but the
 * Firebase verification ID for phone, and mUserInfo gathers email, password and phone as steps
 * succeed.
 */
package com.branofen.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.UiUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.UserInfo;
import com.fraggjkee.smsconfirmationview.SmsConfirmationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.hbb20.CountryCodePicker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RegisterWithEmailPhoneActivity extends BaseLoginActivity {

    // Variables
    private FirebaseUser mFirebaseUser = null;
    /**
     * Empty until a send succeeds; while it is empty, every email code check is rejected.
     */
    private String mStrVerifyCode = "";
    /**
     * Starts false, so email mode is the default until the phone tab is selected.
     */
    private boolean mIsPhone = false;

    // Objects
    private CountryCodePicker countryCodePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_with_email_phone);
        commonInit();
    }

    @Override
    public void initView() {

        // User fields passed in the intent as JSON are kept. If parsing yields null, a blank
        // UserInfo is used so later steps can assign into it. An email that arrives prefilled
        // makes sendVerifyCode skip account creation.
        mUserInfo = ParseUtils.parseJsonObject(getIntent(), UserInfo.class);
        if (mUserInfo == null)
            mUserInfo = new UserInfo();

        // Only the send-code layout is visible at first; doCodeSent swaps the two.
        findViewById(R.id.layoutSendCode).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutVerifyCode).setVisibility(View.GONE);

        countryCodePicker = findViewById(R.id.countryCodePicker);
        // Binding the phone field lets getFullNumberWithPlus join the selected country's dial code
        // with the typed number; Germany is preselected.
        countryCodePicker.registerCarrierNumberEditText(findViewById(R.id.editPhoneNumber));
        countryCodePicker.setCountryForNameCode("DE");

        findViewById(R.id.cardSendVerifyCode).setOnClickListener(v -> sendVerifyCode());
        findViewById(R.id.txtResendCode).setOnClickListener(v -> sendVerifyCode());

        // Pressing Done on the confirm-password field or on the phone field submits the same way
        // as the send button.
        EditText editPassword = findViewById(R.id.editConfirmPassword);
        editPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                sendVerifyCode();
                return true;
            }
            return false;
        });

        EditText editPhone = findViewById(R.id.editPhoneNumber);
        editPhone.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                sendVerifyCode();
                return true;
            }
            return false;
        });

        SmsConfirmationView smsCodeView = findViewById(R.id.smsConfirmView);
        // A code is checked only when the listener's consistent flag is true, so partly typed
        // input is not verified.
        smsCodeView.setOnChangeListener((code, consistent) -> {
            if (consistent)
                checkVerifyCode(code);
        });

        // For country code IN the tab bar is hidden and email mode is forced; for any other code
        // both tabs are offered.
        if (Global.myCountryCode.equals("IN")) {
            changeTab(false);
            findViewById(R.id.tabLayout).setVisibility(View.GONE);
        } else {
            initTabBar();
        }
    }

    private void initTabBar() {

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setVisibility(View.VISIBLE);

        TabLayout.Tab tab1 = tabLayout.newTab();
        TabLayout.Tab tab2 = tabLayout.newTab();

        tab1.setCustomView(UiUtils.createTabTextView(this, getString(R.string.email)));
        tab2.setCustomView(UiUtils.createTabTextView(this, getString(R.string.fui_idp_name_phone)));

        // The listener is registered before the tabs are added. Adding the first tab to an empty
        // TabLayout selects it, which runs onTabSelected, puts the screen in email mode and makes
        // its label bold.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView textView = (TextView) tab.getCustomView();
                if (textView != null) {
                    textView.setTypeface(ResourcesCompat.getFont(mContext, R.font.montserrat_bold));
                    // Position 0 is the email tab and 1 is the phone tab, matching the addTab
                    // order below.
                    switch (tab.getPosition()) {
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
                if (textView != null)
                    textView.setTypeface(ResourcesCompat.getFont(mContext, R.font.montserrat_regular));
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
     * Shows exactly one of the email and phone input layouts and records the mode that every later
     * step branches on.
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

        // Phone mode first asks the app whether SMS verification is currently allowed; a refusal
        // shows the wait-a-day alert and sends nothing.
        if (mIsPhone) {
            showProgressDialog();
            mApp.checkSMSVerificationAvailableTask((available) -> {
                hideProgressDialog();
                if (available) {
                    String strPhone = getTextFromView(R.id.editPhoneNumber);
                    if (TextUtils.isEmpty(strPhone)) {
                        setShakeAnimation(R.id.layoutPhone);
                    } else {
                        // The stored phone is the picker's full international number, for example
                        // +49 followed by the typed digits, not the raw field text.
                        mUserInfo.phone = countryCodePicker.getFullNumberWithPlus();
                        sendPhoneVerifyCodeTask();
                    }
                } else {
                    showAlertDialog(R.string.alert_you_can_use_sms_verification_in_a_day);
                }
            });
        } else {
            // An empty email means no account exists yet, so one is created first. Once an email
            // is set, a tap only requests the code again.
            if (TextUtils.isEmpty(mUserInfo.email)) {
                createUserWithEmailAndPasswordTask();
            } else {
                sendEmailVerifyCodeTask();
            }
        }
    }

    private void checkVerifyCode(String strCode) {

        if (mIsPhone) {
            verifyPhoneTask(strCode);
        } else {
            // The typed code must exactly equal the one returned by the send function; before any
            // code has arrived, every attempt is rejected.
            if (TextUtils.isEmpty(mStrVerifyCode) || !strCode.equals(mStrVerifyCode)) {
                showToast(R.string.alert_incorrect_verification_code);
            } else {
                doVerified();
            }
        }
    }

    private void doCodeSent() {

        findViewById(R.id.layoutSendCode).setVisibility(View.GONE);
        findViewById(R.id.layoutVerifyCode).setVisibility(View.VISIBLE);

        // The prompt names where the code was sent: the phone number in phone mode, the email
        // address otherwise.
        setTextOnView(R.id.txtEnterCode, String.format(Locale.getDefault(), "%s %s", getString(R.string.fui_enter_confirmation_code), mIsPhone ? mUserInfo.phone : mUserInfo.email));
    }

    private void doVerified() {

        // Phone registration ends with a server check on the number; email registration ends with
        // a login using the stored email and password.
        if (mIsPhone) {
            checkPhoneNumberTask();
        } else {
            loginTask("email", mUserInfo.email, mUserInfo.password);
        }
    }

    @Override
    public void activityFinish() {
        deleteFirebaseUser();
        finish();
    }

    // region Email Actions of Register with Email
    // Create account with Email and Password to firebase
    private void createUserWithEmailAndPasswordTask() {

        // Checks run in order and stop at the first failure: connectivity, email format, non-empty
        // password, then a matching confirmation.
        if (!Utils.isConnectingToInternet(mContext)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        String strEmail = getTextFromView(R.id.editEmail);
        if (!Utils.isValidEmail(strEmail)) {
            setShakeAnimation(R.id.editEmail);
            return;
        }

        String strPassword = getTextFromView(R.id.editPassword);
        if (TextUtils.isEmpty(strPassword)) {
            setShakeAnimation(R.id.editPassword);
            return;
        }

        if (!getTextFromView(R.id.editConfirmPassword).equals(strPassword)) {
            setShakeAnimation(R.id.editConfirmPassword);
            showToast(R.string.alert_passwords_not_match);
            return;
        }

        showProgressDialog();
        // Any current session is signed out before the new account is created.
        signOutFromFirebase();

        mFirebaseAuth.createUserWithEmailAndPassword(strEmail, strPassword)
                .addOnCompleteListener(task -> {
                    hideLoading(task.getException());
                    if (task.isSuccessful()) {
                        AuthResult result = task.getResult();
                        // Email and password are stored only once Firebase returns a user, so
                        // until then sendVerifyCode keeps taking the create path.
                        mFirebaseUser = result.getUser();

                        if (mFirebaseUser != null) {
                            mUserInfo.email = strEmail;
                            mUserInfo.password = strPassword;

                            sendEmailVerifyCodeTask();
                        } else {
                            showToast("Failed to register email.");
                        }
                    }
                });
    }

    private void sendEmailVerifyCodeTask() {

        showProgressDialog();

        Map<String, Object> map = new HashMap<>();
        map.put("email", mUserInfo.email);

        // The cloud function's result is kept as the expected code. An empty result counts as a
        // failed send even when the call succeeded, and a failed call only hides the progress
        // dialog.
        mApp.callFunctionTask("sendVerificationCode", map, (success, object) -> {
            hideProgressDialog();
            if (success) {
                mStrVerifyCode = object.toString();
                if (TextUtils.isEmpty(mStrVerifyCode)) {
                    showAlertDialog(R.string.alert_failed_to_send_confirm_email);
                } else {
                    doCodeSent();
                    showAlertDialog(R.string.alert_sent_verification_code);
                }
            }
        });
    }// endregion

    // region Phone Actions of Register with Phone Number
    // Firebase Phone Authentication
    private void sendPhoneVerifyCodeTask() {

        showProgressDialog();

        // Firebase sends the SMS with a 60-second timeout and reports back through these
        // callbacks; onCodeSent stores the verification ID that verifyPhoneTask later pairs with
        // the entered code.
        PhoneAuthOptions options = PhoneAuthOptions.newBuilder(mFirebaseAuth)
                .setPhoneNumber(mUserInfo.phone)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(this)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                        hideProgressDialog();
                        mStrVerifyCode = s;
                        doCodeSent();
                    }

                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        hideProgressDialog();
                        // When Firebase verifies without manual entry, the credential's SMS code
                        // can be null; verifyPhoneTask then shows Invalid code and stops.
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

    private void verifyPhoneTask(String strCode) {

        if (TextUtils.isEmpty(strCode)) {
            showToast("Invalid code.");
            return;
        }

        showProgressDialog();

        // The credential pairs the stored verification ID with the entered code; a successful
        // sign-in continues to doVerified.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mStrVerifyCode, strCode);
        mFirebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(task -> {
                    hideProgressDialog();
                    if (task.isSuccessful()) {
                        doVerified();
                    } else {
                        if (task.getException() != null) {
                            showToast(task.getException().getLocalizedMessage());
                        } else {
                            showToast(getString(R.string.alert_unexpected_error));
                        }
                    }
                });
    }

    private void checkPhoneNumberTask() {

        Map<String, Object> map = new HashMap<>();
        map.put("phone", mUserInfo.phone);

        showProgressDialog();
        mApp.callFunctionTask("checkPhoneNumber", map, (success, object) -> {
            hideProgressDialog();
            // Only a Boolean result is accepted. True continues registration. False means the
            // number already has the maximum number of accounts, and the screen closes after the
            // alert. Anything else is reported as an unexpected error.
            if (success && object instanceof Boolean) {
                if ((boolean) object) {
                    gotoRegisterOptionActivity();
                } else {
                    showAlertDialog(R.string.alert_over_max_account_per_phone, (dialogInterface, i) -> finish());
                }
            } else {
                showToast(R.string.alert_unexpected_error);
            }
        });
    }// endregion
}
