package com.branofen.android;

import android.app.Activity;
import android.app.Dialog;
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
import com.branofen.android.global.PaperUtils;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.rey.material.app.SimpleDialog;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
        UserInfo star = Host.account(unique("str"), false), idol = Host.account(unique("idl"), false);
        call("followUser", "from_id", star.user_id, "to_id", idol.user_id);
        UserInfo me = Host.signIn(Host.account(unique("fol"), false));
        Host host = new Host();
        Activity profile = openProfile(host, star);
        assertEquals(star.user_name, text(profile, R.id.txtUserName));
        assertEquals("0", text(profile, R.id.txtFollowerCount1));

        Host.click(profile, R.id.layoutFollow);
        await(() -> following(me).contains(star.user_id));
        await(() -> "1".equals(text(profile, R.id.txtFollowerCount1)));

        Host.click(profile, R.id.layoutFollower1);
        Activity followers = host.run(profile, 300);
        assertTrue(followers instanceof UserListActivity);
        assertEquals(me.user_name, ((TextView) row(followers).findViewById(R.id.txtUserName)).getText().toString());
        Host.click(profile, R.id.layoutFollowing1);
        Activity followed = host.run(profile, 300);
        assertTrue(followed instanceof UserListActivity);
        assertEquals(idol.user_name, ((TextView) row(followed).findViewById(R.id.txtUserName)).getText().toString());

        Host.click(profile, R.id.btnTopMessage);
        ((EditText) dialog(R.id.editMessage).findViewById(R.id.editMessage)).setText("Hi!");
        button(R.id.btnOK);
        toast("Sent chat request to " + star.user_name);
        assertEquals("Hi!", doc("user_detail/" + star.user_id + "/requested_chat", me.user_id).getString("message"));
    }

    /** Following a private account sends a request (1001): the button shows "Requested", the profile stays closed. */
    @Test
    public void followingPrivateAccountSendsRequest() {
        UserInfo star = Host.account(unique("prv"), false);
        call("setPrivateOptions", "user_id", star.user_id, "is_private", true);
        UserInfo me = Host.signIn(Host.account(unique("req"), false));
        Activity profile = openProfile(new Host(), star);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layoutPrivate).getVisibility());
        Host.click(profile, R.id.layoutFollow);
        await(() -> profile.getString(R.string.requested).equals(text(profile, R.id.txtFollow)));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layoutPrivate).getVisibility());
        assertFalse(following(me).contains(star.user_id));
        assertEquals(me.user_id, doc("user_detail/" + star.user_id + "/requested_followers", me.user_id).getString("user_id"));
    }

    /** The three-dots menu blocks and reports; reopened, the profile offers to unblock. */
    @Test
    public void blockAndReportFromMenu() {
        UserInfo pest = Host.account(unique("pst"), false);
        UserInfo me = Host.signIn(Host.account(unique("blk"), false));
        Host host = new Host();
        Activity profile = openProfile(host, pest);
        menu(profile, R.id.block_account);
        button(android.R.id.button1);
        await(() -> pest.user_id.equals(doc("user_detail/" + me.user_id + "/blocked_account", pest.user_id).getString("user_id")));

        menu(profile, R.id.report);
        SimpleDialog report = (SimpleDialog) dialog(SimpleDialog.ACTION_POSITIVE);
        ListView items = (ListView) find(report.getWindow().getDecorView(), ListView.class);
        items.getChildAt(0).performClick();
        report.findViewById(SimpleDialog.ACTION_POSITIVE).performClick();
        await(() -> FirebaseFirestore.getInstance().collection("report").whereEqualTo("media_id", pest.user_id).get().getResult().getDocuments().size() == 1);
        List<DocumentSnapshot> reports = FirebaseFirestore.getInstance().collection("report")
                .whereEqualTo("media_id", pest.user_id).get().getResult().getDocuments();
        assertEquals("Spam", reports.get(0).getString("report_type"));
        assertEquals(me.user_id, reports.get(0).getString("user_id"));

        Activity again = openProfile(host, pest);
        PopupMenu popup = menu(again, 0);
        assertTrue(popup.getMenu().findItem(R.id.unblock_account).isVisible());
        assertFalse(popup.getMenu().findItem(R.id.block_account).isVisible());
    }

    /** A user who blocks me: my chat request is refused (-1025) and their profile no longer opens. */
    @Test
    public void blockedUserCannotChatOrOpenProfile() {
        UserInfo star = Host.account(unique("stb"), false);
        UserInfo me = Host.signIn(Host.account(unique("bkd"), false));
        Host host = new Host();
        Activity profile = openProfile(host, star);
        Host.click(profile, R.id.layoutFollow);
        await(() -> profile.findViewById(R.id.btnTopMessage).isShown());
        call("setBlockAccount", "user_id", star.user_id, "partner_id", me.user_id, "is_block", true);

        Host.click(profile, R.id.btnTopMessage);
        ((EditText) dialog(R.id.editMessage).findViewById(R.id.editMessage)).setText("Hi!");
        button(R.id.btnOK);
        toast("You are blocked by " + star.user_name);
        assertNull(doc("user_detail/" + star.user_id + "/requested_chat", me.user_id).getData());

        int shown = ShadowToast.shownToastCount();
        Activity again = openProfile(host, star);
        await(again::isFinishing);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("You are blocked by " + star.user_name, ShadowToast.getTextOfLatestToast());
    }

    /** At most 100 follows a day: the 100th goes through, the next is refused with the app's message. */
    @Test
    public void dailyFollowLimit() {
        UserInfo first = Host.account(unique("lma"), false), second = Host.account(unique("lmb"), false);
        UserInfo me = Host.account(unique("lim"), false);
        Map<String, Object> today = new HashMap<>();
        today.put("today", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));
        today.put("today_following_count", 99L);
        FirebaseFirestore.getInstance().collection("follow_new").document(me.user_id).update(today);
        Host.signIn(me);
        Host host = new Host();
        Activity profile = openProfile(host, first);
        Host.click(profile, R.id.layoutFollow);
        await(() -> following(me).contains(first.user_id));

        profile = openProfile(host, second);
        Host.click(profile, R.id.layoutFollow);
        toast(profile.getString(R.string.alert_max_follow_user_per_day));
        assertFalse(following(me).contains(second.user_id));
        assertEquals(0L, doc("user_detail", second.user_id).get("follower_count"));
    }

    /** A guest who taps an avatar is told to sign in and taken to the login screen. */
    @Test
    public void guestIsSentToLogin() {
        UserInfo star = Host.account(unique("gst"), false);
        PaperUtils.clearSavedData(); // this device has no signed-in user
        PaperUtils.loadSavedData();
        Host host = new Host();
        Activity profile = openProfile(host, star);
        assertTrue(ShadowToast.showedToast(profile.getString(R.string.alert_you_must_sign_in)));
        List<String> started = new java.util.ArrayList<>();
        for (Intent next; (next = shadowOf(profile).getNextStartedActivity()) != null; ) started.add(next.getComponent().getClassName());
        assertTrue(started.toString(), started.contains(LoginActivity.class.getName()));
    }

    /** Own profile: a long press on a highlight edits its name (EditHighlightFragment) or deletes it. */
    @Test
    public void ownHighlightRenameAndDelete() {
        UserInfo me = Host.signIn(Host.account(unique("hlt"), false));
        Map<String, Object> highlight = new HashMap<>();
        highlight.put("highlight_id", "h1");
        highlight.put("highlight_name", "Summer");
        highlight.put("user_id", me.user_id);
        highlight.put("story_count", 1L);
        highlight.put("created_at", Timestamp.now());
        FirebaseFirestore.getInstance().collection("user_detail/" + me.user_id + "/highlight").document("h1").set(highlight);
        Host host = new Host();
        Activity profile = host.start(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
        View row = row(profile);
        assertEquals("Summer", ((TextView) row.findViewById(R.id.txtName)).getText().toString());

        row.findViewById(R.id.imgPhoto).performLongClick();
        pick(R.id.edit);
        EditText name = dialog(R.id.editName).findViewById(R.id.editName);
        assertEquals("Summer", name.getText().toString());
        name.setText("Winter");
        button(R.id.btnOK);
        await(() -> "Winter".equals(doc("user_detail/" + me.user_id + "/highlight", "h1").getString("highlight_name")));
        await(() -> "Winter".equals(((TextView) row(profile).findViewById(R.id.txtName)).getText().toString()));

        row(profile).findViewById(R.id.imgPhoto).performLongClick();
        pick(R.id.delete);
        button(android.R.id.button1);
        await(() -> doc("user_detail/" + me.user_id + "/highlight", "h1").getData() == null);
        await(() -> !profile.findViewById(R.id.layoutHighlight).isShown());
    }

    private static String unique(String prefix) {
        return prefix + System.nanoTime() % 1000000000L;
    }

    // What the app sends when any avatar or name is tapped (BaseActivity.gotoProfileActivity).
    private static Activity openProfile(Host host, UserInfo user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
        intent.putExtra("EXTRA_ID", user.user_id);
        Activity profile = host.start(intent);
        Host.idle(300);
        return profile;
    }

    private static View row(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recyclerView);
        await(() -> recycler.getChildCount() > 0);
        return recycler.getChildAt(0);
    }

    /** What another user's app sends from their own device. */
    private static void call(String function, Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        Backend.call(function, new Gson().toJson(map));
    }

    private static List<?> following(UserInfo user) {
        return (List<?>) doc("follow_new", user.user_id).get("following_list");
    }

    private static DocumentSnapshot doc(String collection, String id) {
        return FirebaseFirestore.getInstance().collection(collection).document(id).get().getResult();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Opens the three-dots menu (it waits for the block state) and picks the item, if any.
    private static PopupMenu menu(Activity profile, int item) {
        PopupMenu old = ShadowPopupMenu.getLatestPopupMenu();
        Host.click(profile, R.id.btnTopThreeDots);
        await(() -> ShadowPopupMenu.getLatestPopupMenu() != old);
        if (item != 0) pick(item);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void pick(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Host.idle(300);
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void toast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The newest dialog on screen that holds the view, once it shows. */
    private static Dialog dialog(int viewId) {
        Dialog[] found = {null};
        await(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) found[0] = shown.get(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Lets the app run until the condition holds: server calls run on their own thread. */
    private static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Host.idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void button(int id) {
        dialog(id).findViewById(id).performClick();
        Host.idle(300);
    }
}
