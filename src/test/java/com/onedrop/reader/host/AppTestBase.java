package com.onedrop.reader.host;

import com.milevia.ui.XApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that run the app as the start does: XApp from the manifest, the stand-in
 * servers, the seeded Bmob store, the parser model pointed at the site stand-in, the download
 * service's binder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected XApp app;

    @BeforeClass
    public static void standIns() throws Exception {
        Host.beforeApp();
    }

    @Before
    public void prepareApp() throws Exception {
        app = (XApp) RuntimeEnvironment.getApplication();
        Host.prepare(app);
    }
}
