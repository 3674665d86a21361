/*
 * Robolectric tests for the settings screens: profile editing, push switches, the Instagram
 * account, the private switch, password, e-mail, account deletion and organizer data. Each test
 * signs in a fresh account, starts a screen through Host and acts on its views and dialogs. It
 * then reads the user_detail or follow_new document to check what was stored.
 * Backend.lastVerificationCode gives the last e-mail code, so the code dialog can be fed a wrong
 * or a right value.
 */
package com.branofen.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.branofen.android.activities.EditOrganizerActivity;
import com.branofen.android.activities.EditProfileActivity;
import com.branofen.android.activities.HomeActivity;
import com.branofen.android.activities.LoginActivity;
import com.branofen.android.activities.ProfileActivity;
import com.branofen.android.activities.PushNotificationsSettingActivity;
import com.branofen.android.activities.SelectLocationActivity;
import com.branofen.android.activities.SettingsActivity;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.UserInfo;
import com.fraggjkee.smsconfirmationview.SmsConfirmationView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** J6: own profile -> Settings: edit the profile, a push switch, Instagram and the private switch, then log out. */
    @Test
    public void settingsFromOwnProfileThenLogout() {
        // The path through the own profile needs a photo; see signInWithPhoto.
        UserInfo me = signInWithPhoto(Host.account(Host.unique("set"), false));
        Host host = new Host();
        Activity profile = host.start(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
        Host.click(profile, R.id.txtSettings);
        Activity settings = host.run(profile, 300);
        assertTrue(settings instanceof SettingsActivity);

        // a gender picked and left unsaved stays out of the profile
        int gender = Global.myInfo.gender;
        // The editor is opened once only to change the gender and leave without saving;
        // Global.myInfo must keep the old value.
        Host.click(settings, R.id.layoutEditProfile);
        Activity left = host.run(settings, 300);
        // With gender 2 the male radio is clicked, with any other value the female one.
        Host.click(left, gender == 2 ? R.id.radioMale : R.id.radioFemale);
        host.close(left);
        assertEquals(gender, Global.myInfo.gender);

        Host.click(settings, R.id.layoutEditProfile);
        Activity edit = host.run(settings, 300);
        assertTrue(edit instanceof EditProfileActivity);
        Host.type(edit, R.id.editName, "Anna");
        Host.type(edit, R.id.editSurname, "Berg");
        Host.click(edit, R.id.cardSave);
        Host.await(edit::isFinishing);
        // Saving must write name to Firestore and also update the in-memory Global.myInfo.
        assertEquals("Anna", user(me.user_id).getString("name"));
        assertEquals("Anna", Global.myInfo.name);

        Host.click(settings, R.id.layoutPushNotifications);
        Activity push = host.run(settings, 500);
        assertTrue(push instanceof PushNotificationsSettingActivity);
        // The likes switch toggled here is what later shows in follow_new as is_block_like_push
        // true, with the comment switch still false.
        Host.click(push, R.id.switchLikes);
        host.close(push);

        Host.click(settings, R.id.layoutSetInstagram);
        ((EditText) Host.dialogWith(R.id.editAccount).findViewById(R.id.editAccount)).setText("anna.berg");
        Host.clickInDialog(R.id.btnOK);
        Host.await(() -> "anna.berg".equals(user(me.user_id).getString("instagram_account")));
        Host.idle(300); // the screen takes the changed user back before the next tap

        Host.click(settings, R.id.switchPrivateAccount);
        host.close(settings);
        // Settings is closed before the wait; is_private must then be true on user_detail, and
        // follow_new carries the same flag.
        Host.await(() -> Boolean.TRUE.equals(user(me.user_id).get("is_private")));
        DocumentSnapshot follow = FirebaseFirestore.getInstance().collection("follow_new").document(me.user_id).get().getResult();
        assertEquals(true, follow.get("is_private"));
        assertEquals(true, follow.get("is_block_like_push"));
        assertEquals(false, follow.get("is_block_comment_push"));

        Host.click(profile, R.id.txtLogout);
        Host.clickInDialog(android.R.id.button1);
        Activity home = host.run(profile, 500);
        assertTrue(home instanceof HomeActivity);
        assertFalse(Utils.isLoggedIn());
        assertEquals("", PaperUtils.getMyUserInfo().user_id);
    }

    /** A wrong old password is refused with the app's message; the right one changes it and asks to sign in again. */
    @Test
    public void changePasswordNeedsTheOldPassword() {
        UserInfo me = Host.signIn(Host.account(Host.unique("pwd"), false));
        Host host = new Host();
        Activity settings = host.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        Host.click(settings, R.id.layoutChangePassword);
        // The same dialog object is used for all three tries, so it stays open after each refused
        // OK.
        Dialog dialog = Host.dialogWith(R.id.editOldPassword);
        ((EditText) dialog.findViewById(R.id.editOldPassword)).setText("wrong1");
        ((EditText) dialog.findViewById(R.id.editNewPassword)).setText("short");
        Host.clickInDialog(R.id.btnOK);
        // A 5-character new password is refused first with the minimum-length message for 6.
        assertEquals(settings.getString(R.string.alert_min_characters, 6), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.editNewPassword)).setText("newpass1");
        Host.clickInDialog(R.id.btnOK);
        Host.toast(settings.getString(R.string.fui_error_invalid_password));
        // With a wrong old password the stored value still equals Utils.getMd5Encrypt of secret1,
        // the password these accounts start with.
        assertEquals(Utils.getMd5Encrypt("secret1"), user(me.user_id).getString("password"));

        ((EditText) dialog.findViewById(R.id.editOldPassword)).setText("secret1");
        Host.clickInDialog(R.id.btnOK);
        Host.await(() -> Utils.getMd5Encrypt("newpass1").equals(user(me.user_id).getString("password")));
        // button1 confirms the prompt shown after the change; the next activity must be the login
        // screen, with the session ended.
        Host.clickInDialog(android.R.id.button1);
        assertTrue(host.run(settings, 300) instanceof LoginActivity);
        assertFalse(Utils.isLoggedIn());
    }

    /** The new e-mail is saved only with the mailed code, and never when another account uses it. */
    @Test
    public void changeEmailNeedsTheMailedCode() {
        UserInfo other = Host.account(Host.unique("oth"), false);
        UserInfo me = Host.signIn(Host.account(Host.unique("eml"), false));
        Activity settings = new Host().start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        // user_name is unique to this test, so the new address is used by no other account.
        String newEmail = me.user_name + "@mail.example";
        askCode(settings, newEmail);
        // Picks a six-digit code that differs from the real one: 222222 if the real code is
        // 111111, else 111111.
        typeCode(Backend.lastVerificationCode.equals("111111") ? "222222" : "111111");
        Host.toast(settings.getString(R.string.alert_incorrect_verification_code));
        assertEquals(me.email, user(me.user_id).getString("email"));
        // The real last code is then accepted, and the email field changes.
        typeCode(Backend.lastVerificationCode);
        Host.toast(settings.getString(R.string.alert_update_successful));
        assertEquals(newEmail, user(me.user_id).getString("email"));

        // other's e-mail is already taken, so even the correct code is refused and the address set
        // earlier stays.
        askCode(settings, other.email);
        typeCode(Backend.lastVerificationCode);
        Host.toast(settings.getString(R.string.alert_email_already_exist));
        assertEquals(newEmail, user(me.user_id).getString("email"));
    }

    /** Deleting the account marks it deleted and logs out: the profile tab then leads to the login screen. */
    @Test
    public void deleteAccountLogsOut() {
        UserInfo me = Host.signIn(Host.account(Host.unique("del"), false));
        Host host = new Host();
        Activity settings = host.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        Host.click(settings, R.id.layoutDeleteAccount);
        Host.clickInDialog(android.R.id.button1);
        // The settings screen finishes after the confirm; the account is only flagged is_deleted,
        // and its user_detail document is still readable.
        Host.await(settings::isFinishing);
        assertEquals(true, user(me.user_id).get("is_deleted"));
        Activity home = host.run(settings, 300);
        assertTrue(home instanceof HomeActivity);
        assertFalse(Utils.isLoggedIn());
        // The fifth bottom tab, tapped with no one signed in, must start LoginActivity.
        Host.click(home, R.id.layoutBottomMenu5);
        assertTrue(host.run(home, 300) instanceof LoginActivity);
    }

    /** Organizer data: a bad IBAN is not sent; a valid one is saved with the address picked on the map screen. */
    @Test
    public void organizerDataNeedsValidBankAccount() {
        // The second argument is true here, unlike in the other tests, for the account that
        // reaches the organizer editor.
        UserInfo me = Host.signIn(Host.account(Host.unique("org"), true));
        Host host = new Host();
        Activity settings = host.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        Host.click(settings, R.id.layoutEditClub);
        Activity edit = host.run(settings, 300);
        assertTrue(edit instanceof EditOrganizerActivity);
        Host.click(edit, R.id.txtOrganizerAddress);
        Activity select = host.run(edit, 300);
        assertTrue(select instanceof SelectLocationActivity);
        Host.type(select, R.id.editAddress, "Hauptstr. 1, Berlin");
        Host.click(select, R.id.btnSelect);
        // The picked address is handed back by hand: the select screen's result code and intent
        // are delivered to the editor as if it had returned.
        shadowOf(edit).receiveResult(new Intent(edit, SelectLocationActivity.class), shadowOf(select).getResultCode(),
                shadowOf(select).getResultIntent());

        Host.type(edit, R.id.editOrganizerName, "Club Nord");
        Host.type(edit, R.id.editOrganizerPhoneNumber, "15112345678");
        Host.type(edit, R.id.editCardName, "Club Nord GmbH");
        // This account number fails validation, so saving keeps the editor open and card_number
        // stays empty.
        Host.type(edit, R.id.editCardNumber, "DE00123456789");
        Host.type(edit, R.id.editCardBIC, "COBADEFFXXX");
        Host.type(edit, R.id.editOrganizerDescription, "Live music");
        Host.click(edit, R.id.cardSave);
        Host.idle(500);
        assertFalse(edit.isFinishing());
        assertEquals("", user(me.user_id).getString("card_number"));

        // A valid account number; saving it also stores the address picked on the map screen.
        Host.type(edit, R.id.editCardNumber, "DE89370400440532013000");
        Host.click(edit, R.id.cardSave);
        Host.await(edit::isFinishing);
        assertEquals("DE89370400440532013000", user(me.user_id).getString("card_number"));
        assertEquals("Hauptstr. 1, Berlin", user(me.user_id).getString("organizer_address"));
    }

    // A registered user has a profile photo, which the profile editor requires.
    private static UserInfo signInWithPhoto(UserInfo user) {
        // The path is set on both the local UserInfo and the stored document, so the app sees a
        // photo whichever it reads.
        user.profile_photo_url = "/tmp/none.jpg";
        FirebaseFirestore.getInstance().collection("user_detail").document(user.user_id).update("profile_photo_url", user.profile_photo_url);
        return Host.signIn(user);
    }

    private static DocumentSnapshot user(String id) {
        return Host.doc("user_detail", id);
    }

    /**
     * Opens the change-email dialog, enters the address and waits until the code dialog shows
     * layoutVerifyCode.
     */
    private static void askCode(Activity settings, String email) {
        Host.click(settings, R.id.layoutChangeEmail);
        ((EditText) Host.dialogWith(R.id.editEmail).findViewById(R.id.editEmail)).setText(email);
        Host.clickInDialog(R.id.btnOK);
        Host.await(() -> Host.dialogWith(R.id.smsConfirmView).findViewById(R.id.layoutVerifyCode).isShown());
    }

    /**
     * The code is set on the first child of the SmsConfirmationView, cast to EditText; no button
     * is clicked after it, and callers then expect the result toast.
     */
    private static void typeCode(String code) {
        ((EditText) ((SmsConfirmationView) Host.dialogWith(R.id.smsConfirmView).findViewById(R.id.smsConfirmView)).getChildAt(0)).setText(code);
    }
}
