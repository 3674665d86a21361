/*
 * Robolectric tests of the coupon shop from the buyer's side. They cover listing near the device,
 * the detail page with reviews and photos, buying with coins or through an outside payment, cart
 * checkout, and the coupons bought with their QR codes. Each test first builds data through item,
 * which adds an item with a single price named Single via the addShopItem backend call and marks
 * it approved. The tests then start activities with Host and check screen texts, toasts, dialogs
 * and Firestore documents. Coin balances are set with Host.coins and read back from user_detail
 * after each purchase.
 */
package com.branofen.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import backend.Backend;

import com.branofen.android.activities.HomeActivity;
import com.branofen.android.activities.PhotoViewerActivity;
import com.branofen.android.activities.ProfileShopItemListActivity;
import com.branofen.android.activities.PurchasedCuponActivity;
import com.branofen.android.activities.PurchasedShopItemActivity;
import com.branofen.android.activities.ShopCartListActivity;
import com.branofen.android.activities.ShopItemDetailActivity;
import com.branofen.android.activities.ShopReviewListActivity;
import com.branofen.android.dialogs.ShopQRCodeDialog;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.structures.ShopItemInfo;
import com.branofen.android.structures.ShopPriceInfo;
import com.branofen.android.structures.UserInfo;
import com.branofen.android.views.waveswiperefresh.WaveSwipeRefreshLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The coupon shop as a buyer sees it: browsing, buying, the cart and the coupons bought. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * This is the only media entry of every item built by item, so the detail's photo pager always
     * has a page to tap.
     */
    private static final String PHOTO = "https://firebasestorage.googleapis.com/v0/b/x/o/ShopItem%2Fj.jpg?alt=media";

    /** J21: Home, Shop lists the coupons near the device; the detail shows reviews, opens them and the photos. */
    @Test
    public void browseCouponsNearMeWithReviewsAndPhotos() {
        UserInfo seller = Host.account("j21seller", true);
        // A coupon the administrator has not approved (yet) is not offered.
        FirebaseFirestore.getInstance().collection("shop_item").document(item(seller, "J21 Pending Deal", 20f, 5).item_id).update("is_approved", false);
        // The approved item: priced 20, a quarter off, five days left on sale.
        ShopItemInfo item = item(seller, "J21 Spa Day", 20f, 5);
        // One review with 4 points gives the detail's summary 4 / 1 = 4.0 over 1 review.
        Backend.call("addShopReview", new Gson().toJson(Host.map("item_id", item.item_id, "user_id", Host.account("j21reviewer", false).user_id,
                "price_id", item.priceList.get(0).price_id, "price_name", "Single", "review_message", "Lovely sauna", "review_point", 4)));
        Host.signIn(Host.account("j21buyer", false));

        Host host = new Host();
        // The app starts from its launcher intent and is given 3000 ms to reach the home screen.
        Activity home = host.run(host.start(Host.launcherIntent()), 3000);
        // The device position lies within about 0.005 degrees of the item_location set by item, so
        // the coupon is near the device.
        Host.deviceAt(52.52, 13.405);
        Host.click(home, R.id.layoutShop);
        Activity list = host.run(home, 1000);
        // The pull makes the list read its data again, now with the device position in place.
        pullToRefresh(list);
        // The unapproved item created above must not be listed.
        assertFalse(Host.texts(list).contains("J21 Pending Deal"));
        // Host.row picks the row whose text matches the item name, and the click goes to its
        // layoutHolder.
        Host.row(list.findViewById(R.id.recyclerView), "J21 Spa Day").findViewById(R.id.layoutHolder).performClick();
        Activity detail = host.run(list, 1000);
        assertTrue(detail instanceof ShopItemDetailActivity);
        // The on-screen texts are passed as the failure message, so a mismatch shows what was
        // rendered.
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).contains("4.0 / 1 Reviews"));

        Host.click(detail, R.id.layoutReviews);
        Activity reviews = host.run(detail, 1000);
        assertTrue(reviews instanceof ShopReviewListActivity);
        assertTrue(Host.texts(reviews).contains("Lovely sauna"));

        ViewPager2 photos = detail.findViewById(R.id.viewPager2);
        // Tapping the first photo page opens the full-screen viewer.
        photos.findViewById(R.id.layoutHolder).performClick();
        assertTrue(host.run(detail, 500) instanceof PhotoViewerActivity);

        // The seller's profile lists the seller's coupons.
        Activity sellers = host.start(new Intent(detail, ProfileShopItemListActivity.class).putExtra("EXTRA_ID", seller.user_id));
        // The seller's list loads asynchronously, so the test waits before reading its texts.
        Host.idle(500);
        assertTrue(Host.texts(sellers).contains("J21 Spa Day"));
    }

    /** J22: a coupon bought with coins, then one added to the cart and checked out with coins, the coins rounded; they land among the coupons bought. */
    @Test
    public void checkOutCartWithCoins() {
        UserInfo seller = Host.account("j22seller", true);
        ShopItemInfo item = item(seller, "J22 Pizza", 1.4f, 5);
        // The buyer starts with 2000 coins.
        UserInfo buyer = Host.signIn(Host.coins(Host.account("j22buyer", false), 2000));

        Host host = new Host();
        // The detail is opened by intent alone, with no list behind it.
        Activity detail = host.start(detailIntent(item));
        Host.idle(500);
        View price = Host.row(detail.findViewById(R.id.recyclerView), "Single");
        // Selecting the price row comes before Buy and Add to cart in every test that buys.
        price.performClick();
        // 1.40 less 25% is 1.05: 105 coins, shown and charged, on the detail and in the cart.
        assertEquals("105", ((TextView) price.findViewById(R.id.txtCoinCount)).getText().toString());
        Host.click(detail, R.id.cardViewBuy);
        // layoutCoins chooses coins as the way to pay, after which the dialog shows the total in
        // coins.
        Host.clickInDialog(R.id.layoutCoins);
        assertEquals("105", ((TextView) Host.dialogWith(R.id.txtTotalCoins).findViewById(R.id.txtTotalCoins)).getText().toString());
        Host.clickInDialog(R.id.btnOK);
        // 2000 − 105 = 1895; the charge is taken as soon as OK is confirmed.
        assertEquals(1895L, (long) Host.doc("user_detail", buyer.user_id).getLong("coin_count"));
        // The same price goes into the cart, and the toast below confirms it.
        Host.click(detail, R.id.cardViewAddCart);
        assertEquals("Added to cart", ShadowToast.getTextOfLatestToast());
        // The detail, opened on its own, closes to the home screen.
        assertEquals(HomeActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        Activity cart = host.start(new Intent(detail, ShopCartListActivity.class));
        Host.idle(1000);
        // Selecting the cart row marks it for checkout.
        Host.row(cart.findViewById(R.id.recyclerView), "J22 Pizza").performClick();
        Host.click(cart, R.id.cardViewBuy);
        Host.clickInDialog(R.id.layoutCoins);
        // The cart holds one item, so the total is a single charge of 105.
        assertEquals("105", ((TextView) Host.dialogWith(R.id.txtTotalCoins).findViewById(R.id.txtTotalCoins)).getText().toString());
        Host.clickInDialog(R.id.btnOK);
        // Checkout leads to the list of coupons bought.
        Activity bought = host.run(cart, 1000);
        assertTrue(bought instanceof PurchasedShopItemActivity);
        assertTrue(Host.texts(bought).contains("J22 Pizza"));
        // 1895 − 105 = 1790 after the second purchase.
        assertEquals(1790L, (long) Host.doc("user_detail", buyer.user_id).getLong("coin_count"));
        // Checkout leaves no cart documents for the buyer.
        assertTrue(FirebaseFirestore.getInstance().collection("shop_cart").whereEqualTo("buyer_id", buyer.user_id).get().getResult().getDocuments().isEmpty());
    }

    /** J23: the coupons bought open by item; a coupon shows its QR code, which is saved when closed; old ones are deleted. */
    @Test
    public void purchasedCouponShowsQRCodeAndOldOneIsDeleted() {
        UserInfo seller = Host.account("j23seller", true);
        // Price 0 and daysLeft −2 put item_end_at two days in the past; the sales below call
        // buyShopItem directly, not through the detail screen.
        ShopItemInfo item = item(seller, "J23 Free Coffee", 0f, -2);
        UserInfo buyer = Host.signIn(Host.account("j23buyer", false));
        // The sale id also names the QR image file checked below.
        String saleId = "Free_" + buyer.user_id + "_j23";
        buyFree(buyer, item, saleId);

        Host host = new Host();
        // Purchases are grouped by item; tapping the item opens its coupons.
        Activity list = host.start(new Intent(RuntimeEnvironment.getApplication(), PurchasedShopItemActivity.class));
        Host.idle(1000);
        Host.row(list.findViewById(R.id.recyclerView), "J23 Free Coffee").performClick();
        Activity coupons = host.run(list, 500);
        assertTrue(coupons instanceof PurchasedCuponActivity);
        View coupon = Host.row(coupons.findViewById(R.id.recyclerView), "Single");
        coupon.performClick();
        // Tapping a coupon must show ShopQRCodeDialog with the item's name.
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr instanceof ShopQRCodeDialog);
        assertEquals("J23 Free Coffee", ((TextView) qr.findViewById(R.id.txtItemName)).getText().toString());
        qr.dismiss();
        // The idle lets the image write finish before its length is read.
        Host.idle(300);
        // length is 0 for a file that does not exist, so > 0 shows that a non-empty image was
        // written under the sale id.
        assertTrue(new File(MediaUtils.getDirectoryPath("/BranoFen/QRCodes/") + saleId + ".jpg").length() > 0);

        // Two more bought on another phone: a delete removes the coupon tapped, and the screen follows.
        buyFree(buyer, item, saleId + "_2");
        // rows is kept across the deletes below to watch the list update in place.
        RecyclerView rows = coupons.findViewById(R.id.recyclerView);
        // Ticket number 1 is the first sale, so deleting it marks saleId as deleted.
        delete(Host.row(rows, "Ticket number: 1"));
        assertEquals(true, Host.doc("shop_sale", saleId).get("is_deleted"));
        // The list drops to the one coupon left.
        assertEquals(1, rows.getChildCount());
        delete(rows.getChildAt(0));
        assertEquals(true, Host.doc("shop_sale", saleId + "_2").get("is_deleted"));
        // A coupon bought while the screen is open appears without reopening it.
        buyFree(buyer, item, saleId + "_3");
        assertEquals(1, rows.getChildCount());
        // Marks the third sale deleted from outside the screen; the list must then drop to zero
        // rows.
        Host.call("setDeleteSale", "type", 1, "sale_id", saleId + "_3");     // deleted on the other phone
        Host.idle(500);
        assertEquals(0, rows.getChildCount());
    }

    private static void buyFree(UserInfo buyer, ShopItemInfo item, String saleId) {
        // Uses the item's only price and goes straight to the backend with the given sale id.
        Host.call("buyShopItem", "sale_id", saleId, "buyer_id", buyer.user_id, "item_id", item.item_id, "price_id", item.priceList.get(0).price_id);
        // The idle gives open screens time to receive the new sale.
        Host.idle(500);
    }

    private static void delete(View coupon) {
        // The row's delete button asks for confirmation, and the latest dialog's positive button
        // confirms it.
        coupon.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the delete reach Firestore and the list before the caller checks.
        Host.idle(500);
    }

    /** Buying with PayPal: an unconfirmed payment gives no coupon; once the provider confirms it, Buy again gives the QR coupon. */
    @Test
    public void couponIsGivenOnlyForConfirmedPayment() {
        UserInfo seller = Host.account("j22paidseller", true);
        // Priced 12; the buyer is given no coins and pays through the outside provider.
        ShopItemInfo item = item(seller, "J22 Cinema", 12f, 5);
        Host.signIn(Host.account("j22paidbuyer", false));

        Host host = new Host();
        Activity detail = host.start(detailIntent(item));
        Host.idle(500);
        Host.row(detail.findViewById(R.id.recyclerView), "Single").performClick();
        Host.click(detail, R.id.cardViewBuy);
        // layoutPayPal selects the outside payment provider.
        Host.clickInDialog(R.id.layoutPayPal);
        Host.clickInDialog(R.id.btnOK);
        // The checkout id also serves as the sale id looked up below.
        host.payPal(detail, "PayPal_Checkout_J22");
        assertEquals("The payment has not been confirmed.", ShadowToast.getTextOfLatestToast());
        // No sale document exists under the checkout id while the payment is unconfirmed.
        assertNull(Host.doc("shop_sale", "PayPal_Checkout_J22").getData());

        // Adding the id to Backend.PAID_TRANSACTIONS marks that payment as confirmed for the
        // backend.
        Backend.PAID_TRANSACTIONS.add("PayPal_Checkout_J22");
        // Buy is pressed again with no payment dialog answered this time; it completes the sale
        // and shows the QR coupon.
        Host.click(detail, R.id.cardViewBuy);
        Host.idle(500);
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr instanceof ShopQRCodeDialog);
        // One confirmed sale raises the price's sold_quantity from 0 to 1.
        assertEquals(1L, (long) Host.doc("shop_price", item.priceList.get(0).price_id).getLong("sold_quantity"));

        // Closing the coupon asks for a review of what was bought.
        qr.dismiss();
        // The review list opens on top of the detail, together with a review dialog.
        Activity reviews = host.run(detail, 500);
        assertTrue(reviews instanceof ShopReviewListActivity);
        Dialog review = ShadowDialog.getLatestDialog();
        // The third point button gives 3 points.
        review.findViewById(R.id.btnReviewPoint3).performClick();
        ((TextView) review.findViewById(R.id.editReviewMessage)).setText("Good seats");
        review.findViewById(R.id.btnOK).performClick();
        Host.idle(500);
        assertTrue(Host.texts(reviews).contains("Good seats"));
        // This is the item's only review, so review_point_sum equals 3.
        assertEquals(3L, (long) Host.doc("shop_item", item.item_id).getLong("review_point_sum"));
    }

    /** An ended coupon is neither bought nor put in the cart; a cart still holding one refuses to check out. */
    @Test
    public void endedCouponIsNeitherBoughtNorCheckedOut() {
        // daysLeft −1 puts item_end_at one day before now, so the coupon has ended.
        ShopItemInfo item = item(Host.account("j22endseller", true), "J22 Ended Deal", 10f, -1);
        // 5000 coins rule out a shortage of coins as the reason for the refusal.
        UserInfo buyer = Host.signIn(Host.coins(Host.account("j22endbuyer", false), 5000));

        Host host = new Host();
        Activity detail = host.start(detailIntent(item));
        Host.idle(500);
        Host.row(detail.findViewById(R.id.recyclerView), "Single").performClick();
        Host.click(detail, R.id.cardViewBuy);
        assertEquals("Cupon is expired", ShadowToast.getTextOfLatestToast());
        Host.click(detail, R.id.cardViewAddCart);
        // The second toast comes from Add to cart; exactly two toasts means that was refused too.
        assertEquals(2, ShadowToast.shownToastCount());
        // No cart document was written.
        assertTrue(FirebaseFirestore.getInstance().collection("shop_cart").whereEqualTo("buyer_id", buyer.user_id).get().getResult().getDocuments().isEmpty());

        // Put in the cart while it was still on sale.
        Backend.call("editCuponCartInfo", new Gson().toJson(Host.map("buyer_id", buyer.user_id, "item_id", item.item_id, "price_id", item.priceList.get(0).price_id)));
        Activity cart = host.start(new Intent(detail, ShopCartListActivity.class));
        Host.idle(1000);
        Host.row(cart.findViewById(R.id.recyclerView), "J22 Ended Deal").performClick();
        Host.click(cart, R.id.cardViewBuy);
        // Checkout is refused with an alert that names the item in brackets, with the reason on
        // the next line.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[J22 Ended Deal]\nCupon is expired", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // No sale is recorded for the buyer.
        assertTrue(FirebaseFirestore.getInstance().collection("shop_sale").whereEqualTo("buyer_id", buyer.user_id).get().getResult().getDocuments().isEmpty());
    }

    // ------------------------------------------------------------------------------------------

    static Intent detailIntent(ShopItemInfo item) {
        // The item travels as JSON in EXTRA_JSON, so it has to carry the stored ids, as the items
        // returned by item do.
        return new Intent(RuntimeEnvironment.getApplication(), ShopItemDetailActivity.class).putExtra("EXTRA_JSON", new Gson().toJson(item));
    }

    // ------------------------------------------------------------------------------------------

    /** An approved coupon with one price, as the organizer's add and the administrator's approval leave it. */
    static ShopItemInfo item(UserInfo organizer, String name, float price, int daysLeft) {
        ShopItemInfo item = new ShopItemInfo();
        item.user_id = organizer.user_id;
        item.item_name = name;
        item.item_description = name + " for two";
        item.item_address = "Alexanderplatz, Berlin";
        item.item_location = new GeoPoint(52.521, 13.41);
        item.valid_days = 30;
        item.media_list = Arrays.asList(PHOTO);
        item.category_list = Arrays.asList("Beauty & Wellness");
        item.item_price = price;
        item.item_discount = 0.25f;
        item.item_start_at = Timestamp.now();
        // daysLeft * 86400000L is computed as a long, so it cannot overflow int; 5 gives five days
        // from now, and −1 gives one day ago.
        item.item_end_at = new Timestamp(new Date(System.currentTimeMillis() + daysLeft * 86400000L));
        ShopPriceInfo single = new ShopPriceInfo();
        single.price_name = "Single";
        single.price = price;
        // The price carries the same quarter discount as the item.
        single.discount = 0.25f;
        single.total_quantity = 10;
        item.priceList = Arrays.asList(single);
        // addShopItem returns the new item's id.
        String id = (String) Backend.call("addShopItem", new Gson().toJson(item));
        // Approval is written directly to Firestore, standing in for the administrator's step.
        FirebaseFirestore.getInstance().collection("shop_item").document(id).update("is_approved", true);
        // Reading the stored document back supplies the item_id and price ids that the tests pass
        // on.
        return Host.doc("shop_item", id).toObject(ShopItemInfo.class);
    }

    /** The user pulls the list down to reload it. */
    static void pullToRefresh(Activity activity) {
        // Searches the whole window for the refresh layout.
        WaveSwipeRefreshLayout layout = Host.find(activity.getWindow().getDecorView(), WaveSwipeRefreshLayout.class);
        long t = SystemClock.uptimeMillis();
        // Each step is an action and a y position: down at 10, then move to 900 and up at 900, all
        // at x 100.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_UP, 900}}) {
            // All three events share the same down time and event time t.
            MotionEvent event = MotionEvent.obtain(t, t, step[0], 100, step[1], 0);
            layout.onTouchEvent(event);
            // Each event from obtain goes back to the pool once it has been dispatched.
            event.recycle();
        }
        // Waits for the reload to finish.
        Host.idle(1000);
    }
}
