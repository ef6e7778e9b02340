package com.onedrop.reader.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.download.ContentDownloadManager;
import com.download.LocalDownloadManagerService;
import com.facebook.soloader.SoLoader;
import com.milevia.db.XWorksDBHelper;
import com.milevia.ui.XApp;
import com.milevia.xw.ui.util.AppSettings;
import com.onedrop.reader.R;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;
import stubserver.SiteServer;

/**
 * The host's part of running the app under Robolectric, as a device and its user would: the
 * stand-in servers, the seeded Bmob store, the app's settings pointed at them, the user's Allow,
 * the download service's binder, and waiting for the app's own threads.
 */
public final class Host {
    public static SiteServer sites;
    public static ApiServer api;

    private Host() {
    }

    /** Before the app is created (@BeforeClass): servers once per JVM (the API stand-in on the port that APIUtil's URL setting names), Fresco. */
    public static synchronized void beforeApp() throws IOException {
        SoLoader.setInTestMode(); // no nativeLibraryDir under Robolectric
        if (sites == null) {
            sites = SiteServer.start();
            api = ApiServer.start(sites::baseUrl);
        }
        if (System.getProperty("reader.api.url") == null) {
            System.setProperty("reader.api.url", api.baseUrl());
        }
    }

    /**
     * After the app is created: a database of this test's own (the helper is a process-wide
     * singleton), the store seeded, the parser model pointed at the site stand-in.
     */
    public static void prepare(Application app) throws IOException {
        ReflectionHelpers.setStaticField(XWorksDBHelper.class, "mHelper", null);
        synchronized (app) {
            ReflectionHelpers.setField(app, "mDBHelper", null);
        }
        Path store = new File(app.getFilesDir(), "bmob").toPath();
        Files.createDirectories(store);
        try (DirectoryStream<Path> tables = Files.newDirectoryStream(Paths.get("stubs", "data", "bmob"), "*.json")) {
            for (Path t : tables) {
                Files.copy(t, store.resolve(t.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        XApp.getInstance().setParserModel(sites.parserModel());
        AppSettings.getInstance().saveParserModel(sites.parserModel());
        // The new database is opened here first: the download service (its own process on a
        // device, in-process here) would otherwise open it at the same time as the app, each
        // thread holding one of the helper's two locks (deadlock).
        XApp.getInstance().getDBHelper().loadAllFavReadings();
        LocalDownloadManagerService.Destroy(); // a new process holds no binding of an earlier one
        bindDownloadService(app);
    }

    /** bindService hands over ContentDownloadManager's own binder, as a device does. */
    public static void bindDownloadService(Application app) {
        Intent intent = new Intent(ContentDownloadManager.class.getName()).setPackage(app.getPackageName());
        ContentDownloadManager service = Robolectric.buildService(ContentDownloadManager.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ContentDownloadManager.class), service.onBind(intent));
        // On a device the service has a process (":download") and a database helper of its own;
        // here they share one, so its start-up load finishes before the app's screens use it.
        Thread worker = ReflectionHelpers.getField(service, "mServiceThread");
        shadowOf(((android.os.HandlerThread) worker).getLooper()).idle();
    }

    /** Starts the activity the manifest names as launcher, as the home screen does. */
    public static Activity launch(Application app) throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        main.setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
    }

    /** The user answers the activity's last permission request: Allow, or Deny. */
    public static void answerPermissions(Activity activity, boolean allow) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req =
                shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(req.requestedPermissions);
        }
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
    }

    /** Runs the main looper (and lets the app's background threads run) until done() or timeout. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Waits for the next activity the app starts and brings it up. */
    public static Activity follow(Activity from, long timeoutMs) {
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        if (next[0] == null) {
            return null;
        }
        if (next[0].getComponent() == null) { // the platform's permission dialog: answered by answerPermissions
            return follow(from, timeoutMs);
        }
        try {
            Class<? extends Activity> cls = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(cls, next[0]).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts shown on screen, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    /**
     * The names (R.id.txt_name) of all a list's rows, each bound in turn, in row order: not the
     * header views above them or the load-more row below (the refresh list's negative view types).
     */
    public static List<String> rowNames(RecyclerView rv) {
        RecyclerView.Adapter a = rv.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            if (a.getItemViewType(i) >= 0) {
                RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
                a.bindViewHolder(h, i);
                TextView name = h.itemView.findViewById(R.id.txt_name);
                if (name != null) {
                    out.add(name.getText().toString());
                }
            }
        }
        return out;
    }

    /** The views of a type under root, root included, in layout order. */
    public static <V extends View> List<V> views(View root, Class<V> cls) {
        List<V> out = new ArrayList<>();
        if (cls.isInstance(root)) {
            out.add(cls.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i), cls));
            }
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the window into a PNG. */
    public static void screenshot(Activity a, File png) throws IOException {
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
