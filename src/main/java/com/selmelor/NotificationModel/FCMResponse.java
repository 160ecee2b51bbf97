package com.selmelor.NotificationModel;

/**
 * Body of a legacy FCM send response; success counts the messages delivered.
 */
public class FCMResponse {
    public int success;
}
