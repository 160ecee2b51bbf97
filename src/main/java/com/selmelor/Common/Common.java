package com.selmelor.Common;

import com.selmelor.AnalyticsApplication;
import com.selmelor.Model.ParentUser;
import com.selmelor.Model.Teacher;
import com.selmelor.Remote.IFCMDataService;
import com.selmelor.Remote.IFCMNotificationWithDataService;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The signed-in teacher or parent, and the FCM send services. The services are built at each call
 * on the base URL of the system property fcm.url, so a changed property is used at once.
 */
public class Common {

    public static Teacher currentTeacher;

    /**
     * Empty until a parent signs in, so a mobile number check reads null instead of throwing.
     */
    public static ParentUser currentParent = new ParentUser();

    public static IFCMDataService getFCMService() {
        return getClient().create(IFCMDataService.class);
    }

    public static IFCMNotificationWithDataService getNotificationWithDataService() {
        return getClient().create(IFCMNotificationWithDataService.class);
    }

    /**
     * Adds "Authorization: key=..." only when the FCM_SERVER_KEY setting is present.
     */
    private static Retrofit getClient() {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder request = chain.request().newBuilder();
                if (!AnalyticsApplication.FCM_SERVER_KEY.isEmpty())
                    request.header("Authorization", "key=" + AnalyticsApplication.FCM_SERVER_KEY);
                return chain.proceed(request.build());
            }
        }).build();

        return new Retrofit.Builder()
                .baseUrl(System.getProperty("fcm.url", "https://fcm.googleapis.com/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
