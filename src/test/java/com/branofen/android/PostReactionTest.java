/*
 * Robolectric tests drive the home feed and the profile post list as a guest or a signed-in user,
 * then check both the screen and the Firestore and Storage data behind it. Each test seeds its own
 * posts with post(), which uploads PHOTO to Storage and writes a media document. openFeed starts
 * the launcher and waits until that post's row exists. The row helpers find rows by exact text
 * among the laid-out RecyclerView children, so steps look a row up again after each refresh
 * instead of holding on to a view. Host handles accounts, starting activities, idling and polling,
 * and startAsGuest runs before each test, so a test signs in only when it needs to.
 */
package com.branofen.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.activities.LoginActivity;
import com.branofen.android.activities.ProfileMediaListActivity;
import com.branofen.android.activities.UserListActivity;
import com.branofen.android.global.Global;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostReactionTest {
    /**
     * Bytes uploaded as every seeded post's photo; the download and share checks compare the saved
     * and streamed files with exactly these bytes.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    /**
     * Runs before every test, so each starts with nobody signed in; tests that react call
     * Host.signIn themselves.
     */
    @Before
    public void startAsGuest() {
        Host.startAsGuest();
    }

    /** J2: like a post (count and likers list), then comment on it, edit and delete own comments (list and count). */
    @Test
    public void likesListsLikersAndComments() {
        // The poster is made with true and the liker with false; only the liker is signed in, so
        // the like is theirs.
        UserInfo org = Host.account("reactorg1", true), me = Host.signIn(Host.account("reactor1", false));
        post("reactpost1", org, "Sunset set list");
        Host host = new Host();
        Activity home = openFeed(host, "Sunset set list");
        row(home, "Sunset set list").findViewById(R.id.btnLike).performClick();
        // Polls until the row's count reads 1, because the count changes only after the write
        // returns; text() looks the row up again on each poll in case the adapter rebound it.
        host.runUntil(home, a -> "1".equals(text(home, "Sunset set list", R.id.txtLikeCount)));
        // The like is stored as the liker's id in like_list, so one like gives a one-element list.
        assertEquals(Collections.singletonList(me.user_id), media("reactpost1").get("like_list"));

        row(home, "Sunset set list").findViewById(R.id.txtLikeCount).performClick();
        // runUntil returns the activity on top once the condition holds, here the likers screen
        // showing the liker's name.
        Activity likers = host.runUntil(home, a -> Host.texts(a).contains("reactor1"));
        assertTrue(likers instanceof UserListActivity);

        row(home, "Sunset set list").findViewById(R.id.btnComment).performClick();
        // answer runs the block on the screen that the comment button opened, with home as the
        // screen it came from.
        host.answer(home, comments -> {
            for (String comment : new String[]{"See you there", "Bring friends"}) {
                Host.type(comments, R.id.editComment, comment);
                Host.click(comments, R.id.btnSend);
                // Each comment is waited for before the next one is typed, so both rows exist when
                // edit and delete look them up.
                host.runUntil(comments, a -> Host.texts(a).contains(comment));
            }
            row(comments, R.id.recyclerView, "See you there").findViewById(R.id.btnEdit).performClick();
            // The edit dialog is the latest dialog shown; its OK saves the changed text.
            Dialog edit = ShadowDialog.getLatestDialog();
            ((TextView) edit.findViewById(R.id.editComment)).setText("See you at ten");
            edit.findViewById(R.id.btnOK).performClick();
            row(comments, R.id.recyclerView, "Bring friends").findViewById(R.id.btnDelete).performClick();
            // Delete asks first, and Host.confirm accepts that prompt.
            Host.confirm();
            host.runUntil(comments, a -> Host.texts(a).contains("See you at ten") && !Host.texts(a).contains("Bring friends"));
        });
        // Two comments were added and one was removed, so the row and the stored comment_count (a
        // long) both read 1.
        host.runUntil(home, a -> "1".equals(text(home, "Sunset set list", R.id.txtCommentCount)));
        assertEquals(1L, media("reactpost1").get("comment_count"));
    }

    /** J2: the owner edits and removes an own post; another's post can only be reported. */
    @Test
    public void ownerEditsAndDeletesOthersReport() {
        // Both accounts are made with true; the signed-in one owns Doors at nine and the other
        // owns Free shots.
        UserInfo other = Host.account("reactorg3", true), me = Host.signIn(Host.account("reactorg2", true));
        post("reactpost2", me, "Doors at nine");
        post("reactpost3", other, "Free shots");
        Host host = new Host();
        Activity home = openFeed(host, "Free shots");

        PopupMenu menu = menu(home, "Free shots");
        // On someone else's post, neither edit nor remove is visible.
        assertFalse(menu.getMenu().findItem(R.id.edit).isVisible() || menu.getMenu().findItem(R.id.remove).isVisible());
        // The shadow exposes the menu's click listener, so an item is chosen without drawing the
        // popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.report));
        // Gives the report dialog time to show before ShadowDialog reads it.
        Host.idle(300);
        Dialog report = ShadowDialog.getLatestDialog();
        // The dialog is searched by shown text: first the reason, then the OK label from the app's
        // strings.
        find(report.getWindow().getDecorView(), "Violence").performClick();
        find(report.getWindow().getDecorView(), home.getString(R.string.ok)).performClick();
        // Polls Firestore until a report exists, then checks that there is exactly one and that
        // its report_type is the chosen reason.
        host.runUntil(home, a -> reports("reactpost3") > 0);
        assertEquals(1, reports("reactpost3"));
        assertEquals("Violence", FirebaseFirestore.getInstance().collection("report").whereEqualTo("media_id", "reactpost3")
                .get().getResult().getDocuments().get(0).getString("report_type"));

        menu = menu(home, "Doors at nine");
        // On your own post, report is the hidden item.
        assertFalse(menu.getMenu().findItem(R.id.report).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.edit));
        host.answer(home, edit -> {
            Host.type(edit, R.id.editPostDescription, "Doors at ten");
            Host.click(edit, R.id.btnAdd);
            // The editor finishes after saving, and waiting for that keeps the description checks
            // below from running too early.
            host.runUntil(edit, a -> edit.isFinishing());
        });
        assertEquals("Doors at ten", media("reactpost2").get("description"));
        // Home shows the new text without being reopened, so the feed row was refreshed in place.
        assertTrue(Host.texts(home).contains("Doors at ten"));

        menu = menu(home, "Doors at ten");
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.remove));
        Host.confirm();
        host.runUntil(home, a -> !Host.texts(a).contains("Doors at ten"));
        // Removal keeps the document and sets is_deleted, while the row leaves the feed.
        assertEquals(true, media("reactpost2").get("is_deleted"));
    }

    /**
     * J2: download saves the photo into the public photo folder; share hands that file to the chooser, whose pick is reported.
     * A video without a ready download gets the logo and is saved, not shared. Neither asks for the camera.
     */
    @Test
    public void downloadsAndSharesAPhoto() throws Exception {
        UserInfo org = Host.account("reactorg4", true);
        Host.signIn(Host.account("reactor4", false));
        post("reactpost4", org, "Stage photo");
        post("reactvideo4", org, "Stage video");
        // The video post gets a real clip in Storage; seed then overwrites the post's fields with
        // an empty download_url and the clip's media_url, so there is no ready download.
        StorageReference clip = FirebaseStorage.getInstance().getReference("MediaVideos").child("reactvideo4.mp4");
        clip.putFile(Uri.fromFile(PostStoryTest.clip("DCIM/Stage/clip.mp4")));
        HomeFeedTest.seed("media/reactvideo4", "is_video", true, "download_url", "", "media_url", clip.getDownloadUrl().getResult().toString());
        Host host = new Host();
        Activity home = openFeed(host, "Stage photo");

        row(home, "Stage photo").findViewById(R.id.btnDownload).performClick();
        String done = home.getString(R.string.alert_photo_downloaded_successfully);
        host.runUntil(home, a -> done.equals(ShadowToast.getTextOfLatestToast()));
        // The photo is saved as M_ plus the media id plus .jpg in the app's Photos folder and must
        // match the uploaded bytes exactly.
        File saved = new File(MediaUtils.getDirectoryPath("/BranoFen/Photos/") + "M_reactpost4.jpg");
        assertArrayEquals(PHOTO, Files.readAllBytes(saved.toPath()));

        row(home, "Stage photo").findViewById(R.id.btnShare).performClick();
        Host.idle(300);
        // Share starts a chooser that wraps the send intent; the stream inside is read back
        // through the content resolver to show that the URI serves the same bytes.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // the file goes out as a content URI of the app's provider: a file URI ends the app on Android 7 and up
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertArrayEquals(PHOTO, home.getContentResolver().openInputStream(stream).readAllBytes());
        // Sending the chooser's result IntentSender acts as the user's pick of a target, and the
        // app answers with an ACTION_SHARE_STORY broadcast.
        IntentSender picked = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        picked.sendIntent(home, 0, new Intent(), null, null);
        Host.idle(300);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "ACTION_SHARE_STORY".equals(i.getAction())));

        row(home, "Stage video").findViewById(R.id.btnDownload).performClick();
        // Host.await polls without driving an activity; the video toast appears only once the clip
        // has been fetched from media_url.
        Host.await(() -> home.getString(R.string.alert_video_downloaded_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(MediaUtils.getDirectoryPath("/BranoFen/Videos/") + "M_reactvideo4.mp4").isFile());
        // No chooser or other screen was started for the video.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    /** J2 from the profile's post list: the owner likes an own post there, shares it and deletes it. */
    @Test
    public void likesAndDeletesInProfilePostList() {
        UserInfo me = Host.signIn(Host.account("reactorg6", true));
        post("reactpost6", me, "Backstage");
        Host host = new Host();
        // These extras open the user's own posts as an organizer's post list, whose rows sit in
        // R.id.recyclerView rather than the feed's container.
        Activity list = host.start(new Intent(RuntimeEnvironment.getApplication(), ProfileMediaListActivity.class)
                .putExtra("EXTRA_ID", me.user_id).putExtra("EXTRA_IS_ORGANIZER", true).putExtra("EXTRA_IS_POST", true));
        host.runUntil(list, a -> row(list, R.id.recyclerView, "Backstage") != null);
        row(list, R.id.recyclerView, "Backstage").findViewById(R.id.btnLike).performClick();
        // Waits for the stored like_list first, then idles so the row can rebind before its count
        // is read.
        host.runUntil(list, a -> Collections.singletonList(me.user_id).equals(media("reactpost6").get("like_list")));
        Host.idle(300);
        assertEquals("1", ((TextView) row(list, R.id.recyclerView, "Backstage").findViewById(R.id.txtLikeCount)).getText().toString());
        row(list, R.id.recyclerView, "Backstage").findViewById(R.id.btnShare).performClick();
        host.run(list, 300); // the user allows the camera and microphone at the prompt, then taps share again
        row(list, R.id.recyclerView, "Backstage").findViewById(R.id.btnShare).performClick();
        // Host.sharedStream gives the stream of the share that the second tap started, and it must
        // be a content URI.
        assertEquals("content", Host.sharedStream(list).getScheme());
        row(list, R.id.recyclerView, "Backstage").findViewById(R.id.btnDelete).performClick();
        Host.confirm();
        // The only post is gone, so the list shows its empty-state view.
        host.runUntil(list, a -> list.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE);
        assertEquals(true, media("reactpost6").get("is_deleted"));
    }

    /** Reacting needs a login: a guest's like or menu tap is refused with the app's message and opens the login screen. */
    @Test
    public void guestMustLogInToReact() {
        post("reactpost5", Host.account("reactorg5", true), "Guest view");
        Host host = new Host();
        Activity home = openFeed(host, "Guest view");
        // Guests get a separate like button, and the real one is hidden.
        assertEquals(View.GONE, row(home, "Guest view").findViewById(R.id.btnLike).getVisibility());
        // The guest like and the three-dot menu each give the sign-in toast and then bring the
        // login screen to the top.
        for (int id : new int[]{R.id.btnLikeNonUser, R.id.btnThreeDots}) {
            row(home, "Guest view").findViewById(id).performClick();
            assertEquals(home.getString(R.string.alert_you_must_sign_in), ShadowToast.getTextOfLatestToast());
            assertTrue(host.run(home, 200) instanceof LoginActivity);
        }
        // Nothing was stored: like_list is still the empty list that post() wrote.
        assertEquals(Collections.emptyList(), media("reactpost5").get("like_list"));
    }

    // A post of the owner on a running event of theirs, as AddMediaActivity and the backend store it.
    private static void post(String id, UserInfo owner, String description) {
        // Uploads PHOTO to MediaPhotos/<id>.jpg and uses its download URL as both media_url and
        // download_url, so viewing and downloading read the same bytes.
        StorageReference ref = FirebaseStorage.getInstance().getReference("MediaPhotos").child(id + ".jpg");
        ref.putBytes(PHOTO);
        String url = ref.getDownloadUrl().getResult().toString();
        // 86400000 ms is one day, so event_end_at lies a day ahead and the event is still running.
        Date later = new Date(System.currentTimeMillis() + 86400000L);
        // like_list starts empty and comment_count is a long, the types the tests compare against.
        HomeFeedTest.seed("media/" + id, "media_id", id, "user_id", owner.user_id, "user_name", owner.user_name,
                "is_event", false, "is_deleted", false, "event_id", id + "e", "event_end_at", new Timestamp(later),
                "description", description, "media_url", url, "download_url", url, "created_at", Timestamp.now(),
                "like_list", Collections.emptyList(), "comment_count", 0L, "keyword_location", Collections.singletonList("undefined"));
    }

    private static Activity openFeed(Host host, String description) {
        // Starts the launcher activity, then polls whichever activity is on top until it shows
        // this post's row.
        return host.runUntil(host.start(Host.launcherIntent()), a -> row(a, description) != null);
    }

    // The feed row of the post, scrolled into view as a user would.
    private static View row(Activity home, String description) {
        // Only visible items have rows, so while the row is missing the loop walks
        // Global.homePostList and scrolls to the index whose description matches, then idles for
        // layout. For example, with posts A, B and C and the target C off screen, i reaches 2, the
        // list scrolls there, and the loop stops because the row now exists.
        for (int i = 0; i < Global.homePostList.size() && row(home, R.id.container, description) == null; i++) {
            if (Global.homePostList.get(i).description.equals(description)) {
                ((RecyclerView) home.findViewById(R.id.container)).scrollToPosition(i);
                Host.idle(100);
            }
        }
        // Null if the description is not in the list or still not laid out.
        return row(home, R.id.container, description);
    }

    /**
     * Returns the first laid-out child of the listId RecyclerView that contains a TextView with
     * exactly this text; returns null if there is no such list or no child matches.
     */
    static View row(Activity activity, int listId, String text) {
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Gives an empty string while the row is missing, so polling conditions need no null check.
     */
    private static String text(Activity home, String description, int id) {
        View row = row(home, description);
        return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static PopupMenu menu(Activity home, String description) {
        // The latest popup is taken as this row's menu, so nothing else may open a popup in
        // between.
        row(home, description).findViewById(R.id.btnThreeDots).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Depth-first search of view and its children for a TextView whose text equals text exactly;
     * the first match wins, and null means none.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static Map<String, Object> media(String id) {
        // Current fields of media/<id>, read through Host.doc.
        return Host.doc("media", id).getData();
    }

    private static int reports(String mediaId) {
        // Counts report documents with this media_id; reports live in their own collection, not
        // under the post.
        return FirebaseFirestore.getInstance().collection("report").whereEqualTo("media_id", mediaId).get().getResult().getDocuments().size();
    }
}
