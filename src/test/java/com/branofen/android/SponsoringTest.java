/*
 * Drives the sponsoring screens under Robolectric against Firestore data the tests seed, and
 * checks both what the UI reports and what ends up stored. The first test books a week for a
 * user's video story with coins from the list screen, hands the editor's result back to the list
 * by hand, then deletes the booking. The second tries an event banner with coins and then through
 * PayPal without a confirmed payment, and checks that nothing is booked or charged. The helpers
 * sheet and sponsorings find the open bottom-sheet dialog and read back a user's sponsoring
 * documents.
 */
package com.branofen.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.activities.EditSponsoringActivity;
import com.branofen.android.activities.MySponsoringListActivity;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

import static com.branofen.android.Host.doc;
import static com.branofen.android.Host.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sponsoring a video story, an event, a profile or music so that it is shown in search. */
@RunWith(RobolectricTestRunner.class)
public class SponsoringTest {

    /** J28: a user picks one of their video stories, pays 999 coins for a week, sees it listed and deletes it again. */
    @Test
    public void sponsorOwnVideoStoryWithCoins() {
        // Starts with 1000 coins, so the 999-coin week leaves exactly 1, which the coin_count
        // check below expects.
        UserInfo user = Host.signIn(Host.coins(Host.account("j28user", false), 1000));
        // Seeds the story straight into user_story, owned by the signed-in user and not deleted,
        // so the target picker has one of this user's stories to offer.
        FirebaseFirestore.getInstance().collection("user_story").document("j28story").set(map("story_id", "j28story",
                "user_id", user.user_id, "is_deleted", false, "story_url", "https://firebasestorage.googleapis.com/v0/b/x/o/j28.mp4?alt=media",
                "created_at", Timestamp.now()));

        Host host = new Host();
        Activity list = host.start(new Intent(RuntimeEnvironment.getApplication(), MySponsoringListActivity.class));
        Host.click(list, R.id.cardViewAddSponsoring);
        // The add card should open the editor, and the assert checks that the activity reached
        // after running is EditSponsoringActivity.
        Activity edit = host.run(list, 500);
        assertTrue(edit instanceof EditSponsoringActivity);
        Host.click(edit, R.id.imgSelectTarget);
        // The story picker is a DialogFragment's dialog, so it is found through the fragment
        // manager; the thumbnail of its first row selects the seeded story.
        Dialog stories = sheet(edit);
        ((RecyclerView) stories.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.imgThumbnail).performClick();
        Host.idle(300);
        Host.click(edit, R.id.btnSetSponsoring);
        // Chooses coins as the payment and confirms; the toast is read only after 500 ms, so the
        // booking has time to finish.
        Host.clickInDialog(R.id.layoutCoins);
        Host.clickInDialog(R.id.btnOK);
        Host.idle(500);
        assertEquals("Sponsoring has been booked successfully", ShadowToast.getTextOfLatestToast());
        // The editor's result code and intent are passed to the list through receiveResult, so the
        // list can react to the booking and show the new Video entry.
        shadowOf(list).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Host.idle(300);
        assertTrue(Host.texts(list).contains("Video"));

        // Exactly one sponsoring for this user, targeting the seeded story, with the story flagged
        // is_sponsored and 1000 - 999 = 1 coin left.
        List<DocumentSnapshot> booked = sponsorings(user);
        assertEquals(1, booked.size());
        assertEquals("j28story", booked.get(0).getString("target_id"));
        assertEquals(true, doc("user_story", "j28story").get("is_sponsored"));
        assertEquals(1L, (long) doc("user_detail", user.user_id).getLong("coin_count"));

        // The list's delete button asks first in an AlertDialog, and pressing its positive button
        // confirms the delete.
        list.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(500);
        // Fetches the document again through its reference, because the snapshot in booked still
        // holds the values from before the delete.
        assertEquals(true, booked.get(0).getReference().get().getResult().get("is_deleted"));
    }

    /** An organizer's event banner: too few coins are refused, and an unconfirmed PayPal payment books nothing. */
    @Test
    public void eventSponsoringNeedsCoinsOrConfirmedPayment() throws Exception {
        // An organizer with 5000 coins, which the app still finds too few for this banner; the
        // balance must still be 5000 after both refused attempts.
        UserInfo organizer = Host.signIn(Host.coins(Host.account("j28org", true), 5000));
        // Seeds an event in media that ends five days from now (5 * 86400000 ms); its name, J28
        // Open Air, is the text the picker row is found by.
        FirebaseFirestore.getInstance().collection("media").document("j28event").set(map("media_id", "j28event", "event_id", "j28event",
                "user_id", organizer.user_id, "is_event", true, "is_deleted", false, "event_name", "J28 Open Air",
                "event_end_at", new Timestamp(new Date(System.currentTimeMillis() + 5 * 86400000L)), "created_at", Timestamp.now()));

        Host host = new Host();
        // Opens the editor directly, without the list, since only the booking itself is checked
        // here.
        Activity edit = host.start(new Intent(RuntimeEnvironment.getApplication(), EditSponsoringActivity.class));
        Host.click(edit, R.id.imgSelectTarget);
        Host.row(sheet(edit).findViewById(R.id.recyclerView), "J28 Open Air").performClick();
        Host.click(edit, R.id.btnSelectPhoto);
        Intent picker = shadowOf(edit).getNextStartedActivity();
        // The photo picker's intent is answered with RESULT_OK and a file Uri of
        // ShopOrganizerTest.photo() as the chosen image.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ShopOrganizerTest.photo())));
        Host.click(edit, R.id.btnSetSponsoring);
        // The payment-method dialog is kept in a variable because the coin error opens on top of
        // it, and the PayPal option is clicked on it afterwards.
        Dialog methods = ShadowDialog.getLatestDialog();
        methods.findViewById(R.id.layoutCoins).performClick();
        assertEquals("Set sponsoring coin not enough", Host.dialogMessage());

        // This test adds nothing to Backend.PAID_TRANSACTIONS, so a booking that is not paid with
        // coins gets the unpaid answer that the toast below shows.
        methods.findViewById(R.id.layoutPayPal).performClick();
        Host.clickInDialog(R.id.btnOK);
        host.payPal(edit, "PayPal_Checkout_J28");
        assertEquals("The payment has not been confirmed.", ShadowToast.getTextOfLatestToast());
        // Neither attempt may leave a sponsoring document or change the coin balance.
        assertTrue(sponsorings(organizer).isEmpty());
        assertEquals(5000L, (long) doc("user_detail", organizer.user_id).getLong("coin_count"));
    }

    /** The bottom sheet the screen shows. */
    static Dialog sheet(Activity activity) {
        // Walks the fragments from the end of the list back, so the most recently added
        // DialogFragment wins when more than one is present.
        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof DialogFragment) return ((DialogFragment) fragments.get(i)).getDialog();
        }
        // With no dialog fragment, the test fails here rather than with a null dialog later.
        throw new AssertionError("no sheet");
    }

    /**
     * Every sponsoring document whose user_id is this user's, deleted ones included; getResult is
     * read at once, so the query's task must already be complete.
     */
    static List<DocumentSnapshot> sponsorings(UserInfo user) {
        return FirebaseFirestore.getInstance().collection("sponsoring").whereEqualTo("user_id", user.user_id).get().getResult().getDocuments();
    }
}
