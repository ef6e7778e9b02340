// Stand-in for the Bmob Android SDK's entry point. Instead of Bmob's hosted cloud, the tables live
// in a local folder (see BmobStore): the system property "bmob.store.dir" if set, else
// <files dir>/bmob, decided here at initialize.
package cn.bmob.v3;

import android.content.Context;

import java.io.File;

public class Bmob {
    static volatile File storeDir;
    private static volatile Context appContext;

    public static void initialize(Context context, String applicationId) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        String dir = System.getProperty("bmob.store.dir");
        File folder = dir != null && !dir.isEmpty() ? new File(dir) : new File(context.getFilesDir(), "bmob");
        folder.mkdirs();
        storeDir = folder;
    }

    /** The store is local, so there is no server address to change. */
    public static void resetDomain(String url) {
    }

    public static Context getApplicationContext() {
        return appContext;
    }
}
