package com.selmelor.Model;

import java.text.DateFormat;
import java.util.Date;

/**
 * A chat message under Private_Messages/<studentId>/messages/<key>. time is ServerValue.TIMESTAMP
 * when sending (stored as epoch milliseconds), or the already formatted text when a message is
 * read back for display.
 */
public class PrivateMessage {
    private String key;
    private String sendFrom;
    private Object time;
    private String message;
    private Boolean seen;
    private String senderUid;
    private String sendBy;

    public PrivateMessage(String sendFrom) {
        this.sendFrom = sendFrom;
    }

    public PrivateMessage(String key, String sendFrom, Object time, String message, Boolean seen, String senderUid, String sendBy) {
        this.key = key;
        this.sendFrom = sendFrom;
        this.time = time;
        this.message = message;
        this.seen = seen;
        this.senderUid = senderUid;
        this.sendBy = sendBy;
    }

    public String getKey() {
        return key;
    }

    public String getSendFrom() {
        return sendFrom;
    }

    public Object getTime() {
        return time;
    }

    /**
     * Epoch milliseconds formatted as date and time, formatted text as it is, otherwise null (so a
     * message being sent stores no date child).
     */
    public String getDate() {
        if (time instanceof Long)
            return DateFormat.getDateTimeInstance().format(new Date((Long) time));
        return time instanceof String ? (String) time : null;
    }

    public String getMessage() {
        return message;
    }

    /**
     * A message without a seen flag counts as not seen.
     */
    public boolean getSeen() {
        return seen != null && seen;
    }

    public String getSenderUid() {
        return senderUid;
    }

    public String getSendBy() {
        return sendBy;
    }
}
