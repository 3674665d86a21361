/*
 * Robolectric tests that drive the organizer's coupon screens end to end against Firestore and
 * Backend.call: creating, editing and deleting a coupon, the dashboard with its charts, QR
 * check-in, payout, refund and coin transfer. Each test signs in an organizer and seeds sales with
 * the static helpers at the bottom. It then starts a screen through a Host and follows each click
 * to the activity that host.run returns. Results between screens are handed back by hand with
 * receiveResult. The helpers share no state; scan, boom and pickDate act on whichever dialog
 * Robolectric reports as latest or shown, so they must be called right after the click that opens
 * it.
 */
package com.branofen.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.branofen.android.activities.EditOrganizerActivity;
import com.branofen.android.activities.EditShopItemActivity;
import com.branofen.android.activities.MyShopItemListActivity;
import com.branofen.android.activities.QRScannerActivity;
import com.branofen.android.activities.ShopDashboardActivity;
import com.branofen.android.activities.ShopFinancialOverviewActivity;
import com.branofen.android.activities.ShopOrdersActivity;
import com.branofen.android.activities.ShopRefundMoneyActivity;
import com.branofen.android.activities.SelectLocationActivity;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.structures.ShopItemInfo;
import com.branofen.android.structures.UserInfo;
import com.budiyev.android.codescanner.CodeScanner;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import com.nightonke.boommenu.BoomButtons.BoomButton;

import net.glxn.qrgen.android.QRCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import static com.branofen.android.Host.find;
import static com.branofen.android.Host.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The coupon shop as an organizer runs it: coupons made, edited and deleted, and the sales they bring. */
@RunWith(RobolectricTestRunner.class)
public class ShopOrganizerTest {

