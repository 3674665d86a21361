/*
 * Checks the ticket screens reached from a user's own profile, with events, tickets and purchases
 * set up through the EventSteps helpers. One test opens a bought ticket and decodes the QR bitmap
 * of its dialog with ZXing to compare it with the sale's qrcode. The other tries to delete tickets
 * of an upcoming and of a past event and checks the refusal, the confirmation, the sales left, the
 * purchased_ticket count and the events list. openTickets walks profile, Ticket & Cupons menu and
 * the events list, and decode reads text back from a bitmap.
 */
package com.branofen.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.activities.ProfileActivity;
import com.branofen.android.activities.PurchasedEventActivity;
import com.branofen.android.activities.PurchasedTicketActivity;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.SaleInfo;
import com.branofen.android.structures.UserInfo;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Collections;
import java.util.List;

import static com.branofen.android.EventSteps.*;
import static com.branofen.android.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    /** J18: profile, Ticket & Cupons, the event, a ticket: its QR code holds the ticket's code. */
    @Test
    public void purchasedTicketShowsQrCode() throws Exception {
        UserInfo club = Host.account("club_j18a", true);
        MediaInfo event = event(club.user_id, "Dock Party", 24, 30, "Party / House", ticket("Free entry", 0, 100));
        UserInfo me = Host.signIn(Host.account("fan_j18a", false));
        // buy is given 2 here, matching the two ticket rows asserted below.
        buy(me, event, 2, "Free_j18a", false);
        Host host = new Host();
        // Index 0 opens the tickets of the first, and here only, purchased event.
        Activity tickets = openTickets(host, me, 0);
        assertTrue(tickets instanceof PurchasedTicketActivity);

        RecyclerView list = tickets.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, 1).findViewById(R.id.layoutHolder).performClick();
        settle();
        // The sale at index 1 is taken as the one behind the second row, so this relies on sales
        // returning them in the order the list shows.
        SaleInfo second = sales(event, me).get(1);
        assertEquals("Dock Party", shown(dialog(), R.id.txtQREventName));
        assertEquals("Free entry", shown(dialog(), R.id.txtQRCategory));
        // Formats the same string resource the app uses, so the check does not depend on the
        // resource's wording.
        assertEquals(string(R.string.ticket_number, second.ticket_number),
                shown(dialog(), R.id.txtTicketNumber));
        // The QR image must be a BitmapDrawable for this cast; the decoded text must equal the
        // sale's qrcode, which Backend.buyTicket sets to the sale id.
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog().findViewById(R.id.imgQRCode)).getDrawable()).getBitmap();
        assertEquals(second.qrcode, decode(qr));
    }

    /** J18: a ticket is deleted only a day after its event ended; before that the app says from when. */
    @Test
    public void onlyOldTicketsCanBeDeleted() {
        UserInfo club = Host.account("club_j18b", true);
        MediaInfo past = event(club.user_id, "Last Week Rave", -60, -50, "Party / Techno", ticket("Entry", 0, 100));
        MediaInfo coming = event(club.user_id, "Next Week Rave", 150, 160, "Party / Techno", ticket("Entry", 0, 100));
        UserInfo me = Host.signIn(Host.account("fan_j18b", false));
        buy(me, past, 2, "Free_j18b1", false);
        buy(me, coming, 1, "Free_j18b2", false);
        Host host = new Host();

        // Index 1 should be Next Week Rave: the list is ordered by start, so the past event comes
        // first.
        Activity tickets = openTickets(host, me, 1);
        row(tickets.findViewById(R.id.recyclerView), 0).findViewById(R.id.btnDelete).performClick();
        settle();
        // The refusal carries a date after the resource's fixed part, so only the prefix left by
        // formatting with an empty argument is compared.
        assertTrue(message().startsWith(string(R.string.alert_you_can_delete_this_ticket_after_, "").trim()));
        answer(true);
        // Answering the refusal deletes nothing: the upcoming event's single sale is still not
        // deleted.
        assertEquals(1, sales(coming, me).stream().filter(s -> !s.is_deleted).count());
        // Finished so that the next openTickets starts from a new profile activity.
        tickets.finish();

        tickets = openTickets(host, me, 0);
        RecyclerView list = tickets.findViewById(R.id.recyclerView);
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        settle();
        // A ticket of the past event may be deleted, so the app asks the plain confirm_delete
        // question instead of refusing.
        assertEquals(string(R.string.confirm_delete), message());
        answer(true);
        // One of the two tickets is left in both the list and the sales.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, sales(past, me).stream().filter(s -> !s.is_deleted).count());
        // Backend.setDeleteSale raises deleted_quantity of the document buyer_ticket in
        // purchased_ticket by one, so one delete gives 1.
        assertEquals(1L, db().collection("purchased_ticket")
                .document(me.user_id + "_" + ticketOf(past.event_id).get("ticket_id")).get().getResult().get("deleted_quantity"));

        // Its last ticket deleted, the event leaves My tickets.
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        // Deletes the second and last ticket of the past event in the same way.
        settle();
        answer(true);
        tickets.finish();
        // Index -1 stops at the events list, whose texts should now lack the past event but still
        // hold the upcoming one.
        List<String> events = Host.texts(openTickets(host, me, -1));
        assertFalse(events.contains("Last Week Rave"));
        assertTrue(events.contains("Next Week Rave"));
    }

    /** Own profile, Ticket & Cupons menu, Ticket: the purchased events (by start); opens the tickets of row index (if not -1). */
    private static Activity openTickets(Host host, UserInfo me, int index) {
        Intent profile = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("EXTRA_ID", me.user_id);
        // Each call starts a new profile activity for the given user and lets it run for 800 ms.
        Activity activity = host.run(host.start(profile), 800);
        activity.findViewById(R.id.layoutTicketCupon).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The Ticket item is chosen by calling the latest PopupMenu's click listener with the item
        // found by its id.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.ticket));
        Activity events = host.run(activity, 1000);
        assertTrue(events instanceof PurchasedEventActivity);
        // A negative index returns the events screen without opening any row.
        if (index < 0) return events;
        row(events.findViewById(R.id.recyclerView), index).findViewById(R.id.layoutHolder).performClick();
        return host.run(events, 800);
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // getPixels fills one ARGB int per pixel, row by row with a stride equal to the width,
        // which is the layout RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // PURE_BARCODE lets ZXing read an image holding only the code without searching for it; if
        // no code is found, decode throws NotFoundException and the test fails.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
