/*
 * Lets a user pick ticket quantities for one event, shows the price, service charge, tax and coin
 * total, and records the purchase through a cloud function. refreshTicketList loads the event's
 * stored tickets and works out how many remain. The adapter's plus and minus buttons change each
 * ticket's buy_quantity and call calculateTotal, which fills the summary fields that the buy
 * button and the dialogs read. The buy button leads to a payment method dialog and then a detail
 * dialog. From there the purchase either pays with coins directly or goes through an external
 * checkout activity whose result arrives in onMyActivityResult. Purchases reach buyTicketTask,
 * which builds a TransactionInfo from the current totals, stores it as pending and calls the
 * "buyTicket" function.
 */
package com.branofen.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.CountryUtils;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.structures.BuyInfo;
import com.branofen.android.structures.TicketInfo;
import com.branofen.android.structures.TransactionInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class BuyTicketActivity extends BaseEventActivity implements MyActivityResultListener {
    /**
     * Flat amount added to the service charge for each ticket bought, in currency units; only
     * tickets priced above zero count.
     */
    private static final float SERVICE_RATE = 0.8f;
    /**
     * Share of the priced-ticket subtotal added to the service charge, 3.5%.
     */
    private static final float SERVICE_CHARGE = 0.035f;

    /**
     * Adapter over mTicketList; its buttons edit the list and call back into calculateTotal.
     */
    public MyAdapter mAdapter = new MyAdapter();

    /**
     * Set only by calculateTotal, in currency units; every coin amount in this class is one of
     * these times 100.
     */
    private float mTicketPrice = 0;
    private float mServiceCharge = 0;
    private float mTax = 0;
    private float mTotal = 0;

    /**
     * Transaction ID of a non-coin purchase that buyTicket has not yet confirmed. While it is
     * non-empty, the buy button retries with it instead of asking for payment again; it is cleared
     * only on success.
     */
    private String mTransactionID = "";
    /**
     * Last request built by generateTransactionInfo; buyTicketTask stores it as pending and sends
     * it.
     */
    private TransactionInfo mTransactionInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_detail);

        commonInit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers a refresh for changes to the current user's info so the coin balance stays
        // current while shown; the direct call covers the value already loaded.
        mApp.setUserInfoListener(Global.myId, () -> refreshCoins());

        refreshCoins();
    }

    @Override
    public void initialize() {
        // Title
        setTextOnView(R.id.txtTitle, getString(R.string.ticket));

        // Ticket List
        findViewById(R.id.layoutTicketList).setVisibility(View.VISIBLE);

        // Recycler View
        findViewById(R.id.layoutTicketTitle).setVisibility(View.VISIBLE);
        mRecyclerView.setAdapter(mAdapter);

        // Payment
        findViewById(R.id.txtAgreeTerms).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutPriceSummary).setVisibility(View.VISIBLE);

        TextView txtAgreeTerms = findViewById(R.id.txtAgreeTerms);
        // Only the language code is compared, so German or Turkish in any region picks that text
        // and every other language gets English.
        String locale = Locale.getDefault().getLanguage();
        String terms;
        String privacy;
        if (locale.equals("de")) {
            txtAgreeTerms.setText("Ich erkl\u00e4re mich mit den Nutzungsbedingungen einverstanden und habe die Datenschutzrichtlinien gelesen.");
            terms = "Nutzungsbedingungen";
            privacy = "Datenschutzrichtlinien";
        } else if (locale.equals("tr")) {
            txtAgreeTerms.setText("Kullanım şartlarını kabul ediyorum ve Gizlilik politikasını okudum.");
            terms = "Kullanım şartlarını";
            privacy = "Gizlilik politikasını";
        } else {
            txtAgreeTerms.setText("I agree to the Terms of use and have read the Privacy policy.");
            terms = "Terms of use";
            privacy = "Privacy policy";
        }
        txtAgreeTerms.setMovementMethod(LinkMovementMethod.getInstance());
        // Each pattern must match its phrase in the text set above word for word, or no link is
        // made; the matched words become links with the "terms:" or "privacy:" scheme.
        Linkify.addLinks(txtAgreeTerms, Pattern.compile(terms), "terms:");
        Linkify.addLinks(txtAgreeTerms, Pattern.compile(privacy), "privacy:");

        // Routes results of the checkout activities started below to onMyActivityResult.
        setMyActivityResultListener(this);

        findViewById(R.id.btnBuyTicket).setOnClickListener(view -> {
            if (!isLoggedIn(true)) return;

            // Buying is refused once the event's end time has passed, even if tickets remain.
            if (!DateUtils.isFutureDate(mEventInfo.event_end_at)) {
                showToast(R.string.alert_event_is_expired);
                return;
            }

            // An empty ID means no paid purchase is waiting. A total of 0, e.g. only free tickets
            // chosen, skips payment and uses a Free_ ID made from the user ID and the current
            // date.
            if (TextUtils.isEmpty(mTransactionID)) {
                if (mTotal > 0) {
                    showPaymentMethodDialog();
                } else {
                    // Free Event
                    buyTicketTask(String.format(Locale.ENGLISH, "Free_%s_%s", Global.myId, DateUtils.getCurDate()), false);
                }
            } else {
                // A payment was already made but buyTicket did not succeed, so the same
                // transaction ID is sent again.
                buyTicketTask(mTransactionID, false);
            }
        });
    }

    @Override
    public void refreshTicketList() {
        // Rebuilds the list from the tickets stored for mEventID, filling remaining_quantity as
        // total minus sold, e.g. 100 total and 37 sold leaves 63.
        mTicketList.clear();

        for (TicketInfo ticketInfo : PaperUtils.getEventTicketList(mEventID)) {
            ticketInfo.remaining_quantity = ticketInfo.total_quantity - ticketInfo.sold_quantity;
            mTicketList.add(ticketInfo);
        }

        mAdapter.notifyDataSetChanged();

        // Recomputes the summary because the rebuilt list can carry different buy quantities.
        calculateTotal();
    }

    private void refreshCoins() {
        setTextOnView(R.id.txtCoinCount, ParseUtils.getDecimalFormat(Global.myInfo.coin_count));
    }

    /**
     * Sums only priced tickets into subtotal, tax and service charge, but counts every ticket's
     * quantity toward showing the buy button. Example: 2 tickets at 10.00 with tax 0.19 give price
     * 20.00, tax 3.80, service 20 × 0.035 + 2 × 0.8 = 2.30, and total 26.10, shown as 2610 coins.
     */
    private void calculateTotal() {
        mTicketPrice = 0;
        mTax = 0;
        float serviceCharge = 0;
        int buyQty = 0;

        for (TicketInfo ticketInfo : mTicketList) {
            if (ticketInfo.ticket_price > 0) {
                mTicketPrice += ticketInfo.ticket_price * ticketInfo.buy_quantity;
                mTax += ticketInfo.ticket_price * ticketInfo.buy_quantity * ticketInfo.tax;
                serviceCharge += ticketInfo.ticket_price * ticketInfo.buy_quantity * SERVICE_CHARGE + ticketInfo.buy_quantity * SERVICE_RATE;
            }
            buyQty += ticketInfo.buy_quantity;
        }

        // Each part is rounded through ParseUtils before the total is summed from the rounded
        // parts, so the total agrees with the lines shown above it.
        mTicketPrice = ParseUtils.getRoundValue(mTicketPrice);
        mTax = ParseUtils.getRoundValue(mTax);
        mServiceCharge = ParseUtils.getRoundValue(serviceCharge);
        mTotal = ParseUtils.getRoundValue(mTicketPrice + mServiceCharge + mTax);

        setTextOnView(R.id.txtPrice, CurrencyUtils.getCurrencyFormat(mTicketPrice, 1));
        setTextOnView(R.id.txtServiceCharge, CurrencyUtils.getCurrencyFormat(mServiceCharge, 1));
        setTextOnView(R.id.txtTotalTax, CurrencyUtils.getCurrencyFormat(mTax, 1));
        setTextOnView(R.id.txtTotal, CurrencyUtils.getCurrencyFormat(mTotal, 1));
        // Coins are the total times 100, cut to an int.
        setTextOnView(R.id.txtTotalCoins, ParseUtils.getDecimalFormat((int) (mTotal * 100)));

        // The buy area stays hidden until at least one ticket, free or paid, has a quantity.
        findViewById(R.id.layoutBuyTicket).setVisibility(buyQty > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies the current totals and each ticket's quantity into mTransactionInfo, so
     * calculateTotal must already have run for the present quantities.
     */
    private void generateTransactionInfo(String transactionID, boolean use_coins) {
        // Generate Buy Info List
        List<BuyInfo> list = new ArrayList<>();
        // Every ticket in the list is included, even those with buy_quantity 0.
        for (TicketInfo ticketInfo : mTicketList) {
            BuyInfo buyInfo = new BuyInfo();

            buyInfo.ticket_id = ticketInfo.ticket_id;
            buyInfo.ticket_name = ticketInfo.ticket_name;
            buyInfo.ticket_price = ticketInfo.ticket_price;
            buyInfo.forex_rate = CurrencyUtils.getForexRate(1);
            buyInfo.currency_code = CurrencyUtils.getCurrencyCode();
            buyInfo.buy_quantity = ticketInfo.buy_quantity;

            list.add(buyInfo);
        }

        // Generate Transaction Info
        mTransactionInfo = new TransactionInfo();

        mTransactionInfo.transaction_id = transactionID;
        mTransactionInfo.organizer_id = mEventInfo.user_id;
        mTransactionInfo.buyer_id = Global.myId;
        mTransactionInfo.event_id = mEventInfo.event_id;
        // Coin purchases send the amounts times 100 without rounding; other purchases send the
        // rounded currency amounts.
        mTransactionInfo.ticket_price = use_coins ? mTicketPrice * 100 : ParseUtils.getRoundValue(mTicketPrice);
        mTransactionInfo.service_charge = use_coins ? mServiceCharge * 100 : ParseUtils.getRoundValue(mServiceCharge);
        mTransactionInfo.tax = use_coins ? mTax * 100 : ParseUtils.getRoundValue(mTax);
        mTransactionInfo.total_price = use_coins ? mTotal * 100 : ParseUtils.getRoundValue(mTotal);
        mTransactionInfo.forex_rate = CurrencyUtils.getForexRate(1);
        mTransactionInfo.currency_code = CurrencyUtils.getCurrencyCode();
        mTransactionInfo.ticket_list_json = new Gson().toJson(list);
        mTransactionInfo.use_coins = use_coins;

        // Only non-coin IDs are kept for a retry; a coin purchase gets a fresh Coin_ ID each time.
        if (!use_coins) {
            mTransactionID = transactionID;
        }
    }

    /**
     * The method codes passed on are 0 PayPal, 1 credit card, 2 Sofort, 3 SEPA and 4 coins;
     * showPaymentDetailDialog and its OK handler depend on this numbering.
     */
    private void showPaymentMethodDialog() {
        View contentView = getLayoutInflater().inflate(R.layout.dialog_payment_method, null);

        final Dialog dialog = new Dialog(BuyTicketActivity.this);

        // Sofort
        contentView.findViewById(R.id.layoutSofort).setVisibility(CountryUtils.isSofortAvailable() ? View.VISIBLE : View.GONE);

        // Sepa
        contentView.findViewById(R.id.layoutSepa).setVisibility(CountryUtils.isGermany() ? View.VISIBLE : View.GONE);

        // PayPal
        contentView.findViewById(R.id.layoutPayPal).setOnClickListener(view -> {
            dialog.dismiss();
            showPaymentDetailDialog(0);
        });

        // Credit Card
        contentView.findViewById(R.id.layoutCreditCard).setOnClickListener(view -> {
            dialog.dismiss();
            showPaymentDetailDialog(1);
        });

        // Sofort
        contentView.findViewById(R.id.layoutSofort).setOnClickListener(view -> {
            dialog.dismiss();
            showPaymentDetailDialog(2);
        });

        // Sepa
        contentView.findViewById(R.id.layoutSepa).setOnClickListener(view -> {
            dialog.dismiss();
            showPaymentDetailDialog(3);
        });

        // Coin
        contentView.findViewById(R.id.layoutCoins).setOnClickListener(view -> {
            // The balance check runs before dismissing, so the method dialog stays open when coins
            // are short; e.g. a total of 26.10 needs 2610 coins.
            if (mTotal * 100 > Global.myInfo.coin_count) {
                showAlertDialog(R.string.alert_buy_ticket_coin_not_enough);
                return;
            }

            dialog.dismiss();
            showPaymentDetailDialog(4);
        });

        // Show Dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getWindow can return null, hence the check before styling.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setCancelable(true);
        dialog.setContentView(contentView);
        dialog.show();
    }

    /**
     * Shows the same four amounts as coins, times 100 with coin icons, for method 4, and as
     * currency for every other method.
     */
    private void showPaymentDetailDialog(final int method) {
        View contentView = getLayoutInflater().inflate(R.layout.dialog_payment_detail, null);

        final Dialog dialog = new Dialog(BuyTicketActivity.this);

        if (method == 4) {
            contentView.findViewById(R.id.imgCoinTicketPrice).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.imgCoinServiceCharge).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.imgCoinTax).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.imgCoinTotal).setVisibility(View.VISIBLE);

            ((TextView) contentView.findViewById(R.id.txtTicketPrice)).setText(ParseUtils.getDecimalFormat((int) (mTicketPrice * 100)));
            ((TextView) contentView.findViewById(R.id.txtServiceCharge)).setText(ParseUtils.getDecimalFormat((int) (mServiceCharge * 100)));
            ((TextView) contentView.findViewById(R.id.txtTax)).setText(ParseUtils.getDecimalFormat((int) (mTax * 100)));
            ((TextView) contentView.findViewById(R.id.txtTotal)).setText(ParseUtils.getDecimalFormat((int) (mTotal * 100)));
        } else {
            contentView.findViewById(R.id.imgCoinTicketPrice).setVisibility(View.GONE);
            contentView.findViewById(R.id.imgCoinServiceCharge).setVisibility(View.GONE);
            contentView.findViewById(R.id.imgCoinTax).setVisibility(View.GONE);
            contentView.findViewById(R.id.imgCoinTotal).setVisibility(View.GONE);

            ((TextView) contentView.findViewById(R.id.txtTicketPrice)).setText(CurrencyUtils.getCurrencyFormat(mTicketPrice, 1));
            ((TextView) contentView.findViewById(R.id.txtServiceCharge)).setText(CurrencyUtils.getCurrencyFormat(mServiceCharge, 1));
            ((TextView) contentView.findViewById(R.id.txtTax)).setText(CurrencyUtils.getCurrencyFormat(mTax, 1));
            ((TextView) contentView.findViewById(R.id.txtTotal)).setText(CurrencyUtils.getCurrencyFormat(mTotal, 1));
        }

        if (method == 0) {
            ((ImageView) contentView.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_paypal);
        } else if (method == 1) {
            ((ImageView) contentView.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_credit);
        } else if (method == 2) {
            ((ImageView) contentView.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_sofort);
        } else if (method == 3) {
            ((ImageView) contentView.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_sepa);
        } else if (method == 4) {
            ((ImageView) contentView.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_coins);
        }

        contentView.findViewById(R.id.btnOK).setOnClickListener(view -> {
            dialog.dismiss();

            // Coin purchases skip any external checkout and go straight to buyTicketTask with
            // use_coins set to true.
            if (method == 4) {
                // Coin
                buyTicketTask(String.format(Locale.ENGLISH, "Coin_%s_%s", Global.myId, DateUtils.getCurDate()), true);
            } else {
                // PayPal, credit card and SEPA amounts are multiplied by this rate; the Sofort
                // amount is passed as mTotal without it.
                float forex_rate = CurrencyUtils.getForexRate(1);

                if (method == 0) {
                    Intent intent = new Intent(mContext, PaypalCheckoutActivity.class);
                    intent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(mTotal * forex_rate));
                    intent.putExtra("EXTRA_TYPE", "paypal");
                    // PayPal, credit card and SEPA all open PaypalCheckoutActivity with request
                    // code 4002 and differ only in EXTRA_TYPE.
                    startActivityForResult(intent, 4002);
                } else if (method == 1) {
                    Intent intent = new Intent(mContext, PaypalCheckoutActivity.class);
                    intent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(mTotal * forex_rate));
                    intent.putExtra("EXTRA_TYPE", "credit");
                    startActivityForResult(intent, 4002);
                } else if (method == 2) {
                    // Country availability is checked again here; if the check fails, the dialog
                    // has already closed and nothing starts.
                    if (CountryUtils.isSofortAvailable()) {
                        Intent intent = new Intent(mContext, SofortActivity.class);
                        intent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(mTotal));
                        startActivityForResult(intent, 4003);
                    }
                } else if (method == 3) {
                    if (CountryUtils.isGermany()) {
                        Intent intent = new Intent(mContext, PaypalCheckoutActivity.class);
                        intent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(mTotal * forex_rate));
                        intent.putExtra("EXTRA_TYPE", "sepa");
                        startActivityForResult(intent, 4002);
                    }
                }
            }
        });

        contentView.findViewById(R.id.btnCancel).setOnClickListener(view -> dialog.dismiss());

        // Show Dialog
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
     * position is the adapter index at binding time; the pass flag is set on that list entry,
     * which unlocks the row's plus and minus buttons on the next bind.
     */
    private void showInputVipPasswordDialog(TicketInfo ticketInfo, int position) {
        View contentView = getLayoutInflater().inflate(R.layout.dialog_input_vip_password, null);

        final Dialog dialog = new Dialog(BuyTicketActivity.this);

        EditText editPassword = contentView.findViewById(R.id.editVipPassword);

        contentView.findViewById(R.id.btnOK).setOnClickListener(view -> {
            String password = editPassword.getText().toString();
            // An empty entry only shakes the field; a wrong one also shows an error, and in both
            // cases the dialog stays open.
            if (password.length() > 0) {
                if (ticketInfo.vip_password.equals(password)) {
                    mTicketList.get(position).is_passed_vip_password = true;
                    mAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                } else {
                    setShakeAnimation(editPassword);
                    editPassword.setError(getString(R.string.fui_error_invalid_password));
                }
            } else {
                setShakeAnimation(editPassword);
            }
        });

        contentView.findViewById(R.id.btnCancel).setOnClickListener(view -> dialog.dismiss());

        // Show Dialog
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
     * Each handled request requires RESULT_OK and a non-empty transaction ID before calling
     * buyTicketTask; anything else only shows a toast.
     */
    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        int payment_done = R.string.payment_done;
        int payment_error = R.string.payment_error;
        int cancelled_by_user = R.string.cancelled_by_user;

        // Request 4001 also needs an amount that isn't "ERROR".
        if (requestCode == 4001) {
            if (resultCode == Activity.RESULT_OK) {
                String payment_amount = data.getStringExtra("EXTRA_PAYMENT_AMOUNT");
                String transaction_id = data.getStringExtra("EXTRA_PAYMENT_TRANSACTION_ID");

                if (!TextUtils.isEmpty(transaction_id) && payment_amount != null && !payment_amount.equals("ERROR")) {
                    showToast(payment_done);
                    buyTicketTask(transaction_id, false);
                } else {
                    showToast(payment_error);
                }
            } else {
                showToast(cancelled_by_user);
            }
        } else if (requestCode == 4003) {
            // Sofort results count only when EXTRA_SOFORT_RESULT equals "success", ignoring case.
            if (resultCode == Activity.RESULT_OK) {
                String payment_result = data.getStringExtra("EXTRA_SOFORT_RESULT");
                String transaction_id = data.getStringExtra("EXTRA_PAYMENT_TRANSACTION_ID");

                if (!TextUtils.isEmpty(transaction_id) && payment_result != null && payment_result.equalsIgnoreCase("success")) {
                    showToast(payment_done);
                    buyTicketTask(transaction_id, false);
                } else {
                    showToast(payment_error);
                }
            } else {
                showToast(cancelled_by_user);
            }
        } else if (requestCode == 4002) {
            // Results from PaypalCheckoutActivity, started for PayPal, credit card and SEPA, need
            // only a transaction ID.
            if (resultCode == Activity.RESULT_OK) {
                String transaction_id = data.getStringExtra("EXTRA_PAYMENT_TRANSACTION_ID");

                if (TextUtils.isEmpty(transaction_id)) {
                    showToast(payment_error);
                } else {
                    showToast(payment_done);
                    buyTicketTask(transaction_id, false);
                }
            } else {
                showToast(cancelled_by_user);
            }
        }
    }

    /**
     * An empty ID or a logged-out user stops here with a generic error, before anything is stored
     * or sent.
     */
    private void buyTicketTask(String transactionID, boolean use_coins) {
        if (!isLoggedIn(false) || TextUtils.isEmpty(transactionID)) {
            showAlertDialog(R.string.alert_unexpected_error);
            return;
        }

        generateTransactionInfo(transactionID, use_coins);

        // The request is stored as pending before the call and cleared only on success, so a
        // failed or interrupted call leaves it recorded.
        PaperUtils.setPendingTransactionInfo(mTransactionInfo);

        showProgressDialog();
        // On failure the progress dialog is hidden and the screen stays open, with mTransactionID
        // kept for a retry of non-coin purchases.
        mApp.callFunctionTask("buyTicket", mTransactionInfo, (success, result) -> {
            hideProgressDialog();

            if (success) {
                PaperUtils.setPendingTransactionInfo(null);

                mTransactionID = "";

                // This screen is finished before the purchased-events screen is opened with
                // EXTRA_FROM_BUY_TICKET.
                finish();

                Intent intent = new Intent(this, PurchasedEventActivity.class);
                intent.putExtra("EXTRA_FROM_BUY_TICKET", true);
                startActivity(intent);
            }
        });
    }

    // Adapter
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        /**
         * Binds one row and wires its buttons. The buttons change buy_quantity in mTicketList
         * directly, then calculateTotal and a full refresh redraw every row.
         */
        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            final TicketInfo ticketInfo = mTicketList.get(position);

            holder.txtTicketName.setText(ticketInfo.ticket_name);
            holder.txtTicketPrice.setText(CurrencyUtils.getCurrencyFormat(ticketInfo.ticket_price, 1));
            // Tax is stored as a fraction and shown as a whole percent, e.g. 0.19 shows 19%.
            holder.txtTax.setText(String.format(Locale.ENGLISH, "%d%%", (int) (ticketInfo.tax * 100)));
            holder.txtBuyQuantity.setText(String.valueOf(ticketInfo.buy_quantity));

            // A min_quantity above 0 marks a group ticket. Its min and max are lowered to the
            // remaining count here, which changes the stored ticket, e.g. min 5 and max 10 with 4
            // left become 4 and 4.
            if (ticketInfo.min_quantity > 0) {
                // Group ticket
                if (ticketInfo.min_quantity > ticketInfo.remaining_quantity) {
                    ticketInfo.min_quantity = ticketInfo.remaining_quantity;
                }
                if (ticketInfo.max_quantity > ticketInfo.remaining_quantity) {
                    ticketInfo.max_quantity = ticketInfo.remaining_quantity;
                }
                String group_ticket = String.format(
                        Locale.ENGLISH,
                        "%s (%s=%d, %s=%d)",
                        getString(R.string.group_n_ticket).replaceAll("\n", " "),
                        getString(R.string.minimum), ticketInfo.min_quantity,
                        getString(R.string.maximum), ticketInfo.max_quantity
                );
                holder.txtGroupTicket.setText(group_ticket);
                holder.txtGroupTicket.setVisibility(View.VISIBLE);

                holder.btnMinus.setEnabled(ticketInfo.buy_quantity >= ticketInfo.min_quantity);
                holder.btnPlus.setEnabled(ticketInfo.buy_quantity >= ticketInfo.max_quantity ? false : true);
            } else {
                holder.txtGroupTicket.setVisibility(View.GONE);

                holder.btnMinus.setEnabled(ticketInfo.buy_quantity > 0);
                // Non-group tickets keep plus enabled; its click handler applies the limits.
                holder.btnPlus.setEnabled(true);
            }

            if (ticketInfo.remaining_quantity > 0) {
                holder.txtSoldOut.setVisibility(View.GONE);

                holder.btnMinus.setVisibility(View.VISIBLE);
                holder.btnPlus.setVisibility(View.VISIBLE);

                holder.btnMinus.setOnClickListener(view -> {
                    // Minus drops a group ticket from its minimum straight to 0, e.g. with min 5 a
                    // quantity of 5 goes to 0 and 6 goes to 5; for other tickets the minimum is 1.
                    // Below the minimum, nothing changes.
                    int min_qty = 1;
                    if (ticketInfo.min_quantity > 0) {
                        min_qty = ticketInfo.min_quantity;
                    }
                    if (ticketInfo.buy_quantity >= min_qty) {
                        if (ticketInfo.buy_quantity == min_qty) {
                            mTicketList.get(position).buy_quantity = 0;
                        } else {
                            mTicketList.get(position).buy_quantity--;
                        }

                        calculateTotal();
                        notifyDataSetChanged();
                    }
                });

                holder.btnPlus.setOnClickListener(view -> {
                    // Checks run in this order: stock left, one per VIP ticket, a cap of 15 per
                    // ticket, then max_quantity, where 0 means no maximum.
                    if (ticketInfo.buy_quantity >= ticketInfo.remaining_quantity) {
                        showToast(String.format(getString(R.string.alert_no_ticket), ticketInfo.remaining_quantity));
                        return;
                    }
                    if (!TextUtils.isEmpty(ticketInfo.vip_password) && ticketInfo.buy_quantity >= 1) {
                        showToast(R.string.alert_you_can_only_buy_1_vip_ticket);
                    } else if (ticketInfo.buy_quantity >= 15) {
                        showToast(String.format(getString(R.string.alert_you_can_only_buy_max__tickets), 15));
                    } else if (ticketInfo.max_quantity == 0 || ticketInfo.buy_quantity < ticketInfo.max_quantity) {
                        // A group ticket starts at its minimum, so one tap takes 0 to e.g. 5.
                        if (ticketInfo.buy_quantity == 0 && ticketInfo.min_quantity > 0) {
                            mTicketList.get(position).buy_quantity = ticketInfo.min_quantity;
                        } else {
                            mTicketList.get(position).buy_quantity++;
                        }

                        calculateTotal();
                        notifyDataSetChanged();
                    }
                });
            } else {
                // The ticket counts as sold out when remaining_quantity is 0 or below.
                holder.txtSoldOut.setVisibility(View.VISIBLE);

                holder.btnMinus.setVisibility(View.GONE);
                holder.btnPlus.setVisibility(View.GONE);
            }

            // VIP ticket
            if (!TextUtils.isEmpty(ticketInfo.vip_password) && !ticketInfo.is_passed_vip_password) {
                // A VIP ticket not yet unlocked hides the sold-out label and both buttons whatever
                // the stock, and shows the VIP icon that opens the password dialog.
                holder.txtSoldOut.setVisibility(View.GONE);

                holder.btnMinus.setVisibility(View.GONE);
                holder.btnPlus.setVisibility(View.GONE);

                holder.imgVip.setVisibility(View.VISIBLE);
                holder.imgVip.setOnClickListener(view -> showInputVipPasswordDialog(ticketInfo, position));
            } else {
                holder.imgVip.setVisibility(View.GONE);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_buy_ticket, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // The row count follows mTicketList, which refreshTicketList rebuilds.
            return mTicketList.size();
        }

        // ViewHolder
        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView txtTicketName;
            TextView txtTicketPrice;
            TextView txtTax;
            TextView txtBuyQuantity;
            TextView txtSoldOut;
            TextView txtGroupTicket;

            AppCompatImageButton btnMinus;
            AppCompatImageButton btnPlus;

            ImageView imgVip;

            /**
             * Looks up all row views once, so binding doesn't search the layout again.
             */
            MyViewHolder(View itemView) {
                super(itemView);

                txtTicketName = itemView.findViewById(R.id.txtTicketName);
                txtTicketPrice = itemView.findViewById(R.id.txtTicketPrice);
                txtTax = itemView.findViewById(R.id.txtTax);
                txtBuyQuantity = itemView.findViewById(R.id.txtBuyQuantity);
                txtSoldOut = itemView.findViewById(R.id.txtSoldOut);
                txtGroupTicket = itemView.findViewById(R.id.txtGroupTicket);
                btnMinus = itemView.findViewById(R.id.btnMinus);
                btnPlus = itemView.findViewById(R.id.btnPlus);
                imgVip = itemView.findViewById(R.id.imgVip);
            }
        }
    }
}
