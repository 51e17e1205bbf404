// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid), which no registry serves:
// no token until one is set (by a test, in place of Firebase's server).
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
