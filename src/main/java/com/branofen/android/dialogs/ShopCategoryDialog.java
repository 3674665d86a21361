/*
 * Lets the user pick up to two shop categories from six built-in entries plus entries loaded from
 * the Firestore collection "shop_category", or type a new one. Firestore is read in pages of 18
 * with item_count above 0, highest count first. refreshList merges each page by name, updating
 * counts of known entries and appending new ones. mStartAfter holds the last document of the
 * previous page and is reset to null when a page comes back short. OK adds any typed name to
 * mSelectedSet and Cancel sets it to null, so a caller reading the field after dismissal can tell
 * the two apart.
 */
package com.branofen.android.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.global.UiUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.structures.ShopCategoryInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ShopCategoryDialog extends Dialog {

	private BaseActivity mActivity;

	/**
	 * Public result of the dialog: holds the chosen names after OK and is null after Cancel.
	 */
	public HashSet<String> mSelectedSet = new HashSet<>();
	private List<ShopCategoryInfo> mCategoryList = new ArrayList<>();
	private MyAdapter mAdapter = new MyAdapter();
	/**
	 * Paging cursor. When null, the next query starts from the top of the ordering.
	 */
	private DocumentSnapshot mStartAfter = null;

	public ShopCategoryDialog(BaseActivity activity) {
		super(activity);
		mActivity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (getWindow() != null) {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_1;
		}
		setContentView(R.layout.dialog_shop_item_category);
		setCancelable(true);

		initView();
	}

	private void initView() {
		mCategoryList.clear();
		mCategoryList.add(new ShopCategoryInfo("Freizeit & Events", R.drawable.ic_shop_event));
		mCategoryList.add(new ShopCategoryInfo("Beauty & Wellness", R.drawable.ic_shop_beauty));
		mCategoryList.add(new ShopCategoryInfo("Restaurants", R.drawable.ic_shop_restaurant));
		mCategoryList.add(new ShopCategoryInfo("Shopping", R.drawable.ic_shop_shopping));
		mCategoryList.add(new ShopCategoryInfo("Hotels & Reisen", R.drawable.ic_shop_hotel));
		mCategoryList.add(new ShopCategoryInfo("Gesundheit & Fitness", R.drawable.ic_shop_fitness));

		RecyclerView recyclerView = UiUtils.setupRecyclerView((RecyclerView) findViewById(R.id.recyclerView));
		recyclerView.setLayoutManager(new MyLinearLayoutManager(mActivity));
		recyclerView.setAdapter(mAdapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// ** Load more

				boolean isLastItemVisible = !recyclerView.canScrollVertically(1);
				// Loads more only once at least one full page of 18 rows is listed and the list
				// cannot scroll further down.
				if (mAdapter.getItemCount() >= 18 && isLastItemVisible) {
					getShopCategoryListTask();
				}
			}
		});

		findViewById(R.id.btnOK).setOnClickListener(v -> {
			String newCategory = mActivity.getTextFromView(findViewById(R.id.editCategory));
			if (!TextUtils.isEmpty(newCategory)) {
				// A typed name is added even when two categories are already selected, so the
				// result can hold three.
				mSelectedSet.add(newCategory);
			}
			dismiss();
		});
		findViewById(R.id.btnCancel).setOnClickListener(v -> {
			mSelectedSet = null;
			dismiss();
		});

		getShopCategoryListTask();
	}

	/**
	 * Returns false when a load-more spinner is already showing, so repeated scroll events do not
	 * start duplicate page requests. A first-page load always proceeds.
	 */
	private boolean showLoading() {
		if (mStartAfter == null) {
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		} else {
			if (findViewById(R.id.progressBarLoadingMore).getVisibility() == View.VISIBLE) {
				return false;
			}
			findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);
		}
		return true;
	}

	/**
	 * Called on both success and failure. A non-null exception's message is shown as a toast.
	 */
	private void hideLoading(Exception exception) {
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		findViewById(R.id.progressBarLoadingMore).setVisibility(View.GONE);

		if (exception != null) {
			mActivity.showToast(exception.getLocalizedMessage());
		}
	}

	/**
	 * Matches entries by category name. For example, a loaded "Restaurants" with count 7 updates
	 * the built-in row's count, while an unknown name is appended at the end.
	 */
	private void refreshList(List<ShopCategoryInfo> newList) {

		for (ShopCategoryInfo newItem : newList) {
			int index = -1;
			for (int i = 0; i < mCategoryList.size(); i ++) {
				if (mCategoryList.get(i).category.equals(newItem.category)) {
					index = i;
					break;
				}
			}

			if (index == -1) {
				mCategoryList.add(newItem);
			} else {
				mCategoryList.get(index).item_count = newItem.item_count;
			}
		}

		mAdapter.notifyDataSetChanged();
	}

	private void getShopCategoryListTask() {
		// Only warns when offline; the query is still attempted.
		if (!Utils.isConnectingToInternet(mActivity)) {
			mActivity.showToast(R.string.fui_no_internet);
		}

		// A null cursor with more than the six built-ins listed means an earlier page came back
		// short, so there is nothing more to fetch.
		if (mStartAfter == null && mCategoryList.size() > 6) return;
		if (!showLoading()) return;

		Query query = mActivity.mFirebaseFirestore.collection("shop_category")
				.whereGreaterThan("item_count", 0)
				.orderBy("item_count", Query.Direction.DESCENDING);
		if (mStartAfter != null) {
			query = query.startAfter(mStartAfter);
		}
		// 18 matches both the scroll threshold and the short-page check below.
		query = query.limit(18);
		query.get().addOnCompleteListener(task -> {
			hideLoading(task.getException());

			if (task.isSuccessful()) {
				List<ShopCategoryInfo> newCategoryList = new ArrayList<>();

				for (DocumentSnapshot document : task.getResult().getDocuments()) {
					try {
						ShopCategoryInfo categoryInfo = document.toObject(ShopCategoryInfo.class);
						if (categoryInfo != null) {
							newCategoryList.add(categoryInfo);

							// The cursor advances only over documents that parsed, so a failing
							// last document leaves it on the previous one.
							mStartAfter = document;
						}
					} catch (Exception e) {e.printStackTrace();}
				}

				if (task.getResult().getDocuments().size() < 18) {
					mStartAfter = null;
				}

				refreshList(newCategoryList);
			}
		});
	}

	private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
		class MyViewHolder extends RecyclerView.ViewHolder {

			LinearLayout layoutHolder;
			ImageView imgSelect, imgIcon;
			TextView txtCategoryName, txtItemCount;

			MyViewHolder(View view) {
				super(view);
				layoutHolder = view.findViewById(R.id.layoutHolder);
				imgSelect = view.findViewById(R.id.imgSelect);
				imgIcon = view.findViewById(R.id.imgIcon);
				txtCategoryName = view.findViewById(R.id.txtCategoryName);
				txtItemCount = view.findViewById(R.id.txtItemCount);
			}
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_shop_category, parent, false);
			return new MyViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, int position) {
			final ShopCategoryInfo info = mCategoryList.get(position);

			// The check mark reflects whether the name is currently in mSelectedSet.
			holder.imgSelect.setImageResource(mSelectedSet.contains(info.category) ? R.drawable.ic_selected : R.drawable.ic_selected_gray);
			holder.imgIcon.setImageResource(info.icon_res_id);
			holder.txtCategoryName.setText(info.category);

			holder.layoutHolder.setOnClickListener(v -> {

				if (mSelectedSet.contains(info.category)) {
					mSelectedSet.remove(info.category);
				} else {
					// Caps taps at two selections; a third tap only shows a toast.
					if (mSelectedSet.size() < 2) {
						mSelectedSet.add(info.category);
					} else {
						mActivity.showToast(R.string.alert_only_select_2_categories_in_max);
					}
				}

				holder.imgSelect.setImageResource(mSelectedSet.contains(info.category) ? R.drawable.ic_selected : R.drawable.ic_selected_gray);
				// Once two are chosen, the new-category input is hidden with INVISIBLE, which
				// keeps its space in the layout.
				findViewById(R.id.layoutNewCategory).setVisibility(mSelectedSet.size() >= 2 ? View.INVISIBLE : View.VISIBLE);
			});

			mActivity.setTextOnView(holder.txtItemCount, info.item_count);
		}

		@Override
		public int getItemCount() {
			return mCategoryList.size();
		}
	}
}
