// Stand-in for Firebase Auth: an account kept in memory by FirebaseAuth.
package com.google.firebase.auth;

public class FirebaseUser {
    final String uid, email, phoneNumber;
    final String password;

    FirebaseUser(String uid, String email, String password, String phoneNumber) {
        this.uid = uid;
        this.email = email;
        this.password = password;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
