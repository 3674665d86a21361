/*
 * Drives the ticket purchase flow end to end under Robolectric. Each test creates a club and an
 * event, signs in a fan, opens the ticket screen from the event detail screen, picks a quantity
 * and pays by one method. Web methods go through payOnCheckoutPage, which plays the checkout
 * page's redirect and hands the page's result back to the ticket screen; coin payments are
 * confirmed in a dialog. Backend.PAID_TRANSACTIONS decides which checkout ids count as paid. The
 * outcome is checked in the listed sales, the ticket's sold count, the coin balance and the latest
 * toast.
 */
package com.branofen.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.branofen.android.activities.BuyTicketActivity;
import com.branofen.android.activities.EventDetailActivity;
import com.branofen.android.activities.PurchasedEventActivity;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.UserInfo;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.branofen.android.EventSteps.*;
import static com.branofen.android.Host.returnResult;
import static com.branofen.android.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuyTicketTest {
    /**
     * The WebView's first loaded URL must start with this prefix for the PayPal and credit card
     * methods; the confirmation URLs passed in are separate and are only played to the page's
     * client.
     */
    private static final String CHECKOUT = "https://www.checkout-service.example/confirm/paypal_checkout/";

    /** J17, a paid purchase: two tickets through the PayPal page; the provider confirms, the tickets are listed. */
    @Test
    public void buyTicketsWithConfirmedPayPalPayment() {
        UserInfo club = Host.account("club_j17a", true);
        MediaInfo event = event(club.user_id, "Harbour Rave", 24, 30, "Party / Techno", ticket("Standard", 20, 50));
        UserInfo me = Host.signIn(Host.account("fan_j17a", false));
        Host host = new Host();
        Activity buy = openBuyTicket(host, event);
        RecyclerView tickets = buy.findViewById(R.id.recyclerView);
        // Each plus tap raises the row's quantity by one, so two taps give the "2" checked next
        // and the two sales checked at the end.
        row(tickets, 0).findViewById(R.id.btnPlus).performClick();
        row(tickets, 0).findViewById(R.id.btnPlus).performClick();
        assertEquals("2", shown(row(tickets, 0), R.id.txtBuyQuantity));

        buy.findViewById(R.id.btnBuyTicket).performClick();
        choose(R.id.layoutPayPal);
        // Registers the checkout id as paid before the page's result returns; the confirmation URL
        // below ends in the same id.
        Backend.PAID_TRANSACTIONS.add("PayPal_Checkout_J17A");
        payOnCheckoutPage(host, buy, CHECKOUT, "https://www.checkout-service.example/confirm/paypal_checkout_done/PayPal_Checkout_J17A");

        // The screen reached once the result settles must be the purchased-tickets screen, showing
        // the event name and the quantity.
        Activity purchased = host.run(buy, 1500);
        assertTrue(purchased instanceof PurchasedEventActivity);
        assertTrue(Host.texts(purchased).contains("Harbour Rave"));
        assertTrue(Host.texts(purchased).contains("2"));
        // One purchase of two tickets must give two sale entries for this user and a sold_quantity
        // of 2 on the event's ticket.
        assertEquals(2, sales(event, me).size());
        assertEquals(2L, ticketOf(event.event_id).get("sold_quantity"));
    }

    /** J17 with coins: the price is paid from the coin balance. */
    @Test
    public void buyTicketWithCoins() {
        UserInfo club = Host.account("club_j17b", true);
        MediaInfo event = event(club.user_id, "Coin Club", 24, 30, "Party / House", ticket("Entry", 10, 50));
        UserInfo me = Host.signIn(Host.account("fan_j17b", false));
        coins(me, 5000);
        Host host = new Host();
        Activity buy = openBuyTicket(host, event);
        row(buy.findViewById(R.id.recyclerView), 0).findViewById(R.id.btnPlus).performClick();
        // The total is read before paying, so the coin dialog and the later deduction can be
        // compared with what the ticket screen showed.
        String price = shown(buy, R.id.txtTotalCoins);

        buy.findViewById(R.id.btnBuyTicket).performClick();
        choose(R.id.layoutCoins);
        // choose leaves the coin dialog open, so its total is checked here before OK is tapped.
        assertEquals(price, shown(dialog(), R.id.txtTotal));
        dialog().findViewById(R.id.btnOK).performClick();
        settle();

        assertTrue(host.run(buy, 1000) instanceof PurchasedEventActivity);
        assertEquals(1, sales(event, me).size());
        // All non-digits are stripped from the shown total, so a total shown as "1,000" would
        // become 1000 and require 4000 left.
        assertEquals(5000 - Long.parseLong(price.replaceAll("[^0-9]", "")), balance(me));
    }

    /** An unconfirmed card or Sofort payment (also when retried), too few coins, or coins spent meanwhile (-1016): no ticket. */
    @Test
    public void unpaidOrUncoveredPurchaseGivesNoTicket() {
        UserInfo club = Host.account("club_j17c", true);
        MediaInfo event = event(club.user_id, "Cellar Night", 24, 30, "Party / Club", ticket("Entry", 10, 50));
        UserInfo me = Host.signIn(Host.account("fan_j17c", false));
        Host host = new Host();
        Activity buy = openBuyTicket(host, event);
        row(buy.findViewById(R.id.recyclerView), 0).findViewById(R.id.btnPlus).performClick();

        buy.findViewById(R.id.btnBuyTicket).performClick();
        choose(R.id.layoutCreditCard);
        // The card payment uses the same checkout site, but its id is never added to the paid set,
        // so the toast follows and the ticket screen stays open.
        payOnCheckoutPage(host, buy, CHECKOUT, "https://www.checkout-service.example/confirm/paypal_checkout_done/PayPal_Checkout_J17C");
        assertEquals("The payment has not been confirmed.", ShadowToast.getTextOfLatestToast());
        assertFalse(buy.isFinishing());

        // A second Buy tap, with no method chosen again, still ends in the same toast.
        buy.findViewById(R.id.btnBuyTicket).performClick();
        settle();
        assertEquals("The payment has not been confirmed.", ShadowToast.getTextOfLatestToast());

        // A fresh ticket screen is opened for the coin cases; with the balance not yet raised,
        // tapping the coin method must show the not-enough alert.
        buy = openBuyTicket(host, event);
        row(buy.findViewById(R.id.recyclerView), 0).findViewById(R.id.btnPlus).performClick();
        buy.findViewById(R.id.btnBuyTicket).performClick();
        settle();
        Dialog methods = dialog();
        // The coin method is tapped directly rather than through choose, which keeps a handle on
        // the method dialog so it can be tapped again after the balance is raised.
        methods.findViewById(R.id.layoutCoins).performClick();
        settle();
        assertEquals(string(R.string.alert_buy_ticket_coin_not_enough), message());
        // The alert is answered, the balance is set to 5000, and coins are chosen again from the
        // same dialog.
        answer(true);
        coins(me, 5000);
        methods.findViewById(R.id.layoutCoins).performClick();
        settle();
        // The balance drops to 100 after the coin dialog opens but before OK, so the purchase must
        // be refused at confirmation with the toast below.
        coins(me, 100);
        dialog().findViewById(R.id.btnOK).performClick();
        settle();
        assertEquals("Coin is not enough.", ShadowToast.getTextOfLatestToast());

        // On a phone in Germany Sofort is offered: its page opens at the address the provider answers with.
        String sofort = "http://127.0.0.1:" + Host.startApiServer().port() + "/";
        // The country code is set before the ticket screen opens, so the new screen offers Sofort,
        // and its page must open at the local API server's address.
        PaperUtils.setCountryCode("DE");
        buy = openBuyTicket(host, event);
        row(buy.findViewById(R.id.recyclerView), 0).findViewById(R.id.btnPlus).performClick();
        buy.findViewById(R.id.btnBuyTicket).performClick();
        choose(R.id.layoutSofort);
        payOnCheckoutPage(host, buy, sofort, "https://www.ticketshop.example/confirm/success");
        assertEquals("The payment has not been confirmed.", ShadowToast.getTextOfLatestToast());

        // None of the attempts records a sale, and the 100 set before the refused coin purchase is
        // left untouched.
        assertEquals(0, sales(event, me).size());
        assertEquals(100, balance(me));
    }

    /** From the event's detail screen (as the event list opens it) to the ticket screen. */
    private static Activity openBuyTicket(Host host, MediaInfo event) {
        Intent detail = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class)
                .putExtra("EXTRA_JSON", new Gson().toJson(event));
        // host.run is given a wait and returns the screen the test continues with; the assertion
        // below fails if the Buy tap did not open the ticket screen.
        Activity activity = host.run(host.start(detail), 500);
        activity.findViewById(R.id.btnBuyTicket).performClick();
        Activity buy = host.run(activity, 1000);
        assertTrue(buy instanceof BuyTicketActivity);
        return buy;
    }

    /** Picks a payment method in the dialog on screen; for the web methods also confirms the price summary. */
    private static void choose(int method) {
        settle();
        dialog().findViewById(method).performClick();
        settle();
        // The coin method's confirm dialog is left to the caller, which reads its total before
        // tapping OK; for the web methods the price summary is confirmed here.
        if (method != R.id.layoutCoins) {
            dialog().findViewById(R.id.btnOK).performClick();
            settle();
        }
    }

    /** The checkout site opens at its page and ends at its confirmation URL (nothing is fetched here: the page's redirect is played). */
    private static void payOnCheckoutPage(Host host, Activity buy, String site, String confirmUrl) {
        // The checkout page is the activity that the ticket screen started for a result.
        Activity page = startedForResult(host, buy);
        WebView webView = page.findViewById(R.id.webView);
        // The page loads its URL asynchronously, so the test waits until some URL has been loaded
        // before checking its prefix.
        Host.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(site));
        // Nothing is fetched; the client is told the page finished at the confirmation URL, which
        // must make the page finish itself before returnResult hands its result to the ticket
        // screen.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, confirmUrl);
        assertTrue(page.isFinishing());
        returnResult(buy, page);
        settle();
    }

    private static void coins(UserInfo user, long count) {
        // Overwrites coin_count rather than adding to it; settle lets the update land before the
        // next step.
        db().collection("user_detail").document(user.user_id).update("coin_count", count);
        settle();
    }

    private static long balance(UserInfo user) {
        // Reads the stored document at once through getResult, so the read must already be
        // complete; a missing coin_count would make the unboxing to long throw.
        return db().collection("user_detail").document(user.user_id).get().getResult().getLong("coin_count");
    }
}
