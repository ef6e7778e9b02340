// Plain stand-in for Google's Firebase push message type (Google's push service is not rebuilt
// here): made from the message intent's extras; the app only passes it on.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
