/*
 * Robolectric tests for selling and buying audio tracks, backed by real media made with the ffmpeg
 * and ffprobe binaries. tone() writes an MP3, and decoder() registers its PCM with Robolectric's
 * MediaExtractor and MediaCodec shadows, so the app's decoding path reads real samples. stored()
 * maps a storage download URL to the file under the firebase.storage.dir property, so uploads can
 * be measured. The first test uploads, trims, reprices and deletes a track. The second seeds a
 * track through backend.Backend and checks the coin rules, the purchase and the favourite toggle.
 */
package com.branofen.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.activities.AudioProfileActivity;
import com.branofen.android.activities.MyCameraActivity;
import com.branofen.android.activities.ProfileActivity;
import com.branofen.android.audiotrim.views.WaveformView;
import com.branofen.android.fragments.MyAudioFragment;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /** J29: own profile, Sound, Add music, pick a track on the device, cut it, set cover and price, upload. */
    @Test
    public void uploadTrimAndSellAudio() throws Exception {
        UserInfo me = Host.signIn(Host.account("audio_seller", false));
        // Placed in the external Music folder, where the app's media scan looks for tracks.
        File mp3 = tone(new File(Environment.getExternalStorageDirectory(), "Music/tone.mp3"));
        // Must be registered before the trim screen opens the file, or the extractor has no track
        // to return.
        decoder(mp3);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Host host = new Host();
        Activity profile = host.start(new Intent(app, ProfileActivity.class).putExtra("EXTRA_ID", me.user_id));
        profile.findViewById(R.id.layoutAudioSingleUser).performClick();
        Activity list = host.run(profile, 1000);
        // The wait polls until the scan has stored at least one track.
        Host.runServices();   // MyMediaService finds the track on the device
        Host.await(() -> !PaperUtils.getMyAudioList().isEmpty());
        Host.click(list, R.id.cardViewSelectAudio);
        // get(0) relies on the sheet being the list screen's only fragment.
        MyAudioFragment sheet = (MyAudioFragment) ((FragmentActivity) list).getSupportFragmentManager().getFragments().get(0);
        RecyclerView rows = sheet.getDialog().findViewById(R.id.recyclerView);
        assertEquals("tone", ((TextView) rows.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
        // Tapping the row plays a preview, which shows the playing icon.
        rows.getChildAt(0).findViewById(R.id.layoutHolder).performClick();     // preview
        Host.idle(300);
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.imgPlaying).getVisibility());
        rows.getChildAt(0).findViewById(R.id.btnSelect).performClick();
        // Selecting the track opens the trim screen, given 2 s to decode and draw the waveform.
        Activity edit = host.run(list, 2000);

        // keep about 0.56 s to 1.58 s by dragging the start marker 12 px right and the end marker to 34 px
        WaveformView wave = edit.findViewById(R.id.waveFormView);
        drag(edit.findViewById(R.id.markerViewStart), 12);
        // The drag is relative, so the end offset is 34 minus the end marker's start at maxPos.
        // For example, maxPos 80 gives a drag of -46 px.
        drag(edit.findViewById(R.id.markerViewEnd), 34 - wave.maxPos());
        edit.findViewById(R.id.layoutSelectThumbnail).performClick();
        // The cover picker is answered with a 40x40 red PNG.
        answer(edit, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(new File(app.getCacheDir(), "cover.png")))));
        Host.type(edit, R.id.editTitle, "Morning Tone");
        Host.type(edit, R.id.editArtist, "Seller Band");
        ((com.rey.material.widget.RadioButton) edit.findViewById(R.id.radioYes)).setChecked(true);
        Host.type(edit, R.id.editCoins, "50");
        ((com.rey.material.widget.CheckBox) edit.findViewById(R.id.chkAgree)).setChecked(true);
        Host.click(edit, R.id.btnAdd);
        // Waits until the upload finishes the screen, then hands its result back to the list.
        Host.await(edit::isFinishing);
        answer(list, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        // The row shows title, artist, the trimmed length as 00:01, and the price.
        assertTrue(Host.texts(list).toString(), Host.texts(list).containsAll(List.of("Morning Tone", "Seller Band", "00:01", "50")));
        DocumentSnapshot doc = FirebaseFirestore.getInstance().collection("audio").whereEqualTo("user_id", me.user_id)
                .get().getResult().getDocuments().get(0);
        assertEquals(50L, doc.get("coins"));
        long duration = doc.getLong("duration");
        // The kept span is about 1.02 s (0.56 to 1.58 s), accepted between 900 and 1150 ms.
        assertTrue("duration " + duration, duration > 900 && duration < 1150);
        File stored = stored(doc.getString("audio_url"));
        // Under three quarters of the 2 s source, so the stored file is the cut and not the whole
        // track.
        assertTrue(stored.isFile() && stored.length() > 0 && stored.length() < mp3.length() * 3 / 4);
        assertEquals(duration, length(stored), 60); // cut from the chosen start for the chosen length
        assertTrue(stored(doc.getString("thumbnail_url")).isFile());

        // raise the price, then take the track down
        RecyclerView mine = list.findViewById(R.id.recyclerView);
        mine.getChildAt(0).findViewById(R.id.btnEdit).performClick();
        edit = host.run(list, 500);
        Host.type(edit, R.id.editCoins, "80");
        ((com.rey.material.widget.CheckBox) edit.findViewById(R.id.chkAgree)).setChecked(true);
        Host.click(edit, R.id.btnAdd);
        Host.await(edit::isFinishing);
        answer(list, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // Re-reads the document, since the earlier snapshot still holds 50.
        assertEquals(80L, doc.getReference().get().getResult().get("coins"));
        assertTrue(Host.texts(list).contains("80"));
        mine.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion only sets is_deleted; the document stays and the list falls back to its empty
        // state.
        Host.await(() -> Boolean.TRUE.equals(doc.getReference().get().getResult().get("is_deleted")));
        assertEquals(View.VISIBLE, list.findViewById(R.id.txtNoData).getVisibility());
    }

    /** J29 rules: buying a priced track needs the price plus 12 % in coins, on the phone and on the server. */
    @Test
    public void buyingAudioNeedsEnoughCoinsThenDownloadsIt() throws Exception {
        UserInfo seller = Host.account("audio_maker", false);
        UserInfo buyer = Host.account("audio_buyer", false);
        // Priced at 50 coins, so a buyer needs 50 plus 12 %, which is 56.
        String audioId = seedAudio(seller.user_id, 50);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Host.signIn(buyer);
        Host host = new Host();
        // as the search screen opens a track: only its id
        Activity page = host.run(host.start(new Intent(app, AudioProfileActivity.class)
                .putExtra("EXTRA_JSON", "{\"audio_id\":\"" + audioId + "\"}")), 500);
        assertTrue(Host.texts(page).contains("Paid Tune"));
        Host.click(page, R.id.layoutThumbnail);      // preview, then stop
        assertEquals(View.VISIBLE, page.findViewById(R.id.imgPlaying).getVisibility());
        Host.click(page, R.id.layoutThumbnail);
        assertEquals(View.GONE, page.findViewById(R.id.imgPlaying).getVisibility());

        // no coins: the phone refuses at once
        Host.click(page, R.id.cardViewSelectAudio);
        assertEquals(app.getString(R.string.alert_buy_music_coin_not_enough), Host.dialogMessage());
        // the phone's balance is stale (56 shown), the server has none: -1016
        buyer.coin_count = 56;
        // Signing in again with the edited object makes the phone show 56, exactly the required
        // amount, while the server still holds none.
        Host.signIn(buyer);
        Host.click(page, R.id.cardViewSelectAudio);
        assertEquals(app.getString(R.string.confirm_download_audio_, "56"), Host.dialogMessage());
        Host.confirm();
        // The server's refusal arrives as a toast, and no purchase is recorded.
        Host.await(() -> "Coin is not enough.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((List<?>) audio(audioId).get("buyer_list")).contains(buyer.user_id));

        // with 60 coins on the server the purchase goes through: 56 paid, 50 to the seller
        FirebaseFirestore.getInstance().collection("user_detail").document(buyer.user_id).update("coin_count", 60L);
        Host.click(page, R.id.cardViewSelectAudio);
        Host.confirm();
        Host.await(() -> ((List<?>) audio(audioId).get("buyer_list")).contains(buyer.user_id));
        // The bought file is saved in the app's files directory under an A_ prefix with an .mp3
        // suffix.
        Host.await(() -> app.getFilesDir().list((d, n) -> n.startsWith("A_") && n.endsWith(".mp3")).length > 0);
        Activity next = host.run(page, 500);
        // 60 - 56 = 4 remain for the buyer, and the seller is credited the 50-coin price, not the
        // 56 paid.
        assertEquals(4L, user(buyer.user_id).get("coin_count"));
        assertEquals(50L, user(seller.user_id).get("coin_count"));
        // A completed purchase moves on to MyCameraActivity.
        assertTrue(next.getClass().getName(), next instanceof MyCameraActivity);

        // favourite on, then off again
        Host.click(page, R.id.btnFavorite);
        // Each tap flips membership of the buyer's id in favorite_list.
        Host.await(() -> ((List<?>) audio(audioId).get("favorite_list")).contains(buyer.user_id));
        Host.click(page, R.id.btnFavorite);
        Host.await(() -> !((List<?>) audio(audioId).get("favorite_list")).contains(buyer.user_id));
    }

    // ---------------------------------------------------------------------------------------------

    private static String seedAudio(String userId, int coins) throws Exception {
        File mp3 = tone(new File(RuntimeEnvironment.getApplication().getCacheDir(), "seed.mp3"));
        // Stored at AudioFiles/seed/<user id>.mp3.
        StorageReference ref = FirebaseStorage.getInstance().getReference("AudioFiles/seed").child(userId + ".mp3");
        ref.putFile(Uri.fromFile(mp3));
        Map<String, Object> audio = new HashMap<>();
        audio.put("user_id", userId);
        audio.put("title", "Paid Tune");
        audio.put("artist", "Maker");
        audio.put("audio_url", ref.getDownloadUrl().getResult().toString());
        audio.put("duration", 2000L);
        audio.put("coins", coins);
        // Created through the backend's addAudio call, which returns the new audio id.
        return (String) backend.Backend.call("addAudio", new com.google.gson.Gson().toJson(audio));
    }

    private static Map<String, Object> audio(String id) {
        return Host.doc("audio", id).getData();
    }

    private static Map<String, Object> user(String id) {
        return Host.doc("user_detail", id).getData();
    }

    /** The file a storage download URL stands for. */
    static File stored(String url) {
        // A storage download URL carries the encoded object path after "/o/". For example,
        // .../o/AudioFiles%2Fx.mp3 decodes to AudioFiles/x.mp3 under the storage directory.
        String path = Uri.parse(url).getEncodedPath();
        return new File(System.getProperty("firebase.storage.dir"),
                URLDecoder.decode(path.substring(path.indexOf("/o/") + 3), StandardCharsets.UTF_8));
    }

    /** The file's length in ms as ffprobe reads it. */
    static long length(File file) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.getPath()).start();
        // ffprobe prints seconds as a decimal, so 1.02 becomes 1020 ms. Output that is not a
        // number throws NumberFormatException.
        return Math.round(Double.parseDouble(new String(p.getInputStream().readAllBytes()).trim()) * 1000);
    }

    /** Drags the view by dx pixels as a finger would. */
    private static void drag(View view, float dx) {
        long t = android.os.SystemClock.uptimeMillis();
        // The x values are view-local; only the difference dx moves the marker, and the starting
        // 500 is arbitrary.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500 + dx, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 500 + dx, 10, 0));
        Host.idle(300);
    }

    /** Answers the activity's last request for a result as the started activity would. */
    private static void answer(Activity activity, int resultCode, Intent data) {
        // Fulfils the activity's pending started-for-result request with the given code and data.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, resultCode, data);
        Host.idle(500);
    }

    private static File png(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A 2-second 440 Hz tone as MP3. */
    private static File tone(File out) throws Exception {
        out.getParentFile().mkdirs();
        // Mono at 22050 Hz, matching the format decoder() registers.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                "-ac", "1", "-ar", "22050", out.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor());
        return out;
    }

    /** The device's MP3 decoder: the extractor hands out the file's PCM and the codec passes it on. */
    private static void decoder(File mp3) throws Exception {
        // Decodes to raw signed 16-bit little-endian mono PCM at 22050 Hz on stdout.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", mp3.getPath(), "-f", "s16le", "-ac", "1", "-ar", "22050", "-")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] pcm = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 22050, 1);
        // Bytes / 2 gives samples, and samples * 1,000,000 / 22050 gives microseconds. For 2 s:
        // 88200 bytes, 44100 samples, 2,000,000 µs.
        format.setLong(MediaFormat.KEY_DURATION, pcm.length / 2 * 1000000L / 22050);
        // The extractor hands out these PCM bytes as the samples of the MPEG track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp3.getPath()), format, pcm);
        // The codec copies each 4096-byte input buffer to its output unchanged, so the PCM passes
        // through as the decoded audio.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }
}
