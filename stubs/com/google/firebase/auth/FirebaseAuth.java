// Stand-in for Firebase Auth: email, anonymous and phone sign-in against accounts kept in memory,
// seeded from the "_auth" array of the JSON file named by the system property firebase.data.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    static final SecureRandom RANDOM = new SecureRandom();
    private static final List<FirebaseUser> users = new ArrayList<>();
    private static FirebaseUser current;
    private static boolean seeded;
    private static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";

    public static FirebaseAuth getInstance() {
        if (!seeded) {
            seeded = true;
            String path = System.getProperty("firebase.data");
            if (path != null) {
                try {
                    JSONArray a = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8")).optJSONArray("_auth");
                    for (int i = 0; a != null && i < a.length(); i++) {
                        JSONObject o = a.getJSONObject(i);
                        String email = o.optString("email", null);
                        users.add(new FirebaseUser(o.optString("uid", newId()), email == null ? null : email.toLowerCase(),
                                o.optString("password", null), o.optString("phoneNumber", null)));
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read accounts from " + path, e);
                }
            }
        }
        return INSTANCE;
    }

    /** For tests and runs: forgets every account and the signed-in user (the seed file is read again on next use). */
    public static void resetAll() {
        users.clear();
        current = null;
        seeded = false;
        PhoneAuthProvider.sent.clear();
    }

    static String newId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 28; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }

    private static FirebaseUser find(String email, String phone) {
        for (FirebaseUser u : users)
            if (email != null && email.equals(u.email) || phone != null && phone.equals(u.phoneNumber)) return u;
        return null;
    }

    private static Task<AuthResult> signIn(FirebaseUser user) {
        current = user;
        return Tasks.forResult(() -> user);
    }

    private static Task<AuthResult> fail(String message) {
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException(message));
    }

    public FirebaseUser getCurrentUser() {
        return current;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        email = email.toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return fail("The email address is badly formatted.");
        // Real Firebase raises FirebaseAuthWeakPasswordException here, a subclass of the
        // invalid-credentials error this stub gives.
        if (password.length() < 6)
            return fail("The given password is invalid. [ Password should be at least 6 characters ]");
        if (find(email, null) != null)
            return Tasks.forException(new FirebaseAuthUserCollisionException("The email address is already in use by another account."));
        FirebaseUser user = new FirebaseUser(newId(), email, password, null);
        users.add(user);
        return signIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = find(email.toLowerCase(), null);
        // An unknown email gives the base FirebaseAuthException here; Firebase raises
        // FirebaseAuthInvalidUserException, so catch blocks for that subclass never run against
        // this stub (same in sendPasswordResetEmail).
        if (user == null)
            return Tasks.forException(new FirebaseAuthException(NO_USER));
        if (!password.equals(user.password))
            return fail("The password is invalid or the user does not have a password.");
        return signIn(user);
    }

    public Task<AuthResult> signInAnonymously() {
        // Each call makes a new account, whereas Firebase returns the current user when an
        // anonymous one is already signed in.
        FirebaseUser user = new FirebaseUser(newId(), null, null, null);
        users.add(user);
        return signIn(user);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        PhoneAuthCredential c = (PhoneAuthCredential) credential;
        String[] sent = PhoneAuthProvider.sent.get(c.verificationId);
        if (sent == null)
            return fail("The verification ID used to create the phone auth credential is invalid.");
        if (!sent[1].equals(c.code))
            return fail("The sms verification code used to create the phone auth credential is invalid.");
        FirebaseUser user = find(null, sent[0]);
        if (user == null) {
            user = new FirebaseUser(newId(), null, null, sent[0]);
            users.add(user);
        }
        return signIn(user);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (find(email.toLowerCase(), null) == null)
            return Tasks.forException(new FirebaseAuthException(NO_USER));
        return Tasks.forResult(null);
    }

    public void signOut() {
        current = null;
    }
}
