// Stand-in for Firebase Realtime Database: transaction handler and its result.
package com.google.firebase.database;

public class Transaction {
    public static Result success(MutableData data) {
        return new Result(true, data.node());
    }

    public static Result abort() {
        return new Result(false, null);
    }

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;
        final Object node;

        Result(boolean success, Object node) {
            this.success = success;
            this.node = node;
        }
    }
}
