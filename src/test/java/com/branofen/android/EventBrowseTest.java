/*
 * Tests the events part of the app: browsing the grid and genre lists near the phone's location,
 * attend and maybe choices with the people lists they open, inviting followers, deleting an event,
 * and the login gate for guests. Data is set up directly through Backend calls and Firestore
 * writes. The app is then started from the launcher or the detail screen and driven by clicks,
 * with host.run returning the screen each step leads to. openEventsTab sets the static genre index
 * and the GPS fix before launch, and position scans a list's rows for an event name.
 */
package com.branofen.android;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.branofen.android.activities.AsymmetricActivity;
import com.branofen.android.activities.EventActivity;
import com.branofen.android.activities.EventDetailActivity;
import com.branofen.android.activities.LoginActivity;
import com.branofen.android.activities.UserListActivity;
import com.branofen.android.dialogs.MediaViewerDialog;
import com.branofen.android.global.Global;

import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.firestore.GeoPoint;
import com.google.gson.Gson;

import io.paperdb.Paper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static com.branofen.android.EventSteps.*;
import static com.branofen.android.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventBrowseTest {

    /**
     * J16 (on a fresh install): near the phone's location, posts fill the grid and a genre lists its events
     * (not those far away); attend, then maybe, with the people lists; a deleted event leaves the list.
     */
    @Test
    public void browseNearbyGenreAndAttend() {
        UserInfo club = Host.account("club_j16a", true);
        // Puts the club at the same coordinates that openEventsTab gives the phone.
        db().collection("user_detail").document(club.user_id).update("user_location", new GeoPoint(LAT, LON));
        MediaInfo post = new MediaInfo();
        post.user_id = club.user_id;
        post.description = "Warm up j16a";
        // The post is added through the backend's addMedia with only its user and description set,
        // and is later found in the grid by that description.
        Backend.call("addMedia", new Gson().toJson(post));
        MediaInfo berlinEvent = event(club.user_id, "Berlin Techno", 24, 30, "Party / Techno");
        MediaInfo munich = event(club.user_id, "Munich Techno", 24, 30, "Party / Techno");
        // Munich's event is moved to other coordinates after it is created, so it is the event
        // expected to be missing from the Techno list.
        db().collection("media").document(munich.event_id).update("event_location", new GeoPoint(48.14, 11.58));
        // Clearing Paper's book before sign-in removes any saved state, which openEventsTab relies
        // on when it says no place is saved.
        Paper.book().destroy();
        UserInfo me = Host.signIn(Host.account("fan_j16a", false));
        Host host = new Host();
        Activity grid = openEventsTab(host);
        int cell = 0;
        while (!Global.asymmetricList.get(cell).description.equals("Warm up j16a")) cell++;
        // A long press on the cell's media opens the viewer dialog, which must show the club's
        // name.
        row(grid.findViewById(R.id.container), cell).findViewById(R.id.layoutImageVideo).performLongClick();
        settle();
        assertTrue(dialog() instanceof MediaViewerDialog);
        assertEquals("club_j16a", shown(dialog(), R.id.txtUserName));
        dialog().dismiss();

        // Genres have two levels: tapping "Party" in the grid opens the event list, and "Techno"
        // there filters it.
        tap(grid.findViewById(R.id.recyclerViewGenre), "Party");
        Activity events = host.run(grid, 1000);
        assertTrue(events instanceof EventActivity);
        tap(events.findViewById(R.id.recyclerViewGenre), "Techno");
        RecyclerView list = events.findViewById(R.id.recyclerView);
        assertEquals(-1, position(list, "Munich Techno"));
        int berlin = position(list, "Berlin Techno");

        // Attending raises the attend count to 1, and the attendee list then opens with
        // TYPE_ATTEND and shows the signed-in user.
        row(list, berlin).findViewById(R.id.btnAttend).performClick();
        settle();
        assertEquals("1", shown(row(list, berlin), R.id.txtAttendUserCount));
        row(list, berlin).findViewById(R.id.layoutAttend).performClick();
        Activity people = host.run(events, 800);
        assertEquals(UserListActivity.TYPE_ATTEND, people.getIntent().getIntExtra("EXTRA_TYPE", 0));
        assertTrue(Host.texts(people).contains(me.user_name));
        people.finish();

        // Choosing maybe moves the user from attend to maybe, so the counts read 0 and 1.
        row(list, berlin).findViewById(R.id.btnMaybe).performClick();
        settle();
        assertEquals("0", shown(row(list, berlin), R.id.txtAttendUserCount));
        assertEquals("1", shown(row(list, berlin), R.id.txtMaybeUserCount));
        row(list, berlin).findViewById(R.id.layoutAttend).performClick();
        assertTrue(host.run(events, 300) instanceof EventActivity);     // no one attends now: no list opens
        row(list, berlin).findViewById(R.id.layoutMaybe).performClick();
        people = host.run(events, 800);
        assertEquals(UserListActivity.TYPE_MAYBE, people.getIntent().getIntExtra("EXTRA_TYPE", 0));
        // Only the second text on the people screen is compared, and it must be the user's name
        // alone.
        assertEquals(Collections.singletonList(me.user_name), Host.texts(people).subList(1, 2));
        people.finish();
        // Tapping Attend again moves the user back, which leaves maybe empty.
        row(list, berlin).findViewById(R.id.btnAttend).performClick();
        settle();
        row(list, berlin).findViewById(R.id.layoutMaybe).performClick();
        assertTrue(host.run(events, 300) instanceof EventActivity);     // no one maybe: no list opens

        // The club deletes the event before it ends: it leaves the list.
        Host.call("setDeleteMedia", "media_id", berlinEvent.event_id);
        settle();
        assertEquals(-1, position(list, "Berlin Techno"));
    }

    /** J16: the owner invites the followers once (a second time is refused), then deletes the event. */
    @Test
    public void ownerInvitesFollowersOnceAndDeletesEvent() {
        UserInfo me = Host.signIn(Host.account("club_j16b", true));
        UserInfo follower = Host.account("fan_j16b", false);
        // The follow is sent as a hand-built JSON string, with from_id as the follower and to_id
        // as the club.
        Backend.call("followUser", "{\"from_id\":\"" + follower.user_id + "\",\"to_id\":\"" + me.user_id + "\"}");
        MediaInfo event = event(me.user_id, "Open Air", 24, 30, "Festival");
        Host host = new Host();
        // The owner opens the detail screen directly, with the event as EXTRA_JSON, without
        // passing through the grid.
        Activity detail = host.run(host.start(new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class)
                .putExtra("EXTRA_JSON", new Gson().toJson(event))), 500);

        detail.findViewById(R.id.btnInviteFriends).performClick();
        assertEquals(string(R.string.confirm_invite_followers), message());
        answer(true);
        // After the confirmed invite the follower has exactly one invitation; the second attempt
        // shows the only-once alert, and the count stays at 1.
        assertEquals(1, invitations(follower));
        detail.findViewById(R.id.btnInviteFriends).performClick();
        assertEquals(string(R.string.alert_you_can_invite_followers_only_once), message());
        answer(true);
        assertEquals(1, invitations(follower));

        detail.findViewById(R.id.btnDelete).performClick();
        // Confirming the deletion finishes the screen with the event id under EXTRA_ID in its
        // result, and sets is_deleted on the stored document.
        answer(true);
        assertTrue(detail.isFinishing());
        assertEquals(event.event_id, shadowOf(detail).getResultIntent().getStringExtra("EXTRA_ID"));
        assertEquals(true, db().collection("media").document(event.event_id).get().getResult().get("is_deleted"));
    }

    /** Login gate (fresh install, no one signed in): a guest tapping Attend is sent to log in; nothing is recorded. */
    @Test
    public void guestMustSignInToAttend() {
        UserInfo club = Host.account("club_j16c", true);
        MediaInfo event = event(club.user_id, "Rooftop Jazz", 24, 30, "Concert / Jazz");
        // Clearing Paper before any sign-in leaves no user signed in, so the attend tap meets the
        // login gate.
        Paper.book().destroy();
        Host host = new Host();
        Activity grid = openEventsTab(host);
        tap(grid.findViewById(R.id.recyclerViewGenre), "Concert");
        Activity events = host.run(grid, 1000);
        tap(events.findViewById(R.id.recyclerViewGenre), "Jazz");
        RecyclerView list = events.findViewById(R.id.recyclerView);
        row(list, position(list, "Rooftop Jazz")).findViewById(R.id.btnAttend).performClick();
        assertTrue(host.run(events, 300) instanceof LoginActivity);
        // The attend list is compared through its string form; "[]" means the tap recorded nobody.
        assertEquals("[]", db().collection("media").document(event.event_id).get().getResult().get("attend_list").toString());
    }

    /** The position of the event's row in the list, -1 when it is not listed. */
    private static int position(RecyclerView list, String eventName) {
        // Checks every adapter position, not only the rows on screen, by asking row for each one
        // and searching it for the name.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (Host.find(row(list, i), eventName) != null) return i;
        }
        return -1;
    }

    /** The invitations (notification type 5) the user has received. */
    private static long invitations(UserInfo user) {
        // Counts the entries equal to 5L among the user's notification types.
        return Collections.frequency(Host.notificationTypes(user.user_id), 5L);
    }

    /** From the launcher, with the phone's GPS in Berlin, to bottom bar item 4 (no genre chosen yet in this process). */
    private static Activity openEventsTab(Host host) {
        // The genre index is static, so it would carry over from an earlier test in the same
        // process; -1 resets it.
        Global.curGenreIndex = -1;
        Host.deviceAt(LAT, LON);
        // The GPS fix is set before the launcher starts, so home sees it at startup.
        Activity home = host.run(host.start(Host.launcherIntent()), 3000);
        Host.deviceAt(LAT + 0.001, LON);     // home reloads the saved place (none): the phone's next fix sets it again
        // Bottom bar item 4 must lead to the grid screen.
        home.findViewById(R.id.layoutBottomMenu4).performClick();
        Activity grid = host.run(home, 1500);
        assertTrue(grid instanceof AsymmetricActivity);
        return grid;
    }
}
