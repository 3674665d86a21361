/*
 * Shows a user's profile screen, either the viewer's own or another user's, and runs the actions
 * offered on it. initView picks the case from the EXTRA_ID intent extra. For another user it first
 * checks in Firestore whether that user blocks the viewer before the layout becomes visible.
 * onResume registers App listeners whose callbacks run refreshDetailInfo, setFollowStatus and
 * refreshHighlightList to fill the views from cached data. Block, report, chat request, follow and
 * highlight delete go through mApp helpers or Firestore reads, and their callbacks update fields
 * and views.
 */
package com.branofen.android.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.App;
import com.branofen.android.R;
import com.branofen.android.fragments.EditHighlightFragment;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.UiUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.structures.ChatRoomInfo;
import com.branofen.android.structures.HighlightInfo;
import com.branofen.android.structures.ShopCartInfo;
import com.branofen.android.structures.SimpleUserInfo;
import com.branofen.android.structures.UserInfo;
import com.branofen.android.structures.UserStoryInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Relies on inherited members for its work: mApp, mContext, mFirebaseFirestore and mRecyclerView,
 * the progress, toast and confirm dialogs, isLoggedIn and isMe, and the goto* navigation helpers.
 */
public class ProfileActivity extends BaseMainActivity {
    /**
     * Id of the profile owner. It comes from the intent extra in initView and is replaced with
     * Global.myId when the profile is the viewer's own, so a missing or empty extra also ends up
     * as the viewer's id.
     */
    private String mUserId = "";
    /**
     * True when the intent carried no id or the viewer's own id. It selects the own-profile layout
     * in initView and makes setFollowStatus and refreshDetailInfo take their own-profile branches.
     */
    private boolean mIsMine = false;
    /**
     * Cached profile record, reloaded from Global.myInfo or PaperUtils on every refreshDetailInfo.
     * It can be null before the first load, and several click handlers and callbacks check for
     * that.
     */
    private UserInfo mUserInfo;
    /**
     * Three states: null until the block check has answered, which makes setFollowStatus return
     * early; true, which makes checkIsBlockingMeTask close the screen; false, which lets the
     * profile show.
     */
    private Boolean mIsBlockingMe = null; // Profile user blocks me
    /**
     * Null until checkIsBlockedAccountTask has read the viewer's own block list. The three-dots
     * button fetches it on first use and only then shows the menu, whose block or unblock item is
     * chosen from this value.
     */
    private Boolean mIsBlockedAccount = null; // I block profile user
    /**
     * Static, so suggested ids outlive a single ProfileActivity and are shared by every instance.
     * getSuggestedUserIDListTask reuses a non-empty set instead of querying again, and followTask
     * removes ids once they are followed.
     */
    private static HashSet<String> mSuggestedUserIdSet = new HashSet<>();

