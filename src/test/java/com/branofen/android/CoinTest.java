/*
 * Tests coin purchases, the coin history and coin payouts on the single-user, organizer, dashboard
 * and withdraw screens. A purchase taps a package row's Buy button, picks a payment method and
 * confirms with OK in dialogs, then runs host.payPal with a checkout id that counts as paid only
 * if the test added it to Backend.PAID_TRANSACTIONS. Balances are prepared by earned, which writes
 * a coin_transaction entry and sets the new user_detail balance. Results are read back from the
 * coin_count field and from the texts on screen.
 */
package com.branofen.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import backend.Backend;

import com.branofen.android.activities.CoinDashboardActivity;
import com.branofen.android.activities.CoinOrganizerActivity;
import com.branofen.android.activities.CoinSingleUserActivity;
import com.branofen.android.activities.CoinWithdrawActivity;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.branofen.android.Host.doc;
import static com.branofen.android.Host.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Coins: bought with a payment, listed in the coin history, and paid out. */
@RunWith(RobolectricTestRunner.class)
public class CoinTest {

    /** J26: a user buys the 500 coin package with PayPal; once the provider confirms it, the balance shows 505. */
    @Test
    public void buyCoinsWithConfirmedPayment() {
        Host.signIn(Host.account("j26buyer", false));
        Host host = new Host();
        Activity coins = host.start(new Intent(RuntimeEnvironment.getApplication(), CoinSingleUserActivity.class));
        Host.idle(300);
        // The package row is found by its shown text "500"; the idle before it gives the list time
        // to fill.
        row(coins.findViewById(R.id.recyclerView), "500").findViewById(R.id.btnBuy).performClick();
        Host.clickInDialog(R.id.layoutPayPal);
        Host.clickInDialog(R.id.btnOK);
        // Without this line the confirmation would be refused, as in the next test, which never
        // adds its id.
        Backend.PAID_TRANSACTIONS.add("PayPal_Checkout_J26");
        host.payPal(coins, "PayPal_Checkout_J26");
        // The balance text is read from the same activity, which stays open through the payment.
        assertEquals("505", ((TextView) coins.findViewById(R.id.txtCoinCount)).getText().toString());
    }

    /** A coin payment the provider has not confirmed gives no coins. */
    @Test
    public void unconfirmedCoinPaymentGivesNoCoins() {
        UserInfo user = Host.signIn(Host.account("j26unpaid", false));
        Host host = new Host();
        Activity coins = host.start(new Intent(RuntimeEnvironment.getApplication(), CoinSingleUserActivity.class));
        Host.idle(300);
        // Rows are matched by their formatted text, so the thousand-coin package is looked up as
        // "1,000".
        row(coins.findViewById(R.id.recyclerView), "1,000").findViewById(R.id.btnBuy).performClick();
        Host.clickInDialog(R.id.layoutCreditCard);
        Host.clickInDialog(R.id.btnOK);
        host.payPal(coins, "PayPal_Checkout_J26_unpaid");
        assertEquals("The payment has not been confirmed.", ShadowToast.getTextOfLatestToast());
        // Both the stored balance and the count on screen stay at zero after the refused payment.
        assertEquals(0L, (long) doc("user_detail", user.user_id).getLong("coin_count"));
        assertEquals("0", ((TextView) coins.findViewById(R.id.txtCoinCount)).getText().toString());
    }

