// Plain stand-in for Google's FirebaseInstanceIdService (retired, not served in any version; the
// token comes from Google's servers, not rebuilt here): a service that binds to nothing.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
