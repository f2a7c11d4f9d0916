// Stand-in for Firebase Cloud Messaging's FirebaseInstanceId (Google's push service, not to be had
// here): only the members the app calls, plus setToken for the host's side.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The push token, or null until the push service has handed one in. */
    public String getToken() {
        return token;
    }

    /** The push service's side: hands in a new token (null takes it back). */
    public void setToken(String token) {
        this.token = token;
    }
}
