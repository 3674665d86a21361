/*
 * Robolectric tests that drive the user story screens against Firestore and the backend, checking
 * both what the screen shows and what the stored story document holds. seedStory writes a story
 * document and a small video file directly, and story() reads a document back so a test can assert
 * on stored counters. Each test creates fresh accounts, signs one in through Host, sets any
 * PaperUtils values the screen reads, and only then starts an activity. It then clicks views,
 * idles for a fixed time so asynchronous writes settle, and asserts. The Firestore instance, the
 * Paper store and Global.myFollowInfo are shared, so a test must set them before it starts an
 * activity.
 */
package com.branofen.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import backend.Backend;

import com.branofen.android.activities.FollowStoryUserActivity;
import com.branofen.android.activities.HomeActivity;
import com.branofen.android.activities.LoginActivity;
import com.branofen.android.activities.NotificationActivity;
import com.branofen.android.activities.UserStoryViewActivity;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.services.MyChooserIntentReceiver;
import com.branofen.android.structures.UserInfo;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserStoryTest {
    /**
     * Story URLs append the URL-encoded object path to this base, with %2F standing for the slash
     * in UserStoryVideos/ and alt=media as the query.
     */
    private static final String STORAGE = "https://firebasestorage.googleapis.com/v0/b/test/o/";

    /** A user's story as the backend keeps it, posted two months ago (before any random feed start). */
    static String seedStory(String ownerId, String country) throws Exception {
        // nanoTime gives each call its own id, so two stories seeded back to back in one test
        // never overwrite each other.
        String id = "us" + System.nanoTime();
        // The file sits at the same UserStoryVideos/<id>.mp4 path that the encoded story_url
        // names, under the directory from the firebase.storage.dir system property.
        File video = new File(System.getProperty("firebase.storage.dir"), "UserStoryVideos/" + id + ".mp4");
        // Files.write does not create missing folders, so the UserStoryVideos folder must exist
        // before the write.
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24});
        Map<String, Object> story = new HashMap<>();
        story.put("story_id", id);
        story.put("user_id", ownerId);
        story.put("story_url", STORAGE + "UserStoryVideos%2F" + id + ".mp4?alt=media");
        story.put("download_url", STORAGE + "UserStoryVideos%2F" + id + ".mp4?alt=media");
        story.put("country_code", country);
        story.put("description", "Night out #party");
        story.put("tag_list", Collections.singletonList("party"));
        story.put("like_list", new ArrayList<>());
        story.put("viewer_list", new ArrayList<>());
        // Counters are stored as Long because Firestore returns whole numbers as Long, so later
        // assertEquals(1L, ...) calls compare Long with Long.
        for (String count : new String[]{"like_count", "comment_count", "share_count", "viewer_count"}) story.put(count, 0L);
        story.put("order_number", 1L);
        story.put("is_deleted", false);
        // Timestamp takes seconds and nanos: 60 * 86400 = 5,184,000 seconds, so the story is dated
        // 60 days back.
        story.put("created_at", new Timestamp(System.currentTimeMillis() / 1000 - 60L * 86400, 0));
        FirebaseFirestore.getInstance().collection("user_story").document(id).set(story);
        return id;
    }

    /**
     * A fresh snapshot is read on each call, so an assertion sees the fields as they are after the
     * latest click.
     */
    static DocumentSnapshot story(String id) {
        return Host.doc("user_story", id);
    }

    /** J10: bottom bar item 3 opens the story feed; like, comment (and delete it), follow, invite, download and share the story. */
    @Test
    public void watchLikeCommentFollowInviteDownloadShare() throws Exception {
        // nanoTime % 100000 keeps the suffix between 0 and 99999, so account names differ from run
        // to run.
        UserInfo author = Host.account("usauthor" + System.nanoTime() % 100000, false);
        Host.signIn(Host.account("usviewer" + System.nanoTime() % 100000, false));
        // The viewer's country matches the NL stories seeded below.
        PaperUtils.setCountryCode("NL");
        String id = seedStory(author.user_id, "NL");
        String otherId = seedStory(Host.account("usother" + System.nanoTime() % 100000, false).user_id, "NL");
        // otherId is dated 61 days back and id 60 days back, so otherId is the older of the two.
        FirebaseFirestore.getInstance().collection("user_story").document(otherId)
                .update("created_at", new Timestamp(System.currentTimeMillis() / 1000 - 61L * 86400, 0)); // older: paged second
        // Last seen is set 70 days back, so both stories are newer than the last visit.
        PaperUtils.setLastSeenUserStoryAt(new Timestamp(System.currentTimeMillis() / 1000 - 70L * 86400, 0)); // last visit before it
        Host host = new Host();
        Activity home = host.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        home.findViewById(R.id.layoutBottomMenu3).performClick();
        // host.run waits 1500 ms and returns the activity started from home; the assertion below
        // checks that it is the story feed.
        Activity feed = host.run(home, 1500);
        assertTrue(feed.getClass().getName(), feed instanceof UserStoryViewActivity);
        assertTrue(Host.texts(feed).toString(), Host.texts(feed).contains("@" + author.user_name));
        ViewPager2 pager = feed.findViewById(R.id.viewPager2);
        assertEquals(2, pager.getAdapter().getItemCount()); // each found by both queries, paged once
        // Opening the feed counts one view on the first story.
        assertEquals(1L, story(id).get("viewer_count"));

        // One like is checked in two places: the stored count and the label on screen.
        Host.click(feed, R.id.btnLikeUserStory);
        assertEquals(1L, story(id).get("like_count"));
        assertEquals("1", ((TextView) feed.findViewById(R.id.txtLikeCount)).getText().toString());

        Host.click(feed, R.id.btnComment);
        Dialog comments = Host.dialogWith(R.id.editComment);
        ((TextView) comments.findViewById(R.id.editComment)).setText("Great night");
        comments.findViewById(R.id.btnSend).performClick();
        // Sending the comment writes asynchronously, so the test idles before it reads
        // comment_count.
        Host.idle(1000);
        assertEquals(1L, story(id).get("comment_count"));
        assertTrue(((TextView) comments.findViewById(R.id.txtCommentCount)).getText().toString().startsWith("1 "));
        RecyclerView rows = comments.findViewById(R.id.recyclerView);
        // Position 0 holds the only comment, the one just sent.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnDelete).performClick();
        Host.confirm();
        assertEquals(0L, story(id).get("comment_count"));
        // While the comment sheet is open, the play icon shows, so the story is paused.
        assertEquals(View.VISIBLE, feed.findViewById(R.id.imgPlay).getVisibility());
        ((BottomSheetDialog) comments).getBehavior().setState(BottomSheetBehavior.STATE_HIDDEN); // swiped down
        Host.idle(1000);
        assertEquals(View.GONE, feed.findViewById(R.id.imgPlay).getVisibility()); // the story plays on

        Host.click(feed, R.id.layoutFollow);
        // Following is checked in the in-memory follow info, not in Firestore.
        assertTrue(Global.myFollowInfo.following_list.contains(author.user_id));

        Host.click(feed, R.id.btnInviteUsers);
        Dialog invite = Host.dialogWith(R.id.recyclerViewSearch);
        // The author is picked from the invite search list by user name before Select sends the
        // invite.
        Host.clickRow(invite, R.id.recyclerViewSearch, author.user_name);
        invite.findViewById(R.id.btnSelect).performClick();
        Host.idle(1000);
        // frequency must be exactly 1, so a single invite yields one notification of this type and
        // no duplicate.
        assertEquals(1, Collections.frequency(Host.notificationTypes(author.user_id), 15L));

        Host.click(feed, R.id.btnDownload);
        // The download is saved as U_ plus the story id with an .mp4 extension, in a Videos folder
        // under external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "BranoFen/Videos/U_" + id + ".mp4");
        // The download finishes in the background, so the test waits until the file exists before
        // asserting.
        Host.waitFor(saved::isFile);
        assertTrue(saved.isFile());

        Host.click(feed, R.id.btnShare);
        // Sharing hands out a content: URI rather than a raw file path.
        assertEquals("content", Host.sharedStream(feed).getScheme());
        // Calling the receiver directly with an empty Intent acts as the chooser's callback; after
        // it, share_count becomes 1.
        new MyChooserIntentReceiver().onReceive(feed, new Intent());
        Host.idle(1000);
        assertEquals(1L, story(id).get("share_count"));

        feed.findViewById(R.id.txtIFollow).performClick();
        Host.idle(1000);
        assertEquals(1, pager.getAdapter().getItemCount()); // the followed author's story
        assertTrue(Host.texts(feed).toString(), Host.texts(feed).contains("@" + author.user_name));
        feed.findViewById(R.id.txtDiscover).performClick();
        Host.idle(1000);
        // Back on Discover, both seeded stories are listed again.
        assertEquals(2, pager.getAdapter().getItemCount());
        feed.sendBroadcast(new Intent("ACTION_REFRESH_STORY")); // what PostStoryService sends once a story is posted
        Host.idle(1000);
        // After the refresh broadcast, the count is still 2, so a refresh replaces the list
        // instead of appending to it.
        assertEquals(2, pager.getAdapter().getItemCount());

        // the phone turns with the comments open: the feed is made anew and its comments open again
        Host.click(feed, R.id.btnComment);
        Host.dialogWith(R.id.editComment);
        // recreate() on the last started controller destroys the old instance, so feed must point
        // to the new activity returned by get().
        feed = host.started.get(host.started.size() - 1).recreate().get();
        Host.idle(1500);
        // Opening comments on the new instance shows that the recreated feed still works.
        Host.click(feed, R.id.btnComment);
        Host.dialogWith(R.id.editComment);
    }

    /** A guest is sent to log in; the author cannot like their own story (-1028), sees its viewers and deletes it. */
    @Test
    public void loginRequiredOwnStoryNotLikableViewersAndDelete() throws Exception {
        UserInfo author = Host.account("usowner" + System.nanoTime() % 100000, false);
        UserInfo viewer = Host.account("usseen" + System.nanoTime() % 100000, false);
        // An empty country code is stored for this story.
        String id = seedStory(author.user_id, "");
        Map<String, Object> seen = new HashMap<>();
        seen.put("user_id", viewer.user_id);
        seen.put("created_at", Timestamp.now());
        // The viewer is written both to the viewer_list subcollection and to the array and count
        // fields on the story, so either place the screen reads agrees.
        FirebaseFirestore.getInstance().collection("user_story").document(id).collection("viewer_list").document(viewer.user_id).set(seen);
        FirebaseFirestore.getInstance().collection("user_story").document(id).update("viewer_list", Collections.singletonList(viewer.user_id), "viewer_count", 1L);
        Host host = new Host();
        Intent one = new Intent(RuntimeEnvironment.getApplication(), UserStoryViewActivity.class).putExtra("EXTRA_STORY_ID", id);
        // The Paper store is cleared before the start, so the screen opens with no signed-in user.
        PaperUtils.clearSavedData(); // a guest (what logging out leaves; the Paper store outlives a test here)

        Activity guest = host.start(one);
        Host.idle(1000);
        assertEquals(View.VISIBLE, guest.findViewById(R.id.btnLikeNonUser).getVisibility());
        Host.click(guest, R.id.btnLikeNonUser);
        // Tapping like as a guest starts LoginActivity instead of liking.
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        // viewer_count stays at the seeded 1, so a guest's view is not counted.
        assertEquals(1L, story(id).get("viewer_count"));

        Host.signIn(author);
        // The same intent is reused, so this instance opens the same story, now for its author.
        Activity own = host.start(one);
        Host.idle(1500);
        Host.click(own, R.id.btnLikeUserStory);
        // The author's own like is refused with a toast, and like_count stays 0.
        assertEquals("Illegal Action!", ShadowToast.getTextOfLatestToast());
        assertEquals(0L, story(id).get("like_count"));

        Host.click(own, R.id.layoutSeen);
        Host.idle(1000);
        // The viewers dialog is found by its list; position 0 holds the one seeded viewer, shown
        // by user name.
        RecyclerView viewers = Host.dialogWith(R.id.recyclerView).findViewById(R.id.recyclerView);
        TextView name = viewers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtUserName);
        assertEquals(viewer.user_name, name.getText().toString());
        // The list is closed here and opened again below for the recreation case.
        Host.dialogWith(R.id.recyclerView).cancel();

        // the phone turns with the viewers open: the screen is made anew and still deletes the story
        Host.click(own, R.id.layoutSeen);
        Host.dialogWith(R.id.recyclerView);
        own = host.started.get(host.started.size() - 1).recreate().get();
        Host.idle(1500);
        // After recreation, delete still works: it sets is_deleted on the story rather than
        // removing the document, and the screen finishes.
        Host.click(own, R.id.btnDeleteStory);
        Host.confirm();
        assertEquals(true, story(id).get("is_deleted"));
        assertTrue(own.isFinishing());
    }

    /** "I Follow" without followings suggests users with stories; following one opens their stories. */
    @Test
    public void iFollowWithoutFollowingsSuggestsStoryUsers() throws Exception {
        UserInfo author = Host.account("ussuggest" + System.nanoTime() % 100000, false);
        seedStory(author.user_id, "ZZ");
        // user_story_count is raised on the author's user_detail document before the new user
        // signs in.
        FirebaseFirestore.getInstance().collection("user_detail").document(author.user_id).update("user_story_count", 100000L);
        Host.signIn(Host.account("usnew" + System.nanoTime() % 100000, false));
        Host host = new Host();
        Activity home = host.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        home.findViewById(R.id.layoutBottomMenu3).performClick();
        Activity feed = host.run(home, 1000);
        feed.findViewById(R.id.txtIFollow).performClick();
        // With no followings, I Follow opens FollowStoryUserActivity, which lists users who have
        // stories.
        Activity suggest = host.run(feed, 2000);
        assertTrue(suggest.getClass().getName(), suggest instanceof FollowStoryUserActivity);
        assertTrue(Host.texts(suggest).toString(), Host.texts(suggest).contains(author.user_name));
        suggest.findViewById(R.id.layoutFollow).performClick();
        // Following a suggested user opens a UserStoryViewActivity with that user's stories.
        Activity followed = host.run(suggest, 2000);
        assertTrue(followed.getClass().getName(), followed instanceof UserStoryViewActivity);
        assertTrue(Host.texts(followed).toString(), Host.texts(followed).contains("@" + author.user_name));
    }

    /** J14: the organizer named in a user's story accepts it into the guest book from the notification, then removes it. */
    @Test
    public void organizerAcceptsAndRemovesGuestBookStory() throws Exception {
        UserInfo user = Host.account("usguest" + System.nanoTime() % 100000, false);
        UserInfo organizer = Host.account("usorg" + System.nanoTime() % 100000, true);
        Map<String, Object> posted = new HashMap<>();
        posted.put("user_id", user.user_id);
        posted.put("organizer_id", organizer.user_id);
        posted.put("story_url", STORAGE + "none.mp4?alt=media");
        UserInfo tagged = Host.account("ustag" + System.nanoTime() % 100000, false);
        posted.put("user_list", Collections.singletonList(tagged.user_id));
        // The story is posted through the backend as JSON, not seeded, and the call's result is
        // the new story id.
        String id = (String) Backend.call("addUserStory", new Gson().toJson(posted));
        Host host = new Host();

        Host.signIn(user);
        Activity author = host.start(new Intent(RuntimeEnvironment.getApplication(), UserStoryViewActivity.class).putExtra("EXTRA_STORY_ID", id));
        // The confirm layout stays GONE for the story's author; only the named organizer sees it.
        Host.idle(3500);
        assertEquals(View.GONE, author.findViewById(R.id.layoutConfirmGuestBook).getVisibility());

        Host.signIn(organizer);
        Activity notifications = host.start(new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class));
        Host.idle(1000);
        RecyclerView rows = notifications.findViewById(R.id.recyclerView);
        // The organizer opens the first notification row, which starts the story screen with the
        // confirm layout shown.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutNotification).performClick();
        Activity story = host.run(notifications, 3500);
        assertTrue(story.getClass().getName(), story instanceof UserStoryViewActivity);
        assertEquals(View.VISIBLE, story.findViewById(R.id.layoutConfirmGuestBook).getVisibility());
        Host.click(story, R.id.btnOK);
        // Accepting sets is_guest_book on the story and hides the confirm layout.
        assertEquals(true, story(id).get("is_guest_book"));
        assertEquals(View.GONE, story.findViewById(R.id.layoutConfirmGuestBook).getVisibility());

        // Guest book mode takes TYPE_GUEST_BOOK and the organizer's id as EXTRA_ID.
        Activity guestBook = host.start(new Intent(RuntimeEnvironment.getApplication(), UserStoryViewActivity.class)
                .putExtra("EXTRA_TYPE", UserStoryViewActivity.TYPE_GUEST_BOOK).putExtra("EXTRA_ID", organizer.user_id));
        Host.idle(1500);
        Host.click(guestBook, R.id.btnDeleteStory);
        Host.confirm();
        // Deleting in guest book mode only clears is_guest_book; the story itself is not marked
        // deleted.
        assertEquals(false, story(id).get("is_guest_book"));
        assertEquals(false, story(id).get("is_deleted"));
        // The (long) cast unboxes the list element so assertEquals(long, long) is chosen.
        assertEquals(15L, (long) Host.notificationTypes(tagged.user_id).get(0)); // opens in the user story player

        // accepted again, then deleted by its author: the guest book no longer plays it
        Host.call("setGuestBookToStory", "story_id", id, "user_id", organizer.user_id);
        Host.call("setDeleteUserStory", "story_id", id, "user_id", user.user_id);
        // Restarting with the same intent reloads the organizer's guest book.
        guestBook = host.start(guestBook.getIntent());
        Host.idle(1500);
        // The list is empty: a story its author deleted is not played even though it was accepted
        // into the guest book.
        assertEquals(0, ((ViewPager2) guestBook.findViewById(R.id.viewPager2)).getAdapter().getItemCount());
    }
}
