package com.branofen.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.branofen.android.App;
import com.branofen.android.BuildConfig;
import com.branofen.android.R;
import com.branofen.android.global.GlideApp;
import com.branofen.android.global.GlideRequest;
import com.branofen.android.global.Global;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.listeners.MyRequestPermissionsResultListener;
import com.branofen.android.structures.HighlightInfo;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.ShopItemInfo;
import com.branofen.android.views.waveswiperefresh.WaveSwipeRefreshLayout;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.List;
import java.util.Locale;

/**
 * Parent of the app's activities. Subclasses call commonInit() right after setContentView; it
 * fills the shared fields below and then calls initView(). It also holds the dialog, loading,
 * image, account and navigation helpers used across the screens.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The %s takes the event id. shareEvent passes media_id when event_id is empty.
     */
    private static final String LINK_EVENT_DETAIL = "https://www.mylink.example/home/event_detail/%s";
    /**
     * The %s takes the user name, not the user id.
     */
    private static final String LINK_PROFILE = "https://www.profiles.example/u/%s";

    /**
     * These shared fields stay null or 0 until commonInit runs, so a subclass must not read them
     * in onCreate before calling it.
     */
    public App mApp = null;
    public BaseActivity mContext = null;
    public FirebaseFirestore mFirebaseFirestore = null;
    public FirebaseAuth mFirebaseAuth = null;

    public RecyclerView mRecyclerView = null;
    public WaveSwipeRefreshLayout mWaveSwipeRefreshLayout = null;
    /**
     * Paging cursor: the last document of the loaded pages, or null for "start from the first
     * page". Lists set it back to null when a short page shows the end of the data.
     */
    public DocumentSnapshot mStartAfter = null;

    /**
     * Set once in commonInit from the display metrics, in pixels.
     */
    public int mScreenWidth = 0;
    public int mScreenHeight = 0;

    /**
     * Banner ad of the screen. App resumes, pauses and destroys it with the activity; it stays null
     * while BuildConfig.SHOW_ADMOB is false.
     */
    public AdView mAdView = null;
    /**
     * Read by App before it pops a native ad over this screen.
     */
    public boolean mShowNativeAd = false;

    private KProgressHUD mProgressHUD = null;
    /**
     * True from showLoadingMore until hideLoadingMore or hideLoading. While it is set, showLoading
     * refuses further next-page requests.
     */
    private boolean mIsLoadingMore = false;

    /**
     * Each holds one listener. Setting a new one replaces the old, and null stops forwarding.
     */
    private MyActivityResultListener mMyActivityResultListener = null;
    private MyRequestPermissionsResultListener mMyRequestPermissionsResultListener = null;

    /**
     * Runs last in commonInit, after the shared fields and the back button are set, so it may
     * override any of them.
     */
    public abstract void initView();

    /***********************************************************************************************
     * lifecycle
     **********************************************************************************************/
    public void commonInit() {
        mApp = (App) getApplication();
        mContext = this;
        // Uses App's instance when App has one, so every screen shares it. The default instance is
        // only a fallback.
        mFirebaseFirestore = mApp.mFirebaseFirestore != null ? mApp.mFirebaseFirestore : FirebaseFirestore.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;

        // Both are null on screens whose layout has none. A list without a layout manager of its
        // own gets a vertical one, which the screens may replace in initView.
        mRecyclerView = findViewById(R.id.recyclerView);
        if (mRecyclerView != null && mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
        // Searched from the content root, depth first. If a layout holds several, the first one
        // found wins.
        mWaveSwipeRefreshLayout = findWaveSwipeRefreshLayout(findViewById(android.R.id.content));

        // Reset so that a repeated commonInit starts again from the first page and without the old
        // banner.
        mStartAfter = null;
        mAdView = null;
        // Native ads are offered only in builds with ads on. A screen can still turn them off in
        // initView, which runs after this line.
        mShowNativeAd = BuildConfig.SHOW_ADMOB;

        View btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            // Routed through activityFinish so that a screen's override also covers the title bar
            // button.
            btnBack.setOnClickListener(v -> activityFinish());
        }

        initView();
    }

    /**
     * The pull-to-refresh layout is found by its type, so any layout that holds one (at any depth)
     * gets it wired.
     */
    private WaveSwipeRefreshLayout findWaveSwipeRefreshLayout(View view) {
        if (view instanceof WaveSwipeRefreshLayout) {
            return (WaveSwipeRefreshLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WaveSwipeRefreshLayout found = findWaveSwipeRefreshLayout(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Back and the title bar's back button both end up here; screens override it to clean up or
     * to go somewhere other than the previous screen.
     */
    public void activityFinish() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called. An override of activityFinish that does not finish
        // keeps the screen open on Back.
        activityFinish();
    }

    /**
     * Must run before setContentView.
     */
    public void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void setMyActivityResultListener(MyActivityResultListener listener) {
        mMyActivityResultListener = listener;
    }

    public void setMyRequestPermissionsResultListener(MyRequestPermissionsResultListener listener) {
        mMyRequestPermissionsResultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // super still dispatches the result to fragments. The listener then receives every request
        // code, including ones it did not start.
        super.onActivityResult(requestCode, resultCode, data);
        if (mMyActivityResultListener != null) {
            mMyActivityResultListener.onMyActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Request codes: 1002 camera and storage, 1003 storage, 1004 record video (MediaUtils), 1005
     * contacts. The listener gets true only when every asked permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, which the system sends when the request is interrupted, counts as
        // denied.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (mMyRequestPermissionsResultListener != null) {
            mMyRequestPermissionsResultListener.onMyRequestPermissionsResult(requestCode, allGranted);
        }
    }

    /***********************************************************************************************
     * UI
     **********************************************************************************************/
    /**
     * An Integer is taken as a string resource id when it looks like one (package byte set);
     * anything else, such as a count, is shown as its value. fmt is applied only when given, so
     * plain messages containing '%' stay as they are.
     */
    private String getStringFromObject(Object object, Object... fmt) {
        String text = "";
        // The unsigned shift keeps only the top byte. For example, 5 >>> 24 is 0, so a count of 5
        // shows as "5". -1 >>> 24 is 255, so -1 is tried as an id, fails and shows "-1".
        if (object instanceof Integer && ((int) object >>> 24) != 0) {
            try {
                text = getString((int) object);
            } catch (Resources.NotFoundException e) {
                // An id-like value with no string behind it is shown as its number.
                text = String.valueOf(object);
            }
        } else if (object != null) {
            // null gives an empty string.
            text = object.toString();
        }

        if (fmt.length > 0) {
            try {
                // On a format error the unformatted text is kept instead of throwing.
                text = String.format(Locale.getDefault(), text, fmt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return text;
    }

    private View getViewFromObject(Object idOrView) {
        if (idOrView instanceof Integer) {
            // An id that is not in this layout gives null, and callers then do nothing.
            return findViewById((int) idOrView);
        }
        // Any other type, null included, counts as no view.
        return idOrView instanceof View ? (View) idOrView : null;
    }

    public void showToast(Object msgOrResId, Object... fmt) {
        String message = getStringFromObject(msgOrResId, fmt);
        // A null or empty message shows no toast.
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    public void showAlertDialog(Object msgOrResId, Object... fmt) {
        // The cast selects the listener overload. The already formatted String passes through
        // getStringFromObject again without fmt, so it is kept as is.
        showAlertDialog(getStringFromObject(msgOrResId, fmt), (DialogInterface.OnClickListener) null);
    }

    /**
     * With a listener the dialog can only be closed by its button, so the follow-up action always
     * runs.
     */
    public void showAlertDialog(Object msgOrResId, DialogInterface.OnClickListener listener) {
        // Skipped while finishing, because the window may already be going away.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setMessage(getStringFromObject(msgOrResId))
                .setCancelable(listener == null)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * Cancelling the dialog (Back, outside tap) counts as "no".
     */
    public void showConfirmDialog(Object msgOrResId, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener, Object... fmt) {
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setMessage(getStringFromObject(msgOrResId, fmt))
                .setPositiveButton(R.string.ok, yesListener)
                .setNegativeButton(R.string.cancel, noListener)
                .setOnCancelListener(dialog -> {
                    if (noListener != null) {
                        noListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                })
                .show();
    }

    /**
     * A dialog already on screen is reused, so nested calls do not stack dialogs.
     */
    public void showProgressDialog() {
        // Also skipped while the activity is finishing.
        if (isFinishing() || (mProgressHUD != null && mProgressHUD.isShowing())) return;
        try {
            // Failures are only logged, and the screen goes on without a dialog.
            mProgressHUD = KProgressHUD.create(this, KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideProgressDialog() {
        // Does nothing when no dialog is showing, so hideLoading can call it every time.
        if (mProgressHUD != null && mProgressHUD.isShowing()) {
            try {
                mProgressHUD.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null cursor is a first page: the refresh spinner shows (the progress dialog on screens
     * without a refresh layout) and the load always goes ahead. A cursor means the next page: it
     * returns false while a page is already loading, so only one page request runs at a time.
     */
    public boolean showLoading(DocumentSnapshot cursor) {
        if (cursor != null) {
            // On false the caller must not start the request.
            if (isLoadingMore()) return false;
            showLoadingMore();
            return true;
        }

        if (mWaveSwipeRefreshLayout != null) {
            mWaveSwipeRefreshLayout.setRefreshing(true);
        } else {
            // This dialog is not cancellable, so the user waits until hideLoading.
            showProgressDialog();
        }
        return true;
    }

    /**
     * Stops every spinner that showLoading, showLoadingMore or showProgressDialog started and shows
     * the error, if any.
     */
    public void hideLoading(Exception exception) {
        // Every kind of spinner is stopped, whichever one was started.
        if (mWaveSwipeRefreshLayout != null) {
            mWaveSwipeRefreshLayout.setRefreshing(false);
        }
        hideLoadingMore();
        hideProgressDialog();

        if (exception != null) {
            // A null message shows no toast.
            showToast(exception.getLocalizedMessage());
        }
    }

    public void showLoadingMore() {
        mIsLoadingMore = true;
        // Looked up on every call. Screens without this view only get the flag.
        View progressBar = findViewById(R.id.progressBarLoadingMore);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingMore() {
        mIsLoadingMore = false;
        View progressBar = findViewById(R.id.progressBarLoadingMore);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public boolean isLoadingMore() {
        return mIsLoadingMore;
    }

    /**
     * text may be a String, a string resource id or any value (shown as its string form). Views
     * that are not TextViews are ignored.
     */
    public void setTextOnView(Object idOrView, Object text) {
        View view = getViewFromObject(idOrView);
        if (view instanceof TextView) {
            ((TextView) view).setText(getStringFromObject(text));
        }
    }

    /**
     * Trimmed text of a TextView or EditText, never null.
     */
    public String getTextFromView(Object idOrView) {
        View view = getViewFromObject(idOrView);
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().trim();
        }
        return "";
    }

    /**
     * A short horizontal shake that marks an invalid or missing input.
     */
    public void setShakeAnimation(Object idOrView) {
        View view = getViewFromObject(idOrView);
        if (view == null) return;

        // CycleInterpolator(5) swings the view between -10 dp and +10 dp five times in 500 ms, so
        // each swing takes 100 ms. At density 3.0, 10 dp is 30 px.
        TranslateAnimation shake = new TranslateAnimation(0, 10 * getResources().getDisplayMetrics().density, 0, 0);
        shake.setDuration(500);
        shake.setInterpolator(new CycleInterpolator(5));
        view.startAnimation(shake);
    }

    public void showKeyboard(Object idOrView) {
        View view = getViewFromObject(idOrView);
        if (view == null) return;

        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view == null) {
            // Without a focused view, the decor view's window token still closes the keyboard.
            view = getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showImage(Object src, Object imageViewOrId, boolean progress) {
        showImage(src, imageViewOrId, progress, 0);
    }

    /**
     * src: a URL or path String, Uri, File, byte[] or drawable id. With progress a spinner shows
     * until the image arrives. sizePx greater than 0 loads the image scaled to fit that size.
     */
    public void showImage(Object src, Object imageViewOrId, boolean progress, int sizePx) {
        View view = getViewFromObject(imageViewOrId);
        // Glide refuses to load for a destroyed activity, so late calls are dropped here.
        if (!(view instanceof ImageView) || isDestroyed()) return;

        // A failed load shows the default image.
        GlideRequest<Drawable> request = GlideApp.with(this).load(src).error(R.drawable.ic_default_image);
        if (progress) {
            CircularProgressDrawable spinner = new CircularProgressDrawable(this);
            spinner.setStrokeWidth(5f);
            spinner.setCenterRadius(30f);
            spinner.start();
            request = request.placeholder(spinner);
        }
        if (sizePx > 0) {
            // The same value is used for both the width and the height bound.
            request = request.override(sizePx);
        }
        request.into((ImageView) view);
    }

    public void showGif(int rawRes, Object imageViewOrId) {
        View view = getViewFromObject(imageViewOrId);
        // Skipped for a destroyed activity, as in showImage.
        if (!(view instanceof ImageView) || isDestroyed()) return;

        GlideApp.with(this).asGif().load(rawRes).into((ImageView) view);
    }

    /**
     * Fills the star images from a point value: e.g. 3.5 gives three full stars, one half star and
     * empty (faded) stars for the rest.
     */
    public void setReviewPointImage(ImageView[] stars, float point) {
        for (int i = 0; i < stars.length; i++) {
            if (stars[i] == null) continue;

            // Star i (from 0) is full at point >= i+1 and half at point >= i+0.5. For example, 2.7
            // gives stars 0 and 1 full, star 2 half and the rest faded. A point of 0.4 leaves
            // every star faded.
            if (point >= i + 1) {
                stars[i].setImageResource(R.drawable.abc_star_black_48dp);
                stars[i].setImageAlpha(255);
            } else if (point >= i + 0.5f) {
                stars[i].setImageResource(R.drawable.abc_star_half_black_48dp);
                stars[i].setImageAlpha(255);
            } else {
                stars[i].setImageResource(R.drawable.abc_star_black_48dp);
                // An empty star is the full star image drawn at alpha 60 of 255.
                stars[i].setImageAlpha(60);
            }
        }
    }

    /**
     * Shows the current user's unread chat message count (kept on the user record, refreshed by
     * App.setUserInfoListener) on the screen's badge, if it has one.
     */
    public void refreshUnreadChatCount() {
        View badge = findViewById(R.id.txtUnreadCount);
        if (badge == null) return;

        // Guests never see the badge.
        int unreadCount = Utils.isLoggedIn() ? Global.myInfo.unread_chat_message_count : 0;
        if (unreadCount > 0) {
            badge.setVisibility(View.VISIBLE);
            setTextOnView(badge, Utils.getFormattedCount(unreadCount));
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /***********************************************************************************************
     * account
     **********************************************************************************************/
    /**
     * With promptLogin a guest is told to sign in and taken to the login screen.
     */
    public boolean isLoggedIn(boolean promptLogin) {
        if (Utils.isLoggedIn()) {
            return true;
        }

        if (promptLogin) {
            showToast(R.string.alert_you_must_sign_in);
            // The login screen opens on top, and this screen stays underneath.
            startActivity(new Intent(this, LoginActivity.class));
        }
        return false;
    }

    public boolean isMe(String userId) {
        return Utils.isMe(userId);
    }

    /**
     * Marks the user offline, clears the saved user and the per-user data in memory, signs out of
     * Firebase and restarts at the login screen (gotoLogin) or the home screen.
     */
    public void doLogout(boolean gotoLogin) {
        // Runs before signOut, while the user is still signed in.
        mApp.updateUserStatusTask(false);

        PaperUtils.clearSavedData();
        // Reloaded right after clearing, so the in-memory data matches the emptied storage.
        PaperUtils.loadSavedData();
        if (mFirebaseAuth != null) {
            mFirebaseAuth.signOut();
        }

        Intent intent = new Intent(this, gotoLogin ? LoginActivity.class : HomeActivity.class);
        // Clearing the task leaves no signed-in screen that Back could return to.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /***********************************************************************************************
     * navigation
     **********************************************************************************************/
    /**
     * Starts a fresh home screen on a cleared task, so HomeActivity reloads the saved user and its
     * listeners. type is EXTRA_TYPE (HomeActivity.TYPE_OPEN_WELCOME_ACTIVITY after registering).
     */
    public void gotoHomeActivity(Integer... type) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Only the first value is used. No value, or null, leaves EXTRA_TYPE unset.
        if (type.length > 0 && type[0] != null) {
            intent.putExtra("EXTRA_TYPE", (int) type[0]);
        }
        startActivity(intent);
        finish();
    }

    /**
     * The home feed is brought back with this post on top.
     */
    public void gotoHomeActivityWithPostInfo(MediaInfo postInfo) {
        Intent intent = new Intent(this, HomeActivity.class);
        // Screens above an existing HomeActivity in the task are closed instead of a new copy
        // being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_TYPE", HomeActivity.TYPE_SHOW_POST_INFO);
        intent.putExtra("EXTRA_JSON", new Gson().toJson(postInfo));
        startActivity(intent);
    }

    public void gotoProfileActivity(String userId) {
        if (TextUtils.isEmpty(userId)) return;

        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("EXTRA_ID", userId);
        startActivity(intent);
    }

    /**
     * Request 3004: the detail screen returns EXTRA_ID when the event was deleted.
     */
    public void gotoEventDetailActivity(MediaInfo eventInfo) {
        if (eventInfo == null) return;

        Intent intent = new Intent(this, EventDetailActivity.class);
        intent.putExtra("EXTRA_JSON", new Gson().toJson(eventInfo));
        startActivityForResult(intent, 3004);
    }

    /**
     * Only the id is known: the detail screen loads the rest.
     */
    public void gotoEventDetailActivity(String eventId) {
        if (TextUtils.isEmpty(eventId)) return;

        MediaInfo eventInfo = new MediaInfo();
        // Both ids carry the same value, so code reading either one finds it.
        eventInfo.event_id = eventId;
        eventInfo.media_id = eventId;
        gotoEventDetailActivity(eventInfo);
    }

    /**
     * Request 3004: AddMediaActivity in edit mode returns the saved MediaInfo as EXTRA_JSON.
     */
    public void gotoEventEditActivity(MediaInfo mediaInfo) {
        Intent intent = new Intent(this, AddMediaActivity.class);
        intent.putExtra("EXTRA_JSON", new Gson().toJson(mediaInfo));
        // Uses the same request code as the detail screen, so the result handler tells them apart
        // by the extras returned.
        startActivityForResult(intent, 3004);
    }

    /**
     * type 1 following, 2 followers, 3 suggested: the list of userId.
     */
    public void gotoUserListActivity(int type, String userId) {
        Intent intent = new Intent(this, UserListActivity.class);
        intent.putExtra("EXTRA_TYPE", type);
        intent.putExtra("EXTRA_ID", userId);
        startActivity(intent);
    }

    /**
     * type 6 likers, 7 attenders, 8 maybe: the given users.
     */
    public void gotoUserListActivity(int type, List<String> userIdList) {
        Intent intent = new Intent(this, UserListActivity.class);
        intent.putExtra("EXTRA_TYPE", type);
        intent.putExtra("EXTRA_JSON", new Gson().toJson(userIdList));
        startActivity(intent);
    }

    /**
     * type 1 blocked accounts, 2 follow requests, 3 chat requests.
     */
    public void gotoSimpleUserListActivity(int type) {
        // Guests are sent to the login screen instead.
        if (!isLoggedIn(true)) return;

        Intent intent = new Intent(this, SimpleUserListActivity.class);
        intent.putExtra("EXTRA_TYPE", type);
        startActivity(intent);
    }

    /**
     * type 1 opens a user's highlight (id: user id) in HighlightStoryViewActivity; the other
     * StoryViewActivity types take id as 2 a user id, 3 a story id, 4 a tag name.
     */
    public void gotoStoryViewActivity(int type, String id, HighlightInfo highlightInfo) {
        Intent intent;
        if (type == StoryViewActivity.TYPE_HIGHLIGHT) {
            intent = new Intent(this, HighlightStoryViewActivity.class);
            intent.putExtra("EXTRA_ID", id);
            if (highlightInfo != null) {
                intent.putExtra("EXTRA_JSON", new Gson().toJson(highlightInfo));
            }
        } else {
            intent = storyIntent(StoryViewActivity.class, type, id, highlightInfo,
                    StoryViewActivity.TYPE_ONE_STORY, StoryViewActivity.TYPE_ONE_TAG);
        }
        startActivity(intent);
    }

    /**
     * id is a story id for TYPE_ONE_STORY, a tag for TYPE_ONE_TAG and a user id otherwise. A story
     * id would override the type there, so it is passed only for TYPE_ONE_STORY.
     */
    public void gotoUserStoryViewActivity(int type, String id, HighlightInfo highlightInfo) {
        startActivity(storyIntent(UserStoryViewActivity.class, type, id, highlightInfo,
                UserStoryViewActivity.TYPE_ONE_STORY, UserStoryViewActivity.TYPE_ONE_TAG));
    }

    // The extras both story players read; each numbers its one-story and one-tag types its own way.
    private Intent storyIntent(Class<?> player, int type, String id, HighlightInfo highlightInfo, int oneStory, int oneTag) {
        Intent intent = new Intent(this, player);
        intent.putExtra("EXTRA_TYPE", type);
        // For example, with type equal to oneTag the id goes as EXTRA_TAG_NAME. Any type other
        // than oneStory or oneTag sends it as EXTRA_ID.
        intent.putExtra(type == oneStory ? "EXTRA_STORY_ID" : type == oneTag ? "EXTRA_TAG_NAME" : "EXTRA_ID", id);
        if (highlightInfo != null) {
            intent.putExtra("EXTRA_JSON", new Gson().toJson(highlightInfo));
        }
        return intent;
    }

    /**
     * Opens the camera to post a story. Without the record permission MediaUtils asks for it
     * (request 1004) and the screens call this again once it is granted.
     */
    public void gotoAddStoryActivity() {
        if (!isLoggedIn(true)) return;

        if (MediaUtils.checkRecordVideoPermission(this)) {
            startActivity(new Intent(this, MyCameraActivity.class));
        }
    }

    public void gotoAudioListActivity(String userId, String keyword) {
        gotoAudioListActivity(userId, keyword, false);
    }

    /**
     * One user's audio (userId) or a search over all audio (keyword). With select the list
     * returns the chosen AudioInfo as EXTRA_JSON for request 3012.
     */
    public void gotoAudioListActivity(String userId, String keyword, boolean select) {
        Intent intent = new Intent(this, ProfileAudioListActivity.class);
        intent.putExtra("EXTRA_ID", userId);
        // Both extras are always sent, and either may be null.
        intent.putExtra("EXTRA_TAG_NAME", keyword);
        if (select) {
            intent.putExtra("EXTRA_TYPE", ProfileAudioListActivity.TYPE_SELECT);
            startActivityForResult(intent, 3012);
        } else {
            startActivity(intent);
        }
    }

    /**
     * type 0 all stories and posts with the tag, 1 user stories only, 2 posts only.
     */
    public void gotoMediaWithTagActivity(int type, String tag) {
        Intent intent = new Intent(this, MediaWithTagActivity.class);
        intent.putExtra("EXTRA_TYPE", type);
        intent.putExtra("EXTRA_TAG_NAME", tag);
        startActivity(intent);
    }

    public void gotoPhotoViewerActivity(List<String> photoList, int position) {
        Intent intent = new Intent(this, PhotoViewerActivity.class);
        intent.putExtra("EXTRA_JSON", new Gson().toJson(photoList));
        intent.putExtra("EXTRA_POSITION", position);
        startActivity(intent);
    }

    /**
     * Request 3006: the comment screen returns the media id and the new comment count.
     */
    public void gotoCommentActivity(String mediaId, boolean isMine) {
        Intent intent = new Intent(this, CommentActivity.class);
        intent.putExtra("EXTRA_ID", mediaId);
        intent.putExtra("EXTRA_IS_MINE", isMine);
        startActivityForResult(intent, 3006);
    }

    public void gotoChatMessageActivity(String partnerId) {
        // Guests are prompted to sign in. An empty partner id does nothing.
        if (!isLoggedIn(true) || TextUtils.isEmpty(partnerId)) return;

        Intent intent = new Intent(this, ChatMessageActivity.class);
        intent.putExtra("EXTRA_ID", partnerId);
        startActivity(intent);
    }

    public void gotoShopItemDetailActivity(ShopItemInfo itemInfo) {
        Intent intent = new Intent(this, ShopItemDetailActivity.class);
        intent.putExtra("EXTRA_JSON", new Gson().toJson(itemInfo));
        startActivity(intent);
    }

    /**
     * A photo opens in the photo viewer; a video plays in the media viewer dialog of SwitchActivity.
     */
    public void gotoMediaViewActivity(String url, boolean isVideo) {
        // An empty url does nothing.
        if (TextUtils.isEmpty(url)) return;

        Intent intent;
        if (isVideo) {
            MediaInfo mediaInfo = new MediaInfo();
            mediaInfo.media_url = url;
            mediaInfo.is_video = true;

            intent = new Intent(this, SwitchActivity.class);
            intent.putExtra("EXTRA_TYPE", SwitchActivity.TYPE_SHOW_POST);
            intent.putExtra("EXTRA_JSON", new Gson().toJson(mediaInfo));
        } else {
            intent = new Intent(this, PhotoViewerActivity.class);
            intent.putExtra("EXTRA_URL", url);
        }
        startActivity(intent);
    }

    public void gotoNotificationActivity() {
        if (!isLoggedIn(true)) return;

        startActivity(new Intent(this, NotificationActivity.class));
    }

    /**
     * Shares the event's web link, which LinkFromOutsideActivity opens.
     */
    public void shareEvent(MediaInfo eventInfo) {
        // Uses the same id fallback as the link format above.
        String eventId = TextUtils.isEmpty(eventInfo.event_id) ? eventInfo.media_id : eventInfo.event_id;
        shareText(eventInfo.event_name, eventInfo.event_name + "\n" + String.format(LINK_EVENT_DETAIL, eventId));
    }

    /**
     * Shares the current user's profile link, which ProfileFromOutsideActivity opens.
     */
    public void shareProfile() {
        if (!isLoggedIn(true)) return;

        shareText(Global.myInfo.user_name, String.format(LINK_PROFILE, Global.myInfo.user_name));
    }

    private void shareText(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser always shows, even when one app could handle the text.
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }
}
