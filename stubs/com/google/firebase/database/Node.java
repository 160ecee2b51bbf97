// Stand-in for Firebase Realtime Database: the JSON tree (HashMaps never changed once built, and String/Long/Double/Boolean leaves),
// its paths, Firebase's ordering of keys and values, the value form getValue() returns, and push ids.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class Node {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] lastRand = new int[12];
    private static long lastPushTime;

    private Node() {
    }

    static Object get(Object node, List<String> path) {
        for (String k : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(k);
        }
        return node;
    }

    // Copy-on-write: only the maps along the path are copied, so untouched subtrees keep their identity.
    // A map left without children is dropped, as Firebase drops empty nodes.
    @SuppressWarnings("unchecked")
    static Object set(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> m = node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
        Object child = m.get(path.get(i)), next = set(child, path, i + 1, value);
        if (next == child) return node;
        Map<String, Object> copy = new HashMap<>(m);
        put(copy, path.get(i), next);
        return copy.isEmpty() ? null : copy;
    }

    static void put(Map<String, Object> m, String key, Object value) {
        if (value == null) m.remove(key);
        else m.put(key, value);
    }

    static List<String> path(List<String> base, String path) {
        List<String> p = new ArrayList<>(base);
        for (String k : path.split("/")) if (!k.isEmpty()) p.add(key(k));
        return p;
    }

    static String key(String k) {
        if (k.matches(".*[/.#$\\[\\]].*"))
            throw new DatabaseException("Invalid key: " + k + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
        return k;
    }

    // Whole numbers are kept as Long, others as Double.
    static Object num(Number n) {
        if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte) return n.longValue();
        double d = n.doubleValue();
        return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
    }

    static Object json(Object j) throws JSONException {
        Map<String, Object> m = new HashMap<>();
        if (j instanceof JSONObject) {
            JSONObject o = (JSONObject) j;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                put(m, k, json(o.get(k)));
            }
        } else if (j instanceof JSONArray) {
            JSONArray a = (JSONArray) j;
            for (int i = 0; i < a.length(); i++) put(m, String.valueOf(i), json(a.get(i)));
        } else {
            return j == JSONObject.NULL ? null : j instanceof Number ? num((Number) j) : j;
        }
        return m.isEmpty() ? null : m;
    }

    // The value getValue() returns: a fresh Map, or a List when the keys are 0..n ints with few gaps (Firebase's rule).
    @SuppressWarnings("unchecked")
    static Object java(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> m = new HashMap<>();
        boolean ints = true;
        int max = 0;
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            m.put(e.getKey(), java(e.getValue()));
            Integer k = intKey(e.getKey());
            if (k == null || k < 0) ints = false;
            else max = Math.max(max, k);
        }
        if (!ints || max >= 2 * m.size()) return m;
        List<Object> list = new ArrayList<>();
        for (int i = 0; i <= max; i++) list.add(m.get(String.valueOf(i)));
        return list;
    }

    static Integer intKey(String k) {
        if (!k.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long l = Long.parseLong(k);
        return l < Integer.MIN_VALUE || l > Integer.MAX_VALUE ? null : (int) l;
    }

    // Keys that are 32-bit ints come first, in numeric order; then the other keys as strings.
    static int keyCmp(String a, String b) {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null && !x.equals(y)) return x.compareTo(y);
        return x != null && y == null ? -1 : x == null && y != null ? 1 : a.compareTo(b);
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? ((Boolean) v ? 2 : 1) : v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    // null, false, true, numbers, strings, then objects (which tie).
    static int cmp(Object a, Object b) {
        int ra = rank(a), c = Integer.compare(ra, rank(b));
        if (c != 0 || ra < 3 || ra == 5) return c;
        return ra == 3 ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) : ((String) a).compareTo((String) b);
    }

    // 8 characters of time, then 12 random ones (counted up within the same millisecond), so keys sort in creation order.
    static synchronized String pushId() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] c = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) c[i] = PUSH_CHARS.charAt((int) (now % 64));
        if (!sameTime) {
            for (int i = 0; i < 12; i++) lastRand[i] = RANDOM.nextInt(64);
        } else {
            int i = 11;
            for (; i >= 0 && lastRand[i] == 63; i--) lastRand[i] = 0;
            lastRand[i]++;
        }
        for (int i = 0; i < 12; i++) c[8 + i] = PUSH_CHARS.charAt(lastRand[i]);
        return new String(c);
    }
}
