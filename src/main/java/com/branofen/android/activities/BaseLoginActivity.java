/*
 * Shared sign-in logic for login and registration screens. loginTask sends the identifier and
 * hashed password to the loginUser server function. On success loginSuccess saves the user and
 * opens home; on failure the next step depends on the subclass. mUserInfo carries details
 * collected so far into registration and picks which Firebase account may be deleted.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.text.TextUtils;

import com.branofen.android.App;
import com.branofen.android.R;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseLoginActivity extends BaseActivity {

    public UserInfo mUserInfo = new UserInfo();

    //======================================================================================================================================
    // global methods
    //======================================================================================================================================
    public void signOutFromFirebase() {
        FirebaseUser firebaseUser = mFirebaseAuth.getCurrentUser();
        if (firebaseUser != null)
            mFirebaseAuth.signOut();
    }

    /**
     * The Firebase account is deleted only when its email equals mUserInfo.email, which prevents
     * removing some other signed-in account.
     */
    public void deleteFirebaseUser() {
        FirebaseUser firebaseUser = mFirebaseAuth.getCurrentUser();
        if (firebaseUser != null && mUserInfo != null && !TextUtils.isEmpty(mUserInfo.email)) {
            String email = firebaseUser.getEmail();
            if (mUserInfo.email.equals(email)) {
                firebaseUser.delete();
                mFirebaseAuth.signOut();
            }
        }
    }

    /**
     * Finishes this screen and passes mUserInfo as JSON in EXTRA_JSON, the same extra the event
     * screens read.
     */
    public void gotoRegisterOptionActivity() {
        finish();

        Intent intent = new Intent(mContext, RegisterOptionActivity.class);
        intent.putExtra("EXTRA_JSON", new Gson().toJson(mUserInfo));
        startActivity(intent);
    }

    /**
     * type is passed straight on to gotoHomeActivity. The user and id are saved before the status
     * update so later calls see the new user.
     */
    public void loginSuccess(UserInfo userInfo, Integer... type) {
        if (userInfo == null)
            showToast(R.string.fui_error_unknown);
        else {
            PaperUtils.setMyUserInfo(userInfo);
            PaperUtils.setMyId(userInfo.user_id);
            
            mApp.updateUserStatusTask(true);
            gotoHomeActivity(type);
        }
    }

    public void loginTask(String fieldPath, String value, String password) {
        if (TextUtils.isEmpty(value)) {
            showToast("The email address or phone number is invalid");
            return;
        }

        Map<String, Object> param = new HashMap<>();
        param.put("fieldPath", fieldPath);
        param.put("value", value);
        // Only the MD5 hash is sent. An empty password is sent as "", and a failure with an empty
        // password goes to registration.
        param.put("password", TextUtils.isEmpty(password) ? "" : Utils.getMd5Encrypt(password));

        showProgressDialog();
        mApp.callFunctionTask("loginUser", param, (task, event) -> {
            hideProgressDialog();

            if (task) {
                UserInfo userInfo = ParseUtils.parseJsonObject(event.toString(), UserInfo.class);
                if (userInfo != null)
                    loginSuccess(userInfo);
				else
					showAlertDialog(getString(R.string.alert_your_account_has_been_deleted) + "\n" + event.toString());
            } else if (this instanceof LoginActivity) {
                if (TextUtils.isEmpty(password))
                    gotoRegisterOptionActivity();
                else if (event instanceof Integer) {
                    int errCode = (int) event;
                    if (errCode == App.RESULT_EMAIL_NOT_EXIST)
                        showToast(R.string.alert_email_not_exist);
                    else if (errCode == App.RESULT_USERNAME_NOT_EXIST)
                        showToast(R.string.alert_username_not_exist);
                }
            } else if (this instanceof RegisterWithEmailPhoneActivity) {
                gotoRegisterOptionActivity();
            }
        });
    }
}
