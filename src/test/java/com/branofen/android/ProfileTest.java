/*
 * Robolectric tests that drive the profile screen, for another user or for the signed-in user,
 * through the shared Host helper and against Firestore data the tests seed. Each test creates
 * fresh accounts with unique names, signs one in, and opens ProfileActivity the way an avatar tap
 * does. It then checks both the visible views and the stored documents under user_detail,
 * follow_new and report. The private helpers open a profile, fetch the first list row, read a
 * following list and drive the three-dots popup menu through its Robolectric shadow.
 */
package com.branofen.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.activities.LoginActivity;
import com.branofen.android.activities.ProfileActivity;
import com.branofen.android.activities.UserListActivity;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.rey.material.app.SimpleDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** J8: from an avatar to a profile: follow, the follower count, the follower and following lists, a chat request. */
    @Test
    public void followFromProfileAndRequestChat() {
        // Two third parties: star is the profile under test, and idol is someone star already
        // follows, so star's following list has a known row.
        UserInfo star = Host.account(Host.unique("str"), false), idol = Host.account(Host.unique("idl"), false);
        Host.call("followUser", "from_id", star.user_id, "to_id", idol.user_id);
        UserInfo me = Host.signIn(Host.account(Host.unique("fol"), false));
        Host host = new Host();
        Activity profile = openProfile(host, star);
        assertEquals(star.user_name, Host.text(profile, R.id.txtUserName));
        // A fresh account has no followers, so the counter must read 0 before the tap.
        assertEquals("0", Host.text(profile, R.id.txtFollowerCount1));

        Host.click(profile, R.id.layoutFollow);
        // Both the stored following list of the signed-in user and the on-screen counter must
        // change; checking only one would miss a screen that does not refresh.
        Host.await(() -> following(me).contains(star.user_id));
        Host.await(() -> "1".equals(Host.text(profile, R.id.txtFollowerCount1)));

        Host.click(profile, R.id.layoutFollower1);
        // Star's only follower is the signed-in user, so the first row of the opened list must
        // carry that name.
        Activity followers = host.run(profile, 300);
        assertTrue(followers instanceof UserListActivity);
        assertEquals(me.user_name, ((TextView) row(followers).findViewById(R.id.txtUserName)).getText().toString());
        // The same list screen, reached from the following counter, where star follows only idol
        // as seeded above.
        Host.click(profile, R.id.layoutFollowing1);
        Activity followed = host.run(profile, 300);
        assertTrue(followed instanceof UserListActivity);
        assertEquals(idol.user_name, ((TextView) row(followed).findViewById(R.id.txtUserName)).getText().toString());

        Host.click(profile, R.id.btnTopMessage);
        ((EditText) Host.dialogWith(R.id.editMessage).findViewById(R.id.editMessage)).setText("Hi!");
        Host.clickInDialog(R.id.btnOK);
        Host.toast("Sent chat request to " + star.user_name);
        // The request is stored under the receiver's requested_chat subcollection, keyed by the
        // sender's id, with the typed text in message.
        assertEquals("Hi!", Host.doc("user_detail/" + star.user_id + "/requested_chat", me.user_id).getString("message"));
    }

    /** Suggested for me, from a profile's suggestions: each user once, however often found; a pull reloads from the top. */
    @Test
    public void suggestedUsersListedOnce() {
        UserInfo star = Host.account(Host.unique("sug"), false), fan = Host.account(Host.unique("fan"), false);
        UserInfo me = Host.signIn(Host.account(Host.unique("sme"), false));
        // fan follows both star and the signed-in user, so fan is linked to both sides of the
        // suggestion.
        Host.call("followUser", "from_id", fan.user_id, "to_id", star.user_id);
        Host.call("followUser", "from_id", fan.user_id, "to_id", me.user_id);
        for (int i = 0; i < 10; i++) {   // stories of the star that I liked
            // Ten stories, each one second older than the one before: for i = 3, created_at is now
            // minus 3000 ms. The index is appended to star's id, so each seed is a separate
            // document, and every one is liked by the signed-in user.
            HomeFeedTest.seed("user_story/" + star.user_id + i, "story_id", star.user_id + i, "user_id", star.user_id, "is_deleted", false,
                    "like_list", List.of(me.user_id), "created_at", new Timestamp(new Date(System.currentTimeMillis() - i * 1000L)));
        }
        Host host = new Host();
        Activity profile = openProfile(host, star);
        Host.click(profile, R.id.layoutExpandSuggestedUser);
        Host.await(() -> profile.findViewById(R.id.recyclerViewSuggested).isShown());
        Host.click(profile, R.id.txtViewAllSuggested);
        Activity suggested = host.run(profile, 300);
        RecyclerView list = suggested.findViewById(R.id.recyclerView);
        // Two passes: the first checks the initial load, the second a pull-to-refresh; a reload
        // that appended rows instead of restarting would push the count past 2.
        for (int pull = 0; pull < 2; pull++) {
            if (pull > 0) ShopTest.pullToRefresh(suggested);
            Host.await(() -> list.getChildCount() > 0);
            // The extra idle gives further pages or duplicate rows time to arrive; checking as
            // soon as the first child shows could pass too early.
            Host.idle(500);
            // Exactly star and fan, however many liked stories point at star.
            assertEquals(2, list.getAdapter().getItemCount());
            Host.row(list, star.user_name);
            Host.row(list, fan.user_name);
        }
    }

    /** Following a private account sends a request (1001): the button shows "Requested", the profile stays closed. */
    @Test
    public void followingPrivateAccountSendsRequest() {
        UserInfo star = Host.account(Host.unique("prv"), false);
        // Star becomes private before anyone views the profile, so the first load already shows
        // the closed layout.
        Host.call("setPrivateOptions", "user_id", star.user_id, "is_private", true);
        UserInfo me = Host.signIn(Host.account(Host.unique("req"), false));
        Activity profile = openProfile(new Host(), star);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layoutPrivate).getVisibility());
        Host.click(profile, R.id.layoutFollow);
        Host.await(() -> profile.getString(R.string.requested).equals(Host.text(profile, R.id.txtFollow)));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layoutPrivate).getVisibility());
        assertFalse(following(me).contains(star.user_id));
        // The pending request sits in star's requested_followers subcollection, keyed and filled
        // with the requester's id.
        assertEquals(me.user_id, Host.doc("user_detail/" + star.user_id + "/requested_followers", me.user_id).getString("user_id"));
    }

    /** The three-dots menu blocks and reports; reopened, the profile offers to unblock. */
    @Test
    public void blockAndReportFromMenu() {
        UserInfo pest = Host.account(Host.unique("pst"), false);
        UserInfo me = Host.signIn(Host.account(Host.unique("blk"), false));
        Host host = new Host();
        Activity profile = openProfile(host, pest);
        // Picks block_account from the popup; button1 is the positive button of the confirm dialog
        // that follows.
        menu(profile, R.id.block_account);
        Host.clickInDialog(android.R.id.button1);
        // The block is stored in the blocker's blocked_account subcollection, keyed and filled
        // with the blocked user's id.
        Host.await(() -> pest.user_id.equals(Host.doc("user_detail/" + me.user_id + "/blocked_account", pest.user_id).getString("user_id")));

        menu(profile, R.id.report);
        SimpleDialog report = (SimpleDialog) Host.dialogWith(SimpleDialog.ACTION_POSITIVE);
        // The report dialog lists its reasons in a ListView inside its window; the first item is
        // tapped, and the test expects it to be saved as Spam.
        ListView items = (ListView) Host.find(report.getWindow().getDecorView(), ListView.class);
        items.getChildAt(0).performClick();
        report.findViewById(SimpleDialog.ACTION_POSITIVE).performClick();
        // Report documents point at the reported user through media_id; exactly one must exist,
        // since the checks below read only get(0).
        Host.await(() -> FirebaseFirestore.getInstance().collection("report").whereEqualTo("media_id", pest.user_id).get().getResult().getDocuments().size() == 1);
        List<DocumentSnapshot> reports = FirebaseFirestore.getInstance().collection("report")
                .whereEqualTo("media_id", pest.user_id).get().getResult().getDocuments();
        assertEquals("Spam", reports.get(0).getString("report_type"));
        assertEquals(me.user_id, reports.get(0).getString("user_id"));

        Activity again = openProfile(host, pest);
        // Item 0 opens the menu without picking anything, so its items can be inspected.
        PopupMenu popup = menu(again, 0);
        assertTrue(popup.getMenu().findItem(R.id.unblock_account).isVisible());
        assertFalse(popup.getMenu().findItem(R.id.block_account).isVisible());
    }

    /** A user who blocks me: my chat request is refused (-1025) and their profile no longer opens. */
    @Test
    public void blockedUserCannotChatOrOpenProfile() {
        UserInfo star = Host.account(Host.unique("stb"), false);
        UserInfo me = Host.signIn(Host.account(Host.unique("bkd"), false));
        Host host = new Host();
        Activity profile = openProfile(host, star);
        // Following first makes the message button show; the block is set only afterwards, so the
        // screen was built while not blocked.
        Host.click(profile, R.id.layoutFollow);
        Host.await(() -> profile.findViewById(R.id.btnTopMessage).isShown());
        // Star blocks the signed-in user on the server side, not through the UI.
        Host.call("setBlockAccount", "user_id", star.user_id, "partner_id", me.user_id, "is_block", true);

        Host.click(profile, R.id.btnTopMessage);
        ((EditText) Host.dialogWith(R.id.editMessage).findViewById(R.id.editMessage)).setText("Hi!");
        Host.clickInDialog(R.id.btnOK);
        Host.toast("You are blocked by " + star.user_name);
        // getData is null for a document that does not exist, so no request was stored.
        assertNull(Host.doc("user_detail/" + star.user_id + "/requested_chat", me.user_id).getData());

        // Counting toasts before reopening proves that the reopened profile shows exactly one new
        // toast as it finishes itself.
        int shown = ShadowToast.shownToastCount();
        Activity again = openProfile(host, star);
        Host.await(again::isFinishing);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("You are blocked by " + star.user_name, ShadowToast.getTextOfLatestToast());
    }

    /** At most 100 follows a day: the 100th goes through, the next is refused with the app's message. */
    @Test
    public void dailyFollowLimit() {
        UserInfo first = Host.account(Host.unique("lma"), false), second = Host.account(Host.unique("lmb"), false);
        UserInfo me = Host.account(Host.unique("lim"), false);
        // Sets today's date as yyyy-MM-dd and 99 follows already made on the follow_new document,
        // before sign-in, so the app starts from this state.
        Map<String, Object> today = new HashMap<>();
        today.put("today", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));
        today.put("today_following_count", 99L);
        FirebaseFirestore.getInstance().collection("follow_new").document(me.user_id).update(today);
        Host.signIn(me);
        Host host = new Host();
        Activity profile = openProfile(host, first);
        Host.click(profile, R.id.layoutFollow);
        // The 100th follow (99 + 1) must still be stored.
        Host.await(() -> following(me).contains(first.user_id));

        profile = openProfile(host, second);
        Host.click(profile, R.id.layoutFollow);
        Host.toast(profile.getString(R.string.alert_max_follow_user_per_day));
        assertFalse(following(me).contains(second.user_id));
        // The refused follow leaves second's follower_count at 0, stored as a Long.
        assertEquals(0L, Host.doc("user_detail", second.user_id).get("follower_count"));
    }

    /** A guest who taps an avatar is told to sign in and taken to the login screen. */
    @Test
    public void guestIsSentToLogin() {
        UserInfo star = Host.account(Host.unique("gst"), false);
        Host.signOut(); // this device has no signed-in user
        Host host = new Host();
        Activity profile = openProfile(host, star);
        assertTrue(ShadowToast.showedToast(profile.getString(R.string.alert_you_must_sign_in)));
        List<String> started = new java.util.ArrayList<>();
        // Drains every started intent, since the login screen need not be the first one started;
        // the list text becomes the failure message.
        for (Intent next; (next = shadowOf(profile).getNextStartedActivity()) != null; ) started.add(next.getComponent().getClassName());
        assertTrue(started.toString(), started.contains(LoginActivity.class.getName()));
    }

    /** Own profile: a long press on a highlight edits its name (EditHighlightFragment) or deletes it. */
    @Test
    public void ownHighlightRenameAndDelete() {
        UserInfo me = Host.signIn(Host.account(Host.unique("hlt"), false));
        // Highlight h1 is written straight to the signed-in user's highlight subcollection, so the
        // profile shows one highlight row.
        Map<String, Object> highlight = new HashMap<>();
        highlight.put("highlight_id", "h1");
        highlight.put("highlight_name", "Summer");
        highlight.put("user_id", me.user_id);
        highlight.put("story_count", 1L);
        highlight.put("created_at", Timestamp.now());
        FirebaseFirestore.getInstance().collection("user_detail/" + me.user_id + "/highlight").document("h1").set(highlight);
        Host host = new Host();
        // the phone turns with the name sheet open: the profile is made anew, where renaming works
        row(host.start(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class))).findViewById(R.id.imgPhoto).performLongClick();
        // The long press above opened the highlight popup; edit opens the name dialog, which stays
        // open while the activity is recreated.
        pick(R.id.edit);
        Host.dialogWith(R.id.editName);
        // recreate rebuilds the first started activity, as a configuration change would; the row
        // must still show Summer afterwards.
        Activity profile = host.started.get(0).recreate().get();
        Host.idle(500);
        View row = row(profile);
        assertEquals("Summer", ((TextView) row.findViewById(R.id.txtName)).getText().toString());

        row.findViewById(R.id.imgPhoto).performLongClick();
        pick(R.id.edit);
        EditText name = Host.dialogWith(R.id.editName).findViewById(R.id.editName);
        // The dialog opens prefilled with the current name.
        assertEquals("Summer", name.getText().toString());
        name.setText("Winter");
        Host.clickInDialog(R.id.btnOK);
        Host.await(() -> "Winter".equals(Host.doc("user_detail/" + me.user_id + "/highlight", "h1").getString("highlight_name")));
        // Both the stored highlight_name and the row text must change.
        Host.await(() -> "Winter".equals(((TextView) row(profile).findViewById(R.id.txtName)).getText().toString()));

        row(profile).findViewById(R.id.imgPhoto).performLongClick();
        pick(R.id.delete);
        Host.clickInDialog(android.R.id.button1);
        // After deleting, the document is gone, so getData is null, and the highlight area must
        // hide once no highlights remain.
        Host.await(() -> Host.doc("user_detail/" + me.user_id + "/highlight", "h1").getData() == null);
        Host.await(() -> !profile.findViewById(R.id.layoutHighlight).isShown());
    }

    // What the app sends when any avatar or name is tapped (BaseActivity.gotoProfileActivity).
    private static Activity openProfile(Host host, UserInfo user) {
        // EXTRA_ID carries the id of the profile owner; the idle after start comes before callers
        // read any view.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
        intent.putExtra("EXTRA_ID", user.user_id);
        Activity profile = host.start(intent);
        Host.idle(300);
        return profile;
    }

    /**
     * First child of the activity's recyclerView, taken only once children exist; taken earlier,
     * getChildAt would return null.
     */
    private static View row(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recyclerView);
        Host.await(() -> recycler.getChildCount() > 0);
        return recycler.getChildAt(0);
    }

    /**
     * following_list of the user's follow_new document; callers call contains on it.
     */
    private static List<?> following(UserInfo user) {
        return (List<?>) Host.doc("follow_new", user.user_id).get("following_list");
    }

    // Opens the three-dots menu (it waits for the block state) and picks the item, if any.
    private static PopupMenu menu(Activity profile, int item) {
        // The popup shown before the click is kept, so the wait can tell a newly opened menu from
        // one left by an earlier open in the same test.
        PopupMenu old = ShadowPopupMenu.getLatestPopupMenu();
        Host.click(profile, R.id.btnTopThreeDots);
        Host.await(() -> ShadowPopupMenu.getLatestPopupMenu() != old);
        if (item != 0) pick(item);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Calls the popup's registered item-click listener with the menu item found by id, then idles
     * so the action can run.
     */
    private static void pick(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Host.idle(300);
    }
}
