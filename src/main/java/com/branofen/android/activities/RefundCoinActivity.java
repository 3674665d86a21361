/*
 * Lets an organizer pick unused, coin-paid ticket sales of the current event and refund their
 * coins. loadData runs loadCoins first, because loadCoins refills the coin transaction list that
 * getTransactionId searches to attach each sale to its transaction. Sales that no transaction
 * lists are left out. refreshList filters the sales by the lowercase keyword into the adapter, and
 * the row checkboxes and the select-all box both edit the shared mSelectSet of sale ids.
 * refreshCoins totals the selected sales against the remaining coins, and the refund call sends
 * the sale ids plus per-transaction and per-buyer coin totals, then reloads on success.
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
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.MyTextWatcher;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.CoinTransactionInfo;
import com.branofen.android.structures.SaleInfo;
import com.branofen.android.structures.TicketInfo;
import com.branofen.android.structures.TransactionInfo;
import com.branofen.android.structures.UserInfo;
import com.google.gson.Gson;
import com.rey.material.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RefundCoinActivity extends BaseBoomMenuActivity {

    /**
     * Lowercase search text; the empty default matches every row because any string contains "".
     */
    private String mStrKeyword = "";
    /**
     * Coins sold through coin transactions minus coins spent and coins already refunded; set by
     * loadCoins.
     */
    private int mRemainingCoins = 0;
    /**
     * Coins for the currently selected sales, rebuilt from scratch by refreshCoins each time.
     */
    private int mRefundCoins = 0;
    private MyAdapter mAdapter = new MyAdapter();
    /**
     * Unfiltered candidate sales; the adapter only holds the filtered copy built by refreshList.
     */
    private List<SaleInfo> mSaleList = new ArrayList<>();
    /**
     * Coin-paid transactions of the event, filled by loadCoins and searched by getTransactionId.
     */
    private List<TransactionInfo> mTransactionList = new ArrayList<>();
    /**
     * Sale ids chosen for refund; cleared on every reload so that no selection survives new data.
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
        // The app holds these callbacks once they are set, so clearing them stops data updates
        // from calling into this finished screen.
        mApp.mGetEventTicketListListener = null;
        mApp.mGetEventSaleListListener = null;
        mApp.mGetEventTransactionListListener = null;
        mApp.mGetEventCoinTransactionListListener = null;
        super.onDestroy();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.refund));
        // Stays hidden until refreshCoins finds at least one selected sale.
        findViewById(R.id.btnRefund).setVisibility(View.GONE);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);

        ((EditText)findViewById(R.id.editRefundKeyword)).addTextChangedListener(new MyTextWatcher() {
            @Override
            public void textWasChanged() {
                runOnUiThread(() -> {
                    // Lowercased here and compared against lowercased fields in refreshList, so
                    // matching ignores case.
                    mStrKeyword = getTextFromView(R.id.editRefundKeyword).toLowerCase();
                    refreshList();
                });
            }
        });

        // Emptying the field triggers the watcher above, which lifts the filter again.
        findViewById(R.id.btnRefundKeywordClose).setOnClickListener(v -> setTextOnView(R.id.editRefundKeyword, ""));

        findViewById(R.id.btnRefund).setOnClickListener(v -> {
            // Example: 500 coins selected with 450 remaining shows the alert and sends nothing,
            // while an equal amount is allowed.
            if (mRefundCoins > mRemainingCoins) {
                showAlertDialog(String.format(getString(R.string.alert_you_cannot_refund_more_than__coins), ParseUtils.getDecimalFormat(mRemainingCoins)));
            } else {
                showConfirmDialog(R.string.confirm_refund_tickets, (dialog, which) -> refundTicketsTask(), null);
            }
        });

        ((CheckBox)findViewById(R.id.chkAllUsers)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Select-all reads the adapter's filtered list, so it picks only the sales currently
            // shown; unchecking clears every selection, including hidden ones.
            mSelectSet.clear();
            if (isChecked) {
                for (SaleInfo saleInfo : mAdapter.getList()) {
                    // Refunded rows have no checkbox, so they are never selected.
                    if (!saleInfo.is_refunded) {
                        mSelectSet.add(saleInfo.sale_id);
                    }
                }
            }
            // Every row has to be rebound because a row checkbox reads its state from mSelectSet
            // only while it is being bound.
            mAdapter.notifyDataSetChanged();

            refreshCoins();
        });

        // Must be read before the listeners below, which are keyed by its event id. Ticket, sale
        // and transaction changes rebuild the whole list, but coin-spending changes only move the
        // balance, so they call loadCoins alone.
        mEventInfo = PaperUtils.getCurEventInfo();
        mApp.setEventTicketListener(mEventInfo.event_id, this::loadData);
        mApp.setEventSaleListener(mEventInfo.event_id, this::loadData);
        mApp.setEventTransactionListener(mEventInfo.event_id, this::loadData);
        mApp.setEventCoinTransactionListener(mEventInfo.event_id, this::loadCoins);
        loadData();
    }

    private void loadData() {
        // Previously chosen sales may no longer be refundable after a reload, so the selection is
        // dropped.
        mSelectSet.clear();
        // Must run before the loop below, because it refills mTransactionList, which
        // getTransactionId reads.
        loadCoins();

        mSaleList.clear();
        HashSet<String> userIdSet = new HashSet<>();
        List<TicketInfo> ticketList = PaperUtils.getEventTicketList(mEventInfo.event_id);
        for (SaleInfo saleInfo : PaperUtils.getEventSaleList(mEventInfo.event_id)) {
            // Only sales that have not been used and were paid with coins are candidates.
            if (saleInfo.used_at == null && saleInfo.use_coins) {
                String transActionId = getTransactionId(saleInfo.sale_id);
                // A sale that no coin transaction lists has no transaction to credit back, so it
                // is skipped.
                if (transActionId == null) {
                    continue;
                }

                // Copies the name, price and tax from the matching ticket definition; if no ticket
                // matches, the sale keeps its own values.
                for (TicketInfo ticketInfo : ticketList) {
                    if (saleInfo.ticket_id.equals(ticketInfo.ticket_id)) {
                        saleInfo.ticket_name = ticketInfo.ticket_name;
                        saleInfo.ticket_price = ticketInfo.ticket_price;
                        saleInfo.tax = ticketInfo.tax;
                        break;
                    }
                }
                saleInfo.transaction_id = transActionId;
                mSaleList.add(saleInfo);
                // The collected buyer ids let the app fetch names; its callback reruns
                // refreshList, while the call below shows the list at once with the names already
                // cached.
                userIdSet.add(saleInfo.buyer_id);
            }
        }

        mApp.getUserInfoTask(userIdSet, this::refreshList);
        refreshList();
    }

    private void loadCoins() {
        mTransactionList.clear();
        int SellCoins = 0, refundedCoins = 0;
        for (TransactionInfo transactionInfo : PaperUtils.getEventTransactionList(mEventInfo.event_id)) {
            if (transactionInfo.use_coins) {
                // Each transaction's price plus tax is cast to int on its own; for example 12.5
                // plus 0.8 adds 13.
                SellCoins += (int)(transactionInfo.ticket_price + transactionInfo.tax);
                refundedCoins += transactionInfo.refunded_coins;
                mTransactionList.add(transactionInfo);
            }
        }

        int costCoins = 0;
        for (CoinTransactionInfo coinTransactionInfo : PaperUtils.getEventCoinTransactionList(mEventInfo.event_id)) {
            // Every coin transaction of the event counts as spent coins.
            costCoins += coinTransactionInfo.coins;
        }

        // Example: 1,000 sold, 300 spent and 200 refunded leave 500; the result can go negative.
        mRemainingCoins = SellCoins - costCoins - refundedCoins;
        refreshCoins();
    }

    private void refreshCoins() {
        mRefundCoins = 0;

        for (SaleInfo saleInfo : mSaleList) {
            if (mSelectSet.contains(saleInfo.sale_id)) {
                // Coins per sale are price times one plus the tax rate, times 100, truncated; for
                // example, price 2.0 and tax 0.5 give 300. The same formula is used in
                // refundTicketsTask and in the row, so all three agree.
                mRefundCoins += (int)(saleInfo.ticket_price * (saleInfo.tax + 1) * 100);
            }
        }

        // Shown as "selected / remaining"; red signals that the refund button will refuse the
        // amount.
        setTextOnView(R.id.txtCoins, String.format(Locale.ENGLISH, "%s / %s", ParseUtils.getDecimalFormat(mRefundCoins), ParseUtils.getDecimalFormat(mRemainingCoins)));
        ((TextView)findViewById(R.id.txtCoins)).setTextColor(ContextCompat.getColor(this,
                mRefundCoins > mRemainingCoins ? R.color.red_color : R.color.blue_color));

        findViewById(R.id.btnRefund).setVisibility(mSelectSet.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void refreshList() {
        List<SaleInfo> saleInfoList = new ArrayList<>();
        // Walks the full mSaleList, not the adapter's list, so a new keyword can bring back rows
        // hidden earlier.
        for (SaleInfo saleInfo : mSaleList) {
            // Names come from the local user cache; a buyer who is not cached yet keeps the sale's
            // current user_name.
            UserInfo userInfo = PaperUtils.getUserInfo(saleInfo.buyer_id);
            if (userInfo != null) {
                saleInfo.user_name = userInfo.user_name;
            }

            if (saleInfo.user_name.toLowerCase().contains(mStrKeyword) ||
                    saleInfo.ticket_name.toLowerCase().contains(mStrKeyword)) {
                saleInfoList.add(saleInfo);
            }
        }

        mAdapter.setList(saleInfoList);
    }

    private String getTransactionId(String saleId) {
        // The first transaction whose sale list holds the id wins; null is returned when none
        // does.
        for (TransactionInfo transactionInfo : mTransactionList) {
            if (transactionInfo.sale_list.contains(saleId)) {
                return transactionInfo.transaction_id;
            }
        }
        return null;
    }

    @Override
    public void activityFinish() {
        finish();
    }

    private void refundTicketsTask() {
        if (mSelectSet.isEmpty()) {
            return;
        }

        Map<String, Integer> transactionRefundMap = new HashMap<>();
        Map<String, Integer> userRefundMap = new HashMap<>();
        // Example: one buyer with two selected 300-coin sales in one transaction gives {buyer:
        // 600} and {transaction: 600}; if the sales came from two transactions, the second map
        // would hold 300 for each.
        for (SaleInfo saleInfo : mSaleList) {
            if (mSelectSet.contains(saleInfo.sale_id)) {
                int refundCoin = (int)(saleInfo.ticket_price * (saleInfo.tax + 1) * 100);
                // user refund coins
                Integer userRefundCoins = userRefundMap.get(saleInfo.buyer_id);
                if (userRefundCoins == null) {
                    userRefundMap.put(saleInfo.buyer_id, refundCoin);
                } else {
                    userRefundMap.put(saleInfo.buyer_id, userRefundCoins + refundCoin);
                }

                // transaction refunded coins
                Integer transactionRefundCoins = transactionRefundMap.get(saleInfo.transaction_id);
                if (transactionRefundCoins == null) {
                    transactionRefundMap.put(saleInfo.transaction_id, refundCoin);
                } else {
                    transactionRefundMap.put(saleInfo.transaction_id, transactionRefundCoins + refundCoin);
                }
            }
        }

        Map<String, Object> params = new HashMap<>();
        params.put("event_id", mEventInfo.event_id);
        // The sale ids, the per-transaction totals and the per-buyer totals each travel as a
        // separate JSON string.
        params.put("sale_json", new Gson().toJson(new ArrayList<>(mSelectSet)));
        params.put("transaction_json", new Gson().toJson(transactionRefundMap));
        params.put("buyer_json", new Gson().toJson(userRefundMap));

        showProgressDialog();
        // On failure only the progress dialog closes and the selection stays; on success loadData
        // reloads, which also clears the selection.
        mApp.callFunctionTask("refundTickets", params, (success, result) -> {
            hideProgressDialog();
            if (success) {
                loadData();
            }
        });
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        /**
         * The filtered rows now on screen, replaced whole by setList.
         */
        List<SaleInfo> list = new ArrayList<>();

        @Override
        public MyAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_refund_coin, parent, false);

            return new MyAdapter.MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyAdapter.MyViewHolder holder, int position) {
            SaleInfo saleInfo = list.get(position);
            holder.txtUserName.setText(Utils.setKeyword(saleInfo.user_name, mStrKeyword));

            String strTicketCreatedAt = DateUtils.convertDateTime(saleInfo.created_at);
            holder.txtTicketCreatedAt.setText(strTicketCreatedAt);
            holder.txtTicketNo.setText(String.format(getString(R.string.ticket_number), saleInfo.ticket_number));
            holder.txtTicketName.setText(Utils.setKeyword(saleInfo.ticket_name, mStrKeyword));

            // Same coin formula as refreshCoins, so the row shows exactly what selecting it adds
            // to the total.
            int sumCoins = (int)(saleInfo.ticket_price * (saleInfo.tax + 1) * 100);
            holder.txtCoins.setText(ParseUtils.getDecimalFormat(sumCoins));

            // Refunded rows show the refunded icon, lose their checkbox and row tap, and are
            // greyed out.
            if (saleInfo.is_refunded) {
                holder.imgRefund.setVisibility(View.VISIBLE);
                holder.chkSelect.setVisibility(View.GONE);
                holder.layoutHolder.setOnClickListener(null);

                holder.txtUserName.setTextColor(ContextCompat.getColor(mContext, R.color.gray_dark_color));
                holder.txtTicketName.setTextColor(ContextCompat.getColor(mContext, R.color.gray_dark_color));
            } else {
                holder.imgRefund.setVisibility(View.GONE);
                holder.chkSelect.setVisibility(View.VISIBLE);

                holder.txtUserName.setTextColor(ContextCompat.getColor(mContext, R.color.main_font_color));
                holder.txtTicketName.setTextColor(ContextCompat.getColor(mContext, R.color.main_font_color));

                // Tapping the row flips the checkbox, whose listener below updates mSelectSet and
                // the totals.
                holder.layoutHolder.setOnClickListener(v -> holder.chkSelect.setCheckedImmediately(!mSelectSet.contains(saleInfo.sale_id)));
                // A recycled holder still has the previous row's listener, so it is removed before
                // the checked state is set; otherwise it would change that other sale's selection.
                holder.chkSelect.setOnCheckedChangeListener(null);
                holder.chkSelect.setCheckedImmediately(mSelectSet.contains(saleInfo.sale_id));
                holder.chkSelect.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        mSelectSet.add(saleInfo.sale_id);
                    } else {
                        mSelectSet.remove(saleInfo.sale_id);
                    }
                    // The totals follow every toggle at once.
                    refreshCoins();
                });
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Select-all reads this list so that it acts only on the rows now shown.
         */
        public List<SaleInfo> getList() {
            return list;
        }

        public void setList(List<SaleInfo> list) {
            this.list = list;
            notifyDataSetChanged();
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

            MyViewHolder(View itemView) {
                super(itemView);
                layoutHolder = itemView.findViewById(R.id.layoutHolder);
                txtUserName = itemView.findViewById(R.id.txtUserName);
                txtTicketCreatedAt = itemView.findViewById(R.id.txtTicketCreatedAt);
                txtTicketNo = itemView.findViewById(R.id.txtTicketNo);
                txtTicketName = itemView.findViewById(R.id.txtTicketName);
                txtCoins = itemView.findViewById(R.id.txtCoins);
                imgRefund = itemView.findViewById(R.id.imgRefund);
                chkSelect = itemView.findViewById(R.id.chkSelect);
            }
        }
    }
}
