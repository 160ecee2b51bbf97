package com.selmelor.Remote;

import com.selmelor.NotificationModel.FCMResponse;
import com.selmelor.NotificationModel.NotificationWithDataMessage;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Legacy FCM send of a message with both a notification and a data part.
 */
public interface IFCMNotificationWithDataService {

    @Headers("Content-Type:application/json")
    @POST("fcm/send")
    Call<FCMResponse> sendNotification(@Body NotificationWithDataMessage body);
}
