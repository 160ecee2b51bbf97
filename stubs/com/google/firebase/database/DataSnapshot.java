// Stand-in for Firebase Realtime Database: an unchanging view of a node (children in query order for a query's snapshot).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public DataSnapshot child(String path) {
        DatabaseReference r = ref.child(path);
        return new DataSnapshot(r, Node.get(node, r.path.subList(ref.path.size(), r.path.size())));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public boolean exists() {
        return node != null;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> l = new ArrayList<>();
        if (node instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) node;
            List<String> keys = new ArrayList<>(m.keySet());
            if (!(node instanceof LinkedHashMap)) keys.sort(Node::keyCmp);
            for (String k : keys) l.add(new DataSnapshot(ref.child(k), m.get(k)));
        }
        return l;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Object getValue() {
        return Node.java(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.to(Node.java(node), valueType);
    }
}
