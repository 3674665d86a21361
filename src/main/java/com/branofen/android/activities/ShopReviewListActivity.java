/*
 * Shows a shop item's reviews newest first, loaded from Firestore in pages of 18, with the average
 * point and the review count at the top. The item arrives as JSON in the intent. When a price id
 * and name also arrive, the add-review dialog opens at once, and a new review is put at the top
 * while the item's totals are updated and returned as the result. getShopReviewListTask extends
 * mReviewList from the mStartAfter cursor, reloadData resets both, and buyer info is fetched
 * before each page is drawn. The adapter reads mReviewList directly.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.dialogs.AddShopReviewDialog;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.ShopItemInfo;
import com.branofen.android.structures.ShopPriceInfo;
import com.branofen.android.structures.ShopReviewInfo;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class ShopReviewListActivity extends BaseActivity {

    /**
     * Parsed from the intent in initView; its review sum and count are raised locally when a
     * review is added here.
     */
    private ShopItemInfo    mItemInfo           = null;
    /**
     * Set only when the intent names a price; without it the add-review dialog never opens.
     */
    private ShopPriceInfo   mPriceInfo          = null;
    private List<ShopReviewInfo> mReviewList    = new ArrayList<>();
    private MyAdapter       mAdapter            = new MyAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_review_list);
        commonInit();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.reviews));

        Intent intent = getIntent();
        mItemInfo = ParseUtils.parseJsonObject(intent, ShopItemInfo.class);
        // If parsing yields no item, the screen closes with a toast.
        if (mItemInfo == null) {
            showToast(R.string.invalid_info);
            activityFinish();
            return;
        }

        String id = intent.getStringExtra("EXTRA_ID");
        String name = intent.getStringExtra("EXTRA_NAME");
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {
            mPriceInfo = new ShopPriceInfo();
            mPriceInfo.price_id = id;
            mPriceInfo.price_name = name;
            // Tapping the summary reopens the dialog until a review has been added.
            findViewById(R.id.layoutReviews).setOnClickListener(v -> showAddShopReviewDialog());
            showAddShopReviewDialog();
        }

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // load the next page once the bottom of the list is reached
                if (mAdapter.getItemCount() >= 18 && !recyclerView.canScrollVertically(1))
                    getShopReviewListTask();
            }
        });
        mWaveSwipeRefreshLayout.setOnRefreshListener(this::reloadData);
        findViewById(R.id.txtNoData).setOnClickListener(v -> reloadData());

        // The summary is first drawn from the totals in the intent's item, before any fetch.
        refreshReviews();
        reloadData();
    }

    private void reloadData() {
        // Clearing the cursor and the list together makes the next fetch load the first page.
        mStartAfter = null;
        mReviewList.clear();
        mAdapter.notifyDataSetChanged();
        getShopReviewListTask();
    }

    private void refreshList() {
        if (mReviewList.isEmpty()) {
            // With no reviews the list is swapped for the no-data text, which can be tapped to
            // reload.
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void refreshReviews() {
        float point = Utils.getShopReviewPoint(mItemInfo);
        // Example: an average of 4.25 over 12 reviews is shown as "4.3 / 12", with the default
        // locale's decimal mark.
        setTextOnView(R.id.txtReviews, String.format(Locale.getDefault(), "%.1f / %s", point, ParseUtils.getDecimalFormat(mItemInfo.review_count)));
        setReviewPointImage(
            new ImageView[] {
                findViewById(R.id.imgReviewPoint1),
                findViewById(R.id.imgReviewPoint2),
                findViewById(R.id.imgReviewPoint3),
                findViewById(R.id.imgReviewPoint4),
                findViewById(R.id.imgReviewPoint5) },
            point);
    }

    private void showAddShopReviewDialog() {
        if (mPriceInfo == null) return;

        AddShopReviewDialog dialog = new AddShopReviewDialog(this, mItemInfo.item_id, mPriceInfo, info -> {
            // The new review goes first, matching the newest-first order of the query.
            mReviewList.add(0, info);
            refreshList();
            // The point sum and the count change together before the summary is redrawn.
            mItemInfo.review_point_sum += info.review_point;
            mItemInfo.review_count ++;
            refreshReviews();

            Intent intent = new Intent();
            intent.putExtra("EXTRA_JSON", new Gson().toJson(mItemInfo));
            // The result carries the updated item as JSON, so the caller can refresh its totals.
            setResult(RESULT_OK, intent);
            findViewById(R.id.layoutReviews).setOnClickListener(null);
        });
        dialog.show();
    }

    @Override
    public void activityFinish() {
        finish();
    }

    private void getShopReviewListTask() {
        // Without a connection only a toast is shown; the request still goes ahead.
        if (!Utils.isConnectingToInternet(this))
            showToast(R.string.fui_no_internet);

        // A fetch runs for the first page (empty list) or when a cursor marks more pages. After a
        // short last page the cursor is null and the list is not empty, so scrolling loads nothing
        // more.
        if (mStartAfter != null || mReviewList.size() <= 0) {
            // When showLoading returns false the fetch is skipped.
            if (!showLoading(mStartAfter)) return;

            Query query = mFirebaseFirestore
                    .collection("shop_item").document(mItemInfo.item_id)
                    .collection("shop_review")
                    .orderBy("created_at", Query.Direction.DESCENDING);

            // Each later page starts after the last document of the page before.
            if (mStartAfter != null) query = query.startAfter(mStartAfter);

            query.limit(18)
                 .get()
                 .addOnCompleteListener(task -> {
                     HashSet<String> userSet = new HashSet<>();
                     if (task.isSuccessful()) {
                         List<DocumentSnapshot> documents = task.getResult().getDocuments();
                         for (DocumentSnapshot doc: documents) {
                             try {
                                 ShopReviewInfo info = doc.toObject(ShopReviewInfo.class);
                                 if (info != null) {
                                     mReviewList.add(info);
                                     // The cursor moves to the last document that parsed; a
                                     // document that fails to parse is skipped and does not move
                                     // it.
                                     mStartAfter = doc;
                                     userSet.add(info.user_id);
                                 }
                             } catch (Exception e) {
                                e.printStackTrace();
                             }
                         }

                         // A page shorter than 18 marks the end. Example: pages of 18, 18 and 7
                         // leave the cursor null after the third.
                         if (task.getResult().getDocuments().size() < 18) mStartAfter = null;
                     }
                     // This runs on failure too, with an empty set, so the loading indicator is
                     // always hidden (given the task's exception) and the list redrawn.
                     mApp.getUserInfoTask(userSet, () -> {
                         hideLoading(task.getException());
                         refreshList();
                     });
                 });
        }
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View mView = inflater.inflate(R.layout.row_shop_review, viewGroup, false);

            return new MyViewHolder(mView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {
            ShopReviewInfo info = mReviewList.get(i);

            UserInfo userInfo = PaperUtils.getUserInfo(info.user_id);
            // Photo, name and profile link are set only for users already in the cache.
            if (userInfo != null) {
                // The thumbnail is used when present, otherwise the full profile photo.
                String url = !TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.thumbnail_url : userInfo.profile_photo_url;
                showImage(url, myViewHolder.imgProfile, true);
                myViewHolder.txtUserName.setText(userInfo.user_name);
                myViewHolder.txtUserName.setSelected(true);

                myViewHolder.layoutProfile.setOnClickListener(v -> gotoProfileActivity(info.user_id));
            }

            myViewHolder.txtCreatedAt.setText(DateUtils.convertDateTime(info.created_at));
            setReviewPointImage(myViewHolder.imgReviewPoints, info.review_point);
            myViewHolder.txtPriceName.setText(info.price_name);
            myViewHolder.txtReviewMessage.setText(info.review_message);
        }

        @Override
        public int getItemCount() {
            return mReviewList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout    layoutProfile;
            private ImageView       imgProfile;
            private TextView        txtUserName;
            private TextView        txtCreatedAt;
            /**
             * One image per point star, filled in by setReviewPointImage.
             */
            private ImageView[]     imgReviewPoints = new ImageView[5];
            private TextView        txtPriceName;
            private TextView        txtReviewMessage;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                layoutProfile = itemView.findViewById(R.id.layoutProfile);
                imgProfile = itemView.findViewById(R.id.imgProfile);
                txtUserName = itemView.findViewById(R.id.txtUserName);
                txtCreatedAt = itemView.findViewById(R.id.txtCreatedAt);
                txtPriceName = itemView.findViewById(R.id.txtPriceName);
                txtReviewMessage = itemView.findViewById(R.id.txtReviewMessage);
                imgReviewPoints[0] = itemView.findViewById(R.id.imgReviewPoint1);
                imgReviewPoints[1] = itemView.findViewById(R.id.imgReviewPoint2);
                imgReviewPoints[2] = itemView.findViewById(R.id.imgReviewPoint3);
                imgReviewPoints[3] = itemView.findViewById(R.id.imgReviewPoint4);
                imgReviewPoints[4] = itemView.findViewById(R.id.imgReviewPoint5);
            }
        }
    }
}
