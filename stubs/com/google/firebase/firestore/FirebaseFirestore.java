// Stand-in for Cloud Firestore (not served here): one in-memory database of the app process. Documents are kept in
// STORE by full path ("coll/doc/sub/doc") as maps of plain values (String, Long, Double, Boolean, Timestamp, GeoPoint,
// List, Map). Every Task is already complete when returned; the store is locked on STORE; snapshot listeners are
// told on the main thread.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.Timestamp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;

public class FirebaseFirestore {

    static final TreeMap<String, Map<String, Object>> STORE = new TreeMap<>();
    static final Object NONE = new Object();
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final List<Watch> WATCHES = new ArrayList<>();
    private static final String TS = "__timestamp", GEO = "__geopoint";
    static final Gson GSON = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues()
            .registerTypeAdapter(Timestamp.class, new Marker<Timestamp>(TS, t -> new double[]{t.getSeconds(), t.getNanoseconds()},
                    p -> new Timestamp((long) p[0], (int) p[1])))
            .registerTypeAdapter(Date.class, new Marker<Date>(TS, d -> new double[]{Math.floorDiv(d.getTime(), 1000L),
                    Math.floorMod(d.getTime(), 1000L) * 1000000.0}, p -> new Date((long) p[0] * 1000 + (long) p[1] / 1000000)))
            .registerTypeAdapter(GeoPoint.class, new Marker<GeoPoint>(GEO, g -> new double[]{g.getLatitude(), g.getLongitude()},
                    p -> new GeoPoint(p[0], p[1])))
            .create();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        // Settings only tune a cache, which this in-memory store has not.
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }

    public Query collectionGroup(String collectionId) {
        return new Query(null, collectionId);
    }

    // Writes (data null deletes) and tells every listener whose result changed.
    static void write(String path, Map<String, Object> data) {
        synchronized (STORE) {
            if (data == null) STORE.remove(path);
            else STORE.put(path, data);
            for (Watch w : WATCHES) w.check();
        }
    }

    static Map<String, Object> read(String path) {
        synchronized (STORE) {
            return STORE.get(path);
        }
    }

    static ListenerRegistration watch(Query query, DocumentReference doc, EventListener<?> listener) {
        Watch w = new Watch(query, doc, listener);
        synchronized (STORE) {
            WATCHES.add(w);
            w.check();
        }
        return w;
    }

    static void unwatch(Watch w) {
        synchronized (STORE) {
            WATCHES.remove(w);
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // A value as the store keeps it: app objects, Integer, Float, Date... become plain values through Gson.
    static Object plain(Object value) {
        return fromTree(GSON.toJsonTree(value));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> plainMap(Object data) {
        Object v = plain(data);
        if (!(v instanceof Map)) throw new IllegalArgumentException("Document data must be a map or an object: " + data);
        return (Map<String, Object>) v;
    }

    private static Object fromTree(JsonElement e) {
        if (e.isJsonNull()) return null;
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) list.add(fromTree(x));
            return list;
        }
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.size() == 1 && o.has(TS)) return GSON.fromJson(o, Timestamp.class);
            if (o.size() == 1 && o.has(GEO)) return GSON.fromJson(o, GeoPoint.class);
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> x : o.entrySet()) map.put(x.getKey(), fromTree(x.getValue()));
            return map;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        try {
            return Long.parseLong(p.getAsString());
        } catch (NumberFormatException notWhole) {
            return p.getAsDouble();
        }
    }

    // The value at a dotted field path, or NONE when the document has no such field.
    @SuppressWarnings("unchecked")
    static Object field(Map<String, Object> data, String path) {
        Object v = data;
        for (String key : path.split("\\.")) {
            if (!(v instanceof Map) || !((Map<String, Object>) v).containsKey(key)) return NONE;
            v = ((Map<String, Object>) v).get(key);
        }
        return v;
    }

    // Firestore's order of values: null < booleans < numbers < timestamps < strings < geopoints < arrays < maps.
    static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof GeoPoint) return 5;
        return v instanceof List ? 6 : 7;
    }

    /**
     * Maps compare here by their toString text, strings by UTF-16 order, and NaN sorts after every
     * other number; Firestore orders maps key by key, strings by UTF-8 bytes, and puts NaN before
     * all other numbers.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        int r = rank(a) - rank(b);
        if (r != 0 || a == null) return r;
        if (a instanceof Number) {
            return a instanceof Long && b instanceof Long ? Long.compare((Long) a, (Long) b)
                    : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof List) {
            List<?> x = (List<?>) a, y = (List<?>) b;
            for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
                int c = compare(x.get(i), y.get(i));
                if (c != 0) return c;
            }
            return x.size() - y.size();
        }
        if (a instanceof Comparable) return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    static boolean same(Object a, Object b) {
        return rank(a) == rank(b) && compare(a, b) == 0;
    }

    // One snapshot listener: re-runs its query or reads its document on every write and reports what changed.
    static final class Watch implements ListenerRegistration {
        private final Query mQuery;
        private final DocumentReference mDoc;
        @SuppressWarnings("rawtypes")
        private final EventListener mListener;
        private List<DocumentSnapshot> mLast = null;
        private volatile boolean mRemoved;

        Watch(Query query, DocumentReference doc, EventListener<?> listener) {
            mQuery = query;
            mDoc = doc;
            mListener = listener;
        }

        @SuppressWarnings("unchecked")
        void check() {
            Object value;
            if (mDoc != null) {
                DocumentSnapshot s = mDoc.snapshot();
                if (mLast != null && Objects.equals(mLast.get(0).mData, s.mData)) return;
                mLast = new ArrayList<>();
                mLast.add(s);
                value = s;
            } else {
                List<DocumentSnapshot> now = mQuery.run();
                List<DocumentChange> changes = DocumentChange.diff(mLast == null ? new ArrayList<>() : mLast, now);
                if (mLast != null && changes.isEmpty()) return;
                mLast = now;
                value = new QuerySnapshot(now, changes);
            }
            post(() -> {
                // The error argument is always null here; Firestore passes a
                // FirebaseFirestoreException when a listen fails.
                if (!mRemoved) mListener.onEvent(value, null);
            });
        }

        @Override
        public void remove() {
            mRemoved = true;
            unwatch(this);
        }
    }

    // Writes Timestamp, Date and GeoPoint as a one-key object {key: [a, b]} that fromTree turns back into the value.
    private static final class Marker<T> extends TypeAdapter<T> {
        private final String mKey;
        private final Function<T, double[]> mParts;
        private final Function<double[], T> mMake;

        Marker(String key, Function<T, double[]> parts, Function<double[], T> make) {
            mKey = key;
            mParts = parts;
            mMake = make;
        }

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            double[] p = mParts.apply(value);
            out.beginObject().name(mKey).beginArray().value(p[0]).value(p[1]).endArray().endObject();
        }

        @Override
        public T read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            in.beginObject();
            in.nextName();
            in.beginArray();
            double[] p = {in.nextDouble(), in.nextDouble()};
            in.endArray();
            in.endObject();
            return mMake.apply(p);
        }
    }
}
