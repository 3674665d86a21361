/*
 * Robolectric tests of sign-up. signUp goes from the login screen through the terms screen to the
 * e-mail/phone form. enterCode types a verification code into the code view. fillProfile answers
 * the photo picker with a file, fills in the names, taps sign-up and runs until a condition given
 * by the caller holds. Results are checked against Firestore's user_detail documents through
 * user(), which requires exactly one match per user name. The e-mail test also fakes the contacts
 * provider so the welcome screen can match numbers and e-mails to existing accounts.
 */
package com.branofen.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.branofen.android.activities.HomeActivity;
import com.branofen.android.activities.LoginActivity;
import com.branofen.android.activities.RegisterActivity;
import com.branofen.android.activities.RegisterOptionActivity;
import com.branofen.android.activities.RegisterWithEmailPhoneActivity;
import com.branofen.android.activities.WelcomeActivity;
import com.branofen.android.global.Global;
import com.branofen.android.global.Utils;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Before
    public void startAsGuest() {
        // Each test starts signed out from an empty store, which the checks that Global.myId is
        // empty rely on.
        Host.startAsGuest();
    }

    /**
     * J4: Sign up, accept the terms, confirm the e-mail code, register as a user; the welcome screen lists each contact who
     * uses the app once (a number saved with a leading 0 matches too); its follow is sent on leaving.
     */
    @Test
    public void registersUserWithEmailCode() throws IOException {
        String org = Host.account("welcomeorg1", true).user_id;
        // The organizer gets an event_count of 1000. contactRows expects the welcome suggestions
        // to start with this account.
        FirebaseFirestore.getInstance().collection("user_detail").document(org).update("event_count", 1000L);
        // Two existing accounts get full international phone numbers for the contact matching
        // below.
        for (String[] friend : new String[][]{{"welcomefr1", "+4915123450091"}, {"welcomefr2", "+4915123450092"}}) {
            FirebaseFirestore.getInstance().collection("user_detail").document(Host.account(friend[0], false).user_id).update("phone", friend[1]);
        }
        Host host = new Host();
        Activity form = signUp(host);
        Host.type(form, R.id.editEmail, "newreg1@example.com");
        Host.type(form, R.id.editPassword, "secret7");
        Host.type(form, R.id.editConfirmPassword, "secret7");
        Host.click(form, R.id.cardSendVerifyCode);
        // The condition ignores its argument and waits until the code layout on the form becomes
        // visible.
        host.runUntil(form, a -> form.findViewById(R.id.layoutVerifyCode).getVisibility() == View.VISIBLE);
        // Types the code the backend generated for this e-mail, read from
        // Backend.lastVerificationCode.
        enterCode(form, Backend.lastVerificationCode);
        Activity option = host.runUntil(form, a -> a instanceof RegisterOptionActivity);
        Host.click(option, R.id.cardSingleUser);
        // run returns the screen that tapping single user opened, and that screen is passed to
        // fillProfile.
        Activity register = host.run(option, 200);
        Activity welcome = fillProfile(host, register, "newreg1", a -> a instanceof WelcomeActivity);

        assertTrue(welcome.getClass().getName(), welcome instanceof WelcomeActivity);
        DocumentSnapshot doc = user("newreg1");
        assertEquals("newreg1@example.com", doc.getString("email"));
        assertEquals(doc.getId(), Global.myId);
        assertTrue(Host.texts(welcome).contains("newreg1"));
        // one contact: welcomefr1's number in national form, welcomefr2's number and e-mail
        contacts(welcome, ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts._ID, "7");
        // Removing the spaces from "0151 2345 0091" gives 015123450091. Replacing the leading 0
        // with +49 gives +4915123450091, the first friend's stored number. The second number has
        // the same form without spaces.
        contacts(welcome, Phone.CONTENT_URI, Phone.NUMBER, "0151 2345 0091", "015123450092");
        contacts(welcome, Email.CONTENT_URI, Email.DATA, "welcomefr2@example.com");
        // Confirms the dialog open at this point, after all three faked cursors are in place.
        Host.confirm();
        // contact matches are listed above the suggestions, which start with welcomeorg1
        host.runUntil(welcome, a -> contactRows(a).contains("welcomefr1"));
        List<String> matched = contactRows(welcome);
        // Each account must be listed once, even though welcomefr2 matches by both phone and
        // e-mail.
        assertEquals(matched.toString(), 1, Collections.frequency(matched, "welcomefr1"));
        assertEquals(matched.toString(), 1, Collections.frequency(matched, "welcomefr2"));

        host.runUntil(welcome, a -> PostReactionTest.row(a, R.id.recyclerView, "welcomeorg1") != null);
        PostReactionTest.row(welcome, R.id.recyclerView, "welcomeorg1").findViewById(R.id.layoutFollow).performClick();
        welcome.onBackPressed();
        // Polls the stored document after leaving the screen until follower_count reads Long 1.
        host.runUntil(welcome, a -> Long.valueOf(1).equals(user("welcomeorg1").get("follower_count")));
        assertEquals(1L, user("welcomeorg1").get("follower_count"));
    }

    /** J4: by phone SMS code as an organizer: the account awaits approval (-1014) and cannot log in until approved. */
    @Test
    public void organizerByPhoneAwaitsApproval() throws IOException {
        Host host = new Host();
        Activity form = signUp(host);
        ((com.google.android.material.tabs.TabLayout) form.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The number is typed without a country code. The stored phone is later expected to read
        // +4915123450017.
        Host.type(form, R.id.editPhoneNumber, "15123450017");
        Host.click(form, R.id.cardSendVerifyCode);
        host.runUntil(form, a -> form.findViewById(R.id.layoutVerifyCode).getVisibility() == View.VISIBLE);
        // Types the SMS code recorded in PhoneAuthProvider.lastSentCode for this number.
        enterCode(form, PhoneAuthProvider.lastSentCode);
        Activity option = host.runUntil(form, a -> a instanceof RegisterOptionActivity);
        Host.click(option, R.id.cardOrganizer);
        Host.confirm();
        Activity register = host.run(option, 200);
        // The phone path has asked for no password so far, so this account's password is typed on
        // the registration screen.
        Host.type(register, R.id.editPassword, "secret8");
        Host.type(register, R.id.editConfirmPassword, "secret8");
        String awaiting = register.getString(R.string.alert_organizer_register);
        // Checks that the expected message is the approval notice, by the substring "approv".
        assertTrue(awaiting, awaiting.contains("approv"));
        // Runs until the app shows a dialog with that message, not until another screen opens.
        fillProfile(host, register, "neworg1", a -> awaiting.equals(Host.dialogMessage()));
        assertEquals(awaiting, Host.dialogMessage());
        Host.confirm();
        Activity home = host.run(register, 500);
        assertTrue(home.getClass().getName(), home instanceof HomeActivity);
        // After the approval notice, Home opens while no user is signed in, so Global.myId is
        // empty.
        assertEquals("", Global.myId);
        assertEquals("+4915123450017", user("neworg1").getString("phone"));

        Activity login = host.start(new Intent(home, LoginActivity.class));
        assertTrue(logIn(host, login) instanceof LoginActivity);
        // Logging in as an organizer who is not yet approved shows this fixed English toast.
        assertEquals("User is not approved yet.", ShadowToast.getTextOfLatestToast());
        // Setting is_approved on the stored document lets the next login with the same credentials
        // succeed.
        user("neworg1").getReference().update("is_approved", true);
        assertTrue(logIn(host, login) instanceof HomeActivity);
        assertEquals(user("neworg1").getId(), Global.myId);
    }

    /** A taken e-mail (-1001) or user name (-1003) is refused at registration with the app's message; a retry keeps the password. */
    @Test
    public void refusesDuplicateEmailOrUserName() throws IOException {
        Host.account("takenname", false);
        Host host = new Host();
        Activity register = null;
        // Each row holds an e-mail, a user name and the name of the string resource for the
        // expected refusal.
        for (String[] c : new String[][]{{"takenname@example.com", "freename1", "alert_email_already_exist"},
                {"free2@example.com", "takenname", "alert_username_already_exist"}}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)
                    .putExtra("EXTRA_JSON", "{\"email\":\"" + c[0] + "\",\"password\":\"secret9\"}");
            register = host.start(intent);
            int toasts = ShadowToast.shownToastCount();
            // Runs until a new toast appears, which is how a refusal shows.
            Activity after = fillProfile(host, register, c[1], a -> ShadowToast.shownToastCount() > toasts);
            assertTrue(after instanceof RegisterActivity);
            // Looks up the resource id from its name, because the table holds the names as text.
            int id = register.getResources().getIdentifier(c[2], "string", register.getPackageName());
            assertEquals(register.getString(id), ShadowToast.getTextOfLatestToast());
        }
        // Only the original account has that name, so neither refused attempt wrote a user
        // document.
        assertEquals(1, FirebaseFirestore.getInstance().collection("user_detail").whereEqualTo("user_name", "takenname")
                .get().getResult().getDocuments().size());
        assertEquals("", Global.myId);

        // Retries on the last refused screen with only the user name changed. The stored password
        // must match Utils.getMd5Encrypt of the password from the intent extra.
        Host.type(register, R.id.editUserName, "freename2");
        Host.click(register, R.id.cardSignUp);
        host.runUntil(register, a -> a instanceof WelcomeActivity);
        assertEquals(Utils.getMd5Encrypt("secret9"), user("freename2").getString("password"));
    }

    // Login, Sign up, accept the terms (request 3018): the e-mail/phone form opens.
    private static Activity signUp(Host host) {
        Activity login = host.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        Host.click(login, R.id.txtSignUp);
        // answer passes the terms screen that Sign up started to the lambda, which taps Accept.
        host.answer(login, terms -> Host.click(terms, R.id.btnAccept));
        Activity form = host.run(login, 300);
        assertTrue(form.getClass().getName(), form instanceof RegisterWithEmailPhoneActivity);
        return form;
    }

    // Picks a profile photo, fills the names and signs up; runs until done.
    private static Activity fillProfile(Host host, Activity register, String userName, java.util.function.Predicate<Activity> done)
            throws IOException {
        Host.click(register, R.id.layoutSelectPhoto);
        // Takes the picker intent that the photo tap started, so the test can answer it without
        // opening a picker.
        ShadowActivity.IntentForResult pick = shadowOf(register).getNextStartedActivityForResult();
        File photo = File.createTempFile("face", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // Answers with RESULT_OK and the temporary file's uri as the data.
        shadowOf(register).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Host.type(register, R.id.editName, "Nora");
        Host.type(register, R.id.editSurname, "Reg");
        Host.type(register, R.id.editUserName, userName);
        Host.click(register, R.id.cardSignUp);
        // The caller's predicate decides what counts as done: a next screen, a dialog message or a
        // new toast.
        return host.runUntil(register, done);
    }

    private static Activity logIn(Host host, Activity login) {
        Host.type(login, R.id.editUsernameOrEmail, "neworg1");
        Host.type(login, R.id.editPassword, "secret8");
        int toasts = ShadowToast.shownToastCount();
        Host.click(login, R.id.cardLogin);
        // Runs until another screen opens or a new toast shows, so both success and refusal end
        // the wait.
        return host.runUntil(login, a -> a != login || ShadowToast.shownToastCount() > toasts);
    }

    private static List<String> contactRows(Activity welcome) {
        List<String> texts = Host.texts(welcome);
        // Keeps only the texts before the first welcomeorg1. For example, [a, b, welcomeorg1, c]
        // gives [a, b]. If welcomeorg1 is absent, indexOf returns -1 and Math.max turns the result
        // into an empty list.
        return texts.subList(0, Math.max(0, texts.indexOf("welcomeorg1")));
    }

    // The phone's contacts app answers the query of the uri with these rows.
    private static void contacts(Activity activity, Uri uri, String column, String... values) {
        RoboCursor cursor = new RoboCursor();
        // A one-column cursor with one row per value. setCursor returns it for queries on exactly
        // this uri.
        cursor.setColumnNames(List.of(column));
        cursor.setResults(Arrays.stream(values).map(v -> new Object[]{v}).toArray(Object[][]::new));
        shadowOf(activity.getContentResolver()).setCursor(uri, cursor);
    }

    private static void enterCode(Activity form, String code) {
        ((EditText) ((ViewGroup) form.findViewById(R.id.smsConfirmView)).getChildAt(0)).setText(code);
        Host.idle(300);
    }

    private static DocumentSnapshot user(String userName) {
        List<DocumentSnapshot> docs = FirebaseFirestore.getInstance().collection("user_detail")
                .whereEqualTo("user_name", userName).get().getResult().getDocuments();
        // Any count other than one fails the test, so a duplicated user name is caught here as
        // well.
        assertEquals(1, docs.size());
        return docs.get(0);
    }
}
