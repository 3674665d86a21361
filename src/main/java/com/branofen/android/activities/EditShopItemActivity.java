/*
 * Provides the screen that creates or edits a shop item (coupon) with its media, dates, location,
 * categories, text sections and a list of priced options. initView reads the item from the
 * launching intent; a null result means a new item. Media picks, crops and place picks come back
 * through onMyActivityResult and are kept in mItemInfo until save. The price form feeds addPrice
 * and editPrice, which share mSelectedPriceId and mDiscount with the discount popup. doSave
 * validates the fields in a fixed order, uploads any pending local media through uploadMediaTask,
 * then sends the item with setShopItemInfoTask.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.branofen.android.R;
import com.branofen.android.dialogs.ShopCategoryDialog;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.LocationUtils;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.listeners.MyRequestPermissionsResultListener;
import com.branofen.android.structures.ShopItemInfo;
import com.branofen.android.structures.ShopPriceInfo;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.Timestamp;
import com.google.gson.Gson;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.saeed.infiniteflow.lib.FinitePagerContainer;
import com.theartofdev.edmodo.cropper.CropImage;
import com.vdurmont.emoji.EmojiParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EditShopItemActivity extends BaseActivity implements MyActivityResultListener, MyRequestPermissionsResultListener {
    /**
     * Upper bound on uploaded plus pending media; refreshPhotoList hides the small add button once
     * the combined count reaches it.
     */
    private static final int MAX_MEDIA_COUNT    = 5;

    private ViewPager2 viewPager2;
    private PriceAdapter mPriceAdapter = new PriceAdapter();
    /**
     * Page the photo pager jumps to after each rebuild, so a newly added item is shown or the view
     * stays near a deleted one.
     */
    private int mSelectedMediaPosition = 0;
    /**
     * Empty while the price form is adding a new entry; holds a saved entry's price_id while that
     * entry is being edited, which makes addPrice replace rather than append.
     */
    private String mSelectedPriceId = "";

    /**
     * True when the intent carried an item; selects the edit strings, the backend function name
     * and the post-save cache update.
     */
    private boolean mIsEdit;
    /**
     * Picker-chosen start and end times, kept apart from the Timestamp fields until doSave copies
     * them back, so the pickers can compare against each other.
     */
    private Date mStartDate = null;
    private Date mEndDate = null;
    /**
     * Discount fraction used for the next price entry; 0.25 matches the "25%" label that addPrice
     * restores after each entry.
     */
    private float mDiscount = 0.25f;

    private ShopItemInfo mItemInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_shop_item);

        commonInit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While resumed, an item with an id listens for price list changes and reloads its saved
        // prices from the local cache when notified, keeping the prices edited here and the form.
        if (mItemInfo != null && !TextUtils.isEmpty(mItemInfo.item_id)) {
            showProgressDialog();

            mApp.setShopPriceListener(mItemInfo.item_id, () -> {
                hideProgressDialog();
                List<ShopPriceInfo> savedList = PaperUtils.getShopPriceList(mItemInfo.item_id);
                // Local entries with a price_id found in the reloaded list replace the saved copy,
                // and entries without an id are appended; an entry whose id is not in the reloaded
                // list is dropped. Example: saved [A, B], local [A', new] gives [A', B, new].
                for (ShopPriceInfo priceInfo : mItemInfo.priceList) {
                    int i = 0;
                    while (i < savedList.size() && !savedList.get(i).price_id.equals(priceInfo.price_id)) i++;
                    if (i < savedList.size()) savedList.set(i, priceInfo);
                    else if (TextUtils.isEmpty(priceInfo.price_id)) savedList.add(priceInfo);
                }
                mItemInfo.priceList = savedList;
                mPriceAdapter.notifyDataSetChanged();
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Counterpart to onResume, which registers a price listener again each time the activity
        // returns to the foreground.
        mApp.mGetShopPriceListListener = null;
    }

    @Override
    public void initView() {
        if (!isLoggedIn(true)) {
            activityFinish();
            return;
        }

        // A null result means the intent carried no item, so the screen starts a blank item in add
        // mode.
        mItemInfo = ParseUtils.parseJsonObject(getIntent(), ShopItemInfo.class);
        if (mItemInfo == null) {
            mItemInfo = new ShopItemInfo();
            mIsEdit = false;
        } else {
            // In edit mode the price list comes from the local cache keyed by item_id, replacing
            // whatever list arrived in the intent JSON.
            mItemInfo.priceList = PaperUtils.getShopPriceList(mItemInfo.item_id);
            mIsEdit = true;
        }

        setTextOnView(R.id.txtTitle, getString(mIsEdit ? R.string.edit_cupon : R.string.add_cupon));
        setTextOnView(R.id.btnAdd, getString(mIsEdit ? R.string.save : R.string.add));

        ((EditText) findViewById(R.id.editAboutTheOrganizer)).setHint(String.format(getString(R.string.about_the_), Global.myInfo.user_name));
        ((TextInputLayout) findViewById(R.id.textInputLayoutAboutTheOrganizer)).setHint(String.format(getString(R.string.about_the_), Global.myInfo.user_name));
        ((TextInputLayout) findViewById(R.id.inputPrice)).setPrefixText(CurrencyUtils.getCurrencySymbol());

        // The save-price button appears only while an existing entry is loaded into the form by
        // editPrice.
        findViewById(R.id.btnSavePrice).setVisibility(View.GONE);

        findViewById(R.id.btnAddMediaLarge).setOnClickListener(v -> selectMediaFile());
        findViewById(R.id.btnAddMedia).setOnClickListener(v -> selectMediaFile());
        findViewById(R.id.txtItemStartAt).setOnClickListener(v -> showDateTimePicker(false));
        findViewById(R.id.txtItemEndAt).setOnClickListener(v -> showDateTimePicker(true));
        findViewById(R.id.txtItemAddress).setOnClickListener(v -> LocationUtils.showPlacePicker(this));
        findViewById(R.id.txtCategory).setOnClickListener(v -> {
            ShopCategoryDialog shopCategoryDialog = new ShopCategoryDialog(EditShopItemActivity.this);
            shopCategoryDialog.setOnDismissListener(dialog -> {
                // A null selection set leaves the current categories unchanged, so dismissing
                // without a choice keeps the previous list.
                if (shopCategoryDialog.mSelectedSet != null) {
                    mItemInfo.category_list = new ArrayList<>(shopCategoryDialog.mSelectedSet);
                    setTextOnView(R.id.txtCategory, TextUtils.join(", ", mItemInfo.category_list));
                }
            });
            shopCategoryDialog.show();
        });
        findViewById(R.id.layoutDiscount).setOnClickListener(v -> showDiscountList());
        findViewById(R.id.btnAddPrice).setOnClickListener(v -> addPrice());
        findViewById(R.id.btnSavePrice).setOnClickListener(v -> addPrice());

        findViewById(R.id.btnAdd).setOnClickListener(v -> doSave());

        ((EditText) findViewById(R.id.editPrice)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Refreshes the discounted preview on every keystroke using the current mDiscount.
                setDiscountedPrice(ParseUtils.parseFloatFromString(editable.toString()));
            }
        });

        ((FinitePagerContainer) findViewById(R.id.pagerContainer)).setSimpleSlider(0, 0.99f, 0.99f);

        viewPager2 = findViewById(R.id.viewPager2);
        // With at most five media pages, a limit of four on each side keeps every page attached
        // once created.
        viewPager2.setOffscreenPageLimit(4);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mPriceAdapter);

        setMyActivityResultListener(this);
        setMyRequestPermissionsResultListener(this);

        // Fills the form from mItemInfo; runs after the listeners are attached and viewPager2 is
        // found, since refreshPhotoList uses it.
        refreshPage();
    }

    private void refreshPage() {
        setTextOnView(R.id.editItemName, mItemInfo.item_name);

        // Seeds the picker state from the stored timestamps so doSave and the date checks work on
        // an unchanged edited item.
        mStartDate = DateUtils.getDateFromTimestamp(mItemInfo.item_start_at);
        setTextOnView(R.id.txtItemStartAt, DateUtils.convertDateTime(mItemInfo.item_start_at));

        mEndDate = DateUtils.getDateFromTimestamp(mItemInfo.item_end_at);
        setTextOnView(R.id.txtItemEndAt, DateUtils.convertDateTime(mItemInfo.item_end_at));

        // An item without a location takes the current global location and address as its default.
        if (mItemInfo.item_location == null) {
            mItemInfo.item_location = Global.locationInfo.location;
            mItemInfo.item_address = Global.locationInfo.address;
        }
        setTextOnView(R.id.txtItemAddress, mItemInfo.item_address);
        setTextOnView(R.id.txtCategory, TextUtils.join(", ", mItemInfo.category_list));
        // A zero valid_days shows an empty field rather than "0", so doSave's zero check forces
        // the user to type a value.
        setTextOnView(R.id.editValidDays, mItemInfo.valid_days > 0 ? mItemInfo.valid_days : "");
        setTextOnView(R.id.editItemDescription, mItemInfo.item_description);
        setTextOnView(R.id.editAboutThisDeal, mItemInfo.about_this_deal);
        setTextOnView(R.id.editNeedToKnow, mItemInfo.need_to_know);
        setTextOnView(R.id.editAboutTheOrganizer, mItemInfo.about_the_organizer);

        refreshPhotoList();

        mPriceAdapter.notifyDataSetChanged();
    }

    private void refreshPhotoList() {
        // Uploaded media and pending local URIs count together. Example: 3 uploaded plus 2 picked
        // is 5, so the pager shows and the small add button hides.
        if (mItemInfo.media_list.size() + mItemInfo.uriList.size() > 0) {
            findViewById(R.id.btnAddMediaLarge).setVisibility(View.GONE);
            findViewById(R.id.pagerContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.btnAddMedia).setVisibility(mItemInfo.media_list.size() + mItemInfo.uriList.size() < MAX_MEDIA_COUNT ? View.VISIBLE : View.GONE);
            // A fresh adapter is set on each refresh, so deletions and additions in either list
            // are reflected without change notifications.
            viewPager2.setAdapter(new PhotoListAdapter());
            viewPager2.setCurrentItem(mSelectedMediaPosition, false);
            // The mediator is attached again because the adapter was replaced; the empty callback
            // leaves the tabs unlabeled as page dots.
            new TabLayoutMediator(findViewById(R.id.tabLayoutIndicator), viewPager2, true, (tab, position) -> {}).attach();
        } else {
            findViewById(R.id.btnAddMediaLarge).setVisibility(View.VISIBLE);
            findViewById(R.id.pagerContainer).setVisibility(View.GONE);
            findViewById(R.id.btnAddMedia).setVisibility(View.GONE);
        }
    }

    /**
     * Handles both the add and the save-price buttons, choosing between them through
     * mSelectedPriceId.
     */
    private void addPrice() {
        hideKeyboard();

        ShopPriceInfo newPriceInfo = new ShopPriceInfo();
        newPriceInfo.price_name = getTextFromView(R.id.editPriceName);
        newPriceInfo.price_entered = ParseUtils.parseFloatFromString(getTextFromView(R.id.editPrice));
        // Stores the entered amount converted by CurrencyUtils.getEuroValue in price and keeps the
        // typed amount in price_entered.
        newPriceInfo.price = CurrencyUtils.getEuroValue(newPriceInfo.price_entered, 0);
        newPriceInfo.discount = mDiscount;
        newPriceInfo.total_quantity = ParseUtils.parseIntFromString(getTextFromView(R.id.editTotalQuantity));
        newPriceInfo.currency_code = CurrencyUtils.getCurrencyCode();

        // Only a priced entry needs card details; a zero price skips the check.
        if (newPriceInfo.price > 0 && !checkCardNumber()) {
            return;
        }

        if (TextUtils.isEmpty(newPriceInfo.price_name)) {
            setShakeAnimation(R.id.editPriceName);
            return;
        }
        // A quantity that fails to parse presumably arrives here as zero from parseIntFromString
        // and is rejected the same as an explicit 0.
        if (newPriceInfo.total_quantity == 0) {
            setShakeAnimation(R.id.editTotalQuantity);
            return;
        }

        // When editing, only the name, quantity and discount come from the form; the amounts and
        // currency are copied from the stored entry because the price field is disabled.
        if (!TextUtils.isEmpty(mSelectedPriceId)) {
            for (int i = 0; i < mItemInfo.priceList.size(); ++i) {
                if (mItemInfo.priceList.get(i).price_id.equals(mSelectedPriceId)) {
                    newPriceInfo.price_id = mSelectedPriceId;
                    newPriceInfo.price = mItemInfo.priceList.get(i).price;
                    newPriceInfo.price_entered = mItemInfo.priceList.get(i).price_entered;
                    newPriceInfo.currency_code = mItemInfo.priceList.get(i).currency_code;
                    mItemInfo.priceList.set(i, newPriceInfo);
                    break;
                }
            }
        } else {
            mItemInfo.priceList.add(newPriceInfo);
        }
        mPriceAdapter.notifyDataSetChanged();

        hideKeyboard();
        setTextOnView(R.id.editPriceName, "");
        setTextOnView(R.id.editPrice, "");
        setTextOnView(R.id.editTotalQuantity, "");
        // Resets the form to its default 25% discount, in step with mDiscount below.
        setTextOnView(R.id.txtDiscount, "25%");
        setTextOnView(R.id.txtDiscountedPrice, "");
        findViewById(R.id.editPrice).setEnabled(true);
        findViewById(R.id.layoutDiscount).setEnabled(true);
        findViewById(R.id.btnSavePrice).setVisibility(View.GONE);
        findViewById(R.id.btnAddPrice).setVisibility(View.VISIBLE);

        mSelectedPriceId = "";
        // Clearing the id returns the form to add mode for the next entry.
        mDiscount = 0.25f;

        ((TextInputLayout) findViewById(R.id.inputPrice)).setPrefixText(CurrencyUtils.getCurrencySymbol());
    }

    /**
     * Loads a saved entry into the form and locks the price and discount controls, so addPrice can
     * change only its name and quantity.
     */
    private void editPrice(ShopPriceInfo item) {
        mDiscount = item.discount;

        setTextOnView(R.id.editPriceName, item.price_name);
        // Shows the typed amount if one was stored, otherwise the stored converted price.
        setTextOnView(R.id.editPrice, item.price_entered > 0 ? item.price_entered : item.price);
        ((TextInputLayout) findViewById(R.id.inputPrice)).setPrefixText(CurrencyUtils.getCurrencySymbolFromCode(item.currency_code));
        setTextOnView(R.id.editTotalQuantity, item.total_quantity);
        setTextOnView(R.id.txtDiscount, String.format(Locale.ENGLISH, "%d%%", (int) (item.discount * 100)));

        // Disabled controls keep the amounts fixed; addPrice copies the stored amounts back in any
        // case.
        findViewById(R.id.editPrice).setEnabled(false);
        findViewById(R.id.layoutDiscount).setEnabled(false);
        findViewById(R.id.btnSavePrice).setVisibility(View.VISIBLE);
        findViewById(R.id.btnAddPrice).setVisibility(View.GONE);

        // Marks the form as editing this entry until addPrice clears it.
        mSelectedPriceId = item.price_id;
    }

    /**
     * Previews the price after mDiscount. Example: 40 at 0.25 gives 40 × 0.75 = 30; zero or
     * negative input clears the preview.
     */
    private void setDiscountedPrice(float price) {
        if (price > 0) {
            setTextOnView(R.id.txtDiscountedPrice, CurrencyUtils.getCurrencySymbol() + ParseUtils.getDecimalFormat(price * (1f - mDiscount)));
        } else {
            setTextOnView(R.id.txtDiscountedPrice, "");
        }
    }

    private class PriceAdapter extends RecyclerView.Adapter<PriceAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_shop_edit_item_price, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // Binds from the live mItemInfo.priceList, so any code that replaces or mutates that
            // list must notify this adapter.
            ShopPriceInfo item = mItemInfo.priceList.get(position);

            setTextOnView(holder.txtPriceName, item.price_name);
            setTextOnView(holder.txtTotalQuantity, item.total_quantity);
            // The original amount is struck through and the discounted amount shown beside it.
            // Example: 40 at 0.25 shows 40 crossed out, 30, 25% and a charge of 6.
            holder.txtPrice.setPaintFlags(holder.txtPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            setTextOnView(holder.txtPrice, CurrencyUtils.getCurrencySymbolFromCode(item.currency_code) + ParseUtils.getDecimalFormat(item.price_entered));
            setTextOnView(holder.txtDiscountedPrice, CurrencyUtils.getCurrencySymbolFromCode(item.currency_code) + ParseUtils.getDecimalFormat(item.price_entered * (1f - item.discount)));
            setTextOnView(holder.txtDiscount, String.format(Locale.getDefault(), "%d%%", (int) (item.discount * 100)));
            // Service charge is 20% of the discounted price
            setTextOnView(holder.txtServiceCharge, CurrencyUtils.getCurrencySymbolFromCode(item.currency_code) + ParseUtils.getDecimalFormat(item.price_entered * (1f - item.discount) * 0.2f));

            // Entries without a price_id can only be deleted; entries with one can only be edited
            // through the form.
            if (TextUtils.isEmpty(item.price_id)) {
                holder.btnEditPrice.setVisibility(View.GONE);
                holder.btnDeletePrice.setVisibility(View.VISIBLE);
                holder.btnDeletePrice.setOnClickListener(v -> {
                    // Uses the bind-time position and rebinds every row afterwards, so each delete
                    // listener is set again with its new position.
                    mItemInfo.priceList.remove(position);
                    notifyDataSetChanged();
                });
            } else {
                holder.btnEditPrice.setVisibility(View.VISIBLE);
                holder.btnDeletePrice.setVisibility(View.GONE);
                // Passes the bound object, so editPrice reads that entry's values rather than the
                // form's.
                holder.btnEditPrice.setOnClickListener(v -> editPrice(item));
            }
        }

        @Override
        public int getItemCount() {
            return mItemInfo.priceList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView txtPriceName;
            TextView txtTotalQuantity;
            TextView txtPrice;
            TextView txtDiscountedPrice;
            TextView txtDiscount;
            TextView txtServiceCharge;
            AppCompatImageButton btnEditPrice;
            AppCompatImageButton btnDeletePrice;

            MyViewHolder(View view) {
                super(view);

                txtPriceName = view.findViewById(R.id.txtPriceName);
                txtTotalQuantity = view.findViewById(R.id.txtTotalQuantity);
                txtPrice = view.findViewById(R.id.txtPrice);
                txtDiscountedPrice = view.findViewById(R.id.txtDiscountedPrice);
                txtDiscount = view.findViewById(R.id.txtDiscount);
                txtServiceCharge = view.findViewById(R.id.txtServiceCharge);
                btnEditPrice = view.findViewById(R.id.btnEditPrice);
                btnDeletePrice = view.findViewById(R.id.btnDeletePrice);
            }
        }
    }

    private void selectMediaFile() {
        // The first media item goes through openImagePicker; once any media exists, the user
        // chooses between photo and video.
        if (mItemInfo.media_list.isEmpty() && mItemInfo.uriList.isEmpty()) {
            MediaUtils.openImagePicker(this, false);
        } else {
            MediaUtils.selectPhotoOrVideo(this);
        }
    }

    private void showDiscountList() {
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.layoutDiscount));
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_discount, popup.getMenu());
        // Every handled discount sets mDiscount and the label together, then falls through to
        // refresh the preview; unknown items return false.
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.discount_25:
                    mDiscount = 0.25f;
                    setTextOnView(R.id.txtDiscount, "25%");
                    break;
                case R.id.discount_35:
                    mDiscount = 0.35f;
                    setTextOnView(R.id.txtDiscount, "35%");
                    showToast(getString(R.string.alert__percent_higher_sales_opportunities), "35%");
                    break;
                case R.id.discount_47:
                    mDiscount = 0.47f;
                    setTextOnView(R.id.txtDiscount, "47%");
                    showToast(getString(R.string.alert__percent_higher_sales_opportunities), "55%");
                    break;
                case R.id.discount_55:
                    mDiscount = 0.55f;
                    setTextOnView(R.id.txtDiscount, "55%");
                    showToast(getString(R.string.alert__percent_higher_sales_opportunities), "60%");
                    break;
                case R.id.discount_78:
                    mDiscount = 0.78f;
                    setTextOnView(R.id.txtDiscount, "78%");
                    showToast(getString(R.string.alert__percent_higher_sales_opportunities), "80%");
                    break;
                default:
                    return false;
            }

            // Recomputes the preview so a discount change shows immediately for the price already
            // typed.
            setDiscountedPrice(ParseUtils.parseFloatFromString(getTextFromView(R.id.editPrice)));

            return true;
        });
        popup.show();
    }

    private void showDateTimePicker(final boolean bIsEndDate) {
        hideKeyboard();

        final SwitchDateTimeDialogFragment dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
                getString(bIsEndDate ? R.string.end_date : R.string.starting_date),
                getString(R.string.ok),
                getString(R.string.cancel));
        dateTimeFragment.startAtCalendarView();
        dateTimeFragment.set24HoursMode(true);

        try {
            // The picker starts at the current time and cannot go earlier, so neither date can be
            // set in the past.
            dateTimeFragment.setMinimumDateTime(new Date());
            dateTimeFragment.setDefaultDateTime(new Date());
            dateTimeFragment.setSimpleDateMonthAndDayFormat(new SimpleDateFormat("dd MMMM", Locale.getDefault()));
        } catch (SwitchDateTimeDialogFragment.SimpleDateMonthAndDayFormatException e) {
            e.printStackTrace();
        }

        dateTimeFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Date date) {
                // The label uses a fixed dd.MM.yyyy HH:mm pattern with an English locale.
                String strDate = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH).format(date);

                if (bIsEndDate) {
                    // An end time must be strictly after the chosen start; on failure the toast
                    // shows and the end picker opens again.
                    if (mStartDate != null && mStartDate.getTime() >= date.getTime()) {
                        showToast(R.string.alert_end_date_must_be_greater_than_start_date);
                        showDateTimePicker(true);
                    } else {
                        setTextOnView(R.id.txtItemEndAt, strDate);
                        mEndDate = date;
                    }
                } else {
                    // A start equal to or later than the chosen end is rejected the same way and
                    // the start picker reopens.
                    if (mEndDate != null && mEndDate.getTime() <= date.getTime()) {
                        showToast(R.string.alert_end_date_must_be_greater_than_start_date);
                        showDateTimePicker(false);
                    } else {
                        setTextOnView(R.id.txtItemStartAt, strDate);
                        mStartDate = date;
                    }
                }
            }

            @Override
            public void onNegativeButtonClick(Date date) {

            }
        });
        dateTimeFragment.show(getSupportFragmentManager(), "date_time");
    }

    private void gotoVideoCropActivity(String path) {
        // The output name includes the current millisecond time so each crop writes a new file
        // under the Temp directory.
        String outputPath = MediaUtils.getDirectoryPath(this, "Temp/", true) + String.format(Locale.ENGLISH, "Shop_%d.mp4", System.currentTimeMillis());
        Intent intent = new Intent(EditShopItemActivity.this, VideoCropActivity.class);
        intent.putExtra("EXTRA_VIDEO_CROP_INPUT_PATH", path);
        intent.putExtra("EXTRA_VIDEO_CROP_OUTPUT_PATH", outputPath);
        intent.putExtra("EXTRA_VIDEO_CROP_FIXED_ASPECT_RATIO", false);
        // The 3003 result reads the output path back from the returned extras, not from the local
        // variable here.
        startActivityForResult(intent, 3003);
    }

    /**
     * Returns true when the profile has a card number; otherwise offers to open the organizer
     * editor and returns false at once without waiting for the dialog.
     */
    private boolean checkCardNumber() {
        if (TextUtils.isEmpty(Global.myInfo.card_number)) {
            showConfirmDialog(R.string.confirm_edit_card_info, (dialog, which) -> {
                startActivity(new Intent(EditShopItemActivity.this, EditOrganizerActivity.class));
            }, null);
            // The entry is not added, so the user has to tap add again after filling in the card
            // details.
            return false;
        }
        return true;
    }

    /**
     * Validates in screen order and stops at the first failure, shaking that field and showing a
     * toast; text fields are copied into mItemInfo as they pass.
     */
    private void doSave() {
        if (mItemInfo.media_list.isEmpty() && mItemInfo.uriList.isEmpty()) {
            setShakeAnimation(R.id.btnAddMediaLarge);
            showToast(R.string.alert_you_must_set_a_photo);
            return;
        }
        mItemInfo.item_name = getTextFromView(R.id.editItemName);
        if (TextUtils.isEmpty(mItemInfo.item_name)) {
            setShakeAnimation(R.id.editItemName);
            showToast(R.string.fui_required_field);
            return;
        }
        // Any emoji found in the name blocks the save.
        if (!EmojiParser.extractEmojis(mItemInfo.item_name).isEmpty()) {
            setShakeAnimation(R.id.editItemName);
            showToast(R.string.alert_emoji_not_allowed);
            return;
        }
        if (mStartDate == null) {
            setShakeAnimation(R.id.txtItemStartAt);
            showToast(R.string.alert_you_must_select_a_start_date);
            return;
        }
        if (mEndDate == null) {
            setShakeAnimation(R.id.txtItemEndAt);
            showToast(R.string.alert_you_must_select_a_end_date);
            return;
        }
        // Only a start after the end fails here; equal times pass, though the pickers themselves
        // never produce equal times.
        if (mStartDate.compareTo(mEndDate) > 0) {
            setShakeAnimation(R.id.txtItemStartAt);
            setShakeAnimation(R.id.txtItemEndAt);
            showToast(R.string.alert_end_date_must_be_greater_than_start_date);
            return;
        }

        // The timestamps are written before the remaining checks, so a later failure still leaves
        // them updated in mItemInfo.
        mItemInfo.item_start_at = new Timestamp(mStartDate);
        mItemInfo.item_end_at = new Timestamp(mEndDate);

        // Both the coordinates and a non-empty address are required.
        if (mItemInfo.item_location == null || TextUtils.isEmpty(mItemInfo.item_address)) {
            setShakeAnimation(R.id.txtItemAddress);
            showToast(R.string.alert_you_must_select_a_event_location);
            return;
        }
        if (mItemInfo.category_list.isEmpty()) {
            setShakeAnimation(R.id.txtCategory);
            showToast(R.string.fui_required_field);
            return;
        }
        // Unparseable input is treated the same as zero and rejected.
        mItemInfo.valid_days = ParseUtils.parseIntFromString(getTextFromView(R.id.editValidDays));
        if (mItemInfo.valid_days == 0) {
            setShakeAnimation(R.id.editValidDays);
            showToast(R.string.fui_required_field);
            return;
        }
        mItemInfo.item_description = getTextFromView(R.id.editItemDescription);
        if (TextUtils.isEmpty(mItemInfo.item_description)) {
            setShakeAnimation(R.id.editItemDescription);
            showToast(R.string.alert_description_cannot_be_empty);
            return;
        }
        mItemInfo.about_this_deal = getTextFromView(R.id.editAboutThisDeal);
        if (TextUtils.isEmpty(mItemInfo.about_this_deal)) {
            setShakeAnimation(R.id.editAboutThisDeal);
            showToast(R.string.fui_required_field);
            return;
        }
        mItemInfo.need_to_know = getTextFromView(R.id.editNeedToKnow);
        if (TextUtils.isEmpty(mItemInfo.need_to_know)) {
            setShakeAnimation(R.id.editNeedToKnow);
            showToast(R.string.fui_required_field);
            return;
        }
        mItemInfo.about_the_organizer = getTextFromView(R.id.editAboutTheOrganizer);
        if (TextUtils.isEmpty(mItemInfo.about_the_organizer)) {
            setShakeAnimation(R.id.editAboutTheOrganizer);
            showToast(R.string.fui_required_field);
            return;
        }

        // At least one price entry is required.
        if (mItemInfo.priceList.isEmpty()) {
            setShakeAnimation(R.id.layoutPrice);
            showToast(R.string.fui_required_field);
            return;
        }

        // Rounds each stored price and promotes the entry with the highest discount to the item
        // summary; the strict comparison keeps the first entry on ties. Example: discounts 0.25
        // and 0.47 with item_discount 0 give the 0.47 entry's price_entered.
        for (int i = 0; i < mItemInfo.priceList.size(); i++) {
            mItemInfo.priceList.get(i).price = ParseUtils.getRoundValue(mItemInfo.priceList.get(i).price);
            // item_discount is not reset first, so an edited item keeps its earlier values unless
            // some entry's discount is higher than the stored one.
            if (mItemInfo.item_discount < mItemInfo.priceList.get(i).discount) {
                mItemInfo.item_price = mItemInfo.priceList.get(i).price_entered;
                mItemInfo.item_discount = mItemInfo.priceList.get(i).discount;
            }
        }

        // The item currency is the current one from CurrencyUtils, while each price entry keeps
        // the code it was created with.
        mItemInfo.currency_code = CurrencyUtils.getCurrencyCode();
        mItemInfo.user_id = Global.myId;

        // Pending local URIs must be uploaded first; with none, the item is sent directly.
        if (mItemInfo.uriList.isEmpty()) {
            setShopItemInfoTask();
        } else {
            uploadMediaTask();
        }
    }

    @Override
    public void activityFinish() {
        // initView calls this to close the screen when the user is not logged in.
        finish();
    }

    @Override
    public void onMyRequestPermissionsResult(int requestCode, boolean bGranted) {
        // Retries the media selection only after permission 1002 is granted; denials and other
        // codes are ignored.
        if (bGranted && requestCode == 1002) {
            selectMediaFile();
        }
    }

    private class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_shop_media, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // Positions cover uploaded media_list first, then pending uriList. Example: 2 uploaded
            // and 1 pending make position 2 map to uriList index 0.
            if (position < mItemInfo.media_list.size()) {
                showImage(mItemInfo.media_list.get(position), holder.imgMedia, false);
            } else {
                // The offset by media_list size turns a pager position into a uriList index.
                showImage(mItemInfo.uriList.get(position - mItemInfo.media_list.size()), holder.imgMedia, false);
            }
            holder.btnDelete.setOnClickListener(v -> {
                if (position < mItemInfo.media_list.size()) {
                    // The same split decides which list loses the item.
                    mItemInfo.media_list.remove(position);
                } else {
                    mItemInfo.uriList.remove(position - mItemInfo.media_list.size());
                }
                // getItemCount already reflects the removal, so the pager targets the slot of the
                // deleted page; refreshPhotoList then rebuilds the adapter.
                mSelectedMediaPosition = Math.min(position, getItemCount());

                refreshPhotoList();
            });
        }

        @Override
        public int getItemCount() {
            return mItemInfo.media_list.size() + mItemInfo.uriList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView imgMedia;
            AppCompatImageButton btnDelete;

            MyViewHolder(View view) {
                super(view);

                imgMedia = view.findViewById(R.id.imgMedia);
                btnDelete = view.findViewById(R.id.btnDelete);
            }
        }
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored. Branches that yield a media URI set uri, and
        // one shared block appends it at the end.
        if (resultCode == RESULT_OK) {
            Uri uri = null;

            if (requestCode == 3001) {
                // The result is first checked against the photo file the camera was expected to
                // write, then against the returned data URI's path.
                String photoFilePath = MediaUtils.checkTakenPhoto(this);

                if (TextUtils.isEmpty(photoFilePath) && data != null) {
                    try {
                        photoFilePath = MediaUtils.getPath(this, data.getData());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!TextUtils.isEmpty(photoFilePath)) {
                    // Camera and gallery photos go through the crop step; the crop result comes
                    // back under CropImage's request code and becomes the URI.
                    MediaUtils.startCrop(this, photoFilePath, String.format(Locale.ENGLISH, "Shop_%d.jpg", System.currentTimeMillis()));
                } else {
                    showToast(R.string.fui_error_unknown);
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && data != null) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (result != null) {
                    uri = result.getUri();
                }
            } else if (requestCode == 3000) {
                try {
                    // Uses the returned URI as is, without cropping; a failure shows a generic
                    // toast.
                    uri = data.getData();
                } catch (Exception e) {
                    showToast("Error occurs.");
                    e.printStackTrace();
                }
            } else if (requestCode == 3002 && data != null) {
                String path = "";
                File videoFile = null;
                try {
                    path = MediaUtils.getPath(this, data.getData());
                    if (path == null || TextUtils.isEmpty(path)) {
                        videoFile = null;
                    } else {
                        videoFile = new File(path);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only a non-empty existing file goes on to the crop screen.
                if (videoFile != null && videoFile.exists() && videoFile.length() > 0) {
                    gotoVideoCropActivity(path);
                } else {
                    showToast(R.string.alert_unable_to_get_video_info);
                }
            } else if (requestCode == 3003 && data != null) {
                File videoFile = null;
                // The cropped video path is read from the extras returned by the crop screen.
                String path = data.getStringExtra("EXTRA_VIDEO_CROP_OUTPUT_PATH");
                if (path == null || TextUtils.isEmpty(path)) {
                    videoFile = null;
                } else {
                    videoFile = new File(path);
                }
                if (videoFile != null && videoFile.exists() && videoFile.length() > 0) {
                    // A local file URI is added; uploadMediaTask uploads it later.
                    uri = Uri.fromFile(videoFile);
                } else {
                    showToast(R.string.alert_unable_to_get_video_info);
                }
            } else if (requestCode == 2002) {
                // Re-reads the shared global location after the 2002 result and updates the
                // address label.
                mItemInfo.item_location = Global.locationInfo.location;
                mItemInfo.item_address = Global.locationInfo.address;
                setTextOnView(R.id.txtItemAddress, mItemInfo.item_address);
            }

            if (uri != null) {
                // New media always goes to uriList, after any uploaded media.
                mItemInfo.uriList.add(uri);
                // Selects the last page so the user sees the item just added. Example: 1 uploaded
                // plus 1 new gives position 1.
                mSelectedMediaPosition = mItemInfo.media_list.size() + mItemInfo.uriList.size() - 1;
                refreshPhotoList();
            }
        }
    }

    private void uploadMediaTask() {
        showProgressDialog();

        // Uploads every pending URI in one call; the callback receives the resulting media
        // entries, or null on failure.
        mApp.uploadFileTask("ShopItem", mItemInfo.uriList, result -> {
            // On failure uriList is left untouched, so pressing save again retries the same files.
            if (result == null) {
                hideProgressDialog();
                showToast(R.string.alert_unexpected_error);
            } else {
                // The uploaded media now live in media_list, so a retry does not add them again.
                mItemInfo.media_list.addAll(result);
                mItemInfo.uriList.clear();
                setShopItemInfoTask();
            }
        });
    }

    private void setShopItemInfoTask() {
        showProgressDialog();

        // The backend function name follows mIsEdit, and the whole mItemInfo object is sent.
        mApp.callFunctionTask(mIsEdit ? "editShopItem" : "addShopItem", mItemInfo, (success, result) -> {
            hideProgressDialog();

            if (success) {
                showToast(R.string.alert_your_cupon_is_in_review);
                if (mIsEdit) {
                    // On success in edit mode the item is marked unapproved locally, matching the
                    // under-review toast.
                    mItemInfo.is_approved = false;
                    Global.shopItemMap.remove(mItemInfo.item_id);
                    // Removing then putting the item replaces the cached entry for this id;
                    // saveShopItemMap then writes the map out.
                    Global.shopItemMap.put(mItemInfo.item_id, mItemInfo);
                    PaperUtils.saveShopItemMap();
                    Intent intent = new Intent();
                    // Returns the updated item as JSON to the caller. Add mode sets no result, and
                    // a failed call leaves the screen open with only the progress dialog hidden.
                    intent.putExtra("EXTRA_JSON", new Gson().toJson(mItemInfo));
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
    }
}
