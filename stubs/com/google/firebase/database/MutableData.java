// Stand-in for Firebase Realtime Database: the value a transaction works on (a tree held in a box, and a path in it).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MutableData {
    private final Object[] box;
    private final List<String> path;

    MutableData(Object[] box, List<String> path) {
        this.box = box;
        this.path = path;
    }

    Object node() {
        return Node.get(box[0], path);
    }

    public Object getValue() {
        return Node.java(node());
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.to(getValue(), valueType);
    }

    public void setValue(Object value) {
        box[0] = Node.set(box[0], path, 0, Mapper.toNode(value));
    }

    public MutableData child(String path) {
        return new MutableData(box, Node.path(this.path, path));
    }

    public boolean hasChildren() {
        return node() instanceof Map;
    }

    public Iterable<MutableData> getChildren() {
        List<MutableData> l = new ArrayList<>();
        Object n = node();
        if (n instanceof Map) {
            List<String> keys = new ArrayList<>(((Map<String, ?>) n).keySet());
            keys.sort(Node::keyCmp);
            for (String k : keys) l.add(child(k));
        }
        return l;
    }
}
