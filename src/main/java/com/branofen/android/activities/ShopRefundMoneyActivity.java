/*
 * Lists the current shop item's sales that were paid and not paid with coins, lets the owner
 * select ones without a refund request, and sends them to a server function for refund. loadData
 * rebuilds mSaleList and mRemainingMoney from the cached sale and withdraw lists. refreshList
 * filters those sales by the keyword into the adapter, and refreshMoney totals the selection and
 * shows or hides the refund button. The row checkboxes, the select-all box and the refund call all
 * share mSelectSet of sale ids. The sale and withdraw listeners registered in onResume run
 * loadData, and onPause removes them.
 */
package com.branofen.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.MyTextWatcher;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.ShopSaleInfo;
import com.branofen.android.structures.UserInfo;
import com.branofen.android.structures.WithdrawInfo;
import com.rey.material.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShopRefundMoneyActivity extends BaseShopBoomMenuActivity {

    /**
     * Lowercased search text; an empty keyword keeps every row, because contains("") is true.
     */
    private String          mStrKeyword         = "";
    /**
     * Income from sales without a refund request minus requested withdrawals; the most that can be
     * refunded.
     */
    private float           mRemainingMoney     = 0;
    /**
     * Total of the selected sales, recomputed by refreshMoney.
     */
    private float           mRefundMoney        = 0;
    private MyAdapter       mAdapter            = new MyAdapter();
    private List<ShopSaleInfo> mSaleList        = new ArrayList<>();
    /**
     * Sale ids picked for refund. It can hold ids of rows hidden by the current filter, and those
     * still count toward mRefundMoney.
     */
    private HashSet<String> mSelectSet      = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_money);
        commonInit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the app-level listeners keeps data updates from reloading this screen while it
        // is paused.
        mApp.mGetShopSaleListListener = null;
        mApp.mGetShopWithdrawListListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both listeners are keyed by the item id, so mItemInfo must already be set when the
        // screen resumes.
        mApp.setShopSaleListener(mItemInfo.item_id, this::loadData);
        mApp.setShopWithdrawListener(mItemInfo.item_id, this::loadData);
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.refund));
        // The button stays hidden until something is selected; refreshMoney toggles it.
        findViewById(R.id.btnRefund).setVisibility(View.GONE);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);
        ((EditText)findViewById(R.id.editRefundKeyword)).addTextChangedListener(new MyTextWatcher() {
            @Override
            public void textWasChanged() {
                runOnUiThread(() -> {
                    // Lowercasing here and in refreshList makes the filter case-insensitive.
                    mStrKeyword = getTextFromView(R.id.editRefundKeyword).toLowerCase();
                    refreshList();
                });
            }
        });
        // Clearing the text fires the watcher above, which resets the filter to show all rows.
        findViewById(R.id.btnRefundKeywordClose).setOnClickListener(v -> setTextOnView(R.id.editRefundKeyword, ""));

        findViewById(R.id.btnRefund).setOnClickListener(v -> {
            // Example: with 30 selected and 25 remaining, an alert quoting 25 is shown instead of
            // the confirm dialog.
            if (mRefundMoney > mRemainingMoney)
                showAlertDialog(String.format(getString(R.string.alert_you_cannot_refund_more_than_), CurrencyUtils.getCurrencyFormat(mRemainingMoney, 1)));
            else
                showConfirmDialog(R.string.confirm_refund_cupons, (dialog, which) -> refundSalesTask(), null);
        });

        ((CheckBox)findViewById(R.id.chkAllUsers)).setOnCheckedChangeListener((check, isChecked) -> {
            // Select-all replaces the whole selection, so ids selected under an earlier filter are
            // dropped; unchecking leaves the selection empty.
            mSelectSet.clear();
            if (isChecked)
                for (ShopSaleInfo info: mAdapter.getList())
                    if (info.refund_request_at == null)
                        mSelectSet.add(info.sale_id);

            mAdapter.notifyDataSetChanged();
            refreshMoney();
        });

        // The item is read from the cached current shop item.
        mItemInfo = PaperUtils.getCurShopItemInfo();
    }

    private void loadData() {
        // The selection is dropped on every reload, so a refund never resends ids from before the
        // data changed.
        mSelectSet.clear();
        mSaleList.clear();
        float withdrawMoney = 0;
        float totalSaleMoney = 0;
        HashSet<String> userSet = new HashSet<>();
        for (ShopSaleInfo saleInfo: PaperUtils.getShopSaleList(mItemInfo.item_id)) {
            // Coin purchases and unpaid sales are left out entirely; sales with a refund request
            // stay in the list but count for nothing.
            if (!saleInfo.use_coins && saleInfo.is_paid) {
                // Example: paid_amount 10 and service_charge 1 add 9; a sale with a refund request
                // adds nothing.
                if (saleInfo.refund_request_at == null)
                    totalSaleMoney += (saleInfo.paid_amount - saleInfo.service_charge);
                userSet.add(saleInfo.buyer_id);
                mSaleList.add(saleInfo);
            }
        }

        // Buyer names may arrive later; the list is refiltered and redrawn when they do.
        mApp.getUserInfoTask(userSet, () -> refreshList());

        // Only withdrawals with a request time are subtracted. Example: 100 of unrefunded sales
        // and 30 withdrawn give 70 remaining.
        for (WithdrawInfo withdrawInfo: PaperUtils.getShopWithdrawList(mItemInfo.item_id))
            if (withdrawInfo.request_at != null)
                withdrawMoney += withdrawInfo.withdraw_amount;

        mRemainingMoney = totalSaleMoney - withdrawMoney;
        refreshMoney();
        refreshList();
    }

    /**
     * Sums paid_amount minus service_charge of the selected sales, as the rows show them and as
     * the remaining money counts them.
     */
    private void refreshMoney() {
        mRefundMoney = 0;
        for (ShopSaleInfo info: mSaleList)
            if (mSelectSet.contains(info.sale_id))
                mRefundMoney += info.paid_amount - info.service_charge;

        // Shows selected against remaining, for example "30 / 25".
        setTextOnView(R.id.txtMoney, String.format(Locale.ENGLISH, "%s / %s", CurrencyUtils.getCurrencyFormat(mRefundMoney, 1), CurrencyUtils.getCurrencyFormat(mRemainingMoney, 1)));
        ((TextView)findViewById(R.id.txtMoney)).setTextColor(ContextCompat.getColor(this, mRefundMoney > mRemainingMoney ? R.color.red_color : R.color.blue_color));
        findViewById(R.id.btnRefund).setVisibility(mSelectSet.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void refreshList() {
        List<ShopSaleInfo> list = new ArrayList<>();
        for (ShopSaleInfo info: mSaleList) {
            // The cached buyer name is copied onto the sale, so names that arrive after
            // getUserInfoTask appear on the next pass.
            UserInfo userInfo = PaperUtils.getUserInfo(info.buyer_id);
            if (userInfo != null)
                info.user_name = userInfo.user_name;
            // A row matches on either the buyer name or the price name.
            if (info.user_name.toLowerCase().contains(mStrKeyword) || info.price_name.toLowerCase().contains(mStrKeyword))
                list.add(info);
        }
        // A new list is built on each pass and handed to the adapter.
        mAdapter.setList(list);
    }

    @Override
    public void activityFinish() {
        finish();
    }

    private void refundSalesTask() {
        // An empty selection sends nothing.
        if (mSelectSet.isEmpty()) return;

        Map<String, Object> data = new HashMap<>();
        data.put("type", 1);
        data.put("item_id", mItemInfo.item_id);
        // The selected ids are sent as a list together with the item id and a type value of 1.
        data.put("sale_list", new ArrayList<>(mSelectSet));

        showProgressDialog();
        mApp.callFunctionTask("refundTicketsMoney", data, (isSuccess, result) -> {
            hideProgressDialog();
            // After a successful refund the screen is rebuilt from the cached lists. A failure
            // only closes the progress dialog and keeps the selection.
            if (isSuccess)
                loadData();
        });
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        /**
         * The filtered rows on display; refreshList replaces the list and the select-all box reads
         * it.
         */
        List<ShopSaleInfo> list = new ArrayList<>();

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View mView = inflater.inflate(R.layout.row_refund_money, viewGroup, false);

            return new MyViewHolder(mView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {
            ShopSaleInfo info = list.get(i);

            myViewHolder.txtUserName.setText(Utils.setKeyword(info.user_name, mStrKeyword));
            myViewHolder.txtTicketCreatedAt.setText(DateUtils.convertDateTime(info.created_at));
            myViewHolder.txtTickets.setText(Utils.setKeyword(info.price_name, mStrKeyword));
            myViewHolder.txtPrice.setText(CurrencyUtils.getCurrencyFormat(info.paid_amount - info.service_charge, 1));

            // A row with a refund request shows the refund marker, hides its checkbox and clears
            // both click handlers, because a recycled row may still carry handlers from a
            // selectable sale.
            if (info.refund_request_at != null) {
                myViewHolder.imgRefund.setVisibility(View.VISIBLE);
                myViewHolder.chkSelect.setVisibility(View.GONE);
                myViewHolder.layoutHolder.setOnClickListener(null);
                myViewHolder.chkSelect.setOnCheckedChangeListener(null);

                myViewHolder.txtUserName.setTextColor(ContextCompat.getColor(mContext, R.color.gray_dark_color));
                myViewHolder.txtTickets.setTextColor(ContextCompat.getColor(mContext, R.color.gray_dark_color));
            } else {
                myViewHolder.imgRefund.setVisibility(View.GONE);
                myViewHolder.chkSelect.setVisibility(View.VISIBLE);

                myViewHolder.txtUserName.setTextColor(ContextCompat.getColor(mContext, R.color.main_font_color));
                myViewHolder.txtTickets.setTextColor(ContextCompat.getColor(mContext, R.color.main_font_color));

                // A tap anywhere on the row flips the checkbox, which fires the listener set
                // below.
                myViewHolder.layoutHolder.setOnClickListener(v -> myViewHolder.chkSelect.setCheckedImmediately(!mSelectSet.contains(info.sale_id)));
                // The old listener of a recycled row is removed before the state is restored, so it
                // does not change the selection.
                myViewHolder.chkSelect.setOnCheckedChangeListener(null);
                myViewHolder.chkSelect.setCheckedImmediately(mSelectSet.contains(info.sale_id));
                // Each check change updates the shared set and recomputes the total and the
                // button.
                myViewHolder.chkSelect.setOnCheckedChangeListener((check, b) -> {
                    if (b)
                        mSelectSet.add(info.sale_id);
                    else
                        mSelectSet.remove(info.sale_id);
                    refreshMoney();
                });
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public List<ShopSaleInfo> getList() {
            return list;
        }

        public void setList(List<ShopSaleInfo> list){
            // The given list is kept as it is; refreshList builds a fresh one for each call.
            this.list = list;
            notifyDataSetChanged();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout layoutHolder;
            private TextView txtUserName;
            private TextView txtTicketCreatedAt;
            private TextView txtTickets;
            private TextView txtPrice;
            private ImageView imgRefund;
            private CheckBox chkSelect;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);
                layoutHolder = itemView.findViewById(R.id.layoutHolder);
                txtUserName = itemView.findViewById(R.id.txtUserName);
                txtTicketCreatedAt = itemView.findViewById(R.id.txtTicketCreatedAt);
                txtTickets = itemView.findViewById(R.id.txtTickets);
                txtPrice = itemView.findViewById(R.id.txtPrice);
                imgRefund = itemView.findViewById(R.id.imgRefund);
                chkSelect = itemView.findViewById(R.id.chkSelect);
            }
        }
    }
}
