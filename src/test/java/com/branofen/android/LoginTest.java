package com.branofen.android;

import android.app.Activity;

import com.branofen.android.activities.HomeActivity;
import com.branofen.android.activities.LoginActivity;
import com.branofen.android.activities.RegisterOptionActivity;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.structures.UserInfo;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.AuthCredential;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.paperdb.Paper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Paper's book outlives a test's files folder, so each test starts from an empty store: a guest. */
    @Before
    public void startAsGuest() {
        Host.startAsGuest();
    }

    /** Home as a guest, then the login screen that bottom bar item 5 opens. */
    private static Activity loginScreen(Host host) {
        Activity home = host.run(host.start(Host.launcherIntent()), 3000);
        Host.click(home, R.id.layoutBottomMenu5);
        Activity login = host.run(home, 200);
        assertTrue(login.getClass().getName(), login instanceof LoginActivity);
        return login;
    }

    /**
     * Types both fields and taps Login, then runs until another screen comes up or a new toast
     * shows; the refusal test uses the screen it returns.
     */
    private static Activity login(Host host, Activity login, String name, String password) {
        Host.type(login, R.id.editUsernameOrEmail, name);
        Host.type(login, R.id.editPassword, password);
        // Counted before the tap so that only a toast from this attempt ends the wait. The refusal
        // test reuses one login screen three times, so an earlier toast must not count.
        int toasts = ShadowToast.shownToastCount();
        Host.click(login, R.id.cardLogin);
        return host.runUntil(login, a -> a != login || ShadowToast.shownToastCount() > toasts);
    }

    /** J3: log in by user name and password from bottom bar item 5; the user is saved with Paper and Home opens. */
    @Test
    public void logsInWithUserNameAndPassword() {
        UserInfo user = Host.account("loginuser1", false);
        Host host = new Host();
        Activity next = login(host, loginScreen(host), "loginuser1", "secret1");
        assertTrue(next.getClass().getName(), next instanceof HomeActivity);
        assertEquals(user.user_id, Global.myId);
        assertEquals("loginuser1", PaperUtils.getMyUserInfo().user_name);
    }

    /** J3: Google sign-in of a known e-mail logs in; Facebook sign-in of an unknown e-mail goes on to registration. */
    @Test
    public void signsInWithGoogleOrFacebook() {
        UserInfo user = Host.account("loginuser2", false);
        Host host = new Host();
        Activity login = loginScreen(host);
        AuthUI.setTestAccount(new AuthCredential("google.com", "g-loginuser2", user.email, null, "Ann Lee"));
        Activity next = signIn(host, login, R.id.cardGoogle);
        assertTrue(next.getClass().getName(), next instanceof HomeActivity);
        assertEquals(user.user_id, Global.myId);

        // Resets the store to a guest because the Google sign-in above left a user signed in.
        // Without this, the Facebook run would not start signed out.
        startAsGuest();
        login = loginScreen(host);
        AuthUI.setTestAccount(new AuthCredential("facebook.com", "f-newface", "newface@example.com", null, "New Face"));
        next = signIn(host, login, R.id.cardFacebook);
        // Cleared before the asserts, so a failing assert below still leaves no test account set.
        AuthUI.setTestAccount(null);
        assertTrue(next.getClass().getName(), next instanceof RegisterOptionActivity);
        assertTrue(next.getIntent().getStringExtra("EXTRA_JSON").contains("newface@example.com"));
        // An unknown e-mail goes on to registration without logging in, so the id stays empty, as
        // it is for a guest.
        assertEquals("", Global.myId);
    }

    /** Wrong password (-1007), unknown e-mail (-1004) and unknown user name (-1005) are refused with the app's messages. */
    @Test
    public void refusesWrongPasswordAndUnknownAccounts() {
        UserInfo user = Host.account("loginuser3", false);
        Host host = new Host();
        Activity login = loginScreen(host);
        assertTrue(login(host, login, user.email, "wrong1") instanceof LoginActivity);
        assertEquals(login.getString(R.string.fui_error_invalid_password), ShadowToast.getTextOfLatestToast());
        assertTrue(login(host, login, "nobody3@example.com", "secret1") instanceof LoginActivity);
        assertEquals(login.getString(R.string.alert_email_not_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(login(host, login, "nobody3", "secret1") instanceof LoginActivity);
        assertEquals(login.getString(R.string.alert_username_not_exist), ShadowToast.getTextOfLatestToast());
        assertEquals("", Global.myId);
    }

    /** Taps a sign-in button, lets the sign-in screen (request 2001) answer, and runs until the app moves on. */
    private static Activity signIn(Host host, Activity login, int button) {
        Host.click(login, button);
        // The sign-in screen is started for a result with request code 2001. The answer below
        // replies to that request.
        assertEquals(2001, shadowOf(login).peekNextStartedActivityForResult().requestCode);
        host.answer(login, signIn -> { });
        return host.runUntil(login, a -> a != login);
    }
}
