/*
 * Sells coins: it lists five fixed packages, lets the user choose a payment method in two dialogs,
 * and launches a checkout activity for a result. A valid result is recorded through
 * mApp.callFunctionTask("buyCoins"), and on success confetti plays. The shared state is
 * mTransactionInfo. The tapped package is stored there, the detail dialog reads it, and
 * buyCoinTask fills it in after the checkout result comes back. initCoinList must run once the
 * layout provides mRecyclerView, and it also registers this class to receive checkout results.
 */
package com.branofen.android.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.CountryUtils;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.structures.CoinTransactionInfo;
import com.rey.material.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

public abstract class BaseBuyCoinActivity extends BaseActivity implements MyActivityResultListener {
    /**
     * Backs the adapter; rebuilt by getCoinList.
     */
    private List<CoinTransactionInfo> mCoinList = new ArrayList<>();
    /**
     * Holds the package being paid for across both dialogs and the checkout round trip; replaced
     * each time a package's buy button is tapped.
     */
    private CoinTransactionInfo mTransactionInfo = new CoinTransactionInfo();
    private MyAdapter mAdapter = new MyAdapter();

    /**
     * The list is filled before the adapter is attached so the first layout already has all rows.
     * Registering the result listener routes checkout results to onMyActivityResult.
     */
    public void initCoinList() {
        getCoinList();

        mRecyclerView.setAdapter(mAdapter);

        setMyActivityResultListener(this);
    }

    private void getCoinList() {
        // Clearing first keeps a repeated call from duplicating packages.
        mCoinList.clear();

        // tips are bonus coins shown next to the base amount; for example, the second package is
        // 500 coins + 5 bonus for a price of 4.99.
        CoinTransactionInfo coinInfo = new CoinTransactionInfo();
        coinInfo.coins = 100;
        coinInfo.tips = 0;
        coinInfo.price = 1;
        mCoinList.add(coinInfo);

        coinInfo = new CoinTransactionInfo();
        coinInfo.coins = 500;
        coinInfo.tips = 5;
        coinInfo.price = 4.99f;
        mCoinList.add(coinInfo);

        coinInfo = new CoinTransactionInfo();
        coinInfo.coins = 1000;
        coinInfo.tips = 20;
        coinInfo.price = 9.99f;
        mCoinList.add(coinInfo);

        coinInfo = new CoinTransactionInfo();
        coinInfo.coins = 5000;
        coinInfo.tips = 150;
        coinInfo.price = 49.98f;
        mCoinList.add(coinInfo);

        coinInfo = new CoinTransactionInfo();
        coinInfo.coins = 10000;
        coinInfo.tips = 500;
        coinInfo.price = 99.98f;
        mCoinList.add(coinInfo);

        // Every package gets the same forex rate and currency code. The rate is stored per package
        // because the PayPal, credit and SEPA amounts are computed as price × forex_rate.
        for (int i = 0; i < mCoinList.size(); i++) {
            mCoinList.get(i).forex_rate = CurrencyUtils.getForexRate(1);
            mCoinList.get(i).currency_code = CurrencyUtils.getCurrencyCode();
        }
    }

    /**
     * Streams confetti from a band that extends 50 px past each side and sits 50 px above the
     * view. It emits 300 particles per second for 3000 ms, and each particle fades out within 2000
     * ms. The view width is read at call time, so the view must already be laid out.
     */
    private void celebrate() {
        KonfettiView konfetti = findViewById(R.id.konfettiView);
        konfetti.build()
                .addColors(Color.RED, Color.YELLOW, Color.GREEN, Color.MAGENTA)
                .setDirection(0.0, 500.0)
                .setSpeed(1f, 5f)
                .setFadeOutEnabled(true)
                .setTimeToLive(2000L)
                .addShapes(Shape.RECT, Shape.CIRCLE)
                .addSizes(new Size(12, 5f))
                .setPosition(-50f, konfetti.getWidth() + 50f, -50f, -50f)
                .streamFor(300, 3000L);
    }


