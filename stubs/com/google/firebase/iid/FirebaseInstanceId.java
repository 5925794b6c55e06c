// Stand-in for Firebase Instance ID (com.google.firebase.iid, since removed from Firebase). No
// server issues a token, so there is none.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public String getToken() {
        return null;
    }
}
