/*
 * Robolectric tests of posting stories. The first test drives the whole UI path as an organizer:
 * home story strip, camera, gallery pick of two photos, collage layout, editor with a cut music
 * track, a linked event and a tag. It then checks the stored story and the app's story lists. The
 * second test starts the editor on a video, checks which frame times are requested through the
 * FrameTimes shadow, and confirms the story is queued in pending storage. It then has the service
 * started from home upload it. Test media files are generated through PostStoryTest.media before
 * any screen opens, so the gallery and music lists can find them.
 */
package com.branofen.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.activities.EditStoryActivity;
import com.branofen.android.activities.HomeActivity;
import com.branofen.android.activities.MyCameraActivity;
import com.branofen.android.activities.SelectStoryPhotoLayoutActivity;
import com.branofen.android.activities.StoryPhotoLayoutActivity;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.services.PostStoryService;
import com.branofen.android.structures.UserInfo;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventStoryTest {

    /**
     * One frame of a solid 64×64 colour, written at the given relative path.
     */
    static void photo(String relative, String color) throws Exception {
        PostStoryTest.media(relative, "-f", "lavfi", "-i", "color=c=" + color + ":s=64x64", "-frames:v", "1");
    }

    /** J12: the organizer taps "+" in the home story strip, makes a collage of two gallery photos, links an event and posts it. */
    @Test
    public void organizerPostsCollageStoryForEvent() throws Exception {
        // A clock-derived suffix below 100000 gives each run a different account name.
        UserInfo organizer = Host.signIn(Host.account("esorg" + System.nanoTime() % 100000, true));
        // The event is written straight to the media collection, not through the backend, with one
        // id serving as both media_id and event_id.
        Map<String, Object> event = new HashMap<>();
        String eventId = "ev" + System.nanoTime();
        for (String key : new String[]{"media_id", "event_id"}) event.put(key, eventId);
        event.put("user_id", organizer.user_id);
        event.put("event_name", "Summer Jam");
        event.put("is_event", true);
        event.put("is_deleted", false);
        event.put("event_start_at", Timestamp.now());
        // Timestamp takes seconds and nanos: now in seconds plus 86400 ends the event a day from
        // now, so it still counts as running when an event is linked.
        event.put("event_end_at", new Timestamp(System.currentTimeMillis() / 1000 + 86400, 0));
        FirebaseFirestore.getInstance().collection("media").document(eventId).set(event);
        // Both photos sit in DCIM/Jam, which makes a "Jam" directory for the gallery. The 6.5 s
        // tone is the phone's own track.
        photo("DCIM/Jam/a.jpg", "red");
        photo("DCIM/Jam/b.jpg", "blue");
        PostStoryTest.media("Music/jam.mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=6.5", "-c:a", "libmp3lame");

        Host host = new Host();
        Activity home = host.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        Host.idle(1000);
        RecyclerView strip = home.findViewById(R.id.recyclerViewStory);
        // The first strip entry holds the "+" button that opens the camera.
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgAdd).performClick();
        Activity camera = host.run(home, 1000);
        assertTrue(camera.getClass().getName(), camera instanceof MyCameraActivity);

        // Makes the new files visible to the gallery before it is opened.
        PostStoryTest.scanGallery();
        Host.click(camera, R.id.btnGallery);
        Dialog gallery = Host.dialogWith(R.id.txtDirectory);
        gallery.findViewById(R.id.txtDirectory).performClick();
        Host.idle(300);
        Host.clickRow(gallery, R.id.recyclerViewDirectory, "Jam");
        // Picks the first two photos in the Jam directory; two picks lead to the collage layout
        // chooser.
        Host.clickRow(gallery, R.id.recyclerView, 0, R.id.layoutHolder);
        Host.clickRow(gallery, R.id.recyclerView, 1, R.id.layoutHolder);
        gallery.findViewById(R.id.btnSelect).performClick();
        Activity layouts = host.run(camera, 2000);
        assertTrue(layouts.getClass().getName(), layouts instanceof SelectStoryPhotoLayoutActivity);

        // findViewById returns the first imgPhoto in the pager, so the first layout is chosen.
        layouts.findViewById(R.id.viewPager2).findViewById(R.id.imgPhoto).performClick();
        Activity collage = host.run(layouts, 1000);
        assertTrue(collage.getClass().getName(), collage instanceof StoryPhotoLayoutActivity);
        collage.findViewById(R.id.btnSave).performClick();
        Activity editor = host.run(collage, 1500);
        assertTrue(editor.getClass().getName(), editor instanceof EditStoryActivity);

        // a track of the phone's own, cut from 1.050 s (a photo story has no player for the cut sheet)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6500, 0));
        // The media info set above gives the track a 6500 ms duration.
        Host.click(editor, R.id.btnAudioSelect);
        Dialog music = Host.dialogWith(R.id.tabLayout);
        ((TabLayout) music.findViewById(R.id.tabLayout)).getTabAt(2).select();
        Host.idle(500);
        Host.rowWith(music, R.id.recyclerView, "jam").findViewById(R.id.layoutSelect).performClick();
        Host.idle(500);
        // Cutting from 1050 ms leaves 6500 − 1050 = 5450 ms, which is checked against the stored
        // audio within 60 ms.
        PostStoryTest.cutMusicFrom(editor, 1050);

        Host.click(editor, R.id.btnEvent);
        // Links the event seeded above, found by its name in the picker list.
        Host.clickRow(Host.dialogWith(R.id.recyclerView), R.id.recyclerView, "Summer Jam");
        Host.click(editor, R.id.btnSave);
        Dialog details = Host.dialogWith(R.id.editTag);
        ((TextView) details.findViewById(R.id.editTag)).setText("summer");
        details.findViewById(R.id.btnAddTag).performClick();
        details.findViewById(R.id.btnDone).performClick();
        // The editor finishes only after posting.
        assertTrue(Host.waitFor(editor::isFinishing));

        DocumentSnapshot story = FirebaseFirestore.getInstance().collection("story").whereEqualTo("user_id", organizer.user_id)
                .get().getResult().getDocuments().get(0);
        assertEquals(eventId, story.getString("event_id"));
        assertEquals(Arrays.asList("summer"), story.get("tag_list"));
        // The media was uploaded and stored under an https download URL.
        assertTrue(story.getString("story_url").startsWith("https://"));
        assertEquals(5450, AudioTest.length(AudioTest.stored((String) ((Map<?, ?>) story.get("audio_info")).get("audio_url"))), 60);
        Host.idle(1000);
        // After home refreshes, the organizer heads the story user list, with just one story in
        // the story list.
        assertEquals(organizer.user_id, Global.storyUserList.get(0).user_id);
        assertEquals(1, Global.storyList.stream().filter(s -> s.user_id.equals(organizer.user_id)).count());
    }

    /** An organizer's video from the gallery is queued by the editor and posted in the background once home resumes. */
    @Test
    @Config(shadows = FrameTimes.class)
    public void organizerVideoStoryPostedInBackground() throws Exception {
        // The organizer account the video story is posted under.
        UserInfo organizer = Host.signIn(Host.account("esvid" + System.nanoTime() % 100000, true));
        File video = PostStoryTest.clip("DCIM/Org/clip.mp4");
        Host host = new Host();
        // The editor is opened straight on the clip as a video, skipping the camera.
        Activity editor = host.start(new Intent(RuntimeEnvironment.getApplication(), EditStoryActivity.class)
                .putExtra("EXTRA_PATH", video.getPath()).putExtra("EXTRA_IS_VIDEO", true));
        Host.idle(1000);
        // The clip is 1000 ms long (see video_length below), so 0.5 s in and 0.5 s before the end
        // are both 500000 µs.
        assertEquals(Arrays.asList(500000L, 500000L), FrameTimes.asked.subList(0, 2)); // logo check: 0.5 s in and 0.5 s before the end
        Host.click(editor, R.id.btnSave);
        // Done with no tag added.
        Host.dialogWith(R.id.editTag).findViewById(R.id.btnDone).performClick();
        Host.idle(1500);
        assertTrue(editor.isFinishing());
        // Saving only queues the story in pending storage; nothing is uploaded yet.
        assertEquals(1, PaperUtils.getPendingStoryList().size());
        Bitmap mark = BitmapFactory.decodeFile(PaperUtils.getPendingStoryList().get(0).strWatermarkPath);
        // The watermark image is saved to a path kept in the pending entry.
        assertEquals(0, Color.alpha(mark.getPixel(0, 0))); // where nothing is drawn the watermark is see-through

        Activity home = host.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // Opening home starts the posting service while a story is pending.
        assertEquals(PostStoryService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
        // Runs the service until the pending list is empty, which means the upload finished.
        PostStoryTest.runService(PostStoryService.class, () -> PaperUtils.getPendingStoryList().isEmpty());
        DocumentSnapshot story = FirebaseFirestore.getInstance().collection("story").whereEqualTo("user_id", organizer.user_id)
                .get().getResult().getDocuments().get(0);
        // Stored length in milliseconds: the 1 s clip.
        assertEquals(1000L, story.get("video_length"));
        assertTrue(story.getString("story_url").startsWith("https://"));
        assertTrue(story.getString("download_url").startsWith("https://"));
    }

    /** The device's frame grabber, noting the times (µs) the app asks for frames at. */
    @Implements(MediaMetadataRetriever.class)
    public static class FrameTimes extends ShadowMediaMetadataRetriever {
        /**
         * Static, because the app creates its own retriever instances; it collects the requests
         * from every one of them.
         */
        static final List<Long> asked = new ArrayList<>();

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            asked.add(timeUs);
            return super.getFrameAtTime(timeUs, option);
        }
    }
}
