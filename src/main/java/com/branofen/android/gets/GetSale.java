/*
 * Keeps local copies of an event's sales, paid transactions and withdrawals in step with
 * Firestore. Each method opens a live query filtered by event_id. Every snapshot it receives is
 * converted document by document into a fresh list, which replaces the stored list for that event
 * through PaperUtils before an App listener is told. A snapshot that arrives with an error is
 * ignored, so the previous stored list stays and no notice is sent. The returned
 * ListenerRegistration keeps the query alive until the caller removes it.
 */
package com.branofen.android.gets;

import com.branofen.android.App;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.structures.SaleInfo;
import com.branofen.android.structures.TransactionInfo;
import com.branofen.android.structures.WithdrawInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.List;

public class GetSale {

    /**
     * The callback runs once with the current results and again after every change, so the stored
     * list tracks the latest full result set: newest created_at first and, within the same
     * created_at, the higher ticket_number first.
     */
    public static ListenerRegistration getEventSaleListTask(App app, String eventId) {
        return app.mFirebaseFirestore.collection("sale").whereEqualTo("event_id", eventId).
                orderBy("created_at", Query.Direction.DESCENDING).orderBy("ticket_number", Query.Direction.DESCENDING).addSnapshotListener((documentSnapshots, e) -> {
                        if (e == null && documentSnapshots != null) {
                            List<SaleInfo> saleList = new ArrayList<>();
                            for (DocumentSnapshot documentSnapshot : documentSnapshots.getDocuments()) {
                                try {
                                    // A document that cannot be mapped to SaleInfo is logged and
                                    // skipped, so one bad record does not drop the rest of the
                                    // list.
                                    final SaleInfo saleInfo = documentSnapshot.toObject(SaleInfo.class);
                                    if (saleInfo != null) {
                                        saleList.add(saleInfo);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            PaperUtils.setEventSaleList(eventId, saleList);
                            if (app.mGetEventSaleListListener != null) {
                                app.mGetEventSaleListListener.onComplete();
                            }
                        }
        });
    }

    public static ListenerRegistration getEventTransactionListTask(App app, String eventId) {
        // Only transactions with is_paid true are fetched, and no orderBy is applied, so the
        // stored list keeps the order Firestore returns.
        return app.mFirebaseFirestore.collection("transaction").whereEqualTo("is_paid", true).whereEqualTo("event_id", eventId).addSnapshotListener((documentSnapshots, e) -> {
            if (e == null && documentSnapshots != null) {
                List<TransactionInfo> transactionList = new ArrayList<>();
                for (DocumentSnapshot documentSnapshot : documentSnapshots.getDocuments()) {
                    try {
                        final TransactionInfo transactionInfo = documentSnapshot.toObject(TransactionInfo.class);
                        if (transactionInfo != null) {
                            transactionList.add(transactionInfo);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                PaperUtils.setEventTransactionList(eventId, transactionList);
                if (app.mGetEventTransactionListListener != null) {
                    app.mGetEventTransactionListListener.onComplete();
                }
            }
        });
    }

    public static ListenerRegistration getEventWithdrawListTask(App app, String eventId) {
        return app.mFirebaseFirestore.collection("withdraw").whereEqualTo("event_id", eventId).addSnapshotListener((documentSnapshots, e) -> {
            if (e == null && documentSnapshots != null) {
                List<WithdrawInfo> withdrawList = new ArrayList<>();
                for (DocumentSnapshot documentSnapshot : documentSnapshots.getDocuments()) {
                    try {
                        final WithdrawInfo withdrawInfo = documentSnapshot.toObject(WithdrawInfo.class);
                        if (withdrawInfo != null) {
                            withdrawList.add(withdrawInfo);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                PaperUtils.setEventWithdrawList(eventId, withdrawList);
                // Completion is reported through mGetEventTransactionListListener, the same
                // callback the transaction task calls, so whoever listens there is told about both
                // lists.
                if (app.mGetEventTransactionListListener != null) {
                    app.mGetEventTransactionListListener.onComplete();
                }
            }
        });
    }
}
