/*
 * Retrofit call for a legacy FCM data-only send: the DataMessage becomes the JSON body, and the
 * reply maps to FCMResponse.
 */
package com.selmelor.Remote;

import com.selmelor.NotificationModel.DataMessage;
import com.selmelor.NotificationModel.FCMResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Legacy FCM send of a data-only message.
 */
public interface IFCMDataService {

    @Headers("Content-Type:application/json")
    @POST("fcm/send")
    Call<FCMResponse> sendDataMessage(@Body DataMessage body);
}
