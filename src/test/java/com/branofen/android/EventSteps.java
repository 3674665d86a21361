package com.branofen.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.branofen.android.activities.DashboardActivity;
import com.branofen.android.activities.ProfileActivity;
import com.branofen.android.structures.BuyInfo;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.SaleInfo;
import com.branofen.android.structures.TicketInfo;
import com.branofen.android.structures.TransactionInfo;
import com.branofen.android.structures.UserInfo;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.branofen.android.Host.find;
import static com.branofen.android.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the event, ticket and organizer tests (J15-J20): seeding as the server would, and user gestures. */
class EventSteps {
    static final double LAT = 52.52, LON = 13.405;

    /** An event in Berlin made by the backend's addMedia, running from startHours to endHours from now. */
    static MediaInfo event(String ownerId, String name, int startHours, int endHours, String genre, TicketInfo... tickets) {
        MediaInfo event = new MediaInfo();
        event.user_id = ownerId;
        event.is_event = true;
        event.event_name = name;
        event.description = name + " description";
        event.media_url = "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/EventImages%2Fflyer.jpg?alt=media";
        // Whole hours are scaled to milliseconds in long arithmetic. For example, -50 gives a
        // start 180,000,000 ms before now, so negative hours seed events that have already started
        // or ended.
        event.event_start_at = new Timestamp(new Date(System.currentTimeMillis() + startHours * 3600_000L));
        event.event_end_at = new Timestamp(new Date(System.currentTimeMillis() + endHours * 3600_000L));
        event.event_address = "Alexanderplatz 1, Berlin";
        event.event_location = new GeoPoint(LAT, LON);
        event.genre_list.add(genre);
        for (TicketInfo ticket : tickets) event.ticketList.add(ticket);
        String id = (String) Backend.call("addMedia", new Gson().toJson(event));
        // The document is read back rather than returning the local object, because only the
        // stored copy carries event_id, which buy, sales and ticketOf depend on.
        return db().collection("media").document(id).get().getResult().toObject(MediaInfo.class);
    }

    /**
     * A purchase of qty tickets of the event's first ticket, sent to the backend's buyTicket as the buy
     * screen sends it (coins: prices in coins). Money purchases need a confirmed payment id; free ones don't.
     */
    static void buy(UserInfo buyer, MediaInfo event, int qty, String transactionId, boolean coins) {
        Map<String, Object> ticket = ticketOf(event.event_id);
        BuyInfo item = new BuyInfo();
        item.ticket_id = (String) ticket.get("ticket_id");
        item.ticket_name = (String) ticket.get("ticket_name");
        item.ticket_price = ((Number) ticket.get("ticket_price")).floatValue();
        item.buy_quantity = qty;
        TransactionInfo t = new TransactionInfo();
        t.transaction_id = transactionId;
        t.organizer_id = event.user_id;
        t.buyer_id = buyer.user_id;
        t.event_id = event.event_id;
        // Coin purchases are priced at 100 coins per unit of ticket price. One 10-priced ticket
        // costs 1000 coins; two 20-priced tickets paid in money cost 40.
        t.ticket_price = item.ticket_price * qty * (coins ? 100 : 1);
        t.total_price = t.ticket_price;
        t.use_coins = coins;
        t.ticket_list_json = new Gson().toJson(Collections.singletonList(item));
        // buyTicket answers 1 when the purchase is accepted; anything else fails the seeding step.
        assertEquals(1, Backend.call("buyTicket", new Gson().toJson(t)));
    }

    /** The buyer's tickets (sales) of an event. */
    static List<SaleInfo> sales(MediaInfo event, UserInfo buyer) {
        return db().collection("sale").whereEqualTo("event_id", event.event_id)
                .whereEqualTo("buyer_id", buyer.user_id).get().getResult().getDocuments().stream()
                .map(d -> d.toObject(SaleInfo.class)).sorted((a, b) -> a.ticket_number - b.ticket_number).collect(Collectors.toList());
    }

    static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

    static TicketInfo ticket(String name, float price, int total) {
        TicketInfo ticket = new TicketInfo();
        ticket.ticket_name = name;
        ticket.ticket_price = price;
        ticket.ticket_price_entered = price;
        ticket.total_quantity = total;
        return ticket;
    }

    /** The first ticket document of an event. */
    static Map<String, Object> ticketOf(String eventId) {
        // Throws when the event has no ticket document. With several tickets, "first" is whatever
        // order the query returns.
        return db().collection("ticket").whereEqualTo("event_id", eventId).get().getResult()
                .getDocuments().get(0).getData();
    }

    /**
     * Own profile, Dashboard menu, Events: my live (or past) events with tickets; the first row opens the
     * event's dashboard, its boom menu open.
     */
    static Activity openDashboard(Host host, UserInfo me, boolean past) {
        Intent profile = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("EXTRA_ID", me.user_id);
        Activity activity = host.run(host.start(profile), 800);
        activity.findViewById(R.id.layoutDashboard).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.events));
        Activity events = host.run(activity, 1000);
        // Tab 1 lists past events; tab 0, the default, lists live ones.
        if (past) ((TabLayout) events.findViewById(R.id.tabLayout)).getTabAt(1).select();
        settle();
        row(events.findViewById(R.id.recyclerView), 0).findViewById(R.id.layoutHolder).performClick();
        Activity dashboard = host.run(events, 1000);
        assertTrue(dashboard instanceof DashboardActivity);
        return dashboard;
    }

    /** The activity the caller started for a result, set up and resumed. */
    static Activity startedForResult(Host host, Activity caller) {
        settle();
        return host.start(shadowOf(caller).getNextStartedActivity());
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String message() {
        Dialog dialog = dialog();
        // Yields "" when no dialog is up or the latest one was dismissed, so callers can compare
        // against "" to mean "no alert".
        return dialog != null && dialog.isShowing() ? shown(dialog, android.R.id.message) : "";
    }

    /** Taps OK (or Cancel) on the alert dialog on screen. */
    static void answer(boolean ok) {
        ((AlertDialog) dialog()).getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
    }

    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The text of a TextView on an activity, a dialog or a row. */
    static String shown(Object screen, int id) {
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id)
                : screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((View) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Taps the row or button showing this text. */
    static void tap(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    /** The laid-out row at position of a list. */
    static View row(RecyclerView list, int position) {
        // The list must be scrolled, measured and laid out by hand before view holders exist.
        // Otherwise findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position);
        // 1080 px wide exactly and up to 4000 px tall, which is enough to bind several rows around
        // position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
