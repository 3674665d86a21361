/*
 * Lists the signed-in user's own shop items from the Firestore "shop_item" collection, newest
 * first, paging 18 documents at a time. One cache, mItemList, is appended to by
 * getMyShopItemListTask and read directly by the adapter, and the cursor field mStartAfter marks
 * where the next page starts. Loading starts from initView, swipe-to-refresh, a tap on the
 * empty-state text and reaching the bottom of the list. Approved items show rating, review count
 * and sold/total quantity; other items show an under-review label.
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
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.ShopItemInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyShopItemListActivity extends BaseActivity {
    private MyAdapter mAdapter = new MyAdapter();
    private List<ShopItemInfo> mItemList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_shop_item_list);

        commonInit();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.my_cupons));

        // Leaves when not logged in, before any listener or query is set up.
        if(isLoggedIn(true) == false) {
            activityFinish();
            return;
        }

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Enables swipe-to-refresh only when there are no rows or the first laid-out row's
                // top is at or below the list's top edge. Pulling down mid-list then scrolls
                // instead of reloading.
                int topRowVerticalPosition = recyclerView.getChildCount() == 0 ? 0 : recyclerView.getChildAt(0).getTop();
                mWaveSwipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);

                // With fewer rows than a full page of 18, nothing more can be paged in. Otherwise,
                // reaching the bottom requests the next page.
                if(mAdapter.getItemCount() < 18) {
                    return;
                }

                if(recyclerView.canScrollVertically(1) == false) {
                    getMyShopItemListTask();
                }
            }
        });

        mWaveSwipeRefreshLayout.setOnRefreshListener(this::reloadData);

        findViewById(R.id.txtNoData).setOnClickListener((view) -> {
            reloadData();
        });

        // Starts the first load.
        reloadData();
    }

    /**
     * Clearing the cursor and the list lets the guard in getMyShopItemListTask pass the first page
     * through. The adapter is notified at once because it reads mItemList directly and must not
     * keep positions that no longer exist.
     */
    private void reloadData() {
        mStartAfter = null;
        mItemList.clear();
        mAdapter.notifyDataSetChanged();

        getMyShopItemListTask();
    }

    /**
     * Switches between the empty-state text and the list. It runs after every request, whether it
     * succeeded or failed.
     */
    private void refreshList() {
        if(mItemList.isEmpty() == true) {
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

    /**
     * Only shows a warning when offline; the request is still attempted. A null cursor with rows
     * already loaded means the last page was short, so the method returns without querying.
     */
    private void getMyShopItemListTask() {
        if(Utils.isConnectingToInternet(this) == false) {
            showToast(R.string.fui_no_internet);
        }

        if(mStartAfter == null && mItemList.size() > 0) {
            return;
        }

        // When showLoading returns false, no request is sent.
        if( showLoading(mStartAfter) == false ) {
            return;
        }

        Query query = mFirebaseFirestore.collection("shop_item").whereEqualTo("user_id", Global.myId).orderBy("created_at", Query.Direction.DESCENDING);
        if(mStartAfter != null) {
            query = query.startAfter(mStartAfter);
        }

        // hideLoading is called before the result is checked. Each converted document is appended
        // and becomes the cursor; documents that fail to convert are logged and skipped. A page
        // shorter than 18 clears the cursor to mark the end. refreshList runs even after a failure
        // and shows the empty-state text if nothing was loaded.
        query.limit(18).get().addOnCompleteListener((task)->{
            hideLoading(task.getException());

            if(task.isSuccessful()) {
                for(DocumentSnapshot document: task.getResult().getDocuments()) {
                    try {
                        ShopItemInfo itemInfo = document.toObject(ShopItemInfo.class);
                        if(itemInfo != null) {
                            mItemList.add(itemInfo);

                            mStartAfter = document;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(task.getResult().getDocuments().size() < 18) {
                    mStartAfter = null;
                }
            }

            refreshList();
        });
    }


    /**
     * Reads mItemList directly instead of keeping its own copy, so every change to that list must
     * be followed by a notify call. Tapping a row stores that item as the current one and opens
     * ShopDashboardActivity with EXTRA_SHOW_BOOM set.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder>
    {
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_my_shop_item, viewGroup, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
            ShopItemInfo info = mItemList.get(i);
            // Uses thumbnail_url when it is set, else the first media_list entry. With neither, no
            // image is loaded for the row.
            if(TextUtils.isEmpty(info.thumbnail_url) == true) {
                if(info.media_list.size() > 0) {
                    showImage(info.media_list.get(0), myViewHolder.imgThumbnail, false);
                }
            } else {
                showImage(info.thumbnail_url, myViewHolder.imgThumbnail, false);
            }

            myViewHolder.txtItemName.setText(info.item_name);
            myViewHolder.txtCreatedAt.setText(DateUtils.convertDateTime(info.created_at));

            // Only approved items show ratings and sales; unapproved items show the under-review
            // label instead.
            if(info.is_approved == true) {
                myViewHolder.layoutReviews.setVisibility(View.VISIBLE);
                myViewHolder.txtPrices.setVisibility(View.VISIBLE);
                myViewHolder.txtUnderReview.setVisibility(View.GONE);

                float reviewPoint = Utils.getShopReviewPoint(info);

                setReviewPointImage(myViewHolder.imgReviewPoints, reviewPoint);

                // Shows one decimal place in the device locale, so a score of 3.96 shows as 4.0.
                // Locales that use a comma separator show a comma.
                myViewHolder.txtReviewPoint.setText(String.format(Locale.getDefault(), "%.1f", reviewPoint));
                myViewHolder.txtReviewCount.setText(String.format(Locale.getDefault(), "%s %s", ParseUtils.getDecimalFormat(info.review_count), getString(R.string.reviews)));

                // Shown as sold / total, for example 3 / 20.
                myViewHolder.txtPrices.setText(String.format(Locale.getDefault(), "%s / %s", ParseUtils.getDecimalFormat(info.sold_quantity), ParseUtils.getDecimalFormat(info.total_quantity)));
            } else {
                myViewHolder.layoutReviews.setVisibility(View.GONE);
                myViewHolder.txtPrices.setVisibility(View.GONE);
                myViewHolder.txtUnderReview.setVisibility(View.VISIBLE);
            }

            myViewHolder.layoutHolder.setOnClickListener((view) -> {
                PaperUtils.setCurShopItemInfo(info);

                Intent intent = new Intent(mContext, ShopDashboardActivity.class);
                intent.putExtra("EXTRA_SHOW_BOOM", true);
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return mItemList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            ImageView imgThumbnail;
            TextView txtItemName;
            LinearLayout layoutReviews;
            /**
             * The five rating star images, filled in order from imgReviewPoint1 to imgReviewPoint5
             * in the constructor and passed together to setReviewPointImage.
             */
            ImageView[] imgReviewPoints = new ImageView[5];
            TextView txtReviewPoint;
            TextView txtReviewCount;
            TextView txtPrices;
            TextView txtUnderReview;
            TextView txtCreatedAt;


            public MyViewHolder(View itemView) {
                super(itemView);

                layoutHolder = (LinearLayout) itemView.findViewById(R.id.layoutHolder);
                imgThumbnail = (ImageView) itemView.findViewById(R.id.imgThumbnail);
                txtItemName = (TextView) itemView.findViewById(R.id.txtItemName);
                layoutReviews = (LinearLayout) itemView.findViewById(R.id.layoutReviews);
                txtReviewPoint = (TextView) itemView.findViewById(R.id.txtReviewPoint);
                txtReviewCount = (TextView) itemView.findViewById(R.id.txtReviewCount);
                txtPrices = (TextView) itemView.findViewById(R.id.txtPrices);
                txtUnderReview = (TextView) itemView.findViewById(R.id.txtUnderReview);
                txtCreatedAt = (TextView) itemView.findViewById(R.id.txtCreatedAt);


                imgReviewPoints[0] = (ImageView) itemView.findViewById(R.id.imgReviewPoint1);
                imgReviewPoints[1] = (ImageView) itemView.findViewById(R.id.imgReviewPoint2);
                imgReviewPoints[2] = (ImageView) itemView.findViewById(R.id.imgReviewPoint3);
                imgReviewPoints[3] = (ImageView) itemView.findViewById(R.id.imgReviewPoint4);
                imgReviewPoints[4] = (ImageView) itemView.findViewById(R.id.imgReviewPoint5);
            }
        }
    }
}
