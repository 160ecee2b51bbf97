package com.selmelor.NotificationModel;

import java.util.Map;

/**
 * Legacy FCM message with a notification and a data part. Gson writes the fields as the JSON keys
 * "to", "notification" and "data".
 */
public class NotificationWithDataMessage {
    private String to;
    private Map<String, String> notification;
    private Map<String, String> data;

    public NotificationWithDataMessage(String to, Map<String, String> notification, Map<String, String> data) {
        this.to = to;
        this.notification = notification;
        this.data = data;
    }
}
