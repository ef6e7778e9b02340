/*
 * Names three int codes for the screen orientation choice: sensor, portrait and landscape.
 */
package com.milevia.base.model.setting;

public class ScreentOrientation {
    public static final int SCREEN_ORIENTATION_SENSOR = 0;
    public static final int SCREEN_ORIENTATION_PORTRAIT = 1;
    public static final int SCREEN_ORIENTATION_LANDSCAPE = 2;
}
