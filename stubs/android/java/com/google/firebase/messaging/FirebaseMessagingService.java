// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, used under Robolectric here:
// the base class of the app's push service. A host delivers a push by creating the service and
// calling onMessageReceived with a RemoteMessage, and a new token through onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
