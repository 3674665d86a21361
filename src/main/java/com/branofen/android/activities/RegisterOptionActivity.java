/*
 * Lets a signing-up user choose a single-user or organizer account, then passes the user info as
 * JSON to RegisterActivity. The info comes from the launching intent or starts empty; the
 * organizer choice needs a dialog confirmation first.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.branofen.android.R;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.structures.UserInfo;
import com.google.gson.Gson;

public class RegisterOptionActivity extends BaseLoginActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_option);
        commonInit();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.select_account_type));

        // Falls back to an empty UserInfo so gotoRegisterActivity can set is_organizer without a
        // null check.
        mUserInfo = ParseUtils.parseJsonObject(getIntent(), UserInfo.class);
        if(mUserInfo == null) mUserInfo = new UserInfo();

        findViewById(R.id.cardSingleUser).setOnClickListener(v -> gotoRegisterActivity(false));
        // Organizer registration proceeds only from the dialog's button callback.
        findViewById(R.id.cardOrganizer).setOnClickListener(v -> showAlertDialog(R.string.desc_create_your_own_fan, (dialog, which) -> gotoRegisterActivity(true)));
        findViewById(R.id.txtTerms).setOnClickListener(v -> startActivity(new Intent(this, TermsActivity.class)));
    }

    private void gotoRegisterActivity(boolean isOrganizer){
        mUserInfo.is_organizer = isOrganizer;
        Intent goRegisterActivity = new Intent(RegisterOptionActivity.this, RegisterActivity.class);
        // The whole user info, including the flag just set, travels as JSON under EXTRA_JSON.
        goRegisterActivity.putExtra("EXTRA_JSON", new Gson().toJson(mUserInfo));
        startActivity(goRegisterActivity);
    }

    @Override
    public void activityFinish() {
        // Leaving this screen calls deleteFirebaseUser, then replaces this activity with
        // LoginActivity.
        deleteFirebaseUser();
        finish();
        startActivity(new Intent(this, LoginActivity.class));
    }
}
