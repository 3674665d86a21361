/*
 * Shows shop items near the user's chosen location as a paged list, plus a keyword search that
 * shows a second, separately paged list. Location mode asks Firestore for approved, undeleted,
 * unexpired items whose keyword_location equals a coarse "lat,long" key. Search mode asks for
 * items whose keyword_list contains the lowercase keyword. Each mode keeps its own list and
 * start-after cursor, and both pass their list to the same adapter through refreshList, while
 * mKeyword decides which mode the scroll and close handlers use. Organizers get an add button,
 * other users a cart button, and item owners get edit and delete on their own rows.
 */
package com.branofen.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.LocationUtils;
import com.branofen.android.global.MyTextWatcher;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.structures.ShopCartInfo;
import com.branofen.android.structures.ShopItemInfo;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShopItemListActivity extends BaseActivity implements MyActivityResultListener {
    /**
     * Static, so the loaded location list outlives this activity; initView shows it again without
     * querying when it is non-empty, and only reloadData clears it.
     */
    private static List<ShopItemInfo> mItemList = new ArrayList<>();
    /**
     * Results for mKeyword, cleared by doSearch before a new search's first page.
     */
    private List<ShopItemInfo> mSearchList = new ArrayList<>();
    private MyAdapter mAdapter;
    /**
     * Lowercased search term; empty means location mode, which the scroll listener and close
     * button check.
     */
    private String mKeyword = "";
    /**
     * Query key built by reloadData from the truncated device coordinates and matched exactly
     * against keyword_location.
     */
    private String mMyLocation = "";
    /**
     * Start-after cursor for the search query: the last parsed document of the previous page, or
     * null before the first page and after a short final page.
     */
    private DocumentSnapshot mStartAfter1 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_item_list);
        mAdapter = new MyAdapter();
        commonInit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The cart badge is only for logged-in users who are not organizers; the callback reads
        // the stored cart, hides the badge when it is empty and otherwise shows the formatted
        // count.
        if (isLoggedIn(false) && !Global.myInfo.is_organizer) {
            mApp.setShopCartListener(Global.myId, () -> {
                List<ShopCartInfo> shopCartList = PaperUtils.getShopCartList();
                if (shopCartList.isEmpty()) {
                    findViewById(R.id.txtShopCartCount).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.txtShopCartCount).setVisibility(View.VISIBLE);
                    setTextOnView(R.id.txtShopCartCount, Utils.getFormattedCount(shopCartList.size()));
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clears the application's cart listener field while this screen is paused; onResume
        // registers a new callback on every return.
        mApp.mGetShopCartListListener = null;
    }

    @Override
    public void initView() {
        // Both floating cards start hidden here, and the one matching the user's role is shown
        // further down.
        if (isLoggedIn(false)) {
            findViewById(R.id.cardViewAddShopItem).setVisibility(View.GONE);
            findViewById(R.id.cardViewMyShopCart).setVisibility(View.GONE);

            // hide the floating buttons while the soft keyboard is shown
            findViewById(R.id.layoutRoot).getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Rect rect = new Rect();
                findViewById(R.id.layoutRoot).getWindowVisibleDisplayFrame(rect);
                int screenHeight = findViewById(R.id.layoutRoot).getRootView().getHeight();
                // The keyboard height is the part of the root view below the visible frame, e.g. a
                // 2000 px screen with rect.bottom at 1200 gives 800.
                int keypadHeight = screenHeight - rect.bottom;

                // Over 15% of the screen counts as the keyboard being open: with the numbers
                // above, 800 > 300, so both cards hide.
                if (keypadHeight > screenHeight * 0.15) {
                    findViewById(R.id.cardViewAddShopItem).setVisibility(View.GONE);
                    findViewById(R.id.cardViewMyShopCart).setVisibility(View.GONE);
                } else {
                    // When the keyboard closes, only the card for the user's role comes back: add
                    // for organizers, cart for everyone else.
                    if (Global.myInfo.is_organizer) {
                        findViewById(R.id.cardViewAddShopItem).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.cardViewMyShopCart).setVisibility(View.VISIBLE);
                    }
                }
            });

            if (Global.myInfo.is_organizer) {
                findViewById(R.id.cardViewAddShopItem).setVisibility(View.VISIBLE);
                findViewById(R.id.cardViewAddShopItem).setOnClickListener(v -> gotoEditShopItemActivity(null));
            } else {
                findViewById(R.id.cardViewMyShopCart).setVisibility(View.VISIBLE);
                findViewById(R.id.cardViewMyShopCart).setOnClickListener(v -> {
                    Intent intent = new Intent(this, ShopCartListActivity.class);
                    startActivity(intent);
                });
            }
        } else {
            findViewById(R.id.cardViewAddShopItem).setVisibility(View.GONE);
            findViewById(R.id.cardViewMyShopCart).setVisibility(View.GONE);
        }

        ((EditText) findViewById(R.id.editKeyword)).addTextChangedListener(new MyTextWatcher() {
            @Override
            public void textWasChanged() {
                // Each edit runs a search; doSearch rejects terms under four characters and
                // returns to the location list when the field is empty.
                runOnUiThread(() -> doSearch());
            }
        });

        ((EditText) findViewById(R.id.editKeyword)).setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch();
                return true;
            }
            return false;
        });

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Top edge of the first visible row; it is negative once the list has scrolled
                // past its start, and pull-to-refresh is only enabled at the very top.
                int topRowVerticalPosition = recyclerView.getChildCount() == 0 ? 0 : recyclerView.getChildAt(0).getTop();
                mWaveSwipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);

                // More rows load only when at least one full page of 18 is shown and the list
                // cannot scroll further down; mKeyword picks which query gets its next page.
                if (mAdapter.getItemCount() >= 18 && !recyclerView.canScrollVertically(1)) {
                    if (TextUtils.isEmpty(mKeyword)) {
                        getShopItemListTask();
                    } else {
                        searchShopItemListTask();
                    }
                }
            }
        });

        findViewById(R.id.btnClose).setOnClickListener(v -> {
            // With no active search, close leaves the screen; otherwise it only clears the search
            // and shows the location list again.
            if (TextUtils.isEmpty(mKeyword)) {
                activityFinish();
            } else {
                setTextOnView(R.id.editKeyword, "");
                mKeyword = "";
                refreshList(mItemList);
            }
        });

        findViewById(R.id.btnSelectLocation).setOnClickListener(v -> {
            LocationUtils.showPlacePicker(this);
        });

        mWaveSwipeRefreshLayout.setOnRefreshListener(this::reloadData);
        findViewById(R.id.txtNoData).setOnClickListener(v -> reloadData());

        setMyActivityResultListener(this);

        // A non-empty static list from an earlier visit is shown as is; otherwise the first page
        // is fetched.
        if (mItemList.isEmpty()) {
            reloadData();
        } else {
            refreshList(mItemList);
        }
    }

    /**
     * Restarts location mode from its first page: clearing the cursor and mItemList together is
     * what lets getShopItemListTask query again.
     */
    private void reloadData() {
        setTextOnView(R.id.editKeyword, "");

        mStartAfter = null;
        mItemList.clear();
        mAdapter.notifyDataSetChanged();
        if (LocationUtils.getMyLocation()) {
            // Coordinates are cast to int, which truncates toward zero, e.g. 37.56, -122.41
            // becomes "37,-122", so every point in that one-degree cell shares the key.
            mMyLocation = String.format(Locale.ENGLISH, "%d,%d", (int) Global.locationInfo.location.getLatitude(), (int) Global.locationInfo.location.getLongitude());
            getShopItemListTask();
        } else { // ask the user to pick a location
            // Without a device location no query runs; the user is asked to pick a place instead.
            showConfirmDialog(R.string.confirm_choose_location, (dialog, id) -> {
                LocationUtils.showPlacePicker(this);
            }, null);
        }
    }

    private void doSearch() {
        hideKeyboard();

        String keyword = getTextFromView(R.id.editKeyword);
        // An empty field leaves search mode and shows the cached location list without any query.
        if (TextUtils.isEmpty(keyword)) {
            mKeyword = "";
            refreshList(mItemList);
            return;
        }
        // Terms under four characters are refused with a shake and a toast, and the current list
        // stays shown.
        if (keyword.length() < 4) {
            setShakeAnimation(R.id.editKeyword);
            showToast(String.format(getString(R.string.alert_min_characters), 4));
            return;
        }

        // The term is lowercased before it is used in the array-contains query on keyword_list;
        // the cursor and list are reset so paging starts over for the new term.
        mKeyword = keyword.toLowerCase();
        mStartAfter1 = null;
        mSearchList.clear();
        searchShopItemListTask();
    }

    /**
     * An empty list only shows the no-data text and leaves the adapter's previous list in place; a
     * non-empty list is handed to the adapter by reference and sorted in place.
     */
    private void refreshList(List<ShopItemInfo> itemList) {
        if (itemList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);
            mAdapter.setList(itemList);
        }
    }

    /**
     * A null item opens the editor empty for a new item; otherwise the item goes along as JSON
     * under EXTRA_JSON.
     */
    private void gotoEditShopItemActivity(final ShopItemInfo shopItemInfo) {
        Intent intent = new Intent(ShopItemListActivity.this, EditShopItemActivity.class);
        if (shopItemInfo != null) {
            Gson gson = new Gson();
            String strJson = gson.toJson(shopItemInfo);
            intent.putExtra("EXTRA_JSON", strJson);
        }
        // Request code 3014 is matched in onMyActivityResult to apply the edited item.
        startActivityForResult(intent, 3014);
    }

    @Override
    public void activityFinish() {
        ShopItemListActivity.this.finish();
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3014 && resultCode == Activity.RESULT_OK && data != null) {
            ShopItemInfo shopItemInfo = ParseUtils.parseJsonObject(data, ShopItemInfo.class);
            if (shopItemInfo != null) {
                // The adapter holds the very list object last given to refreshList, so removing or
                // replacing here also changes mItemList or mSearchList.
                List<ShopItemInfo> list = mAdapter.getList();

                for (int i=0; i<list.size(); i++) {
                    if (list.get(i).item_id.equals(shopItemInfo.item_id)) {
                        // An item that came back deleted or unapproved leaves the list; any other
                        // update replaces the row in place.
                        if (shopItemInfo.is_deleted || !shopItemInfo.is_approved) {
                            list.remove(i);
                        } else {
                            list.set(i, shopItemInfo);
                        }
                        // Only the first row with the same item_id is changed; an item not in the
                        // list, such as a newly added one, changes nothing.
                        refreshList(list);
                        break;
                    }
                }
            }
        } else if (requestCode == 2002 && resultCode == RESULT_OK) {
            // Request code 2002 with an OK result reloads the location list from its first page.
            reloadData();
        }
    }

    private void getShopItemListTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }

        // A null cursor with items already loaded means a short page ended the list, so no further
        // request is made.
        if (mStartAfter == null && mItemList.size() > 0) {
            return;
        }

        // The cursor is passed to showLoading, and nothing is fetched when it returns false.
        if (!showLoading(mStartAfter)) {
            return;
        }

        // Only approved, undeleted items in the current location cell whose item_end_at is still
        // in the future are fetched.
        Query query = mFirebaseFirestore.collection("shop_item")
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("is_approved", true)
                .whereEqualTo("keyword_location", mMyLocation)
                .whereGreaterThan("item_end_at", Timestamp.now());

        if (mStartAfter != null) {
            query = query.startAfter(mStartAfter);
        }
        // Pages hold at most 18 documents, the same number the scroll listener waits for before it
        // asks for more.
        query.limit(18).get().addOnCompleteListener(task -> {
            hideLoading(task.getException());

            if (task.isSuccessful()) {
                HashSet<String> userIdSet = new HashSet<>();
                for (DocumentSnapshot documentSnapshot : task.getResult().getDocuments()) {
                    try {
                        ShopItemInfo shopItemInfo = documentSnapshot.toObject(ShopItemInfo.class);
                        if (shopItemInfo != null) {
                            mItemList.add(shopItemInfo);
                            userIdSet.add(shopItemInfo.user_id);

                            // The shared item cache keyed by item_id gets the fresh copy; it is
                            // saved to storage once after the loop.
                            Global.shopItemMap.remove(shopItemInfo.item_id);
                            Global.shopItemMap.put(shopItemInfo.item_id, shopItemInfo);

                            // The cursor moves to the last document that parsed; documents that
                            // throw while mapping are logged and skipped.
                            mStartAfter = documentSnapshot;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A short page marks the end, e.g. 7 documents set the cursor to null, while a
                // full 18 keep it so the next scroll can ask again.
                if (task.getResult().getDocuments().size() < 18) {
                    mStartAfter = null;
                }

                // The list is only empty when nothing at all matched, and then the user is offered
                // a different location.
                if (mItemList.isEmpty()) {
                    showConfirmDialog(R.string.confirm_choose_location_again_for_no_cupon, (dialog, id) -> {
                        LocationUtils.showPlacePicker(this);
                    }, null);
                } else {
                    PaperUtils.saveShopItemMap();
                    refreshList(mItemList);

                    // User details for every poster on this page are fetched, and the rows are
                    // redrawn when they arrive so names and photos can appear.
                    mApp.getUserInfoTask(userIdSet, () -> mAdapter.notifyDataSetChanged());
                }
            }
        });
    }

    private void searchShopItemListTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }

        // Same end-of-results check as the location list, using the search cursor and list.
        if (mStartAfter1 == null && mSearchList.size() > 0) {
            return;
        }

        if (!showLoading(mStartAfter1)) {
            return;
        }

        // Search ignores location and item_end_at and sorts newest first; setList then sorts again
        // with the created-at comparator.
        Query query = mFirebaseFirestore.collection("shop_item")
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("is_approved", true)
                .whereArrayContains("keyword_list", mKeyword)
                .orderBy("created_at", Query.Direction.DESCENDING);
        if (mStartAfter1 != null) {
            query = query.startAfter(mStartAfter1);
        }
        query.limit(18).get().addOnCompleteListener(task -> {
            hideLoading(task.getException());

            if (task.isSuccessful()) {
                HashSet<String> userIdSet = new HashSet<>();
                for (DocumentSnapshot documentSnapshot : task.getResult().getDocuments()) {
                    try {
                        ShopItemInfo shopItemInfo = documentSnapshot.toObject(ShopItemInfo.class);
                        if (shopItemInfo != null) {
                            mSearchList.add(shopItemInfo);
                            userIdSet.add(shopItemInfo.user_id);

                            Global.shopItemMap.remove(shopItemInfo.item_id);
                            Global.shopItemMap.put(shopItemInfo.item_id, shopItemInfo);

                            mStartAfter1 = documentSnapshot;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (task.getResult().getDocuments().size() < 18) {
                    mStartAfter1 = null;
                }

                // The cache is saved and the list shown even when this page is empty, so a search
                // with no hits shows the no-data text.
                PaperUtils.saveShopItemMap();
                refreshList(mSearchList);

                mApp.getUserInfoTask(userIdSet, () -> mAdapter.notifyDataSetChanged());
            }
        });
    }

    /**
     * Deleting is done by a callable function with is_deleted set to true rather than by writing
     * the document directly.
     */
    private void deleteShopItemInfoTask(String item_id) {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        if (!isLoggedIn(false)) {
            return;
        }

        Map<String, Object> map = new HashMap<>();
        // The payload carries the caller's id, the item id and the deleted flag.
        map.put("user_id", Global.myId);
        map.put("item_id", item_id);
        map.put("is_deleted", true);

        showProgressDialog();
        mApp.callFunctionTask("editShopItem", map, (success, object) -> {
            hideProgressDialog();

            if (success) {
                // On success the first matching entry is removed from mItemList and that list is
                // shown again.
                for (int i=0; i<mItemList.size(); i++) {
                    if (mItemList.get(i).item_id.equals(item_id)) {
                        mItemList.remove(i);
                        break;
                    }
                }
                refreshList(mItemList);
            }
        });
    }

    /**
     * Binds one card per shop item; its list is whatever refreshList last handed over, not a copy.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        private List<ShopItemInfo> list = new ArrayList<>();

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_shop_item_list, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyAdapter.MyViewHolder holder, int position) {
            final ShopItemInfo shopItemInfo = list.get(position);
            // User info comes from local storage; when none is stored, the name and photo are not
            // set on this row.
            UserInfo userInfo = PaperUtils.getUserInfo(shopItemInfo.user_id);
            if (userInfo != null) {
                holder.txtUserName.setText(userInfo.user_name);

                // The thumbnail is preferred, with the full profile photo as fallback.
                String strThumbnailUrl = !TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.thumbnail_url : userInfo.profile_photo_url;
                showImage(strThumbnailUrl, holder.imgProfile, true);
            }
            holder.layoutProfile.setOnClickListener(view -> gotoProfileActivity(shopItemInfo.user_id));

            holder.txtCreatedAt.setText(DateUtils.calculateBefore(mContext, shopItemInfo.created_at, true));
            holder.txtItemName.setText(shopItemInfo.item_name);
            holder.txtItemDescription.setText(shopItemInfo.item_description);
            holder.txtItemAddress.setText(shopItemInfo.item_address);
            // The distance is worked out from the item's stored location.
            holder.txtDistance.setText(LocationUtils.getDistance(shopItemInfo.item_location));

            // The item's thumbnail is shown if set, else its first media entry; with neither, no
            // image is loaded.
            if (TextUtils.isEmpty(shopItemInfo.thumbnail_url)) {
                if (shopItemInfo.media_list.size() > 0) {
                    String strThumbnailUrl = shopItemInfo.media_list.get(0);
                    showImage(strThumbnailUrl, holder.imgThumbnail, false);
                }
            } else {
                String strThumbnailUrl = shopItemInfo.thumbnail_url;
                showImage(strThumbnailUrl, holder.imgThumbnail, false);
            }

            float review_point = Utils.getShopReviewPoint(shopItemInfo);
            holder.txtReviewPoint.setText(String.format(Locale.getDefault(), "%.1f", review_point));
            holder.txtReviewCount.setText(String.format(Locale.getDefault(), "%s %s", ParseUtils.getDecimalFormat(shopItemInfo.review_count), getString(R.string.reviews)));
            setReviewPointImage(holder.imgReviewPoints, review_point);

            // With a price, the original is shown struck through next to the discounted one, e.g.
            // price 100 with discount 0.25 shows 100 crossed out and 75.
            if (shopItemInfo.item_price > 0) {
                holder.txtPrice.setVisibility(View.VISIBLE);
                holder.txtPrice.setText(CurrencyUtils.getCurrencyFormat(shopItemInfo.item_price, 1));
                holder.txtDiscountedPrice.setText(CurrencyUtils.getCurrencyFormat(shopItemInfo.item_price * (1 - shopItemInfo.item_discount), 1));
                holder.txtPrice.setPaintFlags(holder.txtPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.txtPrice.setVisibility(View.GONE);
                holder.txtDiscountedPrice.setText(CurrencyUtils.getCurrencyFormat(0.0F, 1));
            }

            // The discount is a fraction shown as a whole percent, e.g. 0.25 gives "25% discount";
            // the cast drops any fraction of a percent.
            if (shopItemInfo.item_discount > 0) {
                holder.txtDiscount.setVisibility(View.VISIBLE);
                holder.txtDiscount.setText(String.format(Locale.getDefault(), "%d%% %s", (int)(shopItemInfo.item_discount * 100), getString(R.string.discount)));
            } else {
                holder.txtDiscount.setVisibility(View.GONE);
            }

            // Edit and delete buttons appear only on items posted by the current user, and delete
            // asks for confirmation first.
            if (isMe(shopItemInfo.user_id)) {
                holder.btnEdit.setVisibility(View.VISIBLE);
                holder.btnDelete.setVisibility(View.VISIBLE);

                holder.btnEdit.setOnClickListener(view -> {
                    gotoEditShopItemActivity(shopItemInfo);
                });
                holder.btnDelete.setOnClickListener(view -> {
                    showConfirmDialog(R.string.confirm_delete, (dialog, id) -> {
                        deleteShopItemInfoTask(shopItemInfo.item_id);
                    }, null);
                });
            } else {
                holder.btnEdit.setVisibility(View.GONE);
                holder.btnDelete.setVisibility(View.GONE);
            }

            holder.layoutHolder.setOnClickListener(view -> gotoShopItemDetailActivity(shopItemInfo));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public List<ShopItemInfo> getList() {
            return this.list;
        }

        /**
         * Sorts the caller's list in place, so the source list is reordered as well.
         */
        public void setList(List<ShopItemInfo> list) {
            Collections.sort(list, new ShopItemInfo.createdAtComparator());

            this.list = list;
            notifyDataSetChanged();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            LinearLayout layoutProfile;
            ImageView imgProfile;
            ImageView imgThumbnail;
            TextView txtUserName, txtCreatedAt;
            TextView txtItemName, txtItemDescription, txtItemAddress, txtDistance, txtPrice, txtDiscountedPrice, txtDiscount;
            TextView txtReviewPoint, txtReviewCount;
            AppCompatImageButton btnEdit, btnDelete;
            /**
             * The five star images in order, filled by setReviewPointImage from the review point.
             */
            ImageView[] imgReviewPoints = new ImageView[5];

            MyViewHolder(View itemView) {
                super(itemView);

                layoutHolder = itemView.findViewById(R.id.layoutHolder);
                layoutProfile = itemView.findViewById(R.id.layoutProfile);
                imgProfile = itemView.findViewById(R.id.imgProfile);
                imgThumbnail = itemView.findViewById(R.id.imgThumbnail);
                txtUserName = itemView.findViewById(R.id.txtUserName);
                txtCreatedAt = itemView.findViewById(R.id.txtCreatedAt);
                txtItemName = itemView.findViewById(R.id.txtItemName);
                txtItemDescription = itemView.findViewById(R.id.txtItemDescription);
                txtItemAddress = itemView.findViewById(R.id.txtItemAddress);
                txtDistance = itemView.findViewById(R.id.txtDistance);
                txtPrice = itemView.findViewById(R.id.txtPrice);
                txtDiscountedPrice = itemView.findViewById(R.id.txtDiscountedPrice);
                txtDiscount = itemView.findViewById(R.id.txtDiscount);
                txtReviewPoint = itemView.findViewById(R.id.txtReviewPoint);
                txtReviewCount = itemView.findViewById(R.id.txtReviewCount);
                btnEdit = itemView.findViewById(R.id.btnEdit);
                btnDelete = itemView.findViewById(R.id.btnDelete);
                imgReviewPoints[0] = itemView.findViewById(R.id.imgReviewPoint1);
                imgReviewPoints[1] = itemView.findViewById(R.id.imgReviewPoint2);
                imgReviewPoints[2] = itemView.findViewById(R.id.imgReviewPoint3);
                imgReviewPoints[3] = itemView.findViewById(R.id.imgReviewPoint4);
                imgReviewPoints[4] = itemView.findViewById(R.id.imgReviewPoint5);
            }
        }
    }
}
