/*
 * Collects the remaining sign-up details for a user whose email or phone arrived in the launching
 * Intent, validates them, and registers the account. initView fills and shows the form from the
 * passed UserInfo and wires its listeners. The sign-up card runs checkValidation, which copies
 * field values into the shared mUserInfo and stops at the first bad field. If there is no photo
 * URL yet, the chosen image is uploaded first and its URL stored before the register call. Results
 * from the photo picker, cropper and place picker arrive through onMyActivityResult and update
 * mPhotoUri or the organizer address.
 */
package com.branofen.android.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.branofen.android.App;
import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.LocationUtils;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.listeners.MyRequestPermissionsResultListener;
import com.branofen.android.structures.UserInfo;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.gson.Gson;
import com.hbb20.CountryCodePicker;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.RadioButton;
import com.theartofdev.edmodo.cropper.CropImage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.iban4j.BicUtil;
import org.iban4j.IbanUtil;

public class RegisterActivity extends BaseLoginActivity implements MyActivityResultListener, MyRequestPermissionsResultListener {

    /**
     * Null until the picker or cropper returns an image; validation passes without it only when
     * mUserInfo already holds a profile photo URL.
     */
    private Uri mPhotoUri = null;
    /**
     * Assigned in every initView run that gets past the input check, so checkValidation can always
     * read it; it is only shown to organizers.
     */
    private CheckBox chkWantSellTickets;
    /**
     * Assigned only when mUserInfo.is_organizer is true. checkValidation reads it only while the
     * ticket-selling box is checked, and that box is only visible to organizers.
     */
    private CountryCodePicker countryCodePickerOrganizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        commonInit();
    }

    @Override
    public void initView() {

        // The activity cannot continue without an email or a phone to register against, so it
        // closes with a toast when both are empty or the Intent carries no parsable UserInfo.
        mUserInfo = ParseUtils.parseJsonObject(getIntent(), UserInfo.class);
        if (mUserInfo == null || (TextUtils.isEmpty(mUserInfo.email) && TextUtils.isEmpty(mUserInfo.phone))) {
            showToast(R.string.invalid_info);
            activityFinish();
            return;
        }

        // View Settings
        setTextOnView(R.id.txtTitle, getString(R.string.sign_up));
        // Every optional section starts hidden; the branches below reveal only the ones this user
        // needs.
        findViewById(R.id.txtOrganizerDesc).setVisibility(View.GONE);
        findViewById(R.id.chkWantSellTickets).setVisibility(View.GONE);
        findViewById(R.id.layoutOrganizer).setVisibility(View.GONE);

        findViewById(R.id.layoutEmail).setVisibility(View.GONE);
        findViewById(R.id.layoutPhone).setVisibility(View.GONE);

        chkWantSellTickets = (CheckBox) findViewById(R.id.chkWantSellTickets);
        RadioButton male_button = (RadioButton) findViewById(R.id.radioMale);
        RadioButton female_button = (RadioButton) findViewById(R.id.radioFemale);
        RadioButton undefined_button = (RadioButton) findViewById(R.id.radioUndefined);
        // Works as a manual radio group: checking one button unchecks the other two and sets the
        // gender code (male 1, female 2, undefined 0). Unchecks are ignored because only isChecked
        // true is handled, so gender never resets to a stale value.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (buttonView, isChecked) -> {
            if (isChecked) {
                if (buttonView == male_button) {
                    female_button.setCheckedImmediately(false);
                    undefined_button.setCheckedImmediately(false);
                    mUserInfo.gender = 1;
                } else if (buttonView == female_button) {
                    male_button.setCheckedImmediately(false);
                    undefined_button.setCheckedImmediately(false);
                    mUserInfo.gender = 2;
                } else if (buttonView == undefined_button) {
                    male_button.setCheckedImmediately(false);
                    female_button.setCheckedImmediately(false);
                    mUserInfo.gender = 0;
                }
            }
        };
        male_button.setOnCheckedChangeListener(onCheckedChangeListener);
        female_button.setOnCheckedChangeListener(onCheckedChangeListener);
        undefined_button.setOnCheckedChangeListener(onCheckedChangeListener);
        // Runs after the listeners are attached, so it goes through the listener and sets the
        // default gender to 1.
        male_button.setChecked(true);

        if (TextUtils.isEmpty(mUserInfo.phone)) {
            // An email ending in this fixed suffix is kept in mUserInfo but never shown, so the
            // email section stays hidden.
            if (!mUserInfo.email.endsWith("@facebook.with.phone")) {
                findViewById(R.id.layoutEmail).setVisibility(View.VISIBLE);
                setTextOnView(R.id.editEmail, mUserInfo.email);
            }
        } else {
            findViewById(R.id.layoutPhone).setVisibility(View.VISIBLE);
            CountryCodePicker countryCodePicker = (CountryCodePicker) findViewById(R.id.countryCodePicker);
            EditText editPhoneNumber = (EditText) findViewById(R.id.editPhoneNumber);
            // The edit text is registered before setFullNumber, so the stored full number is split
            // into the picker's country code and the local digits shown in the field.
            countryCodePicker.registerCarrierNumberEditText(editPhoneNumber);
            countryCodePicker.setFullNumber(mUserInfo.phone);
        }

        if (!TextUtils.isEmpty(mUserInfo.profile_photo_url)) {
            showImage(mUserInfo.profile_photo_url, R.id.imgProfile, true);
        }
        setTextOnView(R.id.editName, mUserInfo.name);
        setTextOnView(R.id.editSurname, mUserInfo.surname);

        // A password already on the user info means none is asked for; checkValidation skips the
        // password checks in the same case.
        if (!TextUtils.isEmpty(mUserInfo.password)) {
            findViewById(R.id.layoutPassword).setVisibility(View.GONE);
            findViewById(R.id.layoutConfirmPassword).setVisibility(View.GONE);
        }
        if (mUserInfo.is_organizer) {
            findViewById(R.id.txtOrganizerDesc).setVisibility(View.VISIBLE);
            findViewById(R.id.chkWantSellTickets).setVisibility(View.VISIBLE);
            // The listener reads the checkbox state rather than isChecked. When it turns on, it
            // pre-fills the address from the shared Global.locationInfo before revealing the
            // organizer fields.
            chkWantSellTickets.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (chkWantSellTickets.isChecked()) {
                    setTextOnView(R.id.txtOrganizerAddress, Global.locationInfo.address);
                    findViewById(R.id.layoutOrganizer).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layoutOrganizer).setVisibility(View.GONE);
                }
            });

            countryCodePickerOrganizer = (CountryCodePicker) findViewById(R.id.countryCodePickerOrganizer);
            EditText editOrganizerPhoneNumber = (EditText) findViewById(R.id.editOrganizerPhoneNumber);
            countryCodePickerOrganizer.registerCarrierNumberEditText(editOrganizerPhoneNumber);
            // The organizer phone picker starts on the DE country code.
            countryCodePickerOrganizer.setCountryForNameCode("DE");
        }

        // Click Listeners
        findViewById(R.id.layoutSelectPhoto).setOnClickListener(v -> selectProfilePhoto());
        findViewById(R.id.layoutBirthday).setOnClickListener(v -> showDatePicker());
        findViewById(R.id.txtOrganizerAddress).setOnClickListener(v -> LocationUtils.showPlacePicker(this));
        findViewById(R.id.cardSignUp).setOnClickListener(v -> registerUser());
        // Registers this activity for the activity-result and permission callbacks handled below.
        setMyActivityResultListener(this);
        setMyRequestPermissionsResultListener(this);
    }

    private void selectProfilePhoto() {
        // The picked image comes back through onMyActivityResult, under request code 3000 or as a
        // crop result.
        MediaUtils.openImagePicker(this, true);
    }

    private void showDatePicker() {
        hideKeyboard();
        // The dialog opens on today's date minus 20 years. For example, on 15 June 2024 it starts
        // at 15 June 2004.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -20);
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                RegisterActivity.this, (view, year, month, dayOfMonth) -> {
                    Calendar c = Calendar.getInstance();
                    // DatePicker months are zero-based, like Calendar, so they pass through
                    // unchanged. Year 2004, month 2, day 5 is formatted as "05.03.2004".
                    c.set(year, month, dayOfMonth);
                    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
                    String strDate = format.format(c.getTime());
                    setTextOnView(R.id.txtBirthday, strDate);
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Checks the fields in screen order and stops at the first failure, shaking that view and
     * sometimes showing a toast. Each value is written into mUserInfo as it is read, so a failed
     * run leaves the earlier fields already copied.
     */
    private boolean checkValidation() {
        if (mPhotoUri == null && TextUtils.isEmpty(mUserInfo.profile_photo_url)) {
            setShakeAnimation(R.id.imgProfile);
            return false;
        }

        mUserInfo.name = getTextFromView(R.id.editName);
        if (TextUtils.isEmpty(mUserInfo.name)) {
            setShakeAnimation(R.id.editName);
            return false;
        }

        mUserInfo.surname = getTextFromView(R.id.editSurname);
        if (TextUtils.isEmpty(mUserInfo.surname)) {
            setShakeAnimation(R.id.editSurname);
            return false;
        }

        // Birthday is optional; an empty value is copied without a check.
        mUserInfo.birthday = getTextFromView(R.id.txtBirthday);

        // Username checks run in this order: not empty, no spaces, at least 4 characters,
        // alphanumeric, not in email form. "ab c" fails on the space before its length is tested,
        // and "abc" fails the minimum length.
        mUserInfo.user_name = getTextFromView(R.id.editUserName);
        if (TextUtils.isEmpty(mUserInfo.user_name)) {
            setShakeAnimation(R.id.editUserName);
            return false;
        }

        if (mUserInfo.user_name.contains(" ")) {
            setShakeAnimation(R.id.editUserName);
            showToast(R.string.alert_username_cannot_contain_spaces);
            return false;
        }

        if (mUserInfo.user_name.length() < 4) {
            setShakeAnimation(R.id.editUserName);
            showToast(R.string.alert_min_characters, 4);
            return false;
        }

        if (!Utils.isAlphaNumeric(mUserInfo.user_name)) {
            setShakeAnimation(R.id.editUserName);
            showToast(R.string.alert_special_character_not_allowed);
            return false;
        }

        if (Utils.isValidEmail(mUserInfo.user_name)) {
            setShakeAnimation(R.id.editUserName);
            showToast(R.string.alert_username_can_not_be_email_format);
            return false;
        }

        if (TextUtils.isEmpty(mUserInfo.password)) {
            String password = getTextFromView(R.id.editPassword);
            if (TextUtils.isEmpty(password)) {
                setShakeAnimation(R.id.editPassword);
                return false;
            }

            String confirm = getTextFromView(R.id.editConfirmPassword);
            // Only runs when a password was typed, and the confirmation must match exactly. The
            // plain password is stored here; registerUserTask hashes a copy.
            if (!confirm.equals(password)) {
                setShakeAnimation(R.id.editConfirmPassword);
                showToast(R.string.alert_passwords_not_match);
                return false;
            }

            mUserInfo.password = password;
        }

        if (chkWantSellTickets.isChecked()) {
            mUserInfo.organizer_name = getTextFromView(R.id.editOrganizerName);
            if (TextUtils.isEmpty(mUserInfo.organizer_name)) {
                setShakeAnimation(R.id.editOrganizerName);
                return false;
            }

            mUserInfo.tax_code = getTextFromView(R.id.editTaxCode);

            mUserInfo.organizer_address = getTextFromView(R.id.txtOrganizerAddress);
            if (TextUtils.isEmpty(mUserInfo.organizer_address)) {
                setShakeAnimation(R.id.txtOrganizerAddress);
                return false;
            }

            // An empty local number stores an empty string rather than the picker's full number,
            // which would otherwise be just the country prefix.
            if (TextUtils.isEmpty(getTextFromView(R.id.editOrganizerPhoneNumber))) {
                mUserInfo.organizer_phone = "";
            } else {
                mUserInfo.organizer_phone = countryCodePickerOrganizer.getFullNumberWithPlus();
            }

            mUserInfo.card_name = getTextFromView(R.id.editCardName);
            mUserInfo.card_number = getTextFromView(R.id.editCardNumber);
            // IBAN and BIC are checked only when filled in. Any exception from the validator is
            // treated as invalid input.
            if (!TextUtils.isEmpty(mUserInfo.card_number)) {
                try {
                    IbanUtil.validate(mUserInfo.card_number);
                } catch (Exception e) {
                    e.printStackTrace();
                    setShakeAnimation(R.id.editCardNumber);
                    return false;
                }
            }

            mUserInfo.card_bic = getTextFromView(R.id.editCardBIC);
            if (!TextUtils.isEmpty(mUserInfo.card_bic)) {
                try {
                    BicUtil.validate(mUserInfo.card_bic);
                } catch (Exception e) {
                    e.printStackTrace();
                    setShakeAnimation(R.id.editCardBIC);
                    return false;
                }
            }

            // Bank details are all-or-nothing: once any of name, IBAN or BIC is filled, all three
            // are required. With only the name filled, the shake goes to the IBAN field first.
            if (!TextUtils.isEmpty(mUserInfo.card_name) || !TextUtils.isEmpty(mUserInfo.card_number) || !TextUtils.isEmpty(mUserInfo.card_bic)) {
                if (TextUtils.isEmpty(mUserInfo.card_name)) {
                    setShakeAnimation(R.id.editCardName);
                    return false;
                } else if (TextUtils.isEmpty(mUserInfo.card_number)) {
                    setShakeAnimation(R.id.editCardNumber);
                    return false;
                } else if (TextUtils.isEmpty(mUserInfo.card_bic)) {
                    setShakeAnimation(R.id.editCardBIC);
                    return false;
                }
            }

            // The organizer description is required even when no bank details are given.
            mUserInfo.organizer_description = getTextFromView(R.id.editOrganizerDescription);
            if (TextUtils.isEmpty(mUserInfo.organizer_description)) {
                setShakeAnimation(R.id.editOrganizerDescription);
                return false;
            }
        }

        return true;
    }

    private void registerUser() {
        if (!checkValidation()) {
            return;
        }
        // An empty URL means validation accepted the form because mPhotoUri is set, so the image
        // must be uploaded before registering. An existing URL registers directly.
        if (TextUtils.isEmpty(mUserInfo.profile_photo_url)) {
            uploadProfilePhotoTask();
        } else {
            registerUserTask();
        }
    }

    @Override
    public void activityFinish() {
        finish();
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2002 returns from the place picker started by the address field. The address is
        // read from the shared Global.locationInfo, not from the Intent.
        if (requestCode == 2002) {
            if (resultCode == Activity.RESULT_OK) {
                setTextOnView(R.id.txtOrganizerAddress, Global.locationInfo.address);
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // A crop result replaces any earlier choice, and the preview is refreshed right away.
            if (resultCode == Activity.RESULT_OK && data != null) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                mPhotoUri = result.getUri();
                showImage(mPhotoUri, R.id.imgProfile, true);
            }
        } else if (requestCode == 3000) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Any exception here, including a null Intent, is reported with a generic
                    // toast instead of crashing.
                    Uri uri = data.getData();
                    if (uri != null) {
                        mPhotoUri = uri;
                        showImage(mPhotoUri, R.id.imgProfile, true);
                    }
                } catch (Exception e) {
                    showToast("Error occurs.");
                    e.printStackTrace();
                }
            } else if (resultCode == 64) {
                // Result code 64 is handled as a picker failure, and the library's error message
                // is shown.
                showToast(ImagePicker.Companion.getError(data));
            }
        }
    }

    @Override
    public void onMyRequestPermissionsResult(int requestCode, boolean granted) {
        if (granted) {
            // When permission code 1002 is granted, photo selection is simply started again; a
            // denial does nothing.
            if (requestCode == 1002) {
                selectProfilePhoto();
            }
        }
    }

    private void uploadProfilePhotoTask() {
        showProgressDialog();
        // The file name is built from the validated username, so "anna1" uploads as
        // "anna1_profile.jpg" into the UserProfilePhotos folder.
        String fileName = String.format(Locale.ENGLISH, "%s_profile.jpg", mUserInfo.user_name);
        mApp.uploadFileTask("UserProfilePhotos", fileName, mPhotoUri, url -> {
            // An empty URL ends the flow with the dialog hidden and no message. Otherwise the URL
            // is kept on mUserInfo, so a later retry skips the upload.
            if (TextUtils.isEmpty(url)) {
                hideProgressDialog();
            } else {
                mUserInfo.profile_photo_url = url;
                registerUserTask();
            }
        });
    }

    private void registerUserTask() {
        // On the upload path the progress dialog is shown again here while the registration call
        // runs.
        showProgressDialog();
        // The server gets a hashed copy; the typed password stays for a retry.
        UserInfo request = ParseUtils.parseJsonObject(new Gson().toJson(mUserInfo), UserInfo.class);
        request.password = Utils.getMd5Encrypt(mUserInfo.password);
        // The progress dialog is hidden before either outcome is handled.
        mApp.callFunctionTask("registerUser", request, (isSuccess, result) -> {
            hideProgressDialog();
            if (isSuccess) {
                // On success the returned object is parsed as the registered user and passed to
                // loginSuccess.
                UserInfo userInfo = ParseUtils.parseJsonObject(result.toString(), UserInfo.class);
                loginSuccess(userInfo, 1);
            } else if (result instanceof Integer && (int) result == App.RESULT_USER_UNAPPROVED) {
                showAlertDialog(R.string.alert_organizer_register, (dialog, which) -> gotoHomeActivity());
            }
        });
    }
}
