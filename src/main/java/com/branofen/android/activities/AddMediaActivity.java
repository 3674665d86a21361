/*
 * Builds the screen for creating or editing an event or a post, with one MediaInfo that the form
 * fields, pickers and ticket list all write into. Launch extras set the mode: a JSON MediaInfo
 * means edit, EXTRA_PATH means a new post that starts from a given picture or video, and neither
 * means a new item chosen from two tabs. Picked or cropped media lands in mMediaUri through
 * onMyActivityResult. doSave checks the visible form, uploads any pending file, then calls the
 * addMedia or editMedia function. For uploaded post videos, a watermarked copy is then rendered
 * with FFmpeg and uploaded, and its URL is stored with a second editMedia call.
 */
package com.branofen.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.branofen.android.R;
import com.branofen.android.fragments.SearchUserFragment;
import com.branofen.android.fragments.SelectMyEventFragment;
import com.branofen.android.global.Constants;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.LocationUtils;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.UiUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.listeners.MyRequestPermissionsResultListener;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.TicketInfo;
import com.branofen.android.structures.UserInfo;
import com.branofen.android.views.treeview.IconTreeItem;
import com.branofen.android.views.treeview.SelectableHeaderHolder;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.Timestamp;
import com.google.gson.Gson;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.RadioButton;
import com.theartofdev.edmodo.cropper.CropImage;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;
import com.vdurmont.emoji.EmojiParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself in initView as the permission and activity result listener. Every picker, crop,
 * video crop and place picker result therefore comes back through onMyActivityResult.
 */
public class AddMediaActivity extends BaseMainActivity implements MyRequestPermissionsResultListener, MyActivityResultListener {

    /**
     * Fixed file names under DIR_PATH. A new crop or video crop overwrites the earlier file of the
     * same name, and onMyActivityResult reads back from these exact paths.
     */
    private static final String EVENT_PICTURE = "event.jpg";
    /**
     * Limit shown in the description counter and used to gate the tag button. Typed text is not
     * cut at this length.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 100;
    private static final String POST_PICTURE = "post.jpg";
    private static final String POST_VIDEO = "post.mp4";

    /**
     * Filled in initView before any crop or video path is built. The file names above are appended
     * to it directly, with no separator added here.
     */
    private String DIR_PATH = "";

    private RadioButton radioYes, radioNo;
    private CheckBox chkGroupTicket, chkVipTicket;
    private EditText mEditPostDescription;

    /**
     * Set once in initView, only when the intent carries a MediaInfo and no EXTRA_PATH. It stops
     * refreshPage from replacing mMediaInfo.
     */
    private boolean mIsEdit = false;
    /**
     * Follows the selected tab, or is_event of the edited item. It decides which form doSave
     * checks and which file names and upload folders are used.
     */
    private boolean mIsEvent = false;

    /**
     * Holds everything the form produces. Outside edit mode, refreshPage replaces it on each tab
     * change, so switching tabs drops unsaved input.
     */
    private MediaInfo mMediaInfo = null;
    /**
     * Picked dates are kept apart from mMediaInfo until doSave turns them into Timestamps. The
     * picker compares new picks against them.
     */
    private Date mStartDate = null, mEndDate = null;
    /**
     * Non-null while a newly picked picture or cropped video waits to be uploaded. doSave then
     * uploads it before saving.
     */
    private Uri mMediaUri = null;
    /**
     * Points at the saved item for the watermark render and upload, which finish in the background
     * after the save callback.
     */
    private MediaInfo mDownloadMediaInfo = null;

    /**
     * Empty when addTicket should append a new ticket. Otherwise it holds the id of the ticket
     * being edited; editTicket sets it and addTicket clears it.
     */
    private String mSelectedTicketID = "";
    /**
     * Tax as a fraction picked in showTaxList, for example 0.07 for 7%. It is copied into each new
     * paid ticket.
     */
    private float mTax = 0.0f;

