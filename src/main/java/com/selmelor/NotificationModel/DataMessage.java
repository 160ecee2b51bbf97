package com.selmelor.NotificationModel;

import java.util.Map;

/**
 * Legacy FCM data-only message. Gson writes the fields as the JSON keys "to" and "data".
 */
public class DataMessage {
    private String to;
    private Map<String, String> data;

    public DataMessage(String to, Map<String, String> data) {
        this.to = to;
        this.data = data;
    }
}
