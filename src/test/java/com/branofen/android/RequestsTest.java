package com.branofen.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.activities.SettingsActivity;
import com.branofen.android.activities.SimpleUserListActivity;
import com.branofen.android.activities.SwitchActivity;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    /** J7: Settings -> follow requests (accept), chat requests (accept), blocked accounts (unblock). */
    @Test
    public void requestListsFromSettings() {
        UserInfo me = privateAccount(unique("own"));
        UserInfo fan = Host.account(unique("fan"), false), chatter = Host.account(unique("cht"), false);
        UserInfo pest = Host.account(unique("pst"), false);
        assertEquals(1001, call("followUser", "from_id", fan.user_id, "to_id", me.user_id));
        call("checkChatIsAvailable", "sender_id", chatter.user_id, "receiver_id", me.user_id, "message", "Hi there");
        call("setBlockAccount", "user_id", me.user_id, "partner_id", pest.user_id, "is_block", true);
        Host.signIn(me);
        Host host = new Host();
        Activity settings = host.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));

        Activity follows = open(host, settings, R.id.layoutRequestedFollowers);
        assertEquals(fan.user_name, text(row(follows), R.id.txtUserName));
        click(row(follows), R.id.btnAccept);
        await(() -> follows.findViewById(R.id.txtNoData).isShown());
        assertTrue(((List<?>) doc("follow_new/" + fan.user_id).get("following_list")).contains(me.user_id));
        assertEquals(1L, doc("user_detail/" + me.user_id).get("follower_count"));

        Activity chats = open(host, settings, R.id.layoutRequestedChat);
        assertEquals("Hi there", text(row(chats), R.id.txtMessage));
        click(row(chats), R.id.btnAccept);
        await(() -> chats.findViewById(R.id.txtNoData).isShown());
        assertEquals("Hi there", doc("chat_room/" + me.user_id + "_" + chatter.user_id).getString("last_content"));

        Activity blocked = open(host, settings, R.id.layoutBlockedAccounts);
        assertEquals(pest.user_name, text(row(blocked), R.id.txtUserName));
        click(row(blocked), R.id.btnUnblockAccount);
        await(() -> blocked.findViewById(R.id.txtNoData).isShown());
        assertNull(doc("user_detail/" + me.user_id + "/blocked_account/" + pest.user_id).getData());
    }

    /** From the push (SwitchActivity 3, 4): a request is answered once; answering it again says so. */
    @Test
    public void pushRequestsAreAnsweredOnce() {
        UserInfo me = privateAccount(unique("own"));
        UserInfo fan = Host.account(unique("fan"), false), chatter = Host.account(unique("cht"), false);
        call("followUser", "from_id", fan.user_id, "to_id", me.user_id);
        call("checkChatIsAvailable", "sender_id", chatter.user_id, "receiver_id", me.user_id, "message", "Hello");
        Host.signIn(me);

        answer(SwitchActivity.TYPE_REQUEST_FOLLOW, fan, android.R.id.button2);
        assertFalse(((List<?>) doc("follow_new/" + fan.user_id).get("following_list")).contains(me.user_id));
        assertFalse(((List<?>) doc("follow_new/" + fan.user_id).get("requested_list")).contains(me.user_id));
        answer(SwitchActivity.TYPE_REQUEST_FOLLOW, fan, android.R.id.button1);
        await(() -> "Already rejected".equals(ShadowToast.getTextOfLatestToast()));

        answer(SwitchActivity.TYPE_REQUEST_CHAT, chatter, android.R.id.button2);
        assertNull(doc("user_detail/" + me.user_id + "/requested_chat/" + chatter.user_id).getData());
        assertNull(doc("chat_room/" + me.user_id + "_" + chatter.user_id).getData());
        assertEquals(0L, doc("user_detail/" + me.user_id).get("requested_chat_count"));
    }

    /** "Delete all" empties the follow requests and withdraws them on the requesters' side. */
    @Test
    public void deleteAllFollowRequests() {
        UserInfo me = privateAccount(unique("own"));
        UserInfo a = Host.account(unique("fna"), false), b = Host.account(unique("fnb"), false);
        call("followUser", "from_id", a.user_id, "to_id", me.user_id);
        call("followUser", "from_id", b.user_id, "to_id", me.user_id);
        Host.signIn(me);
        Host host = new Host();
        Activity settings = host.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        Activity follows = open(host, settings, R.id.layoutRequestedFollowers);
        await(() -> ((RecyclerView) follows.findViewById(R.id.recyclerView)).getChildCount() == 2);
        Host.click(follows, R.id.cardViewDeleteAll);
        button(android.R.id.button1);
        await(() -> follows.findViewById(R.id.txtNoData).isShown());
        assertTrue(FirebaseFirestore.getInstance().collection("user_detail/" + me.user_id + "/requested_followers").get().getResult().getDocuments().isEmpty());
        assertFalse(((List<?>) doc("follow_new/" + a.user_id).get("requested_list")).contains(me.user_id));
    }

    private static String unique(String prefix) {
        return prefix + System.nanoTime() % 1000000000L;
    }

    private static UserInfo privateAccount(String name) {
        UserInfo user = Host.account(name, false);
        call("setPrivateOptions", "user_id", user.user_id, "is_private", true);
        user.is_private = true;
        return user;
    }

    /** What another user's app sends from their own device. */
    private static Object call(String function, Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return Backend.call(function, new Gson().toJson(map));
    }

    private static DocumentSnapshot doc(String path) {
        int cut = path.lastIndexOf('/');
        return FirebaseFirestore.getInstance().collection(path.substring(0, cut)).document(path.substring(cut + 1)).get().getResult();
    }

    // The push notification opens SwitchActivity with the sender; the user taps a dialog button.
    private static void answer(int type, UserInfo sender, int buttonId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwitchActivity.class);
        intent.putExtra("EXTRA_TYPE", type);
        intent.putExtra("EXTRA_ID", sender.user_id);
        intent.putExtra("EXTRA_NAME", sender.user_name);
        Activity activity = new Host().start(intent);
        button(buttonId);
        await(activity::isFinishing);
    }

    private static Activity open(Host host, Activity settings, int id) {
        Host.click(settings, id);
        Activity list = host.run(settings, 300);
        assertTrue(list instanceof SimpleUserListActivity);
        return list;
    }

    private static View row(Activity list) {
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        await(() -> recycler.getChildCount() > 0);
        return recycler.getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void click(View row, int id) {
        row.findViewById(id).performClick();
        Host.idle(300);
    }

    // Taps the button of the newest dialog on screen that has it, once it shows.
    private static void button(int id) {
        View[] found = {null};
        await(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                if (shown.get(i).isShowing()) found[0] = shown.get(i).findViewById(id);
            }
            return found[0] != null;
        });
        found[0].performClick();
        Host.idle(300);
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
}
