// Stand-in for Firebase Instance ID: one random FCM token per JVM run.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String TOKEN = token();

    private static String token() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        SecureRandom r = new SecureRandom();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 163; i++) b.append(i == 11 ? ':' : chars.charAt(r.nextInt(chars.length())));
        return b.toString();
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(() -> TOKEN);
    }

    /**
     * Gives the token at once, where Firebase's getToken may return null until a token is ready.
     */
    public String getToken() {
        return TOKEN;
    }
}
