package com.onedrop.reader.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command's run (not a test: Surefire runs it only when named). The app as a device
 * runs it: the manifest's Application, then its launcher activity; the user allows the
 * permissions; each activity the app starts is followed until the shelf. Prints the texts on the
 * screen reached; with native graphics (AppStartScreenshot, Linux x86_64) also writes a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {
    @BeforeClass
    public static void standIns() throws Exception {
        Host.beforeApp();
    }

    @Test
    public void startToShelf() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== application: " + app.getClass().getName());
        Host.prepare(app);
        Activity screen = Host.launch(app);
        System.out.println("== " + screen.getClass().getName() + ": " + Host.texts(screen.getWindow().getDecorView()));
        if (shadowOf(screen).getLastRequestedPermission() != null) {
            System.out.println("== allow: " + String.join(", ", shadowOf(screen).getLastRequestedPermission().requestedPermissions));
            Host.answerPermissions(screen, true);
        }
        Activity next;
        while ((next = Host.follow(screen, 30000)) != null) {
            screen = next;
            System.out.println("== " + screen.getClass().getName());
        }
        final Activity shown = screen;
        Host.idleUntil(() -> false, 3000); // let the shelf's loads settle
        System.out.println("== screen texts:");
        for (String t : Host.texts(shown.getWindow().getDecorView())) {
            System.out.println("   " + t);
        }
        if (GraphicsMode.Mode.NATIVE.equals(getClass().getAnnotation(GraphicsMode.class) == null ? null
                : getClass().getAnnotation(GraphicsMode.class).value())) {
            File png = new File("target/start-screenshot.png");
            Host.screenshot(shown, png);
            System.out.println("== screenshot: " + png.getAbsolutePath());
        } else {
            System.out.println("== no screenshot: native graphics runs on Linux x86_64 only");
        }
    }
}
