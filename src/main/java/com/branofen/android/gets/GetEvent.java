/*
 * Registers Firestore snapshot listeners for event data and mirrors each result into Global or
 * PaperUtils storage, then notifies a completion listener held on App. Every method returns its
 * ListenerRegistration, so the caller controls how long it stays live. Except for removals in the
 * live list, each callback rebuilds its result from the whole snapshot rather than applying
 * changes one by one. A snapshot error or a null snapshot skips the storage writes.
 */
package com.branofen.android.gets;

import com.branofen.android.App;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.structures.CoinTransactionInfo;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.PurchasedTicketInfo;
import com.branofen.android.structures.TicketInfo;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GetEvent {

    /**
     * Watches media documents that are events, not deleted, and end after Timestamp.now(). That
     * time is taken once at registration, so the cutoff stays fixed for as long as the listener
     * lives.
     */
    public static ListenerRegistration getLiveEventListTask(App app) {
        return app.mFirebaseFirestore.collection("media")
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("is_event", true)
                .whereGreaterThan("event_end_at", Timestamp.now())
                .addSnapshotListener((queryDocumentSnapshots, e) -> {
                    if(e == null && queryDocumentSnapshots != null) {
                        Set<String> loadUserIds = new HashSet<>();
                        for(DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                            try {
                                String eventId = documentSnapshot.getId();
                                // The old entry is removed first, so a document that fails to
                                // deserialize leaves no entry rather than a stale one.
                                Global.eventMap.remove(eventId);

                                MediaInfo mediaInfo = documentSnapshot.toObject(MediaInfo.class);
                                if(mediaInfo != null) {
                                    Global.eventMap.put(eventId, mediaInfo);
                                    loadUserIds.add(mediaInfo.user_id);
                                    // Organizer, attendee and maybe-attendee ids are gathered so
                                    // all their profiles can be loaded in one request. If either
                                    // list is null, addAll throws after the event is already
                                    // stored, and the catch moves on to the next document.
                                    loadUserIds.addAll(mediaInfo.attend_list);
                                    loadUserIds.addAll(mediaInfo.maybe_list);
                                }
                            }
                            catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }

                        // getDocuments holds only the documents that currently match, so events
                        // that left the query can be seen only through these changes.
                        for(DocumentChange dc : queryDocumentSnapshots.getDocumentChanges()) {
                            switch (dc.getType()) {
                                case ADDED:
                                case MODIFIED:
                                    break;
                                // An event that has left the query because it ended is stored again
                                // from its last known data; one that left before its end (deleted)
                                // is dropped from the map.
                                case REMOVED:
                                    try {
                                        String mediaId = dc.getDocument().getId();
                                        Global.eventMap.remove(mediaId);
                                        MediaInfo removed = dc.getDocument().toObject(MediaInfo.class);
                                        // An event whose end time is no longer in the future is
                                        // stored again from its last data. If that end time is
                                        // missing, the exception is caught after the entry was
                                        // already removed.
                                        if(!DateUtils.isFutureDate(removed.event_end_at))
                                            Global.eventMap.put(mediaId, removed);
                                    }
                                    catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                    break;
                            }
                        }

                        // The event map is saved right away without waiting for the profile load,
                        // which reports to mGetLiveEventListener when done.
                        app.getUserInfoTask(loadUserIds, app.mGetLiveEventListener);
                        PaperUtils.saveEventMap();
                    }
                    // This runs on every callback, failed ones included, in addition to the
                    // listener passed to getUserInfoTask.
                    if(app.mGetLiveEventListener != null)
                        app.mGetLiveEventListener.onComplete();
                });
    }

    /**
     * Watches the current user's ticket-sale transactions for one event, newest first, and
     * replaces the stored list on each snapshot.
     */
    public static ListenerRegistration getEventCoinTransactionListTask(App app, String eventId) {
        return app.mFirebaseFirestore.collection("coin_transaction")
                .whereEqualTo("user_id", Global.myId)
                .whereEqualTo("type", CoinTransactionInfo.TYPE_SELL_TICKET)
                .whereEqualTo("target_id", eventId)
                .orderBy("created_at", Query.Direction.DESCENDING)
                .addSnapshotListener((queryDocumentSnapshots, e) -> {
                    if(e == null && queryDocumentSnapshots != null) {
                        List<CoinTransactionInfo> coinTransactionInfo = new ArrayList<>();
                        for(DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                            try {
                                CoinTransactionInfo transactionInfo = documentSnapshot.toObject(CoinTransactionInfo.class);
                                if(transactionInfo != null)
                                    coinTransactionInfo.add(transactionInfo);
                            }
                            catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        // An empty list is written when no transactions match, which clears the
                        // earlier stored list.
                        PaperUtils.setEventCoinTransactionList(eventId, coinTransactionInfo);
                        if(app.mGetEventCoinTransactionListListener != null)
                            app.mGetEventCoinTransactionListListener.onComplete();
                    }
                });
    }

    /**
     * Watches every ticket of one event and replaces the stored list for that event on each
     * snapshot.
     */
    public static ListenerRegistration getEventTicketListTask(App app, String eventId) {
        return app.mFirebaseFirestore.collection("ticket")
                .whereEqualTo("event_id", eventId)
                .addSnapshotListener((queryDocumentSnapshots, e) -> {
                    if(e == null && queryDocumentSnapshots != null) {
                        List<TicketInfo> ticketInfoList = new ArrayList<>();
                        for(DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                            try {
                                TicketInfo ticketInfo = documentSnapshot.toObject(TicketInfo.class);
                                if(ticketInfo != null)
                                    ticketInfoList.add(ticketInfo);
                            }
                            catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        PaperUtils.setEventTicketList(eventId, ticketInfoList);
                        if(app.mGetEventTicketListListener != null)
                            app.mGetEventTicketListListener.onComplete();
                    }
                });
    }

    /**
     * Same as the single-event version, but one query covers several events and the results are
     * split by event id.
     */
    public static ListenerRegistration getEventTicketListTask(App app, List<String> eventIds) {
        return app.mFirebaseFirestore.collection("ticket")
                .whereIn("event_id", eventIds)
                .addSnapshotListener((queryDocumentSnapshots, e) -> {
                    if(e == null && queryDocumentSnapshots != null) {
                        Map<String, List<TicketInfo>> eventTicketMap = new HashMap<>();
                        // Pre-seeding every requested id with an empty list lets an event that
                        // drops to zero tickets be cleared in storage.
                        for(String eventId : eventIds)
                            eventTicketMap.put(eventId, new ArrayList<>());
                        for(DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                            try {
                                TicketInfo ticketInfo = documentSnapshot.toObject(TicketInfo.class);
                                if(ticketInfo != null) {
                                    // The null check creates a list for an event id that was not
                                    // pre-seeded, so that ticket is still stored under its own id.
                                    List<TicketInfo> ticketInfoList = eventTicketMap.get(ticketInfo.event_id);
                                    if(ticketInfoList == null)
                                        ticketInfoList = new ArrayList<>();

                                    ticketInfoList.add(ticketInfo);
                                    eventTicketMap.put(ticketInfo.event_id, ticketInfoList);
                                }
                            }
                            catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        // Every watched event is written, with an empty list when it has no
                        // tickets left.
                        for(String eventId : eventTicketMap.keySet()) {
                            PaperUtils.setEventTicketList(eventId, eventTicketMap.get(eventId));
                        }
                        if(app.mGetEventTicketListListener != null)
                            app.mGetEventTicketListListener.onComplete();
                    }
                });
    }

    /**
     * Watches one buyer's purchases across several events and stores them per event.
     */
    public static ListenerRegistration getPurchasedTicketListTask(App app, String userId, List<String> eventIds) {
        return app.mFirebaseFirestore.collection("purchased_ticket")
                .whereEqualTo("buyer_id", userId)
                .whereIn("event_id", eventIds)
                .addSnapshotListener((queryDocumentSnapshots, e) -> {
                    if(e == null && queryDocumentSnapshots != null) {
                        Map<String, List<PurchasedTicketInfo>> purchasedTicketListMap = new HashMap<>();
                        for(String eventId : eventIds)
                            purchasedTicketListMap.put(eventId, new ArrayList<>());
                        for(DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                            try {
                                PurchasedTicketInfo purchasedTicketInfo = documentSnapshot.toObject(PurchasedTicketInfo.class);
                                // Only purchases with quantity left are kept. A purchase of 3 with
                                // 3 deleted is skipped, and one of 3 with 1 deleted is kept.
                                if(purchasedTicketInfo != null && purchasedTicketInfo.buy_quantity > purchasedTicketInfo.deleted_quantity) {
                                    List<PurchasedTicketInfo> purchasedTicketInfoList = purchasedTicketListMap.get(purchasedTicketInfo.event_id);
                                    if(purchasedTicketInfoList == null)
                                        purchasedTicketInfoList = new ArrayList<>();

                                    purchasedTicketInfoList.add(purchasedTicketInfo);
                                    purchasedTicketListMap.put(purchasedTicketInfo.event_id, purchasedTicketInfoList);
                                }
                            }
                            catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        // Events with no remaining purchases are written with an empty list.
                        for(String eventId : purchasedTicketListMap.keySet()) {
                            PaperUtils.setPurchasedTicketList(userId, eventId, purchasedTicketListMap.get(eventId));
                        }
                        if(app.mGetPurchasedTicketListListener != null)
                            app.mGetPurchasedTicketListListener.onComplete();
                    }
                });
    }

}
