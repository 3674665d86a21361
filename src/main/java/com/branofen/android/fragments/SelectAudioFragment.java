/*
 * Shows a full-height bottom sheet for picking an audio track, which is handed to
 * AudioPlayerService before the sheet closes. Tracks come from the Firestore "audio" collection in
 * several ways: by tab (trending, favorites), by category, by uploader, or by keyword search
 * followed by an external track search. Local items come from saved storage. A single adapter
 * shows whichever list refreshList picks, in this priority: keyword, then user id, then category
 * name, then the selected tab. Tapping a row previews it through MyExoPlayerManager. Confirming a
 * row selects a local item at once, or downloads a remote file first, after a coin purchase when
 * one is needed. Each paged list keeps its own DocumentSnapshot cursor, and that cursor and the
 * list contents decide whether another page is fetched.
 */
package com.branofen.android.fragments;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.apis.MyAPI;
import com.branofen.android.apis.RetrofitClientInstance;
import com.branofen.android.global.Constants;
import com.branofen.android.global.Global;
import com.branofen.android.global.MyExoPlayerManager;
import com.branofen.android.global.MyTextWatcher;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.UiUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.services.AudioPlayerService;
import com.branofen.android.structures.AudioInfo;
import com.branofen.android.structures.MyMediaInfo;
import com.branofen.android.structures.SpotifyTrack;
import com.branofen.android.structures.UserInfo;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The lint suppression covers the two-argument constructor. When the fragment is recreated through
 * the empty constructor, setupDialog recovers mActivity from getActivity(), and mListener stays
 * null.
 */
@SuppressLint("ValidFragment")
public class SelectAudioFragment extends BottomSheetDialogFragment {
    /**
     * This is used both as the first tab's label and as the Firestore "category" value that the
     * trending query matches.
     */
    private final static String CATEGORY_TRENDING = "Trending";
    /**
     * These must match the order in which initTabBar adds the tabs, because changeTab and
     * refreshList compare TabLayout positions against them.
     */
    private final static int TAB_TRENDING = 0, TAB_FAVORITES = 1, TAB_LOCAL = 2;

    private BaseActivity mActivity;
    /**
     * Created lazily by the first playAudio call and reused afterwards. It is released before
     * every new preview and again in myDismiss.
     */
    private MyExoPlayerManager myExoPlayerManager = null;
    /**
     * Null when the fragment was built through the empty constructor, so every call site checks it
     * first.
     */
    private MyAudioListener mListener;
    private View mRootView;
    /**
     * The adapter keeps a reference to one of the lists below, not a copy. Appending to the
     * visible list and then refreshing is enough to show new rows.
     */
    private MyAdapter mAdapter = new MyAdapter();

    /**
     * These are trending rows loaded page by page. As with the favorite, user and category lists,
     * rows are appended per page and cleared only when the view is reset.
     */
    private List<AudioInfo> mTrendingList = new ArrayList<>();
    private List<AudioInfo> mFavoriteList = new ArrayList<>();
    private List<AudioInfo> mLocalList = new ArrayList<>();
    /**
     * Search results are replaced on every search, not appended. Firestore matches come first,
     * then the external tracks.
     */
    private List<AudioInfo> mSearchList = new ArrayList<>();
    private List<AudioInfo> mUserAudioList = new ArrayList<>();
    private List<AudioInfo> mCategoryAudioList = new ArrayList<>();

    /**
     * Each paged list has a cursor holding the last document of its latest page. A cursor is null
     * before the first page and after a short page. getAudioListTask reads null together with a
     * non-empty list as "all pages loaded".
     */
    private DocumentSnapshot mTrendingStartAfter = null, mFavoriteStartAfter = null, mUserStartAfter = null, mCategoryStartAfter = null;
    /**
     * Local path or URL of the preview now playing; empty means nothing is playing.
     * onBindViewHolder compares it with each row to mark the playing one.
     */
    private String mStrCurPath = "";
    /**
     * Lowercased keyword. While it is non-empty, the search view overrides profile and tab views
     * in refreshList and getAudioListTask.
     */
    private String mStrKeyword = "";
    /**
     * Set by showProfile for an uploader's list and cleared only by hideProfile. When both this
     * and mCategoryName are set, the user list wins everywhere.
     */
    private String mUserId = "";
    private String mCategoryName = "";
    private int mTabPosition = 0;

    /**
     * Called from myDismiss on every close path, whether or not a track was chosen.
     */
    public interface MyAudioListener {
        void onAudioSelected();
    }

    public SelectAudioFragment() {
    }

