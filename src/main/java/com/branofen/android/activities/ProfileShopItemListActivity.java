/*
 * Shows a paged list of the shop items owned by the user whose id arrives in the intent's
 * "EXTRA_ID" extra. Items come from the Firestore "shop_item" collection, 18 at a time and newest
 * first, and those flagged as deleted are skipped. reloadData clears the list and the paging
 * cursor mStartAfter, then getShopItemListTask fetches a page. Reaching the bottom of the list
 * asks for the next page. Results returned under request code 3014 replace or remove the matching
 * item in place. The nested adapter draws each item with its thumbnail, prices, discount and
 * review stars, and hands a tapped item to gotoShopItemDetailActivity.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.LocationUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.structures.ShopItemInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProfileShopItemListActivity extends BaseActivity implements MyActivityResultListener {
    /**
     * Stays empty until initView reads the intent extra, and then serves as the user_id filter of
     * every page query.
     */
    private String mUserId = "";

    /**
     * Backing list for the adapter, shared by paging, result handling and row binding; pages are
     * appended to it in query order.
     */
    private List<ShopItemInfo> mItemList = new ArrayList<>();
    private MyAdapter mAdapter = new MyAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_media_list);
        commonInit();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.cupons));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 18 is the page size. With fewer rows loaded, the first page was already short,
                // so no further page exists. canScrollVertically(1) returning false means the list
                // is at its bottom edge.
                if (mAdapter.getItemCount() >= 18 && !recyclerView.canScrollVertically(1)) {
                    getShopItemListTask();
                }
            }
        });
        mWaveSwipeRefreshLayout.setOnRefreshListener(this::reloadData);
        findViewById(R.id.txtNoData).setOnClickListener(v -> reloadData());

        // A missing or empty id closes the screen before any listener is registered or query is
        // made.
        mUserId = getIntent().getStringExtra("EXTRA_ID");
        if (TextUtils.isEmpty(mUserId)) {
            showToast(R.string.invalid_info);
            activityFinish();
        } else {
            // Registered before the first load, so results from screens opened from this list
            // reach onMyActivityResult.
            setMyActivityResultListener(this);
            reloadData();
        }
    }

    private void reloadData() {
        // Clearing the cursor and the list together makes the guard in getShopItemListTask treat
        // the next call as a first-page request.
        mStartAfter = null;
        mItemList.clear();
        // Notifying before the fetch removes the old rows at once, rather than leaving them in
        // view until the query completes.
        mAdapter.notifyDataSetChanged();
        getShopItemListTask();
    }

    private void refreshList() {
        // txtNoData doubles as a retry button, because its click handler calls reloadData.
        if (mItemList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void activityFinish() {
        finish();
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // The returned intent is parsed as a ShopItemInfo, and the result is ignored when it
        // cannot be parsed.
        if (requestCode == 3014 && resultCode == RESULT_OK && data != null) {
            ShopItemInfo info = ParseUtils.parseJsonObject(data, ShopItemInfo.class);
            if (info == null) return;
            for (int i = 0; i < mItemList.size(); i++) {
                // Only the first item with the same item_id is touched. If no row matches, the
                // list and the screen stay unchanged.
                if (mItemList.get(i).item_id.equals(info.item_id)) {
                    // A result flagged is_deleted drops the row; any other result replaces the
                    // stored item with the edited one.
                    if (info.is_deleted) {
                        mItemList.remove(i);
                    } else {
                        mItemList.set(i, info);
                    }
                    refreshList();
                    break;
                }
            }
        }
    }

    private void getShopItemListTask() {
        // A missing connection only shows a toast; the query below is still attempted.
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }
        // A null cursor with a non-empty list means the last page was already reached, so nothing
        // is fetched. A null cursor with an empty list means the first page is due.
        if (mStartAfter != null || mItemList.size() <= 0) {
            // When showLoading returns false, the request is dropped without querying.
            if (!showLoading(mStartAfter)) {
                return;
            }

            Query query = mFirebaseFirestore
                    .collection("shop_item")
                    .whereEqualTo("user_id", mUserId)
                    .whereEqualTo("is_deleted", false)
                    .orderBy("created_at", Query.Direction.DESCENDING);
            // After the first page, the query resumes just past the last document that was loaded.
            if (mStartAfter != null) {
                query = query.startAfter(mStartAfter);
            }
            // hideLoading gets the task's exception, which is null on success. refreshList runs
            // whether or not the task succeeded.
            query.limit(18L).get().addOnCompleteListener(task -> {
                hideLoading(task.getException());
                if (task.isSuccessful()) {
                    for (DocumentSnapshot document : task.getResult().getDocuments()) {
                        try {
                            // A document that fails to convert is logged and skipped, and the
                            // cursor advances only over documents that did convert.
                            ShopItemInfo info = document.toObject(ShopItemInfo.class);
                            if (info != null) {
                                mItemList.add(info);
                                mStartAfter = document;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A short page marks the end. For example, a full page of 18 keeps the cursor
                    // for the next scroll, while a page of 7 sets it to null and stops further
                    // loads.
                    if (task.getResult().getDocuments().size() < 18) {
                        mStartAfter = null;
                    }
                }
                refreshList();
            });
        }
    }


    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_profile_shop_item, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            final ShopItemInfo info = mItemList.get(position);
            // created_at is shown as a relative time through DateUtils.calculateBefore.
            holder.txtCreatedAt.setText(DateUtils.calculateBefore(mContext, info.created_at, true));
            holder.txtItemName.setText(info.item_name);
            holder.txtItemDescription.setText(info.item_description);
            holder.txtItemAddress.setText(info.item_address);
            holder.txtDistance.setText(LocationUtils.getDistance(info.item_location));
            // thumbnail_url is preferred; otherwise the first entry of media_list is used; with
            // neither, an empty string is passed to showImage.
            String thumbnail = "";
            if (TextUtils.isEmpty(info.thumbnail_url)) {
                if (info.media_list.size() > 0) {
                    thumbnail = info.media_list.get(0);
                }
            } else {
                thumbnail = info.thumbnail_url;
            }
            // Only the top row uses the large card; every other row shows the small one, and the
            // unused card is hidden either way.
            if (position == 0) {
                holder.cardViewLargeThumbnail.setVisibility(View.VISIBLE);
                holder.cardViewSmallThumbnail.setVisibility(View.GONE);
                showImage(thumbnail, holder.imgLargeThumbnail, false, 0);
            } else {
                holder.cardViewLargeThumbnail.setVisibility(View.GONE);
                holder.cardViewSmallThumbnail.setVisibility(View.VISIBLE);
                showImage(thumbnail, holder.imgSmallThumbnail, false);
            }

            float reviewPoint = Utils.getShopReviewPoint(info);
            // The score is formatted to one decimal in the device locale; for example, 3.66
            // becomes "3.7".
            holder.txtReviewPoint.setText(String.format(Locale.getDefault(), "%.1f", reviewPoint));
            holder.txtReviewCount.setText(String.format(Locale.getDefault(), "%s %s", ParseUtils.getDecimalFormat(info.review_count), getString(R.string.reviews)));
            setReviewPointImage(holder.imgReviewPoints, reviewPoint);

            // item_discount is a fraction of the price. For example, a price of 100 with a
            // discount of 0.25 shows 100 struck through, next to 75.
            if (info.item_price > 0) {
                holder.txtPrice.setVisibility(View.VISIBLE);
                holder.txtPrice.setText(CurrencyUtils.getCurrencyFormat(info.item_price, 1));
                holder.txtDiscountedPrice.setText(CurrencyUtils.getCurrencyFormat(info.item_price * (1 - info.item_discount), 1));
                holder.txtPrice.setPaintFlags(holder.txtPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.txtPrice.setVisibility(View.GONE);
                // A free item hides the original price and shows a formatted zero as the price to
                // pay.
                holder.txtDiscountedPrice.setText(CurrencyUtils.getCurrencyFormat(0.0F, 1));
            }

            if (info.item_discount > 0) {
                holder.txtDiscount.setVisibility(View.VISIBLE);
                // The fraction becomes a whole percent by truncation, so 0.25 shows "25%" and
                // 0.125 shows "12%".
                holder.txtDiscount.setText(String.format(Locale.getDefault(), "%d%% %s", (int) (info.item_discount * 100), getString(R.string.discount)));
            } else {
                holder.txtDiscount.setVisibility(View.GONE);
            }

            holder.layoutHolder.setOnClickListener(v -> gotoShopItemDetailActivity(info));
        }

        @Override
        public int getItemCount() {
            return mItemList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;

            CardView cardViewLargeThumbnail, cardViewSmallThumbnail;
            ImageView imgLargeThumbnail, imgSmallThumbnail;
            TextView txtCreatedAt, txtItemName, txtItemDescription, txtItemAddress, txtDistance, txtPrice, txtDiscountedPrice, txtDiscount;
            TextView txtReviewPoint, txtReviewCount;
            /**
             * The five star views are handed to setReviewPointImage together with the score.
             */
            ImageView[] imgReviewPoints = new ImageView[5];

            MyViewHolder(View view) {
                super(view);
                layoutHolder = view.findViewById(R.id.layoutHolder);
                cardViewLargeThumbnail = view.findViewById(R.id.cardViewLargeThumbnail);
                cardViewSmallThumbnail = view.findViewById(R.id.cardViewSmallThumbnail);
                imgLargeThumbnail = view.findViewById(R.id.imgLargeThumbnail);
                imgSmallThumbnail = view.findViewById(R.id.imgSmallThumbnail);
                txtCreatedAt = view.findViewById(R.id.txtCreatedAt);
                txtItemName = view.findViewById(R.id.txtItemName);
                txtItemDescription = view.findViewById(R.id.txtItemDescription);
                txtItemAddress = view.findViewById(R.id.txtItemAddress);
                txtDistance = view.findViewById(R.id.txtDistance);
                txtPrice = view.findViewById(R.id.txtPrice);
                txtDiscountedPrice = view.findViewById(R.id.txtDiscountedPrice);
                txtDiscount = view.findViewById(R.id.txtDiscount);
                txtReviewPoint = view.findViewById(R.id.txtReviewPoint);
                txtReviewCount = view.findViewById(R.id.txtReviewCount);

                imgReviewPoints[0] = view.findViewById(R.id.imgReviewPoint1);
                imgReviewPoints[1] = view.findViewById(R.id.imgReviewPoint2);
                imgReviewPoints[2] = view.findViewById(R.id.imgReviewPoint3);
                imgReviewPoints[3] = view.findViewById(R.id.imgReviewPoint4);
                imgReviewPoints[4] = view.findViewById(R.id.imgReviewPoint5);
            }
        }
    }
}
