package com.onedrop.reader.host;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Bundle;

import com.milevia.ui.XApp;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tests that run the app as the start does: XApp from the manifest, the stand-in
 * servers, the seeded Bmob store, the parser model pointed at the site stand-in, the download
 * service's binder. Screens a test leaves open are destroyed after it, as when the app's process
 * ends, so that they leave the event bus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected XApp app;
    private final List<Activity> open = new ArrayList<>();

    @BeforeClass
    public static void standIns() throws Exception {
        Host.beforeApp();
    }

    @Before
    public void prepareApp() throws Exception {
        app = (XApp) RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { open.add(a); }
            @Override public void onActivityDestroyed(Activity a) { open.remove(a); }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        });
        Host.prepare(app);
    }

    @After
    public void closeScreens() {
        for (Activity a : new ArrayList<>(open)) {
            try {
                new Instrumentation().callActivityOnDestroy(a);
            } catch (RuntimeException e) {
                // a screen whose onDestroy fails outside its lifecycle order: it is gone all the same
            }
        }
    }
}
