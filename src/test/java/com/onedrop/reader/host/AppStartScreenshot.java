package com.onedrop.reader.host;

import org.robolectric.annotation.GraphicsMode;

/** The start on a machine where Robolectric's native graphics runs: also writes the screenshot. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartScreenshot extends AppStart {
}