    /**
     * mTransactionInfo is set before any dialog is shown, because the detail dialog and the later
     * result handling both read it rather than the argument. Sofort is offered only where
     * available and SEPA only in Germany, and the coins option is always hidden here.
     */
    private void showPaymentMethodDialog(CoinTransactionInfo info) {
        mTransactionInfo = info;

        View v = getLayoutInflater().inflate(R.layout.dialog_payment_method, null);
        final Dialog dialog = new Dialog(this);

        v.findViewById(R.id.layoutSofort).setVisibility(CountryUtils.isSofortAvailable() ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.layoutSepa).setVisibility(CountryUtils.isGermany() ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.layoutCoins).setVisibility(View.GONE);

        // Payment methods: 0 = PayPal, 1 = credit card, 2 = Sofort, 3 = SEPA
        v.findViewById(R.id.layoutPayPal).setOnClickListener(av -> {
            dialog.dismiss();
            showCoinPaymentDetailDialog(0);
        });
        v.findViewById(R.id.layoutCreditCard).setOnClickListener(av -> {
            dialog.dismiss();
            showCoinPaymentDetailDialog(1);
        });
        v.findViewById(R.id.layoutSofort).setOnClickListener(av -> {
            dialog.dismiss();
            showCoinPaymentDetailDialog(2);
        });
        v.findViewById(R.id.layoutSepa).setOnClickListener(av -> {
            dialog.dismiss();
            showCoinPaymentDetailDialog(3);
        });

        // requestWindowFeature must come before setContentView; Android rejects feature requests
        // once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setCancelable(true);
        dialog.setContentView(v);
        dialog.show();
    }

