/*
 * Lets the shop pick unused ticket sales that were paid with coins and send them for refund,
 * keeping a running total against the coins still available. loadData rebuilds mSaleList from the
 * item's sales and, through loadCoins, recomputes mRemainingCoins from coin sales, past refunds
 * and shop coin transactions. Checkbox, row-tap and select-all actions edit mSelectSet, and each
 * change calls refreshCoins to recompute mRefundCoins, recolor the total and show or hide the
 * refund button. Pressing refund checks mRefundCoins against mRemainingCoins, asks for
 * confirmation and passes the selection to callFunctionTask as refundTickets, reloading on
 * success.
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.MyTextWatcher;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.CoinTransactionInfo;
import com.branofen.android.structures.ShopSaleInfo;
import com.branofen.android.structures.UserInfo;
import com.google.gson.Gson;
import com.rey.material.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShopRefundCoinActivity extends BaseShopBoomMenuActivity {
    private String mStrKeyword = "";

    /**
     * Net coins still held: coin sales minus refunded sales minus coin transactions, set by
     * loadCoins.
     */
    private int mRemainingCoins = 0;
    /**
     * Net coins of the selected sales, set by refreshCoins.
     */
    private int mRefundCoins = 0;

    private MyAdapter mAdapter = new MyAdapter();
    private List<ShopSaleInfo> mSaleList = new ArrayList<>();

    /**
     * sale_id values chosen for refund; it may include sales hidden by the current keyword, since
     * filtering never touches it.
     */
    private HashSet<String> mSelectSet = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_refund_coin);

        commonInit();
    }

    @Override
    protected void onDestroy() {
        // All three app-level listeners are dropped so none calls back into this destroyed
        // activity.
        mApp.mGetShopSaleListListener = null;
        mApp.mGetShopWithdrawListListener = null;
        mApp.mGetShopCoinTransactionListListener = null;

        super.onDestroy();
    }

    @Override
    public void initView() {
        // title
        setTextOnView(R.id.txtTitle, getString(R.string.refund));
        // Hidden until something is selected; refreshCoins toggles it afterwards.
        findViewById(R.id.btnRefund).setVisibility(View.GONE);

        // list
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);

        // search
        EditText editRefundKeyword = (EditText) findViewById(R.id.editRefundKeyword);
        editRefundKeyword.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void textWasChanged() {
                runOnUiThread(() -> {
                    mStrKeyword = getTextFromView(R.id.editRefundKeyword).toLowerCase();
                    refreshList();
                });
            }
        });
        // keyword close
        findViewById(R.id.btnRefundKeywordClose).setOnClickListener(v -> setTextOnView(R.id.editRefundKeyword, ""));

        findViewById(R.id.btnRefund).setOnClickListener(v -> {
            // Blocks a refund larger than the balance; e.g. 90 selected with 60 remaining shows
            // the alert with 60.
            if (mRefundCoins > mRemainingCoins) {
                showAlertDialog(String.format(getString(R.string.alert_you_cannot_refund_more_than__coins), ParseUtils.getDecimalFormat(mRemainingCoins)));
            } else {
                showConfirmDialog(R.string.confirm_refund_tickets, (dialog, which) -> refundTicketsTask(), null);
            }
        });

        ((CheckBox) findViewById(R.id.chkAllUsers)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Select-all picks only rows in the current filtered list that are not yet refunded,
            // while unchecking clears every selection, including ones hidden by the filter.
            mSelectSet.clear();
            if (isChecked) {
                for (ShopSaleInfo saleInfo : mAdapter.getList()) {
                    if (saleInfo.refund_paid_at == null) {
                        mSelectSet.add(saleInfo.sale_id);
                    }
                }
            }

            // Rebinds every row so each checkbox matches the new set.
            mAdapter.notifyDataSetChanged();

            refreshCoins();
        });

        mItemInfo = PaperUtils.getCurShopItemInfo();
        // Sale and withdraw updates rebuild the list and selection, whereas coin transaction
        // updates only recompute the balance; loadData is then called once directly so the screen
        // fills without waiting for a callback.
        mApp.setShopSaleListener(mItemInfo.item_id, this::loadData);
        mApp.setShopWithdrawListener(mItemInfo.item_id, this::loadData);
        mApp.setShopCoinTransactionListener(mItemInfo.item_id, this::loadCoins);
        loadData();
    }

    private void loadData() {
        // Cleared first so ids from a stale list cannot count toward the refund; this also makes
        // the refreshCoins run inside loadCoins sum to zero even though mSaleList is not rebuilt
        // yet.
        mSelectSet.clear();

        loadCoins();

        mSaleList.clear();
        HashSet<String> userSet = new HashSet<>();

        List<ShopSaleInfo> saleList = PaperUtils.getShopSaleList(mItemInfo.item_id);
        for (ShopSaleInfo saleInfo : saleList) {
            // Only unused sales paid with coins are refundable; already refunded ones stay listed
            // and are shown greyed out.
            if (saleInfo.used_at != null || !saleInfo.use_coins) {
                continue;
            }
            mSaleList.add(saleInfo);
            userSet.add(saleInfo.buyer_id);
        }

        // userlist
        mApp.getUserInfoTask(userSet, this::refreshList);

        refreshList();
    }

    private void loadCoins() {
        int totalCoins = 0, paidCoins = 0, refundCoins = 0;

        List<ShopSaleInfo> saleList = PaperUtils.getShopSaleList(mItemInfo.item_id);
        for (ShopSaleInfo saleInfo : saleList) {
            if (!saleInfo.use_coins) {
                continue;
            }
            // Each sale adds its net coins, truncated to int per sale.
            totalCoins += (int) (saleInfo.paid_amount - saleInfo.service_charge);

            if (saleInfo.refund_paid_at != null) {
                refundCoins += (int) (saleInfo.paid_amount - saleInfo.service_charge);
            }
        }

        // coins already taken out through shop coin transactions
        List<CoinTransactionInfo> coinList = PaperUtils.getShopCoinTransactionList(mItemInfo.item_id);
        for (CoinTransactionInfo coinInfo : coinList) {
            paidCoins += coinInfo.coins;
        }

        // E.g. coin sales netting 90 and 45 with the 45 one refunded, plus transactions totalling
        // 30, give 135 - 30 - 45 = 60.
        mRemainingCoins = totalCoins - paidCoins - refundCoins;

        refreshCoins();
    }

    private void refreshCoins() {
        mRefundCoins = 0;
        // Sums over mSaleList, not the filtered adapter list, so selections hidden by the keyword
        // still count.
        for (ShopSaleInfo saleInfo : mSaleList) {
            if (mSelectSet.contains(saleInfo.sale_id)) {
                mRefundCoins += (int) (saleInfo.paid_amount - saleInfo.service_charge);
            }
        }
        // Shown as "selected / remaining"; red when the selection exceeds the balance, blue
        // otherwise.
        setTextOnView(R.id.txtCoins, String.format(Locale.ENGLISH, "%s / %s", ParseUtils.getDecimalFormat(mRefundCoins), ParseUtils.getDecimalFormat(mRemainingCoins)));
        // check if refund coins is greater than remaining coins
        ((TextView) findViewById(R.id.txtCoins)).setTextColor(ContextCompat.getColor(ShopRefundCoinActivity.this, mRefundCoins > mRemainingCoins ? R.color.red_color : R.color.blue_color));
        findViewById(R.id.btnRefund).setVisibility(mSelectSet.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // refresh data
    private void refreshList() {
        List<ShopSaleInfo> viewList = new ArrayList<>();
        for (ShopSaleInfo saleInfo : mSaleList) {
            UserInfo userInfo = PaperUtils.getUserInfo(saleInfo.buyer_id);
            if (userInfo != null) {
                saleInfo.user_name = userInfo.user_name;
            }

            // Both sides are lowercase, so matching ignores case; a sale is kept if either name
            // contains the keyword.
            if (saleInfo.user_name.toLowerCase().contains(mStrKeyword) ||
                    saleInfo.price_name.toLowerCase().contains(mStrKeyword)) {
                viewList.add(saleInfo);
            }
        }

        mAdapter.setList(viewList);
    }

    @Override
    public void activityFinish() {
        finish();
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        List<ShopSaleInfo> list = new ArrayList<>();

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_refund_coin, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final ShopSaleInfo saleInfo = list.get(position);

            holder.txtUserName.setText(Utils.setKeyword(saleInfo.user_name, mStrKeyword));
            holder.txtTicketCreatedAt.setText(DateUtils.convertDateTime(saleInfo.created_at));
            holder.txtTicketNo.setVisibility(View.GONE);
            holder.txtTicketName.setText(Utils.setKeyword(saleInfo.price_name, mStrKeyword));
            // Shows the net coins, truncated to int, that a refund of this sale would count.
            holder.txtCoins.setText(ParseUtils.getDecimalFormat((int) (saleInfo.paid_amount - saleInfo.service_charge)));

            // if refunded
            if (saleInfo.refund_paid_at != null) {
                // Refunded rows show the refund icon and lose both listeners, so a recycled row
                // that was selectable cannot change the selection here.
                holder.imgRefund.setVisibility(View.VISIBLE);
                holder.chkSelect.setVisibility(View.GONE);
                holder.layoutHolder.setOnClickListener(null);
                holder.chkSelect.setOnCheckedChangeListener(null);
                holder.txtUserName.setTextColor(ContextCompat.getColor(mContext, R.color.gray_dark_color));
                holder.txtTicketName.setTextColor(ContextCompat.getColor(mContext, R.color.gray_dark_color));
            } else { // not refunded
                holder.imgRefund.setVisibility(View.GONE);
                holder.chkSelect.setVisibility(View.VISIBLE);
                holder.txtUserName.setTextColor(ContextCompat.getColor(mContext, R.color.main_font_color));
                holder.txtTicketName.setTextColor(ContextCompat.getColor(mContext, R.color.main_font_color));
                // Tapping the row flips the checkbox; the checkbox listener below then updates
                // mSelectSet and the totals.
                holder.layoutHolder.setOnClickListener(v -> {
                    holder.chkSelect.setCheckedImmediately(!mSelectSet.contains(saleInfo.sale_id));
                });

                // The recycled row's old listener, bound to another sale, is removed before the
                // checked state is set, so it does not run on this change.
                holder.chkSelect.setOnCheckedChangeListener(null);
                holder.chkSelect.setCheckedImmediately(mSelectSet.contains(saleInfo.sale_id));

                // Attached after the checked state is set, so it reacts only to later changes for
                // this sale.
                holder.chkSelect.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        mSelectSet.add(saleInfo.sale_id);
                    } else {
                        mSelectSet.remove(saleInfo.sale_id);
                    }

                    refreshCoins();
                });
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            TextView txtUserName;
            TextView txtTicketCreatedAt;
            TextView txtTicketNo;
            TextView txtTicketName;
            TextView txtCoins;
            ImageView imgRefund;
            CheckBox chkSelect;

            MyViewHolder(View view) {
                super(view);
                layoutHolder = (LinearLayout) view.findViewById(R.id.layoutHolder);
                txtUserName = (TextView) view.findViewById(R.id.txtUserName);
                txtTicketCreatedAt = (TextView) view.findViewById(R.id.txtTicketCreatedAt);
                txtTicketNo = (TextView) view.findViewById(R.id.txtTicketNo);
                txtTicketName = (TextView) view.findViewById(R.id.txtTicketName);
                txtCoins = (TextView) view.findViewById(R.id.txtCoins);
                imgRefund = (ImageView) view.findViewById(R.id.imgRefund);
                chkSelect = (CheckBox) view.findViewById(R.id.chkSelect);
            }
        }

        /**
         * Returns the currently displayed, filtered list, which select-all walks.
         */
        public List<ShopSaleInfo> getList() {
            return list;
        }

        public void setList(List<ShopSaleInfo> list) {
            this.list = list;

            notifyDataSetChanged();
        }
    }

    // refund Tickets
    private void refundTicketsTask() {
        // Nothing is sent when no sale is selected.
        if (mSelectSet.isEmpty()) {
            return;
        }

        // Map<uid, total refunded paid coins>
        Map<String, Integer> userMap = new HashMap<>();
        int totalPaidCoins = 0;
        for (ShopSaleInfo saleInfo : mSaleList) {
            if (mSelectSet.contains(saleInfo.sale_id)) {
                int coins = (int) (saleInfo.paid_amount - saleInfo.service_charge);
                totalPaidCoins += coins;

                // Accumulates net coins per buyer; e.g. two selected sales of 90 and 45 by one
                // buyer give that buyer 135.
                Integer userPaidCoins = userMap.get(saleInfo.buyer_id);
                if (userPaidCoins == null) {
                    userMap.put(saleInfo.buyer_id, coins);
                } else {
                    userMap.put(saleInfo.buyer_id, userPaidCoins + coins);
                }
            }
        }

        Map<String, Object> args = new HashMap<>();
        args.put("type", 1);
        args.put("item_id", mItemInfo.item_id);
        args.put("refunded_coins", totalPaidCoins);
        // A copy of the selected ids, so later changes to mSelectSet do not alter the arguments.
        args.put("sale_list", new ArrayList<>(mSelectSet));
        // The per-buyer totals are sent as a JSON object string keyed by buyer_id.
        args.put("buyer_json", new Gson().toJson(userMap));

        showProgressDialog();
        mApp.callFunctionTask("refundTickets", args, (success, response) -> {
            // On failure only the progress dialog closes and the selection stays; on success
            // loadData rebuilds the list and clears the selection.
            hideProgressDialog();
            if (success) {
                loadData();
            }
        });
    }
}
