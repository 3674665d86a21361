/*
 * Shows the signed-in user's settings screen, where each row opens another screen, changes the
 * email or password through server functions, edits social handles, logs out or deletes the
 * account. Server work goes through mApp.callFunctionTask with a map of named arguments and a
 * callback that receives a success flag and a result. Most actions first check connectivity and
 * isLoggedIn, then show a progress dialog that the callback hides. The private-account switch is
 * read back only in onDestroy, which sends a changed value once. Changing the email takes two
 * steps, and the fields mStrNewEmail and mStrVerificationCode carry state from the send step to
 * the confirm step.
 */
package com.branofen.android.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.fraggjkee.smsconfirmationview.SmsConfirmationView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SettingsActivity extends BaseActivity {

    /**
     * Its state reaches the server only in onDestroy; until then, toggling it just relabels
     * txtPrivateAccount.
     */
    private Switch switchPrivateAccount;
    /**
     * Set when the change-email dialog sends a code: the address typed at that moment and the
     * string returned by sendVerificationCode. Both stay empty until the first send and are reused
     * by resend and confirmation.
     */
    private String mStrNewEmail = "", mStrVerificationCode = "";
    /**
     * Kept as fields so the server callbacks in changeUserEmailTask and changeUserPasswordTask can
     * dismiss whichever dialog is open; each show call replaces the previous reference.
     */
    private Dialog mChangeEmailDialog = null, mChangePasswordDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        commonInit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the listener field on the shared app object while paused; onResume registers a
        // new callback every time the screen returns.
        mApp.mGetUserInfoListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The callback copies the private flag and both social handles from Global.myInfo into the
        // switch and labels; with is_private true the label ends in "(ON)".
        mApp.setUserInfoListener(Global.myId, () -> {
            switchPrivateAccount.setChecked(Global.myInfo.is_private);
            setTextOnView(R.id.txtPrivateAccount, String.format("%s (%s)", getString(R.string.private_account), (Global.myInfo.is_private? "ON" : "OFF")));
            setTextOnView(R.id.txtInstagramAccount, Global.myInfo.instagram_account);
            setTextOnView(R.id.txtYoutubeAccount, Global.myInfo.youtube_account);
        });
    }

    @Override
    protected void onDestroy() {

        // The switch is null when initView returned early for a signed-out user, and then nothing
        // is sent. Otherwise the call goes out only on a real change: starting from is_private
        // false, toggling on and back off leaves bPrivate false and skips it.
        boolean bPrivate = switchPrivateAccount != null && switchPrivateAccount.isChecked();
        if (switchPrivateAccount != null && bPrivate != Global.myInfo.is_private) {
            Map<String, Object> map = new HashMap<>();
            map.put("user_id", Global.myId);
            map.put("is_private", bPrivate);
            map.put("fcm_token", PaperUtils.getFcmToken());
            // The callback is null, so the code here does not wait for the result; the local
            // models below are updated right away.
            mApp.callFunctionTask("setPrivateOptions", map, null);

            Global.myInfo.is_private = bPrivate;
            Global.myFollowInfo.is_private = bPrivate;
        }
        super.onDestroy();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.settings));
        // A signed-out user leaves immediately, and the early return also leaves
        // switchPrivateAccount null, which onDestroy checks.
        if (!isLoggedIn(true)) {
            activityFinish();
            return;
        }

        // The club editing row is shown only when the user is an organizer.
        findViewById(R.id.layoutEditClub).setVisibility((Global.myInfo.is_organizer ? View.VISIBLE : View.GONE));
        findViewById(R.id.layoutRequestedFollowers).setOnClickListener(v -> gotoSimpleUserListActivity(SimpleUserListActivity.TYPE_REQUESTED_FOLLOWERS));
        findViewById(R.id.layoutRequestedChat).setOnClickListener(v -> gotoSimpleUserListActivity(SimpleUserListActivity.TYPE_REQUESTED_CHAT));
        findViewById(R.id.layoutBlockedAccounts).setOnClickListener(v -> gotoSimpleUserListActivity(SimpleUserListActivity.TYPE_BLOCKED_ACCOUNTS));
        findViewById(R.id.layoutPushNotifications).setOnClickListener(v -> startActivity(new Intent(this, PushNotificationsSettingActivity.class)));
        findViewById(R.id.layoutEditProfile).setOnClickListener(v -> startActivity(new Intent(this, EditProfileActivity.class)));
        findViewById(R.id.layoutShareProfile).setOnClickListener(v -> shareProfile());
        findViewById(R.id.layoutEditClub).setOnClickListener(v -> startActivity(new Intent(this, EditOrganizerActivity.class)));
        findViewById(R.id.layoutChangeEmail).setOnClickListener(v -> showChangeEmailDialog());
        findViewById(R.id.layoutChangePassword).setOnClickListener(v -> showChangePasswordDialog());
        findViewById(R.id.layoutHelp).setOnClickListener(v -> sendEmail());
        // Logout and account deletion both go through a confirmation dialog, and only its positive
        // button runs the action.
        findViewById(R.id.layoutLogout).setOnClickListener(v -> showConfirmDialog(R.string.confirm_logout, (dialog, i) -> doLogout(false), null));
        // The key string also serves as the profile field name that showSocialAccountsDialog
        // sends.
        findViewById(R.id.layoutSetInstagram).setOnClickListener(v -> showSocialAccountsDialog("instagram_account"));
        findViewById(R.id.layoutSetYoutube).setOnClickListener(v -> showSocialAccountsDialog("youtube_account"));
        findViewById(R.id.layoutDeleteAccount).setOnClickListener(v -> showConfirmDialog(R.string.confirm_delete_account, (dialog, i) -> setDeleteAccountTask(), null));
        switchPrivateAccount = findViewById(R.id.switchPrivateAccount);
        // Attached before the initial setChecked so that call can already update the label through
        // it.
        switchPrivateAccount.setOnCheckedChangeListener((compoundButton, bValue) -> setTextOnView(R.id.txtPrivateAccount, String.format("%s (%s)", getString(R.string.private_account), (bValue? "ON" : "OFF"))));
        switchPrivateAccount.setChecked(Global.myInfo.is_private);
    }

    private void sendEmail() {
        // ACTION_SENDTO with a mailto URI limits the handlers to email apps, and the subject is
        // prefilled.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@helpdesk.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Deine Anfrage:");
        // resolveActivity returns null when no installed app handles the intent. Starting it
        // anyway would throw ActivityNotFoundException, so a toast is shown instead.
        if (intent.resolveActivity(getPackageManager()) == null) {
            showToast("Unable to send email to support team.");
        } else {
            startActivity(intent);
        }
    }

    private void showChangeEmailDialog() {

        // Each call inflates a fresh view and dialog, so typed text and the visible step are not
        // kept between openings, while mStrNewEmail and mStrVerificationCode are.
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_change_email, null);
        mChangeEmailDialog = new Dialog(this);

        final EditText edtEmail = dialogView.findViewById(R.id.editEmail);
        // Step one shows the email input; the code panel appears only after a code has been sent.
        dialogView.findViewById(R.id.layoutEmail).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.layoutVerifyCode).setVisibility(View.GONE);

        SmsConfirmationView smsConfirmView = dialogView.findViewById(R.id.smsConfirmView);
        // Fires on every edit, but only a complete code reaches changeUserEmailTask; after a wrong
        // full code the user can edit it and try again.
        smsConfirmView.setOnChangeListener((enteredCode, codeComplete) -> {
            if (codeComplete) {
                changeUserEmailTask(enteredCode);
            }
        });

        dialogView.findViewById(R.id.btnOK).setOnClickListener(v -> {
            // Captured before validation, so even a rejected entry overwrites the address that
            // resend uses.
            mStrNewEmail = edtEmail.getText().toString();
            // Checks run in order: an empty field shakes, a bad format also shows a toast, no
            // connection shows a toast, and only a signed-in user reaches the server.
            if (TextUtils.isEmpty(mStrNewEmail)) {
                setShakeAnimation(edtEmail);
            } else if (!Utils.isValidEmail(mStrNewEmail)) {
                setShakeAnimation(edtEmail);
                showToast(R.string.fui_invalid_email_address);
            } else if (!Utils.isConnectingToInternet(this)) {
                showToast(R.string.fui_no_internet);
            } else if (isLoggedIn(true)) {
                showProgressDialog();

                Map<String, Object> mapFunc = new HashMap<>();
                mapFunc.put("email", mStrNewEmail);
                mApp.callFunctionTask("sendVerificationCode", mapFunc, (callTaskResult, result) -> {
                    hideProgressDialog();
                    if (callTaskResult) {
                        // The result is kept as text. An empty result counts as a failed send and
                        // leaves the dialog on the email step; when callTaskResult is false, only
                        // the progress dialog is hidden here.
                        mStrVerificationCode = result.toString();
                        if (TextUtils.isEmpty(mStrVerificationCode)) {
                            showAlertDialog(R.string.alert_failed_to_send_confirm_email);
                        } else {
                            showAlertDialog(R.string.alert_sent_verification_code);

                            // Swapping the panels moves the dialog to step two, and the prompt
                            // names the target address.
                            dialogView.findViewById(R.id.layoutEmail).setVisibility(View.GONE);
                            dialogView.findViewById(R.id.layoutVerifyCode).setVisibility(View.VISIBLE);
                            setTextOnView(dialogView.findViewById(R.id.txtEnterCode), String.format(Locale.getDefault(), "%s %s", getString(R.string.fui_enter_confirmation_code), mStrNewEmail));
                        }
                    }
                });
            }
        });

        dialogView.findViewById(R.id.txtResendCode).setOnClickListener(v -> {
            // An empty address means OK never captured one in this session, which is reported as
            // an unexpected error instead of being sent.
            if (TextUtils.isEmpty(mStrNewEmail)) {
                showToast(R.string.alert_unexpected_error);
            } else if (!Utils.isConnectingToInternet(this)) {
                showToast(R.string.fui_no_internet);
            } else if (isLoggedIn(true)) {
                showProgressDialog();

                Map<String, Object> mapFunc = new HashMap<>();
                mapFunc.put("email", mStrNewEmail);
                mApp.callFunctionTask("sendVerificationCode", mapFunc, (callTaskResult, result) -> {
                    hideProgressDialog();
                    if (callTaskResult) {
                        // A resend replaces the stored code, so only the most recent one is
                        // accepted afterwards.
                        mStrVerificationCode = result.toString();
                        if (TextUtils.isEmpty(mStrVerificationCode)) {
                            showAlertDialog(R.string.alert_failed_to_send_confirm_email);
                        } else {
                            showAlertDialog(R.string.alert_sent_verification_code);
                        }
                    }
                });
            }
        });

        dialogView.findViewById(R.id.btnCancel).setOnClickListener(v -> mChangeEmailDialog.dismiss());

        // requestWindowFeature must run before setContentView, so the window setup comes first;
        // the transparent background lets the layout's own shape show.
        mChangeEmailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (mChangeEmailDialog.getWindow() != null) {
            mChangeEmailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mChangeEmailDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        mChangeEmailDialog.setCancelable(true);
        mChangeEmailDialog.setContentView(dialogView);
        mChangeEmailDialog.show();
    }

    private void showChangePasswordDialog() {

        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        mChangePasswordDialog = new Dialog(this);

        final EditText edtOldPassword = dialogView.findViewById(R.id.editOldPassword);
        final EditText edtNewPassword = dialogView.findViewById(R.id.editNewPassword);

        dialogView.findViewById(R.id.btnOK).setOnClickListener(v -> {
            String strOldPassword = getTextFromView(edtOldPassword);
            String strNewPassword = getTextFromView(edtNewPassword);
            // Example: with the old password filled in and the new one "abc12" (5 characters), the
            // length check fails, the new field shakes, and a toast shows the minimum of 6.
            if (TextUtils.isEmpty(strOldPassword)) {
                setShakeAnimation(edtOldPassword);
            } else if (TextUtils.isEmpty(strNewPassword)) {
                setShakeAnimation(edtNewPassword);
            } else if (strNewPassword.length() < 6) {
                setShakeAnimation(edtNewPassword);
                showToast(R.string.alert_min_characters, 6);
            } else {
                // Passing the checks does not close the dialog; it closes only after the server
                // reports success.
                changeUserPasswordTask(strOldPassword, strNewPassword);
            }
        });

        dialogView.findViewById(R.id.btnCancel).setOnClickListener(v -> mChangePasswordDialog.dismiss());

        mChangePasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (mChangePasswordDialog.getWindow() != null) {
            mChangePasswordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mChangePasswordDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        mChangePasswordDialog.setCancelable(true);
        mChangePasswordDialog.setContentView(dialogView);
        mChangePasswordDialog.show();
    }

    /**
     * key picks both the dialog variant and the profile field that is written; any value other
     * than "instagram_account" is treated as YouTube.
     */
    private void showSocialAccountsDialog(String key) {
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_set_social_accounts, null);
        final Dialog dialog = new Dialog(this);
        final EditText editAccount = dialogView.findViewById(R.id.editAccount);
        if (key.equals("instagram_account")) {
            ((ImageView) dialogView.findViewById(R.id.imgSocial)).setImageResource(R.drawable.ic_social_instagram_purple);
            ((TextView) dialogView.findViewById(R.id.txtTitle)).setText(R.string.set_instagram_account);
            // Prefilled from the cached profile so the user edits the current handle.
            editAccount.setText(Global.myInfo.instagram_account);
        } else {
            ((ImageView) dialogView.findViewById(R.id.imgSocial)).setImageResource(R.drawable.ic_social_youtube_purple);
            ((TextView) dialogView.findViewById(R.id.txtTitle)).setText(R.string.set_youtube_account);
            editAccount.setText(Global.myInfo.youtube_account);
        }

        dialogView.findViewById(R.id.btnOK).setOnClickListener(v -> {
            String strValue = getTextFromView(editAccount);
            // An empty handle is rejected, so this dialog cannot clear a handle.
            if (TextUtils.isEmpty(strValue)) {
                setShakeAnimation(editAccount);
            } else {
                if (key.equals("instagram_account")) {
                    // The label on the settings screen is updated before the server task runs,
                    // without waiting for its result.
                    setTextOnView(R.id.txtInstagramAccount, strValue);
                } else {
                    setTextOnView(R.id.txtYoutubeAccount, strValue);
                }

                mApp.setUserProfileTask(key, strValue);
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setCancelable(true);
        dialog.setContentView(dialogView);
        dialog.show();
    }

    @Override
    public void activityFinish() {
        finish();
    }

    private void changeUserEmailTask(String enteredCode) {
        if (!TextUtils.isEmpty(mStrVerificationCode) && enteredCode.equals(mStrVerificationCode)) {
            if (!Utils.isConnectingToInternet(this)) {
                showToast(R.string.fui_no_internet);
            } else if (isLoggedIn(true)) {
                showProgressDialog();

                Map<String, Object> mapFunc = new HashMap<>();
                mapFunc.put("user_id", Global.myId);
                mapFunc.put("email", mStrNewEmail);

                mApp.callFunctionTask("changeUserEmail", mapFunc, (callTaskResult, result) -> {
                    hideProgressDialog();
                    // The dialog closes whether or not the call succeeded; only success is
                    // confirmed with a toast.
                    mChangeEmailDialog.dismiss();
                    if (callTaskResult) {
                        showToast(R.string.alert_update_successful);
                    }
                });
            }
        } else {
            // Also reached before any code has been received, because an empty stored code never
            // passes the check above.
            showToast(R.string.alert_incorrect_verification_code);
        }
    }

    private void changeUserPasswordTask(String strOldPassword, String strNewPassword) {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        } else if (isLoggedIn(true)) {

            Map<String, Object> mapFunc = new HashMap<>();
            mapFunc.put("user_id", Global.myId);
            // Both passwords go through the same Utils.getMd5Encrypt step before they are put in
            // the map.
            mapFunc.put("old_password", Utils.getMd5Encrypt(strOldPassword));
            mapFunc.put("new_password", Utils.getMd5Encrypt(strNewPassword));
            // The progress dialog appears only after the local checks have passed.
            showProgressDialog();

            mApp.callFunctionTask("changeUserPassword", mapFunc, (callTaskResult, result) -> {
                hideProgressDialog();
                if (callTaskResult) {
                    // On success the user is told to sign in again, and pressing the alert's
                    // button runs doLogout(true); on failure the dialog stays open for another
                    // try.
                    mChangePasswordDialog.dismiss();
                    showAlertDialog(R.string.alert_sign_in_again, (dialog, i) -> doLogout(true));
                }
            });
        }
    }

    /**
     * Reached only from the confirmation dialog set up in initView.
     */
    private void setDeleteAccountTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        } else if (isLoggedIn(true)) {
            Map<String, Object> mapFunc = new HashMap<>();
            mapFunc.put("user_id", Global.myId);
            showProgressDialog();

            mApp.callFunctionTask("setDeleteAccount", mapFunc, (callTaskResult, result) -> {
                hideProgressDialog();
                if (callTaskResult) {
                    // After a successful deletion, the same doLogout(false) call used by the
                    // logout row runs.
                    doLogout(false);
                }
            });
        }
    }
}