    /** J24: an organizer with bank data fills in a new coupon with two photos (a failed upload retried); it is sent and waits for review. */
    @Test
    public void createCouponGoesIntoReview() throws IOException {
        // The account is created with the organizer flag, gets payout data and is signed in.
        // Without payout data a priced offer would be refused and the test would fall into the
        // bank data dialog instead.
        UserInfo organizer = Host.signIn(bankData(Host.account("j24org", true)));
        Host host = new Host();
        Activity edit = host.start(new Intent(RuntimeEnvironment.getApplication(), EditShopItemActivity.class));

        // away is the same path with a suffix, so renameTo can hide the second photo from the
        // upload and later put it back unchanged.
        File second = photo(), away = new File(second.getPath() + ".away");
        // The large button goes straight to the picker. The small one first shows a chooser, from
        // which item 1 is taken. Each pass answers the picker with a file URI: the large button
        // gets a fresh photo and the small one gets second.
        for (int id : new int[]{R.id.btnAddMediaLarge, R.id.btnAddMedia}) {
            Host.click(edit, id);
            if (id == R.id.btnAddMedia) ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);     // a photo
            // getNextStartedActivity pops the picker intent just started, which receiveResult
            // needs to route the answer to the right request.
            shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(id == R.id.btnAddMedia ? second : photo())));
        }
        Host.type(edit, R.id.editItemName, "J24 Yoga Class");
        Host.click(edit, R.id.txtItemStartAt);
        // The coupon starts today and ends ten days from now, so the end comes after the start.
        pickDate(0);
        Host.click(edit, R.id.txtItemEndAt);
        pickDate(10);

        Host.click(edit, R.id.txtItemAddress);
        // The address click starts the location screen, and host.run waits 500 ms and hands back
        // the screen that was started.
        Activity place = host.run(edit, 500);
        assertTrue(place instanceof SelectLocationActivity);
        tapMap((FragmentActivity) place);
        Host.type(place, R.id.editAddress, "Mitte, Berlin");
        Host.click(place, R.id.btnSelect);
        // The picked place is passed back by hand, pairing the location screen's own intent with
        // its result code and data.
        shadowOf(edit).receiveResult(place.getIntent(), shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());

        Host.click(edit, R.id.txtCategory);
        Dialog categories = ShadowDialog.getLatestDialog();
        // The category is picked by the row's text, then confirmed with the dialog's OK button.
        row(categories.findViewById(R.id.recyclerView), "Restaurants").performClick();
        categories.findViewById(R.id.btnOK).performClick();
        Host.type(edit, R.id.editValidDays, "30");
        Host.type(edit, R.id.editItemDescription, "Morning yoga by the river");
        Host.type(edit, R.id.editAboutThisDeal, "One class");
        Host.type(edit, R.id.editNeedToKnow, "Bring a mat");
        Host.type(edit, R.id.editAboutTheOrganizer, "Certified teachers");
        Host.type(edit, R.id.editPriceName, "Single class");
        Host.type(edit, R.id.editPrice, "12");
        Host.type(edit, R.id.editTotalQuantity, "20");
        // The price row has to be added to the list before sending, or the coupon would go out
        // with no price.
        Host.click(edit, R.id.btnAddPrice);
        // The second photo is gone from the gallery at first: its upload fails and the app says so.
        second.renameTo(away);
        // First send: the second photo's file is missing, so its upload fails.
        Host.click(edit, R.id.btnAdd);
        Host.idle(1000);
        assertEquals(edit.getString(R.string.alert_unexpected_error), ShadowToast.getTextOfLatestToast());
        // Back, both upload; the server refuses once (organizer status withdrawn meanwhile), then takes the retry.
        away.renameTo(second);
        // The organizer's own profile document; toggling is_organizer on it makes the server
        // refuse and then accept.
        DocumentReference me = FirebaseFirestore.getInstance().collection("user_detail").document(organizer.user_id);
        me.update("is_organizer", false);
        Host.click(edit, R.id.btnAdd);
        // The second send fails server side while is_organizer is false. The flag is restored only
        // after this wait, so the refusal really happens.
        Host.idle(1000);
        me.update("is_organizer", true);
        Host.click(edit, R.id.btnAdd);
        Host.idle(1000);

        // The third send succeeds, and its toast replaces the earlier error toast.
        assertEquals("Your cupon is in review", ShadowToast.getTextOfLatestToast());
        List<DocumentSnapshot> items = FirebaseFirestore.getInstance().collection("shop_item")
                .whereEqualTo("user_id", organizer.user_id).get().getResult().getDocuments();
        // Exactly one item after three tries, so the failed sends left no document behind.
        assertEquals(1, items.size());
        assertEquals("J24 Yoga Class", items.get(0).getString("item_name"));
        assertEquals(false, items.get(0).get("is_approved"));
        // Two entries, and as a set still two: a retry must not upload the same photo twice or
        // drop one.
        assertEquals(2, ((List<?>) items.get(0).get("media_list")).size());
        assertEquals(2, new HashSet<>((List<?>) items.get(0).get("media_list")).size());     // two photos, each its own
        // The organizer's own list shows the item as waiting for review.
        Activity mine = host.start(new Intent(edit, MyShopItemListActivity.class));
        Host.idle(500);
        assertTrue(Host.texts(mine).contains("Your cupon is in review"));
    }

    /** J25: the organizer's coupon opens its dashboard with the sales (weekly charts), checks a coupon in by QR and asks for a payout. */
    @Test
    public void dashboardCheckInByQRAndWithdraw() {
        UserInfo organizer = Host.signIn(bankData(Host.account("j25org", true)));
        ShopItemInfo item = ShopTest.item(organizer, "J25 Brunch", 20f, 5);
        UserInfo buyer = Host.account("j25buyer", false);
        // One cash sale and one coin sale, both made today and not yet checked in.
        sale(item, buyer, "QR-J25-cash", false, 0);
        sale(item, buyer, "QR-J25-coins", true, 0);

        Host host = new Host();
        Activity list = host.start(new Intent(RuntimeEnvironment.getApplication(), MyShopItemListActivity.class));
        Host.idle(500);
        row(list.findViewById(R.id.recyclerView), "J25 Brunch").performClick();
        Activity dashboard = host.run(list, 1000);
        assertTrue(dashboard instanceof ShopDashboardActivity);
        // Two sales counted against the ticket total.
        assertEquals("2 / 10", Host.text(dashboard, R.id.txtTicketsSold));
        // 1,500 coins paid less the 300 coin service charge gives 1,200.
        assertEquals("1,200", Host.text(dashboard, R.id.txtCoins));
        // The cash sale is 15.00 less 3.00 charge, so 12 lands in index 51, the last of 52 weeks.
        assertEquals(12, Host.weeks(dashboard, R.id.combinedChart)[51], 0.01);     // this week's sale: the last bar
        // A different day range is picked here. The bar counts asserted after the scan check that
        // it survives new data.
        Host.click(dashboard, R.id.txtDay2);

        // Entry 1 of the boom menu on screen opens the QR scanner.
        boom(1);
        Activity scanner = host.run(dashboard, 1000);
        assertTrue(scanner instanceof QRScannerActivity);
        // The cash coupon shows its price name and the 15.00 paid.
        assertEquals("Single,\t €15.00", scan(scanner, "QR-J25-cash"));
        // Check-in stamps used_at on the sale document.
        assertTrue(Host.doc("shop_sale", "QR-J25-cash").get("used_at") != null);
        assertEquals(52, Host.bars(dashboard, R.id.combinedChart).length);        // new data keeps the ranges picked
        assertEquals(31, Host.bars(dashboard, R.id.barChart).length);

        Host.click(dashboard, R.id.btnBoomMenu);
        boom(2);
        Activity orders = host.run(dashboard, 1000);
        assertTrue(orders instanceof ShopOrdersActivity);
        // The orders screen lists both seeded sales.
        assertEquals(2, ((RecyclerView) orders.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        Host.click(dashboard, R.id.layoutNetSalesInEuro);
        Activity finance = host.run(dashboard, 1000);
        assertTrue(finance instanceof ShopFinancialOverviewActivity);
        assertEquals(12, Host.weeks(finance, R.id.combinedChart)[51], 0.01);
        Host.click(finance, R.id.btnRequestWithdraw);
        // The payout is confirmed in the dialog the withdraw button opens.
        Host.clickInDialog(R.id.btnOK);
        Host.idle(500);
        List<DocumentSnapshot> withdraws = FirebaseFirestore.getInstance().collection("withdraw")
                .whereEqualTo("item_id", item.item_id).get().getResult().getDocuments();
        assertEquals(1, withdraws.size());
        // One withdraw document is written for the item, and its amount is checked as 6.0.
        assertEquals(6.0, ((Number) withdraws.get(0).get("withdraw_amount")).doubleValue(), 0.001);
        assertEquals(52, Host.bars(finance, R.id.combinedChart).length);
    }

    /** An edited coupon goes back into review; a deleted one is marked deleted and its page closes. */
    @Test
    public void editedCouponGoesBackToReviewAndDeletedOneIsGone() {
        // A second organizer with payout data and an existing coupon, reached through its detail
        // page.
        UserInfo organizer = Host.signIn(bankData(Host.account("j24editor", true)));
        ShopItemInfo item = ShopTest.item(organizer, "J24 Old Name", 20f, 5);

        Host host = new Host();
        Activity detail = host.start(ShopTest.detailIntent(item));
        Host.click(detail, R.id.btnEdit);
        Activity edit = host.run(detail, 500);
        assertTrue(edit instanceof EditShopItemActivity);
        // Finds the Single price row that the existing coupon brings into the edit screen; the
        // returned view is not used.
        row(edit.findViewById(R.id.recyclerView), "Single");
        Host.type(edit, R.id.editItemName, "J24 New Name");
        Host.type(edit, R.id.editAboutThisDeal, "Two hours");
        Host.type(edit, R.id.editNeedToKnow, "Towels included");
        Host.type(edit, R.id.editAboutTheOrganizer, "Family business");
        // leaving for a picker and coming back keeps what was typed
        host.started.get(host.started.size() - 1).pause().resume();
        Host.idle(300);
        Host.click(edit, R.id.btnAdd);
        Host.idle(500);
        assertEquals("Your cupon is in review", ShadowToast.getTextOfLatestToast());
        // The new name is stored, and is_approved is false again, so the edit sends the coupon
        // back into review.
        assertEquals("J24 New Name", Host.doc("shop_item", item.item_id).getString("item_name"));
        assertEquals(false, Host.doc("shop_item", item.item_id).get("is_approved"));
        // The edit screen's result is passed to the detail page by hand; the page then shows the
        // new name.
        shadowOf(detail).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(Host.texts(detail).contains("J24 New Name"));

        Host.click(detail, R.id.btnDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(500);
        // Deleting sets is_deleted on the item rather than removing the document, and the detail
        // page finishes.
        assertEquals(true, Host.doc("shop_item", item.item_id).get("is_deleted"));
        assertTrue(detail.isFinishing());
    }

    /** Selling needs bank data: a priced offer sends an organizer without it to the organizer data; a free one needs none. */
    @Test
    public void pricedOfferNeedsBankData() {
        // This organizer has no payout data.
        Host.signIn(Host.account("j24nobank", true));
        Host host = new Host();
        Activity edit = host.start(new Intent(RuntimeEnvironment.getApplication(), EditShopItemActivity.class));
        Host.type(edit, R.id.editPriceName, "Single");
        Host.type(edit, R.id.editPrice, "12");
        Host.type(edit, R.id.editTotalQuantity, "20");
        Host.click(edit, R.id.btnAddPrice);
        RecyclerView prices = edit.findViewById(R.id.recyclerView);
        // With a price of 12, the row is refused: the list stays empty and a dialog asks for card
        // info.
        assertEquals(0, prices.getAdapter().getItemCount());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Edit card info", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Its positive button opens the organizer data screen.
        assertTrue(host.run(edit, 300) instanceof EditOrganizerActivity);

        // The same form with price 0 (name and quantity still filled) is taken without asking.
        Host.type(edit, R.id.editPrice, "0");
        Host.click(edit, R.id.btnAddPrice);
        assertEquals(1, prices.getAdapter().getItemCount());
    }

    /** At check-in a coupon whose refund the organizer asked for, and one past its valid days, are refused. */
    @Test
    public void refundedOrExpiredCouponIsRefusedAtCheckIn() {
        UserInfo organizer = Host.signIn(bankData(Host.account("j25refund", true)));
        ShopItemInfo item = ShopTest.item(organizer, "J25 Museum", 20f, 5);
        UserInfo buyer = Host.account("j25refundbuyer", false);
        // A sale from today to refund, and one from 40 days ago that is past its valid days at
        // scan time.
        sale(item, buyer, "QR-J25-refund", false, 0);
        sale(item, Host.account("j25oldbuyer", false), "QR-J25-old", false, 40);

        Host host = new Host();
        Activity list = host.start(new Intent(RuntimeEnvironment.getApplication(), MyShopItemListActivity.class));
        Host.idle(500);
        row(list.findViewById(R.id.recyclerView), "J25 Museum").performClick();
        Activity dashboard = host.run(list, 1000);
        // Entry 3 of the boom menu opens the financial overview, where the refund screen is
        // reached.
        boom(3);
        Activity finance = host.run(dashboard, 1000);
        Host.click(finance, R.id.btnRefund);
        Activity refund = host.run(finance, 1000);
        assertTrue(refund instanceof ShopRefundMoneyActivity);
        // The newest sale is on top.
        ((RecyclerView) refund.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // What the row shows (15.00 less the 3.00 charge) against what is left of both.
        assertEquals(CurrencyUtils.getCurrencyFormat(12, 1) + " / " + CurrencyUtils.getCurrencyFormat(24, 1), Host.text(refund, R.id.txtMoney));
        // Filtering to the other buyer, back, and then to an empty query brings the full list
        // back; the earlier pick must survive the reused rows.
        Host.filter(refund, "j25oldbuyer", "j25refundbuyer", "");     // rows reused for the other sale: the pick stays
        Host.click(refund, R.id.btnRefund);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(500);
        // Only a refund request is stamped; refund_request_at is set, so the scanner must now
        // refuse the coupon.
        assertTrue(Host.doc("shop_sale", "QR-J25-refund").get("refund_request_at") != null);

        Host.click(dashboard, R.id.btnQRScan);
        Activity scanner = host.run(dashboard, 1000);
        assertEquals("Refund requested", scan(scanner, "QR-J25-refund"));
        // The result dialog is closed before the next scan.
        ShadowDialog.getLatestDialog().dismiss();
        Host.idle(300);
        // The old sale is refused as expired.
        assertEquals("Expired", scan(scanner, "QR-J25-old"));
    }

    /** Coins are moved only up to what the ended coupon earned: a transfer made meanwhile elsewhere leaves too few (-1018); a coin refund. */
    @Test
    public void coinTransferOverEarnedCoinsIsRefused() {
        UserInfo organizer = Host.signIn(bankData(Host.account("j25coins", true)));
        ShopItemInfo item = ShopTest.item(organizer, "J25 Ended Tour", 20f, 5);
        // Bought for 1,500 coins while on sale (the platform keeps 300 of them); the sale has ended since.
        UserInfo buyer = Host.coins(Host.account("j25coinbuyer", false), 1500);
        // buyShopItem records a real coin purchase of 1,500, so the earned coins come from the
        // backend rather than a seeded document.
        Backend.call("buyShopItem", new Gson().toJson(Host.map("sale_id", "Coin_j25", "buyer_id", buyer.user_id, "item_id", item.item_id,
                "price_id", item.priceList.get(0).price_id, "use_coins", true, "paid_amount", 1500)));
        // 86400000 ms is one day, so the item ended yesterday and its coins can be moved.
        FirebaseFirestore.getInstance().collection("shop_item").document(item.item_id)
                .update("item_end_at", new Timestamp(new Date(System.currentTimeMillis() - 86400000L)));

        Host host = new Host();
        Activity list = host.start(new Intent(RuntimeEnvironment.getApplication(), MyShopItemListActivity.class));
        Host.idle(500);
        row(list.findViewById(R.id.recyclerView), "J25 Ended Tour").performClick();
        Activity dashboard = host.run(list, 1000);
        Host.click(dashboard, R.id.layoutNetSalesInCoins);
        Activity coins = host.run(dashboard, 1000);
        // 1,500 paid less the 300 kept leaves 1,200.
        assertEquals("1,200", Host.text(coins, R.id.txtRemainingCoins));
        assertEquals(1200, Host.weeks(coins, R.id.barChart)[51], 0.01);
        Host.click(coins, R.id.btnTransfer);
        // The organizer's other phone moves 500 of them first.
        Backend.call("requestCoinTransfer", new Gson().toJson(Host.map("type", 1, "user_id", organizer.user_id, "item_id", item.item_id, "coins", 500)));
        Host.clickInDialog(R.id.btnOK);
        Host.idle(500);
        // The refused transfer names the 700 that remain.
        assertEquals("You cannot transfer more than 700 coins", ShadowToast.getTextOfLatestToast());
        // The coin count is 500, so the refused transfer moved nothing.
        assertEquals(500L, (long) Host.doc("user_detail", organizer.user_id).getLong("coin_count"));

        // A second buyer's coupon; only the first buyer's is refunded, picked before the list is filtered back and forth.
        sale(item, Host.account("j25otherbuyer", false), "Coin_j25b", true, 0);
        Host.click(coins, R.id.btnRefund);
        Activity refund = host.run(coins, 1000);
        // The first buyer's row is picked by name, then the list is filtered away and back.
        row(refund.findViewById(R.id.recyclerView), "j25coinbuyer").performClick();
        Host.filter(refund, "j25otherbuyer", "j25coinbuyer", "");
        Host.click(refund, R.id.btnRefund);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(500);
        // Only the picked sale gets refund_paid_at; the other buyer's sale is untouched.
        assertTrue(Host.doc("shop_sale", "Coin_j25").get("refund_paid_at") != null);
        assertEquals(null, Host.doc("shop_sale", "Coin_j25b").get("refund_paid_at"));
    }

    // ------------------------------------------------------------------------------------------

    /** A coupon bought (cash 15.00 or 1500 coins, 3.00 / 300 of it the service charge) some days ago, with its QR code. */
    static void sale(ShopItemInfo item, UserInfo buyer, String qrcode, boolean coins, int daysAgo) {
        // daysAgo is widened to long before the multiply: 40 days gives 3,456,000,000 ms, beyond
        // the int range.
        Timestamp at = new Timestamp(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        // The document id is the QR code, so tests read the sale back as Host.doc("shop_sale",
        // qrcode). A price of 20.0 with discount 0.25 gives the 15.0 paid, of which 3.0 is the
        // charge; coin sales use 1500 and 300 instead.
        FirebaseFirestore.getInstance().collection("shop_sale").document(qrcode).set(Host.map("sale_id", qrcode,
                "item_id", item.item_id, "price_id", item.priceList.get(0).price_id, "price_name", "Single",
                "organizer_id", item.user_id, "buyer_id", buyer.user_id, "qrcode", qrcode, "valid_days", (long) item.valid_days,
                "item_price", 20.0, "item_discount", 0.25, "paid_amount", coins ? 1500.0 : 15.0, "service_charge", coins ? 300.0 : 3.0,
                "use_coins", coins, "is_paid", true, "is_deleted", false, "used_time", 0L, "created_at", at, "updated_at", at));
    }

    /** The camera of the scanner screen sees the QR code; answers the result the dialog shows. */
    static String scan(Activity scanner, String qrcode) {
        // The phone can play the scanner's beep (this host has no sound files' media info by itself).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // mCodeScanner is private, so it is read by reflection and fed a generated 400 by 400 QR
        // bitmap as if the camera saw it.
        try {
            Field field = QRScannerActivity.class.getDeclaredField("mCodeScanner");
            field.setAccessible(true);
            ((CodeScanner) field.get(scanner)).decode(QRCode.from(qrcode).withSize(400, 400).bitmap());
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test as an IllegalStateException.
            throw new IllegalStateException(e);
        }
        // Waits for the lookup and the result dialog. The dialog's txtResult text is returned when
        // it is visible, otherwise the txtUserName text.
        Host.idle(1000);
        Dialog result = ShadowDialog.getLatestDialog();
        View line = result.findViewById(R.id.txtResult);
        return line.getVisibility() == View.VISIBLE ? ((TextView) line).getText().toString()
                : ((TextView) result.findViewById(R.id.txtUserName)).getText().toString();
    }

    /** Picks this entry of the open boom menu. */
    static void boom(int index) {
        // Shown dialogs are searched newest first; index counts BoomButtons in the order the view
        // tree is walked.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            List<BoomButton> buttons = all(ShadowDialog.getShownDialogs().get(i).getWindow().getDecorView(), BoomButton.class, new ArrayList<>());
            if (!buttons.isEmpty()) {
                buttons.get(index).performClick();
                Host.idle(500);
                return;
            }
        }
        // No shown dialog held a boom button, so the menu never opened.
        throw new AssertionError("no boom menu");
    }

    /**
     * Depth-first walk that adds every view of the given type to out, parents before children, and
     * returns out for chaining.
     */
    static <T> List<T> all(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, out);
        }
        return out;
    }

    /** The organizer's payout data, as EditOrganizerActivity saves it. */
    static UserInfo bankData(UserInfo organizer) {
        // Fills the card fields on the organizer's profile document.
        FirebaseFirestore.getInstance().collection("user_detail").document(organizer.user_id)
                .update("card_name", organizer.user_name, "card_number", "DE89370400440532013000", "card_bic", "COBADEFFXXX");
        // Returns the profile re-read after the update, so callers hold a UserInfo that carries
        // the payout data.
        return Host.doc("user_detail", organizer.user_id).toObject(UserInfo.class);
    }

    /** A photo in the device's gallery. */
    static File photo() throws IOException {
        // nanoTime in the name gives each call its own file, so two photos in one test never
        // overwrite each other.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery-" + System.nanoTime() + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 64 by 48 solid JPEG at quality 90; try-with-resources closes the stream even if
            // compress fails.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** In the date picker on screen, picks the day this many days ahead and confirms. */
    static void pickDate(int daysAhead) {
        // Expects the latest dialog to be the date picker's AlertDialog; a different dialog would
        // fail the cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysAhead);
        // Calendar months count from zero, as DatePicker.updateDate expects, so the values pass
        // straight through.
        find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirms the date, then lets the screen update its field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(300);
    }

    /** A tap in the middle of the map. */
    static void tapMap(FragmentActivity activity) {
        // The map fragment's view; both events use time t and the centre point, which makes a tap
        // with no movement.
        View map = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(t, t, action, map.getWidth() / 2f, map.getHeight() / 2f, 0);
            map.dispatchTouchEvent(event);
            // Each obtained event is recycled back to the pool after dispatch.
            event.recycle();
        }
        // The address lookup of the tapped point runs until its spinner goes.
        for (int i = 0; i < 50 && activity.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE; i++) Host.idle(100);
    }
}
