/*
 * Follows the story statistics document for the user's country and copies its order_number into
 * Global.totalUserStoryOrderNumber whenever it changes; nothing is cached and no listener is
 * notified.
 */
package com.branofen.android.gets;

import com.branofen.android.App;
import com.branofen.android.global.Global;
import com.google.firebase.firestore.ListenerRegistration;

public class GetStory {

    public static ListenerRegistration getUserStoryOrderNumberTask(App app) {
        return app.mFirebaseFirestore.collection("user_story_stats").document(Global.myCountryCode).addSnapshotListener((documentSnapshot, e) -> {
                if (e == null && documentSnapshot != null) {
                    try {
                        final Long orderNumber = documentSnapshot.getLong("order_number");
                        // A missing field leaves the previous total in place rather than resetting
                        // it.
                        if (orderNumber != null) {
                            Global.totalUserStoryOrderNumber = orderNumber;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
        });
    }
}
