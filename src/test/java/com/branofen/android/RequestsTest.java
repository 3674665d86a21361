/*
 * Robolectric tests for the three request lists that a private account handles: follow requests,
 * chat requests and blocked accounts. Each test seeds its state through Host.call before signing
 * in, so the screens read data that already exists. The tests then drive activities through Host
 * and check both the rows shown and the Firestore documents left behind. Settings opens each list
 * through open, which expects a SimpleUserListActivity. answer instead opens SwitchActivity the
 * way a push does and taps a dialog button. The helpers doc, row, text and click keep the tests
 * short, and row only ever looks at the first row.
 */
package com.branofen.android;

import android.app.Activity;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    /** J7: Settings -> follow requests (accept), chat requests (accept), blocked accounts (unblock). */
    @Test
    public void requestListsFromSettings() {
        // Only the signed-in account is made private, so the other three accounts act as senders
        // toward it.
        UserInfo me = privateAccount(Host.unique("own"));
        UserInfo fan = Host.account(Host.unique("fan"), false), chatter = Host.account(Host.unique("cht"), false);
        UserInfo pest = Host.account(Host.unique("pst"), false);
        // The test requires followUser to return exactly 1001 for a follow aimed at this private
        // account; any other value fails before a screen opens.
        assertEquals(1001, Host.call("followUser", "from_id", fan.user_id, "to_id", me.user_id));
        // This message text is checked twice later: on the chat request row, and as last_content
        // of the chat room made on accept.
        Host.call("checkChatIsAvailable", "sender_id", chatter.user_id, "receiver_id", me.user_id, "message", "Hi there");
        // me blocks pest, not the reverse, so pest is the entry shown in me's blocked list.
        Host.call("setBlockAccount", "user_id", me.user_id, "partner_id", pest.user_id, "is_block", true);
        // Signing in after seeding means the settings screen loads data that is already in place.
        Host.signIn(me);
        Host host = new Host();
        Activity settings = host.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));

        Activity follows = open(host, settings, R.id.layoutRequestedFollowers);
        assertEquals(fan.user_name, text(row(follows), R.id.txtUserName));
        click(row(follows), R.id.btnAccept);
        // The empty view shows that the accepted row has left the list, and the Firestore checks
        // below run only after that.
        Host.await(() -> follows.findViewById(R.id.txtNoData).isShown());
        assertTrue(((List<?>) doc("follow_new/" + fan.user_id).get("following_list")).contains(me.user_id));
        // Firestore returns integer fields as Long, hence 1L; one accepted request takes the count
        // from 0 to 1.
        assertEquals(1L, doc("user_detail/" + me.user_id).get("follower_count"));

        Activity chats = open(host, settings, R.id.layoutRequestedChat);
        assertEquals("Hi there", text(row(chats), R.id.txtMessage));
        click(row(chats), R.id.btnAccept);
        Host.await(() -> chats.findViewById(R.id.txtNoData).isShown());
        // The room id puts the receiver first and the sender second, joined by an underscore, for
        // example ownid_chtid.
        assertEquals("Hi there", doc("chat_room/" + me.user_id + "_" + chatter.user_id).getString("last_content"));

        Activity blocked = open(host, settings, R.id.layoutBlockedAccounts);
        assertEquals(pest.user_name, text(row(blocked), R.id.txtUserName));
        click(row(blocked), R.id.btnUnblockAccount);
        Host.await(() -> blocked.findViewById(R.id.txtNoData).isShown());
        // getData is null when the document does not exist, so this shows the block entry was
        // deleted rather than changed.
        assertNull(doc("user_detail/" + me.user_id + "/blocked_account/" + pest.user_id).getData());
    }

    /** From the push (SwitchActivity 3, 4): a request is answered once; answering it again says so. */
    @Test
    public void pushRequestsAreAnsweredOnce() {
        UserInfo me = privateAccount(Host.unique("own"));
        UserInfo fan = Host.account(Host.unique("fan"), false), chatter = Host.account(Host.unique("cht"), false);
        Host.call("followUser", "from_id", fan.user_id, "to_id", me.user_id);
        Host.call("checkChatIsAvailable", "sender_id", chatter.user_id, "receiver_id", me.user_id, "message", "Hello");
        Host.signIn(me);

        // android.R.id.button2 is the dialog's negative button, so this rejects the follow
        // request.
        answer(SwitchActivity.TYPE_REQUEST_FOLLOW, fan, android.R.id.button2);
        assertFalse(((List<?>) doc("follow_new/" + fan.user_id).get("following_list")).contains(me.user_id));
        assertFalse(((List<?>) doc("follow_new/" + fan.user_id).get("requested_list")).contains(me.user_id));
        // button1 is the positive button; accepting a request already rejected must only produce
        // the toast awaited below.
        answer(SwitchActivity.TYPE_REQUEST_FOLLOW, fan, android.R.id.button1);
        Host.await(() -> "Already rejected".equals(ShadowToast.getTextOfLatestToast()));

        answer(SwitchActivity.TYPE_REQUEST_CHAT, chatter, android.R.id.button2);
        // Rejecting a chat request deletes the request document, opens no chat room and brings the
        // request counter back to 0.
        assertNull(doc("user_detail/" + me.user_id + "/requested_chat/" + chatter.user_id).getData());
        assertNull(doc("chat_room/" + me.user_id + "_" + chatter.user_id).getData());
        assertEquals(0L, doc("user_detail/" + me.user_id).get("requested_chat_count"));
    }

    /** "Delete all" empties the follow requests and withdraws them on the requesters' side. */
    @Test
    public void deleteAllFollowRequests() {
        UserInfo me = privateAccount(Host.unique("own"));
        UserInfo a = Host.account(Host.unique("fna"), false), b = Host.account(Host.unique("fnb"), false);
        Host.call("followUser", "from_id", a.user_id, "to_id", me.user_id);
        Host.call("followUser", "from_id", b.user_id, "to_id", me.user_id);
        Host.signIn(me);
        Host host = new Host();
        Activity settings = host.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        Activity follows = open(host, settings, R.id.layoutRequestedFollowers);
        // Both requests must be listed before delete-all, so that the delete acts on a fully
        // loaded list of two.
        Host.await(() -> ((RecyclerView) follows.findViewById(R.id.recyclerView)).getChildCount() == 2);
        Host.click(follows, R.id.cardViewDeleteAll);
        Host.clickInDialog(android.R.id.button1);
        Host.await(() -> follows.findViewById(R.id.txtNoData).isShown());
        // The request collection must be empty in Firestore, not only on screen.
        assertTrue(FirebaseFirestore.getInstance().collection("user_detail/" + me.user_id + "/requested_followers").get().getResult().getDocuments().isEmpty());
        // Only requester a is checked for the withdrawal; b was sent the same way.
        assertFalse(((List<?>) doc("follow_new/" + a.user_id).get("requested_list")).contains(me.user_id));
    }

    /**
     * Switches the account to private both in the backend and on the local UserInfo, so the object
     * later passed to signIn agrees with the stored flag.
     */
    private static UserInfo privateAccount(String name) {
        UserInfo user = Host.account(name, false);
        Host.call("setPrivateOptions", "user_id", user.user_id, "is_private", true);
        user.is_private = true;
        return user;
    }

    private static DocumentSnapshot doc(String path) {
        // Splits at the last slash: user_detail/X/blocked_account/Y gives collection
        // user_detail/X/blocked_account and document Y, so nested paths work.
        int cut = path.lastIndexOf('/');
        // getResult is taken from the get task with no wait, so the read has to be complete by the
        // time get returns.
        return FirebaseFirestore.getInstance().collection(path.substring(0, cut)).document(path.substring(cut + 1)).get().getResult();
    }

    // The push notification opens SwitchActivity with the sender; the user taps a dialog button.
    private static void answer(int type, UserInfo sender, int buttonId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwitchActivity.class);
        intent.putExtra("EXTRA_TYPE", type);
        intent.putExtra("EXTRA_ID", sender.user_id);
        intent.putExtra("EXTRA_NAME", sender.user_name);
        Activity activity = new Host().start(intent);
        Host.clickInDialog(buttonId);
        // Waiting until the activity finishes keeps the caller's Firestore checks from running
        // before the answer has been handled.
        Host.await(activity::isFinishing);
    }

    private static Activity open(Host host, Activity settings, int id) {
        Host.click(settings, id);
        // The activity that the click started is taken here; all three lists must be a
        // SimpleUserListActivity.
        Activity list = host.run(settings, 300);
        assertTrue(list instanceof SimpleUserListActivity);
        return list;
    }

    private static View row(Activity list) {
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        // Rows appear only after loading, so this waits for at least one child; the first row is
        // enough because each list read this way holds one seeded entry.
        Host.await(() -> recycler.getChildCount() > 0);
        return recycler.getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void click(View row, int id) {
        row.findViewById(id).performClick();
        // The 300 ms idle lets the click's asynchronous work run before the caller waits or
        // checks.
        Host.idle(300);
    }
}