    @Override
    protected void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        setContentView(R.layout.activity_profile);
        commonInit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing these two App listener fields means follow-list and user-info updates stop
        // calling back into this activity until onResume sets them again.
        mApp.mGetMyFollowingListListener = null;
        mApp.mGetUserInfoListener = null;
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Each registration hands a method of this activity to the App. A change to the follow
        // list redraws the follow button and section visibility, and a change to highlights
        // rebuilds the highlight row.
        mApp.setMyFollowingListListener(this::setFollowStatus);
        mApp.setHighlightListListener(mUserId, this::refreshHighlightList);
        // The spinner shows only when there is no usable cached record, for example on a first
        // visit where the PaperUtils lookup gave null or a record without a user name. It is
        // hidden again in the user-info callback below.
        if (mUserInfo == null || TextUtils.isEmpty(mUserInfo.user_name)) {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }
        // Every user-info update hides the spinner and redraws the whole header from the freshly
        // cached record.
        mApp.setUserInfoListener(mUserId, () -> {
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            refreshDetailInfo();
        });
    }

    @Override
    public void initView() {
        // Every profile section starts hidden. refreshDetailInfo, setFollowStatus and the block
        // check decide which ones appear, so nothing of another user's profile shows before that
        // check has passed.
        findViewById(R.id.layoutProfile).setVisibility(View.GONE);
        findViewById(R.id.layoutPrivate).setVisibility(View.GONE);
        findViewById(R.id.layoutNonPrivate).setVisibility(View.GONE);
        findViewById(R.id.txtOrganizerDesc).setVisibility(View.GONE);
        findViewById(R.id.layoutFollow).setVisibility(View.GONE);
        findViewById(R.id.layoutHighlight).setVisibility(View.GONE);
        findViewById(R.id.layoutFollower1).setVisibility(View.GONE);
        findViewById(R.id.layoutFollowing1).setVisibility(View.GONE);
        findViewById(R.id.layoutOrganizerCounts).setVisibility(View.GONE);
        findViewById(R.id.layoutOrganizerButtons).setVisibility(View.GONE);
        findViewById(R.id.layoutSingleUserButtons).setVisibility(View.GONE);
        findViewById(R.id.imgShareProfile).setVisibility(View.GONE);

        // A signed-out viewer gets no profile at all; the activity finishes before it even reads
        // the intent.
        if (! isLoggedIn(true)) {
            activityFinish();
            return;
        }

        mUserId = getIntent().getStringExtra("EXTRA_ID");
        // An empty or missing EXTRA_ID counts as the viewer's own profile.
        mIsMine = TextUtils.isEmpty(mUserId) || isMe(mUserId);
        // For the own profile, refreshDetailInfo later replaces this early lookup with
        // Global.myInfo.
        mUserInfo = PaperUtils.getUserInfo(mUserId);

        // Own profile: the layout shows at once, because no block check is needed. The title bar
        // is traded for settings and logout, and the bottom bar is set up.
        if (mIsMine) {
            findViewById(R.id.layoutProfile).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutTitleBar).setVisibility(View.GONE);
            findViewById(R.id.txtSettings).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutSocial).setVisibility(View.GONE);
            findViewById(R.id.txtLogout).setVisibility(View.VISIBLE);

            findViewById(R.id.txtSettings).setOnClickListener(v -> {
                if (! isLoggedIn(true)) return;

                startActivity(new Intent(this, SettingsActivity.class));
            });

            findViewById(R.id.txtLogout).setOnClickListener(v -> {
                // Logging out needs a confirmation first; the negative action passes null.
                showConfirmDialog(R.string.confirm_logout, (DialogInterface.OnClickListener) (dialog, which) -> {
                    doLogout(false);
                }, null);
            });

            // Normalises the id to the viewer's, so later lookups and queries in this class use a
            // real id even when the extra was empty.
            mUserId = Global.myId;
            // The shop cart is subscribed only for non-organizer viewers, with a null callback.
            // The cart size is read later for the type 2 ticket-and-coupon menu, which belongs to
            // the non-organizer layout.
            if (! Global.myInfo.is_organizer)
                mApp.setShopCartListener(mUserId, null);
            setBottomBar();
        } else {
            // Another user's profile depends on the network block check, so the screen closes at
            // once when offline.
            if (! Utils.isConnectingToInternet(this)) {
                showToast(R.string.fui_no_internet);
                activityFinish();
                return;
            }

            findViewById(R.id.layoutTitleBar).setVisibility(View.VISIBLE);
            setTextOnView(R.id.txtTitle, getString(R.string.profile));
            findViewById(R.id.layoutBottomBar).setVisibility(View.GONE);
            findViewById(R.id.txtSettings).setVisibility(View.GONE);
            findViewById(R.id.layoutSocial).setVisibility(View.VISIBLE);
            findViewById(R.id.txtLogout).setVisibility(View.GONE);

            // Seeds the flag from the persisted map. A known answer skips the progress dialog in
            // the check below, while the Firestore read still runs and refreshes it. An unknown id
            // gives null from the map.
            mIsBlockingMe = Global.blockingMeMap.get(mUserId);
            // The profile layout is made visible only by this check's callback, and only when the
            // owner does not block the viewer.
            checkIsBlockingMeTask();
        }
    }
    /**
     * Redraws the header, counters and buttons from the current cached record. It runs on every
     * user-info listener call, so click listeners are bound again each time.
     */
    private void refreshDetailInfo() {
        if (mIsMine) {
            mUserInfo = Global.myInfo;
        } else {
            mUserInfo = PaperUtils.getUserInfo(mUserId);
        }

        // No cached record yet: it keeps a placeholder that carries just the id, so later handlers
        // that check mUserInfo for null find an object. The views stay empty until the next
        // listener call.
        if (mUserInfo == null) {
            mUserInfo = new UserInfo();
            mUserInfo.user_id = mUserId;
            return;
        }

        // A deleted own account must log out after the alert, which includes the stored reason. A
        // deleted foreign account only closes the screen.
        if (mUserInfo.is_deleted) {
            if (mIsMine) {
                showAlertDialog(getString(R.string.alert_your_account_has_been_deleted) + "\n" + Global.myInfo.delete_reason, (DialogInterface.OnClickListener) (dialog, which) -> doLogout(false));
            } else {
                showToast(R.string.alert_this_account_has_been_deleted);
                activityFinish();
            }
            return;
        }

        showImage(Utils.getCorrectProfilePhotoUrl(mUserInfo.profile_photo_url), R.id.imgProfile, true);
        setTextOnView(R.id.txtUserName, mUserInfo.user_name);
        // A tap on the photo opens stories when there is something to show, otherwise the
        // full-size photo. The own profile needs a pending local story, and an organizer must
        // appear in Global.storyUserList. A non-organizer other user always gets the photo.
        findViewById(R.id.cardProfile).setOnClickListener(v -> {
            boolean hasStory = false;
            for (int i = 0; i < Global.storyUserList.size(); i ++) {
               if (Global.storyUserList.get(i).user_id.equals(mUserId)) {
                   hasStory = true;
                   break;
               }
            }

            if ((mIsMine && PaperUtils.getPendingStoryList().size() > 0) || (mUserInfo.is_organizer && hasStory)) {
                gotoStoryViewActivity(StoryViewActivity.TYPE_ONE_USER, mUserId, null);
            } else {
                gotoMediaViewActivity(Utils.getCorrectProfilePhotoUrl(mUserInfo.profile_photo_url), false);
            }
        });

        // Organizer layout: description, event, following and follower counts, and buttons for
        // posts, photos and the events-and-coupons menu.
        if (mUserInfo.is_organizer) {
            findViewById(R.id.txtOrganizerDesc).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutOrganizerCounts).setVisibility(View.VISIBLE);
            setTextOnView(R.id.txtOrganizerDesc, mUserInfo.organizer_description);
            setTextOnView(R.id.txtEventCount, ParseUtils.getDecimalFormat(mUserInfo.event_count));
            setTextOnView(R.id.txtFollowingCount2, ParseUtils.getDecimalFormat(mUserInfo.following_count));
            setTextOnView(R.id.txtFollowerCount2, ParseUtils.getDecimalFormat(mUserInfo.follower_count));
            setTextOnView(R.id.txtEventsCupons, getString(R.string.events) + " & " + getString(R.string.cupons));
            findViewById(R.id.layoutOrganizerButtons).setVisibility(View.VISIBLE);

            findViewById(R.id.layoutFollower2).setOnClickListener(v -> gotoUserListActivity(UserListActivity.TYPE_FOLLOWER, mUserId));

            findViewById(R.id.layoutFollowing2).setOnClickListener(v -> gotoUserListActivity(UserListActivity.TYPE_FOLLOWING, mUserId));

            // Type 0 is the public events-and-coupons menu, allowed on any organizer profile; see
            // showTicketCuponPopup.
            findViewById(R.id.layoutEventsCupons).setOnClickListener(v -> showTicketCuponPopup(v, 0));

            findViewById(R.id.layoutPhotos).setOnClickListener(v -> gotoProfileAlbumListActivity());

            findViewById(R.id.layoutPosts).setOnClickListener(v -> gotoProfileMediaListActivity(true));

            // The coins entry and the dashboard menu (type 1) are wired only when the organizer
            // profile is the viewer's own.
            if (isMe(mUserId)) {
                findViewById(R.id.layoutCoinsOrganizer).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutCoinsOrganizer).setOnClickListener(v -> {
                    if (! isLoggedIn(true)) return;

                    Intent intent = new Intent(ProfileActivity.this, CoinOrganizerActivity.class);
                    startActivity(intent);
                });
                setTextOnView(R.id.txtCoinsOrganizer, getString(R.string.coins) + " : " + ParseUtils.getDecimalFormat(mUserInfo.coin_count));
                findViewById(R.id.layoutDashboard).setOnClickListener(v -> showTicketCuponPopup(v, 1));
            }
        } else {
            // Regular user layout: follower and following counters, event diary, audio list, and
            // ticket and coin buttons.
            findViewById(R.id.layoutFollower1).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutFollowing1).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutSingleUserButtons).setVisibility(View.VISIBLE);
            setTextOnView(R.id.txtFollowingCount1, ParseUtils.getDecimalFormat(mUserInfo.following_count));
            setTextOnView(R.id.txtFollowerCount1, ParseUtils.getDecimalFormat(mUserInfo.follower_count));
            setTextOnView(R.id.txtTicketCupon, getString(R.string.ticket) + " & " + getString(R.string.cupons));

            findViewById(R.id.layoutFollower1).setOnClickListener(v -> gotoUserListActivity(UserListActivity.TYPE_FOLLOWER, mUserId));

            findViewById(R.id.layoutFollowing1).setOnClickListener(v -> gotoUserListActivity(UserListActivity.TYPE_FOLLOWING, mUserId));

            findViewById(R.id.layoutEventDiary).setOnClickListener(v -> gotoProfileMediaListActivity(false));

            findViewById(R.id.layoutAudioSingleUser).setOnClickListener(v -> gotoAudioListActivity(mUserId, ""));

            // The ticket-and-coupon menu (type 2) and the coins screen respond only on the
            // viewer's own profile.
            if (isMe(mUserId)) {
                findViewById(R.id.layoutTicketCupon).setOnClickListener(v -> showTicketCuponPopup(v, 2));

                findViewById(R.id.layoutCoinsSingleUser).setOnClickListener(v -> {
                    if (! isLoggedIn(true)) return;

                    Intent intent = new Intent(ProfileActivity.this, CoinSingleUserActivity.class);
                    startActivity(intent);
                });
            }

            // The coin text is set for any regular profile, while its click handler exists only on
            // the own profile.
            setTextOnView(R.id.txtCoinsSingleUser, "Coins : " + ParseUtils.getDecimalFormat(mUserInfo.coin_count));
        }

        // The own profile shows every section and the share actions. Another user gets the follow
        // button, and setFollowStatus settles the rest of the visibility.
        if (mIsMine) {
            findViewById(R.id.layoutPrivate).setVisibility(View.GONE);
            findViewById(R.id.layoutSocial).setVisibility(View.GONE);
            findViewById(R.id.layoutNonPrivate).setVisibility(View.VISIBLE);
            findViewById(R.id.imgShareProfile).setVisibility(View.VISIBLE);
            findViewById(R.id.imgShareProfile).setOnClickListener(v -> shareProfile());
            findViewById(R.id.txtUserName).setOnClickListener(v -> shareProfile());
        } else {
            findViewById(R.id.layoutFollow).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutFollow).setOnClickListener(v -> followTask(mUserId));
            setFollowStatus();
        }
    }
    /**
     * Builds the visible highlights from stored ones. For an organizer, the guest-book entry goes
     * first when it has stories; after it comes every other highlight with at least one story, in
     * stored order. Example: stored [A(2 stories), guest_book(3), B(0)] gives [guest_book, A] for
     * an organizer and [A] for a regular user.
     */
    private void refreshHighlightList() {
        List<HighlightInfo> highlightList = PaperUtils.getHighlightList(mUserId);
        List<HighlightInfo> showList = new ArrayList<>();
        if (mUserInfo != null && mUserInfo.is_organizer) {
            for (HighlightInfo item : highlightList) {
                // Only the first guest-book entry with stories is taken.
                if (item.highlight_id.equals("guest_book") && item.story_count > 0) {
                    showList.add(item);
                    break;
                }
            }
        }
        for (HighlightInfo item : highlightList) {
            // The guest book is skipped here: it was either placed first above or is not shown for
            // this user. Empty highlights are dropped as well.
            if (item.highlight_id.equals("guest_book") || item.story_count <= 0)
                continue;

            showList.add(item);
        }

        // With nothing to show, the whole highlight section stays hidden instead of showing an
        // empty row.
        if (showList.isEmpty()) {
            findViewById(R.id.layoutHighlight).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layoutHighlight).setVisibility(View.VISIBLE);
            // A new layout manager and adapter are set on each call, so every highlight update
            // rebuilds the row from scratch.
            mRecyclerView.setLayoutManager(new MyLinearLayoutManager(ProfileActivity.this, LinearLayoutManager.HORIZONTAL, false));
            mRecyclerView.setAdapter(new HighlightAdapter(showList));
        }
    }
    /**
     * Filters the shared suggestion ids down to users worth showing. It drops the profile owner,
     * the viewer, and anyone already followed or requested, and keeps only ids whose record
     * PaperUtils has cached. The set is a HashSet, so the row follows hash iteration order, not
     * query order.
     */
    private void refreshSuggestList() {
        // Puts the expand toggle back in place of the spinner that getSuggestedUserIDListTask
        // showed.
        findViewById(R.id.progressBarSuggestedUser).setVisibility(View.GONE);
        findViewById(R.id.layoutExpandSuggestedUser).setVisibility(View.VISIBLE);

        List<UserInfo> list = new ArrayList<>();
        for (String userId : mSuggestedUserIdSet) {
            if (mUserId.equals(userId) || isMe(userId) || Global.myFollowInfo.following_list.contains(userId) || Global.myFollowInfo.requested_list.contains(userId)) continue;

            UserInfo info = PaperUtils.getUserInfo(userId);
            if (info != null)
                list.add(info);
        }

        // The arrow marks the state: down means collapsed, up means expanded. An empty result
        // leaves the list collapsed.
        if (list.isEmpty()) {
            ((ImageView) findViewById(R.id.imgExpandSuggestedUser)).setImageResource(R.drawable.ic_arrow_down);
            findViewById(R.id.recyclerViewSuggested).setVisibility(View.GONE);
        } else {
            ((ImageView) findViewById(R.id.imgExpandSuggestedUser)).setImageResource(R.drawable.ic_arrow_up);
            findViewById(R.id.recyclerViewSuggested).setVisibility(View.VISIBLE);
            RecyclerView recyclerView = UiUtils.setupRecyclerView(findViewById(R.id.recyclerViewSuggested));
            recyclerView.setLayoutManager(new MyLinearLayoutManager(ProfileActivity.this, LinearLayoutManager.HORIZONTAL, false));
            recyclerView.setAdapter(new SuggestAdapter(list));

            // View all lists suggestions for the viewer, not for the profile owner.
            findViewById(R.id.txtViewAllSuggested).setOnClickListener(v -> gotoUserListActivity(UserListActivity.TYPE_SUGGESTED, Global.myId));
        }
    }
    /**
     * isPost is true from the organizer posts button. It is false from the event diary and from
     * the organizer events menu item. The method returns silently when signed out or when no
     * record is loaded.
     */
    private void gotoProfileMediaListActivity(boolean isPost) {
        if (! isLoggedIn(true)) return;
        if (mUserInfo == null) return;

        Intent intent = new Intent(ProfileActivity.this, ProfileMediaListActivity.class);
        intent.putExtra("EXTRA_ID", mUserId);
        intent.putExtra("EXTRA_IS_ORGANIZER", mUserInfo.is_organizer);
        intent.putExtra("EXTRA_IS_POST", isPost);

        startActivity(intent);
    }
    private void gotoProfileAlbumListActivity() {
        if (! isLoggedIn(true)) return;

        Intent intent = new Intent(ProfileActivity.this, ProfileAlbumListActivity.class);
        intent.putExtra("EXTRA_ID", mUserId);
        startActivity(intent);
    }
    /**
     * Tries the YouTube app's player activity by explicit component. When no activity matches, it
     * falls back to any handler of the same web URL. The stored account name goes into the path
     * unchanged.
     */
    private void openYoutubeAccount() {
        String ytId = mUserInfo.youtube_account;
        Uri uri = Uri.parse(String.format("https://www.youtube.com/user/%s", ytId));
        Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
        appIntent.setComponent(new ComponentName("com.google.android.youtube", "com.google.android.youtube.PlayerActivity"));

        // Checking queryIntentActivities first means the explicit component is launched only when
        // it resolves.
        if (getPackageManager().queryIntentActivities(appIntent, 0).size() > 0) {
            startActivity(appIntent);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(browserIntent);
        }
    }
    /**
     * Targets the Instagram app package first. If that package has no matching activity, the
     * ActivityNotFoundException path opens the same URL with no package set.
     */
    private void openInstagramAccount() {
        String instaID = mUserInfo.instagram_account;
        Uri uri = Uri.parse(String.format("https://instagram.com/_u/%s", instaID));
        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
        instagramIntent.setPackage("com.instagram.android");
        try {
            startActivity(instagramIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
    /**
     * Decides how much of another user's profile the viewer may see, and wires the top-bar and
     * suggestion controls. A public profile is visible; a private one only while the viewer
     * follows it. It returns early while the block state is unknown or the owner blocks the
     * viewer, leaving sections hidden.
     */
    private void setFollowStatus() {
        if (mIsMine) {
            findViewById(R.id.layoutPrivate).setVisibility(View.GONE);
            findViewById(R.id.layoutNonPrivate).setVisibility(View.VISIBLE);
            findViewById(R.id.btnTopMessage).setVisibility(View.GONE);
            findViewById(R.id.layoutSocial).setVisibility(View.GONE);
            findViewById(R.id.layoutSuggestedUser).setVisibility(View.GONE);

            return;
        }

        if (mUserInfo == null) return;
        // Null means the block check has not answered yet, and true means the screen is about to
        // close, so neither case may reveal content.
        if (mIsBlockingMe == null || mIsBlockingMe) return;

        boolean isVisible;
        // Pending request: grey button with a check and the requested text. The message button's
        // visibility is not changed in this branch.
        if (Global.myFollowInfo.requested_list.contains(mUserId)) {
            findViewById(R.id.layoutFollow).setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.gray_dark_color));
            ((ImageView) findViewById(R.id.imgFollow)).setImageResource(R.drawable.ic_check);
            setTextOnView(R.id.txtFollow, getString(R.string.requested));
            isVisible = ! mUserInfo.is_private;
        } else {
            // Not requested: grey with a check when already following, purple with a plus when
            // not. The message button appears only for followed users.
            boolean isMyFollowing = Global.myFollowInfo.following_list.contains(mUserId);
            findViewById(R.id.layoutFollow).setBackgroundTintList(ContextCompat.getColorStateList(this, isMyFollowing ? R.color.gray_dark_color : R.color.purple_color));
            ((ImageView) findViewById(R.id.imgFollow)).setImageResource(isMyFollowing ? R.drawable.ic_check : R.drawable.ic_plus_white);
            setTextOnView(R.id.txtFollow, getString(R.string.follow));

            // Example: a private profile the viewer does not follow gives false, so the private
            // placeholder shows; once followed it gives true. A public profile is always true.
            isVisible = ! mUserInfo.is_private || isMyFollowing;
            findViewById(R.id.btnTopMessage).setVisibility(isMyFollowing ? View.VISIBLE : View.GONE);
        }

        // The private placeholder and the normal content are mutually exclusive.
        findViewById(R.id.layoutPrivate).setVisibility(isVisible ? View.GONE : View.VISIBLE);
        findViewById(R.id.layoutNonPrivate).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (isVisible) {
            findViewById(R.id.layoutSocial).setVisibility(View.VISIBLE);
            // Each social button appears only when its account name is non-empty, so the open
            // methods never get an empty name from here.
            if (TextUtils.isEmpty(mUserInfo.instagram_account)) {
                findViewById(R.id.btnInstagram).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btnInstagram).setVisibility(View.VISIBLE);
                findViewById(R.id.btnInstagram).setOnClickListener(v -> {
                    openInstagramAccount();
                });
            }
            if (TextUtils.isEmpty(mUserInfo.youtube_account)) {
                findViewById(R.id.btnYoutube).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btnYoutube).setVisibility(View.VISIBLE);
                findViewById(R.id.btnYoutube).setOnClickListener(v -> {
                    openYoutubeAccount();
                });
            }
        } else {
            findViewById(R.id.layoutSocial).setVisibility(View.GONE);
        }

        findViewById(R.id.btnTopThreeDots).setVisibility(View.VISIBLE);
        findViewById(R.id.btnTopMessage).setOnClickListener(v -> {
            checkChatIsAvailableTask();
        });
        // The first tap fetches the viewer's block list, and that task opens the menu itself.
        // Later taps show the menu straight from the cached flag.
        findViewById(R.id.btnTopThreeDots).setOnClickListener(v -> {
            if (mIsBlockedAccount == null) {
                checkIsBlockedAccountTask();
            } else {
                showThreeDotsPopup();
            }
        });

        findViewById(R.id.layoutSuggestedUser).setVisibility(View.VISIBLE);
        // An expanded list collapses locally. Expanding always goes through
        // getSuggestedUserIDListTask, which reuses cached ids when the static set is non-empty.
        findViewById(R.id.layoutExpandSuggestedUser).setOnClickListener(v -> {
            if (findViewById(R.id.recyclerViewSuggested).getVisibility() == View.VISIBLE) {
                findViewById(R.id.recyclerViewSuggested).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imgExpandSuggestedUser)).setImageResource(R.drawable.ic_arrow_down);
                return;
            }

            getSuggestedUserIDListTask();
        });
    }
    /**
     * Only the owner may edit or delete highlights. Delete asks for confirmation and then calls
     * deleteHighlightTask; edit opens EditHighlightFragment for the same highlight.
     */
    private void showEditDeletePopup(View view, HighlightInfo info) {
        if (! isMe(mUserId)) return;

        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_edit_delete, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.delete:
                    showConfirmDialog(R.string.confirm_delete, (DialogInterface.OnClickListener) (dialog, which) -> deleteHighlightTask(info.highlight_id), null);
                    return true;
                case R.id.edit:
                    EditHighlightFragment fragment = new EditHighlightFragment(ProfileActivity.this, info, null);
                    fragment.show(getSupportFragmentManager(), fragment.getTag());
                    return true;
                default:
                    return false;
            }
        });
        popup.show();
    }
    /**
     * Shows exactly one of block and unblock, chosen from mIsBlockedAccount, next to report. It
     * needs the block state to be known, which checkIsBlockedAccountTask has set before it calls
     * here.
     */
    private void showThreeDotsPopup() {
        if (! isLoggedIn(true)) return;
        if (mIsBlockedAccount == null) return;

        PopupMenu popup = new PopupMenu(this, findViewById(R.id.btnTopThreeDots));
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_profile_three_dots, popup.getMenu());

        if (mIsBlockedAccount) {
            popup.getMenu().findItem(R.id.block_account).setVisible(false);
        } else {
            popup.getMenu().findItem(R.id.unblock_account).setVisible(false);
        }
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.block_account:
                    showConfirmDialog(R.string.confirm_block_account, (DialogInterface.OnClickListener) (dialog, which) -> setBlockAccountTask(true), null);
                    return true;
                case R.id.unblock_account:
                    showConfirmDialog(R.string.confirm_unblock_account, (DialogInterface.OnClickListener) (dialog, which) -> setBlockAccountTask(false), null);
                    return true;
                case R.id.report:
                    showReportList();
                    return true;
                default:
                    return false;
            }
        });
        popup.show();
    }
    /**
     * Type 0 works on any profile; types 1 and 2 need the viewer to be the owner. One menu
     * resource is trimmed: type 2 hides events and shows ticket and cart, the others do the
     * reverse. Items then route by type: coupons with type 0 opens the owner's public shop list,
     * type 1 the viewer's shop items, type 2 purchased items.
     */
    private void showTicketCuponPopup(View view, int type /* 0: Events&Cupons of the organizer profile, 1: Dashboard of myself, 2: Ticket&Cupons of myself*/) {
        if (type != 0 && !isMe(mUserId)) return;

        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_ticket_cupon, popup.getMenu());

        if (type == 2) {
            popup.getMenu().findItem(R.id.events).setVisible(false);
            popup.getMenu().findItem(R.id.ticket).setVisible(true);
            popup.getMenu().findItem(R.id.cupon_cart).setVisible(true);

            List<ShopCartInfo> shopCartList = PaperUtils.getShopCartList();
            if (shopCartList.size() > 0) {
                // The cart title gains a count, for example 3 entries give the cart label followed
                // by (3). An empty cart keeps the plain label.
                popup.getMenu().findItem(R.id.cupon_cart).setTitle(String.format(Locale.getDefault(), "%s (%d)", getString(R.string.cupon_cart), shopCartList.size()));
            }
        } else {
            popup.getMenu().findItem(R.id.events).setVisible(true);
            popup.getMenu().findItem(R.id.ticket).setVisible(false);
            popup.getMenu().findItem(R.id.cupon_cart).setVisible(false);
        }

        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                // Type 2 hides this item, so only types 0 and 1 reach it: the public events list
                // or the viewer's own events.
                case R.id.events:
                    if (type == 0) {
                        gotoProfileMediaListActivity(false);
                    } else if (type == 1) {
                        Intent intent = new Intent(ProfileActivity.this, MyEventActivity.class);
                        startActivity(intent);
                    }
                    return true;
                case R.id.ticket:
                    if (type == 2) {
                        Intent intent = new Intent(ProfileActivity.this, PurchasedEventActivity.class);
                        startActivity(intent);
                    }
                    return true;
                case R.id.cupons:
                    if (type == 0) {
                        Intent intent = new Intent(ProfileActivity.this, ProfileShopItemListActivity.class);
                        intent.putExtra("EXTRA_ID", mUserId);
                        startActivity(intent);
                    } else if (type == 1) {
                        Intent intent = new Intent(ProfileActivity.this, MyShopItemListActivity.class);
                        startActivity(intent);
                    } else if (type == 2) {
                        Intent intent = new Intent(ProfileActivity.this, PurchasedShopItemActivity.class);
                        startActivity(intent);
                    }
                    return true;
                // This item is visible only for type 2, so no type check is needed.
                case R.id.cupon_cart:
                    Intent intent = new Intent(ProfileActivity.this, ShopCartListActivity.class);
                    startActivity(intent);

                    return true;
                default:
                    return false;
            }
        });
        popup.show();
    }
    /**
     * Offers six fixed reasons as a single-choice list. On OK, the selected index is mapped
     * through Utils.getReportType, and a report is filed only when the mapped type is non-empty.
     */
    private void showReportList() {
        String[] reportArray = {
                getString(R.string.report_001),
                getString(R.string.report_002),
                getString(R.string.report_003),
                getString(R.string.report_004),
                getString(R.string.report_005),
                getString(R.string.report_006),
        };

        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                // Any exception while reading the choice or filing the report is printed and
                // swallowed, so the super call still closes the dialog.
                try {
                    int index = getSelectedIndex();
                    String reportType = Utils.getReportType(index);
                    if (! TextUtils.isEmpty(reportType))
                        addReportTask(reportType);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        builder.items(reportArray, -1).title(getString(R.string.report)).positiveAction(getString(R.string.ok)).negativeAction(getString(R.string.cancel));
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getSupportFragmentManager(), null);
    }
    private void showChatRequestDialog() {
        // A custom dialog asks for the first message. Empty text shakes the field and keeps the
        // dialog open; non-empty text goes to sendChatRequestTask and closes it.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_send_chat_request, null);
        Dialog dialog = new Dialog(mContext);
        final EditText editMessage = (EditText) dialogView.findViewById(R.id.editMessage);
        dialogView.findViewById(R.id.btnOK).setOnClickListener(v -> {
            String message = editMessage.getText().toString();

            if (message.length() > 0) {
                sendChatRequestTask(message);
                dialog.dismiss();
            } else {
                setShakeAnimation(editMessage);
            }
        });
        dialogView.findViewById(R.id.btnCancel).setOnClickListener(v -> {
            dialog.dismiss();
        });
        // requestWindowFeature must run before setContentView, so the window is set up before the
        // content view is attached.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setCancelable(true);
        dialog.setContentView(dialogView);
        dialog.show();
    }
    /**
     * Gathers suggestion ids from two Firestore queries run together. One finds the authors of up
     * to 10 recent non-deleted stories liked by the profile owner. The other finds up to 10 follow
     * documents whose following list contains the owner. The results replace the static set, user
     * records are fetched, and refreshSuggestList draws the row.
     */
    private void getSuggestedUserIDListTask() {
        findViewById(R.id.progressBarSuggestedUser).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutExpandSuggestedUser).setVisibility(View.GONE);

        // A non-empty static set skips both queries and only refreshes the user records before
        // drawing.
        if (mSuggestedUserIdSet.size() > 0) {
            mApp.getUserInfoTask(mSuggestedUserIdSet, () -> refreshSuggestList());
            return;
        }

        // Offline only shows a warning; the queries are still issued.
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }

        final List<Task<QuerySnapshot>> taskList = new ArrayList<>();
        taskList.add(mFirebaseFirestore.collection("user_story")
                .whereEqualTo("is_deleted", false)
                .whereArrayContains("like_list", mUserId)
                .orderBy("created_at", Query.Direction.DESCENDING)
                .limit(10)
                .get());

        taskList.add(mFirebaseFirestore.collection("follow_new")
                .whereArrayContains("following_list", mUserId)
                .orderBy("user_id")
                .limit(10)
                .get());

        // whenAllComplete waits for both queries even if one fails. A failed query throws from
        // getResult inside the per-task try, so the other query's documents are still used.
        Tasks.whenAllComplete(taskList).addOnCompleteListener(task -> {
            // The set is cleared only when the combined task completes, right before the new
            // results are read.
            mSuggestedUserIdSet.clear();

            if (task.isSuccessful()) {
                for (Task<?> t : task.getResult()) {
                    try {
                        for (DocumentSnapshot doc : ((QuerySnapshot) t.getResult()).getDocuments()) {
                            // Both result lists are handled in one loop, so the parent collection
                            // path tells which query a document came from.
                            String collectionPath = doc.getReference().getParent().getPath();

                            switch (collectionPath) {
                                case "user_story":
                                    UserStoryInfo userStoryInfo = doc.toObject(UserStoryInfo.class);
                                    if (userStoryInfo != null)
                                        mSuggestedUserIdSet.add(userStoryInfo.user_id);
                                    break;
                                case "follow_new":
                                    // For follow documents, the document id itself is taken as the
                                    // user id.
                                    mSuggestedUserIdSet.add(doc.getId());
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                mApp.getUserInfoTask(mSuggestedUserIdSet, () -> refreshSuggestList());
            }
        });
    }
    // isBlock: true-block, false-unblock
    private void setBlockAccountTask(boolean isBlock) {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }
        if (! isLoggedIn(true)) return;

        // Sends the viewer, the profile owner and the wanted state. Only a successful call updates
        // mIsBlockedAccount, so the next menu offers the opposite action.
        Map<String, Object> data = new HashMap<>();
        data.put("user_id", Global.myId);
        data.put("partner_id", mUserId);
        data.put("is_block", isBlock);

        showProgressDialog();
        mApp.callFunctionTask("setBlockAccount", data, (success, result) -> {
            hideProgressDialog();

            if (success) {
                mIsBlockedAccount = isBlock;
            }
        });
    }
    private void addReportTask(String reportType) {
        if (! isLoggedIn(true)) return;
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        Map<String, Object> data = new HashMap<>();
        // The profile owner's id is sent in the media_id slot, together with the fixed media_type
        // value this screen uses.
        data.put("media_id", mUserId);
        data.put("user_id", Global.myId);
        data.put("media_type", 3);
        data.put("report_type", reportType);

        showProgressDialog();
        mApp.callFunctionTask("addReport", data, (success, result) -> hideProgressDialog());
    }
    /**
     * Reads the profile owner's blocked_account subcollection for a document keyed by the viewer's
     * id; a match means the viewer is blocked. The answer is stored in Global.blockingMeMap and
     * persisted, so the next visit starts with a known value.
     */
    private void checkIsBlockingMeTask() { // I am blocked by profile user
        if (! Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }
        if (! isLoggedIn(true)) return;

        // The dialog is shown and hidden under the same null condition. The hide check runs before
        // the flag is reassigned, so the pair stays balanced.
        if (mIsBlockingMe == null) showProgressDialog();
        mFirebaseFirestore.collection("user_detail").document(mUserId).collection("blocked_account").document(Global.myId).get().addOnCompleteListener(task -> {
            if (mIsBlockingMe == null) hideProgressDialog();

            if (task.isSuccessful()) {
                try {
                    DocumentSnapshot doc = task.getResult();
                    SimpleUserInfo simpleUserInfo = doc.toObject(SimpleUserInfo.class);
                    // A missing document maps to null and gives false; a document with the
                    // viewer's id gives true.
                    mIsBlockingMe = simpleUserInfo != null && simpleUserInfo.user_id.equals(Global.myId);

                    Global.blockingMeMap.remove(mUserId);
                    Global.blockingMeMap.put(mUserId, mIsBlockingMe);
                    PaperUtils.setBlockingMeMap();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed read keeps the seeded value. With no seed the flag stays null: the layout
            // shows, but setFollowStatus returns early.
            if (mIsBlockingMe != null && mIsBlockingMe) {
                showToast(String.format(getString(R.string.alert_you_are_blocked_by_), mUserInfo != null ? mUserInfo.user_name : ""));
                activityFinish();
            } else {
                findViewById(R.id.layoutProfile).setVisibility(View.VISIBLE);
                setFollowStatus();
            }
        });
    }
    /**
     * Mirrors the check above, but in the viewer's own blocked list, keyed by the profile owner.
     * On success it opens the menu directly, so one tap on the three-dots button fetches and then
     * shows it.
     */
    private void checkIsBlockedAccountTask() { // I am blocking the profile user
        if (! Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }
        if (! isLoggedIn(true)) return;

        showProgressDialog();
        mFirebaseFirestore.collection("user_detail").document(Global.myId).collection("blocked_account").document(mUserId).get().addOnCompleteListener(task -> {
            hideProgressDialog();

            if (task.isSuccessful()) {
                try {
                    DocumentSnapshot doc = task.getResult();
                    SimpleUserInfo simpleUserInfo = doc.toObject(SimpleUserInfo.class);
                    mIsBlockedAccount = simpleUserInfo != null && simpleUserInfo.user_id.equals(mUserId);
                    showThreeDotsPopup();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Looks up a chat room whose id is the viewer id, an underscore and the owner id, for example
     * a_b for viewer a and owner b. Only a room with exactly those user and partner ids opens the
     * chat directly. Every other outcome, a failed read included, shows the request dialog.
     */
    private void checkChatIsAvailableTask() {
        if (! Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }
        if (! isLoggedIn(false)) return;

        showProgressDialog();
        String chatRoomId = String.format(Locale.ENGLISH, "%s_%s", Global.myId, mUserId);
        mFirebaseFirestore.collection("chat_room").document(chatRoomId).get().addOnCompleteListener(task -> {
            hideProgressDialog();

            boolean onlyOneSide = false;
            if (task.isSuccessful()) {
                ChatRoomInfo cri = task.getResult().toObject(ChatRoomInfo.class);
                if (cri != null && cri.user_id.equals(Global.myId) && cri.partner_id.equals(mUserId)) {
                    onlyOneSide = true;
                }
            }

            if (onlyOneSide) {
                gotoChatMessageActivity(mUserId);
            } else {
                showChatRequestDialog();
            }
        });
    }
    /**
     * A successful call answers with a Boolean: true opens the chat, false means a request was
     * sent and shows a toast. On failure, only an Integer equal to
     * App.RESULT_USER_BLOCKED_BY_PARTNER shows a message; other results show nothing.
     */
    private void sendChatRequestTask(String message) {
        if (! Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }
        if (! isLoggedIn(false)) return;

        Map<String, Object> data = new HashMap<>();
        data.put("sender_id", Global.myId);
        data.put("receiver_id", mUserId);
        data.put("message", message);

        showProgressDialog();
        mApp.callFunctionTask("checkChatIsAvailable", data, (success, result) -> {
            hideProgressDialog();
            if (success) {
                if (result instanceof Boolean) {
                    boolean isOneSideChat = (boolean) result;
                    if (isOneSideChat) {
                        gotoChatMessageActivity(mUserId);
                    } else {
                        showToast(String.format(getString(R.string.alert_sent_chat_request_to_), mUserInfo != null ? mUserInfo.user_name : ""));
                    }
                }
            } else {
                if (result instanceof Integer) {
                    int errorCode = (int) result;
                    if (errorCode == App.RESULT_USER_BLOCKED_BY_PARTNER) {
                        showToast(String.format(getString(R.string.alert_you_are_blocked_by_), mUserInfo != null ? mUserInfo.user_name : ""));
                    }
                }
            }
        });
    }
    /**
     * Shared by the main follow button and the suggestion rows. For the profile owner it redraws
     * the follow state and, if the viewer now follows or has requested, loads suggestions. For a
     * suggested user it drops that id from the static set and redraws the row.
     */
    private void followTask(String userId) {
        showProgressDialog();
        mApp.followUserTask(userId, (followStatus) -> {
            hideProgressDialog();
            if (userId.equals(mUserId)) {
                setFollowStatus();
                if (Global.myFollowInfo.requested_list.contains(mUserId) || Global.myFollowInfo.following_list.contains(mUserId)) {
                    getSuggestedUserIDListTask();
                }
            } else {
                mSuggestedUserIdSet.remove(userId);
                refreshSuggestList();
            }
        });
    }
    private void deleteHighlightTask(String highlightId) {
        if (! Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        // Sends the viewer's organizer flag along with the id. The callback only hides the dialog;
        // the highlight row changes only when refreshHighlightList runs again, for example via the
        // listener set in onResume.
        Map<String, Object> data = new HashMap<>();
        data.put("user_id", Global.myId);
        data.put("is_organizer", Global.myInfo.is_organizer);
        data.put("highlight_id", highlightId);

        showProgressDialog();
        mApp.callFunctionTask("deleteHighlight", data, (success, result) -> {
            hideProgressDialog();
        });
    }

    /**
     * Binds the highlight row. The guest-book entry shows its own icon, which opens the guest
     * book. The others show a cover image that opens the highlight in the organizer or the user
     * story viewer.
     */
    private class HighlightAdapter extends RecyclerView.Adapter<HighlightAdapter.MyViewHolder> {
        List<HighlightInfo> list;
        class MyViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            ImageView imgPhoto;
            ImageView imgGuestBook;
            TextView txtName;

            MyViewHolder(View view) {
                super(view);
                cardView = (CardView) view.findViewById(R.id.cardView);
                imgPhoto = (ImageView) view.findViewById(R.id.imgPhoto);
                imgGuestBook = (ImageView) view.findViewById(R.id.imgGuestBook);
                txtName = (TextView) view.findViewById(R.id.txtName);

                // The add tile of the shared row layout is hidden, since this screen only displays
                // highlights.
                view.findViewById(R.id.imgAdd).setVisibility(View.GONE);
            }
        }
        HighlightAdapter(List<HighlightInfo> _list) {
            list = _list;
        }

        @NonNull
        @Override
        public HighlightAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_highlight, parent, false);
            return new HighlightAdapter.MyViewHolder(view);
        }
        @Override
        public void onBindViewHolder(@NonNull HighlightAdapter.MyViewHolder holder, int position) {
            HighlightInfo info = list.get(position);
            // Holders are recycled, so each branch sets the visibility of both the card and the
            // guest-book icon.
            if (info.highlight_id.equals("guest_book")) {
                holder.cardView.setVisibility(View.GONE);
                holder.imgGuestBook.setVisibility(View.VISIBLE);

                holder.imgGuestBook.setOnClickListener(v -> {
                    gotoUserStoryViewActivity(UserStoryViewActivity.TYPE_GUEST_BOOK, mUserId, null);
                });
            } else {
                holder.cardView.setVisibility(View.VISIBLE);
                holder.imgGuestBook.setVisibility(View.GONE);

                if (! TextUtils.isEmpty(info.highlight_url)) {
                    showImage(info.highlight_url, holder.imgPhoto, true);
                }
                holder.imgPhoto.setBackgroundTintList(ContextCompat.getColorStateList(mContext, R.color.blue_color));
                // Inside the click, the owner's organizer flag is read when the tap happens, not
                // when the row is bound.
                if (mUserInfo != null)
                    holder.imgPhoto.setOnClickListener(v -> {
                        if (mUserInfo.is_organizer) {
                            gotoStoryViewActivity(StoryViewActivity.TYPE_HIGHLIGHT, mUserId, info);
                        } else {
                            gotoUserStoryViewActivity(UserStoryViewActivity.TYPE_HIGHLIGHT, mUserId, info);
                        }
                    });
                // A long press opens edit and delete, and only on the viewer's own profile;
                // showEditDeletePopup checks ownership again.
                if (isMe(mUserId))
                    holder.imgPhoto.setOnLongClickListener(v -> {
                        showEditDeletePopup(holder.imgPhoto, info);
                        // Returning true consumes the long press.
                        return true;
                    });
            }
            holder.txtName.setTextColor(ContextCompat.getColor(mContext, R.color.main_font_color));
            holder.txtName.setText(info.highlight_name);
            // Selecting the name lets a marquee-ellipsized text view scroll long highlight names.
            holder.txtName.setSelected(true);
        }
        @Override
        public int getItemCount() {
            return list.size();
        }
    }
    /**
     * Binds suggested users. The thumbnail is preferred over the full photo, the follow button
     * runs followTask with that user's id, and a tap on the row opens their profile.
     */
    private class SuggestAdapter extends RecyclerView.Adapter<SuggestAdapter.MyViewHolder> {
        List<UserInfo> list;
        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            ImageView imgProfile;
            TextView txtUserName;
            Button btnFollow;

            MyViewHolder(View view) {
                super(view);
                layoutHolder = (LinearLayout) view.findViewById(R.id.layoutHolder);
                imgProfile = (ImageView) view.findViewById(R.id.imgProfile);
                txtUserName = (TextView) view.findViewById(R.id.txtUserName);
                btnFollow = (Button) view.findViewById(R.id.btnFollow);
            }
        }
        SuggestAdapter(List<UserInfo> _list) {
            list = _list;
        }

        @NonNull
        @Override
        public SuggestAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_suggested_user, parent, false);
            return new SuggestAdapter.MyViewHolder(view);
        }
        @Override
        public void onBindViewHolder(@NonNull SuggestAdapter.MyViewHolder holder, int position) {
            UserInfo info = list.get(position);

            // An empty thumbnail falls back to the profile photo URL.
            showImage(!TextUtils.isEmpty(info.thumbnail_url) ? info.thumbnail_url : info.profile_photo_url, holder.imgProfile, true);
            holder.txtUserName.setText(info.user_name);
            holder.txtUserName.setSelected(true);
            holder.btnFollow.setOnClickListener(v -> {
                followTask(info.user_id);
            });
            holder.layoutHolder.setOnClickListener(v -> gotoProfileActivity(info.user_id));
        }
        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
