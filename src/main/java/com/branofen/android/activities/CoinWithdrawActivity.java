/*
 * Lists the signed-in user's coin withdrawal requests and lets them file a new one. Requests are
 * read from the Firestore "coin_withdraw" collection, newest first, in pages of 18 into
 * mCoinWithdrawList, with the inherited mStartAfter document as the cursor. MyAdapter draws that
 * list, and refreshList reveals the request button once a page has loaded.
 * showRequestPaymentDialog checks the same list for a pending or recent request before opening a
 * form. It validates the form, converts coins to money at 0.88 per 100 coins and sends the request
 * through the "requestCoinWithdraw" function, then reloads from the first page.
 */
package com.branofen.android.activities;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.CoinWithdrawInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.List;

public class CoinWithdrawActivity extends BaseActivity {

    /**
     * Adapter and list are created with the activity; the adapter reads mCoinWithdrawList
     * directly, so the list must change only before a notify call.
     */
    private MyAdapter mAdapter = new MyAdapter();
    private List<CoinWithdrawInfo> mCoinWithdrawList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_withdraw);
        commonInit();
    }

    @Override
    protected void onDestroy() {
        // Clears the app-level listener that initView points at refreshCoins, so coin updates no
        // longer reach this finished screen.
        mApp.mGetUserInfoListener = null;
        super.onDestroy();
    }

    @Override
    public void initView() {
        // Organizers see the payout title and everyone else the payment title; this runs before
        // the login check, so Global.myInfo is read even when the screen is about to close.
        setTextOnView(R.id.txtTitle, getString(Global.myInfo.is_organizer ? R.string.request_payout : R.string.request_payment));

        if (!isLoggedIn(true)) {
            activityFinish();
            return;
        }

        // Shows the rate used below: 10000 coins at 0.88 per 100 coins gives 10000 / 100 × 0.88 =
        // 88.0 in the user's currency.
        setTextOnView(R.id.txtCoinPrice, String.format("%s Coins = %s", ParseUtils.getDecimalFormat(10000), CurrencyUtils.getCurrencyFormat(88.0F, -1)));

        // Kept hidden until refreshList runs after a page loads, so the pending and one-week
        // checks never run on an unloaded list.
        findViewById(R.id.btnRequestPayment).setVisibility(View.GONE);
        findViewById(R.id.btnRequestPayment).setOnClickListener(v -> {
            showRequestPaymentDialog();
        });

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fewer than 18 rows means the first page was short, so there is nothing more to
                // page in.
                if (mAdapter.getItemCount() < 18) {
                    return;
                }

                // canScrollVertically(1) is false once the bottom is reached, which starts the
                // next page; repeated calls stop in getCoinWithdrawListTask once mStartAfter is
                // null.
                if (!recyclerView.canScrollVertically(1)) {
                    getCoinWithdrawListTask();
                }
            }
        });

        findViewById(R.id.txtNoData).setOnClickListener(view -> reloadData());

        // Keeps the displayed balance in step with user info updates for Global.myId until
        // onDestroy removes the listener.
        mApp.setUserInfoListener(Global.myId, this::refreshCoins);

        getCoinWithdrawListTask();
    }

    // Data 재 로딩
    private void reloadData() {
        // Resetting the cursor together with clearing the list is what lets
        // getCoinWithdrawListTask fetch from the first page again; with a null cursor and a
        // non-empty list it would treat the list as complete.
        mStartAfter = null;
        mCoinWithdrawList.clear();
        mAdapter.notifyDataSetChanged();
        getCoinWithdrawListTask();
    }


    // 코인 개수 새로고침
    private void refreshCoins() {
        // Reads the cached Global.myInfo, so it shows whatever balance the user info listener last
        // stored.
        setTextOnView(R.id.txtCoinCount, ParseUtils.getDecimalFormat(Global.myInfo.coin_count));
    }


    // Loading 완료 후 실행, view 새로고침
    private void refreshList() {
        findViewById(R.id.btnRequestPayment).setVisibility(View.VISIBLE);
        if (mCoinWithdrawList.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        } else {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
        }
    }


    // 지불 요청 dialog 보여주기
    private void showRequestPaymentDialog() {

        // Refuses early when the whole balance is below the minimum, before any other check or the
        // form.
        if (Global.myInfo.coin_count < 10000) {
            showAlertDialog(R.string.alert_you_can_withdraw_from_10000_coins);
            return;
        }

        boolean isPending = false;
        boolean isRejectedOneWeek = false;
        // Items are in descending request_at order, and the loop stops at the first item that is
        // pending or was requested inside the one-week window. Processed items older than that are
        // passed over.
        for (CoinWithdrawInfo item : mCoinWithdrawList) {
            if (item.paid_at == null && item.rejected_at == null) {
                // 아직 매니저가 송금하지 않은 경우
                isPending = true;
                break;
            }

            // 처리된(송금 또는 거절) 요청이 1주일 이내인 경우
            if (DateUtils.isFutureDate(item.request_at, -604800000L)) {
                isRejectedOneWeek = true;
                break;
            }
        }

        if (isPending) {
            showAlertDialog(R.string.alert_pending_withdraw);
            return;
        }

        // The recent-request limit applies only to non-organizers; a pending request blocks
        // everyone.
        if (!Global.myInfo.is_organizer && isRejectedOneWeek) {
            showAlertDialog(R.string.alert_unable_withdraw_coin);
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.dialog_request_coin_withdraw, null);
        final Dialog dialog = new Dialog(this);

        // Only non-organizers give a PayPal address, matching the check in the OK handler.
        view.findViewById(R.id.layoutPayPal).setVisibility(Global.myInfo.is_organizer ? View.GONE : View.VISIBLE);

        TextView txtWithdrawAmount = view.findViewById(R.id.txtWithdrawAmount);
        EditText editCoins = view.findViewById(R.id.editCoins);

        // Coin 개수 변경 시
        editCoins.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int count = ParseUtils.parseIntFromString(s.toString());
                // Out-of-range input shows zero instead of a partial amount; the OK handler
                // enforces the same bounds. For example, 15000 coins shows 15000 / 100 × 0.88 =
                // 132.0.
                if (count < 10000 || count > Global.myInfo.coin_count) {
                    txtWithdrawAmount.setText(CurrencyUtils.getCurrencyFormat(0.0F, -1));
                } else {
                    float withdrawAmount = count / 100.0F * 0.88F;
                    txtWithdrawAmount.setText(CurrencyUtils.getCurrencyFormat(withdrawAmount, -1));
                }
            }
        });

        // Set after the watcher is attached, so the amount label is worked out at once for the
        // pre-filled full balance.
        editCoins.setText(String.valueOf(Global.myInfo.coin_count));

        view.findViewById(R.id.btnOK).setOnClickListener(v -> {
            CoinWithdrawInfo coinWithdrawInfo = new CoinWithdrawInfo();
            coinWithdrawInfo.coins = ParseUtils.parseIntFromString(editCoins.getText().toString());
            // Blank or unparsable text gives whatever parseIntFromString returns for it; anything
            // under 10000 only shakes the field.
            if (coinWithdrawInfo.coins < 10000) {
                setShakeAnimation(editCoins);
                return;
            }

            // The balance is checked again here because it can change through the user info
            // listener while the form is open.
            if (coinWithdrawInfo.coins > Global.myInfo.coin_count) {
                setShakeAnimation(editCoins);
                showAlertDialog(getString(R.string.alert_over_balance) + " " + Global.myInfo.coin_count);
                return;
            }

            if (!Global.myInfo.is_organizer) {
                coinWithdrawInfo.paypal_address = getTextFromView(view.findViewById(R.id.editPayPal));
                if (TextUtils.isEmpty(coinWithdrawInfo.paypal_address)) {
                    setShakeAnimation(view.findViewById(R.id.editPayPal));
                    return;
                } else if (!Utils.isValidEmail(coinWithdrawInfo.paypal_address)) {
                    setShakeAnimation(view.findViewById(R.id.editPayPal));
                    showToast(R.string.fui_invalid_email_address);
                    return;
                }
            }
            String password = getTextFromView(view.findViewById(R.id.editPassword));
            if (TextUtils.isEmpty(password)) {
                setShakeAnimation(view.findViewById(R.id.editPassword));
                return;
            }
            // Only the value returned by Utils.getMd5Encrypt goes into the request; the typed
            // password is not stored in it.
            coinWithdrawInfo.password = Utils.getMd5Encrypt(password);
            // Same formula as the live label, then passed through getRoundValue; 12345 coins gives
            // 108.636 before rounding.
            coinWithdrawInfo.withdraw_amount = ParseUtils.getRoundValue(coinWithdrawInfo.coins / 100.0F * 0.88F);
            // Rate and currency code are sent with the amount so the request records the
            // conversion used for the display.
            coinWithdrawInfo.forex_rate = CurrencyUtils.getForexRate(-1);
            coinWithdrawInfo.currency_code = CurrencyUtils.getCurrencyCode();
            coinWithdrawInfo.user_id = Global.myId;

            {
                showProgressDialog();
                mApp.callFunctionTask("requestCoinWithdraw", coinWithdrawInfo, (isSuccess, result) -> {
                    hideProgressDialog();
                    // On failure the dialog stays open with its input, so the user can retry; on
                    // success the list reloads from the first page and shows the new pending
                    // request.
                    if (isSuccess) {
                        dialog.dismiss();
                        reloadData();
                    }
                });
            }
        });

        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        // Android requires window features to be requested before content is set, so this precedes
        // setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setCancelable(true);
        dialog.setContentView(view);
        dialog.show();
    }


    @Override
    public void activityFinish() {
        finish();
    }


    // 서버로부터 CoinWithdrawList 받기
    private void getCoinWithdrawListTask() {
        // Without a connection nothing is queried and the cursor is left unchanged.
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        // A null cursor with rows already loaded marks the end of the data; the first load differs
        // because the list is empty.
        if (mStartAfter == null && mCoinWithdrawList.size() > 0) { // has no more data
            return;
        }

        // The load is skipped whenever showLoading returns false for the current cursor.
        if (!showLoading(mStartAfter)) {
            return;
        }

        Query query = mFirebaseFirestore.collection("coin_withdraw")
                .whereEqualTo("user_id", Global.myId)
                .orderBy("request_at", Query.Direction.DESCENDING);
        if (mStartAfter != null) {
            query = query.startAfter(mStartAfter);
        }
        query.limit(18L)
                .get()
                .addOnCompleteListener(task -> {
                    // hideLoading runs for both success and failure; on failure the list and
                    // cursor are left as they were.
                    hideLoading(task.getException());
                    if (task.isSuccessful()) {
                        for (DocumentSnapshot document : task.getResult().getDocuments()) {
                            try {
                                // A document that cannot be mapped is skipped, and the cursor
                                // advances only past documents that were added.
                                CoinWithdrawInfo passwordRequest = document.toObject(CoinWithdrawInfo.class);
                                if (passwordRequest == null) {
                                    continue;
                                }
                                mCoinWithdrawList.add(passwordRequest);
                                mStartAfter = document;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // A page shorter than 18 means the end was reached, so the cursor is
                        // cleared; the scroll listener then finds nothing left to fetch.
                        if (task.getResult().getDocuments().size() < 18) {
                            mStartAfter = null;
                        }
                        refreshList();
                    }
                });
    }


    /**
     * Binds rows straight from mCoinWithdrawList by position, so its count always follows that
     * list.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView txtRemainingBalance, txtWithdrawAmount, txtRequestedDate, txtState, txtReason, txtPaidDate;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                txtRemainingBalance = itemView.findViewById(R.id.txtRemainingBalance);
                txtWithdrawAmount = itemView.findViewById(R.id.txtWithdrawAmount);
                txtRequestedDate = itemView.findViewById(R.id.txtRequestedDate);
                txtState = itemView.findViewById(R.id.txtState);
                txtReason = itemView.findViewById(R.id.txtReason);
                txtPaidDate = itemView.findViewById(R.id.txtPaidDate);
            }
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.row_withdraw, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            CoinWithdrawInfo coinWithdrawInfo = mCoinWithdrawList.get(position);

            holder.txtRemainingBalance.setText(ParseUtils.getDecimalFormat(coinWithdrawInfo.coins));
            holder.txtWithdrawAmount.setText(CurrencyUtils.getCoinWithdrawAmountString(coinWithdrawInfo));
            holder.txtRequestedDate.setText(DateUtils.convertDateTime(coinWithdrawInfo.request_at));

            // Rows are recycled, so the reason view is hidden first and shown again only for a
            // rejection that has a reason.
            holder.txtReason.setVisibility(View.GONE);
            // State is decided by which timestamp is set: paid_at first, then rejected_at,
            // otherwise pending.
            if (coinWithdrawInfo.paid_at == null) {
                if (coinWithdrawInfo.rejected_at == null) {
                    holder.txtState.setTextColor(getResources().getColor(R.color.red_color));
                    holder.txtState.setText(R.string.pending);
                    // For a pending request this field shows the PayPal address in place of a
                    // date.
                    holder.txtPaidDate.setText(coinWithdrawInfo.paypal_address);
                } else {
                    holder.txtState.setText(R.string.rejected);
                    holder.txtState.setTextColor(getResources().getColor(R.color.gray_dark_color));
                    holder.txtPaidDate.setText(DateUtils.convertDateTime(coinWithdrawInfo.rejected_at));
                    if (!TextUtils.isEmpty(coinWithdrawInfo.reject_reason)) {
                        holder.txtReason.setVisibility(View.VISIBLE);
                        holder.txtReason.setText(coinWithdrawInfo.reject_reason);
                    }
                }
            } else {
                holder.txtState.setText(R.string.paid);
                holder.txtState.setTextColor(getResources().getColor(R.color.blue_color));
                holder.txtPaidDate.setText(DateUtils.convertDateTime(coinWithdrawInfo.paid_at));
            }
        }

        @Override
        public int getItemCount() {
            return mCoinWithdrawList.size();
        }
    }
}
