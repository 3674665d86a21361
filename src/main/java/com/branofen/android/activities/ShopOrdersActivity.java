/*
 * Shows the current shop item's ticket sales as a searchable list. When the sale listener
 * registered in initView fires, loadData reads the item's sales and prices from PaperUtils, copies
 * each sale's price name onto it and requests the buyers' user info. refreshList then fills in
 * buyer names and keeps only sales whose ticket or buyer name contains the lowercase keyword.
 * Typing in the search box updates mStrKeyword and reruns refreshList, and MyAdapter highlights
 * the keyword and shows used state and price per row. mSaleList holds every loaded sale, while the
 * adapter holds only the filtered subset.
 */
package com.branofen.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.MyTextWatcher;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.ShopPriceInfo;
import com.branofen.android.structures.ShopSaleInfo;
import com.branofen.android.structures.UserInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ShopOrdersActivity extends BaseShopBoomMenuActivity {
    /**
     * Always stored lowercase; the empty default matches every sale because contains("") is true.
     */
    private String mStrKeyword = "";

    private MyAdapter mAdapter = new MyAdapter();

    /**
     * Full unfiltered sales for the item, rebuilt by loadData; refreshList derives the displayed
     * subset from it on every keyword or user-info change.
     */
    private List<ShopSaleInfo> mSaleList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_orders);

        commonInit();

        // boom button
        initBoomMenu();
    }

    @Override
    protected void onDestroy() {
        // Drops the app-level sale listener so a later sale update does not call loadData on this
        // destroyed activity.
        mApp.mGetShopSaleListListener = null;
        super.onDestroy();
    }

    @Override
    public void initView() {
        // title
        setTextOnView(R.id.txtTitle, getString(R.string.side_menu_orders));

        findViewById(R.id.btnQRScan).setVisibility(View.VISIBLE);

        // list
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);

        // search
        EditText editOrderKeyword = (EditText) findViewById(R.id.editOrderKeyword);
        editOrderKeyword.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void textWasChanged() {
                // Keyword update and filtering run on the UI thread because refreshList ends by
                // notifying the adapter.
                runOnUiThread(() -> {
                    mStrKeyword = getTextFromView(R.id.editOrderKeyword).toLowerCase();
                    refreshList();
                });
            }
        });
        // keyword close
        findViewById(R.id.btnOrderKeywordClose).setOnClickListener(v -> setTextOnView(R.id.editOrderKeyword, ""));

        // lets load tickets
        mItemInfo = PaperUtils.getCurShopItemInfo();
        // The list is filled only through this callback; initView itself never calls loadData.
        mApp.setShopSaleListener(mItemInfo.item_id, this::loadData);
    }

    private void loadData() {
        mSaleList.clear();
        HashSet<String> userSet = new HashSet<>();

        List<ShopPriceInfo> priceList = PaperUtils.getShopPriceList(mItemInfo.item_id);
        List<ShopSaleInfo> saleList = PaperUtils.getShopSaleList(mItemInfo.item_id);
        for (ShopSaleInfo saleInfo : saleList) {
            // Linear search per sale; the first price with a matching price_id wins, and if none
            // matches, price_name keeps whatever value the sale already had.
            for (ShopPriceInfo priceInfo : priceList) {
                if (saleInfo.price_id.equals(priceInfo.price_id)) {
                    saleInfo.price_name = priceInfo.price_name;
                    break;
                }
            }
            mSaleList.add(saleInfo);
            // The set drops duplicate buyers, so a buyer with several tickets is requested once.
            userSet.add(saleInfo.buyer_id);
        }

        // userlist
        mApp.getUserInfoTask(userSet, this::refreshList);

        // Draws at once with whatever user names are already cached; refreshList is also handed to
        // getUserInfoTask as its callback so names can be filled in after that task.
        refreshList();
    }

    // refresh data
    private void refreshList() {
        List<ShopSaleInfo> viewList = new ArrayList<>();
        for (ShopSaleInfo saleInfo : mSaleList) {
            UserInfo userInfo = PaperUtils.getUserInfo(saleInfo.buyer_id);
            if (userInfo != null) {
                saleInfo.user_name = userInfo.user_name;
            }

            // Both sides are lowercase, so the match ignores case; e.g. keyword "vip" keeps a sale
            // whose price name is "VIP Pass".
            if (saleInfo.price_name.toLowerCase().contains(mStrKeyword) ||
                    saleInfo.user_name.toLowerCase().contains(mStrKeyword)) {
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
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_order, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final ShopSaleInfo saleInfo = list.get(position);

            // A null used_at means the ticket is unused, so the used time and check mark are
            // hidden; both branches set visibility because recycled rows keep the previous sale's
            // state.
            if (saleInfo.used_at == null) {
                holder.txtTicketUsedAt.setVisibility(View.GONE);
                holder.imgCheck.setVisibility(View.GONE);
            } else {
                holder.txtTicketUsedAt.setVisibility(View.VISIBLE);
                holder.imgCheck.setVisibility(View.VISIBLE);
                holder.txtTicketUsedAt.setText(DateUtils.convertDateTime(saleInfo.used_at));
            }
            holder.txtUserName.setText(Utils.setKeyword(saleInfo.user_name, mStrKeyword));
            holder.txtTicketName.setText(Utils.setKeyword(saleInfo.price_name, mStrKeyword));
            holder.txtTicketCreatedAt.setText(DateUtils.convertDateTime(saleInfo.created_at));

            // payment using coins
            if (saleInfo.use_coins) {
                holder.imgCoin.setVisibility(View.VISIBLE);
                // Coin amounts are cast to int, dropping any fraction, e.g. 12.9 shows as 12.
                holder.txtTicketPrice.setText(ParseUtils.getDecimalFormat((int) saleInfo.paid_amount));
            } else {
                holder.imgCoin.setVisibility(View.GONE);
                // Exactly zero shows the free label instead of a formatted currency amount.
                holder.txtTicketPrice.setText(saleInfo.paid_amount == 0 ? getString(R.string.free) : CurrencyUtils.getCurrencyFormat(saleInfo.paid_amount, -1));
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView txtUserName;
            TextView txtTicketUsedAt;
            TextView txtTicketName;
            TextView txtTicketCreatedAt;
            TextView txtTicketPrice;
            ImageView imgCoin;
            ImageView imgCheck;

            MyViewHolder(View view) {
                super(view);
                txtUserName = (TextView) view.findViewById(R.id.txtUserName);
                txtTicketUsedAt = (TextView) view.findViewById(R.id.txtTicketUsedAt);
                txtTicketName = (TextView) view.findViewById(R.id.txtTicketName);
                txtTicketCreatedAt = (TextView) view.findViewById(R.id.txtTicketCreatedAt);
                txtTicketPrice = (TextView) view.findViewById(R.id.txtTicketPrice);
                imgCoin = (ImageView) view.findViewById(R.id.imgCoin);
                imgCheck = (ImageView) view.findViewById(R.id.imgCheck);

                // Hidden once when the row is created, since binding never changes it.
                view.findViewById(R.id.txtTicketNo).setVisibility(View.GONE);
            }
        }

        /**
         * Replaces the list reference and redraws every row; no per-item diffing is done.
         */
        public void setList(List<ShopSaleInfo> list) {
            this.list = list;

            notifyDataSetChanged();
        }
    }
}
