// Plain stand-in for Google's FirebaseInstanceIdService (retired, not served in any version; the
// token comes from Google's servers, not rebuilt here): a started service that takes the token
// event (com.google.firebase.INSTANCE_ID_EVENT) and stops itself; it binds to nothing.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
