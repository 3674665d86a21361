/*
 * Robolectric tests of the organizer flows for creating events and posts, editing an event and
 * supplying bank data before a paid ticket. They use the Host helpers and static EventSteps
 * helpers such as dialog, tap, message, db, event and startedForResult. Each test signs in a fresh
 * account and drives the screens by clicks and typing. It settles the main looper and then checks
 * the shown message and the Firestore documents written. The private helpers answer the file
 * picker, the date dialog and the place picker by feeding results into the activity shadows.
 * video() needs an ffmpeg binary on the PATH.
 */
package com.branofen.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.activities.EditOrganizerActivity;
import com.branofen.android.activities.EventDetailActivity;
import com.branofen.android.activities.HomeActivity;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.UserInfo;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Map;

import static com.branofen.android.EventSteps.*;
import static com.branofen.android.Host.returnResult;
import static com.branofen.android.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddEventTest {

    /** J15: an organizer creates an event with a photo, dates, a place from the map, a genre and a ticket. */
    @Test
    public void organizerPublishesEventWithTicket() throws Exception {
        // Every organizer account in this file passes true, and the fan account passes false.
        UserInfo me = Host.signIn(Host.account("club_j15a", true));
        Host host = new Host();
        Activity add = openAddMedia(host);

        add.findViewById(R.id.imgEvent).performClick();
        // The event image click starts a file picker, which is answered with the generated JPEG.
        pickFile(add, photo());
        Host.type(add, R.id.editEventName, "Techno Night");
        add.findViewById(R.id.txtStartingDate).performClick();
        // Start tomorrow and end the day after, so the end date always lies after the start.
        pickDate(add, 1);
        add.findViewById(R.id.txtEndDate).performClick();
        pickDate(add, 2);
        add.findViewById(R.id.txtAddress).performClick();
        pickPlace(host, add, "Alexanderplatz 1, Berlin");
        add.findViewById(R.id.txtGenres).performClick();
        // The genre tree opens in a dialog; tapping the parent genre makes its child row available
        // in the view tree.
        View tree = dialog().getWindow().getDecorView();
        tap(tree, "Party");
        // The label's parent is the row built by SelectableHeaderHolder; ticking its check box
        // marks that tree node as selected.
        Host.find((View) Host.find(tree, "Techno").getParent(), CheckBox.class).setChecked(true);
        tree.findViewById(R.id.btnOK).performClick();
        Host.type(add, R.id.editTicketName, "Early bird");
        // A price of 0 avoids the bank-data prompt that paidTicketNeedsBankData triggers with a
        // price of 25.
        Host.type(add, R.id.editTicketPrice, "0");
        Host.type(add, R.id.editTotalQuantity, "100");
        add.findViewById(R.id.btnAddTicket).performClick();
        Host.type(add, R.id.editEventDescription, "All night long");
        add.findViewById(R.id.btnAdd).performClick();
        settle();

        assertEquals(string(R.string.alert_event_added_successfully), message());
        // The account name is used only by this test, so the first media document of this user is
        // the event just created.
        MediaInfo event = db().collection("media").whereEqualTo("user_id", me.user_id).get()
                .getResult().getDocuments().get(0).toObject(MediaInfo.class);
        assertEquals("Techno Night", event.event_name);
        assertEquals("Alexanderplatz 1, Berlin", event.event_address);
        // The chosen genre is stored as a parent / child path.
        assertEquals("[Party / Techno]", event.genre_list.toString());
        assertTrue(event.media_url.contains("EventImages"));
        assertEquals("Early bird", ticketOf(event.event_id).get("ticket_name"));
        // Firestore hands back whole numbers as Long, hence 100L and not 100.
        assertEquals(100L, ticketOf(event.event_id).get("total_quantity"));
    }

    /** J15: a post with a cropped video, tied to one of the organizer's events and tagging a user. */
    @Test
    public void organizerPostsCroppedVideoOnOwnEvent() throws Exception {
        UserInfo me = Host.signIn(Host.account("club_j15b", true));
        UserInfo fan = Host.account("fan_j15b", false);
        MediaInfo party = event(me.user_id, "Summer Party", 24, 30, "Festival");
        File video = video();
        Host host = new Host();
        Activity add = openAddMedia(host);
        ((TabLayout) add.findViewById(R.id.tabLayout)).getTabAt(1).select();

        add.findViewById(R.id.imgPost).performClick();
        ListView choices = ((AlertDialog) dialog()).getListView();
        // Position 2 of the choice list picks a video, which is then answered with the generated
        // clip.
        choices.performItemClick(null, 2, 2);
        pickFile(add, video);
        // Picking a video makes the screen start a crop activity for a result.
        Activity crop = startedForResult(host, add);
        crop.findViewById(R.id.btnDone).performClick();
        // Polls up to 300 times at 50 ms of real sleep each, about 15 s, since the crop runs
        // outside the main looper. Idling between polls lets its finishing callbacks run.
        for (int i = 0; i < 300 && !crop.isFinishing(); i++) {
            Thread.sleep(50);   // ffmpeg crops the clip in real time
            Host.idle(50);
        }
        // Delivers the crop screen's result back to the add screen, as the framework would.
        returnResult(add, crop);
        add.findViewById(R.id.txtEventName).performClick();
        settle();
        // The event chooser opens as a sheet, and the seeded event is picked by its name.
        tap(sheet(add).getDialog().getWindow().getDecorView(), "Summer Party");
        add.findViewById(R.id.txtSelectUser).performClick();
        settle();
        View search = sheet(add).getDialog().getWindow().getDecorView();
        ((TextView) search.findViewById(R.id.editKeyword)).setText("fan_j15b");
        // Real time passes as well as looper time before the search results are read.
        Thread.sleep(1200);
        settle();
        // The first result row is clicked, which tags that user.
        row(search.findViewById(R.id.recyclerView), 0).findViewById(R.id.layoutHolder).performClick();
        settle();
        Host.type(add, R.id.editPostDescription, "See you there @fan_j15b");
        add.findViewById(R.id.btnAdd).performClick();
        settle();

        assertEquals(string(R.string.alert_post_added_successfully), message());
        Map<String, Object> post = db().collection("media").whereEqualTo("user_id", me.user_id)
                .whereEqualTo("is_event", false).get().getResult().getDocuments().get(0).getData();
        assertEquals(party.event_id, post.get("event_id"));
        assertEquals(true, post.get("is_video"));
        assertTrue(post.get("media_url").toString().contains("PostVideos"));
        // The 320x240 source comes back with a ratio of about 1.0 after cropping, checked within
        // 0.05.
        assertEquals(1.0, ((Number) post.get("media_ratio")).doubleValue(), 0.05);
        // user_list holds the tagged fan's id.
        assertTrue(post.get("user_list").toString().contains(fan.user_id));
    }

    /** J15: the owner edits an event from its detail screen; the detail shows the saved name. */
    @Test
    public void ownerEditsEventFromDetail() {
        UserInfo me = Host.signIn(Host.account("club_j15c", true));
        MediaInfo event = event(me.user_id, "Jazz Evening", 24, 28, "Concert / Jazz", ticket("Seat", 0, 50));
        Host host = new Host();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class)
                .putExtra("EXTRA_JSON", new Gson().toJson(event));
        Activity detail = host.run(host.start(intent), 500);

        detail.findViewById(R.id.btnEdit).performClick();
        Activity edit = startedForResult(host, detail);
        // The edit screen is the add screen opened in edit mode, as its title shows.
        assertEquals(string(R.string.edit_event), shown(edit, R.id.txtTitle));
        Host.type(edit, R.id.editEventName, "Jazz Night");
        edit.findViewById(R.id.btnAdd).performClick();
        settle();
        // Passes the edit result back so the detail screen shows the new name.
        returnResult(detail, edit);

        assertEquals("Jazz Night", shown(detail, R.id.txtEventName));
        assertEquals("Jazz Night", db().collection("media").document(event.event_id).get()
                .getResult().getString("event_name"));
    }

    /** Bank data before selling: a paid ticket waits for a valid IBAN and BIC in the organizer data. */
    @Test
    public void paidTicketNeedsBankData() {
        UserInfo me = Host.signIn(Host.account("club_j15d", true));
        Host host = new Host();
        Activity add = openAddMedia(host);
        Host.type(add, R.id.editTicketName, "VIP lounge");
        Host.type(add, R.id.editTicketPrice, "25");
        Host.type(add, R.id.editTotalQuantity, "10");
        add.findViewById(R.id.btnAddTicket).performClick();
        settle();
        // A paid ticket first asks for bank data and is not added: the ticket list stays empty.
        assertEquals(string(R.string.confirm_edit_card_info), message());
        assertEquals(0, ((RecyclerView) add.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // Confirming the prompt opens EditOrganizerActivity.
        answer(true);
        Activity organizer = host.run(add, 300);
        assertTrue(organizer instanceof EditOrganizerActivity);
        Host.type(organizer, R.id.editOrganizerName, "Club D");
        organizer.findViewById(R.id.txtOrganizerAddress).performClick();
        pickPlace(host, organizer, "Torstrasse 1, Berlin");
        Host.type(organizer, R.id.editOrganizerPhoneNumber, "15123456789");
        Host.type(organizer, R.id.editCardName, "Club D GmbH");
        // The screen refuses this card number.
        Host.type(organizer, R.id.editCardNumber, "DE00 1234 5678");
        Host.type(organizer, R.id.editCardBIC, "COBADEFFXXX");
        Host.type(organizer, R.id.editOrganizerDescription, "Techno club");
        organizer.findViewById(R.id.cardSave).performClick();
        settle();
        assertFalse(organizer.isFinishing());
        // The refused save keeps the screen open and leaves card_number empty in user_detail.
        assertEquals("", user(me).get("card_number"));

        // This number is accepted: the screen finishes and stores the number exactly as typed.
        Host.type(organizer, R.id.editCardNumber, "DE89370400440532013000");
        organizer.findViewById(R.id.cardSave).performClick();
        settle();
        assertTrue(organizer.isFinishing());
        assertEquals("DE89370400440532013000", user(me).get("card_number"));

        // The same ticket is added on a retry, now without the prompt.
        add.findViewById(R.id.btnAddTicket).performClick();
        settle();
        assertEquals(1, ((RecyclerView) add.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    private static Map<String, Object> user(UserInfo user) {
        return db().collection("user_detail").document(user.user_id).get().getResult().getData();
    }

    /** Bottom bar item 3 on the home screen, as an organizer. */
    private static Activity openAddMedia(Host host) {
        // The home screen gets 1 s to load before the third bottom-bar item opens the add screen.
        Activity home = host.run(host.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)), 1000);
        home.findViewById(R.id.layoutBottomMenu3).performClick();
        return host.run(home, 500);
    }

    private static DialogFragment sheet(Activity activity) {
        DialogFragment found = null;
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // If several dialog fragments are attached, the last one in the manager's list is
            // returned.
            if (fragment instanceof DialogFragment && fragment.isAdded()) found = (DialogFragment) fragment;
        }
        return found;
    }

    private static File photo() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "flyer.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 400x300 bitmap at JPEG quality 90; only a decodable image file is needed.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A short clip as a phone's gallery holds it (its first frame is what the device's decoder shows). */
    private static File video() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // Generates a 1-second 320x240 test pattern at 10 fps. Output is discarded so the process
        // never blocks on a full pipe.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10",
                "-t", "1", "-pix_fmt", "yuv420p", file.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A missing ffmpeg or a non-zero exit fails the test here, before the UI steps start.
        assertEquals(0, ffmpeg.waitFor());
        // Robolectric's retriever returns only registered frames, so a frame at time 0 gives the
        // screen a thumbnail for the clip.
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 0, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        return file;
    }

    /** Answers the system file picker the activity opened, as a user picking the file would. */
    private static void pickFile(Activity activity, File file) {
        settle();
        // The picker is the activity's next started-for-result intent; receiveResult routes the
        // file URI to its onActivityResult.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
    }

    /** Picks the day daysAhead from today in the open date-time dialog and confirms it. */
    private static void pickDate(Activity activity, int daysAhead) {
        settle();
        FragmentActivity screen = (FragmentActivity) activity;
        // The date-time dialog is looked up by its fragment tag, so it must already be shown by
        // the preceding click.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("date_time")).getDialog();
        Calendar day = Calendar.getInstance();
        // Adding days rolls over month ends: January 31 plus 1 gives February 1.
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        Host.find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** In the place picker the caller opened: taps the map, types the address and selects it. */
    private static void pickPlace(Host host, Activity caller, String address) {
        Activity place = startedForResult(host, caller);
        View map = ((FragmentActivity) place).getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is dispatched to the map view at (200, 300) to stand for a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 300, 0));
        settle();
        Host.type(place, R.id.editAddress, address);
        place.findViewById(R.id.btnSelect).performClick();
        // The place picker's result goes back to whichever screen opened it.
        returnResult(caller, place);
    }
}
