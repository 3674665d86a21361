/*
 * Shows the signed-in user's coin transactions from the Firestore collection coin_transaction as a
 * paged list, newest first. initView sets up the list, pull-to-refresh and the no-data label, then
 * starts getCoinTransactionListTask. That task loads pages of 18, appends them to
 * mCoinTransactionList and moves the mStartAfter cursor to the last parsed document. refreshList
 * switches between the list and the no-data label. MyAdapter reads the same shared list and picks
 * each row's label, sign, colour and action button from the numeric transaction type.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.CoinTransactionInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Needs a logged-in user: without one, initView finishes the activity before any query runs.
 */
public class CoinDashboardActivity extends BaseOpenFromOutsideActivity{

    /**
     * Created with the activity so initView can attach it at once; it holds no copy of the data
     * and reads mCoinTransactionList directly.
     */
    private MyAdapter mAdapter = new MyAdapter();

    /**
     * Grows by appending each loaded page and is cleared only by reloadData; its size is also part
     * of the stop condition in getCoinTransactionListTask.
     */
    private List<CoinTransactionInfo> mCoinTransactionList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_dashboard);

        commonInit();
    }

    @Override
    public void initView() {

        setTextOnView(R.id.txtTitle, getString(R.string.coin_dashboard));

        // Checked before any view wiring or query, so when isLoggedIn(true) reports false no
        // Firestore read is started.
        if(!isLoggedIn(true)){
            activityFinish();
            return;
        }

        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Loads more only once at least a full page is present (18, the same as the query
                // limit) and the list can no longer scroll downward.
                if(mAdapter.getItemCount() >= 18 ) {
                    if (!recyclerView.canScrollVertically(1)) {

                        // SCROLL DOWN =====
                        getCoinTransactionListTask();

                    }
                }
            }
        });

        // Pull-to-refresh and a tap on the no-data label both restart from the first page.
        mWaveSwipeRefreshLayout.setOnRefreshListener(this::reloadData);
        findViewById(R.id.txtNoData).setOnClickListener(view -> reloadData());

        getCoinTransactionListTask();
    }

    private void reloadData() {
        // The cursor and the list are reset together so the next task fetches the first page
        // again; notifying the adapter at once stops it from binding positions that no longer
        // exist.
        mStartAfter = null;
        mCoinTransactionList.clear();
        mAdapter.notifyDataSetChanged();

        getCoinTransactionListTask();
    }

    private void refreshList() {

        // With an empty list the RecyclerView is hidden and the no-data label, which also acts as
        // a reload button, is shown instead.
        if(mCoinTransactionList.size() > 0){
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }
        else {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Fetches the next page of the user's transactions, or the first page when the cursor is null
     * and the list is empty.
     */
    private void getCoinTransactionListTask() {

        // Only warns about the missing connection; the query below is still issued.
        if(!Utils.isConnectingToInternet(this)){
            showToast(R.string.fui_no_internet);
        }

        // No further page to load once the list is filled and the cursor is cleared
        if(mStartAfter == null && mCoinTransactionList.size() > 0){
            return;
        }

        // showLoading receives the cursor and can refuse the load; a false result ends the call
        // before any query is built.
        if(!showLoading(mStartAfter)) return;

        // Filtered to the current user's id and sorted newest first; the startAfter cursor is
        // positioned relative to this ordering.
        Query query = mFirebaseFirestore.collection("coin_transaction")
                .whereEqualTo("user_id", Global.myId)
                .orderBy("created_at", Query.Direction.DESCENDING);
                
        // Later pages resume after the last document kept from the previous page.
        if(mStartAfter != null){
            query = query.startAfter(mStartAfter);
        }

        // The limit of 18 must match the scroll threshold and the short-page check below.
        query.limit(18L)
                .get()
                .addOnCompleteListener(task -> {
                    // Called before the success check, so the loading state is cleared on failure
                    // as well.
                    hideLoading(task.getException());
                    if (task.isSuccessful()) {
                        for (DocumentSnapshot aDoc : task.getResult().getDocuments()) {
                            try {
                                // A document that converts to null or throws is skipped and
                                // logged; it is not added to the list and does not move the
                                // cursor.
                                CoinTransactionInfo coinTransactionInfo = aDoc.toObject(CoinTransactionInfo.class);
                                if(coinTransactionInfo != null){
                                    mCoinTransactionList.add(coinTransactionInfo);

                                    mStartAfter = aDoc;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // A page with fewer raw documents than the limit means there is nothing
                        // more to fetch. For example, with pages of 18 and then 7, the cursor
                        // becomes null after the second page. Because the list is then non-empty,
                        // every later call returns at the early check.
                        if (task.getResult().getDocuments().size() < 18){
                            mStartAfter = null;
                        }

                        // Runs only on success, so after a failed query the current visibility of
                        // the list and label is kept.
                        refreshList();

                    }
                });
    }
    
    /**
     * Binds rows straight from mCoinTransactionList, which is owned by the enclosing activity.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
    
        /**
         * Caches the row's child views so binding does not look them up again.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
    
            TextView txtType;
            TextView txtCreatedAt;
            TextView txtCoins;
            TextView txtPrice;
            AppCompatImageButton btnAction;
    
            MyViewHolder(View itemView) {
                super(itemView);
    
                txtType = itemView.findViewById(R.id.txtType);
                txtCreatedAt = itemView.findViewById(R.id.txtCreatedAt);
                txtCoins = itemView.findViewById(R.id.txtCoins);
                txtPrice = itemView.findViewById(R.id.txtPrice);
                btnAction = itemView.findViewById(R.id.btnAction);
            }
        }
    
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_coin_dashboard, parent, false);
    
            return new MyViewHolder(view);
        }
    
        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            CoinTransactionInfo info = mCoinTransactionList.get(position);

            // The pattern puts the date and the time on two lines within the same text view.
            holder.txtCreatedAt.setText(DateUtils.convertDateTime(info.created_at, "dd.MM.yyyy\nHH:mm"));

            // Maps each known type to its label. The two user-story types use info.price as a
            // count rather than a money amount.
            if(info.type == CoinTransactionInfo.TYPE_BUY_COIN) {
                holder.txtType.setText(R.string.purchased_coins);
            }
            else if(info.type == CoinTransactionInfo.TYPE_BUY_TICKET) {
                holder.txtType.setText(R.string.ticket);
            }
            else if(info.type == CoinTransactionInfo.TYPE_SELL_COIN) {
                holder.txtType.setText(R.string.paid);
            }
            else if(info.type == CoinTransactionInfo.TYPE_SELL_TICKET) {
                holder.txtType.setText(R.string.ticket);
            }
            else if(info.type == CoinTransactionInfo.TYPE_REFUND_TICKET
                        || info.type == CoinTransactionInfo.TYPE_REFUND_CUPON) {
                holder.txtType.setText(R.string.refund);
            }
            else if(info.type == CoinTransactionInfo.TYPE_ADD_ALBUM) {
                holder.txtType.setText(R.string.add_album);
            }
            else if(info.type == CoinTransactionInfo.TYPE_SEEN_ALBUM
                        || info.type == CoinTransactionInfo.TYPE_BROWSE_ALBUM) {
                holder.txtType.setText(R.string.browse_album);
            }
            else if(info.type == CoinTransactionInfo.TYPE_BUY_AUDIO) {
                holder.txtType.setText(R.string.buy_music);
            }
            else if(info.type == CoinTransactionInfo.TYPE_SELL_AUDIO) {
                holder.txtType.setText(R.string.sell_music);
            }
            else if(info.type == CoinTransactionInfo.TYPE_SET_SPONSORING) {
                holder.txtType.setText(R.string.book_sponsoring);
            }
            else if(info.type == CoinTransactionInfo.TYPE_LIKE_USER_STORY) {
                // info.price is cast to int, so any fraction is dropped before it is shown as the
                // number of likes.
                holder.txtType.setText(String.format(Locale.getDefault(), "%d %s", (int)info.price, getString(R.string.likes)));
            }
            else if(info.type == CoinTransactionInfo.TYPE_SEEN_USER_STORY) {
                holder.txtType.setText(String.format(getString(R.string.story_seen), (int)info.price));
            }
            else if(info.type == CoinTransactionInfo.TYPE_BUY_CUPON) {
                holder.txtType.setText(R.string.buy_cupon);
            }
            else if(info.type == CoinTransactionInfo.TYPE_SELL_CUPON) {
                holder.txtType.setText(R.string.sell_cupon);
            }

            // Rows are recycled, so both optional views are hidden on every bind and shown again
            // only by the branches below.
            holder.txtPrice.setVisibility(View.GONE);
            holder.btnAction.setVisibility(View.GONE);

            // Parity decides direction: even types are credits, shown in blue with "+", and odd
            // types are debits, shown in red with "-". Tips appear in brackets only on credits
            // with positive tips, giving "+ coins (tips)".
            if(info.type % 2 == 0) {
                if (info.tips > 0) {
                    holder.txtCoins.setText(String.format(Locale.ENGLISH, "+ %s (%s)", ParseUtils.getDecimalFormat(info.coins), ParseUtils.getDecimalFormat(info.tips)));
                }
                else {
                    holder.txtCoins.setText(String.format(Locale.ENGLISH, "+ %s", ParseUtils.getDecimalFormat(info.coins)));
                }
    
                holder.txtCoins.setTextColor(ContextCompat.getColor(mContext, R.color.blue_color));
                holder.txtType.setTextColor(ContextCompat.getColor(mContext, R.color.blue_color));
            }
            else {
                holder.txtCoins.setText(String.format(Locale.ENGLISH, "- %s", ParseUtils.getDecimalFormat(info.coins)));
    
                holder.txtCoins.setTextColor(ContextCompat.getColor(mContext, R.color.red_color));
                holder.txtType.setTextColor(ContextCompat.getColor(mContext, R.color.red_color));
            }

            // Only TYPE_SELL_COIN rows show the money amount, formatted by CurrencyUtils from the
            // whole record.
            if(info.type == CoinTransactionInfo.TYPE_SELL_COIN){
                holder.txtPrice.setVisibility(View.VISIBLE);
                holder.txtPrice.setText(CurrencyUtils.getCoinTransactionAmountString(info));
            }

            // Integer division by 100 picks the action by the type's hundreds group; for example,
            // a type of 512 gives 5 and opens the owner's audio list. Any quotient not handled
            // here leaves the button hidden.
            if(info.type / 100 == 2){
                holder.btnAction.setVisibility(View.VISIBLE);
                holder.btnAction.setImageResource(R.drawable.ic_ticket);
                // The tint is cleared so the ticket icon shows its own colours on a row that
                // previously held a tinted icon.
                holder.btnAction.setImageTintList(null);
                holder.btnAction.setOnClickListener(view -> gotoEventDetailActivity(info.target_id));
            }
            else if(info.type / 100 == 4){
                holder.btnAction.setVisibility(View.VISIBLE);
                holder.btnAction.setImageResource(R.drawable.ic_profile_photo);
                holder.btnAction.setImageTintList(null);
                holder.btnAction.setOnClickListener(view -> {
                        Intent intent = new Intent(mContext, AlbumPhotoListActivity.class);
                        // target_id is used as the album id for the album photo list.
                        intent.putExtra("EXTRA_ALBUM_ID", info.target_id);
                        startActivity(intent);
                });
            }
            else if(info.type / 100 == 5){
                holder.btnAction.setVisibility(View.VISIBLE);
                holder.btnAction.setImageResource(R.drawable.ic_audio_normal);
                holder.btnAction.setImageTintList(ContextCompat.getColorStateList(mContext, R.color.purple_color));
                // Opens the audio list by owner_id, not target_id.
                holder.btnAction.setOnClickListener(view -> gotoAudioListActivity(info.owner_id, ""));
            }
            else if(info.type / 100 == 6){
                holder.btnAction.setVisibility(View.VISIBLE);
                holder.btnAction.setImageResource(R.drawable.ic_sponsoring);
                // Opens the user's sponsoring list; this case carries no per-transaction id.
                holder.btnAction.setOnClickListener(view -> startActivity(new Intent(mContext, MySponsoringListActivity.class)));
            }
            else if(info.type / 100 == 7){
                holder.btnAction.setVisibility(View.VISIBLE);
                holder.btnAction.setImageResource(R.drawable.ic_video);
                holder.btnAction.setImageTintList(ContextCompat.getColorStateList(mContext, R.color.purple_color));
                // Opens a single story identified by target_id.
                holder.btnAction.setOnClickListener(view -> gotoUserStoryViewActivity(UserStoryViewActivity.TYPE_ONE_STORY, info.target_id, null));
            }
            else if(info.type / 100 == 8){
                holder.btnAction.setVisibility(View.VISIBLE);
                holder.btnAction.setImageResource(R.drawable.ic_shopping);
                holder.btnAction.setImageTintList(ContextCompat.getColorStateList(mContext, R.color.purple_color));
                holder.btnAction.setOnClickListener(view -> {
                    Intent intent = new Intent(mContext, SwitchActivity.class);
                    // SwitchActivity is routed to the shop-item detail view for target_id.
                    intent.putExtra("EXTRA_TYPE", SwitchActivity.TYPE_SHOP_ITEM_DETAIL);
                    intent.putExtra("EXTRA_ID", info.target_id);
                    startActivity(intent);
                });
            }
        }
    
        @Override
        public int getItemCount() {
            // Reads the shared list, so the count changes as soon as a page is appended or
            // reloadData clears it.
            return mCoinTransactionList.size();
        }
    
    }
}
