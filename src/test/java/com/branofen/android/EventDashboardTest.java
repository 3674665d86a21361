/*
 * Robolectric tests of an organizer's event dashboard and ticket check-in. Each test seeds events
 * and purchases through the backend with the EventSteps helpers, then opens the dashboard through
 * the profile screens, so seeding must come before any screen is started. Scans skip the camera: a
 * QR bitmap of a ticket's code is handed straight to the scanner's decoder. The tests then read
 * the result dialog, the dashboard counters and charts, and the orders list.
 */
package com.branofen.android;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.branofen.android.activities.OrdersActivity;
import com.branofen.android.activities.QRScannerActivity;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.SaleInfo;
import com.branofen.android.structures.UserInfo;
import com.budiyev.android.codescanner.CodeScanner;

import net.glxn.qrgen.android.QRCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.List;

import static com.branofen.android.EventSteps.*;
import static com.branofen.android.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventDashboardTest {

    /** J19: own profile, Dashboard, the event: sold tickets, weekly sales; check-in scan of a ticket; the order shows it used. */
    @Test
    public void dashboardCheckInAndOrders() throws Exception {
        UserInfo me = Host.signIn(Host.account("club_j19a", true));
        // Starts 24 and ends 30 hours from now, so it is a live event and shows on the dashboard's
        // live tab (past = false).
        MediaInfo event = event(me.user_id, "Warehouse", 24, 30, "Party / Techno", ticket("Entry", 10, 10));
        UserInfo fan = Host.account("fan_j19a", false);
        // Registers the payment id as confirmed; without it the paid purchase below is refused and
        // buy's assertion fails.
        Backend.PAID_TRANSACTIONS.add("PayPal_j19a");
        // Two tickets at 10 each give the "2 / 10" sold count and 2 × 10 = 20 in this week's
        // sales.
        buy(fan, event, 2, "PayPal_j19a", false);
        Host host = new Host();
        Activity dashboard = openDashboard(host, me, false);
        assertEquals("2 / 10", shown(dashboard, R.id.txtTicketsSold));
        assertEquals("0", shown(dashboard, R.id.txtTotalCheckIns));
        // The weekly chart holds 52 weeks, and index 51 is the current one.
        assertEquals(20, Host.weeks(dashboard, R.id.combinedChart)[51], 0.01);     // this week's sales: the last bar
        // Picks a range on the bar chart. After check-in reloads the data, the bar chart must
        // still show 31 bars, so this pick has to survive the reload.
        Host.click(dashboard, R.id.txtDay2);

        // openDashboard leaves the boom menu dialog open; tap climbs from the label to its
        // clickable parent.
        tap(dialog().getWindow().getDecorView(), string(R.string.side_menu_check_in));
        Activity scanner = host.run(dashboard, 500);
        assertTrue(scanner instanceof QRScannerActivity);
        // sales sorts by ticket_number, so this is the fan's lowest-numbered ticket.
        SaleInfo ticket = sales(event, fan).get(0);
        scan(scanner, ticket.qrcode);
        assertEquals(R.drawable.ic_valid, resultIcon());
        assertEquals("fan_j19a", shown(dialog(), R.id.txtUserName));
        assertEquals(String.valueOf(ticket.ticket_number), shown(dialog(), R.id.txtTicketNumber));
        dialog().findViewById(R.id.layoutRoot).performClick();
        // Leaving the scanner brings the dashboard back, and it reloads: the check-in counter goes
        // from 0 to 1.
        scanner.finish();
        settle();
        assertEquals("1", shown(dashboard, R.id.txtTotalCheckIns));
        assertEquals(52, Host.bars(dashboard, R.id.combinedChart).length);         // new data keeps the ranges picked
        assertEquals(31, Host.bars(dashboard, R.id.barChart).length);

        dashboard.findViewById(R.id.layoutSoldTickets).performClick();
        Activity orders = host.run(dashboard, 800);
        assertTrue(orders instanceof OrdersActivity);
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        // One row for each of the two tickets bought.
        assertEquals(2, list.getAdapter().getItemCount());
        int used = 0;
        for (int i = 0; i < 2; i++) {
            assertEquals("fan_j19a", shown(row(list, i), R.id.txtUserName));
            // The check mark shows only on a checked-in ticket, so exactly one of the two rows
            // counts.
            if (row(list, i).findViewById(R.id.imgCheck).isShown()) used++;
        }
        assertEquals(1, used);
    }

    /** Check-in refuses a code of no ticket or of another organizer's event (-1011), a refunded ticket (-1021), a used one. */
    @Test
    public void checkInRefusesInvalidUsedAndRefundedTickets() throws Exception {
        UserInfo me = Host.signIn(Host.account("club_j19b", true));
        // Free tickets, so the purchases below need no confirmed payment id.
        MediaInfo event = event(me.user_id, "Basement", 24, 30, "Party / Club", ticket("Free entry", 0, 10));
        UserInfo other = Host.account("club_j19c", true);
        MediaInfo otherEvent = event(other.user_id, "Elsewhere", 24, 30, "Party / Club", ticket("Free entry", 0, 10));
        UserInfo fan = Host.account("fan_j19b", false);
        buy(fan, event, 2, "Free_j19b", false);
        buy(fan, otherEvent, 1, "Free_j19c", false);
        List<SaleInfo> tickets = sales(event, fan);
        // Marks the fan's second ticket refunded directly in the store.
        db().collection("sale").document(tickets.get(1).sale_id).update("is_refunded", true);
        Host host = new Host();
        Activity dashboard = openDashboard(host, me, false);
        // Closes the boom menu that openDashboard leaves open, so the scan button beside it can be
        // used.
        dialog().dismiss();
        dashboard.findViewById(R.id.btnQRScan).performClick();
        Activity scanner = host.run(dashboard, 500);

        scan(scanner, "NOT-A-TICKET");
        assertEquals(R.drawable.ic_invalid, resultIcon());
        assertEquals(string(R.string.invalid_qr_code), shown(dialog(), R.id.txtUserName));
        dialog().findViewById(R.id.layoutRoot).performClick();

        // A real ticket, but for another organizer's event; it gets the same message as a code of
        // no ticket.
        scan(scanner, sales(otherEvent, fan).get(0).qrcode);
        assertEquals(string(R.string.invalid_qr_code), shown(dialog(), R.id.txtUserName));
        dialog().findViewById(R.id.layoutRoot).performClick();

        scan(scanner, tickets.get(1).qrcode);
        assertEquals(R.drawable.ic_invalid, resultIcon());
        assertEquals(string(R.string.refunded), shown(dialog(), R.id.txtUserName));
        dialog().findViewById(R.id.layoutRoot).performClick();

        scan(scanner, tickets.get(0).qrcode);
        assertEquals(R.drawable.ic_valid, resultIcon());
        dialog().findViewById(R.id.layoutRoot).performClick();
        // The same code scanned a second time is refused. Only the start of the text is compared,
        // because the result line goes on after the "already checked in" words.
        scan(scanner, tickets.get(0).qrcode);
        assertEquals(R.drawable.ic_invalid, resultIcon());
        assertTrue(shown(dialog(), R.id.txtResult).startsWith(string(R.string.already_checked_in)));
    }

    /** The camera sees the QR code of this text (drawn as the app draws ticket codes); the phone can play the beeps. */
    private static void scan(Activity scanner, String code) throws Exception {
        // Gives every media source empty media info, so the scanner's beep sounds can load under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        settle();
        // The scan must show a fresh result dialog; the assertNotSame at the end fails if the
        // decode produced none.
        Dialog before = dialog();
        // The scanner is private to the activity; reflection reaches it so a 400×400 QR bitmap can
        // be decoded as if the camera had seen it.
        Field field = QRScannerActivity.class.getDeclaredField("mCodeScanner");
        field.setAccessible(true);
        ((CodeScanner) field.get(scanner)).decode(QRCode.from(code).withSize(400, 400).bitmap());
        settle();
        assertNotSame(before, dialog());
    }

    /**
     * The resource id the result image was created from, compared with ic_valid or ic_invalid.
     */
    private static int resultIcon() {
        return shadowOf(((ImageView) dialog().findViewById(R.id.imgResult)).getDrawable()).getCreatedFromResId();
    }
}
