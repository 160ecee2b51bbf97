// Stand-in for Firebase Realtime Database: a location with ordering, range and limit over the in-memory tree, and the
// listeners on it. Events are worked out at each write and posted to the main looper, as Firebase delivers them.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    // null orders by key; otherwise the child path to order by (empty: the child's own value).
    private List<String> order;
    private Object[] start, end;
    private int limit;
    private boolean limitLast;

    Query(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.order = order;
        q.start = start;
        q.end = end;
        q.limit = limit;
        q.limitLast = limitLast;
        return q;
    }

    public Query orderByChild(String childPath) {
        // Setting an order again replaces the earlier one, where Firebase throws when a second
        // orderBy call is made on a query.
        Query q = copy();
        q.order = Node.path(Collections.<String>emptyList(), childPath);
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.order = null;
        return q;
    }

    public Query orderByValue() {
        Query q = copy();
        q.order = Collections.emptyList();
        return q;
    }

    public Query startAt(String value) {
        return bound(true, value, null);
    }

    public Query startAt(double value) {
        return bound(true, value, null);
    }

    public Query startAt(boolean value) {
        return bound(true, value, null);
    }

    public Query startAt(String value, String key) {
        return bound(true, value, key);
    }

    public Query endAt(String value) {
        return bound(false, value, null);
    }

    public Query endAt(double value) {
        return bound(false, value, null);
    }

    public Query endAt(boolean value) {
        return bound(false, value, null);
    }

    public Query equalTo(String value) {
        return bound(true, value, null).bound(false, value, null);
    }

    public Query equalTo(double value) {
        return bound(true, value, null).bound(false, value, null);
    }

    public Query equalTo(boolean value) {
        return bound(true, value, null).bound(false, value, null);
    }

    public Query limitToFirst(int limit) {
        return limit(limit, false);
    }

    public Query limitToLast(int limit) {
        return limit(limit, true);
    }

    private Query limit(int n, boolean last) {
        if (n <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        // A second limit replaces the first, where Firebase throws when a limit is set on a query
        // that already has one.
        Query q = copy();
        q.limit = n;
        q.limitLast = last;
        return q;
    }

    private Query bound(boolean isStart, Object value, String key) {
        Query q = copy();
        // A later bound on the same side replaces the earlier one, where Firebase throws if
        // startAt, endAt or equalTo is called twice.
        if (isStart) q.start = new Object[]{value, key};
        else q.end = new Object[]{value, key};
        return q;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.add(new Reg(this, listener, null, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.add(new Reg(this, listener, null, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.add(new Reg(this, null, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.remove(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.remove(path, listener);
    }

    public Task<DataSnapshot> get() {
        synchronized (FirebaseDatabase.LOCK) {
            // The task is already complete and holds the in-memory value, where Firebase fetches
            // from the server and completes later.
            return Tasks.forResult(new DataSnapshot(getRef(), view(db.root, false)));
        }
    }

    /**
     * Does nothing, where Firebase keeps this location's data cached and up to date.
     */
    public void keepSynced(boolean keepSynced) {
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    // What the query sees: the node itself for a plain location, else its matching children in query order.
    @SuppressWarnings("unchecked")
    Object view(Object root, boolean children) {
        Object node = Node.get(root, path);
        if (!children && order == null && start == null && end == null && limit == 0) return node;
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        if (node instanceof Map) {
            List<Map.Entry<String, Object>> es = new ArrayList<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet())
                if ((start == null || cmp(e, start) >= 0) && (end == null || cmp(e, end) <= 0)) es.add(e);
            Collections.sort(es, (a, b) -> {
                int c = order == null ? 0 : Node.cmp(Node.get(a.getValue(), order), Node.get(b.getValue(), order));
                return c != 0 ? c : Node.keyCmp(a.getKey(), b.getKey());
            });
            int from = limit > 0 && limitLast ? Math.max(0, es.size() - limit) : 0;
            int to = limit > 0 && !limitLast ? Math.min(es.size(), limit) : es.size();
            for (Map.Entry<String, Object> e : es.subList(from, to)) out.put(e.getKey(), e.getValue());
        }
        return children || !out.isEmpty() ? out : null;
    }

    private int cmp(Map.Entry<String, Object> e, Object[] bound) {
        // Under orderByKey a number or boolean bound is compared as its string form, so
        // startAt(1.0) starts at key "1.0". Firebase throws for such bounds with orderByKey.
        int c = order == null ? Node.keyCmp(e.getKey(), String.valueOf(bound[0])) : Node.cmp(Node.get(e.getValue(), order), bound[0]);
        return c != 0 || bound[1] == null ? c : Node.keyCmp(e.getKey(), (String) bound[1]);
    }

    // One listener on one query; dead once removed, so events already posted are not delivered.
    static final class Reg {
        final Query q;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean once;
        Object last;
        boolean dead;

        Reg(Query q, ValueEventListener value, ChildEventListener child, boolean once) {
            this.q = q;
            this.value = value;
            this.child = child;
            this.once = once;
        }

        @SuppressWarnings("unchecked")
        void attach(Object root) {
            last = q.view(root, child != null);
            if (child == null) fireValue(last);
            else diff(Collections.<String, Object>emptyMap(), (Map<String, Object>) last);
        }

        @SuppressWarnings("unchecked")
        void update(Object oldRoot, Object newRoot) {
            if (once || Node.get(oldRoot, q.path) == Node.get(newRoot, q.path)) return;
            Object now = q.view(newRoot, child != null);
            if (child != null) diff((Map<String, Object>) last, (Map<String, Object>) now);
            else if (!Objects.equals(last, now)) fireValue(now);
            last = now;
        }

        private void fireValue(Object view) {
            DataSnapshot s = new DataSnapshot(q.getRef(), view);
            post(() -> {
                if (once) q.db.remove(this);
                value.onDataChange(s);
            });
        }

        // Removals, then moves of children whose order value changed, then additions, then changes; each with the
        // previous child at that point, so a list kept by applying them in turn ends in query order.
        private void diff(Map<String, Object> old, Map<String, Object> now) {
            DatabaseReference ref = q.getRef();
            for (Map.Entry<String, Object> e : old.entrySet()) {
                DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                if (!now.containsKey(e.getKey())) post(() -> child.onChildRemoved(s));
            }
            for (int pass = 0; pass < 3; pass++) {
                String prev = null;
                for (Map.Entry<String, Object> e : now.entrySet()) {
                    String k = e.getKey(), p = prev;
                    DataSnapshot s = new DataSnapshot(ref.child(k), e.getValue());
                    boolean had = old.containsKey(k);
                    if (pass == 0 && had && q.order != null && !Objects.equals(Node.get(old.get(k), q.order), Node.get(e.getValue(), q.order)))
                        post(() -> child.onChildMoved(s, p));
                    else if (pass == 1 && !had) post(() -> child.onChildAdded(s, p));
                    else if (pass == 2 && had && !Objects.equals(old.get(k), e.getValue())) post(() -> child.onChildChanged(s, p));
                    if (pass > 0 || had) prev = k;
                }
            }
        }

        private void post(Runnable r) {
            FirebaseDatabase.post(() -> {
                if (!dead) r.run();
            });
        }
    }
}
