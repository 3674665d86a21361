/*
 * Shows a dialog where the signed-in user gives a shop price a review point from 1 to 5 and a
 * message, then sends both through the remote function "addShopReview". The constructor keeps the
 * activity, item id, price info and listener, and onCreate builds the window and wires the
 * buttons. The point buttons update mReviewPoint through the activity's image helper. OK checks
 * connectivity and login, sends the parameter map behind a progress dialog, and on a String result
 * builds a ShopReviewInfo locally, hands it to the listener and closes.
 */
package com.branofen.android.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.widget.AppCompatImageButton;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.global.Global;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.ShopPriceInfo;
import com.branofen.android.structures.ShopReviewInfo;
import com.google.firebase.Timestamp;

import java.util.HashMap;
import java.util.Map;

public class AddShopReviewDialog extends Dialog {

	public interface AddShopReviewListener {
		void onShopReviewAdded(ShopReviewInfo reviewInfo);
	}

	private BaseActivity mActivity;
	private String mItemId;
	private ShopPriceInfo mPriceInfo;
	private AddShopReviewListener mListener;

	/**
	 * Starts at 5, so a review sent without tapping any point button carries the top point.
	 */
	private int mReviewPoint = 5;

	public AddShopReviewDialog(BaseActivity activity, String itemId, ShopPriceInfo info, AddShopReviewListener listener) {
		super(activity);
		mActivity = activity;
		mItemId = itemId;
		mPriceInfo = info;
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
		setContentView(R.layout.dialog_add_shop_review);
		setCancelable(true);

		initView();
	}

	private void initView() {
		findViewById(R.id.btnReviewPoint1).setOnClickListener(v -> setReviewPoint(1));
		findViewById(R.id.btnReviewPoint2).setOnClickListener(v -> setReviewPoint(2));
		findViewById(R.id.btnReviewPoint3).setOnClickListener(v -> setReviewPoint(3));
		findViewById(R.id.btnReviewPoint4).setOnClickListener(v -> setReviewPoint(4));
		findViewById(R.id.btnReviewPoint5).setOnClickListener(v -> setReviewPoint(5));

		findViewById(R.id.btnOK).setOnClickListener(v -> addShopReviewTask());
		findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());
	}

	private void setReviewPoint(int point) {
		// The buttons are listed in ascending order, matching the values 1 to 5 that initView
		// passes in.
		AppCompatImageButton[] arr = new AppCompatImageButton[] {
				(AppCompatImageButton) findViewById(R.id.btnReviewPoint1),
				(AppCompatImageButton) findViewById(R.id.btnReviewPoint2),
				(AppCompatImageButton) findViewById(R.id.btnReviewPoint3),
				(AppCompatImageButton) findViewById(R.id.btnReviewPoint4),
				(AppCompatImageButton) findViewById(R.id.btnReviewPoint5)
		};

		mActivity.setReviewPointImage(arr, point);
		mReviewPoint = point;
	}

	private void addShopReviewTask() {

		// Offline: shows a toast and stops before any request is made.
		if (!Utils.isConnectingToInternet(mActivity)) {
			mActivity.showToast(R.string.fui_no_internet);
			return;
		}

		// When the user is not logged in, the method returns with no message.
		if (!Utils.isLoggedIn()) return;

		// The message is read once and captured by the callback, so edits made while the request
		// runs do not change what is stored locally.
		final String reviewMessage = mActivity.getTextFromView(findViewById(R.id.editReviewMessage));

		Map<String, Object> params = new HashMap<>();
		params.put("item_id", mItemId);
		params.put("user_id", Global.myId);
		params.put("price_id", mPriceInfo.price_id);
		params.put("price_name", mPriceInfo.price_name);
		params.put("review_message", reviewMessage);
		params.put("review_point", mReviewPoint);

		mActivity.showProgressDialog();
		mActivity.mApp.callFunctionTask("addShopReview", params, (success, result) -> {
			mActivity.hideProgressDialog();

			// Only a String result counts as success, and it becomes the review id. On failure or
			// any other result type, the progress dialog is hidden but this dialog stays open and
			// nothing is reported.
			if (success && result instanceof String) {

				ShopReviewInfo shopReviewInfo = new ShopReviewInfo();
				shopReviewInfo.user_id = Global.myId;
				shopReviewInfo.price_id = mPriceInfo.price_id;
				shopReviewInfo.price_name = mPriceInfo.price_name;
				shopReviewInfo.review_message = reviewMessage;
				shopReviewInfo.review_point = mReviewPoint;
				shopReviewInfo.review_id = (String) result;
				// Uses the device clock, not a time returned by the server.
				shopReviewInfo.created_at = Timestamp.now();

				if (mListener != null) {
					mListener.onShopReviewAdded(shopReviewInfo);
				}

				dismiss();
			}
		});
	}
}
