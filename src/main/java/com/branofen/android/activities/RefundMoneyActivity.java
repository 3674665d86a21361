/*
 * Lets an organizer choose paid, non-coin transactions of the current event and request refunds of
 * their money. loadData builds the transaction list with a readable ticket summary for each
 * transaction, and sets the remaining money to the unrefunded sales minus the requested
 * withdrawals. refreshList then filters that list by keyword into the adapter. Row checkboxes and
 * the select-all box edit the shared mSelectSet of transaction ids, and refreshMoney compares the
 * selected total with the remaining money. The data listener is active only between onResume and
 * onPause, and a successful refund call reloads the data.
 */
package com.branofen.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.MyTextWatcher;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.TransactionInfo;
import com.branofen.android.structures.UserInfo;
import com.branofen.android.structures.WithdrawInfo;
import com.rey.material.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RefundMoneyActivity extends BaseBoomMenuActivity {

    private String mStrKeyword = "";
    /**
     * Money from transactions without a refund request minus the requested withdrawals; set by
     * loadData.
     */
    private float mRemainingMoney = 0;
    /**
     * Price plus tax of the selected transactions, summed again by refreshMoney.
     */
    private float mRefundMoney = 0;
    private MyAdapter mAdapter = new MyAdapter();
    /**
     * Unfiltered paid, non-coin transactions; the adapter holds the filtered copy.
     */
    private List<TransactionInfo> mTransactionList = new ArrayList<>();
    /**
     * Ids of the transactions chosen for refund.
     */
    private HashSet<String> mSelectSet = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_money);
        commonInit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared while the screen is hidden, so transaction updates stop reloading it.
        mApp.mGetEventTransactionListListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reads mEventInfo, which initView assigns, and reloads the list whenever the event's
        // transactions change.
        mApp.setEventTransactionListener(mEventInfo.event_id, this::loadData);
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.refund));
        // Stays hidden until refreshMoney sees at least one selection.
        findViewById(R.id.btnRefund).setVisibility(View.GONE);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);

        ((EditText)findViewById(R.id.editRefundKeyword)).addTextChangedListener(new MyTextWatcher() {
            @Override
            public void textWasChanged() {
                runOnUiThread(() -> {
                    // Lowercased here and compared against lowercased fields in refreshList, so
                    // search ignores case.
                    mStrKeyword = getTextFromView(R.id.editRefundKeyword).toLowerCase();
                    refreshList();
                });
            }
        });

        findViewById(R.id.btnRefundKeywordClose).setOnClickListener(v -> setTextOnView(R.id.editRefundKeyword, ""));

        findViewById(R.id.btnRefund).setOnClickListener(v -> {
            // Example: 60.0 selected with 50.0 remaining shows the alert; an equal amount goes on
            // to the confirm dialog.
            if (mRefundMoney > mRemainingMoney) {
                showAlertDialog(String.format(getString(R.string.alert_you_cannot_refund_more_than_), CurrencyUtils.getCurrencyFormat(mRemainingMoney, 1)));
            } else {
                showConfirmDialog(R.string.confirm_refund_tickets, (dialog, which) -> refundTransactionsTask(), null);
            }
        });

        ((CheckBox)findViewById(R.id.chkAllUsers)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Picks only the shown rows without a refund request; unchecking clears every
            // selection, including hidden ones.
            mSelectSet.clear();
            if (isChecked) {
                for (TransactionInfo saleInfo : mAdapter.getList()) {
                    if (saleInfo.refund_request_at == null) {
                        mSelectSet.add(saleInfo.transaction_id);
                    }
                }
            }
            // Rows must be rebound because a row checkbox reads mSelectSet only while it is being
            // bound.
            mAdapter.notifyDataSetChanged();

            refreshMoney();
        });

        mEventInfo = PaperUtils.getCurEventInfo();
    }

    private void loadData() {
        // Selected ids may already be refunded after a reload, so the selection is dropped.
        mSelectSet.clear();
        mTransactionList.clear();
        HashSet<String> userIdSet = new HashSet<>();
        float sellMoney = 0, refundedMoney = 0;
        for (TransactionInfo transactionInfo : PaperUtils.getEventTransactionList(mEventInfo.event_id)) {
            // Only paid transactions that were not settled in coins are listed.
            if (!transactionInfo.use_coins && transactionInfo.is_paid) {
                // Transactions that already have a refund request stay in the list but add nothing
                // to the sold total.
                if (transactionInfo.refund_request_at == null) {
                    sellMoney += transactionInfo.ticket_price + transactionInfo.tax;
                }

                // ticket list
                List<String> ticketStringList = new ArrayList<>();
                try {
                    // Each JSON entry becomes one line of name, price and quantity, for example
                    // ticket A at 10 bought twice gives "A", the formatted 10, then "* 2"; entries
                    // with a quantity of zero are dropped.
                    JSONArray jsonArray = new JSONArray(transactionInfo.ticket_list_json);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String ticketName = jsonObject.getString("ticket_name");
                        float ticketPrice = (float) jsonObject.getDouble("ticket_price");
                        int saleQuantity = jsonObject.getInt("buy_quantity");
                        if (saleQuantity > 0) {
                            ticketStringList.add(String.format(Locale.ENGLISH, "%s   %s * %d", ticketName, CurrencyUtils.getCurrencyFormat(ticketPrice, 1), saleQuantity));
                        }
                    }
                } catch (Exception e) {
                    // A malformed entry stops the parsing, but the lines built before it are kept.
                    e.printStackTrace();
                }
                // This joined text is what the row shows and what the keyword filter matches.
                transactionInfo.tickets = TextUtils.join("\n", ticketStringList);

                userIdSet.add(transactionInfo.buyer_id);
                mTransactionList.add(transactionInfo);
            }
        }
        // Once names arrive the list is rebuilt, so rows and the keyword filter use the new names.
        mApp.getUserInfoTask(userIdSet, () -> {
            refreshList();
        });
        // Every withdrawal that has a request time counts as refunded money.
        for (WithdrawInfo withdrawInfo : PaperUtils.getEventWithdrawList(mEventInfo.event_id)) {
            if (withdrawInfo.request_at != null) {
                refundedMoney += withdrawInfo.withdraw_amount;
            }
        }

        // Example: 200.0 sold without refund requests and 50.0 in requested withdrawals leave
        // 150.0.
        mRemainingMoney = sellMoney - refundedMoney;
        refreshMoney();

        // Shows the list right away with the cached names; the callback above rebuilds it once the
        // fetched names arrive.
        refreshList();
    }

    private void refreshMoney() {
        mRefundMoney = 0;

        for (TransactionInfo transactionInfo : mTransactionList) {
            if (mSelectSet.contains(transactionInfo.transaction_id)) {
                mRefundMoney += transactionInfo.ticket_price + transactionInfo.tax;
            }
        }

        // Shown as "selected / remaining", in red when the selection is larger than the remaining
        // money.
        setTextOnView(R.id.txtMoney, String.format(Locale.ENGLISH, "%s / %s", CurrencyUtils.getCurrencyFormat(mRefundMoney, 1), CurrencyUtils.getCurrencyFormat(mRemainingMoney, 1)));
        ((TextView)findViewById(R.id.txtMoney)).setTextColor(ContextCompat.getColor(this,
                mRefundMoney > mRemainingMoney ? R.color.red_color : R.color.blue_color));

        findViewById(R.id.btnRefund).setVisibility(mSelectSet.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void refreshList() {
        List<TransactionInfo> transactionInfoList = new ArrayList<>();
        for (TransactionInfo transactionInfo : mTransactionList) {
            // Names come from the local user cache; uncached buyers keep their current user_name.
            UserInfo userInfo = PaperUtils.getUserInfo(transactionInfo.buyer_id);
            if (userInfo != null) {
                transactionInfo.user_name = userInfo.user_name;
            }

            // Matching on the ticket summary also hits the ticket names and the formatted prices
            // inside it.
            if (transactionInfo.user_name.toLowerCase().contains(mStrKeyword) ||
                    transactionInfo.tickets.toLowerCase().contains(mStrKeyword)) {
                transactionInfoList.add(transactionInfo);
            }
        }

        mAdapter.setList(transactionInfoList);
    }

    @Override
    public void activityFinish() {
        finish();
    }

    private void refundTransactionsTask() {
        if (mSelectSet.isEmpty()) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("event_id", mEventInfo.event_id);
        // The ids go as a plain list, not as a JSON string as on the coin screen.
        params.put("transaction_list", new ArrayList<>(mSelectSet));

        showProgressDialog();
        // On failure only the dialog closes and the selection stays; on success loadData reloads
        // and clears it.
        mApp.callFunctionTask("refundTicketsMoney", params, (success, result) -> {
            hideProgressDialog();
            if (success) {
                loadData();
            }
        });
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        List<TransactionInfo> list = new ArrayList<>();

        @Override
        public MyAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_refund_money, parent, false);

            return new MyAdapter.MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyAdapter.MyViewHolder holder, int position) {
            TransactionInfo transactionInfo = list.get(position);
            holder.txtUserName.setText(Utils.setKeyword(transactionInfo.user_name, mStrKeyword));

            String strTicketCreatedAt = DateUtils.convertDateTime(transactionInfo.created_at);
            holder.txtTicketCreatedAt.setText(strTicketCreatedAt);
            holder.txtTickets.setText(Utils.setKeyword(transactionInfo.tickets, mStrKeyword));

            holder.txtPrice.setText(CurrencyUtils.getCurrencyFormat(transactionInfo.ticket_price + transactionInfo.tax, 1));

            // Rows with a refund request get the refunded icon and lose both listeners, so they
            // cannot be selected.
            if (transactionInfo.refund_request_at != null) {
                holder.imgRefund.setVisibility(View.VISIBLE);
                holder.chkSelect.setVisibility(View.GONE);
                holder.layoutHolder.setOnClickListener(null);
                holder.chkSelect.setOnCheckedChangeListener(null);

                holder.txtUserName.setTextColor(ContextCompat.getColor(mContext, R.color.gray_dark_color));
                holder.txtTickets.setTextColor(ContextCompat.getColor(mContext, R.color.gray_dark_color));
            } else {
                holder.imgRefund.setVisibility(View.GONE);
                holder.chkSelect.setVisibility(View.VISIBLE);

                holder.txtUserName.setTextColor(ContextCompat.getColor(mContext, R.color.main_font_color));
                holder.txtTickets.setTextColor(ContextCompat.getColor(mContext, R.color.main_font_color));

                // Tapping the row flips the checkbox, whose listener below updates mSelectSet and
                // the totals.
                holder.layoutHolder.setOnClickListener(v -> holder.chkSelect.setCheckedImmediately(!mSelectSet.contains(transactionInfo.transaction_id)));
                // The recycled holder's old listener is removed before the checked state is set, so
                // it does not change another transaction's selection.
                holder.chkSelect.setOnCheckedChangeListener(null);
                holder.chkSelect.setCheckedImmediately(mSelectSet.contains(transactionInfo.transaction_id));
                holder.chkSelect.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        mSelectSet.add(transactionInfo.transaction_id);
                    } else {
                        mSelectSet.remove(transactionInfo.transaction_id);
                    }
                    // The totals follow every toggle at once.
                    refreshMoney();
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
        public List<TransactionInfo> getList() {
            return list;
        }

        public void setList(List<TransactionInfo> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            TextView txtUserName;
            TextView txtTicketCreatedAt;
            TextView txtTickets;
            TextView txtPrice;
            ImageView imgRefund;
            CheckBox chkSelect;

            MyViewHolder(View itemView) {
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
