/*
 * Runs under a plain Application, so none of the app's start-up code runs; only the manifest and
 * the merged resources are read.
 */
package com.onedrop.reader;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** Fails when the manifest's launcher or the generated R breaks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManifestResourcesTest {
    @Test
    public void launcherIsSplashAndStringsReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher activity in this package.
        assertEquals(1, found.size());
        assertEquals("com.milevia.ui.SplashActivity", found.get(0).activityInfo.name);
        assertEquals("一滴小说", app.getString(R.string.app_name));
        // Both generated R classes must give the same app_name.
        assertEquals(app.getString(R.string.app_name),
                app.getString(com.milevia.reader.R.string.app_name));
    }
}
