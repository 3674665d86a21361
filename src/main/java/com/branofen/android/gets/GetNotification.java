/*
 * Keeps the creation time of the signed-in user's newest notification in a static field, updated
 * live from Firestore.
 */
package com.branofen.android.gets;

import com.branofen.android.App;
import com.branofen.android.global.Global;
import com.branofen.android.structures.UserNotificationInfo;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

public class GetNotification {

    public static Timestamp userNotificationLastCreatedAt = null;

    /**
     * Listens to at most one document, the newest for Global.myId; each snapshot overwrites the
     * field, while an error or null snapshot leaves the previous value. The returned registration
     * is what stops the listener.
     */
    public static ListenerRegistration getLastUserNotificationInfoTask(App app) {
        return app.mFirebaseFirestore.collection("user_notification").whereEqualTo("user_id", Global.myId).orderBy("created_at", Query.Direction.DESCENDING).limit(1L).addSnapshotListener((value, error) -> {
            if (error != null || value == null) return;
            for (DocumentSnapshot document : value.getDocuments()) {
                try {
                    UserNotificationInfo userNotificationInfo = document.toObject(UserNotificationInfo.class);
                    if (userNotificationInfo != null) {
                        userNotificationLastCreatedAt = userNotificationInfo.created_at;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
