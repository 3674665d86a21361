/*
 * Robolectric tests of push handling. push turns a string map into an FCM messaging-event intent,
 * starts the app's messaging service with it, and polls until a new notification appears or about
 * four seconds pass. notifications reads the shadow NotificationManager, so the count keeps every
 * notification posted earlier in the same test. storedPhoto uploads a generated JPEG to Firebase
 * Storage and returns its download URL for use as a profile or media photo. The first test follows
 * a push into its chat and through the notification centre. The second checks which pushes leave
 * no notification.
 */
package com.branofen.android;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.activities.ChatMessageActivity;
import com.branofen.android.activities.EventActivity;
import com.branofen.android.activities.NotificationActivity;
import com.branofen.android.dialogs.MediaViewerDialog;
import com.branofen.android.services.MyFirebaseMessagingService;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own Host and
     * app reference.
     */
    private final Host mHost = new Host();

    /**
     * J33: a chat push becomes a notification that opens its own chat, also after a later push from a sender without a
     * photo; the bell lists what happened and marks it read.
     */
    @Test
    public void pushOpensTheChatAndTheBellListsNotifications() throws Exception {
        UserInfo me = Host.account("note_me", false);
        UserInfo bob = Host.account("note_bob", false);
        String photo = storedPhoto("bob.jpg");
        // The sender's profile document gets the uploaded photo's URL.
        FirebaseFirestore.getInstance().collection("user_detail").document(bob.user_id).update("profile_photo_url", photo);
        // Bob follows me and likes my post
        String postId = (String) Backend.call("addMedia", json(Map.of("user_id", me.user_id, "media_url", photo, "media_ratio", 1)));
        Backend.call("followUser", json(Map.of("from_id", bob.user_id, "to_id", me.user_id)));
        Backend.call("likeMedia", json(Map.of("media_id", postId, "user_id", bob.user_id)));
        // Signs in with the user document as it is re-read after the backend calls, not with the
        // object returned by account().
        Host.signIn(FirebaseFirestore.getInstance().collection("user_detail").document(me.user_id).get().getResult().toObject(UserInfo.class));

        push(Map.of("fcm_type", "1", "sender_id", bob.user_id, "sender_name", "note_bob", "profile_photo_url", photo, "message", "Are you coming?"));
        // This push has no profile_photo_url and a sender id with no account, yet it must still
        // add its own notification, for two in total.
        push(Map.of("fcm_type", "1", "sender_id", "note_ann_id", "sender_name", "note_ann", "message", "Me too"));
        List<Notification> shown = notifications();
        assertEquals(2, shown.size());
        // The title is sender_name followed by " has sent message", which picks out the first
        // sender's notification.
        Notification fromBob = shown.stream().filter(n -> "note_bob has sent message".equals(n.extras.getString(Notification.EXTRA_TITLE)))
                .findFirst().get();
        assertEquals("Are you coming?", fromBob.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent takes the intent held inside the notification's PendingIntent, so
        // starting it shows which chat a tap would open.
        Activity chat = mHost.start(shadowOf(fromBob.contentIntent).getSavedIntent());
        assertTrue(chat instanceof ChatMessageActivity);
        assertTrue(Host.texts(chat).contains("note_bob"));

        // The second argument to run gives the events screen time to load before its unread badge
        // is read.
        Activity events = mHost.run(mHost.start(new Intent(mApp, EventActivity.class)), 1000);
        TextView badge = events.findViewById(R.id.txtUnreadNotificationCount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        Host.click(events, R.id.layoutNotification);
        Activity centre = mHost.run(events, 1000);
        assertTrue(centre instanceof NotificationActivity);
        assertTrue(Host.texts(centre).toString(), Host.texts(centre).containsAll(List.of("Follow", "Likes")));
        // Opening the centre must reset the stored counter. The comparison uses Long 0 because
        // Firestore returns whole numbers as Long.
        Host.await(() -> Long.valueOf(0).equals(FirebaseFirestore.getInstance().collection("user_detail").document(me.user_id)
                .get().getResult().get("unread_notification_count")));
        // the like opens the post in the media viewer
        RecyclerView rows = centre.findViewById(R.id.recyclerView);
        // Only rows that are laid out are children of the RecyclerView, so the Likes row has to be
        // among the visible ones.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if ("Likes".equals(((TextView) row.findViewById(R.id.txtTitle)).getText().toString())) {
                row.findViewById(R.id.layoutNotification).performClick();
            }
        }
        // Gives the click's work time to run before the latest dialog is checked.
        Host.idle(500);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MediaViewerDialog);
    }

    /** J33 rules: no push for a signed-out phone, for the chat already open, for organizer topics or types. */
    @Test
    public void pushesNotForThisUserOrScreenAreDropped() throws Exception {
        UserInfo me = Host.account("quiet_me", false);
        UserInfo bob = Host.account("quiet_bob", false);
        String photo = storedPhoto("quiet.jpg");
        Map<String, String> fromBob = Map.of("fcm_type", "1", "sender_id", bob.user_id, "sender_name", "quiet_bob",
                "profile_photo_url", photo, "message", "ping");
        // With nobody signed in, this push shows nothing, so push waits out its full polling time.
        Host.signOut();
        push(fromBob);      // nobody is signed in on this phone
        assertEquals(0, notifications().size());

        Host.signIn(me);
        // The chat is opened with the sender's id as EXTRA_ID, which is the chat a push from that
        // sender must not interrupt.
        mHost.start(new Intent(mApp, ChatMessageActivity.class).putExtra("EXTRA_ID", bob.user_id));
        push(fromBob);      // that chat is on screen
        // Topic pushes are recognised by the "from" extra, here the organizer_all topic.
        push(Map.of("from", "/topics/organizer_all", "fcm_type", "4", "sender_id", bob.user_id, "media_url", photo));
        push(Map.of("fcm_type", "7", "sender_id", bob.user_id, "profile_photo_url", photo));   // guest-book news are for organizers
        // None of the four pushes so far may have posted a notification.
        assertEquals(0, notifications().size());

        // another partner's message still shows
        push(Map.of("fcm_type", "1", "sender_id", "someone_else", "sender_name", "carol", "profile_photo_url", photo, "message", "hi"));
        // A message from a different sender shows even while another chat is open.
        assertEquals(1, notifications().size());
        assertEquals("carol has sent message", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    // ---------------------------------------------------------------------------------------------

    /** A message as Firebase Cloud Messaging delivers it to the app's service. */
    private void push(Map<String, String> data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        data.forEach(intent::putExtra);
        // The count before the service starts is the baseline that the loop waits to rise above.
        int before = notifications().size();
        // startCommand(0, 1) delivers the intent once, with flags 0 and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // the sender's photo loads in the background before the notification goes up
        for (int i = 0; i < 40 && notifications().size() == before; i++) {
            Host.idle(50);
            sleep(50);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again rather than losing it, so the interrupt stays visible
            // to later code on the test thread.
            Thread.currentThread().interrupt();
        }
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private String storedPhoto(String name) throws Exception {
        // A blank 40×40 bitmap is compressed to JPEG at quality 90 into the cache folder, then
        // uploaded under ProfilePhotos with the same file name.
        File file = new File(mApp.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        StorageReference ref = FirebaseStorage.getInstance().getReference("ProfilePhotos").child(name);
        ref.putFile(Uri.fromFile(file));
        // getResult throws on a task that has not finished, so this line needs the upload and URL
        // tasks to be complete when it runs.
        return ref.getDownloadUrl().getResult().toString();
    }

    private static String json(Object o) {
        // Backend.call takes its arguments as a JSON string, here built from a map.
        return new Gson().toJson(o);
    }
}
