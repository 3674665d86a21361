/*
 * Exercises the two story players under Robolectric, with organizer stories posted through
 * Backend.call("addStory") and read back from the story collection. Frame callbacks are paused
 * before each test. In the first test a fan opens an organizer's story from the home strip, is
 * counted as a viewer and replies by chat. In the second the organizer lists viewers, puts the
 * story into a new highlight, opens that highlight from the profile and deletes the story, and
 * then a fan plays a highlight of two stories. postStory and story share the Firestore documents
 * that the assertions check.
 */
package com.branofen.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.branofen.android.activities.HighlightStoryViewActivity;
import com.branofen.android.activities.HomeActivity;
import com.branofen.android.activities.ProfileActivity;
import com.branofen.android.activities.StoryViewActivity;
import com.branofen.android.global.Global;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoryViewTest {
    /** Story progress bars run with the clock (by default Robolectric runs every frame at once, ending all stories). */
    @Before
    public void frameByFrame() {
        ShadowChoreographer.setPaused(true);
    }

    /** An organizer's one-minute video story, posted through the backend as the app's service posts it. */
    static String postStory(UserInfo organizer, Object... more) {
        // Host.map turns the caller's extra key/value pairs into a map; the fixed fields put after
        // it replace any of the same keys a caller passes.
        Map<String, Object> story = Host.map(more);
        story.put("user_id", organizer.user_id);
        story.put("story_url", "https://firebasestorage.googleapis.com/v0/b/test/o/StoryVideos%2Fnone.mp4?alt=media");
        // video_length is in milliseconds: 60000 is one minute, far longer than the waits of at
        // most 1.5 s in these tests.
        story.put("video_length", 60000L);
        // Sent as JSON, the form Backend.parse reads; addStory answers the new id as a String, but
        // a negative Integer code for a missing or non-organizer user, and then this cast fails
        // with a ClassCastException.
        return (String) Backend.call("addStory", new Gson().toJson(story));
    }

    static DocumentSnapshot story(String id) {
        // Fetched fresh on each call, so counts and ids reflect what the app has written by then.
        return Host.doc("story", id);
    }

    /** J13: a user taps the organizer's circle in the home story strip, is counted as a viewer and replies by chat. */
    @Test
    public void watchOrganizerStoryFromStripAndReplyByChat() {
        // nanoTime() % 100000 appends up to five digits, so accounts made in the same run are
        // unlikely to share a name.
        UserInfo organizer = Host.account("svorg" + System.nanoTime() % 100000, true);
        // Posted before the viewer signs in and with no user_list, so no tag notifications are
        // sent.
        String id = postStory(organizer);
        UserInfo viewer = Host.signIn(Host.account("svfan" + System.nanoTime() % 100000, false));
        Host host = new Host();
        Activity home = host.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        Host.idle(1500);
        // Finds the organizer's row in Global.storyUserList, the last match winning; with no match
        // position stays -1, findViewHolderForAdapterPosition gives null and the click below
        // throws.
        int position = -1;
        for (int i = 0; i < Global.storyUserList.size(); i++) {
            if (Global.storyUserList.get(i).user_id.equals(organizer.user_id)) position = i;
        }
        RecyclerView strip = home.findViewById(R.id.recyclerViewStory);
        // Scrolls first because a RecyclerView only has view holders for rows it has bound.
        strip.scrollToPosition(position);
        Host.idle(200);
        strip.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgProfile).performClick();
        Activity player = host.run(home, 1500);
        assertTrue(player.getClass().getName(), player instanceof StoryViewActivity);
        assertTrue(Host.texts(player).toString(), Host.texts(player).contains(organizer.user_name));
        // Exactly one view is expected: Backend.addViewerToStory keeps each non-owner id once on
        // viewer_list and stores that list's size as viewer_count.
        assertEquals(1L, story(id).get("viewer_count"));

        Host.type(player, R.id.editMessage, "See you there!");
        Host.click(player, R.id.txtSend);
        // The reply is read back from chat_message by sender, and both receiver and text must
        // match what was typed.
        List<DocumentSnapshot> sent = FirebaseFirestore.getInstance().collection("chat_message")
                .whereEqualTo("sender_id", viewer.user_id).get().getResult().getDocuments();
        assertEquals(1, sent.size());
        assertEquals(organizer.user_id, sent.get(0).getString("receiver_id"));
        assertEquals("See you there!", sent.get(0).getString("content"));
    }

    /** The organizer sees who viewed the story, saves it to a new highlight that plays from the profile, and deletes it. */
    @Test
    public void organizerSeesViewersSavesToHighlightAndDeletes() {
        UserInfo organizer = Host.account("svown" + System.nanoTime() % 100000, true);
        UserInfo viewer = Host.account("svseen" + System.nanoTime() % 100000, false);
        // Tagging the viewer through user_list makes addStory send that user a notification of
        // type 23.
        String id = postStory(organizer, "user_list", Collections.singletonList(viewer.user_id));
        assertEquals(23L, (long) Host.notificationTypes(viewer.user_id).get(0)); // opens in the organizer story player
        // The view is recorded straight through the backend; is_organizer_story true makes
        // addViewerToStory use the story collection rather than user_story.
        Map<String, Object> view = new HashMap<>();
        view.put("story_id", id);
        view.put("user_id", viewer.user_id);
        view.put("is_organizer_story", true);
        Backend.call("addViewerToStory", new Gson().toJson(view));
        // Signed in as the story's owner, so the player shows the seen list, highlight and delete
        // controls the steps below use.
        Host.signIn(organizer);
        Host host = new Host();
        Activity player = host.start(new Intent(RuntimeEnvironment.getApplication(), StoryViewActivity.class)
                .putExtra("EXTRA_TYPE", StoryViewActivity.TYPE_ONE_STORY).putExtra("EXTRA_STORY_ID", id));
        Host.idle(1500);

        Host.click(player, R.id.layoutSeen);
        // The viewer list is found as the dialog holding a recyclerView, and its first row must
        // show the one viewer recorded above.
        RecyclerView viewers = Host.dialogWith(R.id.recyclerView).findViewById(R.id.recyclerView);
        TextView name = viewers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtUserName);
        assertEquals(viewer.user_name, name.getText().toString());
        // Cancelled so that the next dialogWith lookup finds the highlight dialog, not this one.
        Host.dialogWith(R.id.recyclerView).cancel();

        Host.click(player, R.id.btnHighlight);
        Host.confirm();
        RecyclerView highlights = Host.dialogWith(R.id.recyclerView).findViewById(R.id.recyclerView);
        // Row 0 of the highlight list is taken as the entry that adds a new highlight; clicking it
        // opens the naming dialog.
        highlights.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgAdd).performClick();
        Host.idle(500);
        Dialog naming = Host.dialogWith(R.id.editName);
        ((TextView) naming.findViewById(R.id.editName)).setText("Summer");
        naming.findViewById(R.id.btnOK).performClick();
        Host.idle(1000);
        // setHighlightToStory makes a highlight when no id is given and stores its id on the
        // story, so a non-empty highlight_id shows the save worked.
        String highlightId = story(id).getString("highlight_id");
        assertTrue(highlightId != null && !highlightId.isEmpty());
        // Once the story is in a highlight, the player hides its highlight button.
        assertEquals(View.GONE, player.findViewById(R.id.btnHighlight).getVisibility());

        // The profile opens while the first player is still held; that player is used again below
        // for the delete.
        Activity profile = host.start(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("EXTRA_ID", organizer.user_id));
        Host.idle(1500);
        RecyclerView row = profile.findViewById(R.id.recyclerView);
        // The first row of the profile's recyclerView is expected to be the new highlight, and
        // tapping its photo opens the highlight player.
        row.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgPhoto).performClick();
        Activity highlight = host.run(profile, 1500);
        assertTrue(highlight.getClass().getName(), highlight instanceof HighlightStoryViewActivity);
        assertTrue(Host.texts(highlight).toString(), Host.texts(highlight).contains(organizer.user_name));

        // Deletes through the first player; Backend.setDeleteStory also lowers the highlight's
        // story_count by one for a story not yet deleted.
        Host.click(player, R.id.btnDeleteStory);
        Host.confirm();
        assertEquals(true, story(id).get("is_deleted"));

        // a fan plays the highlight's two stories: the view recorded for the second keeps it on screen
        host.started.get(host.started.size() - 1).pause().stop(); // the organizer's highlight player
        // Two more stories posted into the same highlight; addStory raises its story_count by one
        // for each.
        postStory(organizer, "highlight_id", highlightId);
        postStory(organizer, "highlight_id", highlightId);
        // A fresh fan signs in, so neither story has a view by this user yet.
        Host.signIn(Host.account("svfan" + System.nanoTime() % 100000, false));
        // Reopens the highlight player with the same intent, now for the fan.
        highlight = host.start(highlight.getIntent());
        Host.idle(1000);
        Host.click(highlight, R.id.viewSkip);
        Host.settle();
        // The first child of storiesProgressView is read as the first story's bar, which is
        // expected at 1000 after viewSkip and settle.
        assertEquals(1000, ((ProgressBar) ((ViewGroup) highlight.findViewById(R.id.storiesProgressView)).getChildAt(0)).getProgress());
    }
}
