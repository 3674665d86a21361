/*
 * A Robolectric test of the maintenance screen. As a signed-in user it stores an upcoming event in
 * Firestore, then opens the event detail screen with only the event's ids, so the name shown later
 * can only come from the stored document. It then opens the maintenance screen and looks for a row
 * built from that event's id and name. Tapping Start must empty the log list and change the
 * button's label.
 */
package com.branofen.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.activities.EventDetailActivity;
import com.branofen.android.activities.MyTestActivity;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    /** J35: the maintenance screen lists the events this phone has cached; Start clears the log and shows the start time. */
    @Test
    public void maintenanceScreenListsCachedEventsAndStartResetsTheLog() {
        Application app = RuntimeEnvironment.getApplication();
        UserInfo organizer = Host.account("maint_organizer", true);
        Host.signIn(Host.account("maint_user", false));
        MediaInfo event = new MediaInfo();
        event.media_id = event.event_id = "maint_event";
        event.is_event = true;
        event.user_id = organizer.user_id;
        event.event_name = "Night Market";
        event.created_at = Timestamp.now();
        // The event starts one day (86400000 ms) after now and ends two days after now, so it is
        // upcoming while the test runs.
        event.event_start_at = new Timestamp(new Date(System.currentTimeMillis() + 86400000L));
        event.event_end_at = new Timestamp(new Date(System.currentTimeMillis() + 2 * 86400000L));
        FirebaseFirestore.getInstance().collection("media").document(event.media_id).set(event);
        Host host = new Host();
        // opening the event (as a link or a notification does, by its id) caches it on the phone
        MediaInfo byId = new MediaInfo();
        // Only the ids go into EXTRA_JSON. The "Night Market" name checked below is therefore not
        // in the extra.
        byId.media_id = byId.event_id = event.event_id;
        host.run(host.start(new Intent(app, EventDetailActivity.class).putExtra("EXTRA_JSON", new Gson().toJson(byId))), 1000);

        Activity screen = host.start(new Intent(app, MyTestActivity.class));
        RecyclerView log = screen.findViewById(R.id.recyclerView);
        // Rows read "[id] [name] [" and then more text, so only that prefix is matched. On
        // failure, the message lists every visible text.
        assertTrue(Host.texts(screen).toString(), Host.texts(screen).stream().anyMatch(t -> t.startsWith("[maint_event] [Night Market] [")));

        Host.click(screen, R.id.btnStart);
        // The adapter is read from the list view found before the click, so this checks that the
        // same list was cleared.
        assertEquals(0, log.getAdapter().getItemCount());
        assertNotEquals("Start", ((TextView) screen.findViewById(R.id.btnStart)).getText().toString());
    }
}
