/*
 * Drives the chat screens through Robolectric with Host and checks unread counts and room
 * documents in the backend's Firestore data. Messages are seeded with send, which calls the
 * backend's addChatMessage with type 0, and documents are read with doc from a "collection/id"
 * path. The tests cover reaching a chat from Home through the chat map, refusing blocked senders,
 * paging rooms and moving a room with a new message to the top, and stopping live updates once the
 * chat screen is left. Each room document id is the viewer's id, then an underscore, then the
 * partner's id.
 */
package com.branofen.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.activities.ChatMapActivity;
import com.branofen.android.activities.ChatMessageActivity;
import com.branofen.android.activities.ChatRoomActivity;
import com.branofen.android.activities.HomeActivity;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so each test gets its own Host with an
     * empty started list and a cleared FileProvider cache.
     */
    private final Host mHost = new Host();

    /** J32: Home's chat button, the chat map finds a nearby user, the rooms list, reading and answering with text and a photo. */
    @Test
    public void chatFromHomeMapRoomsAndMessages() throws Exception {
        UserInfo me = Host.account("chat_me", false);
        UserInfo friend = Host.account("chat_friend", false);
        // Turning on use_chatmap and giving the friend a photo and a location lets the map search
        // find them.
        FirebaseFirestore.getInstance().collection("user_detail").document(friend.user_id).update("use_chatmap", true,
                "profile_photo_url", "https://firebasestorage.googleapis.com/v0/b/b/o/p.jpg", "user_location", new GeoPoint(52.52, 13.40));
        // The message is sent before signing in, so the room starts with one unread message for
        // me.
        send(friend.user_id, me.user_id, "Hi there");
        Host.signIn(me);

        Activity home = mHost.run(mHost.start(new Intent(mApp, HomeActivity.class)), 1000);
        Host.click(home, R.id.layoutChatMap);
        // Opening the chat map first shows an alert, which is answered OK here.
        Host.confirm();
        Activity map = mHost.run(home, 1000);
        assertTrue(map.getClass().getName(), map instanceof ChatMapActivity);
        Host.click(map, R.id.btnTopSearch);
        Host.type(map, R.id.editTopKeyword, "chat_fr");
        Host.await(() -> Host.texts(map).contains("chat_friend"));     // the search waits for a second of no typing

        Host.click(map, R.id.btnMessage);
        Activity rooms = mHost.run(map, 2000);
        assertTrue(rooms instanceof ChatRoomActivity);
        List<String> row = Host.texts(rooms);
        // The room row shows the partner's name, the last message and the unread count of 1.
        assertTrue(row.toString(), row.containsAll(List.of("chat_friend", "Hi there", "1")));
        ((RecyclerView) rooms.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.layoutHolder).performClick();
        Activity chat = mHost.run(rooms, 2000);
        assertTrue(chat instanceof ChatMessageActivity);
        assertTrue(Host.texts(chat).contains("Hi there"));
        // reading cleared the unread counts
        Host.await(() -> Long.valueOf(0).equals(doc("user_detail/" + me.user_id).get("unread_chat_message_count")));
        // My own side of the room is me_friend, and its count is cleared as well.
        assertEquals(0L, doc("chat_room/" + me.user_id + "_" + friend.user_id).get("unread_count"));

        Host.click(chat, R.id.btnGallery);
        // The photo file is written after the gallery click but before the pick result is
        // delivered. The app reads it only when the result arrives.
        File photo = new File(mApp.getCacheDir(), "snap.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The pick request is kept so that both photo results can be answered with it, including
        // the second one.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Host.click(chat, R.id.btnClose);    // the photo is dropped, so the typed text is what goes
        Host.type(chat, R.id.editMessage, "Hello back");
        Host.click(chat, R.id.btnSend);
        Host.click(chat, R.id.btnGallery);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Host.click(chat, R.id.btnSend);
        String friendRoomPath = "chat_room/" + friend.user_id + "_" + me.user_id;
        // The friend's side counts my two sends, the text and the photo. The friend's own "Hi
        // there" is not counted there, which gives 2.
        Host.await(() -> Long.valueOf(2).equals(doc(friendRoomPath).get("unread_count")));
        assertTrue(Host.texts(chat).toString(), Host.texts(chat).contains("Hello back"));
        Map<String, Object> friendRoom = doc(friendRoomPath);
        // The last message was the photo, so last_type is 1, while send seeds text messages with
        // type 0.
        assertEquals(1L, friendRoom.get("last_type"));
        assertTrue(friendRoom.get("last_content").toString().startsWith("https://firebasestorage.googleapis.com/"));
        assertEquals(2L, doc("user_detail/" + friend.user_id).get("unread_chat_message_count"));
    }

    /** J32 rules: a partner who blocked me refuses my messages (-1025), so does an account the administrator blocked (-1023). */
    @Test
    public void blockedSendersAreRefused() {
        UserInfo me = Host.account("chat_blocker", false);
        UserInfo pest = Host.account("chat_pest", false);
        UserInfo banned = Host.account("chat_banned", false);
        send(pest.user_id, me.user_id, "Buy my stuff");
        Host.signIn(me);
        Activity rooms = mHost.run(mHost.start(new Intent(mApp, ChatRoomActivity.class)), 2000);
        ((RecyclerView) rooms.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.layoutHolder).performLongClick();
        // The long-press menu is the framework AlertDialog, not the androidx one, so it is cast to
        // that type.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(mApp.getString(R.string.block_account), items.getAdapter().getItem(0));
        items.performItemClick(items.getChildAt(0), 0, 0);
        Host.confirm();
        Host.await(() -> Host.texts(rooms).contains(mApp.getString(R.string.desc_you_have_blocked_this_conversation)));

        Host.signIn(pest);
        // EXTRA_ID names the chat partner, here the user who blocked pest.
        Activity chat = mHost.run(mHost.start(new Intent(mApp, ChatMessageActivity.class).putExtra("EXTRA_ID", me.user_id)), 1000);
        Host.type(chat, R.id.editMessage, "Still there?");
        Host.click(chat, R.id.btnSend);
        // The refusal toast is formatted with the blocker's user name.
        Host.await(() -> mApp.getString(R.string.alert_you_are_blocked_by_, "chat_blocker").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Host.texts(chat).contains("Still there?"));

        // The block flag is set straight on the account's document, as the administrator would.
        FirebaseFirestore.getInstance().collection("user_detail").document(banned.user_id).update("is_blocked", true);
        Host.signIn(banned);
        chat = mHost.run(mHost.start(new Intent(mApp, ChatMessageActivity.class).putExtra("EXTRA_ID", me.user_id)), 1000);
        Host.type(chat, R.id.editMessage, "Hello?");
        Host.click(chat, R.id.btnSend);
        Host.await(() -> "Your account has been blocked by administrator.".equals(ShadowToast.getTextOfLatestToast()));
        // only the first message ever reached me
        assertEquals(1L, doc("user_detail/" + me.user_id).get("unread_chat_message_count"));
    }

    /**
     * J32: rooms past the first 18 load on scrolling down. The oldest partner blocks me and writes again: the room moves
     * to the top, and a long press on it opens no menu (none of the room the row showed before).
     */
    @Test
    public void olderRoomWithNewMessageMovesUp() {
        UserInfo me = Host.account("chat_many", false);
        UserInfo oldest = Host.account("chat_pal_oldest", false);
        send(oldest.user_id, me.user_id, "Long ago");
        // With the oldest partner, 18 more partners give 19 rooms, one more than the first page of
        // 18.
        for (int i = 0; i < 18; i++) send(Host.account("chat_pal" + i, false).user_id, me.user_id, "Hello " + i);
        Host.signIn(me);
        Activity rooms = mHost.run(mHost.start(new Intent(mApp, ChatRoomActivity.class)), 2000);
        RecyclerView list = rooms.findViewById(R.id.recyclerView);
        // Scrolling far past the end reaches the bottom and triggers loading the next page.
        list.scrollBy(0, 100000);
        Host.await(() -> list.getAdapter().getItemCount() == 19);
        // Host.call builds the JSON from the key and value pairs. Here the oldest partner blocks
        // me.
        Host.call("setBlockAccount", "user_id", oldest.user_id, "partner_id", me.user_id, "is_block", true);
        send(oldest.user_id, me.user_id, "Back again");
        list.scrollBy(0, -100000);
        Host.idle(1000);
        String notice = mApp.getString(R.string.alert_you_are_blocked_by_, "chat_pal_oldest");
        // The moved room's row comes first and shows the blocked notice instead of the message.
        assertEquals(List.of("chat_pal_oldest", notice), Host.texts(rooms).subList(0, 2));
        // The count stays at 19, so the room moved rather than being added a second time.
        assertEquals(19, list.getAdapter().getItemCount());
        // The latest dialog is recorded before the long press; if the press opened a menu, a
        // different dialog would be latest.
        Dialog shown = ShadowDialog.getLatestDialog();
        Host.row(list, notice).findViewById(R.id.layoutHolder).performLongClick();
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    /** J32: leaving the chat before its live updates start (1.5 s after the first load) ends them: later messages stay unread. */
    @Test
    public void leftChatReadsNoMoreMessages() {
        ShadowChoreographer.setPaused(true);    // the image spinners' frames would run the clock on while the screen opens
        UserInfo me = Host.account("chat_leaver", false);
        UserInfo friend = Host.account("chat_caller", false);
        send(friend.user_id, me.user_id, "Hi there");
        Host.signIn(me);
        // Host.start runs the screen through setup only. The 300 ms idle stays under the 1.5 s
        // point at which live updates begin.
        Activity chat = mHost.start(new Intent(mApp, ChatMessageActivity.class).putExtra("EXTRA_ID", friend.user_id));
        Host.idle(300);
        Host.click(chat, R.id.btnBack);
        // close drives the screen through pause, stop and destroy, as the back press would on a
        // device.
        mHost.close(chat);
        // The first load still reads the message, so the count drops to 0.
        Host.await(() -> Long.valueOf(0).equals(doc("user_detail/" + me.user_id).get("unread_chat_message_count")));
        // Two seconds passes the 1.5 s point, so a live listener would have started by now if
        // leaving had not ended it.
        Host.idle(2000);
        send(friend.user_id, me.user_id, "Still there?");
        // settle waits for the backend's executor to finish its rounds, so the new message is
        // stored before the count is read.
        Host.settle();
        assertEquals(1L, doc("user_detail/" + me.user_id).get("unread_chat_message_count"));
    }

    // ---------------------------------------------------------------------------------------------

    private static void send(String from, String to, String text) {
        // Map.of refuses null values, so a null text throws here before any call is made.
        Backend.call("addChatMessage", new Gson().toJson(Map.of("sender_id", from, "receiver_id", to, "type", 0, "content", text)));
    }

    private static Map<String, Object> doc(String path) {
        // Only the first two path segments are used, the collection and the document id; getData
        // returns null for a missing document.
        String[] part = path.split("/");
        return FirebaseFirestore.getInstance().collection(part[0]).document(part[1]).get().getResult().getData();
    }
}
