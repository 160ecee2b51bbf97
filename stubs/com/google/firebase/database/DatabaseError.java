// Stand-in for Firebase Realtime Database: an error given to listeners and completion callbacks.
package com.google.firebase.database;

public class DatabaseError {
    public static final int MAX_RETRIES = -8;
    public static final int UNKNOWN_ERROR = -999;

    private final int code;
    private final String message;
    private final String details;

    DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public static DatabaseError fromStatus(String status, String reason, String details) {
        // Every status becomes UNKNOWN_ERROR; Firebase maps known statuses such as
        // permission_denied to their own codes.
        return new DatabaseError(UNKNOWN_ERROR, reason != null ? reason : status, details);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
