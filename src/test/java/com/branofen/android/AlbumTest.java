/*
 * Drives the album screens through Robolectric with the Host helper and checks both what the
 * screens show and the documents the backend keeps. The first test signs in an organizer, walks
 * from the profile into the album editor, and takes photos with the JpegCamera shadow. It hands
 * each finished screen's result back to its caller and then runs the started upload service by
 * hand, because the test only advances when Host idles, awaits or runs services. The second test
 * creates an album through Backend.call and opens it by id as different users. The album helper
 * reads the first album document a user owns.
 */
package com.branofen.android;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.branofen.android.activities.AlbumPhotoListActivity;
import com.branofen.android.activities.HomeActivity;
import com.branofen.android.activities.MyCameraActivity;
import com.branofen.android.activities.PhotoViewerActivity;
import com.branofen.android.activities.ProfileActivity;
import com.branofen.android.activities.ProfileAlbumListActivity;
import com.branofen.android.structures.UserInfo;
import com.woxthebox.draglistview.DragListView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    /** J30: own profile, Photos, add an album of two camera photos, upload in the background, view, download. */
    @Test
    @Config(shadows = JpegCamera.class)
    public void createAlbumUploadViewAndDownload() {
        UserInfo me = Host.signIn(Host.account("album_maker", true));
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        // Passing the signed-in user's own id opens the owner's view of the profile, which is
        // where the Photos entry leads to the album list.
        Activity profile = host.start(new Intent(app, ProfileActivity.class).putExtra("EXTRA_ID", me.user_id));
        profile.findViewById(R.id.layoutPhotos).performClick();
        // Host.run idles in 100 ms steps, grants any permission prompt, and switches to each
        // activity the current one starts, so it returns the newest screen.
        Activity list = host.run(profile, 1000);
        Host.click(list, R.id.cardViewAddAlbum);
        Activity edit = host.run(list, 500);
        edit.findViewById(R.id.cardViewAddPhoto).performClick();
        Activity camera = host.run(edit, 1000);
        assertTrue(camera instanceof MyCameraActivity);
        // Each capture reaches JpegCamera.takePicture, so four photos of 64 by 48 pixels arrive on
        // the camera screen.
        for (int shot = 0; shot < 4; shot++) Host.click(camera, R.id.btnCapture);
        Host.click(camera, R.id.btnDone);
        // returnResult skips queued start requests until it finds the one for MyCameraActivity,
        // hands over the camera's result code and intent, and then settles the backend.
        Host.returnResult(edit, camera);
        // delete the first photo, then the second of those left: the last photo (the cover) stays
        RecyclerView grid = ((DragListView) edit.findViewById(R.id.dragListView)).getRecyclerView();
        // Starting with four photos p1 to p4, deleting index 0 leaves p2, p3 and p4, and deleting
        // index 1 then removes p3, so p2 and p4 remain. The idle after each click lets the adapter
        // rebind, so index 1 refers to the shortened list.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnDelete).performClick();
        Host.idle(500);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnDelete).performClick();
        Host.idle(500);
        // The title is the screen's first visible text, and it carries the count of the two photos
        // left.
        assertEquals("Add album (2/25)", Host.texts(edit).get(0));
        Host.type(edit, R.id.editAlbumName, "Summer Party");
        Host.click(edit, R.id.btnOK);
        Host.await(edit::isFinishing);
        assertEquals(app.getString(R.string.alert_your_photos_will_be_uploaded_in_background), ShadowToast.getTextOfLatestToast());
        // Handing the editor's result back to the album list is what makes the new album row
        // appear.
        Host.returnResult(list, edit);
        assertTrue(Host.texts(list).contains("Summer Party"));

        // while its photos upload the album can't be edited
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Row 0 is the new album, and its upload has not run yet.
        rows.getChildAt(0).findViewById(R.id.btnEdit).performClick();
        assertEquals(app.getString(R.string.alert_photo_is_uploading), ShadowToast.getTextOfLatestToast());

        // the background upload puts both photos into storage and the album, the last one as cover
        Host.runServices();
        // The instanceof check keeps the cast from failing while photo_list is still missing or
        // not yet a list.
        Host.await(() -> album(me.user_id).get("photo_list") instanceof List && ((List<?>) album(me.user_id).get("photo_list")).size() == 2);
        DocumentSnapshot album = album(me.user_id);
        List<?> photos = (List<?>) album.get("photo_list");
        assertTrue(photos.get(0).toString().startsWith("https://firebasestorage.googleapis.com/"));
        // The second photo kept (p4 above) is the album's cover, album_url.
        assertEquals(photos.get(1), album.get("album_url"));

        // view the album, open a photo, download and share one
        rows.getChildAt(0).findViewById(R.id.layoutHolder).performClick();
        Activity photosScreen = host.run(list, 500);
        assertTrue(photosScreen instanceof AlbumPhotoListActivity);
        assertTrue(Host.texts(photosScreen).contains("Summer Party"));
        grid = photosScreen.findViewById(R.id.recyclerView);
        assertEquals(2, grid.getChildCount());
        grid.getChildAt(0).findViewById(R.id.btnDownload).performClick();
        Host.await(() -> app.getString(R.string.alert_photo_downloaded_successfully).equals(ShadowToast.getTextOfLatestToast()));
        // The download writes into the BranoFen/Photos folder under external storage. Exactly one
        // file is expected after one download.
        String[] saved = new File(Environment.getExternalStorageDirectory(), "BranoFen/Photos").list();
        assertTrue(saved != null && saved.length == 1);
        grid.getChildAt(0).findViewById(R.id.btnShare).performClick();
        // sharedStream waits for the chooser intent and unwraps the stream inside it. A content
        // scheme means the photo is shared through a provider rather than as a file path.
        assertEquals("content", Host.sharedStream(photosScreen).getScheme());
        grid.getChildAt(1).findViewById(R.id.layoutHolder).performClick();
        assertTrue(host.run(photosScreen, 300) instanceof PhotoViewerActivity);
    }

    /** J30 rules: an album opened by its id shows only to its owner and paying viewers, and not once deleted. */
    @Test
    public void albumPhotosOnlyForOwnerAndViewers() {
        UserInfo owner = Host.account("album_owner", true);
        UserInfo fan = Host.account("album_fan", false);
        // addAlbum returns the new album's id. The album holds a single photo URL.
        String albumId = (String) Backend.call("addAlbum", "{\"user_id\":\"" + owner.user_id + "\",\"album_name\":\"Backstage\","
                + "\"photo_list\":[\"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/AlbumImages%2Fx%2F1.jpg\"]}");
        Application app = RuntimeEnvironment.getApplication();
        Host.signIn(fan);
        Host host = new Host();
        // as the coin dashboard opens a bought album: by its id only
        Intent open = new Intent(app, AlbumPhotoListActivity.class).putExtra("EXTRA_ALBUM_ID", albumId);
        // The album is opened with only EXTRA_ALBUM_ID, and the fan has not yet been added as a
        // viewer.
        Activity refused = host.start(open);
        Host.await(refused::isFinishing);
        assertEquals("You did not pay for this Album!", ShadowToast.getTextOfLatestToast());
        assertTrue(host.run(refused, 300) instanceof HomeActivity);     // it was the task's only screen

        // Recording the fan as a viewer is what lets the same intent open the album on the second
        // try.
        Backend.call("addAlbumViewer", "{\"user_id\":\"" + fan.user_id + "\",\"album_id\":\"" + albumId + "\"}");
        Activity shown = host.start(open);
        Host.idle(500);
        assertFalse(shown.isFinishing());
        assertTrue(Host.texts(shown).contains("Backstage"));
        assertEquals(1, ((RecyclerView) shown.findViewById(R.id.recyclerView)).getChildCount());

        // the owner deletes it from the profile's album list; the open screen closes
        Host.signIn(owner);
        // The owner signs in on the same device while the fan's album screen is still open.
        Activity list = host.run(host.start(new Intent(app, ProfileAlbumListActivity.class).putExtra("EXTRA_ID", owner.user_id)), 500);
        ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The fan's open album screen finishes by itself once the deletion lands.
        Host.await(shown::isFinishing);
        assertEquals("This album has been deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.findViewById(R.id.txtNoData).getVisibility());
        // Deleting only flags the document, which stays readable with is_deleted set to true.
        assertEquals(true, Host.doc("album", albumId).get("is_deleted"));
    }

    // ---------------------------------------------------------------------------------------------

    /** The device's camera: each shot is a small JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera object being shadowed, handed back to the JPEG callback as the app expects.
         */
        @RealObject
        private Camera mCamera;

        /**
         * Only the JPEG callback is called; the shutter and raw callbacks are ignored. The call is
         * synchronous, so each capture click has its bytes before it returns.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), mCamera);
        }
    }

    /**
     * Reads the first album document whose user_id matches, calling getResult right after get. The
     * query must already be complete by then, and a user with no album throws an
     * IndexOutOfBoundsException.
     */
    private static DocumentSnapshot album(String userId) {
        return FirebaseFirestore.getInstance().collection("album").whereEqualTo("user_id", userId).get().getResult().getDocuments().get(0);
    }
}
