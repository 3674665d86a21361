package com.branofen.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.branofen.android.activities.ForgotPasswordActivity;
import com.branofen.android.activities.HomeActivity;
import com.branofen.android.activities.LoginActivity;
import com.branofen.android.global.Global;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.UserInfo;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Before
    public void startAsGuest() {
        // Runs before each test, so no account or saved data from an earlier test is signed in.
        Host.startAsGuest();
    }

    /** J5: from Login, "Forgot password", the e-mailed code, a new password: the user logs in with it. */
    @Test
    public void resetsPasswordByEmailCode() {
        UserInfo user = Host.account("forgot1", false);
        Host host = new Host();
        Activity login = host.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        Host.click(login, R.id.txtForgotPassword);
        // run follows the intent the click started, so the activity it returns is the new screen
        // rather than the login screen.
        Activity forgot = host.run(login, 200);
        assertTrue(forgot instanceof ForgotPasswordActivity);
        Host.type(forgot, R.id.editEmail, user.email);
        // The supplier is read only after the code layout shows, so Backend.lastVerificationCode
        // holds the code sent for this request.
        sendAndEnterCode(host, forgot, () -> Backend.lastVerificationCode);
        Host.type(forgot, R.id.editNewPassword, "fresh12");
        Host.click(forgot, R.id.cardResetPassword);
        // A successful reset finishes the screen; runUntil gives up after 100 rounds of 200 ms.
        host.runUntil(forgot, a -> forgot.isFinishing());
        assertEquals(forgot.getString(R.string.alert_update_successful), ShadowToast.getTextOfLatestToast());

        // The login activity stays alive behind the finished screen, so its fields can be filled
        // straight away.
        Host.type(login, R.id.editUsernameOrEmail, user.email);
        Host.type(login, R.id.editPassword, "fresh12");
        Host.click(login, R.id.cardLogin);
        // runUntil returns whatever activity run switched to once login started another screen.
        assertTrue(host.runUntil(login, a -> a != login) instanceof HomeActivity);
        assertEquals(user.user_id, Global.myId);
    }

    /** A wrong code is refused; by SMS the user name must belong to that phone (-1006), else nothing changes. */
    @Test
    public void refusesWrongCodeAndForeignPhone() {
        UserInfo owner = Host.account("forgot2", false), other = Host.account("forgot3", false);
        // The phone tab below types the same digits without the leading +49; only the owner's
        // document gets a phone.
        FirebaseFirestore.getInstance().collection("user_detail").document(owner.user_id).update("phone", "+4915123450023");
        Host host = new Host();
        Activity forgot = host.start(new Intent(RuntimeEnvironment.getApplication(), ForgotPasswordActivity.class));
        Host.type(forgot, R.id.editEmail, owner.email);
        // Always differs from the sent code: a sent "000000" gives "111111", and any other code
        // gives "000000".
        sendAndEnterCode(host, forgot, () -> "000000".equals(Backend.lastVerificationCode) ? "111111" : "000000");
        assertEquals(forgot.getString(R.string.alert_incorrect_verification_code), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, forgot.findViewById(R.id.layoutResetPassword).getVisibility());

        ((TabLayout) forgot.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // getTabAt(1) is the second tab, the phone path.
        Host.type(forgot, R.id.editPhoneNumber, "15123450023");
        sendAndEnterCode(host, forgot, () -> PhoneAuthProvider.lastSentCode);
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.layoutUserName).getVisibility());
        Host.type(forgot, R.id.editNewPassword, "fresh34");
        // The other account has no phone set, so the reset is refused and only the toast ends the
        // wait.
        reset(host, forgot, "forgot3");
        assertEquals(forgot.getString(R.string.alert_phone_not_exist), ShadowToast.getTextOfLatestToast());
        reset(host, forgot, "forgot2");
        // Passwords are stored as MD5 hashes, so the refused account keeps the hash made by
        // Host.account.
        assertEquals(Utils.getMd5Encrypt("secret1"), password(other));
        assertEquals(Utils.getMd5Encrypt("fresh34"), password(owner));
        assertTrue(forgot.isFinishing());
    }

    /**
     * Expects the e-mail or phone field to be filled already; the idle lets the screen react to
     * the typed code before the caller checks it.
     */
    private static void sendAndEnterCode(Host host, Activity forgot, java.util.function.Supplier<String> code) {
        Host.click(forgot, R.id.cardSendVerifyCode);
        host.runUntil(forgot, a -> forgot.findViewById(R.id.layoutVerifyCode).getVisibility() == View.VISIBLE);
        ((EditText) ((ViewGroup) forgot.findViewById(R.id.smsConfirmView)).getChildAt(0)).setText(code.get());
        Host.idle(300);
    }

    private static void reset(Host host, Activity forgot, String userName) {
        Host.type(forgot, R.id.editUserName, userName);
        // Counting toasts before the click makes the wait end on a new toast even when its text
        // matches the previous one.
        int toasts = ShadowToast.shownToastCount();
        Host.click(forgot, R.id.cardResetPassword);
        host.runUntil(forgot, a -> ShadowToast.shownToastCount() > toasts);
    }

    /**
     * Reads the stored hash from user_detail directly, not through the app.
     */
    private static String password(UserInfo user) {
        return FirebaseFirestore.getInstance().collection("user_detail").document(user.user_id).get().getResult().getString("password");
    }
}
