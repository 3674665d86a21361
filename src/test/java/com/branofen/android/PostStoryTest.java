/*
 * Robolectric tests post stories end to end, and the file also holds static helpers (clip, media,
 * editor, runService, nameHighlightAndDescribe) that other tests reuse. media() makes real files
 * with the ffmpeg command line and copies what ffprobe reads into ShadowMediaMetadataRetriever, so
 * the app's metadata reads match the file's real size, tracks and length. A typical test signs in
 * and opens EditUserStoryActivity through editor() or the camera. It edits and saves, answers the
 * highlight and description dialogs, then runs PostStoryService until Firestore or the
 * pending-story queue kept by PaperUtils shows the result. Several steps recreate the top activity
 * to check that open sheets and dialogs are gone on the new screen.
 */
package com.branofen.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.activities.AddStoryFromOutsideActivity;
import com.branofen.android.activities.EditStoryActivity;
import com.branofen.android.activities.EditUserStoryActivity;
import com.branofen.android.activities.HomeActivity;
import com.branofen.android.activities.LoginActivity;
import com.branofen.android.activities.MyCameraActivity;
import com.branofen.android.activities.RecordVoiceActivity;
import com.branofen.android.activities.UserStoryViewActivity;
import com.branofen.android.glfilter.FilterType;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.services.MyMediaService;
import com.branofen.android.services.PostStoryService;
import com.branofen.android.structures.PendingStoryInfo;
import com.branofen.android.structures.RecordVoiceInfo;
import com.branofen.android.structures.UserInfo;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostStoryTest {

    /** Makes a small real media file with Debian's ffmpeg and tells the device's media retriever what ffprobe reads in it. */
    static File media(String relative, String... ffmpegInput) throws Exception {
        // Puts the file under the external storage root, so a path such as DCIM/Party/clip.mp4
        // ends up in the device's DCIM folder.
        return media(new File(Environment.getExternalStorageDirectory(), relative), ffmpegInput);
    }

    static File media(File file, String... ffmpegInput) throws Exception {
        // Parent folders are made first so ffmpeg can write the output into them.
        file.getParentFile().mkdirs();
        // The command is ffmpeg, not reading stdin, overwriting with -y and printing only errors;
        // then come the caller's input and codec arguments, and the output path goes last.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-v", "error"));
        command.addAll(Arrays.asList(ffmpegInput));
        command.add(file.getPath());
        // A nonzero exit from ffmpeg fails the test before any probing.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        // ffprobe prints one key=value line per field requested: duration and bit_rate for the
        // container, and codec_type, width and height for each stream.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "format=duration,bit_rate:stream=codec_type,width,height", "-of", "default=nw=1", file.getPath()).start();
        String path = file.getPath();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(probe.getInputStream()))) {
            for (String line; (line = out.readLine()) != null; ) {
                // Splits on the first = only; N/A values, such as width on an audio stream, are
                // skipped.
                String[] kv = line.split("=", 2);
                if (kv[1].equals("N/A")) continue;
                if (kv[0].equals("width")) ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, kv[1]);
                if (kv[0].equals("height")) ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, kv[1]);
                // An audio or video stream sets the matching has-audio or has-video flag, and a
                // second stream of the same kind just sets it again.
                if (line.equals("codec_type=audio")) ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
                if (line.equals("codec_type=video")) ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                if (kv[0].equals("bit_rate")) ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, kv[1]);
                // ffprobe reports seconds, while the retriever key holds milliseconds, so 1.023000
                // is stored as 1023 after rounding.
                if (kv[0].equals("duration")) ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                        String.valueOf(Math.round(Double.parseDouble(kv[1]) * 1000)));
            }
        }
        // Waits for ffprobe to exit once its output has been read.
        probe.waitFor();
        return file;
    }

    /** A one-second 64x64 clip with a silent sound track. */
    static File clip(String relative) throws Exception {
        // Ten frames a second of a 64x64 test pattern plus a silent mono 44100 Hz track, encoded
        // as H.264 and AAC; -t 1 and -shortest limit the file to one second even though the silent
        // source never ends.
        return media(relative, "-f", "lavfi", "-i", "testsrc=size=64x64:rate=10:duration=1", "-f", "lavfi", "-i",
                "anullsrc=r=44100:cl=mono", "-t", "1", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest");
    }

    /** Runs the gallery scan that SplashActivity starts (MyMediaService), as Android would run the service. */
    static void scanGallery() throws InterruptedException {
        // The service is created but not started, and the call returns once the service has
        // stopped itself, which ends the scan.
        MyMediaService scan = Robolectric.buildService(MyMediaService.class).create().get();
        Host.waitFor(() -> shadowOf(scan).isStoppedBySelf());
    }

    /** Opens the editor's music cut sheet, moves the cut point to the given ms and confirms. */
    static void cutMusicFrom(Activity editor, int millis) {
        Host.click(editor, R.id.btnAudioCut);
        // dialogWith finds the shown dialog that holds the seek bar.
        Dialog cut = Host.dialogWith(R.id.seekBarAudioCut);
        ((SeekBar) cut.findViewById(R.id.seekBarAudioCut)).setProgress(millis);
        cut.findViewById(R.id.btnCheck).performClick();
        Host.idle(500);
    }

    /** Runs a service the app started in the background until the condition holds. */
    static void runService(Class<? extends android.app.Service> service, java.util.function.BooleanSupplier done) throws InterruptedException {
        // startCommand(0, 1) delivers one start with start id 1, as the system would; the caller's
        // condition is then polled.
        Robolectric.buildService(service).create().startCommand(0, 1);
        Host.waitFor(done);
    }

    /** Names a new highlight and writes the story's description, as the editor asks after Save. */
    static void nameHighlightAndDescribe(String highlight, String description) throws InterruptedException {
        nameHighlightAndDescribe(highlight, description, false);
    }

    static void nameHighlightAndDescribe(String highlight, String description, boolean shareOn) throws InterruptedException {
        // Row 0 of the highlight picker is its add entry, which opens the naming dialog.
        Host.clickRow(Host.dialogWith(R.id.recyclerView), R.id.recyclerView, 0, R.id.imgAdd);
        Dialog naming = Host.dialogWith(R.id.editName);
        ((TextView) naming.findViewById(R.id.editName)).setText(highlight);
        naming.findViewById(R.id.btnOK).performClick();
        // Idles for a second after each OK so the next sheet can show before dialogWith looks for
        // it.
        Host.idle(1000);
        Dialog details = Host.dialogWith(R.id.editDescription);
        ((TextView) details.findViewById(R.id.editDescription)).setText(description);
        // The sheet takes the text from a 50 ms timer; its counter shows when it has
        TextView counter = details.findViewById(R.id.txtDescriptionLength);
        // The counter starts with the length and a space, for example 15 for "Best night #fun", so
        // Done is tapped only after the whole text has been taken.
        Host.waitFor(() -> counter.getText().toString().startsWith(description.length() + " "));
        // shareOn ticks the share-to-other-apps box, after which the service offers the finished
        // video to other apps.
        if (shareOn) details.findViewById(R.id.chkShareSocial).performClick();
        details.findViewById(R.id.btnDone).performClick();
        Host.idle(1000);
    }

    /** How many dialogs on screen hold the view. */
    static long shown(int viewId) {
        // Only dialogs still showing are counted, because dismissed ones stay in ShadowDialog's
        // list.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(viewId) != null).count();
    }

    static List<DocumentSnapshot> storiesOf(String userId, String collection) {
        // Gets every document in the given collection whose user_id matches, read straight from
        // Firestore.
        return FirebaseFirestore.getInstance().collection(collection).whereEqualTo("user_id", userId).get().getResult().getDocuments();
    }

    /** J11: from the story feed's add button, pick a clip in the gallery, add text and speed, name a highlight, tag it and post. */
    @Test
    public void postVideoStoryFromGallery() throws Exception {
        // System.nanoTime() % 100000 gives the account name a suffix that changes from run to run.
        UserInfo me = Host.signIn(Host.account("psuser" + System.nanoTime() % 100000, false));
        File video = clip("DCIM/Party/clip.mp4");
        Host host = new Host();
        Activity home = host.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // The third bottom item on home opens the story feed, and the same item there opens the
        // camera.
        home.findViewById(R.id.layoutBottomMenu3).performClick();
        Activity feed = host.run(home, 1000);
        feed.findViewById(R.id.layoutBottomMenu3).performClick();
        Activity camera = host.run(feed, 1000);
        assertTrue(camera.getClass().getName(), camera instanceof MyCameraActivity);

        assertEquals(View.VISIBLE, camera.findViewById(R.id.btnGallery).getVisibility());
        // The scan runs after the clip is written, so the Party folder appears in the gallery.
        scanGallery();
        // the phone turns with the gallery open: the camera is made anew and the sheet is gone
        Host.click(camera, R.id.btnGallery);
        Host.dialogWith(R.id.txtDirectory);
        // recreate() on the last started controller acts as a turn of the phone; the new activity
        // replaces the camera reference, and no directory sheet survives.
        camera = host.started.get(host.started.size() - 1).recreate().get();
        assertEquals(0, shown(R.id.txtDirectory));
        Host.click(camera, R.id.btnGallery);
        Dialog gallery = Host.dialogWith(R.id.txtDirectory);
        gallery.findViewById(R.id.txtDirectory).performClick();
        Host.idle(300);
        Host.clickRow(gallery, R.id.recyclerViewDirectory, "Party");
        // Tapping the first item of the Party folder, the clip made above, opens the story editor.
        Host.clickRow(gallery, R.id.recyclerView, 0, R.id.layoutHolder);
        Activity editor = host.run(camera, 1000);
        assertTrue(editor.getClass().getName(), editor instanceof EditUserStoryActivity);

        // and with the text editor open: the story editor is made anew and the dialog is gone
        Host.click(editor, R.id.btnEdit);
        Host.click(editor, R.id.btnText);
        Host.dialogWith(R.id.editText);
        // The editor reference is replaced by the recreated one, and the text dialog must be gone.
        editor = host.started.get(host.started.size() - 1).recreate().get();
        assertEquals(0, shown(R.id.editText));
        Host.click(editor, R.id.btnEdit);
        Host.click(editor, R.id.btnText);
        Dialog text = Host.dialogWith(R.id.editText);
        ((TextView) text.findViewById(R.id.editText)).setText("Hello");
        text.findViewById(R.id.btnDone).performClick();
        Host.click(editor, R.id.btnCheck);
        Host.click(editor, R.id.layoutSpeed);
        android.widget.PopupMenu speed = ShadowPopupMenu.getLatestPopupMenu();
        // The speed popup's item at index 3 is chosen through its listener.
        shadowOf(speed).getOnMenuItemClickListener().onMenuItemClick(speed.getMenu().getItem(3));

        Host.click(editor, R.id.btnSave);
        // Save opens the highlight picker; once a highlight is named and the story described, the
        // editor finishes and the story waits for PostStoryService.
        nameHighlightAndDescribe("Nights", "Best night #fun");
        assertTrue(editor.isFinishing());

        // Runs the upload service until a user_story document for this user appears.
        runService(PostStoryService.class, () -> !storiesOf(me.user_id, "user_story").isEmpty());
        DocumentSnapshot story = storiesOf(me.user_id, "user_story").get(0);
        assertEquals("Best night #fun", story.getString("description"));
        // The hashtag #fun in the description is stored as the tag fun, without the hash.
        assertEquals(Arrays.asList("fun"), story.get("tag_list"));
        assertTrue(story.getString("story_url").startsWith("https://"));
        assertTrue(story.getString("download_url").startsWith("https://"));
        // The highlight lives under user_detail/<user id>/highlight and counts its stories, one so
        // far.
        DocumentSnapshot highlight = FirebaseFirestore.getInstance().collection("user_detail").document(me.user_id)
                .collection("highlight").document(story.getString("highlight_id")).get().getResult();
        assertEquals("Nights", highlight.getString("highlight_name"));
        assertEquals(1L, highlight.get("story_count"));
    }

    /** Music from the catalogue: a paid track needs coins; a free one is favourited, chosen and cut, and posted under the story. */
    @Test
    public void storyWithCatalogueMusic() throws Exception {
        UserInfo me = Host.signIn(Host.account("psmusic" + System.nanoTime() % 100000, false));
        UserInfo artist = Host.account("psartist" + System.nanoTime() % 100000, false);
        // The track is written straight into the folder named by firebase.storage.dir, under
        // Audios/ with the user's id as its name; the audio URLs below use Audios%2F, the
        // URL-encoded form of Audios/.
        File track = media(new File(System.getProperty("firebase.storage.dir"), "Audios/" + me.user_id + ".mp3"),
                "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-c:a", "libmp3lame");
        // Every media player reports 3000 ms, the sine's length, so playback and the cut sheet get
        // a duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Both tunes point to the same file and differ only in price, 0 against 50 coins.
        String free = seedAudio(artist, "Free Tune " + me.user_id, 0, "Audios%2F" + track.getName());
        String paid = seedAudio(artist, "Paid Tune " + me.user_id, 50, "Audios%2F" + track.getName());
        Host host = new Host();
        Activity editor = editor(host, "DCIM/Music/clip.mp4");

        Host.click(editor, R.id.btnAudioSelect);
        Host.idle(1000);
        Dialog music = Host.dialogWith(R.id.tabLayout);
        Host.rowWith(music, R.id.recyclerView, "Paid Tune " + me.user_id).findViewById(R.id.layoutSelect).performClick();
        Host.idle(500);
        // This user's coins fall short of 50, so choosing the paid tune shows the not-enough-coins
        // alert, and the end of the test checks that it was not bought.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_buy_music_coin_not_enough),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        Host.rowWith(music, R.id.recyclerView, "Free Tune " + me.user_id).findViewById(R.id.btnFavorite).performClick();
        Host.idle(500);
        // Favouriting stores the user's id in the tune's favorite_list.
        assertEquals(Arrays.asList(me.user_id), audio(free).get("favorite_list"));
        // taken off the Favorites tab again: the Trending rows stay as they were
        TabLayout tabs = music.findViewById(R.id.tabLayout);
        // Tab 1 is where the favourite is removed; back on tab 0, rowWith must still find both
        // tunes.
        tabs.getTabAt(1).select();
        Host.idle(500);
        Host.rowWith(music, R.id.recyclerView, "Free Tune " + me.user_id).findViewById(R.id.btnFavorite).performClick();
        Host.idle(500);
        tabs.getTabAt(0).select();
        Host.idle(500);
        Host.rowWith(music, R.id.recyclerView, "Paid Tune " + me.user_id);
        Host.rowWith(music, R.id.recyclerView, "Free Tune " + me.user_id).findViewById(R.id.layoutSelect).performClick();
        Host.idle(1500);
        // the phone turns with the cut sheet open: the editor is made anew without the track, which is chosen again
        Host.click(editor, R.id.btnAudioCut);
        Host.dialogWith(R.id.seekBarAudioCut);
        // started.get(0) is the editor, the first activity this Host started, and recreate() gives
        // the new instance.
        editor = host.started.get(0).recreate().get();
        Host.click(editor, R.id.btnAudioSelect);
        Host.idle(1000);
        Host.rowWith(Host.dialogWith(R.id.tabLayout), R.id.recyclerView, "Free Tune " + me.user_id).findViewById(R.id.layoutSelect).performClick();
        Host.idle(1500);
        cutMusicFrom(editor, 1000);

        Host.click(editor, R.id.btnSave);
        nameHighlightAndDescribe("Tunes", "With music");
        // The cut point set at 1000 ms is kept on the queued story as nAudioCutFrom.
        assertEquals(1000, PaperUtils.getPendingStoryList().get(0).nAudioCutFrom);
        // The pending queue empties once the service has posted the story.
        runService(PostStoryService.class, () -> PaperUtils.getPendingStoryList().isEmpty());
        assertEquals(free, storiesOf(me.user_id, "user_story").get(0).getString("audio_id"));
        // Posting with the free tune raises its video_count to 1, while the paid tune's buyer_list
        // stays empty.
        assertEquals(1L, audio(free).get("video_count"));
        assertEquals(new ArrayList<>(), audio(paid).get("buyer_list"));
    }

    /** A filter and a sticker go into the queued story; "share to other apps" offers the finished video to them. */
    @Test
    public void filterStickerAndShareOn() throws Exception {
        UserInfo me = Host.signIn(Host.account("psfilter" + System.nanoTime() % 100000, false));
        Host host = new Host();
        Activity editor = editor(host, "DCIM/Filter/clip.mp4");
        Host.click(editor, R.id.btnGLFilter);
        RecyclerView filters = editor.findViewById(R.id.recyclerView);
        // Filter item 1 is tapped, and the queued story's filterType must equal element 1 of
        // FilterType.createFilterList().
        filters.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layoutHolder).performClick();
        Host.idle(500);
        Host.click(editor, R.id.btnEdit);
        Host.click(editor, R.id.btnSticker);
        RecyclerView stickers = Host.dialogWith(R.id.tabLayout).findViewById(R.id.recyclerView);
        // The second sticker is placed, then the sheet is opened again and switched to tab 2 for
        // an emoji.
        stickers.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgSticker).performClick();
        Host.idle(500);
        Host.click(editor, R.id.btnSticker);
        Dialog sheet = Host.dialogWith(R.id.tabLayout);
        ((TabLayout) sheet.findViewById(R.id.tabLayout)).getTabAt(2).select();
        Host.idle(500);
        Host.find(sheet.getWindow().getDecorView(), "\uD83D\uDE00").performClick(); // the emoji tab lists the emojis
        Host.idle(500);
        Host.click(editor, R.id.btnCheck);

        Host.click(editor, R.id.btnSave);
        nameHighlightAndDescribe("Looks", "Filtered", true);
        PendingStoryInfo queued = PaperUtils.getPendingStoryList().get(0);
        assertEquals(FilterType.createFilterList().get(1), queued.filterType);
        // The sticker and emoji go into a file at strWatermarkPath, and that file must exist.
        assertTrue(new File(queued.strWatermarkPath).isFile());
        runService(PostStoryService.class, () -> !storiesOf(me.user_id, "user_story").isEmpty());
        // With share on, the service starts a screen for the finished video, with EXTRA_TYPE 2 and
        // a nonempty file at EXTRA_PATH.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(2, share.getIntExtra("EXTRA_TYPE", 0));
        assertTrue(new File(share.getStringExtra("EXTRA_PATH")).length() > 0);
        // The Host starts that intent itself, and after recreation exactly one share-target sheet
        // must be showing.
        host.start(share);
        Host.idle(500);
        host.started.get(host.started.size() - 1).recreate(); // the phone turns: the screen made anew offers one sheet
        Host.idle(500);
        assertEquals(1, shown(R.id.layoutWhatsApp));
        Host.dialogWith(R.id.layoutWhatsApp).findViewById(R.id.layoutWhatsApp).performClick();
        // Tapping the layoutWhatsApp target shows a toast whose text names that app.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("WhatsApp"));
    }

    /** A voice-over recorded over the clip comes back to the editor and becomes the story's sound. */
    @Test
    public void voiceOverBecomesStorySound() throws Exception {
        UserInfo me = Host.signIn(Host.account("psvoice" + System.nanoTime() % 100000, false));
        Host host = new Host();
        Activity editor = editor(host, "DCIM/Voice/clip.mp4");
        // The mic button opens the voice recorder, whose Done finishes it with a result.
        editor.findViewById(R.id.btnMic).performClick();
        Activity voice = host.run(editor, 1000);
        assertTrue(voice.getClass().getName(), voice instanceof RecordVoiceActivity);
        voice.findViewById(R.id.btnDone).performClick();
        Host.waitFor(voice::isFinishing);
        // The recorder's result code and intent are passed to the editor by hand as its activity
        // result, with RecordVoiceActivity as the request.
        shadowOf(editor).receiveResult(new Intent(editor, RecordVoiceActivity.class), shadowOf(voice).getResultCode(), shadowOf(voice).getResultIntent());

        Host.click(editor, R.id.btnSave);
        nameHighlightAndDescribe("Voices", "Listen");
        List<PendingStoryInfo> queue = PaperUtils.getPendingStoryList();
        String sound = queue.get(0).strAudioPath;
        // The queued story's strAudioPath is the exact path the recorder returned, and that file
        // is not empty.
        assertEquals(shadowOf(voice).getResultIntent().getStringExtra("EXTRA_PATH"), sound);
        assertTrue(new File(sound).length() > 0);
        // a story queued before it, whose edited video can no longer be read, fails to upload: only it leaves the queue
        PendingStoryInfo lost = new PendingStoryInfo();
        lost.story_id = "lost";
        // Both video paths point at a folder, so the upload of this entry cannot read a video.
        lost.strStoryVideoPath = lost.strDownloadVideoPath = new File(sound).getParent();
        queue.add(0, lost);
        PaperUtils.setPendingStoryList(queue);
        // The service runs until fewer than two entries remain; the survivor must be the real
        // story (index 1 before), so only the failed entry was dropped.
        runService(PostStoryService.class, () -> PaperUtils.getPendingStoryList().size() < 2);
        assertEquals(queue.get(1).story_id, PaperUtils.getPendingStoryList().get(0).story_id);
        Host.waitFor(() -> PaperUtils.getPendingStoryList().isEmpty());
        assertEquals(1, storiesOf(me.user_id, "user_story").size());

        // clips recorded at 1-3 s and 5-6 s of a 7 s piece sound there: silence before each clip and after the last
        PendingStoryInfo piece = new PendingStoryInfo();
        piece.strVideoPath = new File(Environment.getExternalStorageDirectory(), "DCIM/Voice/clip.mp4").getPath();
        // nDurationCrop makes the piece 7000 ms long, and each voice clip carries its start and
        // end in milliseconds.
        piece.nDurationCrop = 7000;
        for (int[] at : new int[][]{{1000, 3000}, {5000, 6000}}) {
            RecordVoiceInfo clip = new RecordVoiceInfo();
            // Each clip is a sine as long as its slot: (3000 - 1000) / 1000.0 = 2.0 s, then (6000
            // - 5000) / 1000.0 = 1.0 s.
            clip.strVoicePath = media("Voice/" + at[0] + ".m4a", "-f", "lavfi", "-i", "sine=duration=" + (at[1] - at[0]) / 1000.0).getPath();
            clip.nStartPosition = at[0];
            clip.nEndPosition = at[1];
            piece.voiceList.add(clip);
        }
        voice = host.start(new Intent(editor, RecordVoiceActivity.class).putExtra("EXTRA_JSON", new Gson().toJson(piece)));
        voice.findViewById(R.id.btnDone).performClick();
        Host.waitFor(voice::isFinishing);
        // The expected starts and ends, in order: silence from 0 to 1, from 3 to 5 and from 6 to 7
        // seconds.
        assertEquals(Arrays.asList(0L, 1L, 3L, 5L, 6L, 7L), silences(shadowOf(voice).getResultIntent().getStringExtra("EXTRA_PATH")));
    }

    /** Where silence starts and ends in the sound file, in whole seconds, as ffmpeg's silencedetect finds it. */
    static List<Long> silences(String path) throws Exception {
        // silencedetect with d=0.5 reports quiet runs of at least half a second on stderr, which
        // redirectErrorStream merges into the read stream; -f null throws the decoded audio away.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-i", path, "-af", "silencedetect=d=0.5", "-f", "null", "-").redirectErrorStream(true).start();
        // Each silence_start or silence_end value is in seconds and is rounded to whole seconds,
        // so 2.9987 becomes 3.
        Matcher m = Pattern.compile("silence_(start|end): (\\S+)").matcher(new String(p.getInputStream().readAllBytes()));
        List<Long> out = new ArrayList<>();
        while (m.find()) out.add(Math.round(Double.parseDouble(m.group(2))));
        return out;
    }

    /** The story editor opened as the camera opens it for a user's one-second clip (a 15 s piece at most). */
    static Activity editor(Host host, String clipPath) throws Exception {
        PendingStoryInfo info = new PendingStoryInfo();
        // System.nanoTime() gives each editor its own story id.
        info.story_id = String.valueOf(System.nanoTime());
        info.strVideoPath = clip(clipPath).getPath();
        // Length type 1, a 15000 ms maximum and a 1000 ms crop make up the editor input for the
        // one-second clip.
        info.nVideoLengthType = 1;
        info.nVideoMaxLength = 15000;
        info.nDurationCrop = 1000;
        Activity editor = host.start(new Intent(RuntimeEnvironment.getApplication(), EditUserStoryActivity.class)
                .putExtra("EXTRA_JSON", new Gson().toJson(info)));
        // Idles a second so the editor can load the clip before the caller taps anything.
        Host.idle(1000);
        return editor;
    }

    static DocumentSnapshot audio(String id) {
        return Host.doc("audio", id);
    }

    /** Posting needs a login; a user story needs a video (photos alone are refused); only organizers post photo stories. */
    @Test
    public void loginRequiredVideoOnlyForUsersPhotosOnlyForOrganizers() throws Exception {
        PaperUtils.clearSavedData(); // a guest (what logging out leaves; the Paper store outlives a test here)
        Host host = new Host();
        Activity feed = host.start(new Intent(RuntimeEnvironment.getApplication(), UserStoryViewActivity.class));
        feed.findViewById(R.id.layoutBottomMenu3).performClick();
        // A guest tapping the add item is sent to the login screen.
        assertTrue(host.run(feed, 300) instanceof LoginActivity);

        Host.signIn(Host.account("psrule" + System.nanoTime() % 100000, false));
        // Two one-frame 64x64 images in DCIM/Rule, so the multi-select holds two photos and no
        // video.
        File photo = media("DCIM/Rule/a.jpg", "-f", "lavfi", "-i", "color=c=red:s=64x64", "-frames:v", "1");
        media("DCIM/Rule/b.jpg", "-f", "lavfi", "-i", "color=c=blue:s=64x64", "-frames:v", "1");
        feed = host.start(new Intent(RuntimeEnvironment.getApplication(), UserStoryViewActivity.class));
        feed.findViewById(R.id.layoutBottomMenu3).performClick();
        Activity camera = host.run(feed, 1000);
        scanGallery();
        Host.click(camera, R.id.btnGallery);
        Dialog gallery = Host.dialogWith(R.id.txtDirectory);
        gallery.findViewById(R.id.btnMultiple).performClick();
        gallery.findViewById(R.id.txtDirectory).performClick();
        Host.idle(300);
        Host.clickRow(gallery, R.id.recyclerViewDirectory, "Rule");
        Host.clickRow(gallery, R.id.recyclerView, 0, R.id.layoutHolder);
        Host.clickRow(gallery, R.id.recyclerView, 1, R.id.layoutHolder);
        gallery.findViewById(R.id.btnSelect).performClick();
        Host.idle(500);
        // Photos alone are refused with this toast, and the camera stays on top.
        assertEquals("Invalid info", ShadowToast.getTextOfLatestToast());
        assertTrue(host.run(camera, 500) instanceof MyCameraActivity);

        // A photo shared in from another app through ACTION_SEND with a file URI as the stream.
        Intent share = new Intent(RuntimeEnvironment.getApplication(), AddStoryFromOutsideActivity.class)
                .setAction(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        Activity shared = host.start(share);
        // For a plain user the receiving screen finishes at once and the photo story editor does
        // not open; after an organizer signs in, the same intent opens EditStoryActivity.
        assertTrue(shared.isFinishing());
        assertFalse(host.run(shared, 300) instanceof EditStoryActivity);
        Host.signIn(Host.account("psorg" + System.nanoTime() % 100000, true));
        assertTrue(host.run(host.start(share), 500) instanceof EditStoryActivity);
    }

    static String seedAudio(UserInfo owner, String title, int coins, String storagePath) {
        Map<String, Object> audio = new HashMap<>();
        // The id is au followed by nanoTime, and the Trending category puts the tune on the music
        // sheet's first tab.
        String id = "au" + System.nanoTime();
        audio.put("audio_id", id);
        audio.put("user_id", owner.user_id);
        audio.put("title", title);
        audio.put("artist", owner.user_name);
        audio.put("category", "Trending");
        // coins and video_count are stored as longs, the type Firestore returns for whole numbers,
        // so later equality checks against 1L line up.
        audio.put("coins", (long) coins);
        audio.put("video_count", 0L);
        // audio_url follows the Storage download URL form, with the encoded object path and
        // alt=media.
        audio.put("audio_url", "https://firebasestorage.googleapis.com/v0/b/test/o/" + storagePath + "?alt=media");
        audio.put("buyer_list", new ArrayList<>());
        audio.put("favorite_list", new ArrayList<>());
        audio.put("is_deleted", false);
        audio.put("created_at", Timestamp.now());
        FirebaseFirestore.getInstance().collection("audio").document(id).set(audio);
        // The id is returned so callers can read the document back through audio().
        return id;
    }
}
