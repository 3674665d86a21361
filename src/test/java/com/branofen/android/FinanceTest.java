/*
 * Robolectric tests of an organizer's money and coin screens for one event. Each test creates an
 * event, with start and end given as hours from now, where negative hours mean the past. It then
 * buys tickets through the backend with money or coins and opens the screen from the dashboard's
 * boom menu, choosing the past or live tab to match the event. Whether the event has ended decides
 * the limits checked. An ended event allows withdrawing the whole balance and transferring earned
 * coins. A running event caps withdrawals at half the balance and forbids coin transfers. Refunds
 * are capped by what remains after withdrawals or transfers.
 */
package com.branofen.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.branofen.android.activities.CoinOverviewActivity;
import com.branofen.android.activities.FinancialOverviewActivity;
import com.branofen.android.activities.RefundCoinActivity;
import com.branofen.android.activities.RefundMoneyActivity;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.branofen.android.EventSteps.*;
import static com.branofen.android.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FinanceTest {

    /** J20, an ended event with paid sales: the overview, weekly chart, billing PDF and a withdrawal (not over the balance). */
    @Test
    public void endedEventBillingPdfAndWithdrawal() throws Exception {
        UserInfo me = Host.signIn(Host.account("club_j20a", true));
        // From −50 to −2 hours: the event ended two hours ago, so it is opened from the past tab.
        MediaInfo event = event(me.user_id, "Closing Party", -50, -2, "Party / Club", ticket("Entry", 20, 100));
        Backend.PAID_TRANSACTIONS.add("PayPal_Checkout_J20A");
        // Two entries at 20 make 40 in sales, none of it paid out yet.
        buy(Host.account("fan_j20a", false), event, 2, "PayPal_Checkout_J20A", false);
        Host host = new Host();
        Activity finance = openFromBoomMenu(host, me, true, R.string.side_menu_financial_overview);
        assertTrue(finance instanceof FinancialOverviewActivity);
        assertEquals(money(40), shown(finance, R.id.txtNetSales));
        assertEquals(money(40), shown(finance, R.id.txtNotPaid));

        // Builds the billing PDF and asks whether to open it.
        finance.findViewById(R.id.btnBillingDocument).performClick();
        host.run(finance, 1500);
        assertEquals(string(R.string.confirm_billing_document_pdf_has_been_created_open_it), message());
        File pdf = new File(Environment.getExternalStorageDirectory(), "BranoFen/PDFs/000000_000001.pdf");
        // ISO-8859-1 maps each byte to one char, so the raw file must begin with the "%PDF"
        // header.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        // Declines opening the PDF.
        answer(false);

        assertEquals(40, Host.weeks(finance, R.id.combinedChart)[51], 0.01);    // this week's sales: the last bar
        Dialog withdraw = withdrawDialog(finance);
        // For an ended event the amount is prefilled with the whole balance of 40.
        assertEquals("40.0", shown(withdraw, R.id.editAmount));
        // 50 is over the balance of 40; the alert names the balance.
        assertEquals(string(R.string.alert_over_balance) + " 40.0", requestWithdraw(withdraw, "50"));
        // Only the alert is closed; the withdrawal dialog stays for the next try.
        answer(true);
        // 40 passes, so no alert is shown.
        assertEquals("", requestWithdraw(withdraw, "40"));
        assertEquals(40.0, ((Number) withdrawals(event).get(0).get("withdraw_amount")).doubleValue(), 0.001);
        // The 40 moves from not paid to pending.
        assertEquals(money(40), shown(finance, R.id.txtPending));
        assertEquals(money(0), shown(finance, R.id.txtNotPaid));
        // Reloading after the withdrawal keeps the 52-week range.
        assertEquals(52, Host.bars(finance, R.id.combinedChart).length);       // new data keeps the range picked
    }

    /** While the event runs: at most half the balance, one pending request, and no refund over what remains. */
    @Test
    public void runningEventWithdrawalAndRefundLimits() {
        UserInfo me = Host.signIn(Host.account("club_j20b", true));
        // Started 2 hours ago and ends in 48, so it is running.
        MediaInfo event = event(me.user_id, "Long Weekend", -2, 48, "Festival", ticket("Pass", 20, 100));
        Backend.PAID_TRANSACTIONS.add("PayPal_Checkout_J20B");
        buy(Host.account("fan_j20b", false), event, 2, "PayPal_Checkout_J20B", false);
        Host host = new Host();
        Activity finance = openFromBoomMenu(host, me, false, R.string.side_menu_financial_overview);

        Dialog withdraw = withdrawDialog(finance);
        // While running, the prefill is half the balance: 40 / 2 = 20.
        assertEquals("20.0", shown(withdraw, R.id.editAmount));
        // 30 is over the half (20), so it is refused.
        assertEquals(string(R.string.alert_max_50_percent), requestWithdraw(withdraw, "30"));
        answer(true);
        assertEquals("", requestWithdraw(withdraw, "20"));
        assertEquals(1, withdrawals(event).size());
        // A second request is refused while the first is pending.
        finance.findViewById(R.id.btnRequestWithdraw).performClick();
        assertEquals(string(R.string.alert_pending_withdraw), message());
        answer(true);

        finance.findViewById(R.id.btnRefund).performClick();
        Activity refund = host.run(finance, 1000);
        assertTrue(refund instanceof RefundMoneyActivity);
        // The only order holds both tickets, 2 × 20 = 40. After 20 is withdrawn only 40 − 20 = 20
        // remains, so refunding it is refused and no refund is requested.
        row(refund.findViewById(R.id.recyclerView), 0).findViewById(R.id.layoutHolder).performClick();
        refund.findViewById(R.id.btnRefund).performClick();
        assertEquals(string(R.string.alert_you_cannot_refund_more_than_, CurrencyUtils.getCurrencyFormat(20, 1)), message());
        assertNull(transaction("PayPal_Checkout_J20B").get("refund_request_at"));
    }

    /** J20: the organizer refunds one buyer's money; that order and its tickets are marked refunded. */
    @Test
    public void refundOneBuyersMoney() {
        UserInfo me = Host.signIn(Host.account("club_j20c", true));
        MediaInfo event = event(me.user_id, "Garden Concert", -2, 48, "Concert / Pop", ticket("Seat", 20, 100));
        // Two buyers, one paid seat each, each with its own confirmed payment id.
        UserInfo first = Host.account("fan_j20c1", false), second = Host.account("fan_j20c2", false);
        Backend.PAID_TRANSACTIONS.add("PayPal_Checkout_J20C1");
        Backend.PAID_TRANSACTIONS.add("PayPal_Checkout_J20C2");
        buy(first, event, 1, "PayPal_Checkout_J20C1", false);
        buy(second, event, 1, "PayPal_Checkout_J20C2", false);
        Host host = new Host();
        Activity finance = openFromBoomMenu(host, me, false, R.string.side_menu_financial_overview);
        finance.findViewById(R.id.btnRefund).performClick();
        Activity refund = host.run(finance, 1000);

        RecyclerView list = refund.findViewById(R.id.recyclerView);
        // Row order is not fixed, so the second buyer's row is found by name; Host.find gives null
        // where the text is absent.
        int index = Host.find(row(list, 0), "fan_j20c2") != null ? 0 : 1;
        row(list, index).findViewById(R.id.layoutHolder).performClick();
        Host.filter(refund, "fan_j20c1", "fan_j20c2", "");     // rows reused for other buyers: the pick stays
        refund.findViewById(R.id.btnRefund).performClick();
        // This time the refund fits what remains, so a confirmation is asked instead of an alert.
        assertEquals(string(R.string.confirm_refund_tickets), message());
        answer(true);

        // Only the chosen buyer's order and ticket are marked refunded.
        assertNotNull(transaction("PayPal_Checkout_J20C2").get("refund_request_at"));
        assertNull(transaction("PayPal_Checkout_J20C1").get("refund_request_at"));
        assertTrue(sales(event, second).get(0).is_refunded);
        assertFalse(sales(event, first).get(0).is_refunded);
        // After the list is reset, the same position again shows the refund mark.
        assertTrue(row(list, index).findViewById(R.id.imgRefund).isShown());
    }

    /** J20 with coins, after the event: transfer earned coins (not more than earned), refunds capped by what remains. */
    @Test
    public void endedEventCoinTransfer() {
        UserInfo me = Host.signIn(Host.account("club_j20d", true));
        MediaInfo event = event(me.user_id, "Coin Night", -50, -2, "Party / House", ticket("Entry", 10, 100));
        UserInfo fan = Host.account("fan_j20d", false);
        // Enough coins for one 1000-coin ticket.
        setCoins(fan, 5000);
        // With coins the price is multiplied by 100: 10 × 1 × 100 = 1000 coins.
        buy(fan, event, 1, "Coin_j20d", true);
        Host host = new Host();
        Activity coins = openFromBoomMenu(host, me, true, R.string.coin_overview);
        assertTrue(coins instanceof CoinOverviewActivity);
        assertEquals(ParseUtils.getDecimalFormat(1000), shown(coins, R.id.txtCoinCount));
        // The 1000 coins earned show in the current week, index 51.
        assertEquals(1000, Host.weeks(coins, R.id.barChart)[51], 0.01);

        coins.findViewById(R.id.btnTransfer).performClick();
        Dialog transfer = dialog();
        assertEquals("1000", shown(transfer, R.id.editAmount));
        ((TextView) transfer.findViewById(R.id.editAmount)).setText("1500");
        // 1500 is more than the 1000 earned, so it is refused.
        transfer.findViewById(R.id.btnOK).performClick();
        assertEquals(string(R.string.alert_you_cannot_transfer_coins_more_than_, ParseUtils.getDecimalFormat(1000)), message());
        answer(true);
        ((TextView) transfer.findViewById(R.id.editAmount)).setText("600");
        // 600 is within the 1000 earned, so it goes through.
        transfer.findViewById(R.id.btnOK).performClick();
        settle();
        // The organizer's balance now reads 600.
        assertEquals(600L, (long) user(me).getLong("coin_count"));
        // 1000 − 600 = 400 coins remain with the event.
        assertEquals(ParseUtils.getDecimalFormat(400), shown(coins, R.id.txtRemainingCoins));

        coins.findViewById(R.id.btnRefund).performClick();
        Activity refund = host.run(coins, 1000);
        assertTrue(refund instanceof RefundCoinActivity);
        row(refund.findViewById(R.id.recyclerView), 0).findViewById(R.id.layoutHolder).performClick();
        // The order's 1000 coins are over the 400 that remain, so the refund is refused.
        refund.findViewById(R.id.btnRefund).performClick();
        assertEquals(string(R.string.alert_you_cannot_refund_more_than__coins, ParseUtils.getDecimalFormat(400)), message());
    }

    /** While the event runs coins stay with it (no transfer), and a coin ticket can be refunded to its buyer (only). */
    @Test
    public void runningEventCoinRefund() {
        UserInfo me = Host.signIn(Host.account("club_j20e", true));
        MediaInfo event = event(me.user_id, "Coin Festival", -2, 48, "Festival", ticket("Entry", 10, 100));
        UserInfo fan = Host.account("fan_j20e", false), other = Host.account("buyer_j20e", false);
        // Both buyers start at 5000 and each pays 1000 coins.
        setCoins(fan, 5000);
        setCoins(other, 5000);
        buy(fan, event, 1, "Coin_j20e", true);
        buy(other, event, 1, "Coin_j20e2", true);
        Host host = new Host();
        Activity coins = openFromBoomMenu(host, me, false, R.string.coin_overview);
        // While the event runs, coins can't be transferred yet.
        coins.findViewById(R.id.btnTransfer).performClick();
        assertEquals(string(R.string.alert_you_can_transfer_coins_after_event_is_expired), message());
        answer(true);

        coins.findViewById(R.id.btnRefund).performClick();
        Activity refund = host.run(coins, 1000);
        RecyclerView list = refund.findViewById(R.id.recyclerView);
        // Picks the row of fan_j20e, whichever position it holds.
        row(list, Host.find(row(list, 0), "fan_j20e") != null ? 0 : 1).findViewById(R.id.layoutHolder).performClick();
        // Filters to other buyers and back, so reused rows must keep the pick.
        Host.filter(refund, "buyer_j20e", "fan_j20e", "");
        refund.findViewById(R.id.btnRefund).performClick();
        assertEquals(string(R.string.confirm_refund_tickets), message());
        answer(true);
        settle();

        // Only the picked buyer gets coins back: 5000 − 1000 + 1000 = 5000, while the other stays
        // at 5000 − 1000 = 4000.
        assertEquals(5000L, (long) user(fan).getLong("coin_count"));
        assertEquals(4000L, (long) user(other).getLong("coin_count"));
        assertTrue(sales(event, fan).get(0).is_refunded);
        // The transaction records the 1000 coins refunded.
        assertEquals(1000L, transaction("Coin_j20e").get("refunded_coins"));
    }

    /** The event's dashboard (live or past) and the boom menu's entry. */
    private static Activity openFromBoomMenu(Host host, UserInfo me, boolean past, int entry) {
        // openDashboard leaves the boom menu open, and tap clicks the entry with this label.
        Activity dashboard = openDashboard(host, me, past);
        tap(dialog().getWindow().getDecorView(), string(entry));
        return host.run(dashboard, 1000);
    }

    private static Dialog withdrawDialog(Activity finance) {
        // The dialog shown after the click is returned for the amount steps.
        finance.findViewById(R.id.btnRequestWithdraw).performClick();
        settle();
        return dialog();
    }

    /** Enters an amount and confirms; answers the alert shown, or "" when the request went through. */
    private static String requestWithdraw(Dialog withdraw, String amount) {
        ((TextView) withdraw.findViewById(R.id.editAmount)).setText(amount);
        withdraw.findViewById(R.id.btnOK).performClick();
        settle();
        // When the latest dialog is still the withdrawal dialog, no alert was raised on top of it.
        return dialog() == withdraw ? "" : message();
    }

    private static String money(float amount) {
        // Formats an amount the way the overview shows it, for comparing text.
        return CurrencyUtils.getCurrencyFormat(amount, -1);
    }

    private static List<DocumentSnapshot> withdrawals(MediaInfo event) {
        // Withdrawal requests stored for the event.
        return db().collection("withdraw").whereEqualTo("event_id", event.event_id).get().getResult().getDocuments();
    }

    private static java.util.Map<String, Object> transaction(String id) {
        // The stored fields of a purchase, looked up by its payment id.
        return db().collection("transaction").document(id).get().getResult().getData();
    }

    private static DocumentSnapshot user(UserInfo user) {
        // The user's stored details, read for coin_count.
        return db().collection("user_detail").document(user.user_id).get().getResult();
    }

    private static void setCoins(UserInfo user, long count) {
        // Sets a user's coin balance directly in the store, before any purchase.
        db().collection("user_detail").document(user.user_id).update("coin_count", count);
    }
}
