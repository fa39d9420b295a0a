// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService (the real
// library is not served here), for the app's tests and start: only the members the app uses. Nothing
// delivers pushes; a test or the start calls onMessageReceived / onNewToken itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** Called for each push message; the app reads its data. */
    public void onMessageReceived(RemoteMessage message) { }

    /** Called when the registration token changes. */
    public void onNewToken(String token) { }

    /** No binding, as with the real service. */
    @Override
    public final IBinder onBind(Intent intent) { return null; }
}
