// Stand-in for the class of Firebase's push client (firebase-iid), whose versions on Maven Central
// are built on AndroidX, not on the app's support library: the device's push token, made on this
// device once for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