    public SelectAudioFragment(BaseActivity activity, MyAudioListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * Back press or a tap outside already cancels the dialog, so myDismiss is told not to dismiss
     * again. It still notifies the listener and releases the player.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        myDismiss(false);
        super.onCancel(dialog);
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Covers recreation through the empty constructor, where no activity was passed in.
        if (mActivity == null)
            mActivity = (BaseActivity) getActivity();
        mRootView = View.inflate(getContext(), R.layout.fragment_select_audio, null);
        dialog.setContentView(mRootView);

        // The root's parent is the bottom-sheet container that setContentView creates, and its
        // CoordinatorLayout params carry the BottomSheetBehavior. This lookup only works after
        // setContentView.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) mRootView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).addBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        // On every show, the sheet is forced to full height and expanded, and the category grid
        // and tabs are rebuilt. Adding the tabs triggers the first trending load.
        dialog.setOnShowListener(d -> setupFullHeight((BottomSheetDialog) d));
        EditText editKeyword = mRootView.findViewById(R.id.editKeyword);
        // doSearch runs on every text change as well as on the search key. Below four characters
        // it only shows a toast and leaves the current keyword unchanged.
        editKeyword.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void textWasChanged() {
                mActivity.runOnUiThread(() -> doSearch(editKeyword.getText().toString()));
            }
        });
        editKeyword.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch(editKeyword.getText().toString());
                return true;
            }
            return false;
        });
        mRootView.findViewById(R.id.layoutProfile).setVisibility(View.GONE);
        mRootView.findViewById(R.id.btnClose).setOnClickListener(view -> myDismiss(true));
        mRootView.findViewById(R.id.btnSearch).setOnClickListener(view -> showSearchBox());
        mRootView.findViewById(R.id.txtSelectMusic).setOnClickListener(view -> showSearchBox());
        mRootView.findViewById(R.id.btnCloseSearch).setOnClickListener(view -> hideSearchBox());
        mRootView.findViewById(R.id.btnBack).setOnClickListener(view -> hideProfile());
        mRootView.findViewById(R.id.layoutFollow).setOnClickListener(view -> followTask());
        // Toggles the extra category rows built by setCategoryList and flips the arrow icon to
        // match.
        mRootView.findViewById(R.id.btnExpand).setOnClickListener(view -> {
            if (mRootView.findViewById(R.id.layoutCategoryMore).getVisibility() == View.VISIBLE) {
                ((AppCompatImageButton) mRootView.findViewById(R.id.btnExpand)).setImageResource(R.drawable.ic_arrow_down);
                mRootView.findViewById(R.id.layoutCategoryMore).setVisibility(View.GONE);
            } else {
                ((AppCompatImageButton) mRootView.findViewById(R.id.btnExpand)).setImageResource(R.drawable.ic_arrow_up);
                mRootView.findViewById(R.id.layoutCategoryMore).setVisibility(View.VISIBLE);
            }
        });

        RecyclerView recyclerView = UiUtils.setupRecyclerView(mRootView.findViewById(R.id.recyclerView));
        recyclerView.setLayoutManager(new MyLinearLayoutManager(mActivity));
        recyclerView.setAdapter(mAdapter);
        // Infinite scroll applies only to paged lists: not while searching and not on the Local
        // tab. A list with fewer than 18 rows, the page size, has already ended. When the list can
        // no longer scroll down, the next page is requested. getAudioListTask itself ignores
        // requests while a page is loading or after the last page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (TextUtils.isEmpty(mStrKeyword) && mTabPosition != TAB_LOCAL) {
                    if (mAdapter.getItemCount() >= 18) {
                        //need to load
                        if (!recyclerView.canScrollVertically(1)) {
                            getAudioListTask();
                        }
                    }
                }
            }
        });

        // Started first so that the static media info read next belongs to a running service.
        Utils.startService(mActivity, AudioPlayerService.class);
        // If a track is already selected, its title is shown with a cancel button. Cancelling
        // clears the selection in the service and hides the bar.
        MyMediaInfo myMediaInfo = AudioPlayerService.getMyMediaInfo();
        if (myMediaInfo != null) {
            mRootView.findViewById(R.id.layoutSelectedAudio).setVisibility(View.VISIBLE);
            ((TextView) mRootView.findViewById(R.id.txtSelectedAudio)).setText(myMediaInfo.title);
            mRootView.findViewById(R.id.btnCancel).setOnClickListener(view -> {
                AudioPlayerService.setMyMediaInfo(null);
                mRootView.findViewById(R.id.layoutSelectedAudio).setVisibility(View.GONE);
            });
        } else {
            mRootView.findViewById(R.id.layoutSelectedAudio).setVisibility(View.GONE);
        }

        // Each dialog setup starts the remote lists afresh, so the next tab selection reloads from
        // the first page. Local items are re-read from storage synchronously, and previous search
        // results are kept.
        mTrendingStartAfter = null;
        mFavoriteStartAfter = null;
        mUserStartAfter = null;
        mCategoryStartAfter = null;
        mTrendingList.clear();
        mFavoriteList.clear();
        mUserAudioList.clear();
        mCategoryAudioList.clear();
        getLocalAudioList();
    }

    /**
     * Shared close path for the close button, selection, cancel and swiping the sheet hidden. The
     * listener is notified and the preview player released each time. needDismiss is false only
     * when the dialog is already going away.
     */
    private void myDismiss(boolean needDismiss) {
        if (needDismiss) dismiss();

        if (mListener != null)
            mListener.onAudioSelected();

        if (myExoPlayerManager != null)
            myExoPlayerManager.release();
    }

    /**
     * Swiping the sheet fully down closes it the same way as the close button.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN)
                myDismiss(true);
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * The sheet height is set to the activity's screen height and its state to expanded, so it
     * opens full screen instead of half height. setCategoryList and initTabBar run even when the
     * container view is not found.
     */
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            if (layoutParams != null)
                layoutParams.height = mActivity.mScreenHeight;

            bottomSheet.setLayoutParams(layoutParams);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        setCategoryList();
        initTabBar();
    }

    /**
     * The collapsed row always shows categories 0–3. Three more rows of four follow, stopping at
     * the array's end. Example: with 10 names, the extra rows get 4–7 and 8–9, and the third extra
     * row stays empty. At most 16 categories appear.
     */
    private void setCategoryList() {
        LinearLayout layoutLess = mRootView.findViewById(R.id.layoutCategoryLess);
        layoutLess.removeAllViews();
        for (int i = 0; i < 4; i++)
            layoutLess.addView(getCategoryChildView(i));

        LinearLayout layoutMore = mRootView.findViewById(R.id.layoutCategoryMore);
        layoutMore.removeAllViews();
        for (int i = 1; i < 4; i++) {
            LinearLayout linearLayout = new LinearLayout(mActivity);
            linearLayout.removeAllViews();
            for (int j = 0; j < 4; j++) {
                if (i * 4 + j < Constants.AUDIO_CATEGORY_NAME_ARRAY.length)
                    linearLayout.addView(getCategoryChildView(i * 4 + j));
            }
            layoutMore.addView(linearLayout);
        }
    }

    /**
     * A weight of 1 with MATCH_PARENT makes the cells in one row share its width equally. Tapping
     * a cell opens that category's list through showProfile(String).
     */
    private View getCategoryChildView(int pos) {
        View childView = getLayoutInflater().inflate(R.layout.row_audio_category, null);
        String category = Constants.AUDIO_CATEGORY_NAME_ARRAY[pos];
        ((TextView) childView.findViewById(R.id.txtCategory)).setText(category);
        ((ImageView) childView.findViewById(R.id.imgCategory)).setImageResource(Utils.getAudioCategoryIconResId(category));
        childView.findViewById(R.id.layoutHolder).setOnClickListener(view -> showProfile(category));
        childView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        return childView;
    }

    /**
     * The listener is registered before the tabs are added. TabLayout auto-selects the first tab
     * added, so onTabSelected fires for Trending and starts the first load.
     */
    private void initTabBar() {
        TabLayout tabLayout = mRootView.findViewById(R.id.tabLayout);
        TabLayout.Tab tab1 = tabLayout.newTab();
        TabLayout.Tab tab2 = tabLayout.newTab();
        TabLayout.Tab tab3 = tabLayout.newTab();

        tab1.setCustomView(UiUtils.createTabTextView(mActivity, CATEGORY_TRENDING, true));
        tab2.setCustomView(UiUtils.createTabTextView(mActivity, "Favorites", true));
        tab3.setCustomView(UiUtils.createTabTextView(mActivity, "Local", true));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Bold marks the selected tab and regular the others. The tab change itself only
                // runs when the custom text view exists.
                TextView tabTextView = (TextView) tab.getCustomView();
                if (tabTextView != null) {
                    tabTextView.setTypeface(ResourcesCompat.getFont(mActivity, R.font.montserrat_bold));
                    changeTab(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView tabTextView = (TextView) tab.getCustomView();
                if (tabTextView != null)
                    tabTextView.setTypeface(ResourcesCompat.getFont(mActivity, R.font.montserrat_regular));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        tabLayout.addTab(tab1);
        tabLayout.addTab(tab2);
        tabLayout.addTab(tab3);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    /**
     * mTabPosition is set first because getAudioListTask and refreshList read it. A tab fetches
     * only while its list is empty; later switches reuse the loaded rows. The refresh is posted
     * 200 ms later, not run at once.
     */
    private void changeTab(int pos) {
        mTabPosition = pos;
        if (pos == TAB_TRENDING) {
            if (mTrendingList.isEmpty()) getAudioListTask();
        } else if (pos == TAB_FAVORITES) {
            if (mFavoriteList.isEmpty()) getAudioListTask();
        } else if (pos == TAB_LOCAL) {
            if (mLocalList.isEmpty()) getLocalAudioList();
        }

        mRootView.postDelayed(this::refreshList, 200);
    }

    /**
     * Rebuilds the list from storage on each call, converting every saved MyMediaInfo into an
     * AudioInfo row.
     */
    private void getLocalAudioList() {
        mLocalList.clear();
        for (MyMediaInfo myInfo : PaperUtils.getMyAudioList())
            mLocalList.add(ParseUtils.parseMyMediaInfo(myInfo));
    }

    /**
     * Picks the visible list in the same priority order getAudioListTask uses. The tab bar is
     * visible only when no keyword, user or category is active.
     */
    private void refreshList() {
        if (!TextUtils.isEmpty(mStrKeyword)) {
            mRootView.findViewById(R.id.tabLayout).setVisibility(View.GONE);
            mAdapter.setList(mSearchList);
        } else if (!TextUtils.isEmpty(mUserId)) {
            mRootView.findViewById(R.id.tabLayout).setVisibility(View.GONE);
            mAdapter.setList(mUserAudioList);
        } else if (!TextUtils.isEmpty(mCategoryName)) {
            mRootView.findViewById(R.id.tabLayout).setVisibility(View.GONE);
            mAdapter.setList(mCategoryAudioList);
        } else {
            mRootView.findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);

            if (mTabPosition == TAB_TRENDING)
                mAdapter.setList(mTrendingList);
            else if (mTabPosition == TAB_FAVORITES)
                mAdapter.setList(mFavoriteList);
            else if (mTabPosition == TAB_LOCAL)
                mAdapter.setList(mLocalList);
        }
    }

    /**
     * Accepts a UserInfo (from a row's avatar) or a category String (from the grid). Any other
     * type returns before anything changes. The follow button is hidden first, so a category view
     * never shows it. It reappears only for another user who is not "branofen_admin". The chosen
     * list's cursor and rows are reset, the profile header replaces the top bar and categories,
     * and the first page loads.
     */
    private void showProfile(Object v) {
        mRootView.findViewById(R.id.layoutFollow).setVisibility(View.GONE);
        if (v instanceof UserInfo) {
            UserInfo userInfo = (UserInfo) v;
            mUserId = userInfo.user_id;
            mRootView.findViewById(R.id.imgProfile).setBackgroundResource(R.drawable.bg_circle_image);
            mActivity.showImage(!TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.thumbnail_url : userInfo.profile_photo_url, mRootView.findViewById(R.id.imgProfile), true);
            ((TextView) mRootView.findViewById(R.id.txtUserName)).setText(userInfo.user_name);
            if (!Utils.isMe(mUserId) && !mUserId.equals("branofen_admin"))
                setFollowStatus();
            mUserStartAfter = null;
            mUserAudioList.clear();
        } else if (v instanceof String) {
            mCategoryName = (String) v;
            mRootView.findViewById(R.id.imgProfile).setBackgroundResource(R.drawable.img_transparent);
            ((ImageView) mRootView.findViewById(R.id.imgProfile)).setImageResource(Utils.getAudioCategoryIconResId(mCategoryName));
            ((TextView) mRootView.findViewById(R.id.txtUserName)).setText(mCategoryName);
            mCategoryStartAfter = null;
            mCategoryAudioList.clear();
        } else {
            return;
        }

        mRootView.findViewById(R.id.layoutTopBar).setVisibility(View.GONE);
        mRootView.findViewById(R.id.layoutCategory).setVisibility(View.GONE);
        mRootView.findViewById(R.id.layoutProfile).setVisibility(View.VISIBLE);
        mRootView.postDelayed(this::refreshList, 200);

        getAudioListTask();
    }

    /**
     * Clears both profile keys, so refreshList falls back to the search or tab list.
     * playAudio(null) stops any preview and posts that refresh.
     */
    private void hideProfile() {
        mUserId = "";
        mCategoryName = "";
        mRootView.findViewById(R.id.layoutTopBar).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.layoutCategory).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.layoutProfile).setVisibility(View.GONE);

        playAudio(null);
    }

    /**
     * A pending request shows a check with the "requested" text. Otherwise the text reads
     * "follow", with a check and grey tint when already following, or a plus icon and purple tint
     * when not. The state is read from Global.myFollowInfo, so it reflects that cache, not the
     * server.
     */
    private void setFollowStatus() {
        mRootView.findViewById(R.id.layoutFollow).setVisibility(View.VISIBLE);
        if (Global.myFollowInfo.requested_list.contains(mUserId)) {
            mRootView.findViewById(R.id.layoutFollow).setBackgroundTintList(ContextCompat.getColorStateList(mActivity, R.color.gray_dark_color));
            ((ImageView) mRootView.findViewById(R.id.imgFollow)).setImageResource(R.drawable.ic_check);
            ((TextView) mRootView.findViewById(R.id.txtFollow)).setText(getString(R.string.requested));
        } else {
            boolean bFollowed = Global.myFollowInfo.following_list.contains(mUserId);
            mRootView.findViewById(R.id.layoutFollow).setBackgroundTintList(ContextCompat.getColorStateList(mActivity, bFollowed ? R.color.gray_dark_color : R.color.purple_color));
            ((ImageView) mRootView.findViewById(R.id.imgFollow)).setImageResource(bFollowed ? R.drawable.ic_check : R.drawable.ic_plus_white);
            ((TextView) mRootView.findViewById(R.id.txtFollow)).setText(getString(R.string.follow));
        }
    }

    /**
     * At least four characters are required. The keyword is lowercased to match the keyword_list
     * array in Firestore, so "Rock" searches "rock", while "Roc" only shows the minimum-length
     * toast.
     */
    private void doSearch(String strKeyword) {
        if (strKeyword.length() < 4) {
            String errorMessage = String.format(getString(R.string.alert_min_characters), 4);
            mActivity.showToast(errorMessage);
        } else {
            mStrKeyword = strKeyword.toLowerCase();
            getAudioListTask();
        }
    }

    /**
     * The bar slides in by animating its right margin from its measured width to 0 over 300 ms
     * while fading alpha from 0 to 1. Example: a 600 px wide bar moves its margin from 600 to 0.
     * The keyboard opens on the final frame. The adapter switches to the search list at once,
     * showing earlier results if there are any.
     */
    private void showSearchBox() {
        EditText editKeyword = mRootView.findViewById(R.id.editKeyword);
        LinearLayout layoutSearchBar = mRootView.findViewById(R.id.layoutSearchBar);
        layoutSearchBar.setVisibility(View.VISIBLE);
        layoutSearchBar.setAlpha(0.0f);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutSearchBar.getLayoutParams();
        layoutParams.rightMargin = layoutSearchBar.getMeasuredWidth();
        layoutSearchBar.requestLayout();

        ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParams.rightMargin, 0);
        valueAnimator.addUpdateListener(valueAnimator1 -> {
            layoutParams.rightMargin = (int) valueAnimator1.getAnimatedValue();
            layoutSearchBar.setAlpha(valueAnimator1.getAnimatedFraction());
            layoutSearchBar.requestLayout();
            if (valueAnimator1.getAnimatedFraction() == 1)
                mActivity.showKeyboard(editKeyword);
        });
        valueAnimator.setInterpolator(new FastOutSlowInInterpolator());
        valueAnimator.setDuration(300);
        valueAnimator.start();

        mRootView.findViewById(R.id.tabLayout).setVisibility(View.GONE);
        mAdapter.setList(mSearchList);
    }

    /**
     * The reverse of showSearchBox: the margin grows back to the bar's width as it fades, and the
     * bar is hidden on the last frame. Clearing the keyword lets the delayed refresh return to the
     * profile or tab list.
     */
    private void hideSearchBox() {
        mActivity.hideKeyboard();
        LinearLayout layoutSearchBar = mRootView.findViewById(R.id.layoutSearchBar);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutSearchBar.getLayoutParams();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParams.rightMargin, layoutSearchBar.getMeasuredWidth());
        valueAnimator.addUpdateListener(valueAnimator1 -> {
            layoutParams.rightMargin = (int) valueAnimator1.getAnimatedValue();
            layoutSearchBar.setAlpha(1 - valueAnimator1.getAnimatedFraction());
            layoutSearchBar.requestLayout();
            if (valueAnimator1.getAnimatedFraction() == 1)
                layoutSearchBar.setVisibility(View.GONE);
        });
        valueAnimator.setInterpolator(new FastOutSlowInInterpolator());
        valueAnimator.setDuration(300);
        valueAnimator.start();

        mStrKeyword = "";
        mRootView.postDelayed(this::refreshList, 200);
    }

    /**
     * While a search or page is loading, the spinner takes the place of the close-search button.
     * hideSearchProgress swaps them back.
     */
    private void showSearchProgress() {
        mRootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.btnCloseSearch).setVisibility(View.GONE);
    }

    private void hideSearchProgress() {
        mRootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        mRootView.findViewById(R.id.btnCloseSearch).setVisibility(View.VISIBLE);
    }

    /**
     * Works as a toggle. The current player is always released first. Passing the path that is
     * already playing stops playback, and a different path starts it. A local strPath is preferred
     * over audio_url. Example: tapping row A plays it, tapping A again stops it, and tapping B
     * while A plays switches to B. Null just stops playback.
     */
    private void playAudio(final AudioInfo audioInfo) {
        PlayerView playerView = mRootView.findViewById(R.id.playerView);
        if (myExoPlayerManager == null) {
            myExoPlayerManager = new MyExoPlayerManager();
            myExoPlayerManager.setRepeatMode(Player.REPEAT_MODE_ONE);
        } else {
            myExoPlayerManager.release();
        }

        if (audioInfo == null) {
            mStrCurPath = "";
        } else {
            if (!TextUtils.isEmpty(audioInfo.strPath)) {
                if (mStrCurPath.equals(audioInfo.strPath)) {
                    mStrCurPath = "";
                } else {
                    myExoPlayerManager.init(mActivity, playerView, audioInfo.strPath);
                    mStrCurPath = audioInfo.strPath;
                }
            } else {
                if (mStrCurPath.equals(audioInfo.audio_url)) {
                    mStrCurPath = "";
                } else {
                    myExoPlayerManager.init(mActivity, playerView, audioInfo.audio_url);
                    mStrCurPath = audioInfo.audio_url;
                }
            }
        }

        mRootView.postDelayed(this::refreshList, 200);
    }

    /**
     * Second stage of a keyword search, run after the Firestore matches are placed in mSearchList.
     * It asks for up to 50 tracks of type "track" through Retrofit instance 2 and appends them.
     * The ids already listed are passed to the parser. On failure only the spinner is hidden, and
     * the Firestore matches remain.
     */
    private void searchSpotifyTrackTask() {
        if (!Utils.isConnectingToInternet(mActivity)) {
            mActivity.showToast(R.string.fui_no_internet);
            return;
        }
        playAudio(null);
        showSearchProgress();

        MyAPI myAPI = RetrofitClientInstance.getRetrofitInstance(2).create(MyAPI.class);
        Call<SpotifyTrack> call = myAPI.searchTracks(mStrKeyword, "track", 50);
        call.enqueue(new Callback<SpotifyTrack>() {
            @Override
            public void onResponse(Call<SpotifyTrack> call, Response<SpotifyTrack> response) {
                hideSearchProgress();
                if (response.isSuccessful() && response.body() != null) {
                    HashSet<String> audioSet = new HashSet<>();
                    for (AudioInfo audioInfo : mSearchList)
                        audioSet.add(audioInfo.audio_id);
                    mSearchList.addAll(ParseUtils.parseSpotifyTrack(audioSet, response.body()));
                } else {
                    mActivity.showToast(response.message());
                }
                mRootView.postDelayed(SelectAudioFragment.this::refreshList, 200);
            }

            @Override
            public void onFailure(Call<SpotifyTrack> call, Throwable t) {
                hideSearchProgress();
                t.printStackTrace();
            }
        });
    }

    /**
     * Central loader for every remote list. A search always fetches one unpaged query. Other views
     * pick the active list's cursor and stop early when it is null but the list already has rows,
     * meaning the last page was reached. A first page shows a blocking progress dialog. Later
     * pages show the footer spinner, and an already visible footer spinner means a page is in
     * flight, so the call returns.
     */
    private void getAudioListTask() {
        if (!Utils.isConnectingToInternet(mActivity)) {
            mActivity.showToast(R.string.fui_no_internet);
        }

        DocumentSnapshot documentSnapshot = null;
        if (!TextUtils.isEmpty(mStrKeyword)) {
            showSearchProgress();
        } else {
            if (!TextUtils.isEmpty(mUserId)) {
                if (mUserStartAfter == null && mUserAudioList.size() > 0)
                    return;
                documentSnapshot = mUserStartAfter;
            } else if (!TextUtils.isEmpty(mCategoryName)) {
                if (mCategoryStartAfter == null && mCategoryAudioList.size() > 0)
                    return;
                documentSnapshot = mCategoryStartAfter;
            } else if (mTabPosition == TAB_TRENDING) {
                if (mTrendingStartAfter == null && mTrendingList.size() > 0)
                    return;
                documentSnapshot = mTrendingStartAfter;
            } else if (mTabPosition == TAB_FAVORITES) {
                if (mFavoriteStartAfter == null && mFavoriteList.size() > 0)
                    return;
                documentSnapshot = mFavoriteStartAfter;
            }

            if (documentSnapshot == null) {
                mActivity.showProgressDialog();
            } else {
                if (mRootView.findViewById(R.id.progressBarLoadingMore).getVisibility() == View.VISIBLE)
                    return;
                mRootView.findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);
            }
        }

        // Deleted documents are always excluded, and exactly one extra filter is applied, in the
        // same priority as refreshList: keyword, user, category, trending, favorites.
        Query query = mActivity.mFirebaseFirestore.collection("audio")
                .whereEqualTo("is_deleted", false);
        if (!TextUtils.isEmpty(mStrKeyword))
            query = query.whereArrayContains("keyword_list", mStrKeyword);
        else if (!TextUtils.isEmpty(mUserId))
            query = query.whereEqualTo("user_id", mUserId);
        else if (!TextUtils.isEmpty(mCategoryName))
            query = query.whereEqualTo("category", mCategoryName);
        else if (mTabPosition == TAB_TRENDING)
            query = query.whereEqualTo("category", CATEGORY_TRENDING);
        else if (mTabPosition == TAB_FAVORITES)
            query = query.whereArrayContains("favorite_list", Global.myId);

        // Newest first. Paging resumes after the cursor document, and the limit of 18 must match
        // the scroll listener's threshold.
        query = query.orderBy("created_at", Query.Direction.DESCENDING);
        if (TextUtils.isEmpty(mStrKeyword) && documentSnapshot != null)
            query = query.startAfter(documentSnapshot);
        query = query.limit(18);

        // Any preview is stopped before the list contents change.
        playAudio(null);
        Query audioQuery = query;
        // The tab is captured so that a tab switch during the request still stores the results in
        // the tab that asked for them. mUserId and mCategoryName, by contrast, are read when the
        // results arrive.
        final int tabPosition = mTabPosition;
        audioQuery.get().addOnCompleteListener(task -> {
            hideSearchProgress();
            mActivity.hideLoading(task.getException());
            mRootView.findViewById(R.id.progressBarLoadingMore).setVisibility(View.GONE);
            if (task.isSuccessful()) {
                List<AudioInfo> audioList = new ArrayList<>();
                HashSet<String> userIdSet = new HashSet<>();
                // Each document that maps to an AudioInfo gets its favorite flag from
                // favorite_list and advances the matching cursor. The cursor therefore ends on the
                // last parsed document. Documents that fail to map are skipped.
                for (DocumentSnapshot ds : task.getResult().getDocuments()) {
                    try {
                        AudioInfo audioInfo = ds.toObject(AudioInfo.class);
                        if (audioInfo != null) {
                            audioInfo.bIsFavorite = audioInfo.favorite_list.contains(Global.myId);
                            audioList.add(audioInfo);
                            userIdSet.add(audioInfo.user_id);
                            if (!TextUtils.isEmpty(mUserId))
                                mUserStartAfter = ds;
                            else if (!TextUtils.isEmpty(mCategoryName))
                                mCategoryStartAfter = ds;
                            else if (tabPosition == TAB_TRENDING)
                                mTrendingStartAfter = ds;
                            else if (tabPosition == TAB_FAVORITES)
                                mFavoriteStartAfter = ds;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A short page ends the list. Example: 18 documents keep the cursor so the next
                // scroll loads more, while 7 documents clear it, and later calls then return
                // early. A first page with no documents leaves the list empty, so changeTab will
                // try again.
                if (task.getResult().getDocuments().size() < 18) {
                    if (!TextUtils.isEmpty(mUserId))
                        mUserStartAfter = null;
                    else if (!TextUtils.isEmpty(mCategoryName))
                        mCategoryStartAfter = null;
                    else if (tabPosition == TAB_TRENDING)
                        mTrendingStartAfter = null;
                    else if (tabPosition == TAB_FAVORITES)
                        mFavoriteStartAfter = null;
                }
                // Search results replace the previous ones and chain the external track search.
                // Every other view appends to its list.
                if (!TextUtils.isEmpty(mStrKeyword)) {
                    mSearchList.clear();
                    mSearchList.addAll(audioList);
                    searchSpotifyTrackTask();
                } else if (!TextUtils.isEmpty(mUserId)) {
                    mUserAudioList.addAll(audioList);
                } else if (!TextUtils.isEmpty(mCategoryName)) {
                    mCategoryAudioList.addAll(audioList);
                } else if (tabPosition == TAB_TRENDING) {
                    mTrendingList.addAll(audioList);
                } else if (tabPosition == TAB_FAVORITES) {
                    mFavoriteList.addAll(audioList);
                }
                mRootView.postDelayed(SelectAudioFragment.this::refreshList, 200);
                // The list refreshes again once the uploader lookup completes, because rows read
                // uploader names and avatars from PaperUtils.getUserInfo.
                mActivity.mApp.getUserInfoTask(userIdSet, () -> refreshList());
            }
        });
    }

    /**
     * Records the purchase through the "addAudioBuyer" function and then downloads the track. The
     * row's own object is updated, whichever list shows it.
     */
    private void addAudioBuyerTask(AudioInfo audioInfo) {
        // isLoggedIn(true) decides whether a purchase may proceed. When it returns false, nothing
        // is sent.
        if (!mActivity.isLoggedIn(true))
            return;

        Map<String, Object> data = new HashMap<>();
        data.put("user_id", Global.myId);
        data.put("audio_id", audioInfo.audio_id);

        mActivity.showProgressDialog();
        mActivity.mApp.callFunctionTask("addAudioBuyer", data, (success, result) -> {
            mActivity.hideProgressDialog();
            if (success) {
                // Adding the user to buyer_list locally makes the rebound row show the check icon
                // instead of the download icon, with no reload.
                audioInfo.buyer_list.add(Global.myId);
                mRootView.postDelayed(this::refreshList, 200);

                DownloadTask downloadTask = new DownloadTask(audioInfo);
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * The server toggles the favorite and returns the new state as a Boolean. Anything else, or a
     * failure, leaves the row as it was. Items whose id starts with "Spotify_" also send their
     * title, artist, duration, thumbnail and audio URL.
     */
    private void setFavoriteAudioTask(AudioInfo audioInfo) {
        if (!mActivity.isLoggedIn(true))
            return;

        Map<String, Object> data = new HashMap<>();
        data.put("user_id", Global.myId);
        data.put("audio_id", audioInfo.audio_id);
        if (audioInfo.audio_id.startsWith("Spotify_")) {
            data.put("title", audioInfo.title);
            data.put("artist", audioInfo.artist);
            data.put("duration", audioInfo.duration);
            data.put("thumbnail_url", audioInfo.thumbnail_url);
            data.put("audio_url", audioInfo.audio_url);
        }
        mActivity.mApp.callFunctionTask("setFavoriteAudio", data, (success, result) -> {
            if (success && result instanceof Boolean) {
                audioInfo.bIsFavorite = (boolean) result;
                // An unfavorited item loses the current user from its favorite_list, and the first
                // entry with the same audio_id is removed from mFavoriteList.
                if (!audioInfo.bIsFavorite) {
                    audioInfo.favorite_list.remove(Global.myId);

                    for (int i = 0; i < mFavoriteList.size(); i++) {
                        if (mFavoriteList.get(i).audio_id.equals(audioInfo.audio_id)) {
                            mFavoriteList.remove(i);
                            break;
                        }
                    }
                } else {
                    audioInfo.favorite_list.add(Global.myId);
                    // Non-"Spotify_" items go to the front. A "Spotify_" item goes one slot before
                    // the first "Spotify_" entry, or to 0. Example: [A, B, S1] puts it at index 1,
                    // giving [A, new, B, S1].
                    int insertIndex = 0;
                    if (audioInfo.audio_id.startsWith("Spotify_")) {
                        for (int i = 0; i < mFavoriteList.size(); i++) {
                            if (mFavoriteList.get(i).audio_id.startsWith("Spotify_")) {
                                insertIndex = Math.max(0, i - 1);
                                break;
                            }
                        }
                    }

                    // An empty favorites list that is not on screen stays empty, so opening the
                    // tab later fetches the full list from the server.
                    if (!mFavoriteList.isEmpty() || mTabPosition == TAB_FAVORITES)
                        mFavoriteList.add(insertIndex, audioInfo);
                }

                mRootView.postDelayed(this::refreshList, 200);
            }
        });
    }

    /**
     * Follows or requests to follow the profile's user, then redraws the button from the follow
     * cache whatever the result.
     */
    private void followTask() {
        mActivity.showProgressDialog();
        mActivity.mApp.followUserTask(mUserId, result -> {
            mActivity.hideProgressDialog();
            setFollowStatus();
        });
    }

    /**
     * One row layout serves every list. What a row offers depends on whether it has an uploader,
     * an audio_id, a price, and whether it is the current preview.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        private List<AudioInfo> list = new ArrayList<>();

        @NonNull
        @Override
        public MyAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View rootView = inflater.inflate(R.layout.row_select_audio, parent, false);
            return new MyAdapter.MyViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyAdapter.MyViewHolder holder, int position) {
            AudioInfo audioInfo = list.get(position);
            holder.progressBar.setVisibility(View.GONE);
            holder.btnFavorite.setVisibility(View.GONE);

            // Rows with an uploader show a price: the raw coins for the user's own items, or coins
            // with the service charge added for anyone else's. The avatar and name appear only
            // when cached. They open that user's list only when no user list is already shown, and
            // the preview is released before switching.
            if (!TextUtils.isEmpty(audioInfo.user_id)) {
                UserInfo userInfo = PaperUtils.getUserInfo(audioInfo.user_id);
                if (userInfo != null) {
                    holder.layoutProfile.setVisibility(View.VISIBLE);
                    mActivity.showImage(!TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.thumbnail_url : userInfo.profile_photo_url, holder.imgProfile, true);
                    holder.txtUserName.setText(userInfo.user_name);
                    if (TextUtils.isEmpty(mUserId)) {
                        holder.layoutProfile.setOnClickListener(view -> {
                            if (myExoPlayerManager != null)
                                myExoPlayerManager.release();
                            showProfile(userInfo);
                        });
                    }
                }
                holder.layoutCoins.setVisibility(View.VISIBLE);
                holder.txtCoins.setText(ParseUtils.getDecimalFormat(Utils.isMe(audioInfo.user_id) ? audioInfo.coins : Utils.getCoinsWithServiceCharge(audioInfo.coins)));
            } else {
                holder.layoutProfile.setVisibility(View.GONE);
                holder.layoutCoins.setVisibility(View.GONE);
            }

            // An item without an audio_id is selected directly. The service receives it as media
            // info, any previous AudioInfo is cleared, and the sheet closes without a download.
            if (TextUtils.isEmpty(audioInfo.audio_id)) {
                if (audioInfo.data != null) {
                    holder.imgThumbnail.setVisibility(View.VISIBLE);
                    mActivity.showImage(audioInfo.data, holder.imgThumbnail, false, 200);
                } else {
                    holder.imgThumbnail.setVisibility(View.GONE);
                }

                holder.imgSelect.setImageResource(R.drawable.ic_check);
                holder.layoutSelect.setOnClickListener(view -> {
                    AudioPlayerService.setMyMediaInfo(new MyMediaInfo(audioInfo));
                    AudioPlayerService.setAudioInfo(null);
                    myDismiss(true);
                });
            } else {
                // Remote items get a favorite toggle that shows a row spinner until the next
                // refresh rebinds the row. Priced items from other users that the user has not yet
                // bought show a download icon. Tapping it compares the user's coin balance with
                // the charged price, then asks for confirmation before buying. Every other remote
                // item downloads straight away.
                holder.imgThumbnail.setVisibility(View.VISIBLE);
                mActivity.showImage(audioInfo.thumbnail_url, holder.imgThumbnail, false);

                holder.btnFavorite.setVisibility(View.VISIBLE);
                holder.btnFavorite.setImageResource(audioInfo.bIsFavorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
                holder.btnFavorite.setOnClickListener(view -> {
                    holder.btnFavorite.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    setFavoriteAudioTask(audioInfo);
                });

                if (!TextUtils.isEmpty(audioInfo.user_id) && audioInfo.coins != 0 && !Utils.isMe(audioInfo.user_id) && !audioInfo.buyer_list.contains(Global.myId)) {
                    holder.imgSelect.setImageResource(R.drawable.ic_download);
                    holder.layoutSelect.setOnClickListener(view -> {
                        int totalCoins = Utils.getCoinsWithServiceCharge(audioInfo.coins);
                        if (Global.myInfo.coin_count < totalCoins) {
                            mActivity.showAlertDialog(R.string.alert_buy_music_coin_not_enough);
                        } else {
                            mActivity.showConfirmDialog(R.string.confirm_download_audio_, (dialogInterface, i) -> addAudioBuyerTask(audioInfo), null, ParseUtils.getDecimalFormat(totalCoins));
                        }
                    });
                } else {
                    holder.imgSelect.setImageResource(R.drawable.ic_check);
                    holder.layoutSelect.setOnClickListener(view -> {
                        DownloadTask downloadTask = new DownloadTask(audioInfo);
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    });
                }
            }

            holder.txtTitle.setText(Utils.setKeyword(audioInfo.title, mStrKeyword));
            holder.txtArtist.setText(Utils.setKeyword(audioInfo.artist, mStrKeyword));
            // Duration is stored in milliseconds and shown as minutes and seconds. Example: 185000
            // gives "03:05". Minutes are not capped, so 3600000 gives "60:00".
            holder.txtDuration.setText(String.format(Locale.ENGLISH, "%02d:%02d", audioInfo.duration / 1000 / 60, audioInfo.duration / 1000 % 60));
            // Only the row that is playing shows the animated indicator and the select button. All
            // other rows hide the select button, so a track has to be previewed before it can be
            // chosen. The favorite button is hidden while playing.
            if (!TextUtils.isEmpty(mStrCurPath) && (mStrCurPath.equals(audioInfo.audio_url) || mStrCurPath.equals(audioInfo.strPath))) {
                holder.imgPlaying.setVisibility(View.VISIBLE);
                holder.layoutSelect.setVisibility(View.VISIBLE);
                holder.btnFavorite.setVisibility(View.GONE);
                mActivity.showGif(R.raw.audio_playing, holder.imgPlaying);
            } else {
                holder.imgPlaying.setVisibility(View.GONE);
                holder.layoutSelect.setVisibility(View.GONE);
                holder.btnFavorite.setVisibility(TextUtils.isEmpty(audioInfo.audio_id) ? View.GONE : View.VISIBLE);
            }
            // Tapping a row toggles its preview. The row states are redrawn at once, and playAudio
            // also posts a delayed refresh.
            holder.layoutHolder.setOnClickListener(view -> {
                playAudio(audioInfo);
                MyAdapter.this.notifyDataSetChanged();
            });
            // The bNeedSplit flag adds a spacer view below the row.
            holder.viewEmpty.setVisibility(audioInfo.bNeedSplit ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Stores the caller's list itself, so later appends to that list appear on the next
         * notify.
         */
        public void setList(List<AudioInfo> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutProfile;
            LinearLayout layoutHolder;
            LinearLayout layoutSelect;
            LinearLayout layoutCoins;
            ImageView imgProfile;
            ImageView imgThumbnail;
            ImageView imgPlaying;
            ImageView imgSelect;
            TextView txtUserName;
            TextView txtTitle;
            TextView txtArtist;
            TextView txtDuration;
            TextView txtCoins;
            AppCompatImageButton btnFavorite;
            ProgressBar progressBar;
            View viewEmpty;

            MyViewHolder(View itemView) {
                super(itemView);
                layoutProfile = itemView.findViewById(R.id.layoutProfile);
                layoutHolder = itemView.findViewById(R.id.layoutHolder);
                layoutSelect = itemView.findViewById(R.id.layoutSelect);
                layoutCoins = itemView.findViewById(R.id.layoutCoins);
                imgProfile = itemView.findViewById(R.id.imgProfile);
                imgThumbnail = itemView.findViewById(R.id.imgThumbnail);
                imgPlaying = itemView.findViewById(R.id.imgPlaying);
                imgSelect = itemView.findViewById(R.id.imgSelect);
                txtUserName = itemView.findViewById(R.id.txtUserName);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                txtArtist = itemView.findViewById(R.id.txtArtist);
                txtDuration = itemView.findViewById(R.id.txtDuration);
                txtCoins = itemView.findViewById(R.id.txtCoins);
                btnFavorite = itemView.findViewById(R.id.btnFavorite);
                progressBar = itemView.findViewById(R.id.progressBar);
                viewEmpty = itemView.findViewById(R.id.viewEmpty);
            }
        }
    }

    /**
     * The task is an inner class, so it keeps a reference to the fragment and its activity while
     * it runs.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadTask extends AsyncTask<Void, Integer, String> {
        private PowerManager.WakeLock mWakeLock = null;
        private KProgressHUD kProgressHUD = null;
        private AudioInfo audioInfo;
        /**
         * The target file in the app's files directory. It is set to null after a failed or
         * cancelled download, so onPostExecute never selects a partial file.
         */
        private File file = null;

        DownloadTask(AudioInfo audioInfo) {
            this.audioInfo = audioInfo;
        }

        /**
         * A partial wake lock with a 10-minute timeout keeps the CPU awake during the transfer.
         * The determinate HUD runs from 0 to 100, and cancelling it cancels the task with
         * interruption.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                    mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
                }

                kProgressHUD = KProgressHUD.create(mActivity, KProgressHUD.Style.ANNULAR_DETERMINATE)
                        .setDimAmount(0.6f)
                        .setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                kProgressHUD.setMaxProgress(100);
                kProgressHUD.setCancellable(dialog -> cancel(true));
                kProgressHUD.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The file name comes from the MD5 of the URL, so the same URL always maps to the same
            // file. A non-empty existing file is reused without touching the network, and
            // returning null lets onPostExecute select it.
            String fileName = String.format(Locale.ENGLISH, "A_%s.mp3", Utils.getMd5Encrypt(audioInfo.audio_url));
            file = new File(mActivity.getFilesDir(), fileName);
            if (file.exists() && file.length() > 0)
                return null;

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(audioInfo.audio_url);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Any status other than 200 returns the server's message, which onPostExecute
                // shows as a toast.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return connection.getResponseMessage();
                }

                // getContentLength returns -1 when the length is unknown. In that case the loop
                // below publishes no progress and the HUD stays at 0.
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(file);

                // Reads in 8 KB chunks. Example: 1,000,000 of 4,000,000 bytes read publishes 25.
                // The long total keeps large files from overflowing before the percentage is
                // computed.
                byte[] data = new byte[8192];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Cancellation is checked once per chunk, and the partial file is deleted so a
                    // later run cannot reuse it as a cached download.
                    if (isCancelled()) {
                        input.close();
                        file.delete();
                        file = null;
                        return mActivity.getString(R.string.cancelled_by_user);
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure deletes the partial file and returns the exception text for the
                // toast.
                file.delete();
                file = null;
                e.printStackTrace();
                return e.toString();
            } finally {
                // The finally block runs on every path, including the early returns, so streams
                // are closed and the connection dropped.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (connection != null)
                    connection.disconnect();
            }
            // Null signals success to onPostExecute.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The HUD shows the same percentage as a number and as a label such as "25%".
            kProgressHUD.setProgress(progress[0]);
            kProgressHUD.setLabel(String.format(Locale.ENGLISH, "%d%%", progress[0]));
        }

        @Override
        protected void onCancelled(String result) {
            // After cancellation AsyncTask calls this instead of onPostExecute, so the wake lock
            // has to be released here as well.
            super.onCancelled(result);
            if (mWakeLock != null)
                mWakeLock.release();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mWakeLock != null)
                mWakeLock.release();

            kProgressHUD.dismiss();
            // A non-null result is an error or cancel message and is only shown. Success requires
            // a non-empty file. The service then gets a MyMediaInfo built from the file with the
            // value 3, carrying the track title, together with the AudioInfo, and the sheet
            // closes.
            if (result != null) {
                mActivity.showToast(result);
            } else if (file != null && file.exists() && file.length() > 0) {
                MyMediaInfo myMediaInfo = new MyMediaInfo(file, 3);
                myMediaInfo.title = audioInfo.title;
                AudioPlayerService.setMyMediaInfo(myMediaInfo);
                AudioPlayerService.setAudioInfo(audioInfo);
                myDismiss(true);
            }
        }
    }
}
