/*
 * Exercises the ways into the app from outside: share-sheet intents, browsable links and the
 * intent a push uses to open a coupon. Each test signs an account in or out and builds the real
 * intent. A shared Host starts the target activity and runs it for a set number of milliseconds,
 * then returns the activity the test checks. Media come from the external ffmpeg binary, and
 * Firestore documents are seeded directly. The metadata Robolectric's media retriever reports is
 * registered by hand per path.
 */
package com.branofen.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ListView;

import com.branofen.android.activities.AddContentFromOutsideActivity;
import com.branofen.android.activities.AddMediaActivity;
import com.branofen.android.activities.AddStoryFromOutsideActivity;
import com.branofen.android.activities.EditUserStoryActivity;
import com.branofen.android.activities.EventDetailActivity;
import com.branofen.android.activities.HomeActivity;
import com.branofen.android.activities.ProfileActivity;
import com.branofen.android.activities.ShopItemDetailActivity;
import com.branofen.android.activities.SwitchActivity;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.ShopItemInfo;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OutsideTest {
    /**
     * The Robolectric application, used for files, the package manager and intent targets.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so every test starts with a fresh Host.
     */
    private final Host mHost = new Host();

    /** J31: a video from the share sheet goes to the story editor; an organizer's photo to a new post. */
    @Test
    public void sharedVideoAndPhotoOpenTheEditors() throws Exception {
        // A non-organizer, so the shared video must go to the user-story editor.
        Host.signIn(Host.account("share_user", false));
        File video = new File(mApp.getCacheDir(), "clip.mp4");
        // A real 2 s, 64x64 MPEG-4 file; the ffmpeg binary must be on the PATH.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=64x64:rate=10:duration=2", "-c:v", "mpeg4", video.getPath());
        // what the device's media framework reads from it
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The width and height match the size ffmpeg was given.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video));
        List<String> choices = new ArrayList<>();
        // Collects every activity whose manifest filter accepts this share, as a share sheet would
        // list them; both entry activities must be among them.
        for (ResolveInfo info : mApp.getPackageManager().queryIntentActivities(send, 0)) choices.add(info.activityInfo.name);
        assertTrue(choices.toString(), choices.contains(AddStoryFromOutsideActivity.class.getName())
                && choices.contains(AddContentFromOutsideActivity.class.getName()));
        // The share is then sent explicitly to the story entry point, bypassing the chooser.
        Activity editor = mHost.run(mHost.start(send.setClassName(mApp, AddStoryFromOutsideActivity.class.getName())), 1000);
        assertTrue(editor.getClass().getName(), editor instanceof EditUserStoryActivity);
        assertFalse(editor.isFinishing());
        // The 2000 ms duration registered above is shown as 00:02.
        assertTrue(Host.texts(editor).contains("00:02"));

        // The same test now acts as an organizer, so an image share is allowed.
        Host.signIn(Host.account("share_organizer", true));
        File photo = new File(mApp.getCacheDir(), "flyer.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 48x64 bitmap saved as JPEG gives a real image file to share.
            Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent image = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // the camera prompt comes after the choice, and the grant goes on with the chosen post
        shadowOf(mApp).denyPermissions(Manifest.permission.CAMERA);
        Activity chooser = mHost.run(mHost.start(image.setClassName(mApp, AddContentFromOutsideActivity.class.getName())), 300);
        // The content entry shows a list dialog. Index 1 must be the "Post" choice, which is then
        // clicked.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Post", items.getAdapter().getItem(1));
        items.performItemClick(items.getChildAt(1), 1, 1);
        mHost.run(chooser, 1000);
        // the new-post screen opens with the photo (and starts by cropping it)
        Activity post = mHost.started.stream().map(c -> (Activity) c.get()).filter(a -> a instanceof AddMediaActivity).findFirst().get();
        // The shared file's own path reaches the post screen unchanged.
        assertEquals(photo.getPath(), post.getIntent().getStringExtra("EXTRA_PATH"));
    }

    /** J31: profile, event and coupon links, and the coupon entry that pushes and the coin dashboard use. */
    @Test
    public void linksOpenProfileEventAndCoupon() {
        // This organizer is never signed in; it only owns the seeded event and coupon.
        UserInfo organizer = Host.account("link_organizer", true);
        Host.signIn(Host.account("link_user", false));
        String eventId = seedEvent(organizer.user_id, "Harbour Festival");
        String itemId = seedShopItem(organizer.user_id, "Two Coffees");

        // Profile links are tried on two hosts and with a query string; each must show the same
        // user name.
        Activity profile = follow("https://www.profiles.example/u/link_organizer");
        assertTrue(profile instanceof ProfileActivity);
        assertTrue(Host.texts(profile).contains("link_organizer"));
        assertTrue(Host.texts(follow("https://www.profiles.example/u/link_organizer?ref=mail")).contains("link_organizer"));
        assertTrue(Host.texts(follow("https://www.mylink.example/u/link_organizer?ref=mail")).contains("link_organizer"));
        // The event path on the link host carries the seeded id; the query string must not disturb
        // it.
        Activity event = follow("https://www.mylink.example/home/event_detail/" + eventId + "?ref=mail");
        assertTrue(event instanceof EventDetailActivity);
        assertTrue(Host.texts(event).contains("Harbour Festival"));
        // A custom-scheme link must reach the same event.
        assertTrue(Host.texts(follow("evtapp://www.evtapp.example/event_detail/" + eventId)).contains("Harbour Festival"));
        // The coupon link path spells "cupon"; it must open the shop item detail.
        Activity coupon = follow("deeplinker://www.mylink.example/cupon_detail/" + itemId);
        assertTrue(coupon instanceof ShopItemDetailActivity);
        assertTrue(Host.texts(coupon).contains("Two Coffees"));
        // SwitchActivity with a type and an id is the entry the existing comment calls the push
        // and dashboard one.
        Activity fromPush = mHost.run(mHost.start(new Intent(mApp, SwitchActivity.class)
                .putExtra("EXTRA_TYPE", SwitchActivity.TYPE_SHOP_ITEM_DETAIL).putExtra("EXTRA_ID", itemId)), 1000);
        assertTrue(Host.texts(fromPush).contains("Two Coffees"));
    }

    /** J31 rules: links need a signed-in user and a target that exists; users share only videos. */
    @Test
    public void outsideEntriesNeedLoginAndAnExistingTarget() {
        // No user is signed in, so every link must bounce to home with a sign-in toast.
        Host.signOut();
        // a guest is sent home
        Activity home = follow("https://www.mylink.example/u/anyone");
        assertEquals(mApp.getString(R.string.alert_you_must_sign_in), ShadowToast.getTextOfLatestToast());
        assertTrue(home instanceof HomeActivity);

        Host.signIn(Host.account("link_checker", false));
        // A path on the link host that maps to no screen gives the invalid-link toast.
        follow("https://www.mylink.example/about");
        assertEquals("Invalid Link!", ShadowToast.getTextOfLatestToast());
        follow("https://www.profiles.example/u/nobody_here");
        assertEquals("Invalid User!", ShadowToast.getTextOfLatestToast());
        // An id with no seeded document gives the deleted-coupon toast.
        mHost.run(mHost.start(new Intent(mApp, SwitchActivity.class)
                .putExtra("EXTRA_TYPE", SwitchActivity.TYPE_SHOP_ITEM_DETAIL).putExtra("EXTRA_ID", "gone_item")), 500);
        assertEquals("This cupon has been deleted!", ShadowToast.getTextOfLatestToast());
        // a user (not an organizer) sharing a photo: no editor opens
        Intent image = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("/x.png")))
                .setClassName(mApp, AddStoryFromOutsideActivity.class.getName());
        // The share activity finishes straight away, and running it leads only to home.
        Activity share = mHost.start(image);
        assertTrue(share.isFinishing());
        assertTrue(mHost.run(share, 300) instanceof HomeActivity);
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens a link as Android does: the activity whose filter takes it. */
    private Activity follow(String link) {
        // BROWSABLE is added as a browser adds it, so only filters that accept browser links can
        // match.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = mApp.getPackageManager().resolveActivity(view, 0);
        assertTrue("no activity for " + link, target != null && target.activityInfo != null);
        // The resolved class is set explicitly before starting, because the host starts one named
        // activity.
        return mHost.run(mHost.start(view.setClassName(mApp, target.activityInfo.name)), 1000);
    }

    private static String seedEvent(String organizerId, String name) {
        MediaInfo event = new MediaInfo();
        // The id comes from the name's hashCode, so the same name always maps to the same
        // document. The media id and the event id are the same string.
        event.media_id = event.event_id = "ev_" + name.hashCode();
        event.is_event = true;
        event.user_id = organizerId;
        event.event_name = name;
        // 86400000 ms is one day, so the event starts a day from now and ends two days from now.
        event.event_start_at = new Timestamp(new Date(System.currentTimeMillis() + 86400000L));
        event.event_end_at = new Timestamp(new Date(System.currentTimeMillis() + 2 * 86400000L));
        // The returned write task is not waited on.
        FirebaseFirestore.getInstance().collection("media").document(event.media_id).set(event);
        return event.media_id;
    }

    private static String seedShopItem(String organizerId, String name) {
        ShopItemInfo item = new ShopItemInfo();
        item.item_id = "item_" + name.hashCode();
        item.user_id = organizerId;
        item.item_name = name;
        // An approved item running from now until seven days ahead.
        item.is_approved = true;
        item.item_start_at = Timestamp.now();
        item.item_end_at = new Timestamp(new Date(System.currentTimeMillis() + 7 * 86400000L));
        FirebaseFirestore.getInstance().collection("shop_item").document(item.item_id).set(item);
        return item.item_id;
    }

    private static void ffmpeg(String... args) throws Exception {
        // Fixed flags: -nostdin stops ffmpeg from reading the test's input, -y overwrites an older
        // file, and -v error keeps it quiet.
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-y", "-v", "error"));
        command.addAll(List.of(args));
        // Output is discarded; only an exit code of 0 counts as success.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor());
    }
}
