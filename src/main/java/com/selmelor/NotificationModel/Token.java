package com.selmelor.NotificationModel;

/**
 * A device's FCM registration token, stored under FCM_Tokens/<uid>.
 */
public class Token {
    private String token;

    public Token() {

    }

    public Token(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
