/*
 * Edits the current user's organizer profile: name, tax code, address, phone, payout account and
 * description. initView fills the fields from Global.myInfo. The address comes back from the place
 * picker through onMyActivityResult. Saving checks the fields in screen order, shakes the first
 * invalid one and stops there; when all pass, "editOrganizer" is called and the screen closes on
 * success.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.LocationUtils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.structures.UserInfo;
import com.hbb20.CountryCodePicker;

import org.iban4j.BicUtil;
import org.iban4j.IbanUtil;

public class EditOrganizerActivity extends BaseActivity implements MyActivityResultListener {

    /**
     * Replaced in initView by the Global.myInfo reference, so validation writes its values
     * straight into that shared object, even when a later check fails.
     */
    private UserInfo mUserInfo = new UserInfo();
    private CountryCodePicker countryCodePickerOrganizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_organizer);
        commonInit();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.edit_club));
        findViewById(R.id.txtOrganizerAddress).setOnClickListener(v -> LocationUtils.showPlacePicker(EditOrganizerActivity.this));
        findViewById(R.id.cardSave).setOnClickListener(view -> saveUserTask());

        mUserInfo = Global.myInfo;
        countryCodePickerOrganizer = findViewById(R.id.countryCodePickerOrganizer);
        // Links the picker to the number field, so getFullNumberWithPlus returns the country code
        // and number together.
        countryCodePickerOrganizer.registerCarrierNumberEditText((EditText) findViewById(R.id.editOrganizerPhoneNumber));
        // The default country is set first, then any stored phone is applied with setFullNumber.
        countryCodePickerOrganizer.setCountryForNameCode("DE");

        setTextOnView(R.id.editOrganizerName, mUserInfo.organizer_name);
        setTextOnView(R.id.editTaxCode, mUserInfo.tax_code);
        setTextOnView(R.id.txtOrganizerAddress, mUserInfo.organizer_address);
        if (!TextUtils.isEmpty(mUserInfo.organizer_phone))
            countryCodePickerOrganizer.setFullNumber(mUserInfo.organizer_phone);
        setTextOnView(R.id.editCardName, mUserInfo.card_name);
        setTextOnView(R.id.editCardNumber, mUserInfo.card_number);
        setTextOnView(R.id.editCardBIC, mUserInfo.card_bic);
        setTextOnView(R.id.editOrganizerDescription, mUserInfo.organizer_description);

        setMyActivityResultListener(this);
    }

    private boolean checkValidation() {
        // Each value is copied into mUserInfo before it is checked, so fields checked before the
        // first failure keep their new values.
        mUserInfo.is_organizer = true;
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

        // The raw number text must be non-empty, but the stored value is the full number with its
        // plus prefix.
        if (TextUtils.isEmpty(getTextFromView(R.id.editOrganizerPhoneNumber))) {
            setShakeAnimation(R.id.layoutOrganizerPhone);
            return false;
        }
        mUserInfo.organizer_phone = countryCodePickerOrganizer.getFullNumberWithPlus();

        mUserInfo.card_name = getTextFromView(R.id.editCardName);
        if (TextUtils.isEmpty(mUserInfo.card_name)) {
            setShakeAnimation(R.id.editCardName);
            return false;
        }
        mUserInfo.card_number = getTextFromView(R.id.editCardNumber);
        if (TextUtils.isEmpty(mUserInfo.card_number)) {
            setShakeAnimation(R.id.editCardNumber);
            return false;
        }
        try {
            // IbanUtil.validate throws for an invalid IBAN, and any exception shakes the account
            // number field.
            IbanUtil.validate(mUserInfo.card_number);
        } catch (Exception e) {
            e.printStackTrace();
            setShakeAnimation(R.id.editCardNumber);
            return false;
        }

        mUserInfo.card_bic = getTextFromView(R.id.editCardBIC);
        if (TextUtils.isEmpty(mUserInfo.card_bic)) {
            setShakeAnimation(R.id.editCardBIC);
            return false;
        }
        try {
            // Same rule for the BIC, using BicUtil.validate.
            BicUtil.validate(mUserInfo.card_bic);
        } catch (Exception e) {
            e.printStackTrace();
            setShakeAnimation(R.id.editCardBIC);
            return false;
        }

        mUserInfo.organizer_description = getTextFromView(R.id.editOrganizerDescription);
        if (TextUtils.isEmpty(mUserInfo.organizer_description)) {
            setShakeAnimation(R.id.editOrganizerDescription);
            return false;
        }

        return true;
    }

    @Override
    public void activityFinish() {
        finish();
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result under request code 2002 updates the address text, taken from
        // Global.locationInfo.
        if (requestCode == 2002 && resultCode == RESULT_OK) {
            setTextOnView(R.id.txtOrganizerAddress, Global.locationInfo.address);
        }
    }

    private void saveUserTask() {
        if (!checkValidation())
            return;

        showProgressDialog();
        // On failure, the dialog is hidden and the screen stays open for another try.
        mApp.callFunctionTask("editOrganizer", mUserInfo, (isSuccess, result) -> {
            hideProgressDialog();
            if (isSuccess) {
                showToast(R.string.alert_update_successful);
                finish();
            }
        });
    }
}
