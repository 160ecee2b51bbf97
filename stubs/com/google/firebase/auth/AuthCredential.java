// Stand-in for Firebase Auth: a credential handed to signInWithCredential.
package com.google.firebase.auth;

public abstract class AuthCredential {
}
