/*
 * Lists shop items the signed-in user has bought, fetching them from Firestore ten at a time,
 * newest first, and loading the next page when the list is scrolled to the bottom. Each page is
 * added to mItemList, and its item ids are passed to mApp.setPurchasedCuponListener. When that
 * call invokes its callback, refreshList groups each item's stored purchases by price and hands a
 * new list to the adapter. Paging state lives in the cursor mStartAfter, which reloadData clears
 * and a short page also clears. Tapping a row opens PurchasedCuponActivity, and an OK result for
 * request 3016 rebuilds the rows from stored data without refetching.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.structures.ShopItemInfo;
import com.branofen.android.structures.ShopSaleInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PurchasedShopItemActivity extends BaseActivity implements MyActivityResultListener {

    private MyAdapter mAdapter = new MyAdapter();
    /**
     * Raw items from every page fetched so far; refreshList also writes each kept item's
     * priceNames and quantities back onto these objects.
     */
    private List<ShopItemInfo> mItemList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchased_event);
        commonInit();
    }

    @Override
    public void initView() {
        if (!isLoggedIn(true)) {
            activityFinish();
            return;
        }

        setTextOnView(R.id.txtTitle, getString(R.string.cupons));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Paging only starts once a full page is loaded; with fewer than ten items loaded
                // there can be no next page.
                if (mItemList.size() >= 10) {
                    if (!recyclerView.canScrollVertically(1)) {
                        getPurchasedShopItemListTask();
                    }
                }
            }
        });
        mWaveSwipeRefreshLayout.setOnRefreshListener(this::reloadData);
        findViewById(R.id.txtNoData).setOnClickListener(v -> reloadData());

        // Registers this activity through the MyActivityResultListener it implements;
        // onMyActivityResult is where the 3016 result is handled.
        setMyActivityResultListener(this);

        reloadData();
    }

    private void reloadData() {
        // Clearing both the cursor and the list lets the guard in getPurchasedShopItemListTask
        // pass for the first page.
        mStartAfter = null;
        mItemList.clear();
        getPurchasedShopItemListTask();
    }

    private void refreshList() {
        // A new list is built on each refresh and passed to setList, so the adapter never holds
        // mItemList itself.
        List<ShopItemInfo> itemList = new ArrayList<>();
        for (ShopItemInfo item : mItemList) {
            // Groups one item's purchases by price_id. For example, sales A and B at price p1 and
            // a deleted sale C at p2 give {p1: [A, B]}, which shows p1's name with quantity "2".
            HashMap<String, List<ShopSaleInfo>> map = new HashMap<>();
            for (ShopSaleInfo sale : PaperUtils.getPurchasedCuponList(item.item_id)) {
                if (sale.is_deleted) {
                    continue;
                }
                List<ShopSaleInfo> priceRelatedList = map.get(sale.price_id);
                if (priceRelatedList == null) {
                    priceRelatedList = new ArrayList<>();
                }
                priceRelatedList.add(sale);
                map.put(sale.price_id, priceRelatedList);
            }
            // Items whose purchases are all deleted, or that have none stored, are left out of the
            // shown list.
            if (map.size() <= 0) {
                continue;
            }
            List<String> nameList = new ArrayList<>();
            List<String> quantityList = new ArrayList<>();
            // HashMap key order is not fixed, but names and counts are added in the same pass, so
            // their lines stay paired.
            for (String key : map.keySet()) {
                List<ShopSaleInfo> sales = map.get(key);
                if (sales == null || sales.size() <= 0) continue;
                // The display name is taken from the first sale in each group, since every sale in
                // a group shares a price_id.
                ShopSaleInfo sale = sales.get(0);
                nameList.add(sale.price_name);
                quantityList.add(String.valueOf(sales.size()));
            }
            item.priceNames = TextUtils.join("\n", nameList);
            item.quantities = TextUtils.join("\n", quantityList);
            itemList.add(item);
        }
        // With nothing to show, the list is hidden and txtNoData is shown instead; tapping that
        // text reloads from the first page.
        if (itemList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);
            mAdapter.setList(itemList);
        }
    }

    @Override
    public void activityFinish() {
        finish();
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the coupon screen triggers a rebuild, and it uses PaperUtils data
        // without a new query.
        if (requestCode == 3016 && resultCode == RESULT_OK) {
            refreshList();
        }
    }

    private void getPurchasedShopItemListTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            // continue
        }
        // A null cursor with items already loaded means the last page has arrived, so scrolling
        // fetches nothing more.
        if (mStartAfter == null && mItemList.size() > 0) return;

        if (!showLoading(mStartAfter)) return;

        // Matches shop items whose buyer_list contains the current user, newest created_at first;
        // the same ordering lets startAfter resume after the previous page's last document.
        Query query = mFirebaseFirestore.collection("shop_item").whereArrayContains("buyer_list", Global.myId)
                .orderBy("created_at", Query.Direction.DESCENDING);
        if (mStartAfter != null) {
            query = query.startAfter(mStartAfter);
        }
        query.limit(10).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Set<String> itemIds = new HashSet<>();
                for (DocumentSnapshot documentSnapshot : task.getResult().getDocuments()) {
                    try {
                        ShopItemInfo item = documentSnapshot.toObject(ShopItemInfo.class);
                        if (item != null) {
                            itemIds.add(item.item_id);
                            mItemList.add(item);
                            // The cursor tracks the last document that converted; failed
                            // conversions are logged and skipped.
                            mStartAfter = documentSnapshot;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Fewer than ten results marks the final page. For example, 4 results clear the
                // cursor and end paging.
                if (task.getResult().getDocuments().size() < 10) {
                    mStartAfter = null;
                }
                // Only this page's item ids are passed in; refreshList runs inside the callback,
                // after the loading indicator is hidden.
                mApp.setPurchasedCuponListener(itemIds, () -> {
                    hideLoading(task.getException());

                    refreshList();
                });
            } else {
                hideLoading(task.getException());
            }
        });
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        private List<ShopItemInfo> list = new ArrayList<>();

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_purchased_event, parent, false);

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            ShopItemInfo info = list.get(position);
            // Uses thumbnail_url when it is non-empty and otherwise the first media_list entry; if
            // both are empty, showImage is not called for this row.
            if (TextUtils.isEmpty(info.thumbnail_url)) {
                if (info.media_list.size() > 0) {
                    PurchasedShopItemActivity.this.showImage(info.media_list.get(0), holder.imgEvent, false);
                }
            } else {
                PurchasedShopItemActivity.this.showImage(info.thumbnail_url, holder.imgEvent, false);
            }
            holder.txtEventName.setText(info.item_name);
            // The shared row layout's date field shows the item's created_at here.
            holder.txtEventStartDate.setText(DateUtils.convertDateTime(info.created_at));
            holder.txtTicketName.setText(info.priceNames);
            holder.txtBuyQuantity.setText(info.quantities);
            holder.layoutHolder.setOnClickListener(view -> {
                Intent intent = new Intent(mContext, PurchasedCuponActivity.class);
                intent.putExtra("EXTRA_JSON", new Gson().toJson(info));
                // The tapped item goes to PurchasedCuponActivity as Gson JSON, and request code
                // 3016 is matched in onMyActivityResult.
                startActivityForResult(intent, 3016);
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public void setList(List<ShopItemInfo> list) {
            // The passed list is kept by reference, and the whole list is then redrawn.
            this.list = list;
            notifyDataSetChanged();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            ImageView imgEvent;
            TextView txtEventName, txtEventStartDate, txtTicketName, txtBuyQuantity;

            MyViewHolder(View view) {
                super(view);
                layoutHolder = view.findViewById(R.id.layoutHolder);
                imgEvent = view.findViewById(R.id.imgEvent);
                txtEventName = view.findViewById(R.id.txtEventName);
                txtEventStartDate = view.findViewById(R.id.txtEventStartDate);
                txtTicketName = view.findViewById(R.id.txtTicketName);
                txtBuyQuantity = view.findViewById(R.id.txtBuyQuantity);
            }
        }
    }
}
