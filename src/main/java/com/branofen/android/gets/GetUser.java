/*
 * Keeps user profiles, the signed-in user's follow data and a user's highlights current from
 * Firestore. Profiles and follow data go into Global fields and are then persisted through
 * PaperUtils; highlights go straight to PaperUtils per user. Each method returns the registration
 * that keeps updates flowing until it is removed.
 */
package com.branofen.android.gets;

import com.branofen.android.App;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.structures.FollowInfo;
import com.branofen.android.structures.HighlightInfo;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.List;

public class GetUser {
    
    public static ListenerRegistration getUserInfoTask(App app, String userId) {
        // toObject returns null for a document that does not exist, so a missing profile neither
        // changes the map nor calls the listener.
        return app.mFirebaseFirestore.collection("user_detail").document(userId).addSnapshotListener((documentSnapshot, e) -> {
            if (e == null && documentSnapshot != null) {
                try {
                    final UserInfo userInfo = documentSnapshot.toObject(UserInfo.class);
                    if (userInfo != null) {
                        // The map is keyed by the user_id field inside the document, not by the
                        // userId argument, and the whole map is saved after each update.
                        Global.userMap.remove(userInfo.user_id);
                        Global.userMap.put(userInfo.user_id, userInfo);
                        PaperUtils.saveUserMap();
                        if (app.mGetUserInfoListener != null) {
                            app.mGetUserInfoListener.onComplete();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public static ListenerRegistration getMyFollowInfoTask(App app) {
        // Global.myId is captured when the query is built, so this follows the user who was signed
        // in at that moment.
        return app.mFirebaseFirestore.collection("follow_new").document(Global.myId).addSnapshotListener((documentSnapshot, e) -> {
            if (e == null && documentSnapshot != null) {
                try {
                    final FollowInfo myFollowInfo = documentSnapshot.toObject(FollowInfo.class);
                    if (myFollowInfo != null) {
                        Global.myFollowInfo = myFollowInfo;
                        PaperUtils.setFollowInfo();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Unlike the other tasks, this completion call sits outside the success check, so it
            // also fires on errors and on a missing document.
            if (app.mGetMyFollowingListListener != null) {
                app.mGetMyFollowingListListener.onComplete();
            }
        });
    }

    public static ListenerRegistration getHighlightListTask(App app, String userId) {
        // Only highlights with story_count above zero are listed. Firestore requires the first
        // orderBy to be on the inequality field, so story_count sorts first and created_at only
        // breaks ties, newest first.
        return app.mFirebaseFirestore.collection("user_detail").document(userId).collection("highlight").whereGreaterThan("story_count", 0).orderBy("story_count", Query.Direction.DESCENDING).orderBy("created_at", Query.Direction.DESCENDING).addSnapshotListener((documentSnapshots, e) -> {
            if (e == null && documentSnapshots != null) {
                List<HighlightInfo> highlightList = new ArrayList<>();
                for (DocumentSnapshot documentSnapshot : documentSnapshots.getDocuments()) {
                    try {
                        final HighlightInfo highlightInfo = documentSnapshot.toObject(HighlightInfo.class);
                        if (highlightInfo != null) {
                            highlightList.add(highlightInfo);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                PaperUtils.setHighlightList(userId, highlightList);
                if (app.mGetHighlightListListener != null) {
                    app.mGetHighlightListListener.onComplete();
                }
            }
        });
    }
}
