// Plain stand-in for Google's Firebase Crash Reporting (a Google cloud service, retired and not
// served in any version): a report goes to the log instead of Google's servers.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "crash report", throwable);
    }
}
