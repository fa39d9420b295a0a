// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging (the real library
// is not served here), for the app's tests and start: getToken() answers a completed Play services Task
// holding a token generated on this device once per process (no Firebase backend is reached).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    /**
     * A random token per process; the real library gets its token from Firebase's backend.
     */
    private final String token = "local-" + UUID.randomUUID().toString().replace("-", "");

    private FirebaseMessaging() { }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** The registration token, as an already successful Task. */
    public Task<String> getToken() { return Tasks.forResult(token); }
}
