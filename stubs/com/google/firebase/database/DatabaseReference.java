// Stand-in for Firebase Realtime Database: a location in the in-memory tree, with writes, push ids and transactions.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, Node.path(path, pathString));
    }

    public DatabaseReference push() {
        return child(Node.pushId());
    }

    public Task<Void> setValue(Object value) {
        return db.update(this, Collections.singletonMap("", value), null);
    }

    public void setValue(Object value, CompletionListener listener) {
        db.update(this, Collections.singletonMap("", value), listener);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        return db.update(this, update, null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    // Runs doTransaction on the main looper with the current value; retried if the value changed meanwhile.
    public void runTransaction(Transaction.Handler handler) {
        FirebaseDatabase.post(() -> {
            // Firebase calls doTransaction on a background thread rather than the main one used
            // here.
            for (int i = 0; i < 25; i++) {
                Object current;
                synchronized (FirebaseDatabase.LOCK) {
                    current = Node.get(db.root, path);
                }
                MutableData data = new MutableData(new Object[]{current}, Collections.<String>emptyList());
                Transaction.Result result = handler.doTransaction(data);
                Object node;
                synchronized (FirebaseDatabase.LOCK) {
                    if (result.success && !Objects.equals(Node.get(db.root, path), current)) continue;
                    node = result.success ? result.node : current;
                    if (result.success) db.commit(Node.set(db.root, path, 0, node));
                }
                DataSnapshot snapshot = new DataSnapshot(this, node);
                FirebaseDatabase.post(() -> handler.onComplete(null, result.success, snapshot));
                return;
            }
            handler.onComplete(new DatabaseError(DatabaseError.MAX_RETRIES, "The transaction had too many retries", ""), false, null);
        });
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(db, path.subList(0, path.size() - 1));
    }

    public DatabaseReference getRoot() {
        return db.getReference();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(db.url);
        // Keys are appended raw; Firebase URL-encodes each one, so a key with spaces or symbols
        // prints differently there.
        for (String k : path) b.append('/').append(k);
        return path.isEmpty() ? b.append('/').toString() : b.toString();
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