    /** J27: an organizer's coin history lists the coins bought; a payout of all of them is requested and shows pending. */
    @Test
    public void coinHistoryAndWithdrawal() {
        // earned treats a missing coin_count as zero, so the new organizer ends with 12000, shown
        // as "12,000".
        UserInfo organizer = Host.signIn(earned(Host.account("j27org", true), 12000));
        Host host = new Host();
        Activity hub = host.start(new Intent(RuntimeEnvironment.getApplication(), CoinOrganizerActivity.class));
        assertEquals("12,000", ((TextView) hub.findViewById(R.id.txtCoinCount)).getText().toString());
        Host.click(hub, R.id.layoutCoinDashboard);
        Activity history = host.run(hub, 500);
        assertTrue(history instanceof CoinDashboardActivity);
        assertTrue(Host.texts(history).containsAll(Arrays.asList("Purchased coins", "+ 12,000")));

        // Both screens are opened from the hub, so each run call is given the hub and returns the
        // next screen.
        Host.click(hub, R.id.layoutRequestPayment);
        Activity withdraw = host.run(hub, 500);
        assertTrue(withdraw instanceof CoinWithdrawActivity);
        Host.click(withdraw, R.id.btnRequestPayment);
        Dialog request = ShadowDialog.getLatestDialog();
        ((TextView) request.findViewById(R.id.editPassword)).setText("secret1");
        Host.clickInDialog(R.id.btnOK);
        // The whole balance is requested, so the stored coin_count drops to zero and the withdraw
        // screen lists 12,000 as pending.
        assertEquals(0L, (long) doc("user_detail", organizer.user_id).getLong("coin_count"));
        assertTrue(Host.texts(withdraw).containsAll(Arrays.asList("12,000", "Pending")));
    }

    /** A payout needs 10,000 coins, the account password, and no other request still pending. */
    @Test
    public void withdrawalRules() {
        UserInfo user = Host.signIn(earned(Host.account("j27user", false), 9000));
        Host host = new Host();
        Activity withdraw = host.start(new Intent(RuntimeEnvironment.getApplication(), CoinWithdrawActivity.class));
        Host.idle(300);
        Host.click(withdraw, R.id.btnRequestPayment);
        // 9000 is below the payout minimum, so the request is refused with a message before any
        // form is filled.
        assertEquals("You can withdraw from 10000 coins", Host.dialogMessage());

        // Adding 3000 brings the balance to 12000, above the minimum.
        earned(user, 3000);
        Host.idle(300);
        Host.click(withdraw, R.id.btnRequestPayment);
        Dialog request = ShadowDialog.getLatestDialog();
        ((TextView) request.findViewById(R.id.editPayPal)).setText("j27user@example.com");
        ((TextView) request.findViewById(R.id.editPassword)).setText("wrong1");
        Host.clickInDialog(R.id.btnOK);
        // A wrong password is refused with a toast and leaves the 12000 balance whole.
        assertEquals("Error invalid password", ShadowToast.getTextOfLatestToast());
        assertEquals(12000L, (long) doc("user_detail", user.user_id).getLong("coin_count"));

        ((TextView) request.findViewById(R.id.editPassword)).setText("secret1");
        // The same dialog is retried with the right password, which files the request; its button
        // is clicked directly because the dialog is already held.
        request.findViewById(R.id.btnOK).performClick();
        Host.idle(500);
        // The balance is raised again so the amount rule cannot be what refuses the next request;
        // only the pending request can, and the user has exactly one coin_withdraw document.
        earned(user, 12000);
        Host.idle(300);
        Host.click(withdraw, R.id.btnRequestPayment);
        assertEquals("Pending withdraw", Host.dialogMessage());
        assertEquals(1, FirebaseFirestore.getInstance().collection("coin_withdraw").whereEqualTo("user_id", user.user_id)
                .get().getResult().getDocuments().size());
    }

    // ------------------------------------------------------------------------------------------

    /** Coins the user bought elsewhere (added to the balance), with their entry in the coin history. */
    static UserInfo earned(UserInfo user, long coins) {
        // A new account may have no coin_count, hence the nullable Long.
        Long balance = doc("user_detail", user.user_id).getLong("coin_count");
        // The history entry's price is coins / 100.0, so 12000 coins are recorded with a price of
        // 120.0; document() with no id lets Firestore generate one.
        FirebaseFirestore.getInstance().collection("coin_transaction").document().set(Host.map("user_id", user.user_id,
                "type", 100L, "coins", coins, "tips", 0L, "price", coins / 100.0, "target_id", "", "created_at", Timestamp.now()));
        // Stores the sum, for example 9000 already held plus 3000 gives 12000, and passes back
        // what Host.coins returns.
        return Host.coins(user, (balance == null ? 0 : balance) + coins);
    }
}
