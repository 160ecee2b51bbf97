// Stand-in for Firebase Realtime Database: one in-memory JSON tree per database, with its listeners. At first use a
// database loads its tree from the JSON file named by the system property "firebase.data": the file's top-level key
// "default" for getInstance(), and for getInstance(url) the URL's host up to its first dot; other keys are ignored.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    static final Object LOCK = new Object();
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    final String url;
    Object root;
    private final List<Query.Reg> regs = new ArrayList<>();

    private FirebaseDatabase(String name) {
        url = "https://" + name + ".firebaseio.com";
        String file = System.getProperty("firebase.data");
        if (file == null) return;
        try {
            String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            root = Node.json(new JSONObject(text).opt(name));
        } catch (Exception e) {
            throw new DatabaseException("Could not load " + file + ": " + e, e);
        }
    }

    public static FirebaseDatabase getInstance() {
        return named("default");
    }

    public static FirebaseDatabase getInstance(String url) {
        return named(url.replaceFirst("^[A-Za-z]+://", "").split("[./]")[0]);
    }

    private static FirebaseDatabase named(String name) {
        synchronized (LOCK) {
            FirebaseDatabase db = INSTANCES.get(name);
            if (db == null) INSTANCES.put(name, db = new FirebaseDatabase(name));
            return db;
        }
    }

    // For tests and runs: drops every tree, listener and instance; the next getInstance() loads again from firebase.data.
    public static void resetAll() {
        synchronized (LOCK) {
            for (FirebaseDatabase db : INSTANCES.values()) {
                for (Query.Reg r : db.regs) r.dead = true;
            }
            INSTANCES.clear();
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    void add(Query.Reg r) {
        synchronized (LOCK) {
            regs.add(r);
            r.attach(root);
        }
    }

    void remove(Query.Reg r) {
        synchronized (LOCK) {
            r.dead = true;
            regs.remove(r);
        }
    }

    void remove(List<String> path, Object listener) {
        synchronized (LOCK) {
            for (Iterator<Query.Reg> it = regs.iterator(); it.hasNext(); ) {
                Query.Reg r = it.next();
                if ((r.value == listener || r.child == listener) && r.q.path.equals(path)) {
                    r.dead = true;
                    it.remove();
                }
            }
        }
    }

    // Writes each value at its path under ref (keys may hold slashes) in one step, then raises events and completes.
    Task<Void> update(DatabaseReference ref, Map<String, Object> values, DatabaseReference.CompletionListener listener) {
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        synchronized (LOCK) {
            Object next = root;
            for (Map.Entry<String, Object> e : values.entrySet())
                next = Node.set(next, Node.path(ref.path, e.getKey()), 0, Mapper.toNode(e.getValue()));
            commit(next);
        }
        post(() -> {
            done.setResult(null);
            if (listener != null) listener.onComplete(null, ref);
        });
        return done.getTask();
    }

    void commit(Object next) {
        Object old = root;
        root = next;
        for (Query.Reg r : new ArrayList<>(regs)) r.update(old, next);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