    private MyAdapter mAdapter = new MyAdapter();
    /**
     * Cancelled on each text change and replaced when the text really differs. Only the last edit
     * in any 50 ms window reaches onDescriptionChanged.
     */
    private Timer mTimer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_media);
        commonInit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Drops the ticket-list callback while paused so updates do not refresh the hidden screen.
        // onResume registers it again.
        mApp.mGetEventTicketListListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only an item with an event_id, such as an edited event, has a stored ticket list to
        // follow.
        if (mMediaInfo != null && !TextUtils.isEmpty(mMediaInfo.event_id))
            mApp.setEventTicketListener(mMediaInfo.event_id, this::refreshTicketList);
    }

    @Override
    public void initView() {
        // Must run before any crop or video path is built, because those paths are DIR_PATH plus a
        // fixed name.
        DIR_PATH = MediaUtils.getDirectoryPath(this, "Temp/", true);

        findViewById(R.id.imgEvent).setOnClickListener(v -> MediaUtils.openImagePicker(this, false));
        findViewById(R.id.imgPost).setOnClickListener(v -> MediaUtils.selectPhotoOrVideo(this));
        findViewById(R.id.txtStartingDate).setOnClickListener(v -> showDateTimePicker(false));
        findViewById(R.id.txtEndDate).setOnClickListener(v -> showDateTimePicker(true));
        findViewById(R.id.txtAddress).setOnClickListener(v -> LocationUtils.showPlacePicker(this));
        findViewById(R.id.txtGenres).setOnClickListener(v -> showGenreList());
        findViewById(R.id.layoutTax).setOnClickListener(v -> showTaxList());
        // Both buttons go through addTicket. mSelectedTicketID decides whether it appends a ticket
        // or replaces the one being edited.
        findViewById(R.id.btnAddTicket).setOnClickListener(v -> addTicket());
        findViewById(R.id.btnSaveTicket).setOnClickListener(v -> addTicket());
        findViewById(R.id.txtEventName).setOnClickListener(v -> showMyEventList());

        findViewById(R.id.btnAdd).setOnClickListener(v -> doSave());
        findViewById(R.id.txtSelectUser).setOnClickListener(v -> openSearchUserFragment(false));
        // Inserts '#' at the cursor and moves the cursor past it, working from
        // mMediaInfo.description, which onDescriptionChanged keeps in step with the field.
        // Example: "party" with the cursor at 5 becomes "party#" with the cursor at 6. It does
        // nothing once the description reaches MAX_DESCRIPTION_LENGTH.
        findViewById(R.id.txtSelectTag).setOnClickListener(v -> {
            if (mMediaInfo.description.length() < MAX_DESCRIPTION_LENGTH) {
                try {
                    int cursorPos = mEditPostDescription.getSelectionStart();
                    // The cursor is clamped to the field length so substring cannot run past the
                    // text.
                    String leftText = mMediaInfo.description.substring(0, Math.min(cursorPos, mEditPostDescription.getText().length()));
                    leftText += "#";

                    if (cursorPos < mEditPostDescription.getText().length())
                        leftText += mMediaInfo.description.substring(cursorPos);

                    mEditPostDescription.setText(leftText);
                    mEditPostDescription.setSelection(Math.min(cursorPos + 1, mEditPostDescription.getText().length()));
                    mEditPostDescription.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The editor starts in add mode, with the group quantity fields hidden until the group box
        // is checked.
        findViewById(R.id.btnSaveTicket).setVisibility(View.GONE);
        findViewById(R.id.layoutGroupTicket).setVisibility(View.INVISIBLE);

        chkGroupTicket = findViewById(R.id.chkGroupTicket);
        chkVipTicket = findViewById(R.id.chkVipTicket);
        radioYes = findViewById(R.id.radioYes);
        radioNo = findViewById(R.id.radioNo);

        // INVISIBLE rather than GONE keeps the row's space, so the form does not jump when the box
        // toggles.
        chkGroupTicket.setOnCheckedChangeListener((chk, isChecked) -> findViewById(R.id.layoutGroupTicket).setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE));
        // A VIP ticket cannot also be a group ticket. Checking VIP unchecks and disables the group
        // box, and addTicket then zeroes the quantities.
        chkVipTicket.setOnCheckedChangeListener((chk, isChecked) -> {
            findViewById(R.id.txtVipTicketDesc).setVisibility(isChecked ? View.GONE : View.VISIBLE);
            findViewById(R.id.layoutVipPassword).setVisibility(isChecked ? View.VISIBLE : View.GONE);

            chkGroupTicket.setEnabled(!isChecked);
            if (isChecked) {
                chkGroupTicket.setCheckedImmediately(false);
            }
        });

        // Makes the two radio buttons act as one group by checking only the one just turned on.
        // The ticket section and list are shown when radioYes fired the change and hidden when
        // radioNo did.
        CompoundButton.OnCheckedChangeListener monCheckedListener = (btn, isChecked) -> {
            if (isChecked) {
                radioYes.setCheckedImmediately(radioYes == btn);
                radioNo.setCheckedImmediately(radioNo == btn);
            }
            findViewById(R.id.layoutTickets).setVisibility((btn == radioYes) ? View.VISIBLE : View.GONE);
            mRecyclerView.setVisibility((btn == radioYes) ? View.VISIBLE : View.GONE);
        };
        radioYes.setOnCheckedChangeListener(monCheckedListener);
        radioNo.setOnCheckedChangeListener(monCheckedListener);

        TextInputLayout inputPrice = findViewById(R.id.inputPrice);
        // Prefixes the price field with the current currency symbol. addTicket sets it again after
        // editTicket may have shown another ticket's currency.
        inputPrice.setPrefixText(CurrencyUtils.getCurrencySymbol());

        mEditPostDescription = findViewById(R.id.editPostDescription);
        // Watches the post description for two things. Typing '@' opens user search, and real
        // content changes are debounced into onDescriptionChanged. That method's own setText
        // produces the same string, so it does not schedule itself again.
        mEditPostDescription.addTextChangedListener(new TextWatcher() {
            String before = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Saves the full text before the change so afterTextChanged can tell a real edit
                // from a same-text setText.
                before = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Here the 'before' parameter shadows the field and holds the replaced character
                // count. One character added with nothing replaced is a typed one, so typing an '@'
                // opens user search and setText does not.
                if (!TextUtils.isEmpty(s) && before == 0 && count == 1 && start < s.length() && s.charAt(start) == '@') {
                    openSearchUserFragment(true);
                }
                // Each change cancels the pending reformat. Only a real change schedules a new one
                // in afterTextChanged.
                mTimer.cancel();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String after = editable.toString();
                if (!before.equals(after)) {
                    // A cancelled java.util.Timer cannot schedule again, so each real change gets
                    // a new Timer.
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the timer's thread, and view changes must run on
                            // the main thread.
                            runOnUiThread(() -> onDescriptionChanged(after));
                        }
                    }, 50);
                }
            }
        });

        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayout.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);

        setMyRequestPermissionsResultListener(this);
        setMyActivityResultListener(this);

        Intent intent = getIntent();
        // EXTRA_PATH holds a media file picked before this screen opened. Without it, a JSON
        // MediaInfo in the intent puts the screen in edit mode.
        String strSelectedImagePath = intent.getStringExtra("EXTRA_PATH");

        if (TextUtils.isEmpty(strSelectedImagePath)) {
            mMediaInfo = ParseUtils.parseJsonObject(intent, MediaInfo.class);
            if (mMediaInfo != null)
                mIsEdit = true;
        }

        if (mIsEdit) {
            findViewById(R.id.layoutTitleBar).setVisibility(View.VISIBLE);
            findViewById(R.id.tabLayout).setVisibility(View.GONE);
            findViewById(R.id.layoutBottomBar).setVisibility(View.GONE);
            // In edit mode the tabs and bottom bar are hidden and the title names the item type,
            // so the item cannot switch between event and post.
            setTextOnView(R.id.txtTitle, getString(mMediaInfo.is_event ? R.string.edit_event : R.string.edit_post));
            setTextOnView(R.id.btnAdd, getString(R.string.save));

            // changeTab calls refreshPage, which keeps the parsed mMediaInfo because mIsEdit is
            // already true.
            changeTab(mMediaInfo.is_event);

            // Loads the stored ticket list for the edited event before it is shown.
            if (mMediaInfo.has_ticket)
                refreshTicketList();
        } else {
            findViewById(R.id.layoutTitleBar).setVisibility(View.GONE);
            findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
            setTextOnView(R.id.btnAdd, getString(R.string.add));
            setBottomBar();

            if (TextUtils.isEmpty(strSelectedImagePath)) {
                initTabBar();
            } else {
                findViewById(R.id.tabLayout).setVisibility(View.GONE);
                // Media passed in always starts a post. changeTab(false) also builds a fresh
                // MediaInfo through refreshPage, which the media_ratio line below writes into.
                changeTab(false);

                boolean is_video = intent.getBooleanExtra("EXTRA_IS_VIDEO", false);
                if (is_video) {
                    // The video goes to VideoCropActivity, and its result comes back under request
                    // code 3003.
                    gotoVideoCropActivity(strSelectedImagePath);
                } else {
                    // startCrop returns a ratio for the chosen image. The crop result overwrites
                    // it later with the ratio of the cropped file.
                    mMediaInfo.media_ratio = MediaUtils.startCrop(this, strSelectedImagePath, mIsEvent ? EVENT_PICTURE : POST_PICTURE);
                }
            }

            // Hide the bottom tab bar when keyboard is open
            findViewById(R.id.layoutRoot).getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                // Treats a visible frame more than 15% shorter than the root view as an open
                // keyboard. Example: root height 2000 and visible bottom 1200 give 800 > 300, so
                // the bar is hidden.
                Rect r = new Rect();
                findViewById(R.id.layoutRoot).getWindowVisibleDisplayFrame(r);
                int screenHeight = findViewById(R.id.layoutRoot).getRootView().getHeight();

                int keyboardHeight = screenHeight - r.bottom;
                if (keyboardHeight > screenHeight * 0.15) {
                    findViewById(R.id.layoutBottomBar).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.layoutBottomBar).setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Tab 0 is the event form and tab 1 the post form. The listener is added before the tabs
     * because TabLayout selects the first tab added, which then already runs changeTab(true).
     */
    private void initTabBar() {
        TabLayout tabLayout = findViewById(R.id.tabLayout);

        TabLayout.Tab tabEvent = tabLayout.newTab();
        TabLayout.Tab tabPost = tabLayout.newTab();

        tabEvent.setCustomView(UiUtils.createTabTextView(this, getString(R.string.add_event)));
        tabPost.setCustomView(UiUtils.createTabTextView(this, getString(R.string.add_post)));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView textView = (TextView) tab.getCustomView();
                if (textView != null) {
                    // Bold marks the selected tab, and onTabUnselected turns it back to regular.
                    textView.setTypeface(ResourcesCompat.getFont(mContext, R.font.montserrat_bold));
                    // Only tabs whose custom view is a TextView switch the form.
                    changeTab(tab.getPosition() == 0);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView textView = (TextView) tab.getCustomView();
                if (textView != null)
                    textView.setTypeface(ResourcesCompat.getFont(mContext, R.font.montserrat_regular));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        tabLayout.addTab(tabEvent);
        tabLayout.addTab(tabPost);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    private void changeTab(boolean is_event) {
        mIsEvent = is_event;
        if (is_event) {
            findViewById(R.id.layoutEvent).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutPost).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layoutEvent).setVisibility(View.GONE);
            findViewById(R.id.layoutPost).setVisibility(View.VISIBLE);
        }

        refreshPage();
    }

    /**
     * Fills the visible form from mMediaInfo. Outside edit mode it first starts over with an empty
     * MediaInfo and no pending media. The "add another" choice after a save uses this to clear the
     * form.
     */
    private void refreshPage() {
        if (!mIsEdit) {
            mMediaInfo = new MediaInfo();
            mMediaUri = null;
        }

        if (mIsEvent) { // Event
            // Without a media URL, the placeholder icon is shown centered. A real image is cropped
            // to fill the view.
            if (TextUtils.isEmpty(mMediaInfo.media_url)) {
                ((ImageView) findViewById(R.id.imgEvent)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ((ImageView) findViewById(R.id.imgEvent)).setImageResource(R.drawable.ic_add_event);
            } else {
                ((ImageView) findViewById(R.id.imgEvent)).setScaleType(ImageView.ScaleType.CENTER_CROP);
                showImage(mMediaInfo.media_url, R.id.imgEvent, false);
            }
            setTextOnView(R.id.editEventName, mMediaInfo.event_name);

            // The Date fields are reloaded from the item so the picker checks and doSave see the
            // same values as the labels.
            mStartDate = DateUtils.getDateFromTimestamp(mMediaInfo.event_start_at);
            setTextOnView(R.id.txtStartingDate, DateUtils.convertDateTime(mMediaInfo.event_start_at));
            mEndDate = DateUtils.getDateFromTimestamp(mMediaInfo.event_end_at);
            setTextOnView(R.id.txtEndDate, DateUtils.convertDateTime(mMediaInfo.event_end_at));

            // A new event with no location takes the device location, but only when
            // LocationUtils.getMyLocation() reports one.
            if (mMediaInfo.event_location == null && LocationUtils.getMyLocation()) {
                mMediaInfo.event_location = Global.locationInfo.location;
                mMediaInfo.event_address = Global.locationInfo.address;
            }
            setTextOnView(R.id.txtAddress, mMediaInfo.event_address);
            setTextOnView(R.id.txtGenres, TextUtils.join(", ", mMediaInfo.genre_list));
            setTextOnView(R.id.editEventDescription, mMediaInfo.description);

            // A new event defaults to tickets Yes. An edited one shows Yes only if it has tickets.
            if (!mIsEdit || mMediaInfo.has_ticket) {
                radioYes.setCheckedImmediately(true);
            } else {
                radioNo.setCheckedImmediately(true);
            }

            mAdapter.notifyDataSetChanged();
        } else {
            if (TextUtils.isEmpty(mMediaInfo.media_url)) {
                ((ImageView) findViewById(R.id.imgPost)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ((ImageView) findViewById(R.id.imgPost)).setImageResource(R.drawable.ic_add_post);
            } else {
                ((ImageView) findViewById(R.id.imgPost)).setScaleType(ImageView.ScaleType.CENTER_CROP);
                showImage(mMediaInfo.media_url, R.id.imgPost, false);
            }
            // For a post this shows the event picked in showMyEventList, if any.
            setTextOnView(R.id.txtEventName, mMediaInfo.event_name);
            refreshPostDescription();
        }
    }

    /**
     * Replaces the in-memory ticket list with the stored list for this event. Tickets added here
     * but not yet saved are dropped from the shown list.
     */
    private void refreshTicketList() {
        mMediaInfo.ticketList = PaperUtils.getEventTicketList(mMediaInfo.event_id);
        mAdapter.notifyDataSetChanged();
    }

    private void refreshPostDescription() {
        boolean bFound = true;
        for (String tag : mMediaInfo.tag_list) {
            if (!mMediaInfo.description.toLowerCase().contains("#" + tag)) {
                bFound = false;
                break;
            }
        }

        StringBuilder builder = new StringBuilder(mMediaInfo.description);
        if (!bFound) {
            if (mMediaInfo.tag_list.size() > 0) {
                StringBuilder tagBuilder = new StringBuilder();
                for (String tag : mMediaInfo.tag_list) {
                    if (tagBuilder.length() > 0)
                        tagBuilder.append(", ");
                    tagBuilder.append("#").append(tag);
                }

                // Append hashtags
                if (tagBuilder.length() > 0) {
                    if (builder.length() > 0)
                        builder.append("\n");
                    builder.append(tagBuilder);
                }
            }

            if (mMediaInfo.user_list.size() > 0) {
                StringBuilder userBuilder = new StringBuilder();
                for (String userID : mMediaInfo.user_list) {
                    UserInfo userInfo = PaperUtils.getUserInfo(userID);
                    if (userInfo != null) {
                        if (userBuilder.length() > 0)
                            userBuilder.append(", ");
                        userBuilder.append("@").append(userInfo.user_name);
                    }
                }

                // The mention line is added only after non-empty text. User ids with no stored
                // UserInfo are skipped.
                if (builder.length() > 0) {
                    builder.append("\n");
                    if (userBuilder.length() > 0)
                        builder.append(userBuilder);
                }
            }
        }

        // This setText fires the watcher, so onDescriptionChanged later rebuilds tag_list from the
        // text shown here.
        mEditPostDescription.setText(getSpannableString(builder.toString()));
        // LinkMovementMethod lets the spans react to touch. The transparent highlight hides the
        // press color.
        mEditPostDescription.setMovementMethod(LinkMovementMethod.getInstance());
        mEditPostDescription.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Opens user search and puts the picked user's name at the cursor. addAtSymbol is true when
     * the user already typed '@', so only the name and a space are added.
     */
    private void openSearchUserFragment(boolean addAtSymbol) {
        // Organizers pass null instead of false as the fragment's filter flag.
        Boolean bTagTheEventOnly = false;
        if (Global.myInfo.is_organizer)
            bTagTheEventOnly = null;

        SearchUserFragment dialogFragment = new SearchUserFragment(this, bTagTheEventOnly, info -> {
            // Each user id is added to user_list once. getSpannableString needs the id there to
            // color the @name.
            if (!mMediaInfo.user_list.contains(info.user_id))
                mMediaInfo.user_list.add(info.user_id);

            try {
                // Example with addAtSymbol true: "hi @" with the cursor at 4 becomes "hi @user1 "
                // with the cursor at 4+5+1=10. With false, "hi" at cursor 2 becomes "hi @user1 "
                // with the cursor at 2+5+3=10, covering " @", the name and the space.
                int cursorPos = Math.min(mEditPostDescription.getSelectionStart(), mEditPostDescription.getText().length());
                String leftText = mMediaInfo.description.substring(0, cursorPos);
                if (!addAtSymbol)
                    leftText += " @";
                leftText += info.user_name + " ";

                if (cursorPos < mMediaInfo.description.length())
                    leftText += mMediaInfo.description.substring(cursorPos);

                mEditPostDescription.setText(leftText);
                mEditPostDescription.setSelection(Math.min(cursorPos + info.user_name.length() + (addAtSymbol ? 1 : 3), mEditPostDescription.getText().length()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, true);

        dialogFragment.show(getSupportFragmentManager(), dialogFragment.getTag());
    }

    /**
     * Stores the debounced text, re-applies tag and mention colors, and puts back the cursor,
     * which setText would reset. The counter shows, for example, "42 / 100" in blue and turns red
     * at 100 or more.
     */
    private void onDescriptionChanged(String s) {
        int len = s.length();
        int cursorPos = mEditPostDescription.getSelectionStart();

        mMediaInfo.description = s;
        mEditPostDescription.setText(getSpannableString(s));
        mEditPostDescription.setSelection(Math.min(cursorPos, len));

        ((TextView) findViewById(R.id.txtDescriptionLength)).setText(String.format(Locale.ENGLISH, "%d / %d", len, MAX_DESCRIPTION_LENGTH));
        ((TextView) findViewById(R.id.txtDescriptionLength)).setTextColor(ContextCompat.getColor(this, len < MAX_DESCRIPTION_LENGTH ? R.color.blue_color : R.color.red_color));
    }

    private SpannableString getSpannableString(String s) {
        SpannableString spanString = new SpannableString(s);

        int count = s.length();

        // tag_list is rebuilt from scratch on each pass, so it matches the hashtags in the current
        // text, and doSave saves that list.
        mMediaInfo.tag_list.clear();
        int nPosHash = -1, nPosAt = -1;
        for (int pos = 0; pos < count; pos++) {
            char ch = s.charAt(pos);
            // If letters pass the check and spaces fail, in "go #Beach now" the space at index 9
            // closes the tag. substring(4, 9) gives "beach", which is added and colored over 3..9.
            if (!Utils.isValidTagName(String.format("%c", ch)) || pos == (count - 1)) {
                int nPos;
                if (!Utils.isValidTagName(String.format("%c", ch))) {
                    nPos = pos;
                } else {
                    // At the last character the word runs to the end, so pos + 1 includes that
                    // character.
                    nPos = pos + 1;
                }

                if (nPosHash != -1) {
                    boolean found = true;
                    String strTag = s.substring(nPosHash + 1, nPos).trim().toLowerCase();
                    if (!Utils.isValidTagName(strTag))
                        found = false;

                    if (found) {
                        if (!mMediaInfo.tag_list.contains(strTag))
                            mMediaInfo.tag_list.add(strTag);

                        setForegroundColorSpan(spanString, nPosHash, nPos, false);
                    }
                }

                if (nPosAt != -1) {
                    boolean found = false;
                    String strTag = s.substring(nPosAt + 1, nPos).trim();
                    for (String userId : mMediaInfo.user_list) {
                        UserInfo userInfo = PaperUtils.getUserInfo(userId);
                        if (userInfo != null && userInfo.user_name.equals(strTag)) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        setForegroundColorSpan(spanString, nPosAt, nPos, true);
                    }
                }

                // A non-marker end character clears both markers, so a word only counts right
                // after its own marker.
                if (ch == '#') {
                    nPosHash = pos;
                } else if (ch == '@') {
                    nPosAt = pos;
                } else {
                    nPosHash = -1;
                    nPosAt = -1;
                }
            }
        }

        return spanString;
    }

    /**
     * Needs at least one character after the marker (end > start + 1), so a lone '#' or '@' stays
     * uncolored. It also skips ranges past the text length.
     */
    private void setForegroundColorSpan(SpannableString spanString, int start, int end, boolean highlight) {
        int count = spanString.toString().length();
        if (start < count && end <= count && (end > start + 1)) {
            spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, highlight ? R.color.yellow_color : R.color.blue_color)), start, end, 0);
        }
    }

    /**
     * Builds a ticket from the editor and checks it in order: card on file for paid tickets, name,
     * group limits, then VIP password. The first failure shakes that field and stops. On success
     * it appends the ticket or replaces the edited one, then resets the editor to add mode.
     */
    private void addTicket() {
        hideKeyboard();

        TicketInfo mTicketInfo = new TicketInfo();

        mTicketInfo.ticket_name = getTextFromView(R.id.editTicketName);

        // The price is entered in the local currency. CurrencyUtils.getEuroValue turns it into
        // ticket_price, which the card check tests.
        mTicketInfo.ticket_price_entered = ParseUtils.parseFloatFromString(getTextFromView(R.id.editTicketPrice));
        mTicketInfo.ticket_price = CurrencyUtils.getEuroValue(mTicketInfo.ticket_price_entered, 0);
        mTicketInfo.currency_code = CurrencyUtils.getCurrencyCode();

        mTicketInfo.total_quantity = ParseUtils.parseIntFromString(getTextFromView(R.id.editTotalQuantity));

        if (mTicketInfo.ticket_price > 0) {
            // checkCardNumber may open a dialog. The ticket is not added, so the user presses the
            // button again after adding a card.
            if (!checkCardNumber())
                return;
        }

        if (TextUtils.isEmpty(mTicketInfo.ticket_name)) {
            setShakeAnimation(R.id.editTicketName);
            return;
        }

        // Free tickets carry no tax, whatever is picked in the tax menu.
        mTicketInfo.tax = (mTicketInfo.ticket_price_entered > 0) ? mTax : 0.0f;

        // Group bounds must both be filled, be at most 15, and have max >= min. Example: min 2 and
        // max 10 pass, min 20 fails, and min 5 with max 3 fails.
        if (chkGroupTicket.isChecked()) {
            String strMin = getTextFromView(R.id.editMinQuantity);
            if (TextUtils.isEmpty(strMin)) {
                setShakeAnimation(R.id.editMinQuantity);
                return;
            }

            String strMax = getTextFromView(R.id.editMaxQuantity);
            if (TextUtils.isEmpty(strMax)) {
                setShakeAnimation(R.id.editMaxQuantity);
                return;
            }

            mTicketInfo.min_quantity = ParseUtils.parseIntFromString(strMin);
            mTicketInfo.max_quantity = ParseUtils.parseIntFromString(strMax);

            if (mTicketInfo.min_quantity > 15) {
                setShakeAnimation(R.id.editMinQuantity);
                showToast(String.format(getString(R.string.alert_minimum_must_be_less_than_), 15));
                return;
            }

            if (mTicketInfo.max_quantity > 15) {
                setShakeAnimation(R.id.editMaxQuantity);
                showToast(String.format(getString(R.string.alert_maximum_must_be_less_than_), 15));
                return;
            }

            if (mTicketInfo.max_quantity < mTicketInfo.min_quantity) {
                setShakeAnimation(R.id.editMaxQuantity);
                showToast(R.string.alert_maximum_must_be_grater_minimum);
                return;
            }
        }

        if (chkVipTicket.isChecked()) {
            mTicketInfo.vip_password = getTextFromView(R.id.editVipPassword);
            if (TextUtils.isEmpty(mTicketInfo.vip_password)) {
                setShakeAnimation(R.id.editVipPassword);
                return;
            }

            // Password present. Set ticket type as Vip.
            mTicketInfo.min_quantity = 0;
            mTicketInfo.max_quantity = 0;
        }

        // When editing, the old ticket's prices and currency are kept because editTicket disables
        // the price field. The new TicketInfo takes the old one's index. If no id matches, the
        // list is unchanged.
        if (!TextUtils.isEmpty(mSelectedTicketID)) {
            // Edit ticket
            for (int i = 0; i < mMediaInfo.ticketList.size(); i++) {
                if (mMediaInfo.ticketList.get(i).ticket_id.equals(mSelectedTicketID)) {
                    mTicketInfo.ticket_id = mSelectedTicketID;
                    mTicketInfo.ticket_price = mMediaInfo.ticketList.get(i).ticket_price;
                    mTicketInfo.ticket_price_entered = mMediaInfo.ticketList.get(i).ticket_price_entered;
                    mTicketInfo.currency_code = mMediaInfo.ticketList.get(i).currency_code;
                    mMediaInfo.ticketList.set(i, mTicketInfo);
                    break;
                }
            }
        } else {
            mMediaInfo.ticketList.add(mTicketInfo);
        }

        mAdapter.notifyDataSetChanged();

        hideKeyboard();

        // Set default values
        setTextOnView(R.id.editTicketName, "");
        setTextOnView(R.id.editTicketPrice, "");
        setTextOnView(R.id.editTotalQuantity, "");
        setTextOnView(R.id.editVipPassword, "");
        setTextOnView(R.id.editMinQuantity, 1);
        setTextOnView(R.id.editMaxQuantity, 15);
        chkGroupTicket.setCheckedImmediately(false);
        chkVipTicket.setCheckedImmediately(false);
        findViewById(R.id.editTicketPrice).setEnabled(true);
        findViewById(R.id.layoutTax).setEnabled(true);
        findViewById(R.id.btnSaveTicket).setVisibility(View.GONE);
        findViewById(R.id.btnAddTicket).setVisibility(View.VISIBLE);
        mSelectedTicketID = "";

        TextInputLayout inputPrice = findViewById(R.id.inputPrice);
        inputPrice.setPrefixText(CurrencyUtils.getCurrencySymbol());
    }

    /**
     * Loads a saved ticket into the editor and switches to save mode. Price and tax are locked, so
     * addTicket keeps the stored price values.
     */
    private void editTicket(TicketInfo info) {
        setTextOnView(R.id.editTicketName, info.ticket_name);
        // Shows the price as entered when there is one, otherwise the stored price.
        setTextOnView(R.id.editTicketPrice, (info.ticket_price_entered > 0) ? info.ticket_price_entered : info.ticket_price);
        TextInputLayout inputPrice = findViewById(R.id.inputPrice);
        inputPrice.setPrefixText(CurrencyUtils.getCurrencySymbolFromCode(info.currency_code));

        setTextOnView(R.id.editTotalQuantity, info.total_quantity);

        chkGroupTicket.setCheckedImmediately(info.min_quantity > 0);
        chkVipTicket.setCheckedImmediately(!TextUtils.isEmpty(info.vip_password));

        setTextOnView(R.id.editMinQuantity, info.min_quantity);
        setTextOnView(R.id.editMaxQuantity, info.max_quantity);
        // Tax is shown as a whole percent, for example 0.07 becomes "7%".
        setTextOnView(R.id.txtTax, String.format(Locale.ENGLISH, "%d%%", (int) (info.tax * 100)));
        setTextOnView(R.id.editVipPassword, info.vip_password);

        findViewById(R.id.editTicketPrice).setEnabled(false);
        findViewById(R.id.layoutTax).setEnabled(false);
        findViewById(R.id.btnSaveTicket).setVisibility(View.VISIBLE);
        findViewById(R.id.btnAddTicket).setVisibility(View.GONE);

        // mTax is set from the ticket so the tax line in addTicket keeps the ticket's rate.
        mTax = info.tax;
        mSelectedTicketID = info.ticket_id;
    }

    /**
     * Returns false and offers to open EditOrganizerActivity when the user's profile has no card
     * number. A paid ticket needs one.
     */
    private boolean checkCardNumber() {
        if (TextUtils.isEmpty(Global.myInfo.card_number)) {
            showConfirmDialog(R.string.confirm_edit_card_info, (dialog, which) -> {
                startActivity(new Intent(this, EditOrganizerActivity.class));
            }, null);
            return false;
        }
        return true;
    }

    /**
     * Opens a 24-hour date and time picker that starts at the present moment. A pick that would
     * put the end at or before the start shows a toast and reopens the same picker.
     */
    private void showDateTimePicker(boolean bIsEndDate) {
        hideKeyboard();

        SwitchDateTimeDialogFragment dateTimeDialogFragment = SwitchDateTimeDialogFragment.newInstance(getString(bIsEndDate ? R.string.end_date : R.string.starting_date), getString(R.string.ok), getString(R.string.cancel));

        // Init format
        final SimpleDateFormat myDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH);

        dateTimeDialogFragment.startAtCalendarView();

        // 24 hours mode
        dateTimeDialogFragment.set24HoursMode(true);

        // Indicate the minimum and default date for the picker
        try {
            dateTimeDialogFragment.setMinimumDateTime(new Date());
            dateTimeDialogFragment.setDefaultDateTime(new Date());

            dateTimeDialogFragment.setSimpleDateMonthAndDayFormat(new SimpleDateFormat("dd MMMM", Locale.getDefault()));
        } catch (SwitchDateTimeDialogFragment.SimpleDateMonthAndDayFormatException e) {
            e.printStackTrace();
        }

        // Set listener for date
        dateTimeDialogFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Date date) {
                String strDate = myDateFormat.format(date);

                if (bIsEndDate) {
                    // End must be strictly after start, so equal times are rejected here.
                    if (mStartDate != null && mStartDate.getTime() >= date.getTime()) {
                        showToast(R.string.alert_end_date_must_be_greater_than_start_date);
                        showDateTimePicker(true);
                        return;
                    }

                    setTextOnView(R.id.txtEndDate, strDate);
                    mEndDate = date;
                } else {
                    if (mEndDate != null && mEndDate.getTime() <= date.getTime()) {
                        showToast(R.string.alert_end_date_must_be_greater_than_start_date);
                        showDateTimePicker(false);
                        return;
                    }

                    setTextOnView(R.id.txtStartingDate, strDate);
                    mStartDate = date;
                }
            }

            @Override
            public void onNegativeButtonClick(Date date) {
            }
        });

        // Show
        dateTimeDialogFragment.show(getSupportFragmentManager(), "date_time");
    }

    /**
     * Builds a selectable tree from Constants.GENRE_LIST, skipping row 0. Each row's first entry
     * is a group and the rest are its children. A row with one entry gets a single child of the
     * same name, so each pick has a parent.
     */
    private void showGenreList() {
        hideKeyboard();

        final Dialog dialog;
        dialog = new Dialog(this);
        View contentView = getLayoutInflater().inflate(R.layout.dialog_select_event_genre, null);
        final ViewGroup containerView = contentView.findViewById(R.id.container);

        TreeNode root = TreeNode.root();
        for (int i = 1; i < Constants.GENRE_LIST.length; i++) {
            TreeNode node1 = new TreeNode(new IconTreeItem(R.string.icontree_folder, Constants.GENRE_LIST[i][0])).setViewHolder(new SelectableHeaderHolder(AddMediaActivity.this));

            if (Constants.GENRE_LIST[i].length > 1) {
                for (int j = 1; j < Constants.GENRE_LIST[i].length; j++) {
                    TreeNode node2 = new TreeNode(new IconTreeItem(R.string.icontree_event, Constants.GENRE_LIST[i][j])).setViewHolder(new SelectableHeaderHolder(AddMediaActivity.this));
                    node1.addChild(node2);
                }
            } else {
                node1.addChild(new TreeNode(new IconTreeItem(R.string.icontree_event, Constants.GENRE_LIST[i][0])).setViewHolder(new SelectableHeaderHolder(AddMediaActivity.this)));
            }

            root.addChild(node1);
        }

        final AndroidTreeView tView = new AndroidTreeView(this, root);
        tView.setSelectionModeEnabled(true);
        tView.setDefaultAnimation(true);
        tView.setUse2dScroll(true);
        tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        containerView.addView(tView.getView());
        tView.collapseAll();

        contentView.findViewById(R.id.btnOK).setOnClickListener(v -> {
            List<TreeNode> selectedNodes = tView.getSelected();

            // The picks in this dialog replace any earlier genre list.
            mMediaInfo.genre_list.clear();
            for (TreeNode node : selectedNodes) {
                // A group with more than one child gives "Group / Child", for example row
                // ["A","B","C"] with C picked gives "A / C". A single-entry row ["D"] gives just
                // "D".
                String strGenre = ((IconTreeItem) node.getParent().getValue()).text;

                if (node.getParent().getChildren().size() > 1)  // has child
                    strGenre = strGenre + " / " + ((IconTreeItem) node.getValue()).text;

                mMediaInfo.genre_list.add(strGenre);
            }
            setTextOnView(R.id.txtGenres, TextUtils.join(", ", mMediaInfo.genre_list));

            dialog.dismiss();
        });
        contentView.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout's own shape show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setCancelable(true);
        dialog.setContentView(contentView);
        dialog.show();
    }

    /**
     * Sets mTax from a popup menu. The fraction and the label are set together so addTicket and
     * the label agree.
     */
    private void showTaxList() {
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.layoutTax));
        popup.getMenuInflater().inflate(R.menu.menu_tax, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.tax_16:
                    mTax = 0.16f;
                    setTextOnView(R.id.txtTax, "16%");
                    return true;
                case R.id.tax_7:
                    mTax = 0.07f;
                    setTextOnView(R.id.txtTax, "7%");
                    return true;
                case R.id.tax_0:
                    mTax = 0.0f;
                    setTextOnView(R.id.txtTax, "0%");
                    return true;
                default:
                    return false;
            }
        });
        popup.show();
    }

    /**
     * Links a post to one of the user's events by copying the event's id, name, times and location
     * into mMediaInfo.
     */
    private void showMyEventList() {
        SelectMyEventFragment dialogFragment = new SelectMyEventFragment(this, info -> {
            setTextOnView(R.id.txtEventName, info.event_name);

            mMediaInfo.event_id = info.event_id;
            mMediaInfo.event_name = info.event_name;
            mMediaInfo.event_start_at = info.event_start_at;
            mMediaInfo.event_end_at = info.event_end_at;
            mMediaInfo.event_location = info.event_location;
        });

        dialogFragment.show(getSupportFragmentManager(), dialogFragment.getTag());
    }

    /**
     * Crops into the fixed DIR_PATH + POST_VIDEO file. onMyActivityResult reads that same path
     * when request code 3003 returns.
     */
    private void gotoVideoCropActivity(String strVideoPath) {
        String videoOutputPath = DIR_PATH + POST_VIDEO;

        Intent cropIntent = new Intent(this, VideoCropActivity.class);
        cropIntent.putExtra("EXTRA_VIDEO_CROP_INPUT_PATH", strVideoPath);
        cropIntent.putExtra("EXTRA_VIDEO_CROP_OUTPUT_PATH", videoOutputPath);
        cropIntent.putExtra("EXTRA_VIDEO_CROP_FIXED_ASPECT_RATIO", true);
        startActivityForResult(cropIntent, 3003);
    }

    /**
     * Checks the visible form top to bottom, and the first failure shakes its field and shows a
     * toast. It then stamps the owner and type and saves, uploading first when new media is
     * pending.
     */
    private void doSave() {
        if (mIsEvent) {
            if (TextUtils.isEmpty(mMediaInfo.media_url) && mMediaUri == null) {
                setShakeAnimation(R.id.imgEvent);
                showToast(R.string.alert_you_must_set_a_photo);
                return;
            }

            mMediaInfo.event_name = getTextFromView(R.id.editEventName);
            if (TextUtils.isEmpty(mMediaInfo.event_name)) {
                setShakeAnimation(R.id.editEventName);
                showToast(R.string.alert_event_name_cannot_be_empty);
                return;
            }

            List<String> list = EmojiParser.extractEmojis(mMediaInfo.event_name);
            if (list.size() > 0) {  // Emoji not allowed
                setShakeAnimation(R.id.editEventName);
                showToast(R.string.alert_emoji_not_allowed);
                return;
            }

            if (mStartDate == null) {
                setShakeAnimation(R.id.txtStartingDate);
                showToast(R.string.alert_you_must_select_a_start_date);
                return;
            }

            if (mEndDate == null) {
                setShakeAnimation(R.id.txtEndDate);
                showToast(R.string.alert_you_must_select_a_end_date);
                return;
            }

            // Only a start after the end is rejected here. Equal times are already blocked by the
            // picker.
            if (mStartDate.compareTo(mEndDate) > 0) {
                setShakeAnimation(R.id.txtStartingDate);
                setShakeAnimation(R.id.txtEndDate);
                showToast(R.string.alert_end_date_must_be_greater_than_start_date);
                return;
            }

            // Dates are written into the item only after every date check passes.
            mMediaInfo.event_start_at = new Timestamp(mStartDate);
            mMediaInfo.event_end_at = new Timestamp(mEndDate);

            if (mMediaInfo.event_location == null || TextUtils.isEmpty(mMediaInfo.event_address)) {
                setShakeAnimation(R.id.txtAddress);
                showToast(R.string.alert_you_must_select_a_event_location);
                return;
            }

            if (mMediaInfo.genre_list.isEmpty()) {
                setShakeAnimation(R.id.txtGenres);
                showToast(R.string.alert_you_must_select_a_event_genre);
                return;
            }

            mMediaInfo.description = getTextFromView(R.id.editEventDescription);
            if (TextUtils.isEmpty(mMediaInfo.description)) {
                setShakeAnimation(R.id.editEventDescription);
                showToast(R.string.alert_description_cannot_be_empty);
                return;
            }

            // Tickets Yes with an empty list is rejected. Tickets No still sends any tickets
            // already in the list.
            if (radioYes.isChecked() && mMediaInfo.ticketList.isEmpty()) {
                setShakeAnimation(R.id.layoutTickets);
                showToast(R.string.alert_choose_category);
                return;
            }

            // Prices and tax are rounded through ParseUtils.getRoundValue right before saving.
            for (int i = 0; i < mMediaInfo.ticketList.size(); i++) {
                mMediaInfo.ticketList.get(i).ticket_price = ParseUtils.getRoundValue(mMediaInfo.ticketList.get(i).ticket_price);
                mMediaInfo.ticketList.get(i).tax = ParseUtils.getRoundValue(mMediaInfo.ticketList.get(i).tax);
            }
        } else {
            if (TextUtils.isEmpty(mMediaInfo.media_url) && mMediaUri == null) {
                setShakeAnimation(R.id.imgPost);
                showToast(R.string.alert_you_must_set_a_photo);
                return;
            }

            // The description is read from the field, so text not yet reached by the 50 ms
            // debounce is included.
            mMediaInfo.description = getTextFromView(R.id.editPostDescription);
            if (TextUtils.isEmpty(mMediaInfo.description)) {
                setShakeAnimation(R.id.editPostDescription);
                showToast(R.string.alert_description_cannot_be_empty);
                return;
            }
        }

        mMediaInfo.user_id = Global.myId;
        mMediaInfo.is_event = mIsEvent;

        // Uploads when a new file is pending or there is no media URL. Example: an edit that only
        // changes text keeps media_url, has no mMediaUri, and goes straight to setMediaInfoTask.
        if (mMediaUri != null || TextUtils.isEmpty(mMediaInfo.media_url)) {
            uploadMediaTask();
        } else {
            setMediaInfoTask();
        }
    }

    @Override
    public void onMyRequestPermissionsResult(int requestCode, boolean granted) {
        if (granted) {
            if (mIsEvent) {
                MediaUtils.openImagePicker(this, false);
            } else {
                MediaUtils.selectPhotoOrVideo(this);
            }
        }
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 3001) {   // From Camera
                // The camera photo path comes from MediaUtils first, with the result intent's URI
                // as a fallback.
                String imagePath = MediaUtils.checkTakenPhoto(this);
                if (TextUtils.isEmpty(imagePath)) {
                    if (data != null) {
                        try {
                            imagePath = MediaUtils.getPath(this, data.getData());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (!TextUtils.isEmpty(imagePath)) {
                    mMediaInfo.media_ratio = MediaUtils.startCrop(this, imagePath, mIsEvent ? EVENT_PICTURE : POST_PICTURE);
                } else {
                    showToast(R.string.fui_error_unknown);
                }
            } else if (requestCode == 3000) {  // Image picker
                try {
                    // A null data intent throws here and ends in the "Error occurs." toast.
                    Uri resultUri = data.getData();
                    if (resultUri != null) {
                        mMediaUri = resultUri;
                        mMediaInfo.is_video = false;
                        mMediaInfo.media_ratio = MediaUtils.getImageRatio(resultUri.getPath());

                        if (mIsEvent)
                            showImage(resultUri, R.id.imgEvent, false);
                        else
                            showImage(resultUri, R.id.imgPost, false);
                    }
                } catch (Exception e) {
                    showToast("Error occurs.");
                    e.printStackTrace();
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                mMediaUri = result.getUri();
                mMediaInfo.is_video = false;
                // The ratio is read from the fixed file name passed to startCrop, not from the
                // returned URI.
                mMediaInfo.media_ratio = MediaUtils.getImageRatio(DIR_PATH + (mIsEvent ? EVENT_PICTURE : POST_PICTURE));

                if (mIsEvent) {
                    showImage(new File(DIR_PATH + EVENT_PICTURE), R.id.imgEvent, false);
                } else {
                    showImage(new File(DIR_PATH + POST_PICTURE), R.id.imgPost, false);
                }
            } else if (requestCode == 3002) {  // video picker
                File originalFile = null;
                String videoInputPath = "";
                try {
                    // A failed path lookup leaves originalFile null, which leads to the toast
                    // below.
                    videoInputPath = MediaUtils.getPath(this, data.getData());
                    if (videoInputPath != null && !TextUtils.isEmpty(videoInputPath))
                        originalFile = new File(videoInputPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (originalFile != null && originalFile.exists() && originalFile.length() > 0) {
                    gotoVideoCropActivity(videoInputPath);
                } else {
                    showToast(R.string.alert_unable_to_get_video_info);
                }
            } else if (requestCode == 3003) {  // Crop Video
                // Success is judged by the fixed output file being present and non-empty.
                File file = new File(DIR_PATH + POST_VIDEO);
                if (file.exists() && file.length() > 0) {
                    mMediaUri = Uri.fromFile(file);
                    mMediaInfo.is_video = true;
                    // 2.0 is used when VideoCropActivity returns no ratio.
                    mMediaInfo.media_ratio = data.getFloatExtra("EXTRA_VIDEO_RATIO", 2.0f);
                    showImage(file, R.id.imgPost, false);
                } else {
                    showToast(R.string.alert_unable_to_get_video_info);
                }
            } else if (requestCode == 2002) {  // Place picker
                // Set the location info
                mMediaInfo.event_location = Global.locationInfo.location;
                mMediaInfo.event_address = Global.locationInfo.address;

                setTextOnView(R.id.txtAddress, mMediaInfo.event_address);
            }
        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            if (requestCode == 3000) {
                showToast(ImagePicker.Companion.getError(data));
            }
        }
    }

    /**
     * Uploads mMediaUri as "<myId>_<curDate>.jpg" or ".mp4" into EventImages, PostImages or
     * PostVideos. A post video also gets a matching "_download.mp4" name for the watermarked copy.
     * An empty URL hides the progress dialog and saves nothing.
     */
    private void uploadMediaTask() {
        showProgressDialog();

        String curDate = DateUtils.getCurDate();

        String strDir, strFileName;
        if (mIsEvent) {   // Event Image
            strFileName = String.format(Locale.ENGLISH, "%s_%s.jpg", Global.myId, curDate);
            strDir = "EventImages";
        } else {
            strDir = mMediaInfo.is_video ? "PostVideos" : "PostImages";
            strFileName = String.format(Locale.ENGLISH, "%s_%s.%s", Global.myId, curDate, mMediaInfo.is_video ? "mp4" : "jpg");

            // Set Download proper filename
            if (mMediaInfo.is_video)
                mMediaInfo.strDownloadFileName = String.format(Locale.ENGLISH, "%s_%s_download.mp4", Global.myId, curDate);
        }

        mApp.uploadFileTask(strDir, strFileName, mMediaUri, media_url -> {
            if (!TextUtils.isEmpty(media_url)) {
                mMediaInfo.media_url = media_url;
                setMediaInfoTask();
            } else {
                hideProgressDialog();
            }
        });
    }

    /**
     * Uploads the rendered copy to PostVideos under the download name picked in uploadMediaTask.
     * Only a non-empty URL is stored. Nothing is shown to the user either way.
     */
    private void uploadDownloadFileTask(String file_path) {
        String strDir = "PostVideos";
        String strFileName = mDownloadMediaInfo.strDownloadFileName;
        Uri localFile = Uri.fromFile(new File(file_path));

        mApp.uploadFileTask(strDir, strFileName, localFile, download_url -> {
            if (!TextUtils.isEmpty(download_url)) {
                mDownloadMediaInfo.download_url = download_url;
                setDownloadUrlTask();
            }
        });
    }

    /**
     * Sends mMediaInfo to editMedia or addMedia. An edit returns the item as EXTRA_JSON and
     * finishes. An add clears the cached home lists and asks whether to add another (refreshPage)
     * or leave for AsymmetricActivity or HomeActivity.
     */
    private void setMediaInfoTask() {
        showProgressDialog();

        mApp.callFunctionTask(mIsEdit ? "editMedia" : "addMedia", mMediaInfo, (success, result) -> {
            hideProgressDialog();

            if (success) {
                if (mIsEdit) {
                    showToast(R.string.alert_update_successful);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("EXTRA_JSON", new Gson().toJson(mMediaInfo));
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                } else {
                    if (mIsEvent) {   // Event
                        Global.homeEventList.clear();   // Need to refresh home page
                    } else {  // Post
                        Global.homePostList.clear();   // Need to refresh home page
                    }

                    showConfirmDialog(mIsEvent ? R.string.alert_event_added_successfully : R.string.alert_post_added_successfully,
                            (dialog, which) -> refreshPage(),
                            (dialog, which) -> {
                                finish();
                                startActivity(new Intent(this, mIsEvent ? AsymmetricActivity.class : HomeActivity.class));
                            });
                }

                // Render Download Video
                if (!TextUtils.isEmpty(mMediaInfo.strDownloadFileName)) {
                    if (result instanceof String)
                        mMediaInfo.media_id = (String) result;
                    mMediaInfo.download_url = "";
                    mDownloadMediaInfo = mMediaInfo;
                    makeDownloadVideoTask();
                }
            }
        });
    }

    /**
     * A partial editMedia call that sets only download_url on the saved item, with no result
     * callback.
     */
    private void setDownloadUrlTask() {
        Map<String, Object> data = new HashMap<>();
        data.put("media_id", mDownloadMediaInfo.media_id);
        data.put("is_set_download_url", true);
        data.put("download_url", mDownloadMediaInfo.download_url);

        mApp.callFunctionTask("editMedia", data, null);
    }

    /**
     * Render Download Video
     */
    private void makeDownloadVideoTask() {
        // The logo GIF must be in the files directory before FFmpeg runs. If copying it fails, the
        // render is skipped silently and download_url stays empty.
        try {
            File logoFile = new File(AddMediaActivity.this.getFilesDir(), "logo.gif");
            if (!logoFile.exists() || logoFile.length() == 0) {
                boolean success = MediaUtils.copyLogoFile(mContext, true);
                if (!success)
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Output is named from DIR_PATH and the current date, separate from POST_VIDEO, which is
        // the input.
        String downloadPath = String.format(Locale.ENGLISH, "%s%s.mp4", DIR_PATH, DateUtils.getCurDate());
        File downloadFile = new File(downloadPath);

        String mediaPath = DIR_PATH + POST_VIDEO;
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        r.setDataSource(mediaPath);

        // Only the width is needed to size the logo. Audio is mapped only if the metadata says
        // "yes".
        int nMediaWidth = ParseUtils.parseIntFromString(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        String strHasAudio = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        try {
            r.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean hasAudio = strHasAudio != null && strHasAudio.equalsIgnoreCase("yes");

        // The logo is two fifths of the video width, with height = width × 152 / 640. Example:
        // width 1080 gives 432 × 102 after the int casts.
        float logoWidth = nMediaWidth / 5.0f * 2.0f;
        float logoHeight = logoWidth / 640.0f * 152.0f;
        // Puts the scaled logo at the right edge with its bottom at 98% of the frame height.
        // shortest=1 ends the output when the shorter input ends, and -ignore_loop 0 lets the GIF
        // follow its own loop setting.
        String ffmpegFilterComplex = String.format(Locale.ENGLISH, "[1]scale=%d:%d[logo]; "
                + " [0:v][logo]overlay=main_w-overlay_w:main_h*0.98-overlay_h:shortest=1[final]", (int) logoWidth, (int) logoHeight);

        List<String> cmds = new ArrayList<>();
        cmds.add("-i");
        cmds.add(DIR_PATH + POST_VIDEO);
        cmds.add("-ignore_loop");
        cmds.add("0");
        cmds.add("-i");
        cmds.add(getFilesDir() + "/" + "logo.gif");
        // Re-encodes video with libx264 at 1 Mbit/s. Utils.generateFfmpegCommandSuffix adds the
        // rest, ending with the output path.
        cmds.add("-c:v");
        cmds.add("libx264");
        cmds.add("-b:v");
        cmds.add("1M");
        cmds.add("-filter_complex");
        cmds.add(ffmpegFilterComplex);
        cmds.add("-map");
        cmds.add("[final]");

        // maintain audio
        if (hasAudio) {
            cmds.add("-map");
            cmds.add("0:a");
        }
        cmds.addAll(Utils.generateFfmpegCommandSuffix(downloadFile.getAbsolutePath()));

        // Runs off the main thread. Only exit code 0 starts the upload, and any other code leaves
        // the saved item without a download URL.
        FFmpeg.executeAsync(cmds.toArray(new String[cmds.size()]), (executionId, rc) -> {
            if (rc == 0) {
                // FFmpeg Completed
                uploadDownloadFileTask(downloadPath);
            }
        });
    }

    /**
     * Shows mMediaInfo.ticketList as rows and reads the field on every call. After refreshPage or
     * refreshTicketList replaces the list, notifyDataSetChanged is needed.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutGroupTicket;
            TextView txtTicketName, txtTicketPrice, txtTotalQuantity, txtMinQuantity, txtMaxQuantity, txtTax;
            AppCompatImageButton btnEditTicket, btnDeleteTicket;
            ImageView imgVip;

            MyViewHolder(View itemView) {
                super(itemView);
                layoutGroupTicket = itemView.findViewById(R.id.layoutGroupTicket);
                txtTicketName = itemView.findViewById(R.id.txtTicketName);
                txtTicketPrice = itemView.findViewById(R.id.txtTicketPrice);
                txtTotalQuantity = itemView.findViewById(R.id.txtTotalQuantity);
                txtMinQuantity = itemView.findViewById(R.id.txtMinQuantity);
                txtMaxQuantity = itemView.findViewById(R.id.txtMaxQuantity);
                txtTax = itemView.findViewById(R.id.txtTax);
                btnEditTicket = itemView.findViewById(R.id.btnEditTicket);
                btnDeleteTicket = itemView.findViewById(R.id.btnDeleteTicket);
                imgVip = itemView.findViewById(R.id.imgVip);
            }
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_event_ticket, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // position indexes the current ticketList directly.
            final TicketInfo info = mMediaInfo.ticketList.get(position);

            setTextOnView(holder.txtTicketName, info.ticket_name);
            setTextOnView(holder.txtTicketPrice, CurrencyUtils.getTicketPriceString(info));
            setTextOnView(holder.txtTotalQuantity, info.total_quantity);

            // min_quantity > 0 marks a group ticket, matching editTicket's test.
            if (info.min_quantity > 0) {
                holder.layoutGroupTicket.setVisibility(View.VISIBLE);
                setTextOnView(holder.txtMinQuantity, info.min_quantity);
                setTextOnView(holder.txtMaxQuantity, info.max_quantity);
            } else {
                holder.layoutGroupTicket.setVisibility(View.GONE);
            }
            setTextOnView(holder.txtTax, String.format(Locale.ENGLISH, "%d%%", (int) (info.tax * 100)));

            holder.imgVip.setVisibility(TextUtils.isEmpty(info.vip_password) ? View.GONE : View.VISIBLE);

            // Tickets without an id exist only on this screen and can be deleted. Saved tickets
            // can only be edited.
            if (TextUtils.isEmpty(info.ticket_id)) {
                holder.btnEditTicket.setVisibility(View.GONE);
                holder.btnDeleteTicket.setVisibility(View.VISIBLE);
                holder.btnDeleteTicket.setOnClickListener(v -> {
                    // Removes by the position captured at bind time, then redraws the whole list.
                    mMediaInfo.ticketList.remove(position);
                    notifyDataSetChanged();
                });
            } else {
                holder.btnEditTicket.setVisibility(View.VISIBLE);
                holder.btnDeleteTicket.setVisibility(View.GONE);
                holder.btnEditTicket.setOnClickListener(v -> editTicket(info));
            }
        }

        @Override
        public int getItemCount() {
            return mMediaInfo.ticketList.size();
        }
    }
}
