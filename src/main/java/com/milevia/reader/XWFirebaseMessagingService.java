/*
 * Subclasses the Firebase messaging service; each incoming message is passed straight to the base
 * class handler with no extra handling.
 */
package com.milevia.reader;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class XWFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

}
