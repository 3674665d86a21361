/*
 * Lets the signed-in user edit their profile on an object parsed from the JSON of Global.myInfo,
 * and assigns that object back to Global.myInfo only after the server accepts it. initView fills
 * the form, sets up the gender buttons and hooks up the photo, birthday and save actions. saveUser
 * validates the form into mUserInfo, uploads a newly chosen photo first if there is one, and then
 * calls editProfile. Picker, crop and permission results reach this screen through the two
 * listener callbacks that initView registers.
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

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.listeners.MyRequestPermissionsResultListener;
import com.branofen.android.structures.UserInfo;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.gson.Gson;
import com.hbb20.CountryCodePicker;
import com.rey.material.widget.RadioButton;
import com.theartofdev.edmodo.cropper.CropImage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class EditProfileActivity extends BaseActivity implements MyActivityResultListener, MyRequestPermissionsResultListener {
    /**
     * Form state being edited: the gender listener writes gender, checkValidation copies the text
     * fields in, and the upload callback sets profile_photo_url.
     */
    private UserInfo mUserInfo = new UserInfo();
    /**
     * Set once an image is picked or cropped; a non-null value satisfies the photo check and makes
     * saveUser upload before saving.
     */
    private Uri mPhotoUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        commonInit();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.edit_profile));

        mUserInfo = ParseUtils.parseJsonObject(new Gson().toJson(Global.myInfo), UserInfo.class);

        // With no phone stored, the email row is shown instead of the phone row; neither value is
        // read back during validation, so both are sent as stored.
        if(TextUtils.isEmpty(mUserInfo.phone)) {
            findViewById(R.id.layoutEmail).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutPhone).setVisibility(View.GONE);
            setTextOnView(R.id.editEmail, mUserInfo.email);
        } else {
            findViewById(R.id.layoutEmail).setVisibility(View.GONE);
            findViewById(R.id.layoutPhone).setVisibility(View.VISIBLE);
            CountryCodePicker mCodePicker = (CountryCodePicker)findViewById(R.id.countryCodePicker);
            // The number field is registered before setFullNumber so the picker can put the local
            // part of the stored number into that field.
            mCodePicker.registerCarrierNumberEditText((EditText) findViewById(R.id.editPhoneNumber));
            mCodePicker.setFullNumber(mUserInfo.phone);
        }

        setTextOnView(R.id.editName, mUserInfo.name);
        setTextOnView(R.id.editSurname, mUserInfo.surname);
        setTextOnView(R.id.editUserName, mUserInfo.user_name);

        setTextOnView(R.id.txtBirthday, mUserInfo.birthday);

        RadioButton radioMale = (RadioButton)findViewById(R.id.radioMale);
        RadioButton radioFemale = (RadioButton)findViewById(R.id.radioFemale);
        RadioButton radioUndefined = (RadioButton)findViewById(R.id.radioUndefined);
        // One shared listener keeps the three buttons exclusive by hand: checking one clears the
        // other two and sets gender to 1 (male), 2 (female) or 0 (undefined); uncheck events are
        // ignored.
        CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) -> {
            if (isChecked) {
                if (buttonView == radioMale) {
                    radioFemale.setCheckedImmediately(false);
                    radioUndefined.setCheckedImmediately(false);
                    mUserInfo.gender = 1;
                } else if (buttonView == radioFemale) {
                    radioMale.setCheckedImmediately(false);
                    radioUndefined.setCheckedImmediately(false);
                    mUserInfo.gender = 2;
                } else if (buttonView == radioUndefined) {
                    radioMale.setCheckedImmediately(false);
                    radioFemale.setCheckedImmediately(false);
                    mUserInfo.gender = 0;
                }
            }
        };
        radioMale.setOnCheckedChangeListener(listener);
        radioFemale.setOnCheckedChangeListener(listener);
        radioUndefined.setOnCheckedChangeListener(listener);

        // The listeners are attached first, so this initial check passes through them; a stored
        // gender other than 1 or 2 checks the undefined button, which sets gender to 0.
        if (mUserInfo.gender == 1) radioMale.setChecked(true);
        else if (mUserInfo.gender == 2) radioFemale.setChecked(true);
        else radioUndefined.setChecked(true);

        // With no stored URL the default image stays, and checkValidation fails until a photo is
        // picked.
        if(!TextUtils.isEmpty(mUserInfo.profile_photo_url))
            showImage(mUserInfo.profile_photo_url, R.id.imgProfile, true);

        findViewById(R.id.layoutSelectPhoto).setOnClickListener(view -> selectProfilePhoto());
        findViewById(R.id.layoutBirthday).setOnClickListener(view -> showDatePicker());
        findViewById(R.id.cardSave).setOnClickListener(view -> saveUser());

        // These registrations send activity and permission results to onMyActivityResult and
        // onMyRequestPermissionsResult below.
        setMyActivityResultListener(this);
        setMyRequestPermissionsResultListener(this);
    }

    private void selectProfilePhoto() {
        MediaUtils.openImagePicker(this, true);
    }

    private void showDatePicker() {
        hideKeyboard();
        Calendar calendar = Calendar.getInstance();
        // The dialog opens on today's date minus 20 years and ignores the current birthday text.
        calendar.add(Calendar.YEAR, -20);
        DatePickerDialog mDatePickerDialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            Calendar newDate = Calendar.getInstance();
            // The dialog's zero-based month matches Calendar.set, so year 2003, month 0, day 5 is
            // formatted as "05.01.2003". Only the text view changes; checkValidation later reads
            // it into mUserInfo.birthday.
            newDate.set(year, month, dayOfMonth);
            SimpleDateFormat mSdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH );
            setTextOnView(R.id.txtBirthday, mSdf.format(newDate.getTime()));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        mDatePickerDialog.show();
    }

    /**
     * Runs the checks in order and stops at the first failure, shaking the view at fault. Fields
     * are copied into mUserInfo as they are checked, so a later failure still leaves earlier
     * fields updated. The birthday is copied without any check and may be empty.
     */
    private boolean checkValidation() {
        if(mPhotoUri == null && TextUtils.isEmpty(mUserInfo.profile_photo_url)) {
            setShakeAnimation(R.id.imgProfile);
            return false;
        }

        mUserInfo.name = getTextFromView(R.id.editName);
        if(TextUtils.isEmpty(mUserInfo.name)) {
            setShakeAnimation(R.id.editName);
            return false;
        }

        mUserInfo.surname = getTextFromView(R.id.editSurname);
        if(TextUtils.isEmpty(mUserInfo.surname)) {
            setShakeAnimation(R.id.editSurname);
            return false;
        }

        mUserInfo.birthday = getTextFromView(R.id.txtBirthday);

        mUserInfo.user_name = getTextFromView(R.id.editUserName);
        if(TextUtils.isEmpty(mUserInfo.user_name)) {
            setShakeAnimation(R.id.editUserName);
            return false;
        }

        // The order of the username checks decides the message: "ab c" is rejected for its space
        // before its length is checked, and "abc" is rejected by the length rule, with 4 passed to
        // the message.
        if(mUserInfo.user_name.contains(" ")) {
            setShakeAnimation(R.id.editUserName);
            showToast(R.string.alert_username_cannot_contain_spaces);
            return false;
        }

        if(mUserInfo.user_name.length() < 4){
            setShakeAnimation(R.id.editUserName);
            showToast(R.string.alert_min_characters, 4);
            return false;
        }

        if(!Utils.isAlphaNumeric(mUserInfo.user_name)) {
            setShakeAnimation(R.id.editUserName);
            showToast(R.string.alert_special_character_not_allowed);
            return false;
        }

        if(Utils.isValidEmail(mUserInfo.user_name)) {
            setShakeAnimation(R.id.editUserName);
            showToast(R.string.alert_username_can_not_be_email_format);
            return false;
        }

        return true;
    }

    private void saveUser() {
        if(!checkValidation())
            return;

        // The password sent with the edit comes from Global.myInfo.password after passing through
        // Utils.getMd5Encrypt.
        mUserInfo.password = Utils.getMd5Encrypt(Global.myInfo.password);

        // The upload runs first so the returned URL is in mUserInfo before editProfile is called.
        if(mPhotoUri != null)
            uploadProfilePhotoTask();
        else
            saveUserTask();
    }

    @Override
    public void activityFinish() {
        finish();
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // 203: crop result, 3000: image picker result
        if (requestCode == 203) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // For the crop request code, the result Uri is read through
                    // CropImage.getActivityResult.
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    mPhotoUri = result.getUri();
                    showImage(mPhotoUri, R.id.imgProfile, true);
                }
            }
        } else if (requestCode == 3000) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // If data is null, getData throws, and the catch below turns that into a toast
                    // instead of a crash.
                    Uri fileUri = data.getData();
                    if(fileUri != null) {
                        mPhotoUri = fileUri;
                        showImage(mPhotoUri, R.id.imgProfile, true);
                    }
                } catch (Exception e) {
                    showToast("Error occurs.");
                    e.printStackTrace();
                }
            } else if (resultCode == 64) {
                // On result code 64, the message that ImagePicker extracts from data is shown.
                showToast(ImagePicker.Companion.getError(data));
            }
        }
    }

    @Override
    public void onMyRequestPermissionsResult(int requestCode, boolean isGranted) {
        if(isGranted) {
            // Only a granted 1002 request reopens the picker; a denial does nothing.
            if (requestCode == 1002) {
                selectProfilePhoto();
            }
        }
    }

    // -------- Web Service /////////
    private void uploadProfilePhotoTask(){
        showProgressDialog();
        // The name is built from the validated username, so "abcd" becomes "abcd_profile.jpg" in
        // "UserProfilePhotos".
        String fileName = String.format(Locale.ENGLISH, "%s_profile.jpg", mUserInfo.user_name);
        mApp.uploadFileTask("UserProfilePhotos", fileName, mPhotoUri, imgUrl -> {
            // An empty URL ends the save here; mPhotoUri is kept, so the next save tries the
            // upload again.
            if(TextUtils.isEmpty(imgUrl)) {
                hideProgressDialog();
                return;
            }
            mUserInfo.profile_photo_url = imgUrl;
            // saveUserTask shows the progress dialog again, and its callback is what hides it.
            saveUserTask();
        });
    }

    private void saveUserTask() {
        showProgressDialog();
        mApp.callFunctionTask("editProfile", mUserInfo, (isSuccess, res) -> {
            hideProgressDialog();
            // On failure the dialog closes and the screen stays open with the edits in place;
            // Global.myInfo is replaced only on success.
            if(isSuccess) {
                Global.myInfo = mUserInfo;
                showToast(R.string.alert_update_successful);
                finish();
            }
        });
    }
}
