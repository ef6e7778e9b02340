// Plain stand-in for Google Play services' ConnectionResult (the Play services app is not part
// of this build): only the code the app compares against.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
