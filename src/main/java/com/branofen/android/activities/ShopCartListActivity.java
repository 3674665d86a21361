/*
 * Shows the signed-in buyer's cart of shop items and turns the rows they select into a purchase. A
 * cart listener reloads `mCartList` from PaperUtils. `refreshList` then joins each entry with its
 * cached item and price info and hands only complete entries to the adapter, which sorts and draws
 * them. Pressing buy checks for expired items, and `showPaymentMethodDialog` builds `mSaleList`
 * and the total. Then either the free path, coins, or an external payment screen runs, and its
 * result in `onMyActivityResult` ends in `buyShopItemTask`. `mSelectedSet` (cart ids) is shared by
 * the adapter rows, the select-all toggle and the buy flow. `mSaleList` must be built before
 * `buyShopItemTask` runs.
 */
package com.branofen.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.dialogs.ShopCartPaymentDetailDialog;
import com.branofen.android.global.CountryUtils;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.structures.ShopCartInfo;
import com.branofen.android.structures.ShopPriceInfo;
import com.branofen.android.structures.ShopSaleInfo;
import com.google.gson.Gson;
import com.tsuryo.swipeablerv.SwipeLeftRightCallback;
import com.tsuryo.swipeablerv.SwipeableRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ShopCartListActivity extends BaseActivity implements MyActivityResultListener
{
	/**
	 * Single adapter instance; its sorted list is what swipe positions and the buy/select-all
	 * handlers read.
	 */
	private MyAdapter mAdapter = new MyAdapter();
	/**
	 * Raw cart entries in load order; entries that `refreshList` leaves out for missing item or
	 * price info stay here.
	 */
	private List<ShopCartInfo> mCartList = new ArrayList<ShopCartInfo>();
	/**
	 * Rebuilt on every opening of the payment dialog; the detail dialog and `buyShopItemTask` both
	 * read and mutate the same list.
	 */
	private List<ShopSaleInfo> mSaleList = new ArrayList<ShopSaleInfo>();
	/**
	 * Selection is keyed by `cart_id`, not position, so it survives re-sorting and list rebuilds.
	 */
	private HashSet<String> mSelectedSet = new HashSet<String>();
	/**
	 * Set to the transaction id of a non-coin purchase before the server call and cleared only
	 * when that call succeeds; while non-empty, the buy button resends this id instead of asking
	 * for payment again.
	 */
	private String mTransactionID = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_cart_list);
		commonInit();
	}
	
	@Override
	protected void onDestroy()
	{
		// Clears the cart-list listener field on `mApp` so it no longer refers to this activity.
		mApp.mGetShopCartListListener = null;
		super.onDestroy();
	}


	@Override
	public void initView()
	{
		// Logged-out users and organizers cannot use the cart; returning right after finish leaves
		// nothing below wired up.
		if(!isLoggedIn(true)|| Global.myInfo.is_organizer){
			activityFinish(); return;
		}
		setTextOnView(R.id.txtTitle, getString(R.string.cupon_cart));
		
		// INVISIBLE rather than GONE keeps the layout space, so rows don't shift when the button
		// appears on first selection.
		findViewById(R.id.cardViewBuy).setVisibility(View.INVISIBLE);
		findViewById(R.id.cardViewBuy).setOnClickListener(v->{

            String itemName = "";
            // Looks only at selected rows and stops at the first whose `item_end_at` is past; one
            // expired item blocks the whole purchase and names that item in the alert.
            for (ShopCartInfo info : mAdapter.getList()) {
                if(!mSelectedSet.contains(info.cart_id)){
                    continue;
                }

                if (DateUtils.isPastDate(info.itemInfo.item_end_at)) {
                    itemName = info.itemInfo.item_name;
                    break;
                }
            }

            if(TextUtils.isEmpty(itemName)){
                // A non-empty id means an earlier non-coin `buyShopItem` call did not succeed, so
                // it is retried with the same id and the `mSaleList` built back then.
                if (TextUtils.isEmpty(mTransactionID)) {
                    showPaymentMethodDialog();
                } else {
                    buyShopItemTask(mTransactionID, false);
                }
            }else {
                showAlertDialog(String.format(Locale.getDefault(), "[%s]\n%s", itemName, getString(R.string.alert_cupon_is_expired)));

            }
          
		});
		
		findViewById(R.id.txtSelectAll).setVisibility(View.VISIBLE);
		findViewById(R.id.txtSelectAll).setOnClickListener(v->{
			// Acts as a toggle: when every visible row is selected it clears all, otherwise it
			// adds all. With 3 rows and 2 selected, all 3 end up selected and the label becomes
			// deselect-all.
			if(mSelectedSet.size()==mAdapter.getList().size()){
				mSelectedSet.clear();
			}else {
				for(ShopCartInfo info : mAdapter.getList()){
					mSelectedSet.add(info.cart_id);
				}
			}
			findViewById(R.id.cardViewBuy).setVisibility(mSelectedSet.isEmpty()? View.INVISIBLE : View.VISIBLE);
			setTextOnView(R.id.txtSelectAll, getString(mSelectedSet.size()==mAdapter.getList().size()? R.string.deselect_all : R.string.select_all));
			refreshList();
		});
		
		mRecyclerView.setAdapter(mAdapter);
	    ((SwipeableRecyclerView)mRecyclerView).setListener(new SwipeLeftRightCallback.Listener() 
	    {
	      @Override
	      public void onSwipedLeft(int position) 
	      {
	        // `position` indexes the adapter's sorted list, hence the bounds check. The row is not
	        // removed locally; `notifyDataSetChanged` redraws the swiped-away row until the list
	        // is next rebuilt.
	        List<ShopCartInfo> list = mAdapter.getList();
	        if(position >=0 && position < list.size()) {
	        	deleteShopCartInfoTask(list.get(position).cart_id);
	        }
	        mAdapter.notifyDataSetChanged();
	      }
	
	      @Override
	      public void onSwipedRight(int position) 
	      {
	    	showToast("Right");
	    	refreshList();
	      }
	    });
	    
	    setMyActivityResultListener(this);
	    
	    // reload the cart whenever it changes and fetch the item info of its items
	    mApp.setShopCartListener(Global.myId, () -> {
	    	List<ShopCartInfo> list1 = PaperUtils.getShopCartList();
	    	
	    	mCartList.clear();
	    	
	    	Set<String> set = new HashSet<>();
	    	for(ShopCartInfo info : list1){
	    		mCartList.add(info);
	    		set.add(info.item_id);
	    		// Each row's item gets a price listener, so price changes rebuild the list with
	    		// fresh `priceInfo`.
	    		mApp.setShopPriceListener(info.item_id, this::refreshList);
	    	}
	    	// The set removes duplicate item ids so each item is fetched once; `refreshList` runs
	    	// when the fetch reports back.
	    	mApp.getShopItemInfoTask(set, this::refreshList);
	    });
	}
	
	/**
	 * Fills `itemInfo` and `priceInfo` in place on the shared `ShopCartInfo` objects, so the
	 * adapter and `mCartList` hold the same instances. Entries whose item isn't cached yet, or
	 * whose chosen `price_id` has no matching price, are left out of the displayed list.
	 */
	private void refreshList(){
    	List<ShopCartInfo> list = new ArrayList<>();
		for(ShopCartInfo info : mCartList){
			info.itemInfo = PaperUtils.getShopItemInfo(info.item_id);
	    	
			List<ShopPriceInfo> priceList = PaperUtils.getShopPriceList(info.item_id);

			for(ShopPriceInfo priceInfo : priceList){
				if(priceInfo.price_id.equals(info.price_id)){
					info.priceInfo = priceInfo;
					break;
				}
			}
					
			if(info.itemInfo !=null && info.priceInfo!=null) {
				list.add(info);
			}
		}
		if(list.isEmpty()){
			mRecyclerView.setVisibility(View.GONE);
			findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
		}else {
			mRecyclerView.setVisibility(View.VISIBLE);
			findViewById(R.id.txtNoData).setVisibility(View.GONE);
		}
		// `setList` sorts this new list in place before showing it.
		mAdapter.setList(list);
	}
	
	private void showPriceListPopup(View view, ShopCartInfo info){
		
		PopupMenu popup = new PopupMenu(this, view);
		
		List<ShopPriceInfo> priceList = PaperUtils.getShopPriceList(info.item_id);
		
		// Menu ids are index+1, so picking the third price gives id 3 and index 2 below.
		for(int i=0; i<priceList.size(); i++){
			popup.getMenu().add(0, i+1, i+1, priceList.get(i).price_name);
		}
		
		popup.setOnMenuItemClickListener(item -> {
			int index = item.getItemId()-1;
			if(index<0 || index >= priceList.size()){
				return false;
			}

			// Only the local cart entry's `price_id` changes; `refreshList` then rematches its
			// `priceInfo` and redraws. Nothing is sent to the server here.
			for(int i=0; i< mCartList.size(); i++){
				if(mCartList.get(i).cart_id.equals(info.cart_id)){
					mCartList.get(i).price_id = priceList.get(index).price_id;
					break;
				}
			}
			refreshList();
		
			return false;
		});
		popup.show();
	}
	
	private void showPaymentMethodDialog()
	{
		mSaleList.clear();
		float total_amount = 0;
		
		// Iterates the HashSet, so sale order follows hash order, not row order; ids not present
		// in the displayed list produce no sale.
		for(String id : mSelectedSet){
			for(ShopCartInfo info : mAdapter.getList()){
				if(info.cart_id.equals(id)){
					ShopSaleInfo saleInfo = new ShopSaleInfo();
					saleInfo.item_id = info.item_id;
					saleInfo.organizer_id = info.itemInfo.user_id;
					saleInfo.valid_days = info.itemInfo.valid_days;
					saleInfo.buyer_id = Global.myId;
					saleInfo.forex_rate = CurrencyUtils.getForexRate(1);
					saleInfo.currency_code = CurrencyUtils.getCurrencyCode();

					saleInfo.price_id = info.price_id;
					saleInfo.price_name = info.priceInfo.price_name;
					saleInfo.item_price = info.priceInfo.price;
					saleInfo.item_discount = info.priceInfo.discount;
					// Amount after discount, rounded by `getRoundValue`: price 10 with discount
					// 0.25 gives 7.5.
					saleInfo.paid_amount = ParseUtils.getRoundValue(info.priceInfo.price * (1 - info.priceInfo.discount));
					total_amount += saleInfo.paid_amount;
					
					mSaleList.add(saleInfo);
					break;
				}
			}
		}
		// A zero total skips payment entirely and buys straight away with a made-up
		// "Free_<myId>_<date>" transaction id.
		if(total_amount==0){
			
			String transactionID = String.format(Locale.ENGLISH, "Free_%s_%s", Global.myId, DateUtils.getCurDate());
			buyShopItemTask(transactionID, false);
			return;
		}
		
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_payment_method, null);
		Dialog dialog = new Dialog(this);
		
		// Sofort and SEPA rows appear only where CountryUtils allows;
		// `showShopPaymentDetailDialog` repeats the same checks before launching.
		dialogView.findViewById(R.id.layoutSofort).setVisibility(CountryUtils.isSofortAvailable()? View.VISIBLE : View.GONE);
		dialogView.findViewById(R.id.layoutSepa).setVisibility(CountryUtils.isGermany()? View.VISIBLE : View.GONE);

		dialogView.findViewById(R.id.layoutPayPal).setOnClickListener(v -> {
			dialog.dismiss();
			showShopPaymentDetailDialog(0);
		});
		
		dialogView.findViewById(R.id.layoutCreditCard).setOnClickListener(v -> {
			dialog.dismiss();
			showShopPaymentDetailDialog(1);
		});

		dialogView.findViewById(R.id.layoutSofort).setOnClickListener(v -> {
			dialog.dismiss();
			showShopPaymentDetailDialog(2);
		});
		
		dialogView.findViewById(R.id.layoutSepa).setOnClickListener(v -> {
			dialog.dismiss();
			showShopPaymentDetailDialog(3);
		});
		
		// Coins are hundredths of the total, truncated: a total of 7.5 needs 750 coins, checked
		// against `coin_count` before the coin method is allowed.
		int amount_coins = (int) (total_amount * 100);
		
		dialogView.findViewById(R.id.layoutCoins).setOnClickListener(v -> {
			if(amount_coins > Global.myInfo.coin_count){
				showAlertDialog(R.string.alert_buy_ticket_coin_not_enough);
			}else {
				dialog.dismiss();
				showShopPaymentDetailDialog(4);
			}
		});
		
		// Must run before `setContentView` on the dialog, which follows below.
		dialog.requestWindowFeature (Window.FEATURE_NO_TITLE) ;
		if(dialog.getWindow()!=null) {
			dialog.getWindow().setBackgroundDrawable ( new ColorDrawable(Color.TRANSPARENT));
			dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
		}
		dialog.setCancelable(true);
		dialog.setContentView(dialogView);
		dialog.show();
	}
	
	private void showShopPaymentDetailDialog(int payment_method) {

		// The dialog reports the amount to pay. Method 4 (coins) buys at once; the others open a
		// payment screen whose result returns through `onMyActivityResult`.
		new ShopCartPaymentDetailDialog(this, payment_method, mSaleList, amount-> {

			// pay with coins
			if(payment_method== 4){
				buyShopItemTask(String.format(Locale.ENGLISH, "Coin_%s_%s", Global.myId, DateUtils.getCurDate()), true);
			}else{
				float rate = CurrencyUtils.getForexRate(1);
				if(payment_method== 0){	// paypal
					Intent intent = new Intent(mContext, PaypalCheckoutActivity.class);
					// The amount is converted with the forex rate for PayPal, credit and SEPA,
					// whereas the Sofort branch passes it unconverted.
					intent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(amount * rate));
					intent.putExtra("EXTRA_TYPE", "paypal");
					// Request code 4002 is shared by PayPal, credit card and SEPA launches and
					// handled by one branch in `onMyActivityResult`.
					startActivityForResult(intent, 4002);
				}else if(payment_method == 1) {	// credit
					Intent intent = new Intent(mContext, PaypalCheckoutActivity.class);
					intent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(amount * rate));
					intent.putExtra("EXTRA_TYPE", "credit");
					startActivityForResult(intent, 4002);
				}else if(payment_method == 2) {	// sofort
					if(CountryUtils.isSofortAvailable()) {
						Intent intent = new Intent(mContext, SofortActivity.class);
						intent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(amount));
						startActivityForResult(intent, 4003);
					}
				}else if(payment_method == 3) {	// SEPA => Germany
					if(CountryUtils.isGermany()) {
						Intent intent = new Intent(mContext, PaypalCheckoutActivity.class);
						intent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(amount * rate));
						intent.putExtra("EXTRA_TYPE", "sepa");
						startActivityForResult(intent, 4002);
					}
				}
			}

		}).show();
	}
	
	@Override
	public void activityFinish() {
		// Just finishes; called from `initView` and after a successful purchase.
		finish();
	}
	
	
	@Override
	public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Besides a transaction id, this branch also needs an amount extra that is present and not
		// the literal "ERROR".
		if(requestCode == 4001){
			if(resultCode == Activity.RESULT_OK){
				String amount = data.getStringExtra("EXTRA_PAYMENT_AMOUNT");
				String transactionID = data.getStringExtra("EXTRA_PAYMENT_TRANSACTION_ID");
				if(!TextUtils.isEmpty(transactionID) && amount!=null && !amount.equals("ERROR")){
					showToast(R.string.payment_done);
					buyShopItemTask(transactionID, false);
				}else{
					showToast(R.string.payment_error);
				}
			}else{
				showToast(R.string.cancelled_by_user);
			}
			
		}else if(requestCode == 4003){
			
			if(resultCode == Activity.RESULT_OK){
				String result = data.getStringExtra("EXTRA_SOFORT_RESULT");
				String transactionID = data.getStringExtra("EXTRA_PAYMENT_TRANSACTION_ID");
				// Sofort success is a case-insensitive "success" result plus a non-empty
				// transaction id.
				if(!TextUtils.isEmpty(transactionID) && result!=null && result.equalsIgnoreCase("success")){
					showToast(R.string.payment_done);
					buyShopItemTask(transactionID, false);
				}else{
					showToast(R.string.payment_error);
				}
			}else{
				showToast(R.string.cancelled_by_user);
			}
			
		}else if(requestCode == 4002){
			// For the 4002 launches, a non-empty transaction id alone counts as success. All
			// success branches pass `use_coins` false, so the id is remembered for retry.
			if(resultCode == Activity.RESULT_OK){
				String transactionID = data.getStringExtra("EXTRA_PAYMENT_TRANSACTION_ID");
				if(!TextUtils.isEmpty(transactionID)){
					showToast(R.string.payment_done);
					buyShopItemTask(transactionID, false);
				}else{
					showToast(R.string.payment_error);
				}
			}else {
				showToast(R.string.cancelled_by_user);
			}
		}
	}
	
	/**
	 * Marks the cart entry deleted on the server through `editCuponCartInfo`; the callback only
	 * hides the progress dialog, and nothing is removed locally here.
	 */
	private void deleteShopCartInfoTask(String cart_id){
		
		if (!Utils.isConnectingToInternet(this)) {
			showToast(R.string.fui_no_internet);
			return;
		}
		if(!isLoggedIn(false)) return;

		Map<String, Object> mapData = new HashMap<>();
		mapData.put("buyer_id", Global.myId);
		mapData.put("cart_id", cart_id);
		mapData.put("is_deleted", true);

		showProgressDialog();
		mApp.callFunctionTask("editCuponCartInfo", mapData, (success, result) -> {
			hideProgressDialog();
		});
	}
	
	private void buyShopItemTask(String transactionID, boolean use_coins) {

		// An empty transaction id is treated as an error, so the free, coin and paid paths all
		// need a real id.
		if (!isLoggedIn(false) || TextUtils.isEmpty(transactionID)) {
			showAlertDialog(R.string.alert_unexpected_error);
			return;
		}

		if (!Utils.isConnectingToInternet(this)) {
			showToast(R.string.fui_no_internet);
			return;
		}

		for(int i=0; i<mSaleList.size(); i++) {
			// Each sale gets the transaction id plus a three-digit 1-based suffix: "Coin_u1_D"
			// yields "Coin_u1_D_001", "Coin_u1_D_002" and so on.
			mSaleList.get(i).sale_id = String.format(Locale.ENGLISH, "%s_%03d", transactionID, i+1);
			mSaleList.get(i).use_coins = use_coins;
			if(use_coins){
				// For coins, `paid_amount` is overwritten with a coin count: price 10 and discount
				// 0.25 give round(750.0) = 750.
				mSaleList.get(i).paid_amount = Math.round(mSaleList.get(i).item_price * (1-mSaleList.get(i).item_discount) * 100);
			}
		}
		
		// Coin purchases are not recorded for retry, so a failed coin buy makes the next buy press
		// go through the payment dialog again.
		if(!use_coins) {
			mTransactionID = transactionID;
		}

		Map<String, Object> mapData = new HashMap<>();
		
		mapData.put("sale_list_json", new Gson().toJson(mSaleList));
		
		showProgressDialog();
		mApp.callFunctionTask("buyShopItem", mapData, (success, result) -> {
			hideProgressDialog();
			// On success the pending id is cleared and the user moves to the purchased list; on
			// failure only the progress dialog is hidden and `mTransactionID` stays set.
			if(success) {
				mTransactionID = "";
				showToast(R.string.alert_purchased_successfully);
				activityFinish();
				startActivity(new Intent(this, PurchasedShopItemActivity.class));
			}
		});
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
		
		/**
		 * Replaced wholesale by `setList`; positions in `onBindViewHolder` and the swipe callback
		 * refer to this sorted list.
		 */
		private List<ShopCartInfo> list = new ArrayList<>();
	
		@NonNull
		@Override
		public MyAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_shop_cart, parent, false);
			return new MyViewHolder(v);
		}
	
		@Override
		public void onBindViewHolder(@NonNull MyViewHolder h, int position) {
		
			ShopCartInfo info = list.get(position);
			
			h.imgSelected.setImageResource(mSelectedSet.contains(info.cart_id)? R.drawable.ic_selected : R.drawable.ic_selected_gray);
			
			// Falls back to the first media entry when no thumbnail URL is set.
			if (TextUtils.isEmpty(info.itemInfo.thumbnail_url)) {
				if (info.itemInfo.media_list.size() > 0) {
					showImage(info.itemInfo.media_list.get(0), h.imgThumbnail, false);
				}
			} else {
				showImage(info.itemInfo.thumbnail_url, h.imgThumbnail, false);
			}
			
			h.txtItemName.setText(info.itemInfo.item_name);
			
			float point = Utils.getShopReviewPoint(info.itemInfo);
			h.txtReviewPoint.setText(String.format(Locale.getDefault(), "%.1f", point));
			h.txtReviewCount.setText(String.format(Locale.getDefault(), "%s %s", ParseUtils.getDecimalFormat(info.itemInfo.review_count), getString(R.string.reviews)));
			setReviewPointImage(h.imgReviewPoints, point);
			
			h.txtPriceName.setText(info.priceInfo.price_name);

			// A positive price shows the original struck through next to the discounted price; a
			// price of zero or less hides it and shows 0.
			if(info.priceInfo.price > 0){
				h.txtPrice.setVisibility(View.VISIBLE);
				h.txtPrice.setText(CurrencyUtils.getCurrencyFormat(info.priceInfo.price, 1));

				float discounted_price = info.priceInfo.price * (1 - info.priceInfo.discount);
				h.txtDiscountedPrice.setText(CurrencyUtils.getCurrencyFormat(discounted_price, 1));

				h.txtPrice.setPaintFlags(h.txtPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}else{
				h.txtPrice.setVisibility(View.GONE);
				h.txtDiscountedPrice.setText(CurrencyUtils.getCurrencyFormat(0.0f, 1));
			}

			if(info.priceInfo.discount > 0){
				h.txtDiscount.setVisibility(View.VISIBLE);
				// Discount shown as a truncated percent: 0.255 becomes 25%.
				h.txtDiscount.setText(String.format(Locale.getDefault(), "%d%% %s", (int)(info.priceInfo.discount * 100), getString(R.string.discount)));
				
			}else{
				h.txtDiscount.setVisibility(View.GONE);
			}
			
			h.layoutPrice.setOnClickListener(view -> {
				showPriceListPopup(view, info);
			});
			
			// Toggles only this row's icon without rebinding, then updates the buy button's
			// visibility and the select-all label to match the set.
			h.layoutHolder.setOnClickListener(v->{
				if(mSelectedSet.contains(info.cart_id)){
					mSelectedSet.remove(info.cart_id);
				}else{
					mSelectedSet.add(info.cart_id);
				}
				h.imgSelected.setImageResource(mSelectedSet.contains(info.cart_id)? R.drawable.ic_selected : R.drawable.ic_selected_gray);
				
				findViewById(R.id.cardViewBuy).setVisibility(mSelectedSet.isEmpty()? View.INVISIBLE : View.VISIBLE);
				
				setTextOnView(R.id.txtSelectAll, getString(mSelectedSet.size()==list.size()? R.string.deselect_all : R.string.select_all));
			});
		}
	    
	    @Override
	    public int getItemCount() {
	        return list.size();
	    }
	    
	    public void setList(List<ShopCartInfo> list){
			// Sorts the passed list in place with `ShopCartInfo.myComparator`, so the caller's
			// list is reordered too.
			Collections.sort(list, new ShopCartInfo.myComparator());
	    	this.list = list;
	    	notifyDataSetChanged();
	    }
	    
	    public List<ShopCartInfo> getList(){
	    	return list;
	    }
	    
		class MyViewHolder extends RecyclerView.ViewHolder {
	        
	        LinearLayout layoutHolder;
	        LinearLayout layoutPrice;
	        ImageView imgSelected;
	        ImageView imgThumbnail;
	        TextView txtItemName, txtPriceName, txtPrice, txtDiscountedPrice, txtDiscount;
			/**
			 * Five star images, filled by `setReviewPointImage` from the row's review point.
			 */
			ImageView[] imgReviewPoints = new ImageView[5];
			TextView txtReviewPoint, txtReviewCount;
	        
	        MyViewHolder(View itemView) {
	            super(itemView);

	            layoutHolder = itemView.findViewById(R.id.layoutHolder);
	            layoutPrice = itemView.findViewById(R.id.layoutPrice);
	            imgSelected = itemView.findViewById(R.id.imgSelected);
	            imgThumbnail = itemView.findViewById(R.id.imgThumbnail);
	            txtItemName = itemView.findViewById(R.id.txtItemName);
				txtPriceName = itemView.findViewById(R.id.txtPriceName);
				txtPrice = itemView.findViewById(R.id.txtPrice);
				txtDiscountedPrice = itemView.findViewById(R.id.txtDiscountedPrice);
				txtDiscount = itemView.findViewById(R.id.txtDiscount);

				txtReviewPoint = itemView.findViewById(R.id.txtReviewPoint);
				txtReviewCount = itemView.findViewById(R.id.txtReviewCount);
				imgReviewPoints[0] = itemView.findViewById(R.id.imgReviewPoint1);
				imgReviewPoints[1] = itemView.findViewById(R.id.imgReviewPoint2);
				imgReviewPoints[2] = itemView.findViewById(R.id.imgReviewPoint3);
				imgReviewPoints[3] = itemView.findViewById(R.id.imgReviewPoint4);
				imgReviewPoints[4] = itemView.findViewById(R.id.imgReviewPoint5);
	        }
	    }
	}
}
