/*
 * Robolectric tests of the search screen reached from the home bottom bar. The first test seeds
 * tagged content, music and sponsorships for an owner named by the keyword. It checks that each
 * sponsored entry is listed once, then types the keyword and follows the view-all links. The
 * second test gives the signed-in user 30 coins and opens highlighted users from the view-all
 * list, checking the balance, the opened profile and the visitor record. openSearch starts
 * HomeActivity and must land on GeneralSearchActivity. row waits until a list has a child at the
 * given position before returning it.
 */
package com.branofen.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.activities.GeneralSearchActivity;
import com.branofen.android.activities.GeneralSearchDetailActivity;
import com.branofen.android.activities.HomeActivity;
import com.branofen.android.activities.MediaWithTagActivity;
import com.branofen.android.activities.ProfileActivity;
import com.branofen.android.activities.SearchUserActivity;
import com.branofen.android.global.Global;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * J9: bottom bar item 2 lists each sponsored story and profile once; a keyword typed with a capital finds people,
     * tagged user and organizer stories and posts, and music; "view all" lists them.
     */
    @Test
    public void searchPeopleTagsAndMusic() {
        // The unique keyword is also the owner's user name, the tag, the audio title and the
        // seeded story id, so one search term matches all of them.
        String kw = Host.unique("kw");
        UserInfo owner = Host.account(kw, false);
        // The returned story id becomes the target of the type 2 sponsorship below.
        String story = (String) Host.call("addUserStory", "user_id", owner.user_id, "tag_list", Arrays.asList(kw), "story_url", "/tmp/none.mp4", "country_code", "DE");
        Host.call("addMedia", "user_id", owner.user_id, "is_event", false, "tag_list", Arrays.asList(kw), "media_url", "/tmp/none.jpg");
        Host.call("addAudio", "user_id", owner.user_id, "title", kw, "artist", "Band");
        HomeFeedTest.seed("story/" + kw, "story_id", kw, "user_id", owner.user_id, "tag_list", Arrays.asList(kw), "is_deleted", false, "created_at", Timestamp.now());
        // 86,400,000 ms is one day, so both sponsorships stay active until tomorrow.
        Timestamp later = new Timestamp(new java.util.Date(System.currentTimeMillis() + 86400000L));
        // Type 2 is paired with the story id and type 3 with the owner's id; each document id is
        // the keyword followed by its type, so the two do not overwrite each other.
        for (Object[] s : new Object[][]{{2L, story}, {3L, owner.user_id}}) {
            HomeFeedTest.seed("sponsoring/" + kw + s[0], "type", s[0], "target_id", s[1], "user_id", owner.user_id, "is_deleted", false,
                    "is_blocked", false, "sponsoring_end_at", later);
        }
        Host.signIn(Host.account(Host.unique("srch"), false));
        Host host = new Host();
        Activity search = openSearch(host);
        for (int list : new int[]{R.id.recyclerViewUserStory1, R.id.recyclerViewProfile}) {
            // row waits for the first entry; each list must then hold exactly one item, so a
            // sponsored entry is never shown twice.
            row(search, list, 0);
            assertEquals(1, ((RecyclerView) search.findViewById(list)).getAdapter().getItemCount());
        }

        // The first character is replaced by a capital K, so the search must match the stored
        // keyword regardless of that letter's case.
        Host.type(search, R.id.editKeyword, "K" + kw.substring(1));
        // Results are ready once the sponsored story list hides and the music list shows.
        Host.await(() -> !search.findViewById(R.id.recyclerViewUserStory1).isShown() && search.findViewById(R.id.recyclerViewAudio).isShown());
        View person = row(search, R.id.recyclerViewProfile, 0);
        assertEquals(kw, ((TextView) person.findViewById(R.id.txtUserName)).getText().toString());
        // Waits for a third row in the tagged list; the view-all list is later asserted to hold
        // exactly 3 items.
        row(search, R.id.recyclerViewUserStory2, 2);
        assertEquals(View.VISIBLE, search.findViewById(R.id.txtNoDataUserStory1).getVisibility());

        Host.click(search, R.id.layoutViewAllProfile);
        // The view-all link for people must start SearchUserActivity.
        Activity people = host.run(search, 300);
        assertTrue(people instanceof SearchUserActivity);
        assertEquals(kw, ((TextView) row(people, R.id.recyclerView, 0).findViewById(R.id.txtUserName)).getText().toString());

        Host.click(search, R.id.layoutViewAllUserStory2);
        Activity tagged = host.run(search, 300);
        assertTrue(tagged instanceof MediaWithTagActivity);
        // Tags render with a leading hash, so the third row shows # followed by the keyword.
        assertEquals("#" + kw, ((TextView) row(tagged, R.id.recyclerView, 2).findViewById(R.id.txtTags)).getText().toString());
        assertEquals(3, ((RecyclerView) tagged.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    /** payCoins: a highlighted user costs 25 coins to open once; with too few coins nothing is paid. */
    @Test
    public void highlightedUserCostsCoins() {
        UserInfo me = Host.account(Host.unique("pay"), false);
        // The balance is set in Firestore and on the local object before sign-in, so both start at
        // 30.
        FirebaseFirestore.getInstance().collection("user_detail").document(me.user_id).update("coin_count", 30L);
        me.coin_count = 30;
        Host.signIn(me);
        Host host = new Host();
        Activity search = openSearch(host);
        // Both highlighted users get a location from this list, which places them in the signed-in
        // user's area.
        List<String> cells = Utils.getUserKeywordLocation();
        // Follower counts differ by one so that star ranks directly above other: star is tapped at
        // index first and other at first + 1.
        UserInfo star = highlighted(Host.unique("hla"), cells, 2000000L), other = highlighted(Host.unique("hlb"), cells, 1999999L);
        Host.click(search, R.id.layoutViewAllProfile);
        Activity detail = host.run(search, 300);
        assertTrue(detail instanceof GeneralSearchDetailActivity);
        // The rows before the highlighted users are taken to be the active type-3 sponsorships,
        // counted with the same filters; their number is star's index.
        int first = FirebaseFirestore.getInstance().collection("sponsoring").whereEqualTo("is_deleted", false)
                .whereEqualTo("is_blocked", false).whereEqualTo("type", 3)
                .whereGreaterThanOrEqualTo("sponsoring_end_at", Timestamp.now()).get().getResult().getDocuments().size();

        row(detail, R.id.recyclerView, first).findViewById(R.id.imgProfile).performClick();
        Host.clickInDialog(android.R.id.button1);
        // Paying for star takes the balance from 30 to 5 once the dialog is confirmed.
        Host.await(() -> Long.valueOf(5).equals(user(me.user_id).get("coin_count")));
        // getNextStartedActivity returns the Intent the detail screen started, which must target
        // ProfileActivity with star's id.
        Intent opened = shadowOf(detail).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(star.user_id, opened.getStringExtra("EXTRA_ID"));
        // Opening the profile also records me in star's visitor_list, keyed by my id.
        assertEquals(me.user_id, Host.doc("user_detail/" + star.user_id + "/visitor_list", me.user_id).getString("user_id"));

        // The second attempt starts only after the app's own copy of the balance shows 5.
        Host.await(() -> Global.myInfo.coin_count == 5); // the app has the new balance
        row(detail, R.id.recyclerView, first + 1).findViewById(R.id.imgProfile).performClick();
        Host.clickInDialog(android.R.id.button1);
        // 5 coins is below the 25-coin cost, so confirming only shows the not-enough-coins toast.
        Host.await(() -> detail.getString(R.string.alert_coin_not_enough).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5L, user(me.user_id).get("coin_count"));
        // Nothing is paid, and no visit is recorded for other.
        assertNull(Host.doc("user_detail/" + other.user_id + "/visitor_list", me.user_id).getData());
    }

    // The home screen's bottom bar item 2.
    private static Activity openSearch(Host host) {
        Activity home = host.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        Host.click(home, R.id.layoutBottomMenu2);
        Activity search = host.run(home, 300);
        assertTrue(search instanceof GeneralSearchActivity);
        return search;
    }

    // A popular user near me: the highlight users list shows those of my area by follower count.
    private static UserInfo highlighted(String name, List<String> cells, long followers) {
        UserInfo user = Host.account(name, false);
        Map<String, Object> change = new HashMap<>();
        // Uses the middle entry of the list, for example index 2 when it holds 5 cells.
        change.put("keyword_location", cells.get(cells.size() / 2));
        change.put("follower_count", followers);
        FirebaseFirestore.getInstance().collection("user_detail").document(user.user_id).update(change);
        return user;
    }

    private static DocumentSnapshot user(String id) {
        return Host.doc("user_detail", id);
    }

    private static View row(Activity activity, int listId, int position) {
        RecyclerView recycler = activity.findViewById(listId);
        // Waits for position + 1 children, because the row at that index exists only once the list
        // has laid it out.
        Host.await(() -> recycler.getChildCount() > position);
        return recycler.getChildAt(position);
    }
}
