/*
 * Stand-in for Firebase Cloud Messaging's service base (not served by any registry here): a
 * plain Service whose onMessageReceived gets each push. There is no push channel on this
 * machine; a message is handed to it by calling onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
