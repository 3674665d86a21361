/*
 * Lets a logged-in user create a new sponsoring or edit an existing one, then return the saved
 * record to the caller as JSON. The working record mSponsoringInfo is shared by every step: its
 * type picks the preview layout, the target picker and the price table, and its degree picks the
 * duration tier. New sponsorings go through these steps in order: choose a tab or type, pick a
 * target and an optional image, validate in setSponsoring, then choose a payment method and
 * confirm the amount. Each payment outcome arrives in onMyActivityResult, which calls
 * addSponsoringTask. That method first uploads any image picked for the current type through
 * uploadFileTask. It then calls itself again to run the backend function. Edit mode skips
 * validation and payment and resends the stored sponsoring_id.
 */
package com.branofen.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.branofen.android.R;
import com.branofen.android.fragments.SelectMyEventFragment;
import com.branofen.android.fragments.SelectMyUserStoryFragment;
import com.branofen.android.global.CountryUtils;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.UiUtils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.listeners.MyRequestPermissionsResultListener;
import com.branofen.android.structures.AudioInfo;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.SponsoringInfo;
import com.branofen.android.structures.UserStoryInfo;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EditSponsoringActivity extends BaseActivity implements MyRequestPermissionsResultListener, MyActivityResultListener {

    /**
     * Four duration tiers. mSponsoringInfo.degree indexes this array and the four price arrays
     * below, so all five must keep the same length and order. For example, degree 2 means 21 days,
     * which costs 29999 coins or 59.99 as a top banner, and 1999 coins or 3.99 for any other type.
     */
    private final static int[] SPONSORING_DAYS = {7, 14, 21, 30};           // Days
    /**
     * Coin cost of each tier for TYPE_TOP_BANNER, read by refreshPriceDays for display and by
     * getSponsoringPrice when paying with coins.
     */
    private final static int[] SPONSORING_TOP_BANNER_COINS = {14999, 22499, 29999, 37499};
    /**
     * Base-currency cost of each tier for TYPE_TOP_BANNER; checkout amounts multiply these by the
     * record's forex_rate.
     */
    private final static float[] SPONSORING_TOP_BANNER_PRICES = {29.99f, 44.99f, 59.99f, 74.99f};
    /**
     * Coin cost of each tier for every type other than TYPE_TOP_BANNER.
     */
    private final static int[] SPONSORING_NORMAL_COINS = {999, 1499, 1999, 2499};
    /**
     * Base-currency cost of each tier for every type other than TYPE_TOP_BANNER.
     */
    private final static float[] SPONSORING_NORMAL_PRICES = {1.99f, 2.99f, 3.99f, 4.99f};

    /**
     * Read from EXTRA_IS_EDIT. When true, the duration is locked, the stored thumbnail is always
     * previewed and the payment step is skipped.
     */
    private boolean mIsEdit = false;
    /**
     * Replaced in initView by the record parsed from the intent, or by a fresh one; setSponsoring
     * fills target_id and thumbnail_url, and getSponsoringPrice overwrites price.
     */
    private SponsoringInfo mSponsoringInfo = new SponsoringInfo();
    /**
     * Event chosen in SelectMyEventFragment; while it is null, a new top banner cannot be
     * submitted.
     */
    private MediaInfo mEventInfo = null;
    /**
     * Story chosen in SelectMyUserStoryFragment; while it is null, a new TYPE_USER_STORY
     * sponsoring cannot be submitted.
     */
    private UserStoryInfo mUserStoryInfo = null;
    /**
     * Audio parsed from the request 3012 result; while it is null, a new TYPE_AUDIO sponsoring
     * cannot be submitted.
     */
    private AudioInfo mAudioInfo = null;

    // Sponsoring types: 1 = event, 2 = video, 3 = user profile, 4 = sound
    private Map<Integer, Uri> mUriMap = new HashMap<>();     // key=>sponsoring type, value=>Image Uri
    /**
     * Download URL of the uploaded image. While it is empty, addSponsoringTask uploads first and
     * re-enters itself; once it is set, the upload is not repeated.
     */
    private String mThumbnailUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sponsoring);
        commonInit();
    }

    @Override
    protected void onDestroy() {
        // Drops the listener registered in initView so later user-info updates no longer touch
        // this finishing activity's views.
        mApp.mGetUserInfoListener = null;
        super.onDestroy();
    }

    @Override
    public void initView() {
        // Without a login, the activity finishes before the intent is parsed or any view is set
        // up.
        if (!isLoggedIn(true)) {
            activityFinish();
            return;
        }

        // A null result means no record was passed, and the branch below starts a new sponsoring.
        mSponsoringInfo = ParseUtils.parseJsonObject(getIntent(), SponsoringInfo.class);
        mIsEdit = getIntent().getBooleanExtra("EXTRA_IS_EDIT", false);
        if (mSponsoringInfo == null) {
            mSponsoringInfo = new SponsoringInfo();
            mSponsoringInfo.user_id = Global.myId;
            // Degree 0 is the first tier: 7 days.
            mSponsoringInfo.degree = 0;
            // Stores the exchange rate on the record at creation; checkout amounts are later
            // computed as base price times this rate.
            mSponsoringInfo.forex_rate = CurrencyUtils.getForexRate(1);
            mSponsoringInfo.currency_code = CurrencyUtils.getCurrencyCode();

            // A new sponsoring shows the type tabs instead of the photo button. Adding the first
            // tab in initTabBar selects it, which sets the type and runs changeTab.
            findViewById(R.id.btnSelectPhoto).setVisibility(View.GONE);
            findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
            initTabBar();

            // Initial thumbnail box is landscape for organizers and portrait otherwise; changeTab
            // replaces these params with the size for the selected type.
            if (Global.myInfo.is_organizer) {
                findViewById(R.id.imgThumbnail).getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen._240sdp);
                findViewById(R.id.imgThumbnail).getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen._135sdp);
            } else {
                findViewById(R.id.imgThumbnail).getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen._135sdp);
                findViewById(R.id.imgThumbnail).getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen._240sdp);
            }
        } else {
            // An existing record keeps its type, so the tabs are hidden and changeTab draws the
            // preview for that type straight away.
            findViewById(R.id.btnSelectPhoto).setVisibility(View.VISIBLE);
            findViewById(R.id.tabLayout).setVisibility(View.GONE);
            changeTab();
        }
        // In edit mode the duration row is disabled and gets no click listener, so the days popup
        // can never change degree.
        if (mIsEdit) {
            findViewById(R.id.layoutSponsoringDays).setEnabled(false);
        } else {
            findViewById(R.id.layoutSponsoringDays).setEnabled(true);
            findViewById(R.id.layoutSponsoringDays).setOnClickListener(view -> showSponsoringDaysPopup());
        }
        setTextOnView(R.id.txtTitle, getString(R.string.sponsoring));
        // degree must be between 0 and 3 here because it indexes SPONSORING_DAYS.
        setTextOnView(R.id.txtSponsoringDays, String.format(getString(R.string._days), SPONSORING_DAYS[mSponsoringInfo.degree]));
        setTextOnView(R.id.txtSelectTarget, (Global.myInfo.is_organizer ? getString(R.string.select_event) : getString(R.string.select_video)));

        findViewById(R.id.btnSelectPhoto).setOnClickListener(view -> selectPhoto());

        findViewById(R.id.imgSelectTarget).setOnClickListener(view -> selectTarget());
        findViewById(R.id.txtSelectTarget).setOnClickListener(view -> selectTarget());

        findViewById(R.id.btnSetSponsoring).setOnClickListener(view -> setSponsoring());

        // Keeps the coin balance text current: the callback runs whenever the app reports new user
        // info for Global.myId, and onDestroy clears it.
        mApp.setUserInfoListener(Global.myId, () -> setTextOnView(R.id.txtCoinCount, ParseUtils.getDecimalFormat(Global.myInfo.coin_count)));

        // Registers this activity so results and permission outcomes reach onMyActivityResult and
        // onMyRequestPermissionsResult.
        setMyActivityResultListener(this);
        setMyRequestPermissionsResultListener(this);
    }

    /**
     * Organizers get two tabs, event and profile, mapped to TYPE_TOP_BANNER and TYPE_PROFILE.
     * Everyone else gets three tabs, video, sound and profile, mapped to TYPE_USER_STORY,
     * TYPE_AUDIO and TYPE_PROFILE. tab3 is always created but only given a view and added for
     * non-organizers.
     */
    private void initTabBar() {
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        final TabLayout.Tab tab1 = tabLayout.newTab();
        final TabLayout.Tab tab2 = tabLayout.newTab();
        final TabLayout.Tab tab3 = tabLayout.newTab();
        tab1.setCustomView(UiUtils.createTabTextView(this, getString(Global.myInfo.is_organizer ? R.string.event : R.string.video)));
        tab2.setCustomView(UiUtils.createTabTextView(this, getString(Global.myInfo.is_organizer ? R.string.profile : R.string.sound)));
        if (!Global.myInfo.is_organizer) {
            tab3.setCustomView(UiUtils.createTabTextView(this, getString(R.string.profile)));
        }
        // The listener is attached before any tab is added, so the automatic selection of the
        // first tab also sets the type and draws the preview.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab without a custom TextView is ignored entirely, including the type change
                // and the redraw.
                TextView textView = (TextView) tab.getCustomView();
                if (textView != null) {
                    textView.setTypeface(ResourcesCompat.getFont(mContext, R.font.montserrat_bold));
                    int position = tab.getPosition();
                    // The position-to-type mapping depends on is_organizer and must match the tab
                    // labels set above.
                    if (position == 0) {
                        mSponsoringInfo.type = (Global.myInfo.is_organizer ? SponsoringInfo.TYPE_TOP_BANNER : SponsoringInfo.TYPE_USER_STORY);
                    } else if (position == 1) {
                        mSponsoringInfo.type = (Global.myInfo.is_organizer ? SponsoringInfo.TYPE_PROFILE : SponsoringInfo.TYPE_AUDIO);
                    } else if (position == 2) {
                        if (!Global.myInfo.is_organizer) {
                            mSponsoringInfo.type = SponsoringInfo.TYPE_PROFILE;
                        }
                    }
                    // Redraws the preview and prices for the newly chosen type.
                    changeTab();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView textView = (TextView) tab.getCustomView();
                if (textView != null) {
                    textView.setTypeface(ResourcesCompat.getFont(mContext, R.font.montserrat_regular));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        tabLayout.addTab(tab1);
        tabLayout.addTab(tab2);
        // The third tab exists only for non-organizers, which is why position 2 is ignored for
        // organizers.
        if (!Global.myInfo.is_organizer) tabLayout.addTab(tab3);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    /**
     * Works out, for the current type, the preview box size, whether a real image already exists
     * (showImage), and whether the image is shown as a circle. url holds either an image URL
     * string or a drawable id Integer; an Integer means a placeholder icon. The preview source is
     * chosen in priority order: an image picked for this type, then the stored thumbnail in edit
     * mode, then url.
     */
    private void changeTab() {
        int width = 0;
        int height = 0;
        boolean showImage = false;
        boolean isCropImage = false;
        Object url = null;
        // Resets the visibility of the target prompt; only the profile branch hides it again.
        findViewById(R.id.txtSelectTarget).setVisibility(View.VISIBLE);

        if (mSponsoringInfo.type == SponsoringInfo.TYPE_USER_STORY) {
            width = getResources().getDimensionPixelSize(R.dimen._135sdp);
            height = getResources().getDimensionPixelSize(R.dimen._240sdp);
            setTextOnView(R.id.txtSelectTarget, getString(R.string.select_video));
            // A chosen story is previewed by its thumbnail, or by its story_url when it has none.
            if (mUserStoryInfo != null) {
                showImage = true;
                if (!TextUtils.isEmpty(mUserStoryInfo.thumbnail_url)) {
                    url = mUserStoryInfo.thumbnail_url;
                } else {
                    url = mUserStoryInfo.story_url;
                }
            } else {
                // Shows the placeholder video icon as an Integer when nothing is stored yet;
                // showImage stays false in that case.
                url = (TextUtils.isEmpty(mSponsoringInfo.thumbnail_url)) ? R.drawable.ic_sponsoring_video : mSponsoringInfo.thumbnail_url;
                showImage = !TextUtils.isEmpty(mSponsoringInfo.thumbnail_url);
            }
        } else if (mSponsoringInfo.type == SponsoringInfo.TYPE_TOP_BANNER) {
            width = getResources().getDimensionPixelSize(R.dimen._240sdp);
            height = getResources().getDimensionPixelSize(R.dimen._100sdp);
            setTextOnView(R.id.txtSelectTarget, getString(R.string.select_event));
            // Once an event is chosen, the banner preview is the stored thumbnail_url or else a
            // fixed transparent remote image; the event's own media is not shown.
            if (mEventInfo != null) {
                showImage = true;
                if (!TextUtils.isEmpty(mSponsoringInfo.thumbnail_url)) {
                    url = mSponsoringInfo.thumbnail_url;
                } else {
                    url = "https://files.example/Sponsoring/transparent.png";
                }
            } else {
                showImage = !TextUtils.isEmpty(mSponsoringInfo.thumbnail_url);
                url = (TextUtils.isEmpty(mSponsoringInfo.thumbnail_url)) ? R.drawable.ic_sponsoring_event : mSponsoringInfo.thumbnail_url;
            }
        } else if (mSponsoringInfo.type == SponsoringInfo.TYPE_PROFILE) {
            // A profile sponsoring has no target: it always previews a circular image, either the
            // stored thumbnail or the user's profile photo.
            width = getResources().getDimensionPixelSize(R.dimen._100sdp);
            height = getResources().getDimensionPixelSize(R.dimen._100sdp);
            isCropImage = true;
            findViewById(R.id.txtSelectTarget).setVisibility(View.GONE);

            showImage = true;
            if (!TextUtils.isEmpty(mSponsoringInfo.thumbnail_url)) {
                url = mSponsoringInfo.thumbnail_url;
            } else {
                url = Global.myInfo.profile_photo_url;
            }
        } else if (mSponsoringInfo.type == SponsoringInfo.TYPE_AUDIO) {
            // The audio preview box is 4:3 in proportion, matching the aspect ratio passed to the
            // image picker for TYPE_AUDIO.
            width = getResources().getDimensionPixelSize(R.dimen._200sdp);
            height = getResources().getDimensionPixelSize(R.dimen._150sdp);
            setTextOnView(R.id.txtSelectTarget, getString(R.string.select_music));
            if (mAudioInfo != null) {
                showImage = true;
                url = mAudioInfo.thumbnail_url;
            } else {
                url = (TextUtils.isEmpty(mSponsoringInfo.thumbnail_url)) ? R.drawable.ic_sponsoring_sound : mSponsoringInfo.thumbnail_url;
                showImage = !TextUtils.isEmpty(mSponsoringInfo.thumbnail_url);
            }
        }
        // The photo button is hidden only for a new sponsoring without a real preview, so a
        // picture can be chosen only after a target exists. The profile type always sets showImage
        // and so always shows the button.
        findViewById(R.id.btnSelectPhoto).setVisibility((!mIsEdit && !showImage) ? View.GONE : View.VISIBLE);
        // Picked images are kept per type, so switching back to a tab restores the picture chosen
        // there earlier.
        Uri uri = mUriMap.get(mSponsoringInfo.type);
        findViewById(R.id.imgSelectTarget).setVisibility(View.GONE);
        findViewById(R.id.layoutThumbnail).setVisibility(View.VISIBLE);
        // Profile previews get a circular mask; every other type gets a rounded rectangle.
        findViewById(R.id.layoutThumbnail).setBackgroundResource(mSponsoringInfo.type == SponsoringInfo.TYPE_PROFILE ? R.drawable.bg_circle_mask_white : R.drawable.box_round_rectangle_mask_white);
        if (uri != null) {
            showImage(uri, R.id.imgThumbnail, isCropImage);
        } else if (mIsEdit) {
            showImage(mSponsoringInfo.thumbnail_url, R.id.imgThumbnail, isCropImage);
        } else {
            // A placeholder Integer is drawn in the tappable imgSelectTarget with the thumbnail
            // frame hidden, so tapping it starts target selection.
            if (url instanceof Integer) {
                findViewById(R.id.imgSelectTarget).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutThumbnail).setVisibility(View.GONE);
                showImage(url, R.id.imgSelectTarget, isCropImage);
            } else {
                showImage(url, R.id.imgThumbnail, isCropImage);
            }
        }

        // Replaces the thumbnail's layout params with a centred box sized for the type; a type
        // outside the four branches leaves width and height at 0.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        findViewById(R.id.imgThumbnail).setLayoutParams(layoutParams);

        refreshPriceDays();
    }

    /**
     * Shows the days and both prices for the current degree: the top-banner tables for
     * TYPE_TOP_BANNER and the normal tables for every other type. For example, degree 1 with
     * TYPE_AUDIO shows 14 days, 1499 coins and 2.99.
     */
    private void refreshPriceDays() {
        setTextOnView(R.id.txtSponsoringDays, String.format(getString(R.string._days), SPONSORING_DAYS[mSponsoringInfo.degree]));

        if (mSponsoringInfo.type == SponsoringInfo.TYPE_TOP_BANNER) {
            // Top Banner
            setTextOnView(R.id.txtCoins, ParseUtils.getDecimalFormat(SPONSORING_TOP_BANNER_COINS[mSponsoringInfo.degree]));
            setTextOnView(R.id.txtPrice, CurrencyUtils.getCurrencyFormat(SPONSORING_TOP_BANNER_PRICES[mSponsoringInfo.degree], 1));
        } else {
            // Normal
            setTextOnView(R.id.txtCoins, ParseUtils.getDecimalFormat(SPONSORING_NORMAL_COINS[mSponsoringInfo.degree]));
            setTextOnView(R.id.txtPrice, CurrencyUtils.getCurrencyFormat(SPONSORING_NORMAL_PRICES[mSponsoringInfo.degree], 1));
        }
    }

    private void showSponsoringDaysPopup() {
        PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.layoutSponsoringDays));
        // Menu item ids and order are the tier index plus 1; the click handler subtracts 1 to get
        // the index back.
        for (int i = 0; i < SPONSORING_DAYS.length; i ++) {
            popupMenu.getMenu().add(Menu.NONE, i+1, i+1, String.format(getString(R.string._days), SPONSORING_DAYS[i]));
        }
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            int id = menuItem.getItemId() - 1;
            // Any id outside 0..3 after the shift is ignored, so degree stays a valid index for
            // the arrays.
            if (id >= 0 && id < SPONSORING_DAYS.length) {
                mSponsoringInfo.degree = id;
                refreshPriceDays();
            }
            return false;
        });

        popupMenu.show();
    }

    /**
     * The event and story pickers are fragments whose callbacks store the choice and redraw the
     * preview. The audio list is an activity whose choice comes back as request 3012. TYPE_PROFILE
     * has no target, so nothing opens.
     */
    private void selectTarget() {
        if (mSponsoringInfo.type == SponsoringInfo.TYPE_TOP_BANNER) {
            SelectMyEventFragment selectMyEventFragment = new SelectMyEventFragment(this, eventInfo -> {
                mEventInfo = eventInfo;
                changeTab();
            });
            selectMyEventFragment.show(getSupportFragmentManager(), selectMyEventFragment.getTag());
        } else if (mSponsoringInfo.type == SponsoringInfo.TYPE_USER_STORY) {
            SelectMyUserStoryFragment selectUserStoryFragment = new SelectMyUserStoryFragment(this, userStoryInfo -> {
                mUserStoryInfo = userStoryInfo;
                changeTab();
            });
            selectUserStoryFragment.show(getSupportFragmentManager(), selectUserStoryFragment.getTag());
        } else if (mSponsoringInfo.type == SponsoringInfo.TYPE_AUDIO) {
            gotoAudioListActivity(Global.myId, "", true);
        }
    }

    /**
     * Aspect ratios match the preview boxes: 24:10 for a banner, 9:16 for a story and 4:3 for
     * audio; profile uses the variant with the true flag. The picked or cropped image comes back
     * through request 3000 or 203.
     */
    private void selectPhoto() {
        if (mSponsoringInfo.type == SponsoringInfo.TYPE_TOP_BANNER) {
            MediaUtils.openImagePicker(this, false, 24, 10);
        } else if (mSponsoringInfo.type == SponsoringInfo.TYPE_USER_STORY) {
            MediaUtils.openImagePicker(this, false, 9, 16);
        } else if (mSponsoringInfo.type == SponsoringInfo.TYPE_PROFILE) {
            MediaUtils.openImagePicker(this, true);
        } else if (mSponsoringInfo.type == SponsoringInfo.TYPE_AUDIO) {
            MediaUtils.openImagePicker(this, false, 4, 3);
        }
    }

    /**
     * Writes into mSponsoringInfo.price instead of returning a value, and the meaning of price
     * (coins or currency) depends on the last call. Each payment path therefore calls this with
     * the right flag before reading price; integer coin counts widen to float.
     */
    private void getSponsoringPrice(boolean isCoin) {
        if (mSponsoringInfo.type == SponsoringInfo.TYPE_TOP_BANNER) {
            mSponsoringInfo.price = isCoin ? SPONSORING_TOP_BANNER_COINS[mSponsoringInfo.degree] : SPONSORING_TOP_BANNER_PRICES[mSponsoringInfo.degree];
        } else {
            mSponsoringInfo.price = isCoin ? SPONSORING_NORMAL_COINS[mSponsoringInfo.degree] : SPONSORING_NORMAL_PRICES[mSponsoringInfo.degree];
        }
    }

    /**
     * Edit mode skips validation and payment and resends the existing sponsoring_id and use_coins.
     * A new sponsoring is checked per type, gets its target_id and thumbnail_url filled in, and
     * then goes to the payment choice.
     */
    private void setSponsoring() {
        if (mIsEdit) {
            addSponsoringTask(mSponsoringInfo.sponsoring_id, mSponsoringInfo.use_coins);
        } else {
            if (mSponsoringInfo.type == SponsoringInfo.TYPE_TOP_BANNER) {
                if (mEventInfo == null) {
                    showToast(R.string.alert_please_select_event);
                    return;
                }
                // Of all the types, only the top banner refuses to continue without its own picked
                // photo; the button shakes to point the user to it.
                Uri uri = mUriMap.get(SponsoringInfo.TYPE_TOP_BANNER);
                if (uri == null) {
                    setShakeAnimation(R.id.btnSelectPhoto);
                    showToast(R.string.select_a_photo);
                    return;
                }

                // This thumbnail_url is provisional: addSponsoringTask replaces it with the
                // uploaded image's URL whenever an image was picked for the type.
                mSponsoringInfo.target_id = mEventInfo.event_id;
                mSponsoringInfo.thumbnail_url = mEventInfo.media_url;
            } else if (mSponsoringInfo.type == SponsoringInfo.TYPE_USER_STORY) {
                if (mUserStoryInfo == null) {
                    showToast(R.string.alert_please_select_video);
                    return;
                }

                mSponsoringInfo.target_id = mUserStoryInfo.story_id;
                // Uses the same thumbnail fallback as the story preview in changeTab.
                mSponsoringInfo.thumbnail_url = (!TextUtils.isEmpty(mUserStoryInfo.thumbnail_url)) ? mUserStoryInfo.thumbnail_url : mUserStoryInfo.story_url;
            } else if (mSponsoringInfo.type == SponsoringInfo.TYPE_PROFILE) {
                mSponsoringInfo.target_id = Global.myId;
                mSponsoringInfo.thumbnail_url = Global.myInfo.profile_photo_url;
            } else if (mSponsoringInfo.type == SponsoringInfo.TYPE_AUDIO) {
                if (mAudioInfo == null) {
                    showToast(R.string.alert_please_select_music);
                    return;
                }

                mSponsoringInfo.target_id = mAudioInfo.audio_id;
                mSponsoringInfo.thumbnail_url = mAudioInfo.thumbnail_url;
            }
            showPaymentMethodDialog();
        }
    }

    // Payment methods: 0 = PayPal, 1 = credit card, 2 = Sofort, 3 = SEPA, 4 = coins
    private void showPaymentMethodDialog() {
        // The Sofort and SEPA rows are shown only where CountryUtils allows them. Every option
        // dismisses this dialog and opens the detail dialog with its method index.
        View view = getLayoutInflater().inflate(R.layout.dialog_payment_method, null);
        final Dialog dialog = new Dialog(this);

        view.findViewById(R.id.layoutSofort).setVisibility(CountryUtils.isSofortAvailable() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.layoutSepa).setVisibility(CountryUtils.isGermany() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.layoutPayPal).setOnClickListener(view1 -> {
            dialog.dismiss();
            showPaymentDetailDialog(0);
        });
        view.findViewById(R.id.layoutCreditCard).setOnClickListener(view1 -> {
            dialog.dismiss();
            showPaymentDetailDialog(1);
        });
        view.findViewById(R.id.layoutSofort).setOnClickListener(view1 -> {
            dialog.dismiss();
            showPaymentDetailDialog(2);
        });
        view.findViewById(R.id.layoutSepa).setOnClickListener(view1 -> {
            dialog.dismiss();
            showPaymentDetailDialog(3);
        });
        view.findViewById(R.id.layoutCoins).setOnClickListener(view1 -> {
            // Price is set in coins and compared with the balance; for example, 1999 coins against
            // a balance of 1500 shows an alert and leaves the dialog open.
            getSponsoringPrice(true);
            if (mSponsoringInfo.price > Global.myInfo.coin_count) {
                showAlertDialog(R.string.alert_set_sponsoring_coin_not_enough);
            } else {
                dialog.dismiss();
                showPaymentDetailDialog(4);
            }
        });

        // Android requires the no-title feature to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setCancelable(true);
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Confirmation dialog for one method index. It shows the amount and the method's icon, with
     * the service charge, tax and total rows hidden. Coins show an integer coin count; every other
     * method shows the base-currency price.
     */
    private void showPaymentDetailDialog(int paymentType) {
        View view = getLayoutInflater().inflate(R.layout.dialog_payment_detail, null);
        final Dialog dialog = new Dialog(this);

        view.findViewById(R.id.imgCoinTicketPrice).setVisibility(View.GONE);
        view.findViewById(R.id.layoutServiceCharge).setVisibility(View.GONE);
        view.findViewById(R.id.layoutServiceTax).setVisibility(View.GONE);
        view.findViewById(R.id.layoutServiceTotal).setVisibility(View.GONE);
        if (paymentType == 4) {
            getSponsoringPrice(true);
            view.findViewById(R.id.imgCoinTicketPrice).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.txtTicketPrice)).setText(ParseUtils.getDecimalFormat((int) mSponsoringInfo.price));
        } else {
            getSponsoringPrice(false);
            ((TextView) view.findViewById(R.id.txtTicketPrice)).setText(CurrencyUtils.getCurrencyFormat(mSponsoringInfo.price, 1));
        }

        // Icon indices follow the payment method list in the comment above
        // showPaymentMethodDialog.
        if (paymentType == 0) {
            ((ImageView) view.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_paypal);
        } else if (paymentType == 1) {
            ((ImageView) view.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_credit);
        } else if (paymentType == 2) {
            ((ImageView) view.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_sofort);
        } else if (paymentType == 3) {
            ((ImageView) view.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_sepa);
        } else if (paymentType == 4) {
            ((ImageView) view.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_coins);
        }

        // Coins book at once, with a generated id in the form Coin_<myId>_<current date>. Every
        // other method launches a checkout activity, whose transaction id comes back through
        // request 4002 or 4003.
        view.findViewById(R.id.btnOK).setOnClickListener(view1 -> {
            dialog.dismiss();
            if (paymentType == 4) {
                addSponsoringTask(String.format(Locale.ENGLISH, "Coin_%s_%s", Global.myId, DateUtils.getCurDate()), true);
            } else {
                if (paymentType == 0) {
                    Intent intent = new Intent(mContext, PaypalCheckoutActivity.class);
                    // Checkout amount is the base price times forex_rate as a rounded string; for
                    // example, 2.99 with a rate of 1.1 gives 3.289 before rounding.
                    intent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(mSponsoringInfo.price * mSponsoringInfo.forex_rate));
                    intent.putExtra("EXTRA_TYPE", "paypal");
                    startActivityForResult(intent, 4002);
                } else if (paymentType == 1) {
                    Intent intent = new Intent(mContext, PaypalCheckoutActivity.class);
                    intent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(mSponsoringInfo.price * mSponsoringInfo.forex_rate));
                    intent.putExtra("EXTRA_TYPE", "credit");
                    startActivityForResult(intent, 4002);
                } else if (paymentType == 2) {
                    // Availability is checked again at confirmation time; if it fails, the dialog
                    // just closes with no payment.
                    if (CountryUtils.isSofortAvailable()) {
                        Intent intent = new Intent(mContext, SofortActivity.class);
                        intent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(mSponsoringInfo.price));
                        startActivityForResult(intent, 4003);
                    }
                } else if (paymentType == 3) {
                    if (CountryUtils.isGermany()) {
                        Intent intent = new Intent(mContext, PaypalCheckoutActivity.class);
                        intent.putExtra("EXTRA_PAYMENT_AMOUNT", ParseUtils.getRoundString(mSponsoringInfo.price * mSponsoringInfo.forex_rate));
                        intent.putExtra("EXTRA_TYPE", "sepa");
                        startActivityForResult(intent, 4002);
                    }
                }
            }
        });
        // Cancelling only closes the dialog; price keeps whatever value was last computed.
        view.findViewById(R.id.btnCancel).setOnClickListener(view1 -> dialog.dismiss());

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

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 203) {
            // Crop result
            if (resultCode == Activity.RESULT_OK && data != null) {
                // 203 is the request code used by the cropper library; its result carries the
                // cropped image's Uri.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                Uri uri = result.getUri();

                // Stored under the current type so that both the preview in changeTab and the
                // upload in addSponsoringTask find it.
                mUriMap.put(mSponsoringInfo.type, uri);
                showImage(uri, R.id.imgThumbnail, mSponsoringInfo.type == SponsoringInfo.TYPE_PROFILE);
            }
        } else if (requestCode == 3000) {
            // Image picker result
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri uri = data.getData();
                    if (uri != null) {
                        mUriMap.put(mSponsoringInfo.type, uri);
                        showImage(uri, R.id.imgThumbnail, mSponsoringInfo.type == SponsoringInfo.TYPE_PROFILE);
                    }
                } catch (Exception e) {
                    // Any failure while reading the picker result shows a generic toast, and the
                    // stored image stays unchanged.
                    showToast("Error occurs.");
                    e.printStackTrace();
                }
            } else if (resultCode == 64) {
                // ImagePicker reports errors with result code 64, and its message is shown as is.
                showToast(ImagePicker.Companion.getError(data));
            }
        } else if (requestCode == 4002) {
            if (resultCode == Activity.RESULT_OK) {
                // The transaction id becomes the sponsoring_id; if it is empty, addSponsoringTask
                // shows an error alert instead of booking.
                String paymentId = data.getStringExtra("EXTRA_PAYMENT_TRANSACTION_ID");
                showToast(R.string.payment_done);
                addSponsoringTask(paymentId, false);
            } else {
                showToast(R.string.cancelled_by_user);
            }
        } else if (requestCode == 4003) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("EXTRA_SOFORT_RESULT");
                String paymentId = data.getStringExtra("EXTRA_PAYMENT_TRANSACTION_ID");
                // Only a result of "success", in any letter case, books the sponsoring; RESULT_OK
                // with any other value counts as a payment error.
                if (result != null && result.equalsIgnoreCase("success")) {
                    showToast(R.string.payment_done);
                    addSponsoringTask(paymentId, false);
                } else {
                    showToast(R.string.payment_error);
                }
            } else {
                showToast(R.string.cancelled_by_user);
            }
        } else if (requestCode == 4001) {
            if (resultCode == Activity.RESULT_OK) {
                String amount = data.getStringExtra("EXTRA_PAYMENT_AMOUNT");
                String transactionId = data.getStringExtra("EXTRA_PAYMENT_TRANSACTION_ID");
                // The literal amount "ERROR" marks a failed payment even when the result is
                // RESULT_OK.
                if (amount != null && !amount.equals("ERROR")) {
                    showToast(R.string.payment_done);
                    addSponsoringTask(transactionId, false);
                } else {
                    showToast(R.string.payment_error);
                }
            } else {
                showToast(R.string.cancelled_by_user);
            }
        } else if (requestCode == 3012) {
            // Audio list result
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Redraws only when an audio record could be parsed, so a bad result keeps the
                // earlier choice.
                mAudioInfo = ParseUtils.parseJsonObject(data, AudioInfo.class);
                if (mAudioInfo != null) {
                    changeTab();
                }
            }
        }
    }

    @Override
    public void onMyRequestPermissionsResult(int requestCode, boolean result) {
        // When permission request 1002 is granted, the image picker is opened again.
        if (result && requestCode == 1002) {
            selectPhoto();
        }
    }

    /**
     * Uploads the picked image to the Sponsoring folder as <myId>_<current date>.jpg. On success
     * it caches the URL and re-enters addSponsoringTask, which then skips the upload and books the
     * sponsoring. An empty URL only hides progress, and nothing is booked.
     */
    private void uploadFileTask(Uri uri, String paymentId, boolean use_coins) {
        showProgressDialog();
        String filename = String.format(Locale.ENGLISH, "%s_%s.jpg", Global.myId, DateUtils.getCurDate());
        mApp.uploadFileTask("Sponsoring", filename, uri, downloadUrl -> {
            if (!TextUtils.isEmpty(downloadUrl)) {
                mThumbnailUrl = downloadUrl;
                addSponsoringTask(paymentId, use_coins);
            } else {
                hideProgressDialog();
            }
        });
    }

    private void addSponsoringTask(String payment_id, boolean use_coins) {
        // Requires a login and a non-empty payment id, because the id becomes the sponsoring's
        // key.
        if (!isLoggedIn(true) || TextUtils.isEmpty(payment_id)) {
            showAlertDialog(R.string.alert_unexpected_error);
        } else {
            // First pass: if an image was picked for this type and is not yet uploaded, upload it
            // and return; the upload callback makes the second pass.
            Uri uri = mUriMap.get(mSponsoringInfo.type);
            if (uri != null) {
                if (TextUtils.isEmpty(mThumbnailUrl)) {
                    uploadFileTask(uri, payment_id, use_coins);
                    return;
                } else {
                    mSponsoringInfo.thumbnail_url = mThumbnailUrl;
                }
            }

            // The payment or transaction id is used as the sponsoring's id.
            mSponsoringInfo.sponsoring_id = payment_id;
            mSponsoringInfo.use_coins = use_coins;

            showProgressDialog();
            // The function name follows the mode. On failure, only the progress dialog is hidden
            // and the user stays on this screen.
            mApp.callFunctionTask(mIsEdit ? "editSponsoring" : "addSponsoring", mSponsoringInfo, (result, data) -> {
                hideProgressDialog();
                if (result) {
                    if (mIsEdit) {
                        showToast(R.string.alert_update_successful);
                    } else {
                        // The result's dates are set locally after the backend succeeds, with end
                        // = now + the tier's days; for example, degree 0 ends 7 days from now.
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DATE, SPONSORING_DAYS[mSponsoringInfo.degree]);

                        mSponsoringInfo.created_at = Timestamp.now();
                        mSponsoringInfo.sponsoring_start_at = Timestamp.now();
                        mSponsoringInfo.sponsoring_end_at = new Timestamp(calendar.getTime());
                        showToast(R.string.alert_sponsoring_has_been_booked_successfully);
                    }
                    // Empties the static sponsoring list so GeneralSearchActivity has to load it
                    // again.
                    GeneralSearchActivity.mSponsoringList.clear();

                    Intent resultIntent = new Intent();
                    // Returns the whole updated record as JSON in EXTRA_JSON, the same extra
                    // format the caller can read back.
                    resultIntent.putExtra("EXTRA_JSON", new Gson().toJson(mSponsoringInfo));
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            });
        }
    }
}
