/*
 * Launches the app from its launcher intent through the Host helpers and follows the splash's
 * runtime-permission handling. When both permissions are granted, the app reaches the shelf with 3
 * built-in books and 6 recommended books. A denial while a rationale is still allowed leaves the
 * splash open with no dialog. After "don't ask again", a settings dialog appears: its cancel
 * finishes the splash, and its positive button leads to app settings, from which a grant continues
 * to the shelf.
 */
package com.milevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.GridView;

import com.api.content.ShelfDataSyncService;
import com.milevia.xw.ui.util.AppSettings;
import com.onedrop.reader.R;
import com.onedrop.reader.host.AppTestBase;
import com.onedrop.reader.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start from its launcher: allowed, it reaches the shelf; denied, it stays or closes. */
public class StartTest extends AppTestBase {
    @Test
    public void allowedStartReachesShelfWithBuiltInBooks() throws Exception {
        Activity splash = Host.launch(app);
        assertEquals(SplashActivity.class, splash.getClass());
        Host.answerPermissions(splash, true);
        Activity shelf = Host.follow(splash, 30000);
        assertEquals(XWFrameActivity.class, shelf.getClass());
        // The splash finishes itself once it hands over to the shelf.
        assertTrue(splash.isFinishing());
        GridView grid = shelf.findViewById(R.id.gv_shelf);
        assertTrue(Host.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3, 10000));
        assertEquals(3, ShelfDataSyncService.getFavBooks().size());
        // the start's load ran once: the asset's six recommended books, each once
        Host.idleUntil(() -> false, 1000);
        // idleUntil with a condition that is never true idles for the full 1000, giving a
        // duplicate load time to add books before the count of 6 is checked.
        assertEquals(6, app.getRecommendBooksList().size());
    }

    @Test
    public void deniedStartStaysAndDontAskAgainOffersSettingsWhoseCancelCloses() throws Exception {
        Activity splash = Host.launch(app);
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        for (String p : perms) {
            // With a rationale still allowed for both permissions, a denial is an ordinary
            // refusal: the splash stays open and shows no dialog.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
        Host.answerPermissions(splash, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splash.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        for (String p : perms) { // "don't ask again"
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, false);
        }
        Host.answerPermissions(splash, false);
        // With no rationale left, the same denial opens the settings dialog, and its negative
        // button finishes the splash.
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(settings.isShowing());
        assertEquals(app.getString(R.string.title_settings_dialog), shadowOf(settings).getTitle().toString());
        settings.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void grantedInAppSettingsAfterDontAskAgainGoesOnToShelf() throws Exception {
        Activity splash = Host.launch(app);
        Host.answerPermissions(splash, false); // "don't ask again": no rationale is shown any more
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the app-details settings screen for a result.
        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // the user allows both there and comes back
        shadowOf(app).grantPermissions(SplashActivity.requiredPermissions);
        // The result code is RESULT_CANCELED, so going on to the shelf can only come from the
        // now-granted permissions, not from the result.
        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Activity shelf = Host.follow(splash, 30000);
        assertNotNull("the splash stays", shelf);
        assertEquals(XWFrameActivity.class, shelf.getClass());
        // the settings singleton outlives the test: leave the next start a first run, as installed
        AppSettings.getInstance().setSaveVersionCode(-1);
    }
}
