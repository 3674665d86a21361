/*
 * Shows one shop item (a coupon). A non-owner can pick a price option, pay for it and get a QR
 * code, or add it to the cart; the owner gets edit and delete instead. initView parses the item
 * from the launching intent, wires the buttons and calls refreshPage, which fills the text
 * sections, the media pager and the price rows from mItemInfo and locally stored prices. A price
 * row writes the chosen option into mSaleInfo. The buy button then leads through a payment method
 * dialog, a payment detail dialog and a checkout activity, whose result in onMyActivityResult
 * reaches buyShopItemTask and the QR code dialog. onResume registers cart and price listeners on
 * mApp and onPause clears them.
 */
package com.branofen.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import at.blogc.android.views.ExpandableTextView;

import com.branofen.android.R;
import com.branofen.android.dialogs.ShopQRCodeDialog;
import com.branofen.android.global.CountryUtils;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.LocationUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.structures.ShopCartInfo;
import com.branofen.android.structures.ShopItemInfo;
import com.branofen.android.structures.ShopPriceInfo;
import com.branofen.android.structures.ShopSaleInfo;
import com.branofen.android.structures.UserInfo;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.Timestamp;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 *  Page explaining a single item of coupon detail page.
 */

public class ShopItemDetailActivity extends BaseActivity implements MyActivityResultListener {
    /**
     * Item being shown. It is parsed from the launching intent in initView and replaced when the
     * edit or review screen returns a newer copy. Both adapters read its priceList and media_list
     * directly.
     */
    private ShopItemInfo mItemInfo = null;
    /**
     * Single adapter instance for the price rows, so refreshPage can notify it after reloading
     * priceList.
     */
    private PriceAdapter mPriceAdapter = new PriceAdapter();
    /**
     * Purchase being assembled. A price row fills price_id, name, price, discount and paid_amount;
     * the payment dialogs set use_coins; buyShopItemTask adds ids and currency data before sending
     * it.
     */
    private ShopSaleInfo mSaleInfo = new ShopSaleInfo();
    /**
     * Transaction id of a payment whose buyShopItem call has not yet succeeded. While it is
     * non-empty, the buy button resends this id instead of starting a new payment. It is cleared
     * once the server call succeeds.
     */
    private String mTransactionID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_item_detail);

        commonInit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The cart badge only matters to logged-in non-organizers. The listener recounts the
        // locally stored cart list each time it fires and hides the badge when that list is empty.
        if (isLoggedIn(false) && !Global.myInfo.is_organizer) {
            mApp.setShopCartListener(Global.myId, () -> {
                List<ShopCartInfo> list = PaperUtils.getShopCartList();
                if (list.isEmpty()) {
                    findViewById(R.id.txtShopCartCount).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.txtShopCartCount).setVisibility(View.VISIBLE);
                    setTextOnView(R.id.txtShopCartCount, Utils.getFormattedCount(list.size()));
                }
            });
        }

        // A price listener for this item is registered on every resume when an item id is known.
        // The progress dialog stays up until it fires, and refreshPage then reloads priceList from
        // local storage.
        if (mItemInfo != null && !TextUtils.isEmpty(mItemInfo.item_id)) {
            showProgressDialog();
            mApp.setShopPriceListener(mItemInfo.item_id, () -> {
                hideProgressDialog();
                refreshPage();
            });
        }
    }

    @Override
    protected void onPause() {
        // Clears the cart and price listener fields on mApp; onResume registers both listeners
        // again.
        super.onPause();
        mApp.mGetShopCartListListener = null;
        mApp.mGetShopPriceListListener = null;
    }

    @Override
    public void initView() {
        // Without a parsable item the page cannot be built, so it shows a toast and closes before
        // any view is wired.
        mItemInfo = ParseUtils.parseJsonObject(getIntent(), ShopItemInfo.class);
        if (mItemInfo == null) {
            showToast(R.string.invalid_info);
            finish();
            return;
        }
        // The buy/cart bar starts hidden; only the price row click handler in PriceAdapter makes
        // it visible.
        findViewById(R.id.layoutBottomBar).setVisibility(View.INVISIBLE);
        // The item's owner gets the edit and delete buttons, and the buy and add-to-cart handlers
        // are attached only in the other branch.
        if (isMe(mItemInfo.user_id)) {
            findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
            findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
            findViewById(R.id.btnEdit).setOnClickListener(view -> gotoEditShopItemActivity());
            findViewById(R.id.btnDelete).setOnClickListener(view ->
                    showConfirmDialog(R.string.confirm_delete, (dialogInterface, i) -> deleteShopItemInfoTask(), null));
        } else {
            findViewById(R.id.btnEdit).setVisibility(View.GONE);
            findViewById(R.id.btnDelete).setVisibility(View.GONE);

            // Organizers are ignored, and items whose end date is not in the future stop with a
            // toast. Otherwise either a new payment starts or the pending transaction is resent. A
            // selected price with paid_amount 0 skips payment and buys with a generated id of the
            // form Free_<myId>_<current date>.
            findViewById(R.id.cardViewBuy).setOnClickListener(view -> {
                if (isLoggedIn(true)) {
                    if (Global.myInfo.is_organizer) return;

                    if (!DateUtils.isFutureDate(mItemInfo.item_end_at)) {
                        showToast(R.string.alert_cupon_is_expired);
                        return;
                    }

                    if (TextUtils.isEmpty(mTransactionID)) {
                        // payment
                        if (mSaleInfo.paid_amount > 0) {
                            showPaymentMethodDialog();
                        } else {
                            buyShopItemTask(String.format(Locale.ENGLISH, "Free_%s_%s", Global.myId, DateUtils.getCurDate()));
                        }
                    } else {
                        // update payment info
                        buyShopItemTask(mTransactionID);
                    }
                }
            });
            // Adding to the cart has the same login, organizer and expiry checks as buying, but
            // needs no payment.
            findViewById(R.id.cardViewAddCart).setOnClickListener(view -> {
                if (isLoggedIn(true)) {
                    if (Global.myInfo.is_organizer) return;

                    if (DateUtils.isFutureDate(mItemInfo.item_end_at)) {
                        addShopCartTask();
                    } else {
                        showToast(R.string.alert_cupon_is_expired);
                    }
                }
            });
        }

        // The cart entry point is shown under the same condition as the badge listener in
        // onResume: logged in and not an organizer.
        if (isLoggedIn(false) && !Global.myInfo.is_organizer) {
            findViewById(R.id.layoutMyShopCart).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutMyShopCart).setOnClickListener(
                    view -> startActivity(new Intent(this, ShopCartListActivity.class)));
        } else {
            findViewById(R.id.layoutMyShopCart).setVisibility(View.GONE);
        }

        // No price is passed here, so the review list opens as a plain start with no result
        // expected.
        findViewById(R.id.layoutReviews).setOnClickListener(view -> {
            gotoShopReviewListActivity(null);
        });

        // Opens directions from the current location to the item only when getMyLocation returns
        // true and the item has coordinates; otherwise the tap does nothing.
        findViewById(R.id.layoutItemAddress).setOnClickListener(view -> {
            if (LocationUtils.getMyLocation()) {
                if (mItemInfo.item_location != null) {
                    String map = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                            Global.locationInfo.location.getLatitude(), Global.locationInfo.location.getLongitude(),
                            mItemInfo.item_location.getLatitude(), mItemInfo.item_location.getLongitude());
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(map)));
                }
            }
        });
        // The shared text is the item description followed by a web link built from item_id; the
        // item name goes into the subject.
        findViewById(R.id.btnShare).setOnClickListener(view -> {
            String shareBody = mItemInfo.item_description + String.format(Locale.getDefault(), "\n\nhttps://www.app.example/home/cupon_detail/%s", mItemInfo.item_id);
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mItemInfo.item_name);
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
        });

        // set organizer's name
        UserInfo userInfo = PaperUtils.getUserInfo(mItemInfo.user_id);
        // The organizer name comes from the locally cached user record, falling back to the
        // literal Organizer when none is stored.
        setTextOnView(R.id.txtAboutTheOrganizer, String.format(getString(R.string.about_the_), userInfo == null ? "Organizer" : userInfo.user_name));

        mRecyclerView.setAdapter(mPriceAdapter);
        // Results of the startActivityForResult calls below arrive through onMyActivityResult,
        // because this activity registers itself here.
        setMyActivityResultListener(this);
        // Reports one view of this item each time the page is built.
        addShopItemViewerTask();

        refreshPage();
    }

    /**
     * Redraws everything derived from mItemInfo. It runs again when the price listener fires or an
     * edited item comes back, so each run rebuilds the click handlers, the pager adapter and the
     * tab mediator.
     */
    private void refreshPage() {
        // set texts
        setTextOnView(R.id.txtItemName, mItemInfo.item_name);
        setTextOnView(R.id.txtItemAddress, mItemInfo.item_address);
        // valid_days is inserted into the _days format string, after the valid days label.
        setTextOnView(R.id.txtValidDays, getString(R.string.valid_days) + " : " +
                String.format(getString(R.string._days), mItemInfo.valid_days));
        setTextOnView(R.id.txtSeenCount, String.format(getString(R.string.story_seen), mItemInfo.viewer_count));
        // The reject reason line appears only when the item carries a reason, placed under the
        // rejection alert text.
        if (TextUtils.isEmpty(mItemInfo.reject_reason)) {
            findViewById(R.id.txtRejectReason).setVisibility(View.GONE);
        } else {
            findViewById(R.id.txtRejectReason).setVisibility(View.VISIBLE);
            setTextOnView(R.id.txtRejectReason, getString(R.string.alert_your_cupon_has_been_rejected) +
                    "\n" + mItemInfo.reject_reason);
        }
        ExpandableTextView textView = findViewById(R.id.expandableTextView);
        findViewById(R.id.layoutExpandDescription).setOnClickListener(view -> {
            textView.toggle();
            if (textView.isExpanded()) {
                textView.collapse();
                ((ImageView) findViewById(R.id.imgExpandDescription)).setImageResource(R.drawable.ic_arrow_down);
            } else {
                textView.expand();
                ((ImageView) findViewById(R.id.imgExpandDescription)).setImageResource(R.drawable.ic_arrow_up);
            }
        });
        textView.setText(mItemInfo.item_description);
        // The check is posted so it runs after layout, when getLayout() is available. The expand
        // bar is shown only when the text held by the layout differs, ignoring case, from the full
        // description, and it is hidden when the description is empty. Any exception, such as a
        // still-null layout, is printed and leaves the bar unchanged.
        textView.post(() -> {
            try {
                if (!TextUtils.isEmpty(mItemInfo.item_description) && !textView.getLayout().getText().toString().equalsIgnoreCase(mItemInfo.item_description)) {
                    findViewById(R.id.layoutExpandDescription).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layoutExpandDescription).setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // about this deal
        if (TextUtils.isEmpty(mItemInfo.about_this_deal)) {
            findViewById(R.id.layoutAboutThisDeal).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layoutAboutThisDeal).setVisibility(View.VISIBLE);
            ExpandableTextView textView1 = findViewById(R.id.expandableTextView1);
            findViewById(R.id.layoutExpandDescription1).setOnClickListener(view -> {
                textView1.toggle();
                if (textView1.isExpanded()) {
                    textView1.collapse();
                    ((ImageView) findViewById(R.id.imgExpandDescription1)).setImageResource(R.drawable.ic_arrow_down);
                } else {
                    textView1.expand();
                    ((ImageView) findViewById(R.id.imgExpandDescription1)).setImageResource(R.drawable.ic_arrow_up);
                }
            });
            textView1.setText(mItemInfo.about_this_deal);
            textView1.post(() -> {
                try {
                    if (!TextUtils.isEmpty(mItemInfo.about_this_deal) && !textView1.getLayout().getText().toString().equalsIgnoreCase(mItemInfo.about_this_deal)) {
                        findViewById(R.id.layoutExpandDescription1).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.layoutExpandDescription1).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        // need to know
        if (TextUtils.isEmpty(mItemInfo.need_to_know)) {
            findViewById(R.id.layoutNeedToKnow).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layoutNeedToKnow).setVisibility(View.VISIBLE);
            ExpandableTextView textView2 = findViewById(R.id.expandableTextView2);
            findViewById(R.id.layoutExpandDescription2).setOnClickListener(view -> {
                textView2.toggle();
                if (textView2.isExpanded()) {
                    textView2.collapse();
                    ((ImageView) findViewById(R.id.imgExpandDescription2)).setImageResource(R.drawable.ic_arrow_down);
                } else {
                    textView2.expand();
                    ((ImageView) findViewById(R.id.imgExpandDescription2)).setImageResource(R.drawable.ic_arrow_up);
                }
            });
            textView2.setText(mItemInfo.need_to_know);
            textView2.post(() -> {
                try {
                    if (!TextUtils.isEmpty(mItemInfo.need_to_know) && !textView2.getLayout().getText().toString().equalsIgnoreCase(mItemInfo.need_to_know)) {
                        findViewById(R.id.layoutExpandDescription2).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.layoutExpandDescription2).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        // about the organizer
        if (TextUtils.isEmpty(mItemInfo.about_the_organizer)) {
            findViewById(R.id.layoutAboutTheOrganizer).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layoutAboutTheOrganizer).setVisibility(View.VISIBLE);
            ExpandableTextView textView3 = findViewById(R.id.expandableTextView3);
            findViewById(R.id.layoutExpandDescription3).setOnClickListener(view -> {
                textView3.toggle();
                if (textView3.isExpanded()) {
                    textView3.collapse();
                    ((ImageView) findViewById(R.id.imgExpandDescription3)).setImageResource(R.drawable.ic_arrow_down);
                } else {
                    textView3.expand();
                    ((ImageView) findViewById(R.id.imgExpandDescription3)).setImageResource(R.drawable.ic_arrow_up);
                }
            });
            textView3.setText(mItemInfo.about_the_organizer);
            textView3.post(() -> {
                try {
                    if (!TextUtils.isEmpty(mItemInfo.about_the_organizer) && !textView3.getLayout().getText().toString().equalsIgnoreCase(mItemInfo.about_the_organizer)) {
                        findViewById(R.id.layoutExpandDescription3).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.layoutExpandDescription3).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        ViewPager2 viewPager2 = findViewById(R.id.viewPager2);
        // Keeps up to four pages on each side of the current one attached, so swiping among nearby
        // media does not rebind them.
        viewPager2.setOffscreenPageLimit(4);
        viewPager2.setAdapter(new PhotoListAdapter());
        TabLayout tabLayout = findViewById(R.id.tabLayoutIndicator);
        // The tab callback is empty because the tabs serve only as position indicators. With
        // autoRefresh set to true, the tabs follow changes in the adapter.
        new TabLayoutMediator(tabLayout, viewPager2, true, (tab, position) -> {
        }).attach();

        // Prices are read from local storage rather than taken from the parsed intent, then every
        // price row is redrawn.
        mItemInfo.priceList = PaperUtils.getShopPriceList(mItemInfo.item_id);
        mPriceAdapter.notifyDataSetChanged();
        refreshReviews();
    }

    /**
     * Shows the average review point with one decimal. For example, a point of 3.5 becomes 3.5 /
     * followed by the formatted review count and the reviews label. The five star images are
     * filled from the same value.
     */
    private void refreshReviews() {
        // get review point
        float point = Utils.getShopReviewPoint(mItemInfo);
        setTextOnView(R.id.txtReviews, String.format(Locale.getDefault(), "%.1f / %s %s",
                point, ParseUtils.getDecimalFormat(mItemInfo.review_count), getString(R.string.reviews)));
        setReviewPointImage(new ImageView[]{
                findViewById(R.id.imgReviewPoint1),
                findViewById(R.id.imgReviewPoint2),
                findViewById(R.id.imgReviewPoint3),
                findViewById(R.id.imgReviewPoint4),
                findViewById(R.id.imgReviewPoint5)
        }, point);
    }

    private void gotoEditShopItemActivity() {
        Intent intent = new Intent(this, EditShopItemActivity.class);
        // The whole item travels as JSON. A RESULT_OK carrying an updated item for request 3014
        // replaces mItemInfo in onMyActivityResult.
        intent.putExtra("EXTRA_JSON", new Gson().toJson(mItemInfo));
        startActivityForResult(intent, 3014);
    }

    /**
     * Lists payment methods for the selected price. Each method dismisses this dialog and opens
     * the detail dialog with its type code: 0 PayPal, 1 credit card, 2 Sofort, 3 SEPA, 4 coins.
     */
    private void showPaymentMethodDialog() {
        View contentView = getLayoutInflater().inflate(R.layout.dialog_payment_method, null);

        Dialog dialog = new Dialog(this);
        // Sofort is offered only where CountryUtils reports it available, and SEPA only for
        // Germany.
        contentView.findViewById(R.id.layoutSofort).setVisibility(CountryUtils.isSofortAvailable() ? View.VISIBLE : View.GONE);
        contentView.findViewById(R.id.layoutSepa).setVisibility(CountryUtils.isGermany() ? View.VISIBLE : View.GONE);

        contentView.findViewById(R.id.layoutPayPal).setOnClickListener(view -> {
            dialog.dismiss();
            showShopPaymentDetailDialog(0);
        });
        contentView.findViewById(R.id.layoutCreditCard).setOnClickListener(view -> {
            dialog.dismiss();
            showShopPaymentDetailDialog(1);
        });
        contentView.findViewById(R.id.layoutSofort).setOnClickListener(view -> {
            dialog.dismiss();
            showShopPaymentDetailDialog(2);
        });
        contentView.findViewById(R.id.layoutSepa).setOnClickListener(view -> {
            dialog.dismiss();
            showShopPaymentDetailDialog(3);
        });
        contentView.findViewById(R.id.layoutCoins).setOnClickListener(view -> {
            // Coins count 100 per currency unit. A paid_amount of 15.0 needs 1500 coins, so a
            // balance of 1200 shows the alert and keeps this dialog open.
            if ((mSaleInfo.paid_amount * 100.0f) > Global.myInfo.coin_count) {
                showAlertDialog(R.string.alert_buy_ticket_coin_not_enough);
            } else {
                dialog.dismiss();
                showShopPaymentDetailDialog(4);
            }
        });

        // The no-title feature must be requested before setContentView, as Dialog requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setCancelable(true);
        dialog.setContentView(contentView);
        dialog.show();
    }

    /**
     * Confirms the amount before paying: the struck-through original price, the discount as a
     * whole percent and the amount to pay. For coins it also shows the balance and the coin total.
     */
    private void showShopPaymentDetailDialog(int type) {
        // type : 0 - paypal, 1 - credit, 2 - sofort, 3 - sepa, 4 - coin
        View contentView = getLayoutInflater().inflate(R.layout.dialog_shop_payment_detail, null);

        Dialog dialog = new Dialog(this);

        TextView txtPrice = contentView.findViewById(R.id.txtPrice);
        TextView txtDiscount = contentView.findViewById(R.id.txtDiscount);
        TextView txtPaidAmount = contentView.findViewById(R.id.txtPaidAmount);

        txtPrice.setPaintFlags(txtPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtPrice.setText(CurrencyUtils.getCurrencyFormat(mSaleInfo.item_price, 1));
        // The discount fraction is shown as a truncated percent, so 0.25 becomes 25%.
        txtDiscount.setText(String.format(Locale.getDefault(), "%d%%", (int) (mSaleInfo.item_discount * 100.0f)));
        txtPaidAmount.setText(CurrencyUtils.getCurrencyFormat(mSaleInfo.paid_amount, 1));
        setTextOnView(contentView.findViewById(R.id.txtPriceName), mSaleInfo.price_name);

        if (type == 4) { // coin
            ((ImageView) contentView.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_coins);
            contentView.findViewById(R.id.layoutCoins).setVisibility(View.VISIBLE);
            setTextOnView(contentView.findViewById(R.id.txtCoinCount), ParseUtils.getDecimalFormat(Global.myInfo.coin_count));

            // Total coins are the discounted price times 100, rounded. Price 20.0 with discount
            // 0.25 gives round(15.0 * 100) = 1500.
            setTextOnView(contentView.findViewById(R.id.txtTotalCoins),
                    ParseUtils.getDecimalFormat(Math.round(mSaleInfo.item_price * (1.0f - mSaleInfo.item_discount) * 100.0f)));
        } else {
            contentView.findViewById(R.id.layoutCoins).setVisibility(View.GONE);
            if (type == 0) { // paypal
                ((ImageView) contentView.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_paypal);
            } else if (type == 1) { // credit
                ((ImageView) contentView.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_credit);
            } else if (type == 2) { // sofort
                ((ImageView) contentView.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_sofort);
            } else if (type == 3) { // sepa
                ((ImageView) contentView.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_sepa);
            }
        }

        contentView.findViewById(R.id.btnOK).setOnClickListener(view -> {
            dialog.dismiss();
            if (type == 4) { // coin
                // For coins, paid_amount is overwritten with the coin count (1500 in the example
                // above) until a price row is tapped again. The purchase is sent at once with a
                // generated Coin_<myId>_<date> id, without any checkout activity.
                mSaleInfo.use_coins = true;
                mSaleInfo.paid_amount = Math.round(mSaleInfo.item_price * (1.0f - mSaleInfo.item_discount) * 100.0f);
                buyShopItemTask(String.format(Locale.ENGLISH, "Coin_%s_%s", Global.myId, DateUtils.getCurDate()));
            } else {
                mSaleInfo.use_coins = false;

                // Checkouts through PaypalCheckoutActivity receive paid_amount times the forex
                // rate from CurrencyUtils, as a rounded string. For example, 15.0 at a rate of 1.1
                // sends the rounded form of 16.5.
                float forex = CurrencyUtils.getForexRate(1);

                // PayPal, credit card and SEPA all use PaypalCheckoutActivity with request 4002
                // and differ only in EXTRA_TYPE.
                if (type == 0) {
                    Intent intent = new Intent(mContext, PaypalCheckoutActivity.class);
                    intent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(mSaleInfo.paid_amount * forex));
                    intent.putExtra("EXTRA_TYPE", "paypal");
                    startActivityForResult(intent, 4002);
                } else if (type == 1) {
                    Intent intent = new Intent(mContext, PaypalCheckoutActivity.class);
                    intent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(mSaleInfo.paid_amount * forex));
                    intent.putExtra("EXTRA_TYPE", "credit");
                    startActivityForResult(intent, 4002);
                } else if (type == 2) {
                    // Sofort uses its own activity and request 4003, and its amount is paid_amount
                    // without the forex factor. Sofort and SEPA recheck the country here; when the
                    // check fails, the OK tap only closes the dialog.
                    if (CountryUtils.isSofortAvailable()) {
                        Intent intent = new Intent(mContext, SofortActivity.class);
                        intent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(mSaleInfo.paid_amount));
                        startActivityForResult(intent, 4003);
                    }
                } else if (type == 3) {
                    if (CountryUtils.isGermany()) {
                        Intent intent = new Intent(mContext, PaypalCheckoutActivity.class);
                        intent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(mSaleInfo.paid_amount * forex));
                        intent.putExtra("EXTRA_TYPE", "sepa");
                        startActivityForResult(intent, 4002);
                    }
                }
            }
        });
        contentView.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setCancelable(true);
        dialog.setContentView(contentView);
        dialog.show();
    }

    /**
     * Shows the QR code of the sale just made. The dialog's callback opens the review list for the
     * price option that was bought.
     */
    private void showShopQRCodeDialog() {
        ShopPriceInfo info = new ShopPriceInfo();
        info.price_id = mSaleInfo.price_id;
        info.price_name = mSaleInfo.price_name;
        new ShopQRCodeDialog(this,
                mItemInfo, mSaleInfo, () -> gotoShopReviewListActivity(info)).show();
    }

    /**
     * With a price, the review list is opened for result 3015, and a RESULT_OK from it closes this
     * page in onMyActivityResult. Without a price it is a plain start.
     */
    private void gotoShopReviewListActivity(ShopPriceInfo priceInfo) {
        Intent intent = new Intent(this, ShopReviewListActivity.class);
        intent.putExtra("EXTRA_JSON", new Gson().toJson(mItemInfo));
        if (priceInfo != null) {
            intent.putExtra("EXTRA_ID", priceInfo.price_id);
            intent.putExtra("EXTRA_NAME", priceInfo.price_name);
            startActivityForResult(intent, 3015);
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void activityFinish() {
        finish();
        if (isTaskRoot()) {
            gotoHomeActivity();
        }
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3014 || requestCode == 3015) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ShopItemInfo itemInfo = ParseUtils.parseJsonObject(data, ShopItemInfo.class);
                if (itemInfo != null) {
                    mItemInfo = itemInfo;
                    // The same data is forwarded as this page's own result, so the caller also
                    // sees the updated item.
                    setResult(Activity.RESULT_OK, data);
                    refreshPage();
                }

                // Returning from the review list with OK closes this page even when no item could
                // be parsed.
                if (requestCode == 3015) {
                    activityFinish();
                }
            }
        } else if (requestCode == 4002) {
            if (resultCode == RESULT_OK) {
                // A checkout that returns OK without a transaction id counts as a payment error,
                // and nothing is bought.
                String txnId = data.getStringExtra("EXTRA_PAYMENT_TRANSACTION_ID");
                if (TextUtils.isEmpty(txnId)) {
                    showToast(R.string.payment_error);
                } else {
                    showToast(R.string.payment_done);
                    buyShopItemTask(txnId);
                }
            } else {
                showToast(R.string.cancelled_by_user);
            }
        } else if (requestCode == 4001) {
            if (resultCode == RESULT_OK) {
                String payAmount = data.getStringExtra("EXTRA_PAYMENT_AMOUNT");
                String txnId = data.getStringExtra("EXTRA_PAYMENT_TRANSACTION_ID");
                // This path needs a transaction id and an amount that is present and not the ERROR
                // marker.
                if (TextUtils.isEmpty(txnId) || payAmount == null || payAmount.equals("ERROR")) {
                    showToast(R.string.payment_error);
                } else {
                    showToast(R.string.payment_done);
                    buyShopItemTask(txnId);
                }
            } else {
                showToast(R.string.cancelled_by_user);
            }
        } else if (requestCode == 4003) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("EXTRA_SOFORT_RESULT");
                String txnId = data.getStringExtra("EXTRA_PAYMENT_TRANSACTION_ID");
                // Sofort counts as paid only when EXTRA_SOFORT_RESULT equals success, ignoring
                // case, and a transaction id is present.
                if (TextUtils.isEmpty(txnId) || result == null || !result.equalsIgnoreCase("success")) {
                    showToast(R.string.payment_error);
                } else {
                    showToast(R.string.payment_done);
                    buyShopItemTask(txnId);
                }
            } else {
                showToast(R.string.cancelled_by_user);
            }
        }
    }

    /**
     * this function should be called when a coupon page has been viewed
     */
    private void addShopItemViewerTask() {
        // Skipped without any message when offline or logged out.
        if (!Utils.isConnectingToInternet(this)) return;
        if (!isLoggedIn(false)) return;

        Map<String, Object> params = new HashMap<>();
        params.put("user_id", Global.myId);
        params.put("item_id", mItemInfo.item_id);
        params.put("add_viewer", true);

        mApp.callFunctionTask("editShopItem", params, (isSuccess, result) -> {
            if (isSuccess) {
                // Only the local copy is incremented; the new count appears the next time
                // refreshPage runs.
                mItemInfo.viewer_count++;
            }
        });
    }

    /**
     * Deletion goes through editShopItem with is_deleted set. On success, the item is marked
     * deleted and returned to the caller as JSON with RESULT_OK before the page closes. A failed
     * call only hides the progress dialog.
     */
    private void deleteShopItemInfoTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }
        if (!isLoggedIn(false)) return;

        Map<String, Object> params = new HashMap<>();
        params.put("user_id", Global.myId);
        params.put("item_id", mItemInfo.item_id);
        params.put("is_deleted", true);

        showProgressDialog();
        mApp.callFunctionTask("editShopItem", params, (isSuccess, result) -> {
            hideProgressDialog();
            if (isSuccess) {
                mItemInfo.is_deleted = true;
                Intent intent = new Intent();
                intent.putExtra("EXTRA_JSON", new Gson().toJson(mItemInfo));
                setResult(Activity.RESULT_OK, intent);
                activityFinish();
            }
        });
    }

    /**
     * Requires a login and a non-empty transaction id. The id becomes sale_id, so each sale is
     * keyed by its payment transaction or by the generated Free_ or Coin_ id.
     */
    private void buyShopItemTask(String txnId) {
        if (!isLoggedIn(false) || TextUtils.isEmpty(txnId)) {
            showAlertDialog(R.string.alert_unexpected_error);
            return;
        }
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        // collect data
        mSaleInfo.sale_id = txnId;
        mSaleInfo.item_id = mItemInfo.item_id;
        mSaleInfo.organizer_id = mItemInfo.user_id;
        mSaleInfo.valid_days = mItemInfo.valid_days;
        mSaleInfo.buyer_id = Global.myId;
        // The current forex rate and currency code are stored with the sale next to paid_amount.
        mSaleInfo.forex_rate = CurrencyUtils.getForexRate(1);
        mSaleInfo.currency_code = CurrencyUtils.getCurrencyCode();

        // When use_coins is false, the id is kept in mTransactionID. If the server call then
        // fails, the next buy tap resends the same id instead of opening the payment dialogs
        // again.
        if (!mSaleInfo.use_coins) { // paid payment
            mTransactionID = txnId;
        }

        showProgressDialog();
        mApp.callFunctionTask("buyShopItem", mSaleInfo, (isSuccess, result) -> {
            hideProgressDialog();
            // Success requires the server to return a string, which becomes the sale's QR code.
            // Any other outcome leaves mTransactionID set for a retry.
            if (isSuccess && result instanceof String) {
                mTransactionID = "";
                mSaleInfo.qrcode = (String) result;
                mSaleInfo.created_at = Timestamp.now();
                showShopQRCodeDialog();
            }
        });
    }

    /**
     * Adds the selected price option of this item to the buyer's cart through editCuponCartInfo,
     * and closes the page on success.
     */
    private void addShopCartTask() {
        if (!isLoggedIn(false)) {
            showAlertDialog(R.string.alert_unexpected_error);
            return;
        }
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        ShopCartInfo shopCartInfo = new ShopCartInfo();
        shopCartInfo.item_id = mItemInfo.item_id;
        shopCartInfo.price_id = mSaleInfo.price_id;
        shopCartInfo.buyer_id = Global.myId;

        showProgressDialog();
        mApp.callFunctionTask("editCuponCartInfo", shopCartInfo, (isSuccess, result) -> {
            hideProgressDialog();
            if (isSuccess) {
                showToast(R.string.alert_added_to_cart);
                activityFinish();
            }
        });
    }

    /**
     * Lists the price options from mItemInfo.priceList and keeps the selection in mSaleInfo, so
     * the rows and the buy flow share one selected price.
     */
    private class PriceAdapter extends RecyclerView.Adapter<PriceAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_shop_item_price, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            ShopPriceInfo priceInfo = mItemInfo.priceList.get(position);

            // The selected icon comes from comparing ids, so after notifyDataSetChanged only rows
            // whose id matches mSaleInfo.price_id are highlighted.
            holder.imgSelected.setImageResource(priceInfo.price_id.equals(mSaleInfo.price_id) ? R.drawable.ic_selected : R.drawable.ic_selected_gray);
            holder.txtPriceName.setText(priceInfo.price_name);
            // A positive price shows the struck-through original, the discounted price and its
            // coin equivalent: price 20.0 with discount 0.25 shows 20.0, 15.0 and 1500 coins. A
            // zero or negative price shows 0 and 0 coins.
            if (priceInfo.price > 0) {
                holder.txtPrice.setVisibility(View.VISIBLE);
                holder.txtPrice.setPaintFlags(holder.txtPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.txtPrice.setText(CurrencyUtils.getCurrencyFormat(priceInfo.price, 1));
                holder.txtDiscountedPrice.setText(CurrencyUtils.getCurrencyFormat(priceInfo.price * (1.0f - priceInfo.discount), 1));
                holder.txtCoinCount.setText(ParseUtils.getDecimalFormat(Math.round(priceInfo.price * (1.0f - priceInfo.discount) * 100.0f)));
            } else {
                holder.txtPrice.setVisibility(View.GONE);
                holder.txtDiscountedPrice.setText(CurrencyUtils.getCurrencyFormat(0.0f, 1));
                holder.txtCoinCount.setText(ParseUtils.getDecimalFormat(0));
            }
            if (priceInfo.discount > 0) {
                holder.txtDiscount.setVisibility(View.VISIBLE);
                holder.txtDiscount.setText(String.format(Locale.getDefault(), "%d%% %s", (int)(priceInfo.discount * 100.0f), getString(R.string.discount)));
            } else {
                holder.txtDiscount.setVisibility(View.GONE);
            }
            // set sold and soldout
            if (priceInfo.sold_quantity < priceInfo.total_quantity) {
                holder.txtSoldQuantity.setText(String.format(Locale.getDefault(), "%s %s", ParseUtils.getDecimalFormat(priceInfo.sold_quantity), getString(R.string.sold)));
            } else {
                holder.txtSoldQuantity.setText(R.string.sold_out);
            }

            // click listener
            holder.layoutHolder.setOnClickListener(v -> {
                // Tapping the selected row clears the selection. Tapping another row selects it
                // only if it is not sold out, copying its name, price, discount and rounded
                // discounted amount into mSaleInfo. A sold-out row leaves the selection as it was.
                if (mSaleInfo.price_id.equals(priceInfo.price_id)) {
                    mSaleInfo.price_id = "";
                } else {
                    // check if is sold out
                    if (priceInfo.sold_quantity < priceInfo.total_quantity) {
                        mSaleInfo.price_id = priceInfo.price_id;

                        mSaleInfo.price_name = priceInfo.price_name;
                        mSaleInfo.item_price = priceInfo.price;
                        mSaleInfo.item_discount = priceInfo.discount;
                        mSaleInfo.paid_amount = ParseUtils.getRoundValue((priceInfo.price * (1.0f - priceInfo.discount)));
                    }
                }
                // The buy/cart bar is visible only to non-organizers who do not own the item and
                // have a price selected.
                findViewById(R.id.layoutBottomBar).setVisibility(
                        (!Global.myInfo.is_organizer && !isMe(mItemInfo.user_id) && !TextUtils.isEmpty(mSaleInfo.price_id)) ?
                                View.VISIBLE : View.INVISIBLE);
                // Every row is redrawn so the previously selected row loses its icon.
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return mItemInfo.priceList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            ImageView imgSelected;
            TextView txtPriceName, txtPrice, txtSoldQuantity, txtDiscount, txtDiscountedPrice, txtCoinCount;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);

                layoutHolder = itemView.findViewById(R.id.layoutHolder);
                imgSelected = itemView.findViewById(R.id.imgSelected);
                txtPriceName = itemView.findViewById(R.id.txtPriceName);
                txtPrice = itemView.findViewById(R.id.txtPrice);
                txtSoldQuantity = itemView.findViewById(R.id.txtSoldQuantity);
                txtDiscount = itemView.findViewById(R.id.txtDiscount);
                txtDiscountedPrice = itemView.findViewById(R.id.txtDiscountedPrice);
                txtCoinCount = itemView.findViewById(R.id.txtCoinCount);
            }
        }
    }

    /**
     * Pages through mItemInfo.media_list. URLs containing .mp4?alt=media count as videos and get a
     * play icon.
     */
    private class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_shop_media, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            String url = mItemInfo.media_list.get(position);
            showImage(url, holder.imgMedia, false);
            holder.imgPlay.setVisibility(url.contains(".mp4?alt=media") ? View.VISIBLE : View.GONE);

            // click listener
            holder.layoutHolder.setOnClickListener(v -> {
                // A video opens alone in the media viewer. A photo opens in the photo viewer
                // together with every .jpg?alt=media entry.
                if (url.contains(".mp4?alt=media")) {
                    gotoMediaViewActivity(url, true);
                } else {
                    List<String> list = new ArrayList<>();
                    int index = 0;
                    // Example: for [a.jpg, b.mp4, c.jpg], tapping c.jpg gives the list [a.jpg,
                    // c.jpg] and index 1. A tapped URL without .jpg?alt=media keeps index 0.
                    for (int i = 0; i < mItemInfo.media_list.size(); i ++) {
                        if (mItemInfo.media_list.get(i).contains(".jpg?alt=media")) {
                            list.add(mItemInfo.media_list.get(i));
                            // position within the photo-only list
                            if (mItemInfo.media_list.get(i).equals(url)) index = list.size() - 1;
                        }
                    }
                    gotoPhotoViewerActivity(list, index);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItemInfo.media_list.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layoutHolder;
            ImageView imgMedia, imgPlay;

            MyViewHolder(View itemView) {
                super(itemView);

                layoutHolder = itemView.findViewById(R.id.layoutHolder);
                imgMedia = itemView.findViewById(R.id.imgMedia);
                imgPlay = itemView.findViewById(R.id.imgPlay);
            }
        }
    }
}
