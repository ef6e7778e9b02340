/*
 * Inflates every app layout against the app theme and fails with the layout's name when any view
 * class or attribute in it breaks.
 */
package com.onedrop.reader;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.onedrop.reader.host.AppTestBase;

import org.junit.Test;

import java.lang.reflect.Field;

/** Every layout inflates: each view class it names exists and takes its attributes. */
public class LayoutsInflateTest extends AppTestBase {
    @Test
    public void everyLayoutInflates() throws Exception {
        // The theme wrapper lets the layouts' theme attribute references resolve.
        ContextThemeWrapper ctx = new ContextThemeWrapper(app, R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        for (Field f : R.layout.class.getFields()) {
            // Library layouts are skipped by their name prefixes.
            if (f.getName().startsWith("abc_") || f.getName().startsWith("design_") || f.getName().startsWith("notification_")
                    || f.getName().startsWith("support_") || f.getName().startsWith("select_dialog_")) {
                continue; // the libraries' own layouts
            }
            try {
                // A FrameLayout parent with attachToRoot false gives the root its layout params
                // without attaching it.
                assertNotNull(f.getName(), inflater.inflate(f.getInt(null), new FrameLayout(ctx), false));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + f.getName(), e);
            }
        }
    }
}
