package com.branofen.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.activities.HomeActivity;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.services.MyMediaService;
import com.branofen.android.structures.UserInfo;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    @Before
    public void startAsGuest() {
        // Runs before each test, so the launch below happens with nobody signed in.
        Host.startAsGuest();
    }

    /**
     * J1: a guest starts the app and sees the seeded post (once), the story circle and the system message; the Events tab asks
     * for a location, the map pick near Berlin shows the event there; the media scan lists the gallery folder.
     */
    @Test
    public void guestBrowsesPostsStoriesAndNearbyEvents() throws IOException {
        // Made an organizer, which Host.account also approves.
        UserInfo org = Host.account("feedorg1", true);
        // later is now plus 86400000 ms, one day, so the event has not ended.
        Timestamp now = Timestamp.now(), later = new Timestamp(new Date(System.currentTimeMillis() + 86400000L));
        // The event lies at 52.5, 13.4, near the point picked on the map later (52.52, 13.405).
        seed("media/feedevent1", "media_id", "feedevent1", "event_id", "feedevent1", "is_event", true, "event_name", "Spree Night",
                "event_start_at", now, "event_end_at", later, "event_location", new GeoPoint(52.5, 13.4));
        // The post refers to the event through event_id and ends when the event does.
        seed("media/feedpost1", "media_id", "feedpost1", "is_event", false, "event_id", "feedevent1", "event_end_at", later,
                "description", "Warm-up at the river", "keyword_location", Collections.singletonList("undefined"));
        seed("story/feedstory1", "story_id", "feedstory1", "story_url", "https://example.com/s.jpg");
        seed("system_notification/feedmsg1", "message", "Welcome to the summer season", "created_at", now);
        for (String path : new String[]{"media/feedevent1", "media/feedpost1", "story/feedstory1"}) {
            // Each path already exists, so seed updates it and keeps the fields set above.
            seed(path, "user_id", org.user_id, "user_name", "feedorg1", "is_deleted", false, "created_at", now);
        }
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/party.jpg");
        // mkdirs creates DCIM under external storage if it is missing; the scan should list that
        // folder.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }

        Host host = new Host();
        // Starts from the launcher intent and follows each activity the app opens until the home
        // screen shows the post text.
        Activity home = host.runUntil(host.start(Host.launcherIntent()),
                a -> a instanceof HomeActivity && Host.texts(a).contains("Warm-up at the river"));
        // The full text list is the failure message, so a miss shows what the screen held.
        assertTrue(Host.texts(home).toString(), Host.texts(home).contains("feedorg1"));
        assertEquals(1, Collections.frequency(Host.texts(home), "Warm-up at the river"));   // no place yet: listed once
        RecyclerView stories = home.findViewById(R.id.recyclerViewStory);
        assertEquals(View.VISIBLE, stories.getVisibility());
        // The story owner must be among the users whose stories the app loaded.
        assertTrue(Global.storyUserList.stream().anyMatch(u -> u.user_id.equals(org.user_id)));
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The system message must appear as the big text of a posted notification.
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).contains("Welcome to the summer season")));

        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(2).select();
        // Selecting the third tab (index 2) raises an alert dialog whose positive button is
        // pressed next.
        host.runUntil(home, a -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(300);
        // answer opens the screen the home screen started for a result, lets the lambda pick a
        // place, then returns that screen's result to home.
        host.answer(home, select -> {
            pickOnMap(host, select, 52.52, 13.405);
            Host.type(select, R.id.editAddress, "Berlin Mitte");
            Host.click(select, R.id.btnSelect);
        });
        host.runUntil(home, a -> Host.texts(a).contains("Spree Night"));
        assertTrue(Host.texts(home).toString(), Host.texts(home).contains("Spree Night"));
        // The typed address, not a looked-up one, ends up as the app's current location.
        assertEquals("Berlin Mitte", Global.locationInfo.address);

        // The first service the app started must be the media scan.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyMediaService.class.getName(), scan.getComponent().getClassName());
        // The service is only created, not sent a start command; the loop allows at most 100
        // rounds of 100 ms for it to stop itself.
        ServiceController<MyMediaService> service = Robolectric.buildService(MyMediaService.class, scan).create();
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) Host.idle(100);
        // getParent of the photo is the DCIM folder path itself.
        assertTrue(PaperUtils.getMyGalleryDirectoryList().contains(photo.getParent()));
    }

    // Taps the map of SelectLocationActivity where the point lies in its visible region.
    private static void pickOnMap(Host host, Activity select, double lat, double lng) {
        SupportMapFragment fragment = (SupportMapFragment) ((AppCompatActivity) select).getSupportFragmentManager().findFragmentById(R.id.map);
        View view = fragment.getView();
        fragment.getMapAsync(map -> {
            LatLngBounds b = map.getProjection().getVisibleRegion().latLngBounds;
            DisplayMetrics m = view.getResources().getDisplayMetrics();
            // An unmeasured view has width or height 0, so the screen size is used instead.
            int w = view.getWidth() > 0 ? view.getWidth() : m.widthPixels, h = view.getHeight() > 0 ? view.getHeight() : m.heightPixels;
            // Longitude maps linearly onto width: with bounds 13.3 to 13.5 and w 1080, 13.405
            // gives 0.525 × 1080 = 567.
            float x = (float) ((lng - b.southwest.longitude) / (b.northeast.longitude - b.southwest.longitude) * w);
            // Pixel y grows downward, so the distance is measured from the northern edge: bounds
            // 52.4 to 52.6 put 52.52 at 0.4 of h.
            float y = (float) ((b.northeast.latitude - lat) / (b.northeast.latitude - b.southwest.latitude) * h);
            // Only an ACTION_UP event is sent, as the map's tap.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        });
        Host.idle(200);
        // Waits until the picker's progress bar hides after the tap.
        host.runUntil(select, a -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /**
     * Takes key and value pairs in turn, so an odd count fails on the last key. The path must be
     * "collection/document"; an existing document is updated, which keeps its other fields, and a
     * new one is set.
     */
    static void seed(String path, Object... keyValues) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put((String) keyValues[i], keyValues[i + 1]);
        String[] p = path.split("/");
        com.google.firebase.firestore.DocumentReference doc = FirebaseFirestore.getInstance().collection(p[0]).document(p[1]);
        if (doc.get().getResult().getData() != null) doc.update(data);
        else doc.set(data);
    }
}
