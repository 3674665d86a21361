// Stand-in for Cloud Firestore's Query (not served here): filters, ordering, a cursor and a limit over the documents
// of one collection (or of every collection with one id, for a collection group) in FirebaseFirestore's store.
package com.google.firebase.firestore;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    final String mPath;
    private final String mGroup;
    private final List<Object[]> mFilters = new ArrayList<>();
    private final List<Object[]> mOrders = new ArrayList<>();
    private long mLimit = 0;
    private DocumentSnapshot mStartAfter = null;

    Query(String path, String group) {
        mPath = path;
        mGroup = group;
    }

    private Query copy() {
        Query q = new Query(mPath, mGroup);
        q.mFilters.addAll(mFilters);
        q.mOrders.addAll(mOrders);
        q.mLimit = mLimit;
        q.mStartAfter = mStartAfter;
        return q;
    }

    private Query where(String field, String op, Object value) {
        Query q = copy();
        q.mFilters.add(new Object[]{field, op, FirebaseFirestore.plain(value)});
        return q;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, ">", value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, ">=", value);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, "<", value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, "<=", value);
    }

    public Query whereArrayContains(String field, Object value) {
        return where(field, "array-contains", value);
    }

    /**
     * An empty list, here and in whereIn, matches no document; Firestore rejects an empty list for
     * these filters with IllegalArgumentException.
     */
    public Query whereArrayContainsAny(String field, List<?> values) {
        return where(field, "array-contains-any", values);
    }

    public Query whereIn(String field, List<?> values) {
        return where(field, "in", values);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.mOrders.add(new Object[]{field, direction});
        return q;
    }

    /**
     * A limit of zero or less means no limit here; Firestore rejects a limit that is not positive
     * with IllegalArgumentException.
     */
    public Query limit(long limit) {
        Query q = copy();
        q.mLimit = limit;
        return q;
    }

    /**
     * A snapshot of a missing document is ignored here, so no documents are skipped; Firestore
     * rejects such a snapshot with IllegalArgumentException.
     */
    public Query startAfter(DocumentSnapshot snapshot) {
        Query q = copy();
        q.mStartAfter = snapshot;
        return q;
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> docs = run();
        return Tasks.forResult(new QuerySnapshot(docs, DocumentChange.diff(new ArrayList<>(), docs)));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return FirebaseFirestore.watch(this, null, listener);
    }

    // Like the one above, but removed when the activity stops.
    public ListenerRegistration addSnapshotListener(Activity activity, EventListener<QuerySnapshot> listener) {
        return stopWith(activity, addSnapshotListener(listener));
    }

    /**
     * An activity that is not a LifecycleOwner keeps its listener here until remove is called;
     * Firestore stops the listener on onStop for any activity.
     */
    static ListenerRegistration stopWith(Activity activity, ListenerRegistration registration) {
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                if (event == Lifecycle.Event.ON_STOP) registration.remove();
            });
        }
        return registration;
    }

    // The matching documents in query order.
    List<DocumentSnapshot> run() {
        List<DocumentSnapshot> docs = new ArrayList<>();
        synchronized (FirebaseFirestore.STORE) {
            for (Map.Entry<String, Map<String, Object>> e : FirebaseFirestore.STORE.entrySet()) {
                String parent = e.getKey().substring(0, e.getKey().lastIndexOf('/'));
                boolean inside = mPath != null ? parent.equals(mPath) : parent.substring(parent.lastIndexOf('/') + 1).equals(mGroup);
                if (inside && matches(e.getValue())) docs.add(new DocumentSnapshot(new DocumentReference(e.getKey()), e.getValue()));
            }
        }
        // An inequality filter orders by its field when no order is given; documents without an ordered field drop out.
        List<Object[]> orders = new ArrayList<>(mOrders);
        for (Object[] f : mFilters) {
            if (orders.isEmpty() && ((String) f[1]).matches("[<>]=?")) orders.add(new Object[]{f[0], Direction.ASCENDING});
        }
        for (Object[] o : orders) docs.removeIf(d -> FirebaseFirestore.field(d.mData, (String) o[0]) == FirebaseFirestore.NONE);
        boolean lastDescending = !orders.isEmpty() && orders.get(orders.size() - 1)[1] == Direction.DESCENDING;
        Comparator<DocumentSnapshot> order = (a, b) -> {
            for (Object[] o : orders) {
                int c = FirebaseFirestore.compare(FirebaseFirestore.field(a.mData, (String) o[0]), FirebaseFirestore.field(b.mData, (String) o[0]));
                if (c != 0) return o[1] == Direction.DESCENDING ? -c : c;
            }
            int c = a.mRef.mPath.compareTo(b.mRef.mPath);
            return lastDescending ? -c : c;
        };
        docs.sort(order);
        if (mStartAfter != null && mStartAfter.mData != null) docs.removeIf(d -> order.compare(d, mStartAfter) <= 0);
        return mLimit > 0 && docs.size() > mLimit ? new ArrayList<>(docs.subList(0, (int) mLimit)) : docs;
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] f : mFilters) {
            Object v = FirebaseFirestore.field(data, (String) f[0]);
            if (v == FirebaseFirestore.NONE || !test((String) f[1], v, f[2])) return false;
        }
        return true;
    }

    private static boolean test(String op, Object v, Object x) {
        switch (op) {
            case "==":
                return FirebaseFirestore.same(v, x);
            case "array-contains":
                return v instanceof List && ((List<?>) v).stream().anyMatch(e -> FirebaseFirestore.same(e, x));
            case "array-contains-any":
                return v instanceof List && ((List<?>) x).stream().anyMatch(y -> test("array-contains", v, y));
            case "in":
                return ((List<?>) x).stream().anyMatch(y -> FirebaseFirestore.same(v, y));
            default:
                if (FirebaseFirestore.rank(v) != FirebaseFirestore.rank(x)) return false;
                int c = FirebaseFirestore.compare(v, x);
                return op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
        }
    }
}
