/*
 * Shows a checkout summary for a list of ShopSaleInfo before payment. Each sale becomes a row with
 * the struck-through item price, the discount percent and the paid amount, and the paid amounts
 * are summed into mTotalPaidAmount. mMethod picks the method icon; 4 means coins and adds the
 * user's balance and the coin cost. OK refuses a coin payment the balance cannot cover, otherwise
 * dismisses and reports the total to the listener. A user-info listener keeps the balance text
 * current while the dialog is open.
 */
package com.branofen.android.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.structures.ShopSaleInfo;

import java.util.List;
import java.util.Locale;

public class ShopCartPaymentDetailDialog extends Dialog {

	public interface ShopCartPaymentListener {
		void onPaymentDone(float paidAmount);
	}

	private BaseActivity mActivity;
	/**
	 * initView handles 0 to 4. Any other value hides the coin section and leaves the icon as the
	 * layout set it.
	 */
	private int mMethod;
	private List<ShopSaleInfo> mSaleList;
	private ShopCartPaymentListener mListener;

	private float mTotalPaidAmount = 0f;

	public ShopCartPaymentDetailDialog(BaseActivity activity, int method, List<ShopSaleInfo> saleList, ShopCartPaymentListener listener) {
		super(activity);
		mActivity = activity;
		mMethod = method;
		mSaleList = saleList;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (getWindow() != null) {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_1;
		}
		setContentView(R.layout.dialog_shop_cart_payment_detail);
		setCancelable(true);

		initView();
	}

	private void initView() {
		LinearLayout layoutPrices = findViewById(R.id.layoutPrices);
		// Rows and total are cleared first, so building again does not double them.
		layoutPrices.removeAllViews();
		mTotalPaidAmount = 0f;
		for (ShopSaleInfo saleInfo : mSaleList) {
			// Float sum of the paid_amount values. An empty list gives 0, and the coin cost is
			// then 0.
			mTotalPaidAmount += saleInfo.paid_amount;
			View rowView = getLayoutInflater().inflate(R.layout.row_shop_cart_payment_detail, null);
			TextView txtPriceName = rowView.findViewById(R.id.txtPriceName);
			TextView txtPrice = rowView.findViewById(R.id.txtPrice);
			TextView txtDiscount = rowView.findViewById(R.id.txtDiscount);
			TextView txtTotal = rowView.findViewById(R.id.txtTotal);

			txtPriceName.setText(saleInfo.price_name);
			txtPrice.setPaintFlags(txtPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			txtPrice.setText(CurrencyUtils.getCurrencyFormat(saleInfo.item_price, 1));
			// Discount is a fraction and the cast truncates: 0.25 shows "25%", 0.129 shows "12%".
			txtDiscount.setText(String.format(Locale.getDefault(), "%d%%", (int) (saleInfo.item_discount * 100.f)));
			txtTotal.setText(CurrencyUtils.getCurrencyFormat(saleInfo.paid_amount, 1));

			layoutPrices.addView(rowView);
		}

		((TextView) findViewById(R.id.txtPaidAmount)).setText(CurrencyUtils.getCurrencyFormat(mTotalPaidAmount, 1));

		// Coin cost is the paid amount times 100, rounded; 12.34 gives 1234 coins.
		final int totalCount = Math.round(mTotalPaidAmount * 100.f);

		// Coins: shows the current balance next to the coin cost computed above.
		if (mMethod == 4) {
			((ImageView) findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_coins);
			findViewById(R.id.layoutCoins).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txtCoinCount)).setText(ParseUtils.getDecimalFormat(Global.myInfo.coin_count));
			((TextView) findViewById(R.id.txtTotalCoins)).setText(ParseUtils.getDecimalFormat(totalCount));

		} else {
			findViewById(R.id.layoutCoins).setVisibility(View.GONE);
			if (mMethod == 0) {
				((ImageView) findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_paypal);
			} else if (mMethod == 1) {
				((ImageView) findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_credit);
			} else if (mMethod == 2) {
				((ImageView) findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_sofort);
			} else if (mMethod == 3) {
				((ImageView) findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_sepa);
			}
		}

		findViewById(R.id.btnOK).setOnClickListener(v -> {

			// Compares against coin_count at click time, which the listener below may have
			// refreshed. When coins are short, an alert shows and the dialog stays open.
			if (mMethod == 4 && totalCount > Global.myInfo.coin_count) {
				mActivity.showAlertDialog(R.string.alert_buy_ticket_coin_not_enough);
			} else {
				// Dismisses before notifying, so the listener runs after the dialog is closed.
				dismiss();

				if (mListener != null) {
					mListener.onPaymentDone(mTotalPaidAmount);
				}
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());

		// Refreshes the balance text whenever the user's info for Global.myId changes.
		mActivity.mApp.setUserInfoListener(Global.myId, () ->
				((TextView) findViewById(R.id.txtCoinCount)).setText(ParseUtils.getDecimalFormat(Global.myInfo.coin_count)));
	}
}
