/*
 * Lists the purchased tickets (sales) of one shop item. The item arrives in the intent as JSON,
 * and its sales are read from local storage through PaperUtils, not from the network. refreshList
 * reloads and sorts that stored list, both at start and whenever the app object calls
 * mGetPurchasedCuponListListener. This screen sets that listener in initView and clears it in
 * onDestroy. Tapping a ticket opens its QR code dialog unless it was refunded. Deleting calls the
 * "setDeleteSale" server function, then rewrites the stored list and sets RESULT_OK.
 */
package com.branofen.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.dialogs.ShopQRCodeDialog;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.structures.ShopItemInfo;
import com.branofen.android.structures.ShopPriceInfo;
import com.branofen.android.structures.ShopSaleInfo;
import com.google.firebase.Timestamp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PurchasedCuponActivity extends BaseActivity {
    private ShopItemInfo mItemInfo = null;
    /**
     * Replaced as a whole by refreshList, not updated in place, except for removals after a
     * delete.
     */
    private List<ShopSaleInfo> mSaleList = new ArrayList<>();
    private MyAdapter mAdapter = new MyAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchased_ticket);
        commonInit();
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so the app object no longer calls refreshList on this
        // finished screen.
        mApp.mGetPurchasedCuponListListener = null;
        super.onDestroy();
    }


    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.cupons));

        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);

        mItemInfo = ParseUtils.parseJsonObject(getIntent(), ShopItemInfo.class);
        if (mItemInfo == null) {
            showToast(R.string.invalid_info);
            activityFinish();
        } else {
            // Registered before the first load, so updates to the stored list redraw this screen
            // while it is open.
            mApp.mGetPurchasedCuponListListener = this::refreshList;
            refreshList();
        }
    }

    private void refreshList() {
        mSaleList = PaperUtils.getPurchasedCuponList(mItemInfo.item_id);
        // The display order comes from ShopSaleInfo.myComparator.
        Collections.sort(mSaleList, new ShopSaleInfo.myComparator());
        mAdapter.notifyDataSetChanged();
    }

    private void showQRCodeDialog(ShopSaleInfo info) {
        ShopPriceInfo priceInfo = new ShopPriceInfo();
        priceInfo.price_id = info.price_id;
        priceInfo.price_name = info.price_name;
        // The dialog receives the shop item and the tapped sale, with null as its last argument.
        new ShopQRCodeDialog(this, mItemInfo, info, null).show();
    }

    @Override
    public void activityFinish() {
        finish();
    }

    private void deleteShopSaleTask(final int position) {
        // The position is captured when the row is bound, so the range check guards against a list
        // that has since shrunk.
        if (position >= 0 && position < mSaleList.size()) {
            Map<String, Object> inputData = new HashMap<>();
            // Payload for the server function: type 1 together with the sale id.
            inputData.put("type", 1);
            // The id is read before the asynchronous call, so the success handler can find the
            // sale even if positions have shifted.
            final String saleId = mSaleList.get(position).sale_id;
            inputData.put("sale_id", saleId);
            showProgressDialog();
            mApp.callFunctionTask("setDeleteSale", inputData, (success, result) -> {
                hideProgressDialog();
                if (success) {
                    // On success the sale is removed by its id (the list may have been reloaded
                    // meanwhile), the shortened list is written back to local storage under the
                    // current user, and the screen is redrawn.
                    for (int i = mSaleList.size() - 1; i >= 0; i--)
                        if (mSaleList.get(i).sale_id.equals(saleId)) mSaleList.remove(i);
                    PaperUtils.setPurchasedCuponList(Global.myId, mItemInfo.item_id, mSaleList);
                    mAdapter.notifyDataSetChanged();
                    // RESULT_OK tells the calling screen that a ticket was deleted.
                    setResult(RESULT_OK);
                }
            });
        }
    }


    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_purchased_ticket, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            final ShopSaleInfo info = mSaleList.get(position);
            holder.txtTicketNumber.setText(String.format(getString(R.string.ticket_number), info.ticket_number));
            holder.imgCheck.setVisibility(View.GONE);

            // A refunded ticket keeps its name with a "refunded" suffix, is greyed out, and shows
            // a coin or money icon depending on use_coins.
            if (info.refund_paid_at != null) {
                holder.txtTicketName.setText(String.format(Locale.ENGLISH, "%s (%s)", info.price_name, getString(R.string.refunded)));
                holder.txtTicketName.setTextColor(ContextCompat.getColor(mContext, R.color.gray_dark_color));
                holder.txtTicketNumber.setTextColor(ContextCompat.getColor(mContext, R.color.gray_dark_color));
                holder.imgRefund.setImageResource(info.use_coins ? R.drawable.ic_refund_coin : R.drawable.ic_refund_money);
                holder.imgRefund.setVisibility(View.VISIBLE);
            } else {
                holder.txtTicketName.setText(info.price_name);
                // The check mark appears only for tickets whose used_at is set.
                holder.imgCheck.setVisibility(info.used_at == null ? View.GONE : View.VISIBLE);
                holder.txtTicketName.setTextColor(ContextCompat.getColor(mContext, R.color.main_font_color));
                holder.txtTicketNumber.setTextColor(ContextCompat.getColor(mContext, R.color.main_font_color));
                holder.imgRefund.setVisibility(View.GONE);
            }

            holder.layoutHolder.setOnClickListener(v -> {
                if (info.refund_paid_at != null) {
                    showToast(R.string.refunded);
                } else {
                    showQRCodeDialog(info);
                }
            });

            // A purchase can only be deleted once a day has passed since the item ended
            holder.btnDelete.setOnClickListener(v -> {
                // The offset is 3600000 × 24 = 86,400,000 ms. For example, an item ending at 10:00
                // allows deletion from 10:00 the next day, after a confirm dialog.
                if (DateUtils.isPastDate(mItemInfo.item_end_at, 3600000 * 24)) {
                    showConfirmDialog(R.string.confirm_delete,
                            (dialog, which) -> deleteShopSaleTask(position), null);
                } else {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // Any exception here, such as one from a null item_end_at, is only logged,
                        // and no alert is shown.
                        long itemEndTime = mItemInfo.item_end_at.toDate().getTime();

                        // The earliest deletion time is the item's end plus 24 hours, formatted by
                        // DateUtils.convertDateTime and placed into the alert text.
                        String endAt = DateUtils.convertDateTime(new Timestamp(new Date(itemEndTime + (3600000 * 24))));
                        showAlertDialog(String.format(getString(R.string.alert_you_can_delete_this_ticket_after_), endAt));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mSaleList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            TextView txtTicketName, txtTicketNumber;
            ImageView imgCheck, imgRefund;

            AppCompatImageButton btnDelete;

            MyViewHolder(View view) {
                super(view);
                layoutHolder = view.findViewById(R.id.layoutHolder);
                txtTicketName = view.findViewById(R.id.txtTicketName);
                txtTicketNumber = view.findViewById(R.id.txtTicketNumber);
                imgCheck = view.findViewById(R.id.imgCheck);
                imgRefund = view.findViewById(R.id.imgRefund);
                btnDelete = view.findViewById(R.id.btnDelete);
            }
        }
    }
}