    /**
     * Shows the chosen package and method before payment. The bonus row appears only when tips >
     * 0, and the price is formatted through CurrencyUtils.
     */
    private void showCoinPaymentDetailDialog(int paymentMethod) {
        View v = getLayoutInflater().inflate(R.layout.dialog_coin_payment_detail, null);
        final Dialog dialog = new Dialog(this);

        ((TextView) v.findViewById(R.id.txtCoins)).setText(ParseUtils.getDecimalFormat(mTransactionInfo.coins));
        if (mTransactionInfo.tips > 0) {
            v.findViewById(R.id.layoutTips).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.txtTips)).setText(String.format(Locale.ENGLISH, "+ %s", ParseUtils.getDecimalFormat(mTransactionInfo.tips)));
        } else {
            v.findViewById(R.id.layoutTips).setVisibility(View.GONE);
        }

        ((TextView) v.findViewById(R.id.txtPrice)).setText(CurrencyUtils.getCurrencyFormat(mTransactionInfo.price, 1));

        // An unrecognised method code leaves the layout's default image.
        if (paymentMethod == 0) {
            ((ImageView) v.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_paypal);
        } else if (paymentMethod == 1) {
            ((ImageView) v.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_credit);
        } else if (paymentMethod == 2) {
            ((ImageView) v.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_sofort);
        } else if (paymentMethod == 3) {
            ((ImageView) v.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_sepa);
        }

        v.findViewById(R.id.btnOK).setOnClickListener(av -> {
            dialog.dismiss();

            // PayPal, credit card and SEPA all use PaypalCheckoutActivity with request code 4002,
            // told apart only by EXTRA_TYPE. Their amount is price × forex_rate passed through
            // getRoundString, e.g. 9.99 × rate r. Sofort instead sends the unconverted price under
            // code 4003.
            if (paymentMethod == 0) {
                Intent checkoutIntent = new Intent(mContext, PaypalCheckoutActivity.class);
                checkoutIntent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(mTransactionInfo.price * mTransactionInfo.forex_rate));
                checkoutIntent.putExtra("EXTRA_TYPE", "paypal");
                startActivityForResult(checkoutIntent, 4002);
            } else if (paymentMethod == 1) {
                Intent checkoutIntent = new Intent(mContext, PaypalCheckoutActivity.class);
                checkoutIntent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(mTransactionInfo.price * mTransactionInfo.forex_rate));
                checkoutIntent.putExtra("EXTRA_TYPE", "credit");
                startActivityForResult(checkoutIntent, 4002);
            } else if (paymentMethod == 2) {
                // Availability is checked again at confirmation; if it is now false, the dialog
                // closes and nothing starts.
                if (CountryUtils.isSofortAvailable()) {
                    Intent checkoutIntent = new Intent(mContext, SofortActivity.class);
                    checkoutIntent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(mTransactionInfo.price));
                    startActivityForResult(checkoutIntent, 4003);
                }
            } else if (paymentMethod == 3) {
                if (CountryUtils.isGermany()) {
                    Intent checkoutIntent = new Intent(mContext, PaypalCheckoutActivity.class);
                    checkoutIntent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(mTransactionInfo.price * mTransactionInfo.forex_rate));
                    checkoutIntent.putExtra("EXTRA_TYPE", "sepa");
                    startActivityForResult(checkoutIntent, 4002);
                }
            }
        });

        v.findViewById(R.id.btnCancel).setOnClickListener(av -> {
            dialog.dismiss();
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setCancelable(true);
        dialog.setContentView(v);
        dialog.show();
    }

    /**
     * Each branch needs RESULT_OK and a non-empty transaction id before buyCoinTask runs. Code
     * 4001 also rejects a missing amount or "ERROR", and 4003 requires EXTRA_SOFORT_RESULT to
     * equal "success", ignoring case. Any non-OK result shows the cancelled toast without reading
     * data. Unknown request codes are ignored.
     */
    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4001) {
            if (resultCode == RESULT_OK) {
                String paymentAmount = data.getStringExtra("EXTRA_PAYMENT_AMOUNT");
                String transaction_id = data.getStringExtra("EXTRA_PAYMENT_TRANSACTION_ID");

                if (TextUtils.isEmpty(transaction_id) || paymentAmount == null || paymentAmount.equals("ERROR")) {
                    showToast(R.string.payment_error);
                } else {
                    showToast(R.string.payment_done);

                    buyCoinTask(transaction_id);
                }
            } else {
                showToast(R.string.cancelled_by_user);
            }
        } else if (requestCode == 4003) {
            if (resultCode == RESULT_OK) {
                String paymentAmount = data.getStringExtra("EXTRA_SOFORT_RESULT");
                String transaction_id = data.getStringExtra("EXTRA_PAYMENT_TRANSACTION_ID");

                if (TextUtils.isEmpty(transaction_id) || paymentAmount == null || !paymentAmount.equalsIgnoreCase("success")) {
                    showToast(R.string.payment_error);
                } else {
                    showToast(R.string.payment_done);

                    buyCoinTask(transaction_id);
                }
            } else {
                showToast(R.string.cancelled_by_user);
            }
        } else if (requestCode == 4002) {
            if (resultCode == RESULT_OK) {
                String transaction_id = data.getStringExtra("EXTRA_PAYMENT_TRANSACTION_ID");
                if (TextUtils.isEmpty(transaction_id)) {
                    showToast(R.string.payment_error);
                } else {
                    showToast(R.string.payment_done);
                    buyCoinTask(transaction_id);
                }
            } else {
                showToast(R.string.cancelled_by_user);
            }
        }
    }


    private void buyCoinTask(String transaction_id) {
        // The checks run in order and stop at the first failure. Login or an empty id shows an
        // alert, no connection shows a toast, and a package with zero coins or zero price shows an
        // alert. Only after all pass does the progress dialog appear.
        if (!isLoggedIn(false) || TextUtils.isEmpty(transaction_id)) {
            showAlertDialog(R.string.alert_unexpected_error);
            return;
        }
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }
        if (mTransactionInfo.coins == 0 || mTransactionInfo.price == 0) {
            showAlertDialog("We have some issue now. Please contact to support team now.\nThank you!");
            return;
        }

        showProgressDialog();

        // These fields are written onto the shared package object itself, so it is the object sent
        // to buyCoins.
        mTransactionInfo.transaction_id = transaction_id;
        mTransactionInfo.user_id = Global.myId;
        mTransactionInfo.type = CoinTransactionInfo.TYPE_BUY_COIN;

        // The progress dialog is hidden whatever the outcome; confetti plays only on success, and
        // a failure shows nothing further here.
        mApp.callFunctionTask("buyCoins", mTransactionInfo, (success, result) -> {
            hideProgressDialog();
            if (success) {
                celebrate();
            }
        });
    }


    /**
     * Reads mCoinList directly, so the list must be filled before the adapter is attached.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_buy_coin, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final CoinTransactionInfo info = mCoinList.get(position);

            holder.txtCoins.setText(ParseUtils.getDecimalFormat(info.coins));

            // The text is set to empty when tips is 0, so a recycled row does not keep another
            // package's bonus line.
            if (info.tips > 0) {
                holder.txtTips.setText(String.format(Locale.ENGLISH, "+ %s (Bonus)", ParseUtils.getDecimalFormat(info.tips)));
            } else {
                holder.txtTips.setText("");
            }

            holder.btnBuy.setText(CurrencyUtils.getCurrencyFormat(info.price, 1));
            // The listener captures this row's own package, so the dialog receives the package
            // that was tapped even after views are recycled.
            holder.btnBuy.setOnClickListener(v -> {
                showPaymentMethodDialog(info);
            });
        }

        @Override
        public int getItemCount() {
            return mCoinList.size();
        }

        /**
         * Looks up the row's views once so binding does not repeat findViewById.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView txtCoins, txtTips;
            Button btnBuy;

            MyViewHolder(View itemView) {
                super(itemView);

                txtCoins = itemView.findViewById(R.id.txtCoins);
                txtTips = itemView.findViewById(R.id.txtTips);
                btnBuy = itemView.findViewById(R.id.btnBuy);
            }
        }
    }
}
